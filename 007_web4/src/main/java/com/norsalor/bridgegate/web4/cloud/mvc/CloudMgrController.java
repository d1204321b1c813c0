package com.norsalor.bridgegate.web4.cloud.mvc;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.CloudFilePersister;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.CloudFolder;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.mvc.GroupMgrController;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

/**
 * The cloud drive's file listing, history, shared links and their actions, for the admin pages
 * (/bridgegate/ops/clouddrive/cloud/*) and the cloud drive itself (/cloud/*).
 */
public class CloudMgrController extends ExtMultiActionController {
	private SessionManager sessionMgr;
	private ICloudService cloudService;
	private Msger msger;
	private String fileListView;
	private GroupMgrController groupMgrController;

	public ModelAndView fileList(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
		User user = (User) sessionMgr.getUser(request);
		if (user == null) return new ModelAndView("redirect:/auth_cloud/login");
		String dir = (String) request.getAttribute("dir");
		request.getSession(true).setAttribute("CLOUD_CURRENT_DIR", dir);
		Map<String, Object> model = listModel(request, dir);
		model.put("fileList", cloudService.getFileList(user.getDefaultAccount(), CloudFilePersister.getUserRoot(user), dir,
				user.getAccounts() == null ? null : new ArrayList<Object>(user.getAccounts()), (String) request.getAttribute("zoom_query")));
		// on the admin page, the user the uploads go to (CloudFileController takes the FTP cloud user): the one chosen (UID), else the admin
		if (request.getAttribute("ISCLOUD") == null)
			model.put("FTP_CLOUD_USERS", groupMgrController.setActiveFTPCloudUser(request, response, (String) request.getAttribute("UID")));
		return new ModelAndView(fileListView, model);
	}

	public ModelAndView history(HttpServletRequest request, HttpServletResponse response) {
		User user = (User) sessionMgr.getUser(request);
		if (user == null) return new ModelAndView("redirect:/auth_cloud/login");
		String dir = (String) request.getAttribute("dir");
		Map<String, Object> model = listModel(request, dir);
		model.put("historyList", cloudService.getActivityHistory(user.getDefaultAccount(), null, dir, null));
		return new ModelAndView(fileListView, model);
	}

	public ModelAndView sharedLinks(HttpServletRequest request, HttpServletResponse response) {
		User user = (User) sessionMgr.getUser(request);
		if (user == null) return new ModelAndView("redirect:/auth_cloud/login");
		String dir = (String) request.getAttribute("dir");
		Map<String, Object> model = listModel(request, dir);
		model.put("shareLinks", cloudService.getShareLinks(user.getDefaultAccount(), null, dir));
		return new ModelAndView(fileListView, model);
	}

	public ModelAndView createFolder(HttpServletRequest request, HttpServletResponse response) {
		User user = (User) sessionMgr.getUser(request);
		if (user == null) return new ModelAndView("redirect:/auth_cloud/login");
		CloudFolder folder = new CloudFolder();
		folder.setName(request.getParameter("name"));
		folder.setPath((String) request.getAttribute("dir"));
		try {
			msger.INFO("Folder created: " + cloudService.createFolder(folder, user).getFileName(), null);
		} catch (Exception e) {
			msger.ERR("Could not create the folder: " + e.getMessage(), null);
		}
		return listing(request, folder.getPath());
	}

	/** Deletes the file or folder named by DELETE_INFO ("rowId~full directory~file name") inside the user's root. */
	public ModelAndView delete(HttpServletRequest request, HttpServletResponse response) {
		User user = (User) sessionMgr.getUser(request);
		if (user == null) return new ModelAndView("redirect:/auth_cloud/login");
		String dir = (String) request.getAttribute("dir");
		String[] info = String.valueOf(request.getAttribute("DELETE_INFO")).split("~");
		File file = info.length < 3 ? null : new File(info[1], info[2]);
		if (file == null || !file.toPath().normalize().startsWith(cloudService.getUserRootDir(user))) {
			msger.ERR("An invalid file was specified", null);
		} else {
			DeleteInfo deleteInfo = new DeleteInfo(file, dir, file.getName(),
					CloudFilePersister.getAccountNameFromPath(file.getPath()), user.getUserName(), request.getRemoteAddr());
			if (file.isDirectory()) {
				cloudService.deleteDirectory(new DeleteRequest(file, deleteInfo));
			} else if (!cloudService.deleteFile(deleteInfo, file)) {
				msger.ERR("Could not delete " + file.getName(), null);
			}
		}
		return listing(request, dir);
	}

	public ModelAndView deleteShareLink(HttpServletRequest request, HttpServletResponse response) {
		User user = (User) sessionMgr.getUser(request);
		if (user == null) return new ModelAndView("redirect:/auth_cloud/login");
		if (!cloudService.deleteShareLink((String) request.getAttribute("CLOUD_LINK_ID"), user.getUserName(), request.getRemoteAddr())) {
			msger.ERR("Could not delete the link", null);
		}
		return new ModelAndView(request.getAttribute("ISCLOUD") != null ? "redirect:/cloud/sharedlinks"
				: "redirect:/bridgegate/ops/clouddrive/cloud/sharedlinks");
	}

	public ModelAndView cleanupTask(HttpServletRequest request, HttpServletResponse response) {
		cloudService.cleanupTask();
		msger.INFO("Expired links and files were cleaned up.", null);
		return listing(request, null);
	}

	private Map<String, Object> listModel(HttpServletRequest request, String dir) {
		Map<String, Object> model = new HashMap<String, Object>();
		model.put("dir", dir);
		return cloudService.setBranding(request, model);
	}

	// Back to the listing of dir, on the cloud drive or the admin page the request came from
	private ModelAndView listing(HttpServletRequest request, String dir) {
		return new ModelAndView(request.getAttribute("ISCLOUD") != null ? "redirect:/cloud/fileListing"
				: "redirect:/bridgegate/ops/clouddrive/cloud", "dir", dir);
	}

	public void afterPropertiesSet() throws Exception {
	}

	public SessionManager getSessionMgr() {
		return sessionMgr;
	}

	public void setSessionMgr(SessionManager sessionMgr) {
		this.sessionMgr = sessionMgr;
	}

	public ICloudService getCloudService() {
		return cloudService;
	}

	public void setCloudService(ICloudService cloudService) {
		this.cloudService = cloudService;
	}

	public Msger getMsger() {
		return msger;
	}

	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public String getFileListView() {
		return fileListView;
	}

	public void setFileListView(String fileListView) {
		this.fileListView = fileListView;
	}

	public void setGroupMgrController(GroupMgrController groupMgrController) {
		this.groupMgrController = groupMgrController;
	}
}
