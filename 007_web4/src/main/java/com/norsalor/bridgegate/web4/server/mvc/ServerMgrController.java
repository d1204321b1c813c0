/*
 * Serves the server administration screens. Each public handler reads its inputs from request
 * attributes or parameters, calls SystemManager's file and system beans or a persister for the
 * chosen server, fills a model map, and returns one of three things: a view name, a redirect, or
 * null after writing JSON or bytes straight to the response. View names and collaborators such as
 * sessionMgr, serverService, groupService, msger, lbInputUtil and wfMgrController are injected
 * through setters. User-facing errors and notices are collected through msger, and audited actions
 * are stored as UserEvent records through UserEventPersister or groupService.logUserEvent. The
 * filePath field is written by traverseFiles and read by getUnicodeEncoding, so those two calls
 * share instance state.
 */
package com.norsalor.bridgegate.web4.server.mvc;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.guhesan.querycrypt.QueryCrypt;
import com.guhesan.querycrypt.beans.RequestParameterObject;
import com.hazelcast.core.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.KeyStoreProperties;
import com.norsalor.bridgegate.RestoreProperties;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.Scheduler;
import com.norsalor.bridgegate.security.Ldtr;
import com.norsalor.bridgegate.util.CreateJKSData;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.multipart.MonitoredDiskFileItemFactory;
import com.norsalor.bridgegate.web4.multipart.UploadListener;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.GroupServiceImpl;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.server.LinkChartValues;
import com.norsalor.bridgegate.web4.server.svc.IServerService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.workflow.mvc.WorkFlowMgrController;
import com.norsalor.bridgegate.web4.workflow.proc.ActvTxnParams;
import com.norsalor.bridgegate.web4.workflow.txn.svc.ITxnService;
import com.norsalor.bridgegate.web4.workflow.txn.svc.TxnServiceImpl;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.oam.BackUpStatus;
import com.norsalor.oam.DatabaseBackupTransactionArchiver;
import com.norsalor.oam.TransBackupHistory;
import com.norsalor.util.FileUtil;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.ZipUtil;
import com.norsalor.util.log.Log;
import com.sun.syndication.io.XmlReader;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.KeyStoreException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.apache.tika.utils.ExceptionUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

/**
 * Multi-action controller for the server management pages. Every view name is injected through its
 * setter, and each handler returns one of them with a model map.
 *
 * Server manager controller: handles the file contents, configuration,
 * logging, workflow logging, database pool and JKS download requests for a server.
 *
 * Builds the server memory and transaction chart data and writes it as JSON straight to the
 * response. The mapped handler returns no view.
 */
public class ServerMgrController extends ExtMultiActionController {
	/**
	 * Session manager
	 */
	private SessionManager sessionMgr;
    /**
     * Logical view names follow, each injected through its setter. Handlers pass them unchanged to
     * ModelAndView, so a rename in the view configuration only needs the injected value to change.
     */
    private String errorView;
    private String chartViewWfs;
    private String statsView;
    private String logView;
    private String chartView;
	/** 
	 * The configuration view
	 */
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
    /**
     * Builds the list-box data for account, user and event-type choices. newAccountKey uses it for
     * the accounts dropdown, and userInteractionsView uses it for the event type and user filters.
     */
    private ListBoxInputUtil lbInputUtil;
	/** 
	 * Server Manager service
	 */
	private IServerService serverService;
    /**
     * Injected group service used for trading partner work, active account lookups and user-event
     * logging. logAccountKeyUserEvent and userInteractionsView create their own GroupServiceImpl
     * instead of using this field.
     */
    private IGroupService groupService;
    /**
     * Used only by updateSchedulerStatus, which starts or stops the scheduler depending on its
     * boolean argument.
     */
    private IScheduleService scheduleService;
    /**
     * Collects ERR, WARN and INFO messages for the next page. uploadZipView also reads its
     * problems list to decide whether the uploaded licence file must be deleted.
     */
    private Msger msger;
    /**
     * Supplies the workflow-group dropdown map that getLogWorkflowProperties puts into the model
     * as WORKFLOW_GROUPS.
     */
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
    /**
     * Result slot for traverseFiles. getUnicodeEncoding resets it to empty, and traverseFiles then
     * stores the absolute path of the last matching file it finds. Because it is an instance
     * field, every request handled by this controller instance shares it.
     */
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
            // Keys are upper-cased action modes, because tpSubmit looks them up with
            // actionMode.toUpperCase(). For example, 'createnewtp' selects the TP tab and
            // 'submitKeyValueChanges' selects TPValues. A mode that is not listed yields null, and
            // tpSubmit then puts null as selectedtab.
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
	/**
	 * These are the two entries a licence zip must contain. uploadZipView searches the archive for
	 * both before it calls Ldtr to validate the extracted licence.
	 */
	public static final String LIC_CONF_FILE = "BGLic.xml";
	public static final String LIC_KEYSTORE_FILE = "lic.keystore";
	/**
	 * BRIDGEGATE_BACKUP_PATH is relative to the target server's root. The current BGLic.xml and
	 * lic.keystore are copied into it before the new licence files overwrite them in conf.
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
		Map model = new HashMap();
		String xmlFileToSearchFor = LIC_CONF_FILE;
		String licenseFileToSearchFor = LIC_KEYSTORE_FILE;
		String latestSp = "";
		String fileUploadTmpDir = "";
		String ipAddress = "";

		// prefixFile resolves 'srvrmgt/tmp' under the server root. Any Throwable is ignored here
		// and leaves fileUploadTmpDir as an empty string, which every later path in this method is
		// built from.
		try {
			fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("srvrmgt/tmp",
					4);
		} catch (Throwable e) {
		}

		File tmpDir = new File(fileUploadTmpDir);

		String uploadFileName = "";
		// The directory is created on demand because the disk item factory below stores large
		// upload parts in it, and the extracted licence files are later read from it.
		if (!tmpDir.exists()) {
			tmpDir.mkdirs();
		}

		try {

			// The listener follows the progress of this upload. Its process() and finish() calls
			// after parsing close out that tracking, and the session's uploadInfo attribute is
			// removed afterwards.
			UploadListener listener = new UploadListener(request, 0L);

			// A non-multipart request skips parsing and validation entirely. It still reaches the
			// licence reload, the configuration refresh and the redirect below.
			if (ServletFileUpload.isMultipartContent(request)) {
				DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);
				factory.setRepository(tmpDir);
				// Create a new file upload handler
				ServletFileUpload upload = new ServletFileUpload(factory);

				try {
					// Each part is either a plain form field or a file. If several file parts are
					// sent, only the last one's name stays in uploadFileName and latestSp,
					// although every part is written to the temp directory.
					List items = upload.parseRequest(request);
					Iterator iter = items.iterator();

					while (iter.hasNext()) {
						FileItem item = (FileItem) iter.next();

						if (!item.isFormField()) {
							// The client-supplied name is reduced by FileUtil.getFileNameFromPath
							// before it is joined to the temp directory, and that reduced name is
							// what the zip checks below refer to.
							uploadFileName = FileUtil.getFileNameFromPath(item.getName());

							String extension = FilenameUtils.getExtension(uploadFileName);

							// A non-zip extension adds an error through msger but does not stop
							// the write. The problems check after processing is what deletes the
							// file from the temp directory.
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
							// HOST_IP arrives as host:port, and only the host part is kept:
							// 'hostA:8080' gives 'hostA'. That host names the server whose conf
							// directory receives the new licence files.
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
							// Both required entries are looked up in the archive before anything
							// is extracted. Only when both are present is Ldtr asked to validate;
							// otherwise LIC_NT_VALID is reported.
							isXmlFileExists = zipUt.doesFileExistInZip(fileUploadTmpDir
									+"/"+latestSp,
									xmlFileToSearchFor);
							isLicenseFileExists=zipUt
									.doesFileExistInZip(fileUploadTmpDir+"/"+latestSp
											, licenseFileToSearchFor
									);
							// checkZipEntries runs before extraction and throws an IOException if
							// any entry would resolve outside the temp directory. The IOException
							// handler below reports that as ERR_UPLOAD_NEW_LICENSE_INVALID, and
							// nothing is extracted.
							checkZipEntries(new File(fileUploadTmpDir + "/" + latestSp),
									new File(fileUploadTmpDir));
							// Extraction goes into the same temp directory, so BGLic.xml and
							// lic.keystore are expected at its top level when they are read back
							// below for writing to the server.
							zipUt.deflateZipFile(
									fileUploadTmpDir + "/" + latestSp,
									fileUploadTmpDir);

							// Validation works on the extracted directory. A valid licence
							// replaces the server's files, and an invalid one only produces
							// messages, leaving the server's current licence in place.
							if (isXmlFileExists && isLicenseFileExists) {
								// The message is read right after checkLicense and before
								// Ldtr.check() runs. The failure branch picks a localized error by
								// searching that message for known phrases.
								boolean isValidLicense=Ldtr.checkLicense(fileUploadTmpDir);
								String validatedLicenseMessage = Ldtr.getLicenseMessage();
								Ldtr.check();
								if (!isValidLicense){
									if (StringUtils.isNotBlank(validatedLicenseMessage)) {
										String errorMsg = validatedLicenseMessage;
										// The two phrase tests are independent, so a message that
										// contains both phrases produces both errors. A non-blank
										// message that contains neither phrase produces no error
										// from this block.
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
									// Order matters here. The backup directory is created and the
									// current licence files are copied into conf/licbkup on the
									// target server before the new files are written over them.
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
									// The extracted files are read on this node and pushed as
									// bytes, so the server named by HOST_IP receives them through
									// writeFileToServer even when it is a different cluster
									// member.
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
							// An IOException from reading, from the zip checks or from the remote
							// writes ends up here, and the user sees the invalid-licence message
							// rather than the underlying exception text.
							Log.error(getClass(), e);
							msger.ERR(LocalizedText.getLocalizedString(
									"ERR_UPLOAD_NEW_LICENSE_INVALID",
									LocaleContextHolder.getLocale()), null);
						}

					}
				} catch (Exception e) {
					Log.error(getClass(), e);
					String stackTrace = ExceptionUtils.getStackTrace(e);
					// Other failures are classified by searching the full stack trace text. Any
					// occurrence of 'permission denied', in any case, gives the permission
					// message; everything else gives the missing-file message.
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

			// This runs on every path out of the upload branch, including failed uploads and
			// non-multipart requests, so the licences are always reloaded before the page is
			// refreshed.
			SystemManager.getSystem().refreshLicenses();// Reloading of BridgeGate
									// licences.

			if (msger.problems != null && !msger.problems.isEmpty()) {
				// Any recorded problem causes the uploaded zip to be deleted from the temp
				// directory. If the delete fails, one more error is added and the file is left for
				// the finally block to remove.
				File file = new File(fileUploadTmpDir + "/" + uploadFileName);
				if (!file.delete())
					msger.ERR(LocalizedText.getLocalizedString(
							"_FRG_THE_FILE_UPLOAD_NOT_DELETED_", LocaleContextHolder
									.getLocale()), null);
			}

			// process() is called once all parts have been handled, and finish() is called after
			// the model keys are set.
			listener.process();

			model.put("latestSp", latestSp);
			model.put("fileUploadTmpDir", "fileUploadTmpDir");
			model.put("FILE", latestSp);
			model.put("MODE", "INSTALL_UPLOAD");

			listener.finish();
			request.getSession().removeAttribute("uploadInfo");

			// SERVER_IP is taken from the request attribute first and then from the parameter.
			// This is the same lookup most handlers here use before calling refreshConfiguration
			// for that server.
			String serverIP = (String) request.getAttribute("SERVER_IP");
			if (serverIP == null)
				serverIP = request.getParameter("SERVER_IP");
			model = serverService.refreshConfiguration(LocaleContextHolder
					.getLocale(), serverIP);
			model.putAll(serverService.getServerStats(
					LocaleContextHolder.getLocale()));

		} finally {
			// The finally block removes the whole srvrmgt directory, not only its tmp folder, so
			// nothing from this upload survives the request. If deleteDirectory fails,
			// deleteOnExit is registered for whatever remains.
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
			// System warnings are refreshed even when the upload threw, so a licence-expiry
			// warning reflects the reload that just happened.
			refreshSystemWarnings(request);
		}
		// The method always redirects to the cluster screen. The model map is not attached to this
		// ModelAndView, so the outcome reaches the user only through msger messages.
		ModelAndView mAndV = new ModelAndView(new RedirectView(
				"/bridgegate/admin/servmgmt/clstr", false));
		return mAndV;
	}
	/**
	 * Rejects the archive if any entry's canonical path would fall outside baseDir. Canonical
	 * paths resolve '..' and symbolic links. With base /t/up, 'a/../../x' resolves to /t/x and is
	 * rejected, while 'conf/BGLic.xml' resolves to /t/up/conf/BGLic.xml and passes.
	 */
	private static void checkZipEntries(File zip, File baseDir) throws IOException {
		File base = baseDir.getCanonicalFile();
		String basePath = base.getPath();
		// The trailing separator prevents a plain prefix match from accepting a sibling directory.
		// /t/up2/x starts with '/t/up' but not with '/t/up/', so it is rejected.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		// try-with-resources closes the ZipFile both when every entry passes and when an entry is
		// rejected by the thrown IOException.
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String entryPath = new File(base, entry.getName()).getCanonicalPath();
				// An entry that resolves to baseDir itself, such as './', is accepted. Every other
				// entry must lie strictly beneath the base directory.
				if (!entryPath.equals(basePath) && !entryPath.startsWith(prefix)) {
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
			}
		}
	}
	@SuppressWarnings("unchecked")
	public ModelAndView statsView(
						  final HttpServletRequest request,
						  final HttpServletResponse response) 
	  throws CommandExecutionException, InterruptedException
	{
		// Builds only the permission flags, the cluster warning and the system warnings. Unlike
		// statsListView, it adds no server statistics to the model.
		Map model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		final User user = (User)this.sessionMgr.getUser(request);

		String accountName = "";
		Account account = new Account();
		// A session bound to exactly one account acts for that account. Zero accounts, several
		// accounts or a null list fall back to the name ALL with an empty Account, which the event
		// logging then records.
		final ArrayList<Account> _accounts =  (ArrayList<Account>)sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {
			accountName = _accounts.get(0).getAccountName();
			account = _accounts.get(0);
			
			
		}
		else {
			accountName = "ALL"; // Not bound to a single account.
			account = new Account();
		}
		
		// Handle restart or stop requests.
		String serverURL = (String)request.getAttribute("SERVER_URL");
		// MODE and SERVER_URL come from request attributes only. SERVER_URL is either ALLSERVERS
		// or a URL-encoded host:port; initiateStartServer and initiateStopServer resolve both
		// forms to cluster members.
		if (mode != null && mode.equals("RESTARTSERVER")) {
			initiateStartServer(user,accountName, account, serverURL, true);	  
		}
		if (mode != null && mode.equals("STOPSERVER")) {
			initiateStopServer(user,accountName, account, serverURL);	  
		  
		}


		
		

		// Cluster bind error warning.
		if (BridgeGateController.getClusterBindErrorWarning() != null && BridgeGateController.getClusterBindErrorWarning().length() > 0) {
			
			// The warning is wrapped by TextUtil.formatStrForTD at width 550, and any <br> tags in
			// the result are replaced with spaces so the warning reads as one line.
			model.put("CLUSTER_BIND_WARNING", TextUtil.formatStrForTD(BridgeGateController.getClusterBindErrorWarning(), 550).replaceAll("<br>"," "));					
		}
		
		this.refreshSystemWarnings(request);
		
	    // ADMIN_RIGHTS alone turns every flag on. SHOW_ACTION and SHOW_VIEW are only put when true
	    // and never set to false, so the view has to treat a missing key as false.
	    if(user.hasRight("ADMIN_RIGHTS")) {
	    	model.put("SHOW_ALL",true);
	    }
	    else model.put("SHOW_ALL",false);
	    
	    if(user.hasRight("ACTION_RIGHTS") || user.hasRight("ADMIN_RIGHTS")) {	    	
	    	model.put("SHOW_ACTION",true);
	    }
	    if(user.hasRight("ADMIN_RIGHTS") || user.hasRight("VIEW_RIGHTS")) {
	    	
	    	model.put("SHOW_VIEW",true);
	    }
	    // Any one of these configuration-related rights is enough to show the configure section.
	    // SHOW_CONFIGURE is set to false explicitly when none of them is held.
	    if(user.hasRight("ADMIN_RIGHTS") || 
	       user.hasRight("CERT_MGR_RIGHTS") || 
	       user.hasRight("CERT_MGR_RIGHTS_VIEW") || 
	       user.hasRight("CERT_MGR_RIGHTS_DELETE") ||  
	       user.hasRight("CERT_MGR_RIGHTS_ADD") ||
	       user.hasRight("SERVER_CONFIG_RIGHTS") ||
	       user.hasRight("SERVER_CONFIG_RIGHTS_VIEW") ||
	       user.hasRight("SERVER_LOG_CONFIGURATION_RIGHTS") ||
	       user.hasRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS") ||
	       user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS") 
	       ) {
	    	model.put("SHOW_CONFIGURE",true);
	    }
	    else model.put("SHOW_CONFIGURE",false);   
	    
	    // The user's permission names are also passed as one comma-joined string, for example
	    // 'ADMIN_RIGHTS,VIEW_RIGHTS', for checks made in the view itself.
	    model.put("USER_RIGHTS", StringUtils.join(user.getPermissionNames(), ","));
		
		return new ModelAndView(getStatsView(), model);
	}
	@SuppressWarnings("unchecked")
	public ModelAndView statsListView(
						  final HttpServletRequest request,
						  final HttpServletResponse response) 
	  throws CommandExecutionException, InterruptedException
	{
		// Same flow as statsView, but it also merges serverService.getServerStats into the model,
		// which is what the list view renders. Restart and stop are tested with else-if, so one
		// request triggers at most one of them.
		Map model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		final User user = (User)this.sessionMgr.getUser(request);

		String accountName = "";
		Account account = new Account();
		final ArrayList<Account> _accounts =  (ArrayList<Account>)sessionMgr.getAccountRefs(request);
		if (_accounts != null && _accounts.size() == 1) {
			accountName = _accounts.get(0).getAccountName();
			account = _accounts.get(0);
			
			
		}
		else {
			accountName = "ALL"; // Not bound to a single account.
			account = new Account();
		}
		
		// Handle restart or stop requests.
		String serverURL = (String)request.getAttribute("SERVER_URL");
		if (mode != null && mode.equals("RESTARTSERVER")) {
			initiateStartServer(user,accountName, account, serverURL, true);	  
		}
		else if (mode != null && mode.equals("STOPSERVER")) {
			initiateStopServer(user,accountName, account, serverURL);	  
		}


		
		// Plug standard stats from our stats service.
		model.putAll(this.serverService.getServerStats(LocaleContextHolder.getLocale()));
		

		// Cluster bind error warning.
		if (BridgeGateController.getClusterBindErrorWarning() != null && BridgeGateController.getClusterBindErrorWarning().length() > 0) {
			
			model.put("CLUSTER_BIND_WARNING", TextUtil.formatStrForTD(BridgeGateController.getClusterBindErrorWarning(), 550).replaceAll("<br>"," "));					
		}
		
		this.refreshSystemWarnings(request);
		
	    if(user.hasRight("ADMIN_RIGHTS")) {
	    	model.put("SHOW_ALL",true);
	    }
	    else model.put("SHOW_ALL",false);
	    
	    if(user.hasRight("ACTION_RIGHTS") || user.hasRight("ADMIN_RIGHTS")) {	    	
	    	model.put("SHOW_ACTION",true);
	    }
	    if(user.hasRight("ADMIN_RIGHTS") || user.hasRight("VIEW_RIGHTS")) {
	    	
	    	model.put("SHOW_VIEW",true);
	    }
	    if(user.hasRight("ADMIN_RIGHTS") || 
	       user.hasRight("CERT_MGR_RIGHTS") || 
	       user.hasRight("CERT_MGR_RIGHTS_VIEW") || 
	       user.hasRight("CERT_MGR_RIGHTS_DELETE") ||  
	       user.hasRight("CERT_MGR_RIGHTS_ADD") ||
	       user.hasRight("SERVER_CONFIG_RIGHTS") ||
	       user.hasRight("SERVER_CONFIG_RIGHTS_VIEW") ||
	       user.hasRight("SERVER_LOG_CONFIGURATION_RIGHTS") ||
	       user.hasRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS") ||
	       user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS") 
	       ) {
	    	model.put("SHOW_CONFIGURE",true);
	    }
	    else model.put("SHOW_CONFIGURE",false);   
	    
	    model.put("USER_RIGHTS", StringUtils.join(user.getPermissionNames(), ","));
		
		return new ModelAndView(getStatsListView(), model);
	}
	/**
	 * Resolves SERVER_URL to cluster members and starts or restarts each one. ALLSERVERS walks
	 * every entry of SystemManager.getServerClusterStats. Any other non-null value is URL-decoded
	 * and parsed as host:port. A null URL does nothing.
	 */
	private void initiateStartServer(final User user, final String currentOrg,  final Account account, String serverURL, final boolean isRestart) {
		
		// Parse out URL and port information
		if (serverURL != null && serverURL.equalsIgnoreCase("ALLSERVERS")) {
			
			// The current server is handled last.
			InetAddress curServer = SystemManager.getCluster().getSelf().getSocketAddress().getAddress();
			// Entries matching this node's address are skipped inside the loop and handled once
			// after it, as the comment above states; statsSelf holds the copy of that entry.
			ServerLoadStats statsSelf = null;
			// isServer compares each entry with this node's InetAddress only, so the port plays no
			// part in recognising the local server.
			for(ServerLoadStats stats : SystemManager.getServerClusterStats()) {
				if (stats.isServer(curServer)) statsSelf = stats.copy();
				else { 
					if (isRestart) this.reStartServer(user,  currentOrg,  account, stats);
					else this.startServer(user,  currentOrg,  account, stats);	  
				}
			}
			// The deferred local entry is handled only if one of the cluster entries matched this
			// node's address.
			if (statsSelf != null) {
				if (isRestart) this.reStartServer(user,  currentOrg,  account, statsSelf);
				else this.startServer(user,  currentOrg,  account, statsSelf);	  
			}
		}
		else if (serverURL != null) {
			
			try {
			 
				serverURL = URLDecoder.decode(serverURL,"UTF-8");
				URI uri = new URI("bridgegate://" + serverURL);
				// The host and port are turned into a socket address, and the cluster is asked for
				// the member at that address. The loop below runs its body once for each member
				// that Option.from yields.
				InetSocketAddress addr = new InetSocketAddress(uri.getHost(),uri.getPort());
				
				// Get the server.
				for(Member m : Option.from(SystemManager.getCluster().getMember(addr))) {
					// getServerLoadStats supplies the name and URL that the event log records, and
					// the stats whose ISystem beans receive the command.
					if (isRestart) this.reStartServer(user,  currentOrg,  account, SystemManager.getCluster().getServerLoadStats(m));
					else this.startServer(user,  currentOrg,  account, SystemManager.getCluster().getServerLoadStats(m));	  
				}

			} catch (URISyntaxException e) {
				// A malformed URL or a decoding problem is only logged as a warning. Nothing is
				// started, and the page renders as usual.
				Log.warn(this.getClass(),  "Could not retrieve URI for " + serverURL);
			} catch (UnsupportedEncodingException e) {
				Log.warn(this.getClass(),  "Could not decode server URL for " + serverURL);
			}
		}				
	}
	/**
	 * Mirror of initiateStartServer for stopping. It uses the same ALLSERVERS handling with this
	 * node last, and the same host:port parsing, and sends every resolved server to stopServer.
	 */
	private void initiateStopServer(final User user, final String currentOrg,  final Account account, String serverURL) {
		
		// Parse out URL and port information
		if (serverURL != null && serverURL.equalsIgnoreCase("ALLSERVERS")) {
			
			// The current server is handled last.
			InetAddress curServer = SystemManager.getCluster().getSelf().getSocketAddress().getAddress();
			// As in initiateStartServer, this node's own entry is copied aside and stopped only
			// after every other server.
			ServerLoadStats statsSelf = null;
			for(ServerLoadStats stats : SystemManager.getServerClusterStats()) {
				if (stats.isServer(curServer)) statsSelf = stats.copy();
				else { 
				   this.stopServer(user,  currentOrg,  account, stats);	
				}
			}
			if (statsSelf != null) {
				this.stopServer(user,  currentOrg,  account, statsSelf);				
			}
		}
		else if (serverURL != null) {
			
			try {
			 
				serverURL = URLDecoder.decode(serverURL,"UTF-8");
				URI uri = new URI("bridgegate://" + serverURL);
				InetSocketAddress addr = new InetSocketAddress(uri.getHost(),uri.getPort());
				
				// Get the server.
				for(Member m : Option.from(SystemManager.getCluster().getMember(addr))) {
					this.stopServer(user,  currentOrg,  account, SystemManager.getCluster().getServerLoadStats(m));
				}

			} catch (URISyntaxException e) {
				Log.warn(this.getClass(),  "Could not retrieve URI for " + serverURL);
			} catch (UnsupportedEncodingException e) {
				Log.warn(this.getClass(),  "Could not decode server URL for " + serverURL);
			}
		}				
	}
	/**
	 * Logs a stop event, then runs the platform's stop command through each ISystem that
	 * SystemManager.getSystem(stats) yields, logging another event after each command. Exceptions
	 * from logging and from the commands are caught and dropped.
	 */
	private void stopServer(final User user, final String currentOrg, final Account account, final ServerLoadStats stats) {

		try {
		  this.logStopEvent(user, account, stats);
		} catch(Exception _ex) {
			
		}
		
		try {
			
		  for(final ISystem remote : SystemManager.getSystem(stats)) {
			  

			  // Run command line.
			  String stopCommand = "/bridgegate/bin/stopBG.bat";
			  // The Windows batch script is the default command. On any other platform, as
			  // reported by GeneralUtil.isWindows on this node, 'systemctl stop bridgegate' is
			  // sent instead.
			  if (GeneralUtil.isWindows == false) stopCommand = "systemctl stop bridgegate";
			  Log.info(this.getClass(), "Executing shutdown command: " + stopCommand);
			  // The command text runs on the remote node through its ISystem bean, not in this
			  // JVM.
			  remote.runLocalSystemCommand(stopCommand);

			  this.logStopEvent(user, account, stats);
		  }
		} catch(Exception _ex) {		
		}
	
	}
	/**
	 * Same pattern as stopServer: an event is logged, the restart script runs through each ISystem
	 * for the server, and another event is logged after each command.
	 */
	private void reStartServer(final User user, final String currentOrg, final Account account, final ServerLoadStats stats) {

		try {
			this.logRestartEvent(user, account, stats);
		} catch(Exception _ex) {
			
		}
		
		try {
			
		  for(final ISystem remote : SystemManager.getSystem(stats)) {
			  

			  // Run command line.
			  String startCommand = "/bridgegate/bin/restartBG.bat";
			  // On non-Windows platforms the restart command is the restartBG script without the
			  // .bat suffix.
			  if (GeneralUtil.isWindows == false) startCommand = "/bridgegate/bin/restartBG";
			  remote.runLocalSystemCommand(startCommand);

			  this.logRestartEvent(user, account, stats);
		  }
		} catch(Exception _ex) {		
		}
	
	}
	/**
	 * Same pattern as reStartServer with START_LOG events. On non-Windows platforms the start path
	 * also runs the restartBG script.
	 */
	private void startServer(final User user, final String currentOrg, final Account account, final ServerLoadStats stats) {

		try {
		  this.logStartEvent(user, account, stats);
		} catch(Exception _ex) {
			
		}
		
		try {
			
		  for(final ISystem remote : SystemManager.getSystem(stats)) {
			  

			  // Run command line.
			  String startCommand = "/bridgegate/bin/startBG.bat";
			  if (GeneralUtil.isWindows == false) startCommand = "/bridgegate/bin/restartBG";
			  remote.runLocalSystemCommand(startCommand);

			  this.logStartEvent(user, account, stats);
		  }
		} catch(Exception _ex) {		
		}
	
	}
	/**
	 * Shows the tail of logs/server.log from the chosen server. When the current file has fewer
	 * lines than requested, it is topped up from logs/server.log.1. With ajaxmode=true, only the
	 * log text is written as JSON and null is returned.
	 */
	public ModelAndView logView(
				final HttpServletRequest request,
				final HttpServletResponse response)
	throws CommandExecutionException, JsonGenerationException, JsonMappingException, IOException {
		
		final Map model = new HashMap();
		final User _user = (User)this.sessionMgr.getUser(request);

		
		
		String file = "";
		int linesBack = 0;
		
		String serverIP = (String)request.getAttribute("SERVER_IP");
		if (serverIP == null) serverIP = request.getParameter("SERVER_IP");
		
		String linesBackStr = (String)request.getAttribute("LOG_LINES_BACK");
		if (linesBackStr == null) linesBackStr = request.getParameter("LOG_LINES_BACK");
		
		String serverType = (String)request.getAttribute("SERVER_TYPE");
		if(serverType == null) {
			serverType = request.getParameter("SERVER_TYPE");
		}
		
		try {	
			// A non-numeric LOG_LINES_BACK makes parseInt throw. The catch below wraps that into a
			// CommandExecutionException. An absent value means 50000 lines.
			if (linesBackStr != null)	linesBack = Integer.parseInt(linesBackStr);
			if(linesBackStr == null || linesBackStr.length()<0) linesBack = 50000;
				
			// readFileContents chooses between reading on this node for WEBSERVER and fetching the
			// file from serverIP for every other server type.
			file = readFileContents("logs/server.log", linesBack, serverIP, serverType);
        	
			// Fill up from the rotated log if the current one is short.
			if(StringUtils.isNotBlank(file)){
				// Lines are counted as occurrences of '*' in the returned text. With linesBack 500
				// and 320 counted, 180 lines are requested from server.log.1 and placed in front,
				// because the rotated file holds the earlier entries.
				int fileCharcsSize = StringUtils.countMatches(file, "*");
				if(fileCharcsSize < linesBack){
					// The rotated file is read from the same server with the same server type, and
					// only when the current file returned non-blank text.
					String file1 = readFileContents("logs/server.log.1", linesBack - fileCharcsSize, serverIP, serverType);
					
					if(StringUtils.isNotBlank(file1)){
						file = file1 + file;
					}
				}
			}
			
		} catch(Exception _ex) {
			_ex.printStackTrace();
			throw new CommandExecutionException("Exception getting server log " + _ex.getMessage(), _ex);
		}
		
		model.put("SERVER_TYPE", serverType);
		model.put("LOG_LINES_BACK",String.valueOf(linesBack));
		model.put("SERVER_IP", serverIP);
		model.put("LOG_MODEL", file);

		String mode = (String) request
		.getAttribute("ajaxmode");
		if (null == mode)
		{
			mode = request.getParameter("ajaxmode");
		}
		if (StringUtils.isNotEmpty(mode) && mode.equalsIgnoreCase("true"))
		{
			// The AJAX reply carries only LOG_MODEL. The other model keys are used only for the
			// full page.
			final Map model1 = new HashMap();
			model1.put("LOG_MODEL", file);
			response.setContentType("application/json");
			// The session's ajaxMode attribute is set to true before the JSON body is written.
			request.getSession().setAttribute("ajaxMode","true");
            final ObjectMapper mapper = new ObjectMapper();
            mapper.writeValue(response.getWriter(), model1);
            return null;
		}

		return new ModelAndView(getLogView(), model);
	}
	/**
	 * For WEBSERVER the file is found through locateFile on this node. For any other type,
	 * including null, it is fetched from serverIP. Both calls ask for the last linesBack lines,
	 * with the same flag 4 and true argument as the other file reads here.
	 */
	private String readFileContents(String fileName, int linesBack, String serverIP, String serverType) throws Exception{
		String file;
		
		if(serverType!= null && serverType.equals("WEBSERVER")){
			file = SystemManager.getFileEJB().locateFile(fileName, 4, linesBack, true, null);
		}else{
			file = SystemManager.getFileEJB().getFile(serverIP,fileName,4,linesBack,true);
		}
		return file;
		
	}
	/**
	 * Renders stored statistics charts for one server over a date and time window. Times are
	 * validated as HH:mm, padded to seconds and combined with the dates; when neither date parses,
	 * the last 24 hours are used. Mode chart_wfs shows the workflow breakdown at the start instant
	 * instead of the time series.
	 */
	public ModelAndView chartView(
			final HttpServletRequest request,
			final HttpServletResponse response)
			throws CommandExecutionException {

		final Map model = new HashMap();
		final HashMap formData = new HashMap();
		final StringBuffer errors = new StringBuffer();

		final String mode = (String) request.getAttribute("MODE");

		final User _user = (User)this.sessionMgr.getUser(request);
		
		

		String serverIP = (String)request.getAttribute("SERVER_IP");
		if(serverIP == null) {
			serverIP =request.getParameter("SERVER_IP");
		}
		model.put("SERVER_IP", serverIP);
		
		String serverURL = (String)request.getAttribute("SERVER_URL");
		if(serverURL == null) {
			serverURL = request.getParameter("SERVER_URL");
		}
		// SERVER_URL falls back to the loopback address. SERVER_IP has no fallback and can stay
		// null, in which case the persister is queried with a null IP.
		if(serverURL == null) {
		  serverURL = "127.0.0.1";	
		}
		model.put("SERVER_URL", serverURL);
		
		
		String startDateString = (String) request.getAttribute("START_DATE");
		if (startDateString == null)
			startDateString = request.getParameter("START_DATE");
		String endDateString = (String) request.getAttribute("END_DATE");
		if (endDateString == null)
			endDateString = request.getParameter("END_DATE");

		String startTimeString = (String) request.getAttribute("START_TIME");
		if (startTimeString == null)
			startTimeString = request.getParameter("START_TIME");
		String endTimeString = (String) request.getAttribute("END_TIME");
		if (endTimeString == null)
			endTimeString = request.getParameter("END_TIME");

		

		// Put in model.
		if (startDateString != null && startDateString.length() > 0)
			model.put("START_DATE", startDateString);
		if (endDateString != null && endDateString.length() > 0)
			model.put("END_DATE", endDateString);
		if (startTimeString != null && startTimeString.length() > 0)
			model.put("START_TIME", startTimeString);
		if (endTimeString != null && endTimeString.length() > 0)
			model.put("END_TIME", endTimeString);

		// Validate start and end times.
		if (startTimeString != null
				&& startTimeString.length() > 0
				&& (!TextUtil.isIntegralNumeric(startTimeString.substring(0,
						startTimeString.indexOf(":")))
						|| !TextUtil.isIntegralNumeric(startTimeString
								.substring(startTimeString.indexOf(":") + 1))
						|| Integer.parseInt(startTimeString.substring(0,
								startTimeString.indexOf(":"))) > 23 || Integer
						.parseInt(startTimeString.substring(startTimeString
								.indexOf(":") + 1)) > 59))
			errors.append("<br>"
					+ LocalizedText.getLocalizedString("ERR_STARTTIME_ENTRY",
							LocaleContextHolder.getLocale()));

		// Each time must be two integers around one colon, with the hour at most 23 and the minute
		// at most 59. '07:30' passes; '24:00' and '07:60' add an error. The start time is checked
		// the same way just above.
		if (endTimeString != null
				&& endTimeString.length() > 0
				&& (!TextUtil.isIntegralNumeric(endTimeString.substring(0,
						endTimeString.indexOf(":")))
						|| !TextUtil.isIntegralNumeric(endTimeString
								.substring(endTimeString.indexOf(":") + 1))
						|| Integer.parseInt(endTimeString.substring(0,
								endTimeString.indexOf(":"))) > 23 || Integer
						.parseInt(endTimeString.substring(endTimeString
								.indexOf(":") + 1)) > 59))
			errors.append("<br>"
					+ LocalizedText.getLocalizedString("ERR_ENDTIME_ENTRY",
							LocaleContextHolder.getLocale()));

		// Start times get ':00' and end times get ':59', so '10:15' to '10:20' covers 10:15:00
		// through 10:20:59. A blank start becomes midnight and a blank end becomes 23:59:59.
		if (startTimeString!=null && startTimeString.length() >= 1)
			startTimeString = startTimeString + ":00";
		else
			startTimeString = "00:00:00";

		if (endTimeString!=null && endTimeString.length() >= 1)
			endTimeString = endTimeString + ":59";
			else
				endTimeString = "23:59:59";
		
		// The code allows either parsed date to be null. The order check and the 24-hour default
		// below act only on the combinations they test.
		Date startDate = GeneralUtil.parseDateyyyyMMdd(startDateString, startTimeString);
		Date endDate = GeneralUtil.parseDateyyyyMMdd(endDateString, endTimeString);
		
		

		// Validate date order.
		if (endDate!=null && startDate!=null && startDate.after(endDate))
			errors.append("<br>"
					+ LocalizedText.getLocalizedString("ERR_TIMESEQUENCE_ENTRY",
							LocaleContextHolder.getLocale()));
		
		// Default to the last day.
		if(startDate == null && endDate == null){
			// The window is set to now minus one day through now only when both dates are null.
			// When only one date is missing, the other stays as parsed and the missing one stays
			// null.
			Calendar nowcal = Calendar.getInstance();
			final Calendar yesterdaycal = (Calendar) nowcal.clone();
			yesterdaycal.add(Calendar.DATE,-1); 
			
			startDate = yesterdaycal.getTime();
			endDate = nowcal.getTime();
		}
		
		if (startDate != null)
			model.put("START_DT", startDate);
		
		

		// Take the form data we already have, and put it in a form headed for
		// the next page.
		if (errors != null && errors.length() > 0) {
			// On validation errors, the raw request parameters are copied into FORM_DATA so the
			// form can be shown again. transactionStatusFromForm keeps all of its values as an
			// array.
			final Enumeration enumeration = request.getParameterNames();
			while (enumeration.hasMoreElements()) {
				final String key = (String) enumeration.nextElement();
				if (key.equals("transactionStatusFromForm")) {
					String[] values = (request.getParameterValues(key));
					formData.put(key, values);
				} else {
					formData.put(key, request.getParameter(key));
				}
			}
		}
		
		// And now put the active model in too, in case we need any values.
		formData.putAll(model);

		// FORM_DATA now holds the echoed parameters plus every model entry put so far. On equal
		// keys, the model value wins because it is merged last.
		model.put("FORM_DATA", formData);

		// The stored stats the view's charts draw: the transactions running at the chosen time
		// (chart_wfs, reached from a point of the stats charts), else the server's stats rows over the period.
		if ("chart_wfs".equalsIgnoreCase(mode))
			model.put("SERVER_WF_STATS", BridgegatePersister.getInstance().getServerStatWFRecords(serverIP, startDate));
		else
			model.put("SERVER_STATS", BridgegatePersister.getInstance().getServerStatRecords(serverIP, startDate, endDate));
		
		// If we are in validation mode - ensure we have warning messages.
		if (errors != null && errors.length() > 0) request.getSession().setAttribute("MSG_PROBLEM", errors);
		
		// initialise view to return
		String viewToReturn = "chart_wfs".equalsIgnoreCase(mode) ? this.getChartViewWfs() : this.getChartView();
		// The session user is stored as ACTIVE_USER_MODEL before the chart page is rendered.
		request.getSession().setAttribute("ACTIVE_USER_MODEL", _user);

		return new ModelAndView(viewToReturn, model);
	}
	/**
	 * Builds the configuration page from two parts: the downloadable file list and server identity
	 * for SERVER_IP, and the userperm level from addServerConfigRights.
	 */
	public ModelAndView getServerConfig(
			final HttpServletRequest request,
			final HttpServletResponse response)
			throws CommandExecutionException {

		final Map model = new HashMap();
				
		getDownloadableFiles(request, response, model);
		addServerConfigRights(request, model);
		
		return new ModelAndView(configView, model);
	}
	// Extracts the IP from a "host(ip:port)" string.
	private String getIp(String hostAndIp){
		// Input without '(' is returned unchanged, so a bare IP passes through. Otherwise the text
		// between the first '(' and the last ')' is split on ':' and its first part kept:
		// 'node1(hostB:8080)' gives 'hostB'. Any exception is printed, and the original input is
		// returned.
		String ip = hostAndIp;
		try{
			String hostName="";
			String[] ipArray = null;
			if(StringUtils.isNotBlank(hostAndIp) && hostAndIp.contains("(")){
				int indexOf = hostAndIp.indexOf("(");
				int lastIndexOf = hostAndIp.lastIndexOf(")");
				hostName = hostAndIp.substring(indexOf+1, lastIndexOf);
				ipArray = hostName.split(":");
				ip = ipArray[0];
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ip;
	}
    /**
     * Reads a UTF-8 file and joins its lines with '\n', including one after the last line. If the
     * file cannot be opened, the IOException is printed and an empty string is returned.
     */
    private static String readLineByLine(String filePath) {
        StringBuilder contentBuilder = new StringBuilder();

        try (Stream<String> stream = Files.lines( Paths.get(filePath), StandardCharsets.UTF_8)) {
            stream.forEach(s -> contentBuilder.append(s).append("\n"));
        } catch (IOException e)
        {
            e.printStackTrace();
        }

        return contentBuilder.toString();
    }
    /**
     * Keeps a requested name inside its folder: the name is resolved against the folder,
     * normalised, and must land strictly inside it. With folder '/conf/', 'log4j.xml' passes,
     * '../bin/x' becomes '/bin/x' and fails, and '.' becomes the folder itself and fails.
     */
    private static boolean isWithinFolder(String folder, String fileName) {
        Path base = Paths.get(folder).normalize();
        Path target = base.resolve(fileName).normalize();
        return target.startsWith(base) && !target.equals(base);
    }
    /**
     * Returns the text of one editable file from the chosen server as JSON, written straight to
     * the response. The four names in confFiles are read from conf, server.xml from server/conf,
     * and any other name from bin. The ModelAndView is returned after the body has already been
     * written.
     */
    public ModelAndView fileContentsView(HttpServletRequest request, HttpServletResponse response)   throws Exception{

        User user = (User) sessionMgr.getUser(request);

        String fileName      = request.getParameter("data");
        String ipAddress      = request.getParameter("ipAddress");

        request.getParameter("SERVER_IDENT_DISPLAY");
        String ip = getIp(ipAddress);



        List<String> confFiles = Arrays.asList(
                "bridgegate.xml", "urlrewrite.xml", "log4j.xml", "server.xml"
        );

        //Default
        String path = File.separator + "conf" + File.separator;

        // The list test is case-sensitive while the server.xml test below is not. So 'Server.xml'
        // is first sent to bin and is then moved to server/conf by the next check.
        if (!confFiles.contains(fileName)) {
            path = File.separator + "bin" + File.separator;
        }

        if(fileName.equalsIgnoreCase("server.xml")){
            path = File.separator +"server"+ File.separator + "conf" + File.separator;
        }

        // A name that would leave the chosen folder gets a 400 response before any file is read
        // from the server.
        if (!isWithinFolder(path, fileName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        response.setContentType("application/xml");
        // At most the last 50000 lines of the file are requested, using the same flags as the
        // other remote reads in this class.
        String content = SystemManager.getFileEJB().getFile(ip, path + fileName,4,50000,true);

       //log4j.xml DTD external
        if(fileName.equalsIgnoreCase("log4j.xml")){
          // For log4j.xml, the relative DTD reference is replaced with the DTD's web address in
          // the text sent to the browser. saveFileContentsView reverses this replacement before
          // saving.
          content  = content.replaceAll("!DOCTYPE log4j:configuration SYSTEM \"log4j.dtd\"", "!DOCTYPE log4j:configuration SYSTEM \"http://logging.apache.org/log4j/1.2/apidocs/org/apache/log4j/xml/doc-files/log4j.dtd\"");
        }

        Map<String, Object> model = new HashMap<>();
        model.put("fileContents", content);

        Response result = new Response(HttpServletResponse.SC_OK, model);

        ObjectMapper mapper = new ObjectMapper();
        // Only the fileContents map is serialised. The Response wrapper's status code is not
        // written to the response here.
        mapper.writeValue(response.getWriter(), result.getModel());

        return new ModelAndView(getFileContentsView(), model);
    }
    /**
     * Saves edited text back to the chosen server. XML names are first checked for
     * well-formedness. The target path is chosen and confined exactly as in fileContentsView.
     * After the write, the configuration is refreshed, a user event is logged, and the
     * configuration page is rebuilt.
     */
    public ModelAndView saveFileContentsView(HttpServletRequest request, HttpServletResponse response, FileProperties form)   throws Exception{

        User _user                 = (User) sessionMgr.getUser(request);
        Account account            = new Account();
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account = _accounts.get(0);
        } else {
            account = new Account();
        }

        String serverIP      = (String)request.getAttribute("SERVER_IP");
        if(serverIP == null){
            // The server IP falls back from the request attribute to the SERVER_IP parameter, and
            // then to the ipAddress parameter that the editor sends.
            serverIP = null!= request.getParameter("SERVER_IP") ?  request.getParameter("SERVER_IP") : request.getParameter("ipAddress");
        }

        Map model = new HashMap();
        if(StringUtils.isNotEmpty(serverIP)) {
          // refreshConfiguration runs only when an IP is known. Otherwise the model starts empty
          // and only gains ParsingError and, on success, the rebuilt entries.
          model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), serverIP);
        }

        String xmlContent    = request.getParameter("data");
        String fileName      = request.getParameter("fileName").trim();
        String ipAddress     = request.getParameter("ipAddress");
        String serverIdent   = request.getParameter("SERVER_IDENT_DISPLAY");


        String ip = getIp(ipAddress);
        // ParsingError is preset to null so the client can tell a successful check from a parse
        // failure by the key's value.
        model.put("ParsingError", null);

        // fileContentsView shows log4j.xml with its DTD's web address; the file keeps its own
        if(fileName.equalsIgnoreCase("log4j.xml")){
            // This reverses fileContentsView's substitution: any SYSTEM http address ending in
            // /log4j.dtd becomes SYSTEM "log4j.dtd" again, so the saved file keeps its relative
            // DTD reference.
            xmlContent = xmlContent.replaceFirst("SYSTEM \"http[^\"]*/log4j.dtd\"", "SYSTEM \"log4j.dtd\"");
        }
        if(fileName.toLowerCase().endsWith(".xml")) {
            try{
                // The DOCTYPE is stripped only for this check, so the parser has no DTD to fetch;
                // the text that is written keeps it. On a parse error the message is returned as
                // JSON, nothing is saved, and null is returned.
                DOM.parseXML(xmlContent.replaceFirst("<!DOCTYPE[^>]*>", "")); // well-formed; no DTD is fetched
            }catch (Exception exception){
                model.put("ParsingError", exception.getMessage());
                Response result = new Response(HttpServletResponse.SC_OK,model);
                ObjectMapper mapper = new ObjectMapper();
                mapper.writeValue(response.getWriter(), result.getModel());

                return null;
            }

        }

        List<String> confFiles = Arrays.asList(
                "bridgegate.xml", "urlrewrite.xml", "log4j.xml", "server.xml"
        );

        //Default
        String path = File.separator + "conf" + File.separator;

        if (!confFiles.contains(fileName)) {
            path = File.separator + "bin" + File.separator;

        }

        if(fileName.equalsIgnoreCase("server.xml")){
            path = File.separator +"server"+ File.separator + "conf" + File.separator;
        }


        // Uses the same folder check as fileContentsView. A rejected name returns 400 without
        // writing anything.
        if (!isWithinFolder(path, fileName)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        // The edited text replaces the file on the server named by ip, which getIp derives from
        // the ipAddress parameter rather than from serverIP.
        SystemManager.getFileEJB().writeFileToServer(ip, xmlContent, path + fileName, 4);

        // The configuration is refreshed again after the write, so the page shows the values the
        // server has just reloaded.
        model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), serverIP);

      //Log this event.
        LogEventForServerConfig(_user, account, request, fileName, serverIdent,serverIP);


        msger.INFO( LocalizedText.getLocalizedString("SAVE_REFRESH_BG_XML_BTN",LocaleContextHolder.getLocale()), "Success. Bridgegate xml was saved ");


        // Adds DOWNLOADABLEFILESLIST, SERVER_IP and SERVER_IDENT_DISPLAY to the refreshed model
        // before the configuration view is returned.
        getDownloadableFiles(request, response, model);  //Update list of available files.

        return new ModelAndView(configView, model);
    }
    /**
     * Records a BRIDGEGATE_CONFIGURATION_UPDATE event. Placeholders are filled in order: user
     * name, client address/host, file name, server identity.
     */
    private void LogEventForServerConfig(User _user, Account account, HttpServletRequest request, String fileName, String serverIdent,  String serverIP) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(_user.getId());
        userEvent.setType("BRIDGEGATE_CONFIGURATION_UPDATE");

        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("SERVER_CONFIG_LOGGED", LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(_user != null ? _user.getUserName() : "UNKNOWN");
        if (request.getRemoteAddr().contains("127.0.0.1")) {
            dt.setNextPlaceHolder(serverIP+ "/" + serverIP);
        } else {
            dt.setNextPlaceHolder(request.getRemoteAddr()+ "/" + request.getRemoteHost());
        }
        dt.setNextPlaceHolder(fileName);
        dt.setNextPlaceHolder(serverIdent);
        userEvent.setDescription(dt.getText());

        UserEventPersister.logEvent(userEvent);
    }
    /**
     * Flattens the per-server file lists into one DOWNLOADABLEFILESLIST and adds SERVER_IP and the
     * server identity. Errors are logged only at debug level. The list key is set on every path,
     * possibly to an empty list.
     */
    private Map<String, Object> getDownloadableFiles(HttpServletRequest request, HttpServletResponse response, Map<String, Object> model){
        List<FileProperties> fpList = new ArrayList<FileProperties>();
        try {
            String serverIP = (String) request.getAttribute("SERVER_IP");
            if(serverIP == null){
                serverIP = request.getParameter("SERVER_IP");
            }
            model.put("SERVER_IP", serverIP );
            Map<ServerLoadStats, List<FileProperties>> downloadableFilesMap = getDownloadableFilesMap(request, response, serverIP);
            // A null map from getDownloadableFilesMap, which is what a service failure produces,
            // leaves the list empty.
            if(downloadableFilesMap != null){
                Iterator itr1 = downloadableFilesMap.values().iterator();
                while(itr1.hasNext()){
                    fpList.addAll((List<FileProperties>)itr1.next() );
                }
            }

            model = fillinServerIdentificationForDisplay(serverIP, model);

        }
        catch(Exception err) {
            Log.debug(getClass()," getDownloadableFiles() error getting list:", err);
        }
        // The same map object passed in is returned, so callers may ignore the return value.
        model.put("DOWNLOADABLEFILESLIST", fpList);
        return model;
    }
    /**
     * Lists pooled data source properties for every server, each tagged with its server name. A
     * reloadDSName parameter first removes that data source from the pool before the list is read.
     */
    public  ModelAndView getDBPoolProperties(HttpServletRequest request, HttpServletResponse response)throws CommandExecutionException{
        Map model = new HashMap();

        List<Properties>  dbpoolPropertiesList = new ArrayList<Properties>();
        try{
            //Remove the dsName from the pool and then reload list
            String reloadDS = request.getParameter("reloadDSName");
            // removeDSFromPool is called before the properties are fetched, so the listing
            // reflects the pool after the removal.
            if(null != reloadDS){
                serverService.removeDSFromPool(reloadDS);
            }
            Map<ServerLoadStats,List<Properties>> comboPooledDataSourcesMap = getComboPooledDataSourcePropertiesMap(request, response);
            if(comboPooledDataSourcesMap != null){
                Iterator itr1 =  comboPooledDataSourcesMap.keySet().iterator();
                while(itr1.hasNext()){
                    ServerLoadStats stats = (ServerLoadStats)itr1.next();
                    dbpoolPropertiesList.addAll( fillInDBPoolServer( stats, comboPooledDataSourcesMap.get(stats))  );
                }
            }
        }catch(Exception e){
            Log.debug(getClass()," getDBPoolProperties() exception: ", e);
        }
        model.put("DBPOOLPROPERTIESLIST", dbpoolPropertiesList);

        return new ModelAndView(dbpoolView, model);
    }
    /**
     * Adds a SERVER entry of the form 'name(url)' to each Properties object in place and returns
     * the same list. A null stats or null entry leaves that entry unchanged.
     */
    public List<Properties> fillInDBPoolServer(ServerLoadStats stats, List<Properties> propsList){
        try {
            for (Properties props : propsList) {
                if(props!= null && stats!=null) {
                    props.put("SERVER", "" + stats.getName() + "(" + stats.getURL() + ")");
                }
            }
        }catch(Exception e){
            Log.debug(getClass()," fillInDBPoolServer() exception getting server from stats: ", e);
        }
        return propsList;
    }
    /**
     * Collects the caller's identity, the requested log4j action and the filters into a string
     * map, and sends it to the chosen server's getLocalLog4jProperties. The reply, the request map
     * and the server identity are then merged into the model and also copied into request
     * attributes.
     */
    public ModelAndView getLog4jProperties(HttpServletRequest request, HttpServletResponse response)throws CommandExecutionException{
        Map model = new HashMap();
        User user = (User)sessionMgr.getUser(request);
        String accOption = (String)sessionMgr.getAccountOption(request);
        Account account = null;
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account = _accounts.get(0);
        }

        try{
            String serverIP = getInArg(request, "SERVER_IP");
            //Add account and user details
            Map<String, String> requestMap = new HashMap<String, String>();
            String accountId = ""; String accountName = "ALL";
            // Account resolution: a single bound account is used first. Otherwise a specific
            // account option is used as the account ID, and its name is looked up; 'ALL' stays as
            // the name if the lookup fails or returns blank.
            if (account != null && account.getAccountId() != null) {
                accountId = account.getAccountId();
                accountName = account.getAccountName();
            } else if (accOption != null && !"ALL".equalsIgnoreCase(accOption)) {
                accountId = accOption;   //Only the account id is chosen, look up the account name
                String tempAccountName = null;
                try {
                    AdminPersister ap = AdminPersister.getInstance();
                    tempAccountName = ap.getAccountNameForAccountId(accOption);
                } catch (Exception e) {
                    //Ignore - fall through
                }

                if (tempAccountName != null && !tempAccountName.isEmpty()) {
                    accountName = tempAccountName;
                }
            }

            // The client address and host go to the remote side with the user's ID and name,
            // alongside the account fields set above.
            requestMap.put("remoteAddr", request.getRemoteAddr());
            requestMap.put("remoteHost", request.getRemoteHost());
            requestMap.put("ACCOUNTID", accountId);
            requestMap.put("ACCOUNTNAME", accountName) ;
            requestMap.put("USERID", user.getId());
            requestMap.put("USERNAME", user.getUserName());
            requestMap.put("SERVER_IP",serverIP);

            //Work to do.
            requestMap.put("actionReq",  getInArg(request,"actionReq"));
            requestMap.put("actionSet",  getInArg(request,"actionSet"));
            requestMap.put("loggerLevelChng",  getInArg(request,"loggerLevelChng"));
            requestMap.put("targetOperation", getInArg(request,"operation"));
            requestMap.put("targetLogger",    getInArg(request,"logger"));
            requestMap.put("targetLogLevel",  getInArg(request,"newLogLevel"));
            requestMap.put("newThreshold", getInArg(request,"newThreshold"));
            requestMap.put("appender",     getInArg(request, "appender"));


             //Filters
            requestMap.put("logParentFilter",    getInArg(request,"logParentFilter"));
            requestMap.put("logNameFilterType",  getInArg(request,"logNameFilterType"));
            requestMap.put("logNameFilter",  getInArg(request,"logNameFilter"));
            //Don't allow filters to store -- Select -- value.
            if (requestMap.get("actionReq") != null && "filter".equalsIgnoreCase(requestMap.get("actionReq")) ) {
                // Only for the filter action is the dropdown placeholder '-- Select --', or a null
                // value, stored as null. This keeps the placeholder out of the remote filter
                // settings.
                if (requestMap.get("logParentFilter") == null || "-- Select --".equalsIgnoreCase(requestMap.get("logParentFilter"))) {
                    requestMap.put("logParentFilter", null);
                }
                if (requestMap.get("logNameFilterType") == null || "-- Select --".equalsIgnoreCase(requestMap.get("logNameFilterType"))) {
                    requestMap.put("logNameFilterType", null);
                }
            }

            //Locale for this call
            requestMap.put("localeContextHolderLocale", LocaleContextHolder.getLocale().toLanguageTag());

            // The locale entry added just above is sent as a BCP 47 language tag such as 'en-US'.
            Log.debug(getClass(),()-> "requestMap:\n\r" + requestMap);
            try{
              // A failure of the remote call is only logged at debug level. The page then renders
              // from the request values alone.
              model.putAll(SystemManager.getSystem(serverIP).getLocalLog4jProperties(requestMap));
            }
            catch(Exception ex){
                Log.debug(getClass(),()-> " getLog4jProperties() error; ", ex);
            }

            //Add server identifier info
            model = fillinServerIdentificationForDisplay(serverIP, model);

            // requestMap is merged last, so its keys override any keys with the same names in the
            // remote reply.
            model.putAll(requestMap);
            // Every model entry is mirrored as a request attribute for views that read attributes
            // instead of the model.
            for (Object key : model.keySet()) {
                request.setAttribute(String.valueOf(key), model.get(key));
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        // SERVER_LOG tells the view whether editing is allowed. It is true for admin rights or
        // server-log configuration rights.
        boolean isAdmin = (user.hasRight("ADMIN_RIGHTS") || user.hasRight("SERVER_LOG_CONFIGURATION_RIGHTS"));
        if (isAdmin) {
            model.put("SERVER_LOG", true);
        } else {
            model.put("SERVER_LOG", false);
        }

        return new ModelAndView(log4jView, model);
    }
    /**
     * Prefers the request attribute and falls back to the parameter. An empty attribute is treated
     * like a missing one, while an empty parameter is returned as it is.
     */
    private String getInArg(HttpServletRequest request, String key) {
        String value = (String) request.getAttribute(key);
        if(value == null || value.isEmpty()) {
            value = request.getParameter(key);
        }
        return value;
    }
    //logworkflow
    public  ModelAndView getLogWorkflowProperties(HttpServletRequest request, HttpServletResponse response)throws CommandExecutionException{
        // Works like getLog4jProperties, but for per-workflow logging. It sends the identity and
        // action map to the server's getLogWorkflowProperties and adds the session accounts and
        // the workflow-group dropdown.
        Map model = new HashMap();

        User user = (User) sessionMgr.getUser(request);
        String accOption = (String) sessionMgr.getAccountOption(request);

        Account account = null;
        ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            account = _accounts.get(0);
        }

        try{
            String serverIP = getInArg(request, "SERVER_IP");
            //Add account and user details
            Map<String, String> requestMap = new HashMap<>();
            String accountId = ""; String accountName = "ALL";
            if (account != null && account.getAccountId() != null) {
                accountId = account.getAccountId();
                accountName = account.getAccountName();
            } else if (accOption != null && !"ALL".equalsIgnoreCase(accOption)) {
                accountId = accOption;   //Only the account id is chosen, look up the account name
                String tempAccountName = null;
                try {
                    AdminPersister ap = AdminPersister.getInstance();
                    tempAccountName = ap.getAccountNameForAccountId(accOption);
                } catch (Exception e) {
                    //Ignore - fall through
                }

                if (tempAccountName != null && !tempAccountName.isEmpty()) {
                    accountName = tempAccountName;
                }
            }

            requestMap.put("remoteAddr", request.getRemoteAddr());
            requestMap.put("remoteHost", request.getRemoteHost());
            requestMap.put("ACCOUNTID", accountId);
            requestMap.put("ACCOUNTNAME", accountName);
            requestMap.put("USERID", user.getId());
            requestMap.put("USERNAME", user.getUserName());
            requestMap.put("SERVER_IP",serverIP);

            //Work to do if posting to self.
            requestMap.put("actionReq",  getInArg(request,"actionReq"));
            requestMap.put("actionSet",  getInArg(request,"actionSet"));
            requestMap.put("loggerLevelChng",  getInArg(request,"loggerLevelChng"));
            requestMap.put("targetOperation", getInArg(request,"operation"));
            requestMap.put("targetLogger",    getInArg(request,"logger"));
            requestMap.put("targetLogLevel",  getInArg(request,"newLogLevel"));

            // The WORKFLOW_ argument names the workflow whose logging settings are read or changed
            // on the remote server.
            requestMap.put("workflow",  getInArg(request, "WORKFLOW_"));

            Log.debug(getClass(),()-> "requestMap:\n\r" + requestMap);
            try{
              model.putAll(SystemManager.getSystem(serverIP).getLogWorkflowProperties(requestMap));
            }
            catch(Exception ex){
                Log.debug(getClass(),()-> " getLogWorkflowProperties() error; ", ex);
            }
            // The full list of session accounts is exposed as ACCOUNTS for the account selector.
            ArrayList<Account> _sessAccs = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
            model.put("ACCOUNTS", _sessAccs);

            //Get selected WfG or set default.
            String wfGroup = request.getParameter("wfgSelect");
            // Workflow group resolution: the form choice, else the session's WORKFLOW_GROUP, else
            // ALL.
            if(wfGroup == null) {
                wfGroup = (String) request.getSession().getAttribute("WORKFLOW_GROUP");
            }
            if(wfGroup == null) {
                wfGroup ="ALL";
            }
            if(wfGroup != null){
                // A value like 'acct/groupA' is reduced to 'groupA'. A value without '/' stays as
                // it is.
                String[] theSplit = wfGroup.split("/");
                if (theSplit != null && theSplit.length > 1) {
                    wfGroup = theSplit[1];
                }
            }


            //Get the WFGroups for account for this dropdown list
            Map wfGroupsForAccount = wfMgrController.getWfItemsSel(request, accountName, wfGroup , true, true);
            // The dropdown is built for the resolved account name and group.
            model.put("WORKFLOW_GROUPS", wfGroupsForAccount);



            //Add server identifier info
            model = fillinServerIdentificationForDisplay(serverIP, model);

            model.putAll(requestMap);
            for (Object key : model.keySet()) {
                request.setAttribute(String.valueOf(key), model.get(key));
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        // The WORKFLOW flag allows editing. It is true for admin rights or workflow-log
        // configuration rights.
        boolean isAdmin = (user.hasRight("ADMIN_RIGHTS") || user.hasRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS"));
        if (isAdmin) {
            model.put("WORKFLOW", true);
        } else {
            model.put("WORKFLOW", false);
        }

        return new ModelAndView(logworkflowView, model);
    }
    /**
     * Null or empty filter text accepts every logger. Otherwise the type selects the test: with
     * filter 'db', contains accepts 'com.x.db.Pool' but startsWith does not. A null or unknown
     * type rejects every logger.
     */
    private boolean isLoggerInFilter(Logger logger, String logNameFilter, String logNameFilterType){
        boolean retVal = false;
        try {
            if (logNameFilter != null && !logNameFilter.isEmpty()) {
                if ("contains".equals(logNameFilterType) && logger.getName().contains(logNameFilter)) {
                    retVal = true;
                } else if ("endsWith".equals(logNameFilterType) && logger.getName().endsWith(logNameFilter)) {
                    retVal = true;
                } else if ("equals".equals(logNameFilterType) && logger.getName().equals(logNameFilter)) {
                    retVal = true;
                } else if ("startsWith".equals(logNameFilterType) && logger.getName().startsWith(logNameFilter)) {
                    retVal = true;
                }
            } else {
                retVal = true;
            }
        }catch(Exception e){e.printStackTrace();}
        return retVal;
    }
    /**
     * Asks the session's server for the keystore named by the FILE attribute and streams it as an
     * attachment. An empty result stores an error in the session's MSG_PROBLEM. The configuration
     * view is returned normally; the certificate manager view is returned only when an exception
     * escapes.
     */
    public ModelAndView dwnldJks(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, KeyStoreException, IOException {
        Map model = new HashMap();
        StringBuffer errors = new StringBuffer();

        String aliasName = null;
        try {
            aliasName = (String) request.getAttribute("FILE");
            Map<String, String> requestParams = new HashMap<>();
            requestParams.put("FILE", aliasName);

            // The target server comes from the session, not from a request parameter, so the
            // server chosen last on the certificate pages is used.
            String serverIp = sessionMgr.getServerIp(request);

            // The bytes are produced by the remote downloadJksOnCluster call, keyed by the alias
            // in the FILE entry.
            byte[] byteArr = SystemManager.getSystem(serverIp).downloadJksOnCluster(requestParams);

            if(byteArr != null && byteArr.length>0) {
                try {
                    response.setContentType("application/octet-stream");
                    // The alias itself becomes the download file name in the Content-Disposition
                    // header.
                    response.setHeader("Content-Disposition", "attachment; filename=" + aliasName);
                    BufferedOutputStream out = new BufferedOutputStream(response.getOutputStream());
                    out.write(byteArr);
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Log.error(getClass(), e.getMessage(), e);
                }
            } else {
                errors.append("Downloading JKS failed").append("<BR>");
            }

            if(errors!= null && errors.length() > 0) {
                request.getSession().setAttribute("MSG_PROBLEM", errors);
            }

            return new ModelAndView(configView, model);
        } catch (Exception e) {
            e.printStackTrace();

        }
        return new ModelAndView(certMgrView, model);
    }
    /**
     * Deletes the named keystore entry on the session's server and logs the deletion.
     * QueryCrypt.decrypt then recovers IPADDRESS from the encrypted query, falling back to
     * SERVER_IP, for the server identity. Any exception reports an error and logs a
     * failed-deletion event.
     */
    public ModelAndView deleteJks(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, IOException {
    	
    	User _user = (User)sessionMgr.getUser(request);
    	
    	Account account = new Account();
        Map model = new HashMap();
        
    	ArrayList<Account> _accounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
    	if(_accounts != null && _accounts.size() == 1) account = _accounts.get(0);
    	else account = new Account();
    	
    	String aliasName = null;
    	try {
	    	aliasName = (String)request.getAttribute("FILE");
	    	
	    	// construct request params 
	    	Map<String, String> requestParams = new HashMap<String, String>();
	    	requestParams.put("FILE", aliasName);
	    	String serverIp = sessionMgr.getServerIp(request);
			SystemManager.getSystem(serverIp).deleteJksOnCluster(requestParams);
			deleteLogEvent(_user, account, request, aliasName);
			
    		// The IP is recovered after the delete and is used only for the model sent along with
    		// the redirect.
    		RequestParameterObject decrypted = QueryCrypt.decrypt(request);
            String serverIP = decrypted.getParameter("IPADDRESS");
            if (serverIP == null) serverIP = request.getParameter("SERVER_IP");
    		
			model.put("SERVER_IP", serverIP);
			model = fillinServerIdentificationForDisplay(serverIP, model);
    	} catch(Exception e) {
    		msger.ERR("Deletion failed ",null);
    		deleteLogEventFailed(_user, account, request, aliasName);
    	}
    	
        return new ModelAndView("redirect:" + "/bridgegate/admin/servmgmt/clstr/certmgr", model );
    }
	/**
	 * DELETE_CERTIFICATES_LOG event. Placeholders are user name, client address/host and alias.
	 * deleteLogEventFailed builds the same event with the failure message key.
	 */
	private void deleteLogEvent(User user, Account account, HttpServletRequest request, String aliasName) {
		UserEvent userEvent = new UserEvent(); 
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("DELETE_CERTIFICATES_LOG");
		
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("DELETE_CERT_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder( (user!=null) ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder( request.getRemoteAddr() + "/" + request.getRemoteHost());
		dt.setNextPlaceHolder(aliasName);
		
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
    }
	/**
	 * Same fields as deleteLogEvent, with DELETE_CERT_FAILED_LOGGED as the message text.
	 */
	private void deleteLogEventFailed(User user, Account account, HttpServletRequest request, String aliasName) {
		UserEvent userEvent = new UserEvent(); 
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("DELETE_CERTIFICATES_LOG");
		
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("DELETE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder( (user!=null) ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder( request.getRemoteAddr() + "/" + request.getRemoteHost());
		dt.setNextPlaceHolder(aliasName);
		
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
    }
    /**
     * Downloads a server file as an attachment. FILE and IPADDRESS attributes arrive URL-encoded.
     * Three pseudo names render a server map as an HTML page instead of reading a file. Success
     * returns null because the response is already written. An empty result sets MSG_PROBLEM and
     * returns the configuration view.
     */
    public ModelAndView dwnldFile(HttpServletRequest request, HttpServletResponse response ) throws CommandExecutionException  {
        Map model = new HashMap();
        BufferedOutputStream out = null;
        byte[] byteArr = null;
        StringBuffer errors = new StringBuffer();     
        
        String inFileNameEncoded = (String)request.getAttribute("FILE");
        String ipAddressEncoded = (String)request.getAttribute("IPADDRESS");
        String inFileName = "";
        String ipAddress = "";
        try {
        	// If either attribute is null, decode throws. The catch only logs, leaving byteArr
        	// null, so the not-available message is shown.
        	inFileName = URLDecoder.decode(inFileNameEncoded, "UTF-8");
        	ipAddress = URLDecoder.decode(ipAddressEncoded, "UTF-8");
        	
           	// These names are matched exactly, including the leading '/'. Anything else is treated
           	// as a real path on the server.
           	if("/system.environment".equals(inFileName) 
            		|| "/system.properties".equals(inFileName)
            		|| "/BridgeGateController.properties".equals(inFileName)) {
           		
           		// these pseudo files are rendered as an HTML page built from the server's maps
           		StringBuffer sb = new StringBuffer();
           		sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
                sb.append("<!-- <!DOCTYPE HTML PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"> --> ");
                sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\"><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
                
           		if("/system.environment".equals(inFileName)) {
           			sb.append("<title>system.environment</title></head><body><table><tr><td>");
           			Map<String, String> envMap = SystemManager.getSystem(ipAddress).getSystemEnv();
               		sb.append(TextUtil.formatHashMapToStringSorted((envMap)));
           		} else if("/system.properties".equals(inFileName)) {
           			sb.append("<title>system.properties</title></head><body><table><tr><td>");
           			Map<String, String> propsMap = SystemManager.getSystem(ipAddress).getSystemProperties(); 
               		sb.append(TextUtil.formatHashMapToStringSorted((propsMap)));
           		} else if("/BridgeGateController.properties".equals(inFileName)) {
           			sb.append("<title>BridgeGateController.properties</title></head><body><table><tr><td>");
           			Map<String, String> propsMap = SystemManager.getSystem(ipAddress).getBridgeGateControllerProperties(); 
               		sb.append(TextUtil.formatHashMapToStringSorted((propsMap)));
           		}
           		
        		sb.append("</td></tr></table></body></html>");
        		byteArr = sb.toString().getBytes();
        		// '.html' is appended so that, for example, '/system.properties' is downloaded as
        		// 'system.properties.html'.
        		inFileName += ".html";
           	} else {
            	// Real files are read whole as bytes from the server named by ipAddress.
            	byteArr = SystemManager.getFileEJB().getFileAsBinary(ipAddress, inFileName, -1);
        	}
        } catch(Exception e) {
            Log.error(this.getClass(), e.getMessage(), e);
        }
        if(byteArr != null && byteArr.length > 0) {
            try {
            	response.setContentType("application/octet-stream");
            	response.setHeader("Content-Disposition","attachment; filename=" + inFileName);
                out = new BufferedOutputStream(response.getOutputStream());
                out.write(byteArr);
                out.flush();
                out.close();
            }catch(IOException e) {
                Log.error(this.getClass(), e.getMessage(), e);
            }
        }
        else {
            errors.append(LocalizedText.getLocalizedString("MSG_CONFIG_FILE_NAVAIL", LocaleContextHolder.getLocale()));
            errors.append("<BR>");
        }
        // The session message and the configuration view are used only when nothing could be sent.
        if(errors!=null && errors.length()>0 ) {
            request.getSession().setAttribute("MSG_PROBLEM",errors);
            return new ModelAndView( configView, model );
        }
        else {
            return null;
        }

    }
    /**
     * Shows and edits the two Kerberos files whose paths are the server's KerberosConfFile and
     * KerberosLoginFile properties. MODE=MODIFYFILE first writes the posted KRB.CONF and
     * LOGIN.CONF texts to those paths, each write failing on its own. Both files are then read
     * back for display.
     */
    public ModelAndView getKerberosProperties(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, UnknownHostException {
       
    	Map model = new HashMap();    
        User user = (User)sessionMgr.getUser(request);
        String MODE = request.getParameter("MODE");
        String krbConfFile = request.getParameter("KRB.CONF");
        String loginConfFile = request.getParameter("LOGIN.CONF");
        String serverIP = getInArg(request, "SERVER_IP");
        
        // A given SERVER_IP is remembered in the session. Without one, the session's last chosen
        // server is used.
        if (serverIP == null)
        	serverIP = sessionMgr.getServerIp(request);
        else
        	sessionMgr.setServerIp(request, serverIP);
        
        // The two writes are independent, so a failure of the first still lets the login file be
        // written.
        if("MODIFYFILE".equals(MODE)) {
        	try {
        		try {
	        		SystemManager.getFileEJB().writeFileToServer(serverIP, krbConfFile, SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosConfFile"), 4);
        		} catch(Exception e) {
        			Log.error(this.getClass(), e.getMessage(), e);
        		}
        		
        		try {
	        		SystemManager.getFileEJB().writeFileToServer(serverIP, loginConfFile, SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosLoginFile"), 4);
        		} catch(Exception e) {
        			Log.error(this.getClass(), e.getMessage(), e);
        		}
			} catch (Exception e) { 
				Log.error(this.getClass(), e.getMessage(), e);
			}
        }  
        
        try {
			// Each file is read in its own try, so one unreadable file still leaves the other in
			// the list.
			List<Map<String, String>> keberosFilesList = new ArrayList<Map<String, String>>();
			try {
				
				// fetch krb5.config
				Map<String, String> fileStatsMap = getKerberosFile(SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosConfFile"), request, response, serverIP);
				keberosFilesList.add(fileStatsMap);
			} catch(Exception e) { 
				Log.error(this.getClass(), e.getMessage(), e);
			}
			try { 
				// fetch login.config
				Map<String, String> fileStatsMap = getKerberosFile(SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosLoginFile"), request, response, serverIP);
				keberosFilesList.add(fileStatsMap);
			} catch(Exception e) { 
				Log.error(this.getClass(), e.getMessage(), e);
			}
			// The file list is put into a request attribute rather than into the model.
			request.setAttribute("KERBEROSFILESLIST", keberosFilesList);
		} catch (Exception e) { 
			Log.error(this.getClass(), e.getMessage(), e);
		}
        
        model = this.fillinServerIdentificationForDisplay(serverIP, model);
       
        // The KERBEROS flag allows editing. It is true for admin rights or Kerberos administration
        // rights.
        if(user.hasRight("ADMIN_RIGHTS") || user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS"))
			model.put("KERBEROS", true);
		else
			model.put("KERBEROS", false);
		
		return new ModelAndView(kerberosView, model);
    }
    /**
     * Reads one file with its stats from the session's server and prepares it for editing. Binary
     * files are refused with a localized message stored in the map. Text longer than MaxPostSize
     * leaves out KERBEROSFILE. XML text is pretty-printed. FILE_NAME and MODE are set even after
     * failures.
     */
    public Map<String, String> getKerberosFile(String inFileName, HttpServletRequest request, HttpServletResponse response, String serverIp) throws CommandExecutionException {
    	StringBuffer errors = new StringBuffer();
    	Map<String, String> fileStatsMap = null;
    	try {
    		
    		StringBuffer buf = new StringBuffer();
    	    String MODE = "text";
    	    String file    = "";
    	    String charsetName = "UTF-8"; // set default to UTF-8
    	    boolean tooLrg = false;
    	    
    	    try {
    	    	// The member is looked up from the session's server IP. The serverIp argument is
    	    	// used only to read MaxPostSize.
    	    	String serverIP = sessionMgr.getServerIp(request);
    	    	
    	    	Member member = SystemManager.getMemberByIp(serverIP);
    	    	fileStatsMap = SystemManager.getFileEJB(member).get().getFileWithStats(inFileName, 4, -1, charsetName);
	            
	            // isBinaryFile inspects a file on this node's tmp area, not the fetched text.
	            if(isBinaryFile(fileStatsMap, inFileName, request)) {
	            	String binaryExceptionMsg = LocalizedText.getLocalizedString("BINARY_FILE_EXCEPTION_MSG", LocaleContextHolder.getLocale()); 
	            	fileStatsMap.put("BINARY_FILE_EXCEPTION_MSG", binaryExceptionMsg);
	            	throw new Exception(binaryExceptionMsg);
	            }
	            
	            if(fileStatsMap != null)
	            	file = fileStatsMap.get("FILE");
    	    
	            // Determine if this is an XML file based on whether the file starts with '<',
	            // and tries to evaluate to an XML Document.
	            boolean isXMLFile;
	            try {
	                // A file counts as XML only if its trimmed text starts with '<' and it also
	                // parses. A parse error just leaves it as plain text.
	                isXMLFile = (file != null && file.trim().startsWith("<") && DOM.parseXML(file)!=null);
	            }
	            catch (Exception e) {
	                isXMLFile = false;
	            }
	            if(file != null) {
	            	buf = new StringBuffer(file);
	            	int maxPostSize = Integer.parseInt(SystemManager.getSystem(serverIp).getBridgeGatePropertyValue("MaxPostSize"));
	            	// -1 disables the limit. With MaxPostSize 1000 and a 1500-character file,
	            	// tooLrg is set, and KERBEROSFILE is not added to the map.
	            	if( maxPostSize > -1 && maxPostSize < buf.length() ) {
	            		errors.append(LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT1", LocaleContextHolder.getLocale()));
	            		errors.append(" ");
	            		errors.append(LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT2", LocaleContextHolder.getLocale()));
	                    errors.append("<BR>");
	                    buf = new StringBuffer(errors);
	                    tooLrg = true;
	                }
	                else {
	                	if(isXMLFile) {
	                		file = TextUtil.formatStringAsXML(file);
	                		buf = new StringBuffer(file);
	                	}
	                	
	                    tooLrg = false;
	                }
	            }
    	    } catch(Exception e) {
            	Log.error(this.getClass(), e.getMessage(), e);
            }
	        
    	    // A failed read leaves the map null, so a fresh one is created to carry the file name
    	    // and mode.
    	    if (fileStatsMap == null) fileStatsMap = new HashMap<String, String>(); // not written yet
    	    fileStatsMap.put("FILE_NAME", (inFileName!=null) ? inFileName : "");
    	    
    	    // When the file is too large, KERBEROSFILE is left out, so the view gets no editable
    	    // text.
    	    if(!tooLrg)
    	    	fileStatsMap.put( "KERBEROSFILE",  (buf != null && buf.length() > 0) ? buf.toString() : "");

    	    fileStatsMap.put( "MODE", (MODE!=null) ? MODE : "text");
	    } 
	    catch(Exception e) {
        	Log.error(this.getClass(), e.getMessage(), e);
        }
    	return fileStatsMap;
    }
    /**
     * Prepares the edit form for one account key. Each value is copied into the request
     * attributes, the model and the session. ACCOUNTKEY is URL-decoded; the other fields are
     * passed on as received. MODE is set to EDIT.
     */
    public ModelAndView editAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
      
        Map model = new HashMap();    
        try {
        	String accountKey = (String)request.getAttribute("ACCOUNTKEY");
            // A null ACCOUNTKEY makes decode throw. The catch logs it, and the form is rendered
            // with the entries added so far.
            request.setAttribute("ACCOUNTKEY", URLDecoder.decode(accountKey,"utf8"));
            model.put("ACCOUNTKEY",URLDecoder.decode(accountKey,"utf8"));
            request.getSession().setAttribute("ACCOUNTKEY",URLDecoder.decode(accountKey,"utf8"));
            
            String accountName = (String)request.getAttribute("ACCOUNT_NAME");
            request.setAttribute("ACCOUNT_NAME", accountName);
            model.put("ACCOUNT_NAME", accountName);
            request.getSession().setAttribute("ACCOUNT_NAME", accountName);
            
            String accountValue = (String)request.getAttribute("ACCOUNTVALUE");
            request.setAttribute("ACCOUNTVALUE", accountValue);
            model.put("ACCOUNTVALUE", accountValue);
            request.getSession().setAttribute("ACCOUNTVALUE", accountValue);
            
            String accountFldId = (String)request.getAttribute("ACCOUNTFIELDID");
            request.setAttribute("ACCOUNTFIELDID", accountFldId);
            model.put("ACCOUNTFIELDID", accountFldId);
            request.getSession().setAttribute("ACCOUNTFIELDID", accountFldId);
            
            String mode =  "EDIT";
			request.setAttribute("MODE", mode);
			model.put("MODE", mode);
			request.getSession().setAttribute("MODE", mode);
        } 
        catch (Exception e) {
            Log.debug(this.getClass()," editAccountKey Command Error",e);
            e.printStackTrace();
        }
        return new ModelAndView( getEditAccountKeyView(), model );
    }
    /**
     * Saves the posted connection through saveDataConnection and then redirects to the PDC admin
     * page on every path. Errors are logged only at debug level.
     */
    public ModelAndView savePdc(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        
        try {
        	
        	try {
    			saveDataConnection(request, response);
        	}catch (Exception ex){
    			if (Log.isDebug(this.getClass())) {
    				Log.debug(this.getClass(), " savePdc() error: ", ex);
    			}
    		}
		} 
        catch (Exception e) {
        	Log.debug(this.getClass()," listWfs Command Error",e);
        	e.printStackTrace();
		}
        return new ModelAndView (new RedirectView("/bridgegate/admin/repomgmt/pdcadmin", false));
    }
    /**
     * Loads one predefined data connection by the account, connection name and direction in the
     * request attributes. It wraps the connection as a PDCWrapper with the session user and stores
     * PDCLIST in the request and session for saveDataConnection. A null account sets nothing; ALL
     * stores an empty list.
     */
    public ModelAndView editPdc(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
      
        try {
        	
        	Map model = new HashMap();
        	String accountName = (String)request.getAttribute("ACCOUNT_NAME");
        	if(accountName != null) {
        		try {

        			List<PDCWrapper> pdcList = new ArrayList<PDCWrapper>();
        			
        			List pds = null;
        			// The account ID is looked up by name only for the wrapper, and a failed
        			// lookup leaves it null.
        			if (accountName != null && !"ALL".equalsIgnoreCase(accountName)) {
        				String pdcDirection = (String)request.getAttribute("pdcDirection");
        				String connName = (String)request.getAttribute("PDC");
        				String accountId = null;
        				try {
        					AdminPersister ap = AdminPersister.getInstance();
        					accountId = ap.getAccountIdForAccountName(accountName);
        				} catch (Exception e) {
        					Log.debug(this.getClass()," error getting AccountId For AccountName ",e);
        				}

        				// The persister returns the stored connection text, which
        				// parseDataConnections splits into records.
        				String pdc = BridgegatePersister.getInstance().getDataConnection(accountName, connName, pdcDirection);

        				if (pdc != null && !pdc.isEmpty()) {
        					try {
        						pds = parseDataConnections(accountName, pdc);
        					} catch (Exception e) {
        						Log.debug(this.getClass(), " error parsing DataConnections ", e);
        					}
                			
        					// Only a result of exactly one connection is used. Zero or several
        					// results leave the list empty.
        					if (pds != null && pds.size() == 1) {

        						DataConnection dc = (DataConnection)pds.get(0);
        						PDCWrapper pdcw = new PDCWrapper(accountId, accountName, dc.getName(), dc.getDirection(), dc, dc.getType());
        						if (pdcw != null) {
        							
        							User _sessionUser = (User)sessionMgr.getUser(request);
        							pdcw.setActiveUser(_sessionUser);
        							pdcList.add(pdcw);
        						}
        					}	
        				}
        			}
        			// The list is placed in the request, the model and the session.
        			// saveDataConnection later reads the session copy.
        			request.setAttribute("PDCLIST", pdcList);
        			model.put("PDCLIST",pdcList);
        			request.getSession().setAttribute("PDCLIST",pdcList);    
        		} 
        		catch (Exception e) {
        			Log.debug(this.getClass()," error getting PDC List ",e);
        		}
        	}
        }
        catch (Exception e) {
        	Log.debug(this.getClass()," listWfs Command Error",e);
        	e.printStackTrace();
        }
        // The model map is not passed on, so the view reads PDCLIST from the request or the
        // session.
        return new ModelAndView( getEditPdcView() );
    }
    /**
     * Deletes a key from the named account, reports the outcome through msger, logs
     * ACCOUNT_KEY_DELETED on success, and redirects to the account key admin page.
     */
    public ModelAndView deleteAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
      
        try {
        	TradingPartnerPersister db = TradingPartnerPersister.getInstance();
        	boolean success = false;
        	String accountKey = (String)request.getAttribute("ACCOUNTKEY");
        	String accountName = (String)request.getAttribute("ACCOUNT_NAME");
        	// The key arrives URL-encoded: 'my%20key' becomes 'my key'.
        	accountKey = URLDecoder.decode(accountKey, StandardCharsets.UTF_8.toString());
        	success = db.deleteKeyForAccount(accountKey, accountName);
        	if (success){
        		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_DELETED",LocaleContextHolder.getLocale()));
	            dt.setNextPlaceHolder(accountKey);
	            msger.INFO(dt.getText(),dt.getText());
	            logAccountKeyUserEvent( request,"ACCOUNT_KEY_DELETED");
        	}
        	else {
        		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_DELETING_ACCOUNTKEY",LocaleContextHolder.getLocale()));
	            dt.setNextPlaceHolder(accountKey);
	            msger.ERR(dt.getText(),dt.getText());
        	}
        } 
        catch (Exception e) {
        	Log.debug(this.getClass()," deleteAccountKey Command Error",e);
            e.printStackTrace();
        }
        return new ModelAndView (new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false));
    }
    /**
     * Renders a form to create a new Account key
     */
    public ModelAndView newAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        // Prepares the new-key form. With account option ALL, the form gets an accounts dropdown.
        // Otherwise a single bound account fills ACCOUNT_NAME when none was given. Each value is
        // mirrored into the request, the model and the session, and MODE is set to NEW.
        Map model = new HashMap();
        try {
            String accountKey = (String) request.getAttribute("ACCOUNTKEY");
            request.setAttribute("ACCOUNTKEY", accountKey);
            model.put("ACCOUNTKEY", accountKey);
            request.getSession().setAttribute("ACCOUNTKEY", accountKey);

            String accountName = (String) request.getAttribute("ACCOUNT_NAME");
            ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
            String accOption = (String) sessionMgr.getAccountOption(request);
            // The ALL check ignores case, and in that branch an empty ACCOUNT_NAME is left as it
            // is.
            if (StringUtils.equalsIgnoreCase(accOption, "ALL")) {
                model.put("ACCOUNTS", lbInputUtil.listDynAccsBox((String) request.getAttribute("AID"), _accounts, true));
                request.setAttribute("ACCOUNTS", model.get("ACCOUNTS"));
                request.getSession().setAttribute("ACCOUNTS", model.get("ACCOUNTS"));
            } else {
                if ((accountName == null || accountName.isEmpty()) && (_accounts != null && _accounts.size() == 1)) {
                    accountName = _accounts.get(0).getAccountName();
                }
            }
            
            request.setAttribute("accOption", accOption);
            model.put("accOption",accOption);
            request.getSession().setAttribute("accOption", accOption);

            request.setAttribute("ACCOUNT_NAME", accountName);
            model.put("ACCOUNT_NAME", accountName);
            request.getSession().setAttribute("ACCOUNT_NAME", accountName);

            String accountValue = (String) request.getAttribute("ACCOUNTVALUE");
            request.setAttribute("ACCOUNTVALUE", accountValue);
            model.put("ACCOUNTVALUE", accountValue);
            request.getSession().setAttribute("ACCOUNTVALUE", accountValue);

            String accountFldId = (String) request.getAttribute("ACCOUNTFIELDID");
            request.setAttribute("ACCOUNTFIELDID", accountFldId);
            model.put("ACCOUNTFIELDID", accountFldId);
            request.getSession().setAttribute("ACCOUNTFIELDID", accountFldId);

            String mode = "NEW";
            request.setAttribute("MODE", mode);
            model.put("MODE", mode);
            request.getSession().setAttribute("MODE", mode);
            
            ArrayList<HashMap<String,String>> newKeys = new ArrayList<HashMap<String,String>>();
            HashMap<String,String> map = new HashMap<String,String>();
            // One map with an empty key and value makes the view render a single blank input row.
            map.put("", "");
            newKeys.add(map);
            model.put("newKeys", newKeys);

        } catch (Exception e) {
            Log.debug(this.getClass(), " newAccountKey Command Error", e);
            e.printStackTrace();
        }
        return new ModelAndView(getNewAccountKeyView(), model);
    }
    /**
     * Creates or edits account keys
     */
    public ModelAndView saveAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        // Handles both form modes and then redirects to the account key admin page. EDIT compares
        // the submitted key and value with the stored record by field ID, then renames and updates
        // what changed. NEW scans the NEW_ACCOUNT_KEY parameters and creates each non-empty key,
        // skipping keys that already exist.
        Map model = new HashMap();
        try {
            String accountName = (String) request.getAttribute("ACCOUNT_NAME");
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();

            String mode = (String) request.getAttribute("MODE");
            String activeName = (String) request.getSession(true).getAttribute("ACTIVE_ACCOUNT_NAME");

            // Any other MODE, including null, changes nothing and only redirects.
            if ("EDIT".equals(mode)) {

                String accountKey = (String) request.getAttribute("ACCOUNTKEY");
                String accountValue = (String) request.getAttribute("ACCOUNTVALUE");
                String accountFldId = (String) request.getAttribute("ACCOUNTFIELDID");
                try {
                    TradingPartnerInfo accountData = db.getTradingPartnerInfoById(accountFldId);
                    //Check if AccountKey is modified
                    if (accountData != null && (accountKey != null) && !accountKey.isEmpty() && !accountKey.equals(accountData.getFieldKey())) {
                        // A rename is tried only when the key text differs. If a key with the new
                        // name already exists, the whole save stops with an error and a redirect,
                        // so the value update below is skipped as well.
                        Boolean isKeyAlreadyExists = checkAccountKeyAlreadyExistsForAccount(db, accountName, accountKey);
                        if (isKeyAlreadyExists) {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
                            dt.setNextPlaceHolder(accountKey);
                            msger.ERR(dt.getText(), dt.getText());
                            return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false), model);
                        }
                        boolean renamed = db.renameKeyForAccount(accountKey, accountData.getFieldKey(), accountName);
                        if (renamed) {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_RENAMED", LocaleContextHolder.getLocale()));
                            dt.setNextPlaceHolder(accountKey);
                            msger.INFO(dt.getText(), dt.getText());
                            logAccountKeyUserEvent(request, "ACCOUNT_KEY_MODIFIED");
                        } else {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_RENAMING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                            dt.setNextPlaceHolder(accountKey);
                            msger.ERR(dt.getText(), dt.getText());
                        }
                    }
                    //Check if AccountKeyFieldValue is modified
                    if (accountData != null && (accountValue != null) && !accountValue.equals(accountData.getFieldValue())) {
                        // The value update uses the submitted key name and runs only when the
                        // value differs from the stored one.
                        boolean success = db.updateValueForAccountKey(accountKey, accountValue,accountName);
                        if (success) {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_UPDATED", LocaleContextHolder.getLocale()));
                            dt.setNextPlaceHolder(accountKey);
                            msger.INFO(dt.getText(), dt.getText());
                            logAccountKeyUserEvent(request, "ACCOUNT_KEY_MODIFIED");
                        } else {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_UPDATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                            dt.setNextPlaceHolder(accountKey);
                            msger.ERR(dt.getText(), dt.getText());
                        }
                    }
                } catch (Exception e) {
                    Log.debug(this.getClass(), " saveAccountKey EDIT mode Command Error", e);
                    e.printStackTrace();
                    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_SAVING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                    dt.setNextPlaceHolder(accountKey);
                    msger.INFO(dt.getText(), dt.getText());
                }

            } else if ("NEW".equals(mode)) {

                String formAccountName = request.getParameter("accountOptions");
                if (formAccountName == null) {
                    formAccountName = accountName;
                }

                try {
                    Enumeration enumer = request.getParameterNames();
                    while (enumer.hasMoreElements()) {
                        String key = (String) enumer.nextElement();
                        if (key.startsWith("NEW_ACCOUNT_KEY")) {
                            // The row suffix follows the 15-character prefix: 'NEW_ACCOUNT_KEY3'
                            // gives '3', and the key and value are read as NEW_ACCOUNT_KEY3 and
                            // NEW_ACCOUNT_VALUE3. The bare prefix gives an empty suffix.
                            String rowIndex = (key != null && key.length() > 15) ? key.substring(15) : "";
                            String fieldKey = ServletRequestUtils.getStringParameter(request, "NEW_ACCOUNT_KEY" + rowIndex, null);
                            String fieldValue = ServletRequestUtils.getStringParameter(request, "NEW_ACCOUNT_VALUE" + rowIndex, null);
                            if (fieldKey != null && !fieldKey.isEmpty()) {
                                boolean success = false;
                                Boolean isKeyAlreadyExists = checkAccountKeyAlreadyExistsForAccount(db, formAccountName, fieldKey);
                                if (isKeyAlreadyExists) {
                                    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
                                    dt.setNextPlaceHolder(fieldKey);
                                    msger.ERR(dt.getText(), dt.getText());
                                    continue;
                                }
                                // The key is created first, and its value is set afterwards only
                                // if one was given. A created key whose value fails to save is
                                // reported as a creation error, although the key itself remains.
                                boolean created = db.createNewKeyForAccount(fieldKey, formAccountName);
                                if (fieldValue != null && !fieldValue.isEmpty()) {
                                    success = db.updateValueForAccountKey(fieldKey, fieldValue,formAccountName);
                                }
                                if (created) {
                                    if (fieldValue != null && !fieldValue.isEmpty() && !success) {
                                        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                                        dt.setNextPlaceHolder(fieldKey);
                                        msger.ERR(dt.getText(), dt.getText());
                                    } else {
                                        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_CREATED", LocaleContextHolder.getLocale()));
                                        dt.setNextPlaceHolder(fieldKey);
                                        msger.INFO(dt.getText(), dt.getText());
                                        ArrayList<String> vars = new ArrayList<String>();
                                        vars.add(fieldKey);
                                        // The created key is passed explicitly, because without
                                        // variables logAccountKeyUserEvent uses the ACCOUNTKEY
                                        // request attribute instead.
                                        logAccountKeyUserEvent(request, "ACCOUNT_KEY_ADDED", vars);
                                    }
                                } else {
                                    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                                    dt.setNextPlaceHolder(fieldKey);
                                    msger.ERR(dt.getText(), dt.getText());
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    Log.debug(this.getClass(), " saveAccountKey NEW mode Command Error", e);
                    e.printStackTrace();
                    msger.INFO(LocalizedText.getLocalizedString("ERR_SAVING_NEW_ACCOUNTKEY", LocaleContextHolder.getLocale()), LocalizedText.getLocalizedString("ERR_SAVING_NEW_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                }
            }
        } catch (Exception e) {
            Log.debug(this.getClass(), " saveAccountKey Command Error", e);
            e.printStackTrace();
        }
        return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false), model);
    }
    /**
     * True when the persister finds a record for the key under the account's ID. The account ID
     * comes from the account name through the same persister.
     */
    private Boolean checkAccountKeyAlreadyExistsForAccount(TradingPartnerPersister db, String formAccountName, String fieldKey) {
        String accountId = db.getAccountIdForAccountName(formAccountName);
        TradingPartnerInfo accountKeysAndFields = db.getAccountKeysAndFields(accountId, fieldKey);
        return (null != accountKeysAndFields) ? true : false;
    }
    /**
     * Starts or stops the scheduler through scheduleService in the caller's locale and returns a
     * new map holding only STATUS.
     */
    public Map updateSchedulerStatus(HttpServletRequest request, boolean status) throws CommandExecutionException {
        Map model = new HashMap();

        if (status) {
            scheduleService.startBridgeGateScheduler(LocaleContextHolder.getLocale());
        } else {
            scheduleService.stopBridgeGateScheduler(LocaleContextHolder.getLocale());
        }
        model.put("STATUS", status);

        return model;
    }
    /**
     * Produces memory and transaction chart data as JSON. Historical modes read stored stats rows
     * for one server or every active server and merge them by timestamp. REALTIME and RESETFILTER
     * use the active-transaction history. Results are also kept in the session before being
     * written, and the method returns null on every path.
     */
    public ModelAndView memChartView(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, Object> model = new HashMap<String, Object>();
        User _sessionUser = (User) getSessionMgr().getUser(request);

        HashMap formData = new HashMap();
        Response result = null;
        StringBuffer errors = new StringBuffer();
        List<String> allserversstat = new ArrayList<String>();
        List<ServerLoadStats> activeClusterStats = new ArrayList<ServerLoadStats>();
        Map<String, Long> wfsMap = new HashMap<>();
        List<Map<String, String>> actvChartValuesList = new ArrayList<Map<String, String>>();
        Map<String, String> chartValueMap = new HashMap<>();
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode linkChartValues = mapper.createArrayNode();

        String mode = (String) request.getAttribute("MODE");
        if (mode == null) {
            mode = request.getParameter("MODE");
        }
        model.put("MODE", mode);

        String updateMemChart = (String) request.getAttribute("CHART_UPDATE");
        if (updateMemChart == null) {
            updateMemChart = request.getParameter("CHART_UPDATE");
        }
        model.put("CHART_UPDATE", updateMemChart);

        // Defaults are ajaxmode CHART, refresh rate '0:3' (three seconds), chart start now, and
        // lasttick three seconds before the start. Each resolved value is also copied into the
        // request attributes.
        getSetKeyValues(request, model, "ajaxmode", "CHART");
        getSetKeyValues(request, model, "chartrefreshrate", "0:3");
        getSetKeyValues(request, model, "chartstart", dateNowStr());
        // With refresh '0:3' and chartstart 12:00:03, lasttick becomes 12:00:00 on the same date,
        // formatted like chartstart.
        getSetKeyValues(request, model, "lasttick", getDefaultlastTick((String) model.get("chartstart"), (String) model.get("chartrefreshrate")));

        try {
            String serverIP = (String) request.getAttribute("SERVER_IP");
            if (serverIP == null) {
                serverIP = request.getParameter("SERVER_IP");
            }
            if (serverIP == null)
                serverIP = "127.0.0.1";
            model.put("SERVER_IP", serverIP);

            String serverURL = (String) request.getAttribute("SERVER_URL");
            if (serverURL == null) {
                serverURL = request.getParameter("SERVER_URL");
            }
            if (serverURL == null)
                serverURL = "127.0.0.1";
            model.put("SERVER_URL", serverURL);
            String chartWfsDateString = (String) request.getAttribute("CHART_WFS_DATE");
            if (chartWfsDateString == null)
                chartWfsDateString = request.getParameter("CHART_WFS_DATE");
            String startDateString = (String) request.getAttribute("START_DATE");
            if (startDateString == null)
                startDateString = request.getParameter("START_DATE");

            if (startDateString != null && startDateString.length() > 0) {
                // Dates arrive without seconds, so ':00' and ':59' make the window include both
                // end minutes completely.
                startDateString = startDateString + ":00";
            }

            String endDateString = (String) request.getAttribute("END_DATE");
            if (endDateString == null)
                endDateString = request.getParameter("END_DATE");
            if (endDateString != null && endDateString.length() > 0) {
                endDateString = endDateString + ":59";
            }

            // All three dates are parsed with the US locale, whatever the user's locale is.
            Date startDate = (startDateString != null && !startDateString.isEmpty() ? DateUtil.convertDateTime(startDateString, Locale.US) : null);
            Date endDate = (endDateString != null && !endDateString.isEmpty() ? DateUtil.convertDateTime(endDateString, Locale.US) : null);
            Date chartWfsStartDate = (chartWfsDateString != null && !chartWfsDateString.isEmpty() ? DateUtil.convertDateTime(chartWfsDateString, Locale.US) : null);

            // RESETFILTER discards the dates, so the 24-hour default below applies and the form
            // fields are not echoed back.
            if ("RESETFILTER".equals(mode)) {
                startDate = null;
                endDate = null;
                startDateString = null;
                endDateString = null;
            }

            // Validate form entry within itself
            if ((endDate != null) && (startDate != null) && startDate.after(endDate))
                errors.append("<br>" + LocalizedText.getLocalizedString("ERR_TIMESEQUENCE_ENTRY", LocaleContextHolder.getLocale()));

            // Default window: the last 24 hours
            if (startDate == null && endDate == null) {
                // Both dates are defaulted only when both are null. A single missing date stays
                // null and is passed to the persister as it is.
                Calendar nowcal = Calendar.getInstance();
                Calendar yesterdaycal = (Calendar) nowcal.clone();
                yesterdaycal.add(Calendar.DATE, -1);

                startDate = yesterdaycal.getTime();
                endDate = nowcal.getTime();

            }
            if (startDate != null) {
                model.put("START_DT", startDate);
            }

            // On validation errors, the raw parameters are copied into FORM_DATA so the filter
            // form can be shown again.
            if ((errors != null) && (errors.length() > 0)) {
                Enumeration enumeration = request.getParameterNames();
                while (enumeration.hasMoreElements()) {
                    String key = (String) enumeration.nextElement();
                    if (key.equals("transactionStatusFromForm")) {
                        String[] values = request.getParameterValues(key);
                        formData.put(key, values);
                    } else {
                        formData.put(key, request.getParameter(key));
                    }
                }
            }

            // Add filter form entries to model
            if (!"RESETFILTER".equals(mode)) {
                model.put("START_DATE", startDateString);
                model.put("END_DATE", endDateString);
            }

            if ("chart_wfs".equalsIgnoreCase(mode))
                model.put("CHART_WFS_DATE", startDateString);

            // FORM_DATA receives every model entry set so far, including the chart defaults and
            // dates.
            formData.putAll(model);
            model.put("FORM_DATA", formData);

            HashMap<String, ArrayList<String>> serverStatsHM = new HashMap<String, ArrayList<String>>();
            HashMap<String, ArrayList<String>> serverWFStatsHM = new HashMap<String, ArrayList<String>>();

            // The stored-statistics branch covers every mode except REALTIME and RESETFILTER,
            // including a null mode.
            if (!"REALTIME".equalsIgnoreCase(mode) && !"RESETFILTER".equalsIgnoreCase(mode)) {
                if ("chart_wfs".equalsIgnoreCase(mode)) {
                    // chart_wfs turns each workflow count row into a [workflow key, count] pair
                    // for the link chart. The first five columns of each row feed LinkChartValues.
                    serverWFStatsHM = BridgegatePersister.getInstance().getServerStatWFCounts(serverIP, chartWfsStartDate);

                    if (serverWFStatsHM != null && !serverWFStatsHM.isEmpty()) {
                        for (String key : serverWFStatsHM.keySet()) {
                            List<String> al = serverWFStatsHM.get(key);

                            LinkChartValues lcv = new LinkChartValues(al.get(0), al.get(1), al.get(2), al.get(3), al.get(4));
                            ArrayNode arrayNode2 = mapper.createArrayNode();
                            arrayNode2.add(lcv.getWfKey());
                            arrayNode2.add(lcv.getCount());
                            linkChartValues.add(arrayNode2);
                        }
                    }
                } else {
                    List<ServerLoadStats> clusterStatsList = new ArrayList<ServerLoadStats>();
                    List<HashMap<String, ArrayList<String>>> allServerStatsMaps = new ArrayList<HashMap<String, ArrayList<String>>>();

                    // ALLSERVERS collects one stats map per active server. Otherwise only the
                    // active server whose IP matches is read, and nothing is read if that IP is
                    // not active.
                    if (serverIP != null && serverIP.equalsIgnoreCase("ALLSERVERS")) {
                        Iterable<ServerLoadStats> clusterStats = SystemManager.getActiveServerClusterStatsRealTime();
                        clusterStatsList = Lists.newArrayList(clusterStats);

                        for (ServerLoadStats stats : clusterStats) {
                            serverStatsHM = BridgegatePersister.getInstance().getServerStatRecords(stats.getIpAddress(), startDate, endDate);

                            allServerStatsMaps.add(serverStatsHM);

                        }

                    } else {
                        // The single-server branch still walks the active list, so that
                        // clusterStatsList carries the matching entry for host-name lookup.
                        Iterable<ServerLoadStats> clusterStats = SystemManager.getActiveServerClusterStatsRealTime();

                        for (ServerLoadStats stats : clusterStats) {
                            if (serverIP != null && serverIP.equalsIgnoreCase(stats.getIpAddress())) {
                                clusterStatsList.add(stats);

                                serverStatsHM = BridgegatePersister.getInstance().getServerStatRecords(serverIP, startDate, endDate);

                                allServerStatsMaps.add(serverStatsHM);
                                break;
                            }
                        }
                    }

                    // With one map, rows are emitted in time order using each row's own time. With
                    // several maps, the union of timestamps is used, so a server missing a tick
                    // simply has no column in that row.
                    if (allServerStatsMaps.size() == 1) {
                        if (serverStatsHM != null && !serverStatsHM.isEmpty()) {
                            List<String> keys = new ArrayList<String>(serverStatsHM.keySet());
                            try {
                                //sort the keys list
                                Collections.sort(keys, new Comparator<String>() {
                                    @Override
                                    public int compare(String s1, String s2) {
                                        // Keys are 'yyyy-MM-dd HH:mm:ss' strings compared as
                                        // LocalDateTime values. A key that fails to parse throws
                                        // inside the comparator; the catch logs it, and the key
                                        // list is then used as it stands.
                                        LocalDateTime ldt1 = LocalDateTime.parse(s1, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                        LocalDateTime ldt2 = LocalDateTime.parse(s2, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                        int cmpr = ldt1.compareTo(ldt2);
                                        return (cmpr);
                                    }
                                });
                            } catch (Exception e) {
                                Log.debug(getClass(), "Error sorting chart stats keys ", e);
                            }

                            for (String key : keys) {
                                chartValueMap = new HashMap<>();
                                List<String> al = serverStatsHM.get(key);

                                // Row columns used here: 0 is the time, 1 the server IP, 2 the
                                // memory in bytes and 5 the total transactions. Memory is shown in
                                // whole megabytes: 536870912 bytes gives '512'.
                                chartValueMap.put("time", al.get(0));

                                // lasttick ends as the last emitted time, and the next
                                // updateMemChart request uses it as its cut-off.
                                model.put("lasttick", al.get(0));
                                // getHostName maps the row's IP to the server name, giving columns
                                // such as 'node1_MemoryUsed'. An unknown IP keeps the IP itself as
                                // the prefix.
                                String hostname = getHostName(clusterStatsList, al.get(1));
                                chartValueMap.put(hostname + "_MemoryUsed", String.valueOf(Long.valueOf(al.get(2)) / (1024 * 1024)));
                                chartValueMap.put(hostname + "_Total_Transactions", al.get(5));

                                actvChartValuesList.add(chartValueMap);

                            }
                        }
                    } else {
                        List<String> keys = new ArrayList<String>();

                        for (HashMap<String, ArrayList<String>> map : allServerStatsMaps) {
                            for (String key : new ArrayList<String>(map.keySet())) {
                                if (!keys.contains(key))
                                    keys.add(key);
                            }
                        }

                        try {
                            //sort the keys list
                            Collections.sort(keys, new Comparator<String>() {
                                @Override
                                public int compare(String s1, String s2) {
                                    LocalDateTime ldt1 = LocalDateTime.parse(s1, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                    LocalDateTime ldt2 = LocalDateTime.parse(s2, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                                    int cmpr = ldt1.compareTo(ldt2);
                                    return (cmpr);
                                }
                            });
                        } catch (Exception e) {
                            Log.debug(getClass(), "Error sorting chart stats keys ", e);
                        }

                        for (String key : keys) {
                            chartValueMap = new HashMap<>();

                            chartValueMap.put("time", key);

                            model.put("lasttick", key);
                            for (HashMap<String, ArrayList<String>> map : allServerStatsMaps) {
                                List<String> al = map.get(key);

                                if (al != null && al.size() > 0) {
                                    String hostname = getHostName(clusterStatsList, al.get(1));
                                    chartValueMap.put(hostname + "_MemoryUsed", String.valueOf(Long.valueOf(al.get(2)) / (1024 * 1024)));
                                    chartValueMap.put(hostname + "_Total_Transactions", al.get(5));
                                }
                            }

                            actvChartValuesList.add(chartValueMap);
                        }
                    }
                }
            } else { // REALTIME or RESETFILTER
                // REALTIME and RESETFILTER clear MODE, in both the request and the model, before
                // reading the live transaction history.
                try {
                    request.setAttribute("MODE", "");
                    model.put("MODE", "");

                    ActvTxnParams form = new ActvTxnParams();
                    form.setWfGroup(null);
                    // A specific server URL restricts the transaction service to that server. An
                    // empty URL or ALLSERVERS leaves the selection null, which covers every
                    // server.
                    form.setSrvrSelect((serverURL != null && !serverURL.isEmpty() && !"ALLSERVERS".equalsIgnoreCase(serverURL)) ? serverURL : null);
                    model.put("ajaxmode", "CHART");

                    ITxnService txnService = new TxnServiceImpl();
                    // A copy of the model is passed, so the service's additions stay out of the
                    // response model. Only activeThreadsHistoricalStats is taken back from it.
                    Map<String, Object> tempModel = new HashMap<String, Object>(model);

                    tempModel = txnService.getActiveTransactions(tempModel, form, LocaleContextHolder.getLocale());

                    List<Map<String, Object>> filteredActiveThreadsHistoricalStats = (List<Map<String, Object>>) tempModel.get("activeThreadsHistoricalStats");

                    if (filteredActiveThreadsHistoricalStats != null && !filteredActiveThreadsHistoricalStats.isEmpty()) {
                        // updateMemChart is the incremental refresh: only entries newer than
                        // lasttick are emitted, and the ticks list ensures each time is emitted
                        // once.
                        if ("updateMemChart".equalsIgnoreCase(updateMemChart)) {
                            //get values based on lastTick
                            List<LocalDateTime> ticks = new ArrayList<>();
                            // lasttick and each entry time are parsed with dateTimeFormat. The
                            // atZone/toLocalDateTime round trip returns the same local time,
                            // except inside a daylight-saving gap.
                            LocalDateTime lastTickDT = LocalDateTime.parse((String) model.get("lasttick"), dateTimeFormat).atZone(ZoneId.systemDefault()).toLocalDateTime();
                            for (Map<String, Object> mp : filteredActiveThreadsHistoricalStats) {
                                LocalDateTime statsDT = LocalDateTime.parse(String.valueOf(mp.get("time")), dateTimeFormat).atZone(ZoneId.systemDefault()).toLocalDateTime();

                                // Entries at or before lasttick are skipped. lasttick itself
                                // advances to the time of each new entry emitted.
                                if (lastTickDT.compareTo(statsDT) < 0 && !ticks.contains(statsDT)) {
                                    ticks.add(statsDT);
                                    chartValueMap = new HashMap<>();

                                    // Key suffixes decide the column: _Active is skipped, _memUsed
                                    // becomes prefix_MemoryUsed in megabytes, _Total becomes
                                    // key_Transactions, and _wfs holds per-workflow counts. For
                                    // example, 'node1_memUsed' = '1073741824' gives
                                    // 'node1_MemoryUsed' = '1024'.
                                    for (String key : mp.keySet()) {
                                        if ("time".equalsIgnoreCase(key)) {
                                            chartValueMap.put(key, (String) mp.get(key));
                                            model.put("lasttick", (String) mp.get(key));
                                        } else if (key.endsWith("_Active")) {
                                            continue;
                                        } else if (key.endsWith("_memUsed")) {
                                            // Only the text before the first '_' is kept as the
                                            // prefix, so a server name that itself contains '_' is
                                            // cut at that point.
                                            String[] splits = key.split("_");
                                            chartValueMap.put(splits[0] + "_MemoryUsed", String.valueOf(Long.valueOf((String) mp.get(key)) / (1024 * 1024)));
                                        } else if (key.endsWith("_Total")) {
                                            chartValueMap.put(key + "_Transactions", (String) mp.get(key));
                                        } else if (key.endsWith("_wfs")) {
                                            try {
                                                // wfsMap is recreated for every _wfs key
                                                // encountered, so at the end it holds only the
                                                // counts from the last one processed.
                                                wfsMap = new HashMap<>();
                                                Map<String, Long> wfCountsMap = (Map<String, Long>) mp.get(key);

                                                if (wfCountsMap != null && !wfCountsMap.isEmpty()) {
                                                    for (String wfKey : wfCountsMap.keySet()) {
                                                        if (wfsMap.keySet().contains(wfKey)) {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey) + wfsMap.get(wfKey));
                                                        } else {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey));
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }

                                    actvChartValuesList.add(chartValueMap);
                                }
                            }

                        } else {
                            // Full load: every entry becomes a row, but workflow counts are taken
                            // only when counter equals size minus 1. With 5 entries, counter 4
                            // picks the fourth entry; with a single entry, none is picked.
                            int counter = 1;
                            for (Map<String, Object> mp : filteredActiveThreadsHistoricalStats) {
                                chartValueMap = new HashMap<>();
                                for (String key : mp.keySet()) {
                                    if ("time".equalsIgnoreCase(key)) {
                                        chartValueMap.put(key, (String) mp.get(key));
                                        model.put("lasttick", (String) mp.get(key));
                                    } else if (key.endsWith("_Active")) {
                                        continue;
                                    } else if (key.endsWith("_memUsed")) {
                                        String[] splits = key.split("_");
                                        chartValueMap.put(splits[0] + "_MemoryUsed", String.valueOf(Long.valueOf((String) mp.get(key)) / (1024 * 1024)));
                                    } else if (key.endsWith("_Total")) {
                                        chartValueMap.put(key + "_Transactions", (String) mp.get(key));
                                    } else if (key.endsWith("_wfs")) {
                                        // Only the entry at that position contributes to wfsMap,
                                        // so the workflow pie reflects one moment rather than the
                                        // whole history.
                                        if (counter == (filteredActiveThreadsHistoricalStats.size() - 1)) {

                                            try {
                                                wfsMap = new HashMap<>();
                                                Map<String, Long> wfCountsMap = (Map<String, Long>) mp.get(key);

                                                if (wfCountsMap != null && !wfCountsMap.isEmpty()) {
                                                    for (String wfKey : wfCountsMap.keySet()) {
                                                        if (wfsMap.keySet().contains(wfKey)) {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey) + wfsMap.get(wfKey));
                                                        } else {
                                                            wfsMap.put(wfKey, wfCountsMap.get(wfKey));
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }
                                actvChartValuesList.add(chartValueMap);
                                counter++;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                List<String> actvChartValues = new ArrayList<String>();

                // actvChartValues is the union of the column names across all rows, in first-seen
                // order, for the chart legend and series.
                if (actvChartValuesList != null && !actvChartValuesList.isEmpty()) {
                    for (Map<String, String> m : actvChartValuesList) {
                        for (String key : m.keySet()) {
                            if (!actvChartValues.contains(key))
                                actvChartValues.add(key);
                        }
                    }
                }

                // The session copies are what the JSON below reads back, so the response content
                // is taken from the session, not from the local lists.
                request.getSession().setAttribute("actvChartValuesList", actvChartValuesList);
                request.getSession().setAttribute("actvChartValues", actvChartValues);
                request.getSession().setAttribute("wfsChartList", wfsMap);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ModelAndView mAndV = null;

        try {
            // Any validation error sends status 500 with the model and the error text instead of
            // chart data.
            if (!Strings.isNullOrEmpty(errors.toString())) {
                model.put("error", errors.toString());
                result = new Response(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, model);
            } else {

                Map chartModel = new HashMap<String, Object>();

                // chart_wfs returns only the link chart pairs. Other modes return rows, column
                // names, lasttick and the workflow pairs, with counts written as strings.
                if ("chart_wfs".equalsIgnoreCase(mode)) {
                    chartModel.put("linkChartData", linkChartValues);
                } else {
                    chartModel.put("actvchartjson", request.getSession().getAttribute("actvChartValuesList"));
                    chartModel.put("actvchartvalues", request.getSession().getAttribute("actvChartValues"));
                    chartModel.put("lasttick", model.get("lasttick"));

                    ArrayNode wfsChartValues = mapper.createArrayNode();
                    wfsMap = (Map<String, Long>) request.getSession().getAttribute("wfsChartList");

                    for (String key : wfsMap.keySet()) {
                        ArrayNode arrayNode2 = mapper.createArrayNode();
                        arrayNode2.add(key);
                        arrayNode2.add(String.valueOf(wfsMap.get(key)));

                        wfsChartValues.add(arrayNode2);
                    }

                    chartModel.put("wfschartjson", wfsChartValues);
                }

                result = new Response(HttpServletResponse.SC_OK, chartModel);
            }

            // The HTTP status comes from the Response: 200 for chart data, or 500 when validation
            // errors were found.
            response.setContentType("application/json");
            response.setStatus(result.getResultCode());

            // Write the model as JSON
            new ObjectMapper().writeValue(response.getWriter(), result.getModel());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Always null, because the JSON body written above is the whole response.
        return mAndV;

    }
    /**
     * Logs an account key event without extra variables. The three-argument form then uses the
     * ACCOUNTKEY request attribute as the only variable.
     */
    private void logAccountKeyUserEvent(HttpServletRequest request, String type) {
        logAccountKeyUserEvent(request, type, null);
    }
    /**
     * Resolves the active account from the ACCOUNT_NAME attribute and logs through a new
     * GroupServiceImpl. Any failure is logged at debug level and not passed on, so a logging
     * problem never interrupts the key change itself.
     */
    private void logAccountKeyUserEvent(HttpServletRequest request, String type, ArrayList<String> variables) {
        try {
            String accountKey = (String) request.getAttribute("ACCOUNTKEY");
            String accountName = (String) request.getAttribute("ACCOUNT_NAME");

            User _sessionUser = (User) getSessionMgr().getUser(request);

            IGroupService groupService = new GroupServiceImpl();

            // The account ID comes from AdminPersister by name; an unknown name is passed to
            // getActiveAccount as whatever the lookup returned.
            Account _account = groupService.getActiveAccount(AdminPersister.getInstance().getAccountIdForAccountName(accountName), LocaleContextHolder.getLocale());

            try {
                // When variables is null, it is replaced with a one-element list holding the
                // ACCOUNTKEY request attribute.
                if (variables == null) {
                    variables = new ArrayList<>();
                    variables.add(accountKey);
                }
                groupService.logUserEvent(_account, null, _sessionUser, type, request, LocaleContextHolder.getLocale(), variables);
            } catch (Exception e) {
                Log.debug(getClass(), " logAccountKeyUserEvent Error logging user event for: accountKey=" + accountKey, e);
                e.printStackTrace();
            }
        } catch (Exception e) {
            Log.debug(getClass(), " logAccountKeyUserEvent Error logging user event", e);
            e.printStackTrace();
        }
    }
	/**
	 * Fetch the times for all servers in cluster.
	 * @param request
	 * @param response
	 * @return
	 * @throws CommandExecutionException
	 */
	public String getServerClusterCurrentTimes(HttpServletRequest request,
								HttpServletResponse response)
				throws CommandExecutionException {
		// Returns the service's cluster time string. A null or empty result, or any exception,
		// gives an empty string.
		String retVal = "";
		try {
			retVal = serverService.getServerClusterCurrentTimes();

		} catch (Exception ex) {
			if (Log.isDebug(this.getClass()))
				Log.debug(getClass(), "", ex);
		}
		if (retVal == null || retVal.isEmpty())
			retVal = "";
		return retVal;
		}
	/**
	 * Gets the default URL for a given database type
	 * 
	 * @param request
	 * @param databaseType
	 * @return
	 */
	public static String getDefaultURLForDatabaseType(HttpServletRequest request, String databaseType) throws CommandExecutionException	{
		// Looks up DEFAULT_URL in the driver map entry for the type. A blank type, an unknown type
		// or any error returns an empty string. The request argument is not used.
		String databaseTypeDefaultURL = null;
		try {
			HashMap dbs = BridgeGateController.getInstance().getDatabaseDrivers();
			if (databaseType != null && databaseType.trim().length() > 0) {
				// An unknown type makes attrMap null. The NullPointerException this causes is
				// caught below and yields the empty result.
				HashMap attrMap = (HashMap)dbs.get(databaseType);
				databaseTypeDefaultURL = (String)attrMap.get("DEFAULT_URL");
			}
		} catch (Exception e) {
		}
		return databaseTypeDefaultURL != null ? databaseTypeDefaultURL : "";
	}
	/**
	 * Refresh Bridgegate configuration
	 * 
	 * @param request
	 * @param response
	 * @return
	 * @throws CommandExecutionException
	 */
	public ModelAndView refreshBGCfg(HttpServletRequest request,
			HttpServletResponse response)
					throws CommandExecutionException {			
		// Reloads the configuration for SERVER_IP, adds a success notice, the downloadable files
		// and the rights level, and returns the configuration page.
		User user = (User) sessionMgr.getUser(request);
		String serverIP = (String)request.getAttribute("SERVER_IP");
		if (serverIP == null) {
			serverIP = request.getParameter("SERVER_IP");
		}
    	// The model starts as the map returned by refreshConfiguration, and SERVER_IP is added to
    	// it afterwards.
    	Map model = serverService.refreshConfiguration(LocaleContextHolder.getLocale(), serverIP);
    	model.put("SERVER_IP", serverIP);
    	msger.INFO(LocalizedText.getLocalizedString("REFRESHED_BGXML", LocaleContextHolder
				.getLocale()), "Success. Bridgegate xml was refreshed ");
    	getDownloadableFiles(request, response, model);
		
		addServerConfigRights(request,model);
		return new ModelAndView(configView, model);
	}
	public void afterPropertiesSet() throws Exception {
		
	}
	/**
	 * return a boolean value of true or false for a valid wfKey
	 * 
	 * @param wfKey
	 * @return boolean
	 * @throws Exception
	 */
	private boolean isValid(String wfKey) throws Exception {
		// A workflow key counts only when it is non-empty and is not one of the placeholders
		// SELECT or ALL, compared case-sensitively.
		boolean retVal = false;
		try {
			if ( wfKey != null && !wfKey.isEmpty() 
					&& !"SELECT".equals(wfKey)
					&& !"ALL".equals(wfKey)) {
				retVal = true;
			}
		} catch (Exception e) {
			
		}
		return retVal;
	}
	/**
	 * logs a user restart event
	 * 
	 * @param user
	 * @param account
	 * @param stats
	 */
	private void logRestartEvent(User user,
			Account account, ServerLoadStats stats) {
		// SERVER_MANAGEMENT_HISTORY_ event with placeholders for user name, account name, server
		// name and server URL. A null account is tolerated; any other failure is dropped.
		try {
			UserEvent userEvent = new UserEvent();
			userEvent.setAccountId(account != null ? account.getAccountId() : null);
			userEvent.setUserId(user.getId());
			userEvent
					.setType("SERVER_MANAGEMENT_HISTORY_");
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
					"RESTART_LOG", LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder(account != null ? account.getAccountName() : "UNKNOWN");
			dt.setNextPlaceHolder(stats.getName());
			dt.setNextPlaceHolder(stats.getURL());
			userEvent.setDescription(dt.getText());
			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
			
		}
	}
	/**
	 * logs a user start event
	 * 
	 * @param user
	 * @param account
	 * @param stats
	 */
	private void logStartEvent(User user,
			Account account, ServerLoadStats stats) {
		// Same event shape as logRestartEvent, with START_LOG as the message text.
		try {
			UserEvent userEvent = new UserEvent();
			userEvent.setAccountId(account != null ? account.getAccountId() : null);
			userEvent.setUserId(user.getId());
			userEvent
					.setType("SERVER_MANAGEMENT_HISTORY_");
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
					"START_LOG", LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder(account != null ? account.getAccountName() : "UNKNOWN");
			dt.setNextPlaceHolder(stats.getName());
			dt.setNextPlaceHolder(stats.getURL());
			userEvent.setDescription(dt.getText());
			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
			
		}
	}
	/**
	 * logs a user stop event
	 * 
	 * @param user
	 * @param account
	 * @param stats
	 */
	private void logStopEvent(User user,
			Account account, ServerLoadStats stats) {
		// Same event shape as logRestartEvent, with STOP_LOG as the message text.
		try {
			UserEvent userEvent = new UserEvent();
			userEvent.setAccountId(account != null ? account.getAccountId() : null);
			userEvent.setUserId(user.getId());
			userEvent
					.setType("SERVER_MANAGEMENT_HISTORY_");
			DynamicText dt = new DynamicText(LocalizedText.getLocalizedString(
					"STOP_LOG", LocaleContextHolder.getLocale()));
			dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
			dt.setNextPlaceHolder(account != null ? account.getAccountName() : "UNKNOWN");
			dt.setNextPlaceHolder(stats.getName());
			dt.setNextPlaceHolder(stats.getURL());
			userEvent.setDescription(dt.getText());
			UserEventPersister.logEvent(userEvent);
		} catch (Exception e) {
			
		}
	}
	/**
	 * Returns the files available for download, grouped by server
	 * @param request
	 * @param response
	 * @param serverIP
	 * @return
	 * @throws CommandExecutionException
	 */
	public Map<ServerLoadStats, List<FileProperties>> getDownloadableFilesMap(HttpServletRequest request,
							HttpServletResponse response, String serverIP) throws CommandExecutionException {
		// Delegates to the service in the caller's locale. A failure is logged at debug level and
		// returns null, which getDownloadableFiles treats as no files.
		Map<ServerLoadStats, List<FileProperties>> retMap = null;
		try {
			retMap = serverService.getDownloadableFilesMap(
					LocaleContextHolder.getLocale(), serverIP);
			
		} catch (Exception e) {
			Log.debug(getClass(), " getDownloadableFilesMap() ", e);
		}
		return retMap;
	}
	/**
	 * Returns the pooled data source properties, grouped by server
	 * @param request
	 * @param response
	 * @return
	 * @throws CommandExecutionException
	 */
	public Map<ServerLoadStats, List<Properties>> getComboPooledDataSourcePropertiesMap(HttpServletRequest request, HttpServletResponse response) 
			throws CommandExecutionException {
		// Delegates to the service for every server's pooled data sources. A failure is logged at
		// debug level and returns null, which getDBPoolProperties treats as an empty list.
		Map<ServerLoadStats, List<Properties>> retMap = null;
		try {
			retMap = serverService.getComboPooledDataSourcePropertiesMap(
					LocaleContextHolder.getLocale());
			
		} catch (Exception e) {
			Log.debug(getClass(), " getComboPooledDataSourcePropertiesMap() ", e);
		}
		return retMap;
	}
	public void restartLog4j() {
	}
	/**
	 * checks to see if a file is binary
	 * 
	 * @param fileStatsMap
	 * @param inFileName
	 * @param request
	 * @return
	 */
	private boolean isBinaryFile(Map<String, String> fileStatsMap, String inFileName,
			HttpServletRequest request) throws Exception {
		
		// Decides from a file on this node, not from the fetched text. The path is the tmp
		// prefix's parent plus FILE_NAME from the map when present, else the tmp prefix plus the
		// requested name. Any non-null FormatIdentification result counts as binary.
		boolean retVal = false;
		
		// Clear the BINARY_FILE_EXCEPTION_MSG
		request.getSession()
				.setAttribute("BINARY_FILE_EXCEPTION_MSG", null);

		// The tmp prefix is resolved with flag 2, where the upload handlers use flag 4.
		String filePathUpToTmp = SystemManager.getFileEJB().prefixFile(
				"tmp", 2);
		String fileName = null;
		if (fileStatsMap != null) {
			fileName = fileStatsMap.get("FILE_NAME");
		}
		// The path is cut after the last '/': '/a/b/tmp' gives '/a/b/'. FILE_NAME is therefore
		// taken relative to the directory that contains tmp.
		String filePathUpToArchive = filePathUpToTmp.substring(0,(filePathUpToTmp.lastIndexOf("/") + 1));
        String filePathUpToTmpFile = "";
        if (fileName != null) {
			filePathUpToTmpFile = (filePathUpToArchive + fileName);
        } else {
        	filePathUpToTmpFile = (filePathUpToTmp + "/" + inFileName);
        }
		File file = new File(filePathUpToTmpFile);
		// identify examines the file's content and returns a description only for formats it
		// recognises.
		FormatDescription fd = FormatIdentification.identify(file);
		if (fd != null) { // If null, it's not a binary file
			retVal = true;
		}
		
		return retVal;
	}
	/**
	 * return the unicode format of a file
	 * @param inFileName 
	 * 
	 * @return "UTF-16" for UTF-16 files, otherwise null
	 * @throws Exception
	 * 
	 */
	private String getUnicodeEncoding(String inFileName) throws Exception {
		
	    // Searches the tmp prefix's parent recursively for a file with the given name and reports
	    // UTF-16 when XmlReader detects UTF-16, UTF-16BE or UTF-16LE; any other encoding returns
	    // null. The shared field is reset first so that a match from an earlier call is not
	    // reused.
	    filePath = "";
		String filePathUpToTmp = SystemManager.getFileEJB().prefixFile(
				"tmp", 2);
		String filePathUpToArchive = filePathUpToTmp.substring(0,(filePathUpToTmp.lastIndexOf("/")+ 1));
		File dir = new File(filePathUpToArchive);
		
		// traverseFiles stores its result in the filePath field, which is read on the next line.
		traverseFiles(dir.listFiles(), inFileName);
		
		// If no file matched, filePath is still empty, and XmlReader is given a File with an empty
		// path.
		XmlReader xr = new XmlReader(new File(filePath));
		try {
			String fileEncoding = xr.getEncoding();
			if (fileEncoding.equals("UTF-16") || fileEncoding.equals("UTF-16BE") || fileEncoding.equals("UTF-16LE")) {
				return "UTF-16";
			}
		} finally {
			xr.close();
		}
		return null;
	}
	/**
	 * Depth-first walk over the given files. Each match overwrites filePath, so the last match
	 * found wins.
	 */
	private void traverseFiles(final File[] files, String inFileName) {

		for (final File file : files) {

			if (file.isDirectory()) {
				traverseFiles(file.listFiles(), inFileName);
			} else if (file.isFile() && file.getName().equals(inFileName)) {
				// The absolute path of this match replaces any earlier one in the shared field.
				filePath = file.getAbsolutePath();
			}

		}
	}
	/**
	 * Parse the dataConnections string and returns it as a list of DataConnection objects.
	 * The account name is ignored.
	 * 
	 * @param accountName
	 * @param dataConnections
	 * @return
	 */
	@Deprecated
	public List<DataConnection> parseDataConnections(String accountName, String dataConnections) {
		// Kept for callers that still pass an account name. The name is ignored, and the
		// single-argument parser does all the work.
		return parseDataConnections(dataConnections);
	}
	/**
	 * Parse the dataConnections string and returns it as a list of DataConnection objects
	 * 
	 * @param dataConnections
	 * @return
	 */
	public List<DataConnection> parseDataConnections(String dataConnections) {
		List<DataConnection> connections = new ArrayList<DataConnection>();
		while(true) {
			dataConnections = dataConnections.substring("\u001d".length());
			try {
				String completeDataConnection = "";
				// When another record follows, the remainder keeps its leading delimiter, which
				// the next pass strips.
				if (dataConnections.indexOf("\u001d") != -1) {
					
					completeDataConnection = dataConnections.substring(0, dataConnections.indexOf("\u001d"));
					dataConnections = dataConnections.substring(dataConnections.indexOf("\u001d"));
					String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf("\u001e"));
					String connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\u001e") + "\u001e".length());
					
					// Create a DataConnection object
					DataConnection dc = new DataConnection(URLDecoder.decode(connectionName,"UTF-8"),
							URLDecoder.decode(connectionData,"UTF-8"));
					connections.add(dc);
						
				} else {
					// The last record has no following delimiter. It takes the rest of the string
					// and ends the loop.
					completeDataConnection = dataConnections;
					String connectionName = completeDataConnection.substring(0, completeDataConnection.indexOf("\u001e"));
					String connectionData = completeDataConnection.substring(completeDataConnection.indexOf("\u001e") + "\u001e".length());
					
					// Create a DataConnection object
					DataConnection dc = new DataConnection(URLDecoder.decode(connectionName,"UTF-8"),
							URLDecoder.decode(connectionData,"UTF-8"));
					connections.add(dc);
					break;
					
				}
			} catch (Exception e) {
				Log.debug(this.getClass(),"Exception: "+e.getMessage(),e);
			}
			
		}
		
		return connections;
	}
	/**
	 * Save Dataconnections to DB
	 * 
	 * @param request
	 * @param response
	 */
	public void saveDataConnection(HttpServletRequest request,
			HttpServletResponse response) {
		// Saves the posted property values for one data connection. The PDCWrapper comes from the
		// session's PDCLIST, or is reloaded when the request names a different connection.
		// Properties outside the adapter's key list are dropped, each key is set from its arg_
		// parameter, the map is stored for the account, and the account's cached pools are
		// cleared.
		try {
			HashMap<String, String> props = null;
			PDCWrapper pdcw = null;
			//PDCList from the session (the list holds the pdc information for all poolAdapter/DataConnection)
			//PDC== pool adapter/Dataconnection
			//List of PDCWrapper
			List<PDCWrapper> pdcList = (ArrayList<PDCWrapper>) request.getSession().getAttribute("PDCLIST");
			// The account, direction and name posted by the form identify which connection is
			// being saved.
			String accountName = request.getParameter("accountName");
			String pdcDirection = request.getParameter("pdcDirection");
			String connName = request.getParameter("connName");
			
			//checks to see if the user has clicked on a different connection
			//compare the connName/direction/accountName
			//check the PDCList and get the PDCWrapper object for the current ConnName
			
			if (pdcList != null && !pdcList.isEmpty()) {
				
				// Only the first list entry is compared with the request. editPdc stores a list
				// holding at most that one wrapper.
				pdcw = pdcList.get(0);
				
				// A mismatch on any of the three values, or a null among them, makes the method
				// load the connection again and append a new wrapper to the session list.
				if (pdcw == null || accountName == null || !accountName.equals(pdcw.getAccountName()) 
						|| pdcDirection==null || !pdcDirection.equals(pdcw.getDirection())
						|| connName==null || !connName.equals(pdcw.getConnName()) ) {
					//the connname/direction/accountName doesn't match the first pdcList entry
					List pds = null;
					String accountId = null;
					try {
						AdminPersister ap = AdminPersister.getInstance();
						accountId = ap.getAccountIdForAccountName(accountName);
					} catch (Exception e) {
						Log.debug(getClass()," error getting AccountId For AccountName ",e);
					}

					//using accountName/connName/direction retrieve information from DB (BGPersister)
					String pdc = BridgegatePersister.getInstance().getDataConnection(accountName,connName, pdcDirection);
					// Only a stored connection that parses to exactly one record replaces pdcw.
					// Otherwise the first list entry stays in use.
					if( pdc !=null && !pdc.isEmpty()){
						try{
							//returns a list of data connections
							pds = parseDataConnections(accountName, pdc);
						} catch(Exception e){
							Log.debug(getClass()," error parsing DataConnections ",e);
						}
						//now retrieve out the data connection for this accountName/connName/direction
						//create a PDCWrapper instance and store it in the session list
						if(pds != null && pds.size()==1){
							//should only have 1 matching
							DataConnection dc = (DataConnection) pds.get(0);
							// The new wrapper carries the session user and is appended to the same
							// session list object.
							pdcw = new PDCWrapper( accountId, accountName, dc.getName(), dc.getDirection(), dc, dc.getType());
							if( pdcw != null ){
								User _sessionUser = (User) sessionMgr.getUser(request);
								pdcw.setActiveUser(_sessionUser);
								//add to the pdcList
								pdcList.add(pdcw);
							}
						}			
					}
					
				}

				//now get the props from the PDCWrapper (PDC==pool adapter/dataconnection item)
				props = (HashMap<String, String>) pdcw.getDataConnection().getProps().clone();
				
				// The properties used here are a clone of the wrapper's map, so the pruning and
				// edits below do not alter the connection object held in the session.
				if (props==null)
					props = new HashMap<String, String>();
			}
			
			//pdcKey = attribute key
			List<String> pdcAdapterKeyList = pdcw.getPDCAdapterKeyList();
			
			/*
			 * remove all keys that are not in the pdcAdapterKeyList; but still remain
			 * in the props being returned from the middleware(bridgegate server)
			 */
			try {
				// Removing through the iterator allows pruning during iteration without a
				// ConcurrentModificationException. Keys the adapter does not declare are removed,
				// and a null key list keeps them all.
				for (Iterator<String> keyIterator = props.keySet().iterator(); keyIterator.hasNext();) {
					String key = keyIterator.next();
					if (pdcAdapterKeyList!=null && !pdcAdapterKeyList.contains(key))
						keyIterator.remove();
				}
			} catch (Exception e) {
				Log.debug(this.getClass(),
						"Exception: "+e.getMessage(),e);
			}
			
			//pdcKey = attribute key
			try{
				// Every declared key is set from the form, including keys whose parameter is
				// absent, which passes null to setPDCProperty.
				for(String pdcKey:pdcAdapterKeyList){
					// Each declared key is read from a parameter named 'arg_' plus the key, such
					// as 'arg_url'. setPDCProperty decides how the raw value is stored.
					String formValue = request.getParameter("arg_" + pdcKey);
					pdcw.setPDCProperty(props, pdcKey, formValue,request);
				}
			} catch (Exception e) {
				Log.debug(this.getClass(),
						"Exception: "+e.getMessage(),e);
			}
			
			try{
				//only need one pair for the connection name
				Map<String,String> connection = new HashMap<String,String>();
				// The stored key is the URL-encoded connection name joined to the direction by the
				// literal '%1D'. The stored value is the URL-encoded toString of the property map.
				String connectionname = URLEncoder.encode(pdcw.getDataConnection().getName(),"UTF-8")+ "%1D" + pdcw.getDataConnection().getDirection();
				connection.put(connectionname, URLEncoder.encode(props.toString(),"UTF-8"));
				User user = (User) sessionMgr.getUser(request);
				// The client address and host are attached to the session user before the
				// persister call that records the update.
				user.setIpAddressAction(request.getRemoteAddr() + "/" + request.getRemoteHost());
				BridgegatePersister.getInstance().updateDataConnectionForAccount(connection, accountName,null,user);
			} catch (Exception e) {
				Log.debug(this.getClass(),"Exception: "+e.getMessage(),e);
			}
			
			try{
				
				// Remove any cached connection pools associated with this account
				// since they will now be outdated	
				ISystem sysBean = SystemManager.getSystem();
				// The account's predefined pools and the data connection cache are cleared after
				// the save, as the comment above explains; a failure here is logged as an error.
				sysBean.clearPredefinedPools(accountName);				
				
				sysBean.clearDataConnectionCache();
				
			} catch(Exception e){
				Log.error(this.getClass(),e.getMessage(),e);
			}
			
		} catch (Exception ex) {

			Log.debug(this.getClass(),"Exception: "+ex.getMessage(),ex);

		}

	}
    /*====================
    *Restore view
    ====================*/
    public ModelAndView restoreView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException
    {
        
        // Lists transaction backup files and, when dontRestore=false, starts restores for the
        // selected IDs. Files come from the active and history backup locations. Each gets a
        // control-table record, restores in progress are listed separately, and the list honours
        // the file-name filter and the hide-active flag.
        Map model = new HashMap();
        try {
            List<RestoreProperties> restoreList = new ArrayList<>();
            List<RestoreProperties> restoreInProgresList = new ArrayList<>();
            BridgeGateController bgc = BridgeGateController.getInstance();
            String dbHistoryRootDir = bgc.getDbBackUpActiveTransLoc();
            List<File> filesList = new ArrayList<>();
            
            // Retention settings are copied from the database backup schedule first, because the
            // hide-active calculation below reads the active retention period.
            setActiveAndHistoryRententionPeriod();
            
            // The restore branch runs only for an explicit false. A missing parameter only lists
            // the files.
            if (ServletRequestUtils.getBooleanParameter(request, "dontRestore") != null && !ServletRequestUtils.getBooleanParameter(request, "dontRestore")){
                String[] restoreIds = null;
                // Select-all sends the comma-separated ID list; otherwise the checked restoreIds
                // values are used. ' 1, 2' yields '1' and '2' after trimming.
                if (null != request.getParameter("selectall")){
                    String list = request.getParameter("restoreList");
                    restoreIds = Arrays.stream(list.split(","))
                            .map(String::trim)
                            .toArray(String[]::new);
                } else {
                    restoreIds = request.getParameterValues("restoreIds");
                }
                try {
                    if (null != restoreIds && restoreIds.length > 0) {
                        Log.debug(getClass(), " restoreView(): restoreIds:" + Arrays.toString(restoreIds));
                        User user = (User)sessionMgr.getUser(request);
                        Account account = new Account();
                        ArrayList<Account> _accounts = (ArrayList)sessionMgr.getAccountRefs(request);
                        if(_accounts != null && _accounts.size() == 1)
                        {
                            account =_accounts.get(0);
                        }else{
                            account = new Account();
                        }
                        invokeRestoreAsync(restoreIds, bgc, user, account, request);
                    }
                    
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
            }
            
            // Both locations are listed recursively for names matching bg_transactions*.
            File[] fileList1 = FileUtil.sortFileListRecursively(dbHistoryRootDir,"bg_transactions*");
            if(null != fileList1 && fileList1.length >0) {
                filesList.addAll(Arrays.asList(fileList1));
            }
            
            // The history location is scanned only when its path does not contain the active one.
            // With active /bk and history /bk/hist, the history files were already found by the
            // recursive scan above.
            if (!bgc.getDbBackUpHistoryTransLoc().contains(dbHistoryRootDir)) {
                File[] fileList2 = FileUtil.sortFileListRecursively(bgc.getDbBackUpHistoryTransLoc(),"bg_transactions*");
                if(null != fileList2 && fileList2.length >0) {
                    filesList.addAll(Arrays.asList(fileList2));
                }
            }
            
            // if filter is used
            Boolean filterUsed = false;
            Boolean showPendingUi = false;
            Boolean hideLoading = true;
            // A non-blank fileNameContains switches on a case-sensitive substring filter on the
            // file name.
            String fileName = ServletRequestUtils.getStringParameter(request, "fileNameContains", null);
            if (StringUtils.isNotBlank(fileName)) {
                filterUsed = true;
            }
            
            // names of zip files without extension
            List<String> inProgressFiles = filesList.stream().map(File::getName)
                    .filter(s -> s.toLowerCase().endsWith(".zip"))
                    .map(FilenameUtils::removeExtension)
                    .collect(Collectors.toList());
            
            if(null != filesList && filesList.size() > 0) {
                
                // Every file is registered in the control table if needed, even files the filter
                // or the hide rule then leaves out of the list.
                for(File file : filesList) {
                    if (filterUsed && !file.getName().contains(fileName)){
                        continue;
                    }
                    
                    Path filePath = file.toPath();
                    // Each file's creation time and size come from BasicFileAttributes.
                    BasicFileAttributes attrs = Files.readAttributes(filePath, BasicFileAttributes.class);
                    RestoreProperties rp = new RestoreProperties();
                    rp.setFileName(file.getName());
                    // The backup is dated one day before the file's creation instant, so a file
                    // created at 02:00 is labelled with the previous day.
                    Date creationDate = new Date(attrs.creationTime().to(TimeUnit.MILLISECONDS));
                    // db dump date is the day before file creation
                    Date dayBefore = new Date(creationDate.getTime() - 24 * 60 * 60 * 1000);
                    rp.setTransactionDate(dayBefore);
                    String location = file.getParent();
                    rp.setFileLocation(location);
                    rp.setFileSize(TextUtil.formatSizeString(attrs.size(), false));
                    rp.setFileDate(creationDate);
                    
                    // Files already in the control table reuse their record. A record with a null
                    // or zero ID counts as absent.
                    TransBackupHistory transBackupHistory = BridgegatePersister.getInstance().getBackupHistoryByFileName(file.getName());
                    
                    String name = FilenameUtils.removeExtension(file.getName());
                    if (null != transBackupHistory && null != transBackupHistory.getId() && transBackupHistory.getId() > 0) {
                        // Control table contains the files(For newly added files)
                        showPendingUi = addControlTblProps(restoreInProgresList, showPendingUi, rp, transBackupHistory);
                    } else {
                        // The name without its extension is split on '_', and the last part
                        // decides whether the file can be registered.
                        String [] names= name.split("_");
                        if(null != names && names.length > 0 && names[names.length-1].length() == 6){
                            // Call to add files in control table if not present
                            String lastElement = names[names.length-1];
                            // A six-character last part is read as yymmdd: a suffix 'aabbcc'
                            // becomes '20aa-bb-cc', which is passed with the file to
                            // addEntryinControlTable before the record is read back.
                            String fileDateStr1 = String.format("20%s-%s-%s", lastElement.substring(0,2), lastElement.substring(2,4), lastElement.substring(4,6));
                            BridgegatePersister.getInstance().addEntryinControlTable(fileDateStr1,file);
                            transBackupHistory = BridgegatePersister.getInstance().getBackupHistoryByFileName(file.getName());
                            showPendingUi = addControlTblProps(restoreInProgresList, showPendingUi, rp, transBackupHistory);
                        }else {
                            // Files without that suffix are shown as active backups that cannot be
                            // restored, with ID 0.
                            rp.setRestore(false);
                            rp.setId(0L);
                            rp.setStatus(BackUpStatus.ACTIVE_TRANSACTION_BACKUP.getStatus());
                        }
                    }
                    
                    // hideActive defaults to true when absent. It is read again for every file,
                    // but only the last value reaches the model.
                    hideLoading = ServletRequestUtils.getBooleanParameter(request, "hideActive");
                    if (hideLoading == null){
                        hideLoading = true;
                    }
                    
                    SimpleDateFormat yearFormatter = new SimpleDateFormat("yyyy");
                    String year = yearFormatter.format(new Date());
                    
                    // The hidden folders are the year folders under the active location, from the
                    // year activeDays ago through this year. With 30 days in early January, that
                    // is last year and this year.
                    int activeDays = Integer.parseInt(bgc.getDbActiveRetentionPeriod());
                    Date dateBefore30Days = org.apache.commons.lang.time.DateUtils.addDays(new Date(), -activeDays);
                    String prevYear = yearFormatter.format(dateBefore30Days);
                    
                    
                    // create Set of all previous year paths to hide those checkboxes
                    Set<String> activeLocationPaths = getPreviousYearPaths(prevYear, year, bgc.getDbBackUpActiveTransLoc());
                    
                    // normalize separators to match the paths in the set
                    String path = location.replaceAll("\\\\", "/");
                    // Backslashes were turned into '/' so Windows paths match the set, which uses
                    // '/' as well.
                    if ((null != hideLoading && hideLoading) && (activeLocationPaths.contains(path))) {
                        continue;
                    }
                    
                    // skip sql files whose zip is also listed
                    if (inProgressFiles.contains(name) && file.getName().toLowerCase().endsWith(".sql")){
                        // A .sql file is skipped when a .zip with the same base name was found, so
                        // only the zip is listed.
                        continue;
                    }
                    restoreList.add(rp);
                }
            }
            
            // SHOW_PENDING_UI is true when at least one file's control record has a restore status
            // that addControlTblProps shows.
            model.put("SHOW_PENDING_UI", showPendingUi);
            if(null != restoreInProgresList && restoreInProgresList.isEmpty()){
            }
            
            if(null != restoreList && restoreList.isEmpty()){
            }
            
            model.put("RESTORE_TRANSACTION_HISTORY", restoreList);
            model.put("RESTORE_INPROGRESS_TRANSACTIONS",restoreInProgresList);
            model.put("HIDE_ACTIVE", hideLoading);
            if (CollectionUtils.isNotEmpty(restoreList)) {
                // restoreIdsList is the comma-joined IDs of the listed files, which the select-all
                // option posts back as restoreList.
                List<Long> collect = restoreList.stream().map(RestoreProperties::getId).collect(Collectors.toList());
                model.put("restoreIdsList",StringUtils.join(collect, ','));
            }else {
                model.put("restoreIdsList", "");
            }
            
            if (null != ServletRequestUtils.getBooleanParameter(request, "loadSelectAll") && ServletRequestUtils.getBooleanParameter(request, "loadSelectAll")){
                model.put("SELECT_ALL", true);
            }else {
                model.put("SELECT_ALL", false);
            }
            // Adds the page refresh rate (parameter, then session, then default) and remembers it
            // in the session.
            model = getRefreshRateInfo(model, request, response, false);
        }catch(Exception ex) {
            // Any failure is printed and its message shown as ERROR_MSG. The model keeps whatever
            // was added before the failure.
            ex.printStackTrace();
            model.put("ERROR_MSG", ex.getMessage());
        }
        
        
        return new ModelAndView(this.restoreView, model);
    }
    /**
     * Returns path/year for each year from prevYear through year inclusive, with backslashes
     * turned into '/'. For a year Y and prevYear Y-1 under 'C:\bk', the result is 'C:/bk/Y-1' and
     * 'C:/bk/Y'.
     */
    private Set<String> getPreviousYearPaths(String prevYear, String year, String path) {
        int oldestYear = Integer.parseInt(prevYear);
        int currYear = Integer.parseInt(year);
        Set<String> folderPaths = new HashSet<>();
        // If prevYear is later than year, the loop does not run and the set is empty.
        while (oldestYear <= currYear) {
            folderPaths.add((path + File.separator + String.valueOf(oldestYear++)).replaceAll("\\\\", "/"));
        }
        return folderPaths;
    }
    /**
     * Copies the retention days of the 'Database Backup Transaction Tables' system schedule into
     * BridgeGateController. A value below zero leaves the current setting unchanged.
     */
    private void setActiveAndHistoryRententionPeriod() throws Exception {
        BridgeGateController bgc = BridgeGateController.getInstance();
        List<Schedule> sysScheds = BridgegatePersister.getInstance().getSystemSchedules();
        for (Schedule sched: sysScheds) {
            // The schedule is matched by exact name, and only the first match is used.
            if (sched != null && "Database Backup Transaction Tables".equals(sched.getName())) {
                if (sched.getActiveTransRetentionDays() > -1) {
                    bgc.setDbActiveRetentionPeriod(sched.getActiveTransRetentionDays()+ "");
                }
                if (sched.getHistoricalTransRetentionDays() > -1) {
                    bgc.setDbHistoricallRetentionPeriod(sched.getHistoricalTransRetentionDays() + "");
                }
                break;
            }
        }
    }
    /**
     * Handles one of two settings: the connection monitor rate when doConnMon is true, else the
     * restore page rate. Each is resolved from the parameter, then the session, then
     * BridgeGateController.RestoreRefreshRate, and stored back in the session.
     */
    private Map getRefreshRateInfo(Map model, HttpServletRequest request, HttpServletResponse response, boolean doConnMon) throws CommandExecutionException {
        if (doConnMon){
            String connmon_refreshrate = request.getParameter("connmon_refreshrate");
            // The session key is suffixed with the request's local host name, so each address this
            // server answers on keeps its own rate.
            String CONNMON_REFRESHRATE = "CONNMON_REFRESHRATE" + request.getLocalName();
            if (connmon_refreshrate == null || connmon_refreshrate.isEmpty()){
                connmon_refreshrate = (String)request.getSession().getAttribute(CONNMON_REFRESHRATE);
            }
            if (connmon_refreshrate == null || connmon_refreshrate.isEmpty()){
                connmon_refreshrate = BridgeGateController.RestoreRefreshRate;
            }
            model.put("connmon_refreshrate", connmon_refreshrate);
            request.getSession().setAttribute(CONNMON_REFRESHRATE, connmon_refreshrate);
        }
        else{
            String refreshrate = request.getParameter("refreshrate");
            String RESTOREREFRESHRATE = "RESTOREREFRESHRATE" + request.getLocalName();
            if (refreshrate == null || refreshrate.isEmpty()){
                refreshrate = (String)request.getSession().getAttribute(RESTOREREFRESHRATE);
            }
            if (refreshrate == null || refreshrate.isEmpty()){
                refreshrate = BridgeGateController.RestoreRefreshRate;
            }
            model.put("refreshrate", refreshrate);
            request.getSession().setAttribute(RESTOREREFRESHRATE, refreshrate);
        }
        
        return model;
    }
    /**
     * Fills the ID, restore flag and status from the control record. It adds the entry to the
     * in-progress list when the record is marked for display and its status is restoring, pending,
     * successful or an error. A missing record returns the flag unchanged.
     */
    private Boolean addControlTblProps(List<RestoreProperties> restoreInProgresList, Boolean showPendingUi, RestoreProperties rp, TransBackupHistory transBackupHistory) {
        if (null != transBackupHistory && null != transBackupHistory.getId() && 0L != transBackupHistory.getId()) {
            rp.setRestore(transBackupHistory.isDataPurged());
            rp.setId(transBackupHistory.getId());
            String [] statuses = null;
            // Status text may hold a history joined by '$'. Only the last segment is used: 'tsA -
            // OK$tsB - Restoring' gives 'Restoring'.
            if (transBackupHistory.getStatus().contains("$")){
                String[] statuses1 = transBackupHistory.getStatus().split("\\$");
                statuses = statuses1[statuses1.length -1].split("-");
            }else {
                statuses = transBackupHistory.getStatus().split("-");
            }
            // A status without a "-" splits into a single element, which is then used whole.
            if (statuses.length > 1) {
                // The part after the first '-' is the status. Text without '-' is used whole after
                // trimming.
                rp.setStatus(statuses[1].trim());
            }else{
                rp.setStatus(statuses[0].trim());
            }
            String status = statuses[statuses.length > 1 ? 1 : 0].trim();
            // ERROR is matched as a prefix, because error statuses carry their reason after the
            // word.
            if (transBackupHistory.isShowData() && (status.equalsIgnoreCase(BackUpStatus.RESTORING.getStatus()) || status.equalsIgnoreCase(BackUpStatus.PENDING_RESTORE.getStatus())  || status.equalsIgnoreCase(BackUpStatus.RESTORE_SUCCESSFUL.getStatus()) || status.startsWith(BackUpStatus.ERROR.getStatus())) ){
                showPendingUi = true;
                restoreInProgresList.add(rp);
            }
            
            return showPendingUi;
        }
        
        return showPendingUi;
    }
    /**
     * Marks the selected backups as pending restore, then submits one restore task per file.
     * Non-zip files run on a pool of 10 threads. Zip files are queued on a single-thread executor,
     * so they run one after another. Files found in neither backup location are skipped.
     */
    private void invokeRestoreAsync(String[] restoreIds, BridgeGateController bgc, User user, Account account, HttpServletRequest request) throws IOException {
        
        BridgegatePersister persister = BridgegatePersister.getInstance();
        List<TransBackupHistory> historyBackupList = persister.getBackupHistoryByIds(restoreIds);
        SimpleDateFormat statusFormatter = new SimpleDateFormat("yyMMdd HH:mm:ss");
        // Status strings start with a 'yyMMdd HH:mm:ss' stamp followed by ' - ', the shape
        // addControlTblProps splits on.
        String pendingStatus = statusFormatter.format(new Date())+" - " + BackUpStatus.PENDING_RESTORE.getStatus();
        // Update files to pending restore
        persister.updateBackupHistoryByIds(restoreIds, pendingStatus, null);
        // A new pool is created for each call, so restores started by separate requests do not
        // share a thread limit.
        ExecutorService executorService = Executors.newFixedThreadPool(10);
        Map<Long,String> highMBFiles = new HashMap<Long,String>();
        
        // The client address and host go into every restore event. Without a request,
        // UNKNOWN/UNKNOWN is used.
        String ipAddress = null != request ? request.getRemoteAddr() + "/" + request.getRemoteHost() : "UNKNOWN/UNKNOWN";
        String filePath = "";
        BridgegatePersister bp = BridgegatePersister.getInstance();
        for(TransBackupHistory history : historyBackupList) {
            String filePath1 = null;
            String backupActivePath = bgc.getDbBackUpActiveTransLoc();
            String fileName = history.getFileName();
            // The active location is searched first, then the history location.
            filePath = getFilePath(backupActivePath, fileName);
            if(StringUtils.isBlank(filePath)){
                
                // if not found in backupActivePath path , then check in backup history path
                filePath = getFilePath(bgc.getDbBackUpHistoryTransLoc(), fileName);
            }
            
            // The full path is the containing directory found by getFilePath joined with the
            // stored file name.
            if (StringUtils.isNotBlank(filePath)) {
                filePath1 = filePath + File.separator + fileName;
            } else {
                continue;
            }
            
            // zip files are restored later, one at a time
            if (fileName.toLowerCase().endsWith("zip")) {
                
                // Zip files are not submitted here. They are recorded with their size in bytes and
                // queued on the single-thread executor after the loop.
                BasicFileAttributes attrs = Files.readAttributes(new File(filePath1).toPath(), BasicFileAttributes.class);
                long MEGABYTE = 1024L * 1024L;
                Long bytesToMegabytes = attrs.size() / MEGABYTE;
                highMBFiles.put(attrs.size(), filePath1);
                continue;
            }
            
            runExecutor(user, account, executorService, fileName, filePath1, ipAddress, bp);
        }
        // shutdown() stops new submissions but lets queued restores run. The method returns
        // without waiting for them.
        executorService.shutdown();
        
        // The zip restores share one worker, so at most one of them runs at a time, alongside any
        // remaining non-zip tasks in the other pool.
        if( highMBFiles.size() > 0 ) {
            ExecutorService singleExecutorService = Executors.newSingleThreadExecutor();
            Log.info(getClass(), "total file sizes in order : " + highMBFiles.keySet().toString());
            for (Map.Entry<Long, String> entry : highMBFiles.entrySet()) {
                String filePath1 = entry.getValue();
                Log.info(getClass(),"Processing file: " + entry.getValue() + " with size " + String.valueOf(entry.getKey()));
                runExecutor(user, account, singleExecutorService, (new File(filePath1)).getName(), filePath1, ipAddress, bp);
            }
            singleExecutorService.shutdown();
            
        }
        
    }
    /**
     * Submits one restore task: the status becomes RESTORING with the user's ID, the backup script
     * runs, and the outcome text is logged as a RESTORE_TRANS_HISTORY user event. unlockTables
     * runs in the finally block whether or not the script succeeded.
     */
    private void runExecutor(User user, Account account, ExecutorService executorService, String fileName, String filePath1, String ipAddress, BridgegatePersister bp) {
        // SimpleDateFormat keeps mutable state, so each call creates its own instance and no
        // formatter is shared between pool threads.
        SimpleDateFormat statusFormatter = new SimpleDateFormat("yyMMdd HH:mm:ss");
        executorService.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                String status = "";
                try {
                    // The RESTORING status is written before the script starts, so the restore
                    // page shows the file as restoring while it runs.
                    status = statusFormatter.format(new Date())+" - " + BackUpStatus.RESTORING.getStatus();
                    bp.updateBackupHistoryByFileName(fileName, status, user.getId());
                    
                    bp.executeBackupScript(filePath1);
                    status = "Status: Successfully Restored File";
                    return true;
                }catch(Exception e) {
                    status = String.format("Status: Restore Failed due to %s", e.getMessage());
                    return false;
                    
                }finally {
                    // Tables are unlocked and the event is logged on success and on failure. The
                    // Boolean result itself is not read by the caller.
                    bp.unlockTables();
                    addUserEvent(user, account, fileName, ipAddress, status);
                    
                }
            }
        });
    }
    /**
     * Restore event placeholders are filled in order: user name, client address, file name and
     * final status text.
     */
    private void addUserEvent(User user, Account account, String fileName, String ipAddress, String status) {
        UserEvent userEvent = new UserEvent();
        userEvent.setAccountId(account.getAccountId());
        userEvent.setUserId(user.getId());
        userEvent.setType("RESTORE_TRANS_HISTORY");
        
        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("RESTORE_LOGGED",LocaleContextHolder.getLocale()));
        dt.setNextPlaceHolder(user!=null ? user.getUserName() : "UNKNOWN");
        
        
        dt.setNextPlaceHolder(ipAddress);
        dt.setNextPlaceHolder(fileName);
        dt.setNextPlaceHolder(status);
        userEvent.setDescription(dt.getText());
        UserEventPersister.logEvent(userEvent);
    }
    /**
     * Searches up to three directory levels below the root for a case-insensitive name match and
     * returns the parent directory of the first hit. No match or an unreadable root returns null.
     */
    private String getFilePath(String backupActivePath, String fileName) throws IOException {
        String filePath = null;
        try {
            // Files.find walks the tree lazily, and the stream is closed by try-with-resources.
            try (final Stream<Path> stream = Files.find(Paths.get(backupActivePath), 3, (path, attr) -> {return path.getFileName().toString().equalsIgnoreCase(fileName);})) {
                
                    // An empty stream makes get() throw NoSuchElementException, which the catch
                    // turns into the null result.
                    Path pathObj = stream.findFirst().get();
                    return pathObj.toFile().getParent();
                }
        }catch (Exception ex) {
            logger.debug(String.format("file %s not found in given path %s", fileName, backupActivePath));
            return filePath;
        }
        
    }
	/**
	 * Lists system schedules with their next and last run times and shows which server runs the
	 * scheduler. MODE=BACKUPNOW with one of two schedule keys first runs the administrative or
	 * transaction table backup and logs it.
	 */
	public ModelAndView sysSchedsView(HttpServletRequest request, HttpServletResponse response)
			throws CommandExecutionException {
		Map model = new HashMap();
		String mode = (String) request.getAttribute("MODE");
		User user = (User) sessionMgr.getUser(request);
		String accountName = "";
        Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList)sessionMgr.getAccountRefs(request);
        if (_accounts != null && _accounts.size() == 1) {
            accountName = ((_accounts.get(0)).getAccountName());
            account =((_accounts.get(0)));
        } else {
            accountName = "ALL";
            account = new Account();
        }
        
        // The account option is passed to the BACKUP_NOW_HISTORY event logged by logEvent.
        String accOption = (String)sessionMgr.getAccountOption(request);


		// A BACKUPNOW failure is only logged at debug level, and the page still renders.
		if ("BACKUPNOW".equalsIgnoreCase(mode)) {
			try { 
				String scheduleKey = (String)request.getAttribute("SCHED")	;
				// The schedule key is compared ignoring case against the full
				// 'BridgeGateSystem/NONE/null/name' form.
				if ("BridgeGateSystem/NONE/null/Database Backup Administrative Tables"
						.equalsIgnoreCase(scheduleKey)) {
					Scheduler.getInstance().runDBArchiver();
					logEvent(request, user, account, accOption);
				} else if ("BridgeGateSystem/NONE/null/Database Backup Transaction Tables"
						.equalsIgnoreCase(scheduleKey)) {
					 new DatabaseBackupTransactionArchiver()
							.initiateBackupManually();
					 logEvent(request, user, account, accOption);
				}
			} catch (Exception ex) { Log.debug(getClass(),
			"sysSchedsView() error running Backup Now:", ex);
			
			}
		}
		model.putAll(serverService.getServerStats(LocaleContextHolder
				.getLocale()));
		// Stays 'Scheduler Disabled' unless a server reports that its scheduler is running.
		String schedulerRunningHost = "<b>Scheduler Disabled</b>";
		// If several servers report a running scheduler, the last one in the stats list is shown,
		// with the current local time.
		for (ServerLoadStats stats : (Iterable<ServerLoadStats>) model
				.get("SERVER_STATS")) {
			if (stats != null) {
				if (stats.isSchedulerRunning()) {
					schedulerRunningHost = "<b>Scheduler Running on:&nbsp;&nbsp;"
							+ LocalizedText.getLocalizedString("HOST_NAME",
									LocaleContextHolder.getLocale())
							+ "</b> "
							+ stats.getName()
							+ " ("
							+ stats.getURL()
							+ ")&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;"
							+ DateUtil.formatDateTime(new Date(),
									LocaleContextHolder.getLocale());
				}
			}
		}
		model.put("SCHEDULER_RUNNING_HOST", schedulerRunningHost);
		try {
			// Run times come from the scheduler bean, while the schedule definitions come from the
			// database.
			List<Schedule> activeSchedList = SystemManager.getSchedulerEJB()
					.getSystemSchedules();
			BridgeGateController.getInstance();
			List<Schedule> list = BridgegatePersister.getInstance().getSystemSchedules();
			List<Schedule> newList = new ArrayList<Schedule>();
			// Only stored schedules that the scheduler bean also knows are listed, matched by
			// getKeyString and taking run times from the bean's copy.
			for (Schedule sched : list) {
				for (Schedule activeSched : activeSchedList) {
					if (sched.getKeyString()
							.equals(activeSched.getKeyString())) {
						sched.setNextRunTime(activeSched.getNextRunTime());
						sched.setLastRunTime(activeSched.getLastRunTime());
						newList.add(sched);
						break;
					}
				}
			}
			// SYSTEM_SCHEDULES is missing from the model when the lookup fails, as the catch only
			// logs.
			model.put("SYSTEM_SCHEDULES", newList);
		} catch (Exception ex) {
			Log.debug(getClass(),
					"sysSchedsView() error getting system schedules error:", ex);
		}

		return new ModelAndView(getSysSchedsView(), model);
	}
    /**
     * Logs BACKUP_NOW_HISTORY through the injected group service, with the account option and the
     * request for the client address.
     */
    private void logEvent(HttpServletRequest request, User user, Account account, String accOption)
    throws CommandExecutionException {
    	groupService.logUserEvent(account, accOption, user, 
    			"BACKUP_NOW_HISTORY", request, LocaleContextHolder.getLocale());
    }
	/**
	 * When portal errors are shown, every system warning is passed to msger, with the text wrapped
	 * at width 550.
	 */
	private void refreshSystemWarnings(HttpServletRequest request) {
		if (BridgeGateController.getInstance().isShowPortalErrors()) {
			for (String warning : SystemManager.getSystemWarnings()) {
				String println = warning;
				if (warning != null
						&& warning.startsWith("The BridgeGate Server license will expire in")) {
					// For the licence-expiry warning, the session flag lets the second argument to
					// WARN through once per session; later calls pass null instead.
					if (sessionMgr.getPrintedLicenseWarning(request)) {
						println = null;
					} else {
						sessionMgr.setPrintedLicenseWarning(request, true);
					}
				}
				// The first argument is always the full warning; only the second argument is
				// suppressed for repeated licence-expiry warnings.
				msger.WARN(TextUtil.formatStrForTD(warning, 550), println);
			}
		}
	}
	/**
	 * Prepares the user event filter form: dropdowns of event types and users, and the current
	 * filter values echoed back unless MODE is RESETFILTER.
	 */
	public ModelAndView userInteractionsView(
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Map model = new HashMap();
		try {
			
			String eventStartdate =   (String) request.getAttribute("eventStartdate");
			String eventEnddate   =   (String) request.getAttribute("eventEnddate");
			String submit   =   (String) request.getAttribute("submit");
			String clearFilter   =   (String) request.getAttribute("clearFilter");
			String eventUser   =   (String) request.getAttribute("eventUser");
			String eventType   =   (String) request.getAttribute("eventType");			
			String eventDescriptionFilter   =   (String) request.getAttribute("eventDescriptionFilter");			
			
			String mode = (String) request.getAttribute("MODE");
			
			// RESETFILTER clears every filter value, so the dropdowns are built with no selection.
			if("RESETFILTER".equals(mode)){
				eventStartdate = null;
				eventEnddate =   null;								
			    submit = null;
				clearFilter =  null;
				eventUser = null; 
				eventType =  null;
				eventDescriptionFilter = null;
			}
			
			User _sessionUser = (User) getSessionMgr().getUser(request);
			IGroupService groupService = new GroupServiceImpl();
			// Each dropdown is built in its own try, so a failure for one still leaves the other
			// in place.
			try {
				request.setAttribute("USEREVENT_TYPES", lbInputUtil.listUserEventTypeBox(eventType,
						groupService.getAllUserEventTypes(),false,true));
			} catch (CommandExecutionException e) {
				e.printStackTrace(); }
			
			try {
				request.setAttribute("USEREVENT_USERS", lbInputUtil.listUserBox(eventUser,
						groupService.getAllUserEventUsers(),false,true));
			} catch (CommandExecutionException e) {
				e.printStackTrace(); 
			}
			
			// The filter values are echoed only outside RESETFILTER, so a reset renders empty
			// fields.
			if (!"RESETFILTER".equals(mode)) {
				model.put("eventStartdate",    eventStartdate);
				model.put("eventEnddate",      eventEnddate);
				model.put("submit",            submit);
				model.put("clearFilter",       clearFilter);
				model.put("eventUser",         eventUser);
				model.put("eventType",         eventType);		
				model.put("eventDescriptionFilter",  eventDescriptionFilter);
			
			}
		
		} catch (Exception ex) {
			Log.debug(getClass(), ex);
		}
		return new ModelAndView(getUserInteractionsView(), model);


	}
	/**
	 * Queries user events for the current filters. SELECT placeholders mean no filter, and dates
	 * are parsed with the US locale.
	 */
	public ModelAndView userInteractionsListView(
			HttpServletRequest request, HttpServletResponse response)
			throws CommandExecutionException {
		Map model = new HashMap();
		try {
			User _user = (User) sessionMgr.getUser(request);
			
			String eventStartdate =   (String) request.getAttribute("eventStartdate");
			String eventEnddate   =   (String) request.getAttribute("eventEnddate");
			String submit         =   (String) request.getAttribute("submit");
			String clearFilter    =   (String) request.getAttribute("clearFilter");
			String eventUser      =   (String) request.getAttribute("eventUser");
                  // The SELECT placeholder is compared ignoring case and replaced with null, which
                  // the query treats as no user filter.
                  if("SELECT".equalsIgnoreCase(eventUser)) {
                	  eventUser = null;
                  }
			String eventType      =   (String) request.getAttribute("eventType");	
			   if("SELECT".equalsIgnoreCase(eventType)) {
				   eventType = null;
               }
			String eventDescriptionFilter   =   (String) request.getAttribute("eventDescriptionFilter");	


			List<UserEvent> newList = new ArrayList<UserEvent>();
			try {
				Date limitStartDT;
				Date limitEndDT;
				
				// A blank date leaves that end of the range open, passed as null.
				limitStartDT = (eventStartdate != null && !eventStartdate.isEmpty())?
						 DateUtil.convertDateTime(eventStartdate, Locale.US):null;
				limitEndDT = (eventEnddate!=null  && !eventEnddate.isEmpty())?
						 DateUtil.convertDateTime(eventEnddate, Locale.US):null;
				
				// The session user goes to the query along with the filters. Any failure leaves an
				// empty list.
				newList = UserEventPersister.getInstance().getEventBy(_user, null,
						 eventType, true ,true, eventUser, limitStartDT, limitEndDT,
						 eventDescriptionFilter);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			model.put("userInteractions",newList);
			request.setAttribute("userInteractions",
                    newList);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		 // The whole map is passed as one model object named 'model', so the view reads entries
		 // such as model.userInteractions.
		 return new ModelAndView(getUserInteractionsListView(),"model",model);
		
	}
	public String getUploadZipView() {
		return uploadZipView;
	}
	public void setUploadZipView(String uploadZipView) {
		this.uploadZipView = uploadZipView;
	}
	public String getStatsUploadZipView() {
		return statsUploadZipView;
	}
	public void setStatsUploadZipView(String statsUploadZipView) {
		this.statsUploadZipView = statsUploadZipView;
	}
	public String getFileContentsView() {
		return fileContentsView;
	}
	public void setFileContentsView(String fileContentsView) {
		this.fileContentsView = fileContentsView;
	}
	public String getSaveFileContentsView() {
		return saveFileContentsView;
	}
	public void setSaveFileContentsView(String saveFileContentsView) {
		this.saveFileContentsView = saveFileContentsView;
	}
	//############### RESTORE Methods ################
    public String getRestoreView() {
        return restoreView;
    }
    public void setRestoreView(String _restoreView) {
    	restoreView = _restoreView;
    }
    public String getUserInteractionsView() {
        return userInteractionsView;
    }
    public void setUserInteractionsView(String _userInteractionsView) {
    	userInteractionsView = _userInteractionsView;
    }
    public String getUserInteractionsListView() {
        return userInteractionsListView;
    }
    public void setUserInteractionsListView(String _userInteractionsListView) {
    	userInteractionsListView = _userInteractionsListView;
    }
    public String getRestoreListView() {
        return restoreListView;
    }
    public void setRestoreListView(String _restoreListView) {
    	restoreListView = _restoreListView;
    }
  /**
   * Start time minus the refresh rate, formatted with dateTimeFormat. Both are treated as UTC only
   * for the arithmetic, so no zone shift occurs: 12:00:03 with '0:3' gives 12:00:00 on the same
   * date. A bad value is logged and an empty string returned.
   */
  private String getDefaultlastTick(String chartstart,String refreshrate){
	  String lasttick = "";
	  try {
		// chartstart is parsed through getDateFmStr, which turns the space-separated form into the
		// ISO form first.
		LocalDateTime chartStartLDT = getDateFmStr(chartstart);
		// negateExact throws on Long.MIN_VALUE instead of overflowing, and that exception is
		// caught below like any other.
		Instant lastTickInstant = chartStartLDT.toInstant(ZoneOffset.UTC)
				.plus(Math.negateExact(getRefreshRate(refreshrate)), ChronoUnit.SECONDS );
		LocalDateTime lastTickDT = LocalDateTime.ofInstant(lastTickInstant, 
				ZoneOffset.UTC);
				lasttick = lastTickDT.format(dateTimeFormat);
	} catch (Exception e) {
		Log.debug(getClass(),"lasttick ",e);
	
	}
	  
	  return lasttick;
  
  }
/**
 * Current local time in dateTimeFormat's output form. An error is printed and returns an empty
 * string.
 */
private  String dateNowStr(){
	String dateNowStr = "";
	try{
		
	LocalDateTime now = LocalDateTime.now();
	dateNowStr = now.format(dateTimeFormat);
	} catch(Exception e){
		 e.printStackTrace();
	}
	
	return dateNowStr;
}
/**
 * Turns 'yyyy-MM-dd HH:mm:ss' into the ISO form by joining the first two space-separated parts
 * with 'T', then parses with dateTimeFormatT. A date alone parses to midnight. Anything unparsable
 * prints a trace and returns null.
 */
public   LocalDateTime getDateFmStr(String dateStr){
	LocalDateTime dateFmStr = null;
	if (dateStr!=null && dateStr.length()>0) {
		
		try{
			// Only the first two parts are kept, so any text after a second space is dropped.
			String[] splits = dateStr.split(" ");
			if (splits.length>1)
				dateStr = splits[0] + 'T' + splits[1];
			
			dateFmStr = LocalDateTime.parse(dateStr, dateTimeFormatT);
		} catch(Exception e){
				e.printStackTrace();
		}
	}
	return dateFmStr; 
}
/**
 * Converts a refresh rate 'mm:ss' to seconds: '1:30' gives 90 and '0:3' gives 3. A null or empty
 * value gives the default of 5 seconds.
 */
public Long getRefreshRate(String refreshRateStr){

	Long refreshRate = 5L;
	if (refreshRateStr!=null && refreshRateStr.length()>0) {
		// refreshrate format should be 00:05 (mins, secs),
		// result is in seconds, default 5 seconds if not given
		String[] splits = refreshRateStr.trim().split(":");
		// Both parts are parsed as longs after the value is trimmed and split on ':'.
		Long mins = Long.parseLong(splits[0]);
		Long secs = Long.parseLong(splits[1]);
		refreshRate = mins*60l + secs;
	}
	return refreshRate;

}
/**
 * Attribute, then parameter, then default; an empty value also takes the default. The resolved
 * value is written to both the request attribute and the model.
 */
private void  getSetKeyValues(HttpServletRequest request,Map model,
		String key,String defaultValue){
	
		String value = (String)request.getAttribute(key);
		if (value == null)
			value =  request.getParameter(key);
		if (value== null || value.isEmpty())
			value = defaultValue;
			request.setAttribute(key,value);
			model.put(key,value);
		
	
}
/**
 * Returns the name of the first stats entry whose IP matches, ignoring case. Returns the IP itself
 * when nothing matches or the list is empty.
 */
private String getHostName(List<ServerLoadStats> clusterStatsList, String serverIP){ 
	String hostname = serverIP;
	if ( serverIP!=null && !serverIP.isEmpty() && clusterStatsList!= null
			&&	clusterStatsList.size()>0) {
		try{
			for(ServerLoadStats s: clusterStatsList) {
				if (s.getIpAddress().equalsIgnoreCase(serverIP)) {
					hostname =  s.getName();
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	return hostname;
}
/**
 * Puts ' name (url)', with a leading space, into SERVER_IDENT_DISPLAY and returns the same map. A
 * blank IP or a failed lookup leaves the key unset.
 */
private Map fillinServerIdentificationForDisplay(String serverIP, Map model) {
		try {
			if ( serverIP!=null && !serverIP.isEmpty()) {
				ServerLoadStats stats =  SystemManager.getSystem(serverIP).getServerLoadStats();
				String hostnameDisplay = " "+ stats.getName() + " (" + stats.getURL() +")";
				model.put("SERVER_IDENT_DISPLAY", hostnameDisplay);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	return model;
}
public String getTpView() {
	return tpView;
   }
   public void setTpView(String tpView) {
	this.tpView = tpView;
   }
   public String getTpListView() {
	return tpListView;
  }
 public void setTpListView(String tpListView) {
	this.tpListView = tpListView;
 }
 public String getCertMgrView() {
	return certMgrView;
}
public void setCertMgrView(String certMgrView) {
	this.certMgrView = certMgrView;
}
public String getCertMgrListView() {
	return certMgrListView;
}
public void setCertMgrListView(String certMgrListView) {
	this.certMgrListView = certMgrListView;
}
public String getAddCertView() {
	return addCertView;
}
public void setAddCertView(String addCertView) {
	this.addCertView = addCertView;
}
public String getCreateCertView() {
	return createCertView;
}
public void setCreateCertView(String createCertView) {
	this.createCertView = createCertView;
}
public String getDeleteView() {
	return deleteView;
}
public void setDeleteView(String deleteView) {
	this.deleteView = deleteView;
}
public String getDownloadView() {
	return downloadView;
}
public void setDownloadView(String downloadView) {
	this.downloadView = downloadView;
}
public String getUploadView() {
	return uploadView;
}
public void setUploadView(String uploadView) {
	this.uploadView = uploadView;
}
public String getRestoreKeystoreView() {
	return restoreKeystoreView;
}
public void setRestoreKeystoreView(String restoreKeystoreView) {
	this.restoreKeystoreView = restoreKeystoreView;
}
/**
 * Shows the add-certificate form. A target server whose os.name does not contain 'windows',
 * ignoring case, adds showSSLWarning.
 */
public ModelAndView addCertView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, Exception {
	Map model = new HashMap();
	model = fetchServerIp(request, model);
	String serverIp = (String) model.get("SERVER_IP");
	
	// os.name is read from the target server's system properties, not from this JVM.
	Map<String,String> systemProps = SystemManager.getSystem(serverIp).getSystemProperties();
	 if(null != systemProps && systemProps.containsKey("os.name")){
		 String osName = systemProps.get("os.name");
		 if(!osName.toLowerCase().contains("windows")){
			 model.put("showSSLWarning", "yes");
		 }
	 }
	return new ModelAndView(addCertView, model);
    
}
/**
 * Reads this JVM's os.name and checks it for WINDOWS, ignoring case.
 */
protected boolean isWindows() {
    boolean isWindows = System.getProperties().getProperty("os.name").toUpperCase().indexOf("WINDOWS") >= 0;
    return isWindows;
}
/**
 * Uses the session's server IP and adds it with the server identity. A blank IP leaves the model
 * unchanged.
 */
private Map fetchServerIp(HttpServletRequest request, Map model){
	String serverIP = sessionMgr.getServerIp(request);
	if (StringUtils.isNotBlank(serverIP)) {
		model.put("SERVER_IP", serverIP);
		model = fillinServerIdentificationForDisplay(serverIP, model);
	}
	return model;
}
/**
 * Lists the backup keystores of the session's server. updatePassword=true reopens the password
 * prompt with the selected file and the validation error carried through the redirect.
 */
public ModelAndView restoreKeystore(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, IOException {
    Map model = new HashMap();
    model = fetchServerIp(request, model);
    model.put("RESTORE_CERTIFICATES", SystemManager.getSystem((String) model.get("SERVER_IP")).loadBackupKeystores());
    // The values come back as parameters of the redirect sent by restoreSubmit.
    if(null != request.getParameter("updatePassword") && Boolean.valueOf(request.getParameter("updatePassword"))) {
        model.put("updatePassword", true);
        model.put("selectedFileName", request.getParameter("selectedFileName"));
        model.put("validationJksException", request.getParameter("validationJksException"));
    }
    return new ModelAndView(restoreKeystoreView, model);
}
/**
 * Restores a backup keystore. A non-blank updatedPassword that validates restores with that
 * password and redirects. Otherwise the file is validated with no password: failure redirects to
 * the password prompt, success restores it. Exceptions log a failed event and return the restore
 * page.
 */
public ModelAndView restoreSubmit(HttpServletRequest request, HttpServletResponse response, CreateJKSData data) throws Exception {
    Map model = new HashMap();
    User _user = (User) sessionMgr.getUser(request);
    
    Account account = new Account();
    ArrayList<Account> _accounts = (ArrayList)sessionMgr.getAccountRefs(request);
    if (_accounts != null && _accounts.size() == 1) {
        account =((_accounts.get(0)));
    } else {
        account = new Account();
    }

    String updatedPassword = ServletRequestUtils.getStringParameter(request, "updatedPassword", null);
    String fileName = ServletRequestUtils.getStringParameter(request, "restore", null);
    boolean newPassUpdated = false;
    String serverIp = sessionMgr.getServerIp(request);
    // The password branch returns only when the password is valid. Otherwise it falls through to
    // the no-password check below.
    if(StringUtils.isNotBlank(updatedPassword)) {
        Map<String, Object> validateKS = SystemManager.getSystem(serverIp).validateBackupKSPassword(fileName, updatedPassword);
        // validPassword is read as a Boolean from the map the remote validation returns.
        boolean isValid = (Boolean) validateKS.get("validPassword");
        if(isValid) {
            SystemManager.getSystem(serverIp).uploadJKSandUpdatePaths(fileName, updatedPassword);
            restoreLogEvent(_user, account, request, fileName);
            model.put("UPLOADED_JKS", true);
            return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/certmgr", model);
        }
    }
    try {
        // The redirect carries updatePassword, the file name and the exception text, which
        // restoreKeystore puts back into the prompt.
        if(!newPassUpdated) {
            Map<String, Object> validateKS = SystemManager.getSystem(serverIp).validateBackupKSPassword(fileName, null);
            boolean isValid = (Boolean) validateKS.get("validPassword");
            String validationJksException = (String) validateKS.get("exception");
            if(!isValid) {
                fetchServerIp(request, model);
                model.put("updatePassword", true);
                model.put("selectedFileName", fileName);
                model.put("validationJksException", validationJksException);
                return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/restorekeystore", model);
            }
        }
        // Reached only when the file opens without a password. The restore then runs with a null
        // password.
        SystemManager.getSystem(serverIp).uploadJKSandUpdatePaths(fileName, null);
        restoreLogEvent(_user, account, request, fileName);
        model.put("UPLOADED_JKS", true);
    } catch (Exception e) {
        msger.ERR("Restore failed " , e.getLocalizedMessage());
        restoreLogEventFailed(_user, account, request, fileName);
        fetchServerIp(request, model);
        model.put("UPLOADED_JKS", false);
        return new ModelAndView(restoreKeystoreView, model);
    }
    return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/certmgr", model);
}
/**
 * Shows the keystore upload form for the session's server.
 */
public ModelAndView uploadKeystore(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException{
    Map model = new HashMap();
    model = fetchServerIp(request, model);
    return new ModelAndView(uploadView, model);
}
  /**
   * Upload JKS on the cluster
   *
   * @param request HTTP servlet request
   * @param response HTTP servlet response
   * @return the certmgr view
   * @throws Exception
   */
  public ModelAndView uploadSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Receives a keystore and its password as multipart fields, copies the file to the target
    // server's tmp folder, and asks that server to install it across the cluster. A missing file
    // raises IOException after an error message. An install failure redirects back to the upload
    // page.
    Map model = new HashMap();
    User _user = (User) sessionMgr.getUser(request);
    Account account = new Account();
    ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
    if (_accounts != null && (_accounts.size() == 1)) {
      account = _accounts.get(0);
    }
    else {
      account = new Account();
    }
// Process the uploaded file
    String fileUploadTmpDir = "";
    String password = null;
    String selectedOption = null;
    String uploadFileName = null;
    String alias = null;
    String serverIp = null;
    try {
      // A failure to resolve the tmp prefix is ignored and leaves the directory path empty.
      fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("tmp", 4);
    } catch (Throwable e) {}
    File tmpDir = new File(fileUploadTmpDir);
    tmpDir.mkdirs(); // ROOT/tmp, where the upload is kept, may not exist yet
    UploadListener listener = new UploadListener(request, 0L);
    // A non-multipart request skips everything and redirects to the certificate manager.
    if (ServletFileUpload.isMultipartContent(request)) {
      DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);
      factory.setRepository(tmpDir);
      ServletFileUpload upload = new ServletFileUpload(factory);
      try {
        List items = upload.parseRequest(request);
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
          FileItem item = (FileItem) iter.next();

          if (item.isFormField()) {
            String key = item.getFieldName();
            String value = item.getString();
            // Field names are matched ignoring case. The cert option is read but not used by this
            // handler.
            if (key.equalsIgnoreCase("password")) {
              password = value;
            }
            if (key.equalsIgnoreCase("cert")) {
              selectedOption = value;
            }
            // A posted SERVER_IP is used; otherwise the session's server is used, as checked
            // further down.
            if (key.equalsIgnoreCase("SERVER_IP")) {
              serverIp = value;
            }
          }
          else {
            uploadFileName = FileUtil.getFileNameFromPath(item.getName());
            File uploadedFile = new File(fileUploadTmpDir + "/" + uploadFileName);
            uploadedFile.deleteOnExit();
            item.write(uploadedFile);
          }
        }
      } catch (FileUploadException e) {
        Log.error(this.getClass(), e.getMessage(), e);
      } catch (Exception e) {
        Log.error(this.getClass(), e.getMessage(), e);
      }
      // If no file part arrived, uploadFileName is null and the path ends in 'null'.
      File upFile = new File(fileUploadTmpDir + "/" + uploadFileName);
      boolean fileExists = upFile.exists();
      if (fileExists) {
        if (!upFile.canRead()) {
          throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_") + upFile.getName());
        }
      }
      else {
        msger.ERR("Uploading failed", null);
        throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_") + upFile.getName());
      }
      try {
        if (serverIp == null) {
          serverIp = sessionMgr.getServerIp(request);
        }
        byte[] fileData = org.apache.commons.io.FileUtils.readFileToByteArray(upFile);
        // The bytes are copied to the target's tmp folder under the same name before
        // uploadJksOnCluster receives the local File and the password.
        SystemManager.getFileEJB().writeFileToServer(serverIp, fileData, FileUtil.makePathConsistant("tmp" + File.separator + uploadFileName), 4);
        SystemManager.getSystem(serverIp).uploadJksOnCluster(upFile, password);
        uploadLogEvent(_user, account, request, upFile.getName());
        model.put("UPLOADED_JKS", true);
      }
      catch (Exception e) {
        // Any install failure is shown as a tampered-keystore or wrong-password message, and a
        // failed upload event is logged.
        msger.ERR("Keystore was tampered with, or password was incorrect", e.getLocalizedMessage());
        uploadLogEventFailed(_user, account, request, upFile);
        fetchServerIp(request, model);
        model.put("UPLOADED_JKS", false);
        return new ModelAndView("redirect:" + "/bridgegate/admin/servmgmt/clstr/upload", model);
      }
    }
    return new ModelAndView("redirect:" + "/bridgegate/admin/servmgmt/clstr/certmgr", model);
  }
  /**
   * Shows the create form with the current JKS path of the session's server.
   */
  public ModelAndView createCertView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, UnknownHostException {
    Map model = new HashMap();
    model = fetchServerIp(request, model);
    String serverIp = sessionMgr.getServerIp(request);
    model.put("JKS_PATH", SystemManager.getSystem(serverIp).getJksPath());
    return new ModelAndView(createCertView, model);
  }
  /**
   * to view the certificate manager page
   *
   * @param request HTTP servlet request
   * @param response HTTP servlet response
   * @return a JSP
   * @throws CommandExecutionException
   */
  public ModelAndView certMgrView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
    // Lists keystore certificates for a server, optionally filtered by alias substring ignoring
    // case, and counts the expired and expiring entries in the shown list. UPLOADED_JKS=true from
    // a redirect adds a restart reminder.
    Map model = new HashMap();
    User user = (User) sessionMgr.getUser(request);
    String serverIP = null;
    try {
      String filterKey = request.getParameter("filterValue");
      serverIP = (String) request.getAttribute("SERVER_IP");
      if (serverIP == null) {
        serverIP = request.getParameter("SERVER_IP");
      }
      // A posted server is remembered in the session; otherwise the session's last server is used.
      if (serverIP == null) {
        serverIP = sessionMgr.getServerIp(request);
      } else {
        sessionMgr.setServerIp(request, serverIP);
      }
      model.put("SERVER_IP", serverIP);
      List<KeyStoreProperties> props = SystemManager.getSystem(serverIP).getKeyStoreCerts();
      // Filter 'ssl' keeps aliases such as 'MySSLCert', because both sides are upper-cased before
      // comparing.
      if (StringUtils.isNotBlank(filterKey)) {
        props = props.stream().filter(s -> s.getKeyAlias().toUpperCase().contains(filterKey.toUpperCase()) ).collect(Collectors.toList());
        model.put("CERTIFICATE_MGR", props);
        model.put("filterKeyVal", filterKey);
      } else {
        model.put("CERTIFICATE_MGR", props);
      }
      // Counts are taken after filtering, so they describe only the certificates being shown.
      int expiredListCount = props.stream().filter(s -> (null != s.expiredOrExpiring()) && (s.expiredOrExpiring().equalsIgnoreCase("expired")) ).collect(Collectors.toList()).size();
      model.put("expiredListCount" ,expiredListCount);
      int expiringListCount = props.stream().filter(s -> (null != s.expiredOrExpiring()) && s.expiredOrExpiring().equalsIgnoreCase("expiring") ).collect(Collectors.toList()).size();
      model.put("expiringListCount", expiringListCount);
    }
    catch (Exception ex) {
      model.put("CERTIFICATE_MGR", new ArrayList<KeyStoreProperties>());
      model.put("ERROR_MSG", ex.getMessage());
    }
    // The flag arrives as a parameter of the redirect from the upload and restore handlers.
    if (request.getParameter("UPLOADED_JKS") != null) {
      if (Boolean.valueOf(request.getParameter("UPLOADED_JKS"))) {
        msger.INFO("Keystore uploaded or restored successfully. Please restart the Bridgegate Service to reload the current JKS.", null);
      }
    }

    addCertUserRights(request, model);
    model = fillinServerIdentificationForDisplay(serverIP, model);

    return new ModelAndView(certMgrView, model);
  }
  /**
   * submit for adding cert and uploading through copy and paste
   *
   * @param request HTTP servlet request
   * @param response HTTP servlet response
   */
  public ModelAndView certSubmit(HttpServletRequest request, HttpServletResponse response) throws Exception {
    // Adds certificates from pasted PEM text or from one or two uploaded files. Pasted
    // certificateBody takes priority and goes to handleCopyAndPaste. With two files, the first is
    // the certificate and the second the key; with one file, the cert option picks the handler.
    // Failures return the add form.
    Map model = new HashMap();
    User _user = (User) sessionMgr.getUser(request);
    // Only parameter names are logged, not their values.
    java.util.Enumeration<String> params = request.getParameterNames();
    while (params.hasMoreElements()){
      String paramName = params.nextElement();
       Log.info(this.getClass(), "Parameter Name - "+paramName);
    }

    Account account = new Account();
    ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
    if (_accounts != null && (_accounts.size() == 1)) {
      account = _accounts.get(0);
    }
    else {
      account = new Account();
    }


    // Process the uploaded file
    String fileUploadTmpDir = "";
    String password = null;
    String keyPasword = null;
    String certPassword = null;
    String selectedOption = null;
    String uploadFileName = null;
    String secondFileName = null;
    String certificateChain = null;
    String certificateBody = null;
    String certPrivateKey = null;
    String alias = null;
    String serverIp = null;

    try {
      fileUploadTmpDir = SystemManager.getFileEJB().prefixFile("tmp", 4);
    } catch (Throwable e) {}
    File tmpDir = new File(fileUploadTmpDir);
    if (!tmpDir.exists()) {
      tmpDir.mkdirs();
    }
    UploadListener listener = new UploadListener(request, 0L);
    if (ServletFileUpload.isMultipartContent(request)) {
      DiskFileItemFactory factory = new MonitoredDiskFileItemFactory(listener);
      factory.setRepository(tmpDir);
      ServletFileUpload upload = new ServletFileUpload(factory);
      try {
        List items = upload.parseRequest(request);
        Iterator iter = items.iterator();
        while (iter.hasNext()) {
          FileItem item = (FileItem) iter.next();

          if (item.isFormField()) {
            String key = item.getFieldName();
            String value = item.getString();
            if (key.equalsIgnoreCase("password")) {
              // A blank password field is ignored, so an earlier non-blank one is kept.
              if (StringUtils.isNotBlank(value)) {
                password = value;
              }
            }
            if (key.equalsIgnoreCase("cert")) {
              selectedOption = value;
            }
            if (key.equalsIgnoreCase("keyAlias")) {
              alias = value;
            }
            if (key.equalsIgnoreCase("certificateChain")) {
              certificateChain = value;
            }
            if (key.equalsIgnoreCase("certificateBody")) {
              certificateBody = value;
            }
            if (key.equalsIgnoreCase("certPrivateKey")) {
              certPrivateKey = value;
            }
            if (key.equalsIgnoreCase("certificateChain")) {
              certificateChain = value;
            }
            if (key.equalsIgnoreCase("password4")) {
              certPassword = value;
            }
            if (key.equalsIgnoreCase("password3")) {
              keyPasword = value;
            }
            if (key.equalsIgnoreCase("SERVER_IP")) {
              serverIp = value;
              // The posted value is immediately replaced by the session's server IP.
              serverIp = sessionMgr.getServerIp(request);
            }
          }
          else {
            if (StringUtils.isNotBlank(item.getName())) {
              String fileName = FileUtil.getFileNameFromPath(item.getName());
              File uploadedFile = null;
              // The first file part sets uploadFileName. A later part with a different name
              // becomes the second file, and a part with the same name is written over the first.
              if (null != uploadFileName && !uploadFileName.equalsIgnoreCase(fileName)) {
                secondFileName = fileName;
                uploadedFile = new File(fileUploadTmpDir + "/" + secondFileName);
              } else {
                uploadFileName = fileName;
                uploadedFile = new File(fileUploadTmpDir + "/" + uploadFileName);
              }
              uploadedFile.deleteOnExit();
              item.write(uploadedFile);
            }
          }
        }
      } catch (FileUploadException e) {
        Log.error(this.getClass(), e.getMessage(), e);
      } catch (Exception e) {
        Log.error(this.getClass(), e.getMessage(), e);
      }
      // Pasted text wins over any uploaded files, which are then ignored.
      if (StringUtils.isNotBlank(certificateBody)) {
        return handleCopyAndPaste(request, model, certificateBody, certPrivateKey, alias, serverIp, certificateChain);
      }
      File upFile = null;
      File secondFile = null;
      try {
        // No file selected shows 'Select File Location', and the form is returned.
        if (StringUtils.isBlank(uploadFileName)) {
          msger.ERR("Select File Location", "Select File Location");
          throw new IOException("Select File Location");
        }
        upFile = new File(fileUploadTmpDir + "/" + uploadFileName);
        boolean fileExists = upFile.exists();
        if (fileExists) {
          if (!upFile.canRead()) {
            throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_") + upFile.getName());
          }
        }
        else {
          msger.ERR("File upload failed", null);
          throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_") + upFile.getName());
        }
      }
      catch (Exception e1) {
        fetchServerIp(request, model);
        return new ModelAndView(addCertView, model);
      }
      try {
        byte[] fileData = org.apache.commons.io.FileUtils.readFileToByteArray(upFile);
        SystemManager.getFileEJB().writeFileToServer(serverIp, fileData, FileUtil.makePathConsistant("tmp" + File.separator + uploadFileName), 4);
        // The second file, when present, is copied to the same tmp folder as the first.
        if (StringUtils.isNotBlank(secondFileName)) {
          secondFile = new File(fileUploadTmpDir + "/" + secondFileName);
          byte[] fileData1 = org.apache.commons.io.FileUtils.readFileToByteArray(secondFile);
          SystemManager.getFileEJB().writeFileToServer(serverIp, fileData1, FileUtil.makePathConsistant("tmp" + File.separator + secondFileName), 4);
        }
        // Two files are treated as a certificate and key pair, with their own passwords, through
        // uploadCrtCpmOrKey.
        if (StringUtils.isNotBlank(secondFileName)) {
          Map<String, String> inputs = new HashMap<String, String>();
          inputs.put("alias", alias);
          inputs.put("crtFilePath", upFile.getPath());
          inputs.put("keyFilePath", secondFile.getPath());
          inputs.put("certPassword", certPassword);
          inputs.put("keyPasword", keyPasword);

          Map<String, Object> updateStatus = SystemManager.getSystem(serverIp).uploadCrtCpmOrKey(inputs);
          if (updateStatus.containsKey("exception")) {
            throw new Exception((String)updateStatus.get("exception"));
          }
        }
        else if (StringUtils.isNotBlank(selectedOption)) {
          // With one file, the selected option chooses the import. Without an option, only the
          // copy and the log event happen.
          handleCertUpload(password, selectedOption, alias, serverIp, upFile);
        }
        // log this activity
        addLogEvent(_user, account, request, upFile);
      }
      catch (Exception e) {
        String err = "";
        // The cause's message is trimmed of known prefixes and commas for display. Without a
        // cause, the exception's own message is used.
        if (null != e.getCause() && null != e.getCause().getMessage()) {
          err = e.getCause().getMessage();
          err = TextUtil.replaceString(err, "java.security.cert.CertificateException: Unable to initialize", "");
          err = TextUtil.replaceString(err, "Unable to initialize, java.io.IOException:", "");
          err = TextUtil.replaceString(err, ",", "");
        } else {
          err = e.getMessage();
        }

        // jks and p12 failures are reported as keystore or password errors; all other failures as
        // certificate format errors.
        if ("jks".equalsIgnoreCase(selectedOption) || "p12".equalsIgnoreCase(selectedOption)) {
          msger.ERR("Keystore was tampered with, or password was incorrect:" +err, e.getLocalizedMessage());
        }
        else {
          msger.ERR("Could not load certificate. Please verify the certificate is in the correct format: "  +err, e.getLocalizedMessage());
          }
        addLogEventFailed(_user, account, request, upFile);

        fetchServerIp(request, model);
        return new ModelAndView(addCertView, model);
      }
    }

    return new ModelAndView("redirect:" + "/bridgegate/admin/servmgmt/clstr/certmgr", model);
  }
  /**
   * Writes the pasted body, and optionally the key and chain, to fixed names in the target's tmp
   * folder. updatePEMAndPrivateKey then imports them with the keystore password from this node's
   * controller.
   */
  private ModelAndView handleCopyAndPaste(HttpServletRequest request, Map model, String certificateBody, String certPrivateKey, String alias, String serverIp, String certificateChain) throws Exception{
    Map<String, String> inputs = new HashMap<String, String>();
    BridgeGateController bc = BridgeGateController.getInstance();
    // Fixed file names mean a later paste to the same server overwrites the earlier files.
    SystemManager.getFileEJB().writeFileToServer(serverIp, certificateBody.getBytes(), FileUtil.makePathConsistant("tmp" + File.separator + "certificateBody"), 4);
    if (StringUtils.isNotBlank(certPrivateKey)) {
      SystemManager.getFileEJB().writeFileToServer(serverIp, certPrivateKey.getBytes(), FileUtil.makePathConsistant("tmp" + File.separator + "certPrivateKey"), 4);
      inputs.put("certPrivateKey", FileUtil.makePathConsistant(bc.getBridgeGateRootDir() + File.separator +  "tmp" + File.separator + "certPrivateKey"));
    }
    if (StringUtils.isNotBlank(certificateChain)) {
      SystemManager.getFileEJB().writeFileToServer(serverIp, certificateChain.getBytes(), FileUtil.makePathConsistant("tmp" + File.separator + "certificateChain"), 4);
      inputs.put("certificateChain", FileUtil.makePathConsistant(bc.getBridgeGateRootDir() + File.separator +  "tmp" + File.separator + "certificateChain"));
    }
    inputs.put("certificateBody", FileUtil.makePathConsistant(bc.getBridgeGateRootDir() + File.separator +  "tmp" + File.separator + "certificateBody"));
    // The paths sent are built from this node's root directory, and the password is this node's
    // keystore password.
    inputs.put("password", bc.getKeystorePassword());
    inputs.put("alias", alias);
    try {
      Map<String, Object> updateStatus = SystemManager.getSystem(serverIp).updatePEMAndPrivateKey(inputs);
      // An 'exception' entry in the returned map signals failure. It is thrown again so the catch
      // shows the add form.
      if (updateStatus.containsKey("exception")) {
        throw new Exception((String)updateStatus.get("exception"));
      }
    } catch (Exception e1) {
      e1.printStackTrace();
      msger.ERR("Could not load certificate: " + e1.getMessage() , e1.getLocalizedMessage());
      fetchServerIp(request, model);
      return new ModelAndView(addCertView, model);
    }

    return new ModelAndView("redirect:" + "/bridgegate/admin/servmgmt/clstr/certmgr", model);
  }
  /**
   * Dispatches on the selected option. base64 sends .cer/.pem files to uploadCerOrDerToKS and
   * other extensions to updatePEMAndPrivateKey; base validates a PKCS#12 file and passes it as
   * both certificate and key; p12 validates, then merges into the JKS; jks merges a keystore;
   * anything else imports the file under the alias.
   */
  private void handleCertUpload(String password, String selectedOption, String alias, String serverIp, File upFile) throws UnknownHostException, Exception{
    if (selectedOption.equalsIgnoreCase("base64")) {
      Map<String, String> inputs = new HashMap<String, String>();
      inputs.put("alias", alias);
      inputs.put("inputFilePath", upFile.getPath());
      inputs.put("dstPassword", password);
      // The extension test ignores case, so 'CERT.PEM' also takes the single-certificate path.
      if (FilenameUtils.getExtension(upFile.getPath()).equalsIgnoreCase("cer")
          || FilenameUtils.getExtension(upFile.getPath()).equalsIgnoreCase("pem")) {
        Map<String, Object> updateStatus = SystemManager.getSystem(serverIp).uploadCerOrDerToKS(inputs);
        if (updateStatus.containsKey("exception")) {
          throw new Exception((String)updateStatus.get("exception"));
        }
      }
      else {
        // multipleEntries tells the remote call that the file may hold more than one entry.
        inputs.put("multipleEntries", "true");
        Map<String, Object> updateStatus = SystemManager.getSystem(serverIp).updatePEMAndPrivateKey(inputs);
        if (updateStatus.containsKey("exception")) {
          throw new Exception((String)updateStatus.get("exception"));
        }
      }
    }
    else if (selectedOption.equalsIgnoreCase("base")) {
      // The same file and password are passed as source and destination for both the certificate
      // and the key.
      Map<String, String> inputs = new HashMap<String, String>();
      inputs.put("alias", alias);
      inputs.put("crtFilePath", upFile.getPath());
      inputs.put("srcstorepass", password);
      inputs.put("keyFilePath", upFile.getPath());
      inputs.put("deststorepass", password);

      // An invalid password throws with the validator's message, before anything is imported.
      Map<String, Object> validatePk12 =  SystemManager.getSystem(serverIp).validatePK12File(upFile.getPath(), password);
      Boolean validPassword = (Boolean)validatePk12.get("validPassword");
      if (!validPassword) {
        String exception = (String)validatePk12.get("exception");
        throw new Exception(exception);
      }

      SystemManager.getSystem(serverIp).uploadCrtCpmOrKey(inputs);
    }
    else if (selectedOption.equalsIgnoreCase("p12")) {
      // The PKCS#12 file is validated with the same password before it is merged into the JKS.
      Map<String, String> inputs = new HashMap<String, String>();
      inputs.put("srcStorePass", password);
      inputs.put("srcKs", upFile.getPath());
      Map<String, Object> validatePk12 =  SystemManager.getSystem(serverIp).validatePK12File(upFile.getPath(), password);
      Boolean validPassword = (Boolean)validatePk12.get("validPassword");
      if (!validPassword) {
        String exception = (String)validatePk12.get("exception");
        throw new Exception(exception);
      }
      SystemManager.getSystem(serverIp).addPFXorPC12ToJks(inputs);
    }
    else if (selectedOption.equalsIgnoreCase("jks")) {
      // A whole keystore is merged into the cluster's JKS with the given password.
      SystemManager.getSystem(serverIp).addJksOnCluster(upFile, password);
    }
    else {
      // The fallback imports the file as one certificate under the given alias.
      SystemManager.getSystem(serverIp).uploadCertToKeystoreOnCluster(upFile.getPath(), alias);
    }
  }
  /**
   * ADD_CERTIFICATES_LOG event. The file name placeholder is added only when the name is not
   * blank.
   */
  private void addLogEvent(User user, Account account, HttpServletRequest request, File upFile) {
    UserEvent userEvent = new UserEvent();
    userEvent.setAccountId(account.getAccountId());
    userEvent.setUserId(user.getId());
    userEvent.setType("ADD_CERTIFICATES_LOG");
    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ADD_CERT_LOGGED", LocaleContextHolder.getLocale()));
    dt.setNextPlaceHolder((user != null) ? user.getUserName() : "UNKNOWN");
    dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
    if (StringUtils.isNotBlank(upFile.getName()))
      dt.setNextPlaceHolder(upFile.getName());
    userEvent.setDescription(dt.getText());
    UserEventPersister.logEvent(userEvent);

  }
	/**
	 * Same fields as addLogEvent, with ADD_CERT_FAILED_LOGGED as the message text.
	 */
	private void addLogEventFailed(User user, Account account, HttpServletRequest request, File upFile) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("ADD_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ADD_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
		if(StringUtils.isNotBlank(upFile.getName())){
			dt.setNextPlaceHolder(upFile.getName());
		}
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}
	/**
	 * Creates a keystore on the session's server from the bound form, first copying newFilePath
	 * into fileLocation. Only IOException is turned into an error message and a return to the
	 * form; other exceptions propagate.
	 */
	public ModelAndView createSubmit(HttpServletRequest request, HttpServletResponse response, CreateJKSData data) throws Exception {
		Map model = new HashMap();
		User _user = (User) sessionMgr.getUser(request);
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
		if(_accounts!= null && _accounts.size()==1){
			account = _accounts.get(0);
		} else{
			account = new Account();
		}	
		// The location the remote side reads is set from the form's new-path field.
		data.setFileLocation(data.getNewFilePath());
		try {
			String serverIp = sessionMgr.getServerIp(request);
			SystemManager.getSystem(serverIp).createJksOnCluster(data);
			createLogEvent(_user, account, request, data);
			fetchServerIp(request, model);
		} catch (IOException e) {
			msger.ERR("JKS creation failed", e.getLocalizedMessage());
			createLogEventFailed(_user, account, request, data);
			fetchServerIp(request, model);
			return new ModelAndView(createCertView, model);
		}
		return new ModelAndView("redirect:/bridgegate/admin/servmgmt/clstr/certmgr", model);
	}
	/**
	 * CREATE_CERTIFICATES_LOG event; the placeholders are user name, client address/host and key
	 * alias.
	 */
	private void createLogEvent(User user, Account account, HttpServletRequest request, CreateJKSData data) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("CREATE_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("CREATE_CERT_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());

		dt.setNextPlaceHolder(data.getKeyAlias());
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}
	/**
	 * Same fields as createLogEvent, with CREATE_CERT_FAILED_LOGGED as the message text.
	 */
	private void createLogEventFailed(User user, Account account, HttpServletRequest request, CreateJKSData data) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("CREATE_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("CREATE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());

		dt.setNextPlaceHolder(data.getKeyAlias());
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}
	/**
	 * RESTORE_CERTIFICATES_LOG event with the restored backup file's name as the last placeholder.
	 */
	private void restoreLogEvent(User user, Account account, HttpServletRequest request, String fileName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("RESTORE_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("RESTORE_CERT_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());

		dt.setNextPlaceHolder(fileName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}
	/**
	 * Same fields as restoreLogEvent, with RESTORE_CERT_FAILED_LOGGED as the message text.
	 */
	private void restoreLogEventFailed(User user, Account account, HttpServletRequest request, String fileName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("RESTORE_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("RESTORE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());

		dt.setNextPlaceHolder(fileName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}
	/**
	 * UPLOAD_CERTIFICATES_LOG event with the uploaded file's name as the last placeholder.
	 */
	private void uploadLogEvent(User user, Account account, HttpServletRequest request, String fileName) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("UPLOAD_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("UPLOAD_CERT_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
		dt.setNextPlaceHolder(fileName);
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}
	/**
	 * Same fields as uploadLogEvent, with UPLOAD_CERT_FAILED_LOGGED as the message text. The name
	 * placeholder is added only when not blank.
	 */
	private void uploadLogEventFailed(User user, Account account, HttpServletRequest request, File upFile) {
		UserEvent userEvent = new UserEvent();
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("UPLOAD_CERTIFICATES_LOG");
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("UPLOAD_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder(request.getRemoteAddr() + "/" + request.getRemoteHost());
		if(StringUtils.isNotBlank(upFile.getName())){
			dt.setNextPlaceHolder(upFile.getName());
		}
		
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
	}
	/**
	 * Builds the trading partner page: the account's partner names, the key/value rows of the
	 * selected or first partner, and the distinct keys with their searchable and unique flags. The
	 * selected tab comes from the session when stored there, else the parameter, else TP.
	 */
	public ModelAndView tpView(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException{
		Map model = new HashMap();
		User _sessionUser = (User) sessionMgr.getUser(request);
		Account _account = null;
		ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
		if(_accounts!= null && _accounts.size()==1){
			_account = _accounts.get(0);
		} else{
			_account = new Account();
		}		
		ArrayList<TradingPartnerInfo> accountTPIList = null;
		ArrayList<String> accTradingPartners = new ArrayList<String>();
		accTradingPartners = groupService.getAccTradingPartners(_sessionUser, _account, "", LocaleContextHolder.getLocale());
		String actionMode = ServletRequestUtils.getStringParameter(request, "actionMode", "");
		String selecteditem = ServletRequestUtils.getStringParameter(request, "selecteditem", null);
		if(null != selecteditem){
			// Single quotes are stripped from the selected item, so "'tp1'" becomes 'tp1'.
			selecteditem = selecteditem.replaceAll("'","");
		}
		String selectedtab = ServletRequestUtils.getStringParameter(request, "selectedtab", null);
		//Restore to last used tab from session, if present.
		HttpSession sess = request.getSession(false);
		// A tab stored in the session by tpSubmit's AJAX call overrides the request parameter.
		if(sess!=null && sess.getAttribute("selectedtab") != null) {
			selectedtab = (String) sess.getAttribute("selectedtab");
		}

		TradingPartnerPersister tp = TradingPartnerPersister.getInstance();
		// Rows come from the selected partner, else the first partner, else the account's full
		// list.
		if(StringUtils.isNotBlank(selecteditem)){
			accountTPIList = tp.getTradingPartnerListById(selecteditem.trim());
		}else if(CollectionUtils.isNotEmpty(accTradingPartners)){
			accountTPIList = tp.getTradingPartnerListById(accTradingPartners.get(0));
		}else{
			accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
		}
		// On the TPKEYS tab, or after a delete, the rows switch back to the first partner whatever
		// was selected.
		if(CollectionUtils.isNotEmpty(accTradingPartners) && StringUtils.isNotBlank(selectedtab) && (selectedtab.equalsIgnoreCase("TPKEYS") || actionMode.equalsIgnoreCase("deletetp") )){
			accountTPIList = tp.getTradingPartnerListById(accTradingPartners.get(0));
		}
		ArrayList<TradingPartnerInfo> tpList = new ArrayList<TradingPartnerInfo>();
		if (accountTPIList.size()>0){
			String accountId = _account.getAccountId();
			// Rows of other accounts are dropped, then later duplicates of a field key are
			// skipped, keeping the first.
			accountTPIList = (ArrayList<TradingPartnerInfo>) accountTPIList.stream().filter(p -> p.getAccountId().equalsIgnoreCase(accountId)).collect(Collectors.toList());
			for(TradingPartnerInfo tpItem : accountTPIList){
				List<String> fieldKeys = tpList.stream().map(TradingPartnerInfo::getFieldKey).collect(Collectors.toList());
				if(!fieldKeys.contains(tpItem.getFieldKey())){
					tpList.add(tpItem);
				}
			}
		}
		
		if(!CollectionUtils.isEmpty(tpList)){
			// The remaining rows are sorted by field key in plain string order.
			Comparator<TradingPartnerInfo> c = (s1, s2) -> s1.getFieldKey().compareTo(s2.getFieldKey());
			tpList.sort(c);
		}
		ArrayList<TradingPartnerInfo> distTPKeys = new ArrayList<TradingPartnerInfo>();
		List<HashMap<String, List<String>>> distinctTradingPartnerKeysAndSearchableForAccountName = Lists.newArrayList();
		try {
			String accntId = _account.getAccountId();
			distinctTradingPartnerKeysAndSearchableForAccountName = groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(
					_sessionUser, _account, LocaleContextHolder.getLocale());
			for (Map<String, List<String>> mp : distinctTradingPartnerKeysAndSearchableForAccountName) {

				for (String key : mp.keySet()) {
					try {
						List<String> l = mp.get(key);
						// Each map entry gives a key and its [searchable, unique] flags as 'Y'/'N'
						// strings, turned into booleans here.
						TradingPartnerInfo tpi = new TradingPartnerInfo(accntId, key, "", "", "Y".equalsIgnoreCase(l
								.get(0)), "Y".equalsIgnoreCase(l.get(1)));
						if(tpi != null){
							distTPKeys.add(tpi);
						}
					} catch (Exception ex) {
						Log.debug(this.getClass(), " error getting distinctTradingPartnerKeysAndSearchableForAccountName: "+ex.getMessage());
					}

				}
			}
		}catch(Exception e) {
			distTPKeys = new ArrayList<TradingPartnerInfo>();
		}
		
		model.put("TRADE_PARTNER_KEYS", distTPKeys);
		model.put("TRADE_PARTNER_VALS", tpList);
		model.put("TRADE_PARTNER",accTradingPartners);
		model.put("accTradingPartners", accTradingPartners);

		// Without a tab, the CREATENEWTP entry of tabNamesMap gives TP.
		if(StringUtils.isNotBlank(selectedtab)){
			model.put("selectedtab", selectedtab);
		}else{
			model.put("selectedtab", tabNamesMap.get("CREATENEWTP"));
		}
		
		if(StringUtils.isNotBlank(selecteditem)){
			model.put("selecteditem", selecteditem);
		}else{
			// NA marks that no partner is selected.
			model.put("selecteditem", "NA");
		}
		
		addUserRights(request, model);

		return new ModelAndView(tpView,model);
	}
	/**
	 * The first matching right wins, in the order admin, modify value only, view only, modify. A
	 * user with none of them gets no userperm.
	 */
	private void addUserRights(HttpServletRequest request, Map model) {
		User _user = (User) sessionMgr.getUser(request);
		if (null != _user ) {
			if(_user.hasRight("ADMIN_RIGHTS")) {
				model.put("userperm", "admin");
			} else if (_user.hasRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY")) {
				model.put("userperm", "modifyValue");     			
			} else if (_user.hasRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY")) {
				model.put("userperm", "viewOnly");
			} else if (_user.hasRight("TRADING_PARTNER_RIGHTS")) {
				model.put("userperm", "modify");
			} 
		}
	}
	/**
	 * Certificate rights, first match wins: admin, modify, add, delete, view. A user with none
	 * gets no userperm.
	 */
	private void addCertUserRights(HttpServletRequest request, Map model) {
		User _user = (User) sessionMgr.getUser(request);
		if (null != _user ) {
			if(_user.hasRight("ADMIN_RIGHTS")) {
				model.put("userperm", "admin");
			} else if (_user.hasRight("CERT_MGR_RIGHTS")) {
				model.put("userperm", "modify");     			
			} else if (_user.hasRight("CERT_MGR_RIGHTS_ADD")) {
				model.put("userperm", "add");
			} else if (_user.hasRight("CERT_MGR_RIGHTS_DELETE")) {
				model.put("userperm", "delete");
			} else if (_user.hasRight("CERT_MGR_RIGHTS_VIEW")) {
				model.put("userperm", "view");
			}
		}
	}
	/**
	 * Server configuration rights, first match wins: admin, modify, view. A user with none gets no
	 * userperm.
	 */
	private void addServerConfigRights(HttpServletRequest request, Map model) {
		User _user = (User) sessionMgr.getUser(request);
		if (null != _user ) {
			if(_user.hasRight("ADMIN_RIGHTS")) {
				model.put("userperm", "admin");
			} else if (_user.hasRight("SERVER_CONFIG_RIGHTS")) {
				model.put("userperm", "modify");     			
			} else if (_user.hasRight("SERVER_CONFIG_RIGHTS_VIEW")) {
				model.put("userperm", "view");
			} 
		}
	}
	/**
	 * Entry point for trading partner form posts. ajaxSetSelectedtab only stores the tab in the
	 * session and writes an empty JSON model. Otherwise the mode parameter is dispatched to the
	 * partner, key and value handlers, and the page redirects to tpform with the tab for that mode
	 * and the item to select.
	 */
	public ModelAndView tpSubmit(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException{
		Map model = new HashMap();
		String accountName ="";
		Account account = new Account();
		ArrayList<Account> _accounts = (ArrayList) sessionMgr.getAccountRefs(request);
		if(_accounts!= null && _accounts.size()==1){
			accountName = _accounts.get(0).getAccountName();
			account = _accounts.get(0);
		} else{
			accountName = "ALL";
			account = new Account();
		}
		try {
			String ajaxmode = ServletRequestUtils.getStringParameter(request, "ajaxmode", null);
			// This AJAX call returns null after writing JSON, so no redirect follows.
			if ("ajaxSetSelectedtab".equalsIgnoreCase(ajaxmode)) {
				try{
					String selectedtab = ServletRequestUtils.getStringParameter(request, "selectedtab", null);
					if (null != selectedtab && !selectedtab.isEmpty()) {
						// The tab is kept in the session, where tpView reads it on the next page
						// load.
						HttpSession sess = request.getSession(true);
						if(sess != null){
							sess.setAttribute("selectedtab", selectedtab);
						}
					}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				try {
					Response result = null;
					result = new Response(HttpServletResponse.SC_OK, model);
					response.setContentType("application/json");
					response.setStatus(result.getResultCode());
					ObjectMapper objectMapper = new ObjectMapper();
					objectMapper.writeValue(response.getWriter(), result.getModel());					    					
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				return null;
			}   	
		} catch(Exception ex){
			ex.printStackTrace();
		}
		
		
		String actionMode = ServletRequestUtils.getStringParameter(request, "mode", null);
		
		// With no mode, tpView is rendered directly with an empty model.
		if (StringUtils.isBlank(actionMode)) {
			return new ModelAndView(tpView,model); 
		}
		
		// getFieldsAndValuesForTp only reselects a partner on the TPValues tab; nothing is
		// changed.
		if (actionMode.equalsIgnoreCase("getFieldsAndValuesForTp")){
			String selTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
			if(StringUtils.isNotBlank(selTp)){
				model.put("selecteditem", selTp);
			}
			model.put("selectedtab", "TPValues"); 
			model.put("actionMode", "getFieldsAndValuesForTp");
			return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform",model);
		}

		// All three dispatchers are called, and each acts only on the modes it knows.
		// submitKeyValueChanges is handled by both createOrEditTPKey and editTPKeyAndValue.
		createOrEditTP(request, account, actionMode, model);
		
		createOrEditTPKey(request, account, actionMode);
		editTPKeyAndValue(request, account, actionMode);
		
		// A usrInput value, such as a new partner name, becomes the item to select after the
		// redirect.
		String existingTpKey = ServletRequestUtils.getStringParameter(request, "usrInput", null);
		if(StringUtils.isNotBlank(existingTpKey)){
			model.put("selectedOption", existingTpKey);
			model.put("selecteditem", existingTpKey);
		}else{
			String selTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
			if(StringUtils.isNotBlank(selTp)){
				model.put("selecteditem", selTp);
			}

			String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "usrInput", null);
			if (actionMode.equalsIgnoreCase("createnewtp")) {
				model.put("selecteditem", selTradingPrtnr);
			}
		}
		
		// 'submitKeyValueChanges' upper-cases to 'SUBMITKEYVALUECHANGES', which selects the
		// TPValues tab.
		model.put("selectedtab", tabNamesMap.get(actionMode.toUpperCase())); 		
		
		return new ModelAndView("redirect:/bridgegate/admin/repomgmt/tpform",model);
	}
	/**
	 * Applies create, rename, copy or delete of a trading partner. New names come from usrInput
	 * and the source or target from selectedTp. actionMode is echoed into the model.
	 */
	private void createOrEditTP(HttpServletRequest request, Account account, String actionMode, Map model) throws CommandExecutionException {
		Account _account = null;
		String accountId = account.getAccountId();
		// newTP and selTradingPrtnr read the same usrInput parameter.
		String newTP = ServletRequestUtils.getStringParameter(request, "usrInput", null);
		String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "usrInput", null);
		ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();
		ArrayList<String> selTP = new ArrayList<String>();
		User _sessionUser = (User) sessionMgr.getUser(request);
		try {
			_account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (actionMode.equalsIgnoreCase("createnewtp")) {
			createTP(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
			String selecteditem = ServletRequestUtils.getStringParameter(request, "selecteditem", null);
			// The new name is put into the request as selecteditem.
			request.setAttribute("selecteditem", newTP);
		}
		
		if (actionMode.equalsIgnoreCase("renametp")) {
			renameTp(request, _account, newTP, selTradingPrtnr, _sessionUser);
		}
		
		if (actionMode.equalsIgnoreCase("copytp")) {
			createTPfromCopy(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
		}

		if (actionMode.equalsIgnoreCase("deletetp")) {
			String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
			deleteTp(request, _account, selectedTp, _sessionUser, accountId);
		}
		model.put("actionMode",actionMode);
	}
	private void createTPfromCopy(HttpServletRequest request, Account _account, String newTP, String selTradingPrtnr,
			ArrayList<TradingPartnerInfo> selectedTPIs, ArrayList<String> selTP, User _sessionUser) {
		// Creates the new partner, then copies every key value of the selected partner onto it
		// with one update per key.
		createTP(request, _account, newTP, selTradingPrtnr, selectedTPIs, selTP, _sessionUser);
		TradingPartnerPersister db = TradingPartnerPersister.getInstance();
		String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
		// Each list element is a map from key to value for the selected partner within the
		// account.
		ArrayList keys = db.getKeysForSpecificTradingPartner(selectedTp, _account.getAccountName());
		for(int i=0;i<keys.size();i++){
			HashMap hm = (HashMap)keys.get(i);
			Iterator it = hm.keySet().iterator();
			while(it.hasNext()){
				String key = (String)it.next();
				String value = (String)hm.get(key);
				db.updateValueForSpecificTradingPartnerKey(key, value, newTP, _account.getAccountName());
			}
		}
	}
/*	
	 :::::::::::::::::::::::: update key for all TP's in TP List  ::::::::::::::::::::: 
*/
	
	/**
	 *  createTPKey
	 *  deleteTpKey
	 *  submitTpKeyValueChanges
	 *  submitTpKeyChanges
	 */
	private void createOrEditTPKey(HttpServletRequest request, Account account, String actionMode) throws CommandExecutionException
	{
		// Mode dispatch for key changes. renametpkey and submitKeyChanges both go through
		// submitTpKeyChanges. The lists passed on are new and empty.
		User _sessionUser = (User) sessionMgr.getUser(request);
		Account _account = null;
		String accountId = account.getAccountId();

		ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();
		ArrayList<String> accTradingPartners = new ArrayList<String>(); 
		ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();
		
		
		try		{	_account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());		}
		catch (Exception e) 		{	e.printStackTrace();		}
		
		// Modes are matched ignoring case, so 'CreateNewTPKey' is also accepted.
		if(actionMode.equalsIgnoreCase("createnewtpkey"))
		{
			String newTP = ServletRequestUtils.getStringParameter(request, "usrInput", null);
			createTPKey(request, _account, accountTPIList, newTP, accTradingPartners, _sessionUser);
		}
		
		if(actionMode.equalsIgnoreCase("renametpkey"))
		{
			String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTp", null); 	
			submitTpKeyChanges(request, _account, selectedTPIs, selectedTpKey, accountTPIList, accTradingPartners);
		}
		if(actionMode.equalsIgnoreCase("submitKeyChanges"))
		{
			String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
			submitTpKeyChanges(request, _account, selectedTPIs, selectedTpKey, accountTPIList, accTradingPartners);
		}
		// Key value changes are checked for the partner in selectedTp.
		if(actionMode.equalsIgnoreCase("submitKeyValueChanges"))
		{
			submitTpKeyValueChanges(request, _account, accTradingPartners, accountTPIList);
		}
		if(actionMode.equalsIgnoreCase("deletetpkey"))
		{
			String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTpKey", null);
			deleteTpKey(request, _account, accountId, selectedTpKey, _sessionUser, accTradingPartners, accountTPIList);
		}
		
	}
	/**
	 * submitTpKeyValueChanges
	 * @param request
	 * @param _account
	 * @param accTradingPartners
	 * @param accountTPIList
	 */

	private void submitTpKeyValueChanges(HttpServletRequest request, Account _account, ArrayList<String> accTradingPartners, ArrayList<TradingPartnerInfo> accountTPIList) 
	{
		// For each row of the selected partner whose posted value differs from the stored one
		// (null on either side counts as a change), checks uniqueness, updates the value and logs
		// the change. Rejected values add the reason through msger. The comparison here is
		// case-sensitive.
		ArrayList<String> selTP = new ArrayList<String>(); 
		String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
		String accountName = _account.getAccountName();
		selTP.add(selTradingPrtnr);
		User _sessionUser = (User) sessionMgr.getUser(request);
		
		try
		{
			accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
			TradingPartnerInfo tpiOrig;
			String tpiId;
			
			for (int idx = 0; idx < accountTPIList.size(); idx++) 
			{
				tpiOrig = accountTPIList.get(idx);
				tpiId = tpiOrig.getAccountFieldId();
				String newTPKeyVal = request.getParameter("NEW_TP_KEY_VAL" + tpiId);
				String fieldKey = tpiOrig.getFieldKey();
				// tpUniquenessErrorExists is reset for every row, so the general heading is sent
				// before each rejection reason.
				boolean tpUniquenessErrorExists = false;
				
				// Only rows belonging to the selected partner are considered, compared ignoring
				// case.
				if (((tpiOrig.getFieldValue() == null && newTPKeyVal != null) || (tpiOrig.getFieldValue() != null && newTPKeyVal == null) || (tpiOrig.getFieldValue() != null && newTPKeyVal != null && !newTPKeyVal.equals(tpiOrig.getFieldValue()))) && (selTradingPrtnr.equalsIgnoreCase(tpiOrig.getTradingPartnerId()))) 
				{
					// A null result means the value may be stored; any other result is the reason
					// for rejecting it.
					String checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), newTPKeyVal, tpiOrig.getTradingPartnerId(), LocaleContextHolder.getLocale());
					if(checkResult == null)
					{
						boolean success = groupService.updateValueForSpecificTradingPartnerKey(fieldKey, newTPKeyVal, tpiOrig.getTradingPartnerId(), accountName, LocaleContextHolder.getLocale());
						
						if(success)
						{
							try
							{
								ArrayList variables = new ArrayList();
								variables.add(newTPKeyVal);

								groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
							}
							catch (Throwable th)
							{
								Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
							}
						}
					}
					else 
					{
						// The heading is sent once per rejected row, followed by the reason text.
						if(!tpUniquenessErrorExists)
						{
							msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", LocaleContextHolder.getLocale()), 750), checkResult);
						}
						tpUniquenessErrorExists = true;
						msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
					}
				}
			}
		}
		catch (Exception e)
		{	
		}
	}
	/**
	 *  modifyTPKeyAndValue
	 */
	private void editTPKeyAndValue(HttpServletRequest request, Account account, String actionMode) throws CommandExecutionException 
	{
		// Runs modifyTPKeyAndValue for submitKeyValueChanges with the selected partner and the
		// freshly loaded active account.
		User _sessionUser = (User) sessionMgr.getUser(request);
		Account _account = null;
		String accountId = account.getAccountId();

		ArrayList<String> selTP = new ArrayList<String>(); 
		ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();
		ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();
		
		try
		{	_account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());		}
		catch (Exception e)
		{	e.printStackTrace();	}
			
		// Only this mode triggers the value edit.
		if(actionMode.equalsIgnoreCase("submitKeyValueChanges"))
		{	
			String selTPKeyAndVal = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
			modifyTPKeyAndValue(request, _account, _sessionUser, selTP, accountTPIList, selTPKeyAndVal, selectedTPIs);
		}
		
	}
	/**
	 * modifyTPKeyAndValue
	 * @param request
	 * @param _account
	 * @param _sessionUser
	 * @param selTP
	 * @param accountTPIList
	 * @param selTPKeyAndValue
	 * @param selectedTPIs
	 * @throws CommandExecutionException
	 */
	private void modifyTPKeyAndValue(HttpServletRequest request, Account _account, User _sessionUser, ArrayList<String> selTP, ArrayList<TradingPartnerInfo> accountTPIList, String selTPKeyAndValue, ArrayList<TradingPartnerInfo> selectedTPIs) throws CommandExecutionException 
	{
		// Same check-and-update pass as submitTpKeyValueChanges, but values that differ only in
		// letter case count as unchanged. Afterwards it collects the selected partner's rows.
		String accountName = _account.getAccountName();
		selTP.add(selTPKeyAndValue);
		
		try
		{
			accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
			TradingPartnerInfo tpiOrig;
			String tpiId;
			
			for (int idx = 0; idx < accountTPIList.size(); idx++) 
			{
				tpiOrig = accountTPIList.get(idx);
				tpiId = tpiOrig.getAccountFieldId();
				String newTPKeyVal = request.getParameter("NEW_TP_KEY_VAL" + tpiId);
				String fieldKey = tpiOrig.getFieldKey();
				boolean tpUniquenessErrorExists = false;
				
				// Values are compared ignoring case here, so a change of letter case alone is not
				// saved.
				if (((tpiOrig.getFieldValue() == null && newTPKeyVal != null) || (tpiOrig.getFieldValue() != null && newTPKeyVal == null) || (tpiOrig.getFieldValue() != null && newTPKeyVal != null && !newTPKeyVal.equalsIgnoreCase(tpiOrig.getFieldValue()))) && (selTPKeyAndValue.equalsIgnoreCase(tpiOrig.getTradingPartnerId()))) 
				{
					String checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), newTPKeyVal, tpiOrig.getTradingPartnerId(), LocaleContextHolder.getLocale());
					if(checkResult == null)
					{
						boolean success = groupService.updateValueForSpecificTradingPartnerKey(fieldKey, newTPKeyVal, tpiOrig.getTradingPartnerId(), accountName, LocaleContextHolder.getLocale());
						
						if(success)
						{
							try
							{
								ArrayList variables = new ArrayList();
								variables.add(newTPKeyVal);

								groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
							}
							catch (Throwable th)
							{
								Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
							}
						}
					}
					else 
					{
						if(!tpUniquenessErrorExists)
						{
							msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", LocaleContextHolder.getLocale()), 750), checkResult);
						}
						tpUniquenessErrorExists = true;
						msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
					}
				}
			}
		}
		catch (Exception e)
		{	
		}
		
		// The selected partner's rows are then gathered into selectedTPIs from a fresh list.
		selTP.add(selTPKeyAndValue);
		try 
		{
			accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
	        Iterator itr = accountTPIList.iterator();
	        
	        while (itr.hasNext()) 
	        {
	        	TradingPartnerInfo tpi = (TradingPartnerInfo) itr.next();
	        	String tpname = tpi.getTradingPartnerId();
				
				if (tpname != null && tpname.length() > 0) 
				{
					if (selTPKeyAndValue.equals(tpname)) 
					{
						selectedTPIs.add(tpi);
					}
				}
	        }
		}
		catch (Exception e) 
		{
			accountTPIList = new ArrayList<TradingPartnerInfo>();
		}
	}
	/**
	 * 
	 * deleteTp
	 * 
	 * deleteTpKey
	 * 
	 * renameTp
	 * 
	 * createTP
	 */

	
	private void deleteTp(HttpServletRequest request, Account _account, String selTradingPrtnr, User _sessionUser, String accountId) throws CommandExecutionException 
	{
		// Deletes the partner for the freshly loaded active account and logs
		// TRADING_PARTNER_DELETED_HISTORY. An empty or null name does nothing.
		if (selTradingPrtnr != null	&& selTradingPrtnr.length() > 0) 
		{
			try 
			{
				// The account is loaded again from its ID, replacing the one passed in.
				_account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
				
				groupService.deleteAccountTP(_sessionUser, _account, selTradingPrtnr, LocaleContextHolder.getLocale());
				try 
				{
					ArrayList variables = new ArrayList();
					variables.add(selTradingPrtnr);

					groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_DELETED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
				} 
				catch (Throwable th)
				{
					Log.info(getClass(), "unable to write Trading Partner Delete userevent entry. error: " + th.getMessage());
				}
			}
			catch (CommandExecutionException e)
			{	e.printStackTrace();		}
		}
	}
	private void deleteTpKey(HttpServletRequest request, Account _account, String accountId, String selTPKey,
			User _sessionUser, ArrayList<String> accTradingPartners,
			ArrayList<TradingPartnerInfo> accountTPIList) throws CommandExecutionException 
	{
		
		// Removes the key from every partner of the account and logs the change on success. Then
		// the key and partner lists are reloaded into the local parameters.
		if (selTPKey != null	&& selTPKey.length() > 0) 
		{
			try 
			{
				_account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
				// One call removes the key from every partner in the account.
				boolean success = groupService.deleteKeyForAllTradingPartnersInAccount(_sessionUser, selTPKey, _account.getAccountName(), LocaleContextHolder.getLocale());
				if(success)
				{
					try 
					{
						ArrayList variables = new ArrayList();
						variables.add(selTPKey);

						groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_DELETED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
					} catch (Throwable th) 
					{
						Log.info(getClass(), "unable to write Trading Partner Key Delete userevent entry. error: "+ th.getMessage());
					}
				}
			}
			catch (Exception e)
			{
			}
			
			
			try 
			{
				// The reloaded lists replace the local parameters only.
				accountTPIList = groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser, _account, LocaleContextHolder.getLocale());
			} 
			catch (Exception e) 
			{
				accountTPIList = new ArrayList<TradingPartnerInfo>();
			}
			
			try 
			{
				accTradingPartners = groupService.getAccTradingPartners(_sessionUser, _account, "", LocaleContextHolder.getLocale());
			} 
			catch (Exception e) 
			{
				accTradingPartners = new ArrayList<String>();
			}
		}
	}
	private void renameTp(HttpServletRequest request, Account _account,	String newTP, String selTradingPrtnr, User _sessionUser) 
	{
		// Renames selectedTp to the new name from usrInput. The logged variable is the usrInput
		// value.
		String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
		try 
		{
			boolean success = groupService.renameAccountTP(_sessionUser, _account, selectedTp, newTP, LocaleContextHolder.getLocale());
			if(success)
			{
				try 
				{
					ArrayList variables = new ArrayList();
					// The event variable is the usrInput value, which is the new name.
					variables.add(selTradingPrtnr);

					groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
				} 
				catch (Throwable th)
				{
					Log.info(getClass(), "unable to write Trading Partner Modify userevent entry. error: "+ th.getMessage());
				}
			}
		} 
		catch (CommandExecutionException e)
		{
			
		}
	}
	private void createTP(HttpServletRequest request, Account _account, String newTP, String selTradingPrtnr, ArrayList<TradingPartnerInfo> selectedTPIs, ArrayList<String> selTP, User _sessionUser) 
	{
		// Creates the partner and, on success, logs it and collects its rows into selectedTPIs. An
		// empty or null name does nothing.
		if (newTP != null	&& newTP.length() > 0) 
		{
			try 
			{
				// success is false when creation does not happen, for example for a name the
				// service rejects; then nothing is logged.
				boolean success = groupService.createAccountTP(_sessionUser, _account, newTP, LocaleContextHolder.getLocale());
				if(success)
				{
					try 
					{
						ArrayList variables = new ArrayList();
						variables.add(selTradingPrtnr);

						groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_ADDED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
					} catch (Throwable th)
					{
						Log.info(getClass(), "unable to write Trading Partner Add userevent entry. error: " + th.getMessage());
					}

					// The new name becomes the selected partner for the row lookup that follows.
					selTradingPrtnr = newTP;
					selTP.add(selTradingPrtnr);
					try 
					{
						ArrayList<TradingPartnerInfo> accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
			            Iterator itr = accountTPIList.iterator();
			            while (itr.hasNext())
			            {
			            	TradingPartnerInfo tpi = (TradingPartnerInfo) itr.next();
			            	String tpname = tpi.getTradingPartnerId();
							if (tpname != null && tpname.length() > 0)
							{
								if (selTradingPrtnr.equals(tpname))
								{
									selectedTPIs.add(tpi);
								}
							}
			            }
					} 
					catch (Exception e) 
					{
						new ArrayList<TradingPartnerInfo>();
					}
				}
			} 
			catch (CommandExecutionException e) 
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * createTPKey
	 * @param request
	 * @param _account
	 * @param selectedTPIs
	 * @param fieldKey
	 * @param accTradingPartners
	 * @param _sessionUser
	 */
	private void createTPKey(HttpServletRequest request, Account _account, ArrayList<TradingPartnerInfo> selectedTPIs, String fieldKey, ArrayList<String> accTradingPartners, User _sessionUser) 
	{
		try
		{
			// Adds the key to every partner in the account through the persister. An empty or null
			// key adds nothing.
			if(fieldKey != null && fieldKey.length() >  0)
			{
				TradingPartnerPersister db = TradingPartnerPersister.getInstance();
				// One call adds the key across every partner of the account.
				db.createNewKeyForAllTradingPartnersInAccount(fieldKey, _account.getAccountName());
			}
		}
		catch(Exception e)
		{	e.printStackTrace();		}

		try 
		{
			// The reloaded lists replace the local parameters only.
			selectedTPIs = groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser, _account, LocaleContextHolder.getLocale());
		} 
		catch (Exception e)
		{
			selectedTPIs = new ArrayList<TradingPartnerInfo>();
		}

		try
		{
			accTradingPartners = groupService.getAccTradingPartners(_sessionUser, _account, "", LocaleContextHolder.getLocale());
		} 
		catch (Exception e) 
		{
			accTradingPartners = new ArrayList<String>();
		}
	}
	/**
	 * submitTpKeyChanges
	 * @param request
	 * @param _account
	 * @param selectedTPIs
	 * @param fieldKey
	 * @param accountTPIList
	 * @param accTradingPartners
	 */
	private void submitTpKeyChanges(HttpServletRequest request, Account _account, ArrayList<TradingPartnerInfo> selectedTPIs, String fieldKey, ArrayList<TradingPartnerInfo> accountTPIList, ArrayList<String> accTradingPartners) 
	{
		
		// Walks the account's distinct keys, each given as a map from key to [searchable, unique].
		// For every key it compares the posted checkboxes and the posted name, then updates and
		// logs each change. Making a key unique first asks checkIfUniqueFieldForAccountAllowed.
		User _sessionUser = (User) sessionMgr.getUser(request);
		String accountName = _account.getAccountName();

		try
		{
			
			
				try 
				{
					// The fieldKey and accountTPIList arguments are replaced: fieldKey by each key
					// in turn, the list by a fresh lookup.
					accountTPIList = groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser, _account, LocaleContextHolder.getLocale());
				} 
				catch (Exception e)
				{
					accountTPIList = new ArrayList<TradingPartnerInfo>();
				}
			
				boolean tpUniquenessErrorExists = false;
				Iterator itr = accountTPIList.iterator();
				while (itr.hasNext())
				{
					// Each element is a map of key to its attribute list, not a
					// TradingPartnerInfo, despite the list's declared type.
					HashMap map = (HashMap) itr.next(); 
					Iterator itr1 = map.keySet().iterator();
					String reqFieldKey;
					while (itr1.hasNext())
					{
						fieldKey = (String) itr1.next(); 
						List<String> attributeList = (List<String>) map.get(fieldKey);

						String fieldSrch = attributeList.get(0);
						String fieldUnique = attributeList.get(1);
	
						// An unchecked box is absent from the request, so absence reads as 'N'.
						// For key 'ref', the box is NEW_TP_KEY_SRCHref.
						String reqFieldSrch = (request.getParameter("NEW_TP_KEY_SRCH" + fieldKey) != null) ? "Y" : "N";
						if(fieldSrch != null && reqFieldSrch != null && !reqFieldSrch.equalsIgnoreCase(fieldSrch))
						{
							
							boolean success = groupService.updateTradingPartnerKeySearchableForAccountName(fieldKey, reqFieldSrch, accountName, LocaleContextHolder.getLocale());
							if(success)
							{
								try 
								{
									ArrayList variables = new ArrayList();
									variables.add(fieldKey);

									groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
								} 
								catch (Throwable th)
								{
									Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
								}
							}
						}
						
						// The unique box follows the same rule; a change, in either direction, is
						// first checked with the account's existing values.
						String reqFieldUnique = (request.getParameter("NEW_TP_KEY_UNIQUE" + fieldKey) != null) ? "Y" : "N";
						if(reqFieldUnique != null && reqFieldUnique != null && !reqFieldUnique.equalsIgnoreCase(fieldUnique))
						{
							// Passing null value and partner asks whether the key as a whole may
							// be marked unique across the account.
							String checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), null, null, LocaleContextHolder.getLocale());
							if(checkResult == null)
							{
								boolean success = groupService.updateTradingPartnerKeyUniqueForAccountName(fieldKey, reqFieldUnique, accountName, LocaleContextHolder.getLocale());
								if(success)
								{
									try 
									{
										ArrayList variables = new ArrayList();
										variables.add(fieldKey);
	
										groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
									} 
									catch (Throwable th) 
									{
										Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
									}
								}
							}
							else 
							{
								if(!tpUniquenessErrorExists)
								{
									msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", LocaleContextHolder.getLocale()), 750), checkResult);
								}
								tpUniquenessErrorExists = true;
								msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
							}
						}
						
						
						// The rename is compared ignoring case, so changing only the letter case
						// of a key name is not applied.
						reqFieldKey = request.getParameter("NEW_TP_KEY" + fieldKey);
						if(fieldKey != null && reqFieldKey != null && !reqFieldKey.equalsIgnoreCase(fieldKey))
						{
							boolean success = groupService.updateTradingPartnerKeyForAccountName(fieldKey, reqFieldKey, accountName, LocaleContextHolder.getLocale());
							if(success)
							{
								try 
								{
									ArrayList variables = new ArrayList();
									variables.add(fieldKey);

									groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
								} 
								catch (Throwable th)
								{
									Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
								}
							}
						}

					}
				}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
