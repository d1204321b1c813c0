/*
 * Editor for the KERBEROS service, with username, masked password and realm fields. Each field
 * starts from its attribute-map entry, or empty when the key is absent, and writes every change
 * back under USERNAME, PASSWORD or REALM. The static block registers the class with the factory
 * when it loads and logs to standard output. getCredentials builds KerberosCredentials from the
 * three current field values.
 */
package com.norsalor.bridgegate.gui.screen.adapter.credentials;

import com.norsalor.bridgegate.adapter.webservices.KerberosCredentials;
import com.norsalor.bridgegate.auth.AuthenticationServices;
import com.norsalor.util.GeneralUtil;

import java.util.Map;

import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class KerberosCredentialsComposite extends CredentialsComposite<KerberosCredentials>
{
    private Label lblUsername;
    private Label lblPassword;
    private Label lblRealm;
    private Text txtUsername;
    private Text txtPassword;
    private Text txtRealm;
    private Button btnUsernameEllipsis;
    private Button btnPasswordEllipsis;
    private Button btnRealmEllipsis;

    static
    {
        // Printed once per class load. The constructor also prints, once for every instance, for
        // example each time KERBEROS is picked in the combo.
        System.out.println("Registering " + KerberosCredentialsComposite.class.getCanonicalName());
        CredentialsCompositeFactory.register(AuthenticationServices.KERBEROS, KerberosCredentialsComposite.class);
    }

    public KerberosCredentialsComposite(Composite parent, int style, Map<String, String> attributes, boolean showEllipsis, boolean predefined)
    {
        super(parent, style, attributes, showEllipsis, predefined);
        System.out.println("Creating kerberos credentials composite");
        createWidgets();
        layoutWidgets();
    }

    private void createWidgets()
    {
        lblUsername = createLabel(this, "LBL_USERNAME");
        lblPassword = createLabel(this, "LBL_PASSWORD");
        lblRealm = createLabel(this, "LBL_REALM");

        txtUsername = createText(this, GeneralUtil.getOrElse(getAttributes().get("USERNAME"),""));
        setCallback(txtUsername, "USERNAME");

        txtPassword = createText(this, GeneralUtil.getOrElse(getAttributes().get("PASSWORD"),""));
        setCallback(txtPassword, "PASSWORD");
        // Masking affects the display only; the map still receives the typed text.
        txtPassword.setEchoChar('*');
        txtRealm = createText(this, GeneralUtil.getOrElse(getAttributes().get("REALM"),""));
        setCallback(txtRealm, "REALM");

        btnUsernameEllipsis = createEllipsisButton(this, lblUsername.getText(), txtUsername);
        btnPasswordEllipsis = createEllipsisButton(this, lblPassword.getText(), txtPassword);
        btnRealmEllipsis = createEllipsisButton(this, lblRealm.getText(), txtRealm);
    }

    private void layoutWidgets()
    {
        setLayout(new FormLayout());
        setLinePositions(lblUsername, txtUsername, btnUsernameEllipsis, null, isShowEllipsis());
        setLinePositions(lblPassword, txtPassword, btnPasswordEllipsis, lblUsername, false);
        // Each row is placed relative to the previous row's label. The username and realm rows
        // pass isShowEllipsis(); the password row passes false.
        setLinePositions(lblRealm, txtRealm, btnRealmEllipsis, lblPassword, isShowEllipsis());
    }

    public KerberosCredentials getCredentials()
    {
        // Read from the fields at call time, so the result reflects the latest edits even if
        // setAttributes swapped the map.
        return new KerberosCredentials(txtUsername.getText(), txtPassword.getText(), txtRealm.getText());
    }

}
