package com.norsalor.bridgegate;

import static org.junit.Assert.assertEquals;

import com.norsalor.bridgegate.aggregator.OutDataAggregator;
import com.norsalor.bridgegate.parser.Parser;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Translates delimited orders through an inbound and an outbound template written in the
 * engine's template XML, the way the Translate step's data handler calls the parser
 * (parseRecord per record) and the outbound parser calls the loop processor (per relation).
 */
public class TranslationTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	public static final String INBOUND = "<TEMPLATE><TEMPLATE_HEADER>"
			+ "<INFO FILETYPE=\"DELIMITED\"/><INFO DELIMITER=\"%2C\"/><INFO LINEDELIMITER=\"%0A\"/>"
			+ "<CONDITION NAME=\"H\" RECORDTYPE=\"HEADER\" BEGIN=\"1\" END=\"1\" COMPARE=\"EQUALS\" VALUE=\"H\" PARENT=\"\"/>"
			+ "<CONDITION NAME=\"D\" RECORDTYPE=\"DETAIL\" FIELDNUM=\"1\" COMPARE=\"EQUALS\" VALUE=\"D\" PARENT=\"HEADER\"/>"
			+ "</TEMPLATE_HEADER><BODY>"
			+ "<RECORD_TYPE TYPE=\"HEADER\" PARENT=\"NONE\"><DATA MAPNAME=\"ORDER_NO\" FIELDNUM=\"2\"/><DATA MAPNAME=\"CUSTOMER\" FIELDNUM=\"3\"/></RECORD_TYPE>"
			+ "<RECORD_TYPE TYPE=\"DETAIL\" PARENT=\"HEADER\"><DATA MAPNAME=\"SKU\" FIELDNUM=\"2\"/><DATA MAPNAME=\"QTY\" FIELDNUM=\"3\" FIELDTYPE=\"INTEGER\"/></RECORD_TYPE>"
			+ "</BODY></TEMPLATE>";

	public static final String OUTBOUND = "<TEMPLATE><TEMPLATE_HEADER>"
			+ "<INFO FILETYPE=\"FIXED_LENGTH\"/><INFO LINEDELIMITER=\"%0A\"/></TEMPLATE_HEADER>"
			+ "<BODY><LOOP TYPE=\"ORDER\" LOOP_SOURCE_NAME=\"HEADER\" LOOP=\"MULTI\">"
			+ "<DATA FIELDTYPE=\"CONSTANT\" VALUE=\"ORD\"/>"
			+ "<DATA RECORD_TYPE=\"HEADER\" MAPNAME=\"ORDER_NO\" LENGTH=\"6\" FILLCHAR=\"0\" PADDIR=\"LEFT\"/>"
			+ "<DATA RECORD_TYPE=\"HEADER\" MAPNAME=\"CUSTOMER\" LENGTH=\"8\"/>"
			+ "<LOOP TYPE=\"LINE\" LOOP_SOURCE_NAME=\"DETAIL\" LOOP=\"MULTI\">"
			+ "<DATA FIELDTYPE=\"CONSTANT\" VALUE=\"LIN\"/>"
			+ "<DATA RECORD_TYPE=\"DETAIL\" MAPNAME=\"SKU\" LENGTH=\"4\"/>"
			+ "<DATA RECORD_TYPE=\"DETAIL\" MAPNAME=\"QTY\" LENGTH=\"3\" FILLCHAR=\"0\" PADDIR=\"LEFT\"/>"
			+ "</LOOP></LOOP></BODY></TEMPLATE>";

	private File write(String name, String text) throws Exception {
		File f = dir.newFile(name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Parses the records through the inbound template into the relation tree. */
	private Relation translateIn(String... records) throws Exception {
		Record body = new Record();
		Map<String, Object> header = new HashMap<String, Object>();
		new InputTemplateXMLParser().readTemplate(body, header, write("in.xml", INBOUND).getPath(), new HashMap(), new HashMap(), false);
		TranslatorInfo info = new TranslatorInfo();
		info.setTemplateHeader(header);
		info.setBodyRecord(body);
		Parser parser = Parser.getParser((String) header.get("FILETYPE"));
		parser.setTranslatorInfo(info);
		Relation root = new Relation();
		Relation current = root;
		for (int i = 0; i < records.length; i++) {
			parser.setRecordNumber(i + 1);
			current = parser.parseRecord(records[i], current, null, i + 1);
		}
		return root;
	}

	@Test
	public void inboundTemplateParsesRecordsIntoRelations() throws Exception {
		Relation root = translateIn("H,1001,ACME", "D,A1,5", "D,B2,12", "H,1002,BOLT", "D,C3,7");
		List<Relation> orders = (List<Relation>) root.get("HEADER");
		assertEquals(2, orders.size());
		assertEquals("1001", orders.get(0).get("ORDER_NO"));
		assertEquals("ACME", orders.get(0).get("CUSTOMER"));
		List<Relation> lines = (List<Relation>) orders.get(0).get("DETAIL");
		assertEquals(2, lines.size());
		assertEquals("B2", lines.get(1).get("SKU"));
		assertEquals("12", lines.get(1).get("QTY"));
		assertEquals("C3", ((List<Relation>) orders.get(1).get("DETAIL")).get(0).get("SKU"));
	}

	@Test
	public void outboundTemplateWritesRelationsAsFixedLengthRecords() throws Exception {
		Relation root = translateIn("H,1001,ACME", "D,A1,5", "D,B2,12");
		write("out.xml", OUTBOUND);
		OutboundTemplate ot = new OutboundTemplate();
		ot.setTemplateLocation(dir.getRoot().getPath());
		ot.setTemplateFileName("out.xml");
		OutputTemplateXMLParser out = new OutputTemplateXMLParser(ot);
		OutDataAggregator aggregator = new OutDataAggregator(out.getTemplateHeader(), null, null, "T1", "UTF-8");
		OutboundLoopProcessor processor = new OutboundLoopProcessor();
		processor.setTemplateHeader(out.getTemplateHeader());
		processor.setAggregator(aggregator);
		processor.init();
		processor.processLoop(out.getBody(), root);
		assertEquals("ORD001001ACME    \nLINA1  005\nLINB2  012\n", aggregator.getAggregateData().toString());
	}

	@Test
	public void translateStepWritesTheOutboundData() throws Exception {
		write("in.xml", INBOUND);
		write("out.xml", OUTBOUND);
		BridgeGateController.getInstance().setDataTempRootDir(dir.getRoot().getPath());
		Workflow wf = new Workflow();
		wf.setId("WF1");
		Translate translate = new Translate();
		translate.setId("TR1");
		translate.setInboundId("GD1");
		wf.getItemList().add(translate);
		HashMap<String, Object> ct = new HashMap<String, Object>();
		ct.put("NAME", "ORDERS");
		ct.put("TEMPLATE", "in.xml");
		ct.put("TEMPLATE_LOCATION", dir.getRoot().getPath());
		ConditionalTemplate conditional = new ConditionalTemplate(null, ct);
		HashMap<String, Object> oc = new HashMap<String, Object>();
		oc.put("NAME", "FIXED");
		oc.put("OUTBOUND_ID", "OUT1");
		conditional.getOutboundConditions().add(new OutboundCondition(oc));
		translate.getCondTemplateList().add(conditional);
		OutboundTemplate ot = new OutboundTemplate();
		ot.setOutboundId("OUT1");
		ot.setTemplateLocation(dir.getRoot().getPath());
		ot.setTemplateFileName("out.xml");
		ot.getAdapterAttributeMap().put("ADAPTER_TYPE", "FILE");
		ot.getAdapterAttributeMap().put("ID", "OUT1");
		wf.getOutboundMap().put("OUT1", ot);
		WFSession session = new WFSession();
		session.setWorkflow(wf);
		session.setTransaction(new Transaction("TX1"));
		session.getInboundDataStreamMap().put("GD1", new DataStream(new StringBuffer("H,1001,ACME\nD,A1,5\nD,B2,12\n")));
		translate.execute(session);
		assertEquals(0, translate.getStatusContainer().getProcessingErrorCount() + translate.getStatusContainer().getTranslationErrorCount());
		DataStream out = session.getTmpOutboundFileNameList("OUT1").get(0);
		assertEquals("ORD001001ACME    \nLINA1  005\nLINB2  012\n", out.getAsString("UTF-8"));
	}
}
