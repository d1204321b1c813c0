package com.norsalor.bridgegate;

import java.util.StringTokenizer;

/**
 * The TextFormatter class contains formatting routines that help correct the
 * text capitalization format.
 *
 */
public class TextFormatter
{
  public TextFormatter()
  {
  }

  /**
   * Capitalizes each whitespace-delimited word, lowercasing the rest, and
   * joins the words with single spaces.
   *
   * @param line
   * @return the formatted line, or null for null input
   */
  public static String formatLine(String line)
  {
    if (line == null)
    {
      return null;
    }

    StringBuffer buff = new StringBuffer();
    StringTokenizer tk = new StringTokenizer(line.trim());

    while (tk.hasMoreTokens())
    {
      buff.append(formatWord(tk.nextToken()));
      buff.append(" ");
    }
    String returnVal = buff.toString();
    if (returnVal != null)
    {
      returnVal = returnVal.trim();
    }

    return returnVal;
  }

  /**
   * Same as formatLine, but null gives "".
   */
  public static String formatLineNoNull(String line)
  {
    if (line == null)
    {
      return new String();
    }

    StringBuffer buff = new StringBuffer();
    StringTokenizer tk = new StringTokenizer(line.trim());

    while (tk.hasMoreTokens())
    {
      buff.append(formatWord(tk.nextToken()));
      buff.append(" ");
    }
    String returnVal = buff.toString();
    if (returnVal != null)
    {
      returnVal = returnVal.trim();
    }

    return returnVal;
  }

  /**
   * Formats a single word: trims it, upper-cases the first character and
   * lower-cases the rest.
   *
   * @param word
   */
  public static String formatWord(String word)
  {
    if (word == null)
    {
      return null;
    }

    String trimmed = word.trim();
    if (trimmed.length() == 0)
    {
      return trimmed;
    }
    StringBuffer buff = new StringBuffer(trimmed.toLowerCase());
    buff.setCharAt(0,Character.toUpperCase(trimmed.charAt(0)));
    return buff.toString();
  }
  
  public static String formatWordNoNull(String word)
  {
    if (word == null)
    {
      return new String();
    }

    String trimmed = word.trim();
    if (trimmed.length() == 0)
    {
      return trimmed;
    }
    StringBuffer buff = new StringBuffer(trimmed.toLowerCase());
    buff.setCharAt(0,Character.toUpperCase(trimmed.charAt(0)));
    return buff.toString();
  }

  /**
   * Determines if a String consists only of digits.
   *
   * @param number
   */
  public static boolean isIntegralNumeric(String number)
  {
  	boolean numeric = true;
  	
  	if(number==null)
  		return false;
  		
  	for(int index=0; index<number.length(); index++)
  	{
  		numeric &= Character.isDigit(number.charAt(index));
  	}    	  	
  	
  	return numeric;
  }
  
  /**
   * Determines if a String is numeric: only digits and at most one '.'.
   *
   * @param word
   */
  public static boolean isNumeric(String word)
  {
  	if(word==null)
  		return false;

	int numberDots = 0;
	for(int index=0; index<word.length(); index++)
	{
		if(word.charAt(index)=='.')
			numberDots++;
	}
	
	if(numberDots>1)
		return false;
    	
  	boolean numeric = true;
  		
  	for(int index=0; index<word.length(); index++)
  	{
  		numeric &= Character.isDigit(word.charAt(index)) || word.charAt(index)=='.';
  	}    	  	
  	
  	return numeric;
  }

  /**
   * Determines if an email address is valid or not.
   * Checks for an @ sign first, and a . 
   * If those are found it verifies that the period is after  the @ sign
   */
	public static boolean isValidEmail(String email)
	{
		email = email.trim();
		
		//quick check, the string cannot contain a space
		if(email.indexOf(" ")>0)
			return false;
		
		int at = email.indexOf("@");
		int dot = email.lastIndexOf(".");

		if(at<0 || dot<0)
			return false;

		if(at>dot)
			return false;

		return true;
	}
  /**
   * Returns the given String, or an empty String for null.
   *
   * @param value
   * @return value or an empty String
   */
  public static String noNull(String value)
  {
	if(value==null)
		return new String();
	
	return value;
  }

  /**
   * The second argument is a set of delimiter characters, not a substring, so every character in
   * it is removed. For example removeString("a-b(c", "-(") gives "abc".
   */
  public static String removeString(String word, String substr)
  {
    if (word == null)
    {
      return null;
    }

    StringBuffer buff = new StringBuffer();
    StringTokenizer tk = new StringTokenizer(word, substr, false);

    while (tk.hasMoreTokens())
    {
      buff.append(tk.nextToken());
    }
    return buff.toString();
  }

  /**
   * Replaces a given substring with the string passed. does the replace on a
   * trim'd copy of source and returns the altered string
   *
   * @param source
   * @param toFind
   * @param toReplace
   * @return source
   */
  public static String replaceString(String source, String toFind, String toReplace)
  {
    if ((source == null) || (toFind == null) || (toReplace == null))
    {
      return source;
    }
    source = source.trim();
    toFind = toFind.trim();
    toReplace = toReplace.trim();

    int findLength = toFind.length();
    if (findLength == 0)
    {
      return source;
    }

    int offset = 0;
    int lastOffset = 0;

    offset = source.indexOf(toFind);
    while (offset >= 0)
    {
      source = source.substring(0, offset) + toReplace + source.substring(offset + findLength);
      // continue searching after the inserted text
      lastOffset = offset + toReplace.length();
      offset = source.indexOf(toFind, lastOffset);
    }

    return source;
  }

  /**
   * Removes whitespace, '-', '(', ')' and '.' from word.
   *
   * @param word
   */
  public static String stripNumber(String word)
  {
    String myCopy = word;
    myCopy = stripSpaces(myCopy);
    myCopy = removeString(myCopy, "-");
    myCopy = removeString(myCopy, "(");
    myCopy = removeString(myCopy, ")");
    myCopy = removeString(myCopy, ".");
    return myCopy;
  }

  public static String stripNumberNoNull(String word)
  {
    if (word == null)
    {
      return new String();
    }

    String myCopy = word;
    myCopy = stripSpaces(myCopy);
    myCopy = removeString(myCopy, "-");
    myCopy = removeString(myCopy, "(");
    myCopy = removeString(myCopy, ")");
    myCopy = removeString(myCopy, ".");
    return myCopy;
  }

  /**
   * Removes all whitespace, internal as well: " 1 2 3 " gives "123".
   */
  public static String stripSpaces(String word)
  {
    if (word == null)
    {
      return null;
    }

    StringBuffer buff = new StringBuffer();
    StringTokenizer tk = new StringTokenizer(word.trim());

    while (tk.hasMoreTokens())
    {
      buff.append(tk.nextToken());
    }
    return buff.toString();
  }
}
