package com.norsalor.bridgegate.services;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.threadqueue.WorkerGroup;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.Map;

/**
 * One run of a service. Started as a thread with a prepared session, it runs the service's workflow once
 * (a web service request). Driven by a ServiceWorker, it hands out the files waiting in the directory of the
 * workflow's first GET_DATA (FILE_LOCATION, or CONNECTIONSTRING, and FILENAMEMASK), oldest first, and runs the workflow for each.
 */
public class ServiceThread extends Thread {

    private final Service service;
    private final WFSession session;
    private final Deque<FileProperties> pending = new ArrayDeque<>();
    /**
     * Read and written only inside the synchronized methods.
     */
    private boolean scanned;

    public ServiceThread(Service service, WFSession session) {
        super("Service-" + service.getKeyString());
        this.service = service;
        this.session = session;
    }

    public Service getService() { return service; }
    public String getServiceKey() { return service.getKeyString(); }
    public boolean isDisabled() { return !service.isEnabled(); }
    public WorkerGroup getWorkerGroup() { return service.getWorkerGroup(); }
    public void closeWorkerGroup() { service.closeWorkerGroup(); }

    private Workflow workflow() {
        return BridgeGateController.getInstance().getWorkflowByName(service.getAccountName(), service.getWFGroup(), service.getWFName());
    }

    /** True when the workflow starts by reading files (its first GET_DATA is a FILE adapter). */
    public boolean isFirstGetDataFileAdapter() {
        Workflow wf = workflow();
        return wf != null && "FILE".equalsIgnoreCase(wf.getFirstAdapterType());
    }

    private void scan() {
        // Set first, so a workflow with no directory gives an empty list instead of a new scan on
        // every call. The directory is read only once per instance.
        scanned = true;
        Workflow wf = workflow();
        GetData gd = wf == null ? null : wf.getFirstGetData();
        Map<?, ?> attrs = gd == null ? null : gd.getAdapterAttribMap();
        // FILE_LOCATION wins when both attributes are set.
        Object dir = attrs == null ? null : attrs.get("FILE_LOCATION") != null ? attrs.get("FILE_LOCATION") : attrs.get("CONNECTIONSTRING");
        if (dir == null) return;
        Object mask = attrs.get("FILENAMEMASK");
        // With no FILENAMEMASK, every file in the directory matches.
        File[] files = FileUtil.getFileListingFiltered(dir.toString(), mask == null ? "*" : mask.toString());
        // Ordered by modification time, so the oldest file is handed out first.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) pending.add(new FileProperties(f.getName(), f.getParent(), new Date(f.lastModified()), f.length()));
    }

    /** The next waiting file (the directory is read on the first call); null when none is left. */
    public synchronized FileProperties getNextFileListing() {
        if (!scanned) scan();
        return pending.poll();
    }

    public synchronized int getPendingFileCount() {
        if (!scanned) scan();
        return pending.size();
    }

    /** True while the file is still there (another server may have taken it). */
    public boolean fileExists(FileProperties fp) {
        // Checked just before use, since the listing may be stale by then.
        return new File(fp.getFilePath(), fp.getFileName()).isFile();
    }

    /** Runs the service's workflow with the session. */
    public void executeDistributedWorkflow(WFSession wfSession) {
        Workflow wf = workflow();
        if (wf == null) {
            Log.error(getClass(), "Service " + getServiceKey() + ": the workflow no longer exists");
            return;
        }
        // A fresh session is bound to this workflow. A prepared one keeps the workflow it was
        // given.
        if (wfSession.getWorkflow() == null) wfSession.init(wf);
        wf.setWfSession(wfSession);
        wf.execute(wfSession);
    }

    @Override
    public void run() {
        try {
            // Without a prepared session, the workflow runs once with a new empty one.
            executeDistributedWorkflow(session != null ? session : new WFSession());
        } catch (Throwable t) {
            Log.error(getClass(), "Service " + getServiceKey() + " failed: " + t.getMessage(), t);
        }
    }
}
