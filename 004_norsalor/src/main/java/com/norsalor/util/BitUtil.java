/*
 * Converts between decimal numbers and the packed-decimal and zoned-decimal byte layouts, using
 * strings as byte containers where each char holds one byte value. packLong and zoneLong first
 * reduce the text through normalizeScale to a signed digit string without a decimal point, then
 * lay out digits with a sign nibble (C positive, D negative, F unsigned). unpackLong and
 * unZoneLong reverse this, reading B or D as negative, A, C, E or F as positive, and throwing
 * NumberFormatException otherwise. Small helpers test or set single bits.
 */
package com.norsalor.util;

import java.io.UnsupportedEncodingException;

public class BitUtil {

    /**
     * Checks whether the bit at the given 1-based position is set.
     * @param val       value to test
     * @param positions 1-based bit position
     *
     * @return true if the bit is set
     */
    public static boolean checkBitPosition(long val, int positions) {

        int bitVal = 1;
        // Example: positions 3 gives bitVal 4, so val 5 returns true and val 2 returns false.
        bitVal = bitVal << (positions - 1);
        if ((val & bitVal) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Example: "123" with scale 0 and length -1 gives length 2 and chars 0x12 and 0x3C, the last
     * char holding the final digit and the sign nibble.
     */
    public static String packLong(String valStr, int length, int scale, boolean unsigned) throws NumberFormatException {
        valStr = normalizeScale(valStr, scale);
        long val = Long.parseLong(valStr);
        boolean isNeg = (val < 0);
        valStr = "" + ((isNeg) ? -val : val);
        int numDigits = valStr.length();
        if (length < 0) {
            // An odd digit count plus the sign nibble fills whole bytes; an even count needs one
            // more byte whose high nibble stays zero, so 4 digits need 3 bytes.
            int numBytes = (numDigits + 1) / 2;
            if (numDigits % 2 == 0) {
                numBytes++;
            }
            length = numBytes;
        }
        char[] packed = new char[length];
        int sign = (isNeg) ? 0x0d : 0x0c;
        if (unsigned) {
            sign = 0x0f;
        }
        int digitVal = valStr.charAt(numDigits - 1) - 0x30;

        packed[length - 1] = (char) ((digitVal << 4) + sign);
        for (int i = 0; i < numDigits - 1; i++) {
            int digitIdx = numDigits - 2 - i;
            int byteIdx = length - 2 - (i / 2);
            // When a fixed length is too short, the remaining high-order digits are dropped.
            if (byteIdx < 0) {
                break;
            }
            digitVal = valStr.charAt(digitIdx) - 0x30;
            if (i % 2 == 0) {
                packed[byteIdx] = (char) digitVal;
            } else {
                packed[byteIdx] += (digitVal << 4);
            }
        }
        return new String(packed);
    }

    public static long unpackString(String str) {

        long unpacked = 0;
        for (int i = 0; i < str.length(); i++) {
            int currentChr = str.charAt(i);

            // Big-endian: the first char ends up in the highest byte position, and each char is
            // treated as an 8-bit value.
            unpacked = (unpacked << 8) | currentChr;
        }
        return unpacked;
    }

    public static long unpackLong(long packedLong, int nibbleCount) {

        long wholeNum = 0;
        int power = 0;
        long mult = 1;
        int counter = 0;
        long iDecode;

        long sign = 0x0d;
        boolean process = true;
        // Zero or negative input skips decoding and returns 0.
        if (packedLong < 1) {
            process = false;
        }
        // Reads nibbles from the low end: the first is the sign, each later one a digit worth the
        // next power of ten. Example: 0x123C with nibbleCount 4 gives 3 + 20 + 100 = 123,
        // positive. The loop stops only when counter reaches nibbleCount.
        while (process) {
            counter++;

            iDecode = packedLong & 0xf;
            if (counter == 1) {
                sign = iDecode;
            } else {
                wholeNum = wholeNum + (iDecode * mult);
                power++;
                mult = (long) Math.pow(10.0, power);
            }

            packedLong = packedLong >>> 4;

            if (counter == nibbleCount) {
                // All nibbles read; apply the sign
                if ((sign == 0x0d) || (sign == 0x0b)) {
                    wholeNum = 0 - wholeNum;
                } else if ((sign == 0x0c) || (sign == 0x0a) || (sign == 0x0e) || (sign == 0x0f)) {
                } else {
                    throw new NumberFormatException(); // Invalid data
                }
                process = false;
            }

        }

        return wholeNum;
    }

    public static String setBitPositionValue(String inString, String bitPos, String value) {

        String retVal = inString;
        // A null or empty bitPos or value returns inString unchanged; only the first char of
        // inString is used, and the result is a single char.
        if (bitPos != null && bitPos.length() > 0 && value != null && value.length() > 0) {
            int inByte = 0;
            if (inString != null && inString.length() > 0) {
                inByte = inString.charAt(0);
            }
            int iPos = Integer.parseInt(bitPos);
            int iVal = Integer.parseInt(value);
            retVal = String.valueOf((char) setBitPositionValue(inByte, iPos, iVal));
        }
        return retVal;
    }

    public static int setBitPositionValue(int inByte, int bitPos, int value) {

        int retVal = inByte;
        int mask = 1 << (bitPos - 1);
        // Any value other than 1 clears the bit. Example: inByte 0x05, bitPos 2, value 1 gives
        // 0x07; bitPos 1, value 0 clears bit 1, giving 0x04.
        if (value == 1) {
            retVal = inByte | mask;
        } else {
            mask = mask ^ 0xffffffff;
            retVal = inByte & mask;
        }
        return retVal;
    }

    public static String zoneLong(String valStr, int length, int scale, boolean unsigned) {
        valStr = normalizeScale(valStr, scale);
        long val = Long.parseLong(valStr);
        boolean isNeg = (val < 0);
        valStr = "" + ((isNeg) ? -val : val);
        int valLen = valStr.length();

        // Truncate if string too long.
        if (length < 0) {
            // A negative length sizes the field to the digit count.
            length = valLen;
        } else if (valLen > length) {
            // Keeps the rightmost digits, so 12345 in length 3 becomes 345.
            valStr = valStr.substring(valLen - length);
            valLen = length;
        }
        int zone = 0xf;
        int tempNibble;
        int sign = 0x0c;
        if (val < 0) {
            sign = 0x0d;
        }

        if (unsigned) {
            sign = 0xf;
        }
        StringBuffer retVal = new StringBuffer(length);
        for (int i = 0; i < length - valLen; i++) {
            // Add leading zeros.
            retVal.append((char) (0xf0));
        }
        // Example: "-12" with length 4 gives padding 0xF0 0xF0, then 0xF1 and 0xD2, the last char
        // carrying the sign in its high nibble.
        for (int i = 0; i < valLen; i++) {
            int zoned;
            if (i < valLen - 1) {
                zoned = zone; // zone nibble for all but the last one.
            } else {
                zoned = sign;// sign for last one.
            }
            tempNibble = valStr.charAt(i) - 0x30;
            zoned = (zoned << 4) | tempNibble;
            retVal.append((char) zoned);
        }

        return retVal.toString();
    }

    /**
     * @param zonedStr Zoned decimal string
     *
     * @return Long decimal value from zoned decimal string
     * @throws java.io.UnsupportedEncodingException if code page not available
     */
    public static long unZoneLong(String zonedStr) throws UnsupportedEncodingException {

        long wholeNum = 0;
        int power = 0;
        long mult = 1;
        long sign = 0x0d;

        boolean firstTime = true;
        // Chars already in zoned form are used as they are; other text, such as plain digit
        // characters, is first re-encoded to EBCDIC bytes.
        String zoneData = getZonedData(zonedStr);
        int length = zoneData.length();
        // Walks from the last char, taking each low nibble as a digit; only the last char's high
        // nibble is read as the sign. Example: 0xF1, 0xD2 gives 2 + 10 = 12, then sign D makes
        // -12. An empty string returns 0.
        for (int x = length - 1; x >= 0; x--) {
            int tmp = zoneData.charAt(x);
            long iDecode = tmp & 0xf;
            wholeNum = wholeNum + (iDecode * mult);
            power++;
            mult = (long) Math.pow(10.0, power);

            if (firstTime) {
                tmp = tmp >>> 4;
                iDecode = tmp & 0xf;
                sign = iDecode;
                firstTime = false;
            }
        }

        if ((sign == 0x0d) || (sign == 0x0b)) {
            wholeNum = 0 - wholeNum;
        } else if ((sign == 0x0c) || (sign == 0x0a) || (sign == 0x0e) || (sign == 0x0f)) {
        } else {
            throw new NumberFormatException();
        }
        return wholeNum;
    }

    /**
     * @return true if c is a valid character for zoned data
     */
    protected static boolean isValidZonedChar(char c) {

        int lowByte = c & 0x00FF;
        int lowNibble = lowByte & 0x000F;
        int highNibble = lowByte & 0x00F0;

        return (lowNibble >= 0x0 && lowNibble <= 0x9) && (highNibble >= 0xA0 && highNibble <= 0xF0);

    }

    /**
     * @return true if s is valid EBCDIC zoned string.
     */
    protected static boolean isValidZonedString(String s) {

        boolean isValid = true;

        for (char c : s.toCharArray()) {
            isValid = isValidZonedChar(c) && isValid;

            if (!isValid) {
                break;
            }
        }

        return isValid;
    }

    protected static String getZonedData(String s) throws UnsupportedEncodingException {

        if (isValidZonedString(s)) {
            return s;
        } else {
            return toEncoding(s, "Cp1047");
        }

    }

    protected static String toEncoding(String s, String encoding) throws UnsupportedEncodingException {

        byte[] data = s.getBytes(encoding);
        StringBuffer sb = new StringBuffer();

        for (byte b : data) {
            // Casting a byte sign-extends, so bytes above 0x7F become chars such as 0xFFF1;
            // unZoneLong masks with 0xf, so only the nibbles matter.
            sb.append((char) b);
        }

        return sb.toString();
    }

    /**
     * If the scale is wrong, we will pad or truncate our string here.
     */
    private static String normalizeScale(String valStr, int scale) {

        // Examples at scale 2: "1.5" gives "150", "1.567" gives "156" (truncated, not rounded) and
        // "7" gives "700"; blanks are trimmed and empty text becomes zero.
        valStr = valStr.trim();

        // Convert empty to zero.
        if (valStr.length() == 0) {
            valStr = "0";
        }

        String whole;
        int decIdx = valStr.indexOf('.');
        int inScale;
        if (decIdx != -1) {
            whole = valStr.substring(0, decIdx);
            inScale = valStr.length() - decIdx - 1;
        } else {
            whole = valStr;
            inScale = 0;
        }

        // Take care of the match of scale first.
        if (inScale == scale && decIdx != -1) {
            valStr = whole + valStr.substring(decIdx + 1); //No need to pad or truncate
        } else if (inScale <= scale) {
            // Need to Pad Trailing zeros
            StringBuffer fract = new StringBuffer(scale);
            if (decIdx != -1) {
                fract.append(valStr.substring(decIdx + 1));
            }
            for (int i = 0; i < scale - inScale; i++) {
                fract.append('0');
            }
            valStr = whole + fract;
        } else if (inScale > scale) {
            // Truncate extra fraction digits.
            valStr = whole + valStr.substring(decIdx + 1, decIdx + 1 + scale);
        }
        return valStr;
    }
}
