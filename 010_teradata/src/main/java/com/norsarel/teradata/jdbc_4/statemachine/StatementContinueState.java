package com.norsarel.teradata.jdbc_4.statemachine;

import com.norsarel.teradata.jdbc_4.parcel.Parcel;
import com.norsarel.teradata.jdbc_4.util.ErrorFactory;
import com.norsarel.teradata.jdbc_4.util.JDBCException;

/**
 * State of a statement whose result set has rows left on the server. The server here sends all
 * rows of a response at once, so a fetch beyond them finds none and reports TJ305.
 */
public class StatementContinueState implements TDParcelState {
    private int desiredRowNumber;

    public void setDesiredRowNumber(int row) {
        desiredRowNumber = row;
    }

    /**
     * Always throws; the desired row number only goes into the message.
     */
    public TDParcelState action() throws JDBCException {
        throw ErrorFactory.makeDriverJDBCException("TJ305", "no rows left to fetch for row " + desiredRowNumber);
    }

    public TDParcelState action(Parcel parcel) {
        return null;
    }
}
