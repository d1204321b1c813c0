/*
 * Lets the user pick an authentication service from a combo and shows, beneath it, the matching
 * credentials editor built by CredentialsCompositeFactory. The chosen service name and all field
 * edits go into one shared attribute map: the combo listener stores the choice under AUTHENTICATE,
 * and the child editor writes its own keys. Changing the selection disposes the current child and
 * builds a new one on the same map. getCredentials asks whichever child is current.
 */
package com.norsalor.bridgegate.gui.screen.adapter.credentials;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.norsalor.bridgegate.adapter.webservices.Credentials;
import com.norsalor.bridgegate.auth.AuthenticationServices;
import com.norsalor.bridgegate.data.Some;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.widgets.BridgeGateComposite;
import com.norsalor.util.GeneralUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AuthenticationComposite extends BridgeGateComposite
{

    /**
     * Loading these classes runs their static blocks, which register them with
     * CredentialsCompositeFactory. Without this, create would find no class for a service and
     * return an error panel instead of an editor. A class that cannot be found is only printed, so
     * the registry may end up partly filled.
     */
    static
    {
        // Load the registry
        try
        {
            Class.forName("com.norsalor.bridgegate.gui.screen.adapter.credentials.NoCredentialsComposite");
            Class.forName("com.norsalor.bridgegate.gui.screen.adapter.credentials.BasicCredentialsComposite");
            Class.forName("com.norsalor.bridgegate.gui.screen.adapter.credentials.BridgegateCredentialsComposite");
            Class.forName("com.norsalor.bridgegate.gui.screen.adapter.credentials.KerberosCredentialsComposite");
            Class.forName("com.norsalor.bridgegate.gui.screen.adapter.credentials.RampartCredentialsComposite");
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    public boolean isPredefined()
    {
        return predefined;
    }

    /**
     * Replaced on every combo selection. If the factory fails, this holds an error panel rather
     * than null.
     */
    private CredentialsComposite<? extends Credentials> credentialsComposite = null;
    private final EnumSet<AuthenticationServices> availableServices;

    private Combo cmbAuthentication;
    private Label lblAuthentication;
    private boolean showEllipsis;
    private boolean predefined;
    /**
     * Shared by reference with the child editor, which puts its field values into it, so the map
     * must accept put calls.
     */
    private Map<String, String> attributes;

    /**
     * Fields must be set before createWidgets, which reads attributes. setLayoutData must come
     * before the first layout(), which casts the layout data to FormData. The first layoutWidgets
     * call has no child yet; createCredentialsComposite then builds one for the combo's
     * preselected text. valueOf throws IllegalArgumentException if that text is not a constant
     * name.
     */
    public AuthenticationComposite(Composite parent, int style, EnumSet<AuthenticationServices> svcs, Map<String, String> attributes, boolean showEllipsis, boolean predefined)
    {
        super(parent, style);
        this.availableServices = svcs;
        setLayout(new FormLayout());
        setLayoutData(new FormData());
        this.showEllipsis = showEllipsis;
        this.predefined = predefined;
        this.attributes = attributes;
        createWidgets();
        layoutWidgets();
        createCredentialsComposite(AuthenticationServices.valueOf(cmbAuthentication.getText()));
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    /**
     * Also rebinds the current child, so its listeners write into the new map from now on. A child
     * built later gets the new map through createCredentialsComposite.
     */
    public void setAttributes(Map<String, String> attributes)
    {
        this.attributes = attributes;
        if (credentialsComposite != null)
        {
            credentialsComposite.setAttributes(attributes);
        }
    }

    private void layoutWidgets()
    {
        setLabelPosition(lblAuthentication, null);
        setComboPosition(cmbAuthentication, null);
        // Skipped on the constructor's first call, when no child exists yet. Afterwards the child
        // is positioned relative to the label.
        if (credentialsComposite != null)
            setCompositePosition(credentialsComposite, lblAuthentication);
    }

    private void createWidgets()
    {
        lblAuthentication = createLabel(this, "LBL_AUTHENTICATION");

        // With no AUTHENTICATE entry the service defaults to NONE. An entry that is not a constant
        // name makes valueOf throw, so construction fails.
        final AuthenticationServices authService =
                AuthenticationServices.valueOf(GeneralUtil.getOrElse(attributes.get("AUTHENTICATE"), "NONE"));

        cmbAuthentication = createCombo(
                getValues(availableServices),
                Some.of(authService.toString()));
        cmbAuthentication.addSelectionListener(new SelectionAdapter()
        {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                // The choice is written to the map before the rebuild, so the new child already
                // sees it in attributes.
                attributes.put("AUTHENTICATE", cmbAuthentication.getText());
                createCredentialsComposite(AuthenticationServices.valueOf(cmbAuthentication.getText()));
            }
        });
    }

    private void createCredentialsComposite(AuthenticationServices svc)
    {
        // Dispose first, so the old editor's widgets leave this composite before the new one is
        // laid out. The isDisposed check avoids disposing twice.
        if ((credentialsComposite != null) && !credentialsComposite.isDisposed())
            credentialsComposite.dispose();
        credentialsComposite = CredentialsCompositeFactory.create(svc, this, attributes,showEllipsis, isPredefined());
        layoutWidgets();
        layout();
    }

    @Override
    public void layout()
    {
        // Each pass resets this composite's FormData height to 1 before laying out the children.
        FormData data = (FormData)getLayoutData();
        data.height = 1;
        super.layout();
    }

    /**
     * Returns the constants' toString values in EnumSet iteration order, which is declaration
     * order, as an immutable list for the combo.
     */
    private <T extends Enum<T>> Iterable<String> getValues(EnumSet<T> eset)
    {
        ImmutableList.Builder<String> builder = ImmutableList.builder();
        for (T t : eset)
        {
            builder.add(t.toString());
        }
        return builder.build();
    }

    public Credentials getCredentials()
    {
        // Null only before the first child is built. After that the factory always returns some
        // composite, an error panel at worst.
        return credentialsComposite == null ? Credentials.NoCredentials : credentialsComposite.getCredentials();
    }

    /**
     * Demo entry point: it builds a shell offering three services. The attributes are copied into
     * a HashMap because the listeners call put, and an ImmutableMap would reject that with
     * UnsupportedOperationException.
     */
    public static void main(String[] args)
    {
        Display d = new Display();
        Session.setAttribute("DISPLAY", d);
        Shell s = new Shell(d, SWT.RESIZE);
        s.setSize(400,600);
        new AuthenticationComposite(s, SWT.NONE, EnumSet.of(
                AuthenticationServices.NONE, AuthenticationServices.BASIC, AuthenticationServices.KERBEROS),
                new HashMap<>(ImmutableMap.<String,String>of("USERNAME","test","PASSWORD","password")),true, false);
        s.setLayout(new FillLayout());
        s.open();
        // Standard SWT event loop: dispatch events until the shell is closed, then release the
        // display.
        while (!s.isDisposed())
        {
            if (!d.readAndDispatch())
                d.sleep();
        }
        d.dispose();

    }


}
