package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.springframework.web.servlet.mvc.multiaction.MultiActionController;

/**
 * GUI Servlet handles GUI Commands.
 */
public class GUIServlet extends MultiActionController {

	/**
	 * SimpleDateFormat is not thread-safe and this instance is shared by every request this
	 * controller serves.
	 */
	SimpleDateFormat updateFormat = new SimpleDateFormat("yyMMdd");

	/**
	 * Recursively adds to updates the paths, relative to update_root, of files modified on or
	 * after the day encoded in clientBuildNumber. Thumbs.db files are skipped. A directory that
	 * does not exist adds nothing.
	 */
	private void recurseUpdateDirectory(String strDir, ArrayList updates, int clientBuildNumber) {
		File dir = new File(strDir);
		if (dir.exists()) {
			// listFiles returns null if strDir is not a readable directory, and the loop below
			// would then throw.
			File[] files = dir.listFiles();
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory()) {
					recurseUpdateDirectory(file.getAbsolutePath(), updates, clientBuildNumber);
				} else {
					long timestamp = file.lastModified();
					Date date = new Date(timestamp);
					String strTimeStamp = updateFormat.format(date);
					// A "yyMMdd" stamp becomes an int such as 240115, so files are picked by
					// comparing last-modified day with the client build number as plain integers.
					// Leading zeros vanish in the parse, which keeps the ordering intact because
					// all values have six digits.
					int intTimeStamp = Integer.parseInt(strTimeStamp);
					if (intTimeStamp >= clientBuildNumber) {
						String fileName = file.getAbsolutePath();
						// The path is cut 12 characters past the start of "update_root", which
						// drops that name plus one separator, so "/x/update_root/a/b.jar" yields
						// "a/b.jar". If "update_root" is absent, indexOf gives -1 and the cut
						// starts at index 11 of the absolute path.
						fileName = fileName.substring(fileName.indexOf("update_root") + 12);
						if (!fileName.endsWith("Thumbs.db")) {
							Log.debug(getClass(), " ----[Adding " + fileName + "]----");
							updates.add(fileName);
						}
					}
				}
			}
		}
	}

	// Entries are separated by \u001e, workflow groups by \u001d
	private void getFilesForWFGroup(String subDirectory, String prefix, StringBuffer retVal, StringBuffer locks, StringBuffer revisionIds, StringBuffer userNames, StringBuffer dates, String extType) throws RemoteException {
		String extension = ".xml";
		if ("ALL".equalsIgnoreCase(extType))
			extension = "ALL_FILE_TYPES";
		Preferences lockPrefs = getUserPreference("/bridgegate/client/transfer/locks");
		String[] files = FileUtil.getDirectoryListing(subDirectory, 1, extension);
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				String fileName = files[i];
				// With "ALL" the listing may hold other types, so this check keeps only XML and
				// HTML files.
				if (fileName.toLowerCase().endsWith(".xml") || FileUtil.isHTML(fileName)) {
					retVal.append("\u001e" + prefix + fileName);
					String locker = lockPrefs.get(subDirectory.toLowerCase() + "/" + fileName.toLowerCase(), "null");
					locks.append("\u001e" + locker);
					Preferences revisionPref = getUserPreference("/bridgegate/" + subDirectory.toLowerCase() + "/" + fileName.toLowerCase());
					revisionIds.append("\u001e" + revisionPref.get("REVISION_ID", "0"));
					userNames.append("\u001e" + revisionPref.get("USERNAME", "unknown"));
					if (fileName.toLowerCase().endsWith(".xml"))
						dates.append("\u001e" + revisionPref.get("DATE", "unknown"));
					else {
						// HTML files have no stored DATE, so the file's own modification time is
						// used instead.
						String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + subDirectory.toLowerCase() + File.separator + fileName.toLowerCase();
						dates.append("\u001e" + getFileLastModDate(fullFileName));
					}
				}
			}
		}
	}

	private Preferences getUserPreference(String nodeStr) {
		Preferences revisionPref = Preferences.userRoot().node(nodeStr);
		return revisionPref;
	}

	private void doWfGroupList(DataInputStream in, DataOutputStream out, String extType) {
		try {
			Preferences lockPrefs = getUserPreference("/bridgegate/client/transfer/locks");
			String accountName = in.readUTF();
			StringBuffer retVal = new StringBuffer();
			StringBuffer locks = new StringBuffer();
			StringBuffer revisionIds = new StringBuffer();
			StringBuffer userNames = new StringBuffer();
			StringBuffer dates = new StringBuffer();
			List wfGroups = BridgeGateController.getInstance().getWfGroupsByAccount(accountName);

			if (wfGroups != null) {
				Collections.sort(wfGroups);
				Iterator iter = wfGroups.iterator();
				while (iter.hasNext()) {
					WorkflowGroup wfGroup = (WorkflowGroup) iter.next();
					String wfGroupName = wfGroup.getName();
					retVal.append(wfGroupName);
					String locker = lockPrefs.get(accountName.toLowerCase() + "/" + wfGroupName.toLowerCase() + ".xml", "null");
					locks.append(locker);
					Preferences revisionPref = getUserPreference("/bridgegate/" + accountName.toLowerCase() + "/" + wfGroupName.toLowerCase() + ".xml");
					// A missing group revision shows as "?", while workflows and other files
					// default to "0".
					revisionIds.append(revisionPref.get("REVISION_ID", "?"));
					userNames.append(revisionPref.get("USERNAME", "unknown"));
					dates.append(revisionPref.get("DATE", "unknown"));

					String wfGroupDir = accountName + "/" + wfGroupName;
					Map wfMap;
					// Any extType other than null, empty or ".xml" switches to the full workflow
					// map, which may include HTML entries.
					if (extType != null && !extType.isEmpty() && !extType.equalsIgnoreCase(".xml")) {
						wfMap = wfGroup.getFullWorkFlowMap();
					} else {
						wfMap = wfGroup.getWorkFlowMap();
					}
					if (wfMap != null) {
						List wfNames = new ArrayList(wfMap.keySet());
						Collections.sort(wfNames);
						Iterator wfNamesIter = wfNames.iterator();
						while (wfNamesIter.hasNext()) {
							String wfName = (String) wfNamesIter.next();
							if (!FileUtil.isHTML(wfName)) {
								retVal.append("\u001e" + "WF/" + wfName + ".xml");
							} else {
								retVal.append("\u001e" + "WF/" + wfName);
							}
							// Lock and revision keys always use the ".xml" suffix, even for HTML
							// workflows whose listed name carries no suffix.
							String wfLocker = lockPrefs.get(wfGroupDir.toLowerCase() + "/" + wfName.toLowerCase() + ".xml", "null");
							locks.append("\u001e" + wfLocker);
							revisionPref = getUserPreference("/bridgegate/" + wfGroupDir.toLowerCase() + "/" + wfName.toLowerCase() + ".xml");
							revisionIds.append("\u001e" + revisionPref.get("REVISION_ID", "0"));
							userNames.append("\u001e" + revisionPref.get("USERNAME", "unknown"));
							if (!FileUtil.isHTML(wfName)) {
								dates.append("\u001e" + revisionPref.get("DATE", "unknown"));
							} else {
								String fullFileName = BridgeGateController.getInstance().getAccountRootDir() + File.separator + wfGroupDir.toLowerCase() + File.separator + wfName.toLowerCase();
								dates.append("\u001e" + getFileLastModDate(fullFileName));
							}
						}
					}
					getFilesForWFGroup(wfGroupDir + "/" + "inbound_templates", "IBT/", retVal, locks, revisionIds, userNames, dates, extType);
					getFilesForWFGroup(wfGroupDir + "/" + "outbound_templates", "OBT/", retVal, locks, revisionIds, userNames, dates, extType);
					getFilesForWFGroup(wfGroupDir + "/" + "schedules", "SCH/", retVal, locks, revisionIds, userNames, dates, extType);

					retVal.append("\u001d");
					locks.append("\u001d");
					revisionIds.append("\u001d");
					userNames.append("\u001d");
					dates.append("\u001d");
				}
			} else {
				retVal.append("\u001d");
				locks.append("\u001d");
				revisionIds.append("\u001d");
				userNames.append("\u001d");
				dates.append("\u001d");
			}

			// The reply is five writeUTF strings in this fixed order: names, locks, revision ids,
			// user names, dates. writeUTF fails on strings whose encoded length exceeds 65535
			// bytes.
			out.writeUTF(retVal.toString());
			out.writeUTF(locks.toString());
			out.writeUTF(revisionIds.toString());
			out.writeUTF(userNames.toString());
			out.writeUTF(dates.toString());

		} catch (Exception e) {
			Log.debug(getClass(), " WorkflowGroupList Command Error", e);
			try {
				// On failure only one string is written instead of five, so the client has to
				// recognise the error text.
				out.writeUTF(LocalizedText.getLocalizedString("ERROR_") + e);
			} catch (IOException e1) { /* ignore */
			}
		}
	}

	/**
	 * Replaces every non-overlapping occurrence of sFind, scanning left to right. An empty sFind
	 * never advances iStart and loops forever.
	 */
	private static String replace(String sIn, String sFind, String sReplace) {
		// Set up variables
		int iFindLength = sFind.length();
		StringBuffer sbNew = new StringBuffer();
		int iStart = 0;
		int iNext = 0;

		// Loop through source String
		while ((iNext = sIn.indexOf(sFind, iStart)) != -1) {
			// Append up to this position
			sbNew.append(sIn.substring(iStart, iNext) + sReplace);

			// Set up for next loop
			iStart = iNext + iFindLength;
		}

		// Append the remaining
		sbNew.append(sIn.substring(iStart));
		return sbNew.toString();
	}

	private String getFileLastModDate(String fullFileName) {
		String result = "unknown";
		try {
			File file = new File(fullFileName);
			SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mma");
			// A missing file has lastModified 0, so it prints the epoch rather than "unknown".
			result = sdf.format(new Date(file.lastModified()));
		} catch (Exception e) {/* use default */}
		return result;
	}

	/**
	 * Writes a localized user event. A non-null fileName picks a transfer event type from the
	 * directory in its path, otherwise action is used as the type. Unrecognised types are dropped
	 * silently, and all errors are only printed.
	 */
	public void logUserEvent(String action, String userName, String accountName, String fileName, Preferences prefs, HttpServletRequest request, HashMap params)
			throws CommandExecutionException {
		try {
			String eventType = "";
			if (fileName != null && fileName.contains("inbound_templates"))
				eventType = "INBOUND_TEMPLATE_TRANSFER_HISTORY_";
			else if (fileName != null && fileName.contains("outbound_templates"))
				eventType = "OUTBOUND_TEMPLATE_TRANSFER_HISTORY_";
			else if (fileName != null && fileName.contains("schedules"))
				eventType = "SCHEDULE_TRANSFER_HISTORY_";
			else if (fileName != null)
				eventType = "WORKFLOW_TEMPLATE_TRANSFER_HISTORY_";
			else
				eventType = action;
			boolean isXferType = false;
			DynamicText dt = null;
			if ("INBOUND_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_INBOUND_TEMPLATE_XFER_HIST"));
			} else if ("OUTBOUND_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_OUTBOUND_TEMPLATE_XFER_HIST"));
			} else if ("WORKFLOW_TEMPLATE_TRANSFER_HISTORY_".equals(eventType)) {
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_WORKFLOW_TEMPLATE_XFER_HIST"));
			} else if ("SCHEDULE_TRANSFER_HISTORY_".equals(eventType)) {
				isXferType = true;
				dt = new DynamicText(LocalizedText.getLocalizedString("DYNTXT_SCHEDULE_XFER_HIST"));
			} else if ("TRADING_PARTNED_ADDED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_TRADING_PARTNER_UNDER_ACC"));
			} else if ("TRADING_PARTNED_DELETED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_UNDER_ACC"));
			} else if ("TRADING_PARTNED_MODIFIED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_UNDER_ACC"));
			} else if ("TRADING_PARTNED_KEY_DELETED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_TRADING_PARTNER_KEY_UNDER_ACC"));
			} else if ("TRADING_PARTNED_KEY_MODIFIED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_TRADING_PARTNER_KEY_UNDER_ACC"));
			} else if ("ACCOUNT_KEY_ADDED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_ADDED_ACCOUNT_KEY_UNDER_ACC"));
			} else if ("ACCOUNT_KEY_DELETED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_DELETED_ACCOUNT_KEY_UNDER_ACC"));
			} else if ("ACCOUNT_KEY_MODIFIED_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_MODIFIED_ACCOUNT_KEY_UNDER_ACC"));
			} else if ("LOGIN_FAILURE_HISTORY_".equals(eventType)) {
				dt = new DynamicText(LocalizedText.getLocalizedString("USR_FAILED_LOGIN_UNDER_ACC_FM_WORKBENCH"));
			}

			if (dt != null) {
				String groupName = "NA";
				// A groupName param other than "NA" makes the user be looked up as a group user.
				if(null!=params && null!=params.get("groupName") && !((String)params.get("groupName")).equalsIgnoreCase("NA")) {
					groupName = (String)params.get("groupName");
				}
				User _user = getUser(userName, groupName);
				Account _account = new Account();
				if (accountName != null) {
					_account.setAccountName(accountName);
				} else if (fileName != null) {
					String stdFileName = fileName.replace('\\', '/');
					if (stdFileName.endsWith(".xml")) {
						stdFileName = stdFileName.toLowerCase();
						if (stdFileName.startsWith("/"))
							stdFileName = stdFileName.substring(1);
						String[] pathComps = stdFileName.split("\\/+");
						// The account is taken from the first path part only when the lowercased
						// .xml path has at least three parts, e.g. "acct/group/wf.xml" gives
						// "acct".
						if (pathComps.length > 2) {
							accountName = pathComps[0];
							_account.setAccountName(accountName);
						}
					}
				}

				String localizedAction = action;
				if (isXferType && localizedAction != null) {
					try {
						localizedAction = LocalizedText.getLocalizedString(action);
					} catch (Exception e) {
						localizedAction = action;
					}
				}
				UserEvent userEvent = new UserEvent(null, null, null, eventType, null, null, _user, _account);
				// Placeholder order must match the localized template: transfer events take user,
				// IP, action, file, revision. Others take user, remote address, TP or AK info,
				// account.
				dt.setNextPlaceHolder(_user.getUserName());
				if (isXferType) {
					dt.setNextPlaceHolder(_user.getIpAddressAction());
					dt.setNextPlaceHolder(localizedAction);
					dt.setNextPlaceHolder(fileName);
					// prefs must be non-null for transfer events, otherwise the event is lost
					// through the catch below.
					dt.setNextPlaceHolder(prefs.get("REVISION_ID", "0"));
				} else {
					dt.setNextPlaceHolder(request != null ? (request.getRemoteAddr() + "/" + request.getRemoteHost()) : "UNKNOWN/UNKNOWN");
					String dtField2 = "";
					if (params != null && params.get("TPINFO") != null) {
						dtField2 = (String) params.get("TPINFO");
					} else if (params != null && params.get("AKINFO") != null) {
						dtField2 = (String) params.get("AKINFO");
					}
					dt.setNextPlaceHolder(dtField2);
					dt.setNextPlaceHolder(((_account != null) && (_account.getAccountName() != null)) ? _account.getAccountName() : "");
				}
				userEvent.setDescription(dt.getText());
				UserEventPersister.getInstance().logEvent(userEvent, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Splits "name@ip" into name and IP. Always returns a non-null User, and for a null userName
	 * that is an empty User.
	 */
	private User getUser(String userName, String groupName) {
		User _user = new User();
		String tempUsername = userName;
		if (tempUsername != null) {
			String[] userNameComps = tempUsername.split("@");
			if (userNameComps.length > 1)
				tempUsername = userNameComps[0];
			if(null!=groupName && !groupName.equalsIgnoreCase("NA")) {
				_user = AdminPersister.getInstance().getUserOrGroupUserWithoutPassword(groupName);
			} else if (tempUsername != null) {
				_user = getUserWithoutPassword(tempUsername);
				if (_user == null) {
					_user = new User();
					_user.setUserName(tempUsername);
				}
			}
			if (_user == null) {
				_user = new User();
				_user.setUserName(tempUsername);
			}
			if (userNameComps.length > 1) {
				_user.setIpAddressAction(userNameComps[1]);
			}
		}
		return _user;
	}

	/**
	 * Reports whether any GET_DATA WF_ITEM has an INBOUND CONNECTIONSTRING ending with
	 * serviceName. A missing file or any parse error gives false.
	 */
	public static boolean doesServiceNameExistInXmlFile(String fileName, String serviceName) throws XMLStreamException, FileNotFoundException {
		boolean foundIt = false;
		try {
			File file = new File(fileName);
			if(file.exists()) {
				XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				// External entities are turned off when parsing these files.
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
				XMLStreamReader xmlStreamReader = xmlInputFactory.createXMLStreamReader(new FileInputStream(file));
				try {
					StAXOMBuilder staxOMBuilder = new StAXOMBuilder(xmlStreamReader);
					OMElement doc = staxOMBuilder.getDocumentElement();
					QName outerQName = new QName("", "WORKFLOW");
					OMElement workflowElem = doc.getFirstChildWithName(outerQName);
					QName wfItemQName = new QName("", "WF_ITEM");
					// A document with no WORKFLOW child, or an item with no ACTION attribute,
					// throws here and ends up as false.
					Iterator wfItemElementsIter = workflowElem.getChildrenWithName(wfItemQName);
					while (wfItemElementsIter.hasNext()) {
						OMElement wfItemElem = (OMElement) wfItemElementsIter.next();
						QName actionQName = new QName("", "ACTION");
						OMAttribute actionAttrib = wfItemElem.getAttribute(actionQName);
						if ("GET_DATA".equals(actionAttrib.getAttributeValue())) {
							QName inboundQName = new QName("", "INBOUND");
							OMElement inboundElem = wfItemElem.getFirstChildWithName(inboundQName);
							if (inboundElem != null) {
								QName connectionStringQName = new QName("", "CONNECTIONSTRING");
								OMAttribute connectionStringAttrib = inboundElem.getAttribute(connectionStringQName);
								if (connectionStringAttrib != null && serviceName != null) {
									if (connectionStringAttrib.getAttributeValue().endsWith(serviceName)) {
										foundIt = true;
										break;
									}
								}
							}
						}
					}
				} finally {
						if (xmlStreamReader != null) {
							xmlStreamReader.close();
						}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return foundIt;
	}

}
