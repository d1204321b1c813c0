/*
 * Decodes base64 text from DATA and writes the bytes to the file named by TARGET_FILE, creating
 * missing parent directories first. Nothing is done when either argument is null or empty, and the
 * returned map is always empty. An I/O failure is only reported as a session error message.
 */
package com.plugin;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteSink;
import com.google.common.io.CharSource;
import com.google.common.io.Files;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.plugin.Iplugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class Base64DecodingPlugin extends PluginBase implements Iplugin {
	private static final String DELETE_FILE  = "DELETE_FILE";
		
	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {
		HashMap<String, String> result = new HashMap<>();
		
		String data = args.get("DATA");
		
		String fileName = args.get("TARGET_FILE");
		fileName = fileName != null ? FileUtil.makePathConsistant(fileName) : fileName;
		
		// Both inputs must be present and non-empty; otherwise the call returns without any
		// message.
		if(data != null && !data.isEmpty() && fileName != null && !fileName.isEmpty()) {
			try {
				File file = new File(fileName);
				Files.createParentDirs(file);
				
				decode(data, file);
			} catch (IOException e) {
				getWfSession().appendErrorMessage("Could not decode data: " + e.getMessage(), getWfItemId() );
			}
		}
		
		return result;
	}
	
	private void decode(String data, File file) throws IOException {
		CharSource source = CharSource.wrap(data);
		
		ByteSink target = Files.asByteSink(file);
		
		// Guava decodes while streaming into the file, so malformed input surfaces as an
		// IOException from copyTo, by which point the target file may already have been opened for
		// writing.
		BaseEncoding.base64().decodingSource(source).copyTo(target);
	}
	
	@SuppressWarnings("rawtypes")
	public ArrayList getInboundArgumentNames() {
		ArrayList<PluginInboundArg> inboundArgs = new ArrayList<>();
		
		inboundArgs.add(new PluginInboundArg("DATA", new String[] {}));
		inboundArgs.add(new PluginInboundArg("TARGET_FILE", new String[] {}));
		
		return inboundArgs;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getOutboundMapNames() {
		ArrayList<String> outbound = new ArrayList();
		
		return outbound;
	}
	
	public String getPluginDescription() {
		return "Base64 decode data to file";
	}

}
