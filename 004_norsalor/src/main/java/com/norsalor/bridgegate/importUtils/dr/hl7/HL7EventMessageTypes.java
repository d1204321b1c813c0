/*
 * Holds one serializable row that ties an event code and version to a sequence number, the message
 * type and message structure for the sent and the return message, and a section string. Values
 * arrive only through setters that store what they are given unchecked, so any String may stay
 * null and any int may stay 0. equals and hashCode both cover all eight fields in the same order,
 * so two rows are equal exactly when every field matches and their hashes then agree. That makes
 * instances usable as keys in hash-based maps and sets, and toString renders every field for
 * logging.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;

public class HL7EventMessageTypes implements Serializable {

    /**
     * Java serialization checks this value when reading; a stream written with a different value
     * is rejected with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;
    protected String eventCode;
    /**
     * Primitive ints default to 0 and cannot be null, so an unset version and version 0 are
     * indistinguishable here and in equals.
     */
    protected int versionId;
    protected int seqNo;
    protected String messageTypSnd;
    protected String messageTypReturn;
    protected String messageStructureSnd;
    protected String messageStructureReturn;
    protected String section;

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

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public String getMessageTypSnd() {
        return messageTypSnd;
    }

    public void setMessageTypSnd(String messageTypSnd) {
        this.messageTypSnd = messageTypSnd;
    }

    public String getMessageTypReturn() {
        return messageTypReturn;
    }

    public void setMessageTypReturn(String messageTypReturn) {
        this.messageTypReturn = messageTypReturn;
    }

    public String getMessageStructureSnd() {
        return messageStructureSnd;
    }

    public void setMessageStructureSnd(String messageStructureSnd) {
        this.messageStructureSnd = messageStructureSnd;
    }

    public String getMessageStructureReturn() {
        return messageStructureReturn;
    }

    public void setMessageStructureReturn(String messageStructureReturn) {
        this.messageStructureReturn = messageStructureReturn;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * Returns false at the first differing field; for each String a null matches only another null
     * (the == test), otherwise String.equals decides, and the ints compare by value. The
     * instanceof test lets an instance of a subclass compare equal to a base instance.
     */
    public boolean equals(Object _other) {
        if (_other == null) {
            return false;
        }
        if (_other == this) {
            return true;
        }
        if (!(_other instanceof HL7EventMessageTypes)) {
            return false;
        }
        final HL7EventMessageTypes _cast = (HL7EventMessageTypes) _other;
        if (eventCode == null ? _cast.eventCode != eventCode : !eventCode.equals(_cast.eventCode)) {
            return false;
        }
        if (versionId != _cast.versionId) {
            return false;
        }
        if (seqNo != _cast.seqNo) {
            return false;
        }
        if (messageTypSnd == null ? _cast.messageTypSnd != messageTypSnd : !messageTypSnd.equals(_cast.messageTypSnd)) {
            return false;
        }
        if (messageTypReturn == null ? _cast.messageTypReturn != messageTypReturn : !messageTypReturn.equals(_cast.messageTypReturn)) {
            return false;
        }
        if (messageStructureSnd == null ? _cast.messageStructureSnd != messageStructureSnd : !messageStructureSnd.equals(_cast.messageStructureSnd)) {
            return false;
        }
        if (messageStructureReturn == null ? _cast.messageStructureReturn != messageStructureReturn : !messageStructureReturn.equals(_cast.messageStructureReturn)) {
            return false;
        }
        // The last field's match decides the result directly instead of going through one more
        // early return.
        return (section == null ? _cast.section == section : section.equals(_cast.section));
    }

    /**
     * Folds the fields in the same order as equals, starting at 0 with multiplier 29; a null
     * String is skipped rather than adding 0, so it leaves the running value unmultiplied.
     * Example: all Strings null, versionId 2 and seqNo 3 give 29*0+2=2, then 29*2+3=61. Large
     * values wrap silently under int overflow, which is harmless for hashing.
     */
    public int hashCode() {
        int _hashCode = 0;
        if (eventCode != null) {
            _hashCode = 29 * _hashCode + eventCode.hashCode();
        }
        _hashCode = 29 * _hashCode + versionId;
        _hashCode = 29 * _hashCode + seqNo;
        if (messageTypSnd != null) {
            _hashCode = 29 * _hashCode + messageTypSnd.hashCode();
        }
        if (messageTypReturn != null) {
            _hashCode = 29 * _hashCode + messageTypReturn.hashCode();
        }
        if (messageStructureSnd != null) {
            _hashCode = 29 * _hashCode + messageStructureSnd.hashCode();
        }
        if (messageStructureReturn != null) {
            _hashCode = 29 * _hashCode + messageStructureReturn.hashCode();
        }
        if (section != null) {
            _hashCode = 29 * _hashCode + section.hashCode();
        }
        return _hashCode;
    }

    /**
     * Builds a one-line dump behind a fixed literal prefix; string concatenation prints a null
     * field as the text null rather than throwing.
     */
    public String toString() {
        final StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7eventmessagetypes: ");
        ret.append("eventCode=" + eventCode);
        ret.append(", versionId=" + versionId);
        ret.append(", seqNo=" + seqNo);
        ret.append(", messageTypSnd=" + messageTypSnd);
        ret.append(", messageTypReturn=" + messageTypReturn);
        ret.append(", messageStructureSnd=" + messageStructureSnd);
        ret.append(", messageStructureReturn=" + messageStructureReturn);
        ret.append(", section=" + section);
        return ret.toString();
    }

}
