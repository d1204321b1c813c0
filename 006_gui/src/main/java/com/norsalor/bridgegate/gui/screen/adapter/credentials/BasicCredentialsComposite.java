/*
 * Editor for the BASIC service, with a username field and a masked password field. Each field is
 * seeded from the shared attribute map and writes back to it on every change. Loading the class
 * registers it with the factory, and getCredentials builds BasicCredentials from the current field
 * text.
 */
package com.norsalor.bridgegate.gui.screen.adapter.credentials;

import com.norsalor.bridgegate.adapter.webservices.BasicCredentials;
import com.norsalor.bridgegate.auth.AuthenticationServices;
import com.norsalor.util.GeneralUtil;

import java.util.Map;

import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BasicCredentialsComposite extends CredentialsComposite<BasicCredentials>
{
    static
    {
        // Runs when the class is loaded, for example by AuthenticationComposite's static block. A
        // later register call for BASIC would replace this entry.
        CredentialsCompositeFactory.register(AuthenticationServices.BASIC, BasicCredentialsComposite.class);
    }

    private Label lblUsername;
    private Label lblPassword;
    private Text txtUsername;
    private Text txtPassword;
    private Button btnUsernameEllipsis;
    private Button btnPasswordEllipsis;

    public BasicCredentialsComposite(Composite parent, int style, Map<String, String> attributes, boolean showEllipsis, boolean predefined)
    {
        super(parent, style, attributes, showEllipsis, predefined);
        createWidgets();
        layoutWidgets();
    }

    private void createWidgets()
    {
        lblUsername = createLabel(this, "LBL_USERNAME");
        lblPassword = createLabel(this, "LBL_PASSWORD");

        // A missing key gives an empty field. The callback keeps USERNAME in the map in step with
        // the text.
        txtUsername = createText(this, GeneralUtil.getOrElse(getAttributes().get("USERNAME"),""));
        setCallback(txtUsername,"USERNAME");
        txtPassword = createText(this, GeneralUtil.getOrElse(getAttributes().get("PASSWORD"),""));
        setCallback(txtPassword, "PASSWORD");
        // Masks the password on screen only; the map and getCredentials still get the plain text.
        txtPassword.setEchoChar('*');
        btnUsernameEllipsis = createEllipsisButton(this, lblUsername.getText(), txtUsername);
        btnPasswordEllipsis = createEllipsisButton(this, lblPassword.getText(), txtPassword);
    }

    private void layoutWidgets()
    {
        setLayout(new FormLayout());
        setLinePositions(lblUsername, txtUsername, btnUsernameEllipsis, null, isShowEllipsis());
        // The password row is placed relative to the username label. It passes false where the
        // username row passes isShowEllipsis().
        setLinePositions(lblPassword, txtPassword, btnPasswordEllipsis, lblUsername, false);
    }

    public BasicCredentials getCredentials()
    {
        // Builds a new object from the field text at call time, not from the map.
        return new BasicCredentials(txtUsername.getText(), txtPassword.getText());
    }
}
