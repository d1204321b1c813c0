package com.norsarel.teradata.jdbc_4.ifsupport;

import com.norsarel.teradata.TeraResultSetMetaData;
import com.norsarel.teradata.jdbc_4.logging.Log;

import java.util.ArrayList;

/**
 * The results of a statement's request in order, with the one the application is at.
 */
public class Results {
    private final Log log;
    private final ArrayList results = new ArrayList();
    private int current;

    public Results(Log log) {
        this.log = log;
    }

    /**
     * Empties the list and rewinds current, ready for another request's results.
     */
    public void reinit() {
        results.clear();
        current = 0;
    }

    /**
     * metaData is not stored; only result is kept.
     */
    public void addResult(TeraResultSetMetaData metaData, Result result) {
        results.add(result);
    }

    public int getResultsSize() {
        return results.size();
    }

    /** The current result, or null when none is left. */
    public Result getResult() {
        return moreResults() ? (Result) results.get(current) : null;
    }

    /**
     * i counts from 0 and is independent of the current position.
     */
    public Result getResult(int i) {
        return (Result) results.get(i);
    }

    /** The type of the current result, 0 when none is left. */
    public int getResultType() {
        return moreResults() ? getResult().getType() : 0;
    }

    public int getResultType(int i) {
        return getResult(i).getType();
    }

    public boolean moreResults() {
        return current < results.size();
    }

    /** Moves to the next result; false when there is none. */
    public boolean getMoreResults() {
        // current never passes the size, so calls after the end keep returning false.
        if (current < results.size()) current++;
        return moreResults();
    }

    /** The update count of each result, EXECUTE_FAILED-free: result sets count as SUCCESS_NO_INFO. */
    public int[] getUpdateArray() {
        int[] counts = new int[results.size()];
        for (int i = 0; i < counts.length; i++)
            counts[i] = getResultType(i) == Result.UPDATE_COUNT ? getResult(i).getUpDateCount() : java.sql.Statement.SUCCESS_NO_INFO;
        return counts;
    }

    /**
     * True for an empty list or one holding only update counts.
     */
    public boolean areAllResultSetsClosed() {
        for (int i = 0; i < results.size(); i++)
            if (getResultType(i) == Result.RESULT_SET && !getResult(i).getResultSet().isClosed())
                return false;
        return true;
    }
}
