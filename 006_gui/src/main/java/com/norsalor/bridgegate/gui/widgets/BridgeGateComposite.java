package com.norsalor.bridgegate.gui.widgets;

import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.screen.wizards.WFSessionVarWizard2;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A settings panel laid out in lines (FormLayout): a label at the left, the value from a fixed
 * column, and optionally a "..." button that puts a session variable reference into the value.
 */
public class BridgeGateComposite extends Composite {
	static final int VALUE_LEFT = 150, SPACING = 8;

	public BridgeGateComposite(Composite parent, int style) {
		super(parent, style);
	}

	public Label createLabel(Composite parent, String key) {
		Label l = new Label(parent, SWT.LEFT);
		l.setText(LocalizedText.getLocalizedString(key));
		return l;
	}

	public Text createText(Composite parent, String defaultValue) {
		Text t = new Text(parent, SWT.BORDER);
		t.setText(defaultValue == null ? "" : defaultValue);
		return t;
	}

	/** A read-only combo of the values, showing the initial one when given. */
	public Combo createCombo(Iterable<String> values, Option<String> initial) {
		Combo c = new Combo(this, SWT.READ_ONLY);
		for (String v : values) c.add(v);
		for (String v : initial) c.setText(v);
		return c;
	}

	/** The "..." button that picks a session variable for the text. */
	public Button createEllipsisButton(Composite parent, String type, Text target) {
		Button b = new Button(parent, SWT.PUSH);
		b.setText("...");
		b.addListener(SWT.Selection, e -> {
			try {
				HashMap props = new HashMap();
				props.put("TXT_REMOTE", target);
				props.put("TYPE", type);
				new WFSessionVarWizard2(props, true);
			} catch (Throwable t) {
				new ExceptionScreen(t);
			}
		});
		return b;
	}

	static FormData below(Control above) {
		FormData d = new FormData();
		d.top = above == null ? new FormAttachment(0, SPACING) : new FormAttachment(above, SPACING);
		return d;
	}

	/** One line: label, text and (when shown) the ellipsis button, below the given control. */
	public void setLinePositions(Label label, Text text, Button ellipsis, Control above, boolean showEllipsis) {
		setLabelPosition(label, above);
		FormData d = below(above);
		d.left = new FormAttachment(0, VALUE_LEFT);
		d.right = new FormAttachment(100, showEllipsis ? -40 : -10);
		text.setLayoutData(d);
		if (ellipsis != null) {
			ellipsis.setVisible(showEllipsis);
			d = below(above);
			d.left = new FormAttachment(text, 1);
			d.right = new FormAttachment(100, -10);
			d.height = 20;
			ellipsis.setLayoutData(d);
		}
	}

	public void setLabelPosition(Label label, Control above) {
		FormData d = below(above);
		d.left = new FormAttachment(0, 10);
		label.setLayoutData(d);
	}

	public void setComboPosition(Combo combo, Control above) {
		FormData d = below(above);
		d.left = new FormAttachment(0, VALUE_LEFT);
		d.right = new FormAttachment(100, -10);
		combo.setLayoutData(d);
	}

	/** A nested panel spanning the width below the given control. */
	public void setCompositePosition(Composite composite, Control above) {
		FormData d = below(above);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		composite.setLayoutData(d);
	}
}
