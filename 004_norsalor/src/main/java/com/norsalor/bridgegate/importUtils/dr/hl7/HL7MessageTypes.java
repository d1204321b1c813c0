/*
 * Holds one serializable row describing a message type for a given version, with a description, a
 * section and an anchor. Every field is filled through a setter that stores the value unchecked,
 * so Strings may be null and the version may stay 0. equals and hashCode cover all five fields in
 * the same order, which keeps the hashes of equal objects equal, and toString renders all five for
 * logs.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;

public class HL7MessageTypes implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String messageType;
    protected int versionId;
    protected String description;
    protected String section;
    protected String anchor;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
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
     * Returns false at the first differing field; a null String matches only another null,
     * otherwise String.equals decides, and versionId compares by value.
     */
    public boolean equals(Object _other) {
        if (_other == null) {
            return false;
        }
        if (_other == this) {
            return true;
        }
        if (!(_other instanceof HL7MessageTypes)) {
            return false;
        }
        final HL7MessageTypes _cast = (HL7MessageTypes) _other;
        if (messageType == null ? _cast.messageType != messageType : !messageType.equals(_cast.messageType)) {
            return false;
        }
        if (versionId != _cast.versionId) {
            return false;
        }
        if (description == null ? _cast.description != description : !description.equals(_cast.description)) {
            return false;
        }
        if (section == null ? _cast.section != section : !section.equals(_cast.section)) {
            return false;
        }
        return (anchor == null ? _cast.anchor == anchor : anchor.equals(_cast.anchor));
    }

    /**
     * Null Strings are skipped, not counted as 0, so the value depends only on the non-null fields
     * and versionId. Example: messageType "A", versionId 2 and the rest null give
     * 29*0+"A".hashCode()=65, then 29*65+2=1887. Int overflow wraps silently.
     */
    public int hashCode() {
        int _hashCode = 0;
        if (messageType != null) {
            _hashCode = 29 * _hashCode + messageType.hashCode();
        }
        _hashCode = 29 * _hashCode + versionId;
        if (description != null) {
            _hashCode = 29 * _hashCode + description.hashCode();
        }
        if (section != null) {
            _hashCode = 29 * _hashCode + section.hashCode();
        }
        if (anchor != null) {
            _hashCode = 29 * _hashCode + anchor.hashCode();
        }
        return _hashCode;
    }

    /**
     * Concatenation prints null fields as the text null, so this never throws on unset values.
     */
    public String toString() {
        final StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7messagetypes: ");
        ret.append("messageType=" + messageType);
        ret.append(", versionId=" + versionId);
        ret.append(", description=" + description);
        ret.append(", section=" + section);
        ret.append(", anchor=" + anchor);
        return ret.toString();
    }

}
