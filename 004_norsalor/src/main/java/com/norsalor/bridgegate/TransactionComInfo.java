package com.norsalor.bridgegate;

import com.google.common.collect.MapMaker;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.Serializable;
import java.util.Map;

/**
 * Holds the information for a single Adapter Interface. Users should <b>NOT</b>
 * typically interface with this class. Class exist for tracking adapter
 * specific information when working with transactions.
 */
public class TransactionComInfo implements Serializable
{
	private static final long serialVersionUID = 1L;
	protected String id = "";
	protected String transId = "";
	protected String type = "";
	protected StringBuffer errorMsg = new StringBuffer();
	protected StringBuffer statusMessage = new StringBuffer();
	/**
	 * Null keys and values are rejected by this concurrent map, which is why setAdapterAttributes
	 * filters out nulls.
	 */
	protected Map<String, String> adapterAttrib = new MapMaker().concurrencyLevel(2).makeMap();
	protected String adapterType = "";
	protected long recSize = 0;
	protected long totalTime = 0;

	public static String IN = "IN";
	public static String OUT = "OUT";

	public TransactionComInfo(String trnsId, String typ, Map attribs)
	{
		this.transId = trnsId;
		setType(typ);
		setAdapterAttributes(attribs);
	}

	public TransactionComInfo(String newid, String trnsId, String typ,
			String errMsg, String status, Map attribs, String adptType,
			long size, long totaltm)
	{
		// Attributes are applied before adptType, so the explicit adapter type overrides any
		// ADAPTER_TYPE attribute.
		this.id = newid;
		this.transId = trnsId;
		
		setType(typ);
		
		if (errMsg != null)
		{
			this.errorMsg = new StringBuffer(errMsg);
		}
		
		if (status != null)
		{
			this.statusMessage = new StringBuffer(status);
		}
		
		setAdapterAttributes(attribs);
		
		this.adapterType = adptType;
		this.recSize = size;
		this.totalTime = totaltm;
	}
	/**
	 * Method used internally for getting the id of the adapter that was used in
	 * this work flow.
	 * 
	 * @return the adapter id.
	 */
	public String getAdapterId()
	{
		return (String) getAdapterAttributes().get("ID");
	}

	/**
	 * Return communication name.
	 * 
	 * @return the communication name
	 */
	public String getName()
	{
		// Any type other than IN, including OUT and unmapped workflow types, reads OUTBOUND_NAME.
		if (IN.equals(type))
			return (String) getAdapterAttributes().get("NAME");
		else
			return (String) getAdapterAttributes().get("OUTBOUND_NAME");
	}

	/**
	 * Return adapter attributes.
	 * 
	 * @return the adapter attributes.
	 */
	public Map getAdapterAttributes()
	{
		return adapterAttrib;
	}

	/**
	 * Return the adapter type.
	 * 
	 * @return the adapter type (String).
	 */
	public String getAdapterType()
	{
		return adapterType;
	}

	/**
	 * Return the error message for this adapter.
	 * 
	 * @return the error message.
	 */
	public String getErrorMessage()
	{
		return errorMsg.toString();
	}

	/**
	 * @return the id
	 */
	public String getId()
	{
		return id;
	}

	/**
	 * Return the record size for the transaction.
	 * 
	 * @return the record size for the interface.
	 */
	public long getRecordSize()
	{
		return recSize;
	}

	/**
	 * Return the status message (if any errors occurred) for that interface.
	 * 
	 * @return status message for interface.
	 */
	public String getStatusMessage()
	{
		return statusMessage.toString();
	}

	/**
	 * Return the total time spent sending data or getting data from external
	 * systems.
	 * 
	 * @return return the total time (milliseconds) for getdata/senddata
	 *         operation execution.
	 */
	public long getTotalTime()
	{
		return totalTime;
	}

	/**
	 * Return this transaction id.
	 * 
	 * @return the transaction id.
	 */
	public String getTransId()
	{
		return transId;
	}

	/**
	 * Return the interface type.
	 * 
	 * @return the type IN or OUT.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Set the adapter attributes for this interface.
	 * 
	 * @param map
	 *            the adapter attributes.
	 */
	public void setAdapterAttributes(Map<String, Object> map)
	{
		// only entries with a String value are copied
		adapterAttrib.clear();
		if (map != null && !map.isEmpty())
		{
			for (Map.Entry<String, Object> e : map.entrySet())
			{
				if (e.getKey() != null && e.getValue() != null
						&& e.getValue() instanceof String)
				{
					adapterAttrib.put(e.getKey(), e.getValue().toString());
				}
			}
		}
		// A null map clears the attributes but keeps the current adapter type.
		if (map == null)
		{
			return;
		}
		// A non-null map always overwrites the adapter type, with null if ADAPTER_TYPE is absent.
		// A non-String value there throws ClassCastException.
		String str = (String) map.get("ADAPTER_TYPE");
		this.adapterType = str;
	}

	/**
	 * @param string
	 */
	public void setAdapterType(String string)
	{
		adapterType = string;
	}

	/**
	 * Set the error message for that adapter interface.
	 * 
	 * @param string
	 */
	public void setErrorMsg(String string)
	{
		// The argument must not be null, because StringBuffer rejects a null String.
		errorMsg = new StringBuffer(string);
	}

	/**
	 * Append to the error message for the interface.
	 * 
	 * @param string
	 */
	public void addErrorMsg(String string)
	{
		errorMsg.append(string);
	}

	/**
	 * Set the id for the interface.
	 * 
	 * @param str
	 */
	public void setId(String str)
	{
		id = str;
	}

	/**
	 * Set the record size.
	 * 
	 * @param l
	 */
	public void setRecordSize(long l)
	{
		recSize = l;
	}

	/**
	 * Set the status messages for this interface transfer.
	 * 
	 * @param string
	 */
	public void setStatusMessage(String string)
	{
		// The argument must not be null, because StringBuffer rejects a null String.
		statusMessage = new StringBuffer(string);
	}

	/**
	 * Append to the status messages for this interface transfer.
	 * 
	 * @param string
	 */
	public void addStatusMessage(String string)
	{
		statusMessage.append(string);
	}

	/**
	 * Set the total time that the interface application spent sending or
	 * getting data.
	 * 
	 * @param l
	 */
	public void setTotalTime(long l)
	{
		totalTime = l;
	}

	/**
	 * Set the tranasction id.
	 * 
	 * @param string
	 */
	public void setTransId(String string)
	{
		transId = string;
	}

	/**
	 * Set the type of interface. GET_DATA maps to IN and SEND_DATA to OUT.
	 * 
	 * @param string
	 */
	public void setType(String string)
	{
		type = getTypeByWFType(string);
	}

	/**
	 * Print out the object in a readable format for debugging.
	 * 
	 * @return the string representing the object.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(LocalizedText
				.getLocalizedString("TRANSCOMINFO")
				+ "\n");
		sb.append(LocalizedText.getLocalizedString("TYPE") + type + "\n"
				+ LocalizedText.getLocalizedString("ATTRIBUTES")
				+ getAdapterAttributes() + "\n"
				+ LocalizedText.getLocalizedString("TOTAL_TIME") + totalTime
				+ "\n");

		return sb.toString();
	}

	public String getTypeByWFType(String wfType)
	{
		// Only GET_DATA and SEND_DATA are mapped. Every other value, including IN, OUT and null,
		// is stored as given.
		String retVal = wfType;
		if ("GET_DATA".equals(wfType))
		{
			retVal = IN;
		}
		else if ("SEND_DATA".equals(wfType))
		{
			retVal = OUT;
		}
		return retVal;
	}
}
