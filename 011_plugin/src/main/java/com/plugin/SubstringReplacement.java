/*
 * Replaces substrings in text given directly or read from a file, returns the result, and also
 * writes it to a file when one is named. execute starts from SOURCE_DATA, or from the contents of
 * SOURCE_FILE when that file exists. It applies each name=value pair from NVP in order through
 * TextUtil.replaceString, so later pairs see earlier replacements, and then writes to DEST_FILE.
 * Most failures are recorded with appendErrorMessage and processing continues; anything else is
 * rethrown as BridgeGateException.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Simple String replacement examples
 */
public class SubstringReplacement extends PluginBase  {

	private static final long serialVersionUID = 1L; 
	

	/**
	 * The empty body leaves the given map unchanged.
	 */
	@Override
	public void expandInboundMapNames(HashMap<String, String> hm) {
      
	}
    
	
	

	@Override
	public String getPluginDescription() {
		return "This plugin will search and replace all occurrences of the string or file with the replacement value in the data provided. \n\n" 
				+" SOURCE_DATA:  The data to search.\n" 
				+ " SOURCE_FILE:  The optional FILE to search.\n"  
				+ " DEST_FILE:    The optional DESTINATION FILE to be created\n"
				+ " NVP:          A list of Name Value Pairs to be used as search / replacement for source\n           "
				+ "    syntax:   name=value&name2=value2    values are URLEncoded.\n"
				+"RESULT_DATA:  The updated / resulting changed data.";
	}
	
	/**
	 * Exec the replacement
	 */
	public HashMap execute(HashMap args) throws BridgeGateException {
		HashMap retVal = new HashMap();
		try {
			String dataString = (String)args.get("SOURCE_DATA");
			String source_file = (String)args.get("SOURCE_FILE");
			source_file = source_file!=null ? FileUtil.makePathConsistant(source_file) : source_file;  
			String dest_file = (String)args.get("DEST_FILE");
			dest_file = dest_file!=null ? FileUtil.makePathConsistant(dest_file) : dest_file;  
			String nvp = (String)args.get("NVP");
			 
			appendStatusMessage("SOURCE_FILE=" + source_file);
			appendStatusMessage("DEST_FILE=" + dest_file);
			
			// 1. if we have a file, use that for the data source
			if (source_file != null && source_file.length() > 0) {
				try {
					if(new File(source_file).exists() == false){
						appendErrorMessage("Unable to locate file: " + source_file);
					}else{
						// Bytes are decoded with the platform's default charset.
						dataString =  new String (Files.readAllBytes(Paths.get(source_file)));
					}
				} catch (Exception e) {
					appendErrorMessage("Error reading file: " + e.getMessage());
				}
			}
			// With no SOURCE_DATA and no readable file, dataString is null and this throws into
			// the outer catch, which rethrows.
			appendStatusMessage("Data Size="  + dataString.length());
			String  [] pairs = nvp.split("&");
			// split drops trailing empty strings, so only an NVP made of nothing but "&"
			// characters, such as "&&", gives zero pairs; an empty NVP gives one empty pair.
			if (pairs.length == 0) {
				appendErrorMessage("NVP must be a set of name-=value& parmas. ");
			} 
			for (int i=0; i<pairs.length; i++){
				try {
					// Splits at the first "=" only, so a value may itself contain "=". The value is
					// URL-decoded in the default charset, which the data is read and written in.
					String [] keyValue = pairs[i].split("=", 2);
					if (keyValue == null || keyValue.length ==0) {
						continue;
					}else{
						String key = keyValue[0];
						appendStatusMessage("Replacing string " + key);
						String value = "";
						if (keyValue.length >1) {
							value = URLDecoder.decode(keyValue[1], Charset.defaultCharset()); 
						} 
						// For NVP "a=b&c=d%3D", every "a" becomes "b", then every "c" becomes
						// "d=".
						dataString = TextUtil.replaceString(dataString, key, value );
						
					}
				} catch (Exception e) {
					appendErrorMessage("Error processing name value " + e.getMessage());
				} 
			}
			
			if (dest_file != null && dest_file.length() > 0) {
				try {
	 				appendStatusMessage("Creating out file " + dest_file + " Size = " + dataString.length()); 
					// Written with the platform's default charset, matching how the source file
					// was read.
					Files.write(Paths.get(dest_file), dataString.getBytes());
					 
				} catch (Exception e) {
					appendErrorMessage("Error writing file " + dest_file + " Error: " + e.getMessage());
				}
			} else {
				// A missing DEST_FILE is reported as an error, but RESULT_DATA is still returned.
				appendErrorMessage("No dest file created. No filename passed in");
			}
			
			
			retVal.put("RESULT_DATA", dataString);

			return retVal;
		} catch (Exception e) {
			appendErrorMessage("Error in Substring Replacement " + e.getMessage());
			e.printStackTrace();
			throw new BridgeGateException(e.getMessage());
		}
	}

	public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("RESULT_DATA");
		return outboundMapNames;
	}

	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("SOURCE_DATA");
		inboundArgumentNames.add("SOURCE_FILE");
		inboundArgumentNames.add("NVP");
		inboundArgumentNames.add("DEST_FILE");
		return inboundArgumentNames;
	}
}
