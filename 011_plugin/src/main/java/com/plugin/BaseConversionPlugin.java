/*
 * Converts between a non-negative int and its digit string in a chosen base for a workflow step.
 * execute parses BASE, then either turns SOURCE_DATA from a decimal number into a digit string, or
 * reads SOURCE_DATA as digits in that base and returns decimal text; both land under RESULTS. Each
 * failure adds an error message and returns early with RESULTS empty. retVal is a field, so the
 * same map is returned and overwritten by every call.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class BaseConversionPlugin extends PluginBase {
    private static final long serialVersionUID = 1L;
    HashMap retVal = new HashMap();

    public BaseConversionPlugin() {
    }

    @Override
	public String getPluginDescription(){
        return "The BaseConversionPlugin will convert a Number to Base 16,8 or 2 or a String from Base 16,8 or 2 to a " +
                "Number.";
    }
    


    public HashMap execute(HashMap args) throws BridgeGateException {
        String source = (String)args.get("SOURCE_DATA");
        String direction = (String)args.get("DIRECTION");
        String base = (String) args.get("BASE");
        // Resetting first means an early return below yields an empty RESULTS rather than a
        // previous call's value.
        retVal.put("RESULTS", "");
        appendStatusMessage("BaseConversionPlugin SOURCE_DATA: " + source);
        appendStatusMessage("BaseConversiontPlugin DIRECTION: " + direction);
        appendStatusMessage("BaseConversiontPlugin BASE: " + base);
        int baseI = 0;
        try{
            baseI = Integer.parseInt(base);
        }catch (Exception e){
           appendErrorMessage("BaseConversionPlugin BASE value must be a number: " + base);
           return retVal; 
        }
        // Any DIRECTION other than NUMBER_TO_BASE, null included, takes the base-to-number branch.
        if ("NUMBER_TO_BASE".equalsIgnoreCase(direction)){
            int src = 0;
            try{
                src = Integer.parseInt(source);
            }catch (Exception ee){
               appendErrorMessage("BaseConversionPlugin SOURCE_DATA value must be a number: " + source);
               return retVal; 
            }
            // Negative input is refused here because fromDecimalToOtherBase would get a negative
            // remainder and use it as an index into baseDigits.
            if (src < 0){
               appendErrorMessage("BaseConversionPlugin SOURCE_DATA value must not be negative: " + source);
               return retVal;
            }
            retVal.put("RESULTS", fromDecimalToOtherBase(baseI, src));
        }else{
            try{
                retVal.put("RESULTS", fromOtherBaseToDecimal(baseI, source) + "");
            }catch (Exception ee){
               appendErrorMessage("BaseConversionPlugin SOURCE_DATA value must be a base " + base + " number: " + source);
               return retVal;
            }
        }

        return retVal;
    }

    public ArrayList getOutboundMapNames() {
        ArrayList outboundMapNames = new ArrayList();
        outboundMapNames.add("RESULTS");
        return outboundMapNames;
    }

    public ArrayList getInboundArgumentNames() {
        ArrayList inboundArgumentNames = new ArrayList();
        inboundArgumentNames.add("SOURCE_DATA");
        inboundArgumentNames.add(new PluginInboundArg("DIRECTION", new String[]{"NUMBER_TO_BASE", "BASE_TO_NUMBER"}));
        inboundArgumentNames.add(new PluginInboundArg("BASE", new String[]{"16", "8", "2"}));
        return inboundArgumentNames;
    }

    /**
     * A character's position is its digit value: 0-9, then A-Z for 10 to 35;
     * fromOtherBaseToDecimal uppercases input before the lookup, so the lowercase letters are
     * never matched there.
     */
    private static final String baseDigits = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * Builds digits right to left from successive remainders, e.g. 26 in base 16: 26%16=10 gives
     * A, 26/16=1 gives 1, result "1A"; zero needs its own case because the loop would not run.
     */
    private static String fromDecimalToOtherBase(int base, int decimalNumber) {

        String tempVal = (decimalNumber == 0) ? "0" : "";
        int mod = 0;

        while (decimalNumber != 0) {
            mod = decimalNumber % base;
            tempVal = baseDigits.substring(mod, mod + 1) + tempVal;
            decimalNumber = decimalNumber / base;
        }

        return tempVal;
    }

    /**
     * Sums digit value times base power from the rightmost character, e.g. "1A" base 16 = 10*1 +
     * 1*16 = 26. Letters are read in either case; a character that is no digit of the base, or a
     * value past the int range, throws.
     */
    private static int fromOtherBaseToDecimal(int base, String number) {
        // An empty string skips the loop and returns 0; a null number throws NullPointerException,
        // which execute catches like any other failure.
        int iterator = number.length();
        long returnValue = 0;
        long multiplier = 1;

        while (iterator > 0) {
            int digit = baseDigits.indexOf(number.substring(iterator - 1, iterator).toUpperCase());
            if (digit < 0 || digit >= base)
                throw new NumberFormatException(number);
            returnValue = returnValue + (digit * multiplier);
            multiplier = multiplier * base;
            --iterator;
        }

        return Math.toIntExact(returnValue);
    }

    /**
     * Takes SOURCE_DATA, DIRECTION and BASE from the first three command-line arguments and logs
     * either the result or the collected error and status messages.
     */
    public static void main(String[] args) {
        HashMap hm = new HashMap();
        hm.put("SOURCE_DATA", args[0]);
        hm.put("DIRECTION", args[1]);
        hm.put("BASE", args[2]);
        BaseConversionPlugin bc = new BaseConversionPlugin();
        try {
            HashMap results = bc.execute(hm);
            String rs = (String) results.get("RESULTS");
            if (rs != null) {
                Log.debug(BaseConversionPlugin.class, "Results " + rs);
            } else {
                Log.debug(BaseConversionPlugin.class, bc.getErrorMessages());
                Log.debug(BaseConversionPlugin.class, bc.getStatusMessages());
            }

        } catch (BridgeGateException e) {
            e.printStackTrace();
        }
    }
}
