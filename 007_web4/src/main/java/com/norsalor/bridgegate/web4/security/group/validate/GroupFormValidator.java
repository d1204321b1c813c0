/*
 * Validates submitted account, trading-partner and user or group forms. Each broken rule adds a
 * global error to Spring's Errors, with the message looked up for the locale in
 * LocaleContextHolder. Each public method handles one form action and runs its checks in sequence
 * without stopping at the first failure, so one submission can collect many messages; only missing
 * credentials end a check early. The account create and modify checks share
 * validateAccountAdminUser and the same address checks, and the user checks branch on whether the
 * form type is "group". Password checks for modify and reset read the stored user through
 * AdminPersister, so an unchanged password skips the length and confirmation rules.
 */
package com.norsalor.bridgegate.web4.security.group.validate;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.springext.AbstractMultiActionValidator;
import com.norsalor.util.FileUtil;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.Errors;

/**
 * The class declares no fields, so the same instance can serve every call; every rejection uses
 * reject with a null code and the localized text as the default message, so errors are global
 * rather than bound to a field.
 */
public class GroupFormValidator extends AbstractMultiActionValidator {
    /**
     * Leaves errors untouched for any Account, so a call through this entry point never rejects a
     * form.
     */
    public void validate(Account form, Errors errors) {
        // Fake MultiAction validator method.
    }

    /**
     * Runs the name, admin-user, FTP start directory and contact checks in that order and reports
     * every failure found, so a form with a short name and a bad phone number gets both messages.
     */
    public void createAccountValidate(Account form, Errors errors) {
        // isBlank catches null and whitespace-only names before length() is reached; length is
        // measured on the untrimmed value, so "A" (1 char) and a 51-char name fail, while "AB"
        // passes.
        if (StringUtils.isBlank(form.getAccountName()) || (form.getAccountName().length() > 50) || (form.getAccountName().length() < 2)) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_LENGTH_BETWEEN_2_AND_50_CHARS", LocaleContextHolder.getLocale()));
        } else if (!TextUtil.isAllowed(form.getAccountName())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_ONLY_ALLOWED_ALPHANUM_CHARS", LocaleContextHolder.getLocale()));
        }

        // The helper writes into the same Errors, and its early return ends only the helper, so
        // the contact checks below still run.
        this.validateAccountAdminUser(form, errors);

        // Checked whatever the existing-user flag says, so the admin user object must be present
        // on the form even when an existing user is chosen.
        if (! FileUtil.validateDirName(form.getAccountAdminUser().getFTPStartDirectory())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FTP_START_DIR_INVALID_CHARS", LocaleContextHolder.getLocale()));
        }

        // Contact Information.
        if (!StringUtils.isEmpty(form.getAddress().getCountry()) && !StringUtils.isAlphanumericSpace(form.getAddress().getCountry()))
        {
            // The localized template gets the offending country value as its next placeholder, and
            // the filled text is then passed through getLocalizedString again before being
            // rejected.
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getCountry());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }

        // Same pattern as the country: an empty or null value is skipped, and any character other
        // than a letter, digit or space (for example a hyphen) triggers the placeholder message.
        if (!StringUtils.isEmpty(form.getAddress().getStateProvince()) && !StringUtils.isAlphanumericSpace(form.getAddress().getStateProvince()))
        {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getStateProvince());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }

        // isAlphanumericSpace accepts "New York" but rejects "Saint-Denis" because of the hyphen;
        // the city value itself is placed into the message.
        if (!StringUtils.isEmpty(form.getAddress().getCity()) && !StringUtils.isAlphanumericSpace(form.getAddress().getCity()))
        {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getCity());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }
        
        // Phone format rules live in TextUtil.isAllowedPhone; the field is only checked when
        // non-empty, so contact phones are optional.
        if (!StringUtils.isEmpty(form.getAddress().getDayPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getDayPhone()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_DAY_PHONE", LocaleContextHolder.getLocale()));
        }
        
        // isNumericSpace accepts digits and spaces only, so "12 34" passes and "x12" fails; both
        // extension fields report the same ERR_EXT message.
        if (!StringUtils.isEmpty(form.getAddress().getDayPhoneExt()) && !StringUtils.isNumericSpace(form.getAddress().getDayPhoneExt()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EXT", LocaleContextHolder.getLocale()));
        }

        if (!StringUtils.isEmpty(form.getAddress().getEveningPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getEveningPhone()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EV_PHONE", LocaleContextHolder.getLocale()));
        }
        
        if (!StringUtils.isEmpty(form.getAddress().getEveningPhoneExt()) && !StringUtils.isNumericSpace(form.getAddress().getEveningPhoneExt()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EXT", LocaleContextHolder.getLocale()));
        }
        
        if (!StringUtils.isEmpty(form.getAddress().getFaxPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getFaxPhone()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FAX", LocaleContextHolder.getLocale()));
        }
        
        // Contact e-mail is optional; a non-empty value must satisfy TextUtil.isValidEmail.
        if (!StringUtils.isEmpty(form.getAddress().getEmail()) && !TextUtil.isValidEmail(form.getAddress().getEmail()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EMAIL", LocaleContextHolder.getLocale()));
        }

        if (errors.hasErrors()) {
            return;
        }
    }

    /**
     * Chooses between two rule sets on the usr-account flag: a new admin login that needs full
     * credentials, or an existing user that needs only an id.
     */
    public void validateAccountAdminUser(Account form, Errors errors) {
        // BooleanUtils.isFalse is true only for FALSE, so a null flag takes the existing-user
        // branch and requires an id.
        if (BooleanUtils.isFalse(form.getUsrAccountFlag())) {
            // Don't use an existing user login: account admin info is required.
            if (StringUtils.isBlank(form.getAccountAdminUser().getUserName()) || StringUtils.isBlank(form.getAccountAdminUser().getPassword())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_NULL", LocaleContextHolder.getLocale()));
                // Returning here is needed because the length checks below call length() on the
                // user name and password, which would throw on a null value.
                return;
            } else if (!TextUtil.isAllowed(form.getAccountAdminUser().getUserName())) {
                // Not followed by a return, so a user name with disallowed characters can also get
                // the length message below.
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_ONLY_ALLOWED_ALPHNUM_CHARS", LocaleContextHolder.getLocale()));
            }

            // Allowed user name length is 4 to 50, e.g. "bob" (3) fails and "bobby" passes.
            if ((form.getAccountAdminUser().getUserName().length() > 50) || (form.getAccountAdminUser().getUserName().length() < 4)) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            }

            // Allowed password length is 8 to 20; the confirmation is compared only when the
            // length is in range, and StringUtils.equals treats a null confirmation as a mismatch.
            if ((form.getAccountAdminUser().getPassword().length() > 20) || (form.getAccountAdminUser().getPassword().length() < 8)) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            } else if (!StringUtils.equals(form.getAccountAdminUser().getCpassword(), form.getAccountAdminUser().getPassword())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH", LocaleContextHolder.getLocale()));
            }
            
            // The admin e-mail is optional; only a non-blank value is format-checked.
            if (! StringUtils.isBlank(form.getAccountAdminUser().getEmail()) && ! TextUtil.isValidEmail(form.getAccountAdminUser().getEmail()))
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_USER_EMAIL_FORMAT", LocaleContextHolder.getLocale()));
        } else {
            // Use an existing user as an account admin.
            if (StringUtils.isBlank(form.getAccountAdminUser().getId())) {
                // For an existing user only the presence of an id is checked, not whether that
                // user exists.
                errors.reject(null, LocalizedText.getLocalizedString("ERR_NO_ACC_ADMIN", LocaleContextHolder.getLocale()));
            }
        }
    }


    /**
     * Chooses between two modes on the field key: a null key or the literal
     * "NEW_TP_KEY_NEW_TP_KEY" validates each entry of the trading partner list, and any other key
     * validates the form's own trading partner id.
     */
    public void createAccountTPValidate(TradingPartnerInfo form, Errors errors) {
        if (form == null || form.getFieldKey() == null || form.getFieldKey().equals("NEW_TP_KEY_NEW_TP_KEY")) {
            // The list is raw, so each element is cast to TradingPartnerInfo; an element of any
            // other type throws ClassCastException in the loop.
            ArrayList newTPIList = form.getTradingPartnerInfoList();
            // A null list is the only case rejected here; an empty list passes the loop with no
            // error.
            if (newTPIList == null) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_TP_KEY_REQUIRED", LocaleContextHolder.getLocale()));
            } else {
                Iterator itr = newTPIList.iterator();

                for (; itr.hasNext();) {
                    TradingPartnerInfo tpi = (TradingPartnerInfo) itr.next();
                    // Each entry is checked on its own and can add one message, so three bad keys
                    // produce three rejections; keys up to 200 characters are accepted.
                    if (StringUtils.isBlank(tpi.getFieldKey()) || (tpi.getFieldKey().length() > 200) || (tpi.getFieldKey().length() < 1)) {
                        errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_TP_KEY_LENGTH_BETWEEN_1_AND_30_CHARS", LocaleContextHolder.getLocale()));
                    } else if (!FileUtil.validateDirName(tpi.getFieldKey())) {
                        errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_TP_KEY_REQUIRED", LocaleContextHolder.getLocale()));
                    }
                }
            }
        } else {
            // The trading partner id must be 1 to 30 characters and, once in range, a valid
            // directory name, giving at most one message.
            if (StringUtils.isBlank(form.getTradingPartnerId()) || (form.getTradingPartnerId().length() > 30) || (form.getTradingPartnerId().length() < 1)) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_TP_NM_LENGTH_BETWEEN_1_AND_30_CHARS", LocaleContextHolder.getLocale()));
            } else if (!FileUtil.validateDirName(form.getTradingPartnerId())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_TP_NM_DIR_INVALID_CHARS", LocaleContextHolder.getLocale()));
            }
        }

        if (errors.hasErrors()) {
            return;
        }
    }

    /**
     * Same rules as account creation except that the admin's FTP start directory is not checked
     * here.
     */
    public void modifyAccountValidate(Account form, Errors errors) {
        if (StringUtils.isBlank(form.getAccountName()) || (form.getAccountName().length() > 50) || (form.getAccountName().length() < 2)) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_LENGTH_BETWEEN_2_AND_50_CHARS", LocaleContextHolder.getLocale()));
        } else if (!TextUtil.isAllowed(form.getAccountName())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_ONLY_ALLOWED_ALPHANUM_CHARS", LocaleContextHolder.getLocale()));
        }
        
        // Admin-user rules are the same as on create, so a new admin login still needs its
        // password and confirmation on every modify.
        this.validateAccountAdminUser(form, errors);

        // Contact Information.
        if (!StringUtils.isEmpty(form.getAddress().getCountry()) && !StringUtils.isAlphanumericSpace(form.getAddress().getCountry()))
        {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getCountry());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }

        if (!StringUtils.isEmpty(form.getAddress().getStateProvince()) && !StringUtils.isAlphanumericSpace(form.getAddress().getStateProvince()))
        {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getStateProvince());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }

        if (!StringUtils.isEmpty(form.getAddress().getCity()) && !StringUtils.isAlphanumericSpace(form.getAddress().getCity()))
        {
            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_FIELD_NO_ALLOW_SPEC_CHARS", LocaleContextHolder.getLocale()));
            dt.setNextPlaceHolder(form.getAddress().getCity());
            errors.reject(null, LocalizedText.getLocalizedString(dt.getText(), LocaleContextHolder.getLocale()));
        }
        
        if (!StringUtils.isEmpty(form.getAddress().getDayPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getDayPhone()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_DAY_PHONE", LocaleContextHolder.getLocale()));
        }
        
        if (!StringUtils.isEmpty(form.getAddress().getDayPhoneExt()) && !StringUtils.isNumericSpace(form.getAddress().getDayPhoneExt()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EXT", LocaleContextHolder.getLocale()));
        }

        if (!StringUtils.isEmpty(form.getAddress().getEveningPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getEveningPhone()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EV_PHONE", LocaleContextHolder.getLocale()));
        }
        
        if (!StringUtils.isEmpty(form.getAddress().getEveningPhoneExt()) && !StringUtils.isNumericSpace(form.getAddress().getEveningPhoneExt()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EXT", LocaleContextHolder.getLocale()));
        }
        
        if (!StringUtils.isEmpty(form.getAddress().getFaxPhone()) && !TextUtil.isAllowedPhone(form.getAddress().getFaxPhone()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FAX", LocaleContextHolder.getLocale()));
        }
        
        if (!StringUtils.isEmpty(form.getAddress().getEmail()) && !TextUtil.isValidEmail(form.getAddress().getEmail()))
        {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_EMAIL", LocaleContextHolder.getLocale()));
        }

        if (errors.hasErrors()) {
            return;
        }
    }

    /**
     * Checks the name length only (no character check), the confirmation flag and, for an
     * existing-user admin, the presence of its id.
     */
    public void deleteAccountValidate(Account form, Errors errors) {
        if (StringUtils.isBlank(form.getAccountName()) || (form.getAccountName().length() > 50) || (form.getAccountName().length() < 2)) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_ACC_NM_LENGTH_BETWEEN_2_AND_50_CHARS", LocaleContextHolder.getLocale()));
        }
        // BooleanUtils.isFalse makes only a false confirmation fail.
        if (BooleanUtils.isFalse(form.isConfirm())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_MUST_CONFIRM", LocaleContextHolder.getLocale()));
        }
        // isTrue matches only TRUE, so a null flag skips this check here, unlike
        // validateAccountAdminUser where null requires the id.
        if (BooleanUtils.isTrue(form.getUsrAccountFlag()) && StringUtils.isBlank(form.getAccountAdminUser().getId())) {
            // Use an existing user as an account admin.
            errors.reject(null, LocalizedText.getLocalizedString("ERR_NO_ACC_ADMIN", LocaleContextHolder.getLocale()));
        }

        if (errors.hasErrors()) {
            return;
        }
    }

    /**
     * Forms of type "group" get the group rules (name 1 to 50, quota, start directory, at least
     * one account); any other type gets the login rules (name required, 4 to 50 characters,
     * allowed characters).
     */
    public void createUserValidate(User form, Errors errors) {
        if (!"group".equals(form.getType())) {
            // For non-group forms a password is required only when the auth service id is 0; with
            // any other id a blank password is accepted.
            if (StringUtils.isBlank(form.getUserName()) ||
                    ((form.getAuthService().getId() == 0) && StringUtils.isBlank(form.getPassword()))) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_NULL", LocaleContextHolder.getLocale()));
            } else if (!TextUtil.isAllowed(form.getUserName())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_ONLY_ALLOWED_ALPHNUM_CHARS", LocaleContextHolder.getLocale()));
            }
        }

        if ("group".equals(form.getType())) {
            // Group names get an explicit null check and no character check, so a one-character
            // name such as "G" passes.
            if ((form.getUserName() == null) || (form.getUserName().length() > 50) || (form.getUserName().length() < 1)) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_GROUP_LOGIN_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            }
        } else {
            // Login names must be 4 to 50 characters, e.g. "ann" (3) fails.
            if ((form.getUserName().length() > 50) || (form.getUserName().length() < 4)) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            }
        }

        // The password length and confirmation are checked only when the auth service id is 0 and
        // a password was entered, so a blank group password passes.
        if (form.getAuthService().getId() == 0) {
            if (StringUtils.isNotBlank(form.getPassword())) {
                if ((form.getPassword().length() > 20) || (form.getPassword().length() < 8)) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
                } else if (!StringUtils.equals(form.getCpassword(), form.getPassword())) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH", LocaleContextHolder.getLocale()));
                }
            }
        }

        // Only groups holding CLOUDDRIVE_RIGHTS must have a quota above zero, unless the quota is
        // marked unlimited.
        if ("group".equals(form.getType()) && form.hasPermission("CLOUDDRIVE_RIGHTS")) {
            if (! form.isFtpQuotaUnlimited() &&  (form.getFtpQuota() <= 0)) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_CLOUD_DRIVE_QUOTA_INVALID", LocaleContextHolder.getLocale()));
            }
        }

        if ("group".equals(form.getType()) && !FileUtil.validateDirName(form.getFTPStartDirectory())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FTP_START_DIR_INVALID_CHARS", LocaleContextHolder.getLocale()));
        }

        // The quota is turned into a string by concatenation and then checked, e.g. a quota of 500
        // is checked as "500"; this runs for every group, unlimited or not.
        if ("group".equals(form.getType()) && !TextUtil.isPositiveIntegralNumeric("" + form.getFtpQuota())) {
          errors.reject(null, LocalizedText.getLocalizedString("ERR_FTP_QUOTA_INVALID", LocaleContextHolder.getLocale()));
        }

        // A group must be linked to at least one account; a null and an empty array are both
        // rejected.
        if ("group".equals(form.getType()) && (form.getUsrAccounts() == null || form.getUsrAccounts().length == 0)) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_USER_SEL_ATLEAST_ONE_ACC", LocaleContextHolder.getLocale()));
        }
        
        // E-mail is format-checked for every non-group form, and for groups only when the auth
        // service id is 0; a group with id 3 skips it.
        if ((form.getAuthService().getId() == 0 || !"group".equals(form.getType())) && !StringUtils.isBlank(form.getEmail()) && ! TextUtil.isValidEmail(form.getEmail()))
            errors.reject(null, LocalizedText.getLocalizedString("ERR_USER_EMAIL_FORMAT", LocaleContextHolder.getLocale()));

        if (errors.hasErrors()) {
            return;
        }
    }

    /**
     * Same rules as createUserValidate, except that the password rules apply only when the
     * submitted password differs from the stored one.
     */
    public void modifyUserValidate(User form, Errors errors) {
        if (!"group".equals(form.getType())) {
            if (StringUtils.isBlank(form.getUserName()) ||
                    ((form.getAuthService().getId() == 0) && StringUtils.isBlank(form.getPassword()))) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_NULL", LocaleContextHolder.getLocale()));
            } else if (!TextUtil.isAllowed(form.getUserName())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_ONLY_ALLOWED_ALPHNUM_CHARS", LocaleContextHolder.getLocale()));
            }
        }

        if ("group".equals(form.getType())) {
            if ((form.getUserName() == null) || (form.getUserName().length() > 50) || (form.getUserName().length() < 1)) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_GROUP_LOGIN_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            }
        } else {
            if ((form.getUserName().length() > 50) || (form.getUserName().length() < 4)) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
            }
        }

        if (form.getAuthService().getId() == 0) {
            if (StringUtils.isNotBlank(form.getPassword())) {
            	//Validate User Password Only If There Is Any Change In It.
            	User userCheck = null;
            	try{
            		// Any exception from the lookup leaves userCheck null, which makes the
            		// submitted password be validated as a new one.
            		userCheck = AdminPersister.getInstance().getUser(form.getId(),true);
            	}
            	catch(Exception e){}
            	
            	 // When the submitted password equals the stored value, the length and
            	 // confirmation checks are skipped, so resubmitting the stored password passes
            	 // even without a confirmation.
            	 if(userCheck == null || !userCheck.getPassword().equals(form.getPassword())){
                      if((form.getPassword().length() > 20) || (form.getPassword().length() < 8) ) {
                          errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
                      } else if (!StringUtils.equals(form.getCpassword(), form.getPassword()))  {
                          errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH", LocaleContextHolder.getLocale()));
                      }
                }
            }
        }

        if ("group".equals(form.getType()) && form.hasPermission("CLOUDDRIVE_RIGHTS")) {
            if (! form.isFtpQuotaUnlimited() &&  (form.getFtpQuota() <= 0)) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_CLOUD_DRIVE_QUOTA_INVALID", LocaleContextHolder.getLocale()));
            }
        }

        if ("group".equals(form.getType()) && !FileUtil.validateDirName(form.getFTPStartDirectory())) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_FTP_START_DIR_INVALID_CHARS", LocaleContextHolder.getLocale()));
        }

        if ("group".equals(form.getType()) && !TextUtil.isPositiveIntegralNumeric("" + form.getFtpQuota())) {
          errors.reject(null, LocalizedText.getLocalizedString("ERR_FTP_QUOTA_INVALID", LocaleContextHolder.getLocale()));
        }

        if ("group".equals(form.getType()) && (form.getUsrAccounts() == null || form.getUsrAccounts().length == 0)) {
            errors.reject(null, LocalizedText.getLocalizedString("ERR_USER_SEL_ATLEAST_ONE_ACC", LocaleContextHolder.getLocale()));
        }

        if ((form.getAuthService().getId() == 0 || !"group".equals(form.getType())) && !StringUtils.isBlank(form.getEmail()) && ! TextUtil.isValidEmail(form.getEmail()))
            errors.reject(null, LocalizedText.getLocalizedString("ERR_USER_EMAIL_FORMAT", LocaleContextHolder.getLocale()));

        if (errors.hasErrors()) {
            return;
        }
    }

    /**
     * Group-type forms pass with no checks; other forms need a user name, a password when the auth
     * service id is 0, and a confirmation.
     */
    public void deleteUserValidate(User form, Errors errors) {
        if (!"group".equals(form.getType())) {
            if (StringUtils.isBlank(form.getUserName()) ||
                    ((form.getAuthService().getId() == 0) && StringUtils.isBlank(form.getPassword()))) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_LOGIN_AND_PWRD_NULL", LocaleContextHolder.getLocale()));
            }
            // A false confirmation is rejected even when the credential check above has already
            // failed, so both messages can appear.
            if (BooleanUtils.isFalse(form.isConfirm())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_MUST_CONFIRM", LocaleContextHolder.getLocale()));
            }
        }

        if (errors.hasErrors()) {
            return;
        }
    }

    /**
     * Applies only when the auth service id is 0; with any other id the reset passes with no
     * checks.
     */
    public void resetValidate(User form, Errors errors) {
        if ((form.getAuthService().getId() == 0)) {
            if (StringUtils.isBlank(form.getOpassword()) || StringUtils.isBlank(form.getPassword()) || StringUtils.isBlank(form.getCpassword())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_NULL", LocaleContextHolder.getLocale()));
                // Returning here keeps the length() calls below from running on a null password.
                return;
            }
            // Not an else-if, so a new password with disallowed characters can also get the length
            // or mismatch message.
            if (!TextUtil.isAllowed(form.getPassword())) {
                errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_ONLY_ALLOWED_ALPHANUM_CHARS", LocaleContextHolder.getLocale()));
            }
            // Validate the new password only if it differs from the stored one.
            User userCheck = null;
            try{
                // The lookup uses the form's id, and a failed lookup leaves userCheck null so the
                // new password gets the full checks.
                userCheck = AdminPersister.getInstance().getUser(form.getId(),true);
            }
            catch(Exception e){}
            // A new password equal to the stored one skips the 8-to-20 length rule and the
            // confirmation match.
            if (userCheck == null || !userCheck.getPassword().equals(form.getPassword())) {
                if ((form.getPassword().length() > 20) || (form.getPassword().length() < 8)) {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_LENGTH_OUT_OF_BOUNDS", LocaleContextHolder.getLocale()));
                } else if (!StringUtils.equals(form.getCpassword(), form.getPassword()))  {
                    errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_AND_CONF_PWRD_MISMATCH", LocaleContextHolder.getLocale()));
                }
            }
        }

        if (errors.hasErrors()) {
            return;
        }
    }

    /**
     * Returning true makes this validator report support for every class, so any form object can
     * be handed to it.
     */
    @Override
    public boolean supports(Class clazz) {
        return true;
    }
}
