/*
 * Holds a workflow step until an AS2 server event of a chosen type arrives, a time limit passes,
 * or the workflow is killed. execute turns the topic label and up to three event-type descriptions
 * into topic paths and type codes, registers the plugin with both the remote and local publishers,
 * then polls the shared retVal map every five seconds. consumeEvent, the only other writer of
 * EXECUTED_EVENT_TYPE besides execute's own timeout and cancel paths, bit-tests each delivered
 * event against the configured codes. On a match it records the code and copies the event's data
 * into the session and retVal, which ends the loop. The finally block removes the registration on
 * every exit path.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.events.AS2ServerEvent;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.consumer.BridgeGateLocalEventConsumer;
import com.norsalor.bridgegate.events.consumer.BridgeGateRemoteEventConsumer;
import com.norsalor.bridgegate.events.publisher.BridgeGateLocalEventPublisher;
import com.norsalor.bridgegate.events.publisher.BridgeGateRemoteEventPublisher;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Bridge Gate Plugin to wait for events and pull values into the
 * workflow session.
 */
public class AS2ServerEventPlugin extends PluginBase implements
		BridgeGateRemoteEventConsumer, BridgeGateLocalEventConsumer 
{

	private static final long serialVersionUID = 1L;
	/**
	 * The three type fields hold type codes as strings once execute has mapped them, and
	 * consumeEvent reads them, so they must be set before the plugin is registered with the
	 * publishers.
	 */
	private String EVENT_TOPIC; // topic to listen for
	private String EVENT_TYPE1; // event to wait for before proceeding
	private String EVENT_TYPE2; // different event to wait for before
								// proceeding
	private String EVENT_TYPE3; // different event to wait for before
								// proceeding

	private final HashMap<String, String> retVal = new HashMap<String, String>();
	
	public String getPluginDescription()
	{
		return LocalizedText.getLocalizedString("AS2_PLUGIN_DESCR");
	}
	
	@Override
	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException 
	{
		try
		{
			Log.info(getWfKey(), this.getClass(), "Executing Plugin Logic");
			
			EVENT_TOPIC = args.get("EVENT_TOPIC");
			EVENT_TYPE1 = args.get("EVENT_TYPE1");
			EVENT_TYPE2 = args.get("EVENT_TYPE2");
			EVENT_TYPE3 = args.get("EVENT_TYPE3");
			String TIMEOUT_IN_SECONDS = args.get("TIMEOUT_IN_SECONDS");
			
			// The topic is the only required argument; without it the step fails before anything
			// is registered.
			if (EVENT_TOPIC == null)
			{
				Log.debug(getWfKey(), this.getClass(), "<AS2ServerEventPlugin:" + wfItemName + "> EVENT_TOPIC was null");
				throw new BridgeGateException(LocalizedText.encodeKey("AS2_EVENT_EXP"));
			}
			
			// The two labels offered by getInboundArgumentNames become topic paths; any other
			// value is used as the topic exactly as given.
			if ("Receiving AS2 Messages".equals(EVENT_TOPIC))
			{
				EVENT_TOPIC = "topic/bridgegate/as2server/getevents";
			}
			else if ("Sending AS2 Messages".equals(EVENT_TOPIC))
			{
				EVENT_TOPIC = "topic/bridgegate/as2server/sendevents";
			}
			
			if (EVENT_TYPE1 == null)
			{
				Log.debug(getWfKey(), this.getClass(),"EVENT_TYPE1 was null, will listen for any event to occur");
			}
			else
			{
				// A known description is replaced by its code, turned into a string by the
				// empty-string concatenation; an unknown description becomes null, which
				// consumeEvent treats the same as an unset type.
				EVENT_TYPE1 = AS2ServerEvent.typesByDescription.get(EVENT_TYPE1) != null ? "" + AS2ServerEvent.typesByDescription.get(EVENT_TYPE1) : null;
			}
			
			if (EVENT_TYPE2 == null)
			{
				Log.debug(getWfKey(), this.getClass(),"EVENT_TYPE2 was null, ignoring Event Type 2.");
			}
			else
			{
				EVENT_TYPE2 = AS2ServerEvent.typesByDescription.get(EVENT_TYPE2) != null ? "" + AS2ServerEvent.typesByDescription.get(EVENT_TYPE2) : null;
			}
			
			if (EVENT_TYPE3 == null)
			{
				Log.debug(getWfKey(), this.getClass(),"EVENT_TYPE3 was null, ignoring Event Type 3.");
			}
			else
			{
				EVENT_TYPE3 = AS2ServerEvent.typesByDescription.get(EVENT_TYPE3) != null ? "" + AS2ServerEvent.typesByDescription.get(EVENT_TYPE3) : null;
			}
							
			// The timeout stays a string here and is parsed on each pass of the loop, so a
			// non-numeric value throws NumberFormatException on the first pass (still after the
			// finally-protected registration).
			if (TIMEOUT_IN_SECONDS == null)
			{
				Log.debug(getWfKey(), this.getClass(),"TIMEOUT_IN_SECONDS was null, will listen for 2 hours maximum before giving up");
				TIMEOUT_IN_SECONDS = "7200"; // 2 hours
			}
			
			Log.debug(getWfKey(), this.getClass(),"EVENT_TOPIC: " + EVENT_TOPIC);
			Log.debug(getWfKey(), this.getClass(),"EVENT_TYPE1: " + EVENT_TYPE1 + "/" + AS2ServerEvent.typesByCode.get(EVENT_TYPE1));
			Log.debug(getWfKey(), this.getClass(),"EVENT_TYPE2: " + EVENT_TYPE2 + "/" + AS2ServerEvent.typesByCode.get(EVENT_TYPE2));
			Log.debug(getWfKey(), this.getClass(),"EVENT_TYPE3: " + EVENT_TYPE3 + "/" + AS2ServerEvent.typesByCode.get(EVENT_TYPE3));
			Log.debug(getWfKey(), this.getClass(),"TIMEOUT_IN_SECONDS: " + TIMEOUT_IN_SECONDS);
			
			// Registering with both publishers on the same topic lets events from either source
			// reach consumeEvent.
			BridgeGateRemoteEventPublisher.getInstance().addEventConsumer(this, EVENT_TOPIC);
			BridgeGateLocalEventPublisher.getInstance().addEventConsumer(this, EVENT_TOPIC);
			
			int totalTime = 0;
			// Only consumeEvent, the timeout branch or the cancel branch set this key, so the loop
			// runs until one of them does.
			while (retVal.get("EXECUTED_EVENT_TYPE") == null)
			{
				try
				{
					Thread.sleep(5000); // 5 seconds
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				
				Log.debug(getWfKey(), this.getClass(),"Waiting for one of these events to occur for topic [" 
						+ EVENT_TOPIC + "] [" 
						+ AS2ServerEvent.typesByCode.get("" + EVENT_TYPE1) + "," 
						+ AS2ServerEvent.typesByCode.get("" + EVENT_TYPE2) + "," 
						+ AS2ServerEvent.typesByCode.get("" + EVENT_TYPE3) + "]");
				
				// Time is counted in 5-second steps, not measured: with the default 7200 the check
				// first passes at 7205, after 1441 sleeps.
				totalTime += 5;

				if (totalTime > Integer.parseInt(TIMEOUT_IN_SECONDS))
				{
					// On timeout the marker TIMEOUT is stored so the caller can tell it apart from
					// a real event code.
					wfSession.getWfItemById(wfItemId).appendStatusMessage("Timeout Occurred");
					Log.debug(getWfKey(), this.getClass(),"Timeout occurred before event, proceeding with workflow");
					retVal.put("EXECUTED_EVENT_TYPE", "TIMEOUT");
					break;
				}
				
				Log.debug(getWfKey(), this.getClass(),"wfSession.isKillWorkflowFromWorkflowEvent(): " + wfSession.isKillWorkflowFromWorkflowEvent());
				// The kill check runs after the timeout check and returns at once with
				// USER_CANCELLED; the finally block still unregisters.
				if (wfSession.isKillWorkflowFromWorkflowEvent())
				{
					retVal.put("EXECUTED_EVENT_TYPE", "USER_CANCELLED");
					return retVal;
				}
			}
			
			if (retVal.get("EXECUTED_EVENT_TYPE") != null)
			{
				Log.debug(getWfKey(), this.getClass(),"Event [" 
						+ retVal.get("EXECUTED_EVENT_TYPE") + "/" + AS2ServerEvent.typesByCode.get("" + retVal.get("EXECUTED_EVENT_TYPE")) 
						+ "] executed, proceeding");					
			}		
		}
		catch (BridgeGateException e)
		{
			// Only BridgeGateException is caught and rethrown; other runtime exceptions pass
			// through, with the finally block still run.
			e.printStackTrace();
			throw e;
		}
		finally {
			// Unregistering here keeps later events on the topic from writing into this plugin's
			// retVal and session item.
			BridgeGateRemoteEventPublisher.getInstance().removeEventConsumer(this, EVENT_TOPIC);
			BridgeGateLocalEventPublisher.getInstance().removeEventConsumer(this, EVENT_TOPIC);
		}
		
		return retVal;
	}
	
	/**
	 * Receives event
	 */
	@Override
	public void consumeEvent(BridgeGateEvent e)
	{
		// Called once per delivered event after registration; each of the three types is tested
		// separately against the event's type bits.
		Log.debug(getWfKey(), this.getClass(),"Event [" + e.getClass() + "] occurred of type: " + e.getType());
		
		// A match needs any shared bit: configured code 4 and event type 6 give 6 & 4 = 4, a
		// match, while event type 2 gives 0. Null or empty codes are skipped.
		if (EVENT_TYPE1 != null && EVENT_TYPE1.length() > 0 
				&& (e.getType() & Integer.parseInt(EVENT_TYPE1)) != 0)
		{
			retVal.put("EXECUTED_EVENT_TYPE", "" + EVENT_TYPE1);
			storeEventDataIntoWorkflowSession(e);
			wfSession.getWfItemById(wfItemId).appendStatusMessage("Event " + EVENT_TYPE1 + "/" + AS2ServerEvent.typesByCode.get(EVENT_TYPE1) + " occurred");
			Log.debug(getWfKey(), this.getClass(),"EVENT_TYPE1 occurred"); 
		}
		
		// The three checks are independent, so an event matching several types runs each block,
		// and EXECUTED_EVENT_TYPE ends as the last match (type 3 over type 2 over type 1).
		if (EVENT_TYPE2 != null && EVENT_TYPE2.length() > 0 
				&& (e.getType() & Integer.parseInt(EVENT_TYPE2)) != 0)
		{
			retVal.put("EXECUTED_EVENT_TYPE", "" + EVENT_TYPE2);
			storeEventDataIntoWorkflowSession(e);
			wfSession.getWfItemById(wfItemId).appendStatusMessage("Event " + EVENT_TYPE2 + "/" + AS2ServerEvent.typesByCode.get(EVENT_TYPE2) + " occurred");
			Log.debug(getWfKey(), this.getClass(),"EVENT_TYPE2 occurred"); 
		}
		
		if (EVENT_TYPE3 != null && EVENT_TYPE3.length() > 0 
				&& (e.getType() & Integer.parseInt(EVENT_TYPE3)) != 0)
		{
			retVal.put("EXECUTED_EVENT_TYPE", "" + EVENT_TYPE3);
			storeEventDataIntoWorkflowSession(e);
			wfSession.getWfItemById(wfItemId).appendStatusMessage("Event " + EVENT_TYPE3 + "/" + AS2ServerEvent.typesByCode.get(EVENT_TYPE3) + " occurred");
			Log.debug(getWfKey(), this.getClass(),"EVENT_TYPE3 occurred"); 
		}
	}
	
	/**
	 * Copies every entry of the event's data map, as its toString text, both into the session
	 * variables of this workflow item and into retVal.
	 */
	private void storeEventDataIntoWorkflowSession(BridgeGateEvent e)
	{
		for (Map.Entry<String,Serializable> entry : e.getDataMap().entrySet())
		{
		    String key = entry.getKey();
		    String value = entry.getValue().toString();
		    
		    Log.debug(getWfKey(), this.getClass(),"Adding WFSessionVar: " + key + "/" + value);
		    wfSession.putSessionVar(wfItemId, key, value);
			retVal.put(key, value);
		}
	}
	
	/**
	 * Declares only EXECUTED_EVENT_TYPE, though execute can also return the event data keys added
	 * by storeEventDataIntoWorkflowSession.
	 */
	@Override
	public ArrayList getOutboundMapNames()
	{
		ArrayList<Serializable> outboundMapNames = new ArrayList<Serializable>();
		outboundMapNames.add("EXECUTED_EVENT_TYPE");
		
		return outboundMapNames;
	}
	
	@Override
	public ArrayList getInboundArgumentNames()
	{
		ArrayList<Serializable> inboundArgumentNames = new ArrayList<Serializable>();
		inboundArgumentNames.add(new PluginInboundArg("EVENT_TOPIC",
				new String[] { "Receiving AS2 Messages",
						"Sending AS2 Messages" }));
		inboundArgumentNames.add(new PluginInboundArg("EVENT_TYPE1",
				this.getPluginArgs()));
		inboundArgumentNames.add(new PluginInboundArg("EVENT_TYPE2",
				this.getPluginArgs()));
		inboundArgumentNames.add(new PluginInboundArg("EVENT_TYPE3",
				this.getPluginArgs()));
		inboundArgumentNames.add("TIMEOUT_IN_SECONDS");

		return inboundArgumentNames;
	}
	
	private String[] getPluginArgs()
	{
		// The first entry is the localized select prompt; the others are descriptions that execute
		// looks up in AS2ServerEvent.typesByDescription.
		return new String[] { LocalizedText.getLocalizedString("SELECT"),
				"SIGNED_DATA", "ENCRYPTED_DATA", "COMPRESSED_DATA",
				"VERIFIED_SIGNATURE", "DECRYPTED_DATA", "DECOMPRESSED_DATA",
				"UNABLE_TO_SIGN_DATA", "UNABLE_TO_ENCRYPT_DATA",
				"UNABLE_TO_COMPRESS_DATA", "UNABLE_TO_VERIFY_SIGNATURE",
				"UNABLE_TO_DECRYPT_DATA", "UNABLE_TO_DECOMPRESS_DATA",
				"AS2_MESSAGE_SEND_SUCCESS", "AS2_MESSAGE_SEND_FAIL",
				"AS2_MESSAGE_RECEIVE_SUCCESS", "AS2_MESSAGE_RECEIVE_FAIL",
				"CREATE_DYNAMIC_PDC", "DECRYPTION_NOT_REQUIRED",
				"DECOMPRESSION_NOT_REQUIRED", "VERIFY_SIGNATURE_NOT_REQUIRED",
				"ENCRYPTION_NOT_REQUIRED", "COMPRESSION_NOT_REQUIRED",
				"SIGNATURE_NOT_REQUIRED",
				"AS2_MDN_IS_REQUESTED",
				"AS2_NO_MDN_IS_REQUESTED",
				"SIGNATURE_NOT_REQUIRED",
				"AS2_UNABLE_TO_SEND_MDN", 
				"AS2_MDN_SENT",
				"AS2_MDN_RECEIVED",
				"AS2_MDN_VERIFIED_SIGNATURE"};
	}
}
