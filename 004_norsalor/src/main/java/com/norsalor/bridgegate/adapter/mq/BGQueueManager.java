package com.norsalor.bridgegate.adapter.mq;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQPoolToken;
import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.ibm.mq.jmqi.MQOD;
import com.norsalor.util.log.Log;

import java.util.Hashtable;

public class BGQueueManager extends MQQueueManager {

	protected class MQInternalQueue extends MQQueue {
		
		/**
		 * Update the MQOD message filter (if set).
		 */
		@Override
		protected MQOD createMQOD() throws MQException {
		
			// The base descriptor is built first and only its selection string is overwritten, so
			// every other field keeps the value the base class sets.
			MQOD objectDescriptor = super.createMQOD();

			// This reads the enclosing manager's current field each time a queue is opened, so a
			// later setSelectionString call affects queues opened afterwards.
			if (selectionString != null) {
			
				objectDescriptor.getSelectionString().setVsString(selectionString);
			
			}

			return objectDescriptor;
		
		}

		public MQInternalQueue() {
			super();
		}

		public MQInternalQueue(
				MQQueueManager qMgr, 
				String queueName, 
				int openOptions, 
				String queueManagerName, 
				String dynamicQueueName, 
				String alternateUserId) throws MQException {
			
			super(qMgr, queueName, openOptions, queueManagerName, dynamicQueueName, alternateUserId);
		
		}

	}

	private String selectionString 	= null; 
	private MQPoolToken token 	= null;

	/**
	 * Create a new queue manager connection with filter if
	 * present.
	 */
	public BGQueueManager(String queueManagerName, Hashtable properties) throws MQException {
	    super(queueManagerName, properties);
		
		// The key is only checked for presence; a present null or empty value still replaces the
		// default, unlike the other constructor.
		if ( properties.containsKey("MESSAGE_SELECTOR") ) {
			selectionString 		= (String) properties.get("MESSAGE_SELECTOR");
		}

	}

	/**
	 * Create a new connection with a known queue manager.
	 */
	public BGQueueManager(String queueManagerName, String selectionStr) throws MQException {
	    super(queueManagerName);

		// Null and empty both leave the field null, so queues from this manager are opened without
		// a selection string.
		if (selectionStr != null && ! "".equals(selectionStr)) {

			selectionString 		= selectionStr;

		}
	
	}

	@Override
	public MQQueue accessQueue(String queueName, int openOptionsArg) throws MQException {

		// Routing through the five-argument overload makes every queue an MQInternalQueue, so the
		// selection string is applied.
		return accessQueue(queueName, openOptionsArg,null, null,null);

	}

	/**
	 * Creates a queue instance that can be used to perform operations on a specified queue. 
	 * @param queueName Object name (see MQGetMsgOpts)
	 * @param openOptionsArg Open options
	 * @param queueManagerName Initial queue manager name
	 * @param dynamicQueueName Name of dynamic queue prefix (if required)
	 * @see MQEnvironment
	 * @see MQManagedObject#MQManagedObject
	 */
	public MQQueue accessQueue(
			String queueName, 
			int openOptionsArg, 
			String queueManagerName,
			String dynamicQueueName, 
			String alternateUserIdArg) throws MQException {
		
		MQQueue queue = new MQInternalQueue(
				this,
				queueName, 
				openOptionsArg,
				queueManagerName, 
				dynamicQueueName,
				alternateUserIdArg);
		
	    return queue;
		
	}

	/**
	 * Disconnect from the queue manager and remove any
	 * connection pool token on completion.
	 */
	@Override
	public void disconnect() throws MQException {

		Log.debug(this.getClass(), "Closing MQ connection" );

		// The token is released only after the base disconnect returns; if that throws, the token
		// stays registered with MQEnvironment.
		super.disconnect();
		if (token != null) {
			MQEnvironment.removeConnectionPoolToken(token);
		}

	}

	/**
	 * Set the selection string in this connection.
	 */
	synchronized public void setSelectionString(String selectionString) {
		this.selectionString = selectionString;
	}

	/**
	 * Set the connection pool token.
	 */
	synchronized public void setToken(MQPoolToken token) {

		this.token = token;

	}

}
