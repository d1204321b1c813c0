package com.norsalor.util;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.compressor.ZipCompressor;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * <code>ZipUtil</code> provides utility methods to inflate zip files,
 * create zip files, and search zip files for specific 
 * file entries.
 */
public class ZipUtil {
private String zEntryFilePath;
/**
 * Extracts (unzips) all entries of the zip file into the given location. 
 * @param fileName String - the name of the zip file
 * @param location String - the absolute path to the location
 * @return String the name of the last entry extracted
 */
public String deflateZipFile(String fileName, String location) throws IOException {
	String retVal = "";
	ZipFile zip = new ZipFile(fileName);
	Enumeration<? extends ZipEntry> list= zip.entries();

	while(list.hasMoreElements()){
		ZipEntry entry = list.nextElement();
		// This is overwritten on each pass, so the last entry in zip order is returned. If the zip
		// has no entries, the result is "".
		retVal = entry.getName();
		Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_PROCESSING_")+entry.getName());
		performExtraction(zip,entry.getName(), location);
	}
	zip.close();
	return retVal;
}

private void performExtraction(ZipFile zip, String entryName){
	performExtraction(zip,entryName,null);
}
 /**
  * Performs the extraction or inflation of a single zip entry.
  * @param zip ZipFile - the zip file
  * @param entryName String - the name of the entry to extract
  * @param location String - the target directory, or null for the current directory
  */
public void performExtraction(ZipFile zip, String entryName, String location){
	try {
		ZipEntry entry = zip.getEntry(entryName);
		Log.debug(getClass(), entryName+LocalizedText.getLocalizedString("_FRG_OPENED_")+ entry);
		if(entry != null){
			InputStream entryStream = zip.getInputStream(entry);
			Log.debug(getClass(),	LocalizedText.getLocalizedString("FRG_AFTER_GET_IN_STREAM_")+entry);
			try {
				FileOutputStream file = null;
				// An empty location is handled the same way as null: the entry is written relative
				// to the current directory and checked against ".".
				File target = (location!=null && location.length() > 0)
						? resolveEntryFile(location, location+"/"+entry.getName()) : resolveEntryFile(".", entry.getName());
				if(entry.isDirectory()) {
					target.mkdirs();
					return;
				}
				if(target.getParentFile() != null)
					target.getParentFile().mkdirs();
				file = new FileOutputStream(target);
				// Each stream is closed in its own finally block, so the output file is closed
				// before the entry stream. Each one is also released if the copy fails.
				try { 					
					byte[] buffer = new byte[1024];
						int bytesRead;
						while ((bytesRead = entryStream.read(buffer)) != -1)	{
							file.write(buffer, 0, bytesRead);
						}
						Log.debug(getClass(), entry.getName()+LocalizedText.getLocalizedString("_FRG_EXTRACTED"));
				} finally {
						file.close();
				}
			} finally {
				entryStream.close();
			}
		} else {
			Log.debug(getClass(), entryName+LocalizedText.getLocalizedString("_FRG_NOT_FOUND"));
		}
	} catch (Exception ex) {
		Log.debug(getClass(), LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_")+ex.getMessage());
	}
}
/**
  * Resolves the output file for an entry and ensures it lies within the base directory.
  * @param baseDir String - the target directory
  * @param entryPath String - the output path of the entry
  * @return File - the output file
  * @throws IOException if the entry resolves outside of the base directory
  */
private static File resolveEntryFile(String baseDir, String entryPath) throws IOException {
	// Both paths are made canonical so that ".." segments and symbolic links are resolved before
	// comparing. For example, with base "/out", an entry path of "/out/../etc/x" becomes "/etc/x"
	// and is rejected.
	String basePath = new File(baseDir).getCanonicalPath();
	File target = new File(entryPath);
	String targetPath = target.getCanonicalPath();
	// A separator is appended to the base so that a sibling such as "/out2/x" does not match the
	// prefix "/out". The base directory itself never passes, because its canonical path has no
	// trailing separator.
	String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	// The IOException thrown here is caught in performExtraction. There it is only logged, so that
	// entry is skipped and the remaining entries are still processed.
	if(!targetPath.startsWith(basePrefix)) {
		throw new IOException("Zip entry is outside of the target directory: " + entryPath);
	}
	return target;
}
/**
  * Returns a list of all files in the specified zip file  
  * 
  * @param pathToZipFile 
  * @return List<String> of file names
  * @throws IOException
  */
public static List<String> getFilesInZip(String pathToZipFile) throws IOException {
	List<String> list = new ArrayList<String>();
		ZipFile zf = new ZipFile(pathToZipFile);

		Enumeration<? extends ZipEntry> entries = zf.entries();
		while (entries.hasMoreElements()) {
			ZipEntry zipEntry = entries.nextElement();
			String zipEntryFilePath = zipEntry.getName();

			// skip any $ files and ensure we are only returning .class files
			if(zipEntryFilePath.endsWith(".class") && zipEntryFilePath.indexOf("$")==(-1)) {
				// replace any forward slash with a dot
				zipEntryFilePath = zipEntryFilePath.replaceAll("/", ".");
				// dont include the .class extension in the list;
				list.add(zipEntryFilePath.substring(0,(zipEntryFilePath.length()-6)));
			}
		}
	
	zf.close();
	return list;
}

/**
  * Searches for file entries in the specified zip file.  
  * 
  * @param pathToZipFile 
  * @param fileToSearchFor 
  * @return boolean (file exists or not)
  * @throws IOException
  */
public boolean doesFileExistInZip(String pathToZipFile, 
		String fileToSearchFor) throws IOException {

	return doesFileExistInZip(pathToZipFile, fileToSearchFor, false);
}

/**
  * Searches for file entries in the specified zip file, optionally
  * normalizing the entry names with the makePathConsistant method. 
  * 
  * @param pathToZipFile 
  * @param fileToSearchFor 
  * @param useMakePathConsistant 
  * @return boolean (file exists or not)
  * @throws IOException
  */  
public boolean doesFileExistInZip(String pathToZipFile, 
		String fileToSearchFor, boolean useMakePathConsistant) throws IOException {

	boolean doesFileExist = false;
	char charToLookFor = '/';
	
		ZipFile zf = new ZipFile(pathToZipFile);
		
		Enumeration<? extends ZipEntry> entries = zf.entries();

		while(entries.hasMoreElements()) {
			ZipEntry zipEntry = entries.nextElement();
			String zipEntryFilePath = zipEntry.getName();
			String zipEntryFileName = getFileNameFromEntry(zipEntryFilePath);
			// getFileNameFromEntry keeps the slash in front of the file name, so it is stripped
			// here before comparing. An empty entry name would make charAt(0) throw.
			if(zipEntryFileName.charAt(0)==charToLookFor)
				zipEntryFileName = zipEntryFileName.substring(1,zipEntryFileName.length());
			if(useMakePathConsistant)
				zipEntryFileName = FileUtil.makePathConsistant(zipEntryFileName);
			// Only the bare file name is compared, so the first entry with that name matches,
			// whatever its directory is. Its full entry name is kept for getZipEntryPath.
			if(fileToSearchFor.equals(zipEntryFileName)) {
				// The zip is closed here because of the early return.
				doesFileExist = true;
				setZipEntryPath(zipEntryFilePath);
				zf.close();
				return doesFileExist;
			}
		}
	
	zf.close();
	return doesFileExist;
}
/**
  * Used internally to set the full path to the found zip entry.
  *     
  * @param zipEntry 
  */
private void setZipEntryPath(String zipEntry){
	// This state is per instance and is only set by a successful search. After a failed search,
	// the path from an earlier match is still returned.
	zEntryFilePath = zipEntry;
}
/**
  * Retrieves the path to zip entry - when a 
  * successful search of file entries is performed in a zip file.
  *     
  * @return String - the path and file name
  */
public String getZipEntryPath(){
	return zEntryFilePath;
}

/**
  * Parses the entire path to only return the file name
  * (including the leading slash, if the entry has a path).
  *     
  * @param zipEntryFilePath
  * @return String - the file name
  */
public String getFileNameFromEntry(String zipEntryFilePath){
	char charToLookFor = '/';
	int length = zipEntryFilePath.length();
	// This scans backwards for the last '/'. For example, "a/b/c.txt" gives "/c.txt", and "c.txt"
	// is returned unchanged.
	for(int i=length-1; i>=0; i--) {
		if(zipEntryFilePath.charAt(i)==charToLookFor) {
			zipEntryFilePath = zipEntryFilePath.substring(i,length);
			return zipEntryFilePath;
		}
	}
	return zipEntryFilePath;
}
/**
  * Creates a zip file with the zipName parameter.
  *     
  * @param zipName String
  * @param files HashMap - the names of the source files mapped to the
  * names of their entries in the zip
  * @return DataStream - the zip file created
  */
public DataStream createZipFile(String zipName, HashMap<?, ?> files) throws IOException {
	try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipName))) {  
		Log.debug(getClass(), zipName+LocalizedText.getLocalizedString("_FRG_CREATED_"));
		byte[] buffer = new byte[1024];
		// Keys are the source file paths and values are the entry names. HashMap order decides the
		// entry order in the zip.
		Iterator<?> it = files.keySet().iterator();
		while(it.hasNext()){
			Object key = it.next();
			Object value = files.get(key);
			String fileName = key.toString();
			String newFileName = value.toString();
			// The buffer is shared across files. If a source file cannot be opened, the
			// IOException ends the whole zip, and try-with-resources still closes the output.
			try (FileInputStream file = new FileInputStream(fileName)) {
				ZipEntry entry = new ZipEntry(newFileName);
				zip.putNextEntry(entry);
				Log.debug(getClass(), entry.getName()+LocalizedText.getLocalizedString("_FRG_ADDED"));  
				int bytesRead;
				while ((bytesRead = file.read(buffer)) != -1) {
					zip.write(buffer, 0, bytesRead);
				}  
			}
		}
	}

	// This is reached only after the zip stream has been closed, so the file is complete.
	return new DataStream(new File(zipName));
}       

/**
 * Search the zipped history for the specified file name and return the
 * contents of the file as a String, together with the path of the zip it was found in.
 *     
 * 
  * @param fileName String - the name of the file to search from zip history
  * @param prefix int - the file prefix
  * @param maxLength long - max length of file to read
  * @param charset Charset - the charset of the file contents
  * @return Map - the history details (keys FILE and ZIP_FILE_PATH), or null if not found
  */
public static Map<String, String> getFileFromZippedHistory(String fileName, int prefix, long maxLength, Charset charset){
	Map<String, String> retMap = null;
	fileName = FileUtil.prefixFile(fileName, prefix);
	fileName = FileUtil.makePathConsistant(fileName);
	BridgeGateController bgc = BridgeGateController.getInstance();
	String historyDir = bgc.getDataHistoryRootDir();
	// take the archive date into account
	String[] fileNameSplits = fileName.split("/");
	// build#/datafile/date/path2file
	String archiveDateStr = fileNameSplits[fileNameSplits.length-2];
	Date archiveDate = DateUtil.createDate(archiveDateStr, "yyyyMMdd");
	Calendar archiveCal = Calendar.getInstance();
	archiveCal.setTime(archiveDate);
	int period = Integer.parseInt(bgc.getDataRetentionPeriod()+5);
	// end of the search window after the archive date
	archiveCal.add(Calendar.DAY_OF_MONTH, period);
	// return all the zip files in the history folder
	ArrayList<File> allZipsList = FileUtil.getFileListing(new File(historyDir));
	// search the zips and return the first occurrence of the requested file
	for(File aZipFile: allZipsList){
		try {
			// get the zip date from the file name
			String[] zipFileNameSplits = aZipFile.getAbsolutePath().split("_");
			String zipFileDateStr = zipFileNameSplits[zipFileNameSplits.length-2];
			Date zipFileDate = DateUtil.createDate(zipFileDateStr, "yy-MM-dd");
			if(zipFileDate.before(archiveDate) || zipFileDate.after(archiveCal.getTime())) {
				continue;
			}
			String fileAsString = null;
			// Any failure from the plain read falls through to the password-based read. A plain
			// read that finds nothing or an empty file does not fall through.
			try {		// try opening without pwd first
				fileAsString = ZipUtil.getFileAsStringFromZip(aZipFile.getAbsolutePath(),fileName, true, maxLength, charset);
			}catch (Throwable t) {	// try with the password
				String dataHistoryZipPwd = bgc.getDataHistoryZipPwd();
				if (dataHistoryZipPwd != null && fileName != null && !fileName.isEmpty()) { 
					ZipCompressor zipCompressor = new ZipCompressor();
					fileAsString = zipCompressor.getFileAsString(aZipFile.getAbsolutePath(),	fileName, dataHistoryZipPwd);
				}
			}
			// A missing or empty file moves on to the next zip in the listing. The first zip that
			// has content wins, so the result depends on the listing order.
			if(fileAsString!=null && !fileAsString.isEmpty()) {
				retMap = new HashMap<>(2);
				retMap.put("FILE", fileAsString);
				retMap.put("ZIP_FILE_PATH", aZipFile.getAbsolutePath());
				break;		// found the first occurrence of the file, so stop
			}
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}
	// This is null when no zip in the window held a non-empty copy of the file.
	return retMap;
}        
  
/**
 * Search the zip passed in for the specified fileToSearchFor (filename.ext format) and return the
 * contents of the file as a String.
 *     
 * @param pathToZipFile String
 * @param fileToSearchFor String
 * @param useMakePathConsistant boolean 
 * @param maxLength long 
 * @param charset Charset
 * @return String - the contents
 * @throws IOException
 */  
public static String getFileAsStringFromZip(String pathToZipFile, 
		String fileToSearchFor, boolean useMakePathConsistant, long maxLength, Charset charset) throws IOException {

	String retVal = "";
	ZipUtil zu = new ZipUtil();
	char charToLookFor = '/';		

		ZipFile zf = new ZipFile(pathToZipFile);
		try {
			boolean foundit = false;
			Enumeration<? extends ZipEntry> entries = zf.entries();
	
			while(entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				String zipEntryFilePath = zipEntry.getName();
				String zipEntryFileName = zu.getFileNameFromEntry(zipEntryFilePath);
				// As in doesFileExistInZip, only the file name without its leading slash is
				// compared. An empty entry name throws, which is caught below and ends the search
				// with "".
				if(zipEntryFileName.charAt(0)==charToLookFor)
					zipEntryFileName = zipEntryFileName.substring(1,zipEntryFileName.length());
				String compareZipEntryFileName = zipEntryFileName;
				if(useMakePathConsistant)
					compareZipEntryFileName = FileUtil.makePathConsistant(compareZipEntryFileName);
				if(fileToSearchFor.equals(compareZipEntryFileName)) {

					// get the contents of the file
					InputStream entryInputStream = null;
					ZipEntry entry = null;
					try {
						entry = zf.getEntry(zipEntryFilePath);
						Log.debug(ZipUtil.class, 	zipEntryFileName+LocalizedText.getLocalizedString("_FRG_OPENED_")+ entry);
						if(entry != null){
							entryInputStream = zf.getInputStream(entry);

							if(entryInputStream != null) {

								//do the reading 
								byte[] bytes = FileUtil.readStreamAsBytes(entryInputStream, maxLength);

								// An entry that reads as empty does not count as found, so the
								// search goes on to later entries with the same name.
								if(bytes != null && bytes.length > 0) {
									retVal = new String(bytes, charset);
									foundit = true;
								}
								
							}

							Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("FRG_AFTER_GET_IN_STREAM_")+entry);	
						} else {
							Log.debug(ZipUtil.class, zipEntryFileName+LocalizedText.getLocalizedString("_FRG_NOT_FOUND"));
						}
					} catch (Exception ex) {
						Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_")+ex.getMessage());
						throw new IOException(ex);
					} finally {
						if(entryInputStream != null)
							entryInputStream.close();
					}
				}
				// The search stops at the first entry with content. If nothing matched or every
				// match was empty, the result stays "".
				if(foundit)
					break;
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_")+ex.getMessage());
		} finally {
			if(zf != null)
				zf.close();
		}

	return retVal;
}          

/**
 * Search the zipped history for the file named by the provided file object
 * and return the contents of the file as a byte array.
 *     
 * 
  * @param file File - file to search from zip history
  * @return byte[] - the history details
  */
public static byte[] getFileAsBytesFromZippedHistory(File file){
	byte[] retVal = null;
	String fileName = file.getAbsolutePath();
	fileName = FileUtil.makePathConsistant(fileName);
	BridgeGateController bgc = BridgeGateController.getInstance();
	String historyDir = bgc.getDataHistoryRootDir();
	// take the archive date into account
	String[] fileNameSplits = fileName.split("/");
	// build#/datafile/date/path2file
	String archiveDateStr = fileNameSplits[fileNameSplits.length-2];
	Date archiveDate = DateUtil.createDate(archiveDateStr, "yyyyMMdd");
	Calendar archiveCal = Calendar.getInstance();
	archiveCal.setTime(archiveDate);
	int period = Integer.parseInt(bgc.getDataRetentionPeriod()+5);
	// end of the search window after the archive date
	archiveCal.add(Calendar.DAY_OF_MONTH, period);
	// return all the zip files in the history folder
	ArrayList<File> allZipsList = FileUtil.getFileListing(new File(historyDir));
	// search the zips and return the first occurrence of the requested file
	for(File aZipFile: allZipsList){
		try {
			// get the zip date from the file name
			String[] zipFileNameSplits = aZipFile.getAbsolutePath().split("_");
			String zipFileDateStr = zipFileNameSplits[zipFileNameSplits.length-2];
			Date zipFileDate = DateUtil.createDate(zipFileDateStr, "yy-MM-dd");
			if(zipFileDate.before(archiveDate) || zipFileDate.after(archiveCal.getTime())) {
				continue;
			}
			try {		// try opening without pwd first
				retVal = getFileAsBytesFromZip(aZipFile.getAbsolutePath(),fileName, true);
			}catch (Throwable t) {	// try with the password
				String dataHistoryZipPwd = bgc.getDataHistoryZipPwd();
				if (dataHistoryZipPwd != null && fileName != null && !fileName.isEmpty()) { 
					ZipCompressor zipCompressor = new ZipCompressor();
					retVal = zipCompressor.getFileAsBytes(aZipFile.getAbsolutePath(),	fileName, dataHistoryZipPwd);
				}
			}
			// retVal is not reset between zips. An empty result from one zip can therefore carry
			// over until a later zip fills it.
			if(retVal!=null && retVal.length > 0) {
				break;		// found the first occurrence of the file, so stop
			}
		}catch(Throwable t) {
			t.printStackTrace();
		}
	}
	return retVal;
}        
  
/**
 * Search the zip passed in for the specified fileToSearchFor (filename.ext format) and return the
 * contents of the file as a byte array.
 *     
 * @param pathToZipFile String
 * @param fileToSearchFor String
 * @param useMakePathConsistant boolean 
 * @return byte[] the contents
 * @throws IOException
 */  
public static byte[] getFileAsBytesFromZip(String pathToZipFile, 
		String fileToSearchFor, boolean useMakePathConsistant) throws IOException {

	byte[] retVal = null;
	ZipUtil zu = new ZipUtil();
	char charToLookFor = '/';		

		ZipFile zf = new ZipFile(pathToZipFile);
		try {
			boolean foundit = false;
			Enumeration<? extends ZipEntry> entries = zf.entries();
	
			while(entries.hasMoreElements()) {
				ZipEntry zipEntry = entries.nextElement();
				String zipEntryFilePath = zipEntry.getName();
				String zipEntryFileName = zu.getFileNameFromEntry(zipEntryFilePath);
				if(zipEntryFileName.charAt(0)==charToLookFor)
					zipEntryFileName = zipEntryFileName.substring(1,zipEntryFileName.length());
				String compareZipEntryFileName = zipEntryFileName;
				if(useMakePathConsistant)
					compareZipEntryFileName = FileUtil.makePathConsistant(compareZipEntryFileName);
				if(fileToSearchFor.equals(compareZipEntryFileName)) {

					// get the contents of the file
					InputStream entryInputStream = null;
					ZipEntry entry = null;
					try {
						entry = zf.getEntry(zipEntryFilePath);
						Log.debug(ZipUtil.class, 	zipEntryFileName+LocalizedText.getLocalizedString("_FRG_OPENED_")+ entry);
						if(entry != null){
							entryInputStream = zf.getInputStream(entry);

							if(entryInputStream != null) {

								//do the reading 
								retVal = FileUtil.readStreamAsBytes(entryInputStream, -1L);

								// An empty entry leaves retVal as an empty array and does not stop
								// the search.
								if(retVal != null && retVal.length > 0) {
									foundit = true;
								}
								
							}

							Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("FRG_AFTER_GET_IN_STREAM_")+entry);	
						} else {
							Log.debug(ZipUtil.class, zipEntryFileName+LocalizedText.getLocalizedString("_FRG_NOT_FOUND"));
						}
					} catch (Exception ex) {
						Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_")+ex.getMessage());
					} finally {
						if(entryInputStream != null)
							entryInputStream.close();
					}
				}
				if(foundit)
					break;
			}
		} catch (Exception ex) {
			Log.debug(ZipUtil.class, LocalizedText.getLocalizedString("ZIP_UTIL_EXCEPTION_")+ex.getMessage());
		} finally {
			if(zf != null)
				zf.close();
		}

	return retVal;
}   
///////////////////////////////////////////////////////////////////////////////////
//static methods for ZLib compression/decompression, and for the MySQL format
//of prefixing the compressed data with the uncompressed size
///////////////////////////////////////////////////////////////////////////////////

/**
 * ZLib compress the contents of the string data passed and return the compressed contents
 * as a byte array.
 *     
 * @param data String
 * @return byte[] the contents
 */ 
public static byte[] compressZLib(String data) {
	byte[] input = null;
	try {
		// If the encoding cannot be used, input stays null and the overload returns null.
		input = (data!=null)? data.getBytes("UTF-8"):null;
	} catch (UnsupportedEncodingException e) {
		Log.error(ZipUtil.class, " compressZLib() Exception getting bytes: ", e);
	}
	return compressZLib(input);
}  

/**
 * ZLib compress the contents of the byte array data passed and return the compressed contents
 * as a byte array.
 *     
 * @param data byte[]
 * @return byte[] the contents
 */ 
public static byte[] compressZLib(byte[] data) {
	byte[] output = null;
	// Null input gives null output. Empty input still produces a valid zlib stream.
	if(data!=null) {
		Log.debug(ZipUtil.class, "Original: "+((data!=null)? (data.length/1024)+" Kb":" 0Kb"));
		Deflater deflater = null;
	    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length)) {
	    	deflater = new Deflater();
	        deflater.setLevel(Deflater.DEFAULT_COMPRESSION);
	        deflater.setInput(data);
	        // finish() must come before the loop, or deflate never reports finished() and the loop
	        // would not end.
	        deflater.finish();
	        byte[] buffer = new byte[1024];
	        while (!deflater.finished()) {
	            int count = deflater.deflate(buffer);
	            outputStream.write(buffer, 0, count);
	        }
	        output = outputStream.toByteArray();
			Log.debug(ZipUtil.class, "Compressed: "+((output!=null)? (output.length/1024)+" Kb":" 0Kb"));
	    } catch (Throwable t) {
			Log.error(ZipUtil.class, " compressZLib() Throwable compressing data: ", t);
	    } finally {
	    	if(deflater!=null) {
	    		// end() frees the native zlib memory, which the garbage collector does not reclaim
	    		// promptly.
	    		deflater.end();
	    	}
	    }
	}
    return output;
}

/**
 * Prefix the ZLIB compressed contents of the string passed with its uncompressed length
 * (as a 4-byte little endian which is the format MySQL uses).
 * Return the result as a byte array. 
 *     
 * @param data String
 * @return byte[] the contents
 */ 
public static byte[] compressMySQL(String data) {
	byte[] input = null;
	try {
		input = (data!=null)? data.getBytes("UTF-8"):null;
	} catch (UnsupportedEncodingException e) {
		Log.error(ZipUtil.class, " compressMySQL() Exception getting bytes: ", e);
	}
	return compressMySQL(input);
}   

/**
 * Prefix the ZLIB compressed contents of the byte array passed with its uncompressed length
 * (as a 4-byte little endian which is the format MySQL uses).
 * Return the result as a byte array. 
 *     
 * @param data byte[]
 * @return byte[] the contents
 */ 
public static byte[] compressMySQL(byte[] data) {
	byte[] result = null;
	if(data!=null) {
	    // This writes the uncompressed byte count as a 4-byte little-endian value. For example,
	    // 300 bytes becomes 2C 01 00 00.
	    byte[] lengthBeforeCompression = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.length).array();
		try(ByteArrayOutputStream resultStream = new ByteArrayOutputStream(data.length);) {
			resultStream.write(lengthBeforeCompression);
			// If compression failed, compressZLib returns null and this write throws. The error is
			// logged and the result stays null.
			resultStream.write(compressZLib(data));
			result = resultStream.toByteArray();
		} catch (Exception e) {
			Log.error(ZipUtil.class, " compressMySQL() Exception compressing data: ", e);
		}
	}
	return result;
}

/**
 * ZLib decompress the contents of the byte array data passed and return the uncompressed contents
 * as a byte array.
 *     
 * @param data byte[]
 * @return byte[] the contents
 */ 
public static byte[] decompressZLib(byte[] data) {
	byte[] output = null;
	if(data!=null) {
		Log.debug(ZipUtil.class, "Original: "+((data!=null)? (data.length/1024)+" Kb":" 0Kb"));
		Inflater inflater = null;
	    try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length)) {
	    	inflater = new Inflater();
	    	inflater.setInput(data);
	        byte[] buffer = new byte[1024];
	        while (!inflater.finished()) {
		        try {
		            int count = inflater.inflate(buffer);
		            outputStream.write(buffer, 0, count);
		            // truncated input: no more data to inflate
		            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
		            	break;
		            }
		        } catch (DataFormatException dfe) {
					Log.error(ZipUtil.class, " compressZLib() Error calling inflate(buffer): "+dfe.getMessage()+
							" origial data="+data);
					// On corrupt data, the bytes inflated so far are still returned, not null.
					break;
		        }
	        }
	    	output = outputStream.toByteArray();
			Log.debug(ZipUtil.class, "DeCompressed: "+((output!=null)? (output.length/1024)+" Kb":" 0Kb"));
	    } catch (Exception e) {
			Log.error(ZipUtil.class, " compressZLib() Exception decompressing data: ", e);
	    } finally {
	    	if(inflater!=null) {
	    		inflater.end();
	    	}
	    }
	}
    return output;
}

/**
 * ZLib decompress the contents of the byte array data passed and return the uncompressed contents
 * as a String.
 *     
 * @param input byte[]
 * @return String the contents
 */ 
public static String decompressZLibAsString(byte[] input) {
	String result = null;
	try {
		// Null or empty input gives null. decompressZLib could still return null for other
		// failures, and the String constructor would then throw.
		result = (input!=null && input.length>0)? new String(decompressZLib(input), "UTF-8") : null;
	} catch (UnsupportedEncodingException e) {
		Log.error(ZipUtil.class, " decompressZLibAsString() Exception getting bytes: ", e);
	}
	return result;
}
/**
 * Decompress the contents of the MySQL byte array passed (first four bytes are length,
 * which are skipped before decompressing) and return the uncompressed contents
 * as a byte array.
 *     
 * @param input byte[]
 * @return byte[] the contents
 */ 
public static byte[] decompressSQL(byte[] input) {
	byte[] data = null;
	try {
		// The 4-byte length prefix is skipped without being checked. Input shorter than 4 bytes,
		// or null, is logged, and decompressZLib then receives null and returns null.
		data = Arrays.copyOfRange(input, 4, input.length);
	} catch (Exception e) {
		Log.error(ZipUtil.class, " decompressSQL() Exception copying array: ", e);
	}
	return decompressZLib(data);
}

/**
 * Decompress the contents of the MySQL byte array passed and return the uncompressed contents
 * as a String.
 *     
 * @param input byte[]
 * @return String the contents
 */ 
public static String decompressSQLAsString(byte[] input) {
	String result = null;
	try {
		// Null or empty input gives null. Input of 1 to 4 bytes makes decompressSQL return null or
		// an empty array.
		result = (input!=null && input.length>0)? new String(decompressSQL(input), "UTF-8") : null;
	} catch (UnsupportedEncodingException e) {
		Log.error(ZipUtil.class, " decompressSQLAsString() Exception getting bytes: ", e);
	}
	return result;
}

}
