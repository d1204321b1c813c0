package com.norsarel.teradata.jdbc_4;

import com.norsarel.teradata.ComUtil;
import com.norsarel.teradata.StatementParameters.DataInfoField;

import java.util.ArrayList;

/**
 * What a prepared statement sends with its request: the DataInfo layout of its parameters (type,
 * length, scale, precision, significant digits, counted from 1), which every row must fit, and
 * the rows (ParameterSets) bound since the last request.
 */
public class ParameterProperties {
    private final int numOfParams;
    private final PreparedStatement statement;
    private ArrayList dataInfoFields;
    private final ArrayList parameterSets = new ArrayList();
    private int numberOfOutParams;

    public ParameterProperties(int numOfParams, PreparedStatement statement) {
        this.numOfParams = numOfParams;
        this.statement = statement;
    }

    public int getNumberOfParams() { return numOfParams; }

    /** The layout, null until the first row set it. */
    public ArrayList getDataInfoFields() { return dataInfoFields; }

    public void setDataInfoField(int i, int type, long length, int scale, int precision, int significantDigits) {
        // The layout is built on the first call, with one default field per parameter, so i must
        // lie between 1 and numOfParams.
        if (dataInfoFields == null) {
            dataInfoFields = new ArrayList();
            for (int k = 0; k < numOfParams; k++) dataInfoFields.add(new DataInfoField());
        }
        DataInfoField f = field(i);
        f.type = type;
        f.length = length;
        f.scale = scale;
        f.precision = precision;
        f.significantDigits = significantDigits;
    }

    /**
     * i counts from 1. Before any setDataInfoField, and after clear(), dataInfoFields is null and
     * this throws NullPointerException.
     */
    private DataInfoField field(int i) { return (DataInfoField) dataInfoFields.get(i - 1); }

    public int getDataInfoType(int i) { return field(i).getType(); }
    public void setDataInfoType(int i, short type) { field(i).type = type; }
    public long getDataInfoLength(int i) { return field(i).getLength(); }
    public void setDataInfoLength(int i, long length) { field(i).length = length; }
    public int getDataInfoScale(int i) { return field(i).getScale(); }
    public void setDataInfoScale(int i, int scale) { field(i).scale = scale; }
    public int getDataInfoPrec(int i) { return field(i).getPrecision(); }
    public void setDataInfoPrec(int i, int precision) { field(i).precision = precision; }
    public int getDataInfoSignificantDigits(int i) { return field(i).getSignificantDigits(); }
    public void setDataInfoSignificantDigits(int i, int digits) { field(i).significantDigits = digits; }

    /**
     * A DECIMAL's DataInfo length holds its precision and scale: it is made again with the scale,
     * keeping the larger of the precision it holds and the field's.
     */
    public void setDataInfoAdjustedScale(int i, boolean lobSupported, boolean largeDecimalSupported) {
        DataInfoField f = field(i);
        // Only DECIMAL codes (484 and 485) are changed; every other type is left as it is.
        if ((f.type & ~1) != 484)
            return;
        // With LOB support the precision sits in the high 32 bits of length, otherwise in bits 8
        // to 15. Example: length 0x0A02 and field precision 5 give max(5, 10) = 10.
        int precision = Math.max(f.precision, (int) (lobSupported ? f.length >> 32 : (f.length >> 8) & 0xFF));
        f.length = lobSupported ? ComUtil.makeDataInfoXDecLength(precision, f.scale)
                : ComUtil.makeDataInfoDecLength((short) precision, (byte) f.scale);
    }

    public void setNumberOfOutParams(int n) { numberOfOutParams = n; }
    public int getNumberOfOutParams() { return numberOfOutParams; }
    public void addParameterSet(ParameterSet set) { parameterSets.add(set); }
    public ArrayList getParameterSets() { return parameterSets; }

    /** Forgets the layout and the rows. */
    public void clear() {
        // numberOfOutParams is kept. The next setDataInfoField builds a fresh layout.
        dataInfoFields = null;
        parameterSets.clear();
    }
}
