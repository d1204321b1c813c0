/*
 * Runs a template translation test from the test-template screen and shows its output. init copies
 * directory settings from ClientController into the BridgeGateController singleton. test then
 * writes the typed test data to a file in the data archive directory, runs either an outbound-only
 * or an inbound-to-outbound test through BridgeGateWFAPI, and writes the output to
 * testTemplateResults.html or .xml. After that it fills the sash's message area and browsers:
 * displayResults builds one browser page per outbound data stream of the first send data, and
 * showResults puts those browsers into tabs. The four viewer methods read the static resultFile
 * that test sets, so they only work after a test has written it.
 */
package com.norsalor.bridgegate.gui.screen.testtemplate;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.OutboundTemplate;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.TemplateOptions;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.gui.ExceptionScreen;
import com.norsalor.bridgegate.gui.comp.HexViewer;
import com.norsalor.bridgegate.gui.comp.PreferencesDialog;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.control.StatusbarManager;
import com.norsalor.bridgegate.gui.screen.testing.DataViewerDialog;
import com.norsalor.bridgegate.gui.screen.testing.HexViewerDialog;
import com.norsalor.bridgegate.gui.screen.testing.TextViewerDialog;
import com.norsalor.bridgegate.gui.utils.HTMLString;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.workflow.BridgeGateWFAPI;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabItem;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * All members are static, so resultFile and resultBrowsers are shared by every test run started
 * from the screen.
 */
public class TestTemplateController {

	/**
	 * These are read once, when the class is first used, so Session must already hold DISPLAY and
	 * SHELL by then; later changes to those attributes are not seen here.
	 */
	static Display display = (Display)Session.getAttribute("DISPLAY");
	static Shell shell = (Shell)Session.getAttribute("SHELL");
	/**
	 * Set only by test, to the top-level results file. It stays null until a test reaches the
	 * write step, and the viewer methods check for that null.
	 */
	static File resultFile;
	/**
	 * These markers are written around the results in the HTML case; the viewer methods cut out
	 * the text between them to recover the escaped results.
	 */
	static String preResult = "</head><body><pre>";
	static String postResult = "</pre></body></html>";
	/**
	 * The same list instance is cleared and refilled on every displayResults call, so a list
	 * returned earlier changes with the next call.
	 */
	private static List<Browser> resultBrowsers;
	
	/**
	 * Must run before test, which reads the data archive root from the BridgeGateController
	 * singleton to place its input file.
	 */
	public static void init(){
		BridgeGateController.getInstance().setAccountRootDir(ClientController.getAccountRootDir());
		BridgeGateController.getInstance().setDataArchiveRootDir(ClientController.getDataArchive());
		BridgeGateController.getInstance().setDataTempRootDir(ClientController.getDataTemp());
		BridgeGateController.getInstance().setBridgeGateRootDir("..\\");
		BridgeGateController.getInstance().setRootDrive("\\");
	}
	
	/**
	 * Steps run in order: normalise the encodings, write the input file, run the test, write the
	 * results file, then render messages and browsers. Any exception from these steps ends in one
	 * error box that shows the exception message.
	 */
	public static void test(String selectedGroupName, String selectedInbound, String outAggregateName, TemplateOptions inboundTemplateOptions, TemplateOptions outboundTemplateOptions, String testData, String inEncoding, String outEncoding){
		// DEFAULT_ENCODING is the GUI's value for no explicit encoding; null is passed on in its
		// place.
		if (inEncoding.equals("DEFAULT_ENCODING")) {
			inEncoding = null;
		}
		if (outEncoding.equals("DEFAULT_ENCODING")) {
			outEncoding = null;
		}
		try {
			// Ensure data archive directory exists
			File dataArchive = new File(BridgeGateController.getInstance().getDataArchiveRootDir());
			// mkdirs also creates any missing parent directories of the archive root.
			if(!dataArchive.exists()){
				dataArchive.mkdirs();
			}
			dataArchive = null;
			
			ClientSashForm currentSash = (ClientSashForm)Session.getAttribute("CURRENT_SASH");
			TestTemplateSash sash = (TestTemplateSash)currentSash;
			
			String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
			Account account =  (Account)Session.getAttribute("ACCOUNT_OBJECT");
			// Session must hold an Account under ACCOUNT_OBJECT; a missing one throws here and
			// ends in the outer catch's error box.
			String accountId =  account.getAccountId();
			
			// The outbound name must have the form group/template. For example, groupA/orderOut
			// splits at the first slash into group groupA and template orderOut, while a name with
			// no slash stops the test with an error box.
			if(outAggregateName.indexOf("/")==-1){
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				box.setMessage(LocalizedText.getLocalizedString("BOX_SEL_OUT_TEM_TO_TEST"));
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
				return;
			}
			String outWorkflowGroupName = outAggregateName.substring(0, outAggregateName.indexOf("/"));
			String outTemplateName = outAggregateName.substring(outAggregateName.indexOf("/")+1);
			
			StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_TRANSLATING"));
			
			String results = "";
			
			File file = null;
			try {
				file = new File(BridgeGateController.getInstance().getDataArchiveRootDir() + "/testTemplateData.dat");
				// When no encoding, JISAutoDetect or the default value is given, the input file is
				// written in UTF-8, and that UTF-8 value is also what the test call receives as
				// the input encoding.
				if(inEncoding == null || inEncoding.equals("JISAutoDetect")|| inEncoding.equals("DEFAULT_ENCODING")){
					inEncoding = "UTF-8";
				}
				BufferedWriter out = UnicodeSupport.createBufferWriter(file, inEncoding);
				out.write(testData);
				out.flush();
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
					
			// Both paths are relative to the account. For example, account acct, group g1 and
			// inbound in1 give acct/g1/inbound_templates/in1.xml, and outbound group groupA gives
			// acct/groupA/outbound_templates.
			String inTemplate = accountName + "/" + selectedGroupName + "/" + "inbound_templates" + "/" + selectedInbound + ".xml";
			String outTempFolder =  accountName + "/" + outWorkflowGroupName + "/" + "outbound_templates";
			
			BridgeGateWFAPI bgwfapi = new BridgeGateWFAPI();
			// These two flags put the workflow session into test mode before either test call.
			bgwfapi.getWfSession().setTestDBAccess(true);
			bgwfapi.getWfSession().setTestTemplate(true);
			
			// An inbound that is empty, or equal to the empty-combo or select prompt text, counts
			// as not chosen, so only the outbound template is run against the raw test data.
			// Otherwise the data passes through the inbound template first, with both template
			// option sets.
			if (selectedInbound == null || selectedInbound.length() == 0 || selectedInbound.equals(LocalizedText.getLocalizedString("EMPTY_COMBO")) || selectedInbound.equals(LocalizedText.getLocalizedString("SELECT"))) {
				//template test
				results = bgwfapi.testStaticTemplate(accountName, accountId, selectedGroupName, outTempFolder, outTemplateName+".xml" ,BridgeGateController.getInstance().getDataArchiveRootDir() ,"testTemplateData.dat", inEncoding, outEncoding, sash.btnDisplaySystemDetails.getSelection(), "testtempout.txt");
			} else {
				//end to end test
				results = bgwfapi.testTemplates(accountName, accountId, selectedGroupName, inTemplate, outTempFolder, outTemplateName+".xml",BridgeGateController.getInstance().getDataArchiveRootDir() ,"testTemplateData.dat", inEncoding, outEncoding, sash.btnDisplaySystemDetails.getSelection(),  inboundTemplateOptions,  outboundTemplateOptions, "testtempout.txt");
			}
			// delete input data file
			file.delete();
			
			// The template is loaded only to read its file type; the two selected-template
			// attributes are then cleared from Session.
			OutboundTemplateMaintenance otMaint = Session.getOutboundTemplate(outTempFolder, outTemplateName+".xml", false);
			Session.setAttribute("SELECTED_OUTBOUND_TEMPLATE_MAINTENANCE",null);
			Session.setAttribute("SELECTED_OUTBOUND_TEMPLATE",null);
			
			boolean isXML = false;
			if (otMaint != null) {
				isXML = "XML".equals(otMaint.getFileType());				
			}
			// Results over 1,000,000 chars are handled by type. XML output is replaced entirely by
			// the notice, while other output keeps its first 1,000,000 chars followed by the
			// notice. For example, 1,200,000 chars of text shrink to 1,000,000 plus the notice.
			if (isXML && results.length() > 1000000) {
				results = LocalizedText.getLocalizedString("MSG_DATA_TOO_LARGE_TO_DISPLAY") + "\r\n "  + file.getAbsolutePath();
			} else if (results.length() > 1000000) {
				results = results.substring(0, 1000000);	
				results = results + "\r\n\r\n " + LocalizedText.getLocalizedString("MSG_DATA_TOO_LARGE_TO_DISPLAY") + "\r\n "  + file.getAbsolutePath();
			}
			String extensionToUse = "html";
			if (isXML) {
				extensionToUse = "xml";
			}
			// In the HTML case the results are escaped and wrapped in preResult and postResult, so
			// the browser shows them as preformatted text.
			if ("html".equals(extensionToUse)) {
				resultFile = new File("testTemplateResults.html");
				BufferedWriter out = UnicodeSupport.createBufferWriter(resultFile, outEncoding);
				out.write("<html><head>");
				// Some encoding names are written out differently as the page charset: JIPSE and
				// KEIS are declared as UTF-8, and OI-Shift_JIS as SJIS. With a null encoding no
				// meta tag is written.
				String htmlEncodingForDisplay = outEncoding;
				if ("JIPSE".equals(htmlEncodingForDisplay)) {
					htmlEncodingForDisplay = "UTF-8";
				}
				if ("KEIS".equals(htmlEncodingForDisplay)) {
					htmlEncodingForDisplay = "UTF-8";
				}
				if ("OI-Shift_JIS".equals(htmlEncodingForDisplay)) {
					htmlEncodingForDisplay = "SJIS";
				}
				if (htmlEncodingForDisplay != null) {
					out.write("       <meta http-equiv=\"content-type\" content=\"text/html; charset=" + htmlEncodingForDisplay + "\">");
				}
				// Angle brackets are replaced so that markup in the output shows as text instead
				// of being rendered.
				results = results.replace("<", "&lt");
				results = results.replace(">", "&gt");
				out.write(preResult + results + postResult);
				out.flush();
				out.close();
			} else if ("xml".equals(extensionToUse)) {
				// XML output is written raw, without the markers, so the viewer methods find
				// nothing to cut and keep the whole file.
				resultFile = new File("testTemplateResults.xml");
				BufferedWriter out = UnicodeSupport.createBufferWriter(resultFile, outEncoding);
				out.write(results);
				out.flush();
				out.close();
			}
			file.deleteOnExit();
			
			// The status container of the test workflow item carries the messages; when it is null
			// nothing is rendered and an error box is shown instead.
			WFSession session = bgwfapi.getWfSession();
			StatusContainer sc = session.getTestWorkflowItem().getStatusContainer();
			
			if (sc != null) {
				String valDelim = "<br>";
				// Validation errors of an inbound EDI are separated by a blank line instead of a
				// single break.
				if (sash.isInboundEDI()) {
					valDelim = "<br><br>";
				}
				// Each message list is joined with <br> and passed through expandCoreSubString;
				// later the <br> markers become line breaks in the message area.
				String valErrs = LocalizedText.expandCoreSubString(GeneralUtil.tokenize(sc.getValidationErrors(),valDelim));
				String error = LocalizedText.expandCoreSubString(GeneralUtil.tokenize(sc.getProcessingErrorsIterable(),"<br>"));
				String status = LocalizedText.expandCoreSubString(GeneralUtil.tokenize(sc.getStatusMessagesIterable(),"<br>"));
				String transErrs = LocalizedText.expandCoreSubString(GeneralUtil.tokenize(sc.getTranslationError(),"<br>"));
				
				if(status.length()==0){status="";}
				if(transErrs.length()==0){transErrs="";}
				if(valErrs.length()==0){valErrs="";}
				if(error.length()==0){error="";}
				
				// The first cached browser always shows the top-level results: the prepared
				// no-output page when the results are empty, otherwise the file just written.
				Browser browser = sash.browserCache.get(0);				
				File noOutboundData = sash.noOutboundData;
				String messages = "";

				if(results.length()==0) {
					messages = messages + LocalizedText.getLocalizedString("BOX_RESULTS_OF_TRANSLATED_DATA") + "\r\n";
					browser.setUrl(noOutboundData.getAbsolutePath());
				} else {
					messages = messages + LocalizedText.getLocalizedString("BOX_RESULTS_OF_TRANSLATED_DATA") + "\r\n";
					browser.setUrl(resultFile.getAbsolutePath());
				}
			
				// The message area is rebuilt with setText, then each non-empty section is
				// appended and styled by character offset. startPointer tracks where the next
				// section starts.
				StyledText text = sash.messageArea;
				StyleRange style1;
				
				int startPointer = 0;
				text.append("\r\n ");

				messages = messages.replaceAll("<br>", "\r\n ");
				
				text.setText(messages);
				text.append("\r\n\r\n ");
				
				// The heading range covers exactly the length of messages and uses bold in the
				// dialog title font.
				style1 = new StyleRange();
			    style1.start = 0;
			    style1.length = messages.length();
			    startPointer = messages.length();
			    
			    style1.fontStyle = SWT.BOLD;
			    style1.font = Session.getDialogTitleFont();
			    
			    text.setStyleRange(style1);
			   
			    valErrs = valErrs.replaceAll("<br>", "\r\n ");
			    if(valErrs.trim().length()>0) {
				    text.append(valErrs);
				    text.append("\r\n\r\n ");
				    	
					// Worked offsets: with a 30-char heading and a 20-char validation block, this
					// range starts at 30 with length 24, and the next section starts at 54.
					style1 = new StyleRange();
				    style1.start = startPointer;
				    startPointer = startPointer + valErrs.length() + 4;
				    style1.length = valErrs.length() + 4;
				    style1.foreground = Session.getRed();
				    text.setStyleRange(style1);
			    }
			    
			    error = error.replaceAll("<br>", "\r\n ");
			    if(error.trim().length()>0) {
				    text.append(error);
				    text.append("\r\n\r\n ");
	
					style1 = new StyleRange();
				    style1.start = startPointer;
				    startPointer = startPointer + error.length() + 4;
				    style1.length = error.length() + 4;
				    style1.foreground = Session.getRed();
				    text.setStyleRange(style1);
			    }
	 
			    transErrs = transErrs.replaceAll("<br>", "\r\n ");
			    if(transErrs.trim().length()>0) {
				    text.append(transErrs);
				    text.append("\r\n\r\n ");
					
					style1 = new StyleRange();
				    style1.start = startPointer;
				    startPointer = startPointer + transErrs.length() + 4;
				    style1.length = transErrs.length() + 4;
				    style1.foreground = Session.getRed();
				    text.setStyleRange(style1);
			    }
	
			    status = status.replaceAll("<br>", "\r\n ");
			    if(status.trim().length()>0){
				    text.append(status);
				    text.append("\r\n\r\n ");
				    
					// Status messages get a style range but no colour, so unlike the three error
					// sections they keep the default foreground.
					style1 = new StyleRange();
				    style1.start = startPointer;
				    startPointer = startPointer + status.length() + 4;
				    style1.length = status.length() + 4;		 
				    text.setStyleRange(style1);
			    }
	 
				// Per-stream browsers are built and put into tabs only on this path, where a
				// status container was found.
				showResults(displayResults(session,sash),sash);
				StatusbarManager.setPanel1(LocalizedText.getLocalizedString("LBL_TRANSLATION_COMPLETE"));
			}else{
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				box.setMessage(LocalizedText.getLocalizedString("BOX_UNABLE_DET_RESULTS_OF_TEST__CONTACT_TECH_SUPP_IF_CONTINUES"));	
				box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
				box.open();
			}
		} catch (Exception testE){
			MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
			box.setMessage(LocalizedText.getLocalizedString("BOX_UNABLE_DET_RESULTS_OF_TEST__CONTACT_TECH_SUPP_IF_CONTINUES_WITH_EXCEPTION") +  " " + testE.getMessage());	
			box.setText(LocalizedText.getLocalizedString("BOX_ERR"));
			box.open();
			testE.printStackTrace();
		}

	}
	
	/**
	 * Always disposes item 0 until the folder is empty, because each dispose shifts the remaining
	 * items down.
	 */
	private static void resetTabs(TestTemplateSash sash) {
		while (sash.dynamicTabs.getItems().length >= 1) {
			sash.dynamicTabs.getItem(0).dispose();
		} 		
	}
	
	/*
	 * Display all test results in browsers
	 */
	private static List<Browser> displayResults(WFSession session, TestTemplateSash sash) {

		// Old tabs are removed first, so the folder holds only the browsers of this run.
		resetTabs(sash);	
		
		if(resultBrowsers == null){
			resultBrowsers = new ArrayList<Browser>(1);
		}
		
		resultBrowsers.clear();
	
		// Only the first send data of the workflow is shown. If there is none, or it has no
		// session, the empty list is returned.
		SendData sendData = session.getWorkflow().getFirstSendData();
		
		if (sendData != null && sendData.getWfSession() != null) {
			boolean maxResultsMessageDisplayed = false;
			String ENCODING_META = "<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>";
			// The configured maximum is in kilobytes and is used as a character count; for
			// example, 500 gives 512,000 chars.
			int maxSendDataSize = Integer.parseInt(ClientController.getMaxResultsSizeForSendData());
			maxSendDataSize = maxSendDataSize * 1024;
			int resultNum = 1;
			// Output streams are grouped by outbound id. The list for this send data's id is
			// walked, and streams of size zero are skipped.
			Map<String,ArrayList<DataStream>> outMap = sendData.getWfSession().getTmpOutboundFileNames();
			if (outMap == null) {
				return resultBrowsers;
			}
			int counter = 0;
			List<DataStream> fileList = outMap.get(sendData.getOutboundId());
			for (DataStream ds : fileList) {
				counter++;
			try {
				if (ds.getDataStreamSize() > 0) {
			try {
				if (ds.getDataStreamSize() > 0) {
					String resultData = "";
					String encoding = "";
					String browserUrl = "useHTML";
					StringBuffer resultsBF = new StringBuffer();
					//get encoding
					OutboundTemplate outTemplate = sendData.getOutboundTemplate();
					if (outTemplate != null) {
						encoding = (String)outTemplate.getAdapterAttributeMap().get("ENCODING");
					}
					//data type
					StatusContainer sc = sendData.getStatusContainer();
					@SuppressWarnings("rawtypes")
					Map hm= sc.getWfItemVariables();
					// A DATA_TYPE taken from the workflow item variables wins; the type is derived
					// here only when that value is blank.
					String dataType = (String)hm.get("DATA_TYPE");
					if (dataType == null || dataType.trim().length() == 0) {
						if ("ENCODING_BYTES".equalsIgnoreCase(encoding)) {
							dataType = "ENCODING_BYTES";
						} else if(ds != null){
							BufferedReader in = ds.getAsBufferedReader(encoding);
							//check if xml
							try{
								// A trial SAX parse runs with external entities and external DTD
								// loading turned off. If the parse completes, the stream is XML;
								// any failure is logged at debug level and leaves dataType null,
								// so the stream is treated as text.
								SAXParserFactory factory = SAXParserFactory.newInstance();
								factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
								factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
								factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
								SAXParser parser= factory.newSAXParser();
						        parser.parse(new InputSource(in), new DefaultHandler());
						        dataType = "XML";
							}catch(SAXException ex){
								Log.debug(TestTemplateController.class, " createSendDataResults() SAXException thrown, Not a XML file: "  ,ex);
							}
							catch (Exception ex) {
								Log.debug(TestTemplateController.class, " createSendDataResults() Exception thrown, not an XML file: "  ,ex);
							}
						}
					}
					// Byte data is not read as text; the message points at the temporary file
					// written further below under the same name.
					if ("ENCODING_BYTES".equalsIgnoreCase(dataType)) {
						Transaction trans = session.getTransaction();
						//temporary file path
						String tmpFileName = trans.getTransactionId() + "." + trans.getAccountName() + "." + session.getWorkflowName() + "." + session.getWorkflow().getId() + "." + sendData.getId() +".TMP";
						String testFilePath = BridgeGateController.getInstance().getDataArchiveRootDir() + "/" + tmpFileName;
						resultData = LocalizedText.getLocalizedString("MSG_DATA_IS_BYTES") + "\r\n" + testFilePath;
						
					} else if ("XML".equals(dataType) && ds.getFile() != null && ds.getDataStreamSize() > maxSendDataSize) {
						resultData = LocalizedText.getLocalizedString("MSG_DATA_TOO_LARGE_TO_DISPLAY") + "\r\n" + ds.getFile().getAbsolutePath();
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_DATA_TOO_LARGE_TO_DISPLAY_HOW_TO_MODIFY_SEND_DATA"));
						dt.setNextPlaceHolder(ClientController.getMaxResultsSizeForSendData());
						resultData = resultData + "\r\n\r\n" + dt.getText();
					} else if (ds.getFile() != null && ds.getDataStreamSize() > maxSendDataSize) {
						// Oversized text keeps the chars returned by a single read, up to
						// maxSendDataSize, followed by the notice and the instructions.
						BufferedReader in = ds.getAsBufferedReader(encoding);
						char[] inChar = new char[maxSendDataSize];
						int size = in.read(inChar);
						resultsBF.append(inChar,0, size);
						in.close();
						
						resultData = resultsBF.toString();
						resultData = resultData + "\r\n\r\n" + LocalizedText.getLocalizedString("MSG_DATA_TOO_LARGE_TO_DISPLAY") + "\r\n" + ds.getFile().getAbsolutePath();
						DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MSG_DATA_TOO_LARGE_TO_DISPLAY_HOW_TO_MODIFY_SEND_DATA"));
						dt.setNextPlaceHolder(ClientController.getMaxResultsSizeForSendData());
						resultData = resultData + "\r\n\r\n" + dt.getText();
					} else {
						// Streams within the limit are read fully, in 1,048,576-char chunks, until
						// read returns -1.
						BufferedReader in = ds.getAsBufferedReader(encoding);
						char[] inChar = new char[1048576];
						int size = 0;
						while ((size = in.read(inChar)) > -1) {
							resultsBF.append(inChar,0,size);
						}
						in.close();
						
						resultData = resultsBF.toString();	
						
					}
					//create results file based on data type ( if it has not already been created )
					File resultDataFile = null;
					
					// Picks the file behind the browser page. Bytes are copied to the temporary
					// file, streams with no file are written to the archive directory under their
					// own name, and file-backed streams use their file directly.
					if ("ENCODING_BYTES".equalsIgnoreCase(dataType)) {
						Transaction trans = session.getTransaction();
						//create temporary file
						String tmpFileName = trans.getTransactionId() + "." + trans.getAccountName() + "." + session.getWorkflowName() + "." + session.getWorkflow().getId() + "." + sendData.getId() +".TMP";
						String testFilePath = BridgeGateController.getInstance().getDataArchiveRootDir() + "/" + tmpFileName;
						File file2 = new File(testFilePath);
				    	try {
				    		if(!file2.exists()){
				    			file2.createNewFile();
				    		}
				    		FileOutputStream os = null;
				    		InputStream io = null;
				    		byte[] theBytes = ds.getAsByteArray();
				    		// A null or empty byte array leaves the temporary file empty.
				    		if(theBytes!=null && theBytes.length>0) {
				    			io = new ByteArrayInputStream(theBytes);
								byte[] bytes = new byte[1048576];
								int byteCount = 0 ;
								os = new FileOutputStream(file2);
				    			while((byteCount = io.read(bytes,0,1048576))>-1) {
				    				os.write(bytes,0, byteCount);
				    			}
				    		}
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						file2.deleteOnExit();
						resultDataFile = file2;
					} else if (ds.getFile() == null) {
						// The file is written only when there is text and no file of that name
						// exists yet, so an existing file is left as it is. deleteOnExit removes
						// it when the JVM ends.
						String resultDataFilePath = BridgeGateController.getInstance().getDataArchiveRootDir() + File.separator + ds.getFileName();
						resultDataFile = new File(resultDataFilePath);
						if (ds.getFile() == null) {
							try {
								if(resultData.length()>0){
									if(!resultDataFile.exists()){
										resultDataFile.createNewFile();
									
										BufferedWriter out = UnicodeSupport.createBufferWriter(resultDataFile, encoding);
										out.write(resultData);
										out.flush();
										out.close();
									}
								}
								resultDataFile.deleteOnExit();
							} catch (Exception ex1){
								ex1.printStackTrace();
							}
						}					
					} else {
						resultDataFile = ds.getFile();
					}
					
					//Create the html wrapper
					String html =  "<html><head><STYLE>"+
							"	td {"+
							"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif;"+
						      "	font-size: 11px;"+
						      "}"+
						    "li {"+
						    "font-family: Verdana, Geneva, Arial, Helvetica, sans-serif;"+
						    "font-size: 11px;"+
						    "}"+
						    	".bigger {"+
						    	"font-family: Verdana, Geneva, Arial, Helvetica, sans-serif;"+
						    	"font-size: 18px;}</STYLE>";
					
					// The wrapper page is always declared as UTF-8 and written in UTF-8 below,
					// whatever the stream encoding is.
					html = html + ENCODING_META + "</head>";
					html = html + "<body><table width=100%><tr><td><hr></td></tr><tr><td class=bigger><b>" +LocalizedText.getLocalizedString("MSG_DATA_TRANSLATION_RESULTS") + "</b></td></tr><tr><td><P>"; 	
					
					// Empty result data shows only the no-data message.
					if(resultData.length()==0){
						html = html + LocalizedText.getLocalizedString("MSG_NO_DATA_WAS_PRODUCED");
					} else {					
					
					//Put the data in the html body
					html = html + "<P><hr>" + LocalizedText.getLocalizedString("MSG_HERE_ARE_THE_RESULTS") + "<P>";
					html = html  + "<font face=courier>" ;
					html = html  + "<BR>";
					if ("XML".equals(dataType)) {
						// The XML notice is formatted as text; real XML is written to a sibling
						// file and shown in an iframe.
						if (resultData.startsWith(LocalizedText.getLocalizedString("MSG_DATA_TOO_LARGE_TO_DISPLAY"))) {
							resultData = new HTMLString(resultData).format();
							html = html + "<PRE>" +resultData + "</PRE>";
							html = html + "</font>";
						} else {
							// The iframe is 100 pixels narrower than the view's client area (900
							// for a 1000-pixel area) and 500 pixels high. Its relative SRC
							// resolves because the wrapper page and the XML file are both placed
							// in the data archive directory.
							Rectangle clientArea = sash.rightMainViewForm.getClientArea();
							int width = clientArea.width;
							html = html + "<TABLE WIDTH=100%><TR><TD ALIGN=CENTER><IFRAME SRC=\"" + resultDataFile.getName() + "_SEND_translationtest2.xml\" WIDTH=" + (width - 100) + " HEIGHT=500></IFRAME></TD></TR></TABLE>";
							html = html + "</font>";
							String testFilePath = BridgeGateController.getInstance().getDataArchiveRootDir() + "/" + resultDataFile.getName() + "_SEND_translationtest2.xml";
							File file2 = new File(testFilePath);
					    	try {
					    		if(!file2.exists()){
					    			file2.createNewFile();
									
									BufferedWriter out = UnicodeSupport.createBufferWriter(file2, encoding);
									out.write(resultData);
									out.flush();
									out.close();					
					    		}
					    		file2.deleteOnExit();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
					    	// For real XML the browser opens the XML file itself rather than the
					    	// wrapper page, which is still written below.
					    	browserUrl = file2.getAbsolutePath();
						}
					} else {
						// Output that already starts with <html is embedded raw; anything else is
						// formatted by HTMLString inside PRE.
						if(resultData.toLowerCase().startsWith("<html")) {
							//Show html as is.
							html = html + resultData;
						} else {
							resultData = new HTMLString(resultData).format();
							html = html + "<PRE>" +resultData + "</PRE>";
						}
						html = html + "</font>";
					}
					}
					// This local resultFile is separate from the static field, which keeps
					// pointing at the top-level results. The wrapper is written only if no file of
					// this name exists yet.
					String testFilePath = BridgeGateController.getInstance().getDataArchiveRootDir() + "/" + resultDataFile.getName() + "_SEND_translationtest.html";
					File resultFile = new File(testFilePath);
			    	try {
			    		if(!resultFile.exists()){
					    		resultFile.createNewFile();
								
								BufferedWriter out = UnicodeSupport.createBufferWriter(resultFile, "UTF-8");
								out.write(html);
								out.flush();
								out.close();
			    		}
			    		resultFile.deleteOnExit();
					} catch (Exception e1) {
						e1.printStackTrace();
					}


			    	// useHTML marks that no other URL was chosen, so the wrapper page is shown.
			    	if ("useHTML".equals(browserUrl)) {
			    		browserUrl = resultFile.getAbsolutePath();
			    	}					
					
			    	// At most 100 browsers are filled per call. Streams past that are not shown,
			    	// and a single warning per call names the send data.
			    	int maxResultsCount = 100;
					if (resultNum <= maxResultsCount) {										
						Browser browser = getMeABrowser(sash); 
						
						browser.setUrl(browserUrl);					
						resultBrowsers.add(browser);
						resultNum++;
					} else {
						if (maxResultsMessageDisplayed == false) {
							maxResultsMessageDisplayed = true;
						    MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
						    DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BOX_TOO_MANY_RESULTS_TO_DISPLAY"));
						
						   	WFSession wfSession = new WFSession();
						    // For a Data Stream adapter, the other message variant takes the limit
						    // as its first placeholder; in both variants the send data name fills
						    // the next one.
						    if ((sendData.getOutboundTemplate().getAdapterOrNull(wfSession,"") != null) && ("Data Stream".equals(sendData.getOutboundTemplate().getAdapter(wfSession,"").getAdapterType()))) {
						    	dt = new DynamicText(LocalizedText.getLocalizedString("BOX_TOO_MANY_RESULTS_TO_DISPLAY_DATASTREAM"));
						    	dt.setNextPlaceHolder("" + maxResultsCount);
						    }
						    dt.setNextPlaceHolder(sendData.getName());
						    box.setMessage(dt.getText());
	
						    box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
						    box.open();
						}
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		}
		return resultBrowsers;
	}
	
	/**
	 * Hands out cached browsers round robin: browserIndex moves forward and wraps to 0 on reaching
	 * MAX_BROWSERS, after which the earliest browsers are handed out again.
	 */
	private static Browser getMeABrowser(TestTemplateSash sash) {
		
		Browser browser;
		browser = sash.browserCache.get(sash.browserIndex++);

		if(sash.browserIndex == sash.MAX_BROWSERS) {
			sash.browserIndex = 0;
		}
		
		return browser;
	}
	
	/**
	 * Accepts either a single Browser, shown in an unnumbered tab, or the list from
	 * displayResults, shown as one tab per browser.
	 */
	private static void showResults(Object results,TestTemplateSash sash) {
		if(results instanceof Browser) {
			TabItem tabItem = new TabItem(sash.dynamicTabs, 3072);					
			tabItem.setText(LocalizedText.getLocalizedString("TAB_RESULT_"));
			tabItem.setControl((Browser)results);
		} else if (results instanceof ArrayList){
			ArrayList<Browser> resultBrowser = (ArrayList<Browser>)results;
			int size = resultBrowser.size();
			
	        for (int counter = 0;counter < size; counter++){		
				// add another tab to hold the results control
				
				TabItem tabItem = new TabItem(sash.dynamicTabs, 3072);
				
				// Tabs are numbered from 1, as in the result label followed by 1, only when there
				// is more than one result.
				if (size > 1) {
					tabItem.setText(LocalizedText.getLocalizedString("TAB_RESULT_") + (counter + 1));
				} else {
					tabItem.setText(LocalizedText.getLocalizedString("TAB_RESULT_"));
				}
				tabItem.setControl(resultBrowser.get(counter));
	        }
		}
		// On GTK a tab folder that resetTabs emptied reports a 1x1 client area until it is laid
		// out again, and the shown result browser keeps that size: it is sized once that is done.
		final org.eclipse.swt.widgets.TabFolder tabs = sash.dynamicTabs;
		tabs.getDisplay().asyncExec(() -> {
			if (!tabs.isDisposed() && tabs.getSelectionIndex() > -1 && tabs.getItem(tabs.getSelectionIndex()).getControl() != null)
				tabs.getItem(tabs.getSelectionIndex()).getControl().setBounds(tabs.getClientArea());
		});
	}
	
	/**
	 * The viewer methods share a pattern. Before any test they refuse with an info box. Otherwise
	 * they read resultFile in the encoding chosen in the destination combo and cut out the part
	 * between preResult and postResult.
	 */
	public static void showDataDialogForSelectedItem() {
		try {
			if (resultFile == null) {		
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				box.setMessage(LocalizedText.getLocalizedString("BOX_RUN_TEST_BEFORE_USING_VIEWER"));
				box.setText(LocalizedText.getLocalizedString("BOX_INFO"));
				box.open();
				return;
			}
			
			ClientSashForm currentSash = (ClientSashForm)Session.getAttribute("CURRENT_SASH");
			TestTemplateSash sash = (TestTemplateSash)currentSash;
		
			// The combo's displayed text is mapped back to its key; the default value becomes
			// null.
			String encoding = LocalizedText.getGUIKey(sash.cmbDestinationEncoding.getText());
			if ("DEFAULT_ENCODING".equals(encoding)) {
				encoding = null;
			}
			String data     = UnicodeSupport.getDataFromFileAsString(resultFile.getAbsolutePath(), encoding);
			// Cuts off everything up to the opening marker; the closing marker is cut next,
			// leaving just the escaped results for the dialog.
			if (data.indexOf(preResult) > -1) {
				data = data.substring(data.indexOf(preResult) + preResult.length());
			}
			if (data.indexOf(postResult) > -1) {
				data = data.substring(0, data.indexOf(postResult));
			}
			new DataViewerDialog(LocalizedText.getLocalizedString("LBL_DATA_VIEWER"), data, encoding);
		} catch (Exception e) {
			new ExceptionScreen(e);

		}
		
	}

	public static void showHexDialogForSelectedItem() {
		try {
			if (resultFile == null) {		
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				box.setMessage(LocalizedText.getLocalizedString("BOX_RUN_TEST_BEFORE_USING_VIEWER"));
				box.setText(LocalizedText.getLocalizedString("BOX_INFO"));
				box.open();
				return;
			}
			
			ClientSashForm currentSash = (ClientSashForm)Session.getAttribute("CURRENT_SASH");
			TestTemplateSash sash = (TestTemplateSash)currentSash;
		
			String encoding = LocalizedText.getGUIKey(sash.cmbDestinationEncoding.getText());
			if ("DEFAULT_ENCODING".equals(encoding)) {
				encoding = null;
			}
			String data     = UnicodeSupport.getDataFromFileAsString(resultFile.getAbsolutePath(), encoding);
			if (data.indexOf(preResult) > -1) {
				data = data.substring(data.indexOf(preResult) + preResult.length());
			}
			if (data.indexOf(postResult) > -1) {
				data = data.substring(0, data.indexOf(postResult));
			}
			// The hex width is computed from the text and its encoding; the one-element arrays
			// give the dialog a single data set.
			int hexWidth = HexViewer.determineWidthForHexViewer(data, encoding);
			new HexViewerDialog(LocalizedText.getLocalizedString("LBL_HEX_VIEWER"), new String [] { data }, encoding, new int [] {hexWidth}, new int [] { 0 });
		} catch (Exception e) {
			new ExceptionScreen(e);

		}
		
	}
	
	
	public static void showAsciiDialogForSelectedItem() {
		try {
			if (resultFile == null) {		
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				box.setMessage(LocalizedText.getLocalizedString("BOX_RUN_TEST_BEFORE_USING_VIEWER"));
				box.setText(LocalizedText.getLocalizedString("BOX_INFO"));
				box.open();
				return;
			}
			
			ClientSashForm currentSash = (ClientSashForm)Session.getAttribute("CURRENT_SASH");
			TestTemplateSash sash = (TestTemplateSash)currentSash;
		
			String encoding = LocalizedText.getGUIKey(sash.cmbDestinationEncoding.getText());
			if ("DEFAULT_ENCODING".equals(encoding)) {
				encoding = null;
			}
			String data     = UnicodeSupport.getDataFromFileAsString(resultFile.getAbsolutePath(), encoding);
			if (data.indexOf(preResult) > -1) {
				data = data.substring(data.indexOf(preResult) + preResult.length());
			}
			if (data.indexOf(postResult) > -1) {
				data = data.substring(0, data.indexOf(postResult));
			}
			// Unlike the other viewers, this dialog is given no encoding.
			new TextViewerDialog(LocalizedText.getLocalizedString("LBL_ASCII_VIEWER"), data);
		} catch (Exception e) {
			new ExceptionScreen(e);
		}
	}
	
	public static void showFileForSelectedItem() {
		try {
			
			if (resultFile == null) {		
				MessageBox box = new MessageBox(shell, SWT.OK | SWT.ICON_ERROR);
				box.setMessage(LocalizedText.getLocalizedString("BOX_RUN_TEST_BEFORE_USING_VIEWER"));
				box.setText(LocalizedText.getLocalizedString("BOX_INFO"));
				box.open();
				return;
			}
			

			// Opens the result file in the external program set in preferences; on Windows the
			// program is started through cmd.exe /c.
			if (resultFile.getAbsolutePath() != null && resultFile.getAbsolutePath().length() > 0) {
				String selectedProgram = ClientController.getResultViewer();
				try {	
					File file = new File(selectedProgram);					
					// A missing program file becomes an exception, so it follows the same path as
					// a failed launch below.
					if (!file.exists()) {
						throw new Exception("external app not found");
					}
					List<String> command = new LinkedList<String>();
					if (BridgeGateController.onWindows()) {
						command.add("cmd.exe");
						command.add("/c");
					}
					command.add(selectedProgram);
					command.add(resultFile.getAbsolutePath());
					ProcessBuilder builder = new ProcessBuilder(command);
					// The process is started and not waited on, and its output is not read.
					builder.start(); 
				} catch (Exception e) {
					e.printStackTrace();
					
					// On failure the user is asked whether to open preferences. Yes shows where
					// the viewer path is set and then opens the preferences dialog.
					MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO);
					DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("BOX_EXTERNAL_VIEWER_NOT_FOUND_OPEN_PREFS_DIALOG"));
					dt.setNextPlaceHolder(selectedProgram);
					box.setMessage(dt.getText());
					box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
					int result = box.open();
					if (result == SWT.YES) {
						box = new MessageBox(shell, SWT.OK);
						box.setMessage(LocalizedText.getLocalizedString("BOX_EXTERNAL_VIEWER_LOCATION_IN_PREFS_DIALOG"));
						box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
						box.open();
						new PreferencesDialog();
					}
				}			
			}
		
			
		} catch (Exception e) {
			new ExceptionScreen(e);
		}
	}


}
