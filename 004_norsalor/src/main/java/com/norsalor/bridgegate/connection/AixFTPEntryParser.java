/*
 * Wraps the Commons Net Unix listing parser so each stage of parsing an FTP directory listing is
 * logged at debug level, while the parsed results come unchanged from the superclass. The factory
 * in this package returns it when the server's system key passed in the client config is AIX.
 */
package com.norsalor.bridgegate.connection;

import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.ParseException;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;

public class AixFTPEntryParser extends UnixFTPEntryParser implements FTPFileEntryParser {

    @Override
    public List<String> preParse(List<String> original) {
        // The raw listing lines are logged one by one only when debug is on, so a large listing
        // adds no cost otherwise; the same list is then handed to the superclass.
        if(Log.isDebug(this.getClass())) {
            Log.debug(this.getClass(), String.format("preParse(List<String> original)"));
            for (String entry : original) {
                Log.debug(this.getClass(), String.format("[%s]", entry));
            }
        }
        return super.preParse(original);
    }

    @Override
    public FTPFile parseFTPEntry(String entry) {
        Log.debug(this.getClass(),  String.format("parseFTPEntry(%s)", entry));
        return super.parseFTPEntry(entry);
    }

    @Override
    public Calendar parseTimestamp(String timestampStr) throws ParseException {
        Log.debug(this.getClass(),  String.format("parseTimeStamp(%s)", timestampStr));
        return super.parseTimestamp(timestampStr);
    }

    @Override
    public boolean matches(String s) {
        Log.debug(this.getClass(),  String.format("matches(%s)", s));
        return super.matches(s);
    }

    @Override
    public String readNextEntry(BufferedReader reader) throws IOException {
        String nextEntry = super.readNextEntry(reader);
        Log.debug(this.getClass(),  String.format("Next entry: %s", nextEntry));
        return nextEntry;
    }
}
