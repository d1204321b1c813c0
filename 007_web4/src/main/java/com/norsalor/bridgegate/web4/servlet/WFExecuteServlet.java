/*
 * Runs a named workflow in response to an HTTP GET or POST and waits for it to answer the caller.
 * A RequestHandler supplies the request's parameters, headers and body. For multipart POSTs its
 * subclass does this instead. Parameters and headers are copied into a new WFSession as
 * session-only variables, and the body is kept in memory or written to a temporary file attached
 * to that session. process checks the account, group and workflow names, optionally authenticates
 * the caller, and gives the workflow's HTTP adapter the response and a one-count latch. It then
 * starts the workflow thread and waits on that latch for a configured number of seconds.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.MemoryManager;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.adapter.BridgeGateHTTPAdapter;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.adapter.SynchronousResponseAdapter;
import com.norsalor.bridgegate.adapter.http.HTTPConstants;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.security.auth.svc.AuthServiceImpl;
import com.norsalor.bridgegate.web4.util.RequestWrapper;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.ExecuteWorkflow;
import com.norsalor.bridgegate.workflow.ExecuteWorkflowThread;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.bridgegate.workflow.WorkflowKey;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * This servlet allows workflow triggering over HTTP
 */
public class WFExecuteServlet extends HttpServlet
{

	private static final long serialVersionUID = 1L;
	/**
	 * Used as the response charset when the request has no encoding parameter, and to turn decoded
	 * Basic credentials into text.
	 */
	private static final String DEFAULT_ENCODING = "UTF-8";
    private static final String LINE_BREAK = "<br>";
    /**
     * These parameter names are looked up in a CaseInsensitiveMap, so "AccountName" and
     * "accountname" both match.
     */
    private static final String ACCOUNT_NAME = "accountName";
    private static final String WF_GROUP_NAME = "wfGroupName";
    private static final String WF_NAME = "wfName";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String ENCODING = "encoding";
    private static final String DEBUG = "debug";
    /**
     * Read from the request parameters, not from the headers. Any non-empty value makes
     * validateUserRights also demand a connect right.
     */
    private static final String X_BG_CONNECT = "X-BridgeGate-Connect";
    /**
     * Replaces password and Authorization values in debug output.
     */
    private static final String MASKED_VALUE = "*****";
    public WFExecuteServlet() {
    }
    
    /**
     * Evaluated once, when the servlet instance is built. The Log.isDebug calls elsewhere in this
     * class are made at each use.
     */
    private boolean isLogDebug = Log.isDebug(getClass());

    @Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	}
    
	public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
        // GET requests are never treated as multipart, so their body can only reach the session
        // through the plain input stream.
        process(req, res, new RequestHandler(req));
	}//end doGet

	/**
	 * doPost - handles plain and multipart requests
	 */
	public void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException
	{
        try {
            // The multipart handler parses the whole upload in its constructor. A malformed upload
            // therefore fails here with a FileUploadException and gets a 400 before process runs.
            process(req, res, ServletFileUpload.isMultipartContent(req)? new MultipartRequestHandler(req) : new RequestHandler(req));
        } catch (FileUploadException e) {
            res.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
	}//end doPost
	
    /**
     * Reads one request for process: parameters and headers go into the session, and writeData
     * moves the body into the session's data or file override.
     */
    public static class RequestHandler {
        
        final HttpServletRequest request;
        
        /**
         * Names kept out of the session variables: the three routing names and the password. The
         * username is not in this set.
         */
        static Set<String> ignoreInSession = ImmutableSet.of(ACCOUNT_NAME, WF_GROUP_NAME, WF_NAME, PASSWORD);
        
        public RequestHandler(HttpServletRequest request) {
            this.request = request;
        }
        
        /**
         * Builds a case-insensitive map holding the first value of each parameter and copies each
         * non-ignored one into the session. For example, ?a=1&a=2 yields a=1 in both the map and
         * the session.
         */
        public CaseInsensitiveMap getParameters(WFSession session) {
            CaseInsensitiveMap reqParameters = new CaseInsensitiveMap();
            for(Iterator i = request.getParameterMap().keySet().iterator(); i.hasNext();) {
                String key = (String)i.next();
                String[] values = request.getParameterMap().get(key) !=null ? request.getParameterMap().get(key) : null;
                String value = values != null ? values[0] : null;
                reqParameters.put(key, value );
                if(!ignoreInSession.contains(key)) {
                	session.addSessionOnlyVariable(key, request.getParameter(key));
                }
            	// The password value is masked, so debug logs do not carry it.
            	if ( Log.isDebug( WFExecuteServlet.class ) ) {
            		Log.debug( WFExecuteServlet.class, "param: " + key + " value: "
            				+ ( PASSWORD.equalsIgnoreCase( key ) ? MASKED_VALUE : request.getParameter( key ) ) );
            	}
            }//end for
            return reqParameters;
        }
        
        /**
         * Copies each header into a case-insensitive map under its lower-cased name and into the
         * session. Only the first value of a repeated header is kept, because getHeader returns
         * that value.
         */
        public Map<String, String> getHeaderValues(WFSession session) {
            Map<String, String> result = new CaseInsensitiveMap();

			for (Enumeration<String> headers = request.getHeaderNames(); headers
					.hasMoreElements();) {
				String name = headers.nextElement();
				String value = request.getHeader(name);
				// Lower-casing lets a "Username" or "Password" header match the lookups done in
				// authenticate.
				result.put(name.toLowerCase(), value);
                session.addSessionOnlyVariable(name.toLowerCase(), value);
				if (Log.isDebug(WFExecuteServlet.class)) {
					boolean secret = PASSWORD.equalsIgnoreCase(name) || "Authorization".equalsIgnoreCase(name);
					Log.debug(WFExecuteServlet.class, "header: " + name
							+ " value: " + (secret ? MASKED_VALUE : value));
				}
			}
            return result;
        }
        
        /**
         * The plain handler treats the whole request body as one data stream.
         */
        public void writeData(WFSession wfSession) throws Exception {
            copyInputStream( request.getInputStream(), wfSession );
        }

        /**
         * Buffers the stream in 1 KB reads until the in-memory size exceeds getInMemMaxSize. With
         * a limit of 1000, a 600-byte body stays in memory as a DataStream override. A 5000-byte
         * body stops after the first 1024 bytes; those bytes and the rest of the stream go to a
         * temp file that becomes the file-name override. An empty body also takes the file branch
         * and leaves a zero-length file.
         */
        public void copyInputStream(InputStream iStream, WFSession wfSession)
                throws Exception {
            byte[] buffer = null;
            DataInputStream inputStream = null;
            FileOutputStream fileOut = null;
            File localFile = null;
            ByteArrayOutputStream byteArrayStream = null;
            int read;
            int len = 0;
            // Cleared once the buffer is handed to a DataStream, so the finally block does not
            // close a stream the session now holds.
            boolean closeByteArrayStream = true;

            try {
                inputStream = new DataInputStream(iStream);
                buffer = new byte[1024];
                byteArrayStream = new ByteArrayOutputStream();
                while ((-1 != (read = inputStream.read(buffer)))) {
                    byteArrayStream.write(buffer, 0, read);

                    // check if process has more memory then allocated allotment.
                    // if so, then stop processing and write to file.
                    if (BridgeGateController.getInstance().getInMemMaxSize() < byteArrayStream.size()) {
                        // The rest of the input stays unread here; the file branch below continues
                        // reading from the same stream, so no bytes are skipped.
                        break;
                    }
                }
                // attach byte array output stream to workflow session
                if (byteArrayStream.size() > 0 && BridgeGateController.getInstance().getInMemMaxSize() > byteArrayStream.size()) {
                    wfSession
                            .setDataStreamOverride(new DataStream(byteArrayStream));
                    closeByteArrayStream = false;
                } else {
                    // write stream to temporary file.
                    localFile = new File(FileUtil.getTempFileName(
                            "BRIDGEGATE_HTTP_SERVICE", "bg-http-srvlet-rqst", "DAT"));

                    // The buffered bytes are written before the remaining stream, which keeps the
                    // file in the original byte order.
                    fileOut = new FileOutputStream(localFile);
                    // first write any typically small amount of data to file
                    // from stream
                    if (byteArrayStream != null && byteArrayStream.size() > 0) {
                        fileOut.write(byteArrayStream.toByteArray(), 0,
                                byteArrayStream.size());
                    }
                    // check if input stream has more data to write to file.
                    while ((inputStream != null)
                            && (len = inputStream.read(buffer)) > -1) {
                        fileOut.write(buffer, 0, len);
                    }
                }
                // check if temporary file exists. If so, then attach file to
                // session override.
                if (localFile != null) {
                    if (localFile.exists()) {
                        // The override records the file's name, its folder, the current time and
                        // its size in bytes.
                        wfSession.setFileNameOverride(new FileProperties(
                                localFile.getName(), localFile.getParentFile()
                                        .getAbsolutePath(), new Date(),
                                localFile.length()));
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                throw new ServletException(
                        LocalizedText.getLocalizedString("ERR_GET_HTTP_STREAM"));
            }

            finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (Exception ex) {
                    if (Log.isDebug(WFExecuteServlet.class)) {
                        Log.debug(WFExecuteServlet.class, ex);
                    }
                }

                try {
                    if (fileOut != null) {
                        fileOut.close();
                    }
                } catch (Exception ex) {
                    if (Log.isDebug(WFExecuteServlet.class)) {
                        Log.debug(WFExecuteServlet.class, ex);
                    }
                }

                try {
                    if(closeByteArrayStream && byteArrayStream != null) {
                        byteArrayStream.close();
                    }
                } catch (Exception ex) {
                    if (Log.isDebug(WFExecuteServlet.class)) {
                        Log.debug(WFExecuteServlet.class, ex);
                    }
                }
            }
        }
        
        /**
         * The returned string is empty; failures are signalled only by the ServletException.
         * process still tests the result for blank text.
         */
        public String handlePostFile(WFSession session) throws ServletException {
            StringBuffer errorBuffer = new StringBuffer();
            try {
                writeData(session);
            } catch (Exception e) {
                e.printStackTrace();
                throw new ServletException(LocalizedText
                        .getLocalizedString("ERR_GET_HTTP_STREAM"));
            }
            return errorBuffer.toString();
        }
        
    }
    /**
     * Handles multipart POSTs. The whole upload is parsed once, in the constructor, into items.
     * getParameters and writeData then both read from that list, because the request body has
     * already been consumed.
     */
    public static class MultipartRequestHandler extends RequestHandler {

        // Create a factory for disk-based file items
        final DiskFileItemFactory factory = new DiskFileItemFactory();

        // Create a new file upload handler
        final ServletFileUpload upload = new ServletFileUpload(factory);

        final List<FileItem> items;
        
        public MultipartRequestHandler(HttpServletRequest request) throws FileUploadException {
            super(request);
            // Set factory constraints
            factory.setSizeThreshold(new Long(BridgeGateController.getInstance()
                    .getInMemMaxSize()).intValue());
            factory.setRepository(new File(FileUtil.getTempFileLocation("BRIDGEGATE_HTTP_SERVICE")));
            // Parse the request
            items = upload.parseRequest(request);
        }
        
        /**
         * Form fields are collected first. The values from getParameterMap are put over them, so
         * when a name appears in both, the getParameterMap value wins. Non-ignored fields reach
         * the session from both passes.
         */
        @Override
        public CaseInsensitiveMap getParameters(WFSession session) {
            CaseInsensitiveMap reqParameters = new CaseInsensitiveMap();
            for (FileItem item : items) {
                if (item.isFormField()) {
                    String key = item.getFieldName();
                    String value = item.getString();
                    reqParameters.put(key, value);

                    if(!ignoreInSession.contains(key)) {
                        session.addSessionOnlyVariable(key, value);
                    }
                }
            }
            reqParameters.putAll(super.getParameters(session));
            return reqParameters;
        }
        
        /**
         * Each uploaded file part, in upload order, goes through copyInputStream; form fields are
         * skipped because getParameters already handled them.
         */
        @Override
        public void writeData(WFSession wfSession) throws Exception {
            for (FileItem item : items) {
                if (!item.isFormField()) {
                    copyInputStream( item.getInputStream(), wfSession );
                }
            }
            
        }
    }
    
    /**
     * Main request flow: it reads the parameters, validates the names, binds the HTTP adapter and
     * authenticates when required. It then fills session variables, captures the body when
     * configured, runs the workflow and waits on the latch. Validation and authentication failures
     * usually produce a 403, and other failures a 500.
     */
    public void process(HttpServletRequest req, HttpServletResponse res, RequestHandler handler) throws IOException {
		
		String debug = "";
		RequestWrapper request = new RequestWrapper(req);
		ServletOutputStream out = res.getOutputStream();
		StringBuffer errorBuffer = new StringBuffer();
		res.setContentType("text/html");
		Workflow wf = null;

		// A new session per request keeps one caller's parameters, headers and body apart from
		// every other caller's.
		WFSession wfs = new WFSession();
		// get the parameters
		CaseInsensitiveMap reqParameters = handler.getParameters(wfs);
		
		Map<String, String> headerValues = handler.getHeaderValues(wfs); 

		// ObjectUtils.toString turns a missing value into "", which validateParameters rejects as
		// blank.
		final String accountName = ObjectUtils.toString(reqParameters.get(ACCOUNT_NAME));
		final String wfGroupName = ObjectUtils.toString(reqParameters.get(WF_GROUP_NAME));
		final String wfName = ObjectUtils.toString(reqParameters.get(WF_NAME));
		debug = ObjectUtils.toString(reqParameters.get(DEBUG));
        // Called before validation, with a label built from the three requested names.
        MemoryManager.getInstance().waitForMoreMemory( "WFExecuteServlet-" + accountName + "/" + wfGroupName + "/" + wfName );
		try
		{
			// An empty buffer means all three names were given and found; otherwise the collected
			// messages become the 403 text.
			errorBuffer = validateParameters(reqParameters);
			if ( !StringUtils.isBlank(errorBuffer.toString()) )
			{
                throw new UserInputValidationException( errorBuffer.toString() );
			}

			// An unknown charset name makes Charset.forName throw a runtime exception, which the
			// generic handler turns into a 500.
			String encoding = reqParameters.get(ENCODING) != null ? ObjectUtils.toString(reqParameters.get(ENCODING)) : DEFAULT_ENCODING;
			if (isLogDebug) Log.debug(getClass(), "current encoding set to: " + encoding);
			res.setCharacterEncoding(Charset.forName(encoding).displayName());
			
			// The adapter receives this latch and the response, and the request thread waits on
			// the latch after starting the workflow.
			CountDownLatch latch = new CountDownLatch(1);
			
			WorkflowGroup wfGroup = BridgeGateController.getInstance().getWfGroupByName(accountName, wfGroupName);
			wf = wfGroup.getWorkflowByName(wfName);
			
			// Only the workflow's first get-data item decides whether HTTP triggering and
			// authentication apply.
			GetData gd = wf.getFirstGetData();

			BridgeGateHTTPAdapter adapter = (BridgeGateHTTPAdapter)gd.getAdapter(wfs);
			adapter.setLatch(latch);
			adapter.setResponse(res);
			wfs.setBridgegateHttpAdapter(adapter);

			String getDataId = gd.getId();
			ArrayList sendDatas = wf.getWfItemsByAction("SEND_DATA", wf.getItemList());
			// If any SEND_DATA item names this get-data as its synchronous source, the adapter is
			// registered for it; one match is enough.
			for (int j = 0; j < sendDatas.size(); j++) {
				SendData sd = (SendData) sendDatas.get(j);
				if(getDataId.equals(sd.getSyncGetDataId())) {
					wfs.getSyncAdapterMap().put(getDataId, adapter);
					break;
				}
			}
            // An error handler whose synchronous response adapter has a SYNC_GET_DATA_ID attribute
            // equal to this get-data's id also registers the adapter, so error output can use the
            // same connection.
            for (Object o: wf.getErrorHandlerMap().values()) {
                if(!(o instanceof OutboundTemplate))
                    continue;
                OutboundTemplate ot = (OutboundTemplate)o;
                IAdapter errAdapter = ot.getAdapter(wfs, "");
                if(errAdapter != null && errAdapter instanceof SynchronousResponseAdapter &&
                        errAdapter.getAdapterAttributeMap().containsKey("SYNC_GET_DATA_ID") &&
                        getDataId.equals(errAdapter.getAdapterAttributeMap().get("SYNC_GET_DATA_ID"))) {
                    wfs.getSyncAdapterMap().put(getDataId, adapter);
                    break;
                }
            }

			// The workflow needs an enabled service and a get-data of the BridgeGate HTTP type.
			// Otherwise the caller gets a 403 naming the required right.
			if(wf.getService() == null ||
					!wf.getService().getEnabled() ||
							BridgeGateHTTPAdapter.BRIDGEGATEHTTP != gd.getAdapter(wfs).getAdapterType()) {
					throw new UserInputValidationException(MessageFormat.format(LocalizedText.getLocalizedString("VERIFY_GD_PROPER_CONN"),
                            LocalizedText.getLocalizedString("BG_HTTP_RIGHTS")));
			}
			// A missing attribute counts as false. BooleanUtils also accepts "true", "yes" and
			// "on", in any letter case.
			boolean isAuthenticate = BooleanUtils.toBoolean((String)gd.getAdapterAttribMap().get("AUTHENTICATE"));
			if (isAuthenticate) {
                String xBGConnect = ObjectUtils.toString(reqParameters.get(X_BG_CONNECT));
                // Lets authenticate record a failed login together with the remote host and the
                // requested workflow, without passing all of those values to it.
                BiConsumer<String, String> f = (String user, String message) ->  {
                    logUserAuthenticationError(user, request, accountName, wfGroupName, wfName, message);
                };
                // Credential sources are tried in this order: Basic Authorization header, then
                // username and password headers, then parameters. The first source that has both
                // values decides the outcome; later sources are not consulted.
                Tuple2<StringBuffer, Boolean> result = authenticate(Lists.newArrayList(credentialsWithBasicAuthentication(request), headerValues, reqParameters), xBGConnect, f);
                // On success this is the empty buffer from validateAuthentication. The response
                // check below relies on it being empty.
                errorBuffer = result.getFirst();
            }

            wfs.setEncoding(encoding);
			// set the session variables (processing variables)
			wfs.addSessionOnlyVariable("SYNCH_RESP_TRX_SRVLT", "TRUE");
			// Uses the request's own content type when present; otherwise the session keeps
			// whatever value it already holds under that key.
			wfs.addSessionOnlyVariable(HTTPConstants.Headers.CONTENT_TYPE, request.getContentType() != null ? request.getContentType() : wfs.getSessionOnlyMap().get(HTTPConstants.Headers.CONTENT_TYPE));
			// The servlet API reports -1 here when the length is unknown.
			wfs.addSessionOnlyVariable(HTTPConstants.Headers.CONTENT_LENGTH, request.getContentLength());

			// Stores the full URL with its query string so the workflow can see exactly what was
			// called.
			wfs.addSessionOnlyVariable("CONNECTIONSTRING", connectionString(request))    ;
			wfs.addSessionOnlyVariable("REMOTE_ADDR", request.getRemoteAddr());
			wfs.addSessionOnlyVariable("REMOTE_HOST", request.getRemoteHost());
			wfs.addSessionOnlyVariable("REQUEST_TYPE", request.getMethod());

			// The body is read only when the get-data is set to receive post data; otherwise any
			// body is left unread.
			boolean isPost = BooleanUtils.toBoolean((String)gd.getAdapterAttribMap().get("REC_POST_DATA"));
			if(isPost) {
                // For multipart requests this copies the uploaded files. For plain requests it
                // copies the raw body.
                String err = handler.handlePostFile(wfs);
                if (!StringUtils.isBlank(err)) {
                    throw new ServletException(err);
                }
			}		
			// set workflow key to notify key listeners

			WorkflowKey workflowKeyToRun = new WorkflowKey(
					accountName, wfGroupName, wfName, LocalizedText.getLocalizedString("WFExecuteServlet")
			);

			// execute workflow
			ExecuteWorkflow execWorkflow = new ExecuteWorkflow();
			execWorkflow.setWorkflowKey(workflowKeyToRun);
			execWorkflow.setEnabled(true);

			wfs.setProcessOnlyOnceOverride(true);
			ExecuteWorkflowThread execWorkflowThread = new ExecuteWorkflowThread(
					execWorkflow,
					workflowKeyToRun,
					wfs,
					true
			);



			try
			{
	            if (isLogDebug) Log.debug(getClass(), "executing workflow " + wfGroupName + "-" + wfName);
				// The request thread resumes either when the latch is released or when
				// executeServletTimeOutInSeconds passes; both paths reach the response handling
				// below. An interrupt ends in WF_NOT_EXEC and a 500.
				execWorkflowThread.start();
                latch.await(BridgeGateController.getInstance().executeServletTimeOutInSeconds, TimeUnit.SECONDS);
			}
			catch (Exception we)
			{
	            we.printStackTrace();
				throw new ServletException(
					LocalizedText.getLocalizedString("WF_NOT_EXEC"));
			}
			// get Workflow from execWorkflowThread
            wf = GeneralUtil.getOrElse(execWorkflowThread.getFirstWorkflow(), wf);
            // When authentication left no error and the adapter holds a response, the servlet
            // writes nothing more. Otherwise it writes the no-outbound-data line to the original
            // output stream.
            if((errorBuffer == null || errorBuffer.length() == 0) && adapter != null &&  adapter.getResponse() != null ){
                res = adapter.getResponse();
            } else {
                out.println(LocalizedText.getLocalizedString("BOX_NO_OUTBOUND_DATA")
                        + LINE_BREAK);
            }
            if (isLogDebug) Log.debug(getClass(), "Not returning errors/status in response");

		} // end response try
        
		catch(UserInputValidationException uivex) {
            Log.error(getClass(), "Validation/Processing Errors - cannot continue");
            String errorString = LocalizedText.expandCoreSubString(errorBuffer.toString());
            if(StringUtils.isBlank(errorString)) {
                errorString = uivex.getMessage();
            }
            // Error text of two characters or fewer sends no error status.
            if (errorString.length() > 2) {
                res.sendError(HttpServletResponse.SC_FORBIDDEN, errorString );
            }
            try {
                Log.warn(getClass(), "Error String=" + errorString);
                if(isLogDebug) {
                    // Parameters and headers, with secrets masked, go to the debug log only, not
                    // to the caller.
                    logParameters(request);
                }
            } catch(Exception ex){
                //do nothing
            }

        }
		catch(ServletException e1)
		{
			// Stream, lookup and workflow-start failures come here and get a 500 with the expanded
			// message and a see-admin hint.
			Log.error(getClass(), "ServletException - cannot continue");
			String errorString = LocalizedText.expandCoreSubString(e1.getMessage())
				+ LINE_BREAK + LocalizedText.getLocalizedString("MSG_SEE_ADMIN_FOR_MORE");
			if (errorString.length() > 2)
			{
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorString );
			}
		}
		catch (Exception e1)
		{
			// Any other failure, such as a bad charset or a null lookup result, gets a generic
			// service-down 500; the cause is printed only on the server.
			String errorString = LocalizedText.getLocalizedString("MSG_SERV_DOWN") + LINE_BREAK + LocalizedText.getLocalizedString("MSG_SEE_ADMIN_FOR_MORE");

            if (errorString.length() > 2)
            {
                res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorString );
            }
			e1.printStackTrace();
		}
		
		// Any non-empty debug parameter, such as debug=1, appends an escaped parameter listing to
		// the response after the request has been handled.
		if (debug != null && debug.length() > 0)
		{
			printParameters(request, res);
		}
	}

    // checks if user is authenticated with one of the authenticationCredentials.
    private Tuple2<StringBuffer, Boolean> authenticate(List<Map<String, String>> credentialsList, String xBGConnect, BiConsumer<String, String> logEventConsumer) throws ServletException, UserInputValidationException {
        for (Map<String, String> credentials : credentialsList) {
            String username = credentials.get(USERNAME);
            String password = credentials.get(PASSWORD);
            if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
                StringBuffer errorBuffer = validateAuthentication(username, password, xBGConnect);
                if (!StringUtils.isBlank(errorBuffer.toString())) {
                    logEventConsumer.accept(username, errorBuffer.toString());
                    throw new UserInputValidationException(errorBuffer.toString());
                } else {
                    return new Tuple2<StringBuffer, Boolean>(errorBuffer, true);
                }
            }
        }
        throw new UserInputValidationException("Authentication Credentials not found");
    }

    private String connectionString(HttpServletRequest request)
	{
		StringBuilder connectionString = new StringBuilder();
	    connectionString.append(request.getRequestURL());
		if (request.getQueryString() != null)
		{
			connectionString.append("?").append(request.getQueryString());
		}
		return connectionString.toString();
	}//end connectionString

	/**
	 * printParameters helper method to display debug data
	 * to the screen
	 */
	private void printParameters(RequestWrapper request, HttpServletResponse res)
		throws IOException
	{
		Enumeration enumeration = request.getParameterNames();
		ServletOutputStream out = res.getOutputStream();
		String key = "";
		String value = "";
		StringBuffer outBuff = null;
		//create a stringbuffer
		outBuff = new StringBuffer(LINE_BREAK)
			.append(LINE_BREAK).append(
			LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_DEBUG")).append(
			LINE_BREAK);
		
			while (enumeration.hasMoreElements())
			{
				//get the key
				key = (String) enumeration.nextElement();
				
				//get the value
				value = request.getParameter(key);
				
				//append to the string buffer
				outBuff.append(
					LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
				outBuff.append(" ").append(StringEscapeUtils.escapeHtml(key)).append(" - ");
				outBuff.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE"));
				// The password is replaced with one asterisk per character, so its length shows
				// but its content does not.
				outBuff.append(" ").append(StringEscapeUtils.escapeHtml(PASSWORD.equalsIgnoreCase(key) ? value.replaceAll(".", "*") : value)).append(LINE_BREAK);
			}
			
			//print out all of the values now
			out.println(outBuff.toString());
	} //end printParameters

	/**
	 * handlePostFile stores the file added in the POST
	 * request and attaches it to the session as the file name override
	 */
	private StringBuffer handlePostFile(RequestWrapper request, String accountName, String wfGroupName, String wfName, WFSession wfs, int uploadApi) throws ServletException
	{
		File file = null;
		StringBuffer errorBuffer = new StringBuffer();

		try
		{
			int bytesRead = 0;
			byte[] buffer = new byte[1048576];
			String localFile =FileUtil.getTempFileName(
				"BRIDGEGATE_HTTP_SERVICE", "bg-http-srvlet-rqst", "DAT");
			switch(uploadApi)
			{
				case 0:
					file = new File(localFile);
					try(InputStream srvltIn = request.getInputStream();
							OutputStream fileOut = new FileOutputStream(file)) {
                        while (srvltIn != null && (bytesRead = srvltIn.read(buffer)) > -1) {
                            fileOut.write(buffer, 0, bytesRead);
                        }
                        fileOut.flush();
                    }
					break;
				case 1:
					// jakarta apis - mime types
					DiskFileItemFactory factory = new DiskFileItemFactory();
					// set the factory repository
					factory.setRepository(new File(FileUtil.getTempFileLocation(
					"BRIDGEGATE_HTTP_SERVICE")));
					// create a new file upload handler
					ServletFileUpload upload = new ServletFileUpload(factory);
					// parse the request list items
					List items = upload.parseRequest(request);
					// iterate through the items
					Iterator iter = items.iterator();
					while (iter.hasNext())
					{
						FileItem item = (FileItem)iter.next();
						if (!item.isFormField())
						{
							// The loop breaks after the first file part, so any later files in the
							// same upload are ignored.
							item.write(new File(localFile));
							try
							{
								// A failure to extract the upload's name is printed and otherwise
								// ignored, so the file is still attached.
								wfs.addSessionOnlyVariable("FILENAME",
									FileUtil.getFileNameFromPath(item.getName()
									));
							} catch (Exception ex)
							{
								ex.printStackTrace();
							}
							break;
						}
					}
					break;

			}
			FileProperties fp = new FileProperties(localFile, "", new Date(), 0L);
			wfs.setFileNameOverride(fp);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new ServletException(
				LocalizedText.getLocalizedString("ERR_GET_HTTP_STREAM"));
		}
		
		return errorBuffer;
	}

	/**
	 * validateParameters validates the mandatory
	 * get parameters as well as the parameters' existence
	 */
	private StringBuffer validateParameters(Map params) throws ServletException
	{

		StringBuffer errorBuffer = new StringBuffer();

		// check that parameters are valid and exist
		if (StringUtils.isBlank(ObjectUtils.toString(params.get(ACCOUNT_NAME))))
		{
			errorBuffer.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_ACCOUNT")).append(LINE_BREAK);
		}
		if ( StringUtils.isBlank( ObjectUtils.toString( params.get( WF_GROUP_NAME ) ) ) ) {
			errorBuffer.append( LocalizedText.getLocalizedString( "MSG_TRANS_SERVLET_WF_GROUP" ) ).append( LINE_BREAK );
		}
		if ( StringUtils.isBlank( ObjectUtils.toString( params.get( WF_NAME ) ) ) ) {
			errorBuffer.append( LocalizedText.getLocalizedString( "MSG_TRANS_SERVLET_WF_NAME" ) ).append( LINE_BREAK );
		}
        // verify that account, wfgroup and wf exist
        try {
        	if ( errorBuffer.length() < 1 ) {
        		// check account validity
        		if ( AdminPersister.getInstance().getAccountByName( ObjectUtils.toString( params.get( ACCOUNT_NAME ) ) ) == null ) {
        			errorBuffer.append( LocalizedText.getLocalizedString( "ERR_FINDING_ACCOUNT" ) ).append( LINE_BREAK );
        		}

        		// get system
        		ISystem theSystem = SystemManager.getSystem();

        		if ( !theSystem.doesWfGroupExistForAccount( ObjectUtils.toString( params.get( ACCOUNT_NAME ) ), ObjectUtils.toString( params.get( WF_GROUP_NAME ) ),
        				false ) ) {
        			errorBuffer.append( LocalizedText.getLocalizedString( "ERR_FINDING_WFGRPT" ) ).append( LINE_BREAK );
        		}
        		if ( !theSystem.doesWorkflowExistForWfGroup( ObjectUtils.toString( params.get( ACCOUNT_NAME ) ), ObjectUtils.toString( params.get( WF_GROUP_NAME ) ),
        				ObjectUtils.toString( params.get( WF_NAME ) ) ) ) {
        			errorBuffer.append( LocalizedText.getLocalizedString( "ERR_FINDING_WF" ) ).append( LINE_BREAK );
        		}
        	}
        } catch (Exception e) {
            // A failing lookup ends the request with a 500 instead of a validation message.
            e.printStackTrace();
            throw new ServletException(LocalizedText.getLocalizedString("ERR_ACC_WFGRP_WFNAME"));
        }
        return errorBuffer;
	}
	
	/**
	 * Looks the user up by name and password; an unknown user or a wrong password gives the
	 * invalid-login message. A found user is passed on to the rights check. A BridgeGateException
	 * becomes a ServletException, so it yields a 500, not a 403.
	 */
	private StringBuffer validateAuthentication(
			String userName, String password, String xBGConnect
	) throws ServletException
	{

		StringBuffer errorBuffer = new StringBuffer();

		try
		{
            User user = new AuthServiceImpl().getUser(userName, password);
            if(user == null) {
                errorBuffer.append(LocalizedText
                        .getLocalizedString("ERR_LOGIN_ANDOR_PWRD_INVALID"))
                        .append(LINE_BREAK);
            } else {
                errorBuffer.append(validateUserRights(user, xBGConnect));
            }
            return errorBuffer;
		} catch (BridgeGateException e)
		{
			Log.debug(getClass(), e);
			errorBuffer.append(
				LocalizedText.getLocalizedString("ERR_LOGIN_ANDOR_PWRD_INVALID")
					).append(LINE_BREAK);
			throw new ServletException(
				LocalizedText.getLocalizedString("ERR_LOGIN_ANDOR_PWRD_INVALID"));
		}
	}


	/**
	 * The user must hold BG_HTTP_RIGHTS. When X-BridgeGate-Connect is given, the user must also
	 * hold CONNECT_ADMIN_RIGHTS or CONNECT_RIGHTS. A user with only BG_HTTP_RIGHTS who sends that
	 * parameter gets the connect-permission message.
	 */
	protected StringBuffer validateUserRights(User user, String xBGConnect) throws ServletException
	{

		StringBuffer errorBuffer = new StringBuffer();

		try
		{
			if (!user.hasRight("BG_HTTP_RIGHTS"))
			{
                errorBuffer.append(LocalizedText
                        .getLocalizedString("ERR_ACT_USR_PERM"))
                        .append(LINE_BREAK);
			}
            // xBGConnect comes from ObjectUtils.toString, so an absent parameter arrives here as
            // "", not null.
            if(!xBGConnect.isEmpty() && !user.hasRight("CONNECT_ADMIN_RIGHTS") && !user.hasRight("CONNECT_RIGHTS")) {
                errorBuffer.append(LocalizedText
                    .getLocalizedString("ERR_ACT_USR_PERM_CONNECT"))
                    .append(LINE_BREAK);
            }
			return errorBuffer;
		}
		catch (BridgeGateException e)
		{
			Log.debug(getClass(), e);
			errorBuffer.append(
				LocalizedText.getLocalizedString("ERR_LOGIN_ANDOR_PWRD_INVALID")
					).append(LINE_BREAK);
			throw new ServletException(
				LocalizedText.getLocalizedString("ERR_LOGIN_ANDOR_PWRD_INVALID"));
		}
	}


	/**
	 * getSendDataFromWf collects the output of the completed send data of the workflow
	 */
	public StringBuffer getSendDataFromWf(Workflow wf)
	{
		StringBuffer statusBuffer = new StringBuffer();
		// get the workflow output
		ArrayList wfItemList = wf.getItemList();
		WorkflowItem returnSendData = null;
		WorkflowItem wfItem = null;
        Log.debug(getClass(), "getSendDataFromWf) getting completed synchronous send data to return");
		String wfItemName = ""; // initialization ok
		String action = "";
		for ( Iterator iter = wfItemList.iterator(); iter.hasNext(); )
		{
			wfItem = (WorkflowItem) iter.next();
			wfItemName = wfItem.getName();
			action = wfItem.getAction();

			if (wfItemName == null)
			{
				wfItemName = "";
			}
			// A result from a nested list replaces the current choice even when one was already
			// found at this level.
			if (wfItem instanceof ItemList)
			{
				WorkflowItem ti = getSendDataFromWfRecursive(wfItem);
				if (ti != null)
					returnSendData = ti;
				continue;
			}
			if (!"SEND_DATA".equals(action))
				continue;

			// The id is read before the completion check, but only completed items use it.
			String sgdid = (String)wfItem.getStatusContainer().getWfItemVariable("SYNC_GET_DATA_ID");
			if (!wfItem.isComplete())
				continue;

			// Example: completed items S1, with no sync id, and then S2, with one, yield S2; with
			// S1 alone the result is S1.
			if (returnSendData == null)
			{
				returnSendData = wfItem;
				continue;
			}
			if (sgdid != null)
			{
				returnSendData = wfItem;
				break;
			}
			continue;

		}

		if (returnSendData != null)
		{
            Log.debug(getClass(), "getSendDataFromWf) returning output from senddata: " + returnSendData.getName());
			ArrayList fileList = returnSendData.getFileList();
			if (fileList != null && fileList.size() > 0)
			{
				for (int i = 0; i < fileList.size(); i++)
				{
					try
					{
						String fileName = (String) fileList.get(i);
						String dtFmt = FileUtil.getArchiveDateString(wf.getWfSession().getArchiveDate());
						String s = SystemManager.getFileEJB().getFile(wf.getAccountName().toLowerCase() + "/"
															+ wfItem.getWorkflowGroupName() + "/"
															+ dtFmt + "/" + fileName, 2);
						// A null result or the literal text "null" counts as empty output.
						if (s == null || s.equalsIgnoreCase("null"))
						{
							s = "";
						}
						statusBuffer.append(s);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						statusBuffer.append(
							LocalizedText.getLocalizedString("BOX_NO_OUTBOUND_DATA"))
							.append(LINE_BREAK)
							.append(e.getMessage());
					}
				}
			}
			else
			{
				statusBuffer.append(LocalizedText.getLocalizedString("BOX_NO_OUTBOUND_DATA"))
					.append(LINE_BREAK);
			}
		}
		else
		{
			statusBuffer.append(LocalizedText.getLocalizedString("BOX_NO_OUTBOUND_DATA"))
					.append(LINE_BREAK);
		}
		// Guarantees the caller never receives empty text, even when every fetched file was empty.
		if (statusBuffer.length() < 1)
		{
			statusBuffer.append(LocalizedText.getLocalizedString("BOX_NO_OUTBOUND_DATA"))
					.append(LINE_BREAK);
		}
		return statusBuffer;
	}

	/**
	 * Finds the completed send data item within a nested item list.
	 */
	public WorkflowItem getSendDataFromWfRecursive(WorkflowItem parentWfItem)
	{
		ArrayList itemList = new ArrayList();
		if (parentWfItem instanceof ItemList)
		{
			ItemList item = new ItemList();
			item = (ItemList) parentWfItem;
			if (item.getItemList().size() > 0)
			{
				itemList = item.getItemList();
			}
			else if (item.getElseItemList().size() > 0)
			{
				itemList = item.getElseItemList();
			}
		}
		else if (parentWfItem instanceof ElseItemList)
		{
			ElseItemList item = new ElseItemList();
			item = (ElseItemList) parentWfItem;
			if (item.getItemList().size() > 0)
			{
				itemList = item.getItemList();
			}
		}
		else
		{
			itemList = parentWfItem.getItemList();
		}

		WorkflowItem returnSendData = null;
		WorkflowItem wfItem = null;
		String action = ""; // initialization ok;
		for (int i = 0; i < itemList.size(); i++)
		{
			wfItem = (WorkflowItem) itemList.get(i);
			action = wfItem.getAction();

			// Any item with children is searched instead of being examined as a send item itself.
			if (wfItem.getItemList().size() > 0)
			{
				WorkflowItem ti = getSendDataFromWfRecursive(wfItem);
				if (ti != null)
					returnSendData = ti;
				continue;
			}
			if (!"SEND_DATA".equals(action))
				continue;

			String sgdid = (String)wfItem.getStatusContainer().getWfItemVariable("SYNC_GET_DATA_ID");
			if (!wfItem.isComplete())
				continue;

			if (returnSendData == null)
			{
				returnSendData = wfItem;
				continue;
			}
			if (sgdid != null)
			{
				returnSendData = wfItem;
				break;
			}

		}

		// The else-branch result takes precedence, so a completed send in the else branch is
		// returned even when the main branch also had one.
		if (((parentWfItem instanceof ItemList) &&
				(((ItemList)parentWfItem).getElseItemList().size() > 0)))
		{
			ItemList wi = (ItemList)parentWfItem;
			WorkflowItem ti = getSendDataFromWfRecursive(wi.getElseItem());
			if (ti != null) returnSendData = ti;
		}
		return returnSendData;
	}

	/**
	 * Builds the failed-login text from the user ("UNKNOWN" if empty), the remote address and
	 * host, and the requested account, group and workflow, then adds the failure message. The text
	 * is logged at info level and stored as a LOGIN_FAILURE_HISTORY event with user id "-999".
	 */
	private void logUserAuthenticationError(String username, HttpServletRequest request, String account, String group,
                                            String workflow, String message) {
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("USR_FAILED_LOGIN_BRIDGEGATE_HTTP", Locale.getDefault()));
        dt.setNextPlaceHolder(TextUtil.isNullOrEmpty(username) ? "UNKNOWN" : username);
        dt.setNextPlaceHolder(request == null ? "UNKNOWN/UNKNOWN" :
                request.getRemoteAddr() + "/" + request.getRemoteHost());
        dt.setNextPlaceHolder(String.format("[%s/%s/%s]", account, group, workflow));
        String errorText = dt.getText() + ": " + message;
        UserEvent userEvent = new UserEvent();
        userEvent.setUserId("-999");
        userEvent.setType("LOGIN_FAILURE_HISTORY");
        userEvent.setDescription(errorText);
        Log.info(this.getClass(), errorText);
        UserEventPersister.logEvent(userEvent);
    }


	/**
	 * Same listing as printParameters, but it is not HTML-escaped, it includes every value of each
	 * header, and it goes to the debug log. Password and Authorization values are masked character
	 * by character.
	 */
	private void logParameters(RequestWrapper request) throws IOException
	{
		Enumeration enumeration = request.getParameterNames();
		String key = "";
		String value = "";
		StringBuffer outBuff = null;
		//create a stringbuffer
		outBuff = new StringBuffer(LINE_BREAK)
			.append(LINE_BREAK).append(
			LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_DEBUG")).append(
			LINE_BREAK);

		while (enumeration.hasMoreElements())
		{
			//get the key
			key = (String) enumeration.nextElement();

			//get the value
			value = request.getParameter(key);

			//append to the string buffer
			outBuff.append(
					LocalizedText.getLocalizedString("MSG_TRANS_SERVLET_PARAMETER"));
			outBuff.append(" ").append(key).append(" - ");
			outBuff.append(LocalizedText.getLocalizedString("MSG_TRANS_SERVELET_VALUE"));
			outBuff.append(" ").append(PASSWORD.equalsIgnoreCase(key) ? value.replaceAll(".", "*") : value).append(LINE_BREAK);
		}
		Enumeration<String> headerNames = request.getHeaderNames();
		while (headerNames.hasMoreElements()) {
			String headerName = headerNames.nextElement();
			Enumeration<String> headers = request.getHeaders(headerName);
			while (headers.hasMoreElements()) {
				String headerValue = headers.nextElement();
				outBuff.append("Header Name");
				outBuff.append(" ").append(headerName).append(" - ");
				outBuff.append("Header Value");
				outBuff.append(" ").append(PASSWORD.equalsIgnoreCase(headerName) || "Authorization".equalsIgnoreCase(headerName)
						? headerValue.replaceAll(".", "*") : headerValue).append(LINE_BREAK);
			}
		}
		//print out all of the values now
		Log.debug(this.getClass(), outBuff.toString());
	}
    /**
     * Parses an "Authorization: Basic <base64>" header and splits the decoded text at its first
     * colon, trimming both sides. For example, "alice:pw:x" gives user alice and password "pw:x".
     * A missing header, another scheme or text with no colon yields an empty map, which
     * authenticate skips.
     */
    public Map<String, String> credentialsWithBasicAuthentication(HttpServletRequest req) {
        final String authHeader = req.getHeader("Authorization");
        if (authHeader != null) {
            StringTokenizer st = new StringTokenizer(authHeader);
            if (st.hasMoreTokens()) {
                String basic = st.nextToken();

                if (basic.equalsIgnoreCase("Basic")) {
                    try {
                        String credentials = new String(Base64.getDecoder().decode(st.nextToken()), DEFAULT_ENCODING);
                        int p = credentials.indexOf(":");
                        if (p != -1) {
                            String login = credentials.substring(0, p).trim();
                            String password = credentials.substring(p + 1).trim();
                            Map<String, String> map = Maps.newHashMap();
                            map.put(USERNAME, login);
                            map.put(PASSWORD, password);
                            return map;
                        } else {
                            Log.error(this.getClass(), "Invalid authentication token");
                        }

                    } catch (UnsupportedEncodingException e) {
                        Log.warn(this.getClass(), "Couldn't retrieve authentication", e);
                    }
                }
            }
        }
        // An empty map, never null, so authenticate can read it without a null check.
        return Maps.newHashMap();
    }
}
