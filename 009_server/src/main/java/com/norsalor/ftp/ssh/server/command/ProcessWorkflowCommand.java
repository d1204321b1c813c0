/*
 * Runs a named workflow for an account from an SSH command channel and writes progress or error
 * text back to the client. The arguments come from the command text given at creation, or are
 * replaced by data sent on stdin. When the command starts, it splits them into account name,
 * workflow group and workflow name. It then looks up the account and runs the workflow through the
 * workflow API, using a non-test session bound to that account.
 */
package com.norsalor.ftp.ssh.server.command;

import com.maverick.sshd.platform.ExecutableCommand;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.workflow.BridgeGateWFAPI;
import com.norsalor.bridgegate.workflow.WFSession;

import java.util.Map;
import java.util.StringTokenizer;

public class ProcessWorkflowCommand extends ExecutableCommand {
    String args;

    public ProcessWorkflowCommand() {
        super(32768);
    }

    /**
     * Reports 0 in every case: after a workflow run, a usage message, a missing account or a
     * caught error alike.
     */
    public int getExitCode() {
        return 0;
    }

    public void kill() {
    }

    /**
     * Keeps everything after the first space of the trimmed command, so the command word is
     * dropped: "wf acme grp1 nightly" gives "acme grp1 nightly", while a bare "wf" gives an empty
     * string, which makes onStart print the usage text.
     */
    public boolean createProcess(String cmd, Map environment) {
        String trimmed = cmd.trim();
        int idx = trimmed.indexOf(' ');
        this.args = idx >= 0 ? trimmed.substring(idx + 1) : "";
        return true;
    }

    @Override
    public void processStdinData(byte[] data) {
        // Each stdin chunk replaces the arguments outright, decoded with the platform default
        // charset, so only the last chunk received before onStart counts.
        this.args = new String(data);
    }

    public void onStart() {
        String accountName = "";
        String selectedWfGroupName = "";
        String selectedWfName = "";

        try {
            // Splits on whitespace; fewer than three tokens makes nextToken throw
            // NoSuchElementException, caught below to print usage, while tokens beyond the third
            // are ignored.
            StringTokenizer tokenizer = new StringTokenizer(this.args);
            accountName = tokenizer.nextToken();
            selectedWfGroupName = tokenizer.nextToken();
            selectedWfName = tokenizer.nextToken();
        } catch (Exception e) {
            this.session.sendChannelData(
                    "Proper usage: wf [accountName] [selectedWfGroupName] [selectedWfName]".getBytes());
            return;
        }

        try {
            this.session.sendChannelData("Loading account...\r\n".getBytes());
            AdminPersister db = AdminPersister.getInstance();
            Account account = db.getAccountByName(accountName);
            if (account != null) {
                this.session.sendChannelData(("Processing workflow " + selectedWfGroupName + "/" + selectedWfName
                        + "...\r\n").getBytes());

                BridgeGateWFAPI bgwfapi = new BridgeGateWFAPI();

                WFSession wfSession = bgwfapi.getWfSession();
                // The session is configured before runWf because runWf receives this same session
                // object.
                wfSession.setTestWorkflow(false);
                wfSession.setAccount(account);

                bgwfapi.runWf(accountName, selectedWfGroupName, selectedWfName, wfSession, true, null);
            } else {
                this.session.sendChannelData(("Account Name not found: " + accountName).getBytes());
            }
        } catch (BridgeGateException e) {
            this.session.sendChannelData(("An error occured processing: " + e.getMessage()).getBytes());
            e.printStackTrace();
        }
    }
}
