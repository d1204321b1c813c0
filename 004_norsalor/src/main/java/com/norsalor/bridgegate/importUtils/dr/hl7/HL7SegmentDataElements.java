/*
 * Holds one row that places a data element inside an HL7 segment for a given version: segment
 * code, version id, sequence number, requirement and section strings, and a linked HL7DataElements
 * object. Two int fields, dataItem and repetitions, each pair with a boolean flag that starts true
 * and is cleared by that field's setter, so an unset value can be told apart from a stored 0.
 * equals and hashCode read every field, including both flags and the linked element, and toString
 * gives a one-line dump.
 */
package com.norsalor.bridgegate.importUtils.dr.hl7;

import java.io.Serializable;

public class HL7SegmentDataElements implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String segCode;
    protected int versionId;
    protected int seqNo;
    protected int dataItem;
    /**
     * Stays true until setDataItem runs, and getDataItem returns 0 meanwhile, so callers must
     * check isDataItemNull before treating 0 as a real item number.
     */
    protected boolean dataItemNull = true;
    protected String reqOpt;
    protected boolean repetitional;
    protected int repetitions;
    protected boolean repetitionsNull = true;
    protected String section;
    protected String anchor;

    /**
     * Linked element record that takes part in equals and hashCode, so two rows with matching
     * numbers but different elements are unequal.
     */
    protected HL7DataElements dataElement;


    public String getSegCode() {
        return segCode;
    }

    public void setSegCode(String segCode) {
        this.segCode = segCode;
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

    public int getDataItem() {
        return dataItem;
    }

    public void setDataItem(int dataItem) {
        this.dataItem = dataItem;
        dataItemNull = false;
    }

    /**
     * Setting the flag back to true does not reset dataItem; the old number stays and still counts
     * in equals and hashCode.
     */
    public void setDataItemNull(boolean value) {
        dataItemNull = value;
    }

    public boolean isDataItemNull() {
        return dataItemNull;
    }

    public String getReqOpt() {
        return reqOpt;
    }

    public void setReqOpt(String reqOpt) {
        this.reqOpt = reqOpt;
    }

    public boolean getRepetitional() {
        return repetitional;
    }

    public void setRepetitional(boolean repetitional) {
        this.repetitional = repetitional;
    }

    public int getRepetitions() {
        return repetitions;
    }

    public void setRepetitions(int repetitions) {
        this.repetitions = repetitions;
        repetitionsNull = false;
    }

    public void setRepetitionsNull(boolean value) {
        repetitionsNull = value;
    }

    public boolean isRepetitionsNull() {
        return repetitionsNull;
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

    public HL7DataElements getDataElement() {
        return dataElement;
    }

    public void setDataElement(HL7DataElements dataElement) {
        this.dataElement = dataElement;
    }


    /**
     * Compares with getClass rather than instanceof, so an instance of a subclass is never equal
     * to a plain HL7SegmentDataElements, even with identical fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        HL7SegmentDataElements that = (HL7SegmentDataElements) o;

        if (dataItem != that.dataItem) return false;
        if (dataItemNull != that.dataItemNull) return false;
        if (repetitional != that.repetitional) return false;
        if (repetitions != that.repetitions) return false;
        if (repetitionsNull != that.repetitionsNull) return false;
        if (seqNo != that.seqNo) return false;
        if (versionId != that.versionId) return false;
        // Each object field counts as equal when both sides are null, or when equals called on
        // this side returns true.
        if (anchor != null ? !anchor.equals(that.anchor) : that.anchor != null) return false;
        if (dataElement != null ? !dataElement.equals(that.dataElement) : that.dataElement != null) return false;
        if (reqOpt != null ? !reqOpt.equals(that.reqOpt) : that.reqOpt != null) return false;
        if (section != null ? !section.equals(that.section) : that.section != null) return false;
        if (segCode != null ? !segCode.equals(that.segCode) : that.segCode != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds fields in declaration order with multiplier 31, nulls adding 0 and flags adding 1
        // when true. For segCode null, versionId 5 and seqNo 1, the running value goes 0, then 5,
        // then 5*31+1 = 156 before dataItem is folded in. Every field that equals compares is
        // included, so equal objects hash alike.
        int result = segCode != null ? segCode.hashCode() : 0;
        result = 31 * result + versionId;
        result = 31 * result + seqNo;
        result = 31 * result + dataItem;
        result = 31 * result + (dataItemNull ? 1 : 0);
        result = 31 * result + (reqOpt != null ? reqOpt.hashCode() : 0);
        result = 31 * result + (repetitional ? 1 : 0);
        result = 31 * result + repetitions;
        result = 31 * result + (repetitionsNull ? 1 : 0);
        result = 31 * result + (section != null ? section.hashCode() : 0);
        result = 31 * result + (anchor != null ? anchor.hashCode() : 0);
        result = 31 * result + (dataElement != null ? dataElement.hashCode() : 0);
        return result;
    }

    /**
     * Prints the numbers but not the null flags or dataElement, so a dataItem that was never set
     * shows as 0 here.
     */
    public String toString() {
        StringBuffer ret = new StringBuffer();
        ret.append("com.norsalor.bridgegate.importUtils.dr.hl7.Hl7segmentdataelements: ");
        ret.append("segCode=" + segCode);
        ret.append(", versionId=" + versionId);
        ret.append(", seqNo=" + seqNo);
        ret.append(", dataItem=" + dataItem);
        ret.append(", reqOpt=" + reqOpt);
        ret.append(", repetitional=" + repetitional);
        ret.append(", repetitions=" + repetitions);
        ret.append(", section=" + section);
        ret.append(", anchor=" + anchor);
        return ret.toString();
    }


}
