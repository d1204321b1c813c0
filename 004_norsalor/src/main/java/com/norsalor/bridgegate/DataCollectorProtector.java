package com.norsalor.bridgegate;

import com.norsalor.bridgegate.events.WFSessionEvent;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.Date;

/**
 *  This class encapsulates a {@code DataCollector} instance, serializing access to it
 *  and publishing progress events while data is read.
 */

public class DataCollectorProtector {
	private DataCollector dataCollector = null;
	private long counter = 0;
	/**
	 * connObtained is volatile because it is written and read by different threads without the
	 * lock.
	 */
	private volatile boolean connObtained;
	private long displayEvery = 21;
	
	/**
     * Creates a new DataCollectorProtector for the DataCollector.
     * @param collector The DataCollector to encapsulate.
     */
	public DataCollectorProtector(DataCollector collector){
		this.dataCollector = collector;
	}
	
	/**
     * Gets the next data block.
     * @param lineDelimiter The line delimiter passed to the <code>DataCollector</code>.
     * @throws Exception as thrown by the <code>DataCollector</code>.
     */
	public synchronized Object getNext(String lineDelimiter) throws Exception {
		// A progress event is published every displayEvery blocks; the interval
		// grows with the count to limit the number of events for bulk data.
		counter++;

		// With displayEvery at 21 the progress thresholds apply: up to count 1000 an event goes
		// out every 21 blocks, up to 5000 every 411, and after that every 1811. Each step happens
		// only from the interval before it.
		if (displayEvery == 21 && counter > 1000) {
			displayEvery = 411;
		}
		if (displayEvery == 411 && counter > 5000) {
			displayEvery = 1811;
		}
		
		// The count includes blocks from before an interval change. For example, count 1233 is 3 ×
		// 411, so a multiple is published as soon as the check lines up.
		if (counter % displayEvery == 0L) {
			try {
				BridgeGateLocalEventPublisher.getInstance().publishEvent(new WFSessionEvent(-1, LocalizedText.getLocalizedString("PROGRESS_SENDING")   + " " + counter, new Date()), "topic/bridgegate/core/workflowstatus");
			} catch(Exception e) {}
		}
		return dataCollector.getNext(lineDelimiter);
	}

	/**
     * Gets the counter which counts the number of blocks returned
     */
	public long getCounter() {
		return counter;
	}
	
	/**
	 * Notify that the Connection has been obtained
	 */
	public void notifyConnObtained() {
		connObtained = true;
	}
	/**
	 * Is the Connection obtained?
	 * 
	 * @return <code>true</code> if the Connection has been obtained.
	 */
	public boolean isConnObtained() {
		return connObtained;
	}
}
