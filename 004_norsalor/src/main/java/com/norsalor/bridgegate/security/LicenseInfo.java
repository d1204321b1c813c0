/*
 * Holds one parsed license as immutable values and decides at construction whether the host string
 * names a MAC address or approved IPs. The constructor stores at most one of macAddress and
 * approvedIP, and may force the demo flag when no host string is given but an expiry date is.
 * getLicenseInfo renders a one-line summary from these fields. equals and hashCode cover every
 * field, and compare the keystore password by array contents.
 */
package com.norsalor.bridgegate.security;

import com.google.common.base.Strings;
import com.norsalor.bridgegate.NetworkInfo;
import com.norsalor.bridgegate.util.TextUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

class LicenseInfo
{
  private final Date expireDate;
  private final String clientName;
  private final boolean isDemo;
  private final boolean isDocked;
  private final char[] appKeyStorePassword;
  /**
   * The constructor sets at most one of approvedIP and macAddress; the other is null.
   */
  private final String approvedIP;
  private final String macAddress;
  private final int totalAllowed;
  private final String serverMode;
  private final int numTemplates;
  private final int numWorkflows;

  public Date getExpireDate()
  {
    return expireDate;
  }

  public String getClientName()
  {
    return clientName;
  }

  public boolean isDemo()
  {
    return isDemo;
  }

  public boolean isDocked()
  {
    return isDocked;
  }

  /**
   * Returns the array held by this object rather than a copy, so a caller that changes its
   * characters also changes what equals and hashCode see.
   */
  public char[] getAppKeyStorePassword()
  {
    return appKeyStorePassword;
  }

  public String getApprovedIP()
  {
    return approvedIP;
  }

  public String getMacAddress()
  {
    return macAddress;
  }

  public int getTotalAllowed()
  {
    return totalAllowed;
  }

  public String getServerMode()
  {
    return serverMode;
  }

  public int getNumTemplates()
  {
    return numTemplates;
  }

  public int getNumWorkflows()
  {
    return numWorkflows;
  }

  public LicenseInfo(Date expireDate, String clientName, char[] appKeyStorePassword, boolean isDemo, String serverMode,
                     boolean isDocked, String ipOrMac, int totalAllowed, int numTemplates, int numWorkflows)
  {
    this.expireDate = expireDate;
    this.clientName = clientName;
    this.isDocked = isDocked;
    this.appKeyStorePassword = appKeyStorePassword;

    // if we pass in an ipOrMac group, we need to be able to split on the commas and determine if it's a MacAddress or a list of approved IP's
    List<String> ipMacList = TextUtil.split(ipOrMac, ",");

    // Only the first comma-separated entry decides the type. If it is non-empty and NetworkInfo
    // accepts it as a MAC address, the whole original string, commas included, becomes macAddress
    // with ':' replaced by '-' and upper-cased. Otherwise the whole string becomes approvedIP.
    if (ipMacList != null && ipMacList.size() >= 1 && !Strings.isNullOrEmpty(ipMacList.get(0)) &&
        NetworkInfo.isMacAddress(ipMacList.get(0)))
    {
      // set the mac address, using '-' separators and uppercase
      this.macAddress = TextUtil.replaceString(ipOrMac, ":", "-").toUpperCase();
      // there is nothing to set in approved IP
      this.approvedIP = null;
    }

    else
    {
      // In this branch approvedIP is null only when ipOrMac itself is null; an empty string is
      // kept as "", and the demo check below does not treat it as missing.
      this.approvedIP = ipOrMac;
      this.macAddress = null;
    }

    // if there is no macAddress, there is no Approved IP, and there is an expire date, it's a demo: set
    if (this.approvedIP == null && this.macAddress == null && expireDate != null)
    {
      // Reached only with a null host string and a non-null expiry date; the isDemo argument is
      // ignored here, so such a license is a demo even if the caller passed false.
      this.isDemo = true;
    }

    else
    {
      // With a host restriction, or with no expiry date, the caller's flag is kept as given.
      this.isDemo = isDemo;
    }

    this.totalAllowed = totalAllowed;
    this.serverMode = serverMode;
    this.numTemplates = numTemplates;
    this.numWorkflows = numWorkflows;
  }


  /**
   * returns the entire licensing string
   */
  public String getLicenseInfo()
  {
    // A null clientName or expireDate prints as "null". The date uses Date.toString, not the
    // MMddyyyy form the license text is parsed from.
    StringBuilder licS = new StringBuilder("ClientName=" + clientName + " ExpireDate=" + expireDate + " IP=");
    // Because the constructor leaves at most one of macAddress and approvedIP non-null, at most
    // one of these appends runs; with neither, the text ends in "IP=".
    if (macAddress != null)
    {
      licS.append(macAddress);
    }

    if (approvedIP != null)
    {
      licS.append(approvedIP);
    }

    return licS.toString();
  }

  @Override
  public int hashCode()
  {
    // Mixes the same eleven fields that equals compares, so equal objects get equal hashes. The
    // password is hashed by contents through Arrays.hashCode, and 1231 and 1237 are the values
    // Boolean.hashCode gives for true and false.
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(appKeyStorePassword);
    result = prime * result + ((approvedIP == null) ? 0 : approvedIP.hashCode());
    result = prime * result + ((clientName == null) ? 0 : clientName.hashCode());
    result = prime * result + ((expireDate == null) ? 0 : expireDate.hashCode());
    result = prime * result + (isDemo ? 1231 : 1237);
    result = prime * result + (isDocked ? 1231 : 1237);
    result = prime * result + ((macAddress == null) ? 0 : macAddress.hashCode());
    result = prime * result + numTemplates;
    result = prime * result + numWorkflows;
    result = prime * result + ((serverMode == null) ? 0 : serverMode.hashCode());
    result = prime * result + totalAllowed;
    return result;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (this == obj)
    {
      return true;
    }
    if (obj == null)
    {
      return false;
    }
    // Requires an exact class match, so an instance of a subclass is never equal to a plain
    // LicenseInfo.
    if (getClass() != obj.getClass())
    {
      return false;
    }
    LicenseInfo other = (LicenseInfo)obj;
    // Compares the password characters, not array identity; two null arrays count as equal.
    if (!Arrays.equals(appKeyStorePassword, other.appKeyStorePassword))
    {
      return false;
    }
    if (approvedIP == null)
    {
      if (other.approvedIP != null)
      {
        return false;
      }
    }
    else if (!approvedIP.equals(other.approvedIP))
    {
      return false;
    }
    if (clientName == null)
    {
      if (other.clientName != null)
      {
        return false;
      }
    }
    else if (!clientName.equals(other.clientName))
    {
      return false;
    }
    if (expireDate == null)
    {
      if (other.expireDate != null)
      {
        return false;
      }
    }
    else if (!expireDate.equals(other.expireDate))
    {
      return false;
    }
    if (isDemo != other.isDemo)
    {
      return false;
    }
    if (isDocked != other.isDocked)
    {
      return false;
    }
    if (macAddress == null)
    {
      if (other.macAddress != null)
      {
        return false;
      }
    }
    else if (!macAddress.equals(other.macAddress))
    {
      return false;
    }

    if (numTemplates != other.numTemplates)
    {
      return false;
    }
    if (numWorkflows != other.numWorkflows)
    {
      return false;
    }
    if (serverMode == null)
    {
      if (other.serverMode != null)
      {
        return false;
      }
    }
    else if (!serverMode.equals(other.serverMode))
    {
      return false;
    }
    if (totalAllowed != other.totalAllowed)
    {
      return false;
    }
    return true;
  }
}
