/*
 * Reads the file named by FILE, base64-encodes its bytes into RESULT, and deletes the file
 * afterwards when DELETE_FILE parses as true. encode streams the file through Guava's base64
 * encoder into a StringBuilder, so the whole encoded text is held in memory. A missing file or
 * empty name yields an empty map with no message. On an I/O failure a session error is added,
 * RESULT is left unset and the file is kept.
 */
package com.plugin;

import com.google.common.io.BaseEncoding;
import com.google.common.io.ByteSource;
import com.google.common.io.CharStreams;
import com.google.common.io.Files;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.plugin.Iplugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;

public class Base64EncodingPlugin extends PluginBase implements Iplugin {
	private static final String DELETE_FILE  = "DELETE_FILE";
		
	public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {
		HashMap<String, String> result = new HashMap<>();
		
		String fileName = args.get("FILE");
		
		fileName = fileName != null ? FileUtil.makePathConsistant(fileName) : fileName;
		
		// Boolean.parseBoolean is true only for the text true in any letter case, so a null or any
		// other value keeps the file.
		boolean delete = Boolean.parseBoolean(args.get(DELETE_FILE));
		
		if(fileName != null && !fileName.isEmpty()) {
			File file = new File(fileName);
			
			if(file.exists()) {
				try {
					CharSequence encoded = encode(file);
					result.put("RESULT", encoded.toString());
					
					// Deletion happens only after RESULT has been stored, so a failed encode never
					// removes the file.
					if(delete) {
						file.delete();
					}
				} catch (IOException e) {
					getWfSession().appendErrorMessage("Could not encode file " + fileName + ": " + e.getMessage(), getWfItemId());
				}
			}
		}
		
		return result;
	}
	
	private CharSequence encode(File file) throws IOException {
		ByteSource source = Files.asByteSource(file);
		
		StringBuilder data = new StringBuilder();				
		Writer writer = CharStreams.asWriter(data);
		OutputStream outputStream = BaseEncoding.base64().encodingStream(writer);
		
		source.copyTo(outputStream);
		
		// Closing the encoding stream writes the final bits and any = padding into data, so data
		// is complete only after this call.
		outputStream.close();
		
		return data;
	}
	
	@SuppressWarnings("rawtypes")
	public ArrayList getInboundArgumentNames() {
		ArrayList<PluginInboundArg> inboundArgs = new ArrayList<>();
		
		inboundArgs.add(new PluginInboundArg("FILE", new String[] {}));
		inboundArgs.add(new PluginInboundArg("DELETE_FILE", new String[] {"TRUE", "FALSE"}));
		
		return inboundArgs;
	}
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public ArrayList getOutboundMapNames() {
		ArrayList<String> outbound = new ArrayList();

		outbound.add("RESULT");		
		
		return outbound;
	}
	
	public String getPluginDescription() {
		return "Base64 encode file data to string";
	}

}
