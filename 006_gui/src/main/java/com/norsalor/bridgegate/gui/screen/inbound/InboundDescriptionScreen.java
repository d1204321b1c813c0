/*
 * Provides a tab with one multi-line text area for the inbound template's notes. On focus loss the
 * constructor's listener stores the trimmed text through DataProvider. populateTemplateProperties
 * loads the notes back into the box. Both paths set the tab icon according to whether the notes
 * are non-empty, so the icon marks tabs that carry a description.
 */
package com.norsalor.bridgegate.gui.screen.inbound;

import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.CustomText1;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Text;

public class InboundDescriptionScreen extends InboundScreenBase {

	Shell shell;
	Composite tempPropertiesComposite;
	Text txtComments;
	/**
	 * Final so that the anonymous focus listener can change its icon.
	 */
	final TabItem tabItem;
	
	public InboundDescriptionScreen(TabFolder tabFolder, TabItem _tabItem) {
		System.out.println("<InboundDescriptionScreen> loading...");
		shell = (Shell) Session.getAttribute("SHELL"); 
		tabItem = _tabItem;
		
		ScrolledComposite templatePropertiesScroller = new ScrolledComposite(tabFolder, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		templatePropertiesScroller.setExpandHorizontal(true);
		templatePropertiesScroller.setExpandVertical(true);
		// Scrollbars appear once the tab is smaller than 290 by 245 pixels.
		templatePropertiesScroller.setMinWidth(290);
		templatePropertiesScroller.setMinHeight(245);
		
		tempPropertiesComposite = new Composite(templatePropertiesScroller, SWT.BORDER);
		tempPropertiesComposite.setLayout(new FormLayout());
			
		txtComments = new CustomText1(tempPropertiesComposite, SWT.MULTI | SWT.WRAP | SWT.BORDER | SWT.V_SCROLL);
		txtComments.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					// Whitespace-only input is stored as an empty string and counts as having no
					// description.
					DataProvider.setNotesContent(txtComments.getText().trim());
					if (txtComments.getText().trim() != null && ! txtComments.getText().trim().isEmpty())
						tabItem.setImage(ImageManager.imgViewerIconWithDescr16); // has a description
					else
						tabItem.setImage(ImageManager.imgViewerIcon24x16); // has no description
				} catch (Throwable t) {
					// Any failure is shown in an ExceptionScreen instead of interrupting the focus
					// change.
					new ExceptionScreen(t);
				}
			}});
		FormData data = new FormData();
		data.top = new FormAttachment(0, 13);
		data.left = new FormAttachment(0, 10);
		// Attached on all four sides, so the text area grows with the tab, keeping a 10px margin
		// and a 13px top offset.
		data.right = new FormAttachment(100, -10);
		data.bottom = new FormAttachment(100, -10);
		data.height = 100;
		txtComments.setLayoutData(data);

		templatePropertiesScroller.setContent(tempPropertiesComposite);
		tabItem.setControl(templatePropertiesScroller);
	}
	
	public void populateTemplateProperties() {
		String notes = DataProvider.getNotesContent();
		// Null or empty notes clear the box, so text from a previously shown template does not
		// remain, and the plain icon is restored.
		if (notes != null && ! notes.isEmpty()) {
			txtComments.setText(notes);
			tabItem.setImage(ImageManager.imgViewerIconWithDescr16);
		}
		else {
			txtComments.setText("");
			tabItem.setImage(ImageManager.imgViewerIcon24x16);
		}
	}
}
