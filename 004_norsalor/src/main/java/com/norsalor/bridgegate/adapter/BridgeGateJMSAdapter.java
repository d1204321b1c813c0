/*
 * Moves workflow data through JMS queues or topics. readDataFromAdapter takes the next message via
 * GetMessages, unless a file-name override is set, in which case it wraps that file.
 * writeDataToAdapter sends the stream text with SendMessages and then closes the sender. Both
 * derive the destination the same way: an empty DESTINATION_TYPE becomes QUEUE, the configured
 * name gets a "topic/" or "queue/" prefix when absent, and the result is expanded with session
 * variables. The fixed factory name "ConnectionFactory", a JNDI naming context factory and the
 * controller's JMS_URL locate the server. The localization methods map the single variable
 * DATA_SIZE between its core key and its localized label.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.adapter.jms.GetMessages;
import com.norsalor.bridgegate.adapter.jms.SendMessages;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class BridgeGateJMSAdapter extends AdapterBase implements IAdapter
{
	private static final long serialVersionUID = 1L;
    private InputStream iStream=null;

	@Override
	public String getAdapterType() {
		return "BridgeGateJMS";
	}

	/**
	 * Keeps the caller's map itself as the attribute map.
	 */
	@Override
	public void setAdapterAttributeMap(HashMap adapterMap) {
		attributeMap=adapterMap;
	}

	@Override
	public boolean isServiceSupported() {
		return true;
	}

	@Override
	public ArrayList<String> getInboundLocalizedSessionVars() {
		ArrayList list=new ArrayList(1);
		list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
		return list;
	}

	@Override
	public HashMap getDefaultSessionVarValues() {
		HashMap map=new HashMap();
		map.put("DATA_SIZE", "0");
		return map;
	}

	@Override
    public ArrayList<String> getOutboundLocalizedSessionVars() {
		ArrayList list=new ArrayList(1);
		list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
		return list;
	}

	/**
	 * Maps the localized DATA_SIZE label back to the key "DATA_SIZE"; any other name is returned
	 * unchanged.
	 */
	@Override
	public String getInboundCoreSessionVar(String varName) {
		String coreVal=varName;
		if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) coreVal="DATA_SIZE";
		return coreVal;
	}

	@Override
	public String getOutboundCoreSessionVar(String varName)
	{
		String coreVal=varName;
		if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) coreVal="DATA_SIZE";
		return coreVal;
	}

	/**
	 * Reverse of the core mapping: only "DATA_SIZE" is replaced by its localized label.
	 */
	@Override
	public String getInboundLocalizedSessionVar(String varName) {
		String locVal=varName;
		if (varName.equals("DATA_SIZE")) locVal=LocalizedText.getLocalizedString("DATA_SIZE");
		return locVal;
	}

	@Override
	public String getOutboundLocalizedSessionVar(String varName) {
		String locVal=varName;
		if (varName.equals("DATA_SIZE")) locVal=LocalizedText.getLocalizedString("DATA_SIZE");
		return locVal;
	}

	/**
	 * Turns "" into null; null stays null, and any other value is cast to String.
	 */
	private String emptyToNull(Object input) {
		if("".equals(input)) {
			return null;
		} else {
			return (String)input;
		}
	}

	/******************************************************
	 * Returns specific keys used by this adapter.
	 * Only needed if specific values need written
	 * out to translators and the like.
	 *****************************************************/
	@Override
	public ArrayList<String> getInboundSpecificKeys() {
		ArrayList retVal = new ArrayList();

		retVal.add("USE_JNDI");
		retVal.add("QUEUE_OR_TOPIC_NAME");
		retVal.add("USERNAME");
		retVal.add("PASSWORD");
		retVal.add("QUEUE_MANAGER");

		return retVal;
	}

	/***************************************************
	 * Returns specific keys used by this adapter.
	 * Only needed if specific values need written
	 * out to translators and the like.
	 *****************************************************/
	@Override
	public ArrayList<String> getOutboundSpecificKeys()
	{
		ArrayList retVal = new ArrayList();

		retVal.add("USE_JNDI");
		retVal.add("QUEUE_OR_TOPIC_NAME");
		retVal.add("USERNAME");
		retVal.add("PASSWORD");
		retVal.add("QUEUE_MANAGER");

		return retVal;
	}

	@Override
	public boolean commit()
	{
		return false;
	}

	@Override
	public boolean rollback()
	{
		return false;
	}

	@Override
	public boolean finalizeAction()
	{
		return false;
	}

	/**
	 * Offers two inputs: a select between QUEUE and TOPIC, and a text field for the destination
	 * name.
	 */
	@Override
	public java.util.List<AdapterArg> getInboundArgumentNames()
	{
		java.util.List<AdapterArg> inboundArgumentNames = new java.util.ArrayList<>();

		inboundArgumentNames.add(new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_DESTINATION_TYPE"),    "DESTINATION_TYPE",          new String[]{"QUEUE", "TOPIC"}, new String[]{"DESTINATION_TYPE"}, new String[]{""}, "QUEUE", ""));
		inboundArgumentNames.add(new AdapterArg("TEXT", LocalizedText.getLocalizedString("LBL_DESTINATION_NAME"),    "QUEUE_OR_TOPIC_NAME",       new String[]{"QUEUE_OR_TOPIC_NAME"},        new String[]{""}, "", ""));

		return inboundArgumentNames;
	}

	/**
	 * Returns the expanded name without the queue/ or topic/ prefix that read and write add.
	 */
	public String getQueueOrTopicName()
    {
        String id        = (String)getAdapterAttributeMap().get("ID");
        String queueName = (String)attributeMap.get("QUEUE_OR_TOPIC_NAME");
		return expandWithSessionVars(id, queueName, "QUEUE_OR_TOPIC_NAME");
    }

	public String getDestinationType()
	{
		String id = (String)getAdapterAttributeMap().get("ID");
		String destinationType = (String)getAdapterAttributeMap().get("DESTINATION_TYPE");
		return expandWithSessionVars(id, destinationType, "DESTINATION_TYPE");
	}

    @Override
    public DataStream readDataFromAdapter() throws Exception
    {
        String connectionFactoryName = "ConnectionFactory";

        String CTX_FACTORY = "org.jnp.interfaces.NamingContextFactory";
        String INIT_URL = BridgeGateController.getInstance().JMS_URL;

		// Preset to "0" so the variable has a value even if the receive below fails.
		wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "0");

		String id = wfItem.getId();

		String destinationType      = (String)getAdapterAttributeMap().get("DESTINATION_TYPE");

        String queueName = (String)attributeMap.get("QUEUE_OR_TOPIC_NAME");

		// Only the exact text "TOPIC" selects a topic; any other value, such as "topic", is
		// handled as a queue.
		if(destinationType == null || destinationType.length() == 0)
		{
			destinationType = "QUEUE";
		}

		if("TOPIC".equals(destinationType))
		{
			// For example, "orders" becomes "topic/orders", while "topic/orders" is left as is.
			if (!queueName.startsWith("topic/"))
			{
				queueName = "topic/" + queueName;
			}
		}
		else
		{
			if (!queueName.startsWith("queue/"))
			{
				queueName = "queue/" + queueName;
			}
		}

		// Expansion runs after prefixing and is keyed by the workflow item id here, whereas a
		// write prefers the ID attribute.
		queueName = expandWithSessionVars(id, queueName, "QUEUE_OR_TOPIC_NAME");

		DataStream srcDataStream = null;

		if (wfSession.getFileNameOverride() == null)
		{
			GetMessages rec = new GetMessages();
			String txtMsg = rec.getNextMessage(destinationType, connectionFactoryName, queueName, CTX_FACTORY, INIT_URL, getWorkFlowItem());

			if(wfItem != null) //this should always be
			{
				// DATA_SIZE counts the message's characters, not its bytes.
				int msgLen = (txtMsg != null) ? txtMsg.length() : 0;

				// A received message keeps the read loop going, and a null message ends it.
				setHasMoreData(txtMsg != null);
				wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + msgLen);
				if(msgLen > 0)
				{
					wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "TRUE");
				}
				else
				{
					wfSession.addWfItemVar(wfItem.getId(), "DATA_FOUND", "FALSE");
				}

			}
			// With no message the method returns null instead of an empty stream.
			if(txtMsg != null)
			{
			    srcDataStream = new DataStream(new StringBuffer(txtMsg));
			}

		}
		else
		{
			File file = new File(wfSession.getFileNameOverride().toString());
			srcDataStream = new DataStream(file);
	        // In the file branch DATA_SIZE is the file length in bytes.
	        wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + file.length());
		}

		return srcDataStream;
    }

    @Override
    public boolean writeDataToAdapter(DataStream dc) throws Exception
    {
        String connectionFactoryName = "ConnectionFactory";

        String CTX_FACTORY = "org.jnp.interfaces.NamingContextFactory";
        String INIT_URL = BridgeGateController.getInstance().JMS_URL;

    	String id        = (String)attributeMap.get("ID");
    	// The ID attribute is preferred; the workflow item id is used only when ID is absent.
    	if(id == null) id = wfItem.getId();
		String destinationType      = (String)getAdapterAttributeMap().get("DESTINATION_TYPE");
    	String queueName = (String)attributeMap.get("QUEUE_OR_TOPIC_NAME");
		if(destinationType == null || destinationType.length() == 0)
		{
			destinationType = "QUEUE";
		}

		if("TOPIC".equals(destinationType))
		{
			if (!queueName.startsWith("topic/"))
			{
				queueName = "topic/" + queueName;
			}
		}
		else
		{
			if (!queueName.startsWith("queue/"))
			{
				queueName = "queue/" + queueName;
			}
		}

		queueName = expandWithSessionVars(id, queueName, "QUEUE_OR_TOPIC_NAME");

    	SendMessages sender = new SendMessages(destinationType, connectionFactoryName, queueName, CTX_FACTORY, INIT_URL, null, null, getWorkFlowItem());

		// The message text is decoded with the session encoding, and DATA_SIZE below counts its
		// characters.
		String data = dc.getAsString(wfSession.getEncoding());

		sender.send(data, destinationType);

		sender.close(destinationType);
    	sender = null;

		// The status message is added only after send and close have both returned.
		getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MSG_JMS_MESSAGE_SENT"));

		wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + data.length());
    	return true;
    }

	/******************************************************
	 *
	 * Called when data has been read or written to
	 * Adapter. Closes the input stream, if any.
	 *
	 *****************************************************/
	 @Override
	 public void closeDataCollector(boolean status)
    {
        try
        {
            if(iStream != null)
            {
                iStream.close();
            }
            iStream=null;
        }
        catch(Exception e)
        {
            Log.exception(this.getWfKey(), this.getClass(), e);
        }
    }

}
