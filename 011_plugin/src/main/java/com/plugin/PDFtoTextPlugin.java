/*
 * Extracts the content of one PDF chosen by a source path pattern: page text, page text as HTML,
 * or form fields as name=value lines. The result is either returned in the outbound map, cut to
 * 65536 characters, or appended to a destination file. execute reads the inbound arguments,
 * resolves the encoding and scans for matching files. It handles only the first match, passing it
 * to doExtract, which loads the document and routes it to the form or text-stripper extractor.
 * Those extractors read the outputTextValue and encoding fields and fill returnMap, all of which
 * execute sets first, so execute must run before them on the same instance.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.charset.OI_CharsetProvider;
import com.norsalor.util.EncodingUtil;
import com.norsalor.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;
import org.apache.pdfbox.pdmodel.interactive.form.PDNonTerminalField;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.tools.PDFText2HTML;

/**
 * A plugin to convert a PDF to text using Apache PDFBox library.
 */
public class PDFtoTextPlugin extends PluginBase
{

	private static final long serialVersionUID = 2l;
	/**
	 * Set by execute to true when no destination is given; the extractors then put the text under
	 * TEXT_OUTPUT instead of writing a file.
	 */
	private boolean outputTextValue = false;
	/**
	 * Charset name used only when writing to the destination file; execute resets it on every
	 * call.
	 */
	private String encoding = "UTF-8";
	/**
	 * Outbound values for the current call, replaced at the start of each execute and filled by
	 * the extract methods.
	 */
	private HashMap<String, String> returnMap;
	
	public PDFtoTextPlugin()
	{
	}

	public String getPluginDescription()
	{
		return LocalizedText.encodeKey("PDFtoTextPlugin_DESCR");
	}

	public HashMap execute(HashMap args)
			throws BridgeGateException
		{
			// A fresh map per call keeps a previous run's values out of this result;
			// initOutboundValues writes into it, so it must exist first.
			returnMap = new HashMap();
			// init the map values in case there is an error
			initOutboundValues();
			String pdfStr = (String) args.get("SOURCE_PDF_LOCATION");
			String dest = (String) args.get("DESTINATION_TEXT_LOCATION");
			dest = dest != null ? FileUtil.makePathConsistant(dest) : dest;
			encoding = args.get("ENCODING") == null ? "UTF-8" : 
							(String) args.get("ENCODING");
			String deleteSrcPdf = (String) args.get("DELETE_SOURCE_PDF");
			// Boolean.valueOf yields true only for "true" in any letter case, so a missing flag or
			// any other text means false.
			boolean deleteFlag = Boolean.valueOf(deleteSrcPdf);
			boolean isForm = Boolean.valueOf((String) args.get("IS_FORM"));
			boolean toHTML = Boolean.valueOf((String) args.get("TO_HTML"));

			appendStatusMessage("PDFtoTextPlugin configured SOURCE_PDF_LOCATION: " + pdfStr);
			if (pdfStr == null || pdfStr.trim().length() == 0)
			{
				appendErrorMessage("SOURCE_PDF" + " is a required param.");
				// Returns a new empty map, so the defaults put by initOutboundValues are not
				// returned when the source is missing.
				return new HashMap();
			}
			appendStatusMessage("PDFtoTextPlugin configured DESTINATION_TEXT_LOCATION: " + dest);
			outputTextValue = dest == null || dest.trim().isEmpty() ? true : false;
			if(encoding == null || encoding.length() ==0)
				encoding = "UTF-8";
			else {
				try
				{
					// The given name is mapped through getGUIKey; DEFAULT_ENCODING becomes the
					// controller's default, and a name the provider cannot resolve falls back to
					// UTF-8.
					encoding = LocalizedText.getGUIKey(encoding);
					if("DEFAULT_ENCODING".equals(encoding))
						encoding = BridgeGateController.getDefaultEncoding();
					Charset cs = OI_CharsetProvider.forName(encoding);
					if(cs == null)
					{
						appendErrorMessage("PDFtoTextPlugin:"+LocalizedText.encodeKey("_FRG_INVALID_ENCODING_USING_UTF8") + " " + encoding);
						encoding = "UTF-8";
					}


				} catch (Exception e)
				{
					appendErrorMessage("Error converting PDF" + e.getMessage());
				}
			}
			// make sure you limit to one file of patthern at a time
			try
			{
				String pdfSourceLocation = FileUtil.getPathFromFileName(pdfStr);
				pdfSourceLocation = pdfSourceLocation != null ? 
							FileUtil.makePathConsistant(pdfSourceLocation) : pdfSourceLocation;
				String pdfSourceMask = FileUtil.getFileNameFromPath(pdfStr);
				pdfSourceMask = pdfSourceMask != null ? 
						FileUtil.makePathConsistant(pdfSourceMask) : pdfSourceMask;
				// The source is split into a directory and a file-name mask for the scan. Only
				// files[0] is processed; with three matches HAS_MORE_DATA is TRUE so the caller
				// can run again for the rest.
				String[] files = FileUtil.getScannedFileList(pdfSourceLocation, pdfSourceMask);
				if (files != null && files.length > 0)
				{
					returnMap.put("DATA_FOUND", "TRUE");
					returnMap.put("HAS_MORE_DATA", files.length > 1 ? "TRUE" : "FALSE");
					File pdfSourcFile = new File(pdfSourceLocation + "/" +files[0]);
					// A missing or unreadable first match returns with DATA_FOUND already TRUE but
					// no output written.
					if (!pdfSourcFile.exists() || !pdfSourcFile.canRead())
						return returnMap;
					returnMap.put("SOURCE_PDF_LOCATION", pdfSourcFile.getAbsolutePath());
					
					boolean success = doExtract(pdfSourcFile, dest, isForm, toHTML);
					if (success)
					{
						appendStatusMessage("PDFtoTextPlugin extraction completed. ");
						// now delete the file
						if (deleteFlag)
						{
							// If the file cannot be deleted now, deletion is deferred to JVM exit.
							// The source is only removed after a successful extraction.
							if (!pdfSourcFile.delete())
							{
								pdfSourcFile.deleteOnExit();
							}
						}
					} else
					{
						appendStatusMessage("PDFtoTextPlugin unable to extract text from source PDF file. ");
					}
				} else
				{
					returnMap.put("DATA_FOUND", "FALSE");
					returnMap.put("HAS_MORE_DATA", "FALSE");

				}

			} catch (Exception e)
			{
				appendErrorMessage("Error extracting text from PDF file: " + e.getMessage());
			}
			return returnMap;
	}
	public boolean doExtract(File pdfSourcFile, String dest, boolean isForm, boolean toHTML)
	{
		boolean success = false;
		// Try-with-resources closes the loaded document even when extraction throws; any failure
		// is reported and yields false.
		try(PDDocument pdDoc = PDDocument.load(pdfSourcFile))
		{
		
			pdDoc.setAllSecurityToBeRemoved(true);
			if (isForm)
			{
				success = extractPDFForm(pdDoc, dest);
			} else
			{
				success = extractUsingPDFTextStripper(pdDoc, dest, toHTML);
			}
						
		} catch (Exception e)	
		{
			appendErrorMessage("Error extracting text from PDF file: " + e.getMessage());
		}
		return success;
	}
	public boolean extractUsingPDFTextStripper(PDDocument  pdDoc,String dest, boolean toHTML)
	{
		boolean success = false;
		try
		{
			PDFTextStripper stripper = new PDFTextStripper();
			if (toHTML)
			{
				// PDFText2HTML is a PDFTextStripper, so the same getText and writeText calls below
				// produce HTML instead of plain text.
				stripper = new PDFText2HTML();
			}
			// Orders text by its position on the page rather than by content-stream order.
			stripper.setSortByPosition(true);
			if (outputTextValue)
			{
				String textOutput = stripper.getText(pdDoc);
				// Caps the returned text at 65536 characters: a 70000-character result keeps its
				// first 65536, while shorter text is returned whole.
				returnMap.put("TEXT_OUTPUT", textOutput.substring(0, 
						textOutput.length() < 65536 ? textOutput.length() : 65536));
				success = true;
			} else
			{
				File destFile = new File(dest);
				File outDir = destFile.getParentFile();
				// Creates missing parent directories. A bare file name has no parent and is
				// written relative to the working directory.
				if (outDir != null)
					outDir.mkdirs();
				// Opened in append mode, so repeated runs with the same destination add to the
				// file rather than replacing it.
				try (FileOutputStream fos = new FileOutputStream(destFile, true);
						OutputStreamWriter osw = new OutputStreamWriter(fos, encoding))
				{
					stripper.writeText(pdDoc, osw);
					returnMap.put("DESTINATION_TEXT_LOCATION", destFile.getAbsolutePath());
					success = true;
				}	
			}
		} catch (Exception e)	
		{
			appendErrorMessage("Error extracting text from PDF file: " + e.getMessage());
		}
		return success;
	}
	public boolean extractPDFForm(PDDocument  pdDoc, String dest)
	{
		boolean success = false;
		try
		{
			PDDocumentCatalog pdCatalog = pdDoc.getDocumentCatalog();
			PDAcroForm acroForm = pdCatalog.getAcroForm();
			// Without an AcroForm, success stays false, so execute reports failure and does not
			// delete the source.
			if (acroForm == null)
			{
				appendStatusMessage("PDFtoTextPlugin no form found in PDF file. ");
			} else
			{

				List<PDField> fields = acroForm.getFields();
				StringBuilder pdfExtractSB = new StringBuilder();
				for (PDField field : fields)
				{
					// Each top-level field is flattened recursively into the shared builder.
					processField(field, field.getPartialName(), pdfExtractSB);
				}
				if (outputTextValue)
				{
					returnMap.put("TEXT_OUTPUT", pdfExtractSB.substring(0, 
							pdfExtractSB.length() < 65536 ? pdfExtractSB.length() : 65536));
					success = true;
				} else
				{
					File destFile = new File(dest);

					File outDir = destFile.getParentFile();
					if (outDir != null)
						outDir.mkdirs();
					try (
								FileOutputStream fos = new FileOutputStream(destFile, true);
								OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
								BufferedWriter bw = new BufferedWriter(osw))
					{
						bw.write(pdfExtractSB.toString());
						bw.flush();
						returnMap.put("DESTINATION_TEXT_LOCATION", destFile.getAbsolutePath());
						success = true;
					}
				}
			}
		} catch (Exception e)
		{
			appendErrorMessage("Error extracting text from PDF file form: " + e.getMessage());
		}
		return success;
	}
	/**
	 * Walks the field tree depth-first: non-terminal fields recurse into their children and only
	 * terminal fields produce output. Each line is the fully qualified name, which joins partial
	 * names with dots, then "=", the value or "" when null, and CRLF. For example, a field "city"
	 * under "address" holding Paris gives address.city=Paris.
	 */
	private void processField(PDField field, String sParent, StringBuilder pdfExtractSB)
			throws IOException
	{
	 String partialName = field.getPartialName();
	 
	  if (field instanceof PDNonTerminalField)
	  {
	     if (!sParent.equals(field.getPartialName()) && partialName != null)
	     {
	      sParent = sParent + "." + partialName;
	     }
	 
	     for (PDField child : ((PDNonTerminalField) field).getChildren())
	     {
	            processField(child, sParent,pdfExtractSB);
	     }
	  }
	  else
	  {
	    pdfExtractSB.append(field.getFullyQualifiedName()). append( "=");
	    pdfExtractSB.append(field.getValueAsString() != null ? field.getValueAsString() : "");
	    pdfExtractSB.append( "\r\n");
	  }
	}

	/**
	 * Defaults returned on early exits. DATA_FOUND and HAS_MORE_DATA start lowercase, while
	 * execute later sets them in uppercase.
	 */
	public void initOutboundValues()
	{
		returnMap.put("SOURCE_PDF_LOCATION", "");
		returnMap.put("DESTINATION_TEXT_LOCATION", "");
		returnMap.put("DATA_FOUND", "false");
		returnMap.put("HAS_MORE_DATA", "false");
		returnMap.put("TEXT_OUTPUT", "");
	}

	/**
	 * These names must match the keys put into returnMap.
	 */
	public ArrayList getOutboundMapNames()
	{
		ArrayList<String> outboundMapNames = new ArrayList<String>();
		outboundMapNames.add("SOURCE_PDF_LOCATION");
		outboundMapNames.add("DESTINATION_TEXT_LOCATION");
		outboundMapNames.add("DATA_FOUND");
		outboundMapNames.add("HAS_MORE_DATA");
		outboundMapNames.add("TEXT_OUTPUT");

		return outboundMapNames;
	}

	/**
	 * Plain strings are free-text arguments, while each PluginInboundArg pairs a name with its
	 * allowed choices. When IS_FORM is true, TO_HTML has no effect, because doExtract then sends
	 * the document to the form extractor.
	 */
	public ArrayList getInboundArgumentNames()
	{
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("SOURCE_PDF_LOCATION");
		inboundArgumentNames.add(new PluginInboundArg("ENCODING", EncodingUtil.getSendDataEncodings()));
		inboundArgumentNames.add("DESTINATION_TEXT_LOCATION");
		inboundArgumentNames.add(new PluginInboundArg("DELETE_SOURCE_PDF", new String[]
			{"FALSE", "TRUE"}));
		inboundArgumentNames.add(new PluginInboundArg("IS_FORM", new String[]
			{"FALSE", "TRUE"}));
		inboundArgumentNames.add(new PluginInboundArg("TO_HTML", new String[]
			{"FALSE", "TRUE"}));
		return inboundArgumentNames;
	}

}
