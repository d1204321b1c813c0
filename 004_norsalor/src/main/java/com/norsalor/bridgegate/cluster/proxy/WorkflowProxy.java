package com.norsalor.bridgegate.cluster.proxy;

import com.hazelcast.core.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cluster.events.RealTimeProcessEvent;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.ejb.workflow.IBridgeGateWorkFlow;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.ServiceThread;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.PortableWorkflow;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * The workflow service (IBridgeGateWorkFlow) of a cluster member: each call runs on that member (directly
 * when it is this server). Workflows are named account/group/name; the files a workflow can be run for are
 * those waiting in the directory of its first GET_DATA (FILE_LOCATION, or CONNECTIONSTRING, and FILENAMEMASK).
 */
public class WorkflowProxy extends ClusterProxy implements IBridgeGateWorkFlow {

    /** Code sent to the member; it must be serializable. */
    interface Call<V> extends Callable<V>, Serializable {}

    public WorkflowProxy(Member target) {
        super(target);
    }

    public WorkflowProxy(String alias) {
        super(alias);
    }

    /**
     * Blocks until the call has run on the target member and returns its result or rethrows its
     * exception.
     */
    private <V> V on(Call<V> c) {
        return executeOnCluster(c);
    }

    /**
     * Throws rather than returning null, so every caller can use the workflow without a check.
     */
    private static Workflow workflow(String account, String wfGroup, String wfName) throws BridgeGateException {
        Workflow wf = BridgeGateController.getInstance().getWorkflowByName(account, wfGroup, wfName);
        if (wf == null) throw new BridgeGateException("Workflow " + account + "/" + wfGroup + "/" + wfName + " not found");
        return wf;
    }

    /**
     * Backslashes count as slashes and one leading slash is dropped: "\acct\grp\wf" and
     * "/acct/grp/wf" both give acct, grp, wf. Parts after the third are ignored.
     */
    private static Workflow workflow(String key) throws BridgeGateException {
        String[] p = key.replace('\\', '/').replaceFirst("^/", "").split("/");
        if (p.length < 3) throw new BridgeGateException("Not a workflow name (account/group/name): " + key);
        return workflow(p[0], p[1], p[2]);
    }

    /** Runs the workflow in the session (a new one when none), for the file when one is given. */
    private static Workflow run(Workflow wf, WFSession session, FileProperties file) {
        // A session that already holds a workflow keeps it; only a new or empty session is
        // initialised with this one.
        WFSession wfs = session != null ? session : new WFSession();
        if (wfs.getWorkflow() == null) wfs.init(wf);
        if (file != null) wfs.setFileNameOverride(file);
        // The workflow must carry its session before execute runs.
        wf.setWfSession(wfs);
        wf.execute(wfs);
        return wf;
    }

    private static FileProperties file(String path) {
        File f = new File(path);
        // For a path that does not exist, java.io.File gives 0 for both the date and the length,
        // so the file still gets an entry.
        return new FileProperties(f.getName(), f.getParent(), new Date(f.lastModified()), f.length());
    }

    /** The files waiting for the workflow's first GET_DATA, oldest first. */
    private static ArrayList<FileProperties> waiting(Workflow wf) {
        GetData gd = wf.getFirstGetData();
        Map<?, ?> attrs = gd == null ? null : gd.getAdapterAttribMap();
        // FILE_LOCATION wins over CONNECTIONSTRING. With no GET_DATA, no attributes or neither
        // key, the list is empty.
        Object dir = attrs == null ? null : attrs.get("FILE_LOCATION") != null ? attrs.get("FILE_LOCATION") : attrs.get("CONNECTIONSTRING");
        Object mask = attrs == null ? null : attrs.get("FILENAMEMASK");
        ArrayList<FileProperties> out = new ArrayList<>();
        if (dir == null) return out;
        // With no FILENAMEMASK every file in the directory is listed.
        File[] files = FileUtil.getFileListingFiltered(dir.toString(), mask == null ? "*" : mask.toString());
        // Oldest first: processWfItem's "ONE" takes the head of this list.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File f : files) out.add(file(f.getPath()));
        return out;
    }

    /**
     * Runs a copy of the workflow for each file (a null file: one run for what its first GET_DATA finds), as the web pages
     * ask, and logs the runs in the service history under the workflow's web executed service, which the portal
     * execution history lists.
     */
    private static Map<String, Object> runFiles(Workflow master, List<FileProperties> files) {
        List<String> transIds = new ArrayList<>();
        String status = null;
        for (FileProperties fp : files) {
            // Each file gets its own clone, so runs share no state and the master itself never
            // runs.
            Workflow wf = run((Workflow) master.clone(), null, fp);
            transIds.addAll(wf.getTransactionIds());
            // Only the status of the last run is logged. It stays null when the list is empty.
            status = wf.getStatus();
        }
        Service web = new Service();
        web.setAccountName(master.getWfGroup().getAccountName());
        web.setWFGroup(master.getWfGroup().getName());
        web.setContainingWorkflow(master.getName());
        web.setName(LocalizedText.encodeKey("WEB_EXECUTED_MENU"));
        try {
            // If the history cannot be written, only a warning is logged; the runs already done
            // stand.
            BridgegatePersister.getInstance().logServiceStatus(web, status, String.join(",", transIds));
        } catch (Exception e) {
            Log.warn(WorkflowProxy.class, "No service history for " + master.getWfKey() + ": " + e.getMessage());
        }
        Map<String, Object> m = new HashMap<>();
        // A list holding null stands for one run without a file, so it counts as 0 files
        // processed.
        m.put("FILES_PROCESSED", files.contains(null) ? 0 : files.size());
        m.put("TRANS_ID", transIds);
        return m;
    }

    @Override
    public void processCallWorkflow(CallWorkflow callWorkflow, WFSession wfSession) {
        on(() -> callWorkflow.execute(wfSession));
    }

    @Override
    public Workflow processWorkflow(String workflowName, String userId, String transactionId, WFSession wfSession, Serializable data) {
        // Only a String is taken as a file path; any other data runs the workflow without a file.
        return on(() -> run((Workflow) workflow(workflowName).clone(), wfSession, data instanceof String ? file((String) data) : null));
    }

    @Override
    public Future<Workflow> processWorkflowAsync(String workflowName, String userId, String transactionId, WFSession wfSession, Object data) {
        // The cast makes the lambda a Call and so serializable; a plain Callable could not be sent
        // to the member.
        return executeOnClusterAsync((Call<Workflow>) () -> run((Workflow) workflow(workflowName).clone(), wfSession, data instanceof String ? file((String) data) : null));
    }

    /** Runs the item's workflow again with the file (its archived data), in a new session. */
    @Override
    public WFSession reprocessFile(WorkflowItem wfItem, String fileName, String mode) {
        return on(() -> {
            Workflow master = wfItem.getWorkflow();
            // The workflow is looked up again by name and cloned, so the run starts from the
            // configured workflow and not from the item's copy.
            Workflow wf = (Workflow) workflow(master.getAccountName(), master.getWorkflowGroupName(), master.getName()).clone();
            WFSession wfs = new WFSession();
            run(wf, wfs, file(fileName));
            return wfs;
        });
    }

    @Override
    public boolean localFileExist(String fileName) {
        return on(() -> new File(fileName).exists());
    }

    @Override
    public ArrayList getFileListingForWorkflow(String account, String wfGroup, String wfName, WFSession wfSession) {
        return on(() -> waiting(workflow(account, wfGroup, wfName)));
    }

    @Override
    public boolean processRealTimeFiles(String type, String user, String account, String destination, String fullFileName, CloudFileHistory history) {
        // The event's file name is the last part of the full path.
        return processRealTimeFiles(new RealTimeProcessEvent(type, user, account, new File(fullFileName).getName(), fullFileName, history));
    }

    @Override
    public boolean processRealTimeFiles(String type, String user, String account, String destination, String fullFileName) {
        return processRealTimeFiles(type, user, account, destination, fullFileName, null);
    }

    /** Hands the uploaded file to every enabled service of the type in the account; true when one took it. */
    @Override
    public boolean processRealTimeFiles(RealTimeProcessEvent event) {
        return on(() -> {
            boolean taken = false;
            // Every enabled service of the type in the account gets the file, not just the first.
            // Accounts match ignoring case.
            for (Service svc : BridgeGateController.getInstance().getServicesByTypes(Collections.singletonList(event.getType())))
                if (svc.isEnabled() && svc.getAccountName().equalsIgnoreCase(event.getAccount())) {
                    RealTimeManager.getInstance().processEvent(event.getType(), event.getFullFileName(), svc);
                    taken = true;
                }
            return taken;
        });
    }

    /** Deletes the files (names separated by "~", as the Execute page sends them) waiting for the workflow; returns what was deleted. */
    @Override
    public String deleteProcExecFile(String account, String wfGroup, String wfName, String fileNames, WFSession session) {
        return on(() -> {
            // Names must match exactly, case included.
            List<String> names = Arrays.asList(fileNames.split("~"));
            StringBuilder deleted = new StringBuilder();
            // Only files that are listed as waiting can be deleted, so a name outside the
            // directory or mask is never touched.
            for (FileProperties fp : waiting(workflow(account, wfGroup, wfName)))
                if (names.contains(fp.getFileName()) && new File(fp.getFilePath(), fp.getFileName()).delete())
                    deleted.append(deleted.length() > 0 ? "," : "").append(fp.getFileName());
            return deleted.toString();
        });
    }

    /** The text of a file waiting for the workflow. */
    @Override
    public String getProcExecFile(String account, String wfGroup, String wfName, String fileName, String filePath, WFSession session) {
        return on(() -> {
            // The file is read from the directory the listing found, as UTF-8. The result is null
            // when no waiting file has the name.
            for (FileProperties fp : waiting(workflow(account, wfGroup, wfName)))
                if (fp.getFileName().equals(fileName)) return new String(Files.readAllBytes(new File(fp.getFilePath(), fileName).toPath()), StandardCharsets.UTF_8);
            return null;
        });
    }

    @Override
    public PortableWorkflow processDistributedService(ServiceThread serviceThread, FileProperties fp) {
        return processDistributedService(serviceThread, fp, null);
    }

    /** Runs the service's workflow for the file on the member; the result travels back without the workflow. */
    @Override
    public PortableWorkflow processDistributedService(ServiceThread serviceThread, FileProperties fp, String drc) {
        return on(() -> {
            WFSession wfs = new WFSession();
            // Without a file, the workflow's own GET_DATA decides what it reads.
            if (fp != null) wfs.setFileNameOverride(fp);
            serviceThread.executeDistributedWorkflow(wfs);
            Workflow wf = wfs.getWorkflow();
            // When the session ends with no workflow, the result has no transaction ids and all
            // workflow flags are false.
            return new PortableWorkflow(wf == null ? new ArrayList<>() : wf.getTransactionIds(), wf != null && wf.hasInboundExceptions(),
                    wf != null && wf.hasProcessingErrors(), wfs.getValidationErrorCount() > 0, wf != null && !wf.getTranslationErrorMessages().isEmpty(),
                    wfs.isStopAllWorkflowProcessingAction(), wfs.isActvTxnStopAllWorkflowProcessing());
        });
    }

    /** Runs the workflow for the first waiting file ("ONE") or for all of them. */
    @Override
    public Map<String, Object> processWfItem(String account, String wfGroup, String wfName, String oneOrAll, Map<String, Object> model) {
        return on(() -> {
            Workflow wf = workflow(account, wfGroup, wfName);
            ArrayList<FileProperties> files = waiting(wf);
            // With nothing waiting, the workflow still runs once on its own and reports 0 files
            // processed.
            if (files.isEmpty()) return runFiles(wf, Collections.singletonList(null));
            return runFiles(wf, "ONE".equalsIgnoreCase(oneOrAll) ? files.subList(0, 1) : files);
        });
    }

    /** Runs the workflow for each of the selected waiting files (by name). */
    @Override
    public Map<String, Object> processSelectFiles(ArrayList selectedFiles, String account, String wfGroup, String wfName, Map<String, Object> model) {
        return on(() -> {
            Workflow wf = workflow(account, wfGroup, wfName);
            List<FileProperties> chosen = new ArrayList<>();
            // Selected names that are not waiting are ignored. An empty selection runs nothing but
            // still writes a history entry, with a null status.
            for (FileProperties fp : waiting(wf)) if (selectedFiles.contains(fp.getFileName())) chosen.add(fp);
            return runFiles(wf, chosen);
        });
    }
}
