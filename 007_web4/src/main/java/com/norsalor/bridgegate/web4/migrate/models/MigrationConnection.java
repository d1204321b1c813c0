/*
 * Sends one binary request to a migration server URL and returns the strings in its reply. The
 * body is a run of writeUTF records: the auth header, then the request code, then each parameter
 * in order. The reply is read back the same way until the stream ends.
 */
package com.norsalor.bridgegate.web4.migrate.models;

import com.norsalor.bridgegate.Version;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MigrationConnection {
	
public static ArrayList sendRequest(final String serverURL, String code, ArrayList parameters)throws Exception{
		
		 ArrayList retVal = new ArrayList();
		  
	        URL url = new URL(serverURL);
	        URLConnection con = url.openConnection();

	        con.setUseCaches(false);
	        con.setDoOutput(true);
	        con.setDoInput(true);

	        ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
	        DataOutputStream out = new DataOutputStream(byteOut);
	        
	        String authHeader = buildAuthHeader();
	        
	        // Each writeUTF record is a two-byte length followed by modified UTF-8 bytes, so "AB"
	        // becomes 00 02 41 42. A string over 65535 encoded bytes throws
	        // UTFDataFormatException.
	        out.writeUTF(authHeader);
	        
		    out.writeUTF(code);
		    
		    for(int i=0; i<parameters.size(); i++){
		    	// Every parameter must be a String, or this cast throws ClassCastException.
		    	String param = (String)parameters.get(i);
		    	out.writeUTF(param);
		    }

	        out.flush();
	        byte[] buf = byteOut.toByteArray();

	        con.setRequestProperty("Content-type", "application/octet-stream");
	        con.setRequestProperty("Content-length", "" + buf.length);
	        
	        DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
	        dataOut.write(buf);
	        dataOut.flush();      
	        dataOut.close();

	        DataInputStream in = new DataInputStream(con.getInputStream());
	        
	        // read strings until the response stream ends
	        try {
	            while (true) {
	                String stringValue = in.readUTF();
	                retVal.add(stringValue);
	            }
	        } catch (EOFException e) {
	            ;
	        }
	        in.close();
	        
		return retVal;
	}

	
    private static String buildAuthHeader(){
        try {
            StringBuilder hdr = new StringBuilder("AUTH_DATA: ");
            hdr.append("cv=" + URLEncoder.encode(Version.getVersion(), "UTF-8"));
            return hdr.toString();
        } catch (UnsupportedEncodingException ex) {
            throw new Error(ex);
        }
    }


}
