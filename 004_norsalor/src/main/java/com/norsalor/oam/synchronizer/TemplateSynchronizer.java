/*
 * Runs one template synchronization pass across a Hazelcast cluster when the controller's
 * synchronize flag is TRUE. After a delay it builds the local account tree, has every other member
 * build its own through the serializable GetAccountTree task, and merges each remote tree into the
 * local one, tagged with that member. Workflows are then refreshed, and the portal is asked to
 * reload revision ids whether or not the pass succeeded. The single instance lives in a nested
 * holder class.
 */
package com.norsalor.oam.synchronizer;

import com.hazelcast.core.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class TemplateSynchronizer implements Runnable {

    /**
     * Serializable so SystemManager.executeOnOthers can ship it to remote members, where call
     * builds that member's own AccountTree.
     */
    private static class GetAccountTree implements Callable<AccountTree>, Serializable {
        private static final long serialVersionUID = 1L;

        @Override
        public AccountTree call() throws Exception {
            return new AccountTree();
        }
    }

    /**
     * The JVM initializes this holder on first access, so the instance is created on the first
     * getInstance call.
     */
    private static class _HOLDER {
        public static TemplateSynchronizer _INSTANCE = new TemplateSynchronizer();
    }

    private TemplateSynchronizer() {
    }

    public static TemplateSynchronizer getInstance() {
        return _HOLDER._INSTANCE;
    }

    @Override
    public void run() {

        // When the flag is anything but TRUE (case-insensitive) nothing runs, not even the
        // revision reload, because the finally block sits inside this check.
        if(BridgeGateController.getInstance().isSynchronizeActive().equalsIgnoreCase("TRUE")) {
            try {

                    // An interruption during this 30-second wait is caught below as an Exception,
                    // skipping the sync but still reaching the finally block.
                    Thread.sleep(1000 * 30);
                    Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_SYNCH_ACTIVATED"));
                    // A single-server cluster has nothing to merge, but workflows are still
                    // refreshed.
                    if(SystemManager.getServerClusterStats().size() > 1) {
                        AccountTree localAcctTree = new AccountTree();
                        Map<Member,Future<AccountTree>> remoteAccountTrees = SystemManager.executeOnOthers(new GetAccountTree());
                        for(Map.Entry<Member,Future<AccountTree>> remoteEntry : remoteAccountTrees.entrySet()) {
                            try {
                                // Blocks until that member returns its tree; a failure for one
                                // member is logged and the loop moves on to the next.
                                AccountTree remoteAccountTree = remoteEntry.getValue().get();

                                localAcctTree.synchronize(remoteAccountTree,remoteEntry.getKey());
                            } catch(CancellationException | InterruptedException | ExecutionException e) {
                                Log.warn(this.getClass(),"Could not get template synchonization information from server: " + remoteEntry.getKey());
                                Log.debug(this.getClass(),e);
                            }
                        }
                    }
                    BridgeGateController.getInstance().refreshWorkflows();
                    Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_SYNCH_COMPLETED"));
                } catch (Exception ex) {
                    Log.exception(this.getClass(), ex);
                } catch (Error er) {
                    Log.error(this.getClass(), er.getMessage());
                } finally {
                // Reload revision ids from the portal whether or not synchronization succeeded.
                try {
                    BridgeGateController bc = BridgeGateController.getInstance();
                    String serverUrl = bc.serverUrl;
                    serverUrl = serverUrl + "/portal/gui";
                    Log.debug(this.getClass(), "Attempting to load all revision ids from here: " + serverUrl);
                    GUIServletConnection.sendAnonymousRequest(serverUrl, "_LRID", new ArrayList<>());
                    Log.debug(this.getClass(), "Loading complete");
                } catch (Exception e) {
                    Log.debug(this.getClass(),e);
                }
            }
        }
    }
}
