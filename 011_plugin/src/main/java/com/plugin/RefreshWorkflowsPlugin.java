/*
 * Triggers a reload of workflow definitions and reports the outcome as a single SUCCESS value of
 * "TRUE" or "FALSE". A test workflow session only rebuilds the controller's workflow group map.
 * Any other session asks the system manager to refresh all workflows, and any exception there is
 * reported as an error message.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.plugin.Iplugin;
import com.norsalor.bridgegate.plugin.PluginBase;

import java.util.ArrayList;
import java.util.HashMap;

public class RefreshWorkflowsPlugin extends PluginBase implements Iplugin {

    private static final long serialVersionUID = 1L;


    @SuppressWarnings( "unchecked" ) @Override public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {

        boolean success = false;
        // A test workflow only needs its group map rebuilt, so the full system refresh is skipped
        // and the result is always success.
        if (wfSession.isTestWorkflow()) {
            //Simply refresh the Workflow Group Map
            BridgeGateController.getInstance().refreshWfGroupMap();
            success = true;
        } else {
            try {
                // An exception here sets SUCCESS to FALSE and adds an error message; execute
                // itself does not throw it.
                SystemManager.getSystem().refreshWorkflows();
                success = true;
            } catch (Exception e) {
                appendErrorMessage("A problem was encountered while refreshing workflows: " //
                        + e.getLocalizedMessage());
                success = false;
            }
        }

        HashMap<String, String> outbound = new HashMap<String, String>();
        // Boolean.toString gives "true" or "false", so the upper-cased value is "TRUE" or "FALSE",
        // matching the wording in the plugin description.
        outbound.put("SUCCESS", Boolean.toString(success).toUpperCase());

        return outbound;
    }


    @SuppressWarnings( "rawtypes" ) @Override
    public ArrayList getInboundArgumentNames() {
        // The plugin takes no inputs, so the list is empty.
        return new ArrayList();
    }


    @SuppressWarnings( "rawtypes" ) @Override
    public ArrayList getOutboundMapNames() {

        ArrayList<String> outbound = new ArrayList<String>();

        outbound.add("SUCCESS");

        return outbound;
    }


    @Override
    public String getPluginDescription() {

        StringBuilder description = new StringBuilder()//
                .append("Refreshes all workflows on the current server cluster.\n") //
                .append("This will return FALSE in the SUCCESS value if there were any issues refreshing " //
                        + "the workflows, TRUE otherwise.  ");

        return description.toString();
    }
}
