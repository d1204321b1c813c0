/*
 * Holds one serializable row describing a message structure for a version: a description, an
 * example event and an example message type, an action, a section and an anchor. Each field is set
 * through a setter that stores the value unchecked, so Strings start and may stay null and
 * versionId starts at 0. equals, hashCode and toString all cover the same eight fields in the same
 * order, so equal rows always produce equal hashes. That makes rows usable as keys in hash-based
 * collections, and toString gives a full dump for logging.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;

public class HL7MsgStructIds implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String messageStructure;
    /**
     * A primitive int, so it is never null and an unset version reads as 0 in equals and hashCode
     * alike.
     */
    protected int versionId;
    protected String description;
    protected String exampleEvent;
    protected String exampleMsgType;
    protected String action;
    protected String section;
    protected String anchor;

    public String getMessageStructure() {
        return messageStructure;
    }

    public void setMessageStructure(String messageStructure) {
        this.messageStructure = messageStructure;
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

    public String getExampleEvent() {
        return exampleEvent;
    }

    public void setExampleEvent(String exampleEvent) {
        this.exampleEvent = exampleEvent;
    }

    public String getExampleMsgType() {
        return exampleMsgType;
    }

    public void setExampleMsgType(String exampleMsgType) {
        this.exampleMsgType = exampleMsgType;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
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
     * Returns false at the first differing field; each String matches null only to null, otherwise
     * String.equals decides. The instanceof test means a subclass instance may compare equal to a
     * base instance when all eight fields match.
     */
    public boolean equals(Object _other) {
        if (_other == null) {
            return false;
        }
        if (_other == this) {
            return true;
        }
        if (!(_other instanceof HL7MsgStructIds)) {
            return false;
        }
        final HL7MsgStructIds _cast = (HL7MsgStructIds) _other;
        if (messageStructure == null ? _cast.messageStructure != messageStructure : !messageStructure.equals(_cast.messageStructure)) {
            return false;
        }
        if (versionId != _cast.versionId) {
            return false;
        }
        if (description == null ? _cast.description != description : !description.equals(_cast.description)) {
            return false;
        }
        if (exampleEvent == null ? _cast.exampleEvent != exampleEvent : !exampleEvent.equals(_cast.exampleEvent)) {
            return false;
        }
        if (exampleMsgType == null ? _cast.exampleMsgType != exampleMsgType : !exampleMsgType.equals(_cast.exampleMsgType)) {
            return false;
        }
        if (action == null ? _cast.action != action : !action.equals(_cast.action)) {
            return false;
        }
        if (section == null ? _cast.section != section : !section.equals(_cast.section)) {
            return false;
        }
        return (anchor == null ? _cast.anchor == anchor : anchor.equals(_cast.anchor));
    }

    /**
     * Null Strings are skipped rather than adding 0, so the running value is multiplied by 29 only
     * for non-null fields and for versionId. Example: messageStructure "A" (hash 65), versionId 3
     * and the rest null give 65, then 29*65+3=1888. Large inputs wrap under int overflow, and a
     * negative versionId alone can make the result negative.
     */
    public int hashCode() {
        int _hashCode = 0;
        if (messageStructure != null) {
            _hashCode = 29 * _hashCode + messageStructure.hashCode();
        }
        _hashCode = 29 * _hashCode + versionId;
        if (description != null) {
            _hashCode = 29 * _hashCode + description.hashCode();
        }
        if (exampleEvent != null) {
            _hashCode = 29 * _hashCode + exampleEvent.hashCode();
        }
        if (exampleMsgType != null) {
            _hashCode = 29 * _hashCode + exampleMsgType.hashCode();
        }
        if (action != null) {
            _hashCode = 29 * _hashCode + action.hashCode();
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
     * Concatenation prints unset Strings as the text null, so the dump shows which fields were
     * never filled.
     */
    public String toString() {
        final StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7msgstructids: ");
        ret.append("messageStructure=" + messageStructure);
        ret.append(", versionId=" + versionId);
        ret.append(", description=" + description);
        ret.append(", exampleEvent=" + exampleEvent);
        ret.append(", exampleMsgType=" + exampleMsgType);
        ret.append(", action=" + action);
        ret.append(", section=" + section);
        ret.append(", anchor=" + anchor);
        return ret.toString();
    }
}
