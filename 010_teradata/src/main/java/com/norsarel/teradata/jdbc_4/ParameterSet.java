package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.PreparedParameter;

import java.util.HashMap;

/**
 * One row of parameter values of a prepared statement, with its null bits and the LOBs it sends
 * after the request.
 */
public class ParameterSet {
    private final PreparedParameter[] parameters;
    private byte[] nullIndicatorBits;
    private HashMap deferredLobs;
    private ParameterProperties parameterProperties;

    public ParameterSet(int numOfParams, ParameterProperties parameterProperties) {
        parameters = new PreparedParameter[numOfParams];
        for (int i = 0; i < numOfParams; i++)
            parameters[i] = new PreparedParameter(1);
        // One null bit per parameter, rounded up to whole bytes: 9 parameters take 2 bytes, 0 take
        // none.
        nullIndicatorBits = new byte[(numOfParams + 7) / 8];
        this.parameterProperties = parameterProperties;
    }

    /** A copy of other, which stays free to take the next row. */
    public ParameterSet(ParameterSet other, ParameterProperties parameterProperties) {
        parameters = new PreparedParameter[other.parameters.length];
        for (int i = 0; i < parameters.length; i++)
            parameters[i] = new PreparedParameter(other.parameters[i]);
        // The null bits are cloned, so later changes to other's bits do not reach this copy.
        nullIndicatorBits = other.nullIndicatorBits.clone();
        // The deferred-LOB map is shared, not copied: entries put through either set appear in
        // both.
        deferredLobs = other.deferredLobs;
        this.parameterProperties = parameterProperties;
    }

    public PreparedParameter[] getPreparedParameters() { return parameters; }

    /** Parameter i, counted from 1. */
    public PreparedParameter getPreparedParameter(int i) { return parameters[i - 1]; }

    public int getParamType(int i) { return parameters[i - 1].getParamType(); }

    /** The number (from 1) of the first IN parameter without a value, 0 when all have one. */
    public int getUnsetParameter() {
        for (int i = 0; i < parameters.length; i++)
            if (!parameters[i].isSet() && parameters[i].getParamType() != 3)
                return i + 1;
        return 0;
    }

    public byte[] getNullIndicatorBits() { return nullIndicatorBits; }
    public void setNullIndicatorBits(byte[] bits) { nullIndicatorBits = bits; }
    public HashMap getDeferredLobs() { return deferredLobs; }
    public void setDeferredLobs(HashMap lobs) { deferredLobs = lobs; }
    public ParameterProperties getParameterProperties() { return parameterProperties; }
    public void setParameterProperties(ParameterProperties pp) { parameterProperties = pp; }
}
