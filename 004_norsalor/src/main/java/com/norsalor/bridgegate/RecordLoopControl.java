/*
 * Counts loop passes against a limit read from text. The constructor sets the limit,
 * loopAtLeastOnce reports whether it is nonzero, and each getNext call moves the index on by one
 * and reports whether it is still below the limit.
 */
package com.norsalor.bridgegate;

import java.io.Serializable;

@SuppressWarnings({"unused", "serial"})
public class RecordLoopControl implements IRelation, Serializable {

	private static final long serialVersionUID = -7269751901022441596L;
	private int loopCounter = 0;
    private int currentIndex = 0;
    public RecordLoopControl() {
       
    }
    // Tries the text as an int, then as a double cut toward zero, so "3.7" gives a limit of 3.
    // Text that parses as neither leaves the limit at 0.
    public RecordLoopControl(String src) {
    	try {
    		loopCounter = Integer.parseInt(src);
    	} catch (Exception e) {
    		try {
    			loopCounter = (int)Double.parseDouble(src);
    		} catch (Exception ee) {
    			loopCounter = 0;
    			currentIndex = 0;
    		}
    	}
    }

    @Override
    public boolean loopAtLeastOnce() {
    	// Any nonzero limit counts here, a negative one included.
    	if (loopCounter == 0) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    @Override
    public void close() {
        
    }

    @Override
    public boolean getNext(OutboundLoopProcessor processor) throws BridgeGateException {
        currentIndex ++;
        return hasNext();
    }

    public boolean hasNext() {
        return currentIndex < loopCounter;
    }
}
