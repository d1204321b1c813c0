/*
 * Holds one serializable entry in a message structure's segment list. It records the structure and
 * version the entry belongs to, its sequence number, segment code, group name, usage, status and
 * description, two short values (repetitional and optional), each with its own absent flag, a list
 * of HL7SegmentDataElements, and begin- and end-of-group markers. Each short starts absent and
 * counts as present once its setter runs. equals and hashCode cover the fields from
 * messageStructure through status but leave out description, the fields list and both group
 * markers. Entries that differ only in those compare equal and hash alike, and toString leaves
 * them and the two flags out.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;
import java.util.List;

public class HL7MsgStructIdSegments implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String messageStructure;
    protected int versionId;
    protected int seqNo;
    protected String segCode;
    protected String groupname;
    protected String usage;
    protected short repetitional;
    /**
     * Starts true so repetitional reads as absent until setRepetitional runs; the same holds for
     * optionalNull and optional.
     */
    protected boolean repetitionalNull = true;
    protected short optional;
    protected boolean optionalNull = true;
    protected String status;
    protected String description;
    /**
     * Held by reference: setFields stores the given list and getFields returns that same list, so
     * changes made through either side are visible to both. A null list is stored as it is.
     */
    protected List<HL7SegmentDataElements> fields;
    /**
     * Group markers default to false and are set independently, so one entry can be marked as both
     * opening and closing a group.
     */
    protected boolean isBegOfGroup;
    protected boolean isEndOfGroup;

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

    public int getSeqNo() {
        return seqNo;
    }

    public void setSeqNo(int seqNo) {
        this.seqNo = seqNo;
    }

    public String getSegCode() {
        return segCode;
    }

    public void setSegCode(String segCode) {
        this.segCode = segCode;
    }

    public String getGroupname() {
        return groupname;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public short getRepetitional() {
        return repetitional;
    }

    /**
     * Any value, 0 included, marks repetitional as present.
     */
    public void setRepetitional(short repetitional) {
        this.repetitional = repetitional;
        this.repetitionalNull = false;
    }

    /**
     * Changes only the flag: setting it true after setRepetitional keeps the stored short but
     * marks it absent again.
     */
    public void setRepetitionalNull(boolean value) {
        this.repetitionalNull = value;
    }

    public boolean isRepetitionalNull() {
        return repetitionalNull;
    }

    public short getOptional() {
        return optional;
    }

    /**
     * As with repetitional, any assigned value, 0 included, clears the absent flag.
     */
    public void setOptional(short optional) {
        this.optional = optional;
        this.optionalNull = false;
    }

    /**
     * Changes only the flag and leaves the stored optional value untouched.
     */
    public void setOptionalNull(boolean value) {
        this.optionalNull = value;
    }

    public boolean isOptionalNull() {
        return optionalNull;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<HL7SegmentDataElements> getFields() {
        return fields;
    }

    public void setFields(List<HL7SegmentDataElements> fields) {
        this.fields = fields;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isBegOfGroup() {
        return isBegOfGroup;
    }

    public void setBegOfGroup(boolean begOfGroup) {
        this.isBegOfGroup = begOfGroup;
    }

    public boolean isEndOfGroup() {
        return isEndOfGroup;
    }

    public void setEndOfGroup(boolean endOfGroup) {
        this.isEndOfGroup = endOfGroup;
    }

    /**
     * Returns false at the first difference among structure, version, seqNo, segCode, groupname,
     * usage, both shorts, their flags and status. Strings match null to null or by String.equals.
     * description, fields and the group markers play no part, so editing the fields list of an
     * entry held in a HashSet does not disturb its lookup.
     */
    public boolean equals(Object _other) {
        if (_other == null) {
            return false;
        }
        if (_other == this) {
            return true;
        }
        if (!(_other instanceof HL7MsgStructIdSegments)) {
            return false;
        }
        final HL7MsgStructIdSegments _cast = (HL7MsgStructIdSegments) _other;
        if (messageStructure == null ? _cast.messageStructure != messageStructure : !messageStructure.equals(_cast.messageStructure)) {
            return false;
        }
        if (versionId != _cast.versionId) {
            return false;
        }
        if (seqNo != _cast.seqNo) {
            return false;
        }
        if (segCode == null ? _cast.segCode != segCode : !segCode.equals(_cast.segCode)) {
            return false;
        }
        if (groupname == null ? _cast.groupname != groupname : !groupname.equals(_cast.groupname)) {
            return false;
        }
        if (usage == null ? _cast.usage != usage : !usage.equals(_cast.usage)) {
            return false;
        }
        if (repetitional != _cast.repetitional) {
            return false;
        }
        if (repetitionalNull != _cast.repetitionalNull) {
            return false;
        }
        if (optional != _cast.optional) {
            return false;
        }
        if (optionalNull != _cast.optionalNull) {
            return false;
        }
        return (status == null ? _cast.status == status : status.equals(_cast.status));
    }

    /**
     * Covers the same fields as equals; each flag adds 1 when true. Example: all Strings null,
     * versionId 1, seqNo 2, both shorts 0 with their flags true: 1, then 29+2=31, 29*31+0=899,
     * 29*899+1=26072, 29*26072+0=756088, 29*756088+1=21926553.
     */
    public int hashCode() {
        int _hashCode = 0;
        if (messageStructure != null) {
            _hashCode = 29 * _hashCode + messageStructure.hashCode();
        }
        _hashCode = 29 * _hashCode + versionId;
        _hashCode = 29 * _hashCode + seqNo;
        if (segCode != null) {
            _hashCode = 29 * _hashCode + segCode.hashCode();
        }
        if (groupname != null) {
            _hashCode = 29 * _hashCode + groupname.hashCode();
        }
        if (usage != null) {
            _hashCode = 29 * _hashCode + usage.hashCode();
        }
        _hashCode = 29 * _hashCode + repetitional;
        _hashCode = 29 * _hashCode + (repetitionalNull ? 1 : 0);
        _hashCode = 29 * _hashCode + optional;
        _hashCode = 29 * _hashCode + (optionalNull ? 1 : 0);
        if (status != null) {
            _hashCode = 29 * _hashCode + status.hashCode();
        }
        return _hashCode;
    }

    /**
     * Prints the shorts without their flags, so an absent value and an explicit 0 look the same
     * here; description, fields and the group markers are not printed either.
     */
    public String toString() {
        final StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7msgstructidsegments: ");
        ret.append("messageStructure=" + messageStructure);
        ret.append(", versionId=" + versionId);
        ret.append(", seqNo=" + seqNo);
        ret.append(", segCode=" + segCode);
        ret.append(", groupname=" + groupname);
        ret.append(", usage=" + usage);
        ret.append(", repetitional=" + repetitional);
        ret.append(", optional=" + optional);
        ret.append(", status=" + status);
        return ret.toString();
    }

}
