/*
 * Turns a spreadsheet from the input stream into comma-separated text lines, one line per row.
 * collect() must run first. It opens the workbook through initWorkbook() and stores the sheet
 * names and count as workflow item variables. It then picks the sheet named by SHEET_NAME,
 * expanding session variables when the name holds '%', or else the first sheet, and keeps that
 * sheet's row iterator. Each getNext() call consumes one row and formats its cells, quoting text
 * and writing numbers in plain decimal form, until it returns null past the last row; close()
 * releases the workbook.
 */
package com.norsalor.bridgegate;

import com.github.pjfanning.xlsx.StreamingReader;
import com.github.pjfanning.xlsx.exceptions.ReadException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.EncryptedDocumentException;
import org.apache.poi.hssf.OldExcelFormatException;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.util.RecordFormatException;

/***
 * Reads Excel workbooks row by row. The workbook is opened in collect(),
 * not when the DataHandler is instantiated.
 */
public class XLSDataHandler extends DataHandlerBase implements IDataHandler 
{
	private static final long serialVersionUID = 1L;
	/**
	 * Set by one of the initWorkbook paths and released in close(); it stays null when opening
	 * failed before assignment.
	 */
	protected Workbook wb;
	protected Sheet sheet;
	/**
	 * Iterator over the selected sheet's rows that getNext() advances one row per call; an empty
	 * iterator stands for a missing sheet.
	 */
	protected Iterator<Row> rows;
	/**
	 * Taken from the SHEET_NAME attribute, then overwritten with the expanded name or with the
	 * first sheet's name once collect() has run.
	 */
	protected String sheetName = null;

	public XLSDataHandler()
	{
	}
	
	
    public XLSDataHandler(BufferedInputStream strm)
    {
        super(strm,null,null);
        // Rows come from the workbook's own row iterator, not from delimiters in the byte stream,
        // so the delimiter flag is preset to true.
        delimiterfound = true;
    }
	

    @Override
	public void collect()
	{
        try
        {            
            initWorkbook();
            
            int cnt = wb.getNumberOfSheets();
            
            String msg = "";
            // Builds the comma-space joined name list, so three sheets give "A, B, C" with no
            // separator before the first name.
            for (int i = 0; i < cnt; i++)
            {
                if (i > 0) msg += ", ";
                msg += wb.getSheetName(i);
            }
    	    			
			wfSession.addWfItemVar(wfItemId,"SHEET_NAMES",msg);
			wfSession.addWfItemVar(wfItemId,"NUMBER_OF_SHEET","" + cnt);
			wfSession.appendStatusMessage(LocalizedText.encodeKey("EXCEL_SHEETS") + msg,wfItemId);
    	    
            // Dynamic sheet selection.
            if (sheetName != null && sheetName.contains("%"))
            {
                // A name such as "%SHEET%" is resolved against the session variables, so
                // setAttribs() can choose the sheet at run time.
                sheetName = wfSession.expandWithSessionVars("",sheetName);
                wfSession.appendStatusMessage("Dynamic sheetName set to " + sheetName,wfItemId);
            }
            
            // Fetching first sheet name unless a sheet name is provided.
            if (sheetName == null || sheetName.trim().isEmpty())
            {
                // A blank or missing sheet name falls back to index 0, and the actual name is
                // stored so SHEET_SELECTED reports it.
                if (wb.getSheetAt(0) != null)
                {
                    wfSession.appendStatusMessage(LocalizedText.encodeKey("NO_SHEET_DEFAULT"),this.wfItemId);
                    sheet = wb.getSheetAt(0);
                    sheetName = wb.getSheetName(0);
                    rows = sheet.rowIterator();
                }
            }
            else
            {
                // When no sheet has this exact name, getSheet returns null and the not-found
                // branch below runs.
                sheet = wb.getSheet(sheetName);                 
            }
            
            if (sheet == null)
            {
                msg = "";
                if (sheetName != null) msg = sheetName;
            	wfSession.appendStatusMessage(LocalizedText.encodeKey("ERR_EXCEL_SHEET_NOT_FOUND_") + msg,wfItemId);
          		wfSession.appendErrorMessage(LocalizedText.encodeKey("ERR_EXCEL_NOT_FOUND"), this.wfItemId);
				// An empty iterator makes the first getNext() return null, so callers see an empty
				// workbook rather than a null iterator.
				rows = new ArrayList<Row>(1).iterator();	    		    			 
            }
    		else 
    		{
    		    wfSession.addWfItemVar(wfItemId,"SHEET_SELECTED",sheetName);
                wfSession.appendStatusMessage(LocalizedText.encodeKey("EXCEL_SHEET_SEL_NAME") + sheetName,wfItemId);
                rows = sheet.rowIterator();
    		}
            
        }
        catch (RecordFormatException | ReadException | EncryptedDocumentException ex)
        {
            wfSession.appendErrorMessage(LocalizedText.encodeKey("ERR_EXCEL_FILE_NOT_READABLE_FIXIT") + " " + ex.getMessage(), 
            this.wfItemId);
            Log.exception(this.getClass(),ex);
        }
        catch (OldExcelFormatException oldexe) 
        {
            // In case for an Excel format issue, the 
            // important part of the error message will appear in the UI.
            
            wfSession.appendErrorMessage((oldexe.getMessage() != null && !oldexe.getMessage().isEmpty() ? 
            oldexe.getMessage() + ". Try re-saving file as newer version." : LocalizedText.encodeKey("ERR_EXCEL_FILE_NOT_EXCEL_SHEET")), 
            this.wfItemId);
            Log.exception(this.getClass(),oldexe);
        }
		catch (Exception e)
		{
            // In case for an Excel format issue, try to make the 
            // important part of the error message will appear in the UI.
            
            String msg = LocalizedText.encodeKey("ERR_EXCEL_FILE_NOT_EXCEL_SHEET") + " and/or " +
            (e.getMessage() != null && !e.getMessage().isEmpty() ? e.getMessage() :
            (e != null && e.getClass() != null ? e.getClass().getSimpleName() + " was thrown." : 
             "An exception was thrown, review server log for possible details."));
            // A NullPointerException, for instance from getNumberOfSheets when initWorkbook left
            // wb unset, reports only the generic not-an-Excel-sheet key, without the exception's
            // own message.
            if(e instanceof NullPointerException)
            	msg = LocalizedText.encodeKey("ERR_EXCEL_FILE_NOT_EXCEL_SHEET");
            wfSession.appendErrorMessage(msg, 
                                         this.wfItemId);
            Log.exception(this.getClass(),e);
		}
		catch( Throwable th)
		{
			// Errors that are not Exceptions reach neither the workflow messages nor Log and are
			// only printed to standard error.
			th.printStackTrace();
		}
	}
	
	/**
	 * Opens the workbook, using the streaming reader for OOXML files
	 * and the WorkbookFactory for all other formats.
	 */
	
	public void initWorkbook()
	{
         Log.info(this.getClass()," initWorkbook() started.");
        try
        {
        	// FileMagic reads the header bytes and resets the stream, so the open that follows
        	// still starts at byte zero; OOXML (.xlsx) goes to the streaming reader and every
        	// other type, such as an OLE2 .xls, to WorkbookFactory.
        	if(FileMagic.valueOf(inputStream).equals(FileMagic.OOXML))
            {
            	initWorkbookUsingStreamingReader();
            }
        	else
        		initWorkbookUsingWorkbookFactory();

		} catch (IOException ioe) {
				
	        // If the header cannot be read, wb is not assigned here, and collect() then fails when
	        // it asks for the sheet count.
	        wfSession.appendErrorMessage(LocalizedText.encodeKey("ERR_EXCEL_FILE_NOT_READABLE_FIXIT"), 
	        this.wfItemId);
	        Log.exception(this.getClass(),ioe);
	        return;			
		}
        finally
        {
        	Log.info(this.getClass()," initWorkbook() finished.");
        }
    }
	
	public void initWorkbookUsingStreamingReader()
	{
        Log.info(this.getClass()," initWorkbookUsingStreamingReader() started.");
        try {
			// The streaming reader holds only about 100 rows in memory and reads the stream
			// through a 4096-byte buffer, so large .xlsx files are iterated forward without
			// loading the whole sheet; a ReadException from here is handled in collect().
			wb = StreamingReader.builder().rowCacheSize(100).bufferSize(4096).open(inputStream);
		} finally
        {
        	Log.info(this.getClass()," initWorkbook() finished.");
        }
	}
	
	public void initWorkbookUsingWorkbookFactory()
	{
		Log.info(this.getClass()," initWorkbookUsingWorkbookFactory() started.");
		try
		{
			// WorkbookFactory loads the whole workbook into memory; runtime errors other than the
			// two caught below, such as OldExcelFormatException, propagate to collect().
			wb = WorkbookFactory.create(inputStream);
		} catch (IOException ioe) {
	        wfSession.appendErrorMessage(LocalizedText.encodeKey("ERR_EXCEL_FILE_NOT_FOUND"), 
	        		this.wfItemId);
	        
	        return;
		} catch (EncryptedDocumentException e) {
			wfSession.appendErrorMessage(LocalizedText.encodeKey("ERR_EXCEL_FILE_NOT_READABLE_FIXIT"), 
	        		this.wfItemId);
			Log.exception(this.getClass(),e);
			return;

		}
        finally
        {
        	Log.info(this.getClass()," initWorkbookUsingWorkbookFactory() finished.");
        }
	}
    
    @Override
    public void close()
    {
        try
        {
            // Close failures are only logged, so a closing problem never hides the result of the
            // run.
            if (wb != null) wb.close();
            Log.info(this.getClass()," close() workbook closed.");
        }
        catch (Exception ex)
        {
            Log.exception(this.getClass(),ex);
        }
    }


    @Override
    public Object getNext(String unusedVal)
    {
    	// The argument is ignored; both overloads return the same next row line.
    	return getNext();
    }
	
	public String getNext()
    {
        StringBuffer rowSB = new StringBuffer();
        String retVal = null;
        
        // The iterator is null when collect() was never called or the workbook failed to open;
        // either case ends the data just like an exhausted sheet.
        if (rows == null || !rows.hasNext())
        {
            rowSB = null;
        }
        else
        {
            Row row = rows.next();
            
            // getLastCellNum is one past the last cell index, or -1 for a row without cells, which
            // then yields an empty string.
            int lastCell = row.getLastCellNum();
                
            String cellVal = "";
            // Missing and blank cells still receive a comma, so column positions are kept: cells
            // "x", none, 5 build "x,,5," and end as "x,,5".
            for (short cellNum = 0; cellNum < lastCell; cellNum++) 
            {
                Cell cell = null;
                cellVal = "";
                try 
                {
                    cell = row.getCell(cellNum);
                    if(cell!=null)
                    {
                        Log.debug(getWfKey(),this.getClass(),"Cell #" + cell.getColumnIndex());
                        
                        switch (cell.getCellType()) 
                        {
                            case STRING: 
                                cellVal = cell.getStringCellValue();
                                rowSB.append(quote(cellVal));
                                Log.debug(getWfKey(),this.getClass(),"value=" + cell.getStringCellValue());
                                break;
                            case NUMERIC: 
                                double d = cell.getNumericCellValue();
                                String s = String.valueOf(d);
                                // Going through the string form keeps the double's shortest
                                // decimal digits; 3.0 becomes "3" after dropping ".0", and 2.5
                                // stays "2.5".
                                BigDecimal dd = new BigDecimal(s);
                                if(s.endsWith(".0")){
                                    s=s.substring(0,  s.length()-2);
                                    dd = new BigDecimal(s);                                
                                }
                                // Double.toString switches to exponent form below 1e-3 and from
                                // 1e7 up. For 12345678 that gives "1.2345678E7", so the value is
                                // printed in plain form instead; it prints as "12345678".
                                if(s.indexOf("E") > 0 )
                                    dd = dd.stripTrailingZeros();
                                rowSB.append(dd.toPlainString());
                                Log.debug(getWfKey(),this.getClass(),"value=" + cell.getNumericCellValue());
                                break;
                            case BOOLEAN:
                                // Booleans are written as TRUE or FALSE.
                                rowSB.append((cell.getBooleanCellValue()+"").toUpperCase());
                                break;    
                            case FORMULA: 
                                Object fVal = null;
                                // Formula cells are written from the value cached in the file; the
                                // formula itself is never evaluated, and error or blank results
                                // add nothing but the comma.
                                switch (cell.getCachedFormulaResultType()) 
                                {
                                    case STRING:
                                        fVal = cell.getStringCellValue();
                                        rowSB.append(quote((String)fVal));
                                        break;
                                    case NUMERIC:
                                        fVal = new Double(cell.getNumericCellValue());
                                        if(((Double) fVal).isNaN())
                                        {
                                            fVal="";
                                        }
                                        else
                                        {
                                            // Cached formula numbers use the shortest decimal form
                                            // of the double, so a result of 0.1 prints as "0.1" the
                                            // way a plain numeric cell does.
                                            rowSB.append(BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString());
                                        }
                                        break;
                                    case BOOLEAN:
                                        rowSB.append((cell.getBooleanCellValue()+"").toUpperCase());
                                        break;
                                    default:
                                        break;
                                }
                                break;    
                            default:
                                break;
                        }
                    }
                }
                catch (Exception e)
                {
                      // A failing cell is reported with one-based column and row numbers, and the
                      // loop moves on so the rest of the row is still written.
                      wfSession.appendTranslationErrorMessage(LocalizedText.encodeKey("ERR_EXCEL_CELL") +
                            (cell.getColumnIndex() + 1) + " " + LocalizedText.encodeKey("ERR_EXCEL_ROW") +
                            (row.getRowNum() + 1) + " - " + e.getMessage(), wfItemId);                    
                }
                rowSB.append(",");
            }
        }
        // Must trim off comma at end of line...
        
        if (rowSB == null)
        {
            // End of Workbook
            retVal = null;
        }
        else
        {
            if (rowSB.length() > 0)
            {               
                // Only one trailing comma is removed, the one added after the last cell; commas
                // inside quoted values are unaffected.
                if(",".equals(String.valueOf(rowSB.charAt(rowSB.length() - 1))))
                {
                   rowSB.deleteCharAt(rowSB.length() - 1);
                }
            }
            retVal = rowSB.toString();
        }
                
        Log.debug(getWfKey(),this.getClass(),retVal);
        
        return retVal;
    }

	
	/**
	 * Doubles every embedded quote and wraps the value in quotes when it holds a comma or quote:
	 * a"b becomes "a""b" and a,b becomes "a,b", while plain text and null or empty input come back
	 * unquoted, the latter as "".
	 */
	private String quote(String str)
	{
		StringBuilder sb = new StringBuilder();
		
		if (str != null && str.length() > 0)
		{
			for (int idx = 0; idx < str.length(); idx++)
			{
				if (str.charAt(idx) == '\"')
				{
					sb.append("\"");
				}
				sb.append(str.charAt(idx));
			}
		}
		
		// The value is wrapped in quotes when it holds a comma or a quote.
		if (sb.indexOf(",") >= 0 || sb.indexOf("\"") >= 0) 
		{
		    sb.insert(0, "\"");
		    sb.append("\"");
		}
		
		return sb.toString();
		
	}


    @Override
    public void setAttribs(Map<String, ?> dhAttribs) 
    {
        // Must be set before collect() to pick a sheet; a missing key leaves sheetName null and
        // selects the first sheet.
        sheetName = (String)dhAttribs.get("SHEET_NAME");
    }


	public String getField(String elementName, String attribName)
		throws Exception 
	{
		// Field lookup is not supported for spreadsheets; every element and attribute yields null.
		return null;
	}
}
