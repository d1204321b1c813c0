package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is a sample plugin. It takes a CARTOON_NAME inbound argument and
 * returns a COPYRIGHT outbound argument.
 */
public class Sample3Plugin extends PluginBase {

	private static final long serialVersionUID = 1L;

	public String getPluginDescription(){
		return LocalizedText.getLocalizedString("SAMPLE3_PLUGIN_DESC");
	}

	/**
	 * The arguments arrive as the configured inbound arguments keyed by name.
	 */
	public HashMap execute(HashMap args) throws BridgeGateException {

		HashMap retVal = new HashMap();

		Log.debug(this.getWfKey(),
				this.getClass(), "<Sample3Plugin> Executing Plugin Logic");

		//Set cartoon to null if a cartoon isn't found in the arguments
		String cartoon = (String)args.get("CARTOON_NAME"); 

		// ***PERFORM YOU WORKFLOW LOGIC HERE **** 
		//
		// The InboundArguments that were configured will 
		// be transfered to the plugin as the "args" hashmap

		if (cartoon != null) {
			// Matching is case-insensitive and by substring, so "the flintstones" matches.
			if (cartoon.toUpperCase().indexOf("FLINTSTONE") != -1){	
				//here we did a lookup for one particular cartoon and a
				//one possible copyright for another.(GENERAL SAMPLE ONLY)
				retVal.put("COPYRIGHT", "Hanna-Barbera");
			}
			else if (cartoon.toUpperCase().indexOf("JETSON") != -1){
				retVal.put("COPYRIGHT", "Warner Brothers");
			}

		}
		else{
			//Return an outbound variable called copyright 
			//as an all cap word (e.g. UNKNOWN)
			retVal.put("COPYRIGHT", "UNKNOWN");
		}

		return retVal;

	}

	public ArrayList getOutboundMapNames(){
		//If you are returning any values to 
		//Bridgegate as outbound arguments, 
		//set a value for them here.

		ArrayList outboundMapNames = new ArrayList();
		// Names listed here are the outbound keys the plugin may set in execute.
		outboundMapNames.add("COPYRIGHT");
		return outboundMapNames;
	}

	public ArrayList getInboundArgumentNames(){
		//The contents of the inbound arguments
		//will be passed to the execute()

		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("CARTOON_NAME"); //lookup will be to cartoon names
		return inboundArgumentNames;
	}

}
