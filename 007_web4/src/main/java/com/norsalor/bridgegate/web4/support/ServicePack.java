/*
 * Describes one service pack archive, mainly by what its file name encodes. The constructors
 * normalize the name and flag it as installed when it carries the running build string. They also
 * parse a major.minor.patch version from it. processServicePackList then marks packs that are
 * newer than the running version, or equal in version but built later. Parsing and comparison
 * failures are logged and leave the pack with its defaults instead of throwing.
 */
package com.norsalor.bridgegate.web4.support;

import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.VersionInfo;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.List;
import java.util.Optional;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;

public class ServicePack {
    private static final String bgSpStr = "bridgegateSP";
    private static final String versionBuildStr = Version.getBuild();
    /**
     * Installed packs end with the running build string plus ".zip" or ".tar"; checkInstalled
     * tests for these suffixes.
     */
    private static final String zipStr = "" + versionBuildStr + ".zip";
    private static final String tarStr = "" + versionBuildStr + ".tar";

    private File theFile = null;
    private String name = "";
    private Boolean isDownloaded = true;
    private Boolean currentlyInstalled = false;
    private Boolean isLatest = false;
    private Boolean isNewer = false;
    /**
     * Default version 0.0.0 with no label, kept whenever the name cannot be parsed.
     */
    private VersionInfo spVersionInfo = new VersionInfo(Integer.parseInt("0"), Integer.parseInt("0"),
            Optional.of(Integer.decode("0")), Optional.empty());
    private String spURL=null;

    public ServicePack(File _theFile){
        // A file on disk counts as downloaded and not latest, with no URL; theFile is set
        // afterwards because the delegating call must come first.
        this(_theFile.getName(), true, false,null);
        theFile = _theFile;
    }

    public ServicePack(String _name, Boolean _isDownloaded, Boolean _isLatest, String _spURL) {
        setName(_name);
        this.isDownloaded = _isDownloaded;
        this.isLatest = _isLatest;
        // Uses the name as trimmed by setName, so a leading path or prefix before "bridgegateSP"
        // does not affect the check.
        this.currentlyInstalled = checkInstalled(this.name);
        this.spURL=_spURL;
        buildVersion();
    }

    private void buildVersion() {
        try {
            // Example: "bridgegateSP_4.12.3-beta_extra.zip" loses the prefix, the underscore and
            // ".zip", leaving "4.12.3-beta_extra". Its first underscore part "4.12.3-beta" becomes
            // major 4, minor 12, patch 3 and label "beta".
            String tempName = this.name;
            if (tempName != null && !tempName.isEmpty()) {



                if(tempName.startsWith(bgSpStr)) {
                    tempName = tempName.substring(bgSpStr.length());
                }
                if(tempName.startsWith("_")) {
                    tempName = tempName.substring(1);
                }
                if(tempName.endsWith(".zip")){
                    tempName = tempName.substring(0, tempName.lastIndexOf(".zip"));
                }
                String[] nameSplits = tempName.split("_");
                String spVersion = null;
                // Only the first underscore-separated part holds the version; later parts are
                // ignored here.
                if(nameSplits!=null & nameSplits.length>0){
                    spVersion = nameSplits[0];
                    if(spVersion!=null) {

                        /**
                         * Example versions:
                         *  xx.xx.xx.xx
                         *  xx.xx.x
                         *  x.xx.xx.xx-LABEL
                         *  xx.xx-LABEL
                         *  x.x
                         *  xxx.xxx.xxx.xxx-LABEL
                         */
                        String[] spVersionSplits = spVersion.split("\\.", -1);

                        /**
                         Determine major version
                         */
                        //major version
                        String majorVersion = "0";
                        if(spVersionSplits.length>0){
                            majorVersion = spVersionSplits[0];
                        }
                        // A major or minor part longer than three characters is replaced by 0
                        // rather than rejected.
                        if(majorVersion.length()>3) {
                            majorVersion = "0";
                        }

                        /**
                         Determine minor version
                          */
                        //minor version
                        String minorVersion = "0";
                        if(spVersionSplits.length>1){
                            minorVersion = spVersionSplits[1];
                        }
                        if(minorVersion.length()>3) {
                            minorVersion = "0";
                        }

                        //patch level, optionally followed by a hyphen '-' and an information string


                        String patch = "0";
                        //patch level / build string
                        if(spVersionSplits.length>2){
                            // A missing third part leaves patch at 0, so "4.12" parses as 4.12.0.
                            // The -1 split limit keeps empty parts, so "4..3" fails to parse and
                            // keeps the default.
                            patch = spVersionSplits[2];
                        }
                        //any additional version info is just recorded as a string
                        String info = "";
                        // Only the text between the first and second hyphen becomes the label;
                        // "3-rc-2" gives patch 3 and label "rc".
                        if(patch.contains("-")) {
                            String[] patchSplits = patch.split("-");
                            patch = patchSplits[0];
                            info = patchSplits[1];
                        }

                        // Integer.decode also accepts forms such as "0x1F" and reads a leading
                        // zero as octal. A non-numeric part throws and is logged by the catch
                        // below, leaving the previous version in place.
                        this.spVersionInfo = new VersionInfo(Integer.parseInt(majorVersion),Integer.parseInt(minorVersion),Optional.of(Integer.decode(patch)),("".equals(info))?Optional.empty():Optional.of(info));
                    }
                }

            }
        } catch (Exception ex) {
            Log.error(ServicePack.class, "checkInstalled() exception: ", ex);
        }
        finally{
            // Restores the 0.0.0 default if the field was left null.
            if(spVersionInfo==null){
                this.spVersionInfo = new VersionInfo(Integer.parseInt("0"), Integer.parseInt("0"), Optional.of(Integer.decode("0")), Optional.empty());
            }
        }
    }

    /**
     * True only for names that start with "bridgegateSP" and end with the running build string
     * plus ".zip" or ".tar"; null or empty gives false.
     */
    public static Boolean checkInstalled(String name) {
        Boolean _currentlyInstalled = false;
        try {
            if (name != null && !name.isEmpty() && name.startsWith(bgSpStr) && (name.endsWith(zipStr) || name.endsWith(tarStr))) {
                _currentlyInstalled = true;
            }
        } catch (Exception ex) {
            Log.error(ServicePack.class, "checkInstalled() exception: ", ex);
        }
        return _currentlyInstalled;
    }

    public static List<ServicePack> processServicePackList(List<ServicePack> servicePacks) {
        try {
            // The running build string is read as a yyMMdd date; if it does not parse, no pack in
            // the list is examined and the list comes back unchanged.
            Instant versionBuildInstant = Instant.parse(versionBuildStr, DateTimeFormat.forPattern("yyMMdd"));
            for (ServicePack sp : servicePacks) {
                processServicePack(sp, versionBuildInstant);
            }
        } catch (Exception ex) {
            Log.error(ServicePack.class, "processServicePackList() exception: ", ex);
        }
        return servicePacks;
    }

    public static ServicePack processServicePack(ServicePack sp, Instant versionBuildInstant) {
        try {
            // Only ever sets isNewer to true; a pack not found newer keeps whatever value it had.
            if (sp.getSpVersionInfo() != null) {
                //See if there is a newer version
                if (sp.newerThan(Version.getVersionInfo())) {
                    sp.setNewer(true);
                } else if(sp.getSpVersionInfo() != null && sp.getSpVersionInfo().equals(Version.getVersionInfo())){
                    //same version: compare the build date in the file name
                    String datePart = sp.getName().substring(sp.getName().lastIndexOf(".")-6,sp.getName().lastIndexOf("."));
                    if(datePart!=null && datePart.length()==6){
                       if( Instant.parse(datePart, DateTimeFormat.forPattern("yyMMdd")).isAfter(versionBuildInstant)){
                           //build date of the service pack is newer than the main build date
                           sp.setNewer(true);
                       }
                    }
                }
            }
        } catch (Exception ex) {
            Log.error(ServicePack.class, "processServicePack() exception: ", ex);
        }
        return sp;
    }

    /**
     * Parses the build string on every call and throws if it is not a yyMMdd date.
     */
    public Instant getVersionBuildInstant() {
        return Instant.parse(versionBuildStr, DateTimeFormat.forPattern("yyMMdd"));
    }

    public File getTheFile() {
        return theFile;
    }

    public void setTheFile(File theFile) {
        this.theFile = theFile;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        // Drops anything before the first "bridgegateSP", so "tmp-bridgegateSP_1.2.zip" becomes
        // "bridgegateSP_1.2.zip"; names without it stay as given, and a null name throws.
        if(!name.startsWith(bgSpStr) && name.contains(bgSpStr)) {
            name = name.substring(name.indexOf(bgSpStr));
        }
        this.name = name;
    }

    public Boolean getDownloaded() {
        return this.isDownloaded;
    }

    public void setDownloaded(Boolean downloaded) {
        this.isDownloaded = downloaded;
    }

    public Boolean getCurrentlyInstalled() {
        return this.currentlyInstalled;
    }

    public void setCurrentlyInstalled(Boolean currentlyInstalled) {
        this.currentlyInstalled = currentlyInstalled;
    }

    public Boolean getLatest() {
        return this.isLatest;
    }

    public void setLatest(Boolean latest) {
        this.isLatest = latest;
    }

    public Boolean getNewer() {
        return isNewer;
    }

    public void setNewer(Boolean newer) {
        isNewer = newer;
    }

    public VersionInfo getSpVersionInfo() {
        return spVersionInfo;
    }

    public void setSpVersionInfo(VersionInfo spVersionInfo) {
        this.spVersionInfo = spVersionInfo;
    }

    public String getSpURL() {
        return spURL;
    }

    public void setSpURL(String theURL) {
        this.spURL = theURL;
    }

    public boolean newerThan(VersionInfo other){
       boolean retVal = false;

       // False whenever either version is missing; otherwise VersionInfo decides.
       if(getSpVersionInfo()!=null && other!=null){
           retVal = getSpVersionInfo().newerThan(other);
       }
       else {
           retVal = false;
       }

       return retVal;
    }

}
