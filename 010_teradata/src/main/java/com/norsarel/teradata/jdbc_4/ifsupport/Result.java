package com.norsarel.teradata.jdbc_4.ifsupport;

import com.norsarel.teradata.jdbc_4.ResultSet;

/**
 * The outcome of one statement of a request: a result set (type 2) or an update count (type 1).
 */
public class Result {
    public static final int UPDATE_COUNT = 1, RESULT_SET = 2;
    private final ResultSet resultSet;
    private final int updateCount;

    public Result(ResultSet resultSet) {
        this.resultSet = resultSet;
        // -1 marks no update count, as JDBC does for a result set.
        this.updateCount = -1;
    }

    public Result(int updateCount) {
        this.resultSet = null;
        this.updateCount = updateCount;
    }

    public int getType() {
        // A null result set counts as an update count, so Result(null) is type 1.
        return resultSet != null ? RESULT_SET : UPDATE_COUNT;
    }

    public ResultSet getResultSet() {
        return resultSet;
    }

    public int getUpDateCount() {
        return updateCount;
    }
}
