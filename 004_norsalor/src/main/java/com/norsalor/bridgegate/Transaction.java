package com.norsalor.bridgegate;

import com.norsalor.bridgegate.workflow.ILoggable;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Transactions are run-time objects that represent a work flow execution. This
 * class captures the statistics for the workflow execution such as start
 * time, end time, host, status and linked transactions.
 */
public class Transaction implements Serializable, ILoggable, IWorkflowStatus
{
	private static final long serialVersionUID = 1L;
	protected String transactionId = "";
	protected String workflowId = "0";
	protected String accountName = "";
	protected IWorkflowItem workflowItem = null;

	protected String workflowGroupName = "";
	protected String workflowName = "";
	protected String hostName = "";
	protected String hostAddress = "";
	protected StringBuffer statusMessage = new StringBuffer();	
	protected long beginTransactionTime = 0;
	protected long endTransactionTime = 0;
	protected long translationCount = 0;
	protected long totalTransactionTime = 0;
	protected ArrayList<TransactionLink> transactionLinks = new ArrayList<TransactionLink>();
	protected String comment = "";
	protected String status = STATUS_PROCESSING;
	protected long inboundDataSize = 0;
	protected long outboundDataSize = 0;
	private long transactionWfRefId = 0;
	// stores a percent to be displayed near this transaction
	private String txnDsplyPercent = "";
	

	/**
	 * The begin time stays 0 until beginTransaction runs or a getter fills it in lazily.
	 */
	public Transaction(String id)
	{
		setTransactionId(id);
	}

	public Transaction(String id, String accountName, String comGrp, String workflowName)
	{

		this.accountName = accountName;
		this.workflowGroupName = comGrp;
		this.workflowName = workflowName;


		setTransactionId(id);
	}

	public void addTransactionLink(TransactionLink tLink)
	{
		getTransactionLinks().add(tLink);
	}

	public void addTransactionLinks(ArrayList<TransactionLink> newLinks)
	{
		getTransactionLinks().addAll(newLinks);
	}

	/**
	 * A link id of "0" means there is no link, so nothing is added. The given id is stored as the
	 * new link's root id and this transaction's id as its link id, stamped with the current time.
	 */
	public void	addTransactionLink(String linkId, String wfId, String type)
	{
		if ((linkId != null) && linkId.equals("0"))
			return;
		long tm = new java.util.Date().getTime();
		getTransactionLinks().add(new TransactionLink(linkId,transactionId,wfId,type,tm));
	}

	/**
	 * The begin time is set before the host lookup, so a failure there still leaves a valid start
	 * time. The exception is logged and not rethrown.
	 */
	public void beginTransaction()
	{

		try
		{
			setBeginTransactionTime();
	                java.net.InetAddress	local = com.norsalor.bridgegate.SystemManager.getLocalServer();
	                setHostName(local.getHostName());
	                setHostAddress(local.getHostAddress());

		}
		catch (Exception e)
		{
			Log.exception(getClass(), e);
		}
	}
	
	public void incrementTranslationCount()
	{
		this.translationCount++;
	}
	public long getTranslationCount()
	{
		return this.translationCount;
	}

	protected long getCurrentTime()
	{
		return (new java.util.Date()).getTime();
	}
	
	/**
	 * Formats the given time using the pattern yyyyMMddhhmmssS.
	 *
	 * @param time the time in milliseconds.
	 * @return the formatted date/time string.
	 */
	public static String getDateTimeString(long time)
	{
		// A new formatter is built on each call because SimpleDateFormat instances are not
		// thread-safe.
		java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat();
		sdf.applyPattern("yyyyMMddhhmmssS");
		return sdf.format(new java.util.Date(time));
	}
	
	/**
	 * Method that returns the begin transaction time
	 *
	 * @return the beginning transaction time (long).
	 */
	public long getBeginTransactionTime()
	{
		// Reading the begin time when it is unset fixes it at the current time. Later duration
		// calculations then measure from the first read.
		if (beginTransactionTime == 0)
		{
			beginTransactionTime = System.currentTimeMillis();
		}
		return beginTransactionTime;
	}
	
	/**
	 * Method that returns the end transaction time
	 *
	 * @return the end transaction time (long).
	 */
	public long getEndTransactionTime()
	{
		return endTransactionTime;
	}

	/**
	 * Method that returns a comment associated with this transaction.
	 * @return comment associated with this transaction (String).
	 */
	public String getComment()
	{
		return comment;
	}

	public void setComment(String com1)
	{
		// Null becomes "" so callers can always concatenate or compare the comment.
		if (com1 == null)
		{
			comment = "";
		}
		else
		{
			this.comment = com1;
		}
	}

	/**
	 * Method that returns the status of the workflow that was ran.
	 *
	 * @return status (String).
	 */
	public String getStatus()
	{
		return status;
	}

	/**
	 * Method that returns the status of the workflow that was ran as a
	 * readable string.
	 *
	 * @return status as a readable string (String).
	 */
	public String getStatusAsString()
	{
		return WorkflowItem.getStatusAsString(status);
	}
	/**
	 * Return the path to the 16 by 16 workflow status image path.
	 * 
	 * @param status
	 *            the status that we want an image for.
	 * @return the path to the image representing the workflow status.
	 */
	public static String getStatusImagePath16(String status)
	{
		return WorkflowItem.getStatusImagePath16(status);
	}

	/**
	 * Return the path to the 32 by 32 workflow status image path.
	 * 
	 * @param status
	 *            the status that we want an image for.
	 * @return the path to the image representing the workflow status.
	 */
	public static String getStatusImagePath32(String status)
	{
		return WorkflowItem.getStatusImagePath32(status);
	}

	/**
	 * Set the status of the transaction
	 * @param st the status.
	 */
	public void setStatus(String st)
	{
		// Null is recorded as not executed rather than left as the in-progress default.
		if (st == null)
		{
			status = STATUS_NOT_EXECUTED;
		}
		else
		{
			this.status = st;
		}
	}

	/**
	 * Method that returns the status message of this transaction.
	 *
	 * @return the status message (String).
	 */
	public String getStatusMessage()
	{
		return statusMessage.toString();
	}
	
	
	/**
	 * Method that returns the workflow logging time (in ms) found in the
	 * status message of this transaction.
	 *
	 * @return the logging time, or 0 if it cannot be found or parsed.
	 */
	public long getStatusMessageLogTime()
	{
		// The number sits between the 22-character marker "Workflow Logging Time:" and the next
		// "ms". For example, "Workflow Logging Time: 150 ms" yields 150, and text that does not
		// parse as an int yields 0.
		int i = statusMessage.indexOf("Workflow Logging Time:");
		int j = statusMessage.indexOf("ms", i + 22);

		if (i >= 0 && j >= 0)
		{
			String sub = statusMessage.substring(i+22,j);
			if (sub != null)
			{
				sub = sub.trim();
			}
			
		    try
		    {
		    	return Integer.parseInt(sub);
		    }
		    catch (Exception e)
		    {
		    	return 0L;
		    }
		}
		else
			return 0L;
	}
	
	/**
	 * Method that returns the host address that was used during the workflow
	 * execution.
	 *
	 * @return the host address (String).
	 */
	public String getHostAddress()
	{
		return hostAddress;
	}

	/**
	 * Method that returns the host name that was used during the workflow
	 * execution.
	 *
	 * @return the host name (String).
	 */
	public String getHostName()
	{
		return hostName;
	}

	
	/**
	 * @return the workflow group name
	 */
	public String getWorkflowGroupName()
	{
		return workflowGroupName;
	}

	public IWorkflowItem getWorkflowItem()
	{
		return this.workflowItem;
	}
	
	/**
	 * Method that returns the name of the workflow that needs to be ran
	 *
	 * @return the workflow name (String).
	 */
	public String getCommunicationName()
	{
		return workflowName;
	}


	public void setTotalTransactionTime(long l)
	{
		this.totalTransactionTime = l;
	}
	/**
	 * An explicitly set total time wins when it is positive. Otherwise the total is end minus
	 * begin, or now minus begin while the transaction has not ended. The result is never below 1.
	 * For example, begin 1000 and end 1500 give 500.
	 */
	public long getTotalTransactionTime()
	{
		long elapseTime = 0;
		long beginTime = 0;
		long endTime = 0;
		if (totalTransactionTime > 0)
		{
			return totalTransactionTime;
		}

		try
		{
			// This getter may set the begin time to now as a side effect.
			beginTime = getBeginTransactionTime();
			endTime = getEndTransactionTime();
			elapseTime = endTime - beginTime;

			if ((elapseTime <= 0) && (endTime <= 0))
			{
				elapseTime = System.currentTimeMillis() - beginTime;
			}
		}
		catch(Exception ex)
		{
			Log.debug(getClass(), ex);
		}
		if (elapseTime <= 0)
			elapseTime = 1;
		
		return elapseTime;
	}
	
	
	public String getTransactionId()
	{
		return transactionId;
	}

	public String getWorkflowId()
	{
		if (workflowId == null)
			workflowId = "0";
		
		return workflowId;
	}
	public void setWorkflowId(String id)
	{
		workflowId = id;
	}

	public void setBeginTransactionTime(long tm)
	{
		beginTransactionTime = tm;
	}
	public void setBeginTransactionTime()
	{
		beginTransactionTime = getCurrentTime();
	}
	public void endTransaction()
	{

		endTransactionTime = getCurrentTime();
		
	}

	public void appendStatusMessage(String statMsg)
	{
		this.statusMessage.append(statMsg);
	}

	/**
	 * Null is ignored, so the existing message is kept. Otherwise the buffer is replaced, not
	 * appended to.
	 */
	public void setStatusMessage(String statMsg)
	{
		if (statMsg != null)
		{
			this.statusMessage = new StringBuffer(statMsg);
		}
	}
	public void setHostAddress(String hostAddress)
	{
		this.hostAddress = hostAddress;
	}
	
	public void setHostName(String hostnm)
	{
		this.hostName = hostnm;
	}
	
	/**
	 * The end time is derived as startTime + transTime, so startTime 1000 and transTime 250 give
	 * an end of 1250. A non-positive transTime is replaced by the time elapsed from startTime
	 * until now.
	 */
	public void setValues(long startTime,long transTime)
	{
		this.beginTransactionTime = startTime;
		if (transTime <= 0)
		{
			transTime = (getCurrentTime()-getBeginTransactionTime());
		}	
		this.endTransactionTime = startTime + transTime;
		
	}
	
	public void setWorkflowGroupName(String wfGrp)
	{
		this.workflowGroupName = wfGrp;
	}

	public String getAllErrorMessagesFormatted()
	{
		StringBuffer sb = new StringBuffer();
		return (sb.toString());
	}
	
	public String getAllErrorMessages()
	{
		StringBuffer sb = new StringBuffer();
	    return sb.toString();
	}
	
	public String getAllStatusMessages()
	{
		StringBuffer sb = new StringBuffer();
	    return sb.toString();
	}
	
	public void setCommName(String commName)
	{
		this.workflowName = commName;
	}
	public void setTransactionId(String transactionId)
	{
		this.transactionId = transactionId;
	}
	public void setTranslationCount(long translationCount)
	{
		this.translationCount = translationCount;
	}

	/**
	 * Method that will tokenize a map using the specified delimiter.
	 * @param map the map holding the name value pairs
	 * @param delimiter delimiter to use
	 * @return string delimited by the delimiter.
	 */
	public static String tokenize(Map<String,?> map, String delimiter)
	{
		StringBuffer sb = new StringBuffer();
		
		String delim = "";
		try
		{
			// Only String values are written, so null and non-String values are skipped. No
			// delimiter comes before the first pair. For example, {a=1, b=2} with "|" gives
			// "a=1|b=2", in the map's iteration order.
			for (String key : map.keySet()) 
			{
				if (map.get(key) instanceof String)
				{
					String value = (String)map.get(key);
					if (value == null)
					{
						value = "";
					}
					sb.append(delim+key+"="+value);
					delim = delimiter;
				}
			}
		}
		catch (Exception e)
		{
			Log.exception(Transaction.class, e);
		}
		return sb.toString();
	}
	
	/**
	 * Method that will split a '|' delimited string of name=value pairs.
	 * @param str string to split.
	 * @return hashmap holding the name value pairs.
	 */
	public static HashMap<String, String> untokenize(String str)
	{
		// Pairs are split on '|' and then on '='. Keys keep their whitespace while values are
		// trimmed, and a token with no value part is dropped. For example, "a=1| b = 2 |c" gives
		// {"a"="1", " b "="2"}.
		HashMap<String, String> hm = new HashMap<String, String>();
		if (str == null)
		{
			return hm;
		}
		
		try
		{
			java.util.StringTokenizer sTok = new java.util.StringTokenizer(str,"|");
			while (sTok.hasMoreTokens())
			{
				String nStr = sTok.nextToken();
				java.util.StringTokenizer  sTok1 = new java.util.StringTokenizer(nStr,"=");
			    // A token made only of '=' characters throws here. The catch then returns the
			    // pairs already collected and drops the rest.
			    String key = sTok1.nextToken();
				if (key != null)
				{
				    if (sTok1.hasMoreElements())
				    {
					    String value = sTok1.nextToken();
					    if (value != null)
					    {
					    	value = value.trim();
					    }
					    else
					      value = "";
						
					    hm.put(key, value);
				    }
				}
			}
		}
		catch (Exception e)
		{
			Log.exception(Transaction.class, e);
		}
		return hm;
	}
	
	/**
	 * Get the transaction time.
	 * @return the transaction time
	 */
	public long getTransactionTime()
	{
		long transTime = 0;
		try
		{
			// This uses the raw fields, unlike getTotalTransactionTime, so an unset begin time is
			// not filled in here.
			transTime = endTransactionTime - beginTransactionTime;
			
			if (transTime <= 0)
			{
				// A non-positive duration is expected while processing or once complete, and is
				// reported as 0. Any other status falls back to the workflow's own elapsed time.
				if (!STATUS_PROCESSING.equalsIgnoreCase(status) && 
					!STATUS_COMPLETE.equalsIgnoreCase(status))
				{
					transTime = fixTransactionTime();
				}
				else
				{
					transTime = 0;
				}
			}
		}
		catch (Exception ex)
		{
			Log.info(getClass(), ex);
		}
		return transTime;
	}
	
	/**
	 * The workflow's elapsed time is preferred, then the sum of its items' elapsed times. The
	 * result is 1 when neither is positive or the item is not a Workflow.
	 */
	private long fixTransactionTime()
	{
		long transTime = 1;
		try
		{
			// fix transaction time for workflow
			if (getWorkflowItem() != null
					&& getWorkflowItem() instanceof Workflow)
			{
				if (((Workflow) getWorkflowItem()).getWorkFlowElapseTime() > 0)
				{
					transTime = ((Workflow) getWorkflowItem())
							.getWorkFlowElapseTime();
				}
				else
				{
					// sum the elapse time of the workflow items
					long times = 0L;
					for (WorkflowItem wfItem : ((Workflow) getWorkflowItem())
							.getWorkFlowItemsList())
					{
						times += wfItem.getWorkFlowElapseTime();
					}
					if (times > 0)
					{
						transTime = times;
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.info(getClass(), ex);
		}
		return transTime;
	}
	
	/**
	 * Returns the amount of time in millisconds that the transaction has been 
	 * running for.  
	 * @return the amount of time the transaction has been running for.
	 */
	public long getInProgressTransactionTime()
	{
		return getCurrentTime()-beginTransactionTime;
	}
		

	/**
	 * Will return a UTF-8 URL encoded string of the transaction.
	 * @return url encoded transaction string.
	 * @throws Exception if an enexpected exception occurs while constructing the url.
	 */
	public String getRemoteURLString() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		
		String inRecord  = "";
		String outRecord = "";
		// Text fields are URL-encoded, while ids and numbers are appended as they are. Each
		// encoded field must be non-null, since URLEncoder rejects null.
		sb.append("workflowName="+java.net.URLEncoder.encode(this.workflowName, "UTF-8")+
		"&ComGrp="+java.net.URLEncoder.encode(this.workflowGroupName, "UTF-8")+
		"&StartTime="+this.beginTransactionTime+
		"&TransTime="+getTotalTransactionTime()+
		"&TransCnt="+getTranslationCount()+
		"&TXID="+this.transactionId+
		"&HostName="+java.net.URLEncoder.encode(this.hostName, "UTF-8")+
		"&InSize="+inRecord+
		"&OutSize="+outRecord+
		"&HostAddress="+java.net.URLEncoder.encode(this.hostAddress, "UTF-8")+
		"&StatusMsg="+java.net.URLEncoder.encode(statusMessage.toString(), "UTF-8")+
		"&status="+java.net.URLEncoder.encode(status, "UTF-8"));		

		return sb.toString();
	}
	
	/**
	 * Override the toString method so that a desirable format is the returned
	 * string.
	 * 
	 * @return list all the transaction properties.
	 */
	public String toString()
	{
		java.util.Iterator itr;
		StringBuffer sb = new StringBuffer();
		
		sb.append("workflowName:"+this.workflowName+
		"|WrkFlowGrp:"+this.workflowGroupName+ 
		"|StartTime:"+getDateTimeString(this.beginTransactionTime)+
		"|TxTime:"+getTransactionTime()+
		"|TXID:"+this.transactionId+
		"|HostName:"+this.hostName+
		"|HostAddress:"+this.hostAddress+
		"|StatusMsg:"+this.statusMessage+
		"|status:"+status);

		// Add the link(s)..
		itr = this.getTransactionLinks().iterator();
		while (itr.hasNext())
		{
			TransactionLink tlnk = (TransactionLink)itr.next();
			sb.append(tlnk.toString());
		}
		
		sb.append("\n");
		return sb.toString();
	}


	public ArrayList<TransactionLink> getTransactionLinks() 
	{
		return transactionLinks;
	}

	public void setTransactionLinks(ArrayList<TransactionLink> transLnks)
	{
		this.transactionLinks = transLnks;
	}

	// Sort the links by the transaction id.
	// Links that are parents are sorted based
	// on the root transaction id.
	public ArrayList<TransactionLink> getTransactionLinksSorted()
	{
		if ((transactionLinks != null) && (transactionLinks.size() > 1))
		{
			Collections.sort(transactionLinks, new Comparator<TransactionLink>()
			{
				public int compare(TransactionLink a, TransactionLink b)
				{
					return a.compareTo(b);
				}
			});
		}
		return transactionLinks;
	}

	public String getAccountName() 
	{
		return accountName;
	}

	public void setAccountName(String accountName)
	{
		this.accountName = accountName;
	}

	public String getWorkflowName() 
	{
		// An attached workflow item's name takes precedence over the stored name.
		if (this.workflowItem != null)
			return workflowItem.getName();
		else
			return workflowName;
	}

	public void setWorkflowItem(IWorkflowItem wfItem)
	{
		this.workflowItem = wfItem;
	}

	public long getInboundDataSize()
	{
		return inboundDataSize;
	}

	public void setInboundDataSize(long inboundRecordSize)
	{
		this.inboundDataSize = inboundRecordSize;
	}
	
	public void addInboundDataSize(long addVal)
	{
		this.inboundDataSize += addVal;
	}
	
	public long getOutboundDataSize() 
	{
		return outboundDataSize;
	}

	public void setOutboundDataSize(long outboundRecordSize)
	{
		this.outboundDataSize = outboundRecordSize;
	}
	
	public void addOutboundDataSize(long addVal)
	{
		this.outboundDataSize += addVal;
	}
	
	public long getTransactionWfRefId()
	{
		return transactionWfRefId;
	}

	public void setTransactionWfRefId(long transactionWfRefId)
	{
		this.transactionWfRefId = transactionWfRefId;
	}

	public ArrayList<TransactionLink> getTransactionLinksByType(String type)
	{
		ArrayList<TransactionLink> retList = new ArrayList<TransactionLink>();
		Iterator<TransactionLink> i = getTransactionLinks().iterator();
		while(i.hasNext())
		{
			TransactionLink txnLink = i.next();
			// Null entries are skipped. The type argument must not be null.
			if((txnLink != null) && type.equals(txnLink.getType()))
			{
				retList.add(txnLink);
			}
		}
		return retList;
	}
	
	public String getTxnDsplyPercent()
	{
		return txnDsplyPercent;
	}

	public void setTxnDsplyPercent(String txnDsplyPercent)
	{
		this.txnDsplyPercent = txnDsplyPercent;
	}	
}
