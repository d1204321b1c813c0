package com.norsarel.teradata.jdbc_4.statemachine;

import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

/**
 * One state of a message exchange with the server. A controller runs action() until it returns
 * null; action(Parcel) handles a parcel received while in this state.
 */
public interface TDParcelState {
    /**
     * Returning null ends the run; any other state becomes the next one.
     */
    TDParcelState action() throws JDBCException;
    TDParcelState action(Parcel parcel) throws JDBCException;
}
