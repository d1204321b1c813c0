/*
 * Carries requests to a gateway and turns its replies into vectors of strings or byte arrays. It
 * can do this through a native library (the no-argument constructor, Mode 0) or over a TCP socket
 * (the host constructors, Mode 1). ExecCmd funnels into a synchronized CallGatewayDirect, which
 * first runs StatementWork to apply a statement's cancel and timeout state, then either CallDll or
 * WriteToServ followed by ReadFromServ, and finally parseResults. Socket replies are framed by a
 * 10-byte header whose text before the first space is the payload length. Replies and locally
 * built "<ERR>     " replies land in shared fields, with the first two elements copied to Code and
 * Data, and HandleException closes the session on communication failures.
 */
package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_3.util.jdbcVector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.sql.SQLException;
import java.util.Date;
import java.util.Vector;

/**
 * One instance owns one connection and its reply state; buffer, VRes, Code and Data are
 * overwritten by each request, so a reply must be read before the next call on the same instance.
 */
public class ComSvcs
{
  /**
   * Default gateway port used by the one-argument constructor.
   */
  static final int SERVER_PORT = 6069;
  /**
   * Width of the reply length header, and also the padded width of status codes such as "<OK>
   * "; ReadFromServ reads this many header bytes before the payload.
   */
  static final int MsgLen = 10;
  private java.io.InputStream input = null;
  private java.io.OutputStream output = null;
  /**
   * Reply payload buffer; it starts at 3000 bytes, is replaced by a larger array when a socket
   * reply announces more, and is replaced by the native reply in CallDll, so it can be longer than
   * the current reply.
   */
  private byte[] buffer = new byte[3000];
  private Socket server = null;
  
  // Responsibility: Fields
  protected String Data;
  /**
   * Status of the last reply, taken from its element 0, such as "<OK>      " or "<ERR>     "; Data
   * holds element 1, normally the message text.
   */
  protected String Code;
  /**
   * Reply as strings when the caller passes no result vector; it also holds the error replies
   * built locally, which the read and write methods copy into Code and Data.
   */
  protected Vector VRes = new Vector(10);
  /**
   * Byte-array form of a reply, set only by the no-vector branch of parseResults.
   */
  public    Vector VRes2;
  /**
   * Snapshot of VRes taken by ResultSetCache; close sets it to null.
   */
  protected Vector VResC = new Vector(100);
  /**
   * Socket read timeout in milliseconds, applied before every ReadFromServ; StatementWork
   * overwrites it per statement, and 0 means reads wait without limit.
   */
  private int TimeOut = 60000;
  /**
   * Only sent to the gateway by setClientTimeOut; the default is one hour in milliseconds.
   */
  private int ClientTimeOut = 3600000;
  private int WaitTime;
  /**
   * 0 routes requests to the native library and 1 to the socket; the constructors set it.
   */
  private int Mode = 0;
  private int DebugFlag = 0;
  private int metaType = 0;
  /**
   * Holds the 10-byte length header of each socket reply.
   */
  private byte[] lengthBuffer = new byte[MsgLen];
  /**
   * Native gateway handle, created only by the no-argument constructor; a pAddress of 0 marks it
   * as unusable.
   */
  TeraJNI CServ = null;
  
  // Responsibility: Constructs
  ComSvcs()
  {
    // No socket is opened here, so input, output and server stay null, and requests routed by Mode
    // go to CallDll.
    Mode = 0;
    CServ = new TeraJNI();
    // The native side receives both the handle and this instance.
    CServ.init(CServ,this);
    Code = "<OK>      ";
    return;
  }
  
  // Responsibility: Constructs
  ComSvcs(String Server)
  {
    // A failed connection does not throw; it leaves Code as "<ERR>     " with the reason in Data,
    // so callers must check Code after construction.
    this.openSession(Server,SERVER_PORT);
    Mode = 1;
    return;
  }
  
  // Responsibility: Constructs
  ComSvcs(String Server,int ServerPort)
  {
    this.openSession(Server,ServerPort);
    Mode = 1;
    return;
  }
  
  // Responsibility: open the connection
  protected final void openSession(String Server,int ServerPort) 
  {
    try
    {
      // Input is buffered at 130000 bytes and output at 1024; every header and payload read goes
      // through the input buffer.
      server = new Socket(Server,ServerPort);
      input = new BufferedInputStream(server.getInputStream(),130000);
      output = new BufferedOutputStream(server.getOutputStream(),1024);
      Code = "<OK>      ";
    }

    catch(Exception e)
    {
      try
      {
        // If the Socket constructor itself threw, server is still null, so this close throws and
        // the inner catch records the same error message.
        server.close();
        Data = new String(ErrorMessage.Format3(ErrorMessage.messages.getString("TJ160"),"HY000",800,e.toString()));
        Code = "<ERR>     ";
      }
    
      catch(Exception ex)
      {
        Data = new String(ErrorMessage.Format3(ErrorMessage.messages.getString("TJ160"),"HY000",800,e.toString()));
        Code = "<ERR>     ";
      }
    }
    
    return;
  }
  
  // Responsibility: Disposes object
  protected final void close()
  {
    try
    {
      // Socket close errors are ignored so that the rest of the cleanup still runs.
      if( server != null) server.close();
    }

    catch(Exception E){}
    
    input = null;
    output = null;
    server = null;
    Data = null;
    Code = null;
    // VRes is emptied in place, while VResC is released.
    VRes.removeAllElements();
    VResC = null;
    if( CServ!= null)
    {
      // The native handle is freed and its address zeroed, so CallDll then reports an error
      // instead of calling the library, and a second close skips this block.
      CServ.cleanup(CServ.pAddress);
      CServ.pAddress = 0L;
      CServ = null;
    }
  }
  
  // Responsibility: Exec command
  protected final void ExecCmd(String SQLString) throws SQLException
  {
    // An empty parameter array and no result vectors route the reply into VRes; with no statement,
    // no cancel or timeout handling takes place.
    CallGatewayDirect(SQLString,new byte[0],null,null,null);
    return;
  }
  
  // Responsibility: Exec command
  protected final void ExecCmd(String SQLString,jdbcVector VRaw, jdbcVector VParm) throws SQLException
  {
    CallGatewayDirect(SQLString,new byte[0],VRaw,VParm,null);
    return;
  }
  // Responsibility: Exec command
  protected final void ExecCmd(String SQLString,byte[] Parms) throws SQLException
  {
    CallGatewayDirect(SQLString,Parms,null,null,null);
    return;
  }
  // Responsibility: Exec command
  protected final void ExecCmd(String SQLString,byte[] Parms,TeraStatement TS) throws SQLException
  {
    CallGatewayDirect(SQLString,Parms,null,null,TS);
    return;
  }
  // Responsibility: Exec command
  protected final void ExecCmd(String SQLString,byte[] Parms, jdbcVector VRaw, jdbcVector VParm, TeraStatement TS) throws SQLException
  {
    CallGatewayDirect(SQLString,Parms,VRaw,VParm,TS);
    return;
  }
  /**
   * Byte-array packet form: the packet is written exactly as given, with no charset conversion.
   */
  protected final void ExecCmd(byte[] SQLString,byte[] Parms, jdbcVector VRaw, jdbcVector VParm, TeraStatement TS) throws SQLException
  {
    CallGatewayDirect(SQLString,Parms,VRaw,VParm,TS);
    return;
  }
  protected final void ExecCmd(byte[] SQLString) throws SQLException
  {
    CallGatewayDirect(SQLString,new byte[0],null,null,(TeraStatement)null);
    return;
  }
  
  // Responsibility: Direct Call to Gateway 
  protected final void CallGatewayDirect(String PacketString,byte[] myParams,jdbcVector VRaw, jdbcVector VParsed) throws SQLException
  {
    // Socket-only path: it skips the Mode check, tracing, synchronization and statement status
    // handling. A write failure skips the read but still fills VRaw from Code and Data.
    int RC=0;
    
    try
    {
      RC = WriteToServ(PacketString,myParams);
 
      // Read from connection only if no write error
      if( RC == 0 ) ReadFromServ(VRaw,VParsed);
      
      // An empty VRaw after the exchange means nothing was parsed into it, so it receives the
      // current Code and Data as a two-element error cache.
      if( VRaw != null && VRaw.size() == 0 ) SetErrorCache(VRaw);
    }
    
    catch(SQLException SQLE)
    {
      // The error cache is filled before rethrowing so callers holding VRaw still see the failure.
      if( VRaw != null && VRaw.size() == 0 ) SetErrorCache(VRaw);
      throw SQLE;
    }
    
    return;
  }
  
  // Responsibility: Used by all methods that execute or query the database. It
  // is multi thread enabled
  protected final synchronized void CallGatewayDirect(String PacketString,byte[] myParams, jdbcVector VRaw, jdbcVector VParsed, TeraStatement TS) throws SQLException
  {
    int RC=0;
    
    // Only a statement at status 0 runs StatementWork, which sets status 1 and the remaining read
    // timeout; statements in other states keep the current TimeOut.
    if( TS != null && TS.getRequestStatus()== 0 ) 
	{
		StatementWork(TS);
	}
    
    // Trace
    if( (ComUtil.DebugFlag == 1) || (ComUtil.DebugFlag == 3) )
    {
      // The trace skips up to the first 10 characters of the packet; Math.min keeps a short
      // command such as "<CLOSE>" (7 characters) from throwing, leaving an empty parameter string.
      Vector VUnparsed = ComUtil.ParseParamString(PacketString.substring(Math.min(10,PacketString.length())),myParams);
      ComUtil.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ147"),VUnparsed.size()));
      for( int i=0; i < VUnparsed.size(); i++ )
      {
        ComUtil.println("'" + VUnparsed.elementAt(i).toString() + "'");
      }
    }
    
    // Call through the native library
    if( Mode == 0 )
    {
      // Native replies are parsed inside CallDll; no trailing row or LOB data is read on this
      // path.
      CallDll(PacketString,myParams,VRaw,VParsed);
    }
    
    // Call over the socket
    else try
    {
      // A write failure returns -1 with the error already in VRes, Code and Data, so the read is
      // skipped.
      RC = WriteToServ(PacketString,myParams);

      // Read from connection only if no write error
      if( RC == 0 )
        ReadFromServ(VRaw,VParsed);
      
      if( VRaw != null && VRaw.size() == 0 ) SetErrorCache(VRaw);
      
      // Read trailing row or LOB data
      if(VRaw != null && !VRaw.elementAt(0).toString().equals("<ERR>     ")) 
      {
			  if( TS != null && TS.getRequestStatus()==6 )
			  {
			  	// Example: elements 2 and 3 holding "40" and "1200" make readData take exactly 40
			  	// bytes into rowInfo, then 1200 into rowData, in that order, because both come
			  	// from the same stream.
			  	int len=new Integer(VRaw.elementAt(2).toString()).intValue();
			  	int len1=new Integer(VRaw.elementAt(3).toString()).intValue();
			  	TS.RS.rowInfo=readData(len);
			  	TS.RS.rowData=readData(len1);
			  }
			  else if( TS != null && TS.getRequestStatus()==8 )
			  {
			   	 int len2=new Integer(VRaw.elementAt(2).toString()).intValue();
				 TS.RS.lobData=readData(len2);
			  }
		  }
		
			// A "GetLobData" reply in element 2 hands control to the statement's LOB step. Status
			// becomes 3 if a cancel was requested, else 9, and a statement still at 9 afterward is
			// marked 5.
			if(VRaw !=null && VRaw.elementAt(0).toString().equals("<OK>      ") && VRaw.elementAt(2).toString().equals("GetLobData") && TS!=null)
			{
				if(TS.cancelRequestStatus())
					TS.setRequestStatus(3);
				else
					TS.setRequestStatus(9);

				TS.getLobInsertData();
				if(TS.getRequestStatus()==9)
					TS.setRequestStatus(5);
			}			
    } // END of else try block    

    catch(SQLException SQLE)
    {
      // If this request timed out, cancel it and drain the reply
      if( TS != null && TS.getRequestStatus()==1 )
        if( (SQLE.getErrorCode() == 802) )
        {
          // Reached only by a statement at status 1 whose exception carries error code 802. A
          // timeout of 0 makes the drain read below wait without limit, so the reply to the
          // cancelled request is consumed rather than left on the stream for the next request.
          setTimeOut(0);
          TS.cancel();
          ReadFromServ(VRaw,VParsed);
          // When the drained reply succeeded, a statement whose id is still "0" takes its id from
          // element 1 of VRes.
          if( (Code == "<OK>      " || Code == "<OKINFO>  ") )
          {
            // Add statement id
            if( TS.StmtId.compareTo("0") == 0 ) TS.StmtId = VRes.elementAt(1).toString();
          }
          // Status 4 is the same state StatementWork sets when time runs out, and it makes later
          // StatementWork calls return without checks.
          TS.setRequestStatus(4);
        }
      
      if( VRaw != null && VRaw.size() == 0 ) SetErrorCache(VRaw);
      throw SQLE;
    }
    
    // Trace
    if( (ComUtil.DebugFlag == 1) || (ComUtil.DebugFlag == 3) )
    {
      // Reply trace
      if( VRaw != null )
      {
        // The reply trace prints VRaw when the caller supplied it, else VRes.
        ComUtil.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ148"),VRaw.size()));
        for( int i=0; i < VRaw.size(); i++ )
          ComUtil.println("'" + VRaw.elementAt(i).toString() + "'");
      }
      else
      {
        ComUtil.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ148"),VRes.size()));
        for( int i=0; i < VRes.size(); i++ )
          ComUtil.println("'" + VRes.elementAt(i).toString() + "'");
      }
    }
    // A request that ran from status 1 without an exception ends at status 5; statements in other
    // states are left as they are.
    if( TS != null && TS.getRequestStatus()==1 )
      TS.setRequestStatus(5);      
  }

  // Responsibility: Used by all methods that execute or query the database. It
  // is multi thread enabled
  protected final synchronized void CallGatewayDirect(byte[] PacketBytes,byte[] myParams, jdbcVector VRaw, jdbcVector VParsed, TeraStatement TS) throws SQLException
  {
    // Same sequence as the String overload, except that the packet bytes are written unconverted,
    // there is no status 8 LOB read, and the GetLobData check runs only inside the non-error
    // block.
    int RC=0;
    
    if( TS != null && TS.getRequestStatus()== 0 ) 
		{
			StatementWork(TS);
		}
    
    // Trace
    if( (ComUtil.DebugFlag == 1) || (ComUtil.DebugFlag == 3) )
    {
      Vector VUnparsed = ComUtil.ParseParamString((new String(PacketBytes)).substring(10),myParams);
      ComUtil.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ147"),VUnparsed.size()));
      for( int i=0; i < VUnparsed.size(); i++ )
      {
        ComUtil.println("'" + VUnparsed.elementAt(i).toString() + "'");
      }
    }
    
    // Call through the native library
    if( Mode == 0 )
    {
      CallDll(PacketBytes,myParams,VRaw,VParsed);
    }
    
    // Call over the socket
    else try
    {
	  RC = WriteToServ(PacketBytes,myParams);

  	  // Read from connection only if no write error
	  if( RC == 0 )
    	ReadFromServ(VRaw,VParsed);
      
   	  if( VRaw != null && VRaw.size() == 0 ) SetErrorCache(VRaw);
      
   	  // Read trailing row data
   	  if(VRaw != null && !VRaw.elementAt(0).toString().equals("<ERR>     ")) 
      {
		if( TS != null && TS.getRequestStatus()==6 )
		{
		  int len=new Integer(VRaw.elementAt(2).toString()).intValue();
		  int len1=new Integer(VRaw.elementAt(3).toString()).intValue();
		  TS.RS.rowInfo=readData(len);
		  TS.RS.rowData=readData(len1);
		}
		
	 if(VRaw !=null && VRaw.elementAt(0).toString().equals("<OK>      ") && VRaw.elementAt(2).toString().equals("GetLobData") && TS!=null)
	 {
		if(TS.cancelRequestStatus())
			TS.setRequestStatus(3);
		else
			TS.setRequestStatus(9);

		TS.getLobInsertData();
		if(TS.getRequestStatus()==9)
			TS.setRequestStatus(5);
	 }			
	 }
    
    }

    catch(SQLException SQLE)
    {
      // If this request timed out, cancel it and drain the reply
      if( TS != null && TS.getRequestStatus()==1 )
        if( (SQLE.getErrorCode() == 802) )
        {
          setTimeOut(0);
          TS.cancel();
          ReadFromServ(VRaw,VParsed);
          if( (Code == "<OK>      " || Code == "<OKINFO>  ") )
          {
            if( TS.StmtId.compareTo("0") == 0 ) TS.StmtId = VRes.elementAt(1).toString();
          }
          TS.setRequestStatus(4);
        }
      
      if( VRaw != null && VRaw.size() == 0 ) SetErrorCache(VRaw);
      throw SQLE;
    }
    
    // Trace
    if( (ComUtil.DebugFlag == 1) || (ComUtil.DebugFlag == 3) )
    {
      if( VRaw != null )
      {
        ComUtil.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ148"),VRaw.size()));
        for( int i=0; i < VRaw.size(); i++ )
          ComUtil.println("'" + VRaw.elementAt(i).toString() + "'");
      }
      else
      {
        ComUtil.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ148"),VRes.size()));
        for( int i=0; i < VRes.size(); i++ )
          ComUtil.println("'" + VRes.elementAt(i).toString() + "'");
      }
    }
    if( TS != null && TS.getRequestStatus()==1 )
      TS.setRequestStatus(5);      
  }
  
  // Responsibility: Set error cache
  private final void SetErrorCache(jdbcVector VRaw) throws SQLException 
  {
    try 
    {
      // VRaw becomes exactly Code followed by Data; any failure here is reported through
      // ComUtil.ThrowExcp with the TJ157 message.
      VRaw.setSize(2);
      VRaw.setElementAt(Code,0);
      VRaw.setElementAt(Data,1);
    }
    
    catch(Exception e)
    {
      ComUtil.ThrowExcp(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ157"),e.toString()));
    }
    
    return;
  }  
  
  // Responsibility: Check request status and timeout
  protected final void StatementWork(TeraStatement TS) throws SQLException
  {
	  int iTimeOut = 0;
	 
	  // A statement already at status 4 skips both the cancel check and the timeout update.
	  if(TS.getRequestStatus()==4) {return;}
	  
	  // A pending cancel ends the request before anything is written, leaving status 3.
	  if( TS.cancelRequestStatus() )
	  {
		  TS.setRequestStatus(3);
		  ComUtil.ThrowExcp(151,ErrorMessage.messages.getString("TJ057"));      
	  }

	  TS.setRequestStatus(1);
	  // The query timeout is in seconds, so 30 gives a 30000 ms socket timeout; 0 disables the
	  // limit and skips the elapsed-time check below.
	  setTimeOut(TS.getQueryTimeout()*1000);

	  iTimeOut = getTimeOut();

	  if( iTimeOut > 0 )
	  {
             // Elapsed milliseconds since the statement's Time1. For example, with 30000 ms
             // allowed, 12000 ms elapsed lowers the read timeout to 18000, while 31000 ms elapsed
             // sets status 4 and fails before anything is sent.
             long lTime = new Date().getTime() - TS.Time1;
             if( lTime > iTimeOut )
             {
               TS.setRequestStatus(4);
               ComUtil.ThrowExcp(202, ErrorMessage.Format3(ErrorMessage.messages.getString("TJ159"),"HY000",802,lTime + " > " + iTimeOut));
             }

             else if( lTime > 0 ) setTimeOut((int)(iTimeOut - lTime));
	  }
  } 
  
  // Responsibility: Calls the native gateway
  private final void CallDll(String PacketString,byte[] myParams,jdbcVector VRaw, jdbcVector VParsed) throws SQLException
  {
    int RC=0;
    
    // A pAddress of 0 means the native handle was never set up or close has freed it, so the
    // request fails with an error reply.
    if( CServ.pAddress == 0 )
    {
      VRes = new Vector(2);
      VRes.addElement("<ERR>     ");
      VRes.addElement(ErrorMessage.Format2(ErrorMessage.messages.getString("TJ188"),"HY000",806));
      ComUtil.ThrowExcp(156,ErrorMessage.messages.getString("TJ188"));
      Code = VRes.elementAt(0).toString();
      Data=  VRes.elementAt(1).toString();
      return;
    }
    
    // Call native server
    buffer = CServ.serverCall_loc(PacketString,myParams);
    parseResults(buffer,VParsed,VRaw);
    if( VRes.size() > 0 ) Code = VRes.elementAt(0).toString();
    if( VRes.size() > 1 ) Data = VRes.elementAt(1).toString();
  }

  // Responsibility: Calls the native gateway
  private final void CallDll(byte[] PacketString,byte[] myParams,jdbcVector VRaw, jdbcVector VParsed) throws SQLException
  {
    int RC=0;
    if( CServ.pAddress == 0 )
    {
      VRes = new Vector(2);
      VRes.addElement("<ERR>     ");
      VRes.addElement(ErrorMessage.Format2(ErrorMessage.messages.getString("TJ188"),"HY000",806));
      ComUtil.ThrowExcp(156,ErrorMessage.messages.getString("TJ188"));
      Code = VRes.elementAt(0).toString();
      Data=  VRes.elementAt(1).toString();
      return;
    }
    
    // Call native server
    buffer = CServ.serverCall_loc(PacketString,myParams);
    parseResults(buffer,VParsed,VRaw);
    if( VRes.size() > 0 ) Code = VRes.elementAt(0).toString();
    if( VRes.size() > 1 ) Data = VRes.elementAt(1).toString();
  }
  
  // Responsibility: Writes data to the server
  private final int WriteToServ(byte[] PacketString,byte[] myParams) throws SQLException
  {
    int First = 0;
    int Len = 0;
    int RC=0;
    
    // output is null in native mode or after close, so the request fails with an error reply
    // instead of throwing.
    if (output == null)
    {
      VRes = new Vector(2);
      VRes.addElement("<ERR>     ");
      VRes.addElement(ErrorMessage.Format2(ErrorMessage.messages.getString("TJ188"),"HY000",806));
      Code = VRes.elementAt(0).toString();
      Data=  VRes.elementAt(1).toString();
      RC = -1;
    }
    
    else
    {
      try
      {
        Len = PacketString.length;
        
        // An empty packet writes nothing, including its parameters, yet RC stays 0 and the caller
        // still reads a reply.
        if( Len > 0 )
        {
          // Packet and parameters are written back to back and flushed together; no separator is
          // added between them.
          output.write(PacketString,First,Len);
          if (myParams.length > 0)
          {
              output.write(myParams,First,myParams.length);
          }    
          output.flush();
          
          // Trace
          if( (ComUtil.DebugFlag == 1) || (ComUtil.DebugFlag == 3) )
          {
            String Buffer = new String(PacketString);
            // Trace output is cut to the first 160 characters.
            if( Buffer.length() < 160 ) System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ150"),Buffer));
            else
              System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ151"),Buffer.substring(0,160)));
          }
        }
      }

      catch(Exception e)
      {
        RC = -1;
        // The write error is recorded and the whole session closed through HandleException;
        // nothing is thrown to the caller.
        HandleException(e);
      }
    }
    
    // On success VRes is untouched, so Code and Data are re-read from the reply it already holds.
    if( VRes.size() > 0 ) Code = VRes.elementAt(0).toString();
    if( VRes.size() > 1 ) Data = VRes.elementAt(1).toString();
    return RC;
  }
  
  // Responsibility: Writes data to the server
  private final int WriteToServ(String PacketString,byte[] myParams) throws SQLException
  {
    int First = 0;
    int Len = 0;
    int RC=0;
    
    if (output == null)
    {
      VRes = new Vector(2);
      VRes.addElement("<ERR>     ");
      VRes.addElement(ErrorMessage.Format2(ErrorMessage.messages.getString("TJ188"),"HY000",806));
      Code = VRes.elementAt(0).toString();
      Data=  VRes.elementAt(1).toString();
      RC = -1;
    }
    
    else
    {
      try
      {
        // getBytes uses the platform default charset, so the bytes sent for non-ASCII text depend
        // on it.
        byte[] byteData = PacketString.getBytes();
        Len = byteData.length; 

        if( Len > 0 )
        {
          output.write(byteData,First,Len);
          if (myParams.length > 0)
          {
              output.write(myParams,First,myParams.length);
          }    
          output.flush();
          
          // Trace
          if( (ComUtil.DebugFlag == 1) || (ComUtil.DebugFlag == 3) )
          {
            if( PacketString.length() < 160 ) System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ150"),PacketString));
            else
              System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ151"),PacketString.substring(0,160)));
          }
        }
      }

      catch(Exception e)
      {
        RC = -1;
        HandleException(e);
      }
    }
    
    if( VRes.size() > 0 ) Code = VRes.elementAt(0).toString();
    if( VRes.size() > 1 ) Data = VRes.elementAt(1).toString();
    return RC;
  }
  
  
  // Responsibility: Reads data from the server
  private final void ReadFromServ(jdbcVector VRaw, jdbcVector VParsed) throws SQLException
  {
      try
      {
        // The timeout applies to each blocking read; a read that times out raises
        // InterruptedIOException, which the outer catch turns into an error carrying 802.
        server.setSoTimeout(TimeOut);
        int Cnt = 0;
        int RecvCnt = MsgLen;
        // Reads repeat until all 10 header bytes have arrived, since a single read may return
        // fewer.
        while(Cnt < MsgLen)
        {
          int byteRead= input.read(lengthBuffer,Cnt,RecvCnt);
          // End of stream before the header is complete is reported as error 801 without throwing.
          if (byteRead == -1)
          {
            VRes = new Vector(2);
            VRes.addElement("<ERR>     ");
            VRes.addElement(ErrorMessage.Format2(ErrorMessage.messages.getString("TJ162"),"HY000",801));
            Code = VRes.elementAt(0).toString();
            Data=  VRes.elementAt(1).toString();
            return;
          }

          Cnt+=byteRead;
          RecvCnt = MsgLen - Cnt;
        }
        
        // Convert to readable string
        String StrLen= new String(lengthBuffer,0,MsgLen);
        
        if( (ComUtil.DebugFlag == 1) || (ComUtil.DebugFlag == 3) ) 
          System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ152"),StrLen));
        
        
        // Example: a header of "5000      " gives a length of 5000 and grows buffer to 5001 bytes;
        // a header with no space or with non-numeric text throws here and is caught below as error
        // 803.
        try{
          // Packet size is the text before the first space
          int MsgLenFound = ( new Integer(StrLen.substring(0,StrLen.indexOf(" ")))).intValue();
           
           // If requested packet size larger than buffer size
           // resize buffer size to avoid overflow of buffer
           if( buffer.length < MsgLenFound )
           {
              // Old contents are not copied, because the payload is read starting at index 0.
              buffer = new byte[MsgLenFound+1];
           }           
                     
          Cnt = 0;
          RecvCnt = MsgLenFound;
          // Each pass asks for what remains. For example, 5000 bytes arriving as 3000 then 2000
          // leaves RecvCnt and MsgLenFound at 2000 after the first read and ends the loop after
          // the second, with Cnt at 5000.
          while( MsgLenFound > 0 ) 
          {
            if( (ComUtil.DebugFlag == 1) || (ComUtil.DebugFlag == 3) ) 
              System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ153"),MsgLenFound));
            
            int byteRead = input.read(buffer,Cnt,RecvCnt);            
            if (byteRead == -1)
            {
              VRes = new Vector(2);
              VRes.addElement("<ERR>     ");
              // Unlike the header case, this message is literal text rather than an entry from the
              // message table.
              VRes.addElement("HY000 203 Socket reset - gateway is down or network failure");          
              Code = VRes.elementAt(0).toString();
              Data=  VRes.elementAt(1).toString();
              return;
            }
            
            Cnt+=byteRead;
            RecvCnt = MsgLenFound - byteRead;
            MsgLenFound -= byteRead;
            
            if( (ComUtil.DebugFlag == 1) || (ComUtil.DebugFlag == 3) ) 
              System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ154"),byteRead));
          }
          
          // Trace
          if( (ComUtil.DebugFlag == 1) || (ComUtil.DebugFlag == 3) )
          {
            String Buffer = new String(buffer,0,Cnt);
            if( Buffer.length() < 160 ) System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ155"),Buffer));
            else
              System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ156"),Buffer.substring(0,160)));
          }
          
          // Parse response
          parseResults(buffer,VParsed,VRaw);
        }
        
        catch( java.io.IOException IOE)
        {
          // IOExceptions go on to the outer handlers so that timeouts and socket failures are not
          // recorded as parse errors.
          throw IOE;
        }
        
        catch( Exception E)
        {
          // Any other failure, such as a bad header or a parse exception, leaves an error reply in
          // VRes without closing the session.
          System.out.println(E);
          VRes = new Vector(2);
          VRes.addElement("<ERR>     ");
          VRes.addElement(ErrorMessage.Format2(ErrorMessage.messages.getString("TJ163"),"HY000",803));
        }
      }
      
      catch(InterruptedIOException IIOE)
      {
        // A socket timeout is raised to the caller as an SQLException through ComUtil.
        ComUtil.ThrowExcp(202,ErrorMessage.Format3(ErrorMessage.messages.getString("TJ159"),"HY000",802,IIOE.toString()));
      }      
      
      catch(Exception e)
      {
        // Any other socket failure closes the whole session.
        HandleException(e);
      }

    if( VRes.size() > 0 ) Code = VRes.elementAt(0).toString();
    if( VRes.size() > 1 ) Data = VRes.elementAt(1).toString();
  }

  // Responsibility: Parses reply bytes into the result vectors while wrapping any errors
  protected final void parseResults(byte[] inBytes, jdbcVector VParsed, jdbcVector VRaw) throws SQLException
  {     
    // Parse into both vectors
    if( VParsed != null )
    {
      // The caller's parsed vector gets the reply in its own form; VRaw then receives a String
      // copy of each element, which therefore must be byte arrays.
      VParsed.ParseParamString(inBytes); 
      try
      {        
        // Set raw data
        if( VRaw != null )
        {
          VRaw.setLength(VParsed.size());
          for( int i = 0; i < VParsed.size(); i++ )
            VRaw.setElementAt(new String((byte[])VParsed.elementAt(i)),i);
          // VRes is emptied, so the reply exists only in the caller's vectors.
          VRes.removeAllElements();
        }
          
        // Set response
  
        if( VRaw != null && VRaw.size() > 0 ) Code = VRaw.elementAt(0).toString();
        if( VRaw != null && VRaw.size() > 1 ) Data = VRaw.elementAt(1).toString();
      }
      
      catch(Exception e)
      {
        HandleException(e);
      }
    }    
    
    // Parse as strings
    else if( VRaw != null )
    {
      VRaw.ParseParamAsString(inBytes);
      if( VRaw.size() > 0 ) Code = VRaw.elementAt(0).toString();
      if( VRaw.size() > 1 ) Data = VRaw.elementAt(1).toString();
    }
    
    // Parse into byte arrays
    else
    {
      // With no caller vectors, the reply lands in VRes2 as byte arrays and in VRes as their
      // String copies, with VRes resized to match; Code and Data are not set here.
      VRes2 = ComUtil.ParseParamString(inBytes);
      // convert to string
      VRes.setSize(VRes2.size());
      for( int i = 0; i < VRes2.size(); i++ )
        VRes.setElementAt(new String((byte[])VRes2.elementAt(i)),i);
    }
   
    return;
  }
  
  // Responsibility: Handles general communication exceptions
  private void HandleException(Exception e)
  {
    // The failure is logged to standard output before the session is closed.
    System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ157"),e.toString()));
    try
    {
      System.out.println("Closing session");
      // close runs first because it empties VRes; the error reply built afterward is what Code and
      // Data then pick up.
      close();
      VRes = new Vector(2);
      VRes.addElement("<ERR>     "); 
      VRes.addElement(ErrorMessage.Format3(ErrorMessage.messages.getString("TJ164"),"HY000",804,e.toString()));
    }

    catch(Exception E)
    {
      // If close itself fails, the 805 message is recorded instead of 804.
      VRes = new Vector(2);
      VRes.addElement("<ERR>     "); 
      VRes.addElement(ErrorMessage.Format3(ErrorMessage.messages.getString("TJ165"),"HY000",805,e.toString()));
    }
  }
  
  // Responsibility: Reads data from connection
  protected final byte[] readData(int len) throws SQLException
  {
	  int Cnt=0;
	  byte[] data = null;
      try
      {
        // Exactly len bytes are read from the reply stream; a len of 0 returns an empty array
        // without reading.
        data = new byte[len];
	    while(len>0)
	    {
	      int byteRead= input.read(data,Cnt,len);
	      // End of stream partway through a block returns an empty array and leaves the error in
	      // Code and Data rather than throwing.
	      if (byteRead == -1)
	      {
				VRes = new Vector(2);
				VRes.addElement("<ERR>     ");
				VRes.addElement("HY000 203 Socket reset - gateway is down or network failure");
				Code = VRes.elementAt(0).toString();
				Data=  VRes.elementAt(1).toString();
				return new byte[0];
	      }
	      Cnt+=byteRead;
	      len-=byteRead;
	    }
      }
      catch(InterruptedIOException IIOE)
         {ComUtil.ThrowExcp(202,ErrorMessage.Format3(ErrorMessage.messages.getString("TJ159"),"HY000",802,IIOE.toString()));}      
      
      catch(Exception e)
      {
         // Other failures close the session, and the partly filled array is still returned.
         HandleException(e);
      }
      if( VRes.size() > 0 ) Code = VRes.elementAt(0).toString();
      if( VRes.size() > 1 ) Data = VRes.elementAt(1).toString();

      return data;
  }
  
  // Responsibility: Finalize
  public void finalize()
  {
    // Collection of the instance frees the socket and the native handle through close.
    close();
  }
  
  // Responsibility: Sets timeout
  public void setTimeOut(int sTime)
  {
    TimeOut = sTime;
    return;
  }

  // Responsibility: Gets timeout
  public int getTimeOut()
  {
    return TimeOut;
  }
  
  // Responsibility: Sets client timeout
  public void setClientTimeOut(int sTime) throws SQLException 
  {
    ClientTimeOut = sTime;
    // The new value is stored before the gateway is told, so it stays set locally even if the
    // command fails.
    ExecCmd(ComUtil.MakePS("<SETCLIENTTIMEOUT>",Integer.toString(ClientTimeOut)));
    return;
  }
  
    // Responsibility: Closing the gateway session
  protected final void closeSession() throws SQLException
  {
    // Only sends the close command to the gateway; the socket and native handle are freed by
    // close.
    ExecCmd("<CLOSE>");
  } 

  
  // Responsibility: Debugging
  void printAll()
  {
    System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ158"),VRes.size()));
    for( int i=0; i < VRes.size(); i++ )
      System.out.println(VRes.elementAt(i).toString());

  }
  
  // Responsibility: Caches result set contents
  final void ResultSetCache()
  {
    // Replaces the cache with String copies of the current VRes elements.
    VResC.removeAllElements();
    for( int i=0; i < VRes.size(); i++ )
      VResC.addElement(VRes.elementAt(i).toString());
  }
  
  // Responsibility: Set metadata type
  protected final void setMetaType(int type)    {metaType = type;}
  protected final int  getMetaType()            {return metaType;}
}
