/*
 * Rewrites a file in place so that a separator follows every chunk of up to 80 bytes read from it.
 * execute reads the whole file into memory, appending INSERT_STRING after each read. It then
 * writes the result to a temporary file beside the source and moves that file over the original.
 * Any failure is rethrown as a BridgeGateException, and no outbound variables are produced.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This plugin rewrites the source file, inserting INSERT_STRING after every 80 bytes
 *
 * <table class="datasource">
 * <tr>
 * <th>Plugin Inbound Variable Name</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>FILE_LOCATION</td>
 * <td>The full path and filename of the file to process.</td>
 * </tr>
 *
 * <tr>
 * <td>INSERT_STRING</td>
 * <td>The character(s) to insert after every 80 characters in the file you are processing.</td>
 * </tr>
 *
 * </table>
 *
 * <table class="datasource">
 *
 * <tr>
 * <th>Plugin Outbound Variable Name</th>
 * <th>Description</th>
 * </tr>
 *
 * </table>
 */
public class Create80LengthColumnsPlugin
    extends PluginBase
{
    private static final long serialVersionUID = 1L;

    /**
     * Sample run against ./80co.in in the working directory, using "|" as the separator; errors
     * are only printed.
     */
    public static void main(String[] args)
    {
        try
        {
            HashMap hm = new HashMap();
            hm.put("FILE_LOCATION", "./80co.in");
            hm.put("INSERT_STRING", "|");
            Create80LengthColumnsPlugin c80 = new Create80LengthColumnsPlugin();
            c80.execute(hm);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public String getPluginDescription()
    {
        return LocalizedText.encodeKey("ENCRYPT_Create80LengthColumnsPlugin_DESCR");
    }

    public HashMap execute(HashMap args)
        throws BridgeGateException
    {
        Log.debug(this.getWfKey(), this.getClass(), "*********** START Create80LengthColumnsPlugin EXECUTE **************");
        HashMap retVal = new HashMap();

        try
        {
            String fileName = (String) args.get("FILE_LOCATION");
            fileName = fileName != null ? FileUtil.makePathConsistant(fileName) : fileName;

            String insertString = (String) args.get("INSERT_STRING");
            // A null or empty INSERT_STRING falls back to a newline, so the default output has
            // lines of up to 80 bytes.
            insertString = (insertString == null || insertString.length() == 0) ? "\n" : insertString;

            try (InputStream is = new FileInputStream(fileName))
            {
                byte[] bytes = new byte[80];
                int numRead = 0;
                StringBuffer buffer = new StringBuffer();

                // The separator is added after every read, including the last partial one. With
                // full reads, a 170-byte file and "|" become 80 bytes, |, 80 bytes, |, 10 bytes, |
                // (173 characters). An empty file hits end of stream at once and is rewritten
                // empty.
                while ((numRead = is.read(bytes)) >= 0)
                {
                    buffer.append(new String(bytes, 0, numRead));
                    Log.debug(this.getWfKey(), this.getClass(), "Appending " + numRead + " bytes: " + new String(bytes));
                    buffer.append(insertString);
                    bytes = new byte[80];
                }

                Log.debug(this.getWfKey(), this.getClass(), "Closing source file " + fileName);
                is.close();
                File file = new File(fileName);
                // The temporary file is created in the source's own directory, so the final move
                // replaces the source within that same directory.
                File tmpFile = File.createTempFile("c80", ".tmp", file.getAbsoluteFile().getParentFile());

                Log.debug(this.getWfKey(), this.getClass(), "Creating new file " + tmpFile);
                try (BufferedWriter out = new BufferedWriter(new FileWriter(tmpFile)))
                {
                    Log.debug(this.getWfKey(), this.getClass(), "Writing data to file size=" + buffer.length());
                    out.write(buffer.toString());
                } catch (Exception e)
                {
                    // On a write failure the partial temporary file is removed before the error
                    // reaches the outer handler, and the source file is left as it was.
                    tmpFile.delete();
                    throw e;
                }

                Log.debug(this.getWfKey(), this.getClass(), "Replacing source file " + fileName);
                // REPLACE_EXISTING lets the move overwrite the source; until this step the
                // original content is unchanged.
                Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (Exception e)
        {
            Log.debug(this.getWfKey(), this.getClass(), "*********** EXCEPTION **************");
            e.printStackTrace();
            // Only the message survives in the wrapped exception; the stack trace goes to standard
            // error.
            throw new BridgeGateException(e.getMessage());
        }

        Log.debug(this.getWfKey(), this.getClass(), "*********** END Create80LengthColumnsPlugin EXECUTE NO EXCEPTIONS **************");

        return retVal;
    }

    /**
     * Empty because execute never fills its result map.
     */
    public ArrayList getOutboundMapNames()
    {
        ArrayList outboundMapNames = new ArrayList();

        return outboundMapNames;
    }

    public ArrayList getInboundArgumentNames()
    {
        ArrayList inboundArgumentNames = new ArrayList();
        inboundArgumentNames.add("FILE_LOCATION");
        inboundArgumentNames.add("INSERT_STRING");
        return inboundArgumentNames;
    }

}
