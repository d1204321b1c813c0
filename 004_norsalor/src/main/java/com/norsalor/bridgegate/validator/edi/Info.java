/*
 * Holds the interchange context shared by every validation info object: the code-set dictionary,
 * the last functional group and transaction set control numbers, the segment position, and the
 * group and repetition delimiters. createEDIError turns an error code and level into an
 * EDIErrorObject filled from the dictionary and this context. Subclasses extend it with segment
 * and element detail.
 */
package com.norsalor.bridgegate.validator.edi;

import com.norsalor.bridgegate.db.validation.EDICodeSetDictionary;
import com.norsalor.bridgegate.db.validation.EDIErrorCode;
import com.norsalor.bridgegate.db.validation.EDIErrorLevel;
import com.norsalor.bridgegate.domain.audit.EDIErrorObject;

import java.util.Map;

public abstract class Info
{

    private final EDICodeSetDictionary codeDict;

    private final String lastFuncGrpCtrlNum;

    private final String lastTransSetCtrlNum;

    /**
     * Segment position, reported as segPos for segment and element errors.
     */
    private final int segmentCount;

    private final String repetitionDelimiter;

    private final String groupDelimiter;

    public Info(EDICodeSetDictionary codeDict, String lastFuncGrpCtrlNum, String lastTransSetCtrlNum,
            int segmentCount, String groupDelimiter, String repetitionDelimiter)
    {
        this.codeDict = codeDict;
        this.lastFuncGrpCtrlNum = lastFuncGrpCtrlNum;
        this.lastTransSetCtrlNum = lastTransSetCtrlNum;
        this.segmentCount = segmentCount;
        this.groupDelimiter = groupDelimiter;
        this.repetitionDelimiter = repetitionDelimiter;
    }

    /**
     * Copies every context field from another info object.
     */
    public Info(Info copyFrom)
    {
        this.codeDict = copyFrom.codeDict;
        this.lastFuncGrpCtrlNum = copyFrom.lastFuncGrpCtrlNum;
        this.lastTransSetCtrlNum = copyFrom.lastTransSetCtrlNum;
        this.segmentCount = copyFrom.segmentCount;
        this.groupDelimiter = copyFrom.groupDelimiter;
        this.repetitionDelimiter = copyFrom.repetitionDelimiter;
    }

    public EDIErrorObject createEDIError(EDIErrorCode code, EDIErrorLevel level)
    {
        // The dictionary map is read for the keys code, errStr and valType; a key the map lacks
        // leaves the matching error field null.
        Map<String, String> codeMap = codeDict.lookup(code, level);

        EDIErrorObject err = new EDIErrorObject();
        err.setErrCode(codeMap.get("code"));
        err.setErrString(codeMap.get("errStr"));
        err.setValType(codeMap.get("valType"));
        err.setFctGroupCtrlNum(getLastFuncGrpCtrlNum());

        err.setCodeType(code);
        // Every error built here is marked with acknowledgment code R.
        err.setAckCode("R");

        // Functional group and transaction set errors sit at segment position 0, while segment and
        // element errors use the stored segment count. Transaction set, segment and element errors
        // also get the transaction set control number. Any other level leaves both unset.
        switch (level)
        {
            case FUNCGRP:
                err.setSegPos("0");
                break;

            case TRANSSET:
                err.setTSetCtrlNum(getLastTransSetCtrlNum());
                err.setSegPos("0");
                break;

            case SEGMENT:
                err.setTSetCtrlNum(getLastTransSetCtrlNum());
                err.setSegPos(Integer.toString(getSegmentCount()));
                break;

            case ELEMENT:
                err.setTSetCtrlNum(getLastTransSetCtrlNum());
                err.setSegPos(Integer.toString(getSegmentCount()));
                break;

            default:
                break;
        }

        return err;
    }

    public String getLastFuncGrpCtrlNum()
    {
        return lastFuncGrpCtrlNum;
    }

    public String getLastTransSetCtrlNum()
    {
        return lastTransSetCtrlNum;
    }

    public int getSegmentCount()
    {
        return segmentCount;
    }

    public EDICodeSetDictionary getCodeDict()
    {
        return codeDict;
    }

    public String getRepetitionDelimiter()
    {
        return repetitionDelimiter;
    }

    public String getGroupDelimiter()
    {
        return groupDelimiter;
    }
}
