/*
 * Runs a translation test of a chosen template pair against pasted data and shows the results. The
 * screen is a horizontal split: on the left are combos for workflow group, inbound template,
 * outbound template and both encodings, the validation check boxes and a test-data text area; on
 * the right are a message area and a tab folder of browsers made up front. Choices cascade:
 * setGroupSelection fills the inbound list, setInboundSelection fills the outbound list, and
 * setOutboundSelection arms the Test button; the two template steps end in
 * populateValidationButtons, which syncs the check boxes with the flags held in ClientController.
 * The constructor restores the last choices from preferences and the test data from a file, and
 * applyChanges writes them back. The Test button builds TemplateOptions and hands everything to
 * TestTemplateController.test, and addResultsTab loads result URLs into cached browsers by index.
 */
package com.norsalor.bridgegate.gui.screen.testtemplate;

import com.norsalor.bridgegate.EDITemplateOptions;
import com.norsalor.bridgegate.TemplateOptions;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.CustomText1;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.ToolbarManager;
import com.norsalor.bridgegate.gui.utils.Utils;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.util.EncodingUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

public class TestTemplateSash extends ClientSashForm
{
	/**
	 * Taken from the Session in the constructor.
	 */
	Display display;

	/**
	 * Taken from the Session; it is the parent for the error message boxes the Test button opens.
	 */
	Shell shell;

	public Browser browser;

	public StyledText messageArea;

	/**
	 * HTML file holding the localized no-outbound-data heading; the constructor deletes and
	 * rewrites it each time the screen is built.
	 */
	public File noOutboundData;

	public ViewForm viewForm;

	public ViewForm rightMainViewForm;

	/**
	 * Read-only combos whose text drives the selection cascade; template combos start with the
	 * localized EMPTY_COMBO placeholder until a group is chosen.
	 */
	public Combo cmbInboundWorkflowGroup, cmbInboundTemplate, cmbOutboundTemplate, cmbSourceEncoding,
			cmbDestinationEncoding;

	public Label lblOutboundWorkflowGroup;

	public CustomText1 text;

	/**
	 * The four plain element/segment/transaction-set/functional-group boxes belong to inbound
	 * validation and the Outbound-prefixed four to outbound validation; the EDI sub-boxes are
	 * enabled only while their master box is checked.
	 */
	Button btnTest, btnDisplaySystemDetails, btnUseInValidation, btnUseOutValidation, btnElementValidation,
			btnSegmentValidation, btnTransactionSetValidation, btnFunctionalGroupValidation,
			btnOutboundElementValidation, btnOutboundSegmentValidation, btnOutboundTransactionSetValidation,
			btnOutboundFunctionalGroupValidation;

	/**
	 * Current choices, null until made. They are persisted by applyChanges and reloaded by
	 * restorePreferences; selectedOutbound holds a "group/name" pair, which setOutboundSelection
	 * and isOutboundEDI split on the slash.
	 */
	String selectedGroupName, selectedInbound, selectedOutbound, testData, selectedSrcEncoding, selectedDesEncoding;

	TabFolder dynamicTabs;

	TabItem resultsTab;

	public int browserIndex = 0;

	/**
	 * Number of browsers createCenterContents creates up front; addResultsTab indexes browserCache
	 * by its counter, so counters must stay within 0 to MAX_BROWSERS - 1 (0 to 19 with 20).
	 */
	public int MAX_BROWSERS = 20;

	/**
	 * Index 0 shows the help page and is reused as the first result; the other entries are shown
	 * only once addResultsTab attaches them to a tab.
	 */
	public List<Browser> browserCache = new ArrayList<Browser>(this.MAX_BROWSERS);

	/**
	 * Set on the Test button for the duration of the TestTemplateController.test call; arrowCursor
	 * is then put back.
	 */
	private Cursor waitCursor = new Cursor(this.display, SWT.CURSOR_WAIT);

	private Cursor arrowCursor = new Cursor(this.display, SWT.CURSOR_ARROW);

	/**
	 * Saves the current choices and test data while keeping the widgets alive.
	 */
	public void applyChanges()
	{
		applyChanges(false);
	}

	/**
	 * Null choices are stored as empty strings. On the next start restorePreferences finds no
	 * combo item equal to "" (unless a combo holds an empty item) and so falls back to its default
	 * branches.
	 */
	public void applyChanges(boolean doDispose)
	{
		System.out.println("Exiting Test Template Sash, apply");
		Preferences prefs = Preferences.of("/bridgegate/client/4.0/TestTemplateSash");
		prefs.put("INBOUND_TEMPLATE_WORKFLOW_GROUP",
				this.selectedGroupName != null ? this.selectedGroupName : "");
		prefs.put("INBOUND_TEMPLATE", this.selectedInbound != null ? this.selectedInbound : "");
		prefs.put("OUTBOUND_TEMPLATE", this.selectedOutbound != null ? this.selectedOutbound : "");
		prefs.put("SRC_ENCODING", this.selectedSrcEncoding != null ? this.selectedSrcEncoding : "");
		prefs.put("DES_ENCODING", this.selectedDesEncoding != null ? this.selectedDesEncoding : "");
		// Test data is saved only while the text widget still exists. It goes to
		// test_template.data in the working directory as UTF-8, the file restorePreferences reads
		// back.
		if ((this.text != null) && (!this.text.isDisposed()))
		{
			this.testData = this.text.getText();
			try
			{
				BufferedWriter fo = UnicodeSupport.createBufferWriter(new File("test_template.data"), "UTF-8");
				fo.write(this.testData);
				fo.flush();

				fo.close();
			}
			catch (IOException e)
			{
				// A failed write is only printed, so the preferences already stored above are
				// kept.
				e.printStackTrace();
			}
		}

		// Each disposal step has its own try so one failure does not stop the later ones. Clearing
		// browserCache drops only the list references; the browsers are children of dynamicTabs
		// and go with it when it is disposed.
		if (doDispose)
		{
			try
			{
				this.browserCache.clear();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				this.text.dispose();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				this.resultsTab.dispose();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			try
			{
				this.dynamicTabs.dispose();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public TestTemplateSash(Composite parent)
	{
		// Registers under the TEST_TEMPLATE type, then publishes itself as CURRENT_SASH so other
		// screen code can reach it through the Session.
		super(parent, SWT.HORIZONTAL, TEST_TEMPLATE);
		this.type = TEST_TEMPLATE;
		Session.setAttribute("CURRENT_SASH", this);
		this.display = ((Display) Session.getAttribute("DISPLAY"));
		this.shell = ((Shell) Session.getAttribute("SHELL"));

		// The parent must be a ViewForm, or this cast throws ClassCastException; the sash then
		// becomes that form's content.
		ViewForm viewForm = (ViewForm) parent;

		setLayout(new FillLayout());

		createLeftView();

		createCenterContents();

		// Left column (choices and data) gets 35 parts and the right column (help and results) 65.
		setWeights(new int[] { 35, 65 });

		viewForm.setContent(this);

		// Replaces whatever contextual toolbars the previous screen left with the test-by-template
		// toolbar.
		ToolbarManager.stripContextualToolBars();
		ToolbarManager.setTestByTemplateToolbar();

		// Must run after both views are built, because it fills and selects the combos, sets
		// buttons and writes into the text area.
		restorePreferences();

		// Deleting first makes sure the heading always reflects the localized string of the
		// current run.
		this.noOutboundData = new File("testTemplateNoOutboundData.html");
		if (this.noOutboundData.exists())
		{
			this.noOutboundData.delete();
		}
		try
		{
			BufferedWriter out = new BufferedWriter(new FileWriter(this.noOutboundData));
			out.write("<p><h3>" + LocalizedText.getLocalizedString("BOX_NO_OUTBOUND_DATA") + "</h3>");
			out.flush();
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * No input checks block leaving this screen.
	 */
	public boolean isValid()
	{
		return true;
	}

	private void createLeftView()
	{
		// Stacks the templates panel above the test-data panel.
		SashForm leftSash = new SashForm(this, SWT.VERTICAL);
		leftSash.setLayout(new FillLayout());

		createTemplatesView(leftSash);
		createDataView(leftSash);
		leftSash.setWeights(new int[] { 60, 40 });
	}

	/**
	 * Builds the scrollable choices panel. Labels sit at x=10 and combos at x=140, stretching to
	 * 10 pixels from the right edge, each row attached below the one before, so inserting a row
	 * means re-pointing the next row's top attachment.
	 */
	private void createTemplatesView(SashForm leftSash)
	{
		final ViewForm childForm = new ViewForm(leftSash, SWT.NONE);
		Composite leftComposite = new Composite(childForm, SWT.NONE);
		leftComposite.setLayout(new FormLayout());

		Label lblIcon = new Label(leftComposite, SWT.LEFT);
		lblIcon.setImage(ImageManager.imgViewerIcon16);
		Label lblCaption = new Label(leftComposite, SWT.LEFT);
		lblCaption.setText(LocalizedText.getLocalizedString("LBL_TEM"));

		childForm.setTopLeft(leftComposite);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 2);
		data.left = new FormAttachment(0, 2);
		lblIcon.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 4);
		data.left = new FormAttachment(lblIcon, 5);
		lblCaption.setLayoutData(data);
		// With expand flags and minimum size 380x350, the content fills the viewport when larger
		// and scroll bars appear only below that size.
		ScrolledComposite scroller = new ScrolledComposite(childForm, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

		Composite mainComposite = new Composite(scroller, SWT.NONE);
		mainComposite.setLayout(new FormLayout());
		mainComposite.setBackground(Session.getWhite());

		scroller.setContent(mainComposite);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
		scroller.setMinWidth(380);
		scroller.setMinHeight(350);
		scroller.getVerticalBar().setPageIncrement(200);

		lblIcon = new Label(mainComposite, SWT.NONE);
		lblIcon.setBackground(Session.getWhite());
		lblIcon.setImage(ImageManager.imgTestTemplate16);
		Label label = new Label(mainComposite, SWT.NONE);
		label.setBackground(Session.getWhite());
		label.setText(LocalizedText.getLocalizedString("LBL_TEST_TEM_TRANSLATION"));
		Label lblLine = new Label(mainComposite, SWT.NONE);
		lblLine.setImage(ImageManager.imgLine);

		Label lblInboundWorkflowGroup = new Label(mainComposite, SWT.NONE);
		lblInboundWorkflowGroup.setBackground(Session.getWhite());
		lblInboundWorkflowGroup.setText(LocalizedText.getLocalizedString("LBL_WF_GROUP"));
		this.cmbInboundWorkflowGroup = new Combo(mainComposite, SWT.BORDER | SWT.READ_ONLY);
		// Item list comes from Utils.getWorkflowGroupNamesForCombo; restorePreferences later picks
		// which entry is shown.
		this.cmbInboundWorkflowGroup.setItems(Utils.getWorkflowGroupNamesForCombo());
		this.cmbInboundWorkflowGroup.addListener(SWT.Selection, new Listener()
		{
			// Any group change wipes the inbound and outbound choices and disables Test, so no
			// stale template pair can be run. For the placeholder entries both template combos get
			// a single EMPTY_COMBO item; setGroupSelection is still called with the chosen text.
			public void handleEvent(Event e)
			{
				try
				{
					TestTemplateSash.this.selectedGroupName = null;
					TestTemplateSash.this.selectedInbound = null;
					TestTemplateSash.this.selectedOutbound = null;
					TestTemplateSash.this.cmbInboundTemplate.removeAll();
					TestTemplateSash.this.cmbOutboundTemplate.removeAll();
					TestTemplateSash.this.btnTest.setEnabled(false);

					String group = TestTemplateSash.this.cmbInboundWorkflowGroup.getText();
					if ((group.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")))
							|| (group.equals(LocalizedText.getLocalizedString("SELECT"))))
					{
						TestTemplateSash.this.cmbInboundTemplate.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
						TestTemplateSash.this.cmbInboundTemplate.setText(TestTemplateSash.this.cmbInboundTemplate.getItem(0));

						TestTemplateSash.this.cmbOutboundTemplate.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
						TestTemplateSash.this.cmbOutboundTemplate.setText(TestTemplateSash.this.cmbOutboundTemplate
								.getItem(0));
					}
					TestTemplateSash.this.setGroupSelection(group);
				}
				catch (Throwable t)
				{
					// Errors are shown in an ExceptionScreen instead of escaping the SWT event
					// loop.
					new ExceptionScreen(t);
				}
			}
		});
		Label lblInboundTemplate = new Label(mainComposite, SWT.NONE);
		lblInboundTemplate.setBackground(Session.getWhite());
		lblInboundTemplate.setText(LocalizedText.getLocalizedString("LBL_IN_TEM."));
		this.cmbInboundTemplate = new Combo(mainComposite, SWT.BORDER | SWT.READ_ONLY);
		this.cmbInboundTemplate.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
		this.cmbInboundTemplate.addListener(SWT.Selection, new Listener()
		{
			// An inbound change clears the outbound choice and list and disables Test;
			// setInboundSelection then rebuilds the outbound list for the new inbound template.
			public void handleEvent(Event e)
			{
				try
				{
					TestTemplateSash.this.selectedInbound = null;
					TestTemplateSash.this.selectedOutbound = null;
					TestTemplateSash.this.cmbOutboundTemplate.removeAll();
					TestTemplateSash.this.btnTest.setEnabled(false);

					String inbound = TestTemplateSash.this.cmbInboundTemplate.getText();
					if ((inbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")))
							|| (inbound.equals(LocalizedText.getLocalizedString("SELECT"))))
					{
						TestTemplateSash.this.cmbOutboundTemplate.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
						TestTemplateSash.this.cmbOutboundTemplate.setText(TestTemplateSash.this.cmbOutboundTemplate
								.getItem(0));
					}
					TestTemplateSash.this.setInboundSelection(inbound);
				}
				catch (Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
		Label lblOutboundTemplate = new Label(mainComposite, SWT.NONE);
		lblOutboundTemplate.setBackground(Session.getWhite());
		lblOutboundTemplate.setText(LocalizedText.getLocalizedString("LBL_OUT_TEM."));
		this.cmbOutboundTemplate = new Combo(mainComposite, SWT.BORDER | SWT.READ_ONLY);
		this.cmbOutboundTemplate.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
		this.cmbOutboundTemplate.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				// Test is re-enabled only after a real outbound template is chosen; picking a
				// placeholder leaves it disabled and selectedOutbound null.
				try
				{
					TestTemplateSash.this.selectedOutbound = null;
					TestTemplateSash.this.btnTest.setEnabled(false);
					String outbound = TestTemplateSash.this.cmbOutboundTemplate.getText();
					if ((outbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")))
							|| (outbound.equals(LocalizedText.getLocalizedString("SELECT"))))
					{
						return;
					}
					TestTemplateSash.this.setOutboundSelection(outbound);
					TestTemplateSash.this.btnTest.setEnabled(true);
				}
				catch (Throwable t)
				{
					new ExceptionScreen(t);
				}
			}
		});
		Label lblSourceEncoding = new Label(mainComposite, SWT.NONE);
		lblSourceEncoding.setBackground(Session.getWhite());
		lblSourceEncoding.setText(LocalizedText.getLocalizedString("LBL_SOURCE_ENCODING"));
		this.cmbSourceEncoding = new Combo(mainComposite, SWT.BORDER | SWT.READ_ONLY);
		this.cmbSourceEncoding.setItems(EncodingUtil.getGetDataEncodings());
		// Defaults to the first encoding; restorePreferences may replace this with the saved one.
		this.cmbSourceEncoding.select(0);
		this.cmbSourceEncoding.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				// Only records the choice for saving; the Test button reads the combo text
				// directly.
				TestTemplateSash.this.selectedSrcEncoding = TestTemplateSash.this.cmbSourceEncoding.getText();
			}
		});
		Label lblDestinationEncoding = new Label(mainComposite, SWT.NONE);
		lblDestinationEncoding.setBackground(Session.getWhite());
		lblDestinationEncoding.setText(LocalizedText.getLocalizedString("LBL_DESTINATION_ENCODING"));
		this.cmbDestinationEncoding = new Combo(mainComposite, SWT.BORDER | SWT.READ_ONLY);
		this.cmbDestinationEncoding.setItems(EncodingUtil.getSendDataEncodings());
		this.cmbDestinationEncoding.select(0);
		this.cmbDestinationEncoding.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event e)
			{
				TestTemplateSash.this.selectedDesEncoding = TestTemplateSash.this.cmbDestinationEncoding.getText();
			}
		});
		this.btnTest = new Button(mainComposite, SWT.PUSH);
		this.btnTest.setText(LocalizedText.getLocalizedString("BTN_TEST_TRANSLATION"));
		this.btnTest.setEnabled(false);

		// Validates the data, then runs the test synchronously on the UI thread with a wait
		// cursor.
		this.btnTest.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				try
				{
					// Cleared first so a rejected run leaves no earlier data in testData.
					TestTemplateSash.this.testData = null;
					String data = TestTemplateSash.this.text.getText();
					// An empty area gets the paste prompt back and an error box; text equal to the
					// prompt itself is not rejected here.
					if (data.equals(""))
					{
						TestTemplateSash.this.text.setText(LocalizedText.getLocalizedString("TXT_PASTE_TEST_DATA_HERE"));
						MessageBox box = new MessageBox(TestTemplateSash.this.shell, SWT.ICON_ERROR);
						box.setMessage(LocalizedText.getLocalizedString("TXT_NO_TEST_DATA"));
						box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
						box.open();
						return;
					}
					// Data of 3145728 characters or more is refused with an error box before
					// anything is sent.
					if (data.length() >= 3145728)
					{
						MessageBox box = new MessageBox(TestTemplateSash.this.shell, SWT.ICON_ERROR);
						box.setMessage(LocalizedText.getLocalizedString("BOX_ERR_CHAR_COUNT_TOO_HIGH"));
						box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
						box.open();
						return;
					}
					TestTemplateSash.this.testData = data;

					TestTemplateSash.this.btnTest.setCursor(TestTemplateSash.this.waitCursor);

					TemplateOptions inboundTemplateOptions = setInboundTemplateOptions();
					TemplateOptions outboundTemplateOptions = setOutboundTemplateOptions();

					// Encodings are passed as GUI keys obtained from the combo labels through
					// LocalizedText.getGUIKey, not as the displayed text.
					TestTemplateController.test(TestTemplateSash.this.selectedGroupName,
							TestTemplateSash.this.selectedInbound, TestTemplateSash.this.selectedOutbound,
							inboundTemplateOptions, outboundTemplateOptions, TestTemplateSash.this.testData,
							LocalizedText.getGUIKey(TestTemplateSash.this.cmbSourceEncoding.getText()),
							LocalizedText.getGUIKey(TestTemplateSash.this.cmbDestinationEncoding.getText()));

					TestTemplateSash.this.btnTest.setCursor(TestTemplateSash.this.arrowCursor);
				}
				catch (Throwable t)
				{
					new ExceptionScreen(t);
				}
			}

			// Base options carry only the master inbound validation flag; for an EDI inbound
			// template they are wrapped with the four sub-flags, read from the check boxes rather
			// than from ClientController.
			private TemplateOptions setInboundTemplateOptions()
			{
				TemplateOptions inTemplateOptions = new TemplateOptions();

				inTemplateOptions.setValidationEnabled(TestTemplateSash.this.btnUseInValidation.getSelection());

				if (TestTemplateSash.this.isInboundEDI())
					inTemplateOptions = setInboundEDITemplateOptions(inTemplateOptions);
				return inTemplateOptions;
			}

			// EDITemplateOptions is built from the base options, then the four EDI check boxes are
			// copied in.
			private TemplateOptions setInboundEDITemplateOptions(TemplateOptions options)
			{
				EDITemplateOptions inTemplateOptions = new EDITemplateOptions(options);

				inTemplateOptions.setElementValidationEnabled(TestTemplateSash.this.btnElementValidation
						.getSelection());
				inTemplateOptions.setSegmentValidationEnabled(TestTemplateSash.this.btnSegmentValidation
						.getSelection());
				inTemplateOptions.setFunctionalGroupValidationEnabled(TestTemplateSash.this.btnFunctionalGroupValidation
						.getSelection());
				inTemplateOptions.setTransactionSetValidationEnabled(TestTemplateSash.this.btnTransactionSetValidation
						.getSelection());
				return inTemplateOptions;
			}

			// Same as the inbound case, using the outbound master box and the Outbound-prefixed
			// sub-boxes.
			private TemplateOptions setOutboundTemplateOptions()
			{
				TemplateOptions outTemplateOptions = new TemplateOptions();

				outTemplateOptions.setValidationEnabled(TestTemplateSash.this.btnUseOutValidation.getSelection());

				if (TestTemplateSash.this.isOutboundEDI())
					outTemplateOptions = setOutboundEDITemplateOptions(outTemplateOptions);
				return outTemplateOptions;
			}

			private TemplateOptions setOutboundEDITemplateOptions(TemplateOptions options)
			{
				EDITemplateOptions outTemplateOptions = new EDITemplateOptions(options);

				outTemplateOptions.setElementValidationEnabled(TestTemplateSash.this.btnOutboundElementValidation
						.getSelection());
				outTemplateOptions.setSegmentValidationEnabled(TestTemplateSash.this.btnOutboundSegmentValidation
						.getSelection());
				outTemplateOptions.setFunctionalGroupValidationEnabled(TestTemplateSash.this.btnOutboundFunctionalGroupValidation
						.getSelection());
				outTemplateOptions.setTransactionSetValidationEnabled(TestTemplateSash.this.btnOutboundTransactionSetValidation
						.getSelection());
				return outTemplateOptions;
			}
		});
		this.btnDisplaySystemDetails = new Button(mainComposite, SWT.CHECK);
		this.btnDisplaySystemDetails.setText(LocalizedText.getLocalizedString("BTN_DISPLAY_SYSTEM_DETAILS"));
		this.btnDisplaySystemDetails.setBackground(Session.getWhite());

		this.btnUseInValidation = new Button(mainComposite, SWT.CHECK);
		this.btnUseInValidation.setText(LocalizedText.getLocalizedString("BTN_USE_INBOUND_VALIDATION"));
		this.btnUseInValidation.setBackground(Session.getWhite());
		// The master choice is stored in ClientController. Checking it for an EDI inbound template
		// enables the four sub-boxes and forces all of them on, in the UI and in ClientController,
		// overriding values enableEDIInboundValidationButtons just restored. Unchecking (or a
		// non-EDI template) disables them and resets their stored flags to false.
		this.btnUseInValidation.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				ClientController.setTestTemplateUseInboundValidation(TestTemplateSash.this.btnUseInValidation
						.getSelection());
				if ((TestTemplateSash.this.isInboundEDI()) && (TestTemplateSash.this.btnUseInValidation.getSelection()))
				{
					TestTemplateSash.this.enableEDIInboundValidationButtons();

					TestTemplateSash.this.btnElementValidation.setSelection(true);
					TestTemplateSash.this.btnSegmentValidation.setSelection(true);
					TestTemplateSash.this.btnTransactionSetValidation.setSelection(true);
					TestTemplateSash.this.btnFunctionalGroupValidation.setSelection(true);

					ClientController.setTestTemplateElementValidation(true);
					ClientController.setTestTemplateSegmentValidation(true);
					ClientController.setTestTemplateTransactionSetValidation(true);
					ClientController.setTestTemplateFunctionalGroupValidation(true);
				}
				else
				{
					TestTemplateSash.this.disableEDIInboundValidationButtons();
				}
			}
		});
		this.btnElementValidation = new Button(mainComposite, SWT.CHECK);
		this.btnElementValidation.setText(LocalizedText.getLocalizedString("BTN_ELEMENT_VALIDATION"));
		this.btnElementValidation.setBackground(Session.getWhite());

		// Each sub-box mirrors its state into ClientController so populateValidationButtons and
		// enableEDIInboundValidationButtons can restore it after the template changes.
		this.btnElementValidation.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				ClientController.setTestTemplateElementValidation(TestTemplateSash.this.btnElementValidation
						.getSelection());
			}
		});
		this.btnSegmentValidation = new Button(mainComposite, SWT.CHECK);
		this.btnSegmentValidation.setText(LocalizedText.getLocalizedString("BTN_SEGMENT_VALIDATION"));
		this.btnSegmentValidation.setBackground(Session.getWhite());

		this.btnSegmentValidation.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				ClientController.setTestTemplateSegmentValidation(TestTemplateSash.this.btnSegmentValidation
						.getSelection());
			}
		});
		this.btnTransactionSetValidation = new Button(mainComposite, SWT.CHECK);
		this.btnTransactionSetValidation.setText(LocalizedText.getLocalizedString("BTN_TRANSACTION_SET_VALIDATION"));
		this.btnTransactionSetValidation.setBackground(Session.getWhite());

		this.btnTransactionSetValidation.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				ClientController.setTestTemplateTransactionSetValidation(TestTemplateSash.this.btnTransactionSetValidation
						.getSelection());
			}
		});
		this.btnFunctionalGroupValidation = new Button(mainComposite, SWT.CHECK);
		this.btnFunctionalGroupValidation.setText(LocalizedText.getLocalizedString("BTN_FUNCTIONAL_GROUP_VALIDATION"));
		this.btnFunctionalGroupValidation.setBackground(Session.getWhite());

		this.btnFunctionalGroupValidation.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				ClientController.setTestTemplateFunctionalGroupValidation(TestTemplateSash.this.btnFunctionalGroupValidation
						.getSelection());
			}
		});
		this.btnUseOutValidation = new Button(mainComposite, SWT.CHECK);
		this.btnUseOutValidation.setText(LocalizedText.getLocalizedString("BTN_USE_OUTBOUND_VALIDATION"));
		this.btnUseOutValidation.setBackground(Session.getWhite());
		// Outbound counterpart of the inbound master box: for an EDI outbound template, checking
		// forces all four outbound sub-boxes on; otherwise they are disabled and their stored
		// flags cleared.
		this.btnUseOutValidation.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				ClientController.setTestTemplateUseOutboundValidation(TestTemplateSash.this.btnUseOutValidation
						.getSelection());
				if ((TestTemplateSash.this.isOutboundEDI()) && (TestTemplateSash.this.btnUseOutValidation.getSelection()))
				{
					TestTemplateSash.this.enableEDIOutboundValidationButtons();

					TestTemplateSash.this.btnOutboundElementValidation.setSelection(true);
					TestTemplateSash.this.btnOutboundSegmentValidation.setSelection(true);
					TestTemplateSash.this.btnOutboundTransactionSetValidation.setSelection(true);
					TestTemplateSash.this.btnOutboundFunctionalGroupValidation.setSelection(true);

					ClientController.setTestTemplateOutboundElementValidation(true);
					ClientController.setTestTemplateOutboundSegmentValidation(true);
					ClientController.setTestTemplateOutboundTransactionSetValidation(true);
					ClientController.setTestTemplateOutboundFunctionalGroupValidation(true);
				}
				else
				{
					TestTemplateSash.this.disableEDIOutboundValidationButtons();
				}
			}
		});
		this.btnOutboundElementValidation = new Button(mainComposite, SWT.CHECK);
		this.btnOutboundElementValidation.setText(LocalizedText.getLocalizedString("BTN_ELEMENT_VALIDATION"));
		this.btnOutboundElementValidation.setBackground(Session.getWhite());

		// Mirrors into ClientController like the inbound sub-boxes.
		this.btnOutboundElementValidation.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				ClientController.setTestTemplateOutboundElementValidation(TestTemplateSash.this.btnOutboundElementValidation
						.getSelection());
			}
		});
		this.btnOutboundSegmentValidation = new Button(mainComposite, SWT.CHECK);
		this.btnOutboundSegmentValidation.setText(LocalizedText.getLocalizedString("BTN_SEGMENT_VALIDATION"));
		this.btnOutboundSegmentValidation.setBackground(Session.getWhite());

		this.btnOutboundSegmentValidation.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				ClientController.setTestTemplateOutboundSegmentValidation(TestTemplateSash.this.btnOutboundSegmentValidation
						.getSelection());
			}
		});
		this.btnOutboundTransactionSetValidation = new Button(mainComposite, SWT.CHECK);
		this.btnOutboundTransactionSetValidation.setText(LocalizedText.getLocalizedString("BTN_TRANSACTION_SET_VALIDATION"));
		this.btnOutboundTransactionSetValidation.setBackground(Session.getWhite());

		this.btnOutboundTransactionSetValidation.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				ClientController.setTestTemplateOutboundTransactionSetValidation(TestTemplateSash.this.btnOutboundTransactionSetValidation
						.getSelection());
			}
		});
		this.btnOutboundFunctionalGroupValidation = new Button(mainComposite, SWT.CHECK);
		this.btnOutboundFunctionalGroupValidation.setText(LocalizedText.getLocalizedString("BTN_FUNCTIONAL_GROUP_VALIDATION"));
		this.btnOutboundFunctionalGroupValidation.setBackground(Session.getWhite());

		this.btnOutboundFunctionalGroupValidation.addListener(SWT.Selection, new Listener()
		{
			public void handleEvent(Event event)
			{
				ClientController.setTestTemplateOutboundFunctionalGroupValidation(TestTemplateSash.this.btnOutboundFunctionalGroupValidation
						.getSelection());
			}
		});
		// Layout of the panel body: icon and title at the top, a separator line, then label/combo
		// rows, the full-width Test button and the check boxes.
		data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 10);
		lblIcon.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 14);
		data.left = new FormAttachment(lblIcon, 4);
		label.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(label, 8);
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -5);
		lblLine.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblLine, 20);
		data.left = new FormAttachment(0, 10);
		lblInboundWorkflowGroup.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblLine, 20);
		data.left = new FormAttachment(0, 140);
		data.right = new FormAttachment(100, -10);
		this.cmbInboundWorkflowGroup.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblInboundWorkflowGroup, 8);
		data.left = new FormAttachment(0, 10);
		lblInboundTemplate.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblInboundWorkflowGroup, 8);
		data.left = new FormAttachment(0, 140);
		data.right = new FormAttachment(100, -10);
		this.cmbInboundTemplate.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblInboundTemplate, 20);
		data.left = new FormAttachment(0, 10);
		lblOutboundTemplate.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblInboundTemplate, 20);
		data.left = new FormAttachment(0, 140);
		data.right = new FormAttachment(100, -10);
		this.cmbOutboundTemplate.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblOutboundTemplate, 20);
		data.left = new FormAttachment(0, 10);
		lblSourceEncoding.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblOutboundTemplate, 20);
		data.left = new FormAttachment(0, 140);
		data.right = new FormAttachment(100, -10);
		this.cmbSourceEncoding.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblSourceEncoding, 8);
		data.left = new FormAttachment(0, 10);
		lblDestinationEncoding.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblSourceEncoding, 8);
		data.left = new FormAttachment(0, 140);
		data.right = new FormAttachment(100, -10);
		this.cmbDestinationEncoding.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(lblDestinationEncoding, 20);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		this.btnTest.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(this.btnTest, 12);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		this.btnDisplaySystemDetails.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(this.btnDisplaySystemDetails, 8);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		this.btnUseInValidation.setLayoutData(data);

		// The EDI sub-boxes form a two-column grid under their master box, at x=30 and x=220; the
		// right column is attached to the same top as the left one.
		data = new FormData();
		data.top = new FormAttachment(this.btnUseInValidation, 2);
		data.left = new FormAttachment(0, 30);
		this.btnElementValidation.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(this.btnUseInValidation, 2);
		data.left = new FormAttachment(0, 220);
		data.right = new FormAttachment(100, -10);
		this.btnSegmentValidation.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(this.btnElementValidation, 2);
		data.left = new FormAttachment(0, 30);
		this.btnTransactionSetValidation.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(this.btnElementValidation, 2);
		data.left = new FormAttachment(0, 220);
		data.right = new FormAttachment(100, -10);
		this.btnFunctionalGroupValidation.setLayoutData(data);

		// Outbound validation is attached below the last inbound sub-box row, so the inbound grid
		// always sits above it.
		data = new FormData();
		data.top = new FormAttachment(this.btnFunctionalGroupValidation, 8);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		this.btnUseOutValidation.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(this.btnUseOutValidation, 2);
		data.left = new FormAttachment(0, 30);
		this.btnOutboundElementValidation.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(this.btnUseOutValidation, 2);
		data.left = new FormAttachment(0, 220);
		data.right = new FormAttachment(100, -10);
		this.btnOutboundSegmentValidation.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(this.btnOutboundElementValidation, 2);
		data.left = new FormAttachment(0, 30);
		this.btnOutboundTransactionSetValidation.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(this.btnOutboundElementValidation, 2);
		data.left = new FormAttachment(0, 220);
		data.right = new FormAttachment(100, -10);
		this.btnOutboundFunctionalGroupValidation.setLayoutData(data);

		childForm.setContent(scroller);
		// Lays out once the content is set so the scroller's initial size reflects every
		// attachment defined above.
		childForm.layout(true);
		mainComposite.layout(true);
	}

	/**
	 * Builds the lower-left panel holding the test data area, which starts with the localized
	 * paste prompt.
	 */
	private void createDataView(SashForm leftSash)
	{
		ViewForm childForm = new ViewForm(leftSash, SWT.NONE);
		Composite leftComposite = new Composite(childForm, SWT.NONE);
		leftComposite.setLayout(new FormLayout());

		Label lblIcon = new Label(leftComposite, SWT.LEFT);
		lblIcon.setImage(ImageManager.imgViewerIcon16);
		Label lblCaption = new Label(leftComposite, SWT.LEFT);
		lblCaption.setText(LocalizedText.getLocalizedString("LBL_TEST_DATA"));

		childForm.setTopLeft(leftComposite);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 2);
		data.left = new FormAttachment(0, 2);
		lblIcon.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 4);
		data.left = new FormAttachment(lblIcon, 5);
		lblCaption.setLayoutData(data);

		this.text = new CustomText1(childForm, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI);
		this.text.setText(LocalizedText.getLocalizedString("TXT_PASTE_TEST_DATA_HERE"));
		this.text.addFocusListener(new FocusAdapter()
		{
			// Selecting everything on focus lets typing or pasting replace the prompt (or the
			// previous data) in one step.
			public void focusGained(FocusEvent event)
			{
				TestTemplateSash.this.text.selectAll();
			}
		});
		childForm.setContent(this.text);
	}

	/**
	 * Right side: help message area on top (30 parts) and a tab folder of browsers below (70
	 * parts).
	 */
	private void createCenterContents()
	{
		SashForm rightSash = new SashForm(this, SWT.VERTICAL);
		rightSash.setLayout(new FillLayout());

		this.rightMainViewForm = new ViewForm(rightSash, SWT.NONE);

		this.rightMainViewForm.marginHeight = 5;
		Composite leftComposite = new Composite(this.rightMainViewForm, SWT.NONE);
		leftComposite.setLayout(new FormLayout());

		Label lblIcon = new Label(leftComposite, SWT.LEFT);
		lblIcon.setImage(ImageManager.imgHelpIcon16);
		Label lblCaption = new Label(leftComposite, SWT.LEFT);
		lblCaption.setText(LocalizedText.getLocalizedString("LBL_HELP"));

		this.rightMainViewForm.setTopLeft(leftComposite);

		FormData data = new FormData();
		data.top = new FormAttachment(0, 0);
		data.left = new FormAttachment(0, 2);
		lblIcon.setLayoutData(data);

		data = new FormData();
		data.top = new FormAttachment(0, 2);
		data.left = new FormAttachment(lblIcon, 5);
		lblCaption.setLayoutData(data);

		// The form layout data here is set on the control that the ViewForm then manages as its
		// content.
		this.messageArea = new StyledText(this.rightMainViewForm, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI | SWT.WRAP);

		data = new FormData();
		data.top = new FormAttachment(0, 10);
		data.left = new FormAttachment(0, 10);
		data.right = new FormAttachment(100, -10);
		data.bottom = new FormAttachment(100, -10);
		this.messageArea.setLayoutData(data);
		this.rightMainViewForm.setContent(this.messageArea);

		this.dynamicTabs = new TabFolder(rightSash, SWT.NONE);

		// All browsers are created at once as children of the tab folder; a browser is visible
		// only after a TabItem takes it as its control.
		for (int i = 0; i < this.MAX_BROWSERS; i++)
		{
			Browser b = new Browser(this.dynamicTabs, SWT.NONE);
			this.browserCache.add(b);
		}
		// The first tab is titled "Help" and shows browser 0; addResultsTab later reuses it for
		// the first result.
		this.resultsTab = new TabItem(this.dynamicTabs, SWT.NONE);
		this.resultsTab.setText("Help");
		this.resultsTab.setImage(ImageManager.imgTestTemplate16);

		this.resultsTab.setControl(this.browserCache.get(0));
		try
		{
			File file = new File(".");
			// The help page path is built from the working directory, one level up into docs, then
			// the RESOURCE_PATH session attribute, then the fixed page path.
			String url = file.getAbsolutePath() + "/../docs/" + Session.getAttribute("RESOURCE_PATH")
					+ "/Workbench/screens/testing/testtemplates.html";
			this.browserCache.get(0).setUrl(url);
		}
		catch (Throwable t)
		{
			// A bad path or browser failure is reported in an ExceptionScreen; the rest of the
			// screen is still built.
			new ExceptionScreen(t);
		}
		rightSash.setWeights(new int[] { 30, 70 });
	}

	/**
	 * Counter 0 reuses the Help tab and browser 0, replacing the help page. Any other counter adds
	 * a new tab, for example 3 gives "Result3" showing browserCache.get(3). Each call with a
	 * non-zero counter adds another tab, even for a counter already used. A counter outside 0 to
	 * MAX_BROWSERS - 1 makes List.get throw IndexOutOfBoundsException.
	 */
	void addResultsTab(int counter, String url)
	{
		TabItem tabItem = null;
		if (counter == 0)
		{
			tabItem = this.resultsTab;
		}
		else
		{
			tabItem = new TabItem(this.dynamicTabs, SWT.NONE);
			tabItem.setText("Result" + counter);
			tabItem.setImage(ImageManager.imgTestTemplate16);
		}
		this.browserCache.get(counter).setUrl(url);
		tabItem.setControl(this.browserCache.get(counter));
	}

	/**
	 * Reloads the saved choices and test data and replays the selection cascade. A saved value is
	 * used only if the combo still contains it; otherwise the first entry is shown.
	 */
	private void restorePreferences()
	{
		Preferences prefs = Preferences.of("/bridgegate/client/4.0/TestTemplateSash");

		this.selectedGroupName = prefs.get("INBOUND_TEMPLATE_WORKFLOW_GROUP", null);
		this.selectedInbound = prefs.get("INBOUND_TEMPLATE", null);
		this.selectedOutbound = prefs.get("OUTBOUND_TEMPLATE", null);
		this.selectedSrcEncoding = prefs.get("SRC_ENCODING", null);
		this.selectedDesEncoding = prefs.get("DES_ENCODING", null);
		try
		{
			// Reads test_template.data in 1024-character chunks until read returns -1, appending
			// only the count actually read each time.
			StringBuffer resultsBF = new StringBuffer();
			BufferedReader in = UnicodeSupport.createBufferedReader(new File("test_template.data"), "UTF-8");
			char[] inChar = new char[1024];
			int size = 0;
			while ((size = in.read(inChar)) > -1)
			{
				resultsBF.append(inChar, 0, size);
			}
			in.close();

			this.testData = resultsBF.toString();
		}
		catch (FileNotFoundException fnfe)
		{
			// No saved data yet shows the paste prompt instead.
			this.testData = LocalizedText.getLocalizedString("TXT_PASTE_TEST_DATA_HERE");
		}
		catch (IOException e)
		{
			e.printStackTrace();
			this.testData = "";
			this.text.setText(e.getMessage());
		}
		// Branch 1: the saved group is still listed. Its inbound list is loaded directly, without
		// setGroupSelection.
		if ((this.selectedGroupName != null) && (this.cmbInboundWorkflowGroup.indexOf(this.selectedGroupName) != -1))
		{
			this.cmbInboundWorkflowGroup.setText(this.selectedGroupName);
			this.cmbInboundTemplate.setItems(Utils.getTemplateListForWorkflowGroup("inbound_templates",
					this.selectedGroupName));
			if ((this.selectedInbound != null) && (this.cmbInboundTemplate.indexOf(this.selectedInbound) != -1))
			{
				this.cmbInboundTemplate.setText(this.selectedInbound);

				// setInboundSelection already fills the outbound combo; the list is then computed
				// again the same way before the saved outbound choice is looked up.
				setInboundSelection(this.selectedInbound);

				// The literal "-- Select --" entry, compared without regard to case, skips the
				// dependent lookup and falls back to the group's static outbound list.
				String[] dependentOutboundTemplates = "-- Select --".equalsIgnoreCase(this.selectedInbound) ? null
						: Utils.getDependentOutboundTemplates(this.selectedGroupName, this.selectedInbound);
				if ((dependentOutboundTemplates != null) && (dependentOutboundTemplates.length > 0))
				{
					this.cmbOutboundTemplate.setItems(dependentOutboundTemplates);
				}
				else
				{
					this.cmbOutboundTemplate.setItems(Utils.getSaticOutboundTemplates(this.selectedGroupName));
				}
				if ((this.selectedOutbound != null) && (this.cmbOutboundTemplate.indexOf(this.selectedOutbound) != -1))
				{
					this.cmbOutboundTemplate.setText(this.selectedOutbound);
					setOutboundSelection(this.selectedOutbound);
					this.btnTest.setEnabled(true);
				}
				else
				{
					// Saved outbound choice gone: show the first entry and auto-select it only
					// when it is the sole, non-placeholder item.
					String outbound = this.cmbOutboundTemplate.getItem(0);
					this.cmbOutboundTemplate.setText(outbound);
					if ((this.cmbOutboundTemplate.getItemCount() == 1)
							&& (!outbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))))
					{
						setOutboundSelection(outbound);
						this.btnTest.setEnabled(true);
					}
				}
			}
			else
			{
				// Saved inbound choice gone: the outbound combo gets the group's static list, and
				// the first inbound entry is shown.
				this.cmbOutboundTemplate.setItems(Utils.getSaticOutboundTemplates(this.selectedGroupName));

				String inbound = this.cmbInboundTemplate.getItem(0);
				this.cmbInboundTemplate.setText(inbound);
				// A single real inbound entry is selected automatically. With several entries
				// nothing is chosen; only the stored inbound validation flag and the first
				// outbound entry are shown.
				if (this.cmbInboundTemplate.getItemCount() == 1)
				{
					if (!inbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")))
					{
						setInboundSelection(inbound);
					}
				}
				else
				{
					this.btnUseInValidation.setSelection(ClientController.getTestTemplateUseInboundValidation());

					this.cmbOutboundTemplate.setText(this.cmbOutboundTemplate.getItem(0));
				}
			}
		}
		else
		{
			// Branch 2: no usable saved group. The first group is shown and auto-selected only if
			// it is the sole, non-placeholder entry.
			String group = this.cmbInboundWorkflowGroup.getItem(0);
			this.cmbInboundWorkflowGroup.setText(group);
			if (this.cmbInboundWorkflowGroup.getItemCount() == 1)
			{
				if (!group.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")))
				{
					setGroupSelection(group);
				}
			}
			else
			{
				this.cmbInboundTemplate.setText(this.cmbInboundTemplate.getItem(0));
				this.cmbOutboundTemplate.setText(this.cmbOutboundTemplate.getItem(0));
			}
		}
		// Saved encodings are restored only if still offered; otherwise the first entry is
		// selected.
		if ((this.selectedSrcEncoding != null) && (this.cmbSourceEncoding.indexOf(this.selectedSrcEncoding) != -1))
		{
			this.cmbSourceEncoding.setText(this.selectedSrcEncoding);
		}
		else
		{
			this.cmbSourceEncoding.select(0);
		}
		if ((this.selectedDesEncoding != null)
				&& (this.cmbDestinationEncoding.indexOf(this.selectedDesEncoding) != -1))
		{
			this.cmbDestinationEncoding.setText(this.selectedDesEncoding);
		}
		else
		{
			this.cmbDestinationEncoding.select(0);
		}
		// Test data is placed last, after the combo cascade is done.
		this.text.setText(this.testData);
	}

	/**
	 * Records the outbound choice and sets which validation boxes may be used. The template file
	 * name is the part after the first slash plus ".xml", for example "Billing/Invoice" gives
	 * "Invoice.xml". Without a slash, indexOf gives -1, so the whole string is used. The lookup
	 * uses selectedGroupName as the group.
	 */
	private void setOutboundSelection(String outbound)
	{
		try
		{
			this.selectedOutbound = outbound;
			String outboundName = outbound.substring(outbound.indexOf("/") + 1);
			Map thInfo = Utils
					.getAllTemplateInfo(this.selectedGroupName, "outbound_templates", outboundName + ".xml");
			// Database-type outbound templates cannot be validated, so the box is unchecked and
			// disabled.
			if ("DATABASE".equals(thInfo.get("FILETYPE")))
			{
				this.btnUseOutValidation.setSelection(false);
				this.btnUseOutValidation.setEnabled(false);
			}
			else
			{
				this.btnUseOutValidation.setEnabled(true);
			}
			// Reads the inbound combo's selected item. If nothing real is selected there, both
			// master boxes are unchecked and disabled, and the stored flags are updated.
			String selectedInbound = this.cmbInboundTemplate.getItem(this.cmbInboundTemplate.getSelectionIndex());
			if ((selectedInbound == null) || (selectedInbound.length() == 0)
					|| (selectedInbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")))
					|| (selectedInbound.equals(LocalizedText.getLocalizedString("SELECT"))))
			{
				this.btnUseInValidation.setSelection(false);
				this.btnUseInValidation.setEnabled(false);
				ClientController.setTestTemplateUseInboundValidation(this.btnUseInValidation.getSelection());
				this.btnUseOutValidation.setSelection(false);
				this.btnUseOutValidation.setEnabled(false);
				ClientController.setTestTemplateUseOutboundValidation(this.btnUseInValidation.getSelection());
			}
			// Re-syncs the remaining check boxes with ClientController for the new template pair.
			populateValidationButtons();
		}
		catch (Exception e)
		{
			new ExceptionScreen(e);
		}
	}

	/**
	 * Records the inbound choice, rebuilds the outbound list and sets whether inbound validation
	 * is allowed, based on the template's file type.
	 */
	private void setInboundSelection(String inbound)
	{
		try
		{
			this.selectedInbound = inbound;

			String[] dependentOutboundTemplates = "-- Select --".equalsIgnoreCase(inbound) ? null : Utils
					.getDependentOutboundTemplates(this.selectedGroupName, inbound);
			// Outbound templates tied to this inbound template take precedence; if none are
			// returned (null or empty), the group's static outbound list is used.
			if ((dependentOutboundTemplates != null) && (dependentOutboundTemplates.length > 0))
			{
				this.cmbOutboundTemplate.setItems(dependentOutboundTemplates);
			}
			else
			{
				this.cmbOutboundTemplate.setItems(Utils.getSaticOutboundTemplates(this.selectedGroupName));
			}
			String outbound = this.cmbOutboundTemplate.getItem(0);
			this.cmbOutboundTemplate.setText(outbound);
			// When the only outbound entry is real, it becomes the choice and Test is enabled.
			// selectedOutbound is set directly, without the file-type check that
			// setOutboundSelection applies.
			if ((this.cmbOutboundTemplate.getItemCount() == 1)
					&& (!outbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO"))))
			{
				this.btnTest.setEnabled(true);
				this.selectedOutbound = outbound;
			}
			// A lone real inbound entry gets the SELECT placeholder inserted before it, for
			// example ["OrdersIn"] becomes [SELECT, "OrdersIn"]. The item that was shown stays
			// shown, and the combo now has a second entry to pick.
			if (this.cmbInboundTemplate.getItemCount() == 1)
			{
				String currentInbound = this.cmbInboundTemplate.getItem(0);
				if ((!currentInbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")))
						&& (!currentInbound.equals(LocalizedText.getLocalizedString("SELECT"))))
				{
					this.cmbInboundTemplate.add(LocalizedText.getLocalizedString("SELECT"), 0);
				}
			}
			Map thInfo = Utils.getAllTemplateInfo(this.selectedGroupName, "inbound_templates", this.selectedInbound
					+ ".xml");
			// File type decides inbound validation: DATABASE disables it; XML allows it only when
			// VALIDATION_TYPE is DTD or SCHEMA; any other type, EDI included, allows it.
			if ("DATABASE".equals(thInfo.get("FILETYPE")))
			{
				this.btnUseInValidation.setSelection(false);
				this.btnUseInValidation.setEnabled(false);
				ClientController.setTestTemplateUseInboundValidation(this.btnUseInValidation.getSelection());
			}
			else if ("XML".equals(thInfo.get("FILETYPE")))
			{
				String validationType = (String) thInfo.get("VALIDATION_TYPE");
				if (("DTD".equals(validationType)) || ("SCHEMA".equals(validationType)))
				{
					this.btnUseInValidation.setEnabled(true);
				}
				else
				{
					this.btnUseInValidation.setSelection(false);
					this.btnUseInValidation.setEnabled(false);
					ClientController.setTestTemplateUseInboundValidation(this.btnUseInValidation.getSelection());
				}
			}
			else
			{
				this.btnUseInValidation.setEnabled(true);
			}
			populateValidationButtons();
		}
		catch (Exception e)
		{
			new ExceptionScreen(e);
		}
	}

	/**
	 * Starts from a clean EDI state: the inbound sub-boxes are disabled and their stored flags
	 * reset, then the group's inbound list is loaded.
	 */
	private void setGroupSelection(String group)
	{
		disableEDIInboundValidationButtons();

		this.selectedGroupName = group;
		this.cmbInboundTemplate.setItems(Utils.getTemplateListForWorkflowGroup("inbound_templates", group));

		String inbound = this.cmbInboundTemplate.getItem(0);
		this.cmbInboundTemplate.setText(inbound);
		// A single inbound entry is selected automatically if real; if it is the EMPTY_COMBO
		// placeholder, the outbound combo gets that placeholder too.
		if (this.cmbInboundTemplate.getItemCount() == 1)
		{
			if (!inbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")))
			{
				setInboundSelection(inbound);
			}
			else
			{
				this.cmbOutboundTemplate.add(LocalizedText.getLocalizedString("EMPTY_COMBO"));
				this.cmbOutboundTemplate.setText(this.cmbOutboundTemplate.getItem(0));
			}
		}
		else
		{
			// With several inbound entries, the outbound combo shows the group's static list. If
			// that list is exactly SELECT plus one template, the template is chosen and Test
			// enabled; for example [SELECT, "G/Out1"] selects "G/Out1".
			this.cmbOutboundTemplate.setItems(Utils.getSaticOutboundTemplates(this.selectedGroupName));
			if ((this.cmbOutboundTemplate.getItemCount() == 2)
					&& (this.cmbOutboundTemplate.getItem(0).equals(LocalizedText.getLocalizedString("SELECT"))))
			{
				this.cmbOutboundTemplate.setText(this.cmbOutboundTemplate.getItem(1));
				setOutboundSelection(this.cmbOutboundTemplate.getItem(this.cmbOutboundTemplate.getSelectionIndex()));
				this.btnTest.setEnabled(true);
			}
			else
			{
				this.cmbOutboundTemplate.setText(this.cmbOutboundTemplate.getItem(0));
			}
		}
	}

	/**
	 * Enables the four inbound EDI boxes and restores their last stored choices from
	 * ClientController.
	 */
	private void enableEDIInboundValidationButtons()
	{
		this.btnElementValidation.setEnabled(true);
		this.btnSegmentValidation.setEnabled(true);
		this.btnTransactionSetValidation.setEnabled(true);
		this.btnFunctionalGroupValidation.setEnabled(true);

		this.btnElementValidation.setSelection(ClientController.getTestTemplateElementValidation());
		this.btnSegmentValidation.setSelection(ClientController.getTestTemplateSegmentValidation());
		this.btnTransactionSetValidation.setSelection(ClientController.getTestTemplateTransactionSetValidation());
		this.btnFunctionalGroupValidation.setSelection(ClientController.getTestTemplateFunctionalGroupValidation());
	}

	/**
	 * Outbound counterpart: enables the four boxes and restores their stored choices.
	 */
	private void enableEDIOutboundValidationButtons()
	{
		this.btnOutboundElementValidation.setEnabled(true);
		this.btnOutboundSegmentValidation.setEnabled(true);
		this.btnOutboundTransactionSetValidation.setEnabled(true);
		this.btnOutboundFunctionalGroupValidation.setEnabled(true);

		this.btnOutboundElementValidation.setSelection(ClientController.getTestTemplateOutboundElementValidation());
		this.btnOutboundSegmentValidation.setSelection(ClientController.getTestTemplateOutboundSegmentValidation());
		this.btnOutboundTransactionSetValidation.setSelection(ClientController.getTestTemplateOutboundTransactionSetValidation());
		this.btnOutboundFunctionalGroupValidation.setSelection(ClientController.getTestTemplateOutboundFunctionalGroupValidation());
	}

	/**
	 * Disables and unchecks the four inbound EDI boxes and resets their ClientController flags to
	 * false, so earlier sub-choices are not kept once the boxes are disabled.
	 */
	private void disableEDIInboundValidationButtons()
	{
		this.btnElementValidation.setEnabled(false);
		this.btnSegmentValidation.setEnabled(false);
		this.btnTransactionSetValidation.setEnabled(false);
		this.btnFunctionalGroupValidation.setEnabled(false);

		this.btnElementValidation.setSelection(false);
		this.btnSegmentValidation.setSelection(false);
		this.btnTransactionSetValidation.setSelection(false);
		this.btnFunctionalGroupValidation.setSelection(false);

		ClientController.setTestTemplateElementValidation(false);
		ClientController.setTestTemplateSegmentValidation(false);
		ClientController.setTestTemplateFunctionalGroupValidation(false);
		ClientController.setTestTemplateTransactionSetValidation(false);
	}

	/**
	 * Outbound counterpart: disables, unchecks and resets the stored outbound EDI flags.
	 */
	private void disableEDIOutboundValidationButtons()
	{
		this.btnOutboundElementValidation.setEnabled(false);
		this.btnOutboundSegmentValidation.setEnabled(false);
		this.btnOutboundTransactionSetValidation.setEnabled(false);
		this.btnOutboundFunctionalGroupValidation.setEnabled(false);

		this.btnOutboundElementValidation.setSelection(false);
		this.btnOutboundSegmentValidation.setSelection(false);
		this.btnOutboundTransactionSetValidation.setSelection(false);
		this.btnOutboundFunctionalGroupValidation.setSelection(false);

		ClientController.setTestTemplateOutboundElementValidation(false);
		ClientController.setTestTemplateOutboundSegmentValidation(false);
		ClientController.setTestTemplateOutboundFunctionalGroupValidation(false);
		ClientController.setTestTemplateOutboundTransactionSetValidation(false);
	}

	/**
	 * Looks up the template info on every call, using selectedGroupName and the inbound name plus
	 * ".xml"; with no inbound choice it answers false.
	 */
	public boolean isInboundEDI()
	{
		if ((this.selectedInbound != null) && (!this.selectedInbound.equals("")))
		{
			Map thInfo = Utils.getAllTemplateInfo(this.selectedGroupName, "inbound_templates", this.selectedInbound
					+ ".xml");
			return "EDI".equals(thInfo.get("FILETYPE"));
		}
		return false;
	}

	/**
	 * selectedOutbound must be "group/name": the first part is the group and the second the file
	 * stem, for example "Billing/Invoice" gives group Billing and Invoice.xml. With no slash,
	 * index 1 does not exist and an ArrayIndexOutOfBoundsException is thrown.
	 */
	public boolean isOutboundEDI()
	{
		if ((this.selectedOutbound != null) && (!this.selectedOutbound.equals("")))
		{
			String[] outboundInfo = this.selectedOutbound.split("\\/");
			Map thInfo = Utils.getAllTemplateInfo(outboundInfo[0], "outbound_templates", outboundInfo[1] + ".xml");
			return "EDI".equals(thInfo.get("FILETYPE"));
		}
		return false;
	}

	/**
	 * Master boxes that are still enabled take the user's stored choice, while disabled ones keep
	 * the state forced on them. The EDI sub-boxes on each side are then enabled only when that
	 * side's template is EDI and its master box is checked; otherwise they are disabled and reset.
	 */
	private void populateValidationButtons()
	{
		if (this.btnUseInValidation.isEnabled())
		{
			this.btnUseInValidation.setSelection(ClientController.getTestTemplateUseInboundValidation());
		}
		if (this.btnUseOutValidation.isEnabled())
		{
			this.btnUseOutValidation.setSelection(ClientController.getTestTemplateUseOutboundValidation());
		}
		if ((isInboundEDI()) && (this.btnUseInValidation.getSelection()))
		{
			enableEDIInboundValidationButtons();
		}
		else
		{
			disableEDIInboundValidationButtons();
		}
		if ((isOutboundEDI()) && (this.btnUseOutValidation.getSelection()))
		{
			enableEDIOutboundValidationButtons();
		}
		else
		{
			disableEDIOutboundValidationButtons();
		}
	}
}
