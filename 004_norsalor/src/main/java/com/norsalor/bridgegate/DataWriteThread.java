package com.norsalor.bridgegate;

import com.norsalor.bridgegate.workflow.WFSession;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Writes the outbound data buffers queued by a DataWriteManager: to the buffer's file when the
 * workflow keeps its data in files (archiving or file based processing), else to the session's
 * data stream for that file name (its memory stream, or its file). When the queue is deactivated and drained, the latch is
 * counted down and the thread ends.
 */
public class DataWriteThread extends Thread {

	private String charsetName;
	private BlockingQueue<DataBuffer> queue;
	private WFSession wfSession;
	private boolean fileBased;
	private String outboundId;
	private volatile boolean dataBufferQueueActive;
	private volatile boolean closed;
	private CountDownLatch countDownLatch = new CountDownLatch(1);
	private BridgeGateException exception;
	private String openFileName;
	private OutputStream out;

	public void init(String charsetName, boolean firstRun, BlockingQueue<DataBuffer> queue, WFSession wfSession, boolean archive, String outboundId) {
		this.charsetName = charsetName;
		this.queue = queue;
		this.wfSession = wfSession;
		this.outboundId = outboundId;
		// Writing goes to files when the caller asks for archiving, when the workflow uses file
		// based processing, or when this outbound is flagged to archive.
		this.fileBased = archive || wfSession.getWorkflow().isUseFileBasedProc() || wfSession.getWorkflow().getArchiveDataFlagByOutboundId(outboundId);
		// As a daemon, this thread never keeps the JVM alive on its own.
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			while (!closed) {
				// The 50 ms timeout lets the flags be checked again. The loop ends only when the
				// queue is empty and no longer active, or when closed is set.
				DataBuffer buf = queue.poll(50, TimeUnit.MILLISECONDS);
				if (buf != null) write(buf);
				else if (!dataBufferQueueActive) break;
			}
		} catch (Exception e) {
			// The error is kept for getException, and the buffers still queued are dropped.
			exception = e instanceof BridgeGateException ? (BridgeGateException) e : new BridgeGateException("Error writing outbound data: " + e.getMessage(), e);
			queue.clear();
		} finally {
			closeStream();
			// The latch is released even after an error, so waiters never hang.
			countDownLatch.countDown();
		}
	}

	private void write(DataBuffer buf) throws Exception {
		// Send-now marker buffers carry no output and are skipped.
		if (buf.isEmpty() || buf.getData().toString().startsWith(DataBuffer.SENDEACHRELATION_SENDNOW)) return;
		if (buf.getCharset() == null) buf.setCharset(charsetName == null ? "UTF-8" : charsetName);
		byte[] bytes = buf.getBytes();
		String fileName = buf.getFileName();
		if (!fileBased) {
			DataStream ds = wfSession.getTmpOutboundFileName(fileName, outboundId);
			// Memory is used when the session stream has a buffer or no file. Otherwise the bytes
			// go to that stream's file.
			if (ds.getMStream() != null || ds.getFile() == null) {
				if (ds.getMStream() == null) ds.setMStream(new ByteArrayOutputStream());
				ds.getMStream().write(bytes);
				return;
			}
			fileName = ds.getFile().getPath();
		}
		// Only one file is kept open; a buffer for another file closes the current one first.
		if (out == null || !fileName.equals(openFileName)) {
			closeStream();
			// Appended: the manager may close and restart writers on the same outbound file
			out = new FileOutputStream(fileName, true);
			openFileName = fileName;
		}
		out.write(bytes);
	}

	private void closeStream() {
		try {
			if (out != null) out.close();
		} catch (Exception e) {
			// Only the first error is kept.
			if (exception == null) exception = new BridgeGateException("Error closing outbound file " + openFileName, e);
		}
		out = null;
		openFileName = null;
	}

	public boolean isDataBufferQueueActive() { return dataBufferQueueActive; }
	public void setDataBufferQueueActive(boolean b) { dataBufferQueueActive = b; }
	public CountDownLatch getCountDownLatch() { return countDownLatch; }
	public void setCountDownLatch(CountDownLatch l) { countDownLatch = l; }
	public BridgeGateException getException() { return exception; }
	public void clearException() { exception = null; }

	/** Stops the thread once the buffer queue is empty. */
	public void close() {
		dataBufferQueueActive = false;
		// If buffers are still queued, run drains them and then stops because the queue is
		// inactive.
		if (queue == null || queue.isEmpty()) closed = true;
	}
}
