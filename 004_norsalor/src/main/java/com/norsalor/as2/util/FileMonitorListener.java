package com.norsalor.as2.util;

import java.io.File;

/**
 * A FileMonitorListener is notified whenever a file has been modified. 
 */
public interface FileMonitorListener 
         {
	/**
	 * No specific event type.
	 */
	public static final int EVENT_UNDEFINED = 0;
	
	/**
	 * Indicates that a file has been modified.
	 */
	public static final int EVENT_MODIFIED = 1;

	
	/**
	 * A monitoring tick was missed rather than a file being changed.
	 */
	public static final int EVENT_MISSED_TICK = -1;	

	/**
	* This method is called when a file has been modified.
	*
	* @param	monitor		- FileMonitor instance
	* @param	file		- File that was monitored
	* @param	eventType	- EVENT_MODIFIED
	*/
	void handle(FileMonitor monitor,File file, int eventType);
}
