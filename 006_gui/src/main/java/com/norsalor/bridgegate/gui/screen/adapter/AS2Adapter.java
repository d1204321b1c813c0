/*
 * Builds the AS2 connection settings form inside a caller-supplied SWT composite and keeps it in
 * step with a string attribute map inherited from AdapterBase. init stores the maps and the mask
 * bits, then builds the same form whether the INBOUND or the OUTBOUND bit is set.
 * createOutboundAdapter makes a label, an input control and, outside the data connection dialog, a
 * "..." wizard button for each setting. It then lays them out in FormData rows and calls
 * populateAS2CombosOut to fill the lists from the map. Listeners write edits back to the map and
 * mark the owning dialog dirty, and enableDisableDecryption ties the encryption controls to the
 * security choice.
 */
package com.norsalor.bridgegate.gui.screen.adapter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.screen.repository.DataConnectionDialog;
import com.norsalor.bridgegate.gui.screen.wizards.WFSessionVarWizard2;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * AS2 Adapter Class
 */

public class AS2Adapter extends AdapterBase{
	
	/**
	 * Read from the Session when the adapter object is constructed, before init runs, so the SHELL
	 * attribute must already be set at that point. Its only use here is as the first argument to
	 * loadX509Aliases in populateAS2CombosOut.
	 */
	Shell shell = (Shell) Session.getAttribute("SHELL");
	
	/**
	 * Besides showing captions, each label serves as the TYPE text passed to the wizard and as the
	 * FormData anchor for the next row's top edge. A row's vertical position therefore depends on
	 * the label directly above it.
	 */
	Label 			lblAS2Url, lblAS2Transport, lblAS2Security, lblAS2SigAlg, lblAS2EncAlg, 
					lblAS2MdnTransport, lblAS2MdnSecurity, lblAS2Email, 
					lblAS2X509AliasSigning, lblAS2X509AliasEncryption, lblAS2X509AliasHTTPS, lblAS2AsnIdentifier, lblAS2MdnUrl, lblAS2Filename,
					lblSenderAS2Identifier, lblAS2Compression;
	/**
	 * Text fields store their value only on focus loss or after the wizard. txtAS2Filename is
	 * created only when the OUTBOUND bit is set and otherwise stays null.
	 */
	Text 			txtAS2Url, txtAS2Email, txtAS2AsnIdentifier, txtAS2MdnUrl, txtAS2Filename;
	/**
	 * Every combo is created with SWT.BORDER and without SWT.READ_ONLY, so users can type values
	 * that are not in the list. setText can also show a stored value that matches none of the
	 * items.
	 */
	Combo 			cmbAS2Transport, cmbAS2Security, cmbAS2SigAlg, cmbAS2EncAlg, cmbAS2MdnTransport, cmbAS2MdnSecurity, 
					cmbAS2X509AliasSigning, cmbAS2X509AliasEncryption, cmbAS2X509AliasHTTPS, cmbSenderAS2Identifier, cmbAS2Compression;
	/**
	 * None of these buttons is created inside the data connection dialog, so there they all stay
	 * null. Every place that lays one out repeats the same isDataConnectionDialog check.
	 */
	Button 			btnAS2Url, btnAS2Email, btnAS2AsnIdentifier, btnAS2MdnUrl, btnAS2X509AliasEncryption, 
					btnAS2X509AliasHTTPS, btnAS2Transport, btnAS2Security, btnAS2SigAlg, btnAS2EncAlg, 
					btnAS2MdnTransport, btnAS2MdnSecurity, btnAS2X509AlasSigning, btnAS2Filename,
					btnSenderAS2Identifier, btnAS2Compression;
    
	int leftOffset;
	/**
	 * Set once in init from the DATA_CONNECTION_DIALOG mask bit. It decides whether the "..."
	 * buttons exist and whether the input controls leave a 30-pixel gap on the right for them.
	 */
	boolean isDataConnectionDialog = false;
	/**
	 * Assigned only in init when the dialog bit is set. Every handler marks dirty through this
	 * reference only when it is non-null, so in the other modes edits flag nothing.
	 */
	DataConnectionDialog dialog;
	// holds AS2 trading partners
	HashMap as2TradingPartners;
	// mask determines whether the adapter to be created is for Inbound or Outbound and the parent screen (dialog by DP, DP or DC)
	int mask;
	
	// BridgeGate connector
	BridgeGateController bc = BridgeGateController.getInstance();
	
	// initializing settings for the performed actions
	public void init(Composite adapterComposite, HashMap hm, HashMap predDefMap, int mask){
		
		// Set reference to GUI composite and attribute map.
		this.attributeMap = hm;
		this.predefinedAttrMap = predDefMap;
		// The mask has to be stored before createOutboundAdapter runs, because that method and
		// populateAS2CombosOut both read its bits to choose label texts, to decide whether the
		// file name row exists, and to set the flag passed when loading signing aliases.
		this.mask = mask;
		
		// Let's check whether invocation was performed from data connection dialog
		if ((mask & AdapterFactory.DATA_CONNECTION_DIALOG) != 0) {
			// The flag must be set before any widgets are built, since widget creation and layout
			// both branch on it.
			isDataConnectionDialog = true;
			// If the Session holds no such attribute, dialog stays null and the handlers skip
			// dirty marking. If it holds another type, the cast throws before any widget is built.
			this.dialog = (DataConnectionDialog) Session.getAttribute("DATA_CONNECTION_DIALOG");
		}
		
		// Both supported mask bits create the outbound adapter
		if (((mask & AdapterFactory.INBOUND) != 0)) {
			// If both bits are set, this branch wins, and the only effect of INBOUND is on the two
			// identifier label texts. With neither bit set, no widgets are built at all.
			this.createOutboundAdapter(adapterComposite);
		} else if (((mask & AdapterFactory.OUTBOUND) != 0)) {
			// With only the OUTBOUND bit set, the form also gains the AS2 file name row, which the
			// INBOUND-only case lacks.
			this.createOutboundAdapter(adapterComposite);
		} 
	
	}
	/**
     * Create GUI components for an inbound adapter  
     * @param comp
     * 
     */
	public void createInboundAdapter(Composite comp) {
		/*
		 * AS2 Inbound is not supported
		 */
	}
	
	/**
     * Create GUI components for an outbound adapter
     * @param comp
     * 
     */
	public void createOutboundAdapter(Composite comp) 
	{
		
		// Stored before any widget is created, because every constructor below uses
		// adapterComposite as its parent.
		this.adapterComposite = comp;
		
		// AS2 Identifier of Sender
        lblSenderAS2Identifier = new Label(adapterComposite, SWT.LEFT);
        // The INBOUND bit is tested first, so a mask carrying both bits gets the inbound texts.
        // The next identifier row tests the bits the same way with the captions swapped, so the
        // two rows always show opposite captions.
        if ((mask & AdapterFactory.INBOUND) != 0) lblSenderAS2Identifier.setText(LocalizedText.getLocalizedString("LBL_AS2_IDENTIFIER"));
        else if ((mask & AdapterFactory.OUTBOUND) != 0) lblSenderAS2Identifier.setText(LocalizedText.getLocalizedString("LBL_SENDER_AS2_IDENTIFIER")); 
        // The items are filled later by populateAS2CombosOut from the sender ids of the session's
        // account. Until then the combo is empty.
        cmbSenderAS2Identifier = new Combo(adapterComposite, SWT.BORDER);
        // Both sentinel texts are compared against localized strings, so the match follows the
        // active language bundle. For example, picking the SELECT entry removes SENDER_AS2_ID from
        // the map, while picking an id stores that id unchanged.
        cmbSenderAS2Identifier.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) {
        		String str = cmbSenderAS2Identifier.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
        			attributeMap.remove("SENDER_AS2_ID");
        		} else {
        			attributeMap.put("SENDER_AS2_ID", str);
        		}
        		// The dialog is marked dirty on every selection, even when the picked value equals
        		// the one already stored.
        		if (dialog != null) dialog.dirty = true;
        	}
        });
        // Typing into the combo does not raise a Selection event, so free text reaches the map
        // only through this focus-loss handler. It applies the same sentinel rule as the selection
        // handler.
        cmbSenderAS2Identifier.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = cmbSenderAS2Identifier.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
         			attributeMap.remove("SENDER_AS2_ID");
         		} else {
         			attributeMap.put("SENDER_AS2_ID", str);
         		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		// The button exists only outside the data connection dialog. The layout section below
		// guards its FormData with the same condition, so the two checks must stay in step.
		if (!isDataConnectionDialog) {
			btnSenderAS2Identifier = new Button(adapterComposite, SWT.PUSH);
			btnSenderAS2Identifier.setText("...");
			btnSenderAS2Identifier.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event e) 
				{
					try {
						// The wizard receives the live control under TXT_REMOTE and the row's
						// caption under TYPE. Nothing else is passed.
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", cmbSenderAS2Identifier);
						props.put("TYPE", lblSenderAS2Identifier.getText());
						// Execution continues as soon as the constructor returns. Whatever text
						// the control holds at that moment is copied into the map next.
						new WFSessionVarWizard2(props, true);
						// Unlike the listeners, this path has no sentinel or blank check. If the
						// control still reads SELECT or is empty, that text is stored as the
						// value.
						attributeMap.put("SENDER_AS2_ID", cmbSenderAS2Identifier.getText());
						cmbSenderAS2Identifier.setFont(getFontForControl("SENDER_AS2_ID"));
					} catch (Throwable t) {
						// Any Throwable, including errors, is shown in an ExceptionScreen. If it
						// is thrown before the put, the map keeps its previous value.
						new ExceptionScreen(t);
					}
				}
			});				
       	}		
	 
		// AS2 Identifier
        lblAS2AsnIdentifier = new Label(adapterComposite, SWT.LEFT);
        if ((mask & AdapterFactory.INBOUND) != 0) lblAS2AsnIdentifier.setText(LocalizedText.getLocalizedString("LBL_SENDER_AS2_IDENTIFIER"));
        else if ((mask & AdapterFactory.OUTBOUND) != 0) lblAS2AsnIdentifier.setText(LocalizedText.getLocalizedString("LBL_AS2_IDENTIFIER"));
        // A plain text field, so its value is stored only on focus loss or after the wizard, never
        // on each keystroke.
        txtAS2AsnIdentifier = new Text(adapterComposite, SWT.BORDER);
        txtAS2AsnIdentifier.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = txtAS2AsnIdentifier.getText();
        		// Whitespace-only input counts as empty and removes both keys. Other input is
        		// stored untrimmed, so " AB " is saved with its spaces.
        		if (str == null || str.trim().length() == 0) {
        			attributeMap.remove("AS2_ID");
         			attributeMap.remove("NAME");
         		} else {
        			// AS2_ID and NAME always receive the same string here. On reload only AS2_ID
        			// is read back into the field.
        			attributeMap.put("AS2_ID", str);
         			attributeMap.put("NAME", str);
         		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		if (!isDataConnectionDialog) {
			btnAS2AsnIdentifier = new Button(adapterComposite, SWT.PUSH);
			btnAS2AsnIdentifier.setText("...");
			btnAS2AsnIdentifier.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtAS2AsnIdentifier);
						props.put("TYPE", lblAS2AsnIdentifier.getText());
						new WFSessionVarWizard2(props, true);
						// The wizard path writes both AS2_ID and NAME, as the focus handler does.
						attributeMap.put("AS2_ID", txtAS2AsnIdentifier.getText());
						attributeMap.put("NAME", txtAS2AsnIdentifier.getText());
						// The font is keyed on AS2_ID alone, even though NAME was written as well.
						txtAS2AsnIdentifier.setFont(getFontForControl("AS2_ID"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
		
       	// X509 Alias for signing
        lblAS2X509AliasSigning = new Label(adapterComposite, SWT.LEFT);
        // The list for this combo comes from loadX509Aliases. It is loaded separately from the
        // other two alias combos, with a flag that depends on the OUTBOUND bit.
        lblAS2X509AliasSigning.setText(LocalizedText.getLocalizedString("LBL_X509_ALIAS_SIGNING"));
        cmbAS2X509AliasSigning = new Combo(adapterComposite, SWT.BORDER);
        cmbAS2X509AliasSigning.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) 
        	{
        		// Sentinel handling is the same as for the sender identifier. SELECT or the
        		// empty-combo text clears X509_ALIAS_SIGNING instead of storing it.
        		String str = cmbAS2X509AliasSigning.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
         			attributeMap.remove("X509_ALIAS_SIGNING");
         		} else {
        			attributeMap.put("X509_ALIAS_SIGNING", str);
         		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
        cmbAS2X509AliasSigning.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = cmbAS2X509AliasSigning.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
         			attributeMap.remove("X509_ALIAS_SIGNING");
         		} else {
        			attributeMap.put("X509_ALIAS_SIGNING", str);
         		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		if (!isDataConnectionDialog) {
			btnAS2X509AlasSigning = new Button(adapterComposite, SWT.PUSH);
			btnAS2X509AlasSigning.setText("...");
			btnAS2X509AlasSigning.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", cmbAS2X509AliasSigning);
						props.put("TYPE", lblAS2X509AliasSigning.getText());
						new WFSessionVarWizard2(props, true);
						// The same unchecked copy as the other wizard handlers: the alias text in
						// the combo after the wizard is stored verbatim.
						attributeMap.put("X509_ALIAS_SIGNING", cmbAS2X509AliasSigning.getText());
						cmbAS2X509AliasSigning.setFont(getFontForControl("X509_ALIAS_SIGNING"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
		
		// X509 Alias for encryption
        lblAS2X509AliasEncryption = new Label(adapterComposite, SWT.LEFT);
        lblAS2X509AliasEncryption.setText(LocalizedText.getLocalizedString("LBL_X509_ALIAS_ENCRYPTION"));
        // Besides its own map key, this combo and its label are enabled or disabled by
        // enableDisableDecryption according to the security choice.
        cmbAS2X509AliasEncryption = new Combo(adapterComposite, SWT.BORDER);
        cmbAS2X509AliasEncryption.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) 
        	{
        		String str = cmbAS2X509AliasEncryption.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
         			attributeMap.remove("X509_ALIAS_ENCRYPTION");
         		} else {
        			// A disabled combo keeps any value already in the map. Disabling does not
        			// remove X509_ALIAS_ENCRYPTION.
        			attributeMap.put("X509_ALIAS_ENCRYPTION", str);
         		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
        cmbAS2X509AliasEncryption.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = cmbAS2X509AliasEncryption.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
         			attributeMap.remove("X509_ALIAS_ENCRYPTION");
         		} else {
        			attributeMap.put("X509_ALIAS_ENCRYPTION", str);
         		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		if (!isDataConnectionDialog) {
			btnAS2X509AliasEncryption = new Button(adapterComposite, SWT.PUSH);
			btnAS2X509AliasEncryption.setText("...");
			btnAS2X509AliasEncryption.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", cmbAS2X509AliasEncryption);
						props.put("TYPE", lblAS2X509AliasEncryption.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("X509_ALIAS_ENCRYPTION", cmbAS2X509AliasEncryption.getText());
						cmbAS2X509AliasEncryption.setFont(getFontForControl("X509_ALIAS_ENCRYPTION"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
		
		// X509 Alias for https 
        lblAS2X509AliasHTTPS = new Label(adapterComposite, SWT.LEFT);
        lblAS2X509AliasHTTPS.setText(LocalizedText.getLocalizedString("LBL_X509_ALIAS_HTTPS"));
        // The HTTPS alias combo shares one loadX509Aliases call with the encryption alias combo,
        // and that call passes false as its last argument.
        cmbAS2X509AliasHTTPS = new Combo(adapterComposite, SWT.BORDER);
        cmbAS2X509AliasHTTPS.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) 
        	{
        		String str = cmbAS2X509AliasHTTPS.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
         			attributeMap.remove("X509_ALIAS_HTTPS");
         		} else {
        			attributeMap.put("X509_ALIAS_HTTPS", str);
         		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
        cmbAS2X509AliasHTTPS.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = cmbAS2X509AliasHTTPS.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
         			attributeMap.remove("X509_ALIAS_HTTPS");
         		} else {
        			attributeMap.put("X509_ALIAS_HTTPS", str);
         		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		if (!isDataConnectionDialog) {
			btnAS2X509AliasHTTPS = new Button(adapterComposite, SWT.PUSH);
			btnAS2X509AliasHTTPS.setText("...");
			btnAS2X509AliasHTTPS.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", cmbAS2X509AliasHTTPS);
						props.put("TYPE", lblAS2X509AliasHTTPS.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("X509_ALIAS_HTTPS", cmbAS2X509AliasHTTPS.getText());
						cmbAS2X509AliasHTTPS.setFont(getFontForControl("X509_ALIAS_HTTPS"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
		
		// Email
        lblAS2Email = new Label(adapterComposite, SWT.LEFT);
        lblAS2Email.setText(LocalizedText.getLocalizedString("LBL_EMAIL_ADDR"));
        // Email is stored only on focus loss. Text still being typed when the form is read is not
        // yet in the map.
        txtAS2Email = new Text(adapterComposite, SWT.BORDER);
        txtAS2Email.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = txtAS2Email.getText();
        		if (str == null || str.trim().length() == 0) {
        			attributeMap.remove("EMAIL");
         		} else {
         			attributeMap.put("EMAIL", str);
         		}
        		if (dialog != null) dialog.dirty = true;

        	}
        });
		if (!isDataConnectionDialog) {
			btnAS2Email = new Button(adapterComposite, SWT.PUSH);
			btnAS2Email.setText("...");
			btnAS2Email.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtAS2Email);
						props.put("TYPE", lblAS2Email.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("EMAIL", txtAS2Email.getText());
						txtAS2Email.setFont(getFontForControl("EMAIL"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
		
		// AS2 URL
        lblAS2Url = new Label(adapterComposite, SWT.LEFT);
        lblAS2Url.setText(LocalizedText.getLocalizedString("LBL_AS2_URL"));
        // The URL is stored as entered, apart from the blank check. No format validation happens
        // here.
        txtAS2Url = new Text(adapterComposite, SWT.BORDER);
        txtAS2Url.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = txtAS2Url.getText();
        		if (str == null || str.trim().length() == 0) {
        			attributeMap.remove("AS2_URL");
         		} else {
         			attributeMap.put("AS2_URL", str);
         		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		if (!isDataConnectionDialog) {
			btnAS2Url = new Button(adapterComposite, SWT.PUSH);
			btnAS2Url.setText("...");
			btnAS2Url.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtAS2Url);
						props.put("TYPE", lblAS2Url.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("AS2_URL", txtAS2Url.getText());
						txtAS2Url.setFont(getFontForControl("AS2_URL"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
		
		// AS2 Transport (http or https) 
        lblAS2Transport = new Label(adapterComposite, SWT.LEFT);
        lblAS2Transport.setText(LocalizedText.getLocalizedString("LBL_AS2_TRANSPORT"));
        // Items SELECT, HTTP and HTTPS are added by populateAS2CombosOut. Since the combo is
        // editable, other text can also be typed and stored.
        cmbAS2Transport = new Combo(adapterComposite, SWT.BORDER);
        cmbAS2Transport.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) 
        	{
        		String str = cmbAS2Transport.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
         			attributeMap.remove("AS2_TRANSPORT");
         		} else {
        			attributeMap.put("AS2_TRANSPORT", str);
         		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
        cmbAS2Transport.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = cmbAS2Transport.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
         			attributeMap.remove("AS2_TRANSPORT");
         		} else {
        			attributeMap.put("AS2_TRANSPORT", str);
         		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		if (!isDataConnectionDialog) {
			btnAS2Transport = new Button(adapterComposite, SWT.PUSH);
			btnAS2Transport.setText("...");
			btnAS2Transport.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", cmbAS2Transport);
						props.put("TYPE", lblAS2Transport.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("AS2_TRANSPORT", cmbAS2Transport.getText());
						cmbAS2Transport.setFont(getFontForControl("AS2_TRANSPORT"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
		
		// AS2 Security
        lblAS2Security = new Label(adapterComposite, SWT.LEFT);
        lblAS2Security.setText(LocalizedText.getLocalizedString("LBL_AS2_SECURITY"));
        cmbAS2Security = new Combo(adapterComposite, SWT.BORDER);
        cmbAS2Security.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) 
        	{
        		// The combo's text is already the newly selected item when this runs. So the
        		// encryption controls follow the selection: picking SIGNED disables them, while
        		// picking ENCRYPTED or SIGNED_ENCRYPTED enables them.
        		enableDisableDecryption();
        		
        		String str = cmbAS2Security.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
        			attributeMap.remove("AS2_SECURITY");
            	 } else {
        			attributeMap.put("AS2_SECURITY", str);
        		 }
        		if (dialog != null) dialog.dirty = true;
        		
        	}
        });
        cmbAS2Security.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		// The focus-loss path stores typed text but does not call enableDisableDecryption.
        		// Typing SIGNED by hand leaves the encryption controls as they were until a
        		// selection event or a compression change.
        		String str = cmbAS2Security.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
        			attributeMap.remove("AS2_SECURITY");
            	 } else {
        			attributeMap.put("AS2_SECURITY", str);
        		 }
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		if (!isDataConnectionDialog) {
			btnAS2Security = new Button(adapterComposite, SWT.PUSH);
			btnAS2Security.setText("...");
			btnAS2Security.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", cmbAS2Security);
						props.put("TYPE", lblAS2Security.getText());
						new WFSessionVarWizard2(props, true);
						
						// Like the focus-loss path, the wizard path does not re-run
						// enableDisableDecryption, so the enable state may not match a value the
						// wizard placed in the combo.
						attributeMap.put("AS2_SECURITY", cmbAS2Security.getText());
						cmbAS2Security.setFont(getFontForControl("AS2_SECURITY"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
		
		// AS2 Signature Algorithm
        lblAS2SigAlg = new Label(adapterComposite, SWT.LEFT);
        lblAS2SigAlg.setText(LocalizedText.getLocalizedString("LBL_AS2_SIGN_ALG"));
        // Its list has no SELECT entry. With AS2_SIG_ALG absent, the combo shows the first
        // algorithm without that value ever being written to the map.
        cmbAS2SigAlg = new Combo(adapterComposite, SWT.BORDER);
        cmbAS2SigAlg.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) 
        	{
          		String str = cmbAS2SigAlg.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
        			// The sentinel check still applies, although SELECT is not among this combo's
        			// items. Only a typed sentinel text would reach this branch.
        			attributeMap.remove("AS2_SIG_ALG");
        		} else {
        			attributeMap.put("AS2_SIG_ALG", str);
            	 }
        		if (dialog != null) dialog.dirty = true;
        	}
        });
        cmbAS2SigAlg.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = cmbAS2SigAlg.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
        			attributeMap.remove("AS2_SIG_ALG");
        		} else {
        			attributeMap.put("AS2_SIG_ALG", str);
            	 }
        		if (dialog != null) dialog.dirty = true;
        	}
        });
        
        // AS2 Encryption Algorithm
        lblAS2EncAlg = new Label(adapterComposite, SWT.LEFT);
        lblAS2EncAlg.setText(LocalizedText.getLocalizedString("LBL_AS2_ENC_ALG"));
        // Like the signature combo, it has no SELECT entry, and with AS2_ENC_ALG absent it shows
        // the first listed algorithm.
        cmbAS2EncAlg = new Combo(adapterComposite, SWT.BORDER);
        cmbAS2EncAlg.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) 
        	{
         		String str = cmbAS2EncAlg.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
        			attributeMap.remove("AS2_ENC_ALG");
        		} else {
        			attributeMap.put("AS2_ENC_ALG", str);
            	 }
        		if (dialog != null) dialog.dirty = true;
        	}
        });
        cmbAS2EncAlg.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = cmbAS2EncAlg.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
        			attributeMap.remove("AS2_ENC_ALG");
        		} else {
        			attributeMap.put("AS2_ENC_ALG", str);
            	 }
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		// Both algorithm buttons are created in one guarded block after both combos exist. Layout
		// later refers to each button under the same guard.
		if (!isDataConnectionDialog) {
			btnAS2SigAlg = new Button(adapterComposite, SWT.PUSH);
			btnAS2SigAlg.setText("...");
			btnAS2SigAlg.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", cmbAS2SigAlg);
						props.put("TYPE", lblAS2SigAlg.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("AS2_SIG_ALG", cmbAS2SigAlg.getText());
						cmbAS2SigAlg.setFont(getFontForControl("AS2_SIG_ALG"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
			btnAS2EncAlg = new Button(adapterComposite, SWT.PUSH);
			btnAS2EncAlg.setText("...");
			btnAS2EncAlg.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", cmbAS2EncAlg);
						props.put("TYPE", lblAS2EncAlg.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("AS2_ENC_ALG", cmbAS2EncAlg.getText());
						cmbAS2EncAlg.setFont(getFontForControl("AS2_ENC_ALG"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
		
		// AS2 Compression
        lblAS2Compression = new Label(adapterComposite, SWT.LEFT);
        lblAS2Compression.setText(LocalizedText.getLocalizedString("LBL_AS2_COMPRESSION"));
        cmbAS2Compression = new Combo(adapterComposite, SWT.BORDER);
        // The items are the localized FALSE and TRUE texts, while the map stores the literal
        // strings TRUE and FALSE.
        cmbAS2Compression.setItems(new String[]{LocalizedText.getLocalizedString("FALSE"),
				 								   LocalizedText.getLocalizedString("TRUE")});
        // This combo has a selection listener only. Text typed into it reaches the map only
        // through the wizard button.
        cmbAS2Compression.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) 
        	{
        		String isCompressed = cmbAS2Compression.getText();
        		// Localized texts are translated back to literals. For example, picking the
        		// localized TRUE stores "TRUE", and any other text, such as a typed variable, is
        		// stored as shown.
        		if (LocalizedText.getLocalizedString("TRUE").equals(isCompressed)) {
        			attributeMap.put("AS2_COMPRESSION", "TRUE");
        		} else if (LocalizedText.getLocalizedString("FALSE").equals(isCompressed)) {
        			attributeMap.put("AS2_COMPRESSION", "FALSE");
        		} else { // any other value is stored as entered
        			attributeMap.put("AS2_COMPRESSION", isCompressed);        			
        		}
        		// enableDisableDecryption reads only the security combo. Here it merely re-syncs
        		// the encryption controls with the current security text.
        		enableDisableDecryption();
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		if (!isDataConnectionDialog) {
			btnAS2Compression = new Button(adapterComposite, SWT.PUSH);
			btnAS2Compression.setText("...");
			btnAS2Compression.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", cmbAS2Compression);
						props.put("TYPE", lblAS2Compression.getText());
						new WFSessionVarWizard2(props, true);
						// This path stores the combo's text as displayed, which can be the
						// localized word rather than the literal. On reload such a value is shown
						// unchanged.
						attributeMap.put("AS2_COMPRESSION", cmbAS2Compression.getText());
						cmbAS2Compression.setFont(getFontForControl("AS2_COMPRESSION"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
					// Placed outside the try block, so it runs even after the wizard threw and
					// ExceptionScreen was shown.
					enableDisableDecryption();
				}
			});				
       	}
        
        
		// AS2 MDN Transport
        lblAS2MdnTransport = new Label(adapterComposite, SWT.LEFT);
        lblAS2MdnTransport.setText(LocalizedText.getLocalizedString("LBL_AS2_MDN_TRANSPORT"));
        // Its items are SELECT, SYNCHRONOUS and ASYNCHRONOUS, added by populateAS2CombosOut.
        cmbAS2MdnTransport = new Combo(adapterComposite, SWT.BORDER);
        cmbAS2MdnTransport.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) 
        	{
         		String str = cmbAS2MdnTransport.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
        			attributeMap.remove("AS2_MDN_TRANSPORT");
        		} else {
        			// Every branch stores str unchanged. The outcome is that any non-sentinel
        			// text, whether listed or typed, becomes AS2_MDN_TRANSPORT as shown.
        			if (str.equals(LocalizedText.getLocalizedString("SYNCHRONOUS"))) {
        				attributeMap.put("AS2_MDN_TRANSPORT", str);
        			} else if (str.equals(LocalizedText.getLocalizedString("ASYNCHRONOUS"))) {
        				attributeMap.put("AS2_MDN_TRANSPORT", str);
        			} else {
        				attributeMap.put("AS2_MDN_TRANSPORT", str);
        			}
        		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
        cmbAS2MdnTransport.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = cmbAS2MdnTransport.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
        			attributeMap.remove("AS2_MDN_TRANSPORT");
        		} else {
        			if (str.equals(LocalizedText.getLocalizedString("SYNCHRONOUS"))) {
        				attributeMap.put("AS2_MDN_TRANSPORT", str);
        			} else if (str.equals(LocalizedText.getLocalizedString("ASYNCHRONOUS"))) {
        				attributeMap.put("AS2_MDN_TRANSPORT", str);
        			} else {
        				attributeMap.put("AS2_MDN_TRANSPORT", str);        				
        			}
        		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		if (!isDataConnectionDialog) {
			btnAS2MdnTransport = new Button(adapterComposite, SWT.PUSH);
			btnAS2MdnTransport.setText("...");
			btnAS2MdnTransport.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", cmbAS2MdnTransport);
						props.put("TYPE", lblAS2MdnTransport.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("AS2_MDN_TRANSPORT", cmbAS2MdnTransport.getText());
						cmbAS2MdnTransport.setFont(getFontForControl("AS2_MDN_TRANSPORT"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
		
        // AS2 MDN URL
        lblAS2MdnUrl = new Label(adapterComposite, SWT.LEFT);
        lblAS2MdnUrl.setText(LocalizedText.getLocalizedString("LBL_AS2_MDN_URL"));
        // The MDN URL field gets its initial value inside populateAS2CombosOut rather than in the
        // block that runs after it.
        txtAS2MdnUrl = new Text(adapterComposite, SWT.BORDER);
        txtAS2MdnUrl.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = txtAS2MdnUrl.getText();
        		if (str == null || str.trim().length() == 0) {
        			attributeMap.remove("AS2_MDN_URL");
        		} else {
        			attributeMap.put("AS2_MDN_URL", str);
        		}
        		if (dialog != null) dialog.dirty = true;
        	}
        });
		if (!isDataConnectionDialog) {
			btnAS2MdnUrl = new Button(adapterComposite, SWT.PUSH);
			btnAS2MdnUrl.setText("...");
			btnAS2MdnUrl.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", txtAS2MdnUrl);
						props.put("TYPE", lblAS2MdnUrl.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("AS2_MDN_URL", txtAS2MdnUrl.getText());
						txtAS2MdnUrl.setFont(getFontForControl("AS2_MDN_URL"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
		
		
		// AS2 MDN Security
        lblAS2MdnSecurity = new Label(adapterComposite, SWT.LEFT);
        lblAS2MdnSecurity.setText(LocalizedText.getLocalizedString("LBL_AS2_MDN_SECURITY"));
        // The list offers one signed entry per digest, plus UNSIGNED, after the SELECT sentinel.
        cmbAS2MdnSecurity = new Combo(adapterComposite, SWT.BORDER);
        cmbAS2MdnSecurity.addListener(SWT.Selection, new Listener() {
        	public void handleEvent(Event event) 
        	{        		          		
        		String str = cmbAS2MdnSecurity.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
        			attributeMap.remove("AS2_MDN_SECURITY");
        		} else {
               			// On selection the localized text is stored as shown. A later focus loss
               			// may rewrite it, as the handler below does.
               			attributeMap.put("AS2_MDN_SECURITY", str);
            	 }
        		if (dialog != null) dialog.dirty = true;        		
        	}
        });
        cmbAS2MdnSecurity.addFocusListener(new FocusAdapter() {
        	public void focusLost(FocusEvent e) {
        		String str = cmbAS2MdnSecurity.getText();
        		if (str.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || 
        				str.equals(LocalizedText.getLocalizedString("SELECT"))) {
         			attributeMap.remove("AS2_MDN_SECURITY");
         		} else {
              		// The comparison ignores case. For example, leaving the combo while it reads
              		// the localized SIGNEDSHA1 stores the localized SIGNED instead.
              		// populateAS2CombosOut maps a stored SIGNED back to SIGNEDSHA1 for display.
              		if (LocalizedText.getLocalizedString("SIGNEDSHA1").equalsIgnoreCase(str)) {
            			// SIGNEDSHA1 is stored as SIGNED for backward compatibility
           				attributeMap.put("AS2_MDN_SECURITY", LocalizedText.getLocalizedString("SIGNED"));	               	
            		} else {
            			attributeMap.put("AS2_MDN_SECURITY", str);
            		}
          	 	}                
        		if (dialog != null) dialog.dirty = true;
            }
        });
		if (!isDataConnectionDialog) {
			btnAS2MdnSecurity = new Button(adapterComposite, SWT.PUSH);
			btnAS2MdnSecurity.setText("...");
			btnAS2MdnSecurity.addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) 
				{
					try {
						HashMap props = new HashMap();
						props.put("TXT_REMOTE", cmbAS2MdnSecurity);
						props.put("TYPE", lblAS2MdnSecurity.getText());
						new WFSessionVarWizard2(props, true);
						attributeMap.put("AS2_MDN_SECURITY", cmbAS2MdnSecurity.getText());
						cmbAS2MdnSecurity.setFont(getFontForControl("AS2_MDN_SECURITY"));
					} catch (Throwable t) {
						new ExceptionScreen(t);
					}
				}
			});				
       	}
	
        // AS2 File Name 
        // Specific to AS2 Outbound Producer only 
        if ((mask & AdapterFactory.OUTBOUND) != 0) {
	        // This row exists only when the OUTBOUND bit is set. Layout and populateAS2CombosOut
	        // both check for it, the latter by testing txtAS2Filename for null.
	        lblAS2Filename = new Label(adapterComposite, SWT.LEFT);
	        lblAS2Filename.setText(LocalizedText.getLocalizedString("LBL_AS2_FILE_NAME"));
	        txtAS2Filename = new Text(adapterComposite, SWT.BORDER);
	        txtAS2Filename.addFocusListener(new FocusAdapter() {
	        	public void focusLost(FocusEvent e) {
	        		String str = txtAS2Filename.getText();
	        		if (str == null || str.trim().length() == 0) {
	        			attributeMap.remove("AS2_FILE_NAME");
	        		} else {
	        			attributeMap.put("AS2_FILE_NAME", str);
	        		}
	        		if (dialog != null) dialog.dirty = true;
	        	}
	        });
			if (!isDataConnectionDialog) {
				btnAS2Filename = new Button(adapterComposite, SWT.PUSH);
				btnAS2Filename.setText("...");
				btnAS2Filename.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) 
					{
						try {
							HashMap props = new HashMap();
							props.put("TXT_REMOTE", txtAS2Filename);
							props.put("TYPE", lblAS2Filename.getText());
							new WFSessionVarWizard2(props, true);
							attributeMap.put("AS2_FILE_NAME", txtAS2Filename.getText());
							txtAS2Filename.setFont(getFontForControl("AS2_FILE_NAME"));
						} catch (Throwable t) {
							new ExceptionScreen(t);
						}
					}
				});				
	       	}
        }
			
        // FormData takes effect only when adapterComposite uses a FormLayout, which this class
        // does not set. Each row below attaches its top to the label of the row above.
        FormData data = new FormData();
        // The first row is anchored to the composite's top edge with an 8-pixel offset.
        data.top = new FormAttachment (0, 8);
     	data.left = new FormAttachment(0, 10);
        lblSenderAS2Identifier.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (0, 8);
        data.left = new FormAttachment(0, 150);
    	// In the dialog there are no buttons, so controls stretch to 10 pixels from the right
    	// edge. Otherwise they stop 40 pixels from it, leaving room for a button that starts 1
    	// pixel to their right and ends at -10.
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	cmbSenderAS2Identifier.setLayoutData(data);

    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (0, 8);
	        data.left = new FormAttachment(cmbSenderAS2Identifier, 1);
	        data.right = new FormAttachment(100, -10);
	        // Buttons have a fixed height of 20 pixels. Only their width follows the gap between
	        // the control and the right margin.
	        data.height = 20;
	    	btnSenderAS2Identifier.setLayoutData(data);
    	}
		
        data = new FormData();
        // The second row sits 10 pixels below the first label. Every later row uses an 8-pixel
        // gap.
        data.top = new FormAttachment (lblSenderAS2Identifier, 10);
     	data.left = new FormAttachment(0, 10);
        lblAS2AsnIdentifier.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblSenderAS2Identifier, 10);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	txtAS2AsnIdentifier.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblSenderAS2Identifier, 10);
	        data.left = new FormAttachment(txtAS2AsnIdentifier, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2AsnIdentifier.setLayoutData(data);
    	}

        data = new FormData();
        // Rows chain through labels, so inserting or removing a row means re-pointing the top
        // attachment of the row that follows it.
        data.top = new FormAttachment (lblAS2AsnIdentifier, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2X509AliasSigning.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2AsnIdentifier, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	cmbAS2X509AliasSigning.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2AsnIdentifier, 8);
	        data.left = new FormAttachment(cmbAS2X509AliasSigning, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2X509AlasSigning.setLayoutData(data);
    	}
        
    	data = new FormData();
        // The encryption alias row hangs below the signing alias label.
        data.top = new FormAttachment (lblAS2X509AliasSigning, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2X509AliasEncryption.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2X509AliasSigning, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	cmbAS2X509AliasEncryption.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2X509AliasSigning, 8);
	        data.left = new FormAttachment(cmbAS2X509AliasEncryption, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2X509AliasEncryption.setLayoutData(data);
    	}
        
    	data = new FormData();
        data.top = new FormAttachment (lblAS2X509AliasEncryption, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2X509AliasHTTPS.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2X509AliasEncryption, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	cmbAS2X509AliasHTTPS.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2X509AliasEncryption, 8);
	        data.left = new FormAttachment(cmbAS2X509AliasHTTPS, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2X509AliasHTTPS.setLayoutData(data);
    	}

    	data = new FormData();
        data.top = new FormAttachment (lblAS2X509AliasHTTPS, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2Email.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2X509AliasHTTPS, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	txtAS2Email.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2X509AliasHTTPS, 8);
	        data.left = new FormAttachment(txtAS2Email, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2Email.setLayoutData(data);
    	}
    	
    	data = new FormData();
        data.top = new FormAttachment (lblAS2Email, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2Url.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2Email, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	txtAS2Url.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2Email, 8);
	        data.left = new FormAttachment(txtAS2Url, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2Url.setLayoutData(data);
    	}
        
        data = new FormData();
        data.top = new FormAttachment (lblAS2Url, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2Transport.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2Url, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	cmbAS2Transport.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2Url, 8);
	        data.left = new FormAttachment(cmbAS2Transport, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2Transport.setLayoutData(data);
    	}

        data = new FormData();
        // The security row sits below the transport row and directly above the signature algorithm
        // row.
        data.top = new FormAttachment (lblAS2Transport, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2Security.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2Transport, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	cmbAS2Security.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2Transport, 8);
	        data.left = new FormAttachment(cmbAS2Security, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2Security.setLayoutData(data);
    	}

    	data = new FormData();
        data.top = new FormAttachment (lblAS2Security, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2SigAlg.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2Security, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	cmbAS2SigAlg.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2Security, 8);
	        data.left = new FormAttachment(cmbAS2SigAlg, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2SigAlg.setLayoutData(data);
    	}
    	
        data = new FormData();
        data.top = new FormAttachment (lblAS2SigAlg, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2EncAlg.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2SigAlg, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	cmbAS2EncAlg.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2SigAlg, 8);
	        data.left = new FormAttachment(cmbAS2EncAlg, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2EncAlg.setLayoutData(data);
    	}        
        
        data = new FormData();
        // The compression row is attached below the encryption algorithm label, between the
        // algorithm rows and the MDN rows.
        data.top = new FormAttachment (lblAS2EncAlg, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2Compression.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2EncAlg, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	cmbAS2Compression.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2EncAlg, 8);
	        data.left = new FormAttachment(cmbAS2Compression, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2Compression.setLayoutData(data);
    	}    	
        
        data = new FormData();
        data.top = new FormAttachment (lblAS2Compression, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2MdnTransport.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2Compression, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	cmbAS2MdnTransport.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2Compression, 8);
	        data.left = new FormAttachment(cmbAS2MdnTransport, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2MdnTransport.setLayoutData(data);
    	}
        
        data = new FormData();
        // The MDN URL row hangs below the MDN transport label.
        data.top = new FormAttachment (lblAS2MdnTransport, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2MdnUrl.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2MdnTransport, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	txtAS2MdnUrl.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2MdnTransport, 8);
	        data.left = new FormAttachment(txtAS2MdnUrl, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2MdnUrl.setLayoutData(data);
    	}
        
        data = new FormData();
        data.top = new FormAttachment (lblAS2MdnUrl, 8);
     	data.left = new FormAttachment(0, 10);
        lblAS2MdnSecurity.setLayoutData(data);
        
        data = new FormData();
    	data.top = new FormAttachment (lblAS2MdnUrl, 8);
        data.left = new FormAttachment(0, 150);
    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
    	cmbAS2MdnSecurity.setLayoutData(data);
    	
    	if (!isDataConnectionDialog) {
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2MdnUrl, 8);
	        data.left = new FormAttachment(cmbAS2MdnSecurity, 1);
	        data.right = new FormAttachment(100, -10);
	        data.height = 20;
	    	btnAS2MdnSecurity.setLayoutData(data);
    	}

    	// AS2 File Name 
        // Specific to AS2 Outbound producer
    	if ((mask & AdapterFactory.OUTBOUND) != 0) {
	    	// The layout for the file name row is guarded by the same OUTBOUND test as its
	    	// creation, because its widgets are null otherwise.
	    	data = new FormData();
	        data.top = new FormAttachment (lblAS2MdnSecurity, 8);
	     	data.left = new FormAttachment(0, 10);
	        lblAS2Filename.setLayoutData(data);
	        
	        data = new FormData();
	    	data.top = new FormAttachment (lblAS2MdnSecurity, 8);
	        data.left = new FormAttachment(0, 150);
	    	data.right = new FormAttachment(100, isDataConnectionDialog ? -10 : -40);
	    	txtAS2Filename.setLayoutData(data);
	    	
	    	if (!isDataConnectionDialog) {
		    	data = new FormData();
		        data.top = new FormAttachment (lblAS2MdnSecurity, 8);
		        // This button's left edge is attached to the MDN security combo, not to the file
		        // name field.
		        data.left = new FormAttachment(cmbAS2MdnSecurity, 1);
		        data.right = new FormAttachment(100, -10);
		        data.height = 20;
		    	btnAS2Filename.setLayoutData(data);
	    	}
    	} 

		
		// Must run after every widget exists and after layout, because it fills and selects items
		// in the combos created above and reads mask to choose the signing alias flag.
		populateAS2CombosOut();
		
		// Absent keys become empty text. The stored strings are shown exactly as saved.
		txtAS2Url.setText(attributeMap.get("AS2_URL") != null ? (String) attributeMap.get("AS2_URL") : "");
		txtAS2Email.setText(attributeMap.get("EMAIL") != null ? (String) attributeMap.get("EMAIL") : "");
		// These run after populateAS2CombosOut, so the stored value, or the getOrElse fallback
		// when the key is absent, replaces any text that method or the alias loading put in these
		// combos.
		cmbSenderAS2Identifier.setText(Option.of((String)attributeMap.get("SENDER_AS2_ID")).getOrElse(""));
		cmbAS2X509AliasSigning.setText(Option.of((String)attributeMap.get("X509_ALIAS_SIGNING")).getOrElse(""));
		cmbAS2X509AliasEncryption.setText(Option.of((String)attributeMap.get("X509_ALIAS_ENCRYPTION")).getOrElse(""));
		cmbAS2X509AliasHTTPS.setText(Option.of((String)attributeMap.get("X509_ALIAS_HTTPS")).getOrElse(""));
		// Only AS2_ID is shown. NAME, which the handlers keep equal to it, is not read back.
		txtAS2AsnIdentifier.setText(attributeMap.get("AS2_ID") != null ? (String) attributeMap.get("AS2_ID") : "");
		// A missing key is treated as "FALSE" for display only. The map itself gains no
		// AS2_COMPRESSION entry until the user changes the combo.
		String isCompressed = attributeMap.get("AS2_COMPRESSION") != null ? (String) attributeMap.get("AS2_COMPRESSION") : "FALSE";
		if ("TRUE".equals(isCompressed)) {
			cmbAS2Compression.setText(LocalizedText.getLocalizedString("TRUE"));
		} else if ("FALSE".equals(isCompressed)) {
			cmbAS2Compression.setText(LocalizedText.getLocalizedString("FALSE"));
		} else {
			// A value that is neither literal, such as a localized word stored by the wizard path,
			// is shown as stored.
			cmbAS2Compression.setText((String) attributeMap.get("AS2_COMPRESSION"));			
		}
		// Runs last so the enable state matches the security text set by populateAS2CombosOut.
		// Before that the combo is empty, which would count as encrypted.
		enableDisableDecryption();
		
	}
	
	/**
	 * Populates the AS2 combo boxes and fields from the attribute map
	 */
   private void populateAS2CombosOut(){
		
		String str;

		// X509 Aliases
		Combo[] aliasCombos = new Combo[]{cmbAS2X509AliasEncryption, cmbAS2X509AliasHTTPS};
		// The encryption and HTTPS alias combos share one load with false as the final argument.
		// The three null arguments are passed unchanged to the inherited loader.
		loadX509Aliases(shell, aliasCombos, null, null, null, false);	  	
		Combo[] aliasCombosPrivate = new Combo[]{cmbAS2X509AliasSigning};
		// The signing alias combo is loaded on its own, with the final argument true only when the
		// OUTBOUND bit is set.
		loadX509Aliases(shell, aliasCombosPrivate, null, null, null, (mask & AdapterFactory.OUTBOUND) != 0 ? true : false);	      
		// AS2 Transport
		cmbAS2Transport.removeAll();
		// SELECT is placed first so that select(0) shows the sentinel, which the handlers treat as
		// removing the key.
		cmbAS2Transport.add(LocalizedText.getLocalizedString("SELECT"));
		cmbAS2Transport.add(LocalizedText.getLocalizedString("HTTP"));
		cmbAS2Transport.add(LocalizedText.getLocalizedString("HTTPS"));		
		str = (String) attributeMap.get("AS2_TRANSPORT");
		// Programmatic select does not send a Selection event in SWT, so nothing is written to the
		// map here. setText on the editable combo shows a stored value even when it matches no
		// item.
		if (str == null) cmbAS2Transport.select(0);
		else cmbAS2Transport.setText(str);
		
		//AS2 Security
		cmbAS2Security.removeAll();
		// Security lists SELECT, then SIGNED, ENCRYPTED and SIGNED_ENCRYPTED. Only an exact match
		// of the localized SIGNED disables the encryption controls.
		cmbAS2Security.add(LocalizedText.getLocalizedString("SELECT"));
		cmbAS2Security.add(LocalizedText.getLocalizedString("SIGNED"));
		cmbAS2Security.add(LocalizedText.getLocalizedString("ENCRYPTED"));
		cmbAS2Security.add(LocalizedText.getLocalizedString("SIGNED_ENCRYPTED"));
		str = (String) attributeMap.get("AS2_SECURITY");
		if (str == null) cmbAS2Security.select(0);
		else cmbAS2Security.setText(str);

		//AS2 Signing Algorithm		
		cmbAS2SigAlg.removeAll();
		cmbAS2SigAlg.add(LocalizedText.getLocalizedString("SHA1"));
		cmbAS2SigAlg.add(LocalizedText.getLocalizedString("SHA224"));
		cmbAS2SigAlg.add(LocalizedText.getLocalizedString("SHA256"));
		cmbAS2SigAlg.add(LocalizedText.getLocalizedString("SHA384"));
		cmbAS2SigAlg.add(LocalizedText.getLocalizedString("SHA512"));
		cmbAS2SigAlg.add(LocalizedText.getLocalizedString("MD5"));
		str = (String) attributeMap.get("AS2_SIG_ALG");
		// With no stored algorithm the combo shows the first listed entry, while the map still
		// lacks AS2_SIG_ALG.
		if (str == null) cmbAS2SigAlg.select(0);
		else cmbAS2SigAlg.setText(str);

		//AS2 Encryption Algorithm
		cmbAS2EncAlg.removeAll();
		cmbAS2EncAlg.add(LocalizedText.getLocalizedString("3DES"));
		cmbAS2EncAlg.add(LocalizedText.getLocalizedString("AES128-CBC"));
		cmbAS2EncAlg.add(LocalizedText.getLocalizedString("AES256-CBC"));
		str = (String) attributeMap.get("AS2_ENC_ALG");
		// The same default rule applies: the first listed cipher is shown, but AS2_ENC_ALG stays
		// absent until the user changes the combo.
		if (str == null) cmbAS2EncAlg.select(0);
		else cmbAS2EncAlg.setText(str);
				
		//AS2 MDN Transport
		cmbAS2MdnTransport.removeAll();
		cmbAS2MdnTransport.add(LocalizedText.getLocalizedString("SELECT"));
		cmbAS2MdnTransport.add(LocalizedText.getLocalizedString("SYNCHRONOUS"));
		cmbAS2MdnTransport.add(LocalizedText.getLocalizedString("ASYNCHRONOUS"));			
		str = (String)attributeMap.get("AS2_MDN_TRANSPORT");
		// A stored value is shown through setText, so a localized word saved by an earlier session
		// appears as saved.
		if (str == null) cmbAS2MdnTransport.select(0);
		else cmbAS2MdnTransport.setText(str);
		
		//AS2 MDN URL
		String mdnUrlTo = (String)attributeMap.get("AS2_MDN_URL");
		// The MDN URL is set only here. createOutboundAdapter does not set it again afterwards.
		txtAS2MdnUrl.setText(mdnUrlTo != null ? mdnUrlTo : "");
		
		//AS2 MDN Security

		cmbAS2MdnSecurity.removeAll();
		cmbAS2MdnSecurity.add(LocalizedText.getLocalizedString("SELECT"));
		cmbAS2MdnSecurity.add(LocalizedText.getLocalizedString("SIGNEDSHA1"));
		cmbAS2MdnSecurity.add(LocalizedText.getLocalizedString("SIGNEDSHA224"));
		cmbAS2MdnSecurity.add(LocalizedText.getLocalizedString("SIGNEDSHA256"));
		cmbAS2MdnSecurity.add(LocalizedText.getLocalizedString("SIGNEDSHA384"));
		cmbAS2MdnSecurity.add(LocalizedText.getLocalizedString("SIGNEDSHA512"));
		cmbAS2MdnSecurity.add(LocalizedText.getLocalizedString("SIGNEDMD5"));

		cmbAS2MdnSecurity.add(LocalizedText.getLocalizedString("UNSIGNED"));

		str = (String)attributeMap.get("AS2_MDN_SECURITY");
		if (str == null) {
			cmbAS2MdnSecurity.select(0);
		} else if("SIGNED".equalsIgnoreCase(str)) {
			cmbAS2MdnSecurity.setText(LocalizedText.getLocalizedString("SIGNEDSHA1"));
		} else {
			cmbAS2MdnSecurity.setText(str);
		}
		
		
		// The field exists only for OUTBOUND masks. The null and disposed checks let INBOUND-only
		// forms skip the file name.
		if (txtAS2Filename != null && !txtAS2Filename.isDisposed()) {
			String as2Filename = (String)attributeMap.get("AS2_FILE_NAME");
			txtAS2Filename.setText(as2Filename != null ? as2Filename : "");						
		}

		cmbSenderAS2Identifier.removeAll();
        // The sender ids come from the controller for the Session's ACCOUNT_NAME, and each is
        // added in the order forEach yields them. No SELECT sentinel is added to this list.
        BridgeGateController.getInstance().getAS2SenderIds((String) Session.getAttribute("ACCOUNT_NAME")).forEach(id -> cmbSenderAS2Identifier.add(id));
        str = (String) attributeMap.get("SENDER_AS2_ID");
		// With no stored id, the first sender id is shown but not stored. With an empty list,
		// select(0) has no effect in SWT.
		if (str == null) cmbSenderAS2Identifier.select(0);
		else cmbSenderAS2Identifier.setText(str);
		
    }



	/**
	 * The encryption algorithm and alias apply only to encrypted messages: they are enabled when
	 * the security setting is not signing alone.
	 */
	private void enableDisableDecryption() {
		// Any text other than the exact localized SIGNED counts as encrypted. For example, SELECT,
		// ENCRYPTED, SIGNED_ENCRYPTED or an empty combo all enable the controls, and only SIGNED
		// disables them.
		boolean encrypted = !LocalizedText.getLocalizedString("SIGNED").equals(cmbAS2Security.getText());
		// Only the enabled state changes. The values of AS2_ENC_ALG and X509_ALIAS_ENCRYPTION stay
		// in the map while their controls are disabled.
		cmbAS2EncAlg.setEnabled(encrypted);
		lblAS2EncAlg.setEnabled(encrypted);
		cmbAS2X509AliasEncryption.setEnabled(encrypted);
		lblAS2X509AliasEncryption.setEnabled(encrypted);
	}
}
