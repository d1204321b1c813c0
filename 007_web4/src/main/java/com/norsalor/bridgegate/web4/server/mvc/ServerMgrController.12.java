package com.norsalor.bridgegate.web4.server.mvc;

import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.security.group.svc.IGroupService;
import com.norsalor.util.log.Log;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.bind.ServletRequestUtils;

public class ServerMgrController extends ExtMultiActionController 
{
	private IGroupService groupService;
	private SessionManager sessionMgr;
	private Msger msger;
	
/*	
	 :::::::::::::::::::::::: update key for all TP's in TP List  ::::::::::::::::::::: 
*/
	
	/**
	 *  createTPKey
	 *  deleteTpKey
	 *  submitTpKeyValueChanges
	 *  submitTpKeyChanges
	 */
	private void createOrEditTPKey(HttpServletRequest request, Account account, String actionMode) throws CommandExecutionException
	{
		User _sessionUser = (User) sessionMgr.getUser(request);
		Account _account = null;
		String accountId = account.getAccountId();

		ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();
		ArrayList<String> accTradingPartners = new ArrayList<String>(); 
		ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();
		
		
		// If loading the active account fails, the account stays null and the branch handlers
		// below receive null.
		try		{	_account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());		}
		catch (Exception e) 		{	e.printStackTrace();		}
		
		// Action modes are matched case-insensitively and are checked independently, not as an
		// else-chain, so each mode string runs only its own branch.
		if(actionMode.equalsIgnoreCase("createnewtpkey"))
		{
			String newTP = ServletRequestUtils.getStringParameter(request, "usrInput", null);
			createTPKey(request, _account, accountTPIList, newTP, accTradingPartners, _sessionUser);
		}
		
		// Renaming and submitting key changes run the same handler with the same "selectedTp"
		// parameter, which is passed as the field key.
		if(actionMode.equalsIgnoreCase("renametpkey"))
		{
			String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTp", null); 	
			submitTpKeyChanges(request, _account, selectedTPIs, selectedTpKey, accountTPIList, accTradingPartners);
		}
		if(actionMode.equalsIgnoreCase("submitKeyChanges"))
		{
			String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
			submitTpKeyChanges(request, _account, selectedTPIs, selectedTpKey, accountTPIList, accTradingPartners);
		}
		if(actionMode.equalsIgnoreCase("submitKeyValueChanges"))
		{
			submitTpKeyValueChanges(request, _account, accTradingPartners, accountTPIList);
		}
		if(actionMode.equalsIgnoreCase("deletetpkey"))
		{
			// Deletion reads "selectedTpKey", a different parameter name from the "selectedTp"
			// used by the other modes.
			String selectedTpKey = ServletRequestUtils.getStringParameter(request, "selectedTpKey", null);
			deleteTpKey(request, _account, accountId, selectedTpKey, _sessionUser, accTradingPartners, accountTPIList);
		}
		
	}
	
	/**
	 * submitTpKeyValueChanges
	 * @param request
	 * @param _account
	 * @param accTradingPartners
	 * @param accountTPIList
	 */

	private void submitTpKeyValueChanges(HttpServletRequest request, Account _account, ArrayList<String> accTradingPartners, ArrayList<TradingPartnerInfo> accountTPIList) 
	{
		ArrayList<String> selTP = new ArrayList<String>(); 
		String selTradingPrtnr = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
		String accountName = _account.getAccountName();
		selTP.add(selTradingPrtnr);
		User _sessionUser = (User) sessionMgr.getUser(request);
		
		try
		{
			accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
			TradingPartnerInfo tpiOrig;
			String tpiId;
			
			for (int idx = 0; idx < accountTPIList.size(); idx++) 
			{
				tpiOrig = accountTPIList.get(idx);
				tpiId = tpiOrig.getAccountFieldId();
				// Form fields are named by prefix plus the account field id, e.g. id 42 gives
				// "NEW_TP_KEY_VAL42"; a missing field yields null, which counts as a change if a
				// value was stored.
				String newTPKeyVal = request.getParameter("NEW_TP_KEY_VAL" + tpiId);
				String fieldKey = tpiOrig.getFieldKey();
				boolean tpUniquenessErrorExists = false;
				
				// A value counts as changed when exactly one side is null or both differ
				// case-sensitively; only rows of the selected trading partner are considered, so
				// other partners' fields posted on the same form are left alone.
				if (((tpiOrig.getFieldValue() == null && newTPKeyVal != null) || (tpiOrig.getFieldValue() != null && newTPKeyVal == null) || (tpiOrig.getFieldValue() != null && newTPKeyVal != null && !newTPKeyVal.equals(tpiOrig.getFieldValue()))) && (selTradingPrtnr.equalsIgnoreCase(tpiOrig.getTradingPartnerId()))) 
				{
					// A null result means the new value may be saved; any other result is a reason
					// text shown to the user, and nothing is written for that field.
					String checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), newTPKeyVal, tpiOrig.getTradingPartnerId(), LocaleContextHolder.getLocale());
					if(checkResult == null)
					{
						boolean success = groupService.updateValueForSpecificTradingPartnerKey(fieldKey, newTPKeyVal, tpiOrig.getTradingPartnerId(), accountName, LocaleContextHolder.getLocale());
						
						if(success)
						{
							try
							{
								// The history entry records the new value, which may be null when
								// the field was cleared.
								ArrayList variables = new ArrayList();
								variables.add(newTPKeyVal);

								groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
							}
							catch (Throwable th)
							{
								Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
							}
						}
					}
					else 
					{
						// The localized heading is emitted once before the first reason, then each
						// reason follows; both texts are passed through formatStrForTD with a
						// width of 750.
						if(!tpUniquenessErrorExists)
						{
							msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", LocaleContextHolder.getLocale()), 750), checkResult);
						}
						// This flag is declared inside the loop, so it resets for every field and
						// the heading is repeated for each rejected value.
						tpUniquenessErrorExists = true;
						msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
					}
				}
			}
		}
		catch (Exception e)
		{	
		}
	}

	/**
	 *  modifyTPKeyAndValue
	 */
	private void editTPKeyAndValue(HttpServletRequest request, Account account, String actionMode) throws CommandExecutionException 
	{
		User _sessionUser = (User) sessionMgr.getUser(request);
		Account _account = null;
		String accountId = account.getAccountId();

		ArrayList<String> selTP = new ArrayList<String>(); 
		ArrayList<TradingPartnerInfo> accountTPIList = new ArrayList<TradingPartnerInfo>();
		ArrayList<TradingPartnerInfo> selectedTPIs = new ArrayList<TradingPartnerInfo>();
		
		try
		{	_account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());		}
		catch (Exception e)
		{	e.printStackTrace();	}
			
		// Only "submitKeyValueChanges" is handled here; every other action mode does nothing.
		if(actionMode.equalsIgnoreCase("submitKeyValueChanges"))
		{	
			String selTPKeyAndVal = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
			modifyTPKeyAndValue(request, _account, _sessionUser, selTP, accountTPIList, selTPKeyAndVal, selectedTPIs);
		}
		
	}
	/**
	 * modifyTPKeyAndValue
	 * @param request
	 * @param _account
	 * @param _sessionUser
	 * @param selTP
	 * @param accountTPIList
	 * @param selTPKeyAndValue
	 * @param selectedTPIs
	 * @throws CommandExecutionException
	 */
	private void modifyTPKeyAndValue(HttpServletRequest request, Account _account, User _sessionUser, ArrayList<String> selTP, ArrayList<TradingPartnerInfo> accountTPIList, String selTPKeyAndValue, ArrayList<TradingPartnerInfo> selectedTPIs) throws CommandExecutionException 
	{
		String accountName = _account.getAccountName();
		selTP.add(selTPKeyAndValue);
		
		try
		{
			accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
			TradingPartnerInfo tpiOrig;
			String tpiId;
			
			for (int idx = 0; idx < accountTPIList.size(); idx++) 
			{
				tpiOrig = accountTPIList.get(idx);
				tpiId = tpiOrig.getAccountFieldId();
				String newTPKeyVal = request.getParameter("NEW_TP_KEY_VAL" + tpiId);
				String fieldKey = tpiOrig.getFieldKey();
				boolean tpUniquenessErrorExists = false;
				
				// Unlike the case-sensitive comparison in submitTpKeyValueChanges, a value
				// differing only in letter case is treated as unchanged here and is not saved.
				if (((tpiOrig.getFieldValue() == null && newTPKeyVal != null) || (tpiOrig.getFieldValue() != null && newTPKeyVal == null) || (tpiOrig.getFieldValue() != null && newTPKeyVal != null && !newTPKeyVal.equalsIgnoreCase(tpiOrig.getFieldValue()))) && (selTPKeyAndValue.equalsIgnoreCase(tpiOrig.getTradingPartnerId()))) 
				{
					String checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), newTPKeyVal, tpiOrig.getTradingPartnerId(), LocaleContextHolder.getLocale());
					if(checkResult == null)
					{
						boolean success = groupService.updateValueForSpecificTradingPartnerKey(fieldKey, newTPKeyVal, tpiOrig.getTradingPartnerId(), accountName, LocaleContextHolder.getLocale());
						
						if(success)
						{
							try
							{
								ArrayList variables = new ArrayList();
								variables.add(newTPKeyVal);

								groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
							}
							catch (Throwable th)
							{
								Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
							}
						}
					}
					else 
					{
						if(!tpUniquenessErrorExists)
						{
							msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", LocaleContextHolder.getLocale()), 750), checkResult);
						}
						tpUniquenessErrorExists = true;
						msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
					}
				}
			}
		}
		catch (Exception e)
		{	
		}
		
		// The selected partner is added again here, so after a normal run selTP holds it twice.
		selTP.add(selTPKeyAndValue);
		try 
		{
			// The list is reloaded after the updates so the selected rows reflect the values just
			// saved.
			accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
	        Iterator itr = accountTPIList.iterator();
	        
	        while (itr.hasNext()) 
	        {
	        	TradingPartnerInfo tpi = (TradingPartnerInfo) itr.next();
	        	String tpname = tpi.getTradingPartnerId();
				
				if (tpname != null && tpname.length() > 0) 
				{
					// Trading partner ids are matched case-sensitively here, unlike the
					// case-insensitive filter in the update loop above.
					if (selTPKeyAndValue.equals(tpname)) 
					{
						selectedTPIs.add(tpi);
					}
				}
	        }
		}
		catch (Exception e) 
		{
			accountTPIList = new ArrayList<TradingPartnerInfo>();
		}
	}
	
	/**
	 * 
	 * deleteTp
	 * 
	 * deleteTpKey
	 * 
	 * renameTp
	 * 
	 * createTP
	 */

	
	private void deleteTp(HttpServletRequest request, Account _account, String selTradingPrtnr, User _sessionUser, String accountId) throws CommandExecutionException 
	{
		// A null or empty partner id skips deletion and logging entirely.
		if (selTradingPrtnr != null	&& selTradingPrtnr.length() > 0) 
		{
			try 
			{
				_account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
				
				// The history entry is written only after the delete call returns without an
				// exception, since a failure jumps to the outer catch.
				groupService.deleteAccountTP(_sessionUser, _account, selTradingPrtnr, LocaleContextHolder.getLocale());
				try 
				{
					ArrayList variables = new ArrayList();
					variables.add(selTradingPrtnr);

					groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_DELETED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
				} 
				catch (Throwable th)
				{
					Log.info(getClass(), "unable to write Trading Partner Delete userevent entry. error: " + th.getMessage());
				}
			}
			catch (CommandExecutionException e)
			{	e.printStackTrace();		}
		}
	}
	
	private void deleteTpKey(HttpServletRequest request, Account _account, String accountId, String selTPKey,
			User _sessionUser, ArrayList<String> accTradingPartners,
			ArrayList<TradingPartnerInfo> accountTPIList) throws CommandExecutionException 
	{
		
		if (selTPKey != null	&& selTPKey.length() > 0) 
		{
			try 
			{
				_account = groupService.getActiveAccount(accountId, LocaleContextHolder.getLocale());
				// The key is removed from every trading partner of the account in one call,
				// identified by account name rather than id.
				boolean success = groupService.deleteKeyForAllTradingPartnersInAccount(_sessionUser, selTPKey, _account.getAccountName(), LocaleContextHolder.getLocale());
				if(success)
				{
					try 
					{
						ArrayList variables = new ArrayList();
						variables.add(selTPKey);

						groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_DELETED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
					} catch (Throwable th) 
					{
						Log.info(getClass(), "unable to write Trading Partner Key Delete userevent entry. error: "+ th.getMessage());
					}
				}
			}
			catch (Exception e)
			{
			}
			
			
			try 
			{
				// After a delete attempt, the key list and partner list are reloaded; on failure
				// each falls back to an empty list.
				accountTPIList = groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser, _account, LocaleContextHolder.getLocale());
			} 
			catch (Exception e) 
			{
				accountTPIList = new ArrayList<TradingPartnerInfo>();
			}
			
			try 
			{
				// An empty string is passed as the third argument to the partner lookup.
				accTradingPartners = groupService.getAccTradingPartners(_sessionUser, _account, "", LocaleContextHolder.getLocale());
			} 
			catch (Exception e) 
			{
				accTradingPartners = new ArrayList<String>();
			}
		}
	}

	private void renameTp(HttpServletRequest request, Account _account,	String newTP, String selTradingPrtnr, User _sessionUser) 
	{
		// The partner to rename is read from "selectedTp"; the selTradingPrtnr argument is only
		// what gets written into the history entry.
		String selectedTp = ServletRequestUtils.getStringParameter(request, "selectedTp", null);
		try 
		{
			boolean success = groupService.renameAccountTP(_sessionUser, _account, selectedTp, newTP, LocaleContextHolder.getLocale());
			if(success)
			{
				try 
				{
					ArrayList variables = new ArrayList();
					variables.add(selTradingPrtnr);

					groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
				} 
				catch (Throwable th)
				{
					Log.info(getClass(), "unable to write Trading Partner Modify userevent entry. error: "+ th.getMessage());
				}
			}
		} 
		catch (CommandExecutionException e)
		{
			
		}
	}

	private void createTP(HttpServletRequest request, Account _account, String newTP, String selTradingPrtnr, ArrayList<TradingPartnerInfo> selectedTPIs, ArrayList<String> selTP, User _sessionUser) 
	{
		// A null or empty name skips creation, so no partner, history entry or selection is
		// produced.
		if (newTP != null	&& newTP.length() > 0) 
		{
			try 
			{
				boolean success = groupService.createAccountTP(_sessionUser, _account, newTP, LocaleContextHolder.getLocale());
				if(success)
				{
					try 
					{
						ArrayList variables = new ArrayList();
						variables.add(selTradingPrtnr);

						groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_ADDED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
					} catch (Throwable th)
					{
						Log.info(getClass(), "unable to write Trading Partner Add userevent entry. error: " + th.getMessage());
					}

					// After a successful create the new partner becomes the selection, so its rows
					// are collected into selectedTPIs for display.
					selTradingPrtnr = newTP;
					selTP.add(selTradingPrtnr);
					try 
					{
						ArrayList<TradingPartnerInfo> accountTPIList = groupService.getAccTPIList(_sessionUser, _account, LocaleContextHolder.getLocale());
			            Iterator itr = accountTPIList.iterator();
			            while (itr.hasNext())
			            {
			            	TradingPartnerInfo tpi = (TradingPartnerInfo) itr.next();
			            	String tpname = tpi.getTradingPartnerId();
							if (tpname != null && tpname.length() > 0)
							{
								if (selTradingPrtnr.equals(tpname))
								{
									selectedTPIs.add(tpi);
								}
							}
			            }
					} 
					catch (Exception e) 
					{
						new ArrayList<TradingPartnerInfo>();
					}
				}
			} 
			catch (CommandExecutionException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * createTPKey
	 * @param request
	 * @param _account
	 * @param selectedTPIs
	 * @param fieldKey
	 * @param accTradingPartners
	 * @param _sessionUser
	 */
	private void createTPKey(HttpServletRequest request, Account _account, ArrayList<TradingPartnerInfo> selectedTPIs, String fieldKey, ArrayList<String> accTradingPartners, User _sessionUser) 
	{
		try
		{
			// A null or empty key name skips creation but the lists below are still reloaded.
			if(fieldKey != null && fieldKey.length() >  0)
			{
				TradingPartnerPersister db = TradingPartnerPersister.getInstance();
				// The new key is created for every trading partner of the account directly through
				// the persister, not through the group service.
				db.createNewKeyForAllTradingPartnersInAccount(fieldKey, _account.getAccountName());
			}
		}
		catch(Exception e)
		{	e.printStackTrace();		}

		try 
		{
			selectedTPIs = groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser, _account, LocaleContextHolder.getLocale());
		} 
		catch (Exception e)
		{
			selectedTPIs = new ArrayList<TradingPartnerInfo>();
		}

		try
		{
			accTradingPartners = groupService.getAccTradingPartners(_sessionUser, _account, "", LocaleContextHolder.getLocale());
		} 
		catch (Exception e) 
		{
			accTradingPartners = new ArrayList<String>();
		}
	}
	
	/**
	 * submitTpKeyChanges
	 * @param request
	 * @param _account
	 * @param selectedTPIs
	 * @param fieldKey
	 * @param accountTPIList
	 * @param accTradingPartners
	 */
	private void submitTpKeyChanges(HttpServletRequest request, Account _account, ArrayList<TradingPartnerInfo> selectedTPIs, String fieldKey, ArrayList<TradingPartnerInfo> accountTPIList, ArrayList<String> accTradingPartners) 
	{
		
		// The session user is read from the request again rather than passed in by the caller.
		User _sessionUser = (User) sessionMgr.getUser(request);
		String accountName = _account.getAccountName();

		try
		{
			
			
				try 
				{
					accountTPIList = groupService.getDistinctTradingPartnerKeysAndSearchableForAccountName(_sessionUser, _account, LocaleContextHolder.getLocale());
				} 
				catch (Exception e)
				{
					accountTPIList = new ArrayList<TradingPartnerInfo>();
				}
			
				// Declared outside both loops, so the localized heading appears at most once
				// across all keys in this submit.
				boolean tpUniquenessErrorExists = false;
				Iterator itr = accountTPIList.iterator();
				while (itr.hasNext())
				{
					// Each element of the list returned here is a HashMap from field key to a list
					// of attributes, even though the list is typed as TradingPartnerInfo; the cast
					// relies on that shape.
					HashMap map = (HashMap) itr.next(); 
					Iterator itr1 = map.keySet().iterator();
					String reqFieldKey;
					while (itr1.hasNext())
					{
						fieldKey = (String) itr1.next(); 
						List<String> attributeList = (List<String>) map.get(fieldKey);

						// Attribute order is fixed: index 0 is the searchable flag and index 1 is
						// the unique flag, each compared as "Y" or "N".
						String fieldSrch = attributeList.get(0);
						String fieldUnique = attributeList.get(1);
	
						// A checkbox parameter is sent only when ticked, so its presence alone
						// maps to "Y" and its absence to "N"; the submitted value itself is
						// ignored.
						String reqFieldSrch = (request.getParameter("NEW_TP_KEY_SRCH" + fieldKey) != null) ? "Y" : "N";
						if(fieldSrch != null && reqFieldSrch != null && !reqFieldSrch.equalsIgnoreCase(fieldSrch))
						{
							
							boolean success = groupService.updateTradingPartnerKeySearchableForAccountName(fieldKey, reqFieldSrch, accountName, LocaleContextHolder.getLocale());
							if(success)
							{
								try 
								{
									ArrayList variables = new ArrayList();
									variables.add(fieldKey);

									groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
								} 
								catch (Throwable th)
								{
									Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
								}
							}
						}
						
						String reqFieldUnique = (request.getParameter("NEW_TP_KEY_UNIQUE" + fieldKey) != null) ? "Y" : "N";
						// The unique flag is written only after the service accepts it for the
						// whole key (null value and null partner), and the update is skipped
						// whenever the check returns a reason.
						if(reqFieldUnique != null && reqFieldUnique != null && !reqFieldUnique.equalsIgnoreCase(fieldUnique))
						{
							String checkResult = groupService.checkIfUniqueFieldForAccountAllowed(fieldKey, _account.getAccountName(), null, null, LocaleContextHolder.getLocale());
							if(checkResult == null)
							{
								boolean success = groupService.updateTradingPartnerKeyUniqueForAccountName(fieldKey, reqFieldUnique, accountName, LocaleContextHolder.getLocale());
								if(success)
								{
									try 
									{
										ArrayList variables = new ArrayList();
										variables.add(fieldKey);
	
										groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
									} 
									catch (Throwable th) 
									{
										Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
									}
								}
							}
							else 
							{
								if(!tpUniquenessErrorExists)
								{
									msger.ERR(TextUtil.formatStrForTD(LocalizedText.getLocalizedString("PORTAL_TP_UNIQUE_VAL_WAS_NOT_SAVED_WITH_REASONS", LocaleContextHolder.getLocale()), 750), checkResult);
								}
								tpUniquenessErrorExists = true;
								msger.ERR(TextUtil.formatStrForTD(checkResult, 750), checkResult);
							}
						}
						
						
						// The rename runs after the searchable and unique updates, which are keyed
						// by the old field key; renaming first would make those updates target a
						// key name that no longer exists.
						reqFieldKey = request.getParameter("NEW_TP_KEY" + fieldKey);
						// A rename that differs only in letter case counts as no change and is not
						// saved.
						if(fieldKey != null && reqFieldKey != null && !reqFieldKey.equalsIgnoreCase(fieldKey))
						{
							boolean success = groupService.updateTradingPartnerKeyForAccountName(fieldKey, reqFieldKey, accountName, LocaleContextHolder.getLocale());
							if(success)
							{
								try 
								{
									ArrayList variables = new ArrayList();
									variables.add(fieldKey);

									groupService.logUserEvent(_account, null, _sessionUser, "TRADING_PARTNER_KEY_MODIFIED_HISTORY", request, LocaleContextHolder.getLocale(), variables);
								} 
								catch (Throwable th)
								{
									Log.info(getClass(), "unable to write Trading Partner Key Modify userevent entry. error: " + th.getMessage());
								}
							}
						}

					}
				}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	

}
