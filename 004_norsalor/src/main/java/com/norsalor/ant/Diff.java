package com.norsalor.ant;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Compares two text files line by line. Lines containing the exclude string (a changing date,
 * say) count as equal. The differing lines are appended to a results file.
 */
public class Diff {

	private String file1;
	private String file2;

	public void setFile1(String file1) { this.file1 = file1; }
	public void setFile2(String file2) { this.file2 = file2; }

	/** True when the two files' contents differ. */
	public static boolean isDifferent(String path1, String path2) throws IOException {
		// Compares raw bytes, so a line ending or encoding change counts as a difference here but
		// not in execute.
		return !Arrays.equals(Files.readAllBytes(new File(path1).toPath()), Files.readAllBytes(new File(path2).toPath()));
	}

	/**
	 * Compares file1 with file2, skipping line pairs where either line contains excludeStr, and
	 * appends each difference ("line n: a <> b") to the results file. True when they differ.
	 */
	public boolean execute(String results, String excludeStr) throws IOException {
		List<String> a = Files.readAllLines(new File(file1).toPath(), StandardCharsets.UTF_8);
		List<String> b = Files.readAllLines(new File(file2).toPath(), StandardCharsets.UTF_8);
		// A null or empty exclude string excludes no line.
		UnaryPredicate excluded = o -> excludeStr != null && excludeStr.length() > 0 && o != null && o.toString().contains(excludeStr);
		List<String> diffs = new ArrayList<String>();
		for (int i = 0; i < Math.max(a.size(), b.size()); i++) {
			// Past the end of the shorter file the missing line is null, so each extra line is
			// reported against "null".
			String x = i < a.size() ? a.get(i) : null, y = i < b.size() ? b.get(i) : null;
			// Reads as (x equal to y) or either line excluded; an excluded line on one side hides
			// the difference even when the other side is missing.
			if (x != null && x.equals(y) || excluded.execute(x) || excluded.execute(y)) continue;
			diffs.add("line " + (i + 1) + ": " + x + " <> " + y);
		}
		if (results != null && !diffs.isEmpty()) {
			// Appends to the results file; each entry starts with CRLF, so the first entry is also
			// preceded by a line break.
			try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(results, true), StandardCharsets.UTF_8))) {
				for (String d : diffs) w.write("\r\n" + d);
			}
		}
		return !diffs.isEmpty();
	}
}
