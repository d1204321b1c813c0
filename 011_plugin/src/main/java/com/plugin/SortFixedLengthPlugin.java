/*
 * Sorts a file of fixed-length byte records by one or more column ranges and writes the sorted
 * records to another file. execute loads the arguments into instance fields: the paths, the record
 * length, the encoding, and two parallel lists holding the column ranges and their directions.
 * getRecordsFromFile then cuts the input into records of recordLength bytes, each wrapped in a
 * SortRecord whose keys are built from those same fields. A SortRecord made with no data serves as
 * the comparator. So the fields must be set before any record is read or compared.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.charset.OI_CharsetProvider;
import com.norsalor.util.EncodingUtil;
import com.norsalor.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Sort a Fixed length file data
 *
 */
public class SortFixedLengthPlugin extends PluginBase  {

	private static final long serialVersionUID = 1L; 
	
	String inFilePath;
	String outFilePath;
	/**
	 * Defaults to 80 bytes until execute or validateInboundParam parses RECORD_LENGTH into it.
	 */
	int recordLength = 80;
	String encoding;
	/**
	 * Each entry is a "start-end" range of 1-based, inclusive byte positions, and columnsorderby
	 * holds its direction at the same index; each execute call appends to both lists without
	 * clearing them.
	 */
	ArrayList columns = new ArrayList();
	ArrayList columnsorderby = new ArrayList();

	/**
	 * Sample run with fixed arguments, where COLUMNS "4-6 ASC ,15-20 DESC,1-2 ASC" yields three
	 * keys: bytes 4-6 ascending, then 15-20 descending, then 1-2 ascending.
	 */
	public static void main(String[] args) {
		HashMap myArgs = new HashMap();
		myArgs.put("IN_FILE_PATH", "c:\\test\\pre.txt");
		myArgs.put("OUT_FILE_PATH", "c:\\test\\post.txt");
		myArgs.put("RECORD_LENGTH", "28");
		myArgs.put("COLUMNS", "4-6 ASC ,15-20 DESC,1-2 ASC");
		myArgs.put("ENCODING", "UTF8");
		
		
		try {
			SortFixedLengthPlugin plugin = new SortFixedLengthPlugin();
			plugin.execute(myArgs);
		} catch (BridgeGateException e) {
			e.printStackTrace();
		}
		
		System.exit(0);
	}

	@Override
	public String getPluginDescription() {
		return(LocalizedText.getLocalizedString("SORT_FIXED_LENGTH_DESCRIPTION"));
	}

	/**
	 * Problems are reported through appendErrorMessage rather than thrown, and the map is returned
	 * as it stands, so RECORDS_SORTED and OUT_FILE_PATH are present only once writing has begun.
	 */
	public HashMap execute(HashMap args) throws BridgeGateException {
        // A session is created when none is set, so the getWfSession().getEncoding() fallback
        // below has a session to read.
        if (getWfSession() == null) {
            setWfSession(new WFSession());
        }
    	
		HashMap retVal = new HashMap();
		ArrayList records = new ArrayList();
		inFilePath = (String)args.get("IN_FILE_PATH");
		inFilePath = inFilePath!=null ? FileUtil.makePathConsistant(inFilePath) : inFilePath;  
		outFilePath = (String)args.get("OUT_FILE_PATH");
		outFilePath = outFilePath!=null ? FileUtil.makePathConsistant(outFilePath) : outFilePath;  
		String rcLng = (String)args.get("RECORD_LENGTH");
		// A missing RECORD_LENGTH makes parseInt throw on null, which lands in the same catch as
		// text that is not a number.
		try { 
			// handle check to see its a number 
			recordLength = Integer.parseInt(rcLng);
			if (recordLength <= 0) {
                appendErrorMessage(LocalizedText.encodeKey("RECORD_LENGTH_ERROR") + " " + rcLng);
				return retVal;
			}
		}
		catch(Exception e){
            appendErrorMessage(LocalizedText.encodeKey("RECORD_LENGTH_ERROR") + " " + rcLng);
			return retVal;
		}
        encoding = (String) args.get("ENCODING");
        if (encoding != null && encoding.length() != 0) {
            // Validate the encoding
            try {
                // A name that maps to DEFAULT_ENCODING is replaced by the controller's default
                // encoding before the charset lookup.
                encoding = LocalizedText.getGUIKey(encoding);
                if ("DEFAULT_ENCODING".equals(encoding)) {
                    encoding = BridgeGateController.getDefaultEncoding();
                }
                Charset cs = OI_CharsetProvider.forName(encoding);
                if (cs == null) {
                    appendErrorMessage(LocalizedText.encodeKey("INVALID_ENCODING") + " " + encoding);
                    return retVal;
                }
            } catch (Exception e) {
                appendErrorMessage(LocalizedText.encodeKey("INVALID_ENCODING") + " " + encoding);
                return retVal;
            }
        } else {
            // A missing or empty ENCODING falls back to the session's encoding without further
            // checks.
            encoding = getWfSession().getEncoding();
        }
		
		String columnstr = (String)args.get("COLUMNS");
		// COLUMNS must be present, since split is called on it directly and nothing catches a null
		// here.
		String[] cols = columnstr.split(",");
		int ix = 0;
		while (ix<cols.length) {
			columnstr = cols[ix];
			if (columnstr == null) {
				ix++;
				continue;
			}
			columnstr = columnstr.trim();
			// The first space separates range from direction; for example " 4-6 ASC " trims to
			// "4-6 ASC", the space is at index 3, the direction becomes "ASC" and the range "4-6".
			int dir = columnstr.indexOf(' ');
			if (dir!=-1) {
				// compareRecursively sorts ascending for "ASC" in any case, descending for any
				// other text.
				columnsorderby.add(columnstr.substring(dir).trim().intern());
				columnstr = columnstr.substring(0,dir).trim(); 
			} else {
				columnsorderby.add("ASC".intern());
			}
			columns.add(columnstr);
			ix++;
		}
		
		appendStatusMessage("IN_FILE_PATH: " + inFilePath);
		appendStatusMessage("OUT_FILE_PATH: " + outFilePath);
        appendStatusMessage(LocalizedText.encodeKey("RECORD_LENGTH") + ": " + recordLength);
        appendStatusMessage(LocalizedText.encodeKey("ENCODING") + ": " + encoding);
		ix = 0;
		// Logs one line per key, numbered from 1 in the order the keys are compared.
		for (Iterator itr= columns.iterator(); itr.hasNext();) {
			String col = (String)itr.next();
			String ordr = (String)columnsorderby.get(ix);
            appendStatusMessage(LocalizedText.encodeKey("SORT_ORDER") + " " + (ix+1) + " " + LocalizedText.encodeKey("_COLUMN_") + " [" + col + "] " + LocalizedText.encodeKey("ORDER_BY") + " [" + ordr + "]");
			ix++;
		}
		
		// Now lets sort the file
		// read the file in byte format 
		try {
			File inFile = new File(inFilePath);
		    // For a missing file length() reports 0, and the open in getRecordsFromFile then
		    // throws into the catch below.
		    appendStatusMessage(LocalizedText.encodeKey("IN_FILE_SIZE") + " " + inFile.length());
			records = getRecordsFromFile(inFile);
		} catch (Exception e) {
            appendErrorMessage(LocalizedText.encodeKey("SORT_ERROR_CANT_READ") + e.getMessage());
			return retVal;		
		}
		
		
		// now process the sorting logic
		Collections.sort(records, new SortRecord());
				
		
		// write to out file
		{
			try {
		        File outFile = new File(outFilePath);	        
		        // Creates any missing parent folders of the output file. An output path with no
		        // parent folder gives a null parent, and nothing is created.
		        if (outFile.getParent() != null) new File(outFile.getParent()).mkdirs();
				
				
				 try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
				    // The decoder is used only to learn the charset's canonical name, which
				    // decides whether a byte order mark is written.
				    CharsetDecoder decoder = OI_CharsetProvider.forName(encoding).newDecoder();
				    if (decoder.charset().name().equalsIgnoreCase("UTF-8")) {
				    	// UTF-8 Byte Order Mark
				    	out.write(0xef);
				    	out.write(0xbb);
				    	out.write(0xbf);
				    }

					
				    // Records are written back exactly as read, so the output is the same total
				    // size as the input, plus three bytes when the mark is written.
				    for (int i=0;i<records.size();i++) {
				    	SortRecord record = (SortRecord)records.get(i);
				    	if (record.recordData.length>0) {
				    		out.write(record.recordData);
				    	}
				    }
			    	// The count includes every record read, including a final partial one.
			    	retVal.put("RECORDS_SORTED", "" + records.size());
			    	retVal.put("OUT_FILE_PATH", outFilePath);
					out.flush();
					
				}
                appendStatusMessage(LocalizedText.encodeKey("SORT_OUT_FILE_SIZE") + " " + new File(outFilePath).length());
			} catch (IOException e) {
                appendErrorMessage(LocalizedText.encodeKey("SORT_ERROR") + e.getMessage());
				return retVal;
			}
		}
		
		
		
		return retVal;
	}

	/**
	 * A read that fills fewer than recordLength bytes still becomes a whole record, with the
	 * unread tail left as zero bytes. For example, a 60-byte file at length 28 gives three
	 * records, and the last holds 4 read bytes.
	 */
	public ArrayList getRecordsFromFile(File file) throws Exception {
		ArrayList records = new ArrayList();
		try ( FileInputStream inputStream = new FileInputStream(file);
		      BufferedInputStream in = new BufferedInputStream(inputStream)){
		    CharsetDecoder decoder = OI_CharsetProvider.forName(encoding).newDecoder();
		    decoder.onMalformedInput(CodingErrorAction.REPLACE);
		    decoder.onUnmappableCharacter(CodingErrorAction.REPLACE); 
		    // Only for UTF-8 is a leading mark skipped, matching what execute writes.
		    if (decoder.charset().name().equalsIgnoreCase("UTF-8")) {
		        // There maybe a Byte Order Mark in the input stream
		        // UTF-8 BOM is: EF BB BF
		        in.mark(3);
		        int[] bomTest = new int[3];
		        for (int i = 0; i<3; i ++) {
		            bomTest[i] = in.read();
		            if (bomTest[i] == -1) {
		                break;
		            }
		        }
		        // Anything other than 239 187 191, including an early end of file that leaves -1
		        // in the probe, rewinds so no bytes are lost.
		        if (bomTest[0] != 239 || bomTest[1] != 187 || bomTest[2] != 191) {
		            in.reset();
		        }
		    }
			
			byte [] record = new byte[recordLength];
			
			while (in.read(record) != -1) {
				SortRecord srecord = new SortRecord(record);
				
				records.add(srecord);
	
		    	// A fresh array is needed each time because the SortRecord just added keeps a
		    	// reference to the old one.
		    	record = new byte[recordLength];
			}
		    
		}
		return records;
	}

	

	
	/**
	 * Names the keys execute puts in its result map.
	 */
	public ArrayList getOutboundMapNames(){
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("RECORDS_SORTED");
		outboundMapNames.add("OUT_FILE_PATH");
		return outboundMapNames;	
	}
	
	/**
	 * Collects every problem instead of stopping at the first, and also stores the parsed paths
	 * and record length in the instance fields.
	 */
	public ArrayList validateInboundParam(HashMap args) {
		ArrayList list = new ArrayList();
		inFilePath = (String)args.get("IN_FILE_PATH");
		inFilePath = inFilePath!=null ? FileUtil.makePathConsistant(inFilePath) : inFilePath;  
		if (inFilePath == null || inFilePath.length() == 0) {
            list.add("IN_FILE_PATH: " + LocalizedText.encodeKey("FILE_NAME_REQUIRED"));
		}

		outFilePath = (String)args.get("OUT_FILE_PATH");
		outFilePath = outFilePath!=null ? FileUtil.makePathConsistant(outFilePath) : outFilePath;  
		if (outFilePath == null || outFilePath.length() == 0) {
            list.add("OUT_FILE_PATH: " + LocalizedText.encodeKey("FILE_NAME_REQUIRED"));
		}

		String rcLng = (String)args.get("RECORD_LENGTH");
		try { 
			// handle check to see its a number 
			recordLength = Integer.parseInt(rcLng);
			if (recordLength <= 0) {
                list.add(LocalizedText.encodeKey("RECORD_LENGTH_ERROR") + " " + rcLng);
			}
		}
		catch(Exception e){
            list.add(LocalizedText.encodeKey("RECORD_LENGTH_ERROR") + " " + rcLng);
		}
        // Checks the encoding field, not the arguments, so nothing is checked until an earlier
        // execute has set it.
        if (encoding != null && encoding.length() > 0) {
            Charset cs = OI_CharsetProvider.forName(encoding);
            if (cs == null) {
                list.add(LocalizedText.encodeKey("INVALID_ENCODING") + " " + encoding); 
            }
        }


		return list;
	}

	public ArrayList getInboundArgumentNames(){
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("IN_FILE_PATH"); 
		inboundArgumentNames.add("OUT_FILE_PATH");
		inboundArgumentNames.add("RECORD_LENGTH");
		inboundArgumentNames.add("COLUMNS");
		// ENCODING is offered with a fixed choice list from EncodingUtil.getInEncodings.
		inboundArgumentNames.add(new PluginInboundArg("ENCODING", EncodingUtil.getInEncodings()));
		return inboundArgumentNames;
	}
	
	/**
	 * Plays two roles: with data it is one record and its keys; built empty, it is the comparator
	 * passed to Collections.sort.
	 */
	class SortRecord implements Comparator{
    	byte[] recordData;
    	
    	ArrayList fieldSorterList = new ArrayList();

    	public SortRecord() {
    		
    	}
    	
    	public SortRecord(byte[] recordData) {
    		this.recordData = recordData;
    		// Keys are decoded once here, in the order the columns were given.
    		fieldSorterList = getSorterList();
    	}

    	public int compare(Object o1, Object o2) {
			SortRecord sr1 = (SortRecord)o1;
			SortRecord sr2 = (SortRecord)o2;
			return compareRecursively(sr1, sr2, 0);
		}
    	
    	/**
    	 * Builds fresh key lists from both records on each call. For keys "4-6 ASC,15-20 DESC",
    	 * equal first keys move on to level 1, and the second keys are then compared in reverse. A
    	 * record with fewer keys, such as an empty one, compares as 0 from that level on.
    	 */
    	private int compareRecursively(SortRecord sr1, SortRecord sr2, int level){
			if (columns.size() > level && sr1.getSorterList().size() > level && sr2.getSorterList().size() > level) {
				Sorter s1 = (Sorter)sr1.getSorterList().get(level);
				Sorter s2 = (Sorter)sr2.getSorterList().get(level);
				// sort keys are interned, so equal keys share one instance
				if (s1.sortKey == s2.sortKey && columns.size() > level+1) {
					return compareRecursively(sr1, sr2, level+1);
				}
				if ("ASC".equalsIgnoreCase((String)columnsorderby.get(level))) {
					return s1.sortKey.compareTo(s2.sortKey);
				} else {
					return s2.sortKey.compareTo(s1.sortKey);
				}
			}
			return 0;
		}
	
    	/**
    	 * An empty record gets no keys, and a range that fails in getSorter is logged as
    	 * SORT_ERROR_PARAMS and left out of the list.
    	 */
    	private ArrayList getSorterList() {
    		ArrayList list = new ArrayList();
    		if (recordData.length==0) return list;
    		int i = 0;
			for (Iterator itr= columns.iterator(); itr.hasNext();) {
				try {
					list.add(getSorter((String)columnsorderby.get(i),(String)itr.next()));
				}catch(Exception e) {
                    appendErrorMessage(LocalizedText.encodeKey("SORT_ERROR_PARAMS"));
				}
			}
    		return list;
    	}
    	
    	/**
    	 * For "4-6", start becomes 3 and end 5, so 3 bytes from index 3 are decoded in the current
    	 * encoding. A range with no hyphen, or one past the record's end, throws to getSorterList.
    	 */
    	private Sorter getSorter(String dir, String str)throws Exception {
    		String [] column1Positions = str.split("-");		  
			int column1StartPos = Integer.parseInt(column1Positions[0]);
			column1StartPos = column1StartPos-1;
			int column1EndPos = Integer.parseInt(column1Positions[1]);
			column1EndPos = column1EndPos-1;

    		return new Sorter(dir, new String(recordData, column1StartPos, (column1EndPos - column1StartPos)+1, encoding));
    	}
    	
    }

	/**
	 * Holds one decoded key, interned so compareRecursively can test equal keys by identity.
	 */
	class Sorter {
	    String sortBy = "ASC".intern();
	    String sortKey = "";
	    public Sorter(String srtBy, String srtKey) {
	    	if ("DESC".equalsIgnoreCase(srtBy)) {
	    		sortBy = "DESC".intern();
	    	}
	    	sortKey = srtKey.intern();
	    }
	    
	}

}
