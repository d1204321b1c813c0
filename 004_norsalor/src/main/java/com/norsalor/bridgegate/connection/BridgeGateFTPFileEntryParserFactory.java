/*
 * Chooses a directory-listing parser from the FTP server's system key, falling back to the Commons
 * Net default factory for any key it does not handle itself. There are two entry points, one
 * taking the client config and one taking the key string, and they differ for AIX.
 */
package com.norsalor.bridgegate.connection;

import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFileEntryParser;
import org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory;
import org.apache.commons.net.ftp.parser.ParserInitializationException;
import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;

/**
 * The Class BridgeGateFTPFileEntryParserFactory.
 */
public class BridgeGateFTPFileEntryParserFactory extends DefaultFTPFileEntryParserFactory {
    public static final String SYST_AIX = "AIX";
    public static final String SYST_XXX = "XXXXXXXXXXXXX";

    /*
     * (non-Javadoc)
     *
     * @see org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory#
     * createFileEntryParser
     * (org.apache.commons.net.ftp.FTPClientConfig)
     */
    @Override
    public FTPFileEntryParser createFileEntryParser(FTPClientConfig config) throws ParserInitializationException {
        FTPFileEntryParser p;
        String systemKey = config.getServerSystemKey();
        // An exact AIX key gets the logging AixFTPEntryParser; keys with the checked prefix get
        // the plain Unix parser; a null key skips both and goes to the default.
        if (SYST_AIX.equals(systemKey)) {
            p = new AixFTPEntryParser();
        } else if ((systemKey != null) && (systemKey.startsWith("XXXXX"))) {
            p = new UnixFTPEntryParser();
        } else {
            p = super.createFileEntryParser(config);
        }
        return p;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory#
     * createFileEntryParser(java.lang.String)
     */
    @Override
    public FTPFileEntryParser createFileEntryParser(String key) {
        FTPFileEntryParser parser;
        // Unlike the config overload, an AIX key here yields the plain Unix parser, not
        // AixFTPEntryParser.
        if (SYST_AIX.equals(key)) {
            parser = new UnixFTPEntryParser();
        } else if ((key != null) && (key.startsWith("XXXXXX"))) {
            parser = new UnixFTPEntryParser();
        } else {
            parser = super.createFileEntryParser(key);
        }
        return parser;
    }
}
