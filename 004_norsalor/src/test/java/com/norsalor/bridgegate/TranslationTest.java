/*
 * Writes each template as XML text into a per-test temporary folder and drives translation in two
 * ways. The first way calls the pieces directly: translateIn parses records through
 * InputTemplateXMLParser and a Parser, and the fixed-length test feeds the resulting relation tree
 * to OutboundLoopProcessor. The second way runs a whole Translate step in a WFSession through
 * translate(...), which reads the written output back into the output field. validateOutbound must
 * be set before translate(...) is called, because it is copied into the outbound condition. The
 * expected strings are compared whole, so every padding, quoting and delimiter rule of a template
 * shows in them.
 */
package com.norsalor.bridgegate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norsalor.bridgegate.aggregator.OutDataAggregator;
import com.norsalor.bridgegate.datatypes.SalesForceDataType;
import com.norsalor.bridgegate.parser.Parser;
import com.norsalor.bridgegate.workflow.Translate;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.Workflow;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Translates delimited orders through an inbound and an outbound template written in the
 * engine's template XML, the way the Translate step's data handler calls the parser
 * (parseRecord per record) and the outbound parser calls the loop processor (per relation).
 */
public class TranslationTest {

	/**
	 * Each test gets its own folder, so the in.xml and out.xml that write(...) overwrites never
	 * leak between tests.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * Comma-delimited lines. A line whose first character is H starts a HEADER at the top, and a
	 * line whose first field is D becomes a DETAIL under the current HEADER. Fields are taken by
	 * position, for example H,1001,ACME gives ORDER_NO 1001 and CUSTOMER ACME.
	 */
	public static final String INBOUND = "<TEMPLATE><TEMPLATE_HEADER>"
			+ "<INFO FILETYPE=\"DELIMITED\"/><INFO DELIMITER=\"%2C\"/><INFO LINEDELIMITER=\"%0A\"/>"
			+ "<CONDITION NAME=\"H\" RECORDTYPE=\"HEADER\" BEGIN=\"1\" END=\"1\" COMPARE=\"EQUALS\" VALUE=\"H\" PARENT=\"\"/>"
			+ "<CONDITION NAME=\"D\" RECORDTYPE=\"DETAIL\" FIELDNUM=\"1\" COMPARE=\"EQUALS\" VALUE=\"D\" PARENT=\"HEADER\"/>"
			+ "</TEMPLATE_HEADER><BODY>"
			+ "<RECORD_TYPE TYPE=\"HEADER\" PARENT=\"NONE\"><DATA MAPNAME=\"ORDER_NO\" FIELDNUM=\"2\"/><DATA MAPNAME=\"CUSTOMER\" FIELDNUM=\"3\"/></RECORD_TYPE>"
			+ "<RECORD_TYPE TYPE=\"DETAIL\" PARENT=\"HEADER\"><DATA MAPNAME=\"SKU\" FIELDNUM=\"2\"/><DATA MAPNAME=\"QTY\" FIELDNUM=\"3\" FIELDTYPE=\"INTEGER\"/></RECORD_TYPE>"
			+ "</BODY></TEMPLATE>";

	/**
	 * Writes one line per HEADER relation and one per DETAIL under it. For example ORDER_NO 1001
	 * is zero-filled on the left to 001001, CUSTOMER ACME is padded to "ACME    ", SKU A1 becomes
	 * "A1  " and QTY 5 becomes 005, as the expected strings show.
	 */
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
		// The file is replaced on every call, so a test that writes twice uses only the last text.
		File f = new File(dir.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Parses the records through the inbound template into the relation tree. */
	private Relation translateIn(String... records) throws Exception {
		Record body = new Record();
		Map<String, Object> header = new HashMap<String, Object>();
		// readTemplate fills body with the record types and header with the INFO and CONDITION
		// settings; the FILETYPE read here selects the parser.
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
			// Each call is given the relation the previous call returned; the tests show that a D
			// line attaches under the last H and a new H starts a new order at the top.
			current = parser.parseRecord(records[i], current, null, i + 1);
		}
		return root;
	}

	@Test
	public void inboundTemplateParsesRecordsIntoRelations() throws Exception {
		// Two H lines, so two HEADER relations; each D follows the H before it.
		Relation root = translateIn("H,1001,ACME", "D,A1,5", "D,B2,12", "H,1002,BOLT", "D,C3,7");
		List<Relation> orders = (List<Relation>) root.get("HEADER");
		assertEquals(2, orders.size());
		assertEquals("1001", orders.get(0).get("ORDER_NO"));
		assertEquals("ACME", orders.get(0).get("CUSTOMER"));
		List<Relation> lines = (List<Relation>) orders.get(0).get("DETAIL");
		assertEquals(2, lines.size());
		assertEquals("B2", lines.get(1).get("SKU"));
		// The INTEGER field type still leaves the parsed value as the text "12".
		assertEquals("12", lines.get(1).get("QTY"));
		assertEquals("C3", ((List<Relation>) orders.get(1).get("DETAIL")).get(0).get("SKU"));
	}

	/** validating an order checks its lines too: a line's quantity that is no number fails the order */
	@Test
	public void validatedOrderFailsOnItsLine() throws Exception {
		// x is not a number for the INTEGER field QTY; validating only the order returns false, so
		// its line is checked with it.
		Relation order = ((List<Relation>) translateIn("H,1001,ACME", "D,A1,x").get("HEADER")).get(0);
		Map<String, Object> header = new HashMap<String, Object>();
		header.put("FILETYPE", "DELIMITED");
		// The header carries only FILETYPE, which is enough for this validation.
		assertFalse(new com.norsalor.bridgegate.validation.BasicDataValidator("TR1", header, new WFSession()).validate(order));
	}

	@Test
	public void outboundTemplateWritesRelationsAsFixedLengthRecords() throws Exception {
		Relation root = translateIn("H,1001,ACME", "D,A1,5", "D,B2,12");
		write("out.xml", OUTBOUND);
		OutboundTemplate ot = new OutboundTemplate();
		ot.setTemplateLocation(dir.getRoot().getPath());
		ot.setTemplateFileName("out.xml");
		// Reads out.xml from the template location given on ot.
		OutputTemplateXMLParser out = new OutputTemplateXMLParser(ot);
		OutDataAggregator aggregator = new OutDataAggregator(out.getTemplateHeader(), null, null, "T1", "UTF-8");
		OutboundLoopProcessor processor = new OutboundLoopProcessor();
		processor.setTemplateHeader(out.getTemplateHeader());
		processor.setAggregator(aggregator);
		// The header and the aggregator are set before init, in this order.
		processor.init();
		// Walks the body loops over the root relation; the aggregator collects every line written.
		processor.processLoop(out.getBody(), root);
		assertEquals("ORD001001ACME    \nLINA1  005\nLINB2  012\n", aggregator.getAggregateData().toString());
	}

	/**
	 * Positions are counted in characters from 1. For example H1001ACME gives ORDER_NO 1001 (2..5)
	 * and CUSTOMER ACME (6..9), and DA1005 gives SKU A1 (2..3) and QTY 005 (4..6).
	 */
	public static final String FIXED_INBOUND = "<TEMPLATE><TEMPLATE_HEADER>"
			+ "<INFO FILETYPE=\"FIXED_LENGTH\"/><INFO LINEDELIMITER=\"%0A\"/>"
			+ "<CONDITION NAME=\"H\" RECORDTYPE=\"HEADER\" BEGIN=\"1\" END=\"1\" COMPARE=\"EQUALS\" VALUE=\"H\" PARENT=\"\"/>"
			+ "<CONDITION NAME=\"D\" RECORDTYPE=\"DETAIL\" BEGIN=\"1\" END=\"1\" COMPARE=\"EQUALS\" VALUE=\"D\" PARENT=\"HEADER\"/>"
			+ "</TEMPLATE_HEADER><BODY>"
			+ "<RECORD_TYPE TYPE=\"HEADER\" PARENT=\"NONE\"><DATA MAPNAME=\"ORDER_NO\" BEGIN=\"2\" END=\"5\"/><DATA MAPNAME=\"CUSTOMER\" BEGIN=\"6\" END=\"9\"/></RECORD_TYPE>"
			+ "<RECORD_TYPE TYPE=\"DETAIL\" PARENT=\"HEADER\"><DATA MAPNAME=\"SKU\" BEGIN=\"2\" END=\"3\"/><DATA MAPNAME=\"QTY\" BEGIN=\"4\" END=\"6\" FIELDTYPE=\"INTEGER\"/></RECORD_TYPE>"
			+ "</BODY></TEMPLATE>";

	/**
	 * Each Order element becomes a HEADER, with ORDER_NO taken from its no attribute and CUSTOMER
	 * from its Customer child; each Line element becomes a DETAIL under it.
	 */
	public static final String XML_INBOUND = "<TEMPLATE><TEMPLATE_HEADER>"
			+ "<INFO FILETYPE=\"XML\"/><INFO ROOT_ELEMENT=\"Orders\"/><INFO UNCSV=\"TRUE\"/>"
			+ "</TEMPLATE_HEADER><BODY>"
			+ "<RECORD_TYPE TYPE=\"HEADER\" ELEMENT_NAME=\"Order\" PARENT=\"NONE\"><DATA MAPNAME=\"ORDER_NO\" ATTRIBUTE_NAME=\"no\"/><DATA MAPNAME=\"CUSTOMER\" ELEMENT_NAME=\"Customer\"/></RECORD_TYPE>"
			+ "<RECORD_TYPE TYPE=\"DETAIL\" ELEMENT_NAME=\"Line\" PARENT=\"HEADER\"><DATA MAPNAME=\"SKU\" ELEMENT_NAME=\"Sku\"/><DATA MAPNAME=\"QTY\" ELEMENT_NAME=\"Qty\"/></RECORD_TYPE>"
			+ "</BODY></TEMPLATE>";

	/** The output of the last translate(...) run. */
	private String output;

	/** Whether the outbound condition of the next translate(...) run validates the output. */
	private boolean validateOutbound;

	/**
	 * Runs a workflow's Translate step over the data with the inbound and outbound templates (the
	 * outbound sent by a FILE adapter); the output it wrote is left in {@link #output}.
	 */
	private Translate translate(String inbound, String outbound, String data) throws Exception {
		write("in.xml", inbound);
		write("out.xml", outbound);
		// The data temp directory is set on the controller singleton, so each run points it at the
		// current test's folder.
		BridgeGateController.getInstance().setDataTempRootDir(dir.getRoot().getPath());
		Workflow wf = new Workflow();
		wf.setId("WF1");
		Translate translate = new Translate();
		translate.setId("TR1");
		// GD1 must match the key of the inbound data stream put into the session below.
		translate.setInboundId("GD1");
		wf.getItemList().add(translate);
		HashMap<String, Object> ct = new HashMap<String, Object>();
		ct.put("NAME", "ORDERS");
		ct.put("TEMPLATE", "in.xml");
		ct.put("TEMPLATE_LOCATION", dir.getRoot().getPath());
		ConditionalTemplate conditional = new ConditionalTemplate(null, ct);
		HashMap<String, Object> oc = new HashMap<String, Object>();
		oc.put("NAME", "OUT");
		// OUT1 ties this condition to the outbound template, the workflow's outbound map entry and
		// the output lookup after execute.
		oc.put("OUTBOUND_ID", "OUT1");
		// Takes the field's value at call time; JUnit makes a new test instance per test, so it is
		// false unless a test sets it first.
		oc.put("VALIDATE_DATA", String.valueOf(validateOutbound));
		conditional.getOutboundConditions().add(new OutboundCondition(oc));
		translate.getCondTemplateList().add(conditional);
		OutboundTemplate ot = new OutboundTemplate();
		ot.setOutboundId("OUT1");
		ot.setTemplateLocation(dir.getRoot().getPath());
		ot.setTemplateFileName("out.xml");
		// The outbound is written through a FILE adapter; its output is read back from the
		// session's temporary outbound list.
		ot.getAdapterAttributeMap().put("ADAPTER_TYPE", "FILE");
		ot.getAdapterAttributeMap().put("ID", "OUT1");
		wf.getOutboundMap().put("OUT1", ot);
		WFSession session = new WFSession();
		session.setWorkflow(wf);
		session.setTransaction(new Transaction("TX1"));
		session.getInboundDataStreamMap().put("GD1", new DataStream(new StringBuffer(data)));
		translate.execute(session);
		List<DataStream> out = session.getTmpOutboundFileNameList("OUT1");
		// output stays null when no stream was written or the stream has no data collector.
		output = out == null || out.isEmpty() || !out.get(0).checkDataCollector() ? null : out.get(0).getAsString("UTF-8");
		return translate;
	}

	private static int errors(Translate translate) {
		// All three kinds of error count, so a zero means the run had none at all.
		return translate.getStatusContainer().getProcessingErrorCount() + translate.getStatusContainer().getTranslationErrorCount()
				+ translate.getStatusContainer().getValidationErrors().size();
	}

	@Test
	public void translateStepWritesTheOutboundData() throws Exception {
		Translate translate = translate(INBOUND, OUTBOUND, "H,1001,ACME\nD,A1,5\nD,B2,12\n");
		assertEquals(0, errors(translate));
		assertEquals("ORD001001ACME    \nLINA1  005\nLINB2  012\n", output);
	}

	/** fixed-length records come from the byte data handler as bytes; their conditions match them as they come */
	@Test
	public void fixedLengthRecordsAreFoundByTheirConditions() throws Exception {
		// The same output as the delimited run, with the records matched by character position
		// instead of by field.
		Translate translate = translate(FIXED_INBOUND, OUTBOUND, "H1001ACME\nDA1005\nDB2012\n");
		assertEquals(0, errors(translate));
		assertEquals("ORD001001ACME    \nLINA1  005\nLINB2  012\n", output);
	}

	@Test
	public void recordMatchingNoConditionIsReported() throws Exception {
		// X9 matches neither H nor D: it counts as one translation error and is left out, while
		// the order and its line are still written.
		Translate translate = translate(FIXED_INBOUND, OUTBOUND, "H1001ACME\nX9\nDA1005\n");
		assertEquals(1, translate.getStatusContainer().getTranslationErrorCount());
		assertEquals("ORD001001ACME    \nLINA1  005\n", output);
	}

	@Test
	public void xmlElementsAreReadIntoRecords() throws Exception {
		// The second order's customer carries quotes in its text: "BOLT" is six characters, so
		// padding to 8 adds two spaces.
		Translate translate = translate(XML_INBOUND, OUTBOUND, "<Orders><Order no=\"1001\"><Customer>ACME</Customer>"
				+ "<Line><Sku>A1</Sku><Qty>5</Qty></Line><Line><Sku>B2</Sku><Qty>12</Qty></Line></Order>"
				+ "<Order no=\"1002\"><Customer>\"BOLT\"</Customer><Line><Sku>C3</Sku><Qty>7</Qty></Line></Order></Orders>");
		assertEquals(0, errors(translate));
		// XML text keeps its quotes (UNCSV un-quotes delimited text only)
		assertEquals("ORD001001ACME    \nLINA1  005\nLINB2  012\nORD001002\"BOLT\"  \nLINC3  007\n", output);
	}

	/** orders with their lines, named for XML (ELEMENT_NAME) and JSON (DESCRIPTION); the customer quoted */
	private static String structuredOutbound(String fileType) {
		// DELIMITER %26 is the & that joins the servlet parameters; the XML_BODY_NAME Orders
		// becomes the XML root element.
		return "<TEMPLATE><TEMPLATE_HEADER><INFO FILETYPE=\"" + fileType + "\"/><INFO XML_BODY_NAME=\"Orders\"/><INFO DELIMITER=\"%26\"/></TEMPLATE_HEADER>"
				+ "<BODY><LOOP TYPE=\"ORDER\" DESCRIPTION=\"orders\" ELEMENT_NAME=\"Order\" LOOP_SOURCE_NAME=\"HEADER\" LOOP=\"MULTI\">"
				+ "<DATA RECORD_TYPE=\"HEADER\" MAPNAME=\"ORDER_NO\" DESCRIPTION=\"no\" ELEMENT_NAME=\"No\"/>"
				+ "<DATA RECORD_TYPE=\"HEADER\" MAPNAME=\"CUSTOMER\" QUOTE_DATA=\"TRUE\" DESCRIPTION=\"customer\" ELEMENT_NAME=\"Customer\"/>"
				+ "<LOOP TYPE=\"LINE\" DESCRIPTION=\"lines\" ELEMENT_NAME=\"Line\" LOOP_SOURCE_NAME=\"DETAIL\" LOOP=\"MULTI\">"
				+ "<DATA RECORD_TYPE=\"DETAIL\" MAPNAME=\"SKU\" DESCRIPTION=\"sku\" ELEMENT_NAME=\"Sku\"/>"
				+ "<DATA RECORD_TYPE=\"DETAIL\" MAPNAME=\"QTY\" DESCRIPTION=\"qty\" ELEMENT_NAME=\"Qty\"/>"
				+ "</LOOP></LOOP></BODY></TEMPLATE>";
	}

	/**
	 * Two orders, with two lines under the first and one under the second.
	 */
	private static final String TWO_ORDERS = "H,1001,ACME\nD,A1,5\nD,B2,12\nH,1002,BOLT\nD,C3,7\n";

	@Test
	public void xmlOutboundWritesElements() throws Exception {
		Translate translate = translate(INBOUND, structuredOutbound("XML"), TWO_ORDERS);
		assertEquals(0, errors(translate));
		// QUOTE_DATA on CUSTOMER puts its value in quotes even inside an XML element.
		assertEquals("<Orders><Order><No>1001</No><Customer>\"ACME\"</Customer><Line><Sku>A1</Sku><Qty>5</Qty></Line><Line><Sku>B2</Sku><Qty>12</Qty></Line></Order>"
				+ "<Order><No>1002</No><Customer>\"BOLT\"</Customer><Line><Sku>C3</Sku><Qty>7</Qty></Line></Order></Orders>", output);
	}

	@Test
	public void xmlOutboundWithoutBodyNameWritesItsLoopsOnly() throws Exception {
		// With no body name there is no root element; the data has no D lines, so no Line elements
		// appear.
		translate(INBOUND, structuredOutbound("XML").replace("<INFO XML_BODY_NAME=\"Orders\"/>", ""), "H,1001,ACME\nH,1002,BOLT\n");
		assertEquals("<Order><No>1001</No><Customer>\"ACME\"</Customer></Order><Order><No>1002</No><Customer>\"BOLT\"</Customer></Order>", output);
	}

	/** the body's one loop is flattened into the top object; only fields marked QUOTE_DATA are quoted */
	@Test
	public void jsonOutboundWritesObjectsAndArrays() throws Exception {
		Translate translate = translate(INBOUND, structuredOutbound("JSON"), TWO_ORDERS);
		assertEquals(0, errors(translate));
		// Keys come from DESCRIPTION; sku and qty are not marked, so A1 and 5 appear without
		// quotes.
		assertEquals("{\"orders\":[{\"no\":1001,\"customer\":\"ACME\",\"lines\":[{\"sku\":A1,\"qty\":5},{\"sku\":B2,\"qty\":12}]},"
				+ "{\"no\":1002,\"customer\":\"BOLT\",\"lines\":[{\"sku\":C3,\"qty\":7}]}]}", output);
	}

	/** a loop without its array name still opens the array that its end closes */
	@Test
	public void jsonOutboundWithoutArrayNameOpensItsArray() throws Exception {
		// SUPPRESS_BRACES drops the outer object, and SUPPRESS_ARRAY_NAME_ONLY drops only the
		// "orders" key, leaving its brackets.
		translate(INBOUND, structuredOutbound("JSON").replace("<BODY>", "<BODY SUPPRESS_BRACES=\"TRUE\">")
				.replace("DESCRIPTION=\"orders\"", "DESCRIPTION=\"orders\" SUPPRESS_ARRAY_NAME_ONLY=\"TRUE\""), TWO_ORDERS);
		assertEquals("[{\"no\":1001,\"customer\":\"ACME\",\"lines\":[{\"sku\":A1,\"qty\":5},{\"sku\":B2,\"qty\":12}]},"
				+ "{\"no\":1002,\"customer\":\"BOLT\",\"lines\":[{\"sku\":C3,\"qty\":7}]}]", output);
	}

	/** servlet data names each value (its data type's text before the field) */
	@Test
	public void servletOutboundNamesItsParameters() throws Exception {
		translate(INBOUND, structuredOutbound("SERVLET"), "H,1001,ACME\n");
		// Only header fields appear, because the data has no D line; the names are the MAPNAMEs,
		// and CUSTOMER is quoted by QUOTE_DATA.
		assertEquals("ORDER_NO=1001&CUSTOMER=\"ACME\"", output);
	}

	/** an outbound that validates its data reports a value longer than its field's MAX_LENGTH, and still writes it */
	@Test
	public void validatedOutboundReportsTooLongValue() throws Exception {
		validateOutbound = true;
		// MAX_LENGTH 3: ACME (4 characters) fails in record 1 and BOB (3 characters) passes, so
		// there is exactly one error and both orders are still written.
		Translate translate = translate(INBOUND, OUTBOUND.replace("MAPNAME=\"CUSTOMER\" LENGTH=\"8\"", "MAPNAME=\"CUSTOMER\" LENGTH=\"8\" MAX_LENGTH=\"3\""),
				"H,1001,ACME\nD,A1,5\nH,1002,BOB\n");
		List errors = translate.getStatusContainer().getValidationErrors();
		assertEquals(1, errors.size());
		assertTrue(errors.get(0).toString(), errors.get(0).toString().contains("maximum length - BODY record number 1"));
		assertEquals("ORD001001ACME    \nLINA1  005\nORD001002BOB     \n", output);
	}

	/** a spreadsheet row is read as delimited text: numbers as they are written, quoted text kept in one field */
	@Test
	public void excelRowKeepsNumbersAndQuotedText() throws Exception {
		HSSFWorkbook workbook = new HSSFWorkbook();
		Row row = workbook.createSheet("Orders").createRow(0);
		// 0.0001 is expected in plain notation, not in exponent form.
		row.createCell(0).setCellValue(0.0001);
		row.createCell(1).setCellFormula("1/10");
		row.createCell(2).setCellValue("\"Big\" Co, Ltd");
		// evaluateAll stores the formula's result in the cell, so 1/10 can be read as 0.1.
		workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		workbook.write(bytes);
		Workflow wf = new Workflow();
		Translate translate = new Translate();
		translate.setId("TR1");
		wf.getItemList().add(translate);
		WFSession session = new WFSession();
		session.setWorkflow(wf);
		XLSDataHandler handler = new XLSDataHandler(new BufferedInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		handler.setWFSession(session);
		handler.setWfItemId("TR1");
		handler.collect();
		// The text cell holds both a quote and a comma, so it is wrapped in quotes and each inner
		// quote is doubled.
		assertEquals("0.0001,0.1,\"\"\"Big\"\" Co, Ltd\"", handler.getNext());
	}

	/** every field of a record in order: its type, then its values */
	private static String splitInbound(String fileType, String delimiter, String headerBegin) {
		// DATA elements without positions are filled in field order; headerBegin chooses the
		// character the H condition compares, which lets the byte-delimited test skip a leading
		// quote.
		return "<TEMPLATE><TEMPLATE_HEADER>"
				+ "<INFO FILETYPE=\"" + fileType + "\"/><INFO DELIMITER=\"" + delimiter + "\"/><INFO LINEDELIMITER=\"%0A\"/>"
				+ "<CONDITION NAME=\"H\" RECORDTYPE=\"HEADER\" BEGIN=\"" + headerBegin + "\" END=\"" + headerBegin + "\" COMPARE=\"EQUALS\" VALUE=\"H\" PARENT=\"\"/>"
				+ "<CONDITION NAME=\"D\" RECORDTYPE=\"DETAIL\" BEGIN=\"1\" END=\"1\" COMPARE=\"EQUALS\" VALUE=\"D\" PARENT=\"HEADER\"/>"
				+ "</TEMPLATE_HEADER><BODY>"
				+ "<RECORD_TYPE TYPE=\"HEADER\" PARENT=\"NONE\"><DATA MAPNAME=\"TYPE\"/><DATA MAPNAME=\"ORDER_NO\"/><DATA MAPNAME=\"CUSTOMER\"/></RECORD_TYPE>"
				+ "<RECORD_TYPE TYPE=\"DETAIL\" PARENT=\"HEADER\"><DATA MAPNAME=\"TYPE\"/><DATA MAPNAME=\"SKU\"/><DATA MAPNAME=\"QTY\" FIELDTYPE=\"INTEGER\"/></RECORD_TYPE>"
				+ "</BODY></TEMPLATE>";
	}

	@Test
	public void csvRecordsAreSplitOnATabDelimiter() throws Exception {
		// %09 is the tab that separates the fields of the data.
		Translate translate = translate(splitInbound("CSV", "%09", "1"), OUTBOUND, "H\t1001\tACME\nD\tA1\t5\n");
		assertEquals(0, errors(translate));
		assertEquals("ORD001001ACME    \nLINA1  005\n", output);
	}

	/** a quoted field's closing quote and delimiter are skipped, and only they; byte offsets hold for multibyte text */
	@Test
	public void byteDelimitedFieldsAfterQuotedOnesStartAtTheirFirstByte() throws Exception {
		Translate translate = translate(splitInbound("BYTEDELIMITED", "%2C", "2"), OUTBOUND, "\"H\",1001,ACME\nD,\"\u00c41\",5\n");
		assertEquals(0, errors(translate));
		assertEquals("ORD001001ACME    \nLIN\"\u00c41\"005\n", output);
	}

	@Test
	public void salesForceDeleteDoublesTheQuoteInAValue() throws Exception {
		HashMap loop = new HashMap();
		loop.put("STATEMENT", "DELETE");
		loop.put("TABLE_NAME", "CUSTOMERS");
		HashMap field = new HashMap();
		field.put("COLUMN_NAME", "NAME");
		SalesForceDataType sf = new SalesForceDataType();
		// The loop supplies the statement and table, and the field supplies the column whose value
		// forms the WHERE test.
		sf.init(new Loop(loop), null);
		sf.processFields(new Field(field));
		sf.append(null, "O'Brien");
		// The apostrophe in O'Brien is doubled, and CMD_DELIM follows the closing semicolon.
		assertEquals("DELETE FROM CUSTOMERS WHERE NAME='O''Brien';" + SalesForceDataType.CMD_DELIM, sf.toSQLString());
	}

	/** a JSON schema that cannot be read is reported, and the data is still read without it */
	@Test
	public void jsonSchemaThatCannotBeReadIsReported() throws Exception {
		// The schema path names a file this test never writes.
		Translate translate = translate("<TEMPLATE><TEMPLATE_HEADER><INFO FILETYPE=\"JSON\"/><INFO VALIDATION_TYPE=\"SCHEMA\"/>"
				+ "<INFO FILE_PATH=\"" + new File(dir.getRoot(), "missing.json").getPath() + "\"/></TEMPLATE_HEADER><BODY>"
				+ "<RECORD_TYPE TYPE=\"HEADER\" PARENT=\"NONE\"><DATA MAPNAME=\"ORDER_NO\"/><DATA MAPNAME=\"CUSTOMER\"/></RECORD_TYPE></BODY></TEMPLATE>",
				OUTBOUND, "{\"HEADER\":[{\"ORDER_NO\":\"1001\",\"CUSTOMER\":\"ACME\"}]}");
		// Exactly one error message is recorded, and the next assertion requires it to name the
		// file.
		assertEquals(1, translate.getErrorMessages().size());
		assertTrue(translate.getErrorMessages().get(0), translate.getErrorMessages().get(0).contains("missing.json"));
		assertEquals("ORD001001ACME    \n", output);
	}

	/** NCPDP fields split on the header's CRLF delimiter: each one found by its id, none skipped */
	@Test
	public void ncpdpFieldsAreSplitOnACrlfDelimiter() throws Exception {
		Translate translate = translate("<TEMPLATE><TEMPLATE_HEADER><INFO FILETYPE=\"NCPDP\"/><INFO DELIMITER=\"CRLF\"/><INFO LINEDELIMITER=\"%1E\"/></TEMPLATE_HEADER><BODY>"
				+ "<RECORD_TYPE TYPE=\"HEADER\" PARENT=\"NONE\"><DATA MAPNAME=\"ORDER_NO\" ELEMENT_ID=\"AM\"/><DATA MAPNAME=\"CUSTOMER\" ELEMENT_ID=\"AN\"/></RECORD_TYPE></BODY></TEMPLATE>",
				OUTBOUND, "AM\r\nAN\u001e");
		// The translation error text is used as the assertion message, so any failure shows what
		// went wrong.
		assertEquals(translate.getStatusContainer().getTranslationError().toString(), 0, errors(translate));
	}
}
