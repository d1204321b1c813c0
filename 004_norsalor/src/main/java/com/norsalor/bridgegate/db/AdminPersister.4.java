package com.norsalor.bridgegate.db;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Address;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

/**
 * Data-access helper for the admin side. It reads a user's permission grants and address rows
 * through the statement and result-set handling in DBUtils.
 */
public class AdminPersister extends DBUtils
{
	/**
	 * Loads all the permissions for the user and adds them to the User object.
	 * If the user is the admin of the account, the "Account Admin" right is set as well.
	 */
	public User getUserPermissions(User user, Connection conn)
	{
		// The same User instance passed in is updated and returned. If a failure occurs partway
		// through, every right set before it stays set on the returned object.
		String permission = "";
		String permissionID = "";
		ArrayList<String> permissionIDsForUser = new ArrayList<String>();
		ArrayList<String> permissionNmsForUser = new ArrayList<String>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String id = null;
		boolean isAccountAdmin = false;
		try
		{
			// With no connection supplied, one is taken from DBPool for this call.
			if (conn == null)
			{
				conn = DBPool.getConnection();
			}
			StringBuilder query = new StringBuilder("SELECT u.ID, p.PERMISSION_TYPE, p.ID AS PERMISSION_ID FROM ");
			query.append("bg_portal_user u, bg_user_permissions up, bg_permissions p WHERE u.ID = ");
			query.append("? AND u.ID = up.USER_ID AND up.PERMISSION_ID = p.ID");
			// GROUP BY collapses repeated grants of the same permission to one row. ORDER BY p.ID
			// makes both lists come out in ascending permission id order. For example, grants of
			// ids 7, 3 and 3 yield the lists [3, 7].
			query.append(" GROUP BY u.ID, p.PERMISSION_TYPE, p.ID order by p.ID");
			Log.debug(getClass(), query);
			stmt = conn.prepareStatement(query.toString());
			// setObject leaves the mapping of the id's Java type to the SQL type to the driver.
			stmt.setObject(1, user.getId());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				id = rs.getString("ID");
				// Rows with a null PERMISSION_TYPE are skipped, and their PERMISSION_ID is not
				// recorded.
				if (rs.getString("PERMISSION_TYPE") != null)
				{
					permission = rs.getString("PERMISSION_TYPE");
					permissionID = rs.getString("PERMISSION_ID");
					// Only the types tested below are applied. A type not listed here sets no
					// right and is left out of both lists, even though the query returned it.
					if (permission.equals("TRANSACTION_RIGHTS"))
					{
						user.setRight("TRANSACTION_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SCHEDULE_ADMIN_RIGHTS"))
					{
						user.setRight("SCHEDULE_ADMIN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SCHEDULE_RIGHTS"))
					{
						user.setRight("SCHEDULE_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("ADMIN_RIGHTS"))
					{
						user.setRight("ADMIN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("FTP_RIGHTS"))
					{
						user.setRight("FTP_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SECURE_FTP_RIGHTS"))
					{
						user.setRight("SECURE_FTP_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SFTP_SSL_RIGHTS"))
					{
						user.setRight("SFTP_SSL_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("CLIENT_DOWNLOAD_RIGHTS"))
					{
						user.setRight("CLIENT_DOWNLOAD_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("MIGRATION_RIGHTS"))
					{
						user.setRight("MIGRATION_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("PROCESS_RIGHTS"))
					{
						user.setRight("PROCESS_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("UPDATE_DATA_RIGHTS"))
					{
						user.setRight("UPDATE_DATA_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("AS2_RIGHTS"))
					{
						user.setRight("AS2_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("ACCOUNT_DATA_RIGHTS"))
					{
						user.setRight("ACCOUNT_DATA_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("DATA_CONNECTIONS_RIGHTS"))
					{
						user.setRight("DATA_CONNECTIONS_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TRADING_PARTNER_RIGHTS"))
					{
						user.setRight("TRADING_PARTNER_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TRADING_PARTNER_RIGHTS_VIEW_ONLY"))
					{
						user.setRight("TRADING_PARTNER_RIGHTS_VIEW_ONLY", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY"))
					{
						user.setRight("TRADING_PARTNER_RIGHTS_MODIFY_VALUE_ONLY", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("MANAGE_WORKFLOW_RIGHTS"))
					{
						user.setRight("MANAGE_WORKFLOW_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY"))
					{
						user.setRight("MANAGE_WORKFLOW_RIGHTS_VIEW_ONLY", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("MQ_RIGHTS"))
					{
						user.setRight("MQ_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("DASHBOARD_RIGHTS"))
					{
						user.setRight("DASHBOARD_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("DATA_DEPOT_RIGHTS"))
					{
						user.setRight("DATA_DEPOT_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("BG_HTTP_RIGHTS"))
					{
						user.setRight("BG_HTTP_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("BG_WEBSVC_RIGHTS"))
					{
						user.setRight("BG_WEBSVC_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TEMPLATE_TRANSFER_RIGHTS"))
					{
						user.setRight("TEMPLATE_TRANSFER_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("ACTIVE_TXN_RIGHTS"))
					{
						user.setRight("ACTIVE_TXN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("EXECUTE_RIGHTS"))
					{
						user.setRight("EXECUTE_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("EXECUTE_HISTORY_RIGHTS"))
					{
						user.setRight("EXECUTE_HISTORY_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SERVICES_RIGHTS"))
					{
						user.setRight("SERVICES_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("MESSAGE_QUEUES_RIGHTS"))
					{
						user.setRight("MESSAGE_QUEUES_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TRANSACTION_SEARCH_RIGHTS"))
					{
						user.setRight("TRANSACTION_SEARCH_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("TRANSACTION_SUMMARY_RIGHTS"))
					{
						user.setRight("TRANSACTION_SUMMARY_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("QUEUED_TRANSACTION_RIGHTS"))
					{
						user.setRight("QUEUED_TRANSACTION_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("QUEUED_TRANSACTION_RIGHTS"))
					{
						user.setRight("QUEUED_TRANSACTION_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SCHEDULE_CALENDAR_RIGHTS"))
					{
						user.setRight("SCHEDULE_CALENDAR_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SCHEDULE_QUEUES_RIGHTS"))
					{
						user.setRight("SCHEDULE_QUEUES_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("SCHEDULER_ADMIN_RIGHTS"))
					{
						user.setRight("SCHEDULER_ADMIN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if (permission.equals("USER_CANNOT_CHANGE_PASSWORD"))
					{
						user.setRight("USER_CANNOT_CHANGE_PASSWORD", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("BAM_RIGHTS")) && (BridgeGateController.isBAMActive == true))
					{
						user.setRight("BAM_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("BAM_RIGHTS_VIEW_ONLY"))
							&& (BridgeGateController.isBAMActive == true))
					{
						user.setRight("BAM_RIGHTS_VIEW_ONLY", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("CLOUDDRIVE_ADMIN_RIGHTS"))
							&& (BridgeGateController.isCloudDriveActive == true))
					{
						user.setRight("CLOUDDRIVE_ADMIN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("CLOUDDRIVE_RIGHTS"))
							&& (BridgeGateController.isCloudDriveActive == true))
					{
						user.setRight("CLOUDDRIVE_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("CONNECT_ADMIN_RIGHTS"))
							&& (BridgeGateController.isConnectActive == true))
					{
						user.setRight("CONNECT_ADMIN_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((permission.equals("CONNECT_RIGHTS"))
							&& (BridgeGateController.isConnectActive == true))
					{
						user.setRight("CONNECT_RIGHTS", true);
						permissionIDsForUser.add(permissionID);
						permissionNmsForUser.add(permission);
					}
					else if ((!permission.equals("CCX_ADMIN_RIGHTS"))
							&& (!permission.equals("CCX_RIGHTS")))
					{
						// CCX permissions are not granted here
						if (permission.equals("FOLDER_FULL_RIGHTS"))
						{
							user.setRight("FOLDER_FULL_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("FTP_ADMIN_RIGHTS"))
						{
							user.setRight("FTP_ADMIN_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("AS2_ADMIN_RIGHTS"))
						{
							user.setRight("AS2_ADMIN_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("CERT_MGR_RIGHTS"))
						{
							user.setRight("CERT_MGR_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("CERT_MGR_RIGHTS_VIEW"))
						{
							user.setRight("CERT_MGR_RIGHTS_VIEW", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("CERT_MGR_RIGHTS_ADD"))
						{
							user.setRight("CERT_MGR_RIGHTS_ADD", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("CERT_MGR_RIGHTS_DELETE"))
						{
							user.setRight("CERT_MGR_RIGHTS_DELETE", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SERVER_CLUSTER_RIGHTS"))
						{
							user.setRight("SERVER_CLUSTER_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("ACTION_RIGHTS"))
						{
							user.setRight("ACTION_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SERVER_CONFIG_RIGHTS"))
						{
							user.setRight("SERVER_CONFIG_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SERVER_LOG_CONFIGURATION_RIGHTS"))
						{
							user.setRight("SERVER_LOG_CONFIGURATION_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("WORKFLOW_LOG_CONFIGURATION_RIGHTS"))
						{
							user.setRight("WORKFLOW_LOG_CONFIGURATION_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("KERBEROS_ADMINISTRATION_RIGHTS"))
						{
							user.setRight("KERBEROS_ADMINISTRATION_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("VIEW_RIGHTS"))
						{
							user.setRight("VIEW_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SERVER_CONFIG_RIGHTS_VIEW"))
						{
							user.setRight("SERVER_CONFIG_RIGHTS_VIEW", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("RESTORE_RIGHTS"))
						{
							user.setRight("RESTORE_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SYSTEM_RIGHTS"))
						{
							user.setRight("SYSTEM_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
						else if (permission.equals("SERVER_POOL_RIGHTS"))
						{
							user.setRight("SERVER_POOL_RIGHTS", true);
							permissionIDsForUser.add(permissionID);
							permissionNmsForUser.add(permission);
						}
					}
				}
			}
			// id is set only when the query returned at least one row. A user with no permission
			// rows therefore skips the account-admin check, and the permission name and id lists
			// are left as they were on the User.
			if (id != null && id.length() > 0)
			{
				// The account-admin check runs only after at least one permission row has been
				// read. It can add the "Account Admin" right on top of the granted ones.
				isAccountAdmin = isUserAccountAdmin(user);
				if (isAccountAdmin)
				{
					// "Account Admin" is keyed differently from the table-driven rights: it has
					// spaces and mixed case. It is never added to the permission name or id lists.
					user.setRight("Account Admin", true);
				}
				// The two lists are filled in step, so index i of the names list describes the
				// same grant as index i of the ids list. Any new branch must add to both lists or
				// neither.
				user.setPermissionNames(permissionNmsForUser);
				user.setPermissionIds(permissionIDsForUser);
			}
		}
		catch (Exception e)
		{
			// Errors are printed and not rethrown, so callers always get the User back. They
			// cannot tell a failed load from a user with few rights.
			e.printStackTrace();
		}
		finally
		{
			// Only the result set and statement are passed for closing. The connection argument is
			// null.
			closeDBObjects(rs, stmt, null);
		}
		return user;
	}
	
	/**
	 * Loads the address with the given id
	 *
	 * @return An address object
	 * @throws BridgeGateException
	 */
	private Address loadAddress(Connection conn, String id) throws BridgeGateException
	{
		// If no row matches, this empty Address is returned rather than null, so callers must not
		// treat a non-null result as proof the address exists.
		Address address = new Address();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			StringBuilder SQLString = new StringBuilder(
					"SELECT ADDRESS_ID,FNAME, MNAME, LNAME, STREET_1, STREET_2, STREET_3, ");
			SQLString.append(
					"CITY, STATE, ZIP_CODE, COUNTRY, DAY_PHONE, DAY_PHONE_EXT, EVENING_PHONE, EVENING_PHONE_EXT, ");
			SQLString.append("FAX, EMAIL FROM bg_address WHERE ADDRESS_ID = ?");
			Log.debug(getClass(), SQLString);
			stmt = conn.prepareStatement(SQLString.toString());
			// id is bound as a string whatever the column type, so the database performs any
			// conversion.
			stmt.setString(1, id);
			rs = stmt.executeQuery();
			// ADDRESS_ID is expected to be unique. Only the first row is read, and any further
			// rows are ignored.
			if (rs.next())
			{
				address.setId(rs.getString("ADDRESS_ID"));
				address.setFirstName(rs.getString("FNAME"));
				address.setMiddleName(rs.getString("MNAME"));
				address.setLastName(rs.getString("LNAME"));
				address.setAddressLine1(rs.getString("STREET_1"));
				address.setAddressLine2(rs.getString("STREET_2"));
				address.setAddressLine3(rs.getString("STREET_3"));
				address.setCity(rs.getString("CITY"));
				address.setStateProvince(rs.getString("STATE"));
				address.setZipPostalCode(rs.getString("ZIP_CODE"));
				address.setCountry(rs.getString("COUNTRY"));
				address.setDayPhone(rs.getString("DAY_PHONE"));
				address.setDayPhoneExt(rs.getString("DAY_PHONE_EXT"));
				address.setEveningPhone(rs.getString("EVENING_PHONE"));
				address.setEveningPhoneExt(rs.getString("EVENING_PHONE_EXT"));
				address.setFaxPhone(rs.getString("FAX"));
				address.setEmail(rs.getString("EMAIL"));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Every failure is rethrown as BridgeGateException. The message starts with the
			// localized key for LOAD_ADDR_EXCEPTION_ followed by the cause's message, and the
			// original exception is kept as the cause.
			throw new BridgeGateException(LocalizedText.encodeKey("LOAD_ADDR_EXCEPTION_") + e.getMessage(), e);
		}
		finally
		{
			// Result set and statement are closed on both the success and the failure path. The
			// caller's connection is left open.
			closeDBObjects(rs, stmt, null);
		}
		return address;
	}
}
