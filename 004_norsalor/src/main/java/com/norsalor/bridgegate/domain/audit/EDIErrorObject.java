/*
 * Holds one EDI validation error: where it occurred (functional group, transaction set, loop,
 * segment, element, component, repetition) plus its code, text, bad data and acknowledgement code.
 * It turns that data into a readable message through toString and into a keyed Relation through
 * getRelation. Most String getters replace a null field with the interned empty string in place,
 * and most setters intern their input, so callers usually see text rather than null. The message
 * layout depends on valType and the EDI release version, and the prefix is cached on first use.
 * compareTo orders errors by group, transaction set and then segment position, and isForSegment
 * matches an error against an EDISegmentInfo.
 */
package com.norsalor.bridgegate.domain.audit;

import com.norsalor.bridgegate.Relation;
import com.norsalor.bridgegate.db.validation.EDIErrorCode;
import com.norsalor.bridgegate.util.StringFactory;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.SynchronizedList;

import java.io.Serializable;
import java.util.List;

/** For holding detailed error information, used by the EDI module.
 * <BR><b>Highlevel error info (Title)</b><br>
 * <code>Err code: xx Err string: IEF_DA005</code> <br>
 * <b>Detail info (elements to become Relations)</b><br>
 * <code>code: xx error_msg: IEF_DA005 element: xxx bad_data: xxx seg. pos.: xx seg. loop: xx</code><br>
 * <b>All based on lower level errors</b><br>
 * EDIErrors populate these objects, which become Relations in the DataPackage Notes. 
 */
public class EDIErrorObject implements Serializable, Comparable<EDIErrorObject> {

	private static final long serialVersionUID = 1L;
	private String fctGroupCtrlNum;
    private String tSetCtrlNum; // Transaction Set Control Num    
    private String loopId;
    private String segPos;
    private String segId;
    private String errCode;
    private String errString; // Full Error String returned by Sterling for All
    // logging purposes. Typically for when the error string can't be identified
    private String badData;
    private String elementId; // Element ID (to be exported to errorlist)
    private String elementNum; // Element Number (to be imported from Sterling)
    private String componentNum;
    private String repetitionNum;
    /**
     * Not interned and not lazily filled, so getCodeType can return null. This is the only
     * instance field left out of equals and hashCode.
     */
    private EDIErrorCode codeType; // Classification of what kind of errors
    private String errorType; // TODO: will permit grouping of error codes into categories
    private String errPrefx; // Error Prefix for reporting in SL App
    /**
     * Leads every built message prefix, for example "Inbound EDI Element Validation Error:". Only
     * getErrPrefxType restores this default after the field becomes null.
     */
    private String errPrefxType = "Inbound"; // Outbound or Inbound in title error string
    /**
     * Selects the toString layout and the prefix. ELEMENT, SEGMENT, TRANSSET and FUNCGRP each get
     * their own form, and null gives the plain "Err code / Err string" form.
     */
    private String valType; // Validation Type (Element, Segment, TSET, FGRP)
    private String ackCode; // Ack code for Header/Trailer validation
    // empty means 5010 or later; 4010 and 4030 count as pre-5010
    private String ediReleaseVersion = StringFactory.intern(""); 

    /*
     * display names of the error fields
     */
    private static List<String> fields = new SynchronizedList<String>();
    /**
     * Twelve display names, copied in array order into the synchronized list by the static block
     * below.
     */
    private static String[] fieldNames = { "Element Id", "Element Number",
        "Bad Data", "Error Code", "Error String", "Segment Position",
        "Segment Id", "Loop Id", "Field Group Control Number",
        "Transaction Set Control Number", "Component Number",
        "Repetition Number" };

    static {
        for (String s : fieldNames) {
            EDIErrorObject.fields.add(s);
        }
    }

    /**
     * @return the elementNum
     */
    public String getElementNum() {
        // Like the other lazy getters, this writes the empty string into a null field. Reading a
        // field can therefore change what equals and hashCode see for an object whose field was
        // never set.
        if (elementNum == null) {
            elementNum = StringFactory.intern("");
        }
        return elementNum;
    }

    /**
     * @param elementNum
     */
    public void setElementNum(String elementNum) {
        // The argument goes through GeneralUtil.getOrElse with an empty default and is then
        // interned by StringFactory, the pattern most setters here follow.
        this.elementNum = StringFactory.intern(GeneralUtil.getOrElse(elementNum, ""));
    }

    /**
     * @return the elementId
     */
    public String getElementId() {
        if (elementId == null) {
            elementId = StringFactory.intern("");
        }
        return elementId;
    }

    /**
     * @param elementId
     */
    public void setElementId(String elementId) {
        this.elementId = StringFactory.intern(GeneralUtil.getOrElse(elementId, ""));
    }

    /**
     * @return the badData
     */
    public String getBadData() {
        if (badData == null) {
            badData = StringFactory.intern("");
        }
        return badData;
    }

    /**
     * @param badData
     */
    public void setBadData(String badData) {
        // Unlike most setters, this stores the value as given, without getOrElse or interning. A
        // null stays null until getBadData replaces it.
        this.badData = badData;
    }	

    /**
     * @return the fctGroupCtrlNum
     */
    public String getFctGroupCtrlNum() {
        if (fctGroupCtrlNum == null) {
            fctGroupCtrlNum = StringFactory.intern("");
        }
        return fctGroupCtrlNum;
    }

    /**
     * @param fctGroupCtrlNum
     */
    public void setFctGroupCtrlNum(String fctGroupCtrlNum) {
        // Interned without the getOrElse empty default, so what a null argument becomes depends on
        // StringFactory.intern.
        this.fctGroupCtrlNum = StringFactory.intern(fctGroupCtrlNum);
    }

    /**
     * @return the transaction set control number
     */
    public String getTSetCtrlNum() {
        if (tSetCtrlNum == null) {
            tSetCtrlNum = StringFactory.intern("");
        }
        return tSetCtrlNum;
    }

    /**
     * @param ctrlNum
     */
    public void setTSetCtrlNum(String ctrlNum) {
        tSetCtrlNum = StringFactory.intern(GeneralUtil.getOrElse(ctrlNum, ""));
    }

    /**
     * @return the loopId
     */
    public String getLoopId() {
        if (loopId == null) {
            loopId = StringFactory.intern("");
        }
        return loopId;
    }

    /**
     * @param loopId
     */
    public void setLoopId(String loopId) {
        this.loopId = StringFactory.intern(GeneralUtil.getOrElse(loopId, ""));
    }

    /**
     * @return the segPos
     */
    public String getSegPos() {
        if (segPos == null) {
            segPos = StringFactory.intern("");
        }
        return segPos;
    }

    /**
     * @param segPos
     */
    public void setSegPos(String segPos) {
        this.segPos = StringFactory.intern(GeneralUtil.getOrElse(segPos, ""));
    }

    /**
     * @param segPos
     */
    public void setSegPos(long segPos) {
        // Stores decimal text, for example 42 becomes "42", which compareTo can parse back as an
        // int.
        this.segPos = StringFactory.intern(Long.toString(segPos));
    }

    /**
     * @return the segId
     */
    public String getSegId() {
        if (segId == null) {
            segId = StringFactory.intern("");
        }
        return segId;
    }

    /**
     * @param segId
     */
    public void setSegId(String segId) {
        this.segId = StringFactory.intern(GeneralUtil.getOrElse(segId, ""));
    }

    /**
     * @return the errCode
     */
    public String getErrCode() {
        if (errCode == null) {
            errCode = StringFactory.intern("");
        }
        return errCode;
    }

    /**
     * @param errCode
     */
    public void setErrCode(String errCode) {
        this.errCode = StringFactory.intern(GeneralUtil.getOrElse(errCode, ""));
    }

    /**
     * @return the errPrefx
     */
    public String getErrPrefx() {
        // The result is computed once and cached. The first call with a null field stores either a
        // built prefix or the empty string, and later calls return that stored value even if
        // valType or errPrefxType change afterwards. Set both before the first toString,
        // getRelation or getErrPrefx.
        if (errPrefx == null) {
            errPrefx = StringFactory.intern("");
            // The branches test valType with == against the literals, so a prefix is built only
            // when valType refers to that same String instance. With valType ELEMENT and the
            // default type, the result is "Inbound EDI Element Validation Error:".
            if (valType == "ELEMENT") {
                errPrefx = this.getErrPrefxType() + " EDI Element Validation Error:";
            } else if (valType == "SEGMENT") {
                errPrefx = this.getErrPrefxType() + " EDI Segment Validation Error:";
            } else if (valType == "TRANSSET") {
                errPrefx = this.getErrPrefxType() + " EDI TransactionSet Validation Error:";
            } else if (valType == "FUNCGRP") {
                errPrefx = this.getErrPrefxType() + " EDI Functional Group Validation Error:";
            }
        }
        return errPrefx;
    }

    /**
     * @param errPrefx
     */
    public void setErrPrefx(String errPrefx) {
        this.errPrefx = StringFactory.intern(GeneralUtil.getOrElse(errPrefx, ""));
    }

    /**
     * @return the errPrefxType
     */
    public String getErrPrefxType() {
        if (errPrefxType == null) {
            // Only this getter restores "Inbound". The setter passes null through getOrElse with
            // an empty default instead.
            errPrefxType = "Inbound";
        }
        return errPrefxType;
    }

    /**
     * @param errPrefxType
     */
    public void setErrPrefxType(String errPrefxType) {
        this.errPrefxType = StringFactory.intern(GeneralUtil.getOrElse(errPrefxType, ""));
    }

    /**
     * @return the valType
     */
    public String getValType() {
        if (valType == null) {
            valType = StringFactory.intern("");
        }
        return valType;
    }

    /**
     * @param valType
     */
    public void setValType(String valType) {
        this.valType = StringFactory.intern(GeneralUtil.getOrElse(valType, ""));
    }

    /**
     * @return the ackCode
     */
    public String getAckCode() {
        if (ackCode == null) {
            ackCode = StringFactory.intern("");
        }
        return ackCode;
    }

    /**
     * @param ackCode
     */
    public void setAckCode(String ackCode) {
        this.ackCode = StringFactory.intern(GeneralUtil.getOrElse(ackCode, ""));
    }    

    /**
     * @return the errString
     */
    public String getErrString() {
        if (errString == null) {
            errString = StringFactory.intern("");
        }
        return errString;
    }

    /**
     * @param errString
     */
    public void setErrString(String errString) {
        // Stored raw, without interning or a default. getRelation's MAP_ERROR_EXIST flag reads
        // this field directly.
        this.errString = errString;
    }



    public String toString() {
        StringBuilder sb = new StringBuilder();
        // With no validation type set, the output has no prefix, only "Err code: X Err string: Y".
        // Missing parts print as empty.
        if (valType == null) {
            sb.append("Err code: ").append(getErrCode());
            sb.append(" Err string: ").append(getErrString());
        } else {
            // For ELEMENT and SEGMENT, errString follows the prefix with no space between them,
            // while the TRANSSET and FUNCGRP parts start with their own leading space.
            sb.append(this.getErrPrefx());
            if (valType == "ELEMENT") {
                sb.append(this.getErrString())
                .append(". Error Code: ").append(this.getErrCode())
                .append(" Functional Group: ").append(this.getFctGroupCtrlNum())
                .append(" Transaction Set: ").append(this.getTSetCtrlNum())
                .append(" Loop: ").append(this.getLoopId())
                .append(" Segment Position: ").append(this.getSegPos())
                .append(" Segment ID: ").append(this.getSegId())
                .append(" Element ID: ").append(this.getElementId())
                .append(" Element Number: ").append(this.getElementNum())
                .append(" Bad Data: ").append(this.getBadData())
                .append(" Component Number: ").append(this.getComponentNum());
                // The repetition number is omitted for 4010/4030 releases. With version "004010"
                // it is left out, and with an empty or "005010" version it is shown.
                if (!isPre5010()) {
                    sb.append(" Repetition Number: ").append(this.getRepetitionNum()); // show only for 5010 or later
                }
            } else if (valType == "SEGMENT") {
                sb.append(this.getErrString())
                .append(". Error Code: ").append(this.getErrCode())
                .append(" Functional Group: ").append(this.getFctGroupCtrlNum())
                .append(" Transaction Set: ").append(this.getTSetCtrlNum())
                .append(" Loop: ").append(this.getLoopId())
                .append(" Segment Position: ").append(this.getSegPos())
                .append(" Segment ID: ").append(this.getSegId())
                ;
            } else if (valType == "TRANSSET") {
                // Group and set numbers come first, then the acknowledgement code, then the error
                // string and finally the code. The FUNCGRP branch below omits the transaction set.
                sb.append(" Functional Group: ").append(this.getFctGroupCtrlNum());
                sb.append(" Transaction Set: ").append(this.getTSetCtrlNum());
                sb.append(" Transaction Set Acknowledgement Code: ").append(this.getAckCode());
                sb.append(" ").append(this.getErrString()).append(" Error Code: ");
                sb.append(this.getErrCode());
            } else if (valType == "FUNCGRP") {
                sb.append(" Functional Group: ").append(this.getFctGroupCtrlNum());
                sb.append(" Functional Group Acknowledgement Code: ").append(this.getAckCode());
                sb.append(" ").append(this.getErrString()).append(" Error Code: ");
                sb.append(this.getErrCode());
            } else {
                // Reached for any other valType, including the empty string that setValType(null)
                // can produce. The prefix (empty unless set through setErrPrefx) is followed by
                // the plain code and string form.
                sb.append("Err code: ").append(this.getErrCode());
                sb.append(" Err string: ").append(this.getErrString());
            }
        }
        return sb.toString();
    }

    /**
     * 
     * @return Relation Object containing all error data 
     */
    public Relation getRelation() {
        // Builds one entry per field under fixed keys. The getters fill any null fields with "" as
        // a side effect, and the toString call under MAP_ERROR_LIST may cache the prefix.
        Relation retRel = new Relation();
        retRel.put("MAP_ELEMENT_ID",getElementId());
        retRel.put("MAP_ELEMENT_NUMBER",getElementNum());
        retRel.put("MAP_BAD_DATA",getBadData());
        retRel.put("MAP_ERROR_CODE",getErrCode());
        retRel.put("MAP_ERROR_LIST",this.toString());
        retRel.put("SEGMENT_POSITION",getSegPos());
        // Reads the raw field, so the flag is TRUE only for a non-empty string. Null and "" both
        // give FALSE.
        retRel.put("MAP_ERROR_EXIST",(errString != null && errString.length() > 0 ? "TRUE" : "FALSE"));
        retRel.put("MAP_SEGMENT_ID",getSegId());
        retRel.put("MAP_LOOP_ID",getLoopId());
        retRel.put("FNCT_GRP_CTRL_NUM",getFctGroupCtrlNum());
        retRel.put("TRAN_SET_CTRL_NUM",getTSetCtrlNum());
        retRel.put("MAP_REPETITION_NUMBER",getRepetitionNum());
        retRel.put("MAP_COMPONENT_NUMBER",getComponentNum());
        return retRel;
    }

    /**
     * @return the errorType
     */
    public String getErrorType() {
        if (errorType == null) {
            errorType = StringFactory.intern("");
        }
        return errorType;
    }

    /**
     * @param errType
     */
    public void setErrorType(String errType) {
        this.errorType = StringFactory.intern(GeneralUtil.getOrElse(errType, ""));
    }


    /**
     * @return the componentNum
     */
    public String getComponentNum() {
        if (componentNum == null) {
            componentNum = StringFactory.intern("");
        }
        return componentNum;
    }

    /**
     * @param componentNum the componentNum to set
     */
    public void setComponentNum(String componentNum) {
        this.componentNum = StringFactory.intern(GeneralUtil.getOrElse(componentNum, ""));
    }

    /**
     * @return the repetitionNum
     */
    public String getRepetitionNum() {
        if (repetitionNum == null) {
            repetitionNum = StringFactory.intern("");
        }
        return repetitionNum;
    }

    /**
     * @param repetitionNum the repetitionNum to set
     */
    public void setRepetitionNum(String repetitionNum) {
        this.repetitionNum = StringFactory.intern(GeneralUtil.getOrElse(repetitionNum, ""));
    }

    /**
     * A substring test on the version text: "004010" or "004030" gives true, while "005010" or an
     * empty version gives false.
     */
    public boolean isPre5010() {
        boolean retVal = false;
        if (getEdiReleaseVersion().contains("4010") ||
                getEdiReleaseVersion().contains("4030")) {
            retVal = true;
        }
        return retVal;
    }

    /**
     * @return the ediReleaseVersion
     */
    public String getEdiReleaseVersion() {
        if (ediReleaseVersion == null) {
            ediReleaseVersion = StringFactory.intern("");
        }
        return ediReleaseVersion;
    }

    /**
     * @param ediRelVer the ediReleaseVersion to set
     */
    public void setEdiReleaseVersion(String ediRelVer) {
        this.ediReleaseVersion = StringFactory.intern(GeneralUtil.getOrElse(ediRelVer, ""));
    }

    /**
     * Segment id, position and loop id must equal the seginfo values exactly as text, and the
     * transaction set number must equal the argument. A null transactionSetCtrlNum never matches,
     * because the getter never returns null.
     */
    public boolean isForSegment(EDISegmentInfo seginfo, String transactionSetCtrlNum, String functionalGroupControlNumber) {
        boolean retVal = false;
        // The functional group matches in two cases: it equals the argument, or this error's group
        // is literally "FG_CTRL" and the caller passed null.
        if (getSegId().equals(seginfo.getSegmentId()) && getSegPos().equals(seginfo.getPosition()) &&
                getLoopId().equals(seginfo.getLoopId()) && getTSetCtrlNum().equals(transactionSetCtrlNum) &&
                (getFctGroupCtrlNum().equals(functionalGroupControlNumber) || ("FG_CTRL".equals(getFctGroupCtrlNum()) && functionalGroupControlNumber == null))) {   	
            retVal = true;
        }
        return retVal;
    }

    /**
     * Covers every field except codeType, reading raw fields. A null field adds 0, the same as
     * "".hashCode(), so null and "" hash alike even though equals tells them apart.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
        + ((ackCode == null) ? 0 : ackCode.hashCode());
        result = prime * result
        + ((badData == null) ? 0 : badData.hashCode());
        result = prime * result
        + ((componentNum == null) ? 0 : componentNum.hashCode());
        result = prime
        * result
        + ((ediReleaseVersion == null) ? 0 : ediReleaseVersion
                .hashCode());
        result = prime * result
        + ((elementId == null) ? 0 : elementId.hashCode());
        result = prime * result
        + ((elementNum == null) ? 0 : elementNum.hashCode());
        result = prime * result
        + ((errCode == null) ? 0 : errCode.hashCode());
        result = prime * result
        + ((errPrefx == null) ? 0 : errPrefx.hashCode());
        result = prime * result
        + ((errPrefxType == null) ? 0 : errPrefxType.hashCode());
        result = prime * result
        + ((errString == null) ? 0 : errString.hashCode());
        result = prime * result
        + ((errorType == null) ? 0 : errorType.hashCode());
        result = prime
        * result
        + ((fctGroupCtrlNum == null) ? 0 : fctGroupCtrlNum
                .hashCode());
        result = prime * result
        + ((loopId == null) ? 0 : loopId.hashCode());
        result = prime
        * result
        + ((repetitionNum == null) ? 0 : repetitionNum
                .hashCode());
        result = prime * result
        + ((segId == null) ? 0 : segId.hashCode());
        result = prime * result
        + ((segPos == null) ? 0 : segPos.hashCode());
        result = prime * result
        + ((tSetCtrlNum == null) ? 0 : tSetCtrlNum.hashCode());
        result = prime * result
        + ((valType == null) ? 0 : valType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        EDIErrorObject other = (EDIErrorObject) obj;
        if (ackCode == null) {
            if (other.ackCode != null) {
                return false;
            }
        } else if (!ackCode.equals(other.ackCode)) {
            return false;
        }
        if (badData == null) {
            if (other.badData != null) {
                return false;
            }
        } else if (!badData.equals(other.badData)) {
            return false;
        }
        if (componentNum == null) {
            if (other.componentNum != null) {
                return false;
            }
        } else if (!componentNum.equals(other.componentNum)) {
            return false;
        }
        if (ediReleaseVersion == null) {
            if (other.ediReleaseVersion != null) {
                return false;
            }
        } else if (!ediReleaseVersion.equals(other.ediReleaseVersion)) {
            return false;
        }
        if (elementId == null) {
            if (other.elementId != null) {
                return false;
            }
        } else if (!elementId.equals(other.elementId)) {
            return false;
        }
        if (elementNum == null) {
            if (other.elementNum != null) {
                return false;
            }
        } else if (!elementNum.equals(other.elementNum)) {
            return false;
        }
        if (errCode == null) {
            if (other.errCode != null) {
                return false;
            }
        } else if (!errCode.equals(other.errCode)) {
            return false;
        }
        if (errPrefx == null) {
            if (other.errPrefx != null) {
                return false;
            }
        } else if (!errPrefx.equals(other.errPrefx)) {
            return false;
        }
        if (errPrefxType == null) {
            if (other.errPrefxType != null) {
                return false;
            }
        } else if (!errPrefxType.equals(other.errPrefxType)) {
            return false;
        }
        if (errString == null) {
            if (other.errString != null) {
                return false;
            }
        } else if (!errString.equals(other.errString)) {
            return false;
        }
        if (errorType == null) {
            if (other.errorType != null) {
                return false;
            }
        } else if (!errorType.equals(other.errorType)) {
            return false;
        }
        if (fctGroupCtrlNum == null) {
            if (other.fctGroupCtrlNum != null) {
                return false;
            }
        } else if (!fctGroupCtrlNum.equals(other.fctGroupCtrlNum)) {
            return false;
        }
        if (loopId == null) {
            if (other.loopId != null) {
                return false;
            }
        } else if (!loopId.equals(other.loopId)) {
            return false;
        }
        if (repetitionNum == null) {
            if (other.repetitionNum != null) {
                return false;
            }
        } else if (!repetitionNum.equals(other.repetitionNum)) {
            return false;
        }
        if (segId == null) {
            if (other.segId != null) {
                return false;
            }
        } else if (!segId.equals(other.segId)) {
            return false;
        }
        if (segPos == null) {
            if (other.segPos != null) {
                return false;
            }
        } else if (!segPos.equals(other.segPos)) {
            return false;
        }
        if (tSetCtrlNum == null) {
            if (other.tSetCtrlNum != null) {
                return false;
            }
        } else if (!tSetCtrlNum.equals(other.tSetCtrlNum)) {
            return false;
        }
        if (valType == null) {
            if (other.valType != null) {
                return false;
            }
        } else if (!valType.equals(other.valType)) {
            return false;
        }
        return true;
    }

    public int compareTo(EDIErrorObject o) {

        final int BEFORE = -1;
        final int EQUAL = 0;
        final int AFTER = 1;

        // Only group number, transaction set number and segment position take part in the order.
        // Two errors at the same position therefore compare as 0 even when equals is false.
        if ( this == o ) return EQUAL;

        // Compare Functional Group Num
        int cmp = this.getFctGroupCtrlNum().compareTo(o.getFctGroupCtrlNum());
        if ( cmp != EQUAL ) return cmp;

        // Compare Transaction Set Num
        cmp = this.getTSetCtrlNum().compareTo(o.getTSetCtrlNum());
        if ( cmp != EQUAL ) return cmp;

        // Compare Segment Position Number
        try {
        	// Numeric comparison: "9" sorts before "12", although as text "12" would come first,
        	// and "05" equals "5".
        	int segPos = Integer.parseInt(this.getSegPos());
        	int otherPos = Integer.parseInt(o.getSegPos());
        	if (segPos < otherPos) return BEFORE;
        	if (segPos > otherPos) return AFTER;
        	return EQUAL;
        } catch (NumberFormatException nfe) {
        	// positions aren't both numbers: a non-empty position sorts first
        	// and two non-empty positions compare as text
        	if (this.getSegPos() != null && !this.getSegPos().isEmpty()) {
        		// For example, "12" against "" fails to parse, so the non-empty "12" sorts BEFORE.
        		if (o.getSegPos().isEmpty()) return BEFORE;
        		return this.getSegPos().compareTo(o.getSegPos());
        	}
        	// Two empty positions are EQUAL. An empty position against a non-empty one falls
        	// through to AFTER.
        	if (o.getSegPos().isEmpty()) return EQUAL;
        }
        // Reached only when this position is empty and the other is not, for example "" against
        // "5".
        return AFTER;
    }

	/**
	 * @return the codeType
	 */
	public EDIErrorCode getCodeType() {
		return codeType;
	}

	/**
	 * @param codeType the codeType to set
	 */
	public void setCodeType(EDIErrorCode codeType) {
		this.codeType = codeType;
	}

 
}
