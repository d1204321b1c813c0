/*
 * Derives an AWS Signature Version 4 signing key as a hex string for a workflow step. execute
 * reads ACTION through getArg, which expands session variables, but reads the other four inputs
 * raw. Only the action getSignatureKey does any work: it chains four HMAC-SHA256 rounds through
 * getSignatureKey and HmacSHA256. Messages collect in the errors list and are joined into ERROR,
 * with SUCCESS set to FALSE. retVal is a field, so each call resets its three keys before filling
 * them.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

public class AmazonSigningPlugin extends PluginBase {
	private static final long serialVersionUID = 1L;
	/**
	 * The same map object is returned by every call and rewritten each time, so a caller holding
	 * an earlier result sees it change on the next execute.
	 */
	private HashMap<String, String> retVal = new HashMap<>();
	private List<String> errors = new ArrayList<>(1);
	
	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {
		Log.debug(getWfKey(), this.getClass(), "<AmazonSigningPlugin> Executing Plugin Logic");
		
		// A fresh list each call keeps messages from an earlier call out of this call's ERROR.
		errors = new ArrayList<>(1);
		
		// These are the defaults: SUCCESS stays TRUE unless an error is added below, and an
		// unrecognised ACTION returns these values untouched.
		retVal.put("SUCCESS", "TRUE");
		retVal.put("ERROR", "");
		retVal.put("RESULT", "");
		
		String action = getArg(args, "ACTION");
		
		String region = args.get("REGION");
		String key = args.get("KEY");
		String dateStamp = args.get("DATE_STAMP");
		String serviceName = args.get("SERVICE_NAME");
		String debug = args.get("LOGGING");
		
		appendStatusMessage("AmazonSigningPlugin " + action + ": " + ((args.get(action)) != null ? args.get(action) : ""));
		if("getSignatureKey".equalsIgnoreCase(action)) {
			try {
				if ("TRUE".equalsIgnoreCase(debug))  {
					// the secret key itself is never written to the status messages
					appendStatusMessage("AmazonSigningPlugin KEY: ****");
					appendStatusMessage("AmazonSigningPlugin " + dateStamp + ": " + ((args.get(dateStamp)) != null ? args.get(dateStamp) :""));
					appendStatusMessage("AmazonSigningPlugin " + region + ": " + ((args.get(region)) != null ? args.get(region) :""));
					appendStatusMessage("AmazonSigningPlugin " + serviceName + ": " + ((args.get(serviceName)) != null ? args.get(serviceName) :""));
				}
				
				// Each of the four inputs only has to be non-null, so an empty string passes this
				// check and is hashed as given.
				if (region != null && key != null  && dateStamp != null  && serviceName  != null) {
					// printHexBinary gives uppercase hex of the 32-byte HMAC output, so RESULT is
					// 64 characters long.
					retVal.put("RESULT", DatatypeConverter.printHexBinary(getSignatureKey(key, dateStamp, region, serviceName)));
				}
				else {
					String errorMessage ="AmazonSigning error in getSignatureKey. All params are required. ";
					appendErrorMessage(errorMessage);
					errors.add(errorMessage);
				}
			} catch(Exception e) {
				String errorMessage = "AmazonSigning error in getSignatureKey: " + e.getMessage();
				appendErrorMessage(errorMessage);
				errors.add(errorMessage);
			}
		}
		
		// With one message, for example when an input is missing, ERROR holds just that text with
		// no newline added.
		if(!errors.isEmpty()) {
			retVal.put("ERROR", TextUtil.join(errors, "\n"));
			retVal.put("SUCCESS", "FALSE");
		}
		
		return retVal;
	}
	
	
	/**
	 * Looks up the value with a default through GeneralUtil.getOrElse, then expands session
	 * variables for this item; if expansion throws, the stack trace is printed and the value from
	 * before expansion is returned.
	 */
	private String getArg(HashMap<String, String> args, String argKey) {
		String arg = null;
		
		try {
			arg = GeneralUtil.getOrElse(args.get(argKey), "");
			arg = wfSession.expandWithSessionVars(wfItemId, arg);
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return arg;
	}
	
	
	/**
	 * ACTION is offered with a fixed choice list and the other names are plain strings, so the
	 * returned list mixes PluginInboundArg and String elements.
	 */
	public ArrayList<?> getInboundArgumentNames() {
		ArrayList<Object> inboundArgumentNames = new ArrayList<>();
		
		inboundArgumentNames.add(new PluginInboundArg("ACTION", new String[]{"getSignatureKey"}));
		inboundArgumentNames.add("KEY");
		inboundArgumentNames.add("DATE_STAMP");
		inboundArgumentNames.add("REGION");
		inboundArgumentNames.add("SERVICE_NAME");
		inboundArgumentNames.add("LOGGING");
			
		return inboundArgumentNames;
	}

	public ArrayList<String> getOutboundMapNames() {
		ArrayList<String> outboundMapNames = new ArrayList<>();
		
		outboundMapNames.add("SUCCESS");
		outboundMapNames.add("ERROR");
		outboundMapNames.add("RESULT");
		
		return outboundMapNames;
	}
	
	
	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("AWS_SIGNING_PLUGIN_DESCRIPTION");
	}
		
    /**
     * Runs getSignatureKey twice on one instance and prints SUCCESS for each run whose RESULT
     * matches the expected hex; the comparison ignores case because printHexBinary emits
     * uppercase.
     */
    public static void main(String[] args) throws IOException {
        try {
    	   AmazonSigningPlugin signnPlugin = new AmazonSigningPlugin();
           HashMap<String, String> argMap = new HashMap<>();
            
    	   argMap.put("KEY", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY");
    	   argMap.put("DATA", "TEST12");
    	   argMap.put("LOGGING", "TRUE");
    	      
    	   HashMap<String, String> returnMap = null;
    	   
           try {
            argMap.put("KEY", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY");
            argMap.put("ACTION", "getSignatureKey");
            argMap.put("DATE_STAMP", "20120215");
            argMap.put("REGION", "us-east-1");
            argMap.put("SERVICE_NAME", "iam");  
            returnMap = signnPlugin.execute(argMap);
            String success = returnMap.get("SUCCESS");
            String result = returnMap.get("RESULT");
            if ("f4780e2d9f65fa895f9c67b32ce1baf0b0d8a43505a000a1a9e090d414db404d".equalsIgnoreCase(result)) {
            	System.out.println("SUCCESS");
            }

            argMap.put("KEY", "wJalrXUtnFEMI/K7MDENG+bPxRfiCYEXAMPLEKEY");
            argMap.put("ACTION", "getSignatureKey");
            argMap.put("DATE_STAMP", "20150830");
            argMap.put("REGION", "us-east-1");
            argMap.put("SERVICE_NAME", "iam");  
            returnMap = signnPlugin.execute(argMap);
            success  = returnMap.get("SUCCESS");
             result = returnMap.get("RESULT");
            if ("c4afb1cc5771d871763a393e44b703571b55cc28424d1a5e86da6ed3c154a4b9".equalsIgnoreCase(result)) {
            	System.out.println("SUCCESS");
            }
           }
           catch(Exception e) {
        	   Log.debug(AmazonSigningPlugin.class, () ->  "AmazonSigningPlugin Exception occured : ", e);
           }
    } catch(Exception e) {
 	   Log.debug(AmazonSigningPlugin.class, () ->  "AmazonSigningPlugin Exception occured : ", e);
 	   System.err.println(e.getMessage());
       }
    }
    
    /**
     * Returns the HMAC-SHA256 of the UTF-8 bytes of data under key; a new Mac is created on every
     * call, so calls share no state.
     */
    static byte[] HmacSHA256(String data, byte[] key) throws Exception  {
         String algorithm="HmacSHA256";
         Mac mac = Mac.getInstance(algorithm);
         mac.init(new SecretKeySpec(key, algorithm));
         return mac.doFinal(data.getBytes("UTF-8"));
    }

    /**
     * Each round keys the next: the secret prefixed with AWS4 keys the date, that output keys the
     * region, then the service, then the literal aws4_request, giving a 32-byte key; any change in
     * order or input changes every later round.
     */
    static byte[] getSignatureKey(String key, String dateStamp, String regionName, String serviceName) throws Exception  {
        byte[] kSecret = ("AWS4" + key).getBytes("UTF-8");
        byte[] kDate = HmacSHA256(dateStamp, kSecret);
        byte[] kRegion = HmacSHA256(regionName, kDate);
        byte[] kService = HmacSHA256(serviceName, kRegion);
        byte[] kSigning = HmacSHA256("aws4_request", kService);
        return kSigning;
    }
    
      
}
