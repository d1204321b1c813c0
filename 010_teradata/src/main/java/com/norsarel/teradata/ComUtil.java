/*
 * Static helpers for a JDBC-style client that build and parse length-prefixed parameter messages,
 * turn server error text into SQLException and SQLWarning chains, map column type codes, and scan
 * SQL text. The MakePS overloads write a field count, then each parameter as a MSGLEN-wide
 * space-padded length field followed by its data, and last prepend the total size through
 * InsertLength. The ParseParamString overloads read the same layout back, starting from the count
 * field. ParseMetaData rewrites catalog rows in place using the shared teraMap. Output from
 * println depends on the static DebugFlag and DSLogWriter.
 */
package com.norsarel.teradata;

import com.norsarel.teradata.jdbc_3.util.TeraMap;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.Date;
import java.util.Vector;

/**
 *  Utilities only for communicating with TJC
 */
public final class
ComUtil {

//*********************************************************************
// PUBLIC CONSTANTS
//*********************************************************************

    public static final int MSGLEN     = 10;  // Length of length
    /**
     * Twenty spaces, which is two MSGLEN widths.
     */
    static final String Blank   = "                    ";

//*********************************************************************
// DEBUGGING
//*********************************************************************

    protected static int DebugFlag = 0;
    /**
     * Shared by every ParseMetaData call for type lookups. DebugFlag above is 0 when off, 1 after
     * setDebugIO and 3 after setDebugOn or setDebugAll. DSLogWriter below is null until assigned,
     * and println skips it while it is null.
     */
    public static TeraMap teraMap = new TeraMap();

    //Output stream for debugging info
    static PrintWriter DSLogWriter = null;

//**********************************************************************
// PARSER STATES
//**********************************************************************

    //States used while scanning SQL text for quotes and comments
    public static final int DOUBLE_QUOTE = 1;
    /**
     * These are the values of the state flag in remLineFeeds, indexOf and lastIndexOf. The flag
     * goes back to 0 when the closing quote or the end of a block comment is seen.
     */
    public static final int SINGLE_QUOTE = 2;
    /**
     * State 0 means plain text.
     */
    public static final int COMMENT = 3;
    /**
     * Entered on the second of two consecutive '-' chars in plain text, and left at the next line
     * feed.
     */
    public static final int SINGLE_LINE_COMMENT = 4;


//********************************************************************
    protected static StringBuffer
      AppendLength(StringBuffer sb, String string)
    {
        // Writes the text left-justified in a MSGLEN-wide field, so "7" becomes "7" followed by
        // nine spaces. Text of MSGLEN chars or more is appended whole, neither padded nor cut. The
        // same buffer is returned so that calls can chain.
        sb.append(string);
        for (int i = string.length(); i < MSGLEN; i++)
            sb.append(" ");
        return sb;
    }

    /**
     * Prepends the text as a left-justified MSGLEN-wide field. The text goes to index 0, then each
     * space is inserted at index i, right after the text and the earlier spaces. So "22" becomes
     * "22" plus eight spaces ahead of the old content. MakePS calls this last to put the total
     * size in front.
     */
    protected static StringBuffer
      InsertLength(StringBuffer sb, String string)
    {
        sb.insert(0, string);
        for (int i = string.length(); i < MSGLEN; i++)
            sb.insert(i, " ");
        return sb;
    }

    /**
     * Appends one parameter as a length field followed by its text, and returns the number of
     * bytes that added. The MakePS overloads sum these returns into the size field. The offset
     * argument is not read. Lengths count bytes in the platform default charset, so "é" counts 2
     * under UTF-8 while taking one char in the buffer.
     */
    private static int
      InsertString(StringBuffer sb, String string, int offset)
    {
        int length = string.getBytes().length;
        AppendLength(sb, String.valueOf(length)).append(string);
        return length+MSGLEN;
    }

    /**
     * Byte-array form of the field writer. It copies the digits to data[offset..] and fills the
     * rest of the MSGLEN slot with space bytes. The caller must leave MSGLEN free bytes at offset,
     * and data is changed in place.
     */
    protected static void
      AppendLength(byte[] data, byte[] string, int offset)
    {
        System.arraycopy(string, 0 , data, offset, string.length);
        for (int i = string.length; i < MSGLEN; i++)
            data[offset+i] = ' ';
    }

    /**
     * Prepends the field to data in place while keeping data's length. The field is built at the
     * front of a temp array MSGLEN longer, the old contents are copied after the first zero byte,
     * and the first data.length bytes are copied back. The last MSGLEN bytes of data are therefore
     * dropped, so callers size data with one spare MSGLEN slot that is still zero. Callers pass
     * offset 0, and the padding goes to temp[offset+i].
     */
    protected static void 
      InsertLength(byte[] data, byte[] string, int offset)
    {
       byte [] temp = new byte[data.length+MSGLEN];
       System.arraycopy(string, 0 , temp, 0, string.length);
       for (int i = string.length; i < MSGLEN; i++)
            temp[offset+i] = ' ';
       int pos = 0;
       // With offset 0 and a field of at most MSGLEN digits, this stops at MSGLEN, just past the
       // padded field.
       while (temp[pos] != 0)
                pos++;
       System.arraycopy(data, 0, temp, pos , data.length);
       System.arraycopy(temp, 0, data, 0 , data.length);
    }

    /**
     * Writes the byte length of string as a field at offset, encoded with en, then copies the
     * bytes right after the last written byte. Both this method and the byte MakePS overloads find
     * the end of what has been written by scanning for the first zero byte. So data must start
     * zero-filled, and the parameter bytes must hold no zero byte, or the next field lands inside
     * this one.
     */
    private static void
      InsertString(byte[] data, byte[] string, int offset, String en) throws SQLException
    {
        try {
                byte[] length = String.valueOf(string.length).getBytes(en);
                AppendLength(data, length, offset);
                int pos = 0;
                while (data[pos] != 0)
                        pos++;
                System.arraycopy(string, 0 , data, pos, string.length);
        } catch (UnsupportedEncodingException uee) {
                // An encoding name that the JVM does not support becomes an SQLException with
                // vendor code 834 through ThrowExcp.
                ThrowExcp(234, ErrorMessage.Format1(ErrorMessage.messages.getString("TJ212"), en));
        }
    }

//**********************************************************************
    protected static String MakePS(String p1)
    {
        // Builds a count field "1", one length-prefixed parameter, then the total size. For p1 =
        // "ab": the count "1" padded, then "2" padded and "ab", so offset = 10 + 12 = 22. The
        // result is "22" padded followed by those 22 chars, 32 chars in all, because the size does
        // not count its own field.
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + 10*3), "1");
        // Counts the count field that AppendLength just wrote.
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    /**
     * Same layout with count "2". The string-only overloads differ only in the count they write
     * and how many parameters they append. That count must equal the number of parameters for
     * ParseParamString to read every field.
     */
    protected static String MakePS(String p1, String p2)
    {
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + 10*4), "2");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    /**
     * The last parameter is a byte array whose bytes are not written here. Only its length field
     * is appended, but its length is still added to the total size. For p1 "a", p2 "b" and a
     * 5-byte p3: 10 + 11 + 11 + 10 + 5 = 47 goes in the size field, though only 42 chars follow
     * it.
     */
    protected static String MakePS(String p1, String p2, byte[] p3)
    {
        int offset = 0;
        int len ;
        String size;
        // The count "3" includes the byte array even though only its length is written.
        // ParseParamString(String, byte[]) subtracts one from the count when its array is
        // non-empty, so the string then yields only p1 and p2.
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + 10*5), "3");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        len= p3.length;
        AppendLength(sb, String.valueOf(len));
        offset += len + MSGLEN;
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    /**
     * String form with count "3". Unlike the byte-array overload with the same count, all three
     * texts are written.
     */
    protected static String MakePS(String p1, String p2, String p3)
    {
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + 10*5), "3");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    protected static String MakePS(String p1, String p2, String p3, String p4)
    {
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + p4.length() + 10*6), "4");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    /**
     * Count "5" includes the trailing array, whose length is written but not its bytes.
     */
    protected static String MakePS(String p1, String p2, String p3, String p4, byte[] p5)
    {
        int offset = 0;
        int len;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + p4.length() + 10*7), "5");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        len= p5.length;
        AppendLength(sb, String.valueOf(len));
        offset += len + MSGLEN;
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    /**
     * Count "6" covers five strings plus the trailing array.
     */
    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, byte[] p6)
    {
        int offset = 0;
        int len;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + 10*8), "6");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        len= p6.length;
        AppendLength(sb, String.valueOf(len));
        offset += len + MSGLEN;
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }
    /**
     * Count "7" covers six strings plus the trailing array. The capacity hint of 10*9 allows for
     * the count, the size and seven length fields.
     */
    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, String p6, byte[] p7)
    {
        int offset = 0;
        int len;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(
           p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + p6.length() + 10*9), "7");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        offset += InsertString(sb, p6, offset);
        len= p7.length;
        AppendLength(sb, String.valueOf(len));
        offset += len + MSGLEN;
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    /**
     * Count "10" covers nine strings plus the array. The 10*12 in the capacity hint allows for the
     * count, the size and ten length fields.
     */
    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9, byte[] p10)
    {
        int offset = 0;
        int len;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(
           p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + p6.length() +
           p7.length() + p8.length() + p9.length() + 10*12), "10");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        offset += InsertString(sb, p6, offset);
        offset += InsertString(sb, p7, offset);
        offset += InsertString(sb, p8, offset);
        offset += InsertString(sb, p9, offset);
        len= p10.length;
        AppendLength(sb, String.valueOf(len));
        offset += len + MSGLEN;
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    /**
     * Count "12" covers eleven strings plus the trailing array, whose bytes are again only counted
     * in the size.
     */
    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9, String p10, String p11, byte[] p12)
    {
        int offset = 0;
        int len;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(
           p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + p6.length() +
           p7.length() + p8.length() + p9.length() + p10.length() + p11.length() + 10*14), "12");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        offset += InsertString(sb, p6, offset);
        offset += InsertString(sb, p7, offset);
        offset += InsertString(sb, p8, offset);
        offset += InsertString(sb, p9, offset);
        offset += InsertString(sb, p10, offset);
        offset += InsertString(sb, p11, offset);
        len= p12.length;
        AppendLength(sb, String.valueOf(len));
        offset += len + MSGLEN;
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    /**
     * Byte-array counterpart with count "12". Eleven parameters are written as a length field plus
     * their bytes, and authString contributes only its length. The size field prepended at the end
     * counts everything after it plus authString's length. The MSGLEN*14 allowance covers the
     * count, eleven length fields, authString's length field and the prepended size field. So,
     * with no field wider than MSGLEN, the content exactly fills the array; authString's bytes get
     * no space.
     */
    protected static byte[] MakePS(byte[] startfeatureRequest, 
      byte[] requestedFeatures, byte[] endfeatureRequest, 
      byte[] endianFmt, byte[] tplotInfo,  
      byte[] startExtLobreq, byte[] respChar, byte[] endExtLobreq,
      byte[] startRespChar, byte[] startCharInd, byte[] charInd, 
      byte[] authString, String en)
      throws SQLException
    {
        int offset = 0;
        int len;
        int pos = 0;

        byte[] sb = new byte[(startfeatureRequest.length + 
          requestedFeatures.length + endfeatureRequest.length + 
          endianFmt.length+ tplotInfo.length+
          startExtLobreq.length + respChar.length + 
          endExtLobreq.length + startRespChar.length + 
          startCharInd.length + charInd.length + MSGLEN*14)];
        try {
         // The count field goes at index 0, encoded with en like every other field.
         AppendLength(sb, new String("12").getBytes(en), offset);
         offset += MSGLEN;
         // Each scan restarts at 0 and walks to the first zero byte, which marks the end of what
         // has been written so far. That position is where the next field starts.
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, startfeatureRequest, pos, en);
 		 pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, requestedFeatures, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, endfeatureRequest, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, endianFmt, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, tplotInfo, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, startExtLobreq, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, respChar, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, endExtLobreq, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, startRespChar, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, startCharInd, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, charInd, pos, en);
         // only the length of the authentication data is written here
         len = authString.length;
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         // authString's length field follows charInd's bytes.
         AppendLength(sb, String.valueOf(len).getBytes(en), pos);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         // The size is the written length pos plus authString's length. For example, 300 bytes
         // written and a 40-byte authString give "340" padded, and InsertLength shifts everything
         // right by MSGLEN.
         InsertLength(sb, String.valueOf(pos + len).getBytes(en), 0);
        } catch (UnsupportedEncodingException uee) {
                ThrowExcp(234, ErrorMessage.Format1(ErrorMessage.messages.getString("TJ212"), en));
        }
		return sb;
    }

    /**
     * Count "11" version with eleven length-prefixed parameters and no trailing array. It reserves
     * the same MSGLEN*14, but only twelve fields plus the size field are written, so one MSGLEN
     * slot stays zero at the end.
     */
    protected static byte[] MakePS(byte[] startfeatureRequest, 
      byte[] requestedFeatures, byte[] endfeatureRequest, 
      byte[] endianFmt, byte[] server_char_set,  
      byte[] chosenFeatures, byte[] respChar, byte[] endExtLobreq,
      byte[] startRespChar, byte[] startCharInd, byte[] charInd, 
      String en)
      throws SQLException
    {
        int offset = 0;
        int pos = 0;

        byte[] sb = new byte[(startfeatureRequest.length + 
          requestedFeatures.length + endfeatureRequest.length + 
          endianFmt.length+ server_char_set.length+
          chosenFeatures.length + respChar.length + 
          endExtLobreq.length + startRespChar.length + 
          startCharInd.length + charInd.length + MSGLEN*14)];
        try {
         AppendLength(sb, new String("11").getBytes(en), offset);
         offset += MSGLEN;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, startfeatureRequest, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb, requestedFeatures, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb,endfeatureRequest, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb,endianFmt, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb,server_char_set, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb,chosenFeatures, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb,respChar, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb,endExtLobreq, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb,startRespChar, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb,startCharInd, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         InsertString(sb,charInd, pos, en);
         pos = 0;
         while (sb[pos] != 0)
                pos++;
         // The size equals pos, the number of bytes written before the size field is prepended.
         InsertLength(sb, String.valueOf(pos).getBytes(en), 0);
        } catch (UnsupportedEncodingException uee) {
                ThrowExcp(234, ErrorMessage.Format1(ErrorMessage.messages.getString("TJ212"), en));
        }
        return sb;
    }

    /**
     * Count "15" covers fourteen strings plus the trailing array, whose length alone is written.
     */
    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9, String p10, String p11, String p12, String p13, String p14, byte[] p15)
    {
        int offset = 0;
        int len;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(
           p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + p6.length() +
           p7.length() + p8.length() + p9.length() + p10.length() + p11.length() + p12.length() + 
           p13.length() + p14.length() +10*17), "15");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        offset += InsertString(sb, p6, offset);
        offset += InsertString(sb, p7, offset);
        offset += InsertString(sb, p8, offset);
        offset += InsertString(sb, p9, offset);
        offset += InsertString(sb, p10, offset);
        offset += InsertString(sb, p11, offset);
        offset += InsertString(sb, p12, offset);
        offset += InsertString(sb, p13, offset);
        offset += InsertString(sb, p14, offset);
        len= p15.length;
        AppendLength(sb, String.valueOf(len));
        offset += len + MSGLEN;
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    /**
     * The string-only overloads with counts 5 to 12 follow the same pattern as the one- and
     * two-parameter forms.
     */
    protected static String MakePS(String p1, String p2, String p3, String p4, String p5)
    {
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + 10*7), "5");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, String p6)
    {
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + p6.length() + 10*8), "6");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        offset += InsertString(sb, p6, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, String p6, String p7)
    {
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + p6.length() + p7.length() + 10*9), "7");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        offset += InsertString(sb, p6, offset);
        offset += InsertString(sb, p7, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8)
    {
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + p6.length() + p7.length() + p8.length() + 10*10), "8");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        offset += InsertString(sb, p6, offset);
        offset += InsertString(sb, p7, offset);
        offset += InsertString(sb, p8, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9)
    {
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + p6.length() + p7.length() + p8.length() + p9.length() + 10*11), "9");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        offset += InsertString(sb, p6, offset);
        offset += InsertString(sb, p7, offset);
        offset += InsertString(sb, p8, offset);
        offset += InsertString(sb, p9, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9, String p10)
    {
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + p6.length() + p7.length() + p8.length() + p9.length() + p10.length() + 10*12), "10");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        offset += InsertString(sb, p6, offset);
        offset += InsertString(sb, p7, offset);
        offset += InsertString(sb, p8, offset);
        offset += InsertString(sb, p9, offset);
        offset += InsertString(sb, p10, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9, String p10, String p11)
    {
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + p6.length() + p7.length() + p8.length() + p9.length() + p10.length() + p11.length() + 10*13), "11");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        offset += InsertString(sb, p6, offset);
        offset += InsertString(sb, p7, offset);
        offset += InsertString(sb, p8, offset);
        offset += InsertString(sb, p9, offset);
        offset += InsertString(sb, p10, offset);
        offset += InsertString(sb, p11, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

    protected static String MakePS(String p1, String p2, String p3, String p4, String p5, String p6, String p7, String p8, String p9, String p10, String p11, String p12)
    {
        int offset = 0;
        String size;
        StringBuffer sb = AppendLength(new StringBuffer(p1.length() + p2.length() + p3.length() + p4.length() + p5.length() + p6.length() + p7.length() + p8.length() + p9.length() + p10.length() + p11.length() + p12.length() + 10*14), "12");
        offset += MSGLEN;
        offset += InsertString(sb, p1, offset);
        offset += InsertString(sb, p2, offset);
        offset += InsertString(sb, p3, offset);
        offset += InsertString(sb, p4, offset);
        offset += InsertString(sb, p5, offset);
        offset += InsertString(sb, p6, offset);
        offset += InsertString(sb, p7, offset);
        offset += InsertString(sb, p8, offset);
        offset += InsertString(sb, p9, offset);
        offset += InsertString(sb, p10, offset);
        offset += InsertString(sb, p11, offset);
        offset += InsertString(sb, p12, offset);
        size = String.valueOf(offset);
        return InsertLength(sb, size).toString();
    }

//**********************************************************************
//**********************************************************************
    protected static Vector ParseParamString(String ps)
    {
        // Passing an empty array keeps the count as written, so every counted field is read from
        // the string.
        return ParseParamString(ps, new byte[0]);
    }

    /**
     * Splits a string in the MakePS layout, starting at its count field, into a Vector of Strings.
     * The string is first turned into default-charset bytes so that lengths count bytes, as
     * InsertString counts them.
     */
    protected static Vector ParseParamString(String ps, byte[] PSData)
    {
        Vector result;
        int PSLen, PSpos = 0;
        String str;
        byte[] bstring = ps.getBytes();
        PSLen = bstring.length;
        int len;
        // A text shorter than MSGLEN is read whole as the count.
        if (PSLen >= MSGLEN)
            str = new String(bstring, 0, MSGLEN);
        else
            str = new String(bstring, 0, PSLen);
        int fields;
        try {
            // A non-numeric count or length field falls into the catch below. That catch prints to
            // standard output and returns an empty Vector rather than the fields read so far.
            fields = (Integer.parseInt(str.trim())); 
            // A non-empty PSData means one fewer field is read from the string. PSData itself is
            // not read.
            if(PSData.length > 0)
               fields--;
            result = new Vector(fields);
            String lenstr;
            PSpos = MSGLEN;

            for (int i = 0; i < fields; i++) {
                // Near the end of the text, the length field is cut short to the bytes that
                // remain.
                if (PSLen >= PSpos+MSGLEN)
                    lenstr = new String(bstring, PSpos, MSGLEN);
                else
                    lenstr = new String(bstring, PSpos, PSLen - PSpos);
                len = Integer.parseInt(lenstr.trim());
                PSpos += MSGLEN;
                // Text running past the end is clipped to what remains, and a length of zero or
                // less gives an empty String. Example: "2", then "3" and "abc", then "0" (each
                // number padded to MSGLEN) gives ["abc", ""].
                if (len > 0) {
                    if (PSLen >= PSpos+len)
                        result.addElement(new String(bstring, PSpos, len));
                    else
                        result.addElement(new String(bstring, PSpos, PSLen - PSpos));
                }
                else 
                    result.addElement(new String());
                // Advances by the declared length even when the text was clipped. A further field
                // read then starts past the end and fails into the catch.
                PSpos += len;
            }
        } catch (Exception e) {
            System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ145"), e.toString()));
            result = new Vector(0);
        }
		
        return(result); 
    }

    /**
     * Byte-array form that returns each field as its own byte[] from subByte. A count or length
     * field cut off by the end of PSData throws into the catch and yields an empty Vector.
     */
    protected static Vector ParseParamString(byte[] PSData)
    {
        Vector result;
        int PSpos = 0;
        String str;
        int len;
        str = new String(PSData, 0, MSGLEN);

        try {
            int fields = (Integer.parseInt(str.trim())); 
           
            result = new Vector(fields);
            
            PSpos = MSGLEN;

            for (int i = 0; i < fields; i++) {
                len = Integer.parseInt(new String(PSData, PSpos, MSGLEN).trim());
                PSpos += MSGLEN;
                // subByte copies bytes from PSpos up to PSpos+len. Bytes past the end of PSData
                // come back as zeros from subByte rather than failing.
                result.addElement(subByte(PSData, PSpos, PSpos+len));
                PSpos += len;
            }
        } catch (Exception e) {
            System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ145"), e.toString()));
            result = new Vector(0);
        }
		
        return(result); 
    }

    /**
     * Returns a new array holding buf[startIndex..endIndex). An index past buf's end is caught and
     * logged, leaving the rest of the array zero. An endIndex below startIndex throws
     * NegativeArraySizeException before the try.
     */
    protected static byte[] subByte(byte[] buf, int startIndex, int endIndex)
{
    byte[] rcvData = new byte[endIndex-startIndex];
    try {
        int j = startIndex;
        for (int i=0; i<rcvData.length; i++, j++)
            if (j < endIndex)
                 rcvData[i] = buf[j];
    } catch (Exception e) {
        System.out.println(ErrorMessage.Format1(ErrorMessage.messages.getString("TJ146"), e.toString()));
    }
    return rcvData;
}

//**********************************************************************
//**********************************************************************
    public static void ThrowExcp(String pp)
        throws SQLException
    {
        // Always throws: either a chain of SQLExceptions, one per NUL-separated message, or a
        // single exception. Example: "42000 3000 Bad name\0More" gives SQLSTATE "42000", code
        // 3000, and two chained exceptions whose text carries the prefix used for codes above
        // 2000.
        String exceptMsg= null,sqlStateStr=null;
        SQLException results=null, temp_results, results_tail=null;
        int errNum=600;
        String errMsgStr=null;

        // parameter should have the form of:
        //    sqlstate errcode errmsg(\0errmsg)*
        // if not, then we throw a default exception
        if (pp.length()<5) {
           // Texts under five chars cannot hold a SQLSTATE, so the whole text becomes one
           // exception with state HY000 and code 600.
           exceptMsg = "[NCR]"+pp;
           sqlStateStr="HY000";
           errNum=600;
        } else {

           // The SQLSTATE is the first five chars. Char 5 is taken as the separator and skipped.
           sqlStateStr = pp.substring(0,5);
           String temp_str = pp.substring(6).trim();
           int endErrMsgIndex= temp_str.indexOf(" ");
           // No space after the code means there is no message part. The whole text is then used,
           // with code 600 and the parsed SQLSTATE.
           if (endErrMsgIndex==-1) {
              exceptMsg = "[NCR]"+pp;
              errNum=600;
           } else {
              String errNumStr = temp_str.substring(0,endErrMsgIndex).trim();
              errMsgStr = temp_str.substring(endErrMsgIndex).trim();
              try {
                 errNum=Integer.parseInt(errNumStr);
                 int index=0;
                 String temp3_str;
                 // Walks the message part one NUL-terminated piece at a time. index moves past
                 // each piece and its NUL.
                 while (index < errMsgStr.length()) {
                    if ((temp3_str=parseNextError(errMsgStr.substring(index))).length()!=0) {
                       index+= temp3_str.length()+1;
 
                       // The label depends on the code. There are three groups: above 2000; 500 to
                       // 1999; and everything else, which includes exactly 2000 and codes under
                       // 500.
                       if ( errNum > 2000 )
                          exceptMsg= "[NCR] [Teradata DBMS] "+temp3_str;
                       else if ( errNum < 2000 && errNum >= 500 )
                          exceptMsg= "[NCR] [Teradata JDBC Gateway] "+temp3_str;
                       else
                          exceptMsg= "[NCR][Teradata CLIv2] "+temp3_str;
       
                       //creating SQLException chain
                       if (results == null) {
                          // The first exception is the head that gets thrown. Each later one is
                          // linked after the current tail, so the chain order matches the text.
                          results = new SQLException(exceptMsg, sqlStateStr, errNum);
                          results_tail= results;
                       } else {
                          temp_results = new SQLException(exceptMsg, sqlStateStr, errNum);
                          results_tail.setNextException(temp_results);
                          results_tail= temp_results;
                       }
			
                    } else {
                       // An empty piece, from two NULs in a row, ends the walk, and any pieces
                       // after it are dropped.
                       exceptMsg= temp3_str;
                       break;
                    }
                 } 
              } catch (Exception e1) {
                    // A code that is not an integer gives one exception holding the message part,
                    // with code 600.
                    exceptMsg = "[NCR]"+errMsgStr;
                    errNum=600;
              }
           }
        }
            
        // A built chain is thrown in preference to the single exception.
        if (results!=null) throw results;
        else throw new SQLException(exceptMsg,sqlStateStr,errNum);
    }

//**********************************************************************

    public static void ThrowExcp(int eno, String pp)
        throws SQLException
    {
        // Always throws with state HY000 and vendor code 600 plus eno, so eno 232 gives 832.
        throw new SQLException("[NCR][Teradata JDBC Driver]:"+pp, "HY000", 600+eno);
    }
//********************************************************************
    protected static String parseNextError(String errMsg){
        // Returns the text before the first NUL char, or the whole text if there is none, or null
        // for an empty string. An empty result means the text began with NUL.
        int index;
        if (errMsg.length() <= 0) return null;
        if ((index=errMsg.indexOf(0)) > -1) 
           return errMsg.substring(0, index);
        else
           return errMsg;
    }

//********************************************************************
    protected static SQLWarning ParseWarnings(String pp)
        throws SQLException
    {
        // Builds a SQLWarning chain with one warning per NUL-separated record, and returns it
        // instead of throwing. Each record is parsed like ThrowExcp's text. However, a malformed
        // record's message is the whole input pp, not just that record.
        String msgText="";
        String exceptMsg= pp,sqlStateStr="HY000";
        SQLWarning results=null, temp_results, results_tail=null;
        int errNum=600;

        // parameter should have the form of:
        //    sqlstate errcode errmsg(\0sqlstate errcode errmsg)*
        // if not, then a default warning is built
        int index=0;
        while (index < pp.length()){
           // An empty record, from a leading or doubled NUL, stops the loop.
           String ppp = parseNextError(pp.substring(index)); 
           if (ppp.length()!=0) {
              index+= ppp.length()+1;
           } else {
              break;
           }

           // Records under five chars get state HY000 and code 600.
           if (ppp.length() < 5){
              exceptMsg = "[NCR]"+pp;
              sqlStateStr="HY000";
              errNum=600;
           } else {
              sqlStateStr = ppp.substring(0,5);
              // Char 5 of the record is skipped as the separator between state and code.
              String temp_str = ppp.substring(6).trim();
              int endErrMsgIndex= temp_str.indexOf(" ");
              if (endErrMsgIndex==-1){
                 exceptMsg = "[NCR]"+pp;
                 errNum=600;
              } else {
                 String errNumStr = temp_str.substring(0,endErrMsgIndex).trim();
                 msgText = temp_str.substring(endErrMsgIndex).trim();
                 try {
                    errNum=Integer.parseInt(errNumStr);
                       // Same code-based labels as ThrowExcp, with 2000 itself in the last group.
                       if (errNum > 2000) 
                             exceptMsg= "[NCR] [Teradata DBMS] "+msgText;
                       else if (errNum < 2000 && errNum >= 500 )
                             exceptMsg= "[NCR] [Teradata JDBC Gateway] " +msgText;
                       else 
                             exceptMsg= "[NCR][Teradata CLIv2] "+msgText;
                 } catch (Exception e1){
                    exceptMsg = "[NCR]"+pp;
                    errNum=600;
                 }
              } 
           }

           // The first warning heads the chain and is the one returned. Later warnings are linked
           // at the tail in input order.
           if (results==null) {
              results= new SQLWarning(exceptMsg, sqlStateStr, errNum);
              results_tail=results;
           } else {
              temp_results = new SQLWarning(exceptMsg, sqlStateStr, errNum);
              results_tail.setNextException(temp_results);
              results_tail= temp_results;
           }
        }
        // For an empty pp, or one that begins with NUL, no record is read. The default warning
        // then holds pp itself, with HY000 and code 600.
        if (results !=null) return results;
        else return new SQLWarning(exceptMsg, sqlStateStr, errNum);
    }

//**********************************************************************
// debugging methods...

    protected static void setDebugOn()
    {
            // Level 3 is at or above println's threshold, so println output is on.
            DebugFlag = 0x03;
    }

    protected static void setDebugOff()
    {
            DebugFlag = 0x00;
    }

    /**
     * Level 1 is below println's threshold of 2, so println writes nothing at this level.
     */
    protected static void setDebugIO()
    {
            DebugFlag = 0x01;
    }

    /**
     * Same level as setDebugOn.
     */
    protected static void setDebugAll()
    {
            DebugFlag = 0x03;
    }
    
    /**Writes a debug message to the DriverManager log stream and to
     *DSLogWriter when debug tracing is enabled.
    */
    public static void println(String message){
	// Only levels 2 and up write. The DriverManager copy gets a timestamp; the DSLogWriter copy is
	// written as given and flushed at once.
	if(DebugFlag < 2)
	    {
		return;
	    }
	else{
	    if( DriverManager.getLogStream() != null){
		    DriverManager.println(new Date().toString()+":"+message );
		}
		
	    if(DSLogWriter != null){
		DSLogWriter.println(message);
		DSLogWriter.flush();
		}
	   }
	
    }

//**********************************************************************
// Utilities for inbound and outbound parameter value checking and 
//  conversion
//**********************************************************************

//*** Date
    protected static Vector ConvDate(String val)
    {

        // Decodes an integer date of the form (year - 1900) * 10000 + month * 100 + day into a
        // Vector of year, month and day Integers. It returns null if the text is not an int or a
        // part is out of range. Example: "1231225" gives 2023, 12, 25.
        try {
            int ival = Integer.parseInt(val);

            Vector retval = new Vector(4);
            // There is a problem dividing by 10000 or taking mod
            // 10000 of a negative number.  First we adjust by 1,
            // then add or subtract 1 from the quotient here.
            int ryear =  ival < 0 ? ival/10000 -1+1900 : ival/10000 + 1900;
            int rmonth = ival % 10000;
            rmonth = rmonth < 0 ? 100+rmonth/100-1 : rmonth/100;
            int rdate =  ival % 10000;
            rdate = rdate < 0 ? 100+rdate%100 : rdate%100;
            // rday is the day of the year, the day plus MonthDays for the month. It is used only
            // in the range check below.
            int rday = rdate + MonthDays(((ryear+300)%400 == 0 || (ryear%4 == 0 && ryear%100 != 0)), rmonth);
            // The checks bound the month to 1..12, the day to 1..31 and the year-day to 1..366. So
            // month 4 with day 31 is accepted, with year-day 121. MonthDays returns -1 for a bad
            // month, but the month test already rejects that case.
            if (rmonth > 12 || rmonth < 1 || rdate < 1 || rdate > 31 || rday < 1 || rday > 366) return null;

            retval.addElement(new Integer(ryear));
            retval.addElement(new Integer(rmonth));
            retval.addElement(new Integer(rdate));

            return retval;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same decoding as ConvDate(String) without the parse step. null still marks a date with an
     * out-of-range part.
     */
    protected static Vector ConvDate(int ival)
    {

        try {


            Vector retval = new Vector(4);
            // There is a problem dividing by 10000 or taking mod
            // 10000 of a negative number.  First we adjust by 1,
            // then add or subtract 1 from the quotient here.
            int ryear =  ival < 0 ? ival/10000 -1+1900 : ival/10000 + 1900;
            int rmonth = ival % 10000;
            rmonth = rmonth < 0 ? 100+rmonth/100-1 : rmonth/100;
            int rdate =  ival % 10000;
            rdate = rdate < 0 ? 100+rdate%100 : rdate%100;
            int rday = rdate + MonthDays(((ryear+300)%400 == 0 || (ryear%4 == 0 && ryear%100 != 0)), rmonth);
            if (rmonth > 12 || rmonth < 1 || rdate < 1 || rdate > 31 || rday < 1 || rday > 366) return null;

            retval.addElement(new Integer(ryear));
            retval.addElement(new Integer(rmonth));
            retval.addElement(new Integer(rdate));

            return retval;
        } catch (Exception e) {
            return null;
        }
    }
//**********************************************************************

//**********************************************************************
//**********************************************************************
    protected static Vector copyVector(Vector v){
        // Shallow copy: a new Vector in the same order holding the same element references.
        // Changing the copy's slots leaves v alone, but changes made to an element object show in
        // both.
        Vector copy = new Vector(v.size());
        for (int i=0; i<v.size(); i++){
            copy.addElement(v.elementAt(i));
        }
        return copy;
    }
 
//**********************************************************************
//**********************************************************************
    public static final int TeraNullLength(int type, boolean use2PartQuoting) 
    throws SQLException
    {
        // Returns a fixed byte count for each listed column type code. Code 484 gives 16 when
        // use2PartQuoting is set and 8 otherwise. A code with no case logs a message through
        // println, visible only at debug level 2 or more, and returns 0, the same value some
        // listed codes give.
        switch (type) {
        case 404:
	case 420:
	    return 8;
        case 408:
	case 424:
	    return 2;
        case 448:
	    return 2;
        case 452:
	    return 0;
        case 456:
	    return 2;
        case 464:
        case 472:
	    return 2;
        case 468:
	    return 0;
        case 480:
	    return 8;
        case 484:
            if(use2PartQuoting)
		return 16;
	    else
		return 8;
        case 496:
	    return 4;
        case 500:
	    return 2;
        case 600:
	    return 8;
        case 688:
	    return 2;
        case 692:
	    return 0;
        case 696:
	    return 2;
        case 752:
	    return 4;
        case 756:
	    return 1;
	}

        println(ErrorMessage.messages.getString("TJ087"));
        return 0;
    } 
//**********************************************************************
//**********************************************************************
    public static final int teraTypesMatch(int t1, int t2) 

    {
        // Returns t2 when either code is 0 or both are equal, so (5, 0) gives 0. Otherwise, if one
        // code is odd and exactly one more than the other, the odd one is returned; any other pair
        // gives -1. Example: 496 and 497, in either order, give 497, while 496 and 498 give -1.
        if (t1 == 0 || t2 == 0 || t1 == t2)
            return t2;
        if (nullColType(t1) && (t1-1 == t2))
            return t1;
        if (nullColType(t2) && (t2-1 == t1))
            return t2;
        return -1;
    } 

//**********************************************************************
    protected static final boolean nullColType(int type)
    {
        // True for odd codes. A negative odd code has a remainder of -1 in Java, so it counts as
        // false.
        switch (type%2) {
        case 1:
            return true;
        default:
            return false;
        }
    }

//**********************************************************************
//**********************************************************************
    protected static final int TeraNullColType(int sqlType, boolean use2PartQuoting)
    throws SQLException
    {
        // Returns the odd code one above TeraColType's result. An unmapped sqlType throws before
        // the addition happens.
        return TeraColType(sqlType, use2PartQuoting)+ 1;
    }

//**********************************************************************
//**********************************************************************
    protected static final int TeraColType(int sqlType, boolean use2PartQuoting)
    throws SQLException 
    {
        // Maps a java.sql.Types value to a numeric column code. BIGINT gives 600 when
        // use2PartQuoting is set and otherwise the same code as NUMERIC and DECIMAL. TIME and
        // TIMESTAMP map to the same code as CHAR and VARCHAR.
        switch (sqlType) {
            case Types.BIT :
            case Types.TINYINT :
            case Types.BOOLEAN :
		return 756;
            case Types.BIGINT :
		if(use2PartQuoting)
		    return 600;
		else
		    return 484;
            case Types.LONGVARBINARY :
            case Types.VARBINARY :
            case Types.BINARY :
		return 688;
            case Types.LONGVARCHAR :
            case Types.NULL :
            case Types.CHAR :
            case Types.VARCHAR :
            case Types.TIME :
            case Types.TIMESTAMP :
            case Types.OTHER :
		return 448;
            case Types.NUMERIC :
            case Types.DECIMAL :
		return 484;
            case Types.INTEGER :
            case Types.DATE :
		return 496;
            case Types.SMALLINT :
		return 500;
            case Types.FLOAT :
            case Types.REAL :
            case Types.DOUBLE :
		return 480;
            case Types.BLOB :
		return 404;
            case Types.CLOB :
		return 420;
            default:
                    // Any other type throws with vendor code 832, so the return below is never
                    // reached.
                    ThrowExcp(232, ErrorMessage.Format1(
			 ErrorMessage.messages.getString("TJ231"), sqlType));
        }
        return 0; /*should never get here*/
	
	
    }

//**********************************************************************
    protected static boolean LobLocType(int dataType)
    {
        // True only for the four listed codes, which form two even/odd pairs.
        switch(dataType){
          case 408:
          case 409:
          case 424:
          case 425:
             return true;
          default:
	     return false;
	}
    }
//**********************************************************************
    protected static boolean VarType(int dataType)
    {
        // True only for the listed codes. Each even code from 400 to 696 appears with the odd code
        // after it, while the codes from 949 up come as an odd code followed by the even code
        // after it.
        switch (dataType) {
            case 400:
            case 401:
            case 404:
            case 405:
            case 408:
            case 409:
            case 416:
            case 417:
            case 420:
            case 421:
            case 424:
            case 425:
            case 448:
            case 449:
            case 456:
            case 457:
            case 464:
            case 465:
            case 472:
            case 473:
            case 688:
            case 689:
            case 696:
            case 697:
            case 949:
            case 950:
            case 957:
            case 958:
            case 965:
            case 966:
            case 973:
            case 974:
            case 1189:
            case 1190:
            case 1197:
            case 1198:
                return true;
            default:
                return false;
        }
    }
//**********************************************************************
//**********************************************************************
    protected static int MonthDays(boolean leapYear, int month)
    {
        // Number of days in the year before the first of the month, adding the leap day from March
        // on. March gives 31 + 28 = 59, or 60 in a leap year. A month outside 1 to 12 gives -1.
        switch (month) {
            case 1:
                return 0;
            case 2:
                return 31;
            case 3:
                return leapYear ? 60 : 59;
            case 4:
                return leapYear ? 91 : 90;
            case 5:
                return leapYear ? 121 : 120;
            case 6:
                return leapYear ? 152 : 151;
            case 7:
                return leapYear ? 182 : 181;
            case 8:
                return leapYear ? 213 : 212;
            case 9:
                return leapYear ? 244 : 243;
            case 10:
                return leapYear ? 274 : 273;
            case 11:
                return leapYear ? 305 : 304;
            case 12:
                return leapYear ? 335 : 334;
        }
        return -1;
    }

//**********************************************************************
//**********************************************************************
    /**Converts a byte array and returns it as a string for display in
    ** a debug file. */
    public static String byteToString(byte [] b)
    {
        // A len of -1 means up to the end of b.
        return byteToString(b, 0, -1);
    }
    /**Converts a byte array and returns it as a string for display in
    ** a debug file. */
    public static String byteToString(byte [] b, int len)
    {
        return byteToString(b, 0, len);
    }
    /**Converts a byte array and returns it as a string for display in
    ** a debug file. */
    public static String byteToString(byte [] b, int start, int len)
    {

        // len is the exclusive end index, not a count from start, so byteToString(b, 2, 4) covers
        // b[2] and b[3]. Each byte becomes two lowercase hex digits and a space, and the whole is
        // wrapped in a quote and 'XB. So {0x1F, 0xA0} gives '1f a0 'XB.
        int stop = (len > -1) ? len : b.length;
        StringBuffer sb = new StringBuffer();
        sb.insert(0, "'");
        for(int i=start; i<stop; i++){
            // Both nibbles are masked, so a negative byte such as -1 prints as ff rather than a
            // sign-extended value.
            byte ln = (byte)(b[i] & 0x0F);
            byte fn = (byte)((b[i] >>> 4) & 0x0F);
            sb.append(Integer.toHexString(fn));
            sb.append(Integer.toHexString(ln));
            sb.append(" ");
        }
        sb.append("'XB");
        return sb.toString();
    }

//*******************************************************************
    private static Object getByteSize(Object valType, Object valSize)
    {
           // For a type text of GF or GV, in any case, the size is doubled, so ("GV", "20") gives
           // Integer 40. Any other type returns valSize unchanged, as the same object. A
           // non-numeric size with those two types throws NumberFormatException.
           if ((valType.toString().equalsIgnoreCase("GF")) || (valType.toString().equalsIgnoreCase("GV")))
                return new Integer(new Integer(valSize.toString()).intValue() * 2);
           else return valSize;

    }

//*******************************************************************
    protected static Integer getNullable(String isNullable)
    {
        // Case-insensitive Y/N mapping onto the DatabaseMetaData nullability constants held in the
        // fields below. Anything else, including an empty string, maps to the unknown constant.
        if (isNullable.equalsIgnoreCase("N"))
                return new Integer(columnNoNulls);
        else if (isNullable.equalsIgnoreCase("Y"))
                return new Integer(columnNullable);
        else
                return new Integer(columnNullableUnknown);
    }
//*******************************************************************
    protected static String getIsNullable(String isNullable)
    {
        // Gives the YES/NO text form of the same flag. An unrecognized flag gives an empty string.
        if (isNullable.equalsIgnoreCase("N"))
                return "NO";
        else if (isNullable.equalsIgnoreCase("Y"))
                return "YES";
        else
                return "";

    }

//*******************************************************************
    protected static Integer getParamType(String paramType)
    {
        // Case-sensitive: only uppercase I, O and B are recognized. Anything else, lowercase
        // letters included, is reported as an IN parameter.
        if (paramType.equals("I"))
                return new Integer(DatabaseMetaData.procedureColumnIn);
        else if (paramType.equals("O"))
                return new Integer(DatabaseMetaData.procedureColumnOut);
        else if (paramType.equals("B"))
                return new Integer(DatabaseMetaData.procedureColumnInOut);
        else
                return new Integer(DatabaseMetaData.procedureColumnIn);
    }

//*******************************************************************
     protected static Vector ParseMetaData(Vector params, int type)
     {
         // Rewrites raw catalog rows in place and returns the same Vector. The rows are
         // fixed-width runs of elements starting at a fixed index: 6 per row from index 32 for
         // type 1, 19 from 110 for type 2, and 14 from 80 for type 3. Each loop bound stops before
         // a partial row, and any other type leaves params unchanged.
         switch (type) {
            case 1:
                // Element i+4 is replaced by a table-kind word. It becomes SYSTEM TABLE when
                // element i+2 is DBC in any case, otherwise TABLE for T and VIEW for V; other
                // values stay as they are.
                for(int i=32; i <= params.size()-6; i+= 6){
                      if (params.elementAt(i+2).toString().equalsIgnoreCase("DBC"))
                                 params.setElementAt("SYSTEM TABLE", 4+i);
                      else {
                                 if (params.elementAt(i+4).toString().equalsIgnoreCase("T"))
                                          params.setElementAt("TABLE", 4+i);
                                 else {
                                          if (params.elementAt(i+4).toString().equalsIgnoreCase("V"))
                                                params.setElementAt("VIEW", 4+i);
                                 }
                      }
	        }
		break;
            case 2:
                // Order matters here. Slots 5 and 11 read the raw slots 6 and 18, and slot 18 is
                // rewritten only after slot 11 has read it. Slot 7 reads the raw slots 6, 7 and
                // 16, and slot 6 is converted last. Moving the slot 6 rewrite earlier would feed
                // getSQLType and getDisplaySize the converted value.
                for(int i=110; i <= params.size()-19; i+= 19) {
                      params.setElementAt(
                              new Integer(teraMap.getSQLType(params.elementAt(i+6).toString())),
                              i+5); 
                      params.setElementAt(
                              getNullable(params.elementAt(i+18).toString()),
                              i+11); 
                      params.setElementAt(
                              getIsNullable(params.elementAt(i+18).toString()),
                              i+18); 
                      // Non-numeric text in slot 7 or 16 throws NumberFormatException out of this
                      // method.
                      params.setElementAt(
                              new Integer(teraMap.getDisplaySize(params.elementAt(i+6).toString(), 
                              (new Integer(params.elementAt(i+7).toString())).intValue(), 
                              (new Integer(params.elementAt(i+16).toString())).intValue())),
                              i+7); 
                      params.setElementAt(
                              teraMap.getTdatSQLType(params.elementAt(i+6).toString()),
                              i+6); 
                }
                break;
            case 3:
                // Slot 5 becomes a DatabaseMetaData parameter mode, slot 12 a nullability
                // constant, and slot 6 a SQL type taken from raw slot 7. Slot 8's display size
                // reads the raw slots 8 and 9, so it must come before getByteSize replaces slot 9.
                // Slot 7 is converted last.
                for(int i=80; i <= params.size()-14; i+= 14) {
                    params.setElementAt(
                            getParamType(params.elementAt(i+5).toString()),
                            i+5); 
                   params.setElementAt(
                            new Integer(teraMap.getSQLType(params.elementAt(i+7).toString())),
                            i+6); 
                   params.setElementAt(
                            getNullable(params.elementAt(i+12).toString()),
                            i+12); 
                   params.setElementAt(
                            new Integer(teraMap.getDisplaySize(params.elementAt(i+7).toString(), 
                              (new Integer(params.elementAt(i+8).toString())).intValue(), 
                              (new Integer(params.elementAt(i+9).toString())).intValue())),
                            i+8); 
                   params.setElementAt(
                            getByteSize(params.elementAt(i+7), (params.elementAt(i+9))),
                            i+9);
                   params.setElementAt(
                            teraMap.getTdatSQLType(params.elementAt(i+7).toString()),
                            i+7); 
                  }
	         break; }
                  return params;
	}
       /**Returns the size in bytes of a value.
    */

    protected static int bytelength(String data){
	// Counts bytes in the platform default charset, so the result for non-ASCII text depends on
	// that setting; "é" gives 2 under UTF-8.
	return data.getBytes().length;

    }

    /**
     * Copies of the DatabaseMetaData nullability constants that getNullable returns.
     */
    static int columnNoNulls = DatabaseMetaData.columnNoNulls;
    static int columnNullable = DatabaseMetaData.columnNullable;
    static int columnNullableUnknown = DatabaseMetaData.columnNullableUnknown;

//*******************************************************************
    public static String remLineFeeds(String in)
    {
    // Replaces line feeds outside quoted strings and block comments
    // with carriage returns; a line feed also ends a "--" comment.
        int flag = 0;
        // Works on a copy and scans it once. It tracks whether the current char is in plain text,
        // a quoted string, a block comment or a line comment, and prevChr lets two-char markers be
        // seen. Example: a\n'b\nc' becomes a\r'b\nc', with the second line feed kept because it is
        // inside the quotes.
        StringBuffer sb = new StringBuffer(in);
        char prevChr = '0';
        for(int i=0; i<sb.length(); i++)
        {
            switch(sb.charAt(i))
            {
                case '/':
                   // A block comment starts only from plain text,
                   // never inside quotes.
                   if(flag == COMMENT && prevChr == '*')
                        flag = 0;
                   break;
                case '*':
                   if(flag == 0 && prevChr == '/')
                        flag = COMMENT;
                   break;
                // A doubled quote inside a string, as in 'it''s', closes and reopens the string,
                // so the state is correct after it.
                case '"':
                   if(flag == 0)
                        flag = DOUBLE_QUOTE;
                   else if(flag == DOUBLE_QUOTE)
                        flag = 0;
                   break;
                case '\'':
                   if(flag == 0)
                        flag = SINGLE_QUOTE;
                   else if(flag == SINGLE_QUOTE)
                        flag = 0;
                   break;
                case '-':
                   if(flag == 0 && prevChr == '-')
                        flag = SINGLE_LINE_COMMENT;
                   break;
                // In a line comment, the line feed both ends the comment and is replaced. Inside
                // quotes or a block comment it is kept.
                case '\n':
                   if(flag == 0)
                    sb.setCharAt(i, '\r');
                   else if(flag == SINGLE_LINE_COMMENT)
                   {
                        flag = 0;
                        sb.setCharAt(i, '\r');
                   }
                   break;
                default:
                   break;
            }
            // Read after any replacement, so prevChr may be '\r'. No marker pairs with that char.
            prevChr = sb.charAt(i);

        }
   return sb.toString();
  }

//*******************************************************************
     public static void byte2hex(byte b, StringBuffer buf)
     {
         char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
         // Masks before shifting so that a negative byte maps to two uppercase digits: (byte)
         // 0xA5, which is -91, gives A5.
         int high = ((b & 0xf0) >> 4);
         int low = (b & 0x0f);
         buf.append(hexChars[high]);
         buf.append(hexChars[low]);
     }

//*******************************************************************
     public static String toHexString(byte[] b)
     {
         // Puts a space between bytes but not after the last one. An empty array gives an empty
         // string.
         StringBuffer sb = new StringBuffer();
         int len = b.length;
         for (int i = 0; i < len; i++) {
              byte2hex(b[i], sb);
              if (i < len-1)
                 sb.append(" ");
         }
         return sb.toString();
     }

//  the following indexOf ignores characters inside quoted strings and comments

//*******************************************************************
    public static int indexOf(String str, String cha, int fromIndex)
    {
        // Returns the position of the first char of cha at or after fromIndex that lies in plain
        // text, or -1. A fromIndex of -1 means from the start. Only cha's first char is looked
        // for, so an empty cha throws. The scan starts in plain-text state at fromIndex, so
        // starting inside a quoted string reads its closing quote as an opening one.
        int flag = 0;
        int ret = -1;
        StringBuffer sb = new StringBuffer(str);
        StringBuffer cc = new StringBuffer(cha);
        char charST = cc.charAt(0);
        int start = 0;
        char prevChr = '0';
        if (fromIndex != -1)
             start = fromIndex;
        for(int i=start; i<sb.length(); i++)
        {
            switch(sb.charAt(i))
            {
                case '/':
                   if(flag == COMMENT && prevChr == '*')
                        flag = 0;
                   break;
                case '*':
                   if(flag == 0 && prevChr == '/')
                        flag = COMMENT;
                   break;
                case '"':
                   if(flag == 0)
                        flag = DOUBLE_QUOTE;
                   else if(flag == DOUBLE_QUOTE)
                        flag = 0;
                   break;
                case '\'':
                   if(flag == 0)
                        flag = SINGLE_QUOTE;
                   else if(flag == SINGLE_QUOTE)
                        flag = 0;
                   break;
                case '-':
                   if(flag == 0 && prevChr == '-')
                        flag = SINGLE_LINE_COMMENT;
                   break;
                case '\n':
                   if(flag == SINGLE_LINE_COMMENT)
                   {
                        flag = 0;
                   }
                   break;
                default:
                   // Matches are checked only in the default branch, so the state chars (/ * " ' -
                   // and line feed) are never returned. Example: in a='x?' ? the first ? is
                   // quoted, so 7 is returned.
                   if(flag == 0)
                   {
                    if (sb.charAt(i) == charST)
                    {
                        ret = i;
                    }
                   }
                   break;
            }
            prevChr = sb.charAt(i);
            // Stops at the first match.
            if(ret != -1)
                break;   
        }
   return ret;
  }

//*******************************************************************
    public static int lastIndexOf(String str, String cha)
    {
        // Same state scan as indexOf, but always over the whole string from 0, keeping the last
        // plain-text match. For ? '?' ? it returns 6, and the state chars can never be found here
        // either.
        int flag = 0;
        int ret = -1;
        StringBuffer sb = new StringBuffer(str);
        StringBuffer cc = new StringBuffer(cha);
        char charST = cc.charAt(0);
        int start = 0;
        char prevChr = '0';
       for(int i=start; i<sb.length(); i++)
       {
           switch(sb.charAt(i))
           {
                case '/':
                   if(flag == COMMENT && prevChr == '*')
                        flag = 0;
                   break;
                case '*':
                   if(flag == 0 && prevChr == '/')
                        flag = COMMENT;
                   break;
                case '"':
                   if(flag == 0)
                        flag = DOUBLE_QUOTE;
                   else if(flag == DOUBLE_QUOTE)
                        flag = 0;
                   break;
                case '\'':
                   if(flag == 0)
                        flag = SINGLE_QUOTE;
                   else if(flag == SINGLE_QUOTE)
                        flag = 0;
                   break;
                case '-':
                   if(flag == 0 && prevChr == '-')
                        flag = SINGLE_LINE_COMMENT;
                   break;
                case '\n':
                   if(flag == SINGLE_LINE_COMMENT)
                   {
                        flag = 0;
                   }
                   break;
                default:
                   if(flag == 0)
                   {
                    if (sb.charAt(i) == charST)
                    {
                        ret = i;
                    }
                   }
                   break;
           }
          prevChr = sb.charAt(i);
       }
        return ret;
  }

//*******************************************************************

    public static int getSignificantDigits(BigDecimal val)
    {
        // Counts the digits of the integer part of the absolute value. So -123.45 gives 3, and any
        // value whose magnitude is below 1 gives 0 rather than 1 for the lone zero.
        String digits = val.abs().toBigInteger().toString();

        if (digits.equals("0")) return 0;
        else                    return digits.length();

    }

//*******************************************************************

    public static BigDecimal adjustScale(BigDecimal value, int oldScale, int newScale)
    {
        // Treats value as an unscaled number with oldScale decimals and returns it unscaled at
        // newScale, rounding half up. For 12345 with oldScale 2 and newScale 1: 123.45, then
        // 123.5, then 1235.
        return value.movePointLeft(oldScale).setScale(newScale, BigDecimal.ROUND_HALF_UP).movePointRight(newScale);
    }

//*******************************************************************

    public static long makeDataInfoXDecLength(long longDigits, long shortDigits)
    {
    // Puts longDigits in the high 32 bits and shortDigits in the low 32: (5, 3) gives 5 * 2^32 + 3
    // = 21474836483. The int cast is widened with sign extension. So shortDigits must be in 0 to
    // 2^31-1, or it fills the high half with ones.
    return (longDigits << 32 | (int)shortDigits);
    }
//*******************************************************************

    public static short makeDataInfoDecLength(short longDigits, byte shortDigits)
    {
    // Packs longDigits into the high byte and shortDigits into the low byte: (18, 2) gives 18 *
    // 256 + 2 = 4610. The byte is sign-extended, so shortDigits must be 0 to 127 to leave the high
    // byte intact.
    return (short)(longDigits << 8 | (short)shortDigits);
    }
}
