package com.norsarel.teradata.jdbc.fastload;

import com.norsarel.teradata.AuthMechanism;
import com.norsarel.teradata.TeraCallbackHandler;
import com.norsarel.teradata.jdbc.GenericTeradataConnection;
import com.norsarel.teradata.jdbc_4.io.TDPacketEncrypt;
import com.norsarel.teradata.jdbc_4.logging.Log;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;
import com.norsarel.teradata.jtdgss.TdgssConfigApi;
import com.norsarel.teradata.jtdgss.TdgssContext;
import com.norsarel.teradata.jtdgss.TdgssManager;
import com.norsarel.teradata.jtdgss.TdgssMechProp;
import com.norsarel.teradata.jtdgss.TdgssName;
import com.norsarel.teradata.jtdgss.TdgssVersion;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Principal;
import java.security.PrivilegedExceptionAction;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;

public class FastLoadTeraEncrypt implements PrivilegedExceptionAction, TDPacketEncrypt{
  
    static final String   GSS_KERBEROS_PRINCIPALNAME = "1.2.840.113554.1.2.2.1";
    static final String        TD1_OID = "1.3.6.1.4.1.191.1.1012.1.1.8";
    static final String       KRB5_OID = "1.2.840.113554.1.2.2";
    private boolean                     isKerberos = false; 
    //Name type support levels; the highest supported one is used
    static final int     MECH_SUPPORTS_UTF16 = 0x0008;
    static final int     MECH_SUPPORTS_UTF8 = 0x0004;
    static final int     MECH_SUPPORTS_MECHDATA = 0x0002;
    
    static final int    SIZE_USER_NAME_PASS_DATA_ACCT = 50;
    static final String        LINE_SEP =  System.getProperty("line.separator");
    private static TdgssManager  myGSSManager     = null;
    private static TdgssConfigApi  myConfig     = null;
    private TdgssContext		     context;
    private byte[]			         inToken;
    private byte         		     trip;
    private boolean                  enabled;
    private boolean                  isPreV2R6;  //indicates mechanism is TD-1 (TD-1 or Table 77)
    private GSSCredential            myCred = null;
    private TdgssName                myID = null;
    private int                      lifetimeCredential = 0;	
    private org.ietf.jgss.Oid        mechOid;
	protected Log		  			 log;    

	/**
	 * Rethrows JDBCExceptions unchanged and wraps anything else as TJ314, with its full stack
	 * trace between markers in the message.
	 */
	private void transformException(Throwable t) throws JDBCException{
		if (t instanceof JDBCException) {
			throw (JDBCException)t;
		}else {
			StringWriter trace = new StringWriter();
			t.printStackTrace(new PrintWriter(trace, true));
			throw ErrorFactory.makeDriverJDBCException("TJ314",
					new StringBuffer(). 
					append("tdgss-stack-trace-begin>>> "). 
					append(trace). 
					append(" <<<end-tdgss-stack-trace"). 
					toString());
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
    // TD1
    //
    //////////////////////////////////////////////////////////////////////////
    public FastLoadTeraEncrypt(GenericTeradataConnection conn) throws JDBCException{
    	log = conn.getLog();    
    	try{
    		// TD1 records its OID object on the connection here, and initEncrypt records it again
    		// as a string.
    		org.ietf.jgss.Oid mech = new org.ietf.jgss.Oid(TD1_OID);
    		conn.setAuthMethod(new AuthMechanism(mech));
    		initEncrypt(conn,mech);
    		// Set only after initEncrypt succeeds, and getSSOAuthMethod reads it.
    		isPreV2R6 = true;    
    	} catch(Throwable t){
    		transformException(t);
    	}
    }

    ///////////////////////////////////////////////////////////////////////////
    // TD2
    // This is for user defined mechanisms, given by their OID
    //
    ///////////////////////////////////////////////////////////////////////////
    public FastLoadTeraEncrypt(GenericTeradataConnection conn, String MechOid) throws JDBCException{
    	log = conn.getLog();
    	try{
    		org.ietf.jgss.Oid mech = new org.ietf.jgss.Oid(MechOid);
    		initEncrypt(conn,mech);
    		isPreV2R6 = false;
    	} catch(Throwable t){
    		transformException(t);
    	}
    }
    ///////////////////////////////////////////////////////////////////////////
    // This private init routine handles TD1 and User defined mechs
    //
    // mech - the mechanism into which the GSS API calls are to be made
    //
    ///////////////////////////////////////////////////////////////////////////
    private void initEncrypt(GenericTeradataConnection conn, org.ietf.jgss.Oid mech) throws JDBCException,org.ietf.jgss.GSSException, LoginException{
    	TdgssName          MyServer = null;  //Server ID, connect to 
    	int         lifetimeContext = 0; //default based on lifetime cred
    	boolean               userCredSupported = false;
    	boolean               defaultUserCredSupported = false;
        this.mechOid = mech;
		getGSSM(); // Make sure the Global GSS manager is created
		String  logData = null;
		
if (log.canLog(Log.DEBUG)){
	  TdgssVersion  ver = TdgssManager.InquireLibraryVersion();
	  log.info("tdgss version: " + ver.MajorRelease + "." + ver.MinorRelease+ "." + ver.MaintenanceRelease + "." + ver.EmergencyRelease);
}
    	
if (log.isDebugEnabled()){
	  //Debug Dump the Java GlobalDefaults
		  log.debug("java.security.auth.login.config: " + System.getProperty("java.security.auth.login.config"));
		  log.debug("javax.security.auth.useSubjectCredsOnly: " + System.getProperty("javax.security.auth.useSubjectCredsOnly"));
		  String mechs = getLocalMechs();
		  if (mechs != null) {
			  log.debug(mechs);
		  }
}
		
		//Load the mechanism properties and record the mechanism on the connection
		TdgssMechProp[] tprops = getConfig().InquirePropertiesForMech(mech.toString());
		conn.setAuthMethod(new AuthMechanism(mech.toString()));
		
			// The loop stops at length - 1, so the last property in the array is never read.
			for (int pndx=0; pndx < tprops.length -1; ++pndx) {
				if (tprops[pndx] != null) {
					switch (tprops[pndx].getIndex()) {
					case 1: //mechanism enabled, yes/no
						{
							String myStr = tprops[pndx].getValue();
      // An absent value would throw here, and any value other than "yes" leaves enabled false.
      if (myStr.compareToIgnoreCase("yes")==0)
        enabled = true;
							break;                                  
						}
					case 2: //SSO support flag, yes/no
						{
							userCredSupported = getBool(tprops[pndx].getValue());
							break;                                  
						}
					case 3: //SSO support flag, yes/no
						{
							defaultUserCredSupported = getBool(tprops[pndx].getValue());
							break;                                  
						}
					case 24: //context lifetime
						{
							lifetimeContext = getInt(tprops[pndx].getValue());
							break;                                  
						}
					case 25: //credential lifetime
						{
							lifetimeCredential = getInt(tprops[pndx].getValue());
							break;                                  
						}
					} //end SWITCH property index
				}  //end if property non-null
			} //end LOOP including ALL properties

	// Mechanisms not marked enabled in their properties are rejected before any name, credential
	// or context is built.
	if (enabled == false) throw ErrorFactory.makeDriverJDBCException("TJ339",getConfig().GetInforForMech(mech)[0]);
 
	// Check for Credential support if SSO is requested 
    conn.setSSOSupported((userCredSupported || defaultUserCredSupported)); 
	if (log.isDebugEnabled())
		log.debug("SSOSupported is: " + conn.getSSOSupported());
	
	// Without SSO, an empty user name and an empty password together leave nothing to log on with.
	if ((conn.getSSOSupported() == false) && (conn.getLogonInformation().getUserName().equals("")) 
			&& (conn.getLogonInformation().getPassword().equals("")))
		throw ErrorFactory.makeDriverJDBCException("TJ332",getConfig().GetInforForMech(mech)[0]);
	
	// Kerberos is detected by an exact match on its OID string.
	if (mech.toString().compareTo(KRB5_OID) == 0){
        isKerberos = true;
    }
    
	org.ietf.jgss.Oid[] NameTypes = getGSSM().getNamesForMech(mech);
	if(NameTypes != null){
    	int SrvType=0;
  
    	// A mechanism may list several name types; a host-based service type sets the target name,
    	// and the others only raise SrvType.
    	for(int i =0; i<NameTypes.length; i++){
    		if(NameTypes[i].equals(org.ietf.jgss.GSSName.NT_HOSTBASED_SERVICE)){
        	  // The target service name is "Teradata@" followed by the connection's machine name,
        	  // e.g. "Teradata@dbhost" for machine dbhost.
        	  String service = new String("Teradata@") + conn.getMachineName();  //the actual target host!!!
        	  MyServer = (TdgssName)getGSSM().createName(service,org.ietf.jgss.GSSName.NT_HOSTBASED_SERVICE ,mech);	
          }else if(NameTypes[i].equals(TdgssName.GSS_C_NT_TDAT_MECHDATA)){
        	  SrvType = Math.max(SrvType, MECH_SUPPORTS_MECHDATA);
          } else if(NameTypes[i].equals(TdgssName.GSS_C_NT_TDAT_MECHDATA_UTF16)){
        	  // UTF name types count only when the connection accepts UTF credentials; otherwise
        	  // plain mechdata (if listed) is used.
        	  if (conn.isUTF_CredentialSupported())
        		  SrvType = Math.max(SrvType, MECH_SUPPORTS_UTF16);
          }else if (NameTypes[i].equals(TdgssName.GSS_C_NT_TDAT_MECHDATA_UTF8)){
        	  if (conn.isUTF_CredentialSupported())
        		  SrvType = Math.max(SrvType, MECH_SUPPORTS_UTF8);
          }else{  //The mechanism must have returned something that this driver does not understand 
				log.debug("Unknown Oid Name Type for Mechanism: " + NameTypes[i].toString());
          }
        } /*expected capabilities of the mechanism*/
    	//If the mechanism supports a GSS_C_NT_TDAT_MECHDATA name type,
    	//  build the user identity from the logon data
    	logData = conn.getlogdata();
    	  
    	// Only the highest name-type level found in the loop is used: UTF16 (8) beats UTF8 (4),
    	// which beats plain mechdata (2). Zero means no mechdata name type, so myID stays null.
    	switch(SrvType){
    	  case	MECH_SUPPORTS_UTF16:
    		  if ((logData != null) && ((logData.length()) != 0))
        		  myID = (TdgssName)getGSSM().createName(logData ,TdgssName.GSS_C_NT_TDAT_MECHDATA_UTF16, mech);
        	  break;
    	  case	MECH_SUPPORTS_UTF8:
    		  if (!((logData == null) || ((logData.length()) == 0))){
        		  myID = (TdgssName)getGSSM().createName(logData ,TdgssName.GSS_C_NT_TDAT_MECHDATA_UTF8, mech);
        	  }
         	  break;
    	  case	MECH_SUPPORTS_MECHDATA:
    		  if (!((logData == null) || ((logData.length()) == 0))){
    			  try{
    				  byte[] mechData = null;
    			      // Plain mechdata is passed as bytes in the connection's character set, not
    			      // as a Java string.
    			      mechData = logData.getBytes(conn.getCharSet());
        		  	  myID = (TdgssName)getGSSM().createName(mechData,TdgssName.GSS_C_NT_TDAT_MECHDATA,mech);
    			  }catch(Throwable t){
    				  transformException(t);
    			  }
        	  }
    		  break;
    	} //end SWITCH
    	
    }  //end if

	//IF MECH ALLOWS for USERCREDENTIALS or DFLTUSERCREDENTIALS go get the creds
    if (conn.getSSOSupported() ){  //SSO is desired
  	     // initialize (), login () and return the Subject
		if (isKerberos){  //Kerberos is the support mechanism
	       // Kerberos logon data must split on "@@" into exactly two parts, user then password;
	       // "a@@b" passes, while "a" or "a@@b@@c" throws TJ345.
	       if (!((logData == null) || ((logData.length()) == 0))){
	    	   // The limit of 3 lets a third part show up in the count, so extra separators are
	    	   // rejected rather than merged.
	    	   String splitData[] = logData.split("@@",3);
	    	   if ((splitData == null) || (splitData.length != 2))
	    		   throw ErrorFactory.makeDriverJDBCException("TJ345");
               /*
               OK, here's what happens:
               1.  A LoginContext is instantiated.
                       1.1  The LoginContext determines from the configuration which LoginModule to instantiate.
                       1.2  The configured LoginModule is instantiated.
               2.  Each configured LoginModule is initialized with a Subject, a CallbackHandler, shared LoginModule state, and any LoginModule-specific options.
               3.  The invoked LoginContext's login method asks each of the configured LoginModules to authenticate the subject.
               4.  Each LoginModule's login method is invoked. The login method invokes the CallbackHandler to obtain authentication information from a user (i.e. prompt user for password)) or from sensor values (i.e retinal scanner). That authentication information is then processed.
               5.  If the login's method succeeds, LoginModule's commit method proceeds to also associate relevant Principals and Credentials with the authenticated Subject. LoginModule's logout method removes the Principals and Credentials originally associated with the Subject during the commit operation.
               6.  If the LoginContext's overall authentication succeeds, commit succeeds.
               7.  If the LoginContext's overall authentication fails, abort succeeds.
                                       */
               LoginContext lc;
	    	   try{
	    		   TeraCallbackHandler cb = new TeraCallbackHandler(splitData[0],splitData[1]);
	    		   // The JAAS login configuration entry is looked up by this class's fully
	    		   // qualified name.
	    		   lc = new LoginContext(this.getClass().getName(), cb);
	    		   // attempt to authenticate the caller using the name
	    		   //   & password supplied to the callback handler
	    		   lc.login(); 
	    		   log.debug("Subject is: " + lc.getSubject().toString());
	    		   //acquire the credential as the authenticated Subject
	    		   Subject.doAs(lc.getSubject(),this);
	    		   
	    		//troubleshooting Kerberos issues
	    		   if (log.isDebugEnabled()) {
		               // This is how to enumerate the kerberos Credentials
		               //
		               Set princs = lc.getSubject().getPrincipals();
		          
		               // Print the list
		               Iterator it = princs.iterator();
		               log.debug("Authenticated user has the following Principals:");
		               while(it.hasNext()){
		            	   Principal p = (Principal) it.next();
		            	   log.debug("\t" + p.toString());
		               }
		               Set creds = lc.getSubject().getPublicCredentials();
		               // Only the count of public credentials is logged, never their contents.
		               log.debug("User has " + creds.size() + " Public Credential(s)");
	    		   } }catch(Throwable t){
	    			   transformException(t);
	    		   }
	       }else
	    	   myCred = getGSSM().createCredential(null, lifetimeCredential, mech, GSSCredential.INITIATE_ONLY);
		}else {
	         // Non-Kerberos SSO needs logon data to build myID, so empty data is refused.
	         if ((logData == null) || ((logData.length()) == 0))
	           throw ErrorFactory.makeDriverJDBCException("TJ346");
			 myCred = getGSSM().createCredential(myID, lifetimeCredential, mech, GSSCredential.INITIATE_ONLY);
		}
    }
	
	if (log.isDebugEnabled())
    	log.debug("Credentials are: " + myCred);
	    	
	// Created after the credential step, since myCred may still be null when SSO is not supported.
	this.context = (TdgssContext)getGSSM().createContext(MyServer,mech,myCred,lifetimeContext);
	
	///////////////////////////////////////////////////////////////////////
    //    Various Contextual Flags
    //
    // Apply the mechanism's default context flags
    ///////////////////////////////////////////////////////////////////////
	inToken = new byte[0]; //Size zero to start with

		// Same length - 1 bound as the first pass; these indexes set the requested context flags.
		for (int pndx=0; pndx < tprops.length -1; ++pndx) {
			if (tprops[pndx] != null) {
				switch (tprops[pndx].getIndex()) {
				case 19:
					context.requestMutualAuth(getBool(tprops[pndx].getValue()));
					break;
				case 33:
					context.requestSequenceDet(getBool(tprops[pndx].getValue()));
					break;
				case 20:
					context.requestReplayDet(getBool(tprops[pndx].getValue()));
					break;
				case 18:
					context.requestCredDeleg(getBool(tprops[pndx].getValue()));
					break;
				case 21:
					context.requestConf(getBool(tprops[pndx].getValue()));
					break;
				case 22:
					context.requestInteg(getBool(tprops[pndx].getValue()));
					break;
				case 23:
					context.requestAnonymity(getBool(tprops[pndx].getValue()));
					break;
				} //End SWITCH on MechProps index within tprops array
			}  //end IF the property is non-null
		} //END FOR tprops array length-1
}

///////////////////////////////////////////////////////////////////////////////////
// Acquires the initiator credential, run via Subject.doAs
//
//
//////////////////////////////////////////////////////////////////////////////////
public Object run() throws Exception {
	// Runs under Subject.doAs; myID may be null, which requests the default name.
	myCred = getGSSM().createCredential(myID,lifetimeCredential,mechOid, GSSCredential.INITIATE_ONLY);		 
	return myCred;
}

public boolean isEstablished(){
	return context.isEstablished();
}
 
 public byte[] initSecContext(byte[]inBuf, int offset, int len) throws JDBCException {
	 byte[] outToken = null;
	 try{
		 outToken = context.initSecContext(inBuf, offset, len);
	  }catch(Throwable t){
          transformException(t);
      }
	 return outToken;
 }

public byte[] encrypt(byte[] inBuf, int offset, int len) throws JDBCException {
	byte[] outToken = null;
	try {
		// Requests confidentiality, so wrapped data is encrypted and not just integrity-protected.
		MessageProp mp = new MessageProp(true);
		outToken = context.wrap(inBuf, offset, len, mp);
		// Expansion is output minus input length, e.g. 100 bytes wrapped into 128 logs 28.
		if (log.canLog(Log.DEBUG))
			log.info(   "TeraEncrypt.encrypt: inBuf.length=" + inBuf.length
					    + " offset=" + offset + " len=" + len +
					    " outToken.length=" + (outToken == null? "null":""+outToken.length) + 
					    " expansion=" + (outToken == null? "n/a":""+(outToken.length - len))
					    );
	} catch (Throwable t){
		transformException(t);
	}
	return outToken;
	
}

public byte[] decrypt(byte[] inToken, int offset, int len) throws JDBCException {
	byte[] outToken = null;
	try {
		MessageProp mp = new MessageProp(true);
		// Shrinkage is input minus output length, the reverse of encrypt's expansion.
		outToken = context.unwrap(inToken, offset, len, mp);

		if (log.canLog(Log.DEBUG))
			log.info(   "TeraEncrypt.decrypt: inBuf.length=" + inToken.length
					    + " offset=" + offset + " len=" + len +
					    " outToken.length=" + (outToken == null? "null":""+outToken.length) + 
					    " shrinkage=" + (outToken == null? "n/a":""+(len - outToken.length))
					    );
		
	} catch (Throwable t) {
		transformException(t);
	}
		return outToken;
	
}

 
 public byte[] getIntoken() {
	 return inToken;
 }

 public void setIntoken(byte[] token) {
	 inToken = token;
 }

  public byte getTrip() {
      return trip;
  }

  /**
   * The trip counter goes up by two per call and, as a byte, wraps from 126 to -128.
   */
  public void incTrip() {
      trip += 2;
  }

  ///////////////////////////////////////////////////////////////////////////////////
  // IMPLEMENTATION METHODS
  //
  //
  //////////////////////////////////////////////////////////////////////////////////
  public void showContext() throws SQLException{
    // Prepare to display
       StringBuffer sb = new StringBuffer(2000);
	   sb.append("Context Information:" + LINE_SEP);
	   sb.append("getAnonymityState: " + context.getAnonymityState() + LINE_SEP);
	   sb.append("getConfState: " + context.getConfState() + LINE_SEP);
	   sb.append("getConfState: " + context.getConfState() + LINE_SEP);
	   sb.append("getCredDelegState: " +context.getCredDelegState() + LINE_SEP);
	   sb.append("getLifeTime: " + context.getLifetime() + LINE_SEP);
	   
	   try {
		sb.append("getMech: " + context.getMech().toString() + LINE_SEP);
	} catch (Throwable t) {
        transformException(t);
	}
	   sb.append("getMutualAuthState: " + context.getMutualAuthState() + LINE_SEP);
	   sb.append("getReplayDetState: " + context.getReplayDetState() + LINE_SEP);
	   sb.append("getSequenceDetState: " + context.getSequenceDetState() + LINE_SEP);
	   
	   //Display the context of the client initiator for result
	   try {
		sb.append("SrcName is: ");
		   GSSName Src = context.getSrcName();
		   if (Src != null)
			   sb.append(Src.toString() + LINE_SEP);
		   else{
			   sb.append("undefined" + LINE_SEP);
		   }
	} catch (Throwable t) {
        transformException(t);
	}
	  
       try {
		sb.append("TargName is: ");
		   GSSName targ = context.getTargName();
		   if (targ != null)
			   sb.append(targ.toString() + LINE_SEP);
		   else{
			   sb.append("undefined" + LINE_SEP);
		   }
	} catch (Throwable t) {
        transformException(t);
	}
	   
	   sb.append("isEstablished: " + context.isEstablished() + LINE_SEP);
	   sb.append("isProtReady: " + context.isProtReady() + LINE_SEP);
	   log.debug(sb);
  }
  
  public static byte[] getTDgssVersion() {
      TdgssVersion  ver = TdgssManager.InquireLibraryVersion();
      byte[] bVer = new byte[4];
      // Four bytes in the order major, minor, maintenance, emergency.
      bVer[0] = ver.MajorRelease;
      bVer[1] = ver.MinorRelease;
      bVer[2] = ver.MaintenanceRelease;
      bVer[3] = ver.EmergencyRelease;
      return bVer;
  }

  

  private static Class fastLoadClass;

  public static TdgssManager getGSSM() {
	  if (myGSSManager == null) {
          
		  // Lazy init guarded by a class lock with a second null check inside; the fields are not
		  // volatile, so a thread may still see myGSSManager set before myConfig.
		  final Class lock = (fastLoadClass == null) ? fastLoadClass = classForName("com.norsarel.teradata.jdbc.fastload.FastLoadTeraEncrypt") : fastLoadClass;
		  synchronized (lock) {
			  if (myGSSManager == null) {
				  myGSSManager = (TdgssManager)TdgssManager.getInstance();
				  myConfig = new TdgssConfigApi();
			  }
		  }
	  }
	  return  myGSSManager;
  }

  /**
   * Falls back to getGSSM(), which creates myConfig together with the manager; getConfig() never
   * builds the config on its own.
   */
  private static TdgssConfigApi getConfig() {
	  if (myConfig == null) {
	      
		final Class lock = (fastLoadClass == null) ? fastLoadClass = classForName("com.norsarel.teradata.jdbc.fastload.FastLoadTeraEncrypt") : fastLoadClass;
		  synchronized (lock) {
			  getGSSM();
		  }
	  }
	  return  myConfig;
  }
  
  
  String dispOidType(org.ietf.jgss.Oid ID){
    if (ID.equals(org.ietf.jgss.GSSName.NT_USER_NAME))
    		return new String("\tNT_USER_NAME");
    	else if (ID.equals(org.ietf.jgss.GSSName.NT_HOSTBASED_SERVICE))
    		return new String("\tNT_HOSTBASED_SERVICE");
    	else if (ID.equals(org.ietf.jgss.GSSName.NT_EXPORT_NAME))
    		return new String("\tNT_EXPORT_NAME");
    	else if (ID.equals(org.ietf.jgss.GSSName.NT_ANONYMOUS))
    		return new String("\tNT_ANONYMOUS");
    	else if (ID.equals(org.ietf.jgss.GSSName.NT_MACHINE_UID_NAME))
    		return new String("\tNT_MACHINE_UID_NAME");
    	else if (ID.equals(org.ietf.jgss.GSSName.NT_STRING_UID_NAME))
    		return new String("\tNT_STRING_UID_NAME");
    	else if (ID.toString().compareTo(GSS_KERBEROS_PRINCIPALNAME) == 0)
    		return new String("\tNT__ Kerberos Principal Name");
    	else 
    		return new String("\tNT__ Unknown");
  }

    public static org.ietf.jgss.Oid getOidForName(String name){
     org.ietf.jgss.Oid[] MechidList = getGSSM().getMechs();
     for (int i = 0; i < MechidList.length; i++){
       // Matches the first element of the mechanism's info array against the name, ignoring case;
       // null if none match.
       if ((getConfig().GetInforForMech(MechidList[i])[0]).compareToIgnoreCase(name) == 0)
         return MechidList[i];
     }
     return null;
    }
    
public static String getUserNameForOid(org.ietf.jgss.Oid ID){
	return getConfig().GetInforForMech(ID)[0];
}

public String getLocalMechs(){
     org.ietf.jgss.Oid[] MechidList = getGSSM().getMechs();
     if (MechidList == null) 
       return null;
     StringBuffer result = new StringBuffer (1000); 
     result.append("Locally defined Mechanisms are:");
     
	 String[][] list = new String[MechidList.length][2];
     for (int i = 0; i < MechidList.length; i++){
    	 String myName[] = getConfig().GetInforForMech(MechidList[i]);
       result.append(LINE_SEP + myName[0] + "\t" + MechidList[i].toString());
     }
     return result.toString();
}

/**
 * Only "yes" in any case is true; a null value throws.
 */
public boolean getBool(String in){
	if(in.equalsIgnoreCase(new String("yes")))
		return true;
	return false;
}

/**
 * Null or empty gives 0; non-numeric text throws NumberFormatException.
 */
public int getInt(String in){
	return ((in == null)||(in.length() == 0)) ? 0:Integer.parseInt(in);	
}


public byte getSSOAuthMethod() {
    // Gives 8 for the TD1 constructor and 0 for mechanisms given by OID.
    return isPreV2R6 ? (byte) 8 : 0;
}

/**
 * Returns the first mechanism, in manager order, that is both enabled (index 1) and the default
 * (index 16).
 */
public static org.ietf.jgss.Oid getClientDefaultMech(Log log){
   //Return the first locally defined mechanism that is both enabled and the default
   org.ietf.jgss.Oid[] MechidList = getGSSM().getMechs();
   if (MechidList == null) return null;
   for (int i = 0; i < MechidList.length; i++){  
		//get the MechProps for this MechOid
      TdgssMechProp[] tprops = null;
  	  if (MechidList[i] != null){
        tprops = getConfig().InquirePropertiesForMech(MechidList[i].toString());
        boolean  bMechIsEnabled=false;
        boolean  bMechIsDefault=false;
			// The last property is skipped here too, as in initEncrypt.
			for (int pndx=0; pndx < tprops.length -1; ++pndx) {
				if (tprops[pndx] != null) {
					switch (tprops[pndx].getIndex()) {
					case 1: {
						  if ((tprops[pndx].getValue()).compareToIgnoreCase("yes")==0)
                             bMechIsEnabled = true;
  						  break;
					                      }
                    case 16: {
                    	  if ((tprops[pndx].getValue()).compareToIgnoreCase("yes")==0)
                    	    bMechIsDefault = true;
                    	  break;
					                      }
					}
			    }
           }
        if (bMechIsEnabled && bMechIsDefault){
			if (log.isDebugEnabled())
				log.debug("Client Default Mechanism is: " + MechidList[i].toString());
        	return MechidList[i];
        }
      }
   } 
    return null;
   }
 
  static Class classForName (String in) {
      Class retClass = null;
        try {
            retClass =  Class.forName(in);
        }catch(ClassNotFoundException e){
            // A missing class is turned into an Error, since callers cannot recover from it.
            throw new NoClassDefFoundError(e.getMessage());
        }
        return retClass;
  }
  
}
