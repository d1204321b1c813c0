package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.prefs.Preferences;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Speaks a binary protocol of writeUTF strings: an optional AUTH_DATA string, then a command code,
 * then that command's fields.
 */
public class MigrationServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(MigrationServlet.class);
	/**
	 * The delimiter fields are reset to their defaults at the start of every request in service.
	 */
	String fldDelim;
	String recDelim;
	String grpDelim;
	
	@Override
	@SuppressWarnings("unchecked")
	/**
	 * Method that performs several server tasks for migration clients
	 * such as check for WF group name, login, transmit WF, and load revision ids
	 */
	public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		
		DataInputStream in = new DataInputStream(req.getInputStream());
		resp.setContentType("application/octet-stream");
		
		// The reply is buffered in memory so Content-Length can be set before any byte is sent.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(baos);
		out.flush();
		
		// readUTF reads a two-byte length prefix, so each string holds at most 65535 bytes; this
		// is why file data under "_A" can arrive in chunks.
		String stringValue = in.readUTF();
		String clientUsername = null;
		String clientPassword = null;
		String clientVersion = null;
		//default delimiters
		fldDelim = "~";
		recDelim = "~~";
		grpDelim = "~~~";
		
		if (stringValue.startsWith("AUTH_DATA: ")) {
			HashMap<String, String> authEntryMap = new HashMap<String, String>();
			String headerVal = stringValue.substring("AUTH_DATA: ".length());
			// AUTH_DATA is form-encoded, so "un=a%20b&cv=2" gives un "a b" and cv "2"; entries
			// with no '=' or an empty key are skipped.
			String[] authEntries = headerVal.split("\\&");
			
			for (String authEntry : authEntries) {
				int eqIdx = authEntry.indexOf("=");
				if (eqIdx > 0) {
					String key = URLDecoder.decode(authEntry.substring(0, eqIdx), "UTF-8");
					String val = URLDecoder.decode(authEntry.substring(eqIdx + 1), "UTF-8");
					authEntryMap.put(key, val);
				}
			}
			clientUsername = authEntryMap.get("un");
			clientPassword = authEntryMap.get("pwd");
			clientVersion = authEntryMap.get("cv");
			// Any cv value, even an empty one, switches to the control-character delimiters.
			if (clientVersion != null) {
				//delimiters for clients that send a version
				fldDelim = "\u001F";
				recDelim = "\u001E";
				grpDelim = "\u001D";
			}
			// After the auth block, the command code follows as the next string.
			stringValue = in.readUTF();
		}

		Log.debug(getClass(), "<MigrationServlet> Request received: " + stringValue);
		
		// check workflow group name on server
		if (stringValue.equals("_CG")) {
			String account = in.readUTF();
			String wfGroup = in.readUTF();
			WorkflowGroup wf = null;
			
			try {
				wf = SystemManager.getSystem().getBridgeGateController().getWfGroupByName(account,wfGroup);
				if (wf != null) {
					// Server has workflow group
					out.writeUTF("_X1");
				} else if (wf == null) {
					// Workflow Group does not exist on server
					out.writeUTF("_X2");
				}
			}
			catch (Exception e) {
				// An exception occurred
				out.writeUTF("_X0");
			}
			
		}
		// Login
		else if (stringValue.equals("_L")) {
			String username = in.readUTF();
			String password = in.readUTF();
			User user = null;
			
			// Validate login on server.
			user = login(username,password);
			// Replies: _X1 for an active user, _X4 for an inactive one, and _X0 for no user, which
			// covers a bad password and a lookup error.
			if (user != null && user.isActive()) {
				//login pass. Return success
				out.writeUTF("_X1");
			} else if (user != null && !user.isActive()) {
				//user is inactive
				out.writeUTF("_X4");
			} else {
				//login fail. Return failure
				out.writeUTF("_X0");
			}
		}
		else if (stringValue.equals("_A")) {
			// Receiving data from client to be stored on server.
			String account = in.readUTF();
			String wfGroup = in.readUTF();
			// user name, not used
			in.readUTF();
			// Field order is account, group, user name, migrateSchedules, file name, first chunk
			// and then a marker; the client must send them in exactly this order.
			String migrateSchedules = in.readUTF();
			String fileName = in.readUTF();
			String fileData = in.readUTF();
			// Any marker other than "MORE" ends the data, and each "MORE" is followed by one chunk
			// and another marker.
			String dataToRead =  in.readUTF();
			
			Log.debug(getClass(), "Migration Servlet - Receiving data");
			
			//Create workflow files and store them on the server
			if (dataToRead.equals("MORE")) {
				StringBuffer fileDataBuffer = new StringBuffer(fileData);
				Log.debug(getClass(), "Migration Servlet - Data is larger than 10k");
				// still have data to read
				while (dataToRead.equals("MORE")) {
					// read data
					String nextChunk = in.readUTF();
					
					// append to the fileData
					fileDataBuffer.append(nextChunk);
					
					// read the next continuation marker
					dataToRead = in.readUTF();
				}
				
				fileData = fileDataBuffer.toString();
				
			}
			
			Log.debug(getClass(), "Migration Servlet - Incoming fileName: " + fileName);
			
			try {
				// This group only supplies the account and group name that readTemplate and
				// getTemplateXML work against.
				WorkflowGroup dummyWFGroup = new WorkflowGroup();
				dummyWFGroup.setAccountName(account);
				dummyWFGroup.setName(wfGroup);
				
				// Check if this workflow contains legacy schedules
				WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
				Workflow tempWF = wftm.readTemplate(fileData, dummyWFGroup);
				boolean hasLegacyScheds = tempWF.hasLegacySchedules();
				
				if (!hasLegacyScheds) {
					//write the file to all the servers
					SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 1);
					out.writeUTF("_X1");
				} else {
					// workflow has legacy schedules
					// if schedule migration was requested, reject the workflow;
					// otherwise change the workflow XML and write it to the servers
					if ("true".equals(migrateSchedules)) {
						// throw exception - legacy schedules can't be migrated this way
						String localizedMsg = LocalizedText.getLocalizedString("ERR_WF_CONTAINS_LEGACY_SCHEDS_SEND");
						localizedMsg = MessageFormat.format(localizedMsg, fileName);
						throw new BridgeGateException(localizedMsg);
					} else {
						//workflow has legacy schedules... changing XML for caller and write to server
						fileData = wftm.getTemplateXML(dummyWFGroup, tempWF);
						SystemManager.getFileEJB().writeFileToAllServers(fileData, fileName, 1);
						out.writeUTF("_X1");
					}
				}
			}
			catch (Exception e) {
				// Every failure here, including the legacy-schedule rejection, is reported to the
				// client only as _X0.
				out.writeUTF("_X0");
				logger.error(e.getMessage(), e);	
			}
			
			// Refresh the bridgegate controller.
			try {
				// The controller is refreshed even when the write failed, and a refresh error does
				// not change the reply.
				SystemManager.getSystem().refreshBridgeGateController();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Action to check whether a file may be written
		else if (stringValue.equals("_AR")) {
			// Name of the file to check
			String fileName = in.readUTF();
			
			try {
				// Blank content counts as absent, so _X1 is returned both for a missing file and
				// for one holding only whitespace.
				String file = SystemManager.getFileEJB().getFile(fileName,1);
				// Check if file exists on server
				if (StringUtils.isBlank(file)) {
					// File does not exist on server. Continue.
					out.writeUTF("_X1");
				}
				// file exists on server. Overwriting not allowed.
				else {
					out.writeUTF("_X0");
				}
				
			}
			catch (Exception e) {
				out.writeUTF("_X0");
				e.printStackTrace();
			}
		}
		
		// Action to load database revision ids from the server
		else if (stringValue.equals("_LRID")) {
			
			// Loading database revision id's
			try {
			
				Log.debug(getClass(),"<GUISerlvet> Calling BG Servers to load revision ids");
				ISystem sysBean = SystemManager.getSystem(); 
				HashMap ids = sysBean.loadRevisionIds();

				if (ids!=null)  {

					Log.debug(getClass(),"<GUISerlvet> Revision ids returned: " + ids.size());
					
					Iterator it = ids.keySet().iterator();
					
					
					while (it.hasNext()) {
						String node = (String) it.next();
						String revId = (String) ids.get(node);
						// Each revision id is stored in the system Preferences, under the
						// lower-cased node name.
						Preferences prefs = Preferences.systemRoot().node(node.toLowerCase());
						prefs.put("REVISION_ID", revId);
					}

					Log.debug(getClass(),"<GUISerlvet> Loading of revision ids complete");
				} else {
					
					Log.debug(getClass(),"<GUISerlvet> NO REVISION IDS RETURNED");
					
					
				}	
				
			} catch (Exception e) {
				
				Log.debug(getClass(),"<GUISerlvet> 3.0 Unable to load revision ids: " + e.getMessage());
				e.printStackTrace();
				// Failure writes _X0 twice, while success writes nothing, so a successful reply is
				// empty.
				out.writeUTF("_X0");
				out.writeUTF("_X0");
			}	
		}
		
		// flush the output stream
		out.flush();
		
		byte[] bytes = baos.toByteArray();
		resp.setContentLength(bytes.length);

		ServletOutputStream servletOut = resp.getOutputStream();
		servletOut.write(bytes);
		servletOut.close();
		
	}
	
	/**
	 * External login check
	 */
	private User login(String userName, String password) {
		
		try {
			AdminPersister db = AdminPersister.getInstance();
			User user = db.getUser(userName, password);
			return user;
			
		} catch (Exception e) {
			// Any lookup error is treated as a failed login.
			return null;
		}
	}
}
