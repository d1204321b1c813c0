package com.norsalor.bridgegate.web4.server.mvc;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.multipart.MonitoredDiskFileItemFactory;
import com.norsalor.bridgegate.web4.multipart.UploadListener;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.util.FileUtil;
import com.norsalor.util.ZipUtil;
import com.norsalor.util.log.Log;
import java.io.File;
import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.tika.utils.ExceptionUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class ServerMgrController extends ExtMultiActionController {
    
    private SessionManager sessionMgr; 
    private String errorView;
    private String chartViewWfs;
    private String statsView;
    private String logView; 
    private String chartView;
    private String configView;
    private String dbpoolView;
    private String log4jView;
    private String logworkflowView;
    private String kerberosView;
    private String editPdcView;
    private String uploadZipView;
    private String fileContentsView;
    private String saveFileContentsView;
    private String editAccountKeyView;
    private String deleteAccountKeyView;
    private String newAccountKeyView;
    private String saveAccountKeyView;
    private String sysSchedsView;
    private String statsListView;
    private ListBoxInputUtil lbInputUtil;
    private IServerService serverService;
    private IGroupService groupService;
    private IScheduleService scheduleService;
    private Msger msger;
    private WorkFlowMgrController wfMgrController;
    private String statsUploadZipView;
    private String restoreView;
    private String restoreListView;
    private String tpView;
    private String tpListView;
    private String certMgrView;
    private String certMgrListView;
    private String userInteractionsView;
    private String userInteractionsListView;
    private String addCertView;
    private String createCertView;
    private String deleteView;
    private String downloadView;
    private String uploadView;
    private String restoreKeystoreView;
    private String filePath=    "";


    /**
     * @return the wfMgrController
     */
    public WorkFlowMgrController getWfMgrController() {
        return wfMgrController;
    }

    /**
     * @param wfMgrController the wfMgrController to set
     */
    public void setWfMgrController(WorkFlowMgrController wfMgrController) {
        this.wfMgrController = wfMgrController;
    }

    
    /**
     * @param msger the msger to set
     */
    public void setMsger(Msger msger) {
        this.msger = msger;
    }
    /**
     * @return the configView
     */
    public String getConfigView() {
        return configView;
    }

    /**
     * @param configView the configView to set
     */
    public void setConfigView(String configView) {
        this.configView = configView;
    }

    /**
     * @return the dbpoolView
     */
    public String getDbpoolView() {
        return dbpoolView;
    }

    /**
     * @param dbpoolView the dbpoolView to set
     */
    public void setDbpoolView(String dbpoolView) {
        this.dbpoolView = dbpoolView;
    }

    /**
     * @return the log4jView
     */
    public String getLog4jView() {
        return log4jView;
    }

    /**
     * @param log4jView the log4jView to set
     */
    public void setLog4jView(String log4jView) {
        this.log4jView = log4jView;
    }

    /**
     * @return the logworkflowView
     */
    public String getLogworkflowView() {
        return logworkflowView;
    }

    /**
     * @param logworkflowView the logworkflowView to set
     */
    public void setLogworkflowView(String logworkflowView) {
        this.logworkflowView = logworkflowView;
    }

    /**
     * @return the kerberosView
     */
    public String getKerberosView() {
        return kerberosView;
    }

    /**
     * @param kerberosView the kerberosView to set
     */
    public void setKerberosView(String kerberosView) {
        this.kerberosView = kerberosView;
    }

    public String getEditAccountKeyView() {
        return editAccountKeyView;
    }

    public void setEditAccountKeyView(String editAccountKeyView) {
        this.editAccountKeyView = editAccountKeyView;
    }

    public String getNewAccountKeyView() {
        return newAccountKeyView;
    }

    public void setNewAccountKeyView(String newAccountKeyView) {
        this.newAccountKeyView = newAccountKeyView;
    }

    public String getSaveAccountKeyView() {
        return saveAccountKeyView;
    }

    public void setSaveAccountKeyView(String saveAccountKeyView) {
        this.saveAccountKeyView = saveAccountKeyView;
    }

    public String getDeleteAccountKeyView() {
        return deleteAccountKeyView;
    }

    public void setDeleteAccountKeyView(String deleteAccountKeyView) {
        this.deleteAccountKeyView = deleteAccountKeyView;
    }

    /**
     * @return the editPdcView
     */
    public String getEditPdcView() {
        return editPdcView;
    }

    /**
     * @param editPdcView the editPdcView to set
     */
    public void setEditPdcView(String editPdcView) {
        this.editPdcView = editPdcView;
    }

    /**
     * @return the scheduleService
     */
    public IScheduleService getScheduleService() {
        return scheduleService;
    }

    /**
     * @param scheduleService the scheduleService to set
     */
    public void setScheduleService(IScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    /**
     * @param groupService the groupService to set
     */
    public void setGroupService(IGroupService groupService) {
        this.groupService = groupService;
    }

    /**
     * @return the serverService
     */
    public IServerService getServerService() {
        return serverService;
    }

    /**
     * @param serverService the serverService to set
     */
    public void setServerService(IServerService serverService) {
        this.serverService = serverService;
    }

    /**
     * @return the errorView
     */
    public String getErrorView() {
        return errorView;
    }

    /**
     * @param errorView
     *            the errorView to set
     */
    public void setErrorView(String errorView) {
        this.errorView = errorView;
    }

    /**
     * @return the statsView
     */
    public String getStatsView() {
        return statsView;
    }

    /**
     * @param statsView
     *            the statsView to set
     */
    public void setStatsView(String statsView) {
        this.statsView = statsView;
    }

    public String getLogView() {
        return logView;
    }

    public void setLogView(String logView) {
        this.logView = logView;
    }

    /**
     * @return the chartViewWfs
     */
    public String getChartViewWfs() {
        return chartViewWfs;
    }

    /**
     * @param chartViewWfs
     *            the chartViewWfs to set
     */
    public void setChartViewWfs(String chartViewWfs) {
        this.chartViewWfs = chartViewWfs;
    }

    /**
     * @return the chartView
     */
    public String getChartView() {
        return chartView;
    }

    /**
     * @param chartView
     *            the chartView to set
     */
    public void setChartView(String chartView) {
        this.chartView = chartView;
    }

    /**
     * @return the sysSchedsView
     */
    public String getSysSchedsView() {
        return sysSchedsView;
    }

    /**
     * @param sysSchedsView
     *            the sysSchedsView to set
     */
    public void setSysSchedsView(String sysSchedsView) {
        this.sysSchedsView = sysSchedsView;
    }

    /**
     * @return the lbInputUtil
     */
    public ListBoxInputUtil getLbInputUtil() {
        return lbInputUtil;
    }

    /**
     * @param lbInputUtil
     *            the lbInputUtil to set
     */
    public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
        this.lbInputUtil = lbInputUtil;
    }

    /**
     * @return the sessionMgr
     */
    public SessionManager getSessionMgr() {
        return sessionMgr;
    }

    /**
     * @param sessionMgr
     *            the sessionMgr to set
     */
    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public String getStatsListView() {
        return statsListView;
    }

    public void setStatsListView(String statsListView) {
        this.statsListView = statsListView;
    }
    // Maps trading partner commands to the tab they belong to
    private static final Map<String, String> tabNamesMap = Collections.unmodifiableMap(new HashMap<String, String>() {
        {
            put("CREATENEWTP", "TP");
            put("RENAMETP", "TP");
            put("COPYTP", "TP");
            put("DELETETP", "TP");
            put("CREATENEWTPKEY", "TPKeys");
            put("RENAMETPKEY", "TPKeys");
            put("SUBMITKEYCHANGES", "TPKeys");
            put("DELETETPKEY", "TPKeys");
            put("SUBMITKEYVALUECHANGES", "TPValues");
        }
    });

	public static final String LIC_CONF_FILE = "BGLic.xml";
	public static final String LIC_KEYSTORE_FILE = "lic.keystore";
	/**
	 * These paths begin with a forward slash whatever the platform, and only the later segments
	 * use File.separator.
	 */
	public static final String BRIDGEGATE_CONF_PATH = "/bridgegate"
			+ File.separator + "conf" + File.separator;
	public static final String BRIDGEGATE_BIN_PATH = "/bridgegate"
			+ File.separator + "bin" + File.separator;
	public static final String BRIDGEGATE_BACKUP_PATH = "conf"
			+ File.separator + "licbkup" + File.separator;

	// Parses "yyyy-MM-dd" with an optional time part; missing time fields default to zero
	private static DateTimeFormatter dateTimeFormat = new DateTimeFormatterBuilder()
			.appendPattern("yyyy-MM-dd [[HH][:mm][:ss][.SSS]]").parseDefaulting(ChronoField.HOUR_OF_DAY, 0L)
			.parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0L).parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0L)
			.parseDefaulting(ChronoField.NANO_OF_SECOND, 0L).toFormatter();
	// Parses ISO-like dates with an optional 'T' time part; missing time fields default to zero
	private static DateTimeFormatter dateTimeFormatT = new DateTimeFormatterBuilder().parseCaseInsensitive()
			.appendValue(ChronoField.YEAR).appendLiteral('-').appendValue(ChronoField.MONTH_OF_YEAR).appendLiteral('-')
			.appendValue(ChronoField.DAY_OF_MONTH).optionalStart().appendLiteral('T')
			.appendValue(ChronoField.HOUR_OF_DAY).appendLiteral(':').appendValue(ChronoField.MINUTE_OF_HOUR)
			.optionalStart().appendLiteral(':').appendValue(ChronoField.SECOND_OF_MINUTE).optionalStart()
			.appendFraction(ChronoField.NANO_OF_SECOND, 0, 9, true).optionalEnd()
			.parseDefaulting(ChronoField.HOUR_OF_DAY, 0L).parseDefaulting(ChronoField.MINUTE_OF_HOUR, 0L)
			.parseDefaulting(ChronoField.SECOND_OF_MINUTE, 0L).parseDefaulting(ChronoField.NANO_OF_SECOND, 0L)
			.toFormatter();

	/**
	 * This method handles the upload of the licence zip file from the server
	 * administration screen
	 *
	 * @param request
	 *            the request object contains information sent by the client
	 * @param response
	 *            the response object contains information back to the client.
	 *
	 * @throws CommandExecutionException
	 * @throws IOException
	 * @return a ModelAndView redirecting back to the cluster screen.
	 */
public ModelAndView uploadZipView(HttpServletRequest request,
			HttpServletResponse response) throws CommandExecutionException,
			IOException {
		// All upload problems are collected in msger rather than thrown. The method still
		// redirects to the cluster screen on failure.
		Map model = new HashMap();
		String xmlFileToSearchFor = LIC_CONF_FILE;
		String licenseFileToSearchFor = LIC_KEYSTORE_FILE;
		String latestSp = "";
		String fileUploadTmpDir = "";
		String ipAddress = "";

		// Any failure here is swallowed and leaves fileUploadTmpDir as "". In that case the later
		// paths resolve against the working directory and the root.
		try {
			fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("srvrmgt/tmp",
					4);
		} catch (Throwable e) {
		}

		File tmpDir = new File(fileUploadTmpDir);

		String uploadFileName = "";
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}

		try {

			UploadListener listener = new UploadListener(request, 0L);

			if (ServletFileUpload.isMultipartContent(request)) {
				DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);
				factory.setRepository(tmpDir);
				// Create a new file upload handler
				ServletFileUpload upload = new ServletFileUpload(factory);

				try {
					List items = upload.parseRequest(request);
					Iterator iter = items.iterator();

					while (iter.hasNext()) {
						FileItem item = (FileItem) iter.next();

						if (!item.isFormField()) {
							// Only the base name is kept, so that the file is written directly
							// under the temp directory. When several file parts are posted, the
							// last one wins, both for uploadFileName and for latestSp.
							uploadFileName = FileUtil.getFileNameFromPath(item.getName());

							String extension = FilenameUtils.getExtension(uploadFileName);

							// A non-zip extension only records an error; the file is still written
							// and processed afterwards.
							if (!extension.equalsIgnoreCase("zip"))
								msger.ERR(LocalizedText.getLocalizedString(
										"LIC_ZIP_REQ", LocaleContextHolder.getLocale()),null);
							latestSp = uploadFileName;
							File uploadedFile = new File(fileUploadTmpDir + "/" + uploadFileName);
							uploadedFile.deleteOnExit();
							item.write(uploadedFile);
						} else {
							String key = item.getFieldName();
							String value = item.getString();
							if (key.equalsIgnoreCase("HOST_IP")) {
								// Here the value will be ip:port.
								// Need to split by ":" and pick the first
								// value.
								ipAddress = value.split(":")[0];
							}
						}
					}

				} catch (FileUploadException fe) {
					Log.error(getClass(), fe);
					msger.ERR(LocalizedText.getLocalizedString(
							"EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale()),null);
				} catch (Exception e) {
					Log.error(getClass(), e);
					msger.ERR(LocalizedText.getLocalizedString(
							"EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale()),null);
				}

				try {

					// If no file part was sent, uploadFileName is "" and this points at the temp
					// directory itself. That directory exists, so the "file not found" branch is
					// not taken in that case.
					File upFile = new File(fileUploadTmpDir + "/" + uploadFileName);
					boolean fileExists = upFile.exists();

					if (!fileExists) {
						msger.ERR(LocalizedText.getLocalizedString(
								"MSG_SP_REQD_FILE_NOT_FOUND_PLZ_VERIFY_YOU_HAVE_CORR_SP",
								LocaleContextHolder.getLocale()), null);
					} else {

						if (!upFile.canRead()) {
							throw new IOException(
									LocalizedText
											.encodeKey("ERR_READ_FILE_")
											+ upFile.getName());
						}
						try {
							ZipUtil zipUt = new ZipUtil();
							boolean isXmlFileExists=false,isLicenseFileExists=false;
							// Both the licence XML and the keystore must be present in the
							// archive, otherwise the licence is reported as not valid. These
							// lookups run on the zip itself, before it is unpacked.
							isXmlFileExists = zipUt.doesFileExistInZip(fileUploadTmpDir
									+"/"+latestSp,
									xmlFileToSearchFor);
							isLicenseFileExists=zipUt
									.doesFileExistInZip(fileUploadTmpDir+"/"+latestSp
											, licenseFileToSearchFor
									);
							// The entries must be checked before deflateZipFile runs, because
							// deflating writes the entries straight into fileUploadTmpDir. If the
							// check throws, the IOException handler below reports an invalid
							// licence and nothing is unpacked.
							checkZipEntries(new File(fileUploadTmpDir + "/" + latestSp),
									new File(fileUploadTmpDir));
							zipUt.deflateZipFile(
									fileUploadTmpDir + "/" + latestSp,
									fileUploadTmpDir);

							if (isXmlFileExists && isLicenseFileExists) {
								// checkLicense reads the files that were just unpacked into
								// fileUploadTmpDir, so it has to come after deflateZipFile. The
								// message is fetched right after the check so that it describes
								// this result.
								boolean isValidLicense=Ldtr.checkLicense(fileUploadTmpDir);
								String validatedLicenseMessage = Ldtr.getLicenseMessage();
								Ldtr.check();
								if (!isValidLicense){
									if (StringUtils.isNotBlank(validatedLicenseMessage)) {
										String errorMsg = validatedLicenseMessage;
										// The error text is matched on fixed English substrings,
										// so if the wording in Ldtr changes, these branches stop
										// firing. A message that matches neither substring adds no
										// error at all.
										if (errorMsg.contains("not valid for this IP/MAC address")) {
											msger.ERR(LocalizedText
													.getLocalizedString(
															"CHECK_IP_AND_MAC",
															LocaleContextHolder.getLocale()),null);
										}
										if (errorMsg.contains("license has expired")) {
											msger.ERR(LocalizedText
													.getLocalizedString(
															"CHECK_LIC_EXP_DATE",
															LocaleContextHolder.getLocale()),null);
										}
									}else{
										msger.ERR(LocalizedText
												.getLocalizedString(
														"LIC_NT_VALID",
														LocaleContextHolder.getLocale()),null);
									}
								} else{
									// The current licence files are copied into conf/licbkup
									// before being overwritten, so the backup directory has to
									// exist first. The order is create dir, back up both files,
									// then write the new ones.
									SystemManager.getFileEJB().createDirOnServer(ipAddress,
											"conf" + File.separator + "licbkup",
											4);
									SystemManager.getFileEJB().copyFilesOnServer(ipAddress,
											"conf" + File.separator+"BGLic.xml",
											BRIDGEGATE_BACKUP_PATH+ "BGLic.xml",
											4);
									SystemManager.getFileEJB().copyFilesOnServer(ipAddress,
											"conf" + File.separator+"lic.keystore",
											BRIDGEGATE_BACKUP_PATH+ "lic.keystore",
											4);
									// The new files are read from the local temp directory and
									// then pushed to the server given by ipAddress. If no HOST_IP
									// field was posted, ipAddress stays an empty string.
									byte[] licData=FileUtils.readFileToByteArray(new File(
											fileUploadTmpDir+File.separator+"BGLic.xml"));
									byte[] keyData=FileUtils.readFileToByteArray(new File(
											fileUploadTmpDir+File.separator+"lic.keystore"));
									SystemManager.getFileEJB().writeFileToServer(
											ipAddress, licData,
											FileUtil.makePathConsistant("conf"
										+ File.separator + "BGLic.xml"),
										4);
									SystemManager.getFileEJB().writeFileToServer(
											ipAddress, keyData,
											FileUtil.makePathConsistant("conf"
										+ File.separator + "lic.keystore"),
										4);
								}
							}else{
								msger.ERR(LocalizedText.getLocalizedString(
										"LIC_NT_VALID",
										LocaleContextHolder.getLocale()),null);
							}
						} catch (IOException e) {
							Log.error(getClass(), e);
							msger.ERR(LocalizedText.getLocalizedString(
									"ERR_UPLOAD_NEW_LICENSE_INVALID",
									LocaleContextHolder.getLocale()), null);
						}

					}
				} catch (Exception e) {
					// Any failure in processing is classified by searching the full stack trace
					// text. A "permission denied" anywhere in the trace selects the permission
					// message, and everything else is reported as a missing file.
					Log.error(getClass(), e);
					String stackTrace = ExceptionUtils.getStackTrace(e);
					if (stackTrace.toLowerCase().contains("permission denied")) {
						msger.ERR(LocalizedText.getLocalizedString(
								"EXCEPTION_FILE_UPLOAD_PERMISSION", LocaleContextHolder
										.getLocale()),null);
					} else {
						msger.ERR(LocalizedText.getLocalizedString(
								"EXCEPTION_FILE_UPLOAD_MISSING", LocaleContextHolder
										.getLocale()),null);
					}

				}

			}

			// Licences are reloaded on every call, whether or not the upload succeeded.
			SystemManager.getSystem().refreshLicenses();// Reloading of BridgeGate
									// licences.

			if (msger.problems != null && !msger.problems.isEmpty()) {
				File file = new File(fileUploadTmpDir + "/" + uploadFileName);
				if (!file.delete())
					msger.ERR(LocalizedText.getLocalizedString(
							"_FRG_THE_FILE_UPLOAD_NOT_DELETED_", LocaleContextHolder
									.getLocale()), null);
			}

			// The listener is told the upload is done, and the session attribute holding upload
			// progress is removed, so that a later upload starts fresh.
			listener.process();

			model.put("latestSp", latestSp);
			model.put("fileUploadTmpDir", "fileUploadTmpDir");
			model.put("FILE", latestSp);
			model.put("MODE", "INSTALL_UPLOAD");

			listener.finish();
			request.getSession().removeAttribute("uploadInfo");

			// A request attribute takes precedence over a request parameter of the same name.
			String serverIP = (String) request.getAttribute("SERVER_IP");
			if (serverIP == null)
				serverIP = request.getParameter("SERVER_IP");
			// This replaces the model entries put above; only the configuration and the server
			// stats survive. The result is discarded anyway, because the method returns a
			// redirect.
			model = serverService.refreshConfiguration(LocaleContextHolder
					.getLocale(), serverIP);
			model.putAll(serverService.getServerStats(
					LocaleContextHolder.getLocale()));

		} finally {
			// The entire srvrmgt directory, which is the parent of the temp dir, is removed after
			// every upload. If deleting it fails, it is marked for deletion at JVM exit instead.
			try {
				File srvrmgtDir = new File(SystemManager.getFileEJB().prefixFile("srvrmgt",
						4));
				try {
					FileUtils.deleteDirectory(srvrmgtDir);
				} catch (Exception e) {
					Log.error(getClass(), e);
				} finally {
					if (srvrmgtDir.exists()) {
						srvrmgtDir.deleteOnExit();
					}
				}
			} catch (Exception e) {
				Log.error(getClass(), e);
			}
			// This runs even when the upload threw, so the system warnings always reflect the
			// licence state after the attempt.
			refreshSystemWarnings(request);
		}
		// This is a redirect rather than a view, so the model built above is not passed on. The
		// "false" argument means the path is not made relative to the context path.
		ModelAndView mAndV = new ModelAndView(new RedirectView(
				"/bridgegate/admin/servmgmt/clstr", false));
		return mAndV;
	}

	/**
	 * Rejects any archive that would write outside baseDir once unpacked. Each entry name is
	 * resolved against the canonical base and canonicalised, so "../x" or an absolute name ends up
	 * outside the prefix and throws IOException before anything is written.
	 */
	private static void checkZipEntries(File zip, File baseDir) throws IOException {
		File base = baseDir.getCanonicalFile();
		String basePath = base.getPath();
		// The separator is added so that a sibling such as "/tmp2" does not pass as being inside
		// "/tmp". A path equal to the base itself is allowed separately below.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String entryPath = new File(base, entry.getName()).getCanonicalPath();
				if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
			}
		}
	}

}
