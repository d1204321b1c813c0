/*
 * Editor for the NONE service: an empty panel registered with the factory when the class loads.
 * getCredentials returns the shared Credentials.NoCredentials constant, which the NoneCredentials
 * return type requires to be a NoneCredentials. This class never reads the attribute map.
 */
package com.norsalor.bridgegate.gui.screen.adapter.credentials;

import com.norsalor.bridgegate.adapter.webservices.Credentials;
import com.norsalor.bridgegate.adapter.webservices.NoneCredentials;
import com.norsalor.bridgegate.auth.AuthenticationServices;

import java.util.Map;

import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

public class NoCredentialsComposite extends CredentialsComposite<NoneCredentials>
{
    static
    {
        CredentialsCompositeFactory.register(AuthenticationServices.NONE, NoCredentialsComposite.class);
    }
    public NoCredentialsComposite(Composite parent, int style, Map<String, String> attributes, boolean showEllipsis, boolean predefined)
    {
        super(parent, style, attributes, showEllipsis, predefined);
        setLayout(new FillLayout());
    }

    @Override
    public NoneCredentials getCredentials() { return Credentials.NoCredentials; }


}
