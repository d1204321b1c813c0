/*
 * Validator that claims support for every class and reports no errors; the save-config hook only
 * prints its own name to standard output.
 */
package com.norsalor.bridgegate.web4.ftp.validation;

import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;

import org.springframework.validation.Errors;

public class FtpSiteFormValidator
  extends AbstractMultiActionValidator {

  public boolean supports(Class clazz) {
    return true;
  }

  public void validate(ConnectSite sce, Errors errors) {
  }

  public void saveFtpConfigValidate (ConnectSite c, Errors e) {
    System.out.println ("saveFtpConfigValidate()");
  }

}
