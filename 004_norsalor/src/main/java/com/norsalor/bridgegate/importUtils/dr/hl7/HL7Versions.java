/*
 * Holds one HL7 version record built on the AbstractRelease base: id, version label, description,
 * status, release date, HTML path and file names, a filename prefix, and four numeric settings.
 * previousVersion and sort are ints, while htmlgeneration and display are shorts. Each of the four
 * pairs with a flag that starts true and is cleared by the value's setter, so an unset number can
 * be told from a stored 0. equals and hashCode read each field declared in this class, the four
 * flags included, and toString prints them without the flags.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import com.norsalor.bridgegate.importUtils.dr.AbstractRelease;

import java.io.Serializable;
import java.util.Date;

public class HL7Versions extends AbstractRelease implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Compared first in equals and folded first in hashCode.
     */
    protected int versionId;
    protected String hl7Version;
    protected String description;
    protected String status;
    protected Date dateRelease;
    protected String htmlpath;
    protected String htmlfile;
    protected String filenamePrefix;
    /**
     * Holds 0, with previousVersionNull true, until setPreviousVersion runs; read
     * isPreviousVersionNull before treating 0 as a real value.
     */
    protected int previousVersion;
    protected boolean previousVersionNull = true;
    protected int sort;
    protected boolean sortNull = true;
    /**
     * htmlgeneration and display are shorts, so passing an int literal to their setters needs a
     * cast, as in setDisplay((short) 1).
     */
    protected short htmlgeneration;
    protected boolean htmlgenerationNull = true;
    protected short display;
    protected boolean displayNull = true;


    public int getVersionId() {
        return versionId;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public String getHl7Version() {
        return hl7Version;
    }

    public void setHl7Version(String hl7Version) {
        this.hl7Version = hl7Version;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Date getDateRelease() {
        return dateRelease;
    }

    public void setDateRelease(Date dateRelease) {
        this.dateRelease = dateRelease;
    }

    public String getHtmlpath() {
        return htmlpath;
    }

    public void setHtmlpath(String htmlpath) {
        this.htmlpath = htmlpath;
    }

    public String getHtmlfile() {
        return htmlfile;
    }

    public void setHtmlfile(String htmlfile) {
        this.htmlfile = htmlfile;
    }

    public String getFilenamePrefix() {
        return filenamePrefix;
    }

    public void setFilenamePrefix(String filenamePrefix) {
        this.filenamePrefix = filenamePrefix;
    }

    public int getPreviousVersion() {
        return previousVersion;
    }

    public void setPreviousVersion(int previousVersion) {
        this.previousVersion = previousVersion;
        previousVersionNull = false;
    }

    /**
     * Changes only the flag. Passing true marks previousVersion as unset but leaves its number in
     * place, and that number still affects equals and hashCode.
     */
    public void setPreviousVersionNull(boolean value) {
        previousVersionNull = value;
    }

    public boolean isPreviousVersionNull() {
        return previousVersionNull;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
        sortNull = false;
    }

    public void setSortNull(boolean value) {
        sortNull = value;
    }

    public boolean isSortNull() {
        return sortNull;
    }

    public short getHtmlgeneration() {
        return htmlgeneration;
    }

    public void setHtmlgeneration(short htmlgeneration) {
        this.htmlgeneration = htmlgeneration;
        htmlgenerationNull = false;
    }

    public void setHtmlgenerationNull(boolean value) {
        htmlgenerationNull = value;
    }

    public boolean isHtmlgenerationNull() {
        return htmlgenerationNull;
    }

    public short getDisplay() {
        return display;
    }

    public void setDisplay(short display) {
        this.display = display;
        displayNull = false;
    }

    public void setDisplayNull(boolean value) {
        displayNull = value;
    }

    public boolean isDisplayNull() {
        return displayNull;
    }

    /**
     * Uses instanceof, so a subclass instance can be equal to a base instance whose fields
     * declared here all match.
     */
    @Override
    public boolean equals(Object _other) {
        if (_other == null) {
            return false;
        }
        if (_other == this) {
            return true;
        }
        if (!(_other instanceof HL7Versions)) {
            return false;
        }
        HL7Versions _cast = (HL7Versions) _other;
        if (versionId != _cast.versionId) {
            return false;
        }
        if (hl7Version == null ? _cast.hl7Version != hl7Version : !hl7Version.equals(_cast.hl7Version)) {
            return false;
        }
        if (description == null ? _cast.description != description : !description.equals(_cast.description)) {
            return false;
        }
        if (status == null ? _cast.status != status : !status.equals(_cast.status)) {
            return false;
        }
        // Dates compare through Date.equals, which matches on the millisecond value. A null date
        // equals only another null date, because the reference check passes only when both are
        // null.
        if (dateRelease == null ? _cast.dateRelease != dateRelease : !dateRelease.equals(_cast.dateRelease)) {
            return false;
        }
        if (htmlpath == null ? _cast.htmlpath != htmlpath : !htmlpath.equals(_cast.htmlpath)) {
            return false;
        }
        if (htmlfile == null ? _cast.htmlfile != htmlfile : !htmlfile.equals(_cast.htmlfile)) {
            return false;
        }
        if (filenamePrefix == null ? _cast.filenamePrefix != filenamePrefix : !filenamePrefix.equals(_cast.filenamePrefix)) {
            return false;
        }
        // Each number and its flag are compared separately: a sort explicitly set to 0 differs
        // from a sort never set, even though getSort returns 0 for both.
        if (previousVersion != _cast.previousVersion) {
            return false;
        }
        if (previousVersionNull != _cast.previousVersionNull) {
            return false;
        }
        if (sort != _cast.sort) {
            return false;
        }
        if (sortNull != _cast.sortNull) {
            return false;
        }
        if (htmlgeneration != _cast.htmlgeneration) {
            return false;
        }
        if (htmlgenerationNull != _cast.htmlgenerationNull) {
            return false;
        }
        if (display != _cast.display) {
            return false;
        }
        if (displayNull != _cast.displayNull) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Folds with multiplier 29, starting from 0. versionId goes in directly, string and date
        // fields are skipped when null, and each flag adds 1 when true. For versionId 3 and
        // hl7Version null, the value is 3 after the first step and stays 3 until a non-null
        // description makes it 3*29 plus its hash.
        int _hashCode = 0;
        _hashCode = 29 * _hashCode + versionId;
        if (hl7Version != null) {
            _hashCode = 29 * _hashCode + hl7Version.hashCode();
        }
        if (description != null) {
            _hashCode = 29 * _hashCode + description.hashCode();
        }
        if (status != null) {
            _hashCode = 29 * _hashCode + status.hashCode();
        }
        if (dateRelease != null) {
            _hashCode = 29 * _hashCode + dateRelease.hashCode();
        }
        if (htmlpath != null) {
            _hashCode = 29 * _hashCode + htmlpath.hashCode();
        }
        if (htmlfile != null) {
            _hashCode = 29 * _hashCode + htmlfile.hashCode();
        }
        if (filenamePrefix != null) {
            _hashCode = 29 * _hashCode + filenamePrefix.hashCode();
        }
        _hashCode = 29 * _hashCode + previousVersion;
        _hashCode = 29 * _hashCode + (previousVersionNull ? 1 : 0);
        _hashCode = 29 * _hashCode + sort;
        _hashCode = 29 * _hashCode + (sortNull ? 1 : 0);
        // The shorts widen to int here, so negative htmlgeneration or display values lower the
        // running total.
        _hashCode = 29 * _hashCode + htmlgeneration;
        _hashCode = 29 * _hashCode + (htmlgenerationNull ? 1 : 0);
        _hashCode = 29 * _hashCode + display;
        _hashCode = 29 * _hashCode + (displayNull ? 1 : 0);
        return _hashCode;
    }

    /**
     * The four null flags are not printed, so a number that was never set appears as 0.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7versions: ");
        ret.append("versionId=" + versionId);
        ret.append(", hl7Version=" + hl7Version);
        ret.append(", description=" + description);
        ret.append(", status=" + status);
        ret.append(", dateRelease=" + dateRelease);
        ret.append(", htmlpath=" + htmlpath);
        ret.append(", htmlfile=" + htmlfile);
        ret.append(", filenamePrefix=" + filenamePrefix);
        ret.append(", previousVersion=" + previousVersion);
        ret.append(", sort=" + sort);
        ret.append(", htmlgeneration=" + htmlgeneration);
        ret.append(", display=" + display);
        return ret.toString();
    }




}
