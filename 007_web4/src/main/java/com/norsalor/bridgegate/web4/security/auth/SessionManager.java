package com.norsalor.bridgegate.web4.security.auth;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.web4.support.ServicePack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.WebUtils;

/*
 * Session Manager
 * Responsibilities of this class is to get and set information to session
 */
public class SessionManager {

    public static final String COOKIENAME = "clientlanguage";

    /**
     * Held on this instance, not in the HTTP session, so every caller using the same
     * SessionManager sees and changes the same list.
     */
    private List<String> SAMLGroups;

    public List<String> getSAMLGroups() {
        return SAMLGroups;
    }

    public void setSAMLGroups(List<String> SAMLGroups) {
        this.SAMLGroups = SAMLGroups;
    }

    /**
     * Stores group as selectedGroup and moves it to the front of the SAML group list, e.g. [a, b,
     * c] with c selected becomes [c, a, b]. The group must already be in the list, because indexOf
     * gives -1 otherwise and remove(-1) throws IndexOutOfBoundsException.
     */
    public void setSelectedSAMLGroup(HttpServletRequest request, String group) {
        request.getSession(true).setAttribute("selectedGroup", group);

        int index = getSAMLGroups().indexOf(group);
        getSAMLGroups().remove(index);
        getSAMLGroups().add(0, group);
    }

    /**
     * Set current ServerIP as a session attribute
     * param request - HttpServletRequest request object
     * param serverIp - String object
     */
    public void setServerIp(HttpServletRequest request, String serverIp) {
        request.getSession(true).setAttribute("SERVER_IP", serverIp);
    }

    /**
     * Get current ServerIP as a session attribute 
     * param request - HttpServletRequest request object
     */
    public String getServerIp(HttpServletRequest request) {
        // Every accessor here calls getSession(true), so even a read creates a session when the
        // request has none.
        return (String) request.getSession(true).getAttribute("SERVER_IP");
    }

    /**
     * Get active user object model from http session
     * @param request HttpServletRequest
     * @return Object
     */
    public Object getUser(HttpServletRequest request) {
        return request.getSession(true).getAttribute("ACTIVE_USER_MODEL");
    }

    /**
     * Returns user name read from session user
     * @param request
     * @return String
     */
    public String getUserName(HttpServletRequest request) {
        // Throws NullPointerException when no user is in the session, and ClassCastException when
        // the stored model is not a User.
        User _user = (User) getUser(request);
        return _user.getUserName();
    }

    /**
     * Get ActiveAccountRefs
     * @param request
     * @return Object
     */
    public Object getAccountRefs(HttpServletRequest request) {
        return request.getSession(true).getAttribute("ACTIVE_ACCOUNTS_MODEL");
    }

    /**
     * Get Current AccountOption
     * @param request
     * @return Object
     */
    public Object getAccountOption(HttpServletRequest request) {
        return request.getSession(true).getAttribute("ACTIVE_ACCOUNT_NAME");
    }

    /**
     * Sets user session set user, account models, and account option
     * @param request
     * @param _user
     * @param accounts
     * @param accountOption
     */
    public void setUserSession(HttpServletRequest request, Object _user, Object accounts, String accountOption) {
        request.getSession(true).setAttribute("ACTIVE_USER_MODEL", _user);
        request.getSession(true).setAttribute("ACTIVE_ACCOUNTS_MODEL", accounts);
        request.getSession(true).setAttribute("ACTIVE_ACCOUNT_NAME", accountOption);
  // The cast requires accounts to be an ArrayList of Account. ACCOUNT_NAME takes the first
  // account's name. With null or empty accounts, ACCOUNT_NAME keeps whatever value it already had.
  if (null!= accounts && ((ArrayList<Account>)accounts).size() > 0)
  {
         Account activeAcc = ((ArrayList<Account>)accounts).get(0);
         request.getSession(true).setAttribute("ACCOUNT_NAME", activeAcc.getAccountName());
  }
    }

    /**
     * Removes user session
     * @param request
     */
    public void removeSession(HttpServletRequest request) {
       	// Unlike removeAccSession, this also clears ACCOUNT_NAME.
       	request.getSession(true).removeAttribute("ACTIVE_USER_MODEL");
    	request.getSession(true).removeAttribute("ACTIVE_ACCOUNTS_MODEL");
        request.getSession(true).removeAttribute("ACTIVE_ACCOUNT_NAME");
        request.getSession(true).removeAttribute("ACCOUNT_NAME");
   }

    /**
     * Removes Account session objects from object
     * @param request
     */
    public void removeAccSession(HttpServletRequest request) {
        request.getSession(true).removeAttribute("ACTIVE_ACCOUNTS_MODEL");
        request.getSession(true).removeAttribute("ACTIVE_ACCOUNT_NAME");
    }

    /**
     * Invalidate current user session
     * @param request
     */
    public void invalidateSession(HttpServletRequest request) {
    	// getSession(true) creates a session if none exists, so there is always a session to
    	// invalidate.
    	request.getSession(true).invalidate();
    }

    /**
     * Create new user session
     * @param request
     */
    public void newSession(HttpServletRequest request) {
      request.getSession(true);
    }

    public void setSessionLocale(HttpServletRequest request, Locale locale) {
    	request.getSession(true).setAttribute("LOCALE", locale);
    }

    /**
     * Lookup order is the LOCALE session attribute, then the clientlanguage cookie, then the JVM
     * default. A null request gives the default. The cookie locale is not written back to the
     * session, so it is parsed again on every call until setSessionLocale runs.
     */
    public Locale getSessionLocale(HttpServletRequest request) {
        Locale l = Locale.getDefault();
        if (request != null) {
            l = (Locale)request.getSession(true).getAttribute("LOCALE");
            if (l == null) {
                // try to get from cookie
                Cookie c = WebUtils.getCookie(request,COOKIENAME );
                if (c != null) {
                    String localeString = c.getValue();
                    // The cookie value must be at least five characters, e.g. "fr_CA" gives
                    // language "fr" and country "CA". A shorter value throws
                    // StringIndexOutOfBoundsException.
                    l = new Locale(getLanguage(localeString), getCountry(localeString));
                } else {
                    l = Locale.getDefault();
                }

            }
        }
        return l;
    }
    
    
     /**
     * Get CHNG_ACC_STAT
     * @param request
     * @return String
     */
    public String getAccChngStatus(HttpServletRequest request) {
         return (String) request.getSession(true).getAttribute("CHNG_ACC_STAT");
    }
    
    public Boolean getRemoveAllOption(HttpServletRequest request) {
    	return (Boolean) request.getSession(true).getAttribute("REMOVE_ACC_ALL");
    }

    /*
     * This method set CHNG_ACC_STAT session attribute
     * An inner session attribute used to set the new status after account changes
     * For example new account name if change option done
     */
    public void setAccChngStatus(HttpServletRequest request, String status) {
        request.getSession(true).setAttribute("CHNG_ACC_STAT",status);
    }

    public void setRemoveAllOption(HttpServletRequest request, Boolean isDeleteAll) {
    	request.getSession(true).setAttribute("REMOVE_ACC_ALL",isDeleteAll);
    }


    /*
     * This method set Previous Account Option
     */
    public void setPrevAccOpt(HttpServletRequest request, String accOption) {
        request.getSession(true).setAttribute("PREV_ACCOUNTS_NAME",accOption);
    }

    /*
     * This method get Previous Account Option
     */
    public String getPrevAccOpt(HttpServletRequest request) {
        return (String)request.getSession(true).getAttribute("PREV_ACCOUNTS_NAME");
    }



    /*
     * This method set Current URI
     */
    public void setCurrentURI(HttpServletRequest request, String uri) {
        request.getSession(true).setAttribute("CURR_URI",uri);
    }

    /*
     * This method get Current URI
     */
    public String getCurrentURI(HttpServletRequest request) {
        return (String)request.getSession(true).getAttribute("CURR_URI");
    }

    /**
     * Takes the characters at positions 3 and 4, skipping the separator at index 2, so "en_US"
     * gives "US". The string needs at least five characters.
     */
    public String getCountry(String st) {
        String country = st.substring(3,5);
        return country;
    }

    /**
     * Takes the first two characters, so "en_US" gives "en". The string must not be null and needs
     * at least two characters.
     */
    public String getLanguage(String st) {
        String language = st.substring(0,2);
        return language;
    }

    /**
     * This method set Homepage URI
     */
    public void setHomepage(HttpServletRequest request, String uri) {
        request.getSession(true).setAttribute("HOMEPAGE",uri);
    }

    /**
     * This method get Homepage URI
     */
    public String getHomepage(HttpServletRequest request){
        return (String)request.getSession(true).getAttribute("HOMEPAGE");
    }

    /**
     * Mark that we've printed the warning. We will only print it once per session.
     * @param request
     */
    public void setPrintedLicenseWarning(HttpServletRequest request, boolean doPrint) {
        // Stored as the string "true" or "false", not as a Boolean.
        request.getSession(true).setAttribute("PRINT_LICENSE_WARN",String.valueOf(doPrint));
    }

    /**
     * Did we already print the warning?
     * @param request
     * @return
     */
    public boolean getPrintedLicenseWarning(HttpServletRequest request) {
        // An absent attribute reads as false, since Boolean.parseBoolean(null) is false.
        return Boolean.parseBoolean((String)request.getSession(true).getAttribute("PRINT_LICENSE_WARN"));
    }
    
    
    /**
     * Stores the User used to access the service pack download from the CloudUpdate. 
     * @param request
     * @param ftpCloudUser
     
     */
    public void setFTPCloudUser(HttpServletRequest request, User ftpCloudUser) {
        request.getSession(true).setAttribute("FTP_CLOUD_USER",ftpCloudUser);
    }

    /**
     * Retrieves the user used to access the service pack  download from the CloudUpdate.
     * @param request
     * @return
     */
    public User getFTPCloudUser(HttpServletRequest request) {
        return (User)request.getSession(true).getAttribute("FTP_CLOUD_USER");
    }
    
    /**
     * Stores the latestServicePack
     * @param request
     * @param latestServicePack
     
     */
    public void setLatestServicePack(HttpServletRequest request, ServicePack latestServicePack) {
        request.getSession(true).setAttribute("LATEST_SERVICE_PACK",latestServicePack);
    }

    /**
     * Retrieves the latestServicePack
     * @param request
     * @return
     */
    public ServicePack getLatestServicePack(HttpServletRequest request) {
        return (ServicePack)request.getSession(true).getAttribute("LATEST_SERVICE_PACK");
    }
    
    /**
     * Removes the latestServicePack
     * @param request
     
     */
    public void removeLatestServicePack(HttpServletRequest request) {
        request.getSession(true).removeAttribute("LATEST_SERVICE_PACK");
    }
    
    
    public void setDownloadProgress(HttpServletRequest request, String progress) {
        request.getSession(true).setAttribute("LATEST_SERVICE_PACK_DOWNLOAD_PROGRESS",progress);
    }

    public String getDownloadProgress(HttpServletRequest request) {
         return (String) request.getSession(true).getAttribute("LATEST_SERVICE_PACK_DOWNLOAD_PROGRESS");
    }

    public void removeDownloadProgress (HttpServletRequest request) {
         request.getSession(true).removeAttribute("LATEST_SERVICE_PACK_DOWNLOAD_PROGRESS");
    }
}
