package com.norsarel.teradata.jdbc_3.ifjdbc_4;

import com.norsarel.teradata.ComUtil;
import com.norsarel.teradata.ConnectionOptions;
import com.norsarel.teradata.ErrorMessage;
import com.norsarel.teradata.PreparedParameter;
import com.norsarel.teradata.StatementParameters;
import com.norsarel.teradata.jdbc_4.Blob;
import com.norsarel.teradata.jdbc_4.Clob;
import com.norsarel.teradata.jdbc_4.ParameterProperties;
import com.norsarel.teradata.jdbc_4.ParameterSet;
import com.norsarel.teradata.jdbc_4.PreparedStatement;
import com.norsarel.teradata.jdbc_4.TDSession;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Parameter binding for local-mode statements. Per-row values live in ParameterSets, and the
 * statement's ParameterProperties keeps one DataInfo layout that every set of a batch must fit.
 */
public class LocalStatementParameters extends StatementParameters {
    private PreparedStatement prepStmt = null;
    private HashMap deferredLobs = new HashMap();

    LocalStatementParameters(String peString, ConnectionOptions connOptions, PreparedStatement prepStmt) {
        super(peString, connOptions);
        // The first ParameterSet is sized to the statement's parameter count before any value is
        // bound.
        setCurrentParamSet(new ParameterSet(getNumOfParams(), null));
        this.prepStmt = prepStmt;
    }

    /**
     * Returns Statement string.
     * 
     * @param preparedStatement
     *            - PreparedStatement object.
     */
    @Override
    protected String buildStatement(PreparedStatement preparedStatement) throws SQLException {
        // Out parameters must be resolved before prepareStatement, because getData copies
        // getNumOfOutOnlyParams into the parameter properties.
        if (preparedStatement.getConnection().outParamArgSupported()) {
            setOutOnlyParams();
        } else {
            replaceOutParams();
        }

        if (getNumOfParams() > 0) {
            // With no parameter markers, no data or DataInfo is attached and the SQL text is
            // returned as is.
            prepareStatement(preparedStatement, getCurrentParamSet());
        }
        return getSql();
    }

    /**
     * Add Batch data to the PreparedStatement.
     * 
     * @param prepStmt
     *            - PreparedStatement object.
     */
    public void addBatchData(PreparedStatement prepStmt) throws SQLException {
        if (getNumOfParams() > 0) {
            int paramNum = 0;
            // getUnsetParameter returns the index of the first unbound parameter, or 0 when all
            // are bound. The row is rejected before anything is added to the batch.
            if ((paramNum = getCurrentParamSet().getUnsetParameter()) != 0) {

                throw ErrorFactory.makeDriverJDBCException("TJ184", paramNum);

            }
            // A copy of the current set is stored, so that binding the next row cannot change a
            // row already in the batch.
            prepareStatement(prepStmt, new ParameterSet(getCurrentParamSet(), prepStmt.getParameterProperties()));
            // clear the null indicator values to perform setNull
            // for individual indexes
            clearNullIndicatorBits();
        }
    }

    /**
     * Clears the batch data parameters.
     */
    public void clearBatchData() {
        clearParameters();
        // Along with the bound values, the statement's accumulated parameter properties are
        // dropped, when it has any.
        if (prepStmt != null && prepStmt.getParameterProperties() != null) {
            prepStmt.getParameterProperties().clear();
        }
    }

    /**
     * Add Parameter data to the PreparedStatement.
     * 
     * @param prepStmt
     *            - PreparedStatement object.
     * @param currentParamSet
     *            - ParameterSet object.
     */
    private void prepareStatement(PreparedStatement prepStmt, ParameterSet currentParamSet) throws SQLException {

        // add the data into the PreparedStatement
        getData(prepStmt, currentParamSet);
        // add DataInfo info
        setDataInfo(prepStmt);

        prepStmt.getParameterProperties().addParameterSet(currentParamSet);

    }

    public String buildBatchStatement(PreparedStatement prepStmt) throws SQLException {
        if (getNumOfParams() > 0) {
            // Widening by setDataInfo happens row by row. Only once every row is in can each row
            // be reset to the final layout.
            calculateDataInfo();
        }
        return getSql();
    }

    /**
     * Set Parameter Data info on the PreparedStatement's parameter properties.
     * 
     * @param prepStmt
     *            - PreparedStatement object.
     */
    protected void setDataInfo(PreparedStatement prepStmt) throws SQLException {
        /*
         * Check to see if the parameter info is saved in the PreparedStatement.
         */
        ParameterProperties parameterProperties = prepStmt.getParameterProperties();
        // On the first set, the statement has no DataInfo yet and copies this object's
        // per-parameter info as is.
        if (parameterProperties.getDataInfoFields() == null) {
            // Neither parameter info is available in the PreparedStatement
            // So , use the info in the StatementParameters
            for (int i = 1; i <= getNumOfParams(); i++) {
                parameterProperties.setDataInfoField(i, getDataInfoField(i).getType(), getDataInfoField(i).getLength(), getDataInfoField(i).getScale(), getDataInfoField(i).getPrecision(),
                        getDataInfoField(i).getSignificantDigits());
            }
        } else {
            // Parameter dataInfo is available in the PreparedStatement,
            // So, use that
            parameterProperties.getDataInfoFields(); // returns dataInfoList
            // On later sets, each field is merged into the stored layout. Length, precision, scale
            // and significant digits only grow. For example, stored length 10 with a new length of
            // 20 becomes 20, while a new length of 5 keeps 10. DataInfo indexes are 1-based.
            for (int i = 1; i <= getNumOfParams(); i++) {

                setDataInfoType(i, getColDataType(i));
                setDataInfoSignificantDigits(i, getSignificantDigits(i));
                setDataInfoPrec(i, getColPrecision(i));
                setDataInfoLength(i, getColDataLength(i));
                setDataInfoScale(i, getColScale(i));
            }
        }
    }

    /***************************************************************************
     * Component: setDataInfoLength Input: index: index to change the Length.
     * dataLength: new Length requested by the user. Output: none Functional
     * description: Change the length in the dataInfo structure. Error Codes:
     * None Called by: setDataInfo().
     **************************************************************************/
    private void setDataInfoLength(int index, long dataLength) {
    	ParameterProperties parameterProperties = prepStmt.getParameterProperties();
        // Change only if the new length is the greater than the old one
        if (parameterProperties.getDataInfoLength(index) < dataLength) {
            parameterProperties.setDataInfoLength(index,dataLength);
        }
    }

    /***************************************************************************
     * Component: setDataInfoType Input: index: index to change the datatype.
     * type_ex: new type requested by the user. Output: none Functional
     * description: Change the type in the dataInfo structure. Error Codes:
     * 257 if the types are incompatible. Called by: setDataInfo().
     **************************************************************************/
    private void setDataInfoType(int index, int type_ex) throws SQLException {
    	ParameterProperties parameterProperties = prepStmt.getParameterProperties();
        // teraTypesMatch returns the merged type, or a negative value when the stored and
        // requested types cannot share a column. In that case error 257 is thrown and the stored
        // type is left unchanged.
        short new_type = (short) ComUtil.teraTypesMatch(parameterProperties.getDataInfoType(index), type_ex);
        if (new_type >= 0) {
            // user didn't try to set the datatype to incompatible
            parameterProperties.setDataInfoType(index,new_type);
        } else {
            ComUtil.ThrowExcp(
                    257,
                    ErrorMessage.Format3(ErrorMessage.messages.getString("TJ229"), String.valueOf(index), String
                            .valueOf(type_ex), String.valueOf(parameterProperties.getDataInfoType(index))));
        }
    }

    /***************************************************************************
     * Component: setDataInfoScale Input: index: index to change the Scale.
     * newScale: new scale requested by the user. Output: none Functional
     * description: Change the scale in the dataInfo structure. Error Codes:
     * None Called by: setDataInfo().
     **************************************************************************/
    private void setDataInfoScale(int index, int newScale) {
        // Change only if the new scale is the greater than the old+one
    	ParameterProperties parameterProperties = prepStmt.getParameterProperties();
        if (parameterProperties.getDataInfoScale(index) < newScale) {
            parameterProperties.setDataInfoScale(index,newScale);
        }

        // The adjusted scale is recomputed on every call, even when the scale did not grow. It
        // depends on the LOB and large-decimal flags taken from the session at logon.
        parameterProperties.setDataInfoAdjustedScale(index,conOptions.isLobSupported(), conOptions.isLargeDecimalAndBigIntSupported());

    }

    /***************************************************************************
     * Component: setDataInfoPrec Input: index: index to change the Precision.
     * newprec: new Precision requested by the user. Output: none Functional
     * description: Change the Precision in the dataInfo structure. Error Codes:
     * None Called by: setDataInfo().
     **************************************************************************/
    private void setDataInfoPrec(int index, int newprec) {
        // Change only if the new precision is the greater than the old one
    	ParameterProperties parameterProperties = prepStmt.getParameterProperties();
        if (parameterProperties.getDataInfoPrec(index) < newprec) {
            parameterProperties.setDataInfoPrec(index,newprec);
        }
    }

    /***************************************************************************
     * Component: setDataInfoSignificantDigits 
     *            Input: index: index to change the significantDigits.
     *            newSignificantDigits: new SignificantDigits requested by the user. 
     * Output: none Functional
     * description: Change the signifcantDigits in the dataInfo structure. Error
     * Codes: None Called by: setDataInfo().
     **************************************************************************/
    private void setDataInfoSignificantDigits(int index, int newSignificantDigits) {
        // Change only if the new SignificantDigits is the greater than the old+one
    	ParameterProperties parameterProperties = prepStmt.getParameterProperties();
        if (parameterProperties.getDataInfoSignificantDigits(index) < newSignificantDigits) {
            parameterProperties.setDataInfoSignificantDigits(index,newSignificantDigits);
        }
    }

    /**
     * Get the Parameter object data.
     * 
     * @param prepStmt
     *            - PreparedStatement object.
     * @param paramSet
     *            - ParameterSet object.
     */
    protected void getData(PreparedStatement prepStmt, ParameterSet paramSet) throws SQLException {
        if (getNumOfParams() > 0) {

            int paramNum = 0;

            // The unbound-parameter check runs here too, so a single execute fails the same way
            // addBatch does.
            if ((paramNum = paramSet.getUnsetParameter()) != 0) {

                throw ErrorFactory.makeDriverJDBCException("TJ184", paramNum);
            }
            ParameterProperties parameterProperties = prepStmt.getParameterProperties();
            // Properties are created once per statement and reused afterwards. The set is linked
            // to them here only on that first creation.
            if (parameterProperties == null) {
                parameterProperties = new ParameterProperties(getNumOfParams(), prepStmt);
                prepStmt.setParameterProperties(parameterProperties);
                paramSet.setParameterProperties(parameterProperties);
            }
            parameterProperties.setNumberOfOutParams(getNumOfOutOnlyParams());

            // Null indicator bits are recalculated before being copied into the set, so the set
            // carries bits matching its own values.
            recalculateNullIndicatorBits(paramSet);

            paramSet.setNullIndicatorBits(getNullIndicatorBits());
            // The same map is handed to every set, so LOBs added later through addLob are also
            // visible to sets built earlier.
            paramSet.setDeferredLobs(deferredLobs);
        }

    }

    /**
     * Sets output parameter values.
     * 
     */
    protected void setOutParams() throws SQLException {
        int count = getNumOfParams();
        int j = 1;
        ParameterSet paramSet = getCurrentParamSet();

        // Parameters of type 2 or 3 are given result columns numbered consecutively in parameter
        // order. For example, types 1,2,3,2 for parameters 1-4 map parameter 2 to column 1,
        // parameter 3 to column 2 and parameter 4 to column 3.
        for (int i = 1; i <= count; i++) {
            if (paramSet.getParamType(i) == 2 || paramSet.getParamType(i) == 3) {

                setOutParam(i, j++);
            }
        }
    }

    /**
     * Verifies if parameter at specified index is registered as output parameter
     * and returns its associated column number. return associated column
     * position in ResultSet for specified output parameter index
     * 
     * @param i
     *            - index to verify.
     */
    protected int verifyOutParam(int i) throws SQLException {
        super.verifyOutParam(i);
        return getOutParam(i);
    }

    /**
     * Returns the session token under which the stream is held until execution. len is recorded on
     * the Blob as given.
     */
    public int addLob(InputStream inputStream, long len) {
        Blob blob = new Blob(inputStream);
        blob.setLength(len);
        return addLob(blob);
    }

    public int addLob(Reader reader, long len) {
        // This requires setConnection to have been called with a TeraLocalConnection, because the
        // Clob logs through that session's log.
        TDSession tdSession = ((TeraLocalConnection) con).getTDSession();
        Clob clob = new Clob(reader, tdSession.getLog());
        clob.setLength(len);
        return addLob(clob);
    }

    private int addLob(Object lob) {
        TDSession tdSession = ((TeraLocalConnection) con).getTDSession();
        // Tokens come from the session, and the map keeps the latest LOB for any token handed out
        // twice.
        Integer token = tdSession.getLobToken();
        deferredLobs.put(token, lob);
        return token.intValue();

    }

    /**
     * Checks each parameter set of the batch against the DataInfo fields and
     * adjusts the timestamp precision or decimal scale of a parameter where
     * it differs from its DataInfo field.
     */
    protected void calculateDataInfo() throws SQLException {

        ParameterProperties parameterProperties = prepStmt.getParameterProperties();
        ArrayList paramSets = parameterProperties.getParameterSets();

        // Every parameter set of the batch is revisited, because rows added before the layout
        // finished widening may carry a smaller precision or scale.
        for (int i = 0; i < paramSets.size(); i++) {
            ParameterSet currentPs = (ParameterSet) paramSets.get(i);
            PreparedParameter currentEl[] = currentPs.getPreparedParameters();

            for (int val = 0; val < currentEl.length; val++) {
                PreparedParameter parameter = currentEl[val];

                switch (parameter.getSqlType()) {
                // parameters carrying a timestamp precision
                case 452:
                case 453:
                    // val is 0-based within the set, while DataInfo indexes are 1-based, hence val
                    // + 1.
                    if (parameter.getPrec() != parameterProperties.getDataInfoPrec(val + 1)) {

                        parameter.resetTimestamp(parameterProperties.getDataInfoPrec(val + 1), conOptions.getURLParams().getJavaEnCoding());
                    }
                    break;

                // parameters carrying a decimal scale
                case 484:
                case 485:
                    // A null decimal has no digits to rescale and is left untouched.
                    if (parameter.getValue() != null && parameter.getScale() != parameterProperties.getDataInfoScale(val + 1)) {
                        parameter.resetDecimal(parameterProperties.getDataInfoScale(val + 1));
                    }
                    break;
                default:
                    break;
                }
            }
        }
    }
}
