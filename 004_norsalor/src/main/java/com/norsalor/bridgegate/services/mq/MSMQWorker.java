/*
 * Takes one message off an MSMQ queue and hands it to every service registered on the listener.
 * The read runs inside an engine transaction when the engine is transactional. The first
 * registered service's workflow decides whether the message body is written to a temporary file or
 * kept in memory. Each service's workflow then gets its first GetData adapter loaded with the
 * engine, the transaction, the message properties and the data, and RealTimeManager runs it either
 * as a single event or as a multi-threaded event. The volatile serviceShutdown flag is checked
 * before and after the read. Any failure cleans the engine and is rethrown as a
 * BridgeGateException.
 */
package com.norsalor.bridgegate.services.mq;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.BridgeGateMSMQAdapter;
import com.norsalor.bridgegate.adapter.msmq.MSMQEngine;
import com.norsalor.bridgegate.adapter.msmq.MSMQTransaction;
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

import org.apache.log4j.Logger;

public class MSMQWorker implements IWorker {	
	private static final Logger logger = Logger.getLogger(MSMQWorker.class);
	private final MSMQListener listener;
	private final MSMQEngine engine;
	/**
	 * Volatile so a change made on another thread is seen here; when true, doExecute either cleans
	 * the engine without reading or rolls back what it read.
	 */
	volatile boolean serviceShutdown = false;
	
	public MSMQWorker(MSMQEngine engine,MSMQListener aListener) {
		listener = aListener;
		this.engine = engine;
	}

	@Override
	public void execute() {
		// Failures are only logged at debug level, so a failed read never propagates to the
		// thread-queue caller.
		try {
			doExecute();
		} catch (BridgeGateException e) {
			Log.debug(this.getClass(),e.getMessage());
		}
	}

	/***
	 * Get data off the MSMQ queue.
	 * @throws BridgeGateException
	 */
	public void doExecute() throws BridgeGateException{
		// Shutdown before the read: the engine is cleaned and nothing is taken from the queue.
		if (serviceShutdown) {
			if (engine!=null) {
				engine.clean();
			}
			return;
		}

		WFSession wfs;
		GetData gd;
		OutputStream outStream = null;
		Map<String, Object> data = null;
		boolean archivingEnabled = false;
		try {
			int bytesRead = 0;
			logger.debug("Getting message from MSMQ...");
			MSMQTransaction transaction = null;
			// When the engine is not transactional, the transaction stays null and that null is
			// what getMessage, the adapters and the rollback receive.
			if (engine.isTransactional()) {
				transaction = engine.createTransaction();
			}
			try {
				File tempFile = null;
				try {					
					data = engine.getMessage(transaction);
					byte[] bytes = (byte[]) data.get("BODY");				
					// A message without a BODY entry counts as 0 bytes and still triggers the
					// workflows.
					bytesRead = (bytes != null ? bytes.length : 0);
					// Only the first registered service's workflow decides archiving for all
					// services. If the list is empty, get(0) throws and the exception goes to the
					// catch below.
					Service svc = listener.getWorkflowsToExecute().get(0);
					Workflow wf = BridgeGateController.getInstance().getWorkflowByName(svc.getAccountName(), svc.getWFGroup(), svc.getWFName(), false);
					
					if (wf != null && wf.archiveTransactionData()) {   // store the data from the MSMQ onto disk.				
						archivingEnabled = true;
						String localFile = FileUtil.getTempFileName("BRIDGEGATE_SERVER_MSMQ", "IN_", ".dat");
						tempFile = new File(localFile);						
						try (OutputStream tempOut = new FileOutputStream(tempFile)) {
							if (bytes != null) {
								tempOut.write(bytes);
								tempOut.flush();
							}
						}						
					} else {		
						// The buffer is sized to the body; for a 0-byte body it stays empty and no
						// write is made.
						outStream = new ByteArrayOutputStream(bytesRead);
						if (bytesRead > 0) {
							outStream.write(bytes);
						}
					}
				}
				catch(Exception e) {
					// Read errors are swallowed only when shutdown was requested meanwhile;
					// bytesRead may then be 0 and the shutdown branch below rolls back.
					if(!serviceShutdown) {
						throw e;
					}				
					logger.debug("Interrupted on queue read call.");
				}
				logger.debug("# of bytes read: " + bytesRead);
				if (!serviceShutdown) {
					logger.debug("<" + engine.getHost() + "/" + engine.getQueueName() + "> Length of data received: " + bytesRead);
				
					BridgeGateMSMQAdapter ia;
					logger.debug("Number of sch to notify: " + listener.getWorkflowsToExecute().size());
					
					for(Service sch:listener.getWorkflowsToExecute()) {
						if (sch != null) {
							// Each service gets its own WFSession, so the adapter fetched for it
							// and the attributes put on it belong to that run.
							wfs = new WFSession();
							BridgeGateController bc = BridgeGateController.getInstance();
							Workflow wf = bc.getWorkflowByName(sch.getAccountName(),sch.getWFGroup(),sch.getWFName());
							if(wf != null) {
								gd = wf.getFirstGetData();
								ia = (BridgeGateMSMQAdapter) gd.getAdapter(wfs);
								ia.setMqEng(engine);
								ia.setTransaction(transaction);
								// TRUE tells the adapter the data comes from the in-memory stream
								// set below, FALSE that it comes from the archived file path.
								ia.getAdapterAttributeMap().put("INBOUND_DIRECT_MODE",(archivingEnabled ? "FALSE" : "TRUE"));
								wfs.getSyncAdapterMap().put(gd.getId(), ia);
								// need to see if we can refactor using Map
								ia.getAdapterAttributeMap().put("LABEL_DATA", data.get("LABEL"));
								ia.getAdapterAttributeMap().put("SENTTIME", data.get("SENTTIME"));
								ia.getAdapterAttributeMap().put("ARRIVEDTIME", data.get("ARRIVEDTIME"));
								ia.getAdapterAttributeMap().put("ACK", data.get("ACK"));
								ia.getAdapterAttributeMap().put("APPSPECIFIC", data.get("APPSPECIFIC"));
								ia.getAdapterAttributeMap().put("AUTHLEVEL", data.get("AUTHLEVEL"));
								ia.getAdapterAttributeMap().put("DELIVERY", data.get("DELIVERY"));
								ia.getAdapterAttributeMap().put("JOURNAL", data.get("JOURNAL"));
								ia.getAdapterAttributeMap().put("MAXTIMETOREACHQUEUE", data.get("MAXTIMETOREACHQUEUE"));
								ia.getAdapterAttributeMap().put("MAXTIMETORECEIVE", data.get("MAXTIMETORECEIVE"));
								ia.getAdapterAttributeMap().put("MSGCLASS", data.get("MSGCLASS"));
								ia.getAdapterAttributeMap().put("PRIVLEVEL", data.get("PRIVLEVEL"));
								ia.getAdapterAttributeMap().put("SIGNATURE", data.get("SIGNATURE"));
								ia.getAdapterAttributeMap().put("TRACE", data.get("TRACE"));
								ia.getAdapterAttributeMap().put("PRIORITY", data.get("PRIORITY"));
								logger.debug("Triggering non blocking asynchronous processing for [" + sch.getName() + "] execution: " + engine.getQueueName());								
								if (!archivingEnabled) {
									// Every service wraps the same in-memory buffer. Closing a
									// ByteArrayOutputStream in the finally block has no effect, so
									// the data stays readable after this method returns.
									ia.setInboundDataStream(new DataStream((ByteArrayOutputStream) outStream));
									// A transactional adapter that does not auto-commit, or a
									// service capped at one thread, is run through processEvent.
									// Anything else goes to processMultiEvent on the service's
									// worker group.
									if ((ia.isTransactional() && ia.notAutoCommit()) || sch.getMaxConcurrentWorkflowThreads() == 1) {
										(RealTimeManager.getInstance()).processEvent("BridgeGateMSMQ",null,sch,wfs);
									} else {
										(RealTimeManager.getInstance()).processMultiEvent("BridgeGateMSMQ",null,sch,wfs,sch.getWorkerGroup());
									}
								} else {
									// The temp file path is passed as the event file; it is null
									// if the read failed before the file was created.
									if ((ia.isTransactional() && ia.notAutoCommit()) || sch.getMaxConcurrentWorkflowThreads() == 1) {
										(RealTimeManager.getInstance()).processEvent("BridgeGateMSMQ",tempFile==null ? null:tempFile.getAbsolutePath(),sch,wfs);
									} else {
										(RealTimeManager.getInstance()).processMultiEvent("BridgeGateMSMQ",tempFile==null ? null:tempFile.getAbsolutePath(),sch,wfs,sch.getWorkerGroup());
									}
								}						
							}
							else
								logger.error(new BridgeGateException("sch: " + sch.getName() + " cannot run, unable to locate workflow of name: " + sch.getWFName() + ".  It's possible the workflow has been renamed or deleted manually from the filesystem"));
						}
					}
				}
				else {
					// Shutdown arrived during the read, so the received message is rolled back and
					// the engine cleaned instead of being processed.
					engine.rollback(transaction);
					engine.clean();
				}
			} finally {
				if (outStream != null) {
					outStream.close();
				}
			}
		} catch(BridgeGateException bge) {
			// The engine is cleaned on every failure before the exception leaves, so the next
			// execute starts from a cleaned engine.
			engine.clean();
			logger.debug("MSMQWorker read caught exception.",bge);
			throw bge;
		} catch(Throwable e) {
			engine.clean();
			logger.debug("MSMQWorker read caught exception.",e);
			// Only the message of a non-BridgeGate throwable is kept in the wrapper; its stack
			// trace appears only in the debug log above.
			throw new BridgeGateException(e.getMessage());
		}	
	}

}
