/*
 * Reads and writes whole text files in a named charset, using BridgeGateController's default
 * encoding whenever the name is null or empty. Reading goes through createBufferedReader and
 * copies the stream in 1024-char chunks. Each outToFile overload turns its buffer into a String
 * and passes it down to the four-argument form. That form creates parent directories and writes
 * either to a plain FileOutputStream or to a stream opened by a Transaction. Reader and writer
 * factories accept either a charset name or an NIO encoder or decoder, and two helpers re-encode
 * bytes or strings between charsets.
 */
package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.atomic.InconsistentStateException;
import com.norsalor.bridgegate.atomic.Transaction;
import com.norsalor.bridgegate.atomic.TransactionException;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

public class UnicodeSupport
{

    /**
     * Loads the whole file into a buffer. A CharacterCodingException raised while reading becomes
     * a BridgeGateException built from the localized key plus the absolute path, and the reader is
     * closed in finally on both paths.
     */
    public static StringBuffer readFromFile(File file, String encoding) throws IOException, BridgeGateException
    {
        if (encoding == null || encoding.length() == 0) {
            encoding = BridgeGateController.getDefaultEncoding();
        }

        BufferedReader in = createBufferedReader(file, encoding);
        StringBuffer tmp = new StringBuffer();
        try {
            char inChar[] = new char[1024];
            int size = 0;
            // read returns -1 only at end of stream, and appending just the first size chars keeps
            // a short final chunk intact: 1500 chars arrive as 1024 and then 476.
            while ( ( size = in.read( inChar ) ) > -1 ) {
                tmp.append( inChar, 0, size );
            }
        } catch (CharacterCodingException cce) {
            throw new BridgeGateException(LocalizedText.encodeKey("ERR_UNABLE_TO_AUTODETECT") + file.getAbsolutePath());
        } finally {
            in.close();
        }
        return tmp;
    }

    public static StringBuffer readFromFile(String fileName, String encoding) throws IOException, BridgeGateException {
        if (encoding == null || encoding.length() == 0) {
            encoding = BridgeGateController.getDefaultEncoding();
        }

        return readFromFile(new File(fileName), encoding);
    }
    
    public static void outToFile(File file, StringBuffer sb, String encoding) throws IOException {
        if (encoding == null || encoding.length() == 0) {
            encoding = BridgeGateController.getDefaultEncoding();
        }
        
        outToFile(file, sb.toString(), encoding);
    }
    
    public static void outToFile(File file, StringBuilder sb, String encoding) throws IOException {
        if (encoding == null || encoding.length() == 0) {
            encoding = BridgeGateController.getDefaultEncoding();
        }

        outToFile(file, sb.toString(), encoding);
    }

    public static void outToFile(String filename, StringBuffer sb, String encoding) throws IOException {
        if (encoding == null || encoding.length() == 0) {
            encoding = BridgeGateController.getDefaultEncoding();
        }
        
        outToFile(new File(filename), sb.toString(), encoding);
    }

    public static void outToFile(String filename, StringBuilder sb, String encoding) throws IOException {
        if (encoding == null || encoding.length() == 0) {
            encoding = BridgeGateController.getDefaultEncoding();
        }

        outToFile(new File(filename), sb, encoding);
    }

    /**
     * Variant without a transaction; the transaction exceptions declared by the four-argument form
     * are rethrown as Error, so callers only handle IOException.
     */
    public static void outToFile(File file, String s, String encoding) throws IOException {
    	try {
			outToFile(file, s, encoding, null);
		} catch (InconsistentStateException ex) {
		  throw new Error(ex);
		} catch (TransactionException ex) {
	      throw new Error(ex);
		}
    }
    
    /**
     * With a non-null trx the output stream comes from trx.openOutputStream, so the write goes
     * through that transaction. Otherwise the file is created or truncated directly.
     */
    public static void outToFile(File file, String s, String encoding, Transaction trx) throws IOException, InconsistentStateException, TransactionException {
    	if (encoding == null || encoding.length() == 0) {
            encoding = BridgeGateController.getDefaultEncoding();
        }
        
        // Creating the parent directories first keeps the stream from failing on a missing folder.
        // A bare file name has no parent, and the result of mkdirs is ignored.
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        
        OutputStream fileOut;
        if (trx == null) {
          fileOut = new FileOutputStream(file);
        } else {
          fileOut = trx.openOutputStream(file);
        }
        
        // Closing the writer flushes the buffered text and also closes fileOut.
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(fileOut, encoding)))
        {
            out.write(s);
        }
    }
    
    /**
     * Decodes the bytes with from and encodes the text with to. An unknown charset name prints the
     * stack trace and yields an empty array instead of throwing.
     */
    public static byte[] convert( byte[] theBytes, String from, String to ) {
        byte[] result = new byte[0];
        try {
            String str = new String( theBytes, from );
            result = str.getBytes( to );
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    
    public static BufferedWriter createBufferWriter(File file, String encoding) throws IOException {
        if (encoding == null || encoding.length() == 0) {
            encoding = BridgeGateController.getDefaultEncoding();
        }
        
        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoding));
    }
    
    public static BufferedReader createBufferedReader(File file, String encoding) throws IOException {

        if (encoding == null || encoding.length() == 0) {
            encoding = BridgeGateController.getDefaultEncoding();
        }

        // The "ENCODING_BYTES" marker is checked before the name reaches InputStreamReader,
        // because it is not a charset name.
        if ("ENCODING_BYTES".equals(encoding)) {
            return new BufferedReader(
                    // ENCODING_BYTES reads with the platform default charset
                    new InputStreamReader(new FileInputStream(file)));

        } else {
            return new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(file), encoding
                    ));
        }
    }

    /**
     * A supplied encoder keeps the caller's error actions. A null encoder is replaced by a fresh
     * one for the default encoding, which reports unmappable characters as exceptions instead of
     * substituting them.
     */
    public static BufferedWriter createNioBufferWriter(File file, CharsetEncoder encoder) throws IOException {
        if (encoder == null) {
            encoder = Charset.forName(BridgeGateController.getDefaultEncoding()).newEncoder();
        }

        return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), encoder));
    }

    /**
     * A null decoder is replaced by a fresh decoder for the default encoding, which reports
     * malformed input as an exception instead of inserting replacement characters.
     */
    public static BufferedReader createNioBufferedReader(File file, CharsetDecoder decoder) throws IOException {
        if (decoder == null) {
            decoder = decoder = Charset.forName(BridgeGateController.getDefaultEncoding()).newDecoder();
        }

        return new BufferedReader(new InputStreamReader(new FileInputStream(file), decoder));
    }

    /**
     * Turns each char back into one ISO-8859-1 byte and decodes those bytes as UTF-8, which
     * recovers UTF-8 text that was read as Latin-1: "Ã©" (C3 A9) becomes "é". A null or empty
     * string is returned as given.
     */
    public static String iso88591ToUTF8(String isoString) {
        String utf8String = isoString;
          if (null != isoString && !isoString.equals("")) {
            try {
                byte [] stringBytesIso = isoString.getBytes( "ISO-8859-1" );
                utf8String = new String(stringBytesIso, "UTF-8");
            }
            catch (UnsupportedEncodingException ex) {
                 ex.printStackTrace();
            }
        }
        return utf8String;
        }
    
    /**
     * Returns the file contents as a String. On any IOException, including a missing file or an
     * unknown encoding name, it prints the stack trace and returns null.
     */
    public static String getDataFromFileAsString(String path, String encoding) throws IOException {
    	try {
    		BufferedReader in = createBufferedReader(new File(path), encoding);
        
        
    		StringBuffer resultsBF = new StringBuffer();
    		char[] inChar = new char[1024];
    		int size = 0;
        
    		while ( ( size = in.read( inChar ) ) > -1 ) 
    			resultsBF.append( inChar, 0, size );
        
    		in.close();
    		return resultsBF.toString();
    	} catch(IOException e) {
    		e.printStackTrace();
    		return null;
    	}
    }
}
