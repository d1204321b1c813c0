package com.norsarel.teradata.jdbc_4.statemachine;

/**
 * Classifies the activity types that the server reports for a statement (SuccessParcel).
 */
public class ActivityAnalyzer {
    public static final int SELECT = 1, INSERT = 2, UPDATE = 3, DELETE = 4, DDL = 5, OTHER = 6;

    /** True for the statements that change rows or the schema, whose count executeUpdate returns. */
    public static boolean update(int activityType) {
        // SELECT, OTHER and any unknown type give false.
        return activityType == INSERT || activityType == UPDATE || activityType == DELETE || activityType == DDL;
    }
}
