/*
 * Base class for the per-service credentials editors. It holds the shared attribute map, the
 * ellipsis and predefined flags, and helpers that tie text fields and combos to map keys.
 * Subclasses call super first and only then create their widgets with createText and setCallback,
 * so the flags and the map are set before any widget reads them. getCredentials is the one method
 * each subclass must supply.
 */
package com.norsalor.bridgegate.gui.screen.adapter.credentials;

import com.norsalor.bridgegate.adapter.webservices.Credentials;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.widgets.BridgeGateComposite;

import java.util.Map;

import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public abstract class CredentialsComposite<T extends Credentials> extends BridgeGateComposite
{


    public boolean isPredefined()
    {
        return predefined;
    }

    public void setPredefined(boolean predefined)
    {
        this.predefined = predefined;
    }

    private boolean predefined;

    @Override
    public Text createText(Composite parent, String defaultValue)
    {
        // When predefined, the field turns bold while its text differs from its starting value,
        // and goes back to the normal font when the two match again. For example, default "admin"
        // edited to "admin2" turns bold, and deleting the "2" restores the normal font.
        final Text t = super.createText(parent, defaultValue);
        if (isPredefined())
            t.addModifyListener(new ModifyListener()
             {
                @Override
                public void modifyText(ModifyEvent ev)
                {
                    String text = t.getText();
                    if (!text.equals(defaultValue))
                    {
                        t.setFont(Session.getDefaultSystemFontAsBold());
                    }
                    else
                        t.setFont(Session.getDefaultSystemFont());
                }
            });

        return t;
    }

    public void setCallback(final Text txt, final String key)
    {
        txt.addModifyListener(new ModifyListener()
        {
            @Override
            public void modifyText(ModifyEvent event)
            {
                // Runs on every text change and writes into whichever map the attributes field
                // holds at that moment, so setAttributes redirects all later writes.
                attributes.put(key, txt.getText());
            }

        });
    }
    public void setCallback(final Combo combo, final String key)
    {
        combo.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                // A combo writes back only when it loses focus, not on each change as text fields
                // do.
                attributes.put(key, combo.getText());

            }
        });
    }


    public void setAttributes(Map<String, String> attributes)
    {
        this.attributes = attributes;
    }

    public boolean isShowEllipsis()
    {
        return showEllipsis;
    }

    private final boolean showEllipsis;

    /**
     * Construct a new object
     * @param parent
     * @param style
     */
    public CredentialsComposite(Composite parent, int style, Map<String, String> attributes, boolean showEllipsis, boolean predefined)
    {
        // The map is kept by reference, not copied, so edits made here land in the caller's map.
        super(parent, style);
        this.attributes = attributes;
        this.showEllipsis = showEllipsis;
        setPredefined(predefined);
        this.attributes = attributes;
    }

    public Map<String, String> getAttributes()
    {
        return attributes;
    }

    private Map<String,String> attributes;

    public abstract T getCredentials();

}
