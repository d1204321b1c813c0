/*
 * Validates the login form and the create, modify and delete forms for an authentication service.
 * Each problem is added as a global error through Errors.reject, and most messages are localized
 * with the locale held by LocaleContextHolder. Service checks first require a name and a type of
 * SAML or LDAP, then require the parameters for that type. Modify and delete reuse the create
 * checks, and delete also requires a confirmation.
 */
package com.norsalor.bridgegate.web4.security.auth.validate;

import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;

import java.util.Hashtable;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

public class AuthFormValidator extends AbstractMultiActionValidator {

  /**
   * Returns true for any class, so this validator accepts every form type.
   */
  public boolean supports(Class clazz) {
    return true;
  }

  public void validate(User form, Errors errors) {
    
  }
  
  
  public void loginSubmissionValidate(User form, Errors errors)
  {
    
    // When the auth type is SAML, in any letter case, neither the user name nor the password is
    // checked.
    if (null != form.getAuthType() && form.getAuthType().equalsIgnoreCase("SAML") )
    {
      return;        
    }
    
    // StringUtils.isEmpty treats both null and "" as empty, but a value made only of spaces
    // passes.
    if (StringUtils.isEmpty(form.getUserName())
        || StringUtils.isEmpty(form.getPassword()))
    {
      errors.reject("LOGIN_ERROR_MESSAGE",
          LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_NULL",LocaleContextHolder.getLocale()));
    }
    if (errors.hasErrors())
    {
      return;
    }
  }

  public void createAuthSvcValidate(AuthService authsvc, Errors errors)
  {
    
    // When the type is LDAP or SAML, the parameter table must not be null, because the checks
    // below call get on it.
    Hashtable<String,String> params = authsvc.getParameters();
    if (authsvc.getName() == null
        || authsvc.getName().trim().length() == 0)
    {
      errors.reject(null, LocalizedText.getLocalizedString("WRN_WS_SERVICE_NAME_REQUIRED",LocaleContextHolder.getLocale()));
    }
    
    // The type must be "LDAP" in exact case, or "SAML" in any case. A type of "saml" in lower case
    // passes here, but the SAML block below compares case-sensitively, so its parameters go
    // unchecked.
    if (authsvc.getType() == null
        || !("SAML".equalsIgnoreCase(authsvc.getType()) || "LDAP".equals(authsvc.getType()))
        )
    {
      errors.reject(null, LocalizedText.getLocalizedString("ERR_SVC_TYPE_REQ",LocaleContextHolder.getLocale()));
    }
    
    if ("LDAP".equals(authsvc.getType()) ) {
      // Each missing parameter adds its own error, so one submission reports every gap at once.
      // Trimming makes a value of only spaces count as missing.
      if (params.get("LDAP_HOST") == null
          || params.get("LDAP_HOST").trim().length() == 0)
      {
        errors.reject(null, LocalizedText.getLocalizedString("ERR_LDAP_HOST_REQ",LocaleContextHolder.getLocale()));
      }
      if (params.get("LDAP_BASE_DN") == null
          || params.get("LDAP_BASE_DN").trim().length() == 0)
      {
        errors.reject(null, LocalizedText.getLocalizedString("ERR_LDAP_BASE_REQ",LocaleContextHolder.getLocale()));
      }
      if (params.get("LDAP_UID_ATTRIBUTE") == null
          || params.get("LDAP_UID_ATTRIBUTE").trim().length() == 0)
      {
        errors.reject(null, LocalizedText.getLocalizedString("ERR_LDAP_UID_NM_REQ",LocaleContextHolder.getLocale()));
      }
      if (params.get("LDAP_USER") == null
          || params.get("LDAP_USER").trim().length() == 0)
      {
        errors.reject(null, LocalizedText.getLocalizedString("ERR_LDAP_USR_REQ",LocaleContextHolder.getLocale()));
      }
      if (params.get("LDAP_PASS") == null
          || params.get("LDAP_PASS").trim().length() == 0)
      {
        errors.reject(null, LocalizedText.getLocalizedString("ERR_LDAP_PWD_REQ",LocaleContextHolder.getLocale()));
      }

    }

    if ("SAML".equals(authsvc.getType()) ) {
      if (params.get("SAML_URL") == null
          || params.get("SAML_URL").trim().length() == 0)
      {
        errors.reject(null, LocalizedText.getLocalizedString("ERR_SAML_URL_REQ",LocaleContextHolder.getLocale()));
      }
      if (params.get("ISSUER_ID") == null
          || params.get("ISSUER_ID").trim().length() == 0)
      {
        // This message and the next three SAML messages are fixed English text, not localized
        // keys.
        errors.reject(null, "SAML Issuer ID is required");
      }
      if (params.get("CERT") == null
          || params.get("CERT").trim().length() == 0)
      {
        errors.reject(null, "SAML Certificate is required");
      }
      if (params.get("GROUP") == null
          || params.get("GROUP").trim().length() == 0)
      {
        errors.reject(null, "SAML Group is required");
      }
      if (params.get("DESTINATION") == null
          || params.get("DESTINATION").trim().length() == 0)
      {
        errors.reject(null, "SAML Destination is required");
      }
    }
    if (errors.hasErrors())
    {
      return;
    }
  }

  
  public void modifyAuthSvcValidate(AuthService form, Errors errors)
  {
    // A modified service must meet exactly the same rules as a new one.
    createAuthSvcValidate(form, errors);
  }
  
  public void deleteAuthSvcValidate(AuthService form, Errors errors)
  {
    // A delete must pass all the create checks, and also needs confirmation.
    createAuthSvcValidate(form, errors);
    // BooleanUtils.isFalse is true only for a false value, so a null confirmation flag would not
    // raise this error.
    if (BooleanUtils.isFalse(form.isConfirm()))
    {
      errors.reject(null, LocalizedText.getLocalizedString("ERR_MUST_CONFIRM",LocaleContextHolder.getLocale()));
    }
    if (errors.hasErrors())
    {
      return;
    }
  }
  

  
  /**
   * The test action adds no errors.
   */
  public void testAuthSvcValidate(AuthService form, Errors errors)
  {
  }

  
  
  
}
