/*
 * Reads a Freeform.txt file line by line and writes SQL INSERT statements for segment notes,
 * composite notes and element codes. Given a third argument, it instead appends to the first
 * file's lines every line of a second file that the first lacks. The main loop looks for marker
 * lines and hands the reader to a parse method, which reads the following key line and text line
 * itself. The static releaseUID and uid fields are shared: main sets them before any parse method
 * runs, and each INSERT reads them.
 */
package com.norsalor.bridgegate.importUtils.dr.edi;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * This standalone program converts the notes and element codes of a Freeform.txt file into SQL insert
 * statements, or merges two Freeform.txt files together.
 *
 */
public class ParseFreeForm
{
    private static String releaseUID; // 4010, 4030 etc
    /**
     * Advances once per line the main loop reads, not once per code, so the UID values rise in
     * order but with gaps; lines consumed inside a parse method are not counted.
     */
    private static int uid = 0; // For the DATA_ELEMENT_CODE.DATA_ELEMENT_CODE_UID

    /**
     * Main method to run the ParseFreeForm utility.
     *
     * @param args [0] the path of the original Freeform.txt. [1] the version number. [2] a Freeform.txt to merge
     *            into the original (optional)
     * @throws Exception when I/O errors occur.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 2)
        {
            System.out.println("Arguments Usage: ");
            System.out.println("1. path to the original Freeform.txt");
            System.out.println("2. edi version release ");
            System.out.println("(optional) 3. merging Freeform.txt - " +
                "when set provides the ability to merge two Freeform.txt files together");
            System.exit(-1); // Need at least 2 arguments
        }

        final String filePath = args[0]; // original Freeform.txt
        releaseUID = args[1]; // 4010, 4030 etc
        String mergePath = null;
        if (args.length > 2)
        {
            mergePath = args[2]; // optional
        }

        if (mergePath != null)
        {
            final BufferedReader mergeFileDataReader = new BufferedReader(new FileReader(mergePath));
            try
            {
                final File origFile = new File(filePath);
                final File destFile = new File(filePath + "merged.bg.sql");

                final List<String> origFileData = FileUtils.readLines(origFile, "utf-8"); // NOPMD
                // Names the same list as origFileData, so lines added below grow the in-memory
                // copy of the original; the output keeps the original lines first, then the added
                // lines in merge order.
                List<String> newFileData = origFileData;

                String mergeLine;
                while ((mergeLine = mergeFileDataReader.readLine()) != null)
                {
                    boolean match = false;
                    // Re-reads the original file from disk for each merge line, so a line repeated
                    // in the merging file is added each time it appears.
                    BufferedReader origFileDataReader = new BufferedReader(new FileReader(origFile));
                    String origLine;
                    while ((origLine = origFileDataReader.readLine()) != null)
                    {
                        if (mergeLine.equals(origLine))
                        {
                            match = true;
                            break;
                        }
                    }
                    origFileDataReader.close();
                    if (!match)
                    {
                        System.out.println("ADD " + mergeLine);
                        newFileData.add(mergeLine);
                    }
                }

                // Removes any earlier output at the path formed by filePath plus merged.bg.sql
                // before the merged lines are written in UTF-8.
                if (destFile.exists())
                {
                    destFile.delete();
                }

                FileUtils.writeLines(destFile, "utf-8", newFileData);
            }
            finally
            {
                mergeFileDataReader.close();
            }
        }
        else
        {
            final BufferedReader reader = new BufferedReader(new FileReader(filePath));
            final BufferedWriter writer = new BufferedWriter(new FileWriter(filePath + ".bg.sql"));

            try
            {
                System.out.println("Writing to " + filePath + ".bg.sql");

                uid = 0;
                String nextLine;
                while ((nextLine = reader.readLine()) != null) // NOPMD
                {
                    // Markers must match the whole line exactly; any other line is skipped,
                    // including note text that a parse method left unread.
                    if (nextLine.equals("*SEGNTE"))
                    {
                        parseSegNote(reader, writer);
                    }
                    else if (nextLine.equals("*COMNTE"))
                    {
                        parseComNote(reader, writer);
                    }
                    else if (nextLine.equals("*ELECOD"))
                    {
                        parseEleCode(reader, writer);
                    }

                    uid++;
                }
            }
            finally
            {
                reader.close();
                writer.flush();
                writer.close();
            }
        }
    }

    private static void parseSegNote(BufferedReader reader, BufferedWriter writer) throws IOException
    {
        // The key line is split on commas: field 0 is the segment ID and field 2 the note type.
        final String[] keyLine = reader.readLine().split(",");
        final String segmentID = keyLine[0];
        final String noteType = keyLine[2];

        // Only type N notes become rules; for other types only the key line is consumed, so the
        // text line goes back to the main loop, which ignores it unless it equals a marker.
        if (!noteType.equals("N"))
        {
            return; // Only take rule instructions
        }

        final String rawNoteText = reader.readLine();
        // Doubling each single quote keeps the text inside one SQL string literal, so O'Neil
        // becomes O''Neil.
        final String noteText = rawNoteText == null ? null : rawNoteText.replace("'", "''");
        final String sql = "INSERT INTO SEGMENT_RULE(SEGMENT_ID, RELEASE_UID, RULE_TEXT) VALUES('"
            + segmentID + "', '" + releaseUID + "', '" + noteText + "');\r\n";
        writer.write(sql);
    }

    private static void parseEleCode(BufferedReader reader, BufferedWriter writer) throws IOException
    {
        final String[] keyLine = reader.readLine().split(",");
        final String dataElemNum = keyLine[0];
        String partNum = keyLine[1];
        // A blank second field means the code has no partition number, and both the
        // PARTITION_NUMBER column and its value are left out.
        if (partNum.trim().equals(""))
            partNum = null;
        final String codeValue = keyLine[2].replace("'", "''");
        final String description = reader.readLine().replace("'", "''");

        final String sql = "INSERT INTO DATA_ELEMENT_CODE(DATA_ELEMENT_CODE_UID, " +
            "DATA_ELEMENT_ID, RELEASE_UID, " +
            (partNum == null ? "" : "PARTITION_NUMBER, ") +
            "VALUE, DESCRIPTION) VALUES('" + uid + "', '" + dataElemNum + "', '" +
            releaseUID + "'" + (partNum == null ? "" : ", " + partNum) + ", '" + codeValue +
            "', '" + description + "');\r\n";
        writer.write(sql);
    }

    private static void parseComNote(BufferedReader reader, BufferedWriter writer) throws IOException
    {
        // Same layout as a segment note: field 0 holds the composite ID, field 2 the note type,
        // and the next line the text.
        final String[] keyLine = reader.readLine().split(",");
        final String compositeID = keyLine[0];
        final String noteType = keyLine[2];

        if (!noteType.equals("N"))
        {
            return; // Only take rule instructions
        }

        final String rawNoteText = reader.readLine();
        final String noteText = rawNoteText == null ? null : rawNoteText.replace("'", "''");
        final String sql = "INSERT INTO COMPOSITE_RULE(COMPOSITE_ID, RELEASE_UID, RULE_TEXT) VALUES('"
            + compositeID + "', '" + releaseUID + "', '" + noteText + "');\r\n";
        writer.write(sql);
    }
}
