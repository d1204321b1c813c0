package com.norsalor.bridgegate.db;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The rows of a query result (see DataDepotPersister.dataGrid), whether any value failed to read,
 * and the date format its date columns are shown with.
 */
public class DBTable implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * getDbRows returns this list itself; rows are added through it.
     */
    private final ArrayList<DBRow> dbRows = new ArrayList<DBRow>();
    /**
     * False until a reader sets it.
     */
    private boolean dataErrors;
    private String stnDateFmt;

    public ArrayList<DBRow> getDbRows() {
        return dbRows;
    }

    public boolean isDataErrors() {
        return dataErrors;
    }

    public void setDataErrors(boolean dataErrors) {
        this.dataErrors = dataErrors;
    }

    public String getStnDateFmt() {
        return stnDateFmt;
    }

    public void setStnDateFmt(String stnDateFmt) {
        this.stnDateFmt = stnDateFmt;
    }
}
