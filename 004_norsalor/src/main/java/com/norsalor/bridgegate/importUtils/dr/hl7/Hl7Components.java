/*
 * Holds one HL7 component record for a version: component number, version id, description,
 * interpretation, usage, data type code, data structure, section text, a last-change date and an
 * optional table id. tableId is the only nullable number. It pairs with tableIdNull, which starts
 * true and is cleared by setTableId. equals and hashCode read every field, tableIdNull included,
 * and toString prints them without the flag.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;
import java.util.Date;

public class Hl7Components implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * compNo and versionId lead both equals and hashCode; neither has a null flag, so 0 is
     * compared as an ordinary value.
     */
    protected int compNo;
    protected int versionId;
    protected String description;
    protected String interpretation;
    protected int tableId;
    /**
     * Stays true until setTableId runs, and getTableId returns 0 meanwhile, so check isTableIdNull
     * before using the id.
     */
    protected boolean tableIdNull = true;
    protected String usage;
    protected String dataTypeCode;
    protected String dataStructure;
    protected Date lastChange;
    protected String section;

    public int getCompNo() {
        return compNo;
    }

    public void setCompNo(int compNo) {
        this.compNo = compNo;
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

    public int getTableId() {
        return tableId;
    }

    public void setTableId(int tableId) {
        this.tableId = tableId;
        tableIdNull = false;
    }

    /**
     * Only flips the flag; tableId keeps its old number, which still takes part in equals and
     * hashCode.
     */
    public void setTableIdNull(boolean value) {
        tableIdNull = value;
    }

    public boolean isTableIdNull() {
        return tableIdNull;
    }

    public String getUsage() {
        return usage;
    }

    public void setUsage(String usage) {
        this.usage = usage;
    }

    public String getDataTypeCode() {
        return dataTypeCode;
    }

    public void setDataTypeCode(String dataTypeCode) {
        this.dataTypeCode = dataTypeCode;
    }

    public String getDataStructure() {
        return dataStructure;
    }

    public void setDataStructure(String dataStructure) {
        this.dataStructure = dataStructure;
    }

    public Date getLastChange() {
        return lastChange;
    }

    public void setLastChange(Date lastChange) {
        this.lastChange = lastChange;
    }

    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    @Override
    public boolean equals(Object _other) {
        if (_other == null) {
            return false;
        }
        if (_other == this) {
            return true;
        }
        // instanceof lets a subclass instance equal a base instance with the same fields.
        if (!(_other instanceof Hl7Components)) {
            return false;
        }
        Hl7Components _cast = (Hl7Components) _other;
        if (compNo != _cast.compNo) {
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
        // tableId and tableIdNull are compared separately, so an id explicitly set to 0 never
        // equals an id that was never set.
        if (tableId != _cast.tableId) {
            return false;
        }
        if (tableIdNull != _cast.tableIdNull) {
            return false;
        }
        if (usage == null ? _cast.usage != usage : !usage.equals(_cast.usage)) {
            return false;
        }
        if (dataTypeCode == null ? _cast.dataTypeCode != dataTypeCode : !dataTypeCode.equals(_cast.dataTypeCode)) {
            return false;
        }
        if (dataStructure == null ? _cast.dataStructure != dataStructure : !dataStructure.equals(_cast.dataStructure)) {
            return false;
        }
        // lastChange goes through Date.equals, which matches on the millisecond value; a null date
        // equals only another null.
        if (lastChange == null ? _cast.lastChange != lastChange : !lastChange.equals(_cast.lastChange)) {
            return false;
        }
        if (section == null ? _cast.section != section : !section.equals(_cast.section)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from 0 and multiplies by 29 at each step. compNo and versionId are added
        // directly, and null strings or a null date are skipped. With compNo 2 and versionId 4,
        // the value reaches 2*29+4 = 62 before description is added.
        int _hashCode = 0;
        _hashCode = 29 * _hashCode + compNo;
        _hashCode = 29 * _hashCode + versionId;
        if (description != null) {
            _hashCode = 29 * _hashCode + description.hashCode();
        }
        if (interpretation != null) {
            _hashCode = 29 * _hashCode + interpretation.hashCode();
        }
        _hashCode = 29 * _hashCode + tableId;
        _hashCode = 29 * _hashCode + (tableIdNull ? 1 : 0);
        if (usage != null) {
            _hashCode = 29 * _hashCode + usage.hashCode();
        }
        if (dataTypeCode != null) {
            _hashCode = 29 * _hashCode + dataTypeCode.hashCode();
        }
        if (dataStructure != null) {
            _hashCode = 29 * _hashCode + dataStructure.hashCode();
        }
        if (lastChange != null) {
            _hashCode = 29 * _hashCode + lastChange.hashCode();
        }
        if (section != null) {
            _hashCode = 29 * _hashCode + section.hashCode();
        }
        return _hashCode;
    }

    /**
     * tableIdNull is not printed, so a table id that was never set shows as tableId=0.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7components: ");
        ret.append("compNo=" + compNo);
        ret.append(", versionId=" + versionId);
        ret.append(", description=" + description);
        ret.append(", interpretation=" + interpretation);
        ret.append(", tableId=" + tableId);
        ret.append(", usage=" + usage);
        ret.append(", dataTypeCode=" + dataTypeCode);
        ret.append(", dataStructure=" + dataStructure);
        ret.append(", lastChange=" + lastChange);
        ret.append(", section=" + section);
        return ret.toString();
    }
}
