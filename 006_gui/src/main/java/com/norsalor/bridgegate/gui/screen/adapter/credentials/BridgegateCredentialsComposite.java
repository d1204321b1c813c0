/*
 * Editor for the BRIDGEGATE service, which has no input fields: it registers itself with the
 * factory when loaded and shows an empty panel. getCredentials ignores the attribute map and
 * returns a new BridgegateCredentials on each call.
 */
package com.norsalor.bridgegate.gui.screen.adapter.credentials;

import com.norsalor.bridgegate.adapter.webservices.BridgegateCredentials;
import com.norsalor.bridgegate.auth.AuthenticationServices;

import java.util.Map;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class BridgegateCredentialsComposite extends CredentialsComposite<BridgegateCredentials>
{
    static
    {
        CredentialsCompositeFactory.register(AuthenticationServices.BRIDGEGATE, BridgegateCredentialsComposite.class);
    }

    public BridgegateCredentialsComposite(Composite parent, int style, Map<String, String> attributes, boolean showEllipsis, boolean predefined)
    {
        super(parent, style, attributes, showEllipsis, predefined);
        // With no children added, the FillLayout leaves the panel blank.
        setLayout(new FillLayout());
    }

    public BridgegateCredentials getCredentials()
    {
        return new BridgegateCredentials();
    }


}
