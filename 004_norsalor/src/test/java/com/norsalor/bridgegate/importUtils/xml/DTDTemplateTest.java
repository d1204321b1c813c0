/*
 * Checks that both DTD-to-template converters finish on a DTD whose elements nest in a cycle, and
 * that they still build the elements declared after that cycle. Each test writes the DTD into the
 * rule's temporary folder, which JUnit creates fresh for every test.
 */
package com.norsalor.bridgegate.importUtils.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.norsalor.bridgegate.Loop;
import com.norsalor.bridgegate.Record;

public class DTDTemplateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** order holds part, which holds order again; note follows the cycle. */
    private String cyclicDtd() throws IOException {
        File dtd = folder.newFile("order.dtd");
        Files.write(dtd.toPath(), ("<!ELEMENT order (part*, note)>\n"
                + "<!ELEMENT part (name, order*)>\n"
                + "<!ELEMENT name (#PCDATA)>\n"
                + "<!ELEMENT note (text, by)>\n"
                + "<!ELEMENT text (#PCDATA)>\n"
                + "<!ELEMENT by (#PCDATA)>\n").getBytes(StandardCharsets.UTF_8));
        return dtd.getAbsolutePath();
    }

    @Test
    public void inboundTemplateOfACyclicDtdEndsAndKeepsLaterRecords() throws IOException {
        DTDToInboundTemplate converter = new DTDToInboundTemplate(cyclicDtd());
        assertTrue(converter.getPossibleRootNames().contains("order"));

        // The inbound template's first record is order, whose children are part and note; finding
        // note at index 1 shows the walk came back out of the part-order cycle and went on.
        Record order = (Record) converter.createTemplate("order").getRecordList().get(0);
        assertEquals(2, order.getRecordList().size());
        assertEquals("note", order.getRecordList().get(1).getName());
    }

    @Test
    public void outboundTemplateOfACyclicDtdEnds() throws IOException {
        // The outbound body must hold two fields, matching the two children, part and note, that
        // order declares.
        Loop order = new DTDToOutboundTemplate(cyclicDtd()).createTemplate("order").getBody();
        assertEquals(2, order.getFieldList().size());
    }
}
