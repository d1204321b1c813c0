/*
 * Lets a workflow step wait for a testing listener's decision. notify publishes a TestingEvent on
 * the workflow testing topic, then polls until another thread calls setEventProcessed. The
 * listener calls setAction before that, and notify returns the chosen action. The fields are
 * volatile because these threads write and read them.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.events.TestingEvent;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.workflow.IWorkflowItem;

import java.util.Date;

public class TestingSession
{
private volatile IWorkflowItem currentWFItem = null;
private volatile int action = STOP;
private volatile boolean processingEvent = false;

/**
 * Action codes; STOP is the action before any setAction call.
 */
public static int RUN = 0;
public static int STOP = 1;
public static int PAUSE = 2;

public TestingSession()
{
}

/**
 * Publishes a testing event and blocks until it has been processed,
 * then returns the action chosen for the workflow.
 */
public synchronized int notify(IWorkflowItem itm, int type, String status)
{
	currentWFItem = itm;
	
	try
	{
		processingEvent = true;
		TestingEvent tst = new TestingEvent(type, status, new Date(), this);
		BridgeGateLocalEventPublisher.getInstance().publishEvent(tst,"topic/bridgegate/testing/workflow");
		
		// Polls in 10 ms steps; without setEventProcessed the call never returns. Any exception,
		// such as an interrupt, is swallowed and the current action is returned.
		while(processingEvent == true)
			Thread.sleep(10);
	}
	catch (Exception e){}
	
	return action;
}

public void setEventProcessed()
{
	processingEvent = false;
}

public void setAction(int act)
{
	action = act;
	// STOP also marks the workflow session of the item from the latest notify to stop.
	if(action==STOP && currentWFItem!=null)
		// Stop the current workflow
		currentWFItem.getWfSession().setStopWorkflow(true);
}

public int getAction()
{
	return action;	
}

public IWorkflowItem getCurrentWFItem()
{
	return currentWFItem;
}
}
