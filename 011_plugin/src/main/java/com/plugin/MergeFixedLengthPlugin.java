/*
 * Looks up a value in a fixed-length record file. execute reads the plugin arguments into fields,
 * then getValueFromFile scans records of recordLength bytes, compares the joined search columns
 * with SEARCH_VALUE, and returns the configured return columns as VALUE_1, VALUE_2 and so on. The
 * open RandomAccessFile is kept in the workflow session under the file path, so when
 * MAINTAIN_FILE_INDEX is true a later call resumes where the previous one stopped, which suits a
 * file sorted ascending on the search key. ColumnRange turns one-based inclusive "begin-end" specs
 * into byte offsets checked against recordLength, so the record length must be set before columns
 * are parsed.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.charset.OI_CharsetProvider;
import com.norsalor.util.EncodingUtil;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MergeFixedLengthPlugin extends PluginBase
{
	private static final long serialVersionUID = 1L;
	private String inFilePath;
	/**
	 * Record size in bytes, and also the upper bound that ColumnRange checks column ends against.
	 */
	private int recordLength = 80;
	/**
	 * matchRecord compares this as a regular expression, and also compares it lexicographically to
	 * tell when the scan has passed the wanted key.
	 */
	private String searchValue = "";
	private String encoding ;
	/**
	 * When true, the session-cached file handle is reused and its position carries over between
	 * calls. When false, each call opens the file anew and scans from the start.
	 */
	private boolean maintainFileIndex = true;
	/**
	 * Lists of parsed ColumnRange objects: the search columns are joined to form the key, and the
	 * return columns give the outbound values in order.
	 */
	private ArrayList columns = new ArrayList();
	private ArrayList returnValuesColumns = new ArrayList();
	private boolean trim = true;
	private boolean ignorecase = true;
	/**
	 * matchRecord sets this when a non-matching record's key sorts after searchValue. It is reset
	 * before each record, and getValueFromFile reads it to stop early.
	 */
	private boolean beyoundRecord = false;

	public MergeFixedLengthPlugin()
	{
	}
	
	/**
	 * Runs standalone with sample arguments; execute creates a fresh WFSession when none is set,
	 * so no workflow is needed.
	 */
	public static void main(String[] args) 
	{
		HashMap	 myArgs = new HashMap();
		myArgs.put("FILE_PATH","c:\\test\\qdata2.txt");
		myArgs.put("RECORD_LENGTH","78");
		myArgs.put("RETURN_VALUES","68-76,27-61,1-7");
		myArgs.put("SEARCH_COLUMNS","11-18");
		myArgs.put("SEARCH_VALUE","408019  ");
		myArgs.put("ENCODING","OI-Shift_JIS");

		try
		{
			MergeFixedLengthPlugin plugin=new MergeFixedLengthPlugin();
			plugin.execute(myArgs);
		} catch (BridgeGateException e){
			e.printStackTrace();
		}
		System.exit(0);
	}

	public String getPluginDescription()
	{
		return LocalizedText.getLocalizedString("MERGE_FIXED_LENGTH_DESCRIPTION");
	}

	/**
	 * Reads and validates the arguments in order. On the first bad record length, encoding or
	 * column spec it appends an error and returns an empty map; otherwise it hands the lookup to
	 * getValueFromFile.
	 */
	public HashMap execute(HashMap args) throws BridgeGateException 
	{

		if (getWfSession() == null)
		{
			setWfSession(new WFSession());
		}

		HashMap retVal = new HashMap();
		inFilePath = (String)args.get("FILE_PATH");
		String rcLng = (String)args.get("RECORD_LENGTH");
			try
			{
				this.recordLength = Integer.parseInt( rcLng );
				if (this.recordLength <= 0)
				{
					this.appendErrorMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("RECORD_LENGTH_ERROR")+ " "+rcLng);
					return retVal;
				}
			} catch (Exception e) {
				this.appendErrorMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("RECORD_LENGTH_ERROR")+ " "+rcLng);
				return retVal;
			}

		// Each boolean flag defaults to true: a missing or empty value, "TRUE" in any case, or a
		// localized value whose GUI key is TRUE all give true, and anything else gives false.
		String idx = (String)args.get("MAINTAIN_FILE_INDEX");
		if (idx == null || idx.length() ==0 
	        || idx.equalsIgnoreCase("TRUE")	
	        || "TRUE".equals(LocalizedText.getGUIKey(idx))
		  )
		{
		 this.maintainFileIndex = true;
		}
		else
		{
		 this.maintainFileIndex = false;
		}

		String tm = (String)args.get("TRIM");
		if (tm == null || tm.length() ==0 
	        || tm.equalsIgnoreCase("TRUE")	
	        || "TRUE".equals(LocalizedText.getGUIKey(tm))
		  )
		{
		 this.trim = true;
		}
		else
		{
		 this.trim = false;
		}

		tm = (String)args.get("IGNORECASE");
		if (tm == null || tm.length() ==0 
	        || tm.equalsIgnoreCase("TRUE")	
	        || "TRUE".equals(LocalizedText.getGUIKey(tm))
		  )
		{
		 this.ignorecase = true;
		}
		else
		{
		 this.ignorecase = false;
		}

		// A localized encoding label is mapped back to its key, and DEFAULT_ENCODING resolves to
		// the controller default. A name the charset provider cannot resolve stops execution,
		// while without an ENCODING argument the session encoding is used unchecked.
		encoding = (String)args.get("ENCODING");
		if (encoding != null && encoding.length() != 0)
		{
			try
			{
				encoding = LocalizedText.getGUIKey(encoding);
				if ("DEFAULT_ENCODING".equals(encoding))
				{
					encoding = BridgeGateController.getDefaultEncoding();
				}
				Charset cs = OI_CharsetProvider.forName(encoding);
				if( cs == null)
				{
					this.appendErrorMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("INVALID_ENCODING")+ " "+encoding);
					return retVal;
				}  
			}catch (Exception e)
			{
				this.appendErrorMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("INVALID_ENCODING")+ " "+encoding);
				return retVal;
			}
		}
		else
		{
			encoding = getWfSession().getEncoding();
		}

		// This must come after the record length is parsed, because ColumnRange validates against
		// recordLength. A null column string makes split throw NullPointerException, which is
		// caught here and reported with its message.
		try
		{
			String columnstr = (String)args.get("SEARCH_COLUMNS");
			columns = parseColumnString(columnstr);

			String rV = (String)args.get("RETURN_VALUES");

			returnValuesColumns = parseColumnString(rV);


		}catch (Exception e)
		{
			this.appendErrorMessage("MergeFixedLengthPlugin:"+e.getMessage());
			return retVal;
		}


		// A missing search value becomes the empty string, which as a regular expression matches
		// only an empty joined key.
		searchValue = (String)args.get("SEARCH_VALUE");
		if (searchValue == null)
		{
			appendStatusMessage("MergeFixedLengthPlugin:" +LocalizedText.encodeKey("NO_SEARCH_VALUE"));
			searchValue= "";
		}

		if (this.trim)
		{
			searchValue = searchValue.trim();
		}

		if (this.getWfSession().getSessionOnlyVariable("MergeFixedLengthPlugin-"+inFilePath) == null )
		{
			this.getWfSession().addSessionOnlyVariable("MergeFixedLengthPlugin-"+inFilePath, new String("0"));
			appendStatusMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("FIRST_SEARCH_VALUE")+ " = "+searchValue);
			appendStatusMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("FILE_LOCATION") + inFilePath);
			appendStatusMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("RECORD_LENGTH") +": " + this.recordLength);
			appendStatusMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("TRIM") +": " + LocalizedText.encodeKey(Boolean.valueOf(this.trim).toString().toUpperCase()));
			appendStatusMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("ENCODING") + ": " + LocalizedText.encodeKey(encoding));
			appendStatusMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("MAINTAIN_FILE_INDEX")+ " = "+LocalizedText.encodeKey(Boolean.valueOf(this.maintainFileIndex).toString().toUpperCase()));
			// ix keeps counting across both loops, so return columns are numbered after the search
			// columns: one search column and three return columns log as 1, then 2 to 4.
			int ix = 0;
			for (Iterator itr=columns.iterator(); itr.hasNext();)
			{
				ColumnRange col = (ColumnRange)itr.next();
				appendStatusMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("SEARCH_COLUMN")+" " + (ix+1) + " "+LocalizedText.encodeKey("_COLUMN_")+" ["+ col +"] ");
				ix++;
			}
			for (Iterator itr=returnValuesColumns.iterator(); itr.hasNext();)
			{
				ColumnRange col = (ColumnRange)itr.next();
				appendStatusMessage("MergeFixedLengthPlugin:"+LocalizedText.encodeKey("RETURN_VALUE_COLUMN")+" " + (ix+1) + " "+LocalizedText.encodeKey("_COLUMN_")+" ["+ col +"] ");
				ix++;
			}

		}
		
		retVal = getValueFromFile();
		
		return retVal;
	}


	/**
	 * Scans forward from the current file position and returns on the first match, with VALUE_i
	 * mapped to the i-th return column. Passing the key or reaching end of file returns an empty
	 * map. Any I/O or decoding exception is appended as a MERGE_ERROR message, and the map built
	 * so far is returned.
	 */
	public HashMap getValueFromFile(){
		HashMap retValues = new HashMap();
	    try 
	    {
			// A handle cached under the file path keeps its position from the previous call in
			// this session.
			RandomAccessFile in  = this.getWfSession().getTempTranslateRandomAccessFile(inFilePath);
			// A new handle is opened when none is cached or when positions are not kept. It
			// replaces the cached entry, so each call with MAINTAIN_FILE_INDEX false starts at
			// offset 0.
			if ( in == null || !maintainFileIndex)
		    {
				in = new RandomAccessFile( new File(inFilePath), "r" );
    			CharsetDecoder decoder = OI_CharsetProvider.forName(encoding).newDecoder();
			    decoder.onMalformedInput(java.nio.charset.CodingErrorAction.REPLACE); 
			    decoder.onUnmappableCharacter(java.nio.charset.CodingErrorAction.REPLACE); 
				// Only a UTF-8 charset gets BOM handling. A file starting EF BB BF stays at byte
				// 3, so the first record begins after the mark; otherwise the pointer goes back to
				// 0.
				if( decoder.charset().name().equalsIgnoreCase("UTF-8") )
				{
					//check for BOM character at start of file
					// for UTF-8
					int[] bomTest = new int[3];
					for(int i=0;i<3;i++) //check first 3 chars
					{
						bomTest[i] = in.read();
						if (bomTest[i] == -1)
						{
						  break;
						}
					}
					//if no BOM then seek 0
					if (!(bomTest[0] == 0xEF && bomTest[1] ==  0xBB && bomTest[2] ==  0xBF))
					{
						in.seek(0);
					}
				}
				this.getWfSession().addTempTranslateRandomAccessFile(inFilePath, in);
			}
			
			
			String str = "";
				byte[] record = new byte[recordLength];
				// The loop ends only when read returns -1. A short final read leaves the rest of
				// the fresh buffer zero-filled.
				while ( in.read(record) != -1 )
				{
					str = new String(record, encoding);
					beyoundRecord = false;
					if (matchRecord(record))
					{
						int i = 1;
						for (Iterator itr = returnValuesColumns.iterator();itr.hasNext();)
						{
							ColumnRange cr = (ColumnRange)itr.next();
							// Columns are cut by byte offset before decoding, so column positions
							// count bytes, not characters.
							String vlu = new String(record,cr.begPos, cr.length, encoding);
							retValues.put("VALUE_"+i, vlu);
							i++;
						}
						// Returning here leaves the file pointer just after the matched record, so
						// the next call with a cached handle continues from the following record.
						return retValues;
					}
					if (beyoundRecord)
					{
						// Stepping back one record lets the next call, which searches a later key,
						// look at this record again. For example, with recordLength 78 and the
						// pointer at 156 after the second record, it moves back to 78.
						in.seek(in.getFilePointer() - recordLength);
						return retValues;
					}
					record = new byte[recordLength];
				}

		} catch (Exception e) {
			this.appendErrorMessage("MergeFixedLengthPlugin:" +LocalizedText.encodeKey("MERGE_ERROR")+" "+ e.getMessage());
		}
		
		return retValues;
	}


	/**
	 * Builds the key by joining every search column, each trimmed when trim is on, and tests it
	 * against searchValue as a regular expression. With ignorecase, a plain case-insensitive
	 * equality is also accepted, because matches is case-sensitive. For example, "408019  " trims
	 * to "408019" and matches "408019".
	 */
	private boolean matchRecord(byte[] record) throws Exception
	{
		boolean returnValue = false;
		StringBuffer compareString = new StringBuffer("");
		for ( Iterator itr = columns.iterator(); itr.hasNext();)
		{
		    ColumnRange cr = (ColumnRange)itr.next();
			String st = new String(record, cr.begPos, cr.length, encoding);
			if ( trim )
			{
				compareString.append(st.trim());
			}
			else
			{
				compareString.append(st);
			}
		}

		if ( this.ignorecase)
		{
			returnValue = compareString.toString().matches(searchValue) || compareString.toString().equalsIgnoreCase(searchValue);
		}
		else
		{
			returnValue = compareString.toString().matches(searchValue);
		}

		// In a sorted file, a key greater than searchValue means the wanted record cannot come
		// later. For example, key "408020" against "408019" compares positive and stops the scan.
		if (!returnValue && this.maintainFileIndex && compareString.toString().compareTo(searchValue)>0)
		{
			beyoundRecord = true;
			
		}
		
		return returnValue;
    }
	
	/**
	 * Counts the comma-separated entries of RETURN_VALUES to name one outbound value per return
	 * column. For example, "68-76,27-61,1-7" gives VALUE_1 to VALUE_3, the same keys
	 * getValueFromFile fills. With no plugin or no RETURN_VALUES there is just VALUE_1.
	 */
	public ArrayList getOutboundMapNames(Plugin plugin){
		int returnValues = 1; //at least 1 outbound map
		try {
			if (plugin !=null)
			{
				String columnstr = plugin.getInboundArgMap().get("RETURN_VALUES");
				if (columnstr !=null && columnstr.length()!=0)
				{
					returnValues = columnstr.split(",").length;
				}
			}
		} catch (Exception e) {
				e.printStackTrace();
		}
		ArrayList outboundMapNames = new ArrayList();
		for (int i=1;i<=returnValues; i++)
		{
			outboundMapNames.add("VALUE_"+i);
		}
		return outboundMapNames;
	}

	public ArrayList getOutboundMapNames(){
		return getOutboundMapNames(null);
	}

	/**
	 * These names are the keys execute reads from its argument map. The three flags offer the
	 * localized TRUE and FALSE labels, which execute maps back through getGUIKey.
	 */
	public ArrayList getInboundArgumentNames()
	{
		ArrayList inboundArgumentNames = new ArrayList();
		String[] tf = new String[]{ LocalizedText.getLocalizedString("TRUE"),LocalizedText.getLocalizedString("FALSE") };

		inboundArgumentNames.add("FILE_PATH");
		inboundArgumentNames.add("RECORD_LENGTH");
		inboundArgumentNames.add("SEARCH_COLUMNS");
		inboundArgumentNames.add("SEARCH_VALUE");
		inboundArgumentNames.add("RETURN_VALUES");
		inboundArgumentNames.add(new PluginInboundArg("TRIM",tf));
		inboundArgumentNames.add(new PluginInboundArg("MAINTAIN_FILE_INDEX",tf));
		inboundArgumentNames.add(new PluginInboundArg("IGNORECASE",tf));
		inboundArgumentNames.add(new PluginInboundArg("ENCODING", EncodingUtil.getInEncodings()));

		return inboundArgumentNames;
	}

	/**
	 * Collects every problem it finds instead of stopping at the first, except that an unknown
	 * encoding returns at once. It also sets the same fields that execute uses.
	 */
	public ArrayList validateInboundParam(HashMap args)
	{
	    ArrayList list = new ArrayList();
		
		inFilePath = (String)args.get("FILE_PATH");
		if (inFilePath == null || inFilePath.length() == 0)
		{
			list.add(LocalizedText.encodeKey("FILE_NAME_REQUIRED"));
		}

		// record length first, column ranges are checked against it
		String rcLng = (String)args.get("RECORD_LENGTH");
		try
		{
			this.recordLength = Integer.parseInt( rcLng );
			if (this.recordLength <= 0)
			{
				list.add(LocalizedText.encodeKey("RECORD_LENGTH_ERROR")+ " "+rcLng);
			}
		} catch (Exception e) {
			list.add(LocalizedText.encodeKey("RECORD_LENGTH_ERROR")+ " "+rcLng);
		}

		try
		{
			String columnstr = (String)args.get("SEARCH_COLUMNS");
			columns = parseColumnString(columnstr);

			String rV = (String)args.get("RETURN_VALUES");

			returnValuesColumns = parseColumnString(rV);


		}catch (Exception e)
		{
			list.add("MergeFixedLengthPlugin:"+e.getMessage());
		}

		encoding = (String)args.get("ENCODING");
	    if (encoding != null && encoding.length() > 0)
		{
			encoding = LocalizedText.getGUIKey(encoding);
			if ("DEFAULT_ENCODING".equals(encoding))
			{
				encoding = BridgeGateController.getDefaultEncoding();
			}
			Charset cs = OI_CharsetProvider.forName(encoding);
			if( cs == null)
			{
				list.add(LocalizedText.encodeKey("INVALID_ENCODING")+ " "+encoding);
				return list;
			}  
		}
		
		return list;
	}

	/**
	 * Splits a comma-separated list such as "68-76,27-61,1-7" into ColumnRange objects in the
	 * given order, trimming spaces around each entry. The first bad entry throws, and the rest are
	 * discarded.
	 */
	public ArrayList parseColumnString(String columnString) throws BridgeGateException 
	{
		ArrayList list = new ArrayList();
		String[] rValues = columnString.split(",");
		int ix = 0;
		String rV = "";
		while (ix < rValues.length)
		{
			rV = rValues[ix];
			if (rV == null)
			{
				ix++;
				continue;
			}
			list.add(new ColumnRange( rV.trim()) );

			ix++;
		}
		return list;
	}

	/**
	 * Holds a one-based inclusive "begin-end" spec as a zero-based start and an exclusive end; for
	 * example, "11-18" gives begPos 10, endPos 18 and length 8. As an inner class, its checks read
	 * the enclosing plugin's current recordLength.
	 */
	class ColumnRange{
		int begPos = 0;
		int endPos = 0;
		int length = 0;
		public ColumnRange(String columnString) throws BridgeGateException 
		{
				try
				{
					String[] columnPositions = 	columnString.split("-");
					begPos = Integer.parseInt( columnPositions[0]);
					begPos --;
					endPos = Integer.parseInt( columnPositions[1]);
					length = endPos - begPos;
				}catch (Exception e)
				{
						throw new BridgeGateException(LocalizedText.encodeKey("COLUMN_ERROR")+" "+columnString);
				}

				// Rejects a start beyond the record or after the end, then an end past the record.
				// For example, with recordLength 78, "70-80" fails on its end.
				if (begPos > recordLength || begPos > endPos)
				{
						throw new BridgeGateException(LocalizedText.encodeKey("COLUMN_BEG_RANGE_ERROR")+" "+columnString);
				}
				if (endPos > recordLength) 
				{
						throw new BridgeGateException(LocalizedText.encodeKey("COLUMN_END_RANGE_ERROR")+" "+columnString);
				}
		}
		/**
		 * Restores the one-based form, so "11-18" shows as 11-18 in status messages.
		 */
		public String toString()
		{
			return ""+ (begPos+1) + "-" + endPos;
			
		}
	}


}
