package com.norsalor.bridgegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Templates built in memory the way the desktop client's wizards and screens build them, saved
 * with the maintenance classes and read back with the engine's parsers.
 */
public class TemplateMaintenanceTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private String mode;
	/**
	 * JUnit makes a new instance per test, so whether the file existed is checked again before
	 * each test.
	 */
	private File revisions = new File(BridgeGateController.getRootDir(), "conf/template_revisions.properties");
	private boolean hadRevisions = revisions.exists();

	@Before
	public void client() throws Exception {
		// The client mode is swapped in for each test and the previous value restored in server().
		mode = BridgeGateController.serverMode;
		// The template paths used below ("acct/grp/...") are relative to this account root.
		BridgeGateController.getInstance().setAccountRootDir(dir.getRoot().getPath());
		BridgeGateController.serverMode = "C";
		new File(dir.getRoot(), "acct/grp/outbound_templates").mkdirs();
		new File(dir.getRoot(), "acct/grp/inbound_templates").mkdirs();
	}

	@After
	public void server() {
		BridgeGateController.serverMode = mode;
		// The file is removed only if it was absent before the test, so a revisions file that was
		// already there is kept.
		if (!hadRevisions) revisions.delete();
	}

	private static Field field(String name, String recordType, String length) {
		Field field = new Field();
		field.setFieldType("ALPHA");
		field.setMapName(name);
		field.setDescr(name);
		field.setRecordType(recordType);
		field.setLength(length);
		return field;
	}

	@Test
	public void inboundTemplateSavedByMaintenanceReadsBack() throws Exception {
		new File(dir.getRoot(), "acct/grp/inbound_templates/in.xml").createNewFile();
		InboundTemplate it = new InboundTemplate();
		ConditionalTemplate ct = new ConditionalTemplate();
		ct.setName("INTERNAL_NEW");
		ct.setTemplateName("in.xml");
		it.addCondition(ct);
		it.setTemplateLocation("acct/grp/inbound_templates");
		// The maintenance is looked up by the condition's name, so it must match ct.setName above.
		InboundTemplateMaintenance itMaint = it.getInboundTemplateMaintenance("INTERNAL_NEW");
		itMaint.getTemplateHeader().put("FILETYPE", "FIXED_LENGTH");
		Record record = new Record();
		record.setName("ORDER");
		record.setParent("NONE");
		Field field = field("ORDER_NO", record.getName(), "6");
		// Only the first field is given its parent record; the second is added without one.
		field.setParentRecord(record);
		record.getFieldList().add(field);
		record.getFieldList().add(field("CUSTOMER", record.getName(), "8"));
		itMaint.getTempBody().getRecordList().add(record);
		assertTrue(itMaint.saveTemplate().contains("<DATA"));

		Record body = new Record();
		new InputTemplateXMLParser().readTemplate(body, new HashMap<String, Object>(),
				new File(dir.getRoot(), "acct/grp/inbound_templates/in.xml").getPath(), null, null, false);
		Record read = body.getRecordList().get(0);
		assertEquals("ORDER", read.getRecordType());
		List<TemplateItem> fields = read.getFieldList();
		assertEquals(2, fields.size());
		assertEquals("ORDER_NO", ((Field) fields.get(0)).getMapName());
		assertEquals("6", ((Field) fields.get(0)).getLength());
		// Read back, a field's name equals the MAPNAME it was saved with.
		assertEquals("CUSTOMER", ((Field) fields.get(1)).getName());
		assertEquals("8", ((Field) fields.get(1)).getLength());
	}

	@Test
	public void outboundTemplateSavedByMaintenanceReadsBack() throws Exception {
		OutboundTemplateMaintenance otMaint = new OutboundTemplateMaintenance();
		HashMap header = new HashMap();
		header.put("FILETYPE", "FIXED_LENGTH");
		otMaint.setTemplateHeader(header);
		Loop body = new Loop();
		body.setType("BODY");
		body.setParentString("NONE");
		Loop order = new Loop();
		order.setType("ORDER");
		order.setIsSingle(false);
		order.getAttribMap().put("LOOP_SOURCE_NAME", "HEADER");
		order.getFieldList().add(field("ORDER_NO", "HEADER", "6"));
		order.getFieldList().add(field("CUSTOMER", "HEADER", "8"));
		body.getFieldList().add(order);
		otMaint.setBody(body);
		otMaint.setHeaderLoop(new Loop());
		otMaint.setTrailerLoop(new Loop());
		// Relative to the account root set in client().
		otMaint.setFileName("acct/grp/outbound_templates/out.xml");
		otMaint.saveTemplate();

		OutboundTemplate ot = new OutboundTemplate();
		ot.setTemplateLocation("acct/grp/outbound_templates");
		ot.setTemplateFileName("out.xml");
		OutputTemplateXMLParser parser = new OutputTemplateXMLParser(ot);
		assertEquals("FIXED_LENGTH", parser.getTemplateHeader().get("FILETYPE"));
		Loop read = (Loop) parser.getBody().getFieldList().get(0);
		assertEquals("ORDER", read.getType());
		assertEquals("HEADER", read.getLoopSourceName());
		assertEquals(2, read.getFieldList().size());
		assertEquals("ORDER_NO", ((Field) read.getFieldList().get(0)).getMapName());
		assertEquals("6", ((Field) read.getFieldList().get(0)).getLength());
		assertEquals("CUSTOMER", ((Field) read.getFieldList().get(1)).getName());
		assertEquals("8", ((Field) read.getFieldList().get(1)).getLength());
		// An empty header loop is saved and reads back with no fields.
		assertEquals(0, parser.getFileHeaderLoop().getFieldList().size());
	}

	/** the JSON the client reads of an inbound template parses: quoted comment text, two query links, a grouped field's two rules */
	@Test
	public void inboundTemplateJSONParses() throws Exception {
		File template = new File(dir.getRoot(), "acct/grp/inbound_templates/orders.xml");
		Files.write(template.toPath(), ("<TEMPLATE><TEMPLATE_HEADER><INFO FILETYPE=\"DELIMITED\"/></TEMPLATE_HEADER><BODY>"
				+ "<RECORD_TYPE TYPE=\"ORDER\" PARENT=\"NONE\"><DATA MAPNAME=\"ORDER_NO\" FIELDNUM=\"1\"/>"
				+ "<COMMENT COMMENT=\"say+%22hi%22\"/>"
				+ "<FIELD_GROUP NAME=\"LINE\"><DATA MAPNAME=\"SKU\" FIELDNUM=\"2\"><EDIT_RULE NAME=\"MIN\" MIN_LENGTH=\"1\"/><EDIT_RULE NAME=\"MAX\" MAX_LENGTH=\"9\"/></DATA></FIELD_GROUP>"
				+ "<QUERY_LINK TABLE_NAME=\"CUSTOMER\"/><QUERY_LINK TABLE_NAME=\"ITEM\"/>"
				+ "</RECORD_TYPE></BODY></TEMPLATE>").getBytes(StandardCharsets.UTF_8));
		JSONObject record = new JSONObject(new InboundTemplateMaintenance().getTemplateJSON(template.getPath()))
				.getJSONObject("TEMPLATE").getJSONObject("BODY").getJSONArray("RECORD").getJSONObject(0);
		JSONArray details = record.getJSONArray("RECORD_DETAILS");
		// The COMMENT attribute is URL-decoded: "say+%22hi%22" becomes say "hi" ('+' to a space,
		// %22 to a quote). RECORD_DETAILS keeps document order: 0 DATA, 1 COMMENT, 2 FIELD_GROUP.
		assertEquals("say \"hi\"", details.getJSONObject(1).getString("COMMENT"));
		assertEquals(2, details.getJSONObject(2).getJSONObject("FIELD_GROUP").getJSONArray("RECORD_DETAILS").getJSONObject(0).getJSONArray("EDIT_RULE").length());
		// Query links are gathered in their own array, not in RECORD_DETAILS.
		assertEquals("ITEM", record.getJSONArray("QUERY_LINK").getJSONObject(1).getString("TABLE_NAME"));
	}
}
