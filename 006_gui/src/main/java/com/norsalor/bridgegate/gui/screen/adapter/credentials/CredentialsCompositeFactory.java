/*
 * Maps each AuthenticationServices value to the composite class that edits it, and builds
 * instances by reflection. Composite classes fill the map from their static blocks through
 * register. create looks up the class and calls its public (Composite, int, Map, boolean, boolean)
 * constructor with style SWT.NONE. On any failure it returns an ErrorComposite that shows the
 * error text instead of throwing.
 */
package com.norsalor.bridgegate.gui.screen.adapter.credentials;

import com.google.common.collect.MapMaker;
import com.norsalor.bridgegate.adapter.webservices.Credentials;
import com.norsalor.bridgegate.auth.AuthenticationServices;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class CredentialsCompositeFactory
{
    /**
     * A second register call for the same service overwrites the first. Services never registered
     * map to null.
     */
    private static ConcurrentMap<AuthenticationServices,Class<? extends CredentialsComposite<?>>> compositeMap =
            new MapMaker().makeMap();

    public static void register(AuthenticationServices service, Class<? extends CredentialsComposite<?>> compositeClass)
    {
        compositeMap.put(service, compositeClass);
    }

    public static Class<? extends CredentialsComposite<?>> forService(AuthenticationServices service)
    {
        return compositeMap.get(service);
    }

    public static CredentialsComposite<? extends Credentials> create(AuthenticationServices svc, Composite parent, Map<String, String> attributes, boolean showEllipis, boolean predefined)
    {
        try
        {
            Class<? extends CredentialsComposite<?>> clazz = compositeMap.get(svc);
            if (clazz==null)
                throw new ClassNotFoundException("No class found as an interface for service " +svc.toString());
            Constructor<? extends CredentialsComposite<?>> c =
                    clazz.getConstructor(Composite.class,int.class, Map.class, boolean.class, boolean.class);
            return c.newInstance(parent,SWT.NONE, attributes, showEllipis, predefined);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Falls back to the class name when the exception has no message. For example, an
            // exception thrown inside the constructor arrives wrapped in
            // InvocationTargetException, whose message is null, so
            // "java.lang.reflect.InvocationTargetException" is shown.
            return new ErrorComposite(parent, SWT.NONE, false, e.getMessage() == null ? e.getClass().getCanonicalName() : e.getMessage());
        }
    }

    private static class ErrorComposite extends CredentialsComposite<Credentials>
    {

        /**
         * Construct a new object
         *
         * @param parent
         * @param style
         * @param message
         */
        public ErrorComposite(Composite parent, int style, boolean showEllipsis, String message)
        {
            // Gets its own empty map and false flags, so nothing here reaches the caller's
            // attributes.
            super(parent, style, new HashMap<String, String>(), showEllipsis, false);
            Label lbl = new Label(this, SWT.NONE);
            lbl.setText(message);
            setLayout(new FormLayout());
            setLabelPosition(lbl, null);
        }

        @Override
        public Credentials getCredentials() { return Credentials.NoCredentials; }
    }
}
