/*
 * Serves as the base workflow event, whose type codes are single bits, together with two static
 * maps that convert between a code and its name. toString uses typesByCode to print the name next
 * to the numeric type, and the cancel and stop events extend this class and inherit that output.
 */
package com.norsalor.bridgegate.events;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

public class WorkflowEvent extends BridgeGateEvent implements Serializable
{
	private static final long serialVersionUID = 1L;

	public WorkflowEvent()
	{
	}

	public WorkflowEvent( int type, String detail, Date timestamp )
	{
		super( type, detail, timestamp );
	}

	/**
	 * The code is looked up by its decimal string; for example, type 8 prints as
	 * "8/KILL_WORKFLOW-detail-timestamp", and a code missing from the table prints "null" as its
	 * name.
	 */
	public String toString()
	{
		return this.type + "/" + typesByCode.get( "" + type ) + "-" + this.detail + "-" + this.timestamp;
	}


	/**
	 * Each constant is a distinct power of two, from 2 up to 64.
	 */
	public final static int WORKFLOW_STARTED = 0x00000002;
	public final static int WORKFLOW_FINISHED = 0x00000004;
	public final static int KILL_WORKFLOW = 0x00000008;
	public final static int KILL_ALL_WORKFLOWS = 0x00000010;
	public final static int STOP_ALL_WORKFLOW_PROCESSING = 0x00000020;
	public final static int ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING = 0x00000040;

	/**
	 * The keys are decimal strings rather than hex, so 0x00000040 is stored under "64".
	 */
	public static HashMap<String, String> typesByCode = new HashMap<>();
	public static HashMap<String, Integer> typesByDescription = new HashMap<>();

	static
	{
		typesByCode.put( "2", "WORKFLOW_STARTED" );
		typesByCode.put( "4", "WORKFLOW_FINISHED" );
		typesByCode.put( "8", "KILL_WORKFLOW" );
		typesByCode.put( "16", "KILL_ALL_WORKFLOWS" );
		typesByCode.put( "32", "STOP_ALL_WORKFLOW_PROCESSING" );
		typesByCode.put( "64", "ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING" );
		

		typesByDescription.put( "WORKFLOW_STARTED", WORKFLOW_STARTED );
		typesByDescription.put( "WORKFLOW_FINISHED", WORKFLOW_FINISHED );
		typesByDescription.put( "KILL_WORKFLOW", KILL_WORKFLOW );
		typesByDescription.put( "KILL_ALL_WORKFLOWS", KILL_ALL_WORKFLOWS );
		typesByDescription.put( "STOP_ALL_WORKFLOW_PROCESSING", STOP_ALL_WORKFLOW_PROCESSING );
		typesByDescription.put( "ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING", ACTVTXN_STOP_ALL_WORKFLOW_PROCESSING );
		
	}//end static bloc
}
