/*
 * Builds the help pane: a ViewForm whose top-left shows a help icon and caption, whose top-right
 * holds a back arrow and an optional pop-out icon, and whose content is an embedded Browser. The
 * pop-out icon either brings the open ContentsAndIndexWindow to the front or opens a new one, and
 * it finds that window through the session attribute EXTERNAL_HELP_DIALOG_VISIBLE. The back arrow
 * steps back in the same Browser that fills the content area.
 */
package com.norsalor.bridgegate.gui.help;

import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class BrowserViewForm extends ViewForm {

	/**
	 * Public so other code can load pages into it; it is created last in the constructor, after
	 * the header controls.
	 */
	public Browser browser;
	boolean showPopOutIcon = true;

	public BrowserViewForm(Composite parent, int style, boolean showPopOutIcon) {
		super(parent, style);
		this.showPopOutIcon = showPopOutIcon;

		Composite leftComposite = new Composite(this, SWT.NONE);
		leftComposite.setLayout(new FormLayout());

		Label lblIcon = new Label(leftComposite, SWT.LEFT);
		lblIcon.setImage(ImageManager.imgHelpIcon16);
		Label lblCaption = new Label(leftComposite, SWT.LEFT);
		lblCaption.setText(LocalizedText.getLocalizedString("LBL_HELP"));

		setTopLeft(leftComposite);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 2);
		data.left = new FormAttachment(0, 2);
		lblIcon.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 4);
		data.left = new FormAttachment(lblIcon, 5);
		lblCaption.setLayoutData(data);

		Composite rightComposite = new Composite(this, SWT.NONE);
		rightComposite.setLayout(new FormLayout());

		Label lblMaximize = new Label(rightComposite, SWT.LEFT);
		// Hiding the label does not take it out of the layout, because lblBack is still attached
		// to its left edge below.
		lblMaximize.setVisible(showPopOutIcon);
		lblMaximize.setImage(ImageManager.imgMaximize16);
		lblMaximize.setToolTipText(LocalizedText.getLocalizedString("LBL_MAXIMIZE_HELP"));
		lblMaximize.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent event) {
				// The window sets this attribute while it is open and clears it when it closes, so
				// a non-null value means one already exists and is focused instead of opening a
				// second.
				if (Session.getAttribute("EXTERNAL_HELP_DIALOG_VISIBLE") != null) {
					//just set it to the front
					ContentsAndIndexWindow ecd = (ContentsAndIndexWindow) Session.getAttribute("EXTERNAL_HELP_DIALOG_VISIBLE");
					ecd.setFocus();
					return;
				}

				//if not already visible, show it
				new ContentsAndIndexWindow();
			}
		});

		Label lblBack = new Label(rightComposite, SWT.LEFT);
		lblBack.setImage(ImageManager.imgNavigationArrowLeft16);
		lblBack.setToolTipText(LocalizedText.getLocalizedString("BACK"));
		lblBack.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent event) {
				// The field is read at click time, and by then the constructor has already
				// assigned it at its end.
				browser.back();
			}
		});

		// Maximize sits 4 pixels in from the right edge, and back is placed 4 pixels to its left,
		// so the icons line up from right to left.
		data = new FormData();
		data.top = new FormAttachment(0, 4);
		data.right = new FormAttachment(100, -4);
		lblMaximize.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 4);
		data.right = new FormAttachment(lblMaximize, -4);
		lblBack.setLayoutData(data);

		setTopRight(rightComposite);

		browser = new Browser(this, SWT.BORDER);
		setContent(browser);

	}

}
