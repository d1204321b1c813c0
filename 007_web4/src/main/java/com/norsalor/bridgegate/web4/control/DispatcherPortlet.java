package com.norsalor.bridgegate.web4.control;

import java.util.Locale;

import javax.portlet.PortletRequest;

import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.LocaleContextHolder;

/*
extending spring's DispatcherPortlet to give us more control over
the locale: it is taken from the portlet session's LOCALE attribute
 */


public class DispatcherPortlet extends org.springframework.web.portlet.DispatcherPortlet
{
    @Override
    protected LocaleContext buildLocaleContext(PortletRequest request)
    {
        // The default context is built but discarded; only its side effects are kept.
        super.buildLocaleContext(request);
        // Creates the portlet session if needed; a missing LOCALE attribute falls back to the request locale.
        Locale locale = (Locale)request.getPortletSession(true).getAttribute("LOCALE");
        if (locale == null) {
            locale = request.getLocale();
        }
        // Sets the thread-bound locale, which the returned context then reflects.
        LocaleContextHolder.setLocale(locale);
        return LocaleContextHolder.getLocaleContext();
    }
}
