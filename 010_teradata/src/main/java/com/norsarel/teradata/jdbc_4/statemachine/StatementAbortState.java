package com.norsarel.teradata.jdbc_4.statemachine;

import com.norsarel.teradata.jdbc_4.parcel.Parcel;

/**
 * Sends an ABORT of the statement's running request; the response already on its way is then
 * read, and ended, by the thread that sent the request.
 */
public class StatementAbortState extends StatementCancelState {
    public StatementAbortState(StatementController controller) {
        // Same steps as a cancel; only the parcel flavor differs.
        super(controller, Parcel.PCLABORT);
    }
}
