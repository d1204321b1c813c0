package com.norsalor.bridgegate.security;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Builds a LicenseInfo from a decrypted, colon-separated licence: date, client, keystore password,
 * demo, server mode, docked, address, then the three numeric limits.
 */
public class LicenseInfoFactory
{
  // number of fields in a license whose address contains no colons
  private static final int NUM_FIELDS = 10;

  // where the IP address starts if there are unformatted colons as part of the IP address
  private static final int IP_START = 6;

  public static LicenseInfo parseLicense(String decryptedLicenseFile) throws InvalidLicenseException
  {
    // Trailing empty fields are dropped by split, and fewer than seven fields makes the next line
    // throw ArrayIndexOutOfBoundsException, not InvalidLicenseException.
    String[] fields = decryptedLicenseFile.split(":");
    // grab the IP (6)
    String address = fields[IP_START];

    // if the length is greater than 10, that means you have colons in your IP entered unformatted
    if (fields.length > NUM_FIELDS)
    {
      // Rejoins the fields between the address start and the three limits, e.g. 15 fields give
      // indices 6 to 11, so an address with five colons comes back whole.
      String[] ip = Arrays.copyOfRange(fields, IP_START, fields.length - 3);
      address = TextUtil.join(ip, ":");
    }

    // the last three fields are the numeric limits
    try
    {
      return new LicenseInfo(parseLicenseDate(fields[0]),
                             fields[1],
                             fields[2].toCharArray(),
                             Boolean.parseBoolean(fields[3]),
                             fields[4],
                             Boolean.parseBoolean(fields[5]),
                             address,
                             Integer.parseInt(fields[fields.length - 3]),
                             Integer.parseInt(fields[fields.length - 2]),
                             Integer.parseInt(fields[fields.length - 1]));
    }

    catch(NumberFormatException nfe)
    {
      // Only a non-numeric limit is mapped to InvalidLicenseException here; a bad date fails
      // earlier inside parseLicenseDate.
      throw new InvalidLicenseException(LocalizedText.getLocalizedString("ERR_INVALID_LICENSES"));
    }
  }


  public static Date parseLicenseDate(String dateString) throws InvalidLicenseException
  {
    Date date = null;
    // A new SimpleDateFormat per call, since that class is not thread-safe to share.
    SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy");
    try
    {
      // Strict parsing, so e.g. "13012020" fails instead of rolling over into the next year.
      sdf.setLenient(false);
      // Null, empty, or the literal placeholder "MMDDYYYY" means no expiry date and returns null.
      if( null != dateString && !dateString.isEmpty() && !dateString.equalsIgnoreCase("MMDDYYYY"))
      {
        date = sdf.parse(dateString);
      }
    }
    catch (ParseException pe)
    {
      Log.info(License.class,pe.getMessage());
      throw new InvalidLicenseException(LocalizedText.getLocalizedString("ERR_INVALID_DATE_IN_LICENSE"));
    }

    return date;
  }
}
