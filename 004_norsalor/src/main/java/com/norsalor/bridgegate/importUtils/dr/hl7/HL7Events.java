/*
 * Holds one serializable row for an event code and version: a description, an interpretation, a
 * short generate value with a companion flag saying whether it has been assigned, a section and an
 * anchor. The flag starts true and setGenerate clears it, so code reading generate should check
 * isGenerateNull first, because a never-set value and an explicit 0 both read back as 0. equals
 * and hashCode cover every field including the flag, while toString prints generate without it.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;

public class HL7Events implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String eventCode;
    protected int versionId;
    protected String description;
    protected String interpretation;
    protected short generate;
    /**
     * Starts true so a new object reports generate as absent until setGenerate runs; a primitive
     * short has no null of its own.
     */
    protected boolean generateNull = true;
    protected String section;
    protected String anchor;

    public String getEventCode() {
        return eventCode;
    }

    public void setEventCode(String eventCode) {
        this.eventCode = eventCode;
    }

    public int getVersionId() {
        return versionId;
    }

    public void setVersionId(int versionId) {
        this.versionId = versionId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInterpretation() {
        return interpretation;
    }

    public void setInterpretation(String interpretation) {
        this.interpretation = interpretation;
    }

    public short getGenerate() {
        return generate;
    }

    /**
     * Any assigned value, 0 included, clears the absent flag, so after this call isGenerateNull
     * returns false.
     */
    public void setGenerate(short generate) {
        this.generate = generate;
        this.generateNull = false;
    }

    /**
     * Changes only the flag and leaves generate as it is: calling it with true after
     * setGenerate(5) marks the value absent while getGenerate still returns 5.
     */
    public void setGenerateNull(boolean value) {
        this.generateNull = value;
    }

    public boolean isGenerateNull() {
        return generateNull;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public String getAnchor() {
        return anchor;
    }

    public void setAnchor(String anchor) {
        this.anchor = anchor;
    }

    /**
     * Same early-return scheme as the other fields: Strings match null to null or by
     * String.equals. The flag is compared as well, so an object whose generate was set to 0 and
     * one that never had it set are not equal.
     */
    public boolean equals(Object _other) {
        if (_other == null) {
            return false;
        }
        if (_other == this) {
            return true;
        }
        if (!(_other instanceof HL7Events)) {
            return false;
        }
        final HL7Events _cast = (HL7Events) _other;
        if (eventCode == null ? _cast.eventCode != eventCode : !eventCode.equals(_cast.eventCode)) {
            return false;
        }
        if (versionId != _cast.versionId) {
            return false;
        }
        if (description == null ? _cast.description != description : !description.equals(_cast.description)) {
            return false;
        }
        if (interpretation == null ? _cast.interpretation != interpretation : !interpretation.equals(_cast.interpretation)) {
            return false;
        }
        if (generate != _cast.generate) {
            return false;
        }
        if (generateNull != _cast.generateNull) {
            return false;
        }
        if (section == null ? _cast.section != section : !section.equals(_cast.section)) {
            return false;
        }
        return (anchor == null ? _cast.anchor == anchor : anchor.equals(_cast.anchor));
    }

    /**
     * generate adds its int value and the flag adds 1 when true, keeping the hash consistent with
     * equals. Example: all Strings null, versionId 1, generate 0 and the flag still true give 1,
     * then 29*1+0=29, then 29*29+1=842.
     */
    public int hashCode() {
        int _hashCode = 0;
        if (eventCode != null) {
            _hashCode = 29 * _hashCode + eventCode.hashCode();
        }
        _hashCode = 29 * _hashCode + versionId;
        if (description != null) {
            _hashCode = 29 * _hashCode + description.hashCode();
        }
        if (interpretation != null) {
            _hashCode = 29 * _hashCode + interpretation.hashCode();
        }
        _hashCode = 29 * _hashCode + generate;
        _hashCode = 29 * _hashCode + (generateNull ? 1 : 0);
        if (section != null) {
            _hashCode = 29 * _hashCode + section.hashCode();
        }
        if (anchor != null) {
            _hashCode = 29 * _hashCode + anchor.hashCode();
        }
        return _hashCode;
    }

    /**
     * The flag is not printed, so an unset generate and an explicit 0 both show as generate=0;
     * check isGenerateNull when the difference matters.
     */
    public String toString() {
        final StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7events: ");
        ret.append("eventCode=" + eventCode);
        ret.append(", versionId=" + versionId);
        ret.append(", description=" + description);
        ret.append(", interpretation=" + interpretation);
        ret.append(", generate=" + generate);
        ret.append(", section=" + section);
        ret.append(", anchor=" + anchor);
        return ret.toString();
    }

}
