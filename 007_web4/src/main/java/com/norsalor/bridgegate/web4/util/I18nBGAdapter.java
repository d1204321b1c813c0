/*
 * Connects displaytag to the application's localization: it reports the locale SessionManager
 * keeps for the user's session and looks up column titles and messages with LocalizedText in that
 * locale.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.Tag;

import org.displaytag.localization.I18nResourceProvider;
import org.displaytag.localization.LocaleResolver;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.support.RequestContextUtils;

public class I18nBGAdapter implements LocaleResolver, I18nResourceProvider {

    public static final String UNDEFINED_KEY = "???";

    public I18nBGAdapter() {
    }

    /**
     * Returns the locale SessionManager stores for this request's session.
     */
    @Override
    public Locale resolveLocale(HttpServletRequest request) {
        Locale currLocale = LocaleContextHolder.getLocale();
        SessionManager sm = new SessionManager();
        currLocale= sm.getSessionLocale(request);
        return currLocale;
    }

    /**
     * Returns null when the request has no Spring web application context. The lookup key is
     * resourceKey, or defaultValue when that is null. A failed lookup returns the key itself if
     * resourceKey was given, and null otherwise.
     */
    @Override
    public String getResource(String resourceKey, String defaultValue, Tag tag, PageContext pageContext) {
        if (RequestContextUtils.getWebApplicationContext( pageContext.getRequest()) == null)
        {
            return null;
        }

        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        SessionManager sm = new SessionManager();
        Locale currLocale = sm.getSessionLocale(request);

        String key = (resourceKey != null) ? resourceKey : defaultValue;
        String message = null;
        message = LocalizedText.getLocalizedString(key,currLocale);

        if (message == null && resourceKey != null) {
            message = key;
        }

        return message;
    }
}
