/*
 * Reads a whole source file and copies its text in 80-character chunks, dropping a separator
 * string found right after each chunk. The separator is a newline unless REMOVE_STRING is given.
 * START_LOCATION names the source and FINISH_LOCATION the target, and the joined text is appended
 * to the target. The source file is deleted afterwards, and only a log line records whether that
 * worked. Errors while reading or writing are rethrown as a BridgeGateException with the original
 * message. The plugin returns an empty map and declares no outbound values.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class Remove80LengthColumnsPlugin extends PluginBase {

    private static final long serialVersionUID = 1L;


    /**
     * Runs execute once with fixed start and finish paths and no REMOVE_STRING, so the newline
     * separator is used; the start file is deleted on success.
     */
    public static void main(String[] args) {

        try {
            HashMap hm = new HashMap();
            hm.put("START_LOCATION", "/_RedPill/apl.1");
            hm.put("FINISH_LOCATION", "/ied1/apl.2");
            new Remove80LengthColumnsPlugin().execute(hm);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public String getPluginDescription() {

        return LocalizedText.encodeKey("ENCRYPT_Remove80LengthColumnsPlugin_DESCR");
    }


    public HashMap execute(HashMap args) throws BridgeGateException {

        Log.debug(getWfKey(), this.getClass(), "*********** START Remove80LengthColumnsPlugin EXECUTE **************");

        HashMap retVal = new HashMap();
        File file = null;

        try {
            String startFile = (String) args.get("START_LOCATION");
            startFile = startFile != null ? FileUtil.makePathConsistant(startFile) : startFile;
            String fileLocation = (String) args.get("FINISH_LOCATION");
            fileLocation = fileLocation != null ? FileUtil.makePathConsistant(fileLocation) : fileLocation;
            String removeString = (String) args.get("REMOVE_STRING");
            if (removeString == null || removeString.length() == 0) {
                removeString = "\n";
            }

            // The bytes are decoded with the platform default charset, so offsets below count
            // chars, not bytes.
            String contents = new String(FileUtil.getBytesFromFile(new File(startFile)));

            StringBuffer buf = new StringBuffer();
            int start = 0;
            int defaultLen = 80;
            // Example with the newline separator: 80 chars, "\n", 8 chars, "\n" (length 90). The
            // first pass copies 0..80 and skips the newline, so start becomes 81. The second pass
            // has only 9 chars left; the last one is the separator, so len drops to 8. It copies
            // 81..89, then skips the final newline, and the output is 88 chars.
            while (start < contents.length()) {
                int len = defaultLen;
                // Special case.  If we're on the tail end and it starts with removeString, then we should skip that.
                if (start + len > contents.length()) {
                    len = contents.length() - start;
                    if (contents.startsWith(removeString, (start + len) - removeString.length())) {
                        len = len - removeString.length();
                    }
                }
                buf.append(contents.substring(start, start + len));
                start += len; //Add what we actually wrote and skip past
                // The separator is skipped only when it sits exactly where the chunk ended; a
                // separator anywhere else in a chunk is kept.
                if (contents.startsWith(removeString, start)) {
                    start += removeString.length();
                }

            }

            Log.debug(getWfKey(), this.getClass(), "<Remove80LengthColumnsPlugin> " + startFile + "  has been fixed");
            // The writer is opened in append mode, so text from an earlier run stays in the target
            // file and the new output follows it.
            BufferedWriter out = new BufferedWriter(new FileWriter(fileLocation, true));
            out.write(buf.toString());
            out.flush();
            out.close();
            out = null;
            Log.debug(getWfKey(), this.getClass(), "<Remove80LengthColumnsPlugin> Fixed file has been moved to " + (String) args.get("FINISH_LOCATION"));

            // make sure path is abstracted out
            String filePath = String.valueOf(args.get("START_LOCATION"));
            filePath = filePath != null ? FileUtil.makePathConsistant(filePath) : filePath;
            file = new File(filePath);
            // A failed delete is only logged; the target has already been written and no exception
            // follows.
            if (file.delete()) {
                Log.debug(getWfKey(), this.getClass(), "<Remove80LengthColumnsPlugin> " + ((String) args.get("START_LOCATION")) + " was deleted");
            } else {
                Log.debug(getWfKey(), this.getClass(), "<Remove80LengthColumnsPlugin> " + ((String) args.get("START_LOCATION")) + " could not be deleted");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new BridgeGateException(e.getMessage());
        }
        file = null;

        Log.debug(getWfKey(), this.getClass(), "*********** END Remove80LengthColumnsPlugin EXECUTE **************");

        return retVal;
    }


    @SuppressWarnings( "rawtypes" ) @Override
    public ArrayList getOutboundMapNames() {

        // No values are returned, which matches the empty map from execute.
        ArrayList outboundMapNames = new ArrayList();
        return outboundMapNames;
    }


    @SuppressWarnings( "rawtypes" ) @Override
    public ArrayList getInboundArgumentNames() {

        ArrayList inboundArgumentNames = new ArrayList();
        inboundArgumentNames.add("START_LOCATION");
        inboundArgumentNames.add("FINISH_LOCATION");
        inboundArgumentNames.add("REMOVE_STRING");
        return inboundArgumentNames;
    }
}
