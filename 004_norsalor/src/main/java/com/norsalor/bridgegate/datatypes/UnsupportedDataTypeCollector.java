package com.norsalor.bridgegate.datatypes;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.util.HashMap;

/**
 * Adapter or UI can set datatypes which as set need some processing.
 *
 *
 */
public class UnsupportedDataTypeCollector
{
    // Count of occurrences per unsupported data type
    HashMap<String, Integer> errors = new HashMap<String, Integer>();

    /**
     * Counts each message. The warning lists every distinct message seen so far, not just this
     * one.
     */
    protected void logError(String msg)
    {
        Integer cnt = errors.get(msg);
        int theCnt = 0;
        if (cnt != null)
        {
            theCnt = cnt.intValue();
        }
        errors.put(msg, new Integer(++theCnt));

        Log.warn(getClass(), "Unsupported data type: " + errors.keySet());
    }

    /**
     * At the end, if any unsupported data type has been collected,
     * report it to support.
     *
     * @see java.lang.Object#finalize()
     */
    @Override
    public void finalize()
    {
        if (errors.size() > 0)
        {
            BridgeGateController.notifyBridgeGateSupport("Unsupported DataTypes ", "The following data types show up as \"unsupported\": "
                    + errors.keySet() + "\n");
        }
    }
}
