/*
 * Renders a mapping report as HTML by applying one of three XSL stylesheets, chosen by report
 * type, to a template file and writing the result to mapping_report.html in the mapping_reports
 * directory under the configured root. The paths are fixed when the class loads, from the
 * controller singleton's root directory. The stylesheet File objects are static fields set by the
 * constructor, so transform relies on an instance having been built. transform checks the type,
 * the stylesheet and the template in that order before running the XSLT, and main is a
 * command-line wrapper around it.
 */
package com.norsalor.bridgegate.reports;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;

import java.io.File;
import java.io.IOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class MappingReportGenerator {

	/**
	 * Resolved once during class initialisation, so a later change to the root directory does not
	 * affect the paths below.
	 */
	private static BridgeGateController bc = BridgeGateController.getInstance();
	private static String bgRoot = bc.getBridgeGateRootDir();

	public final static String INBOUND_REPORT = "INBOUND_REPORT";
	public final static String OUTBOUND_REPORT = "OUTBOUND_REPORT";
	public final static String WORKFLOW_REPORT = "WORKFLOW_REPORT";
	

	
	/**
	 * For a root of /opt/x this gives /opt/x/mapping_reports/, and the report is written to
	 * /opt/x/mapping_reports/mapping_report.html.
	 */
	public final static String MAPPING_REPORT_PATH = bgRoot + "/mapping_reports/";
	public final static String INBOUND_XSL_TEMPLATE_PATH_EN_US = MAPPING_REPORT_PATH + "inbound_template.xsl";
	public final static String OUTBOUND_XSL_TEMPLATE_PATH_EN_US = MAPPING_REPORT_PATH + "outbound_template.xsl";
	public final static String WORKFLOW_XSL_PATH_EN_US = MAPPING_REPORT_PATH + "workflow.xsl";

	
	/**
	 * Static and shared by every instance; each constructor call reassigns them to the same three
	 * paths.
	 */
	private static File inboundXSLTemplate, outboundXSLTemplate, workflowXSLTemplate;

	public MappingReportGenerator() {
		inboundXSLTemplate =  new File(INBOUND_XSL_TEMPLATE_PATH_EN_US);
		outboundXSLTemplate = new File(OUTBOUND_XSL_TEMPLATE_PATH_EN_US);
		workflowXSLTemplate = new File(WORKFLOW_XSL_PATH_EN_US);
	}
	
	public MappingReportGenerator(String locale) {
		this();
	}

	public void transform(String pathToTemplate, String type) throws BridgeGateException {
		// An unknown type fails with an unchecked IllegalArgumentException before any file is
		// checked, unlike the missing-file cases below, which raise the declared exception.
		if (!INBOUND_REPORT.equals(type) && !OUTBOUND_REPORT.equals(type)
				&& !WORKFLOW_REPORT.equals(type)) {
			throw new IllegalArgumentException("");
		}

		if (INBOUND_REPORT.equals(type)) {
			// The null check covers use before any constructor has run, since these are static
			// fields.
			if(inboundXSLTemplate == null || !inboundXSLTemplate.exists()) {
				throw new BridgeGateException("The Template Report could not be created.  The Inbound XSLT file "
						+ "at " + INBOUND_XSL_TEMPLATE_PATH_EN_US + " could not be located or opened.  "
						+ "Please make sure the XSLT file exists at the specified path and that the "
						+ "BRIDGEGATE_ROOT LOCATION element in your bridgegate.xml file is set properly.");
			}
		}

		if (OUTBOUND_REPORT.equals(type)) {
			if(outboundXSLTemplate == null || !outboundXSLTemplate.exists()) {
				throw new BridgeGateException("The Template Report could not be created.  The Outbound XSLT file "
						+ "at " + OUTBOUND_XSL_TEMPLATE_PATH_EN_US + " could not be located or opened.  "
						+ "Please make sure the XSLT file exists at the specified path and that the "
						+ "BRIDGEGATE_ROOT LOCATION element in your bridgegate.xml file is set properly.");
			}
		}
		
		if (WORKFLOW_REPORT.equals(type)) {
			if(workflowXSLTemplate == null || !workflowXSLTemplate.exists()) {
				throw new BridgeGateException("The Template Report could not be created.  The WORKFLOW XSLT file "
						+ "at " + WORKFLOW_XSL_PATH_EN_US + " could not be located or opened.  "
						+ "Please make sure the XSLT file exists at the specified path and that the "
						+ "BRIDGEGATE_ROOT LOCATION element in your bridgegate.xml file is set properly.");
			}
		}

		// The template path is used as given; a relative path resolves against the working
		// directory.
		File bridgegateTemplate = new File(pathToTemplate);

		if (bridgegateTemplate == null || !bridgegateTemplate.exists()) {
			throw new BridgeGateException("The Template Report could not be created.  The BridgeGate Template "
					+ "at " + pathToTemplate + " could not be located or opened.  "
					+ "Please make sure the Template exists at the specified path and that the "
					+ "BRIDGEGATE_ROOT LOCATION element in your bridgegate.xml file is set properly.");
		}

		TransformerFactory tFactory = TransformerFactory.newInstance();

		try {
			Transformer transformer = null;
			// Exactly one of these three branches runs, because the type was validated above.
			if (INBOUND_REPORT.equals(type)) {
				transformer = tFactory.newTransformer(new StreamSource(inboundXSLTemplate));
			}
			
			if (OUTBOUND_REPORT.equals(type)) {
				transformer = tFactory.newTransformer(new StreamSource(outboundXSLTemplate));
			}
			
			if (WORKFLOW_REPORT.equals(type)) {
				transformer = tFactory.newTransformer(new StreamSource(workflowXSLTemplate));
			}
			
			File reportFile = new File(MAPPING_REPORT_PATH + "mapping_report.html");
			// createNewFile creates the file only when it is absent and returns false otherwise;
			// an existing report is written over by the transform, and a missing directory
			// surfaces as the IOException handled below.
			reportFile.createNewFile();
			if( reportFile == null || !reportFile.exists()) {
				throw new BridgeGateException("The Template Report could not be created at " + MAPPING_REPORT_PATH + "mapping_report.html.  "
					+ "Please make sure the directory exists and that it has write permissions.  If the directory does not exist please contact BridgeGate Support for a software update.");
			}

			// The template is the XML input, and the chosen stylesheet shapes the output written
			// to the report file.
			transformer.transform(new StreamSource(bridgegateTemplate), new StreamResult(reportFile.getCanonicalPath()));

		} catch (TransformerConfigurationException tce) {
			throw new BridgeGateException("An error has occurred configuring the Template Report. " + tce.getMessage());
		} catch (TransformerException te) {
			throw new BridgeGateException("An error has occurred generating the Template Report." + " Details: " + te.getMessage());
		}  catch (IOException ioe) {
			throw new BridgeGateException("The Template Report could not be created at " + MAPPING_REPORT_PATH + "mapping_report.html.  "
					+ "Please make sure the directory exists and that it has write permissions.  If the directory does not exist please contact BridgeGate Support for a software update.");
		}

	}

	public static void main(String[] args) {

		// Both arguments are required; on a missing argument or an unknown type, main prints a
		// message and exits with status 0.
		if (args.length < 2) {
			System.out.println("Required arguments are not present.  \nArgument 1: The absolute path to a BridgeGate Inbound or " +
					"Outbound Template. \nArgument 2: The type of report to generate (INBOUND_REPORT or OUTBOUND_REPORT)");
			System.exit(0);
		}

		String pathToTemplate = args[0];
		String type = args[1];


		if (!INBOUND_REPORT.equals(type) && !OUTBOUND_REPORT.equals(type) && !WORKFLOW_REPORT.equals(type)) {
			System.out.println("The second argument must be OUTBOUND_REPORT or INBOUND_REPORT or WORKFLOW_REPORT based on the type of report you would like to generate.");
			System.exit(0);
		}

		MappingReportGenerator gen = new MappingReportGenerator();
		try {
			gen.transform(pathToTemplate, type);
		}catch (BridgeGateException be) {
			System.out.println("An error occurred generating the Template Report: " + be.getMessage());
		}

	}



}
