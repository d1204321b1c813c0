/*
 * Renders a display-tag table of server configuration files, one FileProperties per row. Text
 * getters cover the name, path, server, size and time, with numeric variants of size and time. The
 * file-name link and the action cell both point to the config download endpoint, with FILE and
 * IPADDRESS encrypted into the query string. Files in a fixed editable list also get an edit
 * trigger, which becomes a plain label when the userperm request attribute is view. init must run
 * first to set the request, the locale and userperm.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.apache.commons.lang.StringUtils;
import org.springframework.web.util.HtmlUtils;

public class SrvrCnfgFileDownloadDecorator extends TableDecorator {
	
	private HttpServletRequest request;
	private Locale currentLocale = Locale.getDefault();
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	private Map actionsMap = null;
	private String userperm = "";
	
	/**
	 * The text getters return an empty string when there is no row or the field is null. The
	 * concatenated download parameters therefore contain empty values instead of the word null.
	 */
	public String getFileName() {
		return (getCurrentRowObject() != null && ((FileProperties) getCurrentRowObject()).getFileName() != null ? ((FileProperties) getCurrentRowObject()).getFileName() : "");
	}
	
	public String getFileNameLink() {
		String retVal = "";
		// Names in this list get a red asterisk before the link. Matching is exact and
		// case-sensitive, so Server.xml is not flagged.
		List<String> flaggedFileName = Arrays.asList("bg_as2_service.conf", "bg_ftp_service.conf", "bg_service.conf", "bg_ssh_service.conf","runbridgegate.bat", "server.xml", "runftpserver", "runas2server", "runbridgegate", "runsshserver","bridgegate.xml");
		String fileName = getFileName();
		if (flaggedFileName.contains(fileName)) {
			retVal = "<span style='color:red;'>*</span>";
		}
		// FILE is built as path, slash, name: path /opt/conf and name server.xml give
		// FILE=/opt/conf/server.xml. With an empty path the value starts with a bare slash.
		String eparams = "FILE="+getFilePath()+"/"+getFileName()+"&"+"IPADDRESS"+"="+getIpAddress();
		// The visible link text is the HTML-escaped name, and the href carries the encrypted FILE
		// and IPADDRESS parameters.
		retVal = retVal.concat("<a href=\"/bridgegate/admin/servmgmt/clstr/configdownload?" + QueryCrypt.encrypt(request, eparams)+ "\" class=\"small\">" + HtmlUtils.htmlEscape(getFileName()) + "</a>");
		return retVal;
	}
		
	public String getFilePath() {
		return (getCurrentRowObject() != null && ((FileProperties) getCurrentRowObject()).getFilePath() != null ? ((FileProperties) getCurrentRowObject()).getFilePath() : "");
	}
	
	public String getServer() {
		return (getCurrentRowObject() != null && ((FileProperties) getCurrentRowObject()).getDescription() != null ? ((FileProperties) getCurrentRowObject()).getDescription(): "");
	}
	
	public String getFileSize() {
		// Converts the size with String.valueOf; with no row it returns an empty string.
		return(getCurrentRowObject() != null ? String.valueOf(((FileProperties) getCurrentRowObject()).getFileSize()): "");
	}

	/**
	 * The size as a Long, or zero when there is no row.
	 */
	public Long getFileSizeLong() {
		return(getCurrentRowObject() != null ? Long.valueOf(((FileProperties) getCurrentRowObject()).getFileSize()): 0L);
	}

	public String getFileTime() {
		return(getCurrentRowObject() != null && ((FileProperties) getCurrentRowObject()).getFileTime() != null ? String.valueOf(((FileProperties) getCurrentRowObject()).getFileTime()): "");
	}

	/**
	 * Milliseconds since the epoch of the file time, or 0 when the row or its time is missing.
	 */
	public long getFileTimeLong() {
		return(getCurrentRowObject() != null && ((FileProperties) getCurrentRowObject()).getFileTime() != null ? ((FileProperties) getCurrentRowObject()).getFileTime().getTime(): 0);
	}

	public String getIpAddress() {
		return(getCurrentRowObject() != null && ((FileProperties) getCurrentRowObject()).getIpAddress() != null ? ((FileProperties) getCurrentRowObject()).getIpAddress(): "");
	}
	
	public String getAction() {
		String retVal="";
		boolean isButtonsEnabled = true;
		  // Only a userperm of view, matched in any letter case, disables the buttons. A null,
		  // empty or other value keeps them enabled.
		  if (!StringUtils.isEmpty(userperm) && userperm.equalsIgnoreCase("view"))
		  {
			  isButtonsEnabled = false;
		  }
		String eparams = "FILE="+getFilePath()+"/"+getFileName()+"&"+"IPADDRESS"+"="+getIpAddress();
		List<String> editableFiles = Arrays.asList("bridgegate.xml", "urlrewrite.xml", "bg_as2_service.conf", "bg_ftp_service.conf", "bg_service.conf","bg_ssh_service.conf", "runbridgegate.bat", "log4j.xml","server.xml", "runftpserver", "runas2server", "runbridgegate" ,"runsshserver");
		if(getCurrentRowObject() != null){
			String fileName = ((FileProperties) getCurrentRowObject()).getFileName();
			// An enabled editable file gets a modal trigger for the server-config dialog plus a
			// download link. Other files, including rows with an empty name, get only the download
			// link.
			if (!StringUtils.isEmpty(fileName)  && isButtonsEnabled) {
				if(editableFiles.contains(fileName)){
					fileName = "'"+fileName+"'";
					retVal = "<a data-toggle='modal' class='fileContentClass configActions' data-target='#modal-serverconfig-link' class='configActions'\" >"+LocalizedText.getLocalizedString("EDIT", currentLocale)+" </a>&nbsp;&nbsp; ";
			        retVal = retVal.concat("<a href=\"/bridgegate/admin/servmgmt/clstr/configdownload?" + QueryCrypt.encrypt(request, eparams) + "\" class='configActions' >Download</a>");
				}
				else {
					retVal = retVal.concat("<a href=\"/bridgegate/admin/servmgmt/clstr/configdownload?" + QueryCrypt.encrypt(request, eparams) + "\" class='configActions' >Download</a>");
				}
			}  else {
				// When buttons are disabled, an editable file shows EDIT as a plain label beside
				// the download link instead of the modal trigger.
				if(editableFiles.contains(fileName)){
					fileName = "'"+fileName+"'";
					retVal = "<label>"+LocalizedText.getLocalizedString("EDIT", currentLocale)+" </label>&nbsp;&nbsp; ";
					retVal = retVal.concat("<a href=\"/bridgegate/admin/servmgmt/clstr/configdownload?" + QueryCrypt.encrypt(request, eparams) + "\" class='configActions' >Download</a>");
				} else {
					retVal = retVal.concat("<a href=\"/bridgegate/admin/servmgmt/clstr/configdownload?" + QueryCrypt.encrypt(request, eparams)+ "\" class='configActions' >Download</a>");
				}
			}
		}
		return retVal;
	}
	
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		super.init(context, decorated, tableModel);
		this.request = (HttpServletRequest)context.getRequest();
		
		if(request!=null){
			SessionManager sm = new SessionManager();
			if(sm!=null && request!=null) {
	            currentLocale = sm.getSessionLocale(request);
	        }
	        imagesRoot = request.getContextPath();
	        currentAccountId = (String)request.getAttribute("AID");
	        currentUserId = (String)request.getAttribute("ID");
	        // userperm is null when the attribute is absent, which getAction treats as empty
	        // through StringUtils.isEmpty.
	        userperm = (String)request.getAttribute("userperm");
		}
		
		 if(context!=null && context.findAttribute("MNU_ACTN_GROUP")!=null){
				actionsMap = Collections.synchronizedMap((Map)context.findAttribute("MNU_ACTN_GROUP"));
		 }
		}

}
