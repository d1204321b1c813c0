/*
 * Holds the metadata of one EDI transaction set as six string fields in a serializable bean. Five
 * of the getters turn a null field into an empty string and store that empty string back, so
 * reading an unset value changes the object's state. The version/release getter is the exception
 * and returns the field exactly as it was set. toString builds a one-line summary that leaves out
 * the version/release value.
 */
package com.norsalor.bridgegate.domain.audit;

import java.io.Serializable;

/**
 * Holds the metadata of an EDI transaction set
 */
public class EDITSetInfo implements Serializable {

    /**
     * Default constructor
     */
    public EDITSetInfo() {

    }

    private static final long serialVersionUID = 1L;

    /**
     * Every field starts as null, and the setters store their argument as given, null included.
     */
    private String tSetControlNum;
    private String fGrpControlNum;
    private String identCode;
    private String ackCode;
    private String errCode;
    private String versionRelease;

    /**
     * Returns the Transactional Set Control Number
     * @return Returns String
     */
    public String getTSetControlNum() {
        if (this.tSetControlNum == null)
        {
            // The empty string is written back to the field, so later reads and toString get the
            // same value without checking for null again.
            this.tSetControlNum = "";
        }

        return this.tSetControlNum;
    }

    public void setTSetControlNum(String setControlNum) {
        this.tSetControlNum = setControlNum;
    }

    public String getFGrpControlNum() {
        if (this.fGrpControlNum == null)
        {
            this.fGrpControlNum = "";
        }

        return this.fGrpControlNum;
    }

    public void setFGrpControlNum(String grpControlNum) {
        this.fGrpControlNum = grpControlNum;
    }

    public String getIdentCode() {
        if (this.identCode == null)
        {
            this.identCode = "";
        }

        return identCode;
    }

    public void setIdentCode(String identCode) {
        this.identCode = identCode;
    }

    public String getAckCode() {
        if (this.ackCode == null)
        {
            this.ackCode = "";
        }

        return this.ackCode;
    }

    public void setAckCode(String ackCode) {
        this.ackCode = ackCode;
    }

    public String getErrCode() {
        if (this.errCode == null)
        {
            this.errCode = "";
        }

        return this.errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public String getVersionRelease() {
        // Unlike the other getters, this one returns null while the field is unset.
        return versionRelease;
    }

    public void setVersionRelease(String versionRelease) {
        this.versionRelease = versionRelease;
    }

    @Override
    public String toString () {

        StringBuilder str;
        str = new StringBuilder();
        // Reading through the getters fills the unset fields with empty strings. identCode is read
        // directly, so an unset one prints as "null".
        str.append(" EDITSetInfo  ")
           .append(" Transaction Set Control Number: ")
           .append(this.getTSetControlNum())
           .append(" Functional Group Control Number: ")
           .append(this.getFGrpControlNum())
           .append(" Identification Code: ")
           .append(this.identCode)
           .append(" AckCode: ")
           .append(this.getAckCode())
           .append(" ErrCode: ")
           .append(this.getErrCode());

        return str.toString();
    }
}
