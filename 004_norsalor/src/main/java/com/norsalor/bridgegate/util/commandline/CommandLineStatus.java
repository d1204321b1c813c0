package com.norsalor.bridgegate.util.commandline;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a command run for a workflow: its exit code, what it wrote to standard output and
 * standard error, and the runner's own status and error messages.
 */
public class CommandLineStatus implements Serializable {

    private static final long serialVersionUID = 1L;
    private int result = -1;
    private String processOutput = "", processErrors = "";
    private List<String> statusMessages = new ArrayList<>(), errorMessages = new ArrayList<>();

    public int getResult() { return result; }
    public void setResult(int result) { this.result = result; }
    public String getProcessOutput() { return processOutput; }
    public void setProcessOutput(String s) { processOutput = s; }
    public String getProcessErrors() { return processErrors; }
    public void setProcessErrors(String s) { processErrors = s; }
    public List<String> getStatusMessages() { return statusMessages; }
    public void setStatusMessages(List<String> l) { statusMessages = l; }
    public List<String> getErrorMessages() { return errorMessages; }
    public void setErrorMessages(List<String> l) { errorMessages = l; }
}
