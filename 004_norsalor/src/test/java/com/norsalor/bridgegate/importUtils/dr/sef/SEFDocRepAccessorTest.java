/*
 * Writes small SEF files into a JUnit temporary folder and loads each one with SEFDocRepAccessor.
 * The tests then inspect the parsed segment list and segment map: how a .SETS line with extra
 * characters ends, how unnumbered composite components get their ordinals, and how loop maxima are
 * kept.
 */
package com.norsalor.bridgegate.importUtils.dr.sef;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SEFDocRepAccessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A character that no .SETS rule reads ends the set with a warning instead of hanging. */
    @Test(timeout = 10000)
    public void loadingEndsAtAStrayCharacterInSets() throws Exception {
        // The .SETS line has "+10" after ST and a trailing space before its line end. Loading must
        // stop there instead of looping, and the 10000 ms timeout turns a hang into a failure.
        File sef = folder.newFile("850.sef");
        Files.write(sef.toPath(), (".VER 1.6\n"
                + ".INI\n"
                + "850,,004 010,X,X12-4010,Purchase Order\n"
                + ".SETS\n"
                + "850=[ST,M]+10[BEG,M] \n"
                + ".SEGS\n"
                + "ST=[143,M][329,M]\n"
                + "BEG=[353,M]\n"
                + "ISA=[I01,M]\n"
                + "GS=[479,M]\n"
                + "GE=[97,M]\n"
                + "IEA=[I16,M]\n"
                + ".ELMS\n"
                + "143=ID,3,3\n"
                + "329=AN,4,9\n"
                + "353=ID,2,2\n"
                + "I01=ID,2,2\n"
                + "479=ID,2,2\n"
                + "97=N0,1,6\n"
                + "I16=N0,1,5\n").getBytes(StandardCharsets.UTF_8));

        SEFDocRepAccessor accessor = new SEFDocRepAccessor(sef.getAbsolutePath());
        // Only ST and BEG are read into the set.
        assertEquals(2, accessor.sefSegments.size());
    }

    /** The components of a composite without an "@" ordinal are numbered 01, 02, ... in their order. */
    @Test
    public void compositeComponentsAreNumberedInOrder() throws Exception {
        // The file has no .ELMS section. BEG's second entry is the composite C040, whose .COMS
        // line lists two components without an "@" ordinal.
        File sef = folder.newFile("850.sef");
        Files.write(sef.toPath(), (".VER 1.6\n"
                + ".INI\n"
                + "850,,004 010,X,X12-4010,Purchase Order\n"
                + ".SETS\n"
                + "850=[ST,M][BEG,M]\n"
                + ".SEGS\n"
                + "ST=[143,M][329,M]\n"
                + "BEG=[353,M][C040,M]\n"
                + "ISA=[I01,M]\n"
                + "GS=[479,M]\n"
                + "GE=[97,M]\n"
                + "IEA=[I16,M]\n"
                + ".COMS\n"
                + "C040=[128,M][127,M]\n").getBytes(StandardCharsets.UTF_8));

        // Index 1 is the composite, after element 353; its component at index 1, which is 127,
        // must be numbered "02".
        Element composite = (Element) new SEFDocRepAccessor(sef.getAbsolutePath()).allSefSegments.get("BEG").getElements().get(1);
        assertEquals("02", composite.getElements().get(1).getOrdinalNumber());
    }

    /** A loop whose maximum is ">1" (more than one) keeps it; a numbered maximum stays that number. */
    @Test
    public void loopMaximumOfMoreThanOneIsKept() throws Exception {
        File sef = folder.newFile("850.sef");
        Files.write(sef.toPath(), (".VER 1.6\n"
                + ".INI\n"
                + "850,,004 010,X,X12-4010,Purchase Order\n"
                + ".SETS\n"
                + "850=[ST,M][BEG,M]{N1:>1[N1,O]}{PO1:100000[PO1,M]}\n"
                + ".SEGS\n"
                + "ST=[143,M][329,M]\n"
                + "BEG=[353,M]\n"
                + "N1=[98,M]\n"
                + "PO1=[350,O]\n"
                + "ISA=[I01,M]\n"
                + "GS=[479,M]\n"
                + "GE=[97,M]\n"
                + "IEA=[I16,M]\n").getBytes(StandardCharsets.UTF_8));

        // ST and BEG take indexes 0 and 1, so the N1 loop is at index 2 and the PO1 loop at index
        // 3, with each loop held as a single entry.
        SEFDocRepAccessor accessor = new SEFDocRepAccessor(sef.getAbsolutePath());
        assertEquals(">1", accessor.sefSegments.get(2).getMaxLoops());
        assertEquals("100000", accessor.sefSegments.get(3).getMaxLoops());
    }
}
