/*
 * Receives SOAP requests through Axis2 and hands each one to a configured workflow. Both web
 * methods read the account, workflow group and workflow names from message-context properties,
 * wait on the memory manager, then call processWorkflow, which resolves the workflow's Service.
 * runServiceWorkflow builds a request and a fresh session, wires the first GetData's adapter,
 * authenticates, and starts the service on its own thread. When a SendData answers that GetData, a
 * pipe is returned and the in-out method parses the workflow's output from it as the reply body.
 */
package com.norsalor.bridgegate.services.dynamicservice;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataFormatter;
import com.norsalor.bridgegate.MemoryManager;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.adapter.BridgeGateWebServiceAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.adapter.SynchronousResponseAdapter;
import com.norsalor.bridgegate.adapter.WebServiceAdapter;
import com.norsalor.bridgegate.auth.AuthenticationServices;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.ServiceThread;
import com.norsalor.bridgegate.services.ws.BGWebServiceRequest;
import com.norsalor.bridgegate.web4.exception.LoginException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jws.WebMethod;
import javax.servlet.http.HttpServletRequest;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * Holds no fields; each call reads its state from the current Axis2 MessageContext, so an instance
 * carries nothing from one request to the next.
 */
public class DynamicService
{
   // serves workflow which is a part of InOnlyyMEP 
   @WebMethod
   public void dispatchWorkflowInOnly ( OMElement soapBody ) throws AxisFault
   {
      // Get the request headers.
      try 
      {
         // getCurrentMessageContext gives the context of the request handled on this thread; the
         // three BG_ properties read below must already be on it, otherwise the request fails with
         // ERR_BG_SYS.
         MessageContext messageContext = MessageContext.getCurrentMessageContext();
         // Expects the HTTP servlet request to be stored in the context, since getHeaderValues
         // enumerates its headers directly.
         Map<String, String> headerValues = getHeaders(messageContext);
         // extract information from temp message attributes so we can locate workflow
         String accountName  = (String)messageContext.getProperty("BG_ACCOUNT");
         String wfGroupName  = (String)messageContext.getProperty("BG_WORKFLOW_GROUP");
         String wfName       = (String)messageContext.getProperty("BG_WORKFLOW");
   
         // see that we got something
         if (accountName == null || wfGroupName == null || wfName == null)
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_BG_SYS"));
         
         // The name is only a label for the memory wait, e.g. account acct, group grp and workflow
         // wf give "DynamicService-acct/grp/wf".
         String serviceName = "DynamicService-"+accountName+"/"+wfGroupName+"/"+wfName;
         // wait for memory 
         MemoryManager.getInstance().waitForMoreMemory(serviceName);
               
         // The returned response pipe is ignored, since an in-only exchange sends no reply; the
         // workflow keeps running on its own thread after this returns.
         processWorkflow(accountName, wfGroupName, wfName, soapBody, headerValues);
         return;
      }
      catch (BridgeGateException bgex)
      {
         // Every BridgeGateException, including the missing-name case above, reaches the caller as
         // an AxisFault with the same message.
         throw new AxisFault(bgex.getMessage(), bgex);
      }
   }
   // server workflow which is a part InOutMEP
   @WebMethod
   public OMElement dispatchWorkflowInOut ( OMElement soapBody) throws AxisFault
   {   
      // Get the request headers.
      try 
      {
         MessageContext messageContext = MessageContext.getCurrentMessageContext();
         Map<String, String> headerValues = getHeaders(messageContext);
   
         String accountName  = (String)messageContext.getProperty("BG_ACCOUNT");
         String wfGroupName  = (String)messageContext.getProperty("BG_WORKFLOW_GROUP");
         String wfName       = (String)messageContext.getProperty("BG_WORKFLOW");
   
         // see that we got something
         if (accountName == null || wfGroupName == null || wfName == null)
            throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_BG_SYS"));
   
         String serviceName = "DynamicService-"+accountName+"/"+wfGroupName+"/"+wfName;
         // wait for memory 
         MemoryManager.getInstance().waitForMoreMemory(serviceName);
            
         InputStream syncResponseInPipe;
         // Null unless a SendData in the workflow is bound to the first GetData, in which case the
         // workflow thread writes its reply into this pipe.
         syncResponseInPipe = processWorkflow(accountName, wfGroupName, wfName, soapBody, headerValues); 
   
         // now convert our response into an OMElement to pass back into the response envelope in Body
         if (syncResponseInPipe == null)
            return null;
         else
         {
            try
            {
               // Reading from the pipe waits until the workflow thread has written to it; the root
               // element built here becomes the SOAP response body.
               XMLStreamReader      parser = XMLInputFactory.newInstance().createXMLStreamReader(syncResponseInPipe);
               StAXOMBuilder        builder = new StAXOMBuilder(parser);
               OMElement            documentElement = builder.getDocumentElement();
   
               return documentElement;
            }
            catch (XMLStreamException xse)
            {
               // A malformed reply from the workflow is reported only as the generic ERR_BG_SYS
               // text; the parse detail is not passed on.
               throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_BG_SYS"));
            }
         }
      }
      catch (BridgeGateException bgex)
      {
         throw new AxisFault(bgex.getMessage(), bgex);
      }     
   }
   // this is called by either InOnly or InOut to do the processing
   private InputStream processWorkflow(String accountName, String wfGroupName, String wfName,
         OMElement soapBody, Map<String, String> headerValues) throws AxisFault
   {
      // locate the service from the account, workflow group and workflow names
      Workflow wf             = null;
      Service  bgService      = null;
      // Each step of the lookup can come back null; a missing group, workflow or service all end
      // in the same ERR_BG_SYS failure below.
      WorkflowGroup wfGroup  = BridgeGateController.getInstance().getWfGroupByName(accountName, wfGroupName);
      if (wfGroup != null)
         wf = wfGroup.getWorkflowByName(wfName);
      if (wf != null)
         bgService = wf.getService();
      
      if (bgService == null)
         throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_BG_SYS"));

      try
      {
         return runServiceWorkflow(bgService, wf, soapBody, headerValues);
      }
      catch (AxisFault af)
      {
         // An AxisFault, such as the 401 authentication fault, is rethrown as is so its fault code
         // reaches the client instead of being replaced by the generic error below.
         throw af;
      }
      catch (Throwable we)
      {
         // Every other failure, including IOException and XMLStreamException from
         // runServiceWorkflow, is logged with its cause and replaced by ERR_BG_SYS.
         Log.error(this.getClass(), "Exception processing BridgeGate Web Service: " + we.getMessage(), we);
         throw new BridgeGateException(LocalizedText.getLocalizedString("ERR_BG_SYS"));
      }
   }
   
   // run it
   private InputStream runServiceWorkflow(Service bgService, Workflow wf, OMElement soapBody, 
         Map<String, String> headerValues) throws IOException, XMLStreamException
   {
      // Rereads the same thread-bound context, so the envelope, addressing and servlet data used
      // below belong to the request the web method received.
      MessageContext messageContext = MessageContext.getCurrentMessageContext();
   
      // create BG Rqst object from inbound envelope
      BGWebServiceRequest rqst = new BGWebServiceRequest(messageContext.getEnvelope());
      rqst.setRequestHeader(headerValues);
   
      // now create our workflow object for use in processing
      WFSession wfs = new WFSession();
      // Each request gets a new WFSession attached to the workflow; the HTTP headers become
      // session-only variables, keyed by lower-cased names.
      wf.setWfSession(wfs);
      wfs.addSessionOnlyVariables(headerValues);
   
      // set the adapter 
      GetData gd           = wf.getFirstGetData();
      // This id links three things below: the session's sync adapter map, the SendData that
      // answers synchronously, and the error templates that share the GetData's fields.
      String  getDataId    = gd.getId();
      // get the BridgeGate Web Service Adapter used by this workflow
      BridgeGateWebServiceAdapter bgAdap = (BridgeGateWebServiceAdapter)gd.getAdapter(wfs);
      // The cast above requires the first GetData to use a BridgeGateWebServiceAdapter.
      // INBOUND_DIRECT_MODE is "TRUE" when the workflow does not archive transaction data and
      // "FALSE" when it does.
      bgAdap.getAdapterAttributeMap().put("INBOUND_DIRECT_MODE", (wf.archiveTransactionData()) ? "FALSE" : "TRUE");
      // The request is handed to the adapter and the adapter is registered in the session under
      // the GetData id, so the workflow run in this session finds this exact instance.
      bgAdap.setHoldRequest(rqst); 
      wfs.getSyncAdapterMap().put(getDataId, bgAdap);
   
      // do authentication
      PipedInputStream syncResponseInPipe = null;
      // doAuthentication never returns null, since its result starts as false, so unboxing it in
      // the comparison below cannot throw.
      Boolean isAuthenticated = doAuthentication(wf, rqst, bgAdap, messageContext);
      if (isAuthenticated == true)
      {
         // Only the first SendData whose sync GetData id matches creates a pipe; the loop breaks
         // after it, so further matches get none.
         ArrayList sendDatas = wf.getWfItemsByAction("SEND_DATA", wf.getItemList());
         for (int j=0;j<sendDatas.size();j++)
         {
            SendData sd = (SendData) sendDatas.get(j);
            if (getDataId.equals(sd.getSyncGetDataId()))
            {
               // Connecting the output end to this input end ties them as a pair: the adapter
               // writes the reply into the output pipe from the workflow thread, and the caller
               // reads it from the returned input pipe.
               syncResponseInPipe = new PipedInputStream();
               PipedOutputStream syncResponseOutPipe = new PipedOutputStream(syncResponseInPipe);
               bgAdap.setSyncResponseOutPipe(syncResponseOutPipe);
               break;
            }
         } 
         // change all the outbound templates that reference this adapter to have the current get data field list
         for (Object ot : wf.getErrorHandlerMap().values())
         {
            // Only OutboundTemplate error handlers whose adapter is a SynchronousResponseAdapter
            // with SYNC_GET_DATA_ID equal to this GetData id are updated.
            if (ot instanceof OutboundTemplate)
            {
               OutboundTemplate temp = (OutboundTemplate)ot;
               try
               {
                  // Any exception while getting the template's adapter is swallowed by the empty
                  // catch, leaving that template's field lists unchanged.
                  IAdapter errAdapter = temp.getAdapter(wfs,"");
                  if (errAdapter != null && errAdapter instanceof SynchronousResponseAdapter && errAdapter.getAdapterAttributeMap().containsKey("SYNC_GET_DATA_ID") 
                     && getDataId.equals(errAdapter.getAdapterAttributeMap().get("SYNC_GET_DATA_ID")))
                  {
                     // ArrayList.clone copies the list but not its elements, so the template gets
                     // its own lists holding the same field objects as the GetData.
                     temp.setInboundFieldList( (ArrayList)gd.getInboundFieldList().clone());
                     temp.setOutboundFieldList( (ArrayList)gd.getOutboundFieldList().clone());
                  }
               }
               catch (Exception ex)
               {
               }
            }
         }
   
         // add remote IP to the request
         Object remoteAddr = messageContext.getProperty("REMOTE_ADDR");
         // Missing values are recorded as empty strings here and below, so each of these keys gets
         // an entry even when the context lacks the value. REMOTE_ADDR is added again from the
         // servlet request when one is available.
         rqst.addRequestInfo("REMOTE_ADDR", (remoteAddr == null) ? "" : remoteAddr.toString());
   
         // add request url to the request
         EndpointReference toEPR = messageContext.getTo();
         rqst.addRequestInfo("REQUEST_URL", (toEPR == null) ? "" : toEPR.getAddress());
   
         // add soap action to request
         String soapAction = messageContext.getSoapAction();
         rqst.addRequestInfo("SOAP_ACTION", (soapAction == null) ? "" : soapAction);
   
         // add operation name to the request
         String operationName = messageContext.getOperationContext().getOperationName();
         rqst.addRequestInfo("OPERATION_NAME", (operationName == null) ? "" : operationName);
   
         // add data about SOAP Body
         if (soapBody != null)
         {
            // Body name and namespace are recorded only when a body element was passed in; a body
            // without a namespace URI records an empty namespace.
            rqst.addRequestInfo("REQUEST_ELEMENT_NAME", soapBody.getLocalName());
            OMNamespace ns = soapBody.getNamespace();
            if (ns != null && ns.getNamespaceURI() != null)
               rqst.addRequestInfo("REQUEST_ELEMENT_NAMESPACE", ns.getNamespaceURI());
            else
               rqst.addRequestInfo("REQUEST_ELEMENT_NAMESPACE", "");
         }
         
         // add data about SOAP Header
         OMElement soapHeader = rqst.getRequestHeader();
         // The header element is recorded as its serialized XML text, or an empty string when the
         // request has none.
         rqst.addRequestInfo("SOAP_HEADER", (soapHeader == null) ? "" : soapHeader.toString());
   
         // add data about servlet request
         Object srvltRqstObj = messageContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
         // instanceof is false for null, so requests without a servlet request skip these five
         // entries.
         if (srvltRqstObj instanceof HttpServletRequest)
         {
            HttpServletRequest   srvltRqst = (HttpServletRequest)srvltRqstObj;
            rqst.addRequestInfo("CONTENT_TYPE", (String) DataFormatter.nvl(srvltRqst.getContentType(),""));
            // getContentLength returns -1 when the length is unknown, so CONTENT_LENGTH then holds
            // the text "-1".
            rqst.addRequestInfo("CONTENT_LENGTH", srvltRqst.getContentLength() + "");
            rqst.addRequestInfo("REFERRER", (String) DataFormatter.nvl(srvltRqst.getHeader("Referer"),""));
            rqst.addRequestInfo("REMOTE_HOST", (String) DataFormatter.nvl(srvltRqst.getRemoteHost(),""));
            rqst.addRequestInfo("REMOTE_ADDR", (String) DataFormatter.nvl(srvltRqst.getRemoteAddr(),""));
         }
            
         // setup for archive if required
         if (gd.archiveTransactionData())
         {
            // When the GetData archives transaction data, the envelope is written to a temp file
            // and its canonical path is stored under BGWSA_RQST_TMP_FILE.
            String            localFile = FileUtil.getTempFileName("BRIDGEGATE_WEB_SERVICE", "bg-dynamic_ws-rqst", "xml");
            File              tmpRqstFile = new File(localFile);
            WebServiceAdapter.saveSOAPEnvelope(rqst.getEnvelope(), tmpRqstFile, false); 
            rqst.addRequestInfo("BGWSA_RQST_TMP_FILE", tmpRqstFile.getCanonicalPath());
         }
   
         // force the envelope to load fully by serializing it
         OMOutputFormat format = new OMOutputFormat();
         format.setCharSetEncoding("UTF-8");
         // Serializing into a discarded buffer makes Axiom read the rest of the inbound envelope
         // now, on this thread, before the workflow thread starts and the web method returns.
         rqst.getEnvelope().serialize(new ByteArrayOutputStream(), format);
   
         // run the workflow on a separate thread
         Log.info(this.getClass(), "Initiating workflow for ["+bgService.getName()+"].");
         ServiceThread svcThread = new ServiceThread(bgService, wfs);
         // start returns at once; this method does not wait for the workflow, and the in-out
         // caller only waits by reading the pipe.
         svcThread.start();
   
         // return the pipe the synchronous response will be written to (null if none)
         return syncResponseInPipe;
      }
      else
      {
         //Username and Password Failed--Sending out SOAP Fault
         AxisFault fault = new AxisFault("Authentication failed : Username or Password is incorrect or User does not have security rights");
         // The "401" code reaches the client because processWorkflow rethrows AxisFault unchanged.
         fault.setFaultCode("401");
         throw fault;
      }
   }
   // if DSW is configured to authenticate, handle it
   private Boolean doAuthentication(Workflow wf, BGWebServiceRequest rqst, BridgeGateWebServiceAdapter bgwsa, MessageContext messageContext)
   {
      // The result starts false, so a failed check, or any exception caught by the outer catch,
      // leaves the request rejected.
      Boolean isAuthenticated = false;
      String username = null;
      try
      {
         // read the workflow location from the message context for logging
         String accountName  = (String)messageContext.getProperty("BG_ACCOUNT");
         String wfGroupName  = (String)messageContext.getProperty("BG_WORKFLOW_GROUP");
         String wfName       = (String)messageContext.getProperty("BG_WORKFLOW");
         
         // serviceName is only used in the log lines below.
         String serviceName = "DynamicService-"+accountName+"/"+wfGroupName+"/"+wfName;
         HashMap<String, Object> attributeMap = bgwsa.getAdapterAttributeMap();
         // A missing AUTHENTICATE attribute falls back to "NONE". valueOf is case-sensitive, so a
         // value like "basic" throws IllegalArgumentException, which the outer catch prints,
         // leaving the request rejected.
         AuthenticationServices  authServ = AuthenticationServices.valueOf((String)GeneralUtil.getOrElse((String)attributeMap.get("AUTHENTICATE"), "NONE"));
  
         switch (authServ)
         {
            case BRIDGEGATE:
               // BRIDGEGATE passes only when credentials are present, the user authenticates
               // through AuthServiceImpl and that user may use the web service; login and
               // input-validation errors are logged as failures.
               if (rqst.hasCredentials())
               {
                  try
                  {
                     username = rqst.getUsername();
                     IAuthService authService = new AuthServiceImpl();
                     User user = authService.authenticateUser(username, rqst.getPassword(), null);
                     if (user != null && user.canUseBGWebSvc())
                     {
                        isAuthenticated = true;
                        Log.warn(this.getClass(), "Recieved Request for "+serviceName+" from IP="+messageContext.getProperty("REMOTE_ADDR")+" User ["+username+"] PASSED " +
                           "authentication using BRIDGEGATE... ");
                     }
                     else  // failed in that he's not allowed to use the DSW
                        Log.warn(this.getClass(), "Recieved Request for "+serviceName+" from IP="+messageContext.getProperty("REMOTE_ADDR")+" User ["+username+"] FAILED " +
                           "to authenticate using BRIDGEGATE...");
                  }
                  catch (LoginException le)
                  {
                     Log.warn(this.getClass(), "Recieved Request for "+serviceName+" from IP="+messageContext.getProperty("REMOTE_ADDR")+" User ["+username+"] FAILED " +
                        "to authenticate using BRIDGEGATE...");
                  }
                  catch (UserInputValidationException uive)
                  {
                     Log.warn(this.getClass(), "Recieved Request for "+serviceName+" from IP="+messageContext.getProperty("REMOTE_ADDR")+" User ["+username+"] FAILED " +
                        "to authenticate using BRIDGEGATE...");
                  }
               }
               else
                  Log.warn(this.getClass(), "Recieved Request for "+serviceName+" from IP="+messageContext.getProperty("REMOTE_ADDR")+" No Credentials provided, FAILED " +
                        "to authenticate using BRIDGEGATE...");
               break;
            
            case BASIC:
               if (rqst.hasCredentials())
               {
                  // Expected credentials come from the adapter attributes, matched by key ignoring
                  // case, so "username" or "USERNAME" also work.
                  String expectdUsername = getValueFromMap(attributeMap, "Username");
                  String expectdPassword = getValueFromMap(attributeMap, "Password");
                  username = rqst.getUsername();
                  // The username match is exact and case-sensitive; the password check goes
                  // through passwordMatches, which is false when either side is null.
                  if (username.equals(expectdUsername) && passwordMatches(rqst.getPassword(), expectdPassword))
                  { 
                  	isAuthenticated = true;
                     Log.warn(this.getClass(), "Recieved Request for "+serviceName+" from IP="+messageContext.getProperty("REMOTE_ADDR")+" User ["+username+"] PASSED " +
                           "authentication using BASIC... ");
                  } 
                  else  // failed in that he's not allowed to use the DSW
                     Log.warn(this.getClass(), "Recieved Request for "+serviceName+" from IP="+messageContext.getProperty("REMOTE_ADDR")+" User ["+username+"] FAILED " +
                           "to authenticate using BASIC...");
               }
               else
                  Log.warn(this.getClass(), "Recieved Request for "+serviceName+" from IP="+messageContext.getProperty("REMOTE_ADDR")+" No Credentials provided, FAILED " +
                        "to authenticate using BASIC...");
               break;
               
            case NONE:
            default:
            	// NONE, and any other AuthenticationServices value reaching default, accepts every
            	// request without looking at credentials.
            	isAuthenticated = true;
               Log.warn(this.getClass(), "Recieved Request for "+serviceName+" from IP="+messageContext.getProperty("REMOTE_ADDR")+" No Authentication performed.");
               break;
         }
      }
      catch (Exception ex)
      {
         // Exceptions are printed, not rethrown, so the method still records USERNAME and returns
         // the current result.
         ex.printStackTrace();
      }
      
      // USERNAME is recorded even on failure; it stays empty when no username was read, e.g. under
      // NONE or when credentials are missing.
      rqst.addRequestInfo("USERNAME", (username == null) ? "" : username);
      return isAuthenticated;
      
   }
   // compare the supplied password to the configured one in constant time
   private static boolean passwordMatches(String supplied, String expected)
   {
      if (supplied == null || expected == null)
         return false;
      // MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first difference,
      // so timing does not reveal how many leading bytes matched.
      return MessageDigest.isEqual(supplied.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
   }
   // find value from attribute map  based on case insensitive key
   private String getValueFromMap (HashMap<String, Object> attributeMap, String lookupKey)
   {
      // Scans keys in HashMap order and returns the value of the first key equal to lookupKey
      // ignoring case; if several keys differ only in case, iteration order decides which wins. No
      // match gives null, as does a non-String key or value, whose ClassCastException is printed.
      String retVal = null;
      try
      {
         Iterator iterator = attributeMap.keySet().iterator();  
         while (iterator.hasNext())
         {   
            String key = (String) iterator.next();            // BG unique key
            if (key.equalsIgnoreCase(lookupKey))
            {
               retVal = (String) attributeMap.get(key);      // value from map
               break;
            }
         } 
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      return retVal;
   }

   // get the HTTP headers of the servlet request behind the message context
   public Map<String, String> getHeaders(MessageContext msgCtx)
   { 
      // Casts the context's servlet-request property; a non-servlet object stored there would
      // throw ClassCastException.
      HttpServletRequest request = (HttpServletRequest) msgCtx.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST); 
      return getHeaderValues(request);
   }

   public Map<String, String> getHeaderValues(HttpServletRequest request)
   {
      // CaseInsensitiveMap already matches keys ignoring case, and keys are also stored
      // lower-cased, so "Content-Type" is found as "content-type" or "CONTENT-TYPE".
      Map<String, String> map = new CaseInsensitiveMap();
      Enumeration headerNames = request.getHeaderNames();
      while (headerNames.hasMoreElements())
      {
         String key = (String) headerNames.nextElement();
         // getHeader returns only the first value of a repeated header, so later values do not
         // reach the map.
         String value = request.getHeader(key);
         map.put(key.toLowerCase(), value);
      }

      return map;
   }

}
