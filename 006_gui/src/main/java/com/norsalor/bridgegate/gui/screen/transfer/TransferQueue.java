/*
 * Moves files between the local account directory and the server, one queued item at a time, and
 * reports on the whole run once the queue is empty. Callers push TransferItems and then call start
 * or startdownload. The dispatcher pops the head only while activeThreads is below 1, and when an
 * item finishes its handler lowers the counter and calls the dispatcher again, so items run one
 * after another. Text files travel through GUIServletConnection requests, while .class files go as
 * a raw HTTP post to serverUrl. Before a file is overwritten, its revision ids are read from the
 * client and server trees, and the user's answer is kept in promptDecision for later items.
 * Exports also collect names, paths and aliases, which pop checks and shows in warning boxes when
 * the queue drains.
 */
package com.norsalor.bridgegate.gui.screen.transfer;

import com.google.common.base.Strings;
import com.google.common.collect.Ordering;
import com.norsalor.ant.Diff;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.InboundTemplateMaintenance;
import com.norsalor.bridgegate.InputTemplateXMLParser;
import com.norsalor.bridgegate.OutboundTemplateMaintenance;
import com.norsalor.bridgegate.OutputTemplateXMLParser;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.connection.GUIServletConnection;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.gui.comp.CustomMessageBox1;
import com.norsalor.bridgegate.gui.control.ClientController;
import com.norsalor.bridgegate.gui.control.ClientSashForm;
import com.norsalor.bridgegate.gui.control.ImageManager;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.gui.utils.WorkflowUtils;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.prefs.Preferences;
import com.norsalor.bridgegate.scheduler.Schedule;
import com.norsalor.bridgegate.scheduler.ScheduleTemplateMaintenance;
import com.norsalor.bridgegate.util.UnicodeSupport;
import com.norsalor.bridgegate.warnings.Warning;
import com.norsalor.bridgegate.warnings.WarningFactory;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.FileUtil;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Holds one transfer run: the pending items, the UI handles it reports to, the prompt answer
 * shared by all items, and the lists of findings gathered during exports. Most handler bodies run
 * on the SWT display thread: a short-lived thread passes them to syncExec. downloadFileFromServer
 * and exportFileBinary instead run on whatever thread calls them.
 */
public class TransferQueue
    {
    /**
     * Taken from the Session at construction. Worker threads pass their bodies to it with
     * syncExec, which runs the runnable on the UI thread and blocks the worker until the runnable
     * returns.
     */
    Display             display;
    /**
     * Parent shell for the overwrite prompts and for the warning boxes opened after an export.
     */
    Shell               shell;
    /**
     * Transfer screen that receives progress messages and owns the serverTree and clientTree used
     * for revision lookups. It is null when the Session's current sash is of another kind, and
     * every use here checks for that. Without a sash both revision ids stay 0.
     */
    TransferSash        sash;
    /**
     * Not set by the constructor. start or startdownload read the dialog and the bar from the
     * Session, and pop uses both: it advances the bar for each item it hands out and disposes the
     * dialog once the queue is empty. A start call must therefore come before any pop.
     */
    Shell               progressShell;
    ProgressBar         bar;
    String              serverUrl;
    /**
     * Login name, read once from the Session while the fields are initialised. Requests send it
     * joined with the local IP address as name@address.
     */
    String              userName      = (String)Session.getAttribute("LOGIN_NAME");
    /**
     * Gate for the dispatchers. queueNotify and queueNotifyDownload start an item only while this
     * is below 1 and raise it before calling the handler. Handlers lower it before asking for the
     * next item, which makes items run one after another in push order.
     */
    int                 activeThreads = 0;
    // last answer given to the overwrite prompt
    int promptDecision = 0;
    /**
     * Set by the dispatchers when an item of that type is started. When the queue runs dry, pop
     * reads them to choose which completion steps to schedule, then resets each one to false.
     */
    boolean hasExport, hasImport, hasDelete;
    /**
     * Pending TransferItem objects, taken from index 0, so items run in push order. Handlers clear
     * it to drop the rest of a run, after a cancel answer or when the server is too old.
     */
    public ArrayList queue = new ArrayList(1);
    /**
     * Predefined connection names found in exported workflow text. pop reports those with no
     * matching name among the Session's DATA_CONNECTIONS. Like the other Found lists, it grows
     * across every export of the run and can hold duplicates, which pop removes before reporting.
     * Nothing in this class empties these lists.
     */
    ArrayList predefinedConnectionsFound = new ArrayList(1);
    /**
     * Error handler outbound template names found in exported text. pop sends the deduplicated
     * names to the server with _EH_OBT_CHECK.
     */
    List<String> errorHandlerOBTFound = new ArrayList<String>(1);
    /**
     * Background web service workflow names found in exported files. pop checks them with the
     * _DUPE_BGWEB request.
     */
    List<String> bgWebSvcWorkflowsFound = new ArrayList<String>(1);
    /**
     * Background socket workflow names found in exported files. pop checks them with the
     * _DUPE_BGSCKT request.
     */
    List<String> bgSocketWorkflowsFound = new ArrayList<String>(1);
    /**
     * Windows-form paths found in exported files. They are collected only when the server answers
     * _OSTYPE with NIX, and pop lists them relative to the account root.
     */
    List<String> windowsPathsFound = new ArrayList<String>(1);
    /**
     * pop lists each distinct entry of this list that is absent from serverKeystoreAliases.
     */
    List<String> keystoreAliasesFound = new ArrayList<String>(1);
    /**
     * Timestamp format for the date parameter of the delete, write and add requests and for the
     * DATE preference. It gives the abbreviated month, a two-digit day, a four-digit year and
     * 12-hour time with an AM/PM marker, in the default locale.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
    /**
     * Controller singleton. This class uses it for the account root directory, for workflow
     * lookup, and for reloading or clearing the workflow group map.
     */
    BridgeGateController bc = BridgeGateController.getInstance();
    // Get server keystore information
    List<String>        serverKeystoreAliases = getServerKeyAliases();

    
    /**
     * Field initialisers run before this body, so the userName lookup and the _PK_ALIAS request
     * behind serverKeystoreAliases have already happened. The body then takes the display, the
     * shell and the current sash from the Session. sash stays null unless that sash is a
     * TransferSash.
     */
    public TransferQueue(String serverUrl)
        {
        this.serverUrl = serverUrl;
        display = (Display)Session.getAttribute("DISPLAY");
        shell = (Shell)Session.getAttribute("SHELL");
        ClientSashForm currentSash = (ClientSashForm)Session.getAttribute("CURRENT_SASH");
        if (currentSash instanceof TransferSash)
            sash = (TransferSash)currentSash;
        else
            sash = null;
        }

    
    /**
     * Appends at the tail. Nothing here rejects duplicates. Items pushed while a run is in
     * progress are reached by a later pop, because pop reads the live list.
     */
    public void push(TransferItem ti)
        {
        queue.add(ti);
        }

    
    /**
     * Starts a run through queueNotify. Only the first item is started here; each later item is
     * started by the previous handler's call back into queueNotify. This method therefore returns
     * once the first item has been handed off.
     */
    public void start()
        {
        progressShell = (Shell)Session.getAttribute("TRANSFER_PROGRESS_BAR_DIALOG");
        bar = (ProgressBar)Session.getAttribute("TRANSFER_PROGRESS_BAR");
        // The bound is 1, so the body runs exactly once.
        for (int i = 0; i < 1; i++)
            queueNotify();
        }

    
    /**
     * True while items remain queued. The item being processed has already been removed, so this
     * can be false while the last transfer is still running.
     */
    public boolean working()
        {
        return queue.size() > 0;
        }

    
    /**
     * Returns and removes the head item, advancing the progress bar by one, or returns null when
     * the queue is empty. The empty case also ends the run: it starts the completion work for
     * exports, imports and deletes, resets their flags and disposes the progress dialog.
     */
    public Object pop()
        {
        if (queue.size() == 0)
            {
            // Runs on the current thread before any completion thread is started. It is called
            // once if exports, deletes or both took place.
            if (hasExport || hasDelete)
                TransferController.refreshServer();
            if (hasExport)
                {
                // The completion work goes to a new thread that calls syncExec at once. It
                // therefore runs on the display thread after the current UI work finishes, not
                // inside this call.
                new Thread()
                    {
                    @Override
                    public void run()
                        {
                        display.syncExec(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                // The transfer screen may be closed while a run is in progress.
                                // The tree rebuild and every check below are skipped when it is
                                // disposed or was never a TransferSash.
                                if (sash != null && !sash.isDisposed())
                                    {
                                    TransferController.createRemoteTree(true);
                                    TransferController.createLocalTree();
                                    sash.append(LocalizedText.getLocalizedString("FRG_EXPORT_COMP"));                                    
                                    // exported file has predefined database connections that are not defined on this server, prompt the user
                                    try 
                                        {
                                        // Each check below has its own try block. A failure in
                                        // one, such as a request error, is printed and does not
                                        // stop the checks after it.
                                        if (predefinedConnectionsFound.size() > 0)
                                            {
                                            // remove duplicates across workflows                                        
                                            HashMap removeDuplicates = new HashMap();
                                            // Each name is used as both key and value, which keeps
                                            // one entry per distinct name. HashMap iteration order
                                            // then decides the order of the listed names.
                                            for (int i=0; i<predefinedConnectionsFound.size(); i++)                                        
                                                removeDuplicates.put(predefinedConnectionsFound.get(i), predefinedConnectionsFound.get(i));
                                                
                                            // Known connections come from the Session. A missing
                                            // list is treated as empty, and then every collected
                                            // name is reported as missing.
                                            ArrayList conns = (ArrayList)Session.getAttribute("DATA_CONNECTIONS");
                                            if (conns == null)
                                                conns = new ArrayList();
                                            String predefs = "";
                                            for (Iterator it = removeDuplicates.keySet().iterator(); it.hasNext();)
                                                {
                                                String predefName = (String)it.next();
                                                boolean found = false;
                                                
                                                for (int i=0; i<conns.size(); i++)
                                                    {
                                                    DataConnection dc = (DataConnection)conns.get(i);
                                                    if (dc.getName() != null)
                                                        {
                                                        String thisName = dc.getName();
                                                        // A name counts as found when it equals a connection
                                                        // name. A non-empty name containing % counts as
                                                        // found at the first connection with a non-null
                                                        // name, so such names are reported only when no
                                                        // connection has a name.
                                                        if (thisName.equals(predefName) || ((!Strings.isNullOrEmpty(predefName) && predefName.contains("%"))))
                                                            {
                                                            found = true;
                                                            break;     
                                                            }
                                                        }                                                
                                                    }
                                                // Each missing name is added after a newline, so
                                                // missing names A and B append a newline, A, a
                                                // newline and B to the localized heading.
                                                if (!found)
                                                    predefs += "\n" + predefName;                                                                                  
                                                }
                                            // The box opens only when at least one name is
                                            // missing.
                                            if (predefs.length() > 0)
                                                {
                                                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                                                box.setMessage(LocalizedText.getLocalizedString("LBL_TRANSFER_PREDEFS_MISSING") + predefs);
                                                box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
                                                box.open();                                                                                    
                                                }
                                            }
                                        }
                                    catch (Exception ex)
                                        {
                                        ex.printStackTrace();                                        
                                        }
                                    // check for duplicate background web service workflows
                                    try
                                        {
                                        // Names are deduplicated in first-seen order, each
                                        // followed by ~~~. For example, [w1, w2, w1] is sent as
                                        // w1~~~w2~~~, the single parameter of _DUPE_BGWEB.
                                        if (bgWebSvcWorkflowsFound.size() > 0)
                                            {
                                            StringBuilder sb = new StringBuilder();
                                            // remove duplicates across workflows                                        
                                            List<String> removeDuplicates = new ArrayList<String>();
                                            for (int i=0; i<bgWebSvcWorkflowsFound.size(); i++)
                                                {
                                                if (!removeDuplicates.contains(bgWebSvcWorkflowsFound.get(i)))
                                                    {
                                                    removeDuplicates.add(bgWebSvcWorkflowsFound.get(i));
                                                    sb.append(bgWebSvcWorkflowsFound.get(i)).append("~~~");
                                                    }
                                                }
                                            ArrayList params = new ArrayList();
                                            params.add(sb.toString());                                    
                                            ArrayList portalReturnValues = GUIServletConnection.sendRequest("_DUPE_BGWEB", params);
                                            String success = (String)portalReturnValues.get(0);
                                            String dupeBGWeb = null;
                                            // The reply is handled by its first value. A null or
                                            // _X0 first value shows index 1 as it stands, if
                                            // present. _X2 means index 1 holds entries to turn
                                            // into warnings. Any other first value leaves nothing
                                            // to show.
                                            if (success != null && !success.equals("_X0"))
                                                {
                                                if (success.equals("_X2"))
                                                    {
                                                    WarningFactory wf = new WarningFactory(); 
                                                    if (portalReturnValues != null && portalReturnValues.size() > 1)
                                                        {
                                                        StringBuilder warningsSB = new StringBuilder();
                                                        String tmpWarnings = (String)portalReturnValues.get(1);
                                                        // Entries are separated by ~~~ and the fields inside
                                                        // an entry by ~. For example, a~b~~~c~d yields
                                                        // entries a~b and c~d. Entries with fewer than two
                                                        // fields are skipped, and each remaining entry fills
                                                        // the two placeholders of warning 4009, in order.
                                                        String[] splits = tmpWarnings.split("~~~");
                                                        for (String split : splits)
                                                            {
                                                            String[] wfSplits = split.split("~");
                                                            if (wfSplits != null && wfSplits.length > 1)
                                                                {
                                                                Warning warning = wf.createWarning(4009, 2, "", "");
                                                                warning.setNextPlaceHolder(wfSplits[0]);
                                                                warning.setNextPlaceHolder(wfSplits[1]);
                                                                warningsSB.append(warning.getMessage()).append("\n");
                                                                }
                                                            }
                                                        if (warningsSB != null && warningsSB.length() > 0)
                                                            dupeBGWeb = warningsSB.toString();
                                                        }  
                                                    }
                                                }
                                            else
                                                {
                                                if (portalReturnValues != null && portalReturnValues.size() > 1)
                                                    dupeBGWeb = (String)portalReturnValues.get(1); 
                                                }
                                            // The box opens only when some text was built, so an
                                            // empty or unrecognised reply shows nothing.
                                            if (dupeBGWeb != null && dupeBGWeb.length() > 0)
                                                {
                                                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                                                box.setMessage(dupeBGWeb);
                                                box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
                                                box.open();                                                                                
                                                }
                                            
                                            }
                                        }
                                    catch (Exception ex)
                                        {
                                        ex.printStackTrace();                                        
                                        }
                                    // check for error handler OBTs
                                    try
                                        {
                                        // Same deduplicate-and-join step as the web service check,
                                        // sent with _EH_OBT_CHECK.
                                        if (errorHandlerOBTFound.size() > 0)
                                            {
                                            StringBuilder sb = new StringBuilder();
                                            // remove duplicates across workflows                                        
                                            List<String> removeDuplicates = new ArrayList<String>();
                                            for (int i=0; i<errorHandlerOBTFound.size(); i++)
                                                {
                                                if (!removeDuplicates.contains(errorHandlerOBTFound.get(i)))
                                                    {
                                                    removeDuplicates.add(errorHandlerOBTFound.get(i));
                                                    sb.append(errorHandlerOBTFound.get(i)).append("~~~");
                                                    }
                                                }
                                            ArrayList params = new ArrayList();
                                            params.add(sb.toString());                                    
                                            ArrayList portalReturnValues = GUIServletConnection.sendRequest("_EH_OBT_CHECK", params);
                                            String success = (String)portalReturnValues.get(0);
                                            String missingEhObt = null;
                                            // Here _X2 entries are shown as plain lines without a
                                            // warning template, and empty segments are skipped.
                                            // The list follows the WRN_TRANSFER_EH_OBT_MISSING
                                            // heading and a newline.
                                            if (success != null && !success.equals("_X0"))
                                                {
                                                if (success.equals("_X2"))
                                                    {
                                                    new WarningFactory(); 
                                                    if (portalReturnValues != null && portalReturnValues.size() > 1)
                                                        {
                                                        StringBuilder warningsSB = new StringBuilder();
                                                        String tmpWarnings = (String)portalReturnValues.get(1);
                                                        String[] splits = tmpWarnings.split("~~~");
                                                        for (String split : splits)
                                                            {
                                                            if (split != null && !split.isEmpty())
                                                                {
                                                                warningsSB.append(split).append("\n");
                                                                }
                                                            }
                                                        if (warningsSB != null && warningsSB.length() > 0)
                                                            missingEhObt = warningsSB.toString();
                                                        }
                                                    }
                                                }
                                            else
                                                {
                                                if (portalReturnValues != null && portalReturnValues.size() > 1)
                                                    missingEhObt = (String)portalReturnValues.get(1); 
                                                }
                                            if (missingEhObt != null && missingEhObt.length() > 0)
                                                {
                                                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                                                box.setMessage(LocalizedText.getLocalizedString("WRN_TRANSFER_EH_OBT_MISSING") 
                                                        + "\n" + missingEhObt);
                                                box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
                                                box.open();                                                                                
                                                }
                                            }
                                        }
                                    catch (Exception ex)
                                        {
                                        ex.printStackTrace();                                        
                                        }
                                    // check for duplicate background socket workflows
                                    try
                                        {
                                        // Same deduplicate, join and reply-reading pattern, this
                                        // time for background socket workflows and the
                                        // _DUPE_BGSCKT request.
                                        if (bgSocketWorkflowsFound.size() > 0)
                                            {
                                            StringBuilder sb = new StringBuilder();
                                            // remove duplicates across workflows                                        
                                            List<String> removeDuplicates = new ArrayList<String>();
                                            for (int i=0; i<bgSocketWorkflowsFound.size(); i++)
                                                {
                                                if (!removeDuplicates.contains(bgSocketWorkflowsFound.get(i)))
                                                    {
                                                    removeDuplicates.add(bgSocketWorkflowsFound.get(i));
                                                    sb.append(bgSocketWorkflowsFound.get(i)).append("~~~");
                                                    }
                                                }
                                            ArrayList params = new ArrayList();
                                            params.add(sb.toString());                                    
                                            ArrayList portalReturnValues = GUIServletConnection.sendRequest("_DUPE_BGSCKT", params);
                                            String success = (String)portalReturnValues.get(0);
                                            String dupeSocket = null;
                                            if (success != null && !success.equals("_X0"))
                                                {
                                                if (success.equals("_X2"))
                                                    {
                                                    WarningFactory wf = new WarningFactory(); 
                                                    if (portalReturnValues != null && portalReturnValues.size() > 1)
                                                        {
                                                        StringBuilder warningsSB = new StringBuilder();
                                                        String tmpWarnings = (String)portalReturnValues.get(1);
                                                        String[] splits = tmpWarnings.split("~~~");
                                                        for (String split : splits)
                                                            {
                                                            String[] wfSplits = split.split("~");
                                                            if (wfSplits != null && wfSplits.length > 1)
                                                                {
                                                                // Socket warnings use template 4026 and fill three
                                                                // placeholders from the first three ~ fields of an
                                                                // entry.
                                                                Warning warning = wf.createWarning(4026, 2, "", "");
                                                                warning.setNextPlaceHolder(wfSplits[0]);
                                                                warning.setNextPlaceHolder(wfSplits[1]);
                                                                warning.setNextPlaceHolder(wfSplits[2]);
                                                                warningsSB.append(warning.getMessage()).append("\n");
                                                                }
                                                            }
                                                        if (warningsSB != null && warningsSB.length() > 0)
                                                            dupeSocket = warningsSB.toString();
                                                        }  
                                                    }
                                                }
                                            else
                                                {
                                                if (portalReturnValues != null && portalReturnValues.size() > 1)
                                                    dupeSocket = (String)portalReturnValues.get(1); 
                                                }
                                            if (dupeSocket != null && dupeSocket.length() > 0)
                                                {
                                                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                                                // The socket list is framed by the localized pre and
                                                // post texts, with a blank line between the pre text
                                                // and the list.
                                                StringBuilder dupeSocketMsgSB = new StringBuilder(
                                                        LocalizedText.getLocalizedString("WRN_BG_SOCKET_DUPE_PRE"));
                                                dupeSocketMsgSB.append("\n").append("\n").append(dupeSocket);
                                                dupeSocketMsgSB.append("\n").append(
                                                        LocalizedText.getLocalizedString("WRN_BG_SOCKET_DUPE_POST")).append("\n");
                                                box.setMessage(dupeSocketMsgSB.toString());
                                                box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
                                                box.open();                                                                                
                                                }
                                            }
                                        }
                                    catch (Exception ex)
                                        {
                                        ex.printStackTrace();                                        
                                        }
                                    // exported file has Windows-style file paths, prompt the user
                                    try 
                                        {
                                        // Windows-form paths are deduplicated and shown relative
                                        // to the account root. Both the path and the root pass
                                        // through makePathConsistant and are lower-cased before
                                        // the search, so the match ignores case. A path that does
                                        // not contain the root adds no line.
                                        if (windowsPathsFound.size() > 0)
                                            {
                                            // remove duplicates across workflows                                        
                                            HashMap<String, String> removeDuplicates = new HashMap<String, String>();
                                            for (int i=0; i<windowsPathsFound.size(); i++)                                        
                                                removeDuplicates.put(windowsPathsFound.get(i), windowsPathsFound.get(i));
                                                
                                            if (!removeDuplicates.isEmpty())
                                                {
                                                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                                                StringBuilder sb = new StringBuilder();
                                                try
                                                    {
                                                    for (String s : removeDuplicates.values())                              
                                                        {
                                                        // Example: if the normalised root is c:/data/root
                                                        // and the normalised path is
                                                        // c:/data/root/acct/grp/wf.xml, the root is found at
                                                        // index 0. The root is 12 characters long, so the
                                                        // line added is /acct/grp/wf.xml.
                                                        s = FileUtil.makePathConsistant(s).toLowerCase();
                                                        String accountRootDir = FileUtil.makePathConsistant(
                                                                BridgeGateController.getInstance().getAccountRootDir()).toLowerCase();
                                                        // list the path relative to the account root
                                                        int idx = s.indexOf(FileUtil.makePathConsistant(accountRootDir));
                                                        if (idx != -1)
                                                            sb.append(s.substring(idx + accountRootDir.length())).append("\r\n");
                                                        }
                                                    }
                                                catch (Exception ex) { ex.printStackTrace(); }
                                                box.setMessage(LocalizedText.getLocalizedString("LBL_TRANSFER_DRIVE_LETTER_FOUND") 
                                                        + sb.toString());
                                                box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
                                                box.open(); 
                                                }                                                                                   
                                            }
                                        }
                                    catch (Exception ex)
                                        {
                                        ex.printStackTrace();                                        
                                        }
                                    // check keystore alias
                                    try
                                        {
                                        // Aliases are deduplicated, and each one absent from
                                        // serverKeystoreAliases is listed on its own line. That
                                        // list was fetched when this object was built, not at the
                                        // end of the run.
                                        if (keystoreAliasesFound.size() > 0)
                                            {
                                            // remove duplicates across workflows                                        
                                            HashMap<String, String> removeDuplicates = new HashMap<String, String>();
                                            for (int i=0; i<keystoreAliasesFound.size(); i++)                                        
                                                removeDuplicates.put(keystoreAliasesFound.get(i), keystoreAliasesFound.get(i));
                                                
                                            if (!removeDuplicates.isEmpty())
                                                {
                                                MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
                                                StringBuilder sb = new StringBuilder();
                                                try
                                                    {
                                                    for (String s : removeDuplicates.values())                              
                                                        {
                                                        if ((!serverKeystoreAliases.contains(s)))
                                                            {
                                                            sb.append(s).append("\r\n");
                                                            }
                                                        }
                                                    }
                                                catch (Exception ex) { ex.printStackTrace(); }
                                                box.setMessage(LocalizedText.getLocalizedString("LBL_TRANSFER_MISSING_KEY_ALIAS_FOUND") 
                                                        + sb.toString());
                                                box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
                                                box.open(); 
                                                }                                                                                   
                                            }
                                        }
                                    catch (Exception ex)
                                        {
                                        ex.printStackTrace();                                        
                                        }
                                    }
                                }
                            });
                        };
                    }.start();
                // The flags are reset on the calling thread right after the completion thread
                // starts. The completion runnable does not read them.
                hasExport = false;
                }

            if (hasImport)
                {
                // Import completion appends the done message and rebuilds only the local tree, the
                // one that the imports wrote into.
                new Thread("TransferQueue hasImport")
                    {
                    @Override
                    public void run()
                        {
                        display.syncExec(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                if (sash != null && !sash.isDisposed())
                                    {
                                    sash.append(LocalizedText.getLocalizedString("FRG_IMPORT_COMP"));
                                    TransferController.createLocalTree();
                                    }
                                }
                            });
                        };
                    }.start();
                hasImport = false;
                }

            // Delete completion calls refreshServer a second time, this time on the display
            // thread, before rebuilding the remote tree. Its runnable and the export one are
            // queued by separate threads, so their order on the display thread is not fixed here.
            if (hasDelete)
                {
                new Thread("TransferQueue hasDelete")
                    {
                    @Override
                    public void run()
                        {
                        display.syncExec(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                TransferController.refreshServer();
                                if (sash != null && !sash.isDisposed())
                                    {
                                    TransferController.createRemoteTree(true);
                                    sash.append(LocalizedText.getLocalizedString("FRG_DEL_COMP"));
                                    }
                                }
                            });
                        };
                    }.start();
                hasDelete = false;
                }

            // Runs right after the completion threads are started, without waiting for them.
            progressShell.dispose();

            return null;
            }
        

        // The bar advances by one for every item handed out, before that item is processed.
        bar.setSelection(bar.getSelection() + 1);

        // Removing from the front keeps the queue first-in, first-out.
        return (queue.remove(0));
        }
    

    /**
     * Starts the next item if none is running. pop either returns the head or, on an empty queue,
     * finishes the run and returns null. The counter is raised before the handler is called, and
     * the handler lowers it and calls back here when it is done.
     */
    private void queueNotify()
        {
        if (activeThreads < 1)
            {
            TransferItem item = (TransferItem)pop();
            if (item == null) // end
                return;
            // An item whose type is not EXPORT, IMPORT or DELETE is popped without being started.
            // Nothing calls back in that case, so the items after it stay queued.
            if (item.type == TransferItem.EXPORT)
                {
                activeThreads++;
                hasExport = true;
                exportFile(item.fileName);
                }
            else if (item.type == TransferItem.IMPORT)
                {
                hasImport = true;
                activeThreads++;
                importFile(item.fileName);
                }
            else if (item.type == TransferItem.DELETE)
                {
                hasDelete = true;
                activeThreads++;
                deleteFile(item.fileName);
                }
            }
        }


    /**
     * Removes an inbound template, outbound template, workflow or schedule
     * from the caches, working out its name and path from the file name.
     * 
     * @param file
     * @param removeFromCache also remove it from the save cache
     */
    private void clearFileFromCache(String file, boolean removeFromCache)
        {
        try
            {
            // The path is lower-cased and given forward slashes first, so the folder checks below
            // and the cache keys use one spelling of it.
            String stdFileName = FileUtil.makePathConsistant(file.toLowerCase().replace('\\', '/'));
            // The kind is chosen by the folder name appearing anywhere in the path:
            // inbound_templates is tested first, then outbound_templates, and any other path is
            // treated as a workflow or schedule.
            if (stdFileName.indexOf("inbound_templates") > -1)
                {
                InputTemplateXMLParser.removeFromCache(stdFileName);
                if (removeFromCache)
                    {
                    // Splitting on runs of slashes makes the last segment the template name. For
                    // acct/grp/inbound_templates/t1.xml it yields t1.xml, and path is everything
                    // before the slash that precedes it, acct/grp/inbound_templates.
                    String[] pathComps = stdFileName.split("\\/+");
                    String templateName = pathComps[pathComps.length - 1];
                    String path = stdFileName.substring(0, stdFileName.lastIndexOf(templateName) - 1);

                    // The save-cache entry is fetched through the Session by folder and file name,
                    // then removed from the save cache.
                    InboundTemplateMaintenance itMaint = Session.getInboundTemplate(path, templateName, 1);
                    Session.removeFromSaveCache(itMaint, true);
                    }
                }
            else if (stdFileName.indexOf("outbound_templates") > -1)
                {
                OutputTemplateXMLParser.removeFromCache(stdFileName);
                if (removeFromCache)
                    {

                    String[] pathComps = stdFileName.split("\\/+");
                    String templateName = pathComps[pathComps.length - 1];
                    String path = stdFileName.substring(0, stdFileName.lastIndexOf(templateName) - 1);

                    // Outbound templates use the same name and folder split as inbound ones before
                    // the Session lookup.
                    OutboundTemplateMaintenance otMaint = Session.getOutboundTemplate(path, templateName, true);

                    Session.removeFromSaveCache(otMaint, true);
                    }
                }
            else
                {
                // workflow or schedule file: reload it and drop it from the save cache
                String acctName = null;
                String wfGroup = null;
                String name = null;
                boolean isSchedule = false;
                // Other .xml files are read as workflows or schedules. The leading slash is
                // dropped first so that the first segment is the account.
                if (stdFileName.endsWith(".xml"))
                    {
                    if (stdFileName.startsWith("/"))
                        stdFileName = stdFileName.substring(1);
                    String[] pathComps = stdFileName.split("\\/+");
                    // The expected layouts are account/group/name.xml and
                    // account/group/schedules/name.xml. For example, acct/grp/schedules/s1.xml
                    // gives account acct, group grp and schedule s1. With fewer than three
                    // segments the names stay null and nothing is reloaded.
                    if (pathComps.length >= 3)
                        {
                        acctName = pathComps[0];
                        wfGroup = pathComps[1];
                        if (pathComps[2].equals("schedules"))
                            {
                            isSchedule = true;
                            name = pathComps[3];
                            }
                        else
                            name = pathComps[2];
                        // replaceAll takes a regular expression, so the dot in .xml matches any
                        // single character.
                        if (name != null && name.endsWith(".xml"))
                            name = name.replaceAll(".xml", "");
                        }
                    if (acctName != null && wfGroup != null)
                        {
                        BridgeGateController bc = BridgeGateController.getInstance();
                        // The controller reloads the group map entry for this file before the save
                        // cache is touched.
                        bc.reloadWfGroupMapByFile(acctName, wfGroup, name, isSchedule);
                        if (removeFromCache)
                            {
                            if (isSchedule)
                                {
                                if (Session.isScheduleInSaveCache(name, wfGroup, acctName))
                                    {
                                    Schedule schedule = Session.getScheduleFromCache(name, wfGroup, acctName);
                                    Session.removeFromSaveCache(schedule, true);
                                    }
                                }
                            else
                                {
                                // The workflow is looked up with the Session's ACCOUNT_NAME, not
                                // the account segment parsed from the path, and is removed only
                                // when found. A schedule is first checked with
                                // isScheduleInSaveCache.
                                Workflow workflow = Session.getWorkflowFromCache(name, wfGroup,
                                    (String)Session.getAttribute("ACCOUNT_NAME"));
                                if (workflow != null)
                                    Session.removeFromSaveCache(workflow, true);
                                }
                            }
                        }
                    }
                }
            }
        catch (Throwable th)
            {
            // Any Throwable, including index errors from a path that does not fit the expected
            // layout, is logged at debug level and goes no further than this method.
            Log.debug(getClass(), " clearFileFromCache() file=" + file, th);
            }
        }

    
    /**
     * Asks the server to delete one file. The new thread only hands the work to syncExec, so the
     * request runs on the display thread, which stays busy until the reply arrives.
     */
    private void deleteFile(final String file)
        {
        new Thread("TransferQueue deleteFile")
            {
            @Override
            public void run()
                {
                display.syncExec(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        try
                            {
                            if (sash != null)
                                sash.append(LocalizedText.getLocalizedString("FRG_DELETING") + " " + file.toLowerCase());
                            
                            // The _D request carries the lower-cased path, the user as
                            // name@address and the timestamp, in that order.
                            ArrayList params = new ArrayList();
                            params.add(file.toLowerCase());
                            params.add(userName + "@" + Session.getLocalIPAddress());
                            params.add(dateFormat.format(new Date()));
                            ArrayList portalReturnValues = GUIServletConnection.sendRequest("_D", params);
                            String success = (String)portalReturnValues.get(0);
                            // A null or _X0 first value is reported as a failed delete. Any other
                            // value counts as done and adds no message.
                            if ((success == null) || (success.equals("_X0")))
                            	{
                                if (sash != null)
                                    sash.append(LocalizedText.getLocalizedString("FRG_UNABLE_DEL_FILE_")
                                        + " " + file + " " + LocalizedText.getLocalizedString("FRG_MAY_BE_IN_USE"));
                                }
                            }
                        catch (Exception e)
                            {
                            if (sash != null)
                                sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_DEL_") + " " + file.toLowerCase() + " "
                                    + LocalizedText.getLocalizedString("FRG_MAY_BE_IN_USE"));
                            System.out.println("<TransferManager> Exception: " + e.getMessage());
                            e.printStackTrace();
                            }

                        // Reached after success, failure or exception alike, so the run moves on
                        // to the next item whatever happened to this one.
                        activeThreads--;

                        queueNotify();
                        }
                    });
                };
            }.start();
        }

    
    /**
     * Fetches one file from the server into the local account directory. Its body runs on the
     * display thread. In order, it checks the server version and the shared prompt decision,
     * compares revision ids, rejects workflows with legacy schedules, writes the text, records the
     * revision id in Preferences and clears cached copies.
     */
    private void importFile(final String file)
        {
        new Thread("TransferQueue importFile")
            {
            @Override
            public void run()
                {
                display.syncExec(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        // A server older than 4.0 accepts only .class transfers. For any other
                        // file the remaining queue is dropped, so the next dispatch finds it empty
                        // and ends the run.
                        if (ClientController.getLastLoginServerVersionFloat() < 4.0f && !file.toLowerCase().endsWith(".class"))
                            {
                            // don't import workflows if this version is too old
                            if (sash != null)
                                {
                                String errMsg = LocalizedText.getLocalizedString("ERR_OLD_SERVER_TRANSFER");
                                sash.append(errMsg);
                                }
                            queue.clear();
                            activeThreads--;
                            queueNotify();
                            return;
                            }
                        
                        // A NOTOALL answer from an earlier prompt skips this item and every later
                        // import or export of the run, each with the aborted-by-user message.
                        if (promptDecision != CustomMessageBox1.NOTOALL)
                            {
                            // Binary .class files skip the revision checks and go to
                            // importFileBinary.
                            if (file.toLowerCase().endsWith(".class"))
                                {
                                importFileBinary(file);
                                activeThreads--;
                                queueNotify();
                                return;
                                }
                            if (sash != null)
                                sash.append(LocalizedText.getLocalizedString("FRG_IMPORTING_") + " " + file.toLowerCase());

                            try
                                {
                                // Both ids default to 0 when there is no sash or no matching tree
                                // entry, and then they compare equal.
                                int serverRevisionId = 0;
                                int clientRevisionId = 0;
                                // Absolute path used only to find the tree entries. For example,
                                // root /r and file acct/grp/wf.xml give /r/acct/grp/wf.xml, with
                                // backslashes turned into slashes.
                                String localAbsolutePath = (bc.getAccountRootDir() + "/" + file.toLowerCase()).replace('\\', '/');
                                
                                // check if revision id of local file is newer than server
                                if (sash != null)
                                    {
                                    Tree serverTree = sash.serverTree;
                                    Tree clientTree = sash.clientTree;
                                    serverRevisionId = getTreeItemRevisionId(localAbsolutePath, serverTree);
                                    clientRevisionId = getTreeItemRevisionId(localAbsolutePath, clientTree);
                                    }

                                // The user is asked only when the local copy has the higher
                                // revision id and no earlier answer was YESTOALL or NOTOALL. When
                                // the local copy is not newer, the decision becomes YES unless it
                                // already is YESTOALL.
                                if (clientRevisionId > serverRevisionId)
                                    {
                                    if (promptDecision == CustomMessageBox1.YESTOALL || promptDecision == CustomMessageBox1.NOTOALL)
                                        {}
                                    else
                                        {
                                        String accountRoot = bc.getAccountRootDir().replace('\\', '/');
                                        String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
                                        // Relative path for the prompt text: everything after the
                                        // account root, then everything after the account name.
                                        // For example, /acct/grp/wf.xml becomes /grp/wf.xml.
                                        String localRelativePath = localAbsolutePath.substring(localAbsolutePath.indexOf(accountRoot) + accountRoot.length());
                                        localRelativePath = localRelativePath.substring(localRelativePath.indexOf(accountName) + accountName.length());
                                        CustomMessageBox1 box = new CustomMessageBox1(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO,
                                            ImageManager.imgMessageBoxErrorIcon32);
                                        DynamicText text = new DynamicText(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_CLIENT_MESSAGE"));
                                        text.setNextPlaceHolder(localRelativePath);
                                        box.setMessageCaption(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_CLIENT_CAPTION"));
                                        box.setMessage(text.getText());
                                        box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
                                        // The answer is stored in the field, so YESTOALL, NOTOALL
                                        // or CANCEL carries over to later items.
                                        promptDecision = box.open();
                                        }
                                    }
                                else
                                    if (promptDecision != CustomMessageBox1.YESTOALL)
                                        promptDecision = CustomMessageBox1.YES;

                                // Any other answer, such as NO or CANCEL, leads to the
                                // aborted-by-user message below.
                                if (promptDecision == CustomMessageBox1.YES || promptDecision == CustomMessageBox1.YESTOALL)
                                    {
                                    // workflows that still hold legacy schedules can't be transferred
                                    boolean isWFFile = false;
                                    String acctName = null, wfGroup = null, wfName = null;                                    
                                    String stdFileName = file.toLowerCase().replace('\\', '/');
                                    if (stdFileName.endsWith(".xml"))
                                        {
                                        if (stdFileName.startsWith("/"))
                                            stdFileName = stdFileName.substring(1);
                                        String[] pathComps = stdFileName.split("\\/+");                                        
                                        // Only a path of exactly three segments,
                                        // account/group/name.xml, is treated as a workflow, and
                                        // the name drops its last four characters. For example,
                                        // acct/grp/wf1.xml gives workflow wf1 in group grp.
                                        if (pathComps.length == 3)
                                            {
                                            isWFFile = true;                                                
                                            acctName = pathComps[0];
                                            wfGroup = pathComps[1];
                                            wfName = pathComps[2].substring(0, pathComps[2].length()-4);
                                            }
                                        }
                                    if (isWFFile)
                                        {
                                        // The local workflow is checked before the download and
                                        // the server copy after it. A workflow with legacy
                                        // schedules on either side raises an exception whose
                                        // message the catch passes through expandCoreSubString and
                                        // shows.
                                        Workflow localWF = bc.getWorkflowByName(acctName, wfGroup, wfName, false);
                                        if (localWF != null && localWF.hasLegacySchedules())
                                            {
                                            String msgPattern = LocalizedText.getLocalizedString("ERR_WF_CONTAINS_LEGACY_SCHEDS_WRITE");
                                            String msg = MessageFormat.format(msgPattern, file);
                                            throw new BridgeGateException(msg);
                                            }
                                        }
                                    // The order of the _W parameters depends on the server
                                    // version. For exactly 9.0.8 the group name comes first,
                                    // otherwise it comes last; in between are the lower-cased
                                    // path, the user, the timestamp and the action text UNKNOWN.
                                    // The group name is NA when the Session holds none.
                                    ArrayList params = new ArrayList();
                                    // get group name from session
                                    String groupName = "NA";
                                    if (null != (Session.getAttribute("groupName")))
                                        {
                                        groupName = (String)Session.getAttribute("groupName");
                                        }
                                    if ("9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion()))
                                    	{
                            			params.add(groupName);
                                    	}
                                    params.add(file.toLowerCase());
                                    params.add(userName + "@" + Session.getLocalIPAddress());
                                    params.add(dateFormat.format(new Date()));
                                    params.add("UNKNOWN");
                                    if (!("9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion())))
                                    {
                                    	params.add(groupName);
                                    
                                    }
                                    // The reply is read at even positions only and concatenated,
                                    // so [part1, x, part2] gives part1part2.
                                    ArrayList portalReturnValues = GUIServletConnection.sendRequest("_W", params);
                                    String fileData = "";
                                    for (int i = 0; i < portalReturnValues.size(); i += 2)
                                        fileData += (String)portalReturnValues.get(i);

                                    
                                    if (fileData == null)
                                        {
                                        throw new Exception("fileData received was null");
                                        }
                                    
                                    // The downloaded text is parsed against a placeholder group
                                    // that carries only the account and group names. This is only
                                    // to check it for legacy schedules before anything is written.
                                    if (isWFFile)
                                        {
                                        WorkflowGroup dummyWFGroup = new WorkflowGroup();
                                        dummyWFGroup.setAccountName(acctName);
                                        dummyWFGroup.setName(wfGroup);
                                        WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
                                        Workflow tempWF = wftm.readTemplate(fileData, dummyWFGroup);
                                        if (tempWF != null && tempWF.hasLegacySchedules())
                                            {
                                            String msgPattern = LocalizedText.getLocalizedString("ERR_WF_CONTAINS_LEGACY_SCHEDS_SEND");
                                            String msg = MessageFormat.format(msgPattern, file);
                                            throw new BridgeGateException(msg);
                                            }
                                        }
                                    
                                    // Target path under the account root, with forward slashes.
                                    // Unlike the path sent in the request, the file part keeps its
                                    // case here.
                                    String fileName = (bc.getAccountRootDir() + "/" + file).replace('\\', '/');
                                    
                                    String fullPath = "";
                                    // Creates each parent directory in turn and stops before the
                                    // last token, which is the file itself. For /r/acct/grp/wf.xml
                                    // the tokens are r, acct, grp and wf.xml, so /r, /r/acct and
                                    // /r/acct/grp are created if absent. Paths are rebuilt from a
                                    // leading slash.
                                    StringTokenizer tokenizer = new StringTokenizer(fileName, "/");
                                    int total = tokenizer.countTokens();
                                    int count = 0;
                                    while (tokenizer.hasMoreTokens())
                                        {
                                        if (++count == total)
                                            break;
                                        fullPath += "/" + tokenizer.nextToken();
                                        File _file = new File(fullPath);
                                        if (!_file.exists())
                                            _file.mkdir();
                                        }

                                    // The text is written as UTF-8 and replaces any existing local
                                    // file.
                                    BufferedWriter out = UnicodeSupport.createBufferWriter(new File(fileName), "UTF-8");
                                    out.write(fileData);
                                    out.flush();
                                    out.close();
                                    String revisionId = "0";
                                    // The revision id is the text between the first two quotes
                                    // after the first REVISION_ID, so REVISION_ID="12" gives 12.
                                    // Without that key the id stays "0".
                                    if (fileData.indexOf("REVISION_ID") != -1)
                                        {
                                        String str = fileData.substring(fileData.indexOf("REVISION_ID")
                                            + "REVISION_ID".length());
                                        str = str.substring(str.indexOf("\"") + 1);
                                        revisionId = str.substring(0, str.indexOf("\""));
                                        }
                                    
                                    // The Preferences node is the file's path relative to the
                                    // account root, lower-cased and placed under a fixed top-level
                                    // segment, with doubled slashes collapsed. For example,
                                    // /r/acct/grp/wf.xml under root /r gives that segment followed
                                    // by /acct/grp/wf.xml.
                                    File tempfile = new File(fileName);
                                    String tempfileAbsolutePath = tempfile.getAbsolutePath().toLowerCase().replace('\\', '/');
                                    String accountRoot = BridgeGateController.getInstance().getAccountRootDir().toLowerCase().replace('\\', '/');
                                    String node = tempfileAbsolutePath.substring(tempfileAbsolutePath.indexOf(accountRoot)
                                        + accountRoot.length());
                                    node = node.replace('\\', '/');
                                    if (node.startsWith("/"))
                                        node = "/bridgegate" + node;
                                    else
                                        node = "/bridgegate/" + node;
                                    node = GeneralUtil.replace(node, "//", "/");
                                    Preferences prefs = Preferences.of(node.toLowerCase());
                                    // The previous value, or ? when there is none, is read only
                                    // for the console message.
                                    String oldRevisionId = prefs.get("REVISION_ID", "?");
                                    prefs.put("REVISION_ID", "" + revisionId);
                                    System.out.println("<TransferManager> Updating revision id from: " + oldRevisionId
                                        + " to : " + revisionId + " for node: " + node);
                                    prefs.put("DATE", dateFormat.format(new Date()));

                                    // Cached parser and save-cache copies are dropped, so the next
                                    // read uses the file just written.
                                    clearFileFromCache(file, true);
                                    }
                                else
                                    {
                                    if (sash != null)
                                        sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER")
                                            + ": " + file.toLowerCase());
                                    }
                                }
                            catch (Exception e)
                                {
                                System.out.println("<TransferManager> Exception: " + e.getMessage());
                                if (sash != null)
                                    {
                                    // Exceptions of the project's own type have their message
                                    // passed through expandCoreSubString and shown. Other
                                    // exceptions get the generic could-not-import text.
                                    if (e instanceof BridgeGateException)
                                        sash.append(LocalizedText.expandCoreSubString(e.getMessage()));
                                    else
                                        sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_IMPORT_") + " "
                                            + file.toLowerCase() + " " + LocalizedText.getLocalizedString("FRG_TRY_AGAIN")
                                            + LocalizedText.getLocalizedString("FRG_READ_ONLY"));
                                    }
                                e.printStackTrace();
                                }
                            }
                        else
                            {
                            if (sash != null)
                                sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER") + ": " + file.toLowerCase());
                            }

                        // A CANCEL answer drops every remaining item, so the next dispatch finds
                        // the queue empty and finishes the run.
                        if (promptDecision == CustomMessageBox1.CANCEL)
                            queue.clear();

                        // Whatever the outcome above, the slot is released and the next item is
                        // started.
                        activeThreads--;

                        queueNotify();
                        }
                    });
                };
            }.start();
        }

    
    /**
     * Downloads a binary file with a plain HTTP post to serverUrl instead of a
     * GUIServletConnection request. Its body runs on the display thread through syncExec. After
     * writing the file, or after an exception, it lowers activeThreads and dispatches the next
     * item through queueNotify.
     */
    private void importFileBinary(final String file)
        {
        new Thread("TransferQueue importFileBinary")
            {
            @Override
            public void run()
                {
                display.syncExec(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        if (sash != null)
                            sash.append(LocalizedText.getLocalizedString("FRG_IMPORTING_") + " " + file.toLowerCase());

                        try
                            {
                            // Adds the scheme when it is missing and stores the result back into
                            // the field, so later binary transfers see it too.
                            if (!serverUrl.startsWith("http://"))
                                serverUrl = "http://" + serverUrl;
                            
                            // Construct data
                            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                            // The request body is built in memory first, so its exact length can
                            // be sent as Content-length.
                            DataOutputStream out = new DataOutputStream(byteOut);

                            URL url = new URL(serverUrl);
                            URLConnection con = url.openConnection();
                            con.setUseCaches(false);
                            con.setDoOutput(true);
                            con.setDoInput(true);
                            // Body layout: the command _Wbin, then the file path, both written as
                            // DataOutput modified-UTF strings, each with a two-byte length prefix.
                            out.writeUTF("_Wbin");
                            out.writeUTF(file);
                            out.flush();

                            // Send the request
                            byte[] buf = byteOut.toByteArray();
                            con.setRequestProperty("Content-type", "application/octet-stream");
                            con.setRequestProperty("Content-length", "" + buf.length);
                            DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
                            dataOut.write(buf);
                            dataOut.flush();

                            dataOut.close();

                            // Reply layout: an eight-byte length followed by that many bytes of
                            // file content, read in full by readBytes.
                            DataInputStream in = new DataInputStream(con.getInputStream());

                            long length = in.readLong();
                            byte fileData[] = readBytes(in, length);

                            // An empty reply is reported as a failed import, and no file is
                            // written.
                            if (length == 0 || fileData.length == 0)
                                {
                                if (sash != null)
                                    sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_IMPORT_") + " " + file + " "
                                        + LocalizedText.getLocalizedString("FRG_TRY_AGAIN"));
                                return;
                                }

                            // Same parent-directory creation as the text import. The raw bytes
                            // then replace any existing file.
                            String fileName = (bc.getAccountRootDir() + "/" + file).replace('\\', '/');
                            
                            String fullPath = "";
                            StringTokenizer tokenizer = new StringTokenizer(fileName, "/");
                            int total = tokenizer.countTokens();
                            int count = 0;
                            while (tokenizer.hasMoreTokens())
                                {
                                if (++count == total)
                                    break;
                                fullPath += "/" + tokenizer.nextToken();
                                File _file = new File(fullPath);
                                if (!_file.exists())
                                    _file.mkdir();
                                }

                            File file_ = new File(fileName);
                            FileOutputStream fos = new FileOutputStream(file_);
                            fos.write(fileData);
                            fos.flush();
                            fos.close();
                            }
                        catch (Exception e)
                            {
                            System.out.println("<TransferManager> Exception: " + e.getMessage());
                            if (sash != null)
                                sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_IMPORT_") + " " + file + " "
                                    + LocalizedText.getLocalizedString("FRG_TRY_AGAIN"));
                            e.printStackTrace();
                            }

                        activeThreads--;

                        queueNotify();
                        }
                    });
                };
            }.start();
        }

    
    /**
     * Sends one local file to the server. On the display thread it checks the server version and
     * the shared decision, and sends .class files through exportFileBinary. Other files go to
     * doTheExport, which can call itself again when the server reports a newer copy. The slot is
     * released and the next item started only after that returns.
     */
    private void exportFile(final String localRelativeFilePath)
        {
        new Thread("TransferQueue exportFile")
            {
            @Override
            public void run()
                {
                display.syncExec(new Runnable()
                    {
                    @Override
                    public void run()
                        {
                        // Same old-server rule as importFile: for any file other than .class, the
                        // whole run is abandoned when the server is older than 4.0.
                        if (ClientController.getLastLoginServerVersionFloat() < 4.0f && !localRelativeFilePath.toLowerCase().endsWith(".class"))
                            {
                            // don't export workflows if this version is too old
                            if (sash != null)
                                {
                                String errMsg = LocalizedText.getLocalizedString("ERR_OLD_SERVER_TRANSFER");
                                sash.append(errMsg);
                                }
                            queue.clear();
                            activeThreads--;
                            queueNotify();
                            return;
                            }
                        
                        if (promptDecision != CustomMessageBox1.NOTOALL)
                            {
                            // exportFileBinary runs on this same thread, so its request has
                            // finished before the slot is released.
                            if (localRelativeFilePath.toLowerCase().endsWith(".class"))
                                {
                                exportFileBinary(localRelativeFilePath);
                                activeThreads--;
                                queueNotify();
                                return;
                                }
                            if (sash != null)
                                sash.append(LocalizedText.getLocalizedString("FRG_EXPORTING_") + ": " + localRelativeFilePath.toLowerCase());
                            // Starts with serverHasReturnedWarning false. The flag becomes true
                            // once the user has seen the overwrite prompt or the server has
                            // answered _X2.
                            doTheExport(false);
                            }
                        else
                            {
                            if (sash != null)
                                sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER")
                                    + ": " + localRelativeFilePath.toLowerCase());
                            }
                        
                        // Reached after an export or an abort alike, so the run continues with the
                        // next item.
                        activeThreads--;

                        queueNotify();
                        }
                    
                    
                    // Exports the file in stages. It fetches the server copy and stops if the two
                    // are identical. It compares revision ids and asks before replacing a newer
                    // server copy. It rewrites the local file with a revision id above the
                    // server's and gathers findings for pop. Finally it sends the text with _A and
                    // acts on the reply.
                    private void doTheExport(boolean serverHasReturnedWarning)
                        {
                        // Holds the last reply received, from _OSTYPE or _A. The catch uses it to
                        // show the server's message at index 1.
                        ArrayList portalReturnValues = new ArrayList();
                        try
                            {
                            // Prefix localRelativeFilePath with BG account root directory
                            String localAbsolutePath = bc.getAccountRootDir() + "/";
                            // Only .xml paths are lower-cased; other files keep their case.
                            if (localRelativeFilePath.toLowerCase().endsWith(".xml"))
                                localAbsolutePath += localRelativeFilePath.toLowerCase().replace('\\', '/');
                            else
                                localAbsolutePath += localRelativeFilePath.replace('\\', '/');
                            // Collapses // into / in a single pass; joining the root and a
                            // relative path that starts with a slash produces such a double slash.
                            localAbsolutePath = replace(localAbsolutePath, "//", "/");
                            
                            int serverRevisionId = 0;
                            int clientRevisionId = 0;
                            // check if revision id of local file is newer than server
                            if (sash != null)
                                {
                                Tree serverTree = sash.serverTree;
                                Tree clientTree = sash.clientTree;
                                serverRevisionId = getTreeItemRevisionId(localAbsolutePath, serverTree);
                                clientRevisionId = getTreeItemRevisionId(localAbsolutePath, clientTree);
                                }
                            // First the server copy is fetched for comparison, using _W with
                            // action IMPORTFORDIFF and the same version-dependent position for
                            // groupName as in an import. The path is sent with its original case.
                            boolean abortExportDueToDiff = false;
                            System.out.println("Starting diff for " + localAbsolutePath);
                            ArrayList _pms = new ArrayList();
                            
                            String groupName = "NA";
                            if (null != (Session.getAttribute("groupName")))
                                {
                                groupName = (String)Session.getAttribute("groupName");
                                }
                            if ("9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion()))
                            	{                                
                                _pms.add(groupName);
                            	}
                            _pms.add(localRelativeFilePath);
                            _pms.add(userName + "@" + Session.getLocalIPAddress());
                            _pms.add(dateFormat.format(new Date()));                            
                            _pms.add("IMPORTFORDIFF");
                            if (!("9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion())))
                            	{
                            	_pms.add(groupName);
                            	}
                            // Same even-position concatenation of the reply as in an import.
                            ArrayList _al = GUIServletConnection.sendRequest("_W", _pms);
                            
                            String fileData = "";
                            for (int i = 0; i < _al.size(); i += 2)
                                fileData += (String)_al.get(i);

                            // An empty reply means the server has no copy, and the export is then
                            // logged as a new file instead of a modification.
                            boolean isEXPORTNEW = false;
                            if (fileData != null && fileData.length() > 0)
                            	{
                            	// create a file using the server version
                                String _tempS = localRelativeFilePath.substring(localRelativeFilePath.lastIndexOf("/")+1);
                            	// The server copy goes into a file in the working directory, named
                            	// after the last path segment followed by a dot and the current
                            	// millisecond count.
                            	File file = new File(_tempS+"."+System.currentTimeMillis());
                            	System.out.println("server version found, using "+file.getAbsolutePath());
                            	file.createNewFile();
                                BufferedWriter out = UnicodeSupport.createBufferWriter(file, "UTF-8");
                                
                                out.write(fileData);
                                out.flush();
                                out.close();
                                // Diff compares the local file with that copy. Identical content
                                // aborts the export with the by-system message, and nothing is
                                // sent. The temporary file is deleted either way, or marked with
                                // deleteOnExit when deletion fails.
                                if (!Diff.isDifferent(localAbsolutePath, file.getAbsolutePath()))
                                	{
                                	System.out.println("they are identical, abort export");
                                	// diff file exists and there are no changes
                                    if (sash != null)
                                        sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_SYSTEM")
                                                + ": " + localRelativeFilePath.toLowerCase());
                                    abortExportDueToDiff = true;
                                	}
                                else
                                	{
                                	System.out.println("they are NOT identical, export it");
                                	}
                                // attempt to delete the file we created
                            	if (!file.delete())
                                	{
                                	// failed to delete, so delete it when the JVM exits
                                    file.deleteOnExit();
                                	}
                            	}
                            else
                            	{
                            	// A new file skips the comparison. Its revision ids normally come
                            	// out 0, since no server tree item exists for it.
                            	isEXPORTNEW = true;
                                System.out.println("server version NOT found, possibly first time transfer to server for this file");
                            	}
                            
                            // An identical file returns here, before any prompt or revision
                            // change. exportFile then releases the slot.
                            if (abortExportDueToDiff)
                            	{
                            	return;
                            	}
                            
                            // The prompt is for a server copy whose revision id is higher than the
                            // local one, and a YESTOALL or NOTOALL answer from earlier suppresses
                            // it. If the local copy is not older, the decision becomes YES unless
                            // it already is YESTOALL.
                            if (clientRevisionId < serverRevisionId)
                                {
                                if (promptDecision == CustomMessageBox1.YESTOALL || promptDecision == CustomMessageBox1.NOTOALL)
                                    {}
                                else
                                    {
                                    String accountRoot = bc.getAccountRootDir();
                                    String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
                                    // Builds the prompt path by stripping the account root,
                                    // without lower-casing, and then the account name.
                                    String localRelativePath = localAbsolutePath.substring(localAbsolutePath.indexOf(accountRoot)
                                        + accountRoot.length());
                                    localRelativePath = localRelativePath.substring(localRelativePath.indexOf(accountName) + accountName.length());
                                    CustomMessageBox1 box = new CustomMessageBox1(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO, ImageManager.imgMessageBoxErrorIcon32);
                                    DynamicText text = new DynamicText(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_SERVER_MESSAGE"));
                                    text.setNextPlaceHolder(localRelativePath);
                                    box.setMessageCaption(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_SERVER_CAPTION"));
                                    box.setMessage(text.getText());
                                    box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
                                    promptDecision = box.open();
                                    // Once the prompt has been shown, the later _A request carries
                                    // TRUE as its warning parameter.
                                    serverHasReturnedWarning = true;
                                    }
                                }
                            else
                                if (promptDecision != CustomMessageBox1.YESTOALL)
                                    promptDecision = CustomMessageBox1.YES;

                            // Any answer other than YES or YESTOALL ends with the aborted-by-user
                            // message.
                            if (promptDecision == CustomMessageBox1.YES || promptDecision == CustomMessageBox1.YESTOALL)
                                {
                                // Read ENTIRE file in a String, update revision id before sending to the server.
                                BufferedReader br = UnicodeSupport.createBufferedReader(new File(localAbsolutePath), "UTF-8");
                                StringBuffer buffer = new StringBuffer();
                                String str = "";
                                boolean revisionIdFound = false;
                                // The whole file is read line by line into buffer, and every line
                                // ends with CRLF, whatever line endings the file had.
                                while ((str = br.readLine()) != null)
                                    {
                                    // move the revision id past the server's, if needed
                                    if (str.indexOf("REVISION_ID") != -1)
                                        {
                                        // When the local id is not above the server's, every line
                                        // containing REVISION_ID gets the server id plus one.
                                        // Against server 5, a local 3 or 5 becomes 6, while a
                                        // local 7 is kept as it is.
                                        if (clientRevisionId <= serverRevisionId)
                                            {
                                            // The line is rebuilt from the text up to and
                                            // including REVISION_ID, then ="N", then the text
                                            // after the second quote. For example, <INFO
                                            // REVISION_ID="5" /> becomes <INFO REVISION_ID="6" />.
                                            String pre = str.substring(0, str.indexOf("REVISION_ID") + "REVISION_ID".length());
                                            str = str.substring(str.indexOf("REVISION_ID") + "REVISION_ID".length());
                                            str = str.substring(str.indexOf("\"") + 1);
                                            str = str.substring(str.indexOf("\"") + 1);
                                            str = pre + "=\"" + (serverRevisionId + 1) + "\"" + str;
                                            // For files outside the inbound template, outbound
                                            // template and schedule folders, the controller's
                                            // group map is set to null.
                                            if (localAbsolutePath.indexOf("inbound_templates") == -1 && localAbsolutePath.indexOf("outbound_templates") == -1
                                                && localAbsolutePath.indexOf("schedules") == -1)
                                                bc.setWfGroupMap(null);
                                            }
                                        revisionIdFound = true;
                                        }
                                    buffer.append(str + "\r\n");
                                    }
                                br.close();
                                // With no REVISION_ID anywhere, one holding the local id is
                                // inserted. It goes in as an INFO element right after the template
                                // header tag if present, otherwise as an attribute after the
                                // WORKFLOW tag name, otherwise after the schedule tag name. If
                                // none of these is found, the text stays unchanged.
                                if (!revisionIdFound)
                                    {
                                    // add revision id if one not found
                                    String templateHeaderTxt = "<TEMPLATE_HEADER>";
                                    String workflowTxt = "<WORKFLOW ";
                                    String schedTxt = "<" + ScheduleTemplateMaintenance.SCHEDULE + " ";
                                    int insertIdx = -1;
                                    // In the attribute form the value is padded with a space on
                                    // each side, so it sits between the tag name and the existing
                                    // attributes.
                                    String revIdTxt = " REVISION_ID=\"" + clientRevisionId + "\" ";
                                    
                                    if (buffer.indexOf(templateHeaderTxt) != -1)
                                        {
                                        insertIdx = buffer.indexOf(templateHeaderTxt) + templateHeaderTxt.length();
                                        revIdTxt = "<INFO REVISION_ID=\"" + clientRevisionId + "\" />";
                                        }
                                    else if (buffer.indexOf(workflowTxt) != -1)
                                        insertIdx = buffer.indexOf(workflowTxt) + workflowTxt.length();
                                    else if (buffer.indexOf(schedTxt) != -1)
                                        insertIdx = buffer.indexOf(schedTxt) + schedTxt.length();
                                    
                                    if (insertIdx >= 0)
                                        {
                                        String pre = buffer.substring(0, insertIdx);
                                        String post = buffer.substring(insertIdx);
                                        String newTemplate = pre + revIdTxt + post;
                                        buffer.setLength(0);
                                        buffer.append(newTemplate);
                                        }
                                    }
                                // Write the buffer back out to the file
                                BufferedWriter bw = null;
                                try
                                    {
                                    // The rewritten text is saved back to the local file and
                                    // cached copies are dropped. If writing fails, a read-only
                                    // notice is shown, but the export goes on with the text in
                                    // memory.
                                    bw = UnicodeSupport.createBufferWriter(new File(localAbsolutePath), "UTF-8");
                                    bw.write(buffer.toString());
                                    bw.flush();
                                    bw.close();
                                    clearFileFromCache(localRelativeFilePath, true);
                                    }
                                catch (IOException e)
                                    {
                                    if (sash != null)
                                        sash.append(
                                            LocalizedText.getLocalizedString("LBL_UNABLE_TO_UPDATE_REVISION_ID_ON_LOCAL_TEMPLATE_READ_ONLY") + ": " + localRelativeFilePath.toLowerCase());
                                    }
                                
                                // Scans the text about to be sent and adds what it finds to the
                                // lists that pop reports once the queue is empty.
                                bgWebSvcWorkflowsFound.addAll(WorkflowUtils.discoverBGWebSvcAdapters(localAbsolutePath, buffer.toString()));
                                predefinedConnectionsFound.addAll(WorkflowUtils.discoverPredefinedConnections(buffer.toString()));
                                errorHandlerOBTFound.addAll(WorkflowUtils.discoverErrorHandlerOBTs(buffer.toString()));
                                // gather the list of bgSocket workflows found
                                try
                                    {
                                    // get file as string, according to system's default encoding
                                    String tempFileData = FileUtil.getFileAsFormattedString(
                                            localAbsolutePath, "\n", System.getProperty("file.encoding"));
                                    // The socket scan reads the file from disk again, in the
                                    // default encoding. It sees the text written above, or the old
                                    // file if that write failed.
                                    bgSocketWorkflowsFound.addAll(
                                            WorkflowUtils.discoverBGSocketAdapters(localAbsolutePath, tempFileData));
                                    }
                                catch (Exception ex) { Log.debug(getClass(), "Error getting bgSocket Workflows: ", ex); }
                                 // gather the list of workflows that contain Windows-style path names
                                try
                                    {
                                    try
                                        {
                                        // get the server type                            
                                        portalReturnValues = GUIServletConnection.sendRequest("_OSTYPE", new ArrayList());
                                        }
                                    catch (IOException ioe) { Log.debug(getClass(), "Error getting OS Type: ", ioe); }
                                    // The Windows path scan runs only when _OSTYPE answers NIX. If
                                    // that request throws an IOException, the reply list stays
                                    // empty and the scan is skipped.
                                    if (!portalReturnValues.isEmpty())
                                        {
                                        String osType = (String)portalReturnValues.get(0);
                                        if ("NIX".equalsIgnoreCase(osType))
                                            {
                                            // only if UNIX file system is present, only then
                                            // get file as string, according to system's default encoding
                                            String tempFileData = FileUtil.getFileAsFormattedString(
                                                    localAbsolutePath, "\n", System.getProperty("file.encoding"));
                                            windowsPathsFound.addAll(
                                                    WorkflowUtils.discoverWindowsPaths(localAbsolutePath, tempFileData));
                                            }
                                        }
                                    }
                                catch (Exception ex) { Log.debug(getClass(), "Error getting bgSocket Workflows: ", ex); }                                

                                // Content of up to 10000 characters goes as one parameter. Longer
                                // content is cut into 9999-character chunks, each followed by
                                // MORE, for as long as more than 10000 remain, and then the rest
                                // is added. So 25000 characters give 9999, MORE, 9999, MORE and
                                // 7002.
                                ArrayList params = new ArrayList();
                                // send the content in chunks when longer than 10,000 characters
                                if (buffer.toString().length() <= 10000)
                                    {
                                    params.add(buffer.toString());
                                    }
                                else
                                    {
                                    while (buffer.toString().length() > 10000)
                                        {
                                        // The chunks are deleted from buffer as they are taken, so
                                        // after this loop buffer holds only the final part.
                                        String chunk = buffer.substring(0, 9999);
                                        buffer.delete(0, 9999);
                                        params.add(chunk);
                                        params.add("MORE");
                                        }
                                    params.add(buffer.toString());
                                    }
                                
                                // After the content come the path (lower-cased only for .xml), the
                                // warning flag, the user, the timestamp and the action. The action
                                // is EXPORTNEW when the server had no copy and MODIFY otherwise.
                                if (localRelativeFilePath.toLowerCase().endsWith(".xml"))
                                    params.add(localRelativeFilePath.toLowerCase());
                                else
                                    params.add(localRelativeFilePath);
                                
                                params.add(serverHasReturnedWarning ? "TRUE" : "FALSE");
                                
                                params.add(userName + "@" + Session.getLocalIPAddress());
                                params.add(dateFormat.format(new Date()));
                                if (isEXPORTNEW)
                                	{
                                	params.add("USEREVENT_ACTION_EXPORTNEW");
                                	}
                                else
                                	{
                                	params.add("USEREVENT_ACTION_MODIFY");
                                	}
                                portalReturnValues = GUIServletConnection.sendRequest("_A", params);
                                String success = (String)portalReturnValues.get(0);
                                // A null or _X0 reply is a failure. If the id was raised above,
                                // the local file is rewritten from buffer with REVISION_ID set to
                                // the local id minus one, so 5 becomes 4. The exception thrown
                                // afterwards sends control to the catch.
                                if ((success == null) || (success.equals("_X0")))
                                    {
                                    // Auto-decrement local file's revision id
                                    if (clientRevisionId <= serverRevisionId)
                                        {
                                        String pre = buffer.substring(0, buffer.indexOf("REVISION_ID") + "REVISION_ID".length());
                                        String post = buffer.substring(buffer.indexOf("REVISION_ID") + "REVISION_ID".length());
                                        post = post.substring(post.indexOf("\"") + 1);
                                        post = post.substring(post.indexOf("\"") + 1);
                                        String newTemplate = pre + "=\"" + (clientRevisionId - 1) + "\"" + post;
                                        buffer.setLength(0);
                                        buffer.append(newTemplate);

                                        bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(localAbsolutePath), "UTF-8"));
                                        bw.write(buffer.toString());
                                        bw.flush();
                                        bw.close();
                                        }                                            
                                    throw new Exception("_X0 was returned by BridgeGate Server");
                                    }
                                else if (success.equals("_X2"))
                                    {
                                    // On _X2, index 1 holds the server's current revision id. It
                                    // is written into the server tree, so the call below reads it
                                    // when it fetches, compares and prompts again.
                                    String newRevisionId = (String)portalReturnValues.get(1);
                                    System.out.println("<Transfer Manager> Newer file detected on server: " + newRevisionId);
                                    if (sash != null)
                                        {
                                        // Sync up local server tree's revision ID
                                        setTreeItemRevisionId(localAbsolutePath, sash.serverTree, newRevisionId);
                                        }
                                    // Rerun now that the revision ids are in sync, with the warning marked as accepted
                                    doTheExport(true);
                                    }
                                else
                                    {
                                    // On success, the Preferences node for the file, built the
                                    // same way as in importFile, gets the larger of the server id
                                    // plus one and the local id. Server 5 with local 3 gives 6,
                                    // and server 5 with local 9 gives 9. The client tree is then
                                    // updated to show the same value.
                                    File tempfile = new File(localAbsolutePath);
                                    String tempfileAbsolutePath = tempfile.getAbsolutePath().toLowerCase().replace('\\', '/');
                                    String accountRoot = BridgeGateController.getInstance().getAccountRootDir().toLowerCase().replace('\\', '/');
                                    String node = tempfileAbsolutePath.substring(tempfileAbsolutePath.indexOf(accountRoot)
                                        + accountRoot.length());
                                    node = node.replace('\\', '/');
                                    if (node.startsWith("/"))
                                        node = "/bridgegate" + node;
                                    else
                                        node = "/bridgegate/" + node;
                                    node = GeneralUtil.replace(node, "//", "/");
                                    Preferences prefs = Preferences.of(node.toLowerCase());
                                    int newRevId = serverRevisionId + 1;
                                    if (clientRevisionId > newRevId)
                                        newRevId = clientRevisionId;
                                    prefs.put("REVISION_ID", "" + newRevId);
                                    prefs.put("DATE", dateFormat.format(new Date()));

                                    clearFileFromCache(localAbsolutePath, true);

                                    System.out.println("<TransferManager> Updating revision id from: " + clientRevisionId + " to : " + newRevId + " for node: " + node);
                                    if (sash != null)
                                        setTreeItemRevisionId(localAbsolutePath, sash.clientTree, "" + newRevId);
                                    }
                                }
                            else if (sash != null)
                                {
                                sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER")
                                    + ": " + localRelativeFilePath.toLowerCase());
                                }
                            
                            }
                        catch (Exception e)
                            {
                            // The catch shows index 1 of the last reply, passed through
                            // expandCoreSubString, when that reply has more than one value.
                            // Otherwise it shows the generic send-failure text. exportFile then
                            // continues with the next item.
                            if (portalReturnValues != null && portalReturnValues.size() > 1)
                                {
                                if (sash != null)
                                    {
                                    String errMsg = (String)portalReturnValues.get(1);
                                    errMsg = LocalizedText.expandCoreSubString(errMsg);
                                    sash.append(errMsg);
                                    }
                                }
                            else if (sash != null)
                                sash.append(LocalizedText.getLocalizedString("FRG_UNABLE_SND_FILE_TO_SERV") + " "
                                    + LocalizedText.getLocalizedString("FRG_READ_ONLY"));
                            System.out.println("<TransferManager> Exception: " + e.getMessage());
                            e.printStackTrace();
                            }
                        }
                    });
                };
            }.start();
        }


    /**
     * Reads exactly length bytes or throws. A length below 0 or above Integer.MAX_VALUE is
     * rejected before any read. Data is read in pieces of up to 8192 bytes, because read can
     * return fewer bytes than asked, so 20000 bytes can arrive as 8192, 8192 and 3616. A stream
     * that ends early raises EOFException instead of returning a short array.
     */
    private static byte[] readBytes(DataInputStream in, long length) throws IOException
        {
        if (length < 0 || length > Integer.MAX_VALUE)
            throw new IOException("Invalid content length: " + length);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        long remaining = length;
        while (remaining > 0)
            {
            int n = in.read(chunk, 0, (int)Math.min(chunk.length, remaining));
            if (n < 0)
                throw new EOFException();
            bytes.write(chunk, 0, n);
            remaining -= n;
            }
        return bytes.toByteArray();
        }


    /**
     * Replaces every non-overlapping occurrence of sFind, scanning from left to right, with no
     * regular expressions. It makes a single pass, so replacing // with / in a/// gives a//. sFind
     * must be non-empty, because an empty pattern would match at the same index forever.
     */
    private static String replace(String sIn, String sFind, String sReplace)
        {
        int iFindLength = sFind.length();
        StringBuffer sbNew = new StringBuffer();
        int iStart = 0;
        int iNext = 0;
        while ((iNext = sIn.indexOf(sFind, iStart)) != -1)
            {
            sbNew.append(sIn.substring(iStart, iNext) + sReplace);
            iStart = iNext + iFindLength;
            }
        sbNew.append(sIn.substring(iStart));
        return sbNew.toString();
        }

    
    /**
     * Uploads a .class file with a plain HTTP post. It starts no thread and runs on the caller's
     * thread, which from exportFile is the display thread; exportFile releases the slot after it
     * returns. Exceptions print a message and a stack trace and are not rethrown.
     */
    private void exportFileBinary(String fileName)
        {
        try
            {
            if (sash != null)
                sash.append(LocalizedText.getLocalizedString("FRG_EXPORTING_") + " " + fileName);

            String localAbsolutePath = bc.getAccountRootDir() + "/" + fileName;

            if (!serverUrl.startsWith("http://"))
                serverUrl = "http://" + serverUrl;

            // The whole file is read into one array sized by the file length cast to int, with a
            // single read call.
            File file = new File(localAbsolutePath);
            long fileLength = file.length();
            byte[] data = new byte[(int)fileLength];

            FileInputStream fis = new FileInputStream(localAbsolutePath);
            BufferedInputStream bis = new BufferedInputStream(fis);
            bis.read(data, 0, (int)fileLength);

            bis.close();
            fis.close();

            // Construct data
            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteOut);

            URL url = new URL(serverUrl);
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true);
            con.setDoInput(true);
            // Body layout: _Abin as a modified-UTF string, the length as eight bytes, the raw
            // content, then the file path as a modified-UTF string.
            out.writeUTF("_Abin");
            out.writeLong(fileLength);
            out.write(data);
            out.writeUTF(fileName);
            out.flush();

            // Send the request
            byte[] buf = byteOut.toByteArray();
            con.setRequestProperty("Content-type", "application/octet-stream");
            con.setRequestProperty("Content-length", "" + buf.length);
            DataOutputStream dataOut = new DataOutputStream(con.getOutputStream());
            dataOut.write(buf);
            dataOut.flush();
            dataOut.close();

            DataInputStream in = new DataInputStream(con.getInputStream());
            // The reply is one modified-UTF string. Null or _X0 shows the send-failure text; any
            // other value counts as success and adds no message.
            String success = in.readUTF();
            in.close();
            if ((success == null) || (success.equals("_X0")))
                {
                if (sash != null)
                    sash.append(LocalizedText.getLocalizedString("FRG_UNABLE_SND_FILE_TO_SERV"));
                }
            else
                return;
            }
        catch (Exception e)
            {
            System.out.println("<TransferManager> Exception: " + e.getMessage());
            e.printStackTrace();
            return;
            }
        }

    
    /**
     * Finds the revision id shown for a file in the given tree; the result is 0 when the file is
     * not found or its id is not a number. The path is cut down to group/folder/file relative to
     * the account. The walk then starts at the tree's first top item: the group item by name
     * ignoring case, then the inner folder by its localized label, then the file item by name.
     */
    private int getTreeItemRevisionId(String localAbsolutePath, Tree tree)
        {
        String accountRoot = bc.getAccountRootDir().replace('\\', '/');
        accountRoot = replace(accountRoot, "//", "/");
        String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
        localAbsolutePath = localAbsolutePath.replace('\\', '/');
        localAbsolutePath = replace(localAbsolutePath, "//", "/");
        // Strips the account root, then everything up to the end of the account name. For root /r
        // and account acct, /r/acct/grp/inbound_templates/t1.xml leaves
        // /grp/inbound_templates/t1.xml, and the slash trims below turn that into
        // grp/inbound_templates/t1.xml.
        String localRelativePath = localAbsolutePath.substring(localAbsolutePath.indexOf(accountRoot) + accountRoot.length());
        localRelativePath = localRelativePath.substring(localRelativePath.indexOf(accountName) + accountName.length());
        if (localRelativePath.startsWith("//"))
            localRelativePath = localRelativePath.substring(2);
        if (localRelativePath.startsWith("/"))
            localRelativePath = localRelativePath.substring(1);

        TreeItem[] items = tree.getItems();
        if (items.length > 0)
            {
            TreeItem item = items[0];
            // The remaining path must contain a slash here, with the group before it; without one,
            // substring would fail.
            String nextPart = localRelativePath.substring(0, localRelativePath.indexOf("/"));
            localRelativePath = localRelativePath.substring(localRelativePath.indexOf("/") + 1);

            TreeItem[] wfGroupItems = item.getItems();
            if (wfGroupItems.length > 0)
                {
                for (int i = 0; i < wfGroupItems.length; i++)
                    {
                    TreeItem wfGroupItem = wfGroupItems[i];
                    if (wfGroupItem.getText().toLowerCase().equals(nextPart.toLowerCase()))
                        {
                        // For grp/wf1.xml the rest has no slash, so nextPart becomes wf1.xml and
                        // the workflows label is used. For grp/schedules/s1.xml, nextPart is
                        // schedules and the rest is s1.xml.
                        if (localRelativePath.indexOf("/") != -1)
                            nextPart = localRelativePath.substring(0, localRelativePath.indexOf("/"));
                        else
                            nextPart = localRelativePath;
                        localRelativePath = localRelativePath.substring(localRelativePath.indexOf("/") + 1);

                        String innerFolderNameLocalized = "";
                        // Inner folders are matched by localized label. Any segment other than the
                        // three named folders maps to the workflows folder.
                        if (nextPart.equals("inbound_templates"))
                            innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_IN_TEMPLATES");
                        else if (nextPart.equals("outbound_templates"))
                            innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_OUT_TEMPLATES");
                        else if (nextPart.equals("schedules"))
                            innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_SCHEDULES");
                        else
                            innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_WORKFLOWS");

                        TreeItem[] innerFolders = wfGroupItem.getItems();
                        if (innerFolders.length > 0)
                            {
                            for (int j = 0; j < innerFolders.length; j++)
                                {
                                TreeItem innerFolder = innerFolders[j];
                                // Inside the template and schedule folders the file name is the
                                // remaining path. In the workflows folder, nextPart already is the
                                // file name.
                                if (innerFolder.getText().equals(innerFolderNameLocalized))
                                    {
                                    if (nextPart.equals("inbound_templates"))
                                        nextPart = localRelativePath;
                                    else if (nextPart.equals("outbound_templates"))
                                        nextPart = localRelativePath;
                                    else if (nextPart.equals("schedules"))
                                        nextPart = localRelativePath;

                                    // Tree items show names without the extension, so .xml is cut
                                    // off before the compare, turning t1.xml into t1.
                                    if (nextPart.toLowerCase().endsWith(".xml"))
                                        nextPart = nextPart.substring(0, nextPart.toLowerCase().lastIndexOf(".xml"));

                                    TreeItem[] fileItems = innerFolder.getItems();
                                    if (fileItems.length > 0)
                                        {
                                        for (int k = 0; k < fileItems.length; k++)
                                            {
                                            TreeItem fileItem = fileItems[k];
                                            String fileItemName = fileItem.getText(0);

                                            // handle locked nodes, e.g. fileA [username]
                                            if (fileItemName.indexOf(" [") != -1)
                                                fileItemName = fileItemName.substring(0, fileItemName.indexOf(" ["));
                                            fileItemName = fileItemName.trim();

                                            String revisionId = fileItem.getText(1);
                                            // The comparison ignores case. The id of the first
                                            // matching item is returned, and an id column that
                                            // does not parse gives 0.
                                            if (fileItemName.toLowerCase().equalsIgnoreCase(nextPart.toLowerCase()))
                                                {
                                                try
                                                    {
                                                    return Integer.parseInt(revisionId);
                                                    }
                                                catch (NumberFormatException e)
                                                    {
                                                    return 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        // 0 also covers an empty tree and a missing group, folder or file.
        return 0;
        }

    
    /**
     * Walks the tree the same way as getTreeItemRevisionId, but lower-cases the root and the path
     * first. It writes newRevisionId into the second column of every matching file item instead of
     * returning the first match.
     */
    private void setTreeItemRevisionId(String localAbsolutePath, Tree tree, String newRevisionId)
        {
        String accountRoot = bc.getAccountRootDir().toLowerCase().replace('\\', '/');
        accountRoot = replace(accountRoot, "//", "/");
        String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
        localAbsolutePath = localAbsolutePath.toLowerCase().replace('\\', '/');
        localAbsolutePath = replace(localAbsolutePath, "//", "/");
        String localRelativePath = localAbsolutePath.substring(localAbsolutePath.indexOf(accountRoot) + accountRoot.length());
        localRelativePath = localRelativePath.substring(localRelativePath.indexOf(accountName) + accountName.length());
        if (localRelativePath.startsWith("//"))
            localRelativePath = localRelativePath.substring(2);
        if (localRelativePath.startsWith("/"))
            localRelativePath = localRelativePath.substring(1);
        TreeItem[] items = tree.getItems();
        if (items.length > 0)
            {
            TreeItem item = items[0];
            String nextPart = localRelativePath.substring(0, localRelativePath.indexOf("/"));
            localRelativePath = localRelativePath.substring(localRelativePath.indexOf("/") + 1);
            TreeItem[] wfGroupItems = item.getItems();
            if (wfGroupItems.length > 0)
                {
                for (int i = 0; i < wfGroupItems.length; i++)
                    {
                    TreeItem wfGroupItem = wfGroupItems[i];
                    if (wfGroupItem.getText().toLowerCase().equals(nextPart.toLowerCase()))
                        {
                        if (localRelativePath.indexOf("/") != -1)
                            nextPart = localRelativePath.substring(0, localRelativePath.indexOf("/"));
                        else
                            nextPart = localRelativePath;
                        localRelativePath = localRelativePath.substring(localRelativePath.indexOf("/") + 1);
                        String innerFolderNameLocalized = "";
                        if (nextPart.equals("inbound_templates"))
                            innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_IN_TEMPLATES");
                        else if (nextPart.equals("outbound_templates"))
                            innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_OUT_TEMPLATES");
                        else if (nextPart.equals("schedules"))
                            innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_SCHEDULES");
                        else
                            innerFolderNameLocalized = LocalizedText.getLocalizedString("LBL_WORKFLOWS");

                        TreeItem[] innerFolders = wfGroupItem.getItems();
                        if (innerFolders.length > 0)
                            {
                            for (int j = 0; j < innerFolders.length; j++)
                                {
                                TreeItem innerFolder = innerFolders[j];
                                if (innerFolder.getText().equals(innerFolderNameLocalized))
                                    {
                                    if (nextPart.equals("inbound_templates"))
                                        nextPart = localRelativePath;
                                    else if (nextPart.equals("outbound_templates"))
                                        nextPart = localRelativePath;
                                    else if (nextPart.equals("schedules"))
                                        nextPart = localRelativePath;
                                    if (nextPart.toLowerCase().endsWith(".xml"))
                                        nextPart = nextPart.substring(0, nextPart.toLowerCase().lastIndexOf(".xml"));
                                    TreeItem[] fileItems = innerFolder.getItems();
                                    if (fileItems.length > 0)
                                        {
                                        for (int k = 0; k < fileItems.length; k++)
                                            {
                                            TreeItem fileItem = fileItems[k];
                                            String fileItemName = fileItem.getText(0);
                                            // handle locked nodes, e.g. fileA [username]
                                            if (fileItemName.indexOf(" [") != -1)
                                                fileItemName = fileItemName.substring(0, fileItemName.indexOf(" ["));
                                            fileItemName = fileItemName.trim();
                                            fileItem.getText(1);
                                            // Matching ignores case, and the loop goes on after a
                                            // match, so items with the same name all get the new
                                            // value.
                                            if (fileItemName.toLowerCase().equalsIgnoreCase(nextPart.toLowerCase()))
                                                fileItem.setText(1, newRevisionId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

    /**
     * Same as start(), but imported files are written to the server_data folder.
     */
    public void startdownload()
        {
        // As in start, the dialog and bar come from the Session, and the single loop pass hands
        // the first item to queueNotifyDownload.
        progressShell = (Shell)Session.getAttribute("TRANSFER_PROGRESS_BAR_DIALOG");
        bar = (ProgressBar)Session.getAttribute("TRANSFER_PROGRESS_BAR");
        for (int i = 0; i < 1; i++)
            queueNotifyDownload();
        }

    
    /**
     * Download-mode dispatcher. IMPORT items go to downloadFileFromServer, which writes under
     * server_data, while EXPORT and DELETE use the usual handlers. Those handlers call queueNotify
     * when they finish, not this method, so items after an export or delete are handled by the
     * regular dispatcher.
     */
    private void queueNotifyDownload()
        {
        if (activeThreads < 1)
            {
            TransferItem item = (TransferItem)pop();
            if (item == null) // end
                return;
            if (item.type == TransferItem.EXPORT)
                {
                activeThreads++;
                hasExport = true;
                exportFile(item.fileName);
                }
            
            else if (item.type == TransferItem.IMPORT)
                {
                hasImport = true;
                activeThreads++;
                // downloadFileFromServer runs on this thread and ends by calling back here, so a
                // run of consecutive imports nests one call per item.
                downloadFileFromServer(item.fileName);
                }
            else if (item.type == TransferItem.DELETE)
                {
                hasDelete = true;
                activeThreads++;
                deleteFile(item.fileName);
                }
            }
        }

    /**
     * Used to download the file from Server and write a copy of downloaded file
     * to the /server_data folder in the bridgegate directory
     * 
     * @param file
     */
    private void downloadFileFromServer(final String file)
        {
        // Runs directly on the caller's thread, with no worker thread or syncExec, so prompts and
        // sash messages happen on that thread. The checks follow importFile: old server, NOTOALL,
        // .class files, revision ids and legacy schedules.
        if (ClientController.getLastLoginServerVersionFloat() < 4.0f && !file.toLowerCase().endsWith(".class"))
            {
            // don't import workflows if this version is too old
            if (sash != null)
                {
                String errMsg = LocalizedText.getLocalizedString("ERR_OLD_SERVER_TRANSFER");
                sash.append(errMsg);
                }
            queue.clear();
            activeThreads--;
            queueNotifyDownload();
            return;
            }
        
        if (promptDecision != CustomMessageBox1.NOTOALL)
            {
            if (file.toLowerCase().endsWith(".class"))
                {
                // Binary files still go through importFileBinary, which writes into the account
                // root rather than under server_data.
                importFileBinary(file);
                activeThreads--;
                queueNotifyDownload();
                return;
                }
            if (sash != null)
                sash.append(LocalizedText.getLocalizedString("FRG_IMPORTING_") + " " + file);
    
            try
                {
                int serverRevisionId = 0;
                int clientRevisionId = 0;
                // Here the whole path, root included, is lower-cased and double slashes are
                // collapsed before the tree lookups.
                String localAbsolutePath = (bc.getAccountRootDir() + "/" + file).toLowerCase().replace('\\', '/');
                localAbsolutePath = replace(localAbsolutePath, "//", "/");
                
                // check if revision id of local file is newer than server
                if (sash != null)
                    {
                    Tree serverTree = sash.serverTree;
                    Tree clientTree = sash.clientTree;
                    serverRevisionId = getTreeItemRevisionId(localAbsolutePath, serverTree);
                    clientRevisionId = getTreeItemRevisionId(localAbsolutePath, clientTree);
                    }
    
                // Same prompt rule as importFile: ask only when the local id is higher and no
                // blanket answer was given earlier.
                if (clientRevisionId > serverRevisionId)
                    {
                    if (promptDecision == CustomMessageBox1.YESTOALL || promptDecision == CustomMessageBox1.NOTOALL)
                        {}
                    else
                        {
                        String accountRoot = bc.getAccountRootDir().toLowerCase().replace('\\', '/');
                        accountRoot = replace(accountRoot, "//", "/");
                        String accountName = (String)Session.getAttribute("ACCOUNT_NAME");
                        String localRelativePath = localAbsolutePath.substring(localAbsolutePath.indexOf(accountRoot)
                            + accountRoot.length());
                        localRelativePath = localRelativePath.substring(localRelativePath.indexOf(accountName) + accountName.length());
                        CustomMessageBox1 box = new CustomMessageBox1(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO,
                            ImageManager.imgMessageBoxErrorIcon32);
                        DynamicText text = new DynamicText(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_CLIENT_MESSAGE"));
                        text.setNextPlaceHolder(localRelativePath);
                        box.setMessageCaption(LocalizedText.getLocalizedString("BOX_REPLACE_NEWER_WITH_OLDER_ON_CLIENT_CAPTION"));
                        box.setMessage(text.getText());
                        box.setText(LocalizedText.getLocalizedString("BOX_WARN"));
                        promptDecision = box.open();
                        }
                    }
                else
                    if (promptDecision != CustomMessageBox1.YESTOALL)
                        promptDecision = CustomMessageBox1.YES;
    
                // Same legacy-schedule check and _W request as importFile, except that double
                // slashes are collapsed in the parsed path.
                if (promptDecision == CustomMessageBox1.YES || promptDecision == CustomMessageBox1.YESTOALL)
                    {
                    // workflows that still hold legacy schedules can't be transferred
                    boolean isWFFile = false;
                    String acctName = null, wfGroup = null, wfName = null;                                    
                    String stdFileName = file.toLowerCase().replace('\\', '/');
                    stdFileName = replace(stdFileName, "//", "/");
                    if (stdFileName.endsWith(".xml"))
                        {
                        if (stdFileName.startsWith("/"))
                            stdFileName = stdFileName.substring(1);
                        String[] pathComps = stdFileName.split("\\/+");                                        
                        if (pathComps.length == 3)
                            {
                            isWFFile = true;                                                
                            acctName = pathComps[0];
                            wfGroup = pathComps[1];
                            wfName = pathComps[2].substring(0, pathComps[2].length()-4);
                            }
                        }
                    if (isWFFile)
                        {
                        Workflow localWF = bc.getWorkflowByName(acctName, wfGroup, wfName, false);
                        if (localWF != null && localWF.hasLegacySchedules())
                            {
                            String msgPattern = LocalizedText.getLocalizedString("ERR_WF_CONTAINS_LEGACY_SCHEDS_WRITE");
                            String msg = MessageFormat.format(msgPattern, file);
                            throw new BridgeGateException(msg);
                            }
                        }
                    ArrayList params = new ArrayList();
                    // get group name from session
                    String groupName = "NA";
                    if (null != (Session.getAttribute("groupName")))
                        {
                        groupName = (String)Session.getAttribute("groupName");
                        }
                    if ("9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion()))
                    	{
                        params.add(groupName);
                    	}
                    params.add(file.toLowerCase());
                    params.add(userName + "@" + Session.getLocalIPAddress());
                    params.add(dateFormat.format(new Date()));
                    params.add("UNKNOWN");
                    if (!("9.0.8".equalsIgnoreCase(ClientController.getLastLoginServerVersion())))
                    {
                    	params.add(groupName);
                    
                    }
                    ArrayList portalReturnValues = GUIServletConnection.sendRequest("_W", params);
                    String fileData = "";
                    for (int i = 0; i < portalReturnValues.size(); i += 2)
                        fileData += (String)portalReturnValues.get(i);
    
                    
                    if (fileData == null)
                        {
                        throw new Exception("fileData received was null");
                        }
                    
                    if (isWFFile)
                        {
                        WorkflowGroup dummyWFGroup = new WorkflowGroup();
                        dummyWFGroup.setAccountName(acctName);
                        dummyWFGroup.setName(wfGroup);
                        WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
                        Workflow tempWF = wftm.readTemplate(fileData, dummyWFGroup);
                        if (tempWF != null && tempWF.hasLegacySchedules())
                            {
                            String msgPattern = LocalizedText.getLocalizedString("ERR_WF_CONTAINS_LEGACY_SCHEDS_SEND");
                            String msg = MessageFormat.format(msgPattern, file);
                            throw new BridgeGateException(msg);
                            }
                        }
                    /* 
                     * Writing the file to /server_data folder of bridgegate. Following steps are completed as part of this
                     * (1) Creating the directories as per the template group
                     * (2) Adding the contents to the file
                     */
                    String fileName = (bc.getAccountRootDir() + "/server_data/" + file).toLowerCase().replace('\\', '/').
                    		replace("//", "/");
                    
                    // The copy goes under server_data in the account root and is fully
                    // lower-cased, so root /r and acct/grp/wf.xml give
                    // /r/server_data/acct/grp/wf.xml. Parent directories are created the same way
                    // as in importFile.
                    String fullPath = "";
                    StringTokenizer tokenizer = new StringTokenizer(fileName, "/");
                    int total = tokenizer.countTokens();
                    int count = 0;
                    while (tokenizer.hasMoreTokens())
                        {
                        if (++count == total)
                            break;
                        fullPath += "/" + tokenizer.nextToken();
                        File _file = new File(fullPath);
                        if (!_file.exists())
                            _file.mkdir();
                        }
    
                    BufferedWriter out = UnicodeSupport.createBufferWriter(new File(fileName), "UTF-8");
                    out.write(fileData);
                    out.flush();
                    out.close();
                    // The revision id is taken as in importFile and stored in a node derived from
                    // the server_data path. That node therefore includes the server_data segment
                    // and differs from the local file's node. Unlike importFile, no cached copies
                    // are cleared.
                    String revisionId = "0";
                    if (fileData.indexOf("REVISION_ID") != -1)
                        {
                        String str = fileData.substring(fileData.indexOf("REVISION_ID")
                            + "REVISION_ID".length());
                        str = str.substring(str.indexOf("\"") + 1);
                        revisionId = str.substring(0, str.indexOf("\""));
                        }
                    
                    File tempfile = new File(fileName);
                    String tempfileAbsolutePath = tempfile.getAbsolutePath().toLowerCase().replace('\\', '/');
                    String accountRoot = BridgeGateController.getInstance().getAccountRootDir().toLowerCase().replace('\\', '/');
                    String node = tempfileAbsolutePath.substring(tempfileAbsolutePath.indexOf(accountRoot)
                        + accountRoot.length());
                    node = node.replace('\\', '/');
                    if (node.startsWith("/"))
                        node = "/bridgegate" + node;
                    else
                        node = "/bridgegate/" + node;
                    node = GeneralUtil.replace(node, "//", "/");
                    Preferences prefs = Preferences.of(node.toLowerCase());
                    String oldRevisionId = prefs.get("REVISION_ID", "?");
                    prefs.put("REVISION_ID", "" + revisionId);
                    System.out.println("<TransferManager> Updating revision id from: " + oldRevisionId
                        + " to : " + revisionId + " for node: " + node);
                    prefs.put("DATE", dateFormat.format(new Date()));
                    }
                else
                    {
                    if (sash != null)
                        sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER")
                            + ": " + file.toLowerCase());
                    }
                }
            catch (Exception e)
                {
                System.out.println("<TransferManager> Exception: " + e.getMessage());
                if (sash != null)
                    {
                    if (e instanceof BridgeGateException)
                        sash.append(LocalizedText.expandCoreSubString(e.getMessage()));
                    else
                        sash.append(LocalizedText.getLocalizedString("FRG_WARN_COULDNT_IMPORT_") + " "
                            + file.toLowerCase() + " " + LocalizedText.getLocalizedString("FRG_TRY_AGAIN") + " "
                            + LocalizedText.getLocalizedString("FRG_READ_ONLY"));
                    }
                e.printStackTrace();
                }
            }
        else
            {
            if (sash != null)
                sash.append(LocalizedText.getLocalizedString("LBL_TRANSFER_ABORTED_BY_USER") + ": " + file.toLowerCase());
            }
    
        // CANCEL empties the queue. Then the slot is released and the next item started, again on
        // this thread.
        if (promptDecision == CustomMessageBox1.CANCEL)
            queue.clear();
    
        activeThreads--;
    
        queueNotifyDownload();        
        }
        
    /**
     * Get the keystore aliases information from the server
     * @return the aliases in natural order, or an empty list
     */
    private List<String> getServerKeyAliases()
		{
	    // Runs while the fields are initialised. When the _PK_ALIAS reply has more than one value
	    // and its first value is _X0, it returns the remaining values sorted in natural string
	    // order. Any other reply, or an exception, gives an empty list.
	    List<String> aliases = new ArrayList<String>();
		try {
			new GUIServletConnection();
			try {
		    ArrayList response = GUIServletConnection.sendRequest("_PK_ALIAS", new ArrayList());
		    if (response.size() > 1 && "_X0".equals(response.get(0))){
	    	    // sortedCopy builds a new list, so the reply list is left as it was.
	    	    aliases = Ordering.natural().sortedCopy(response.subList(1,response.size()));
		    	}
		    }
		    catch(Exception e){
		        e.printStackTrace();
		    }
		} catch (Exception e) {
			e.printStackTrace();
		}
	    
	    // The caller always gets a non-null list, so the contains check in pop needs no null test.
	    return aliases;
		}
}
