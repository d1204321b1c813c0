/*
 * Pulls one message from an MQ Series queue, or takes one handed in, and starts every workflow
 * registered on the listener with that message as inbound data. doExecute reads the payload into a
 * byte buffer and archives it to a temp file when the first registered workflow asks for
 * archiving. It then builds a fresh session and MQ adapter for each workflow and hands them to
 * RealTimeManager. The listener's isReading flag is raised during a run and cleared in the finally
 * block, and serviceShutdown makes a run return early before or after the read.
 */
package com.norsalor.bridgegate.services.mqseries;

import com.ibm.mq.MQMessage;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.BridgeGateMQSeriesAdapter;
import com.norsalor.bridgegate.adapter.mq.MQEngine;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.jms.Message;
import javax.jms.Session;

public class MQSeriesWorker implements IWorker {

    private boolean transacted = false;

    private Message message = null;
    private Service service;
    private String queueName;
    private Session queueSession;
    private MQSeriesListener mqListener = null;
    private MQEngine mqEng = null;


    /**
     * Stores the engine that supplies messages and the listener whose workflow list doExecute
     * walks; doExecute needs both.
     */
    public MQSeriesWorker(MQEngine _mqEng, MQSeriesListener _mqListener) {
        this.mqListener = _mqListener;
        this.mqEng = _mqEng;
    }

    /**
     * Passes null so doExecute fetches the next message through the engine instead of using a
     * supplied MQMessage.
     */
    public void execute() {
        doExecute(null);
    }

    /**
     * Checked on entry, in the read failure handler and right after the read; when set, a read
     * failure is logged at debug only and the run returns without dispatching anything.
     */
    volatile boolean serviceShutdown = false;

    /**
     * A non-null msg supplies the payload through getDataLength and readFully; a null msg makes
     * the engine's getMessage supply it. Any Throwable from reading or dispatching is logged
     * rather than thrown, and it ends processing for the services not yet reached.
     */
    public void doExecute(MQMessage msg) {

        if (this.serviceShutdown) {
            return;
        } // exit immediately if disabled

        File tempFile = null;
        ByteArrayOutputStream baos = null;

        boolean archivedData = false;

        try {
            int bytesRead = 0;

            Log.debug(this.getClass(), "Getting message from MQ Series...");
            // The inner try separates read failures: they reach the outer handler only when no
            // shutdown was requested.
            try {
                // mark the listener as busy reading
                this.mqListener.isReading = true;
                if (msg != null) {
                    int buf_size = msg.getDataLength();
                    byte[] buf = new byte[buf_size];
                    msg.readFully(buf);

                    baos = new ByteArrayOutputStream(buf.length);
                    baos.write(buf);
                }
                else {
                    baos = this.mqEng.getMessage();
                }


                bytesRead = baos.size();

                // archived temp file if we need it
                Service svc = this.mqListener.getWorkflowsToExecute().size() > 0
                        ? this.mqListener.getWorkflowsToExecute().get(0) : null;
                Workflow wf = svc == null ? null : BridgeGateController.getInstance().getWorkflowByName(svc.getAccountName(), svc.getWFGroup(), svc.getWFName(), false);
                String localFile = "";
                if (wf != null && wf.archiveTransactionData()) {
                    archivedData = true;
                    localFile = FileUtil.getTempFileName("BRIDGEGATE_SERVER_MQ_SERIES", "IN_", ".dat");
                    tempFile = new File(localFile);

                    // The temp file gets a full copy of the payload before any workflow starts, so
                    // the path later passed to RealTimeManager already holds all the data.
                    try (OutputStream fo = new FileOutputStream(tempFile)) {
                        fo.write(baos.toByteArray());
                        fo.flush();
                    }

                }
            } catch (Exception e) {
                if (!this.serviceShutdown) {
                    throw e;
                } else {
                    Log.debug(this.getClass(), "Interrupted on queue read call.");
                }
            }
            if (this.serviceShutdown) {
                Log.debug(this.getClass(), "Abandoning queue after service disabled.");
                return;
            }  //exit immediately if service shutdown requested

            Log.debug(this.getClass(), "# of bytes read: " + bytesRead);

            // A zero-byte read ends the run here; the finally block still clears isReading.
            if (bytesRead > 0) {
                Log.debug(this.getClass(), "<" + this.mqEng.getHost() + "/" + this.mqEng.getQueueName() + ">"
                        + " Length of data received: " + bytesRead);
                Log.debug(this.getClass(), "Number of sch to notify: " + this.mqListener.getWorkflowsToExecute().size());
            } else {
                // nothing was read
                return;
            }

            // for each workflow run
            for (int i = 0; i < this.mqListener.getWorkflowsToExecute().size(); i++) {
                // Each service gets its own WFSession and adapter, but all of them read from the
                // same payload buffer and, when archived, the same temp file.
                Service sch = this.mqListener.getWorkflowsToExecute().get(i);

                if (sch != null) {

                    WFSession wfs = new WFSession();
                    Workflow wf = BridgeGateController.getInstance().getWorkflowByName(sch.getAccountName(), sch.getWFGroup(), sch.getWFName());
                    wfs.init(wf);
                    // A workflow that cannot be found is logged in the else branch and skipped, so
                    // the remaining services still run.
                    if (wf != null) {
                        wf.setWfSession(wfs);
                        GetData gd = wf.getFirstGetData();
                        // The first GetData step must use a BridgeGateMQSeriesAdapter; any other
                        // adapter type throws ClassCastException, which the outer handler logs and
                        // which stops the loop.
                        BridgeGateMQSeriesAdapter bgAdap = (BridgeGateMQSeriesAdapter) gd.getAdapter(wfs);

                        // set the adapter to use this message and process any MQProperties
                        Map<String, Object> headers = MQEngine.getAdvancedProperties(msg);
                        // Header values start from the message's advanced properties; putAll then
                        // lays the engine's processed properties over them, so on a shared key the
                        // processed value wins.
                        bgAdap.setHeaderValues(headers);
                        bgAdap.getHeaderValues().putAll(this.mqEng.processMessageProperties(bgAdap, msg));
                        bgAdap.setTransactional(this.mqEng.isTransactional());

                        // note: This engine is only databound if it was transactional.
                        if (bgAdap.isTransactional()) {
                            bgAdap.setEngine(this.mqEng);
                        } else {
                            bgAdap.setEngine(new MQEngine());
                        }

                        // TRUE when the data travels only in memory through the DataStream, FALSE
                        // when a temp file path is also handed over.
                        bgAdap.getAdapterAttributeMap().put("INBOUND_DIRECT_MODE", archivedData ? "FALSE" : "TRUE");
                        wfs.getSyncAdapterMap().put(gd.getId(), bgAdap);

                        // send the data to the execution engine
                        Log.debug(this.getClass(), "Triggering non blocking asynchronous processing for ["
                                + sch.getName() + "] execution: " + this.mqEng.getQueueName());

                        bgAdap.setInboundDataStream(new DataStream(baos));

                        // Both branches pick the dispatch mode the same way: processEvent when the
                        // adapter is transactional without auto-commit or the service allows one
                        // concurrent thread, otherwise processMultiEvent on the service's worker
                        // group. For example, transactional with auto-commit and a limit of 4 goes
                        // to processMultiEvent. The branches differ only in passing null or the
                        // temp file path.
                        if (!archivedData) {
                            if ((bgAdap.isTransactional() && !bgAdap.isAutoCommit())
                                    || sch.getMaxConcurrentWorkflowThreads() == 1) {
                                RealTimeManager.getInstance().processEvent("BridgeGateMQSeries", null, sch, wfs);
                            } else {
                                RealTimeManager.getInstance().processMultiEvent("BridgeGateMQSeries", null, sch, wfs, sch.getWorkerGroup());
                            }
                        } else {
                            if ((bgAdap.isTransactional() && !bgAdap.isAutoCommit())
                                    || sch.getMaxConcurrentWorkflowThreads() == 1) {
                                RealTimeManager.getInstance().processEvent("BridgeGateMQSeries", tempFile.getAbsolutePath(), sch, wfs);
                            } else {
                                RealTimeManager.getInstance().processMultiEvent("BridgeGateMQSeries", tempFile.getAbsolutePath(), sch, wfs, sch.getWorkerGroup());
                            }
                        }

                    } else {
                        Log.error(this.getClass(), " doExecute()", new BridgeGateException("sch: "
                                + sch.getName() + " cannot run, unable to locate workflow of name: " + sch.getWFName()
                                + ".  It's possible the workflow has been renamed or deleted manually from the filesystem"));
                    }

                }
            }

        } catch (Throwable t) {
            // Logged twice: at debug with the stack trace, and as an error carrying only the
            // message text.
            Log.debug(this.getClass(), "MSMQWorker read caught exception.", t);
            Log.error(this.getClass(), " doExecute()", new BridgeGateException(t.getMessage()));
        } finally {
            // Runs on every path past the initial shutdown check, including the early returns, so
            // the listener is not left marked as reading.
            this.mqListener.isReading = false;
        }
    }


    /**
     * Sets only the queue name and service; mqEng and mqListener stay null with this constructor.
     */
    public MQSeriesWorker(String queueName, Service service) {
        this.queueName = queueName;
        this.service = service;
    }

    /**
     * @param queueSession The queueSession to set.
     */
    public void setQueueSession(Session queueSession) {
        this.queueSession = queueSession;
    }

    /**
     * @return Returns the queueSession.
     */
    public Session getQueueSession() {
        return queueSession;
    }

    public void setTransacted(boolean transacted) {
        this.transacted = transacted;
    }

    public boolean isTransacted() {
        return transacted;
    }
}
