package com.norsalor.bridgegate.security;

import java.util.Date;

/**
 * Licence terms read from a decrypted licence; isValid throws with the reason instead of only
 * returning false when the licence cannot be used.
 */
public interface License
{
  /**
   *  Checks to see if the system is licensed. throws an exception with more information (invalid license, hacked license,
   *  expired license etc.)
   *
   * @return true if the system is licensed
   * @throws InvalidLicenseException if the license is invalid; if the license is hacked or expired
   */
  public boolean isValid() throws InvalidLicenseException;



  /**
   * returns the total number of workflows and templates allowed by your license.
   *
   * @return total number of templates and workflows allowed by your license.
   */
  public int getNumTemplatesAndWorkflows();

  /**
   * returns the number of templates allowed by your license.
   *
   * @return number of templates allowed by your license.
   */
  public int getNumTemplates();

  /**
   * returns the number of workflows allowed by your license.
   *
   * @return number of workflows allowed by your license.
   */
  public int getNumWorkflows();


  /**
   * returns the expiration as a java.util.Date
   *
   * @return the Date after which the license expires
   */
  public Date getExpireDate();


  /**
   * returns whether the current license is a demo or perm license
   */
  public boolean isDemo();

  /**
   * returns the name of the client as on the license
   */
  public String getClientName();


  /**
   * returns the entire licensing string
   */
  public String getLicenseInfo();


  /**
   * returns the BridgeGateServer mode to run in.
   *
   * @return String  the server mode
   */

  public String getServerMode();


  /**
   * returns the password for the application keystore
   *
   * @return Password for the application keystore
   */
  public char[] getAppKeyStorePassword();

}
