package com.norsalor.bridgegate.importUtils.dr.edi;

import com.norsalor.bridgegate.importUtils.dr.AbstractRelease;

/**
 * Contains information about an EDI release. For example, release number, standard information.
 *
 * @ingroup IMPORTUTILSDREDI
 */
public class EDIRelease extends AbstractRelease
{
    /**
     * These fields are independent of any state held in AbstractRelease.
     */
    private String releaseUID;
    private String releaseVersion;
    private String standardID;
    private String releaseParentDir;

    /**
     * Object constructor.
     */
    public EDIRelease()
    {
        super();
    }

    /**
     * Constructor.
     *
     * @param releaseUID Unique identifier of this release.
     * @param releaseVersion Release version. Example: "3030".
     * @param standardID Unique identifier of the standard where release belongs.
     */
    public EDIRelease(String releaseUID, String releaseVersion, String standardID)
    {
        super();
        this.releaseUID = releaseUID;
        this.releaseVersion = releaseVersion;
        this.standardID = standardID;
    }

    public String getReleaseUID()
    {
        return releaseUID;
    }

    public void setReleaseUID(String releaseUID)
    {
        this.releaseUID = releaseUID;
    }

    public String getReleaseVersion()
    {
        return releaseVersion;
    }

    public void setReleaseVersion(String releaseVersion)
    {
        this.releaseVersion = releaseVersion;
    }

    public String getStandardID()
    {
        return standardID;
    }

    public void setStandardID(String standardID)
    {
        this.standardID = standardID;
    }

    /**
     * Comes from EDIDocRepFactory.getReleases and is null when no repository path ends with the
     * version.
     */
    public String getReleaseParentDir()
    {
        return releaseParentDir;
    }

    public void setReleaseParentDir(String releaseParentDir)
    {
        this.releaseParentDir = releaseParentDir;
    }

}
