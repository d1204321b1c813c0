package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.util.commandline.CommandLineRunner;
import com.norsalor.bridgegate.util.commandline.CommandLineSpecification;
import com.norsalor.bridgegate.util.commandline.CommandLineStatus;
import com.norsalor.bridgegate.workflow.WFSession;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This plugin facilitates the execution of an external command from BridgeGate and captures the response to the
 * command.  Users can choose to pass in arguments to the executed command at runtime using the ARGS inbound argument
 * and also may stream additional text to the command via the STREAM_ARGS argument.  If a developer wants to stream
 * args to the command as opposed to just passing in arguments via ARGS, the target program or command must be set to
 * accept and process content as a stream.
 * 
 * Custom mapping of variables allow users to easily process the response to this command using other BridgeGate
 * plugins.
 * 
 *
 * <table class="datasource">
 * <tr>
 * <th>Plugin Inbound Variable Name</th>
 * <th>Description</th>
 * </tr>
 * <tr>
 * <td>CMD</td>
 * <td>Specify the program or command to execute when the workflow rule containing this plugin is invoked.</td>
 * </tr>
 *
 * <tr>
 * <td>ARGS</td>
 * <td>User supplied command line arguments appended to the external command, such as:<BR>
 * <BR>
 * -a 1 -b 2 -c 3</td>
 * </tr>
 *
 * <tr>
 * <td>STREAM_ARGS</td>
 * <td>For character stream programs and commands that ingest data on STDIN, or are designed such that parameters can be
 * piped into the command.</td>
 * </tr>
 *
 * <tr>
 * <td>OUTPUT_FILENAME</td>
 * <td>Optional.  By default, STDOUT from the program runs into a mapped BridgeGate variable.  If OUTPUT_FILENAME is
 * populated, the program writes a response to the file specified by full path.</td>
 * </tr>
 *
 * <tr>
 * <td>SHELL</td>
 * <td>(Optional) Shell used to run CMD on non-Windows systems; defaults to /bin/sh.</td>
 * </tr>
 *
 * <tr>
 * <td>TIMEOUT</td>
 * <td>(Optional) Time given to CMD to execute.</td>
 * </tr>
 *
 * </table>
 *
 * <table class="datasource">
 *
 * <tr>
 * <th>Plugin Outbound Variable Name</th>
 * <th>Description</th>
 * </tr>
 *
 * <tr>
 * <td>RETURN_CODE</td>
 * <td>The result from the program or command, which is often an integer.</td>
 * </tr>
 *
 * <tr>
 * <td>OUT_STRING</td>
 * <td>Captures communication from STDOUT.</td>
 * </tr>
 *
 * <tr>
 * <td>ERROR_STRING</td>
 * <td>Captures errors during execution of the program.</td>
 * </tr>
 *
 * <tr>
 * <td>CMD_EXECUTED</td>
 * <td>Entire command-line string that was executed upon invocation of this plugin; includes the command and any
 * args.</td>
 * </tr>
 * </table>
 */
public class CommandLinePlugin
    extends PluginBase
{

    /**
     * Bump this whenever the serialized form of the plugin changes.
     */
    private static final long serialVersionUID = 2L;

    public String getPluginDescription()
    {
        return LocalizedText.getLocalizedString("CMD_LINE_PLUGIN_DESCRIPTION");
    }

    /**
     * Finds out if this is a Windows based system
     */
    private boolean isWindows()
    {
        boolean isWindows = System.getProperties().getProperty("os.name").toUpperCase().indexOf("WINDOWS") >= 0;
        return isWindows;
    }

    /**
     * Returns the SHELL argument, or the platform's default shell if none was given
     */
    private String getDefaultShell(Map<String, String> args)
    {
        String defaultShell = args.get("SHELL");

        if (defaultShell == null)
        {
            if (isWindows())
                defaultShell = "cmd.exe";
            else
                defaultShell = "/bin/sh";
        }

        return defaultShell;
    }

    /**
     * Runs an external process. See CommandLineRunner class for more details
     */
    public HashMap<String, String> execute(HashMap<String, String> args)
        throws BridgeGateException
    {

        // newCommand reads the session encoding, so a session has to exist before the runner is
        // built.
        if (getWfSession() == null)
            setWfSession(new WFSession());

        HashMap<String, String> retVal = new HashMap<String, String>();

        String inargs = args.get("ARGS");
        String streamData = args.get("STREAM_ARGS");
        String outFilename = args.get("OUTPUT_FILENAME");
        String defaultShell = getDefaultShell(args);

        long timeOut;
        String time = args.get("TIMEOUT");

        // A missing, empty or non-numeric TIMEOUT all give 0. Only the non-numeric case adds a
        // status message.
        if ((time != null) && (!time.isEmpty()))
        {
            try
            {
                timeOut = Long.parseLong(time);
            } catch (NumberFormatException nfe)
            {
                appendStatusMessage(LocalizedText.getLocalizedString("ERR_TIMEOUT_NOT_NUMBER"));
                timeOut = 0;
            }
        }
        else
        {
            timeOut = 0;
        }

        // An empty OUTPUT_FILENAME counts as absent, so STDOUT goes to OUT_STRING instead of a
        // file.
        if (outFilename != null && outFilename.length() == 0)
        {
            outFilename = null;
        }

        if (streamData != null && streamData.length() > 0)
        {
            // Turns the literal text \r, \n and the word CRLF in STREAM_ARGS into real line
            // breaks. For example, "a\nb" (backslash, n) becomes "a", newline, "b". CRLF becomes a
            // single "\n", not "\r\n".
            while (streamData.indexOf("\\r") > 0 || streamData.indexOf("\\n") > 0 || streamData.indexOf("CRLF") > 0)
            {
                streamData = streamData.replace("\\r", "\r");
                streamData = streamData.replace("\\n", "\n");
                streamData = streamData.replace("CRLF", "\n");
            }
        }

        // CMD is required here, because StringBuilder rejects a null string.
        StringBuilder execCmd = new StringBuilder(args.get("CMD"));
        appendStatusMessage("CommandLinePlugin CMD=" + execCmd);

        if (inargs != null)
        {
            // When CMD ends with a quote and ARGS starts with one, both quotes are dropped so the
            // two quoted parts merge into one. For example, CMD echo "abc" with ARGS "def" gives
            // echo "abc def".
            if ((execCmd.toString().endsWith("\"") || execCmd.toString().endsWith("'")) &&
                (inargs.startsWith("\"") || inargs.startsWith("'")))
            {
                StringBuffer sb = new StringBuffer(inargs).deleteCharAt(0);
                execCmd.deleteCharAt(execCmd.length() - 1);
                inargs = sb.toString();
            }

            // These are regexes matching real newline and carriage-return characters. Removing
            // them keeps ARGS on the single command line handed to the shell.
            inargs = inargs.replaceAll("\\n", "");
            inargs = inargs.replaceAll("\\r", "");

            execCmd.append(" ").append(inargs);
        }

        appendStatusMessage("CommandLinePlugin ARGS=" + (inargs == null ? "" : inargs));
        appendStatusMessage("CommandLinePlugin STREAM_ARGS=" + (streamData == null ? "" : streamData));
        appendStatusMessage("CommandLinePlugin OUTPUT_FILENAME=" + (outFilename == null ? "" : outFilename));
        appendStatusMessage("CommandLinePlugin TIMEOUT=" + timeOut);

        // The whole line goes to the shell as one -c (or /c) argument, so the shell does the
        // quoting and splitting. On Windows it always runs under cmd.exe, whatever SHELL says.
        String[] cmd = null;
        if (isWindows())
            cmd = new String[] {"cmd.exe", "/c", execCmd.toString()};
        else
            cmd = new String[] {defaultShell, "-c", execCmd.toString()};

        // Set before anything can fail, so CMD_EXECUTED is present even on the early return below.
        retVal.put("CMD_EXECUTED", execCmd.toString());

        if (outFilename != null)
        {
            File f = new File(outFilename);
            File parent = f.getParentFile();
            // Missing parent directories are created. If that fails, the command never runs and
            // RETURN_CODE and OUT_STRING are left unset.
            if (parent != null && !parent.isDirectory())
            {
                boolean tf = parent.mkdirs();
                if (!tf)
                {
                    appendErrorMessage(LocalizedText.encodeKey("CMD_PLUGIN_ERR1") + " " + f.getParent());
                    retVal.put("ERROR_STRING", LocalizedText.encodeKey("CMD_PLUGIN_ERR1") + " " + f.getParent());
                    return retVal;
                }
            }
        }

        CommandLineSpecification specs = newCommand(cmd, inargs, streamData, outFilename, timeOut, null);

        CommandLineRunner clr = new CommandLineRunner();
        CommandLineStatus status = clr.run(specs);

        retVal.put("RETURN_CODE", "" + status.getResult());

        if ((status.getStatusMessages() != null) && (status.getStatusMessages().size() > 0))
            appendStatusMessages(status.getStatusMessages());

        // OUT_STRING is only mapped when output is not redirected to a file.
        if (outFilename == null)
            retVal.put("OUT_STRING", status.getProcessOutput());

        if ((status.getProcessErrors() != null) && (status.getProcessErrors().length() > 0))
            appendErrorMessage(LocalizedText.encodeKey("_ERROR_") + status.getProcessErrors());

        // ERROR_STRING is always mapped, as an empty string when there were no process errors.
        retVal.put("ERROR_STRING", status.getProcessErrors() != null ? status.getProcessErrors() : "");

        return retVal;
    }

    /**
     * Needs wfSession to be non-null. execute guarantees this, but other callers must set it
     * themselves.
     */
    public CommandLineSpecification newCommand(String[] cmd, String inargs, String streamData, String outFilename, long timeOut, Map<String, String> argsMap)
    {
        CommandLineSpecification specs = new CommandLineSpecification();
        specs.setCmd(cmd);
        specs.setInboundArgs(inargs);
        specs.setStreamData(streamData);
        specs.setOutboundFile(outFilename);
        specs.setEncoding(wfSession.getEncoding());
        specs.setTimeOut(timeOut);
        specs.setArgsMap(argsMap);
        return specs;
    }

    public ArrayList<String> getOutboundMapNames(Plugin plugin) {
        ArrayList<String> list = new ArrayList<String>();

        list.add("RETURN_CODE");
        list.add("OUT_STRING");
        list.add("ERROR_STRING");
        list.add("CMD_EXECUTED");

        return list;
    }

    public ArrayList<String> getOutboundMapNames() {
        return getOutboundMapNames(null);
    }

    public ArrayList<String> getInboundArgumentNames()
    {
        ArrayList<String> inboundArgumentNames = new ArrayList<String>();
        inboundArgumentNames.add("CMD");
        inboundArgumentNames.add("ARGS");
        inboundArgumentNames.add("STREAM_ARGS");
        inboundArgumentNames.add("OUTPUT_FILENAME");
        inboundArgumentNames.add("SHELL");
        inboundArgumentNames.add("TIMEOUT");
        return inboundArgumentNames;
    }
}
