package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.commandline.CommandLineRunner;
import com.norsalor.bridgegate.util.commandline.CommandLineSpecification;
import com.norsalor.bridgegate.util.commandline.CommandLineStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Command Prompt: runs CMD (with session variables) in the shell (SHELL; /bin/sh, or cmd.exe on
 * Windows) through util.commandline.CommandLineRunner, in-process or through the command line
 * proxy as the engine is set up. Inbound, the command's standard output is the data read;
 * outbound, the data is fed to the command's standard input. TIMEOUT (seconds) limits the run,
 * ENCODING is the data's encoding. A non-zero exit code fails the item.
 */
public class CommandPromptAdapter extends AdapterBase implements IAdapter
{
	private static final long serialVersionUID = 1L;

	public String getAdapterType()
	{
		return "Command Prompt";
	}

	private String encoding()
	{
		return com.norsalor.bridgegate.BridgeGateController.getDefaultEncoding(attr("ENCODING"));
	}

	private String attr(String key)
	{
		Object v = attributeMap.get(key);
		// An empty attribute counts as unset, so an empty SHELL, TIMEOUT or CMD falls back to the
		// default or fails as missing.
		return v == null || "".equals(v) ? null : expandWithSessionVars(wfItemId, String.valueOf(v), key);
	}

	/** runs the command, with the data (or null) on its standard input */
	private CommandLineStatus run(String input) throws Exception
	{
		String cmd = attr("CMD");
		if (cmd == null)
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_EXE_"));
		// os.name picks both the default shell and its flag. The flag follows the platform, not
		// SHELL, so a SHELL set on Windows still gets "/c".
		boolean windows = System.getProperty("os.name").toUpperCase().contains("WINDOWS");
		String shell = attr("SHELL") != null ? attr("SHELL") : windows ? "cmd.exe" : "/bin/sh";
		CommandLineSpecification specs = new CommandLineSpecification();
		// The whole CMD goes to the shell as one argument, so the shell interprets its pipes,
		// redirection and quoting.
		specs.setCmd(new String[] { shell, windows ? "/c" : "-c", cmd });
		specs.setStreamData(input);
		specs.setEncoding(encoding());
		// TIMEOUT is whole seconds after trimming. A non-numeric value throws
		// NumberFormatException before the command starts.
		specs.setTimeOut(attr("TIMEOUT") == null ? 0 : Long.parseLong(attr("TIMEOUT").trim()));
		if (wfItem != null)
			wfItem.appendStatusMessage("CMD=" + cmd);
		CommandLineStatus status = new CommandLineRunner().run(specs);
		if (wfItem != null)
			wfItem.appendStatusMessages(status.getStatusMessages());
		// RETURN_CODE is recorded before the exit check, so it is set even when the item fails.
		if (wfSession != null && wfItem != null)
			wfSession.addWfItemVar(wfItem.getId(), "RETURN_CODE", String.valueOf(status.getResult()));
		// Any error message from the runner fails the item, even with exit code 0.
		if (status.getResult() != 0 || !status.getErrorMessages().isEmpty())
			throw new BridgeGateException(LocalizedText.encodeKey("ERR_EXE_") + cmd + " (" + status.getResult() + ") " + status.getProcessErrors().trim()
					+ (status.getErrorMessages().isEmpty() ? "" : " " + status.getErrorMessages()));
		return status;
	}

	@Override
	public DataStream readDataFromAdapter() throws Exception
	{
		// A single command run yields all the data, so there is never a second read.
		hasMoreData = false;
		CommandLineStatus status = run(null);
		File f = File.createTempFile("cmd", ".dat");
		f.deleteOnExit();
		// The output is re-encoded in ENCODING, so DATA_SIZE counts bytes in that encoding.
		java.nio.file.Files.write(f.toPath(), status.getProcessOutput().getBytes(encoding()));
		if (wfSession != null && wfItem != null)
			wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", String.valueOf(f.length()));
		return new DataStream(f);
	}

	@Override
	public boolean writeDataToAdapter(DataStream ds) throws Exception
	{
		// The bytes are decoded with ENCODING before they reach the command's standard input.
		run(new String(ds.getAsByteArray(), encoding()));
		return true;
	}

	public boolean commit() { return true; }
	public boolean rollback() { return true; }
	public boolean finalizeAction() { return true; }

	public HashMap getDefaultSessionVarValues()
	{
		HashMap m = new HashMap();
		m.put("RETURN_CODE", "");
		return m;
	}

	public ArrayList getInboundLocalizedSessionVars() { return FTPAdapter.localized("RETURN_CODE", "DATA_SIZE"); }
	public ArrayList getOutboundLocalizedSessionVars() { return FTPAdapter.localized("RETURN_CODE"); }
	public String getInboundCoreSessionVar(String name) { return FTPAdapter.core(name, "RETURN_CODE", "DATA_SIZE"); }
	public String getOutboundCoreSessionVar(String name) { return FTPAdapter.core(name, "RETURN_CODE"); }
	public String getInboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }
	public String getOutboundLocalizedSessionVar(String name) { return LocalizedText.getLocalizedString(name); }
}
