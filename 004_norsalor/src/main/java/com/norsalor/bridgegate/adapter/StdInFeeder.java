package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class StdInFeeder extends Thread {
  
    private final DataStream dc;    
    private final OutputStream stdIn;
    private Exception caughtException;
    
    public StdInFeeder(DataStream _dc, OutputStream _stdIn) {
        this.dc = _dc;
        this.stdIn = _stdIn;
    }
    
    public void run() {
        
        try {
            feedStdIn();
        } catch (Exception ex) {
            // Kept so the caller can inspect it through getCaughtException().
            caughtException = ex;
        }
    }
    
    public Exception getCaughtException() {
        return caughtException;
    }
    
    private void feedStdIn() throws Exception{
        int dataByte;
        // A null or empty stream writes nothing and leaves stdIn open.
        if (dc != null && dc.getDataStreamSize() > 0) {
            // bytes are read one at a time from the buffer, not from the underlying stream
            InputStream dataIn = new BufferedInputStream(dc.getAsInputStream()); 
            // An exception here skips the flush and closes; it is stored by run() instead of
            // propagating.
            while ((dataByte = dataIn.read()) != -1) {
                stdIn.write(dataByte);
            }
            stdIn.flush();
            // Closing stdIn also ends the output stream for any reader waiting on it.
            stdIn.close(); // signals end of input to the receiving process
            dataIn.close();
        } 
    }
}
