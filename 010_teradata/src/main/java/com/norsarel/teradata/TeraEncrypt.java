package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_4.TDSession;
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
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

public class TeraEncrypt implements java.security.PrivilegedExceptionAction, TDPacketEncrypt

{

 //Kerberos principal name type
 static final String GSS_KERBEROS_PRINCIPALNAME = "1.2.840.113554.1.2.2.1";
 static final String TD1_OID = "1.3.6.1.4.1.191.1.1012.1.1.8"; //legacy TD1 mechanism
 static final String KRB5_OID = "1.2.840.113554.1.2.2" ; //this just confirms Mech is Krb



 private boolean isKerberos = false;
 
 //Name types the mech supports for building an identity from the logon data
 static final int MECH_SUPPORTS_UTF16 = 8;
 static final int MECH_SUPPORTS_UTF8  = 4;
 static final int MECH_SUPPORTS_MECHDATA = 2;
 //The maximum size of user name and password
 static final int SIZE_USER_NAME_PASS_DATA_ACCT=50;


 //JVM dependent new line character. We want to use the new line character to
 //format the display of a context to look like a multi-line display. 
 static final String LINE_SEP = System.getProperty("line.separator");

 private static TdgssManager myGSSManager; // GSSManager to use
 private static TdgssConfigApi myConfig;   //Configuration API to use

 private TdgssContext context;         // GSS security context we will establish
 private byte[] inToken;                 // Used by the client to hold interim tokens sent by server
 private byte trip;                      // Used by the driver to keep track of which hop we are handling in the sequence
 private boolean enabled;                //For this logical mech, is it enabled?
 private boolean isPreV2R6; //This is true if this client will always communicate w/ pre V2R6 servers. It triggers legacy behavior
 private GSSCredential myCred = null;  //my credential
 private TdgssName myID = null;        //my identity, built from the logon data
 private int lifetimeCredential = 0; //lifetime we want on an acquired credential
 private Oid mechOid;    		 //The OID of the mech we are logging on with

 protected Log      log;

 /**
  * JDBCExceptions pass through unchanged. Any other throwable is wrapped as TJ314, with its full
  * stack trace embedded in the message. This method always throws.
  */
 private void transformException (Throwable e) throws JDBCException {
  if ( e instanceof JDBCException ) {
   throw (JDBCException)e;
  }
  StringWriter sWriter = new StringWriter();
  e.printStackTrace(new PrintWriter(sWriter,true));
  //If we encounter an exception from TDGSS, all we know for certain is that the existing code can't handle it,
  //so show the stack trace along with the exception message
  throw (ErrorFactory.makeDriverJDBCException("TJ314","tdgss-stack-trace-begin>>> " + sWriter + " <<<end-tdgss-stack-trace"));

 }


 //Constructor
 // session - session state info
 //This is the constructor used by a pre V2R6 client
 public TeraEncrypt(TDSession session) throws JDBCException {

  Oid anOid;

  log = session.getLog();  
  try {
   anOid = new Oid(TD1_OID);
   //Give the session a fully constructed auth method before the context is set up

   session.setAuthMethod(new AuthMechanism(anOid)); 

   this.initEncrypt(session, anOid);
   // This is set only after initEncrypt succeeds. It decides the value returned by
   // getSSOAuthMethod.
   isPreV2R6 = true; 
  }   
  catch (Throwable e) {	
   transformException(e);
  }
 }

 //Constructor
 // session - session state
 // mechOidString - the OID as a string of the mech we are using, without any parens.
 //This is the constructor used by a V2R6 client
 public TeraEncrypt(TDSession session, String mechOidString) throws JDBCException {

  Oid anOid;

  log = session.getLog();  
  try {
   anOid = new Oid(mechOidString);  
   this.initEncrypt(session, anOid); 
   isPreV2R6 = false;
  }   
  catch (Throwable e) {	
   transformException(e);
  }
 }
 
 //Set up the credential and security context for the given mech
 private void initEncrypt(TDSession session, Oid mechOid) throws JDBCException, GSSException, LoginException 
 {
  
  TdgssName targetName = null;
  String  logonSoURCEString = null;        // logon data from the session
  int     credUsage; 
  int     reqContextFlags = 0;			// Contains the context flags that we request in this logon
  boolean bSingleSignOnSupported = false; // Internal notation that we support it
  boolean bTheirSingleSignOnSupported = false; // Internal notation that we support it
  int selectedTokenBinding = 0;
  this.mechOid = mechOid;

  getGSSM(); //init the pointer to the TDGSS APIs

  String pFilename; //list of the locally defined mechs

  //For external troubleshooting, ZGssLibVersion shows the version of TDGSS, if available
  if (log.canLog(Log.DEBUG)) {
   TdgssVersion ZGssLibVersion;
   ZGssLibVersion = TdgssManager.InquireLibraryVersion();
   log.info("tdgss version: " + ZGssLibVersion.MajorRelease + "." + ZGssLibVersion.MinorRelease + "." + ZGssLibVersion.MaintenanceRelease + "." + ZGssLibVersion.EmergencyRelease);   
  }

  //For external troubleshooting, dump out some info on GSS
  if (log.isDebugEnabled()) {

   log.debug("java.security.auth.login.config: " + java.lang.System.getProperty("java.security.auth.login.config"));
   log.debug("javax.security.auth.useSubjectCredsOnly: " +java.lang.System.getProperty("javax.security.auth.useSubjectCredsOnly"));
   pFilename = getLocalMechs();
   if (pFilename != null) {
	   log.debug(pFilename);
   }
  }

  //Interrogate the information about the requested mech (i.e. is it enabled?)
  //Then extract the info we need for later

  TdgssMechProp[] propValues =
   getConfig().InquirePropertiesForMech(mechOid.toString());

  // This replaces the auth method that the pre-V2R6 constructor set, using the OID string instead.
  session.setAuthMethod(new AuthMechanism(mechOid.toString()));
  
  //Read the mech properties needed before the credential is created
  int propSize = propValues.length;
  // Index 1 marks the mech enabled, 2 and 3 are the two SSO flags, 24 is the requested context
  // flags and 25 is the credential lifetime. These must be read before the credential and context
  // are created below, because both calls use them.
  for (int qq = 0; qq < (propSize - 1); qq++) 
  {
   if (propValues[qq] != null) 
   {
	 switch (propValues[qq].getIndex())
	 {
	 case 1:
	  if (propValues[qq].getValue().compareToIgnoreCase("yes") == 0) {
	   enabled = true;
	  }
	  break;
	 case 2:
	  bSingleSignOnSupported = getBool(propValues[qq].getValue());
	  break;
	 case 3:
	  bTheirSingleSignOnSupported = getBool(propValues[qq].getValue());
	  break;
	 case 24:
	  reqContextFlags = getInt(propValues[qq].getValue());
	  break;
	 case 25:
	  lifetimeCredential = getInt(propValues[qq].getValue());
	  break;
	 default:
	  break;
	 }
   }
  } 
  //Is it disabled? If so stop here and throw an exception to make this clear.
  if (enabled == false) {
	  
   // A disabled mech stops the logon here, and the message carries the mech's configured name.
   throw ErrorFactory.makeDriverJDBCException("TJ339",getConfig().GetInforForMech(mechOid)[0]);
  } 

  //Put SSO Flag into Session for later use by driver.
  //Either of the two flags enables SSO.
  session.setSSOSupported((bSingleSignOnSupported || bTheirSingleSignOnSupported));
  if(log.isDebugEnabled()) {
	  log.debug("SSOSupported is: " + session.getSSOSupported());
  }

  //If no SSO and there's no credentials to pass then you can't log on, fail here 
  if ((session.getSSOSupported() == false) && 
   ((session.getLogonInformation().getUserName().equals("")) &&
    (session.getLogonInformation().getPassword().equals(""))))
  {
   throw ErrorFactory.makeDriverJDBCException("TJ332",getConfig().GetInforForMech(mechOid)[0]);
  } 

  //Make sure that if this is the Kerberos Mech, we will be in the special krb5 handling case below
  if (mechOid.toString().equals(KRB5_OID)) {
   isKerberos = true;
  }
  
	Oid[] aOidArray=getGSSM().getNamesForMech(mechOid);



  //Determine the Name form desired to pass to the form of InitSecContext we will use. If the user 
  //passed in something weird, it will fail here when we try to create the TdgssName.
  if( aOidArray != null )
  {
	  // This keeps the highest-valued name form the mech offers: UTF16 (8) beats UTF8 (4), which
	  // beats MECHDATA (2). For example, a mech listing MECHDATA and UTF8 on a session with UTF
	  // credential support gives 4. Without UTF support the same mech gives 2. If it stays 0, no
	  // switch case matches and myID remains null.
	  int dispOidType = 0;
	  for( int oidQQ = 0; oidQQ < aOidArray.length; oidQQ++ )
	  {
		  //What name type are we going to use?
		  if ( aOidArray[oidQQ].equals(GSSName.NT_HOSTBASED_SERVICE) )
		  {
			  // The target is a host-based service name of the form "Teradata@<machine>". When the
			  // mech does not offer that name type, targetName stays null.
			  String tempString = "Teradata@" + session.getMachineName();
			  targetName = (TdgssName)getGSSM().createName(tempString, GSSName.NT_HOSTBASED_SERVICE, mechOid);		
		  }
				  
		  else if ( aOidArray[oidQQ].equals(TdgssName.GSS_C_NT_TDAT_MECHDATA) )
		  {
			  dispOidType = java.lang.Math.max(dispOidType, MECH_SUPPORTS_MECHDATA);
		  }
				  
		  else if ( aOidArray[oidQQ].equals(TdgssName.GSS_C_NT_TDAT_MECHDATA_UTF16) )
		  {
			  if (session.isUTF_CredentialSupported()) 
			  {
				  dispOidType = java.lang.Math.max(dispOidType, MECH_SUPPORTS_UTF16);
			  }
		  }
				  
		  else if ( aOidArray[oidQQ].equals(TdgssName.GSS_C_NT_TDAT_MECHDATA_UTF8) )
		  {
			  if (session.isUTF_CredentialSupported()) 
			  {
				  dispOidType = java.lang.Math.max(dispOidType, MECH_SUPPORTS_UTF8);
			  }            
		  }
		  else 
		  {
			  log.debug("Unknown Oid Name Type for Mechanism: " + aOidArray[oidQQ].toString());
		  }
	  }

		  //what data do we have to try and make an identity?
		  logonSoURCEString = session.getlogdata();
		  // With no logon data, myID stays null whatever name form was chosen.
		  if ( logonSoURCEString == null || logonSoURCEString.length() == 0)
			  ; //still nothing we can do at this point
		  else
		  switch(dispOidType) 
		  {
		  case MECH_SUPPORTS_MECHDATA:
		  	try 
		  	{
		  		byte[] bArr = null;
		  		// The logon data is encoded in the session character set before being handed to
		  		// the mech as raw mech data.
		  		bArr = logonSoURCEString.getBytes(session.getCharSet());
		  		myID = (TdgssName)getGSSM().createName(bArr, TdgssName.GSS_C_NT_TDAT_MECHDATA, mechOid);
		  	} 
		  	catch ( Throwable e ) 
		  	{
		  		transformException(e);
		  	}
		  	break;
		  case MECH_SUPPORTS_UTF8:
		  	myID = (TdgssName)getGSSM().createName(logonSoURCEString, TdgssName.GSS_C_NT_TDAT_MECHDATA_UTF8, mechOid);
		  	break;
	      case MECH_SUPPORTS_UTF16:
	        myID = (TdgssName)getGSSM().createName(logonSoURCEString, TdgssName.GSS_C_NT_TDAT_MECHDATA_UTF16, mechOid);
	        break;
		  }
	  }	//end if
  
  
  //Depending on the kind of logon, we'll do different things with the mech context creation

  if (session.getSSOSupported() == true)
  {
    //If we have to dive into the Kerberos cache - note, there is a scenario without delegation where we actually do
    //not need Kerberos. We choose to assume its ok to do an anonymous login to Kerberos.
    if (isKerberos) {
     //We do the LoginContext and PrivilegedAction to get the right behavior from the Java Kerberos impl
     if ((logonSoURCEString == null) || (logonSoURCEString.length() == 0)) {      //the usual SSO case, they aren't passing us anything in
    	 // A null name asks for the default initiator credential, so no identity is built from the
    	 // logon data here.
    	 credUsage  = GSSCredential.INITIATE_ONLY;
		 myCred = getGSSM().createCredential(
		    null, 
	    	lifetimeCredential, /* lifetime from the mech configuration */
	    	mechOid, 
	    	credUsage);
	 
     }
     else { //the delegation case, they have passed us credential information
    	String[] tempValues; //used in dealing with up to two strings
		// The limit of 3 lets a value with two separators come back as three parts and be
		// rejected. Exactly one "@@" is required, so "user@@pass" gives two parts and "a@@b@@c"
		// gives three.
		tempValues = logonSoURCEString.split("@@", 3); 
    	if (tempValues == null || tempValues.length !=2) {
    		throw ErrorFactory.makeDriverJDBCException("TJ345");
    	}
 	
    	try {
    		TeraCallbackHandler thCb = new TeraCallbackHandler( tempValues[0], tempValues[1] );
    		LoginContext thLC = null;
    		thLC = new LoginContext( this.getClass().getName(), thCb );
    		thLC.login(); //This may throw a LoginException.
    		
    		log.debug("Subject is: " + thLC.getSubject().getPrincipals().toString());

    		//Having performed the previous steps we now have an authenticated vehicle for talking
    		//to the authentication service. 
    		Subject.doAs( thLC.getSubject(), this ); //<--This obtains the credential using the Subject we logged in with above, 
    		   			//and retains it in this.myCred.
  
    		if (log.isDebugEnabled()) {
    			Subject subject = thLC.getSubject();
    			Set principals = subject.getPrincipals();
    			Iterator iPrin = principals.iterator();
    			log.debug("Authenticated user has the following Principals:");

    			while (iPrin.hasNext())
    			{
    				Principal p = (Principal) iPrin.next();
    				log.debug("\t" + p.toString());
    			}
    			if (log.isDebugEnabled()) {
    				credUsage = thLC.getSubject().getPublicCredentials().size();
    				log.debug("User has " + credUsage + " Public Credential(s)");
    			}
    		}
    	}	
    	catch (Throwable e) {
    		transformException(e);    	
    	}
     }      
    }
    
    else
    { 
	    // No cache access, go directly to GSS. They are passing us the security credentials within the JDBC Connection object.      
	    //If we read a bad value above it will get caught when we first use it here in the GSS interface. 
	    if ((logonSoURCEString == null) || (logonSoURCEString.length() == 0)) {
		     // Without Kerberos cache access the identity can only come from the logon data, so an
		     // empty value cannot produce a credential.
		     throw ErrorFactory.makeDriverJDBCException("TJ346");
	    }
	    credUsage  = GSSCredential.INITIATE_ONLY;
	    myCred = getGSSM().createCredential(
	    	myID, 	            /* identity built from the logon data */ 
	    	lifetimeCredential, //lifetime from the mech configuration
	    	mechOid, 
	    	credUsage);
    }
  }
  if (log.isDebugEnabled()) {
   log.debug("Credentials are: " + this.myCred);
  }
  // The context is created only after the credential, because it takes myCred, targetName and
  // reqContextFlags. The per-flag requests further down act on this context, so they must come
  // after it.
  this.context = (TdgssContext) getGSSM().createContext(
	 targetName,
	 mechOid, 
	 myCred, 
   	 reqContextFlags);

  // The first hop starts with an empty token rather than null.
  this.inToken = new byte[0];

  //Request the context flags from the config file for the mech we are attempting to use.
  for (int qq = 0; qq < (propSize - 1); qq++) 
  {
   if (propValues[qq] != null) {	 
    switch (propValues[qq].getIndex())
    {
    case 33:
     this.context.requestSequenceDet(getBool(propValues[qq].getValue()));
     break;
    case 18:
     this.context.requestCredDeleg(getBool(propValues[qq].getValue()));
     break;
    case 23:
     this.context.requestAnonymity(getBool(propValues[qq].getValue()));
     break;           
    case 20:
     this.context.requestReplayDet(getBool(propValues[qq].getValue()));
     break;
    case 19:
     this.context.requestMutualAuth(getBool(propValues[qq].getValue()));
     break;               
    case 21:
     this.context.requestConf(getBool(propValues[qq].getValue()));
     break;
    case 22:
     this.context.requestInteg(getBool(propValues[qq].getValue()));
     break;
    default:
     break;
    }
   }
  }
 }	//endinit	

 public Object run() 
 throws Exception
 {
	// Runs under Subject.doAs in the delegation case, so the mech can see the Kerberos credentials
	// of the logged-in Subject.
	myCred = getGSSM().createCredential(myID, lifetimeCredential, mechOid, GSSCredential.INITIATE_ONLY);
	return ((Object) this.myCred);  
 }                  

 public boolean isEstablished() {
  return( this.context.isEstablished() );
 }

 public byte[] initSecContext(byte[] inBuffer,
   int offset,
   int len) 
 throws JDBCException
 {
  byte[] outToken = null;
  try {
   outToken = this.context.initSecContext(inBuffer, offset, len);
  }
  catch (Throwable e) { 
   transformException(e);
  }
  return(outToken);
 }

 public byte[] encrypt(byte[] inBuffer, int offset, int len)
 throws JDBCException
 {
  byte[] outToken = null;
  try {
   // Request privacy for the wrapped message
   MessageProp prop = new MessageProp(true);
   // MessageProp(true) requests confidentiality as well as integrity. The logged expansion is the
   // size of the wrapped token minus len.
   outToken = this.context.wrap(inBuffer, offset, len, prop);
   if (log.canLog(Log.DEBUG)) {
    log.info("TeraEncrypt.encrypt: inBuf.length=" + inBuffer.length + 
      " offset=" + offset + " len=" + len + 
      " outToken.length=" + ((outToken == null) ? "null" : ""+outToken.length) +
      " expansion=" + ((outToken == null) ? "n/a" : ""+(outToken.length - len)) );
   }
  }
  catch (Throwable e) { 
   transformException(e);
  }

  return(outToken);
 }

 public byte[] decrypt(byte[] inBuffer, int offset, int len)
 throws JDBCException
 {
  byte[] outToken = null;
  try {
   // Request privacy for the unwrapped message
   MessageProp prop = new MessageProp(true);
   // The logged shrinkage is len minus the size of the unwrapped output.
   outToken = this.context.unwrap(inBuffer, offset, len, prop);
   if (log.canLog(Log.DEBUG)) {
    log.info("TeraEncrypt.decrypt: inBuf.length=" + inBuffer.length + 
      " offset=" + offset + " len=" + len +
      " outToken.length=" + ((outToken == null) ? "null" : ""+outToken.length) +
      " shrinkage=" + ((outToken == null) ? "n/a" : ""+(len - outToken.length)) );
   }
  }
  catch (Throwable e) { 
   transformException(e);
  }

  return(outToken);
 }

 public byte[] getIntoken() {
  return inToken;
 }

 public void setIntoken(byte[] intoken) {
  this.inToken = intoken;
 }

 public byte getTrip() {
  return trip;
 }

 public  void incTrip() {
  // The trip counter advances by two per hop. Because it is a byte, it goes negative after 64
  // calls.
  trip += 2;
 }

 public void showContext()
 throws SQLException
 {
  StringBuffer contextInfo = new StringBuffer(2000); //display desired info
  contextInfo.append("Context Information:" + LINE_SEP);
  contextInfo.append("getAnonymityState: " + this.context.getAnonymityState() + LINE_SEP);
  contextInfo.append("getConfState: " + this.context.getConfState() + LINE_SEP);
  contextInfo.append("getConfState: " + this.context.getConfState() + LINE_SEP);	  
  contextInfo.append("getCredDelegState: " + this.context.getCredDelegState() + LINE_SEP);
  contextInfo.append("getLifeTime: " + this.context.getLifetime() + LINE_SEP);
  try {
   contextInfo.append("getMech: " + this.context.getMech().toString() + LINE_SEP);
  }
  catch (Throwable e) { 
   transformException(e);
  }
  contextInfo.append("getMutualAuthState: " + this.context.getMutualAuthState() + LINE_SEP);
  contextInfo.append("getReplayDetState: " + this.context.getReplayDetState() + LINE_SEP);
  contextInfo.append("getSequenceDetState: " + this.context.getSequenceDetState() + LINE_SEP);
  try {
   contextInfo.append("SrcName is: ");
   GSSName locSrcName = context.getSrcName();
   if (locSrcName != null) {
    contextInfo.append(locSrcName.toString() +LINE_SEP);	
   }
   else {
    contextInfo.append("undefined" + LINE_SEP); 	  
   }
  }
  catch (Throwable e) { 
   transformException(e);
  }
  try {
   contextInfo.append("TargName is: ");
   GSSName locTargName = context.getTargName();
   if (locTargName != null) {
    contextInfo.append(locTargName.toString() +LINE_SEP);	 
   }
   else {
    contextInfo.append("undefined" + LINE_SEP);  	  
   }
  }
  catch (Throwable e) { 
   transformException(e);
  }
  contextInfo.append("isEstablished: " + this.context.isEstablished() + LINE_SEP);	  
  contextInfo.append("isProtReady: " + this.context.isProtReady() + LINE_SEP);	
  log.debug(contextInfo);
 }

 //Get the current tdgss version
 public static byte[] getTDgssVersion(){

  TdgssVersion tdgssVer;
  byte[] retVal;
  tdgssVer = TdgssManager.InquireLibraryVersion();
  retVal = new byte[4];
  // The array holds major, minor, maintenance and emergency release, in that order.
  retVal[0] = tdgssVer.MajorRelease;
  retVal[1] = tdgssVer.MinorRelease;
  retVal[2] = tdgssVer.MaintenanceRelease;
  retVal[3] = tdgssVer.EmergencyRelease;	

  return retVal;
 }

 public static TdgssManager getGSSM()
 {
  if (myGSSManager == null) 
  {
   // The class object serves as the lock. Both the manager and the config API are created together
   // inside it, and only once.
   synchronized (teraEncryptClass == null ? (teraEncryptClass = classForName("com.norsarel.teradata.TeraEncrypt")) : teraEncryptClass) 
   {
    if (myGSSManager == null)
    {
     myGSSManager = (TdgssManager)TdgssManager.getInstance();
     myConfig = new TdgssConfigApi();  
    }
   }
  }  
  return myGSSManager;
 }


 private static TdgssConfigApi getConfig()
 {
  if (myConfig == null) 
  {
   synchronized (teraEncryptClass == null ? (teraEncryptClass = classForName("com.norsarel.teradata.TeraEncrypt")) : teraEncryptClass) 
   {
    // Calling getGSSM is what initializes myConfig, so no separate construction happens here.
    getGSSM();//takes care of setting initial value of myConfig
   }
  }  
  return myConfig;
 }


 //Returns a display string for a GSS name type OID
 String dispOidType(Oid name) {
  // Only the standard GSS name types and the Kerberos principal name get a label. Any other OID is
  // reported as unknown.
  if (name.equals(GSSName.NT_USER_NAME))
   return (new String ("\tNT_USER_NAME"));
  if (name.equals(GSSName.NT_HOSTBASED_SERVICE))
   return (new String("\tNT_HOSTBASED_SERVICE"));
  if (name.equals(GSSName.NT_EXPORT_NAME))
   return (new String("\tNT_EXPORT_NAME"));
  if (name.equals(GSSName.NT_ANONYMOUS))
   return (new String("\tNT_ANONYMOUS"));
  if (name.equals(GSSName.NT_MACHINE_UID_NAME))
   return (new String("\tNT_MACHINE_UID_NAME"));
  if (name.equals(GSSName.NT_STRING_UID_NAME))
   return (new String("\tNT_STRING_UID_NAME"));	
  if (name.toString().equals(GSS_KERBEROS_PRINCIPALNAME))
   return (new String("\tNT__ Kerberos Principal Name"));


  return (new String("\tNT__ Unknown"));
 }

 //Utility routine to get boolean from truth
 public boolean getBool(String text) {
  // Only "yes", in any letter case, is true. Every other value is false.
  if (text.equalsIgnoreCase(new String("yes")))
   return true;
  else 
   return false;

 }

 //Utility routine to get an int from a string, with 0 default
 public int getInt(String text) {
  // Null or empty text gives 0. Any other non-numeric text throws NumberFormatException.
  if ((text == null) || (text.length() == 0)) //can't be parsed
   return 0;
  else 
   return Integer.parseInt(text);	
 }

 //Utility routine to get the authentication mechanism parameter (authMech) given to logon with
 public byte getSSOAuthMethod() {
  byte supposedAuthMechParam;
  if (this.isPreV2R6) {
   // The pre-V2R6 path reports 8, and V2R6 clients report 0.
   supposedAuthMechParam = 8;
  } 
  else {
   supposedAuthMechParam = 0; //for a V2R6 client
  }
  return supposedAuthMechParam;
 }

 //Method to provide the OID for the locally defined mech names
 public static Oid getOidForName(String name) {

  Oid[] myOidArray;
  String loginName;	

  myOidArray = getGSSM().getMechs();
  // The name comparison ignores case, and the first matching mech is returned. If none matches,
  // the result is null.
  for (int pp=0; pp<myOidArray.length;pp++) {
   loginName = getConfig().GetInforForMech(myOidArray[pp])[0]; //Right now the Mech name and the logon name are the same thing
   if (loginName.compareToIgnoreCase(name) == 0) {	//yes. A logon name match
    return myOidArray[pp];
   }
  }
  return null;
 }

 //Method to provide the logon name for an OID in this conf file
 public static String getUserNameForOid(Oid oidDesired) {

  // Element 0 of the mech info is the mech name, and here it is used as the logon name.
  return getConfig().GetInforForMech(oidDesired)[0]; //Right now the Mech name and the logon name are the same thing
 }

 //This debug only method returns the locally known mechs.
 public String getLocalMechs()
 {
  String[][] infoTables;
  String mechNames;
  Oid[] myOidArray;

  myOidArray = getGSSM().getMechs();
  if (myOidArray == null) {
   return null;
  }
  StringBuffer mechNamesBuf = new StringBuffer(1000);
  mechNamesBuf.append("Locally defined Mechanisms are:");
  //Fill in the table
  infoTables = new String[myOidArray.length][2]; 
  for (int pp=0;pp<myOidArray.length;pp++) {
   infoTables[pp] = getConfig().GetInforForMech(myOidArray[pp]);
   mechNamesBuf.append( LINE_SEP + infoTables[pp][0] + "\t"   //mech string name
     + myOidArray[pp].toString());                        //mech oid
  }
  mechNames = mechNamesBuf.toString();
  return mechNames;
 }

 //This method returns the default client mechanism from the config file info: the first locally defined
 //mech that is both enabled and marked as the client default.
 public static Oid getClientDefaultMech(Log log) {
  Oid[] myOidArray;
  Oid myOid;
  myOidArray = getGSSM().getMechs();
  if (myOidArray == null) { //no mechs defined
   return null;
  }
  int propSize;
  TdgssMechProp[] propValues;
  // Mechs are checked in the order getMechs returns them. The first one that is both enabled
  // (index 1) and marked as client default (index 16) is returned.
  for (int pp=0; pp<myOidArray.length;pp++) {
   if (myOidArray[pp] != null) {

    propValues = null;
    propValues = getConfig().InquirePropertiesForMech(myOidArray[pp].toString());

    boolean bIsEnabled = false, bIsClientDefault = false;


    propSize = propValues.length;
    for (int qq = 0; qq < (propSize - 1); qq++) {
     if (propValues[qq] != null) {
      //Are we enabled?
      switch (propValues[qq].getIndex())
      {              
      case 1:	
       if (propValues[qq].getValue().compareToIgnoreCase("yes") == 0)
       {
        bIsEnabled = true;
       }
       break;
      case 16:
       if (propValues[qq].getValue().compareToIgnoreCase("yes") == 0)
       {
        bIsClientDefault = true;
       }
       break;            	
      default:
      }
     }

    }
    //If it is enabled, and the default, that it is the default Mech we'll be using.
    //First one in wins
    if (bIsEnabled && bIsClientDefault) {
     if (log.isDebugEnabled()) {
      log.debug("Client Default Mechanism is: " + myOidArray[pp].toString());
     }            	
     myOid = myOidArray[pp];
     return myOid;
    }
   }
  }

  return null; //nothing more to look for in local tdgss config files
 }

 //Loads a class by name, rethrowing a missing class as NoClassDefFoundError
 static Class classForName(String classNameStr) 
 {
  try 
  {
   return Class.forName(classNameStr);
  } 
  catch (ClassNotFoundException x) 
  {
   // A missing class is rethrown as an Error, so callers do not have to handle a checked
   // exception.
   throw new NoClassDefFoundError(x.getMessage());
  }
 }



 // Class object used as the lock for lazy initialization of the TDGSS manager
 private static Class teraEncryptClass = null;
}// end class
