/*
 * Splits delimited strings into tokens, URL-decodes encoded text, and renders a decoded list of
 * find/replace pairs as HTML table rows. The token helpers use String.split, so the delimiter is a
 * regular expression and trailing empty tokens are dropped. The HTML builder decodes its input
 * first, hands it to Replace for parsing, and escapes each value before output.
 */
package com.norsalor.bridgegate.reports;

import com.norsalor.bridgegate.Replace;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.validator.GenericValidator;

public class MappingUtil
{

  /**
   * Example: ("a,b,c", ",", 1) returns "b"; a position past the last token, or empty input, gives
   * an empty string.
   */
  public static String getTokenAtPosition(String s, String delim, int position)
  {
    if (s == null || s.length() == 0) return "";
    String[] tokenArray = s.split(delim);
    if (position >= tokenArray.length) return "";
    return tokenArray[position];
  }

  /**
   * Counts what split returns, so "a,b," with "," gives 2, while "a,,b" gives 3.
   */
  public static int getTokenCount(String s, String delim)
  {
    if (s == null || s.length() == 0) return 0;
    String[] tokenArray = s.split(delim);
    return tokenArray.length;
  }

  public static String decode(String s)
  {
    if (s == null || s.length() == 0) return "";
    try
    {
      // Decodes %XX sequences as UTF-8 and turns '+' into a space; the catch returns an empty
      // string.
      s = URLDecoder.decode(s, "UTF-8");
    }
    catch (UnsupportedEncodingException ee)
    {
      return "";
    }
    return s;
  }

  public String returnHTMLForReplacement(String delimString)
  {
    if (delimString == null || delimString.length() == 0) return "";

    String s = decode(delimString);

    ArrayList replaceList = Replace.getReplaceListFromString(s);
    StringBuffer htmlBuffer = new StringBuffer();

    Iterator itr = replaceList.iterator();
    while (itr.hasNext())
    {
      Replace replace = (Replace) itr.next();

      // Each pair gets its own header row followed by its value row, so n pairs yield 2n rows.
      htmlBuffer.append("<tr>" +
                        "<td valign='top' class='columnHeader' width='25%'>Value to Replace:</td>"+
                        "<td valign='top' class='columnHeader' width='25%'>Replacement Value:</td></tr>");
      htmlBuffer.append("<tr><td valign='top' width='25%'>");
      htmlBuffer.append(escapeHtml(replace.getFind()));
      htmlBuffer.append("</td>");
      htmlBuffer.append("<td valign='top' width='25%'>");

      // A null or whitespace-only replacement is shown as a dash placeholder.
      htmlBuffer.append(!GenericValidator.isBlankOrNull(replace.getReplace()) ?
                        escapeHtml(replace.getReplace()) : "------");
      htmlBuffer.append("</td></tr>");
    }

    return htmlBuffer.toString();

  }

  private static String escapeHtml(String s)
  {
    if (s == null) return "";
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      switch (c)
      {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }
}
