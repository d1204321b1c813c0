/*
 * Keeps a revision history of XML templates. archiveTemplate writes the editing user into the
 * template text and stores the result as a revision through AdminPersister. The read methods
 * return that history as a delimited string, or return the text of one revision. A second source
 * is a zip archive at archiveLocation whose entries are named path, a dot and a revision id.
 * runTemplateArchiveZipToDB copies every entry into the database and then renames the zip, while
 * getLatestRevisionHistoryForFile reads one matching entry into Preferences.
 */
package com.norsalor.oam;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.util.log.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TemplateArchiver {
		  
	static BridgeGateController bc = BridgeGateController.getInstance(); 
	/**
	 * Read once when the class loads; setArchiveLocation can later replace it, and being static
	 * the change reaches every instance.
	 */
	static String archiveLocation = bc.templateArchiveZipLocation;
	
	SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy hh:mma");
	
	protected TemplateArchiver() {
	}

	protected void setArchiveLocation(String location) {
		// Null or empty values are ignored, so the previous location stays in place.
		if(location != null && location.length() > 0)
		archiveLocation = location;
	}

	/**
	 * Writes lastModifiedUser into the first place the attribute appears, or inserts it, then
	 * stores the result as a new revision; the result is true on both paths, so a failed database
	 * write shows only in the log.
	 */
	protected boolean archiveTemplate(String path, String data, String lastModifiedUser, String revisionId) 
	{		
		// Text with no <INFO tag is treated as a workflow or schedule document, which carries the
		// user as an attribute of its root tag instead of in an INFO element.
		boolean isWorkflowOrSchedule = data.indexOf("<INFO") == -1;		
		if(!isWorkflowOrSchedule)
	    {
			String searchStr = "<INFO LAST_MODIFIED_USER=\"";
			if(data.indexOf(searchStr) != -1)	
			{
				Log.debug(getClass(), "archiveTemplate() <!!!!!!!!! CASE 1");
				// Only the old value between the quotes is swapped: <INFO LAST_MODIFIED_USER="bob"
				// /> with user amy keeps everything up to the opening quote and from the closing
				// quote on, giving <INFO LAST_MODIFIED_USER="amy" />.
				String pre = data.substring(0, data.indexOf(searchStr) + searchStr.length());				
				data = data.substring(data.indexOf(searchStr) + searchStr.length());
				
				String post = data.substring(data.indexOf("\""));	
				data = pre + lastModifiedUser + post;
			}
			else
			{
				Log.debug(getClass(), "archiveTemplate() <!!!!!!!!! CASE 2");
				// An INFO tag exists but does not start with this attribute, so a new INFO element
				// holding the user is added right after the first <TEMPLATE_HEADER>.
				searchStr = "<TEMPLATE_HEADER>";				
				String pre = data.substring(0, data.indexOf(searchStr) + searchStr.length());				
				data = data.substring(data.indexOf(searchStr) + searchStr.length());				
				
				String post = data;	
				data = pre + "<INFO LAST_MODIFIED_USER=\"" + lastModifiedUser + "\" />" + post;
			}
	    		
	    }  		
		else
		{
			String searchStr = "LAST_MODIFIED_USER=\"";
			// Matches data where the attribute is not followed directly by ="; the rebuilt text
			// always writes =" itself, and everything up to the old value's closing quote is dropped.
			String searchStrOld = "LAST_MODIFIED_USER";
			// Only the first occurrence is rewritten; any later LAST_MODIFIED_USER attributes keep
			// their values.
			if(data.indexOf(searchStr) != -1)
			{
				Log.debug(getClass(), "archiveTemplate() <!!!!!!!!! CASE 3new");
				String pre = data.substring(0, data.indexOf(searchStr) + searchStr.length());				
				data = data.substring(data.indexOf(searchStr) + searchStr.length());				
				String post = data.substring(data.indexOf("\""));	
				data = pre + lastModifiedUser + post;
			}
			else if(data.indexOf(searchStrOld) != -1)
			{
				Log.debug(getClass(), "archiveTemplate() <!!!!!!!!! CASE 3");
				String pre = data.substring(0, data.indexOf(searchStrOld) + searchStrOld.length());
				data = data.substring(data.indexOf(searchStrOld) + searchStrOld.length());
				String post = data.substring(data.indexOf("\"", data.indexOf("\"") + 1));	
				data = pre + "=\"" + lastModifiedUser + post;
			}
			else
			{
				// <SCHEDULE anywhere in the text picks the schedule root tag; otherwise the
				// attribute goes into the first <WORKFLOW tag.
				boolean isSchedule = data.indexOf("<SCHEDULE") > -1;
				Log.debug(getClass(), "archiveTemplate() <!!!!!!!!! CASE 4");
				if(!isSchedule)
					searchStr = "<WORKFLOW ";
				else
					searchStr = "<SCHEDULE ";
				
				String pre = data.substring(0, data.indexOf(searchStr) + searchStr.length());
				data = data.substring(data.indexOf(searchStr) + searchStr.length());
				String post = data;	
				// The trailing space keeps the new attribute apart from the existing ones, e.g.
				// <WORKFLOW NAME="x"> becomes <WORKFLOW LAST_MODIFIED_USER="amy" NAME="x">.
				data = pre + "LAST_MODIFIED_USER=\"" + lastModifiedUser + "\" " + post;
			}		
	    }
		
			// Write the revision to the DB
			try 
			{
				Template newRev = new Template(path, data, lastModifiedUser, revisionId, "");
				AdminPersister.getInstance().addRevisionHistory(newRev);
			} 
			catch (Exception e) 
			{
				Log.error(getClass(), " archiveTemplate() Unable to write to template archive.", e);
				return true;
			}
				
		return true;
	}

	/**
	 * Returns one record per stored revision: user, date and revision id separated by the ASCII
	 * unit separator, each record ended by the ASCII record separator; no revisions gives an empty
	 * string.
	 */
	protected String getRevisionHistoryForFile(String path) 
	{
		StringBuffer retVal = new StringBuffer();
		// The extension check ignores case, so a.XML is looked up unchanged while a becomes a.xml.
		if (!path.toLowerCase().endsWith(".xml")) 
			path += ".xml";
		
		ArrayList<Template> filesFound = AdminPersister.getInstance().getRevisionHistory(path);
		for (int i = 0; i < filesFound.size(); i++) 
		{			
			Template template = filesFound.get(i);
			path = template.getPath();
			String lastModifiedUser = template.getLastModifiedUser();
			String revisionId = template.getRevisionId();
			String lastModifiedDate = template.getLastModifiedDate();
			
			retVal.append(lastModifiedUser + "\u001f" + lastModifiedDate + "\u001f"+ revisionId + "\u001e");			
		}
		return retVal.toString();
	}
	
	/**
	 * Fills USERNAME, DATE and REVISION_ID from the first zip entry whose name starts with path,
	 * then stops; if no entry matches or the zip cannot be read, pref is left unchanged.
	 */
	public void getLatestRevisionHistoryForFile(String path, Preferences pref) {
		if (!path.toLowerCase().endsWith(".xml")) 
				path += ".xml";

		// read the Zip file
		ZipInputStream in = null;

		try {
			// Create a new stream to read from a FileInputStream
			File jarFile = new File(archiveLocation);
			in = new ZipInputStream(new FileInputStream(jarFile));
			ZipEntry entry = null;
			// step through all of the entries
			Log.debug(getClass(), "Start-> Search for path: " + path);
			while ((entry = in.getNextEntry()) != null) {
				
				// This is a prefix match, so path a.xml accepts entries such as a.xml.12, whose
				// suffix is the revision id.
				if(!entry.getName().startsWith(path)) continue;

				Log.debug(getClass(), "entry found: " + entry);
				String thisName = entry.getName();
				// Takes the text after the last dot: a.xml.12 gives 12.
				String revisionId = thisName.substring(thisName
						.lastIndexOf(".") + 1);
				Date date = new Date(entry.getTime());
				// read all of the data from this entry
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte buf[] = new byte[1024];
				int len = 0;
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				// The bytes are decoded with the platform default charset.
				String data = out.toString();				
				String lastModifiedUser = "";

				String searchStr = "LAST_MODIFIED_USER=\"";
				// If the attribute is malformed, substring throws; the exception is logged and the
				// user stays empty instead of aborting the lookup.
				try {
					if (data.indexOf(searchStr) != -1) {
						lastModifiedUser = data.substring(
								data.indexOf(searchStr) + searchStr.length());
						lastModifiedUser = lastModifiedUser.substring(0,
								lastModifiedUser.indexOf("\""));
					} else {

						searchStr = "LAST_MODIFIED_USER";
						String tempData = data.toString();
						if (tempData.indexOf(searchStr) != -1) {
							lastModifiedUser = tempData.substring(
									tempData.indexOf(searchStr)
											+ searchStr.length());
							lastModifiedUser = lastModifiedUser.substring(0,
									lastModifiedUser.indexOf("\""));
						}
					}
				} catch (Exception ex) {
					Log.debug(getClass(), " Error in getRevisionHistoryForFile("
							+ path + ") ", ex);
				}

				pref.put("USERNAME", lastModifiedUser);
				pref.put("DATE", dateFormat.format(date));
				pref.put("REVISION_ID", revisionId);
				
				// Returning inside the loop still runs the finally block, which closes the stream.
				return;
			}
			Log.debug(getClass(), "End");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException ioe) {

			}
		}
	}



	// read the Zip file
	public void runTemplateArchiveZipToDB() {

		// Copies every zip entry into the revision store, then renames the zip so a later call
		// finds no file and returns early, making the migration run once per archive file.
		ZipInputStream in = null;

		try 
		{
			// Create a new stream to read from a FileInputStream
			File jarFile = new File(archiveLocation);
			
			// A missing archive, including one already migrated and renamed, ends the method
			// quietly.
			if(!jarFile.exists()) {
				Log.debug(getClass(), "End");
				return;
			}
			
			in = new ZipInputStream(new FileInputStream(jarFile));

			ZipEntry entry = null;
			// step through all of the entries
			while ((entry = in.getNextEntry()) != null) {
				Log.debug(getClass(), "entry found: " + entry);
				String thisName = entry.getName();

				// Entry x/a.xml.7 splits into path x/a.xml and revision 7; a name with no dot
				// makes substring(0, -1) throw an unchecked exception that leaves the method.
				String revisionId = thisName.substring(thisName.lastIndexOf(".") + 1);
				String path = thisName.substring(0, thisName.lastIndexOf("."));

				Timestamp date = new Timestamp(entry.getTime());
				// read all of the data from this entry
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte buf[] = new byte[1024];
				int len = 0;
				
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				String data = out.toString();

				String lastModifiedUser = "";

				String searchStr = "LAST_MODIFIED_USER=\"";
				try {
					if (data.indexOf(searchStr) != -1) {
						lastModifiedUser = data.substring(data.indexOf(searchStr) + searchStr.length());
						lastModifiedUser = lastModifiedUser.substring(0, lastModifiedUser.indexOf("\""));
					} 
					else 
					{
						searchStr = "LAST_MODIFIED_USER";
						String tempData = data.toString();
						if (tempData.indexOf(searchStr) != -1) 
						{
							lastModifiedUser = tempData.substring(tempData.indexOf(searchStr) + searchStr.length());
							// Skips past the opening quote whatever lies between the name and the
							// quote, so LAST_MODIFIED_USER = "bob" yields bob.
							lastModifiedUser = lastModifiedUser.substring(lastModifiedUser.indexOf("\"") + 1);
							lastModifiedUser = lastModifiedUser.substring(0, lastModifiedUser.indexOf("\""));
						}
					}
				} catch (Exception ex) {
					Log.debug(getClass(), " Error in getRevisionHistoryForFile(" + thisName + ") ", ex);
				}		
				
				//Load into templatebean
				Template template = new Template(path, data, lastModifiedUser, revisionId, date);
				//Persist DB
				AdminPersister.getInstance().addRevisionHistory(template);	
			}
			// The stream is closed before the move so the file is not held open while it is
			// renamed.
			if(in != null)
				in.close();
			
			//Rename file
			Path source = Paths.get(archiveLocation);			
			Path target = Paths.get(archiveLocation + ".migrated");
			// With no copy options, Files.move fails when the .migrated target already exists; the
			// IOException is printed and the original zip stays in place.
			Files.move(source, target);			
			
			Log.debug(getClass(), "End");
		} catch (IOException e) {
			e.printStackTrace();
		} 

	}



	
	/**
	 * Returns the stored text of one revision, or an empty string when the persister finds none.
	 */
	protected String retrieveFileByRevisionId(String path, String revId) 
	{
		Template item = AdminPersister.getInstance().getTemplateByRevisionId(path, revId);
		
		if(item == null) return "";
		
		return item.getData();
	}	
}
