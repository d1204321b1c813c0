/*
 * Builds a CSV of element names from text files in a fixed directory and writes it to
 * elementnames.csv in the working directory. The first pass reads DE1 to DE1727, maps each number
 * to the file's fourth line, and silently skips any file that fails. The second pass reads DE_I01
 * to DE_I64, uses the third line as key and the fourth as value, and prints any failure. The
 * LinkedHashMap writes entries in first-insertion order, and a repeated key keeps its place but
 * takes the later value.
 */
package com.norsalor.bridgegate.importUtils.dr.sef;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExtractElementDefinitionsFromPDF {
	
    /**
     * Pads the second pass's file number to two digits, so 7 becomes 07.
     */
    static DecimalFormat format = new DecimalFormat("00");
	
	public static void main(String[] args) throws Exception {
		createElementNameDictionary();
	}
	
	private static void createElementNameDictionary() {
		LinkedHashMap<String,String> hm = new LinkedHashMap<String,String>();
		File file;
		BufferedReader in;
		BufferedWriter out;
		for (int i=1;i<=1727;i++) {
			try {
				file = new File("C:\\EDI\\EDI CD\\De\\TEXT\\DE" + ( i ) + ".txt");
				in = new BufferedReader(new FileReader(file));
				String line = in.readLine();
				line = in.readLine();
				line = in.readLine();
				line = in.readLine();
				in.close();
				hm.put("" + i, line);
			} catch (Exception e) {
			}
		}
		
		
		String key;
		for (int i=1;i<=64;i++) {
			try {
				file = new File("C:\\EDI\\EDI CD\\De\\TEXT\\DE_I" + format.format(i) + ".txt" );
				in = new BufferedReader(new FileReader(file));
				String line = in.readLine();
				line = in.readLine();
				key = in.readLine();
				line = in.readLine();
				in.close();
				hm.put(key, line);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		try {
			out = new BufferedWriter(new FileWriter("elementnames.csv"));
			for (Map.Entry<String, String> entry : hm.entrySet()) {
				out.write(entry.getKey() + "," + entry.getValue() + "\r\n");
				out.flush();
			}
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		System.out.println("done");
	}
}
