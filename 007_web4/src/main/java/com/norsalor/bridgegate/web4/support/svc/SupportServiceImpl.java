/*
 * Lists the service packs found under the servicepack directory of the root dir for a view model,
 * and stages a chosen pack into servicepack/tmp for a revert. GetServicePackHistory creates that
 * directory if needed, wraps each filtered file in a ServicePack and sorts them newest first.
 * fillInLatestAvailableSP then puts remote packs from the controller's location text in front of
 * that list when they are neither installed nor already present. The two helpers that read that
 * text, fillInLatestAvailableSP and getLatestAvailableSP, filter its lines the same way.
 * PrepareRevertServicePack confines the requested name to the servicepack directory through
 * isInServicePackDir before anything is written.
 */
package com.norsalor.bridgegate.web4.support.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.support.ServicePack;
import com.norsalor.bridgegate.web4.support.ServicePackFilter;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;

public class SupportServiceImpl implements ISupportService {

	/**
	 * Injected through setMsger; it must be set before GetServicePackHistory reaches the
	 * failed-mkdirs branch, which is its only use here.
	 */
	private Msger msger;

	public void setMsger(Msger msger) {
		this.msger = msger;
	}

	public Map GetServicePackHistory(Map model, Locale locale) throws CommandExecutionException {

		String servicePackPath = BridgeGateController.getInstance().getBridgeGateRootDir() + "/servicepack";
        ServicePackFilter spFilter = new ServicePackFilter();

        BridgeGateController bc = BridgeGateController.getInstance();
        String bgRoot = bc.getBridgeGateRootDir();

        boolean doesServicePackDirExist = new File(bgRoot + "/servicepack/").exists();
        boolean createServicePackDirStatus = true;

        // A failed mkdirs only reports to the user, the admin and support; the method still goes
        // on, and the listing below then finds no directory.
        if (!doesServicePackDirExist) {
            createServicePackDirStatus = new File(bgRoot + "/servicepack/").mkdirs();

            if (createServicePackDirStatus == false) {

                msger.ERR(
                        LocalizedText.getLocalizedString("ERR_SERV_PACK_DIR_CREATE_ADMIN_NOTIFIED", locale),
                        "An unexpected error occurred creating the service pack directory. The system administrator has been notified.");

                BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("SOFTWARE_UPDATE_", locale) +
                                        LocalizedText.getLocalizedString("ERR_SERV_PACK_DIR_CREATE", locale),
                        LocalizedText.getLocalizedString("ERR_SERV_PACK_DIR_NOT_CREATED", locale));

                // The support notice uses the English portal strings for the prefix and body,
                // while the admin mail above uses the caller's locale throughout.
                BridgeGateController.notifyBridgeGateSupport(LocalizedText.getEnglishPortalString("SOFTWARE_UPDATE_") +
                                        LocalizedText.getLocalizedString("ERR_SERV_PACK_DIR_CREATE", locale),
                        LocalizedText.getEnglishPortalString("ERR_SERV_PACK_DIR_NOT_CREATED"));
            }
        }

		try {

            File dir = new File(servicePackPath);
            // When the path is not a readable directory, listFiles returns null and the model is
            // returned without a SERVICE_PACKS entry.
            if(dir.listFiles() != null) {
                File[] files = dir.listFiles(spFilter);
                List<ServicePack> servicePacks = new ArrayList<ServicePack>();
                for (File aFile : files) {
                    servicePacks.add(new ServicePack(aFile));
                }
            
            // Sort Versions from the most recent to the oldest
                Collections.sort(servicePacks, new Comparator() {
                    // Orders by version descending. Ties are broken by the six characters before
                    // the last dot, read as yyMMdd and newer first; for "x240315.zip" that is
                    // substring(1,7) = "240315", i.e. 2024-03-15.
                    public int compare(Object o1, Object o2) {
                    	int result = 0;
                   		try {
                            ServicePack s1 = (ServicePack) o1;
                            ServicePack s2 = (ServicePack) o2;
                            result = s2.getSpVersionInfo().compareTo( s1.getSpVersionInfo() );
                            if (result == 0) {

                                // Same version: order by the yyMMdd date just before the file extension
                                LocalDate s1Dt1 = null;
                                LocalDate s2Dt1 = null;
                                String s1DatePart = s1.getName().substring(s1.getName().lastIndexOf(".") - 6, s1.getName().lastIndexOf("."));
                                if (s1DatePart != null && s1DatePart.length() == 6) {
                                    s1Dt1 = LocalDate.parse(s1DatePart, DateTimeFormatter.ofPattern("yyMMdd"));
                                }
                                String s2DatePart = s2.getName().substring(s2.getName().lastIndexOf(".") - 6, s2.getName().lastIndexOf("."));
                                if (s2DatePart != null && s2DatePart.length() == 6) {
                                    s2Dt1 = LocalDate.parse(s2DatePart, DateTimeFormatter.ofPattern("yyMMdd"));
                                }
                                // A pack whose date part parsed sorts before one whose did not; if
                                // neither parsed, the pair stays equal.
                                if (s1Dt1 != null && s2Dt1 != null) {
                                    result = s2Dt1.compareTo(s1Dt1);
                                }
                                else if (s1Dt1 == null && s2Dt1 != null) {
                                    result = 1;
                                }
                                else if (s1Dt1 != null && s2Dt1 == null) {
                                    result = -1;
                                }
                            }
                        } catch (Exception ex) {
                   			Log.debug(getClass(), () -> "servicePacks sorting error: ", ex);
                   		}
                        return result;
                    }
                });
                // Remote packs are added after sorting, so they sit at the head of the list before
                // processServicePackList runs.
                model.put("SERVICE_PACKS", ServicePack.processServicePackList( fillInLatestAvailableSP(servicePacks) ) );
            }

			return model;

		} catch (Exception e) {

			Log.error(getClass(), e);
			throw new CommandExecutionException(
					LocalizedText.getLocalizedString("EXCEPTION_RETV_LATEST_SP", locale));
		}
	}

	/**
	 * Throws CommandExecutionException for a missing or out-of-directory pack, or when the move
	 * fails. Other errors are collected in a local list that is never reported, and only the
	 * failure of the move itself is logged.
	 */
	public void PrepareRevertServicePack(String servicePackName, Locale locale) throws CommandExecutionException {

		boolean copyFile = true;
		ArrayList errors = new ArrayList();
		String fileLocation = FileUtil.prefixFile(  "servicepack/" + servicePackName,  4 );
		File file = new File(fileLocation);

		// File Integrity Check
		try {
			// The confinement check runs before exists(), so a path outside the servicepack
			// directory is rejected even when the file is present.
			if ( ! isInServicePackDir(file) || ! file.exists() ) {
				copyFile = false;
			} 
		} catch (Throwable th) {// issue accessing the file
			copyFile = false;
			// ensure we include file details in subsequent
			// error
			errors.add(LocalizedText.getLocalizedString("FRG_SP_ERR_DUR_UPDATE")
					+ fileLocation
					+ LocalizedText.getLocalizedString("FRG_SP_ERR_NOT_LOCATED"));
		}

		// Both failure routes give the same message, which includes the resolved file location.
		if (errors.size() > 0 || copyFile != true) {
			throw new CommandExecutionException(LocalizedText.getLocalizedString("FRG_SP_ERR_DUR_UPDATE")
					+ fileLocation
					+ LocalizedText.getLocalizedString("FRG_SP_ERR_NOT_LOCATED"));
		}
		else {

			try {

				// A length above Integer.MAX_VALUE only appends to the local list; the staging
				// below still runs.
				if (file.length() > Integer.MAX_VALUE) {
					errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED")
							+ LocalizedText.getLocalizedString("ERR_SP_NOT_WRITTEN")
							+ " File too large. prepareRevertServicePack() SupportServiceImpl.java.");
				}

                    // Copy the service pack into servicepack/tmp, removed again on exit
                    String fileUploadTmpDir = "";
                    try {
                        fileUploadTmpDir = FileUtil.prefixFile("/servicepack/tmp", 4);
                    }
                    catch (Throwable e) {

                    }
                    File tmpDir = new File(fileUploadTmpDir);
                    String uploadFileName = "";
                    boolean fileCreated = true;

                    // An existing tmp directory is reused as is, and only a missing one is
                    // created.
                    if (!tmpDir.exists()) {
                        fileCreated = tmpDir.mkdirs();
                    }

                    // deleteOnExit removes entries in reverse order of registration. The directory
                    // is registered before the staged file, so the file is deleted first and the
                    // directory is then empty when its turn comes.
                    tmpDir.deleteOnExit();
                    // The source path and the tmp-relative destination are both given to
                    // FileUtil.writeFile with the same prefix argument used for every path in this
                    // method.
                    FileUtil.writeFile( fileLocation, "servicepack/tmp/" + servicePackName, 4);

                    String destnFileLocation = FileUtil.prefixFile("servicepack/tmp/" + servicePackName, 4);
					File destnFile = new File(destnFileLocation);

					try {
    					if ( destnFile.exists() ) {
    						destnFile.deleteOnExit();
    					}
					} catch (Throwable th) {
						errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED")
								+ LocalizedText.getLocalizedString("ERR_SP_NOT_WRITTEN") );
					}
			} catch (Exception e) {

				Log.error(getClass(), "SupportServiceImpl.prepareRevertServicePack() - Error moving service pack to /tmp: "
                        + e.getMessage(), e);
				errors.add(LocalizedText.getLocalizedString("ERR_SP_OCCURED")
						+ LocalizedText.getLocalizedString("ERR_SP_NOT_WRITTEN") );
				throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_SP_OCCURED")
						+ LocalizedText.getLocalizedString("ERR_SP_NOT_WRITTEN"));
			}
		}

		return;
	}

	/**
	 * Canonical paths resolve ".." segments and links before comparing. Path.startsWith matches
	 * whole name components, so a sibling such as servicepack2 does not count as inside. The
	 * servicepack directory itself is excluded, so a pack name that resolves to it is rejected.
	 */
	private static boolean isInServicePackDir(File file) throws IOException {
		File baseDir = new File(FileUtil.prefixFile("servicepack", 4)).getCanonicalFile();
		File candidate = file.getCanonicalFile();
		return !candidate.equals(baseDir) && candidate.toPath().startsWith(baseDir.toPath());
	}


    /**
     * The location text is split on runs of CR/LF characters. Only lines that start with "http"
     * and end in ".zip" or ".tar" are kept. If getting or splitting the text throws, for example
     * on null text, the error is logged and the list is returned unchanged.
     */
    private static List<ServicePack> fillInLatestAvailableSP(List<ServicePack> servicePacks) throws Exception  {
        try {

            String latestServicePackLocation = getLatestServicePackLocation();
            String[] latestServicePackLocationSplits = latestServicePackLocation.split("[\\r\\n]+");
            List<String> latestSvcPacks = new ArrayList<>();
            for (String aSplit : latestServicePackLocationSplits) {
                if (aSplit != null && !aSplit.isEmpty() && aSplit.startsWith("http") && (aSplit.endsWith(".zip") || aSplit.endsWith(".tar"))) {
                    latestSvcPacks.add(aSplit);
                }
            }

            String[] latestSvcPacksArr = new String[latestSvcPacks.size()];
            latestSvcPacks.toArray(latestSvcPacksArr);

            // Each kept URL may be inserted at index 0, so a later line ends up ahead of an
            // earlier one in the result.
            for (String servicePackLocation : latestSvcPacksArr) {
                servicePacks = addLatestAvailableSP(servicePacks, servicePackLocation);
            }
        }
        catch (Exception ex) {
            Log.error(SupportServiceImpl.class, "fillInLatestAvailableSP() exception: ", ex);
        }
        return servicePacks;
    }

    /**
     *
     * @param servicePacks
     * @param latestServicePackLocation
     * @return List<ServicePack> servicePacks
     * @throws Exception
     */
    private static List<ServicePack> addLatestAvailableSP(List<ServicePack> servicePacks, String latestServicePackLocation) throws Exception  {

        try {

            Boolean isInstalled = checkLatestAvailableSPInstalled(latestServicePackLocation);
            Boolean isDownloaded = checkLatestAvailableSPDownloaded(latestServicePackLocation, servicePacks);

            if (!isInstalled && !isDownloaded) {
                // The pack name is the text after the last "/", so ".../packs/x.zip" gives
                // "x.zip"; the list check and the install check both use this bare name.
                String latestServicePackName = latestServicePackLocation.substring(latestServicePackLocation.lastIndexOf("/") + 1);
                ServicePack latestServicePack = new ServicePack(latestServicePackName, false, true, latestServicePackLocation);

                if (latestServicePack.newerThan(Version.getVersionInfo())
                        && Version.getVersionInfo().major == latestServicePack.getSpVersionInfo().major) {
                    servicePacks.add(0, latestServicePack);
                }
            }
        }
        catch (Exception ex) {
            Log.error(SupportServiceImpl.class, "fillInLatestAvailableSP() exception: ", ex);
        }
        return servicePacks;
    }

    /**
     *
     * @param latestServicePackLocation
     * @param servicePacks
     * @return Boolean isDownloaded
     * @throws Exception
     */
    private static Boolean checkLatestAvailableSPDownloaded(String latestServicePackLocation, List<ServicePack> servicePacks) throws Exception  {

        Boolean isDownloaded = false;

        try {

            if (latestServicePackLocation != null && !latestServicePackLocation.isEmpty()) {
                String latestServicePackName = latestServicePackLocation.substring(latestServicePackLocation.lastIndexOf("/") + 1);

                for (ServicePack sp : servicePacks) {
                    if (latestServicePackName.equalsIgnoreCase(sp.getName())) {
                        isDownloaded = true;
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.error(SupportServiceImpl.class, "checkLatestAvailableSPDownloaded() exception: ", ex);
        }

        return isDownloaded;
    }

    /**
     *
     * @param latestServicePackLocation
     * @return Boolean isInstalled
     * @throws Exception
     */
    private static Boolean checkLatestAvailableSPInstalled(String latestServicePackLocation) throws Exception  {

        Boolean isInstalled = false;

        try {
            if (latestServicePackLocation != null && !latestServicePackLocation.isEmpty()) {
                String latestServicePackName = latestServicePackLocation.substring(latestServicePackLocation.lastIndexOf("/") + 1);
                if (ServicePack.checkInstalled(latestServicePackName)) {
                    isInstalled = true;
                }
            }
        }
        catch (Exception ex) {
            Log.error(SupportServiceImpl.class, "checkLatestAvailableSPInstalled() exception: ", ex);
        }

        return isInstalled;
    }

    /**
     * Returns the latest service pack location text as reported by BridgeGateController.
     *
     * @return latest service pack location(s).
     */
    public static String getLatestServicePackLocation()  {

        return BridgeGateController.getLatestServicePackLocation();
    }

    /**
     * Uses the same line filter as fillInLatestAvailableSP but keeps the last uninstalled pack
     * newer than the running version, not necessarily the newest one. It applies no major-version
     * or already-downloaded check. It returns null when nothing qualifies.
     */
    public static ServicePack getLatestAvailableSP() throws Exception  {

        ServicePack servicePack = null;

        try {

            String latestServicePackLocation = getLatestServicePackLocation();
            String[] latestServicePackLocationSplits = latestServicePackLocation.split("[\\r\\n]+");
            List<String> latestSvcPacks = new ArrayList<>();
            for (String aSplit : latestServicePackLocationSplits) {
                if (aSplit != null && !aSplit.isEmpty() && aSplit.startsWith("http") && (aSplit.endsWith(".zip") || aSplit.endsWith(".tar"))) {
                    latestSvcPacks.add(aSplit);
                }
            }

            String[] latestSvcPacksArr = new String[latestSvcPacks.size()];
            latestSvcPacks.toArray(latestSvcPacksArr);

            for (String servicePackLocation : latestSvcPacksArr) {
                Boolean isInstalled = checkLatestAvailableSPInstalled(servicePackLocation);

                if (!isInstalled) {
                    String latestServicePackName = servicePackLocation.substring(servicePackLocation.lastIndexOf("/") + 1);
                    ServicePack latestServicePack = new ServicePack(latestServicePackName, false, true, servicePackLocation);
                    // The running build string is parsed as yyMMdd for
                    // ServicePack.processServicePack; if it does not parse, the exception ends the
                    // loop and keeps any pack chosen before it.
                    ServicePack.processServicePack(latestServicePack, Instant.parse(Version.getBuild(), DateTimeFormat.forPattern("yyMMdd")));

                    if (latestServicePack.newerThan(Version.getVersionInfo())) {
                        servicePack = latestServicePack;
                    }
                }
            }
        }
        catch (Exception ex) {
            // Failures here are logged at info level with only the message, not the stack trace.
            Log.info(SupportServiceImpl.class, "getLatestAvailableSP() exception: " + ex.getMessage());
        }

        return servicePack;
    }
}
