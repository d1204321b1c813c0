/*
 * Writes user interaction events as rows of bg_user_interaction and reads them back as UserEvent
 * lists for display and reports. A write goes either straight to the database through the static
 * logEvent, or onto the queue of a shared UserEventPersisterThread, which later calls doLogEvent
 * on the singleton that getInstance creates. Every query is built as SQL text with values wrapped
 * by quote. Reads funnel into loadEvent, which expects a where suffix starting with " AND" that
 * may end with ORDER BY or LIMIT. Each method borrows its own connection from DBPool and hands it
 * back through closeObject in a finally block.
 */
package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;
import java.util.function.Consumer;

import org.apache.commons.beanutils.BeanComparator;
import org.springframework.context.i18n.LocaleContextHolder;

public class UserEventPersister
{
	/**
	 * Set lazily by getInstance; it stays null while the constructor keeps throwing.
	 */
	private static UserEventPersister userEventPersister		= null;

	public static final String SENT_EMAIL				= "Sent Email";
	public static final String SENT_INVOICE				= "Sent Invoice";
	public static final String BALANCE_OVERDUE			= "Balance Overdue";
	public static final String RECEIVED_EMAIL			= "Received Email";
	public static final String COMPLAINT				= "Complaint";
	public static final String SUGGESTION				= "Suggestion";
	public static final String ACTIVATION_EMAIL_SENT	= "Activation email sent.";
	public static final String ACCOUNT_ACTIVATED		= "Account activated.";
	public static final String SUPPORT					= "Support";
	
	/**
	 * Created with the class but started only in getInstance, so events queued before then wait
	 * until the singleton exists.
	 */
	private static UserEventPersisterThread userEventPersisterThread = new UserEventPersisterThread();
	
	/**
	 * Shared templates; addDate clones them on each call so no single SimpleDateFormat, which is
	 * not thread-safe, is used by several threads at once.
	 */
	private static final SimpleDateFormat dateTimeFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat dateFormatter = new java.text.SimpleDateFormat("yyyy-MM-dd");
	
	/**
	 * Held so the constructor can read the pool settings.
	 */
	BridgeGateController bg = BridgeGateController.getInstance();
	
	/**
	 * Configures DBPool from the controller's attributes; any failure propagates to getInstance,
	 * which logs it.
	 */
	public UserEventPersister()
		throws Exception
	{
		//Database Connection Info
		DBPool.createInstance(
		  	bg.getDBPoolAttributes()
		);
	}
	
	/**
	 * The first call builds the persister and then starts the background thread. If construction
	 * throws, the exception is logged, the thread is not started, null is returned, and the next
	 * call tries again.
	 */
	public static UserEventPersister getInstance()
	{
		if(userEventPersister == null)
		{
			try
			{
				userEventPersister = new UserEventPersister();
				userEventPersisterThread.start();
			}
			catch(Exception e)
			{
				Log.exception(UserEventPersister.class, e);
			}
		}
		
		return userEventPersister;
	}
	
	/**
	 * Turns a value into a SQL string literal. Null or empty gives the bare word null, which the
	 * database reads as NULL, and each single quote or backslash is doubled: O'Neil becomes
	 * 'O''Neil'.
	 */
	protected static String quote(String str)
	{
		if(str == null || str.length() == 0)
		{
			return "null";
		}
		
		StringBuffer strB = new StringBuffer();
		for(int idx = 0; idx < str.length(); idx++)
		{
			if(str.charAt(idx) == '\'' || str.charAt(idx) == '\\')
			{
				strB.append(str.charAt(idx));
			}
			strB.append(str.charAt(idx));
		}
		return "'" + strB.toString() + "'";
	}
	
	/**
	 * With realTime true the row is written now and a failure reaches the caller as
	 * BridgeGateException. With false the event is only queued, the call returns at once, and a
	 * failure shows up later in the thread's log.
	 */
	public void logEvent(UserEvent userEvent, boolean realTime) throws BridgeGateException
	{
		if(realTime)
		{
			logEvent(userEvent);
		}
		else
		{
			//Add to queue:
			userEventPersisterThread.addToQueue(userEvent);
		}
	}
	
	/**
	 * SENT_DATE is the time of this write in yyyy-MM-dd HH:mm:ss, not a date held by the event;
	 * null or empty fields are stored as NULL through quote.
	 */
	public static void logEvent(UserEvent userEvent) throws BridgeGateException
	{
		Connection conn 				= null;
		PreparedStatement stmt 			= null;
		
		try
		{			
			conn = DBPool.getConnection();
			
			Date date		  	 = new Date(System.currentTimeMillis());

			SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dtStr = formatter.format (date);
			
			StringBuffer sql = new StringBuffer("INSERT INTO bg_user_interaction (");
			sql.append("USER_ID, ACCOUNT_ID, TYPE, SENT_DATE, DESCRIPTION ) VALUES (");
			sql.append(quote(userEvent.getUserId()));
			sql.append(", " + quote(userEvent.getAccountId()));
			sql.append(", " + quote(userEvent.getType()));
			sql.append(", " + quote(dtStr));
			sql.append(", " + quote(userEvent.getDescription()));
			sql.append(")");
			
			Log.debug(UserEventPersister.class, sql.toString());
			
			stmt = conn.prepareStatement(sql.toString());
			
			stmt.execute();
		}
		catch(Exception e)
		{
			Log.exception(UserEventPersister.class, e);
			throw new BridgeGateException(LocalizedText.encodeKey("LOG_EVENT_EXCEPTION_") + e.getMessage(), e);
		}
		finally
		{
			closeObject(stmt);
			closeObject(conn);
		}
	}

	/**
	 * Same insert as the static logEvent but logged under the runtime class; the background thread
	 * calls it after filling in missing user and account IDs.
	 */
	public void doLogEvent(UserEvent userEvent) throws BridgeGateException
	{
		Connection conn 				= null;
		PreparedStatement stmt 			= null;
		
		try
		{			
			conn = DBPool.getConnection();
			
			Date date		  	 = new Date(System.currentTimeMillis());

			SimpleDateFormat formatter = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dtStr = formatter.format (date);
			
			StringBuffer sql = new StringBuffer("INSERT INTO bg_user_interaction (");
			sql.append("USER_ID, ACCOUNT_ID, TYPE, SENT_DATE, DESCRIPTION ) VALUES (");
			sql.append(quote(userEvent.getUserId()));
			sql.append(", " + quote(userEvent.getAccountId()));
			sql.append(", " + quote(userEvent.getType()));
			sql.append(", " + quote(dtStr));
			sql.append(", " + quote(userEvent.getDescription()));
			sql.append(")");
			
			Log.debug(getClass(), sql.toString());
			
			stmt = conn.prepareStatement(sql.toString());
			
			stmt.execute();
		}
		catch(Exception e)
		{
			Log.exception(getClass(), e);
			throw new BridgeGateException(LocalizedText.encodeKey("LOG_EVENT_EXCEPTION_") + e.getMessage(), e);
		}
		finally
		{
			closeObject(stmt);
			closeObject(conn);
		}
	}

	/**
	 * Non-portal variant: user must be non-null, because its rights decide the filter.
	 */
	public ArrayList getEventBy(User user, String accountId, String type)
		throws BridgeGateException
	{
		return getEventBy(user, accountId, type, Boolean.FALSE, Boolean.FALSE, null, null, null, null);
	}
	
	/**
	 * Portal variant: every filter is optional, and the loaded events carry their User and Account
	 * objects.
	 */
	public ArrayList getEventsBy(String userId, String accountId, String type, Date startDate, Date endDate, String descriptionLike)
		throws BridgeGateException
	{
		return getEventBy(null, accountId, type, Boolean.TRUE, Boolean.TRUE, userId, startDate, endDate, descriptionLike);
	}
	
	/**
	 * Builds a where suffix and passes it to loadEvent. With forPortalDisplay false, a user with
	 * ADMIN_RIGHTS or Account Admin sees every event of the given type for accountId, and anyone
	 * else sees only their own events of that type. With it true, each non-empty argument adds one
	 * AND clause, and a non-null user also limits rows to its accounts or to rows with no account.
	 */
	public ArrayList getEventBy(User user, String accountId, String type, boolean forPortalDisplay, boolean loadFullUserEvent, String userId, Date startDate, Date endDate, String descriptionLike)
		throws BridgeGateException
	{
		Connection conn 				= null;
		PreparedStatement stmt 			= null;
		ArrayList logList				= null;
		StringBuilder where				= new StringBuilder();
		
		try
		{
			conn = DBPool.getConnection();
			
			// Appended after every filter; loadEvent applies it to each of its two queries
			// separately.
			String orderBy = " ORDER BY SENT_DATE DESC";
			
			if(!forPortalDisplay)
			{
				if(user.hasRight("ADMIN_RIGHTS") || user.hasRight("Account Admin"))
				{
					where.append(" AND ACCOUNT_ID = " + quote(accountId) + " and TYPE = " + quote(type));
				}
				else
				{
					where.append(" AND USER_ID = " + quote(user.getId()) + " and TYPE = " + quote(type));
				}
			}
			else
			{
				// Matches the user's own rows plus rows stored with USER_ID '-999'.
				if(userId != null && !userId.isEmpty())
				{
					where.append(" AND ( ");
					where.append("USER_ID = " + quote(userId));
					where.append(" OR USER_ID = " + quote(String.valueOf(-999)));
					where.append(" ) ");
				}
				if(accountId != null && !accountId.isEmpty())
				{	
					where.append(" AND ");
					where.append("ACCOUNT_ID = " + quote(accountId));
				}
				if(type != null && !type.isEmpty())
				{
					where.append(" AND ");
					where.append("bg_user_interaction.TYPE = " + quote(type));
				}
				// dateOnly false keeps the full timestamps, so the start bound is inclusive and
				// the end bound exclusive.
				if(startDate != null || endDate != null)
				{
					where.append(" AND ");
					where.append(getStartAndEndDateForQuery(new StringBuilder(), startDate, endDate, false, null));
				}
				// Matches the text anywhere in DESCRIPTION; a % or _ inside the text still acts as
				// a LIKE wildcard.
				if(descriptionLike != null && !descriptionLike.isEmpty())
				{
					where.append(" AND ");
					where.append("DESCRIPTION like " + quote("%" + descriptionLike + "%"));
				}
				if(user != null)
				{
					ArrayList allowedAccounts = user.getAccountIDs();
					if(allowedAccounts != null && !allowedAccounts.isEmpty())
					{
						// Joins the IDs into one quoted list: accounts A1 and A2 give 'A1','A2'.
						StringJoiner joiner = new StringJoiner("','", "'", "'");
						Consumer<String> action = joiner::add;
						
						allowedAccounts.forEach(action);
						
						where.append(" AND (ACCOUNT_ID IS NULL OR ");
						where.append("ACCOUNT_ID in ("+joiner.toString()+") )");
					}
				}
			}
			where.append(orderBy);
			
			// Events come back in two groups, joined rows first and then '-999' rows, each group
			// newest first.
			logList =  loadEvent(conn, where.toString(), loadFullUserEvent);
		}
		catch(Exception e)
		{
			Log.exception(getClass(), e);
			throw new BridgeGateException(LocalizedText.encodeKey("LOAD_EVENT_EXCEPTION_") + e.getMessage(), e);
		}
		finally
		{
			closeObject(stmt);
			closeObject(conn);
		}
		
		return logList;
	}
	
	/**
	 * Builds "SENT_DATE >= x AND SENT_DATE < y " from whichever bounds are non-null, putting
	 * tableName and a dot before the column when a name is given; with neither bound only a space
	 * is added. With dateOnly true the start day gets 00:00:00 and the end day 23:59:59, so the
	 * last second of the end day is left out.
	 */
	private StringBuilder getStartAndEndDateForQuery(StringBuilder query, Date start, Date end, boolean dateOnly, String tableName)
	{
		if(query == null)
		{
			query = new StringBuilder();
		}
		
		addDate(query, start, dateOnly, ((tableName != null && !tableName.isEmpty()) ? tableName+"." : "") + "SENT_DATE >= ", " 00:00:00");
		// AND is needed only between two bounds.
		if(start != null && end != null)
		{
			query.append(" AND ");
		}
		addDate(query, end, dateOnly, ((tableName != null && !tableName.isEmpty()) ? tableName+"." : "") + "SENT_DATE < ", " 23:59:59");
		
		query.append(" ");
		
		return query;
	}
	
	/**
	 * Appends the prefix and the quoted date only when date is non-null. In date-time mode the
	 * suffix is dropped, because the format already carries a time.
	 */
	private StringBuilder addDate(StringBuilder query, Date date, boolean dateOnly, String prefix, String suffix)
	{
		SimpleDateFormat formatter;
		if(dateOnly)
		{
			formatter = (SimpleDateFormat) dateFormatter.clone();
		}
		else
		{
			formatter = (SimpleDateFormat) dateTimeFormatter.clone();
			suffix="";
		}
		
		if(date != null)
		{
			query.append(prefix);
			query.append(quote(formatter.format(date)+suffix));
		}
		return query;
	}
	
	/**
	 * The offset value becomes the LIMIT. loadEvent runs two queries with the same suffix, so up
	 * to twice that many rows come back: offset 10 can yield 20. Errors are only logged, and null
	 * is then returned.
	 */
	public ArrayList getEvents(String accountId, int offset)
	{
		Connection conn 				= null;
		PreparedStatement stmt 			= null;
		ArrayList logList				= null;
		String where					= null;
		
		try
		{
			conn = DBPool.getConnection();
			
			where = " AND ACCOUNT_ID = " + quote(accountId) + " ORDER BY SENT_DATE DESC LIMIT " + offset;
			logList =  loadEvent(conn, where);
		}
		catch(Exception e)
		{
			Log.exception(getClass(), e);
		}
		finally
		{
			closeObject(stmt);
			closeObject(conn);
		}
		
		return logList;
	}
	
	/**
	 * Events of type SERVER_MANAGEMENT_HISTORY_, newest first within each of loadEvent's two
	 * groups.
	 */
	public ArrayList getServerStopEvents() throws BridgeGateException
	{
		Connection conn 				= null;
		PreparedStatement stmt 			= null;
		ArrayList logList				= null;
		String where					= "";
		
		try
		{
			conn = DBPool.getConnection();
			
			where = " AND TYPE = " + quote("SERVER_MANAGEMENT_HISTORY_") + " ORDER BY SENT_DATE DESC";
			logList =  loadEvent(conn, where);
		}
		catch(Exception e)
		{
			Log.exception(getClass(), e);
			throw new BridgeGateException(e.getMessage(), e);
		}
		finally
		{
			closeObject(stmt);
			closeObject(conn);
		}
		
		return logList;
	}
	
	/**
	 * Users that own at least one event, each looked up by name through AdminPersister; rows with
	 * an empty username are skipped.
	 */
	public List<User> getUsersWithEvents()
		throws BridgeGateException
	{
		Connection conn 				= null;
		PreparedStatement stmt 			= null;
		ArrayList<User> userList				= new ArrayList(1);
		ResultSet rs 					= null;
		
		try
		{
			conn = DBPool.getConnection();
			
			// The subquery keeps only users whose ID appears in bg_user_interaction.
			String query = "SELECT USERNAME FROM bg_portal_user WHERE ID IN (SELECT DISTINCT USER_ID FROM bg_user_interaction) ORDER BY USERNAME";
			
			Log.debug(getClass(), query);
			
			stmt = conn.prepareStatement(query);
			
			rs = stmt.executeQuery();
			
			AdminPersister ap = AdminPersister.getInstance();
			String userName = null;
			while(rs.next())
			{
				userName = rs.getString("USERNAME");
				
				if(userName != null && !userName.isEmpty())
				{
					userList.add(ap.getUserWithoutPassword(userName));
				}
			}
			// BeanComparator reads the userName property of each User, so the final order follows
			// the bean values rather than the SQL ORDER BY.
			Collections.sort(userList, new BeanComparator("userName"));
		}
		catch(Exception e)
		{
			Log.exception(getClass(), e);
			throw new BridgeGateException(LocalizedText.encodeKey("LOAD_EVENT_EXCEPTION_") + e.getMessage(), e);
		}
		finally
		{
			closeObject(rs);
			closeObject(stmt);
			closeObject(conn);
		}
		
		return userList;
	}
	
	/**
	 * Distinct non-empty TYPE values.
	 */
	public List<String> getUserEventTypes()
		throws BridgeGateException
	{
		Connection conn 				= null;
		PreparedStatement stmt 			= null;
		ArrayList<String> typeList			= new ArrayList(1);
		ResultSet rs 					= null;
		
		try
		{
			conn = DBPool.getConnection();
			
			String query = "SELECT DISTINCT TYPE FROM bg_user_interaction ORDER BY TYPE";
			
			Log.debug(getClass(), query);
			
			stmt = conn.prepareStatement(query);
			
			rs = stmt.executeQuery();
			
			String type;
			while(rs.next())
			{
				type = rs.getString("TYPE");
				
				if(type != null && !type.isEmpty())
				{
					typeList.add(type);
				}
			}
			// Re-sorted in String natural order, which is case-sensitive and may differ from the
			// database collation.
			Collections.sort(typeList);
		}
		catch(Exception e)
		{
			Log.exception(getClass(), e);
			throw new BridgeGateException(LocalizedText.encodeKey("LOAD_EVENT_EXCEPTION_") + e.getMessage(), e);
		}
		finally
		{
			closeObject(rs);
			closeObject(stmt);
			closeObject(conn);
		}
		
		return typeList;
	}
	
	/**
	 * Closes any AutoCloseable and logs failures instead of throwing, so one failing close in a
	 * finally block does not stop the closes after it. An object that is not closeable fails the
	 * cast and is logged the same way.
	 */
	private static void closeObject(Object obj)
	{	
		try
		{
			if (obj != null)
			{
				((AutoCloseable) obj).close();
			}
		} 
		catch (Exception e1)
		{
			Log.exception(UserEventPersister.class, e1);
		} 
	}

	/**
	 * Account objects for every distinct non-empty ACCOUNT_ID, looked up by ID and sorted on
	 * accountName.
	 */
	public List<Account> getAccountsWithEvents()
		throws BridgeGateException
	{
		Connection conn 				= null;
		PreparedStatement stmt 			= null;
		List<Account> accountList				= new ArrayList(1);
		ResultSet rs 					= null;
		
		try
		{
			conn = DBPool.getConnection();
			
			String query = "SELECT distinct ACCOUNT_ID FROM bg_user_interaction";
			
			Log.debug(getClass(), query);
			
			stmt = conn.prepareStatement(query);
			
			rs = stmt.executeQuery();
			
			AdminPersister ap = AdminPersister.getInstance();
			String accountId = null;
			while(rs.next())
			{
				accountId = rs.getString("ACCOUNT_ID");
				
				if(accountId != null && !accountId.isEmpty())
				{
					accountList.add(ap.getAccountById(accountId));
				}
			}
			
			Collections.sort(accountList, new BeanComparator("accountName"));
		}
		catch(Exception e)
		{
			Log.exception(getClass(), e);
			throw new BridgeGateException(LocalizedText.encodeKey("LOAD_EVENT_EXCEPTION_") + e.getMessage(), e);
		}
		finally
		{
			closeObject(rs);
			closeObject(stmt);
			closeObject(conn);
		}
		
		return accountList;
	}	
	/**
	 * Light variant: events are built without User and Account objects.
	 */
	private ArrayList loadEvent(Connection conn, String where)
		throws BridgeGateException
	{
		return loadEvent(conn, where, false);
	}
	
	/**
	 * Runs two queries with the same where suffix appended, so the suffix must begin with AND and
	 * can carry ORDER BY or LIMIT. The first query joins bg_portal_user, so it returns only events
	 * whose USER_ID has a user row, and takes USERNAME from that row. The second reads rows with
	 * USER_ID '-999' directly and labels them UNKNOWN. With loadFullUserEvent, each row also
	 * triggers AdminPersister lookups of the user by name and the account by ID. The connection is
	 * closed here as well.
	 */
	private ArrayList loadEvent(Connection conn, String where, boolean loadFullUserEvent)
		throws BridgeGateException
	{	
		ArrayList logList = new ArrayList();
		PreparedStatement stmt = null;
		UserEvent userEvent = null;
		ResultSet rs = null;
		try
		{
			StringBuilder querySB = new StringBuilder();

			querySB.append("SELECT bg_user_interaction.ID, USER_ID, ACCOUNT_ID, bg_user_interaction.TYPE, SENT_DATE, DESCRIPTION, USERNAME ");
			querySB.append("FROM bg_user_interaction, bg_portal_user ");
			querySB.append("WHERE bg_portal_user.ID = bg_user_interaction.USER_ID ");
			querySB.append(where);
			
			Log.debug(getClass(), querySB.toString());
			
			stmt = conn.prepareStatement(querySB.toString());
			
			rs = stmt.executeQuery();
			
			String id,
			       userId,
			       accountId,
			       type,
			       description,
			       username;
			Date sentDate;
				   
			AdminPersister ap = AdminPersister.getInstance();
			while(rs.next())
			{
				id = rs.getString("ID");
				userId = rs.getString("USER_ID");
				accountId = rs.getString("ACCOUNT_ID");
				type = rs.getString("TYPE");
				sentDate = DBUtils.getTimeStamp(rs, "SENT_DATE");
				description = rs.getString("DESCRIPTION"); 
				username = rs.getString("USERNAME");
				
				if(loadFullUserEvent)
				{
					userEvent = new UserEvent(id, userId, accountId, type, sentDate, description, ap.getUserWithoutPassword(username), ap.getAccountById(accountId));
				}
				else
				{
					userEvent = new UserEvent(id, userId, accountId, type, sentDate, description);
				}
				logList.add(userEvent);
			}
			
			querySB = new StringBuilder();
			querySB.append("SELECT bg_user_interaction.ID, USER_ID, ACCOUNT_ID, TYPE, SENT_DATE, DESCRIPTION ");
			querySB.append("FROM bg_user_interaction ");
			// The suffix is appended right after this condition, which works because it begins
			// with a space and AND.
			querySB.append("WHERE USER_ID = '-999'");
			querySB.append(where);
			
			Log.debug(getClass(), querySB.toString());
			
			stmt = conn.prepareStatement(querySB.toString());
			
			rs = stmt.executeQuery();
			
			while(rs.next())
			{
				id = rs.getString("ID");
				userId = rs.getString("USER_ID");
				accountId = rs.getString("ACCOUNT_ID");
				type = rs.getString("TYPE");
				sentDate = DBUtils.getTimeStamp(rs, "SENT_DATE");
				description = rs.getString("DESCRIPTION");
				// These rows have no joined user row, so a fixed name is used for display and for
				// the user lookup.
				username = "UNKNOWN";
				
				if(loadFullUserEvent)
				{
					userEvent = new UserEvent(id, userId, accountId, type, sentDate, description, ap.getUserWithoutPassword(username), ap.getAccountById(accountId));
				}
				else
				{
					userEvent = new UserEvent(id, userId, accountId, type, sentDate, description);
				}
				logList.add(userEvent);
			}
		}
		catch(Exception e)
		{
			Log.exception(getClass(), e);
			throw new BridgeGateException(LocalizedText.encodeKey("LOAD_EVENT_EXCEPTION_") + e.getMessage(), e);
		}
		finally
		{
			closeObject(rs);
			closeObject(stmt);
			closeObject(conn);
		}
		
		return logList;
	}
	
	/**
	 * Queues one TRANSACTION_UPDATE_HISTORY_ event per entry. Its description comes from a
	 * localized template whose placeholders are filled, in order, with userName and the entry's
	 * first element. A failure on one entry is logged at debug level and the loop goes on.
	 */
	public static void logModifyPluginEvents(List<String[]> txnsToUpdate,String accountId, String userId, String userName)
	{
	 	for(String[] txnInfo : txnsToUpdate)
		{
			try
			{
				UserEvent userEvent = new UserEvent();
				userEvent.setAccountId(accountId);
				userEvent.setUserId(userId);
				userEvent.setType("TRANSACTION_UPDATE_HISTORY_");
				
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MODIFIED_TRANS_STAT_FOR_TRANS_ID_LOGGED", LocaleContextHolder.getLocale()));
				dt.setNextPlaceHolder(userName);
				dt.setNextPlaceHolder(txnInfo[0]);
				userEvent.setDescription(dt.getText());
				
				UserEventPersister.getInstance().logEvent(userEvent, false);
			}
			catch(Exception e)
			{
				Log.debug(UserEventPersister.class, e.getMessage());
			}
		}
	}
	
	/**
	 * Same as logModifyPluginEvents, but the IDs and the name come from the objects. A null user
	 * or account leaves that ID null and makes the name placeholder UNKNOWN; the background thread
	 * later falls back to '-999' for a null user ID.
	 */
	public static void logEvents(List<String[]> txnsToUpdate, User user,Account account)
	{
	 	for(String[] txnInfo : txnsToUpdate)
		{
			try
			{
				UserEvent userEvent = new UserEvent();
				userEvent.setAccountId(account !=null ? account.getAccountId() : null);
				userEvent.setUserId(user != null ? user.getId() : null);
				userEvent.setType("TRANSACTION_UPDATE_HISTORY_");
				
				DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("MODIFIED_TRANS_STAT_FOR_TRANS_ID_LOGGED", LocaleContextHolder.getLocale()));
				dt.setNextPlaceHolder(user != null ? user.getUserName() : "UNKNOWN");
				dt.setNextPlaceHolder(txnInfo[0]);
				userEvent.setDescription(dt.getText());
				
				UserEventPersister.getInstance().logEvent(userEvent, false);
			}
			catch(Exception e)
			{
				Log.debug(UserEventPersister.class, e.getMessage());
			}
		}
	}
}
