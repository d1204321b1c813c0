/*
 * Exchanges serialized Java objects with a migration client over HTTP, with the request header
 * "servletAction" choosing what to do: send an account's custom character mappings, store mappings
 * the client sends, or store one custom calendar. GET and POST are handled the same way. Objects
 * read from the client pass through a class filter, and each action answers with a single
 * serialized object, either a map or a list of status messages. Mappings are read and written
 * through the CustomCharPersister instance, and calendars through a new ScheduleServiceImpl for
 * each request.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.db.CustomCharPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.schedule.svc.IScheduleService;
import com.norsalor.bridgegate.web4.schedule.svc.ScheduleServiceImpl;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.quartz.Calendar;

public class MigrationObjectServlet  extends HttpServlet {

	private static final long serialVersionUID = 1L;
	
	/** The classes that the migration wizard sends here: a list of custom character mappings, or a calendar and its locale */
	private static final ObjectInputFilter MIGRATION_CLASSES = ObjectInputFilter.Config.createFilter(
			"java.util.ArrayList;java.lang.Object;com.norsalor.charset.CustomCharMapping;com.norsalor.charset.MappingDetail;"
			+ "org.quartz.impl.calendar.*;java.util.Locale;java.util.Date;java.util.TreeSet;java.util.TimeZone;java.util.SimpleTimeZone;"
			+ "sun.util.calendar.ZoneInfo;java.util.Calendar;java.util.GregorianCalendar;!*");
	
	/**
	 * HttpServlet method
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		String contentType = "application/x-java-serialized-object";
		
		response.setContentType(contentType);
		// The stream is opened before the action is checked, so the serialization header is
		// written even when no action matches.
		ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
		
		// Each comparison puts the constant first, so a missing header matches no branch and the
		// body holds only that header.
		String servletAction = request.getHeader("servletAction");
		
		if ("get_char_mappings".equals(servletAction)) {
			// Client requested Custom Character Mappings 
			String accountName = request.getHeader("ACCOUNT_NAME");
			Map resultMap = getMappingsForAccount(accountName);
			out.writeObject(resultMap);
			out.flush();
		}
		
		if ("migrate_mappings".equals(servletAction)) {
			// Client passing Custom Character Mappings that need to be migrated to this server
			ObjectInputStream ois = new ObjectInputStream(request.getInputStream());
			// The filter is set before the first readObject so that it covers it. The trailing
			// "!*" rejects every class not listed, and a rejection surfaces as an IOException,
			// which the catch below turns into a status message.
			ois.setObjectInputFilter(MIGRATION_CLASSES);
			String accountName = request.getHeader("ACCOUNT_NAME");
			List mappings = null;
			List statusList = new ArrayList();
			try {
				mappings = (List) ois.readObject();
			} catch (IOException ioe) {
				Log.error(getClass(), ioe);
				statusList.add(LocalizedText.getLocalizedString("ERR_MIGRATING_CUSTOM_CHAR_MAPPINGS") 
						+ " " + accountName + "<br><br>" + ioe.getMessage());
			} 
			catch (ClassNotFoundException cnf) {
				Log.error(getClass(), cnf);
				statusList.add(LocalizedText.getLocalizedString("ERR_MIGRATING_CUSTOM_CHAR_MAPPINGS") 
						+ " " + accountName + "<br><br>" + cnf.getMessage());
			}
			// This runs even after a failed read, with mappings still null. Persister failures are
			// appended to statusList rather than thrown, so an empty list tells the client that
			// nothing failed.
			insertMappingsForAccount(accountName, mappings, statusList);
			out.writeObject(statusList);
			out.flush();
		}
		
		if ("CALENDARS".equals(servletAction)) {
			// Client passing Custom Calendars that need to be migrated to this server
			ObjectInputStream ois = new ObjectInputStream(request.getInputStream());
			ois.setObjectInputFilter(MIGRATION_CLASSES);
			String accountName = request.getHeader("ACCOUNT_NAME");
			String calendarName = request.getHeader("CAL");
			IScheduleService schedService = new ScheduleServiceImpl(); 
			List statusList = new ArrayList();
			try {
				// The client must write the calendar first and then its locale, because the two
				// reads consume objects in that order.
				Calendar quartzCal = (Calendar) ois.readObject();
				Locale locale = (Locale) ois.readObject();
				Calendar existingCal = schedService.getCalendar(accountName, calendarName, locale);
				// An existing calendar of the same name is left as it is. Its name fills
				// placeholder {0} of the localized message, so a calendar named "Holidays" gives
				// the REM_CAL_EXISTS text with "Holidays" inserted.
				if (existingCal != null) {
					statusList.add(MessageFormat.format(LocalizedText.getLocalizedString("REM_CAL_EXISTS", locale), calendarName));
				} else {
					schedService.addOrReplaceCalendar(accountName,calendarName,quartzCal,locale);
					statusList.add(MessageFormat.format(LocalizedText.getLocalizedString("ITEM_SUC_MIG", locale), calendarName));
				}
			} catch (CommandExecutionException cee) {
				Log.error(getClass(), cee);
				// The exception object itself goes into the list, so the client receives it
				// serialized alongside any strings.
				statusList.add(cee);
			} catch (ClassNotFoundException cnf) {
				// This branch has no IOException handler, so a filter rejection or a broken stream
				// leaves doGet with no status list written.
				Log.error(getClass(), cnf);
				statusList.add(LocalizedText.getLocalizedString("ERR_MIGRATING_CUSTOM_CHAR_MAPPINGS") 
						+ " " + accountName + "\r\n" + cnf.getMessage());
			}
			out.writeObject(statusList);
			out.flush();
		}
		
	}

	/**
	 * HttpServlet method
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST requests take the same header-driven path as GET.
		doGet(request, response);
	}	
	
	/**
	 * The returned map always holds "MAPPING_LIST". If the load fails, it also holds "ERRORS" with
	 * the localized message and the account name, and the list is empty.
	 */
	private Map getMappingsForAccount(String accountName) {
		Map returnMap = new HashMap();
		List mappingList = null;
		try {
			mappingList = CustomCharPersister.getInstance().loadMappings(accountName);
			returnMap.put("MAPPING_LIST", mappingList);
		} catch (BridgeGateException be) {
			Log.error(getClass(), "MigrationObjectServlet - Error retrieving Custom Character Mappings for account: " 
					+ accountName, be);
			returnMap.put("ERRORS", LocalizedText.getLocalizedString("ERR_RETRIEVE_CUSTOM_CHAR_MAPPINGS") + " " + accountName);
		} 
		// A null result from loadMappings and a thrown error both end here, so the client never
		// receives a null list.
		if (mappingList == null) {
				returnMap.put("MAPPING_LIST", new ArrayList());
		}
		return returnMap;
	}
	
	/**
	 * Reports failure only by appending a message to the caller's statusList, which the caller
	 * then writes back to the client.
	 */
	private void insertMappingsForAccount(String accountName, List mappings, List statusList) {
		try {
			CustomCharPersister.getInstance().addMappings(accountName, mappings);
		} catch (BridgeGateException be) {
			Log.error(getClass(), "MigrationObjectServlet - Error inserting Custom Character Mappings for account: " 
					+ accountName, be);
			statusList.add(LocalizedText.getLocalizedString("ERR_MIGRATING_CUSTOM_CHAR_MAPPINGS") 
					+ " " + accountName + "<br><br>" + be.getMessage());
		} 		
	}
}
