/*
 * Compares two files with Diff and reports whether they differ. execute fills in defaults first:
 * COMPARE_FILE_1 becomes the file written by the preceding SendData item, COMPARE_FILE_2 a
 * GOLDEN_TEST copy beside it, and RESULTS_FILE a fixed regression-diff path. It then appends the
 * workflow name to the results file, checks that both files exist, and runs Diff only when no
 * error has been recorded. Errors are gathered in one buffer, reported through appendErrorMessage,
 * appended to the results file and returned as ERRORS.
 */
package com.plugin;

import com.norsalor.ant.Diff;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.FileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;

public class DifferencePlugin extends PluginBase {

	private static final long serialVersionUID = 1L;

	@Override
	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("DIFF_PLUGIN_DESC");
	}

	public HashMap execute(HashMap args) throws BridgeGateException {
		HashMap retVal = new HashMap();
		// DIFFERENT starts as TRUE and changes only if Diff runs, so any error, including an
		// exception, reports the files as different.
		retVal.put("DIFFERENT", "TRUE");
		retVal.put("ERRORS", "");
		StringBuilder errors = new StringBuilder();
		String results = "";
		try {
			String file1 = (String)args.get("COMPARE_FILE_1");
			file1 = file1!=null?FileUtil.makePathConsistant(file1):file1;

			String file2 = (String)args.get("COMPARE_FILE_2");
			file2 = file2!=null?FileUtil.makePathConsistant(file2):file2;

			results = (String)args.get("RESULTS_FILE");

			// Empty arguments fall back to the same labels the argument choices offer. "Regression
			// Test" then becomes a path relative to the working directory.
			if (file1==null || file1.length()==0) file1 = "Previous SendData";
			if (file2==null || file2.length()==0) file2="Golden File";
			if (results==null || results.length()==0) results = "Regression Test";
			if ("Regression Test".equals(results)) {
				results = "../build_scripts/regression-diff.txt";
			}
			String excludeStr = (String)args.get("EXCLUDE_STRING");
			if(excludeStr!=null && excludeStr.length()>0) { appendStatusMessage("EXCLUDE_STRING="+excludeStr); }
			if ("Previous SendData".equals(file1) ) {
				// Both defaults take the file from the previous SendData or error-handler item. If
				// that item ended with no data or in error, an error is recorded in place of a
				// path.
				WorkflowItem sd = wfSession.getWorkflow().getPreviousSendDataOrErrorHandler(wfItemId);
				if (sd==null) errors.append("Unable to locate Previous SendData ");
				else {
					if(sd.getStatus()==IWorkflowStatus.STATUS_SUCCESS_NO_DATA ||
							sd.getStatus()==IWorkflowStatus.STATUS_ERROR) {
						errors.append("No SendData File Created. Workflow Status=" + sd.getStatusAsString());
					} else {
						// The path is FILE_LOCATION, a slash, then FILENAME, both read from that
						// item's variables.
						file1 = sd.getStatusContainer().getWfItemVariable("FILE_LOCATION") +"/" + sd.getStatusContainer().getWfItemVariable("FILENAME");
						file1 = file1!=null?FileUtil.makePathConsistant(file1):file1;
					}
				}
				appendStatusMessage("Previous SendData - COMPARE_FILE_1=" + file1);

			} else appendStatusMessage("COMPARE_FILE_1=" + file1);

			if ("Golden File".equals(file2) || file2.length() == 0 ) {
				WorkflowItem sd = wfSession.getWorkflow().getPreviousSendDataOrErrorHandler(wfItemId);
				if (sd==null) errors.append("Unable to locate Previous SendData ");
				else {
					if(sd.getStatus()==IWorkflowStatus.STATUS_SUCCESS_NO_DATA ||
							sd.getStatus()==IWorkflowStatus.STATUS_ERROR) {
						errors.append("No SendData File Created. Workflow Status=" + sd.getStatusAsString());
					} else {
						String s = (String)sd.getStatusContainer().getWfItemVariable("FILE_LOCATION");
						// A location ending in "out" loses that suffix, so ".../run/out" gives a
						// golden file of ".../run//GOLDEN_TEST/<FILENAME>". Otherwise the location
						// itself is the prefix of the path.
						if(s!=null && s.endsWith("out")) {
							file2 = s.substring(0,s.lastIndexOf("out"));
						} else {
							file2 = s;
						}
						file2 = file2 + "/GOLDEN_TEST/"+sd.getStatusContainer().getWfItemVariable("FILENAME");
						file2 = file2!=null?FileUtil.makePathConsistant(file2):file2;
					}
				}
				appendStatusMessage("Golden File - COMPARE_FILE_2=" + file2);
			} else {
				appendStatusMessage("COMPARE_FILE_2=" + file2);
			}

			// Appends a CRLF and the workflow name to the results file before the comparison. The
			// file is opened in append mode so earlier runs are kept, and write failures are
			// ignored.
			if(wfSession.getWorkflow()!=null && wfSession.getWorkflow().getName() != null) {
				try(BufferedWriter bw = new BufferedWriter(
						new OutputStreamWriter(
								new FileOutputStream(new File(results),true),"UTF-8"))) {
					bw.write("\r\n" + wfSession.getWorkflow().getName()+": ");
				} catch(Exception e) {
					//ignore
				}
			}
			appendStatusMessage("RESULTS_FILE=" + results);
			// Both existence checks always run, so ERRORS can name both missing files. Any
			// recorded error skips Diff.
			if(!new File(file1).exists()) {
				errors.append("Unable to locate COMPARE_FILE_1 " + file1);
			}
			if(!new File(file2).exists()) {
				errors.append("Unable to locate COMPARE_FILE_2 " + file2);
			}
			boolean tf = true;
			if(errors.length()==0) {
				Diff diff = new Diff();
				diff.setFile1(file1);
				diff.setFile2(file2);
				// Creates the results directory before Diff writes to it. getParentFile is null
				// for a bare filename, which needs no directory.
				File resultsDir = new File(results).getParentFile();
				if (resultsDir!=null) resultsDir.mkdirs();
				tf = diff.execute(results, excludeStr);
			}
			// Diff's boolean, uppercased, becomes DIFFERENT.
			retVal.put("DIFFERENT", (""+tf).toUpperCase());
		} catch (Exception e) {
			// The error text names the workflow key when it is known, and carries the exception
			// message and the full stack trace.
			StringBuffer msg = new StringBuffer();
			msg.append("ERROR IN DifferencePlugin. ");
			if (wfSession!=null && wfSession.getWorkflow()!=null && wfSession.getWorkflow().getWfKey()!=null) {
				msg.append(" While Executing Workflow : " + wfSession.getWorkflow().getWfKey());
			}
			msg.append("\r\n" + e.getMessage());
			try {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				msg.append("\r\n" + sw.toString());
			} catch (Throwable t) {
				// ignore
			}
			errors.append(msg.toString());
		}
		if(errors.length()>0) {
			appendErrorMessage(errors.toString());
			// The errors are appended to the results file as one line starting with ERROR:, after
			// anything already written.
			try(BufferedWriter bw = new BufferedWriter(
					new OutputStreamWriter(
							new FileOutputStream(new File(results),true),"UTF-8"))) {
				bw.write("ERROR:" + errors.toString()+ "\r\n");
			} catch (Exception e) {
				// ignore exceptions while writing errors to output file 
			}
		}
		retVal.put("ERRORS", errors.toString());
		return retVal;
	}

	@Override
	public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("DIFFERENT");
		outboundMapNames.add("ERRORS");
		return outboundMapNames;
	}

	/**
	 * Each file argument offers its default label as a choice, and execute turns that label into a
	 * computed path.
	 */
	@Override
	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add(new PluginInboundArg("COMPARE_FILE_1", new String[]{"Previous SendData"}));
		inboundArgumentNames.add(new PluginInboundArg("COMPARE_FILE_2", new String[]{"Golden File"}));
		inboundArgumentNames.add(new PluginInboundArg("RESULTS_FILE", new String[]{"Regression Test"}));
		inboundArgumentNames.add("EXCLUDE_STRING");
		return inboundArgumentNames;
	}

}
