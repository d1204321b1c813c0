package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This plugin allows a new trading partner to be created in the BridgeGate repository. This plugin also associates
 * the newly created trading partner with the account name and user name.
 *
 * <table class="datasource">
 * <tr>
 * <th>Plugin Inbound Variable Name</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>NEW_PARTNER_NAME</td>
 * <td>The new trading partner name.</td>
 * </tr>
 * <tr>
 * <td>ACCOUNT_NAME</td>
 * <td>The name of the BridgeGate account.</td>
 * </tr>
 * <tr>
 * <td>USER_NAME</td>
 * <td>The name of the BridgeGate user.</td>
 * </tr>
 * </table>
 *
 * <table class="datasource">
 * <tr>
 * <th>Plugin Outbound Variable Name</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>SUCCESS</td>
 * <td>1 if the plugin successfully creates a new trading partner. 0 if there is an error.</td>
 * </tr>
 * <tr>
 * <td>STATUS</td>
 * <td>The user friendly success or error message.</td>
 * </tr>
 * </table>
 *
 */
public class CreateTradingPartnerPlugin
    extends PluginBase
{
    private static final long serialVersionUID = -2046694873589463562L;

    /**
     * The execute method interface
     */
    public HashMap<String, String> execute(HashMap<String, String> args)
        throws BridgeGateException
    {
        HashMap<String, String> retVal = new HashMap<String, String>();
        // SUCCESS starts at "1" and is set to "0" on any failure path.
        retVal.put("SUCCESS", "1"); // assume successful retVal
        // Declared outside the try so the catch block can name the partner in STATUS.
        String newPartner = "";
        try
        {
            newPartner = args.get("NEW_PARTNER_NAME");
            String accountName = args.get("ACCOUNT_NAME");
            String userName = args.get("USER_NAME");

            appendStatusMessage("CreateTradingPartner account=" + accountName + " newPartner= " + newPartner + " user_name=" + userName);
            // STATUS is filled in before the create call and is overwritten if it fails.
            retVal.put("STATUS", "Successfully created trading partner: " + newPartner);

            TradingPartnerPersister db = TradingPartnerPersister.getInstance();
            boolean success = db.createNewTradingPartner(newPartner, accountName, userName);
            // A false result is turned into an exception. The catch below then replaces STATUS and
            // rethrows, so on failure the caller gets the exception, not this map.
            if (!success)
            {
                retVal.put("SUCCESS", "0");
                retVal.put("STATUS", "Error creating trading partner: " + newPartner);
                throw new BridgeGateException("Cannot create Trading Partner for Account " + accountName);
            }

        } catch (Exception e)
        {
            retVal.put("SUCCESS", "0");
            retVal.put("STATUS", "Error creating trading partner: " + newPartner + " Exception:" + e.getMessage());
            // Any exception, including the one thrown above, is rethrown as a BridgeGateException
            // with only its message.
            throw new BridgeGateException(e.getMessage());
        }

        return retVal;
    }

    public ArrayList<String> getInboundArgumentNames()
    {
        ArrayList<String> inboundArgumentNames = new ArrayList<String>();
        inboundArgumentNames.add("NEW_PARTNER_NAME");
        inboundArgumentNames.add("ACCOUNT_NAME");
        inboundArgumentNames.add("USER_NAME");

        return inboundArgumentNames;
    }

    public ArrayList<String> getOutboundMapNames()
    {
        ArrayList<String> outboundMapNames = new ArrayList<String>();
        outboundMapNames.add("SUCCESS");
        outboundMapNames.add("STATUS");

        return outboundMapNames;
    }

    public String getPluginDescription()
    {
        return LocalizedText.getLocalizedString("CREATE_TRADING_PARTNER_PLUGIN_DESCRIPTION");
    }

}
