/*
 * Serves the create, edit, password-change, delete and reset screens for user and group records,
 * where groups are stored and looked up as users too. formBackingObject builds the User command
 * from the MODE, TYPE and UID request attributes, and referenceData fills the form model with
 * sorted accounts, permission groups, auth services and site lists. The handler methods copy group
 * template values onto the form, store it through groupService and redirect with a UID query
 * string passed through QueryCrypt.encrypt; on a validation error they re-render the form view.
 * modifyUser also compares permissions before and after storing to log a USR_PERM_UPDATE event,
 * and pushes a group's settings onto each of its members. createBinder reads assignedSite and
 * ftpDir parameters from POST requests for users without ADMIN_RIGHTS.
 */
package com.norsalor.bridgegate.web4.security.group.mvc;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.connect.ConnectSite;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.auth.AuthService;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtAbstractMultiFormController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.auth.svc.IAuthService;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanComparator;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.comparators.ComparableComparator;
import org.apache.commons.collections.comparators.ComparatorChain;
import org.apache.commons.collections.comparators.ReverseComparator;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BindException;
import org.springframework.validation.Errors;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestDataBinder;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.ModelAndViewDefiningException;

public class UserFormController extends ExtAbstractMultiFormController {
    private SessionManager sessionMgr;
    private ListBoxInputUtil lbInputUtil;
    private IGroupService groupService;
    private IAuthService authService;
    /**
     * View name used for the "save and add another" redirect after createUser and as the redirect
     * after deleteUser; getSuccessView() is used everywhere else.
     */
    private String successView2;
    /**
     * Sink for the INFO and ERR messages shown to the user after each action.
     */
    private Msger msger;

    public void setMsger(Msger msger) {
        this.msger = msger;
    }


    public ListBoxInputUtil getLbInputUtil() {
        return lbInputUtil;
    }

    public void setLbInputUtil(ListBoxInputUtil lbInputUtil) {
        this.lbInputUtil = lbInputUtil;
    }

    public String getSuccessView2() {
        return successView2;
    }

    public void setSuccessView2(String successView2) {
        this.successView2 = successView2;
    }

    public IAuthService getAuthService() {
        return authService;
    }

    public void setAuthService(IAuthService authService) {
        this.authService = authService;
    }

    public void setSessionMgr(SessionManager sessionMgr) {
        this.sessionMgr = sessionMgr;
    }

    public void setGroupService(IGroupService groupService) {
        this.groupService = groupService;
    }

    /**
     * Performs no initialisation or validation of the injected collaborators.
     */
    public void afterPropertiesSet() throws Exception {
    }

    /**
     * MODE, TYPE and UID are read from request attributes, not request parameters, so something
     * earlier in the request must have set them.
     */
    protected Object formBackingObject(HttpServletRequest request) throws Exception {
        String mode = (String) request.getAttribute("MODE");
        String type = (String) request.getAttribute("TYPE");
        String userId = (String) request.getAttribute("UID");
        User command = new User();
        // A new user starts with an empty AuthService; the edit, delete and reset modes replace
        // the whole command with the loaded record.
        command.setAuthService(new AuthService());
        // The mode is matched case-insensitively against edit, delete and reset; any other mode,
        // including null or "new", keeps the blank User.
        if (null != mode && (mode.equalsIgnoreCase("edit") || mode.equalsIgnoreCase("delete") || mode.equalsIgnoreCase("reset"))) {


            try {
                command = groupService.getSinUsrWithAccounts(userId, "ALL", LocaleContextHolder.getLocale());
            } catch (UserInputValidationException e) {
                // When the load is rejected, the error is posted and the exception carries a
                // ModelAndView that sends the request to the success view instead of the form, for
                // example with the query "UID=42" passed through QueryCrypt.encrypt.
                msger.ERR(e.getMessage(), "Failed. User not authorized for requested action.");
                String paramStr = "UID=" + userId;
                throw new ModelAndViewDefiningException(new ModelAndView(getSuccessView() + "?" + QueryCrypt.encrypt(request, paramStr)));
            }

        }

        // A null or zero-length start directory becomes "/"; a whitespace-only value is kept as it
        // is.
        if (command.getFTPStartDirectory() == null || (command.getFTPStartDirectory() != null && command.getFTPStartDirectory().length() == 0)) {
            String defValue = "/";
            command.setFTPStartDirectory(defValue);
        }


        // TYPE overrides the loaded type only when it is not blank.
        if (StringUtils.isNotBlank(type)) {
            command.setType(type);
        }

        // The password fields are HTML-escaped for rendering, so "a<b" becomes "a&lt;b";
        // modifyUser unescapes them again before comparing and storing.
        command.setPassword(StringEscapeUtils.escapeHtml(command.getPassword()));
        command.setCpassword(StringEscapeUtils.escapeHtml(command.getCpassword()));
        return command;
    }

    /**
     * Builds the model the form view needs. It is also called by every handler's error path to
     * re-render the form with the rejected command.
     */
    protected Map referenceData(HttpServletRequest request, Object command, Errors errors) throws CommandExecutionException {
        String mode = (String) request.getAttribute("MODE");
        String type = (String) request.getAttribute("TYPE");
        String requestedUserId = ((String) request.getAttribute("UID"));
        User _sessionUser = (User) sessionMgr.getUser(request);
        ArrayList<Account> accList;
        // Without ADMIN_RIGHTS the account list is restricted only in "new" mode. In "edit" mode
        // the list comes from the user being edited; in any other mode it comes from the session
        // user. Admin sessions always use the session user with no restriction.
        if (!_sessionUser.hasRight("ADMIN_RIGHTS")) {
            boolean aRestrict = (mode.equals("new"));
            if (mode.equals("edit"))
                accList = groupService.getUsrAccountsList((User) command, requestedUserId, null, aRestrict, LocaleContextHolder.getLocale());
            else
                accList = groupService.getUsrAccountsList(_sessionUser, requestedUserId, null, aRestrict, LocaleContextHolder.getLocale());
        } else {
            accList = groupService.getUsrAccountsList(_sessionUser, requestedUserId, null, false, LocaleContextHolder.getLocale());
        }


        // Sorts on defAccountFlag descending, then usrAccountFlag descending, then accountName
        // ascending. If the flags are Boolean, the default account comes first, then the user's
        // own accounts, each group in name order. For example, (false,"B"), (true,"C") and
        // (false,"A") sort to C, A, B.
        ComparatorChain chain = new ComparatorChain();
        chain.addComparator(new BeanComparator("defAccountFlag", new ReverseComparator(new ComparableComparator())));
        chain.addComparator(new BeanComparator("usrAccountFlag", new ReverseComparator(new ComparableComparator())));
        chain.addComparator(new BeanComparator("accountName"));

        Collections.sort(accList, chain);

        // The returned map is keyed by PERMISSIONS, PROTOCOLS, FOLDER_PERMISSIONS and the four
        // group names, which are copied into the model below.
        Map permMap = groupService.getPermissionsList(_sessionUser, false, LocaleContextHolder.getLocale());
        List<AuthService> authServiceList = authService.viewAuthServices(LocaleContextHolder.getLocale());

        String authServiceType = "";
        // The current auth service type is saved as the "authservicetype" request attribute before
        // the command's AuthService is replaced with an empty one. The read must come first,
        // otherwise the type is lost.
        AuthService authAccessor = ((User) command).getAuthService();
        if (authAccessor != null) {
            authServiceType = authAccessor.getType();
        }
        request.setAttribute("authservicetype", authServiceType);
        authAccessor = new AuthService();
        ((User) command).setAuthService(authAccessor);


        // The "grpUser" request attribute is the pre-selected entry of the group list box. If
        // building the box fails, GRP_USERS is left unset and rendering continues.
        String grpUser = (String) request.getAttribute("grpUser");

        try {
            LinkedHashMap<String, String> grpUsers = lbInputUtil.listUserEventTypeBox(grpUser, groupService.getAllUserGrp(), false, true);
            request.setAttribute("GRP_USERS", grpUsers);
        } catch (CommandExecutionException e) {
            e.printStackTrace();
        }

        Map model = new HashMap();
        // Admin users get every site listed as assigned; others get their own sites plus the remaining ones.
        if (command != null && ((User) command).hasRight("ADMIN_RIGHTS")) {
            model.put("availableSites", new ArrayList<ConnectSite>(1));
            model.put("assignedSites", getAvailableSiteList());
        } else {
            // Available sites are all sites minus the ones assigned to the command user.
            List<ConnectSite> assignedSites = getAssignedSiteList((User) command);
            model.put("assignedSites", assignedSites);
            model.put("availableSites", getAvailableSiteList(assignedSites));
        }

        model.put("accounts", accList);
        // Each permission category from permMap gets its own model key; a missing category gives
        // null.
        model.put("allPermissions", permMap.get("PERMISSIONS"));
        model.put("allProtocols", permMap.get("PROTOCOLS"));
        model.put("folderPermissions", permMap.get("FOLDER_PERMISSIONS"));
        model.put("dashboardGroup", permMap.get("DASHBOARD_GROUP"));
        model.put("operationsGroup", permMap.get("OPERATIONS_GROUP"));
        model.put("administrationGroup", permMap.get("ADMINISTRATION_GROUP"));
        model.put("supportGroup", permMap.get("SUPPORT_GROUP"));
        model.put("authServices", authServiceList);
        model.put("TYPE", type);
        model.put("_sessionUser", _sessionUser);
        // String.valueOf(boolean).toUpperCase() yields "TRUE" or "FALSE". The flag describes the
        // user being edited, not the session user.
        model.put("isBGAdmin", String.valueOf(((User) command).hasRight("ADMIN_RIGHTS")).toUpperCase());

        model.put("ftpDirs", ((User) command).getFtpDirs());
        return model;
    }

    /**
     * SUBMIT defaults to the localized SAVE label. It is compared later with the localized
     * SAVE_AND_ADDUSR label to pick the redirect.
     */
    public ModelAndView createUser(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) throws CommandExecutionException, ServletRequestBindingException, BridgeGateException {
        String submit = ServletRequestUtils.getStringParameter(request, "SUBMIT", LocalizedText.getLocalizedString("SAVE", LocaleContextHolder.getLocale()));
        // Group template values are applied first, so the permissions extracted next are the
        // group's whenever a group is selected.
        setGrpVals(form);

        if (form.getUsrPermissions() != null) {
            form = groupService.ExtractUserPermissions(form);
        }

        // Externally authenticated users without a password get the LDAP default one.
        if (form != null && form.getAuthService() != null && form.getAuthService().getId() > 0) {
            if (form.getPassword() == null || form.getPassword().isEmpty()) {
                form.setPassword(AdminPersister.getLdapDefaultPassword());
            }
        }
        // The password change date is stamped only when expiry is enabled with a positive period,
        // which starts the expiry clock at creation.
        if (form != null && form.isPasswordExpires() && form.getPwdExpiry() > 0) {
            form.setPwdChangeDate(new java.util.Date());
        }
        // With resetOnLogin set, the login date is cleared.
        if (form != null && form.isResetOnLogin()) {
            form.setLoginDate(null);
        }

        // Only the first selected default account is used.
        String defAccId = null;
        if (form.getDefaultAccountIds() != null && form.getDefaultAccountIds().length > 0) {
            defAccId = form.getDefaultAccountIds()[0];
        }

        // setAccountsForUser returns the command that the rest of the method uses, with the chosen
        // accounts and default account applied.
        form = groupService.setAccountsForUser(form, form.getUsrAccounts(), defAccId, LocaleContextHolder.getLocale());

        // The group id is set again from the persisted group record, parsed as a long. This check
        // has no "SELECT" exclusion, unlike setGrpVals.
        if (StringUtils.isNotBlank(form.getSelGroupName())) {
            User grpUser = AdminPersister.getInstance().getUserByUserName(form.getSelGroupName());
            if (null != grpUser) {
                form.setGroupId(Long.parseLong(grpUser.getId()));
            }
        }


        try {
            User _user = groupService.storeUser(form, LocaleContextHolder.getLocale());
            _user = groupService.storeUser(form, LocaleContextHolder.getLocale());
            // Permissions are inserted only for a form with ADMIN_RIGHTS, using the user returned
            // by storeUser.
            if (form.hasRight("ADMIN_RIGHTS"))
                groupService.insertPermissions(_user);
        } catch (UserInputValidationException e) {
            // reject with a null code stores the service message as the default message. The form
            // view is then rebuilt with fresh reference data plus the binding errors.
            errors.reject(null, e.getMessage());
            ModelAndView mav = new ModelAndView();
            mav.setViewName(this.getFormView());
            mav.addAllObjects(this.referenceData(request, form, errors));
            mav.addAllObjects(errors.getModel());
            return mav;
        }


        msger.INFO(LocalizedText.getLocalizedString("USR_SAVED", LocaleContextHolder.getLocale()),
                ("Success. User " + form.getUserName() + " was successfully created. "));

        // "Save and add user" redirects to successView2 with MODE=new to start a blank form. Any
        // other submit redirects to the success view with the stored user's UID.
        if (StringUtils.equals(LocalizedText.getLocalizedString("SAVE_AND_ADDUSR", LocaleContextHolder.getLocale()), submit)) {
            String paramStr = "MODE=new";
            return new ModelAndView((this.getSuccessView2() + "?" + QueryCrypt.encrypt(request, paramStr)));
        } else {
            String paramStr = "UID=" + form.getId();
            return new ModelAndView((this.getSuccessView() + "?" + QueryCrypt.encrypt(request, paramStr)));
        }
    }

    // Copies permissions, accounts, FTP settings and auth service of the selected group onto the form.
    private void setGrpVals(User form) throws CommandExecutionException {
        String selectedGroup = form.getSelGroupName();
        // A blank name or "SELECT" (any case) means no group and sets the group id to 0. An
        // unknown group name leaves the form unchanged.
        if (StringUtils.isNotBlank(selectedGroup) && !selectedGroup.equalsIgnoreCase("SELECT")) {
            User grpUsr = AdminPersister.getInstance().getUserByUserName(selectedGroup);

            if (null != grpUsr) {
                User _user = null;
                try {
                    // The full group record is loaded by id for its permission names, default
                    // account and auth service. If it is rejected, the method returns before
                    // changing anything on the form.
                    _user = groupService.getSingleUsr(grpUsr.getId(), LocaleContextHolder.getLocale());
                } catch (UserInputValidationException e) {
                    e.printStackTrace();
                    return;
                }
                String[] permissions = _user.getPermissionNames().toArray(new String[_user.getPermissionNames().size()]);
                form.setUsrPermissions(permissions);
                form.setGroupId(Long.valueOf(grpUsr.getId()));
                // The FTP start directory, quota and directories come from the record found by
                // name, not from the one loaded by id.
                form.setFTPStartDirectory(grpUsr.getFTPStartDirectory());
                form.setFtpQuota(grpUsr.getFtpQuota());
                form.setFtpDirs(grpUsr.getFtpDirs());

                //overwrite accounts as well
                ArrayList accounts = AdminPersister.getInstance().getAccounts(_user.getId(), "ALL");
                // The group's account ids replace whatever accounts the form submitted.
                String accs[] = new String[accounts.size()];
                for (int i = 0; i < accounts.size(); i++) {
                    accs[i] = ((Account) accounts.get(i)).getAccountId();
                }
                form.setUsrAccounts(accs);
                // The group's single default account becomes a one-element array, matching the
                // createUser and modifyUser rule that only the first entry is used.
                form.setDefaultAccountIds(new String[]{_user.getDefaultAccountId()});

                form.setAuthService(_user.getAuthService());
            }
        } else {
            form.setGroupId(0L);
        }
    }

    /**
     * Only the password and change date are updated, on a record reloaded by user name. The new
     * value comes from the confirm field cpassword, and every other submitted field is ignored.
     */
    public ModelAndView changePassword(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) throws CommandExecutionException {
        Log.info(this.getClass(), "Changing password for user " + form.getUserName());
        User storedUser = null;
        try {
            storedUser = AdminPersister.getInstance().getUserWithoutPassword(form.getUserName());
            storedUser.setPassword(form.getCpassword());
            storedUser.setPwdChangeDate(new java.util.Date());
            // The redirect uses the form's id, not the stored user's.
            storedUser = groupService.storeUser(storedUser, LocaleContextHolder.getLocale());
        } catch (UserInputValidationException e) {
            msger.ERR(e.getMessage(), "Failed to save new password.");
            ModelAndView mav = new ModelAndView();
            mav.setViewName(this.getFormView());
            mav.addAllObjects(this.referenceData(request, form, errors));
            mav.addAllObjects(errors.getModel());
            return mav;
        }
        msger.INFO("New password saved successfully",
                ("Success. User " + form.getUserName() + " was successfully modified. "));
        String paramStr = "UID=" + form.getId();
        return new ModelAndView((this.getSuccessView() + "?" + QueryCrypt.encrypt(request, paramStr)));
    }

    public ModelAndView modifyUser(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) throws CommandExecutionException, ServletRequestBindingException {
        // Group template values are applied before the FTP directories are read from the request,
        // so a selected group's directories are replaced by the submitted ones.
        setGrpVals(form);

        try {
            // Every parameter starting with "ftpDir" except "ftpDir0" is collected in the order
            // the container enumerates them. For example, ftpDir0=/a, ftpDir1=/b and ftpDir2=/c
            // give [/b, /c]. With no parameters at all, the bound directories are kept. Any
            // exception is ignored.
            Enumeration parameterNames = request.getParameterNames();
            if (parameterNames != null && parameterNames.hasMoreElements()) {
                List<String> ftpDirs = new ArrayList<String>();
                while (parameterNames.hasMoreElements()) {
                    String parameterName = (String) parameterNames.nextElement();
                    if (parameterName.startsWith("ftpDir") && !"ftpDir0".equalsIgnoreCase(parameterName)) {
                        ftpDirs.add(request.getParameter(parameterName));
                    }
                }
                form.setFtpDirs(ftpDirs);
            }
        } catch (Exception e) {
        }
        // Reverses the HTML escaping done in formBackingObject so the raw password is compared and
        // stored.
        form.setPassword(StringEscapeUtils.unescapeHtml(form.getPassword()));
        form.setCpassword(StringEscapeUtils.unescapeHtml(form.getCpassword()));
        if (form.getUsrPermissions() != null) {
            form = groupService.ExtractUserPermissions(form);
        }

        // Externally authenticated users without a password get the LDAP default one.
        if (form != null && form.getAuthService() != null && form.getAuthService().getId() > 0) {
            if (form.getPassword() == null || form.getPassword().isEmpty()) {
                form.setPassword(AdminPersister.getLdapDefaultPassword());
            }
        }

        boolean passwordChanged = false;
        User existingUser = null;
        try {
            // Any failure here leaves existingUser null, and the record is then treated as new in
            // the branch below.
            existingUser = AdminPersister.getInstance().getUserWithoutPassword(form.getUserName());
        } catch (Exception ex) {
        }
        List<String> existingUserPermNames = new ArrayList<String>();
        List<String> formPermNames = new ArrayList<String>();
        if (existingUser != null) {
            // Snapshot of the permission ids before storing, compared later with the stored
            // record.
            existingUserPermNames.addAll(existingUser.permissionIds());
            // test if password changed
            if (form != null && !form.getPassword().equals(existingUser.getPassword()) && (form.getAuthService() == null || form.getAuthService().getId() == 0)) {
                passwordChanged = true;
            }
            // The change date is stamped when expiry is being switched on, or when it was already
            // on but never stamped. An already-running expiry keeps the form's date.
            if (!existingUser.isPasswordExpires()) {
                if (form != null && form.isPasswordExpires() && form.getPwdExpiry() > 0) {
                    form.setPwdChangeDate(new java.util.Date());
                }
            } else if (existingUser.getPwdChangeDate() == null) {
                if (form != null && form.isPasswordExpires() && form.getPwdExpiry() > 0) {
                    form.setPwdChangeDate(new java.util.Date());
                }
            }
            // The login date is cleared only when resetOnLogin is newly switched on, not when it
            // stays on.
            if (!existingUser.isResetOnLogin()) {
                if (form != null && form.isResetOnLogin()) {
                    form.setLoginDate(null);
                }
            }
        } else {
            // new user
            if (form != null && form.isPasswordExpires() && form.getPwdExpiry() > 0) {
                form.setPwdChangeDate(new java.util.Date());
            }
            if (form != null && form.isResetOnLogin()) {
                form.setLoginDate(null);
            }
        }


        // Only the first selected default account is used.
        String defAccId = null;
        if (form.getDefaultAccountIds() != null && form.getDefaultAccountIds().length > 0) {
            defAccId = form.getDefaultAccountIds()[0];
        }

        // Account assignment happens after the date rules, on the object later passed to
        // storeUser.
        form = groupService.setAccountsForUser(form, form.getUsrAccounts(), defAccId, LocaleContextHolder.getLocale());


        User storedUser;
        try {
            // The stored record is reloaded by user name so the comparison sees the permissions as
            // persisted. If the reload fails, the user returned by storeUser is used instead.
            storedUser = groupService.storeUser(form, LocaleContextHolder.getLocale());
            try {
                storedUser = AdminPersister.getInstance().getUserWithoutPassword(storedUser.getUserName());
            } catch (Exception ex) {
            }
            //handle USR_PERM_UPDATE 
            try {
                boolean permsChanged = false;
                List<String> addedPerms = new ArrayList<String>();
                List<String> removedPerms = new ArrayList<String>();
                if (existingUser != null && storedUser != null) {
                    // Despite its name, formPermNames holds the ids from the stored record, not
                    // from the submitted form.
                    formPermNames.addAll(storedUser.permissionIds());

                    //do actual Permission Compare
                    if (formPermNames != null && existingUserPermNames != null && existingUserPermNames.containsAll(formPermNames) && formPermNames.containsAll(existingUserPermNames)) {
                        permsChanged = false;
                    } else {
                        // Keeping ADMIN_RIGHTS logs nothing, and gaining it logs one localized
                        // ADMIN_RIGHTS entry. Every other case, including losing admin rights,
                        // falls through to the per-permission comparison.
                        if (existingUser.hasRight("ADMIN_RIGHTS") && storedUser.hasRight("ADMIN_RIGHTS")) {
                            // No changes
                            permsChanged = false;
                        } else if (!existingUser.hasRight("ADMIN_RIGHTS") && storedUser.hasRight("ADMIN_RIGHTS")) {
                            // admin rights granted
                            addedPerms.add(LocalizedText.getLocalizedString("ADMIN_RIGHTS", LocaleContextHolder.getLocale()));
                        } else {
                            if (formPermNames != null && existingUserPermNames == null) {
                                // no previous permissions
                                addedPerms.addAll(formPermNames);
                            } else if (existingUserPermNames != null && formPermNames == null) {
                                // no remaining permissions
                                removedPerms.addAll(existingUserPermNames);
                            } else {
                                // modification of user
                                for (String permName : formPermNames) {
                                    // Added permissions are those the stored record has and the
                                    // old record lacked; removed ones are the reverse. With old
                                    // {A,B} and stored {B,C}, added is [C] and removed is [A],
                                    // both localized.
                                    if (!existingUser.hasRight(permName)) {
                                        addedPerms.add(LocalizedText.getLocalizedString(permName, LocaleContextHolder.getLocale()));
                                    }
                                }
                                for (String permName : existingUserPermNames) {
                                    if (!storedUser.hasRight(permName)) {
                                        removedPerms.add(LocalizedText.getLocalizedString(permName, LocaleContextHolder.getLocale()));
                                    }
                                }
                            }
                        }

                        // An event is logged only if at least one permission was added or removed.
                        if (addedPerms.isEmpty() && removedPerms.isEmpty()) {
                            permsChanged = false;
                        } else {
                            permsChanged = true;
                        }
                    }
                }
                if (permsChanged == true) {
                    try {
                        // variables always holds two lists: added first, then removed. Each is
                        // either empty or [kind, name, newline-separated permissions], where kind
                        // is "User Group" for groups and "User" otherwise.
                        ArrayList variables = new ArrayList<String>();
                        ArrayList addedVariables = new ArrayList<String>();
                        if (!addedPerms.isEmpty()) {
                            addedVariables.add(storedUser.isGroup() ? "User Group" : "User");
                            addedVariables.add(storedUser.getUserName());
                            StringBuilder sb = new StringBuilder("\n");
                            // Template permission names are left out of the list.
                            for (String permName : addedPerms) {
                                if (!"servertemp".equals(permName) && !"certtemp".equals(permName) && !"tptemp".equals(permName)
                                        && !"bamtemp".equals(permName) && !"mwtemp".equals(permName))
                                    sb.append(permName).append("\n");
                            }
                            addedVariables.add(sb.toString());
                        }
                        variables.add(addedVariables);
                        ArrayList removedVariables = new ArrayList<String>();
                        if (!removedPerms.isEmpty()) {
                            removedVariables.add(storedUser.isGroup() ? "User Group" : "User");
                            removedVariables.add(storedUser.getUserName());
                            StringBuilder sb = new StringBuilder("\n");
                            // Template permission names are left out of the list.
                            for (String permName : removedPerms) {
                                if (!"servertemp".equals(permName) && !"certtemp".equals(permName) && !"tptemp".equals(permName)
                                        && !"bamtemp".equals(permName) && !"mwtemp".equals(permName))
                                    sb.append(permName).append("\n");
                            }
                            removedVariables.add(sb.toString());
                        }
                        variables.add(removedVariables);
                        User _sessionUser = (User) sessionMgr.getUser(request);
                        // The session user is recorded as the actor. Any Throwable while logging
                        // is only written to the log, so the save itself still succeeds.
                        groupService.logUserEvent(null, null, _sessionUser, "USR_PERM_UPDATE", request, LocaleContextHolder.getLocale(), variables);
                    } catch (Throwable th) {
                        //not doing anything. just make sure its not breaking
                        Log.info(this.getClass(), "unable to write User Permissions Modify userevent entry. error: " + th.getMessage());
                    }
                }
            } catch (Exception ex) {
                // Failures in the comparison are printed and ignored; the save is not rolled back.
                ex.printStackTrace();
            }
        } catch (UserInputValidationException e) {
            errors.reject(null, e.getMessage());
            ModelAndView mav = new ModelAndView();
            mav.setViewName(this.getFormView());
            mav.addAllObjects(this.referenceData(request, form, errors));
            mav.addAllObjects(errors.getModel());
            return mav;
        }

        // if user is a group, find all its users and set all permissions, account, FTP default directory //
        if (form.getType() != null && form.getType().equalsIgnoreCase("group") && StringUtils.isNotBlank(form.getId())) {
            // Each member of the group is overwritten with the group's permissions, accounts, FTP
            // settings, auth service and default account. Members are stored one at a time, and a
            // failure for one member is logged while the loop continues with the rest.
            ArrayList<User> users = AdminPersister.getInstance().getUsersForGroup(Long.parseLong(form.getId()));
            if (CollectionUtils.isNotEmpty(users)) {
                for (User usr : users) {
                    usr.setPermissionIds(form.getPermissionIds());
                    usr.setUsrPermissions(form.getUsrPermissions());
                    usr.setAccounts((List) form.getAccounts());
                    usr.setFTPStartDirectory(form.getFTPStartDirectory());
                    usr.setAuthService(form.getAuthService());
                    usr.setFtpQuota(form.getFtpQuota());
                    usr.setFtpDirs(form.getFtpDirs());
                    usr.setGroupId(Long.valueOf(form.getId()));
                    usr.setDefaultAccountIds(new String[]{form.getDefaultAccountId()});
                    try {
                        groupService.storeUser(usr, LocaleContextHolder.getLocale());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Log.info(this.getClass(), "unable to write User Permissions Modify userevent entry. error: " + ex.getMessage());
                    }
                }
            }
        }

        msger.INFO(LocalizedText.getLocalizedString("USR_SAVED", LocaleContextHolder.getLocale()),
                ("Success. User " + form.getUserName() + " was successfully modified. "));
        String paramStr = "UID=" + form.getId();
        return new ModelAndView((this.getSuccessView() + "?" + QueryCrypt.encrypt(request, paramStr)));
    }

    public ModelAndView deleteUser(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) throws CommandExecutionException, ServletRequestBindingException {

        User _sessionUser = (User) sessionMgr.getUser(request);
        try {
            // The deletion is permanent and records the session user as the actor.
            groupService.deleteUserPermanent(form, _sessionUser, LocaleContextHolder.getLocale());
        } catch (UserInputValidationException e) {
            errors.reject(null, e.getMessage());
            ModelAndView mav = new ModelAndView();
            mav.setViewName(this.getFormView());
            mav.addAllObjects(this.referenceData(request, form, errors));
            mav.addAllObjects(errors.getModel());
            return mav;
        }

        msger.INFO(LocalizedText.getLocalizedString("USR_DELETED", LocaleContextHolder.getLocale()),
                ("Success. User " + form.getUserName() + " was successfully deleted. "));
        // The redirect carries no UID because the record no longer exists.
        return new ModelAndView((this.getSuccessView2()));
    }

    /**
     * Verifies the old password before storing the form. The stored password of the session user
     * must equal the "opassword" parameter exactly; an absent parameter reads as null and fails
     * the check.
     */
    public ModelAndView reset(HttpServletRequest request, HttpServletResponse response, User form, BindException errors) throws CommandExecutionException, ServletRequestBindingException {
        User _sessionUser = (User) sessionMgr.getUser(request);
        String oldPasswordFromUser = _sessionUser.getPassword();
        String oldPasswordFromForm = ServletRequestUtils.getStringParameter(request, "opassword");
        if (oldPasswordFromUser.equals(oldPasswordFromForm)) {
            try {

                // Only after a match is the change date stamped and the form stored.
                form.setPwdChangeDate(new java.util.Date());
                User _user = groupService.storeUser(form, LocaleContextHolder.getLocale());
                try {
                    // Failures in the reset event handling are ignored, so they do not undo the
                    // stored password.
                    groupService.handleResetPasswordEvent(sessionMgr, this.getClass() + ".forgotPassword()", _user, request);
                } catch (Exception ex) {
                }
                // The session is rebuilt with the stored user while keeping the current account
                // references and account option, so later requests see the new password.
                sessionMgr.setUserSession(request, _user, sessionMgr.getAccountRefs(request), (String) sessionMgr.getAccountOption(request));

            } catch (UserInputValidationException e) {
                errors.reject(null, e.getMessage());
                ModelAndView mav = new ModelAndView();
                mav.setViewName(this.getFormView());
                mav.addAllObjects(this.referenceData(request, form, errors));
                mav.addAllObjects(errors.getModel());
                return mav;
            }

            msger.INFO(LocalizedText.getLocalizedString("PWD_RESET", LocaleContextHolder.getLocale()),
                    ("Success. User " + form.getUserName() + " password successfully reset. "));
            String paramStr = "UID=" + form.getId();
            return new ModelAndView((this.getSuccessView() + "?" + QueryCrypt.encrypt(request, paramStr)));
        } else {
            // On a mismatch, nothing is stored and the form is re-rendered with a localized error.
            errors.reject(null, LocalizedText.getLocalizedString("ERR_PWRD_DOESNT_MATCH_PWRD_FOR_USER", LocaleContextHolder.getLocale()));
            ModelAndView mav = new ModelAndView();
            mav.setViewName(this.getFormView());
            mav.addAllObjects(this.referenceData(request, form, errors));
            mav.addAllObjects(errors.getModel());
            return mav;
        }
    }

    @Override
    protected ServletRequestDataBinder createBinder(final HttpServletRequest request, Object command) throws Exception {
        final ServletRequestDataBinder binder = super.createBinder(request, command);
        // Pre-parses site and FTP parameters only for POST requests whose command lacks
        // ADMIN_RIGHTS. Admin commands keep their bound values, matching referenceData, which
        // lists every site as assigned for admins.
        if ("POST".equals(request.getMethod()) && !((User) command).hasRight("ADMIN_RIGHTS")) {
            final Enumeration parameterNames = request.getParameterNames();
            if (parameterNames != null && parameterNames.hasMoreElements()) {
                final List<String> assignedSites = new ArrayList<String>();
                final List<String> ftpDirs = new ArrayList<String>();
                if (parameterNames != null && parameterNames.hasMoreElements()) {
                    while (parameterNames.hasMoreElements()) {
                        String parameterName = (String) parameterNames.nextElement();
                        // For an "assignedSite…" value, only the first space-separated token is
                        // kept, and only if it passes TextUtil.isDigitsOnly. For example, "17 Main
                        // site" gives "17", while "abc 17" is dropped.
                        if (parameterName.startsWith("assignedSite")) {
                            String attrib = request.getParameter(parameterName);
                            String[] splits = attrib.split(" ");
                            if (TextUtil.isDigitsOnly(splits[0].trim(), 0)) {
                                assignedSites.add(splits[0].trim());
                            }
                        } else if (parameterName.startsWith("ftpDir") && !"ftpDir0".equalsIgnoreCase(parameterName)) {
                            ftpDirs.add(request.getParameter(parameterName));
                        }
                    }
                    // Set the filtered list with the command object.
                    ((User) command).setAssignSites(assignedSites);
                    ((User) command).setFtpDirs(ftpDirs);
                }
            }
        }
        return binder;
    }


    /**
     * This method returns list of assigned sites for the given user;
     * a user with admin rights gets all sites.
     * It extracts the list from the BridgeGate database using
     * BridgegatePersister.getSitesByUser.
     *
     * @return - /List<ConnectSite>
     * @throws CommandExecutionException
     */

    public List<ConnectSite> getAssignedSiteList(final User _user) throws CommandExecutionException {
        List<ConnectSite> siteListing = new ArrayList<ConnectSite>(1);
        try {
            // A null user reaches hasRight, ends in the catch block, and returns the empty list.
            String userName = (_user != null) ? _user.getUserName() : null;
            // ADMIN_RIGHTS switches the lookup to the "ALL" name, so an admin's assigned list
            // covers every site.
            if (_user.hasRight("ADMIN_RIGHTS")) {
                userName = "ALL";
            }
            // Read the sites assigned to the user name.
            if (userName != null) {
                siteListing = BridgegatePersister.getInstance().getSitesByUser(userName, false, false, null, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (siteListing == null) {
            siteListing = new ArrayList<ConnectSite>(1);
        }
        return siteListing;
    }

    /**
     * This method returns list of all available sites.
     * It extracts the list from the BridgeGate database using
     * BridgegatePersister.getSitesByUser.
     *
     * @return - /List<ConnectSite>
     * @throws CommandExecutionException
     */
    public List<ConnectSite> getAvailableSiteList() throws CommandExecutionException {
        // Passing null skips filtering and returns every site.
        return getAvailableSiteList(null);
    }

    /**
     * This method returns list of available sites.
     * It extracts the list from the BridgeGate database using
     * BridgegatePersister.getSitesByUser.
     * <p/>
     * All the sites are retrieved and the ones that are already assigned
     * are removed. Then it returns the final list.
     *
     * @return - /List<ConnectSite>
     * @throws CommandExecutionException
     */
    public List<ConnectSite> getAvailableSiteList(List<ConnectSite> alreadyAssignedSites) throws CommandExecutionException {
        List<ConnectSite> siteListing = new ArrayList<ConnectSite>(1);
        try {
            // Removal uses List.contains, so whether a site counts as assigned depends on
            // ConnectSite equality. For example, all [s1, s2, s3] with assigned [s2] gives [s1,
            // s3].
            final List<ConnectSite> allSitesList = BridgegatePersister.getInstance().getSitesByUser("ALL", false, false, null, false);
            // Get all the sites except the ones already assigned to the user.
            if (alreadyAssignedSites != null && !alreadyAssignedSites.isEmpty()) {
                for (final ConnectSite site : allSitesList) {
                    if (!alreadyAssignedSites.contains(site)) {
                        siteListing.add(site);
                    }
                }
            } else {
                // With no assigned sites, the list from the persister is returned unfiltered.
                siteListing = allSitesList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null list from the persister, or an exception, yields an empty list instead of null.
        if (siteListing == null) {
            siteListing = new ArrayList<ConnectSite>(1);
        }
        return siteListing;
    }

}
