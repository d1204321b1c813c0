/*
 * Turns byte counts from either an Apache Commons Net stream copy or a Maverick SFTP transfer into
 * progress text on a workflow item's status container, under the keys PERCENT and FTPSTATUS. The
 * expected total size comes from the constructor and may be replaced by started. When the item's
 * session is a test workflow, each message is also published as a session event on the workflow
 * status topic.
 */
package com.norsalor.bridgegate.connection;

import com.maverick.sftp.FileTransferProgress;
import com.norsalor.bridgegate.events.WFSessionEvent;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.workflow.IWorkflowItem;

import java.text.DecimalFormat;
import java.util.Date;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public class BGCopyStreamListener implements CopyStreamListener, FileTransferProgress {

    private IWorkflowItem workFlowItem;
    /**
     * Held as a float so the byte division below yields a fraction instead of an integer quotient.
     */
    private float totalBytes;

    public BGCopyStreamListener(IWorkflowItem wfi, long fSize) {
        workFlowItem = wfi;
        totalBytes = fSize;
    }

    /**
     * Invoked by a CopyStreamEvent each time a block of bytes has been copied.
     */
    public void bytesTransferred(CopyStreamEvent event) {
        bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
    }

    /**
     * Reports the transfer progress to the workflow item's status container.
     */
    public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
        DecimalFormat dfMB = new DecimalFormat("#,##0.0");
        // Example: 5,000,000 of 10,000,000 bytes gives f = 0.5, which #.#% formats as 50%, so the
        // message reads Transferred 5.0MB of 10.0MB. 50% Complete.
        float f = totalBytesTransferred / totalBytes;
        DecimalFormat df = new DecimalFormat("#.#%");
        float totalMegSize = totalBytes / 1E06F;
        float megsTrans = totalBytesTransferred / 1E06F;
        String perc = df.format(f);
        String percStr = "of " + dfMB.format(totalMegSize) + "MB. " + df.format(f) + " Complete.";
        // With a zero total the division gives infinity or NaN, so the percentage text is blanked
        // and only the megabytes moved are shown.
        if (f < 0 || totalBytes == 0) {
            perc = "";
            percStr = "";
        }
        workFlowItem.getStatusContainer().setRuntimeStatusMessage("PERCENT", perc);
        String msg = "Transferred " + dfMB.format(megsTrans) + "MB " + percStr;
        workFlowItem.getStatusContainer().setRuntimeStatusMessage("FTPSTATUS", msg);
        if (workFlowItem.getWfSession().isTestWorkflow()) {
            BridgeGateLocalEventPublisher.getInstance().publishEvent(new WFSessionEvent(-1, msg, new Date()), "topic/bridgegate/core/workflowstatus");
        }
    }

    /**
     * This method is invoked when a stream has been copied.
     */
    @Override
    public void completed() {
    }

    @Override
    public boolean isCancelled() {
        // Always false, so the SFTP transfer is never cancelled from this listener.
        return false;
    }

    public void progressed(long bytesSoFar) {
        DecimalFormat dfMB = new DecimalFormat("#,##0.0");
        float f = bytesSoFar / totalBytes;
        DecimalFormat df = new DecimalFormat("#.#%");
        workFlowItem.getStatusContainer().setRuntimeStatusMessage("PERCENT", df.format(f));
        float megsTrans = bytesSoFar / 1E06F;
        String msg = "Transferred " + dfMB.format(megsTrans) + "MB of " + dfMB.format(totalBytes / 1E06F) + "MB " + df.format(f) + " Complete.";
        workFlowItem.getStatusContainer().setRuntimeStatusMessage("FTPSTATUS", msg);
        if (workFlowItem.getWfSession().isTestWorkflow()) {
            BridgeGateLocalEventPublisher.getInstance().publishEvent(new WFSessionEvent(-1, msg, new Date()), "topic/bridgegate/core/workflowstatus");
        }
    }

    public void started(long tBytes, String name) {
        // Replaces the constructor's size, so later progressed percentages use the size the
        // transfer reports.
        totalBytes = tBytes;
    }
}
