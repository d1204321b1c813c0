/*
 * Copies an uploaded stream into a file on its own thread while other threads poll its progress
 * through the getters. The thread starts from the constructor. isComplete turns true only after
 * the copy finishes and the streams are closed. Any I/O failure instead notifies support and adds
 * a localized message to the errors list.
 */
package com.norsalor.bridgegate.web4.support;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ProgressThread extends Thread {
    private long bytesWritten;
    private long fileSize;
    private double percentageComplete;
    private String sessionId = null;
    private FileOutputStream outputStream = null; //The file output stream we write out new service pack to
    private InputStream inputStream = null; //The inputstream of the uploaded file
    private boolean isComplete = false;
    /**
     * Localized messages from a failed copy; getErrors hands out this same list.
     */
    ArrayList errors = new ArrayList();

    public ProgressThread(String sessionId, FileOutputStream outputStream, InputStream inputStream, long fileSize) {
        this.outputStream = outputStream;
        this.inputStream = inputStream;
        this.sessionId = sessionId;
        this.fileSize = fileSize;
        // Starting here means copying begins before the caller even holds the reference.
        this.start();
    }

    //Copies the uploaded stream byte by byte, counting the bytes written
    @Override
    public void run() {
        try {
            int inByte;
            BufferedOutputStream bufOut = new BufferedOutputStream(outputStream);
            BufferedInputStream bufIn = new BufferedInputStream(inputStream);
            // The copy runs one byte at a time so bytesWritten rises in step with the data and can
            // be polled.
            while ((inByte = bufIn.read()) != -1) {
                bufOut.write(inByte);
                bytesWritten++;
            }
            bufOut.flush();
            inputStream.close();
            bufIn.close();
            outputStream.close();
            bufOut.close();
            isComplete = true;
        } catch (FileNotFoundException fne) {
            // FileNotFoundException must be caught before its superclass IOException; both
            // branches add the same message and differ only in the subject sent to support.
            BridgeGateController.notifyBridgeGateSupport("Service Pack Transfer", "ProgressThread - Error updating service pack. Error Message: " + fne.getMessage());
            errors.add(LocalizedText.getLocalizedString("ERR_FILE_UPLOAD_TRY_AGAIN"));
        } catch (IOException ioe) {
            BridgeGateController.notifyBridgeGateSupport("Service Pack Update", "ProgressThread - Error updating service pack. Error Message: " + ioe.getMessage());
            errors.add(LocalizedText.getLocalizedString("ERR_FILE_UPLOAD_TRY_AGAIN"));
        }
    }

    public boolean isComplete() {
        return isComplete;
    }

    public double getPercentageComplete() {
        try {
            // A fraction, not a percent: 512 of 2048 bytes gives 0.25, and a zero size gives 0
            // instead of dividing.
            this.percentageComplete = fileSize == 0 ? 0 : new Double(bytesWritten) / new Double(fileSize);
        } catch (ArithmeticException ae) {
            this.percentageComplete = 0;
        }

        return this.percentageComplete;
    }

    public long getBytesWritten() {
        return this.bytesWritten;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public ArrayList getErrors() {
        return this.errors;
    }
}
