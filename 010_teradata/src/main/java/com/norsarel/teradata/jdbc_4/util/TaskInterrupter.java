package com.norsarel.teradata.jdbc_4.util;

import com.norsarel.teradata.jdbc_4.Statement;

import java.util.TimerTask;

/**
 * Timer task of a query timeout: it marks the statement timed out and interrupts the thread that
 * runs it.
 */
public class TaskInterrupter extends TimerTask {
    private final Thread thread;
    private final Statement statement;

    public TaskInterrupter(Thread thread, Statement statement) {
        this.thread = thread;
        this.statement = statement;
    }

    public void run() {
        // The state is set before the interrupt, so the interrupted thread already sees TIMEOUT
        // when it reacts.
        statement.changeStatementState(Statement.StatementState.TIMEOUT);
        thread.interrupt();
    }
}
