/*
 * Removes queued transactions as a queue worker. The constructor stores the request data, and
 * execute hands it to the schedule service, then merges the returned map into the caller's model.
 * Read getModel only after execute has run.
 */
package com.norsalor.bridgegate.web4.workflow.txn;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.threadqueue.IWorker;
import com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl;
import com.norsalor.util.log.Log;

import java.util.Locale;
import java.util.Map;

public class RemoveFromQueueWorker implements IWorker {

	User user;
	String[] txnqueued;
	Map queueMap;
	Locale locale;
	Map model;
	ScheduleServiceImpl scheduleService = new ScheduleServiceImpl();
	
	public RemoveFromQueueWorker(User _user, String[] _txnqueued, Map _queueMap, Locale _locale, Map _model) {
		user = _user;
		txnqueued = _txnqueued;
		queueMap = _queueMap;
		locale = _locale;
		model = _model;
	}
	
	@Override
	public void execute() {
		try {			
			// The merge writes into the map the caller passed in, so the caller sees the results
			// through its own reference.
			model.putAll(scheduleService.removeQueuedItems(user, txnqueued, queueMap, locale, false));
		} catch (Exception ex) {
			// Any failure is logged and not rethrown, including a null result that makes putAll
			// throw, so execute always returns normally.
			Log.error(getClass(), "Removing queued transactions failed", ex);
		} 
	}

	public Map getModel() {
		return model;
	}
	
}
