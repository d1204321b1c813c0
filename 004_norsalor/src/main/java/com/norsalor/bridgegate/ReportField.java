/*
 * Holds one field of a report: its record type, data depot, name, id, value, whether it is
 * inbound, and an outbound id. The getters for name, id and record type turn null into an empty
 * string, while the data depot and value come back as stored, possibly null.
 */
package com.norsalor.bridgegate;

public class ReportField {

    private String recordType = null;
    private String reportDataDepot = null;
    private String reportFieldName = null;
    private String reportFieldId = null;
    private String value = null;
    private boolean inboundField = false;
    /**
     * Starts empty rather than null. The constructors keep this unless a caller passes null.
     */
    private String outboundID = "";

    public ReportField() {
        // Leaves every text field null except the outbound id, and marks the field as not inbound.
        this(null, null, null, null, false, "");
    }

    /**
     * Goes through the setters, so a subclass overriding them sees these values. The id is always
     * set to null here and has to be set later.
     */
    public ReportField(String recordType, String reportDataDepot, String reportFieldName, String value,
            boolean inboundField, String outboundID) {
        super();

        setRecordType(recordType);
        setReportDataDepot(reportDataDepot);
        setReportFieldName(reportFieldName);
        setReportFieldId(null);
        setValue(value);
        setInboundField(inboundField);
        setOutboundID(outboundID);
    }

    public String getReportFieldName() {

        if (reportFieldName == null) {
            return "";
        } else {
            return reportFieldName;
        }

    }

    public void setReportFieldName(String FieldName) {
        this.reportFieldName = FieldName;
    }

    public String getReportFieldId() {

        if (reportFieldId == null) {
            return "";
        } else {
            return reportFieldId;
        }

    }

    public void setReportFieldId(String FieldId) {
        this.reportFieldId = FieldId;
    }

    public String getReportDataDepot() {
        return reportDataDepot;
    }

    public void setReportDataDepot(String reportDataDepot) {
        this.reportDataDepot = reportDataDepot;
    }

    public String getRecordType() {
        if (recordType == null) {
            return "";
        } else {
            return recordType;
        }
    }

    public void setRecordType(String recordType) {
        this.recordType = recordType;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isInboundField() {
        return inboundField;
    }

    public void setInboundField(boolean inboundField) {
        this.inboundField = inboundField;
    }

    public String getOutboundID() {
        return outboundID;
    }

    public void setOutboundID(String outboundID) {
        this.outboundID = outboundID;
    }
}
