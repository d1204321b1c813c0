package com.norsalor.bridgegate.web4.server.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.util.log.Log;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class ServerMgrController extends ExtMultiActionController {

    private SessionManager sessionMgr;
    private ListBoxInputUtil lbInputUtil;
    private IScheduleService scheduleService;
    private Msger msger;

    /**
     * Renders a form to create a new Account key
     */
    public ModelAndView newAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();
        try {
            // Each form value is copied into the request, the model and the session so the form
            // view and later requests can read the same value.
            String accountKey = (String) request.getAttribute("ACCOUNTKEY");
            request.setAttribute("ACCOUNTKEY", accountKey);
            model.put("ACCOUNTKEY", accountKey);
            request.getSession().setAttribute("ACCOUNTKEY", accountKey);

            String accountName = (String) request.getAttribute("ACCOUNT_NAME");
            ArrayList<Account> _accounts = (ArrayList<Account>) sessionMgr.getAccountRefs(request);
            String accOption = (String) sessionMgr.getAccountOption(request);
            // Compared ignoring case, so "all" also selects the list-box path.
            if (StringUtils.equalsIgnoreCase(accOption, "ALL")) {
                model.put("ACCOUNTS", lbInputUtil.listDynAccsBox((String) request.getAttribute("AID"), _accounts, true));
                request.setAttribute("ACCOUNTS", model.get("ACCOUNTS"));
                request.getSession().setAttribute("ACCOUNTS", model.get("ACCOUNTS"));
            } else {
                // Without the "ALL" option no account list box is built, so when exactly one
                // account is available and no name was given, that account is preselected.
                if ((accountName == null || accountName.isEmpty()) && (_accounts != null && _accounts.size() == 1)) {
                    accountName = _accounts.get(0).getAccountName();
                }
            }
            
            request.setAttribute("accOption", accOption);
            model.put("accOption",accOption);
            request.getSession().setAttribute("accOption", accOption);

            request.setAttribute("ACCOUNT_NAME", accountName);
            model.put("ACCOUNT_NAME", accountName);
            request.getSession().setAttribute("ACCOUNT_NAME", accountName);

            String accountValue = (String) request.getAttribute("ACCOUNTVALUE");
            request.setAttribute("ACCOUNTVALUE", accountValue);
            model.put("ACCOUNTVALUE", accountValue);
            request.getSession().setAttribute("ACCOUNTVALUE", accountValue);

            String accountFldId = (String) request.getAttribute("ACCOUNTFIELDID");
            request.setAttribute("ACCOUNTFIELDID", accountFldId);
            model.put("ACCOUNTFIELDID", accountFldId);
            request.getSession().setAttribute("ACCOUNTFIELDID", accountFldId);

            String mode = "NEW";
            request.setAttribute("MODE", mode);
            model.put("MODE", mode);
            request.getSession().setAttribute("MODE", mode);
            
            // One blank row is seeded so the form renders a single empty key/value line to start
            // with.
            ArrayList<HashMap<String,String>> newKeys = new ArrayList<HashMap<String,String>>();
            HashMap<String,String> map = new HashMap<String,String>();
            map.put("", "");
            newKeys.add(map);
            model.put("newKeys", newKeys);

        } catch (Exception e) {
            Log.debug(this.getClass(), " newAccountKey Command Error", e);
            e.printStackTrace();
        }
        return new ModelAndView(getNewAccountKeyView(), model);
    }

    /**
     * Creates or edits account keys
     */
    public ModelAndView saveAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        Map model = new HashMap();
        try {
            String accountName = (String) request.getAttribute("ACCOUNT_NAME");
            TradingPartnerPersister db = TradingPartnerPersister.getInstance();

            String mode = (String) request.getAttribute("MODE");
            String activeName = (String) request.getSession(true).getAttribute("ACTIVE_ACCOUNT_NAME");

            if ("EDIT".equals(mode)) {

                String accountKey = (String) request.getAttribute("ACCOUNTKEY");
                String accountValue = (String) request.getAttribute("ACCOUNTVALUE");
                String accountFldId = (String) request.getAttribute("ACCOUNTFIELDID");
                try {
                    TradingPartnerInfo accountData = db.getTradingPartnerInfoById(accountFldId);
                    //Check if AccountKey is modified
                    if (accountData != null && (accountKey != null) && !accountKey.isEmpty() && !accountKey.equals(accountData.getFieldKey())) {
                        // Renaming onto a key the account already has is refused before any write,
                        // and the request redirects immediately, so a value change sent in the
                        // same request is not applied.
                        Boolean isKeyAlreadyExists = checkAccountKeyAlreadyExistsForAccount(db, accountName, accountKey);
                        if (isKeyAlreadyExists) {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
                            dt.setNextPlaceHolder(accountKey);
                            msger.ERR(dt.getText(), dt.getText());
                            return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false), model);
                        }
                        boolean renamed = db.renameKeyForAccount(accountKey, accountData.getFieldKey(), accountName);
                        if (renamed) {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_RENAMED", LocaleContextHolder.getLocale()));
                            dt.setNextPlaceHolder(accountKey);
                            msger.INFO(dt.getText(), dt.getText());
                            logAccountKeyUserEvent(request, "ACCOUNT_KEY_MODIFIED");
                        } else {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_RENAMING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                            dt.setNextPlaceHolder(accountKey);
                            msger.ERR(dt.getText(), dt.getText());
                        }
                    }
                    //Check if AccountKeyFieldValue is modified
                    if (accountData != null && (accountValue != null) && !accountValue.equals(accountData.getFieldValue())) {
                        // This runs after a possible rename and uses the new key, so the value is
                        // written under the key's current name.
                        boolean success = db.updateValueForAccountKey(accountKey, accountValue,accountName);
                        if (success) {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_UPDATED", LocaleContextHolder.getLocale()));
                            dt.setNextPlaceHolder(accountKey);
                            msger.INFO(dt.getText(), dt.getText());
                            logAccountKeyUserEvent(request, "ACCOUNT_KEY_MODIFIED");
                        } else {
                            DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_UPDATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                            dt.setNextPlaceHolder(accountKey);
                            msger.ERR(dt.getText(), dt.getText());
                        }
                    }
                } catch (Exception e) {
                    Log.debug(this.getClass(), " saveAccountKey EDIT mode Command Error", e);
                    e.printStackTrace();
                    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_SAVING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                    dt.setNextPlaceHolder(accountKey);
                    msger.INFO(dt.getText(), dt.getText());
                }

            } else if ("NEW".equals(mode)) {

                // The "accountOptions" form field overrides the request's account name; it is
                // absent when the account list box was not rendered, in which case the request
                // attribute is used.
                String formAccountName = request.getParameter("accountOptions");
                if (formAccountName == null) {
                    formAccountName = accountName;
                }

                try {
                    // Each submitted row is handled on its own: a duplicate or failed key posts a
                    // message and the loop moves on, so one bad row does not stop the others. Any
                    // exception still ends the whole loop, leaving rows already created in place.
                    Enumeration enumer = request.getParameterNames();
                    while (enumer.hasMoreElements()) {
                        String key = (String) enumer.nextElement();
                        if (key.startsWith("NEW_ACCOUNT_KEY")) {
                            // Strips the 15-character "NEW_ACCOUNT_KEY" prefix to get the row
                            // suffix; "NEW_ACCOUNT_KEY3" gives "3", and a bare "NEW_ACCOUNT_KEY"
                            // gives "", so the matching value parameter is read as
                            // "NEW_ACCOUNT_VALUE3" or "NEW_ACCOUNT_VALUE".
                            String rowIndex = (key != null && key.length() > 15) ? key.substring(15) : "";
                            String fieldKey = ServletRequestUtils.getStringParameter(request, "NEW_ACCOUNT_KEY" + rowIndex, null);
                            String fieldValue = ServletRequestUtils.getStringParameter(request, "NEW_ACCOUNT_VALUE" + rowIndex, null);
                            if (fieldKey != null && !fieldKey.isEmpty()) {
                                boolean success = false;
                                // The duplicate check runs against formAccountName, the account
                                // chosen in the form, so it must use the same name later passed to
                                // createNewKeyForAccount.
                                Boolean isKeyAlreadyExists = checkAccountKeyAlreadyExistsForAccount(db, formAccountName, fieldKey);
                                if (isKeyAlreadyExists) {
                                    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY_ALREADY_EXISTS", LocaleContextHolder.getLocale()));
                                    dt.setNextPlaceHolder(fieldKey);
                                    msger.ERR(dt.getText(), dt.getText());
                                    continue;
                                }
                                // The key is created before its value is written; a non-empty
                                // value that fails to store is reported as a creation error even
                                // though the key itself now exists.
                                boolean created = db.createNewKeyForAccount(fieldKey, formAccountName);
                                if (fieldValue != null && !fieldValue.isEmpty()) {
                                    success = db.updateValueForAccountKey(fieldKey, fieldValue,formAccountName);
                                }
                                if (created) {
                                    // Success is reported and the event logged only when the key
                                    // was created and either no value was given or the value
                                    // update succeeded.
                                    if (fieldValue != null && !fieldValue.isEmpty() && !success) {
                                        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                                        dt.setNextPlaceHolder(fieldKey);
                                        msger.ERR(dt.getText(), dt.getText());
                                    } else {
                                        DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_CREATED", LocaleContextHolder.getLocale()));
                                        dt.setNextPlaceHolder(fieldKey);
                                        msger.INFO(dt.getText(), dt.getText());
                                        ArrayList<String> vars = new ArrayList<String>();
                                        vars.add(fieldKey);
                                        logAccountKeyUserEvent(request, "ACCOUNT_KEY_ADDED", vars);
                                    }
                                } else {
                                    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_CREATING_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                                    dt.setNextPlaceHolder(fieldKey);
                                    msger.ERR(dt.getText(), dt.getText());
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    Log.debug(this.getClass(), " saveAccountKey NEW mode Command Error", e);
                    e.printStackTrace();
                    msger.INFO(LocalizedText.getLocalizedString("ERR_SAVING_NEW_ACCOUNTKEY", LocaleContextHolder.getLocale()), LocalizedText.getLocalizedString("ERR_SAVING_NEW_ACCOUNTKEY", LocaleContextHolder.getLocale()));
                }
            }
        } catch (Exception e) {
            Log.debug(this.getClass(), " saveAccountKey Command Error", e);
            e.printStackTrace();
        }
        // Every path returns to the admin page; outcomes reach the user only through the messages
        // posted on the way.
        return new ModelAndView(new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false), model);
    }

    /**
     * Returns true when the named account already has a row for this key. The lookup goes by
     * account id, resolved from the name first.
     */
    private Boolean checkAccountKeyAlreadyExistsForAccount(TradingPartnerPersister db, String formAccountName, String fieldKey) {
        String accountId = db.getAccountIdForAccountName(formAccountName);
        TradingPartnerInfo accountKeysAndFields = db.getAccountKeysAndFields(accountId, fieldKey);
        return (null != accountKeysAndFields) ? true : false;
    }

    /**
     * Starts or stops the scheduler according to status and echoes the requested status back in
     * the model, not the scheduler's resulting state.
     */
    public Map updateSchedulerStatus(HttpServletRequest request, boolean status) throws CommandExecutionException {
        Map model = new HashMap();

        if (status) {
            scheduleService.startBridgeGateScheduler(LocaleContextHolder.getLocale());
        } else {
            scheduleService.stopBridgeGateScheduler(LocaleContextHolder.getLocale());
        }
        model.put("STATUS", status);

        return model;
    }
}
