/*
 * Translates one data stream in a fixed order. It chooses a conditional template and reads it into
 * a body record and a header map, which fill translatorInfo. It then adds an output template
 * parser for each outbound condition that resolves. After that it connects the data handler and
 * the parser for the template's FILETYPE, builds the validator and processes the data into
 * relations. Last, it writes and closes every outbound, and it always closes the collector.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.parser.Parser;
import com.norsalor.bridgegate.template.OutputTemplateFactory;
import com.norsalor.bridgegate.validation.DataValidatorFactory;
import com.norsalor.bridgegate.validator.IValidator;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the Translate step of a workflow: selects the inbound template by its conditions, reads
 * it, parses the data with the parser of the template's FILETYPE into relations, has each
 * relation written by the outbound templates its outbound conditions name, then writes and
 * closes the outbound data.
 */
public class Translator {

	private final WFSession wfSession;
	private final Translate wfItem;
	private final TranslatorInfo translatorInfo = new TranslatorInfo();
	private IValidator dataValidator;
	private boolean checkCondTemplates = true;
	private Record lastRecord;

	public Translator(WFSession wfSession, Translate wfItem) {
		this.wfSession = wfSession;
		this.wfItem = wfItem;
	}

	public WFSession getWfSession() { return wfSession; }
	public TranslatorInfo getTranslatorInfo() { return translatorInfo; }
	public IValidator getDataValidator() { return dataValidator; }
	/** Whether conditional templates are still to be checked for each record (HL7 turns it off once MSH is read). */
	public boolean isCheckCondTemplates() { return checkCondTemplates; }
	public void setCheckCondTemplates(boolean b) { checkCondTemplates = b; }
	/** The body record of the inbound template, where record lookups start. */
	public Record getLastRecord() { return lastRecord; }

	/** Translates the data stream; errors are reported in the step's status container. */
	public void translate(DataStream ds) throws Exception {
		String id = wfItem.getId();
		// An encoding set on the Translate step overrides the one the stream reports.
		String encoding = wfItem.getInboundEncoding() != null ? wfItem.getInboundEncoding() : ds.getEncoding();
		InboundTemplate inTemplate = new InboundTemplate();
		inTemplate.setWfItemId(id);
		inTemplate.setConditionalTemplates(new ArrayList(wfItem.getCondTemplateList()));
		DataCollector dc = ds.getDataCollector(encoding, wfItem.getCustomCharMapping());
		try {
		dc.setWfItemId(id);
		dc.setWFSession(wfSession);
		// The template is chosen from the conditional templates using the data collector, before
		// any template has been read.
		ConditionalTemplate ct = inTemplate.getTemplateFileName(dc, encoding, wfSession, wfItem, ds);

		Record body = new Record();
		Map<String, Object> header = new HashMap<String, Object>();
		String templateFile = ct.getTemplateLocation() + "/" + ct.getTemplateName();
		header.put("TEMPLATE", ct.getTemplateName());
		// readTemplate fills body and header in place; a false return stops the step before any
		// outbound or parser is set up.
		if (!new InputTemplateXMLParser().readTemplate(body, header, templateFile, new HashMap(), new HashMap(), true))
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_READING_TEMPLATE") + " " + templateFile);
		lastRecord = body;
		String fileType = (String) header.get("FILETYPE");
		translatorInfo.setTemplateHeader(header);
		translatorInfo.setBodyRecord(body);
		translatorInfo.setValidateInboundData(ct.isValidateData());
		translatorInfo.setSegmentValidateInboundData(ct.isSegmentValidateData());
		translatorInfo.setStopTranslatingOnError(ct.isStopTranslatingOnError());
		if (header.get("LINEDELIMITER") != null) inTemplate.setLineDelimiter((String) header.get("LINEDELIMITER"));

		Map outbounds = wfSession.getWorkflow().getOutboundMap();
		// An outbound id with no template in the workflow only adds an error message; translation
		// goes on with the outbounds that were found.
		for (OutboundCondition oc : ct.getOutboundConditions()) {
			OutboundTemplate ot = outbounds == null ? null : (OutboundTemplate) outbounds.get(oc.getOutboundId());
			if (ot == null) {
				wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_OUTBOUND_NOT_FOUND") + " " + oc.getOutboundName());
				continue;
			}
			ot.setValidateData(oc);
			translatorInfo.getOutTemplateParsers().add(OutputTemplateFactory.get(id, ot, wfSession.getStatusContainer(id), wfSession));
		}

		// The data type must be set from FILETYPE and the header before getDataHandler is called,
		// since the handler comes from that setup.
		dc.initDataType(fileType, header, wfSession);
		IDataHandler handler = dc.getDataHandler();
		handler.setWfItemId(id);
		Parser parser = Parser.getParser(fileType);
		parser.setInboundEncoding(encoding);
		// Handler and parser point to each other, so the handler can pass its records to the
		// parser and the parser can reach the handler.
		handler.setParser(parser);
		parser.setDataHandlerThread(handler);
		// The validator is built only after translatorInfo holds the header, body record and
		// outbound parsers, because it is given translatorInfo.
		dataValidator = new DataValidatorFactory().instantiateValidator(id, translatorInfo, wfSession);

		// Passing this gives the handler access to translatorInfo, the validator and the
		// conditional-template flag while it builds relations under the new root.
		Relation root = handler.processData(dc, new Relation(), ds.getFileName(), header, inTemplate, this);

		HashMap<String, TranslatorInfo> infos = new HashMap<String, TranslatorInfo>();
		// The writer gets its translator info keyed by the conditional template's name, and a null
		// name becomes the empty string.
		infos.put(ct.getName() == null ? "" : ct.getName(), translatorInfo);
		// A missing file header or trailer is replaced by an empty Relation, so the writer never
		// gets null for either.
		Relation fileHeader = parser.getFileHeader() != null ? parser.getFileHeader() : new Relation();
		Relation fileTrailer = parser.getFileTrailer() != null ? parser.getFileTrailer() : new Relation();
		DataWriteManager writer = new DataWriteManager(wfSession, encoding, null);
		writer.setWfItemId(id);
		// Data is written only when processing returned a root or translatorInfo reports data, but
		// the outbounds are closed in every case.
		if (root != null || translatorInfo.isDataExists()) writer.writeAllOutboundData(infos, fileHeader, fileTrailer, wfSession);
		writer.closeAllOutbounds(infos, fileHeader, fileTrailer, wfSession);
		} finally {
			// The collector is closed even when template selection, template reading or parsing
			// throws.
			dc.close();
		}
	}
}
