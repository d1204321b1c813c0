package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.db.WorkFlowPersister;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.InCompleteWorkflowThread;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * At start-up, runs again the transactions that a stop of the server left PROCESSING or queued for
 * reprocessing, each from its saved state, on a worker group; counts them as they finish. Real-time
 * workflows among them are tracked until their rerun ends.
 */
public class IncompleteWFManager implements Callable<Integer> {

    private static final IncompleteWFManager instance = new IncompleteWFManager();
    /**
     * Counts the completions reported through incrementProcessed. This is separate from the number
     * rerun() started.
     */
    private final AtomicInteger processed = new AtomicInteger();
    private final Set<String> realtimeWorkflows = ConcurrentHashMap.newKeySet();

    public static IncompleteWFManager getInstance() {
        return instance;
    }

    /**
     * Ids of the transactions left PROCESSING or QUEUED_FOR_REPROCESS; before the 9.0 restructure
     * (legacy) bg_transaction holds the status by name (STATUS), after it by cross reference (STATUS_XREF).
     */
    List<String> incompleteTransactions(boolean legacy) throws Exception {
        List<String> ids = new ArrayList<>();
        try (Connection c = DBPool.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT TRANS_ID FROM bg_transaction WHERE " + (legacy ? "STATUS" : "STATUS_XREF") + " IN (?, ?)")) {
            if (legacy) {
                ps.setString(1, IWorkflowStatus.STATUS_PROCESSING);
                ps.setString(2, IWorkflowStatus.STATUS_QUEUED_FOR_REPROCESS);
            } else {
                // After the restructure the status is stored as an integer cross reference, so the
                // names are mapped through getXRefStatus.
                ps.setInt(1, BridgeGateController.getXRefStatus(IWorkflowStatus.STATUS_PROCESSING));
                ps.setInt(2, BridgeGateController.getXRefStatus(IWorkflowStatus.STATUS_QUEUED_FOR_REPROCESS));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) ids.add(rs.getString(1));
            }
        }
        return ids;
    }

    /** Reruns the incomplete transactions and waits until all have finished; returns how many ran. */
    @Override
    public Integer call() throws Exception {
        return rerun(incompleteTransactions(false));
    }

    private int rerun(List<String> ids) throws Exception {
        // With nothing to rerun, no worker group is created.
        if (ids.isEmpty()) return 0;
        Log.info(getClass(), "Re-processing " + ids.size() + " incomplete transactions");
        // At most 10 workers, and fewer for small batches: 3 transactions give 3 workers.
        WorkerGroup group = new WorkerGroup(Math.min(10, ids.size()), "IncompleteWorkflows");
        int started = 0;
        for (String id : ids) {
            Workflow wf = WorkFlowPersister.getInstance().getWorkFlow(id, -1, true);
            // A transaction whose workflow cannot be loaded is skipped and not counted in the
            // result.
            if (wf == null) continue;
            // Stays marked as pending until removeRealtimeWorkflow is called for its key.
            if (wf.isService()) realtimeWorkflows.add(wf.getWfKey());
            group.addWork(new InCompleteWorkflowThread(wf));
            started++;
        }
        group.finishedAddingWork();
        // Blocks the caller until every rerun has ended, so start-up or the migration goes on only
        // afterwards.
        group.waitUntilFinished();
        return started;
    }

    /** Before the 9.0 restructure, the transactions still in flight are finished first. */
    public void do90MigrationPreProcess() throws Exception {
        // The legacy query is used because bg_transaction still holds status names before the
        // restructure.
        rerun(incompleteTransactions(true));
    }

    public void removeRealtimeWorkflow(String wfKey) {
        realtimeWorkflows.remove(wfKey);
    }

    public boolean isRealtimeWorkflowPending(String wfKey) {
        return realtimeWorkflows.contains(wfKey);
    }

    public void incrementProcessed() {
        processed.incrementAndGet();
    }

    public int getProcessed() {
        return processed.get();
    }
}
