package com.norsalor.bridgegate.adapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Drains one stream on its own thread; callers should join the thread before reading getOutString
 * or getCaughtException.
 */
public class OutStreamReader extends Thread {

    /**
     * Number of chars to read into the data stream string
     */
    private static final int MAX_STD_OUT_CHARS = 5120;

    /**
     * Stream to read
     */
    private final InputStream outStream;

    /**
     * How to interpret the incoming stream
     */
    private final String encoding;

    /**
     * File to which to capture stream - if null, stream string
     */
    private final File toFile;

    /**
     * Any unhandled exception caught in the run() method
     */
    private Exception caughtException;

    /**
     * If the output file is null, the string
     * containing first stored number of output chars.
     */
    private String outString = "";

    /**
     * Set up the reader for the given stream.
     *
     * @param _outStream  stream to read
     * @param _encoding   encoding to interpret stream
     * @param _toFile     file to which to write output stream
     *                    (or null to collect it in getOutString())
     */

    public OutStreamReader(InputStream _outStream, String _encoding,
            File _toFile) {
        outStream = _outStream;
        encoding = _encoding;
        toFile = _toFile;
    }

    /**
     * Method invoked when this thread runs
     */

    @Override
    public void run() {
        try {
            // run cannot throw checked exceptions, so any failure is stored for the caller to
            // check afterwards.
            if (toFile == null) readToString(); else readToFile();
        } catch (Exception ex) {
            caughtException = ex;
        } finally {
            // The stream is closed in both modes, even after a failure, so this reader owns it
            // once started.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ex) {
                    //nop
                }
            }
        }
    }

    /**
     * Get the exception caught by the run method, else null.
     *
     * @return caught exception or null
     */

    public Exception getCaughtException() {
        return caughtException;
    }

    /**
     * Get a string of the first MAX_STD_OUT_CHARS
     * of output from this stream. Will be empty if
     * toFile was set in constructor.
     *
     * @return Up to MAX_STD_OUT_CHARS characters read
     */

    public String getOutString() {
        return outString;
    }

    /**
     * Read the stream into outString.
     *
     * @throws UnsupportedEncodingException if encoding not supported
     * @throws IOException                  on read error
     */

    private void readToString() throws UnsupportedEncodingException, IOException {
        InputStreamReader outStreamRdr =
              new InputStreamReader(outStream, encoding);
        StringBuffer outStringBuff = new StringBuffer();
        int dataChar;
        int i = 0;
        // The whole stream is read to its end even past the limit; e.g. 8000 characters are
        // consumed but only the first 5120 are kept.
        while ((dataChar = outStreamRdr.read()) != -1) {
            if (i < MAX_STD_OUT_CHARS) {
                // read returns a single char value in 0..65535, so the cast loses nothing.
                outStringBuff.append((char)dataChar);
            }
            i++;
        }
        outStreamRdr.close();
        outString = outStringBuff.toString();
    }

    /**
     * Read all of the output in to toFile
     *
     * @throws IOException on read error
     */

    private void readToFile() throws IOException {
        try (OutputStream toFileStream =
                       new BufferedOutputStream(new FileOutputStream(toFile))) {
            int dataByte;
            while ((dataByte = outStream.read()) != -1) {
                // Bytes are copied as-is without decoding, so the encoding is not used in file
                // mode.
                toFileStream.write((byte) dataByte);
            }
            toFileStream.flush();
        }
    }

}
