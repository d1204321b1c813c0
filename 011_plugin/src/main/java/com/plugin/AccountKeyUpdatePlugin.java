/*
 * Sets one data value of the workflow's account to a new value and returns the value it had
 * before. Both arguments are first expanded with session variables. The read of the old value and
 * the write happen under one lock, so runs of this plugin in the same JVM cannot interleave
 * between them. A key with no current value is reported as an error instead of written, except in
 * offline client mode.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Iplugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AccountKeyUpdatePlugin extends  PluginBase implements  Iplugin {
   
	private final static long serialVersionUID=1;
	
	private static final String ACCT_KEY_ARG="ACCOUNT_KEY_NAME";
	private static final String NEW_VALUE_ARG="VALUE";
	private static final String PREV_VALUE_ARG="PREVIOUS_VALUE";
	
	@Override
	public HashMap<String, String> execute(HashMap<String, String> args)
			throws BridgeGateException {
		HashMap<String,String> outbound=new HashMap<String,String>();

		// The empty first argument is passed as is; session variable references in either argument
		// are expanded before use.
		String accountKeyName=wfSession.expandWithSessionVars("", args.get(ACCT_KEY_ARG));
		String newValue= wfSession.expandWithSessionVars("", args.get(NEW_VALUE_ARG));
		appendStatusMessage(ACCT_KEY_ARG + ": " + accountKeyName);
		appendStatusMessage(NEW_VALUE_ARG + ": " + newValue);
		Account account=wfSession.getAccount();
		// In client mode this only adds a warning; the update still goes ahead.
		if(!BridgeGateController.getInstance().isServerMode()){
			appendStatusMessage( LocalizedText.getLocalizedString("WARN_ACCOUNT_KEY_UPDATER_CLIENT_MODE"));
		} 
		String oldValue=null;
		// Locking on the class object makes every instance share one lock for the read-then-write
		// below.
		synchronized(this.getClass()){
			oldValue=wfSession.getAccountData(accountKeyName);
			// A null old value counts as an unknown key in server mode or online client mode; in
			// offline client mode the write is done even when the key has no value.
			if(oldValue==null && (BridgeGateController.getInstance().isServerMode() || !ClientController.isOffLineMode())){
				appendErrorMessage("Unknown account key: "+ accountKeyName);
			}else{
				TradingPartnerPersister.getInstance().updateValueForAccount(accountKeyName, newValue, account.getAccountId());
			}
		}
		// PREVIOUS_VALUE is null when the key had no value, whether or not the write happened.
		outbound.put(PREV_VALUE_ARG, oldValue);
		appendStatusMessage(PREV_VALUE_ARG	+ ": " + oldValue);
		return outbound;
	}

	@SuppressWarnings("unchecked")
	@Override
	public ArrayList<Object> getInboundArgumentNames() {
		ArrayList<Object> args=new ArrayList<Object>();
		// When the session holds the distinct account key list, the key is offered as a choice
		// from it; otherwise it is free text.
		List<String> accountKeys=(List<String>)Session.getAttribute("DISTINCT_ACCOUNT_KEYS");
		if(accountKeys!=null)
			args.add(new PluginInboundArg(ACCT_KEY_ARG,accountKeys.toArray(new String[] {})));
		else
			args.add(ACCT_KEY_ARG);
		args.add(NEW_VALUE_ARG);
		return args;
	}

	@Override
	public ArrayList<String> getOutboundMapNames() {
		ArrayList<String> args=new ArrayList<String>();
		args.add(PREV_VALUE_ARG);
		return args;
	}

	@Override
	public String getPluginDescription() {
		return LocalizedText.getLocalizedString("ACCOUNT_KEY_UPDATER_PLUGIN_DESC");
	}

}
