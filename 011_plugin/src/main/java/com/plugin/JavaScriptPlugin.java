/*
 * Runs a user-supplied JavaScript function through the Nashorn script engine as a workflow plugin
 * step, and derives the step's argument and output names from the script text. execute copies the
 * inbound args and finds the named function's parameter list by text matching. It then evaluates
 * the script, binds this plugin's public members onto the script's global object, and invokes the
 * function with the inbound values whose keys match the parameter names. Results gather in the
 * shared retVal map, which the script can also write through setPluginOutValue and appendConsole.
 * The Plugin-taking overloads of getInboundArgumentNames and getOutboundMapNames scan the
 * configured script so the editor can offer function names, parameters and output keys.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Plugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.apache.commons.lang.StringUtils;

public class JavaScriptPlugin extends PluginBase {

    private static final long serialVersionUID = 1L;

    public static final String JAVASCRIPT_IN = "JAVASCRIPT";
    public static final String FUNCTION_IN = "FUNCTION";
    public static final String CONSOLE_OUT = "CONSOLE";
    public static final String RESULT_OUT = "RESULT";
    public static final String DEBUG_IN = "DEBUG";

    /**
     * Output map returned by execute and written by the script through setPluginOutValue and
     * appendConsole; nothing in this class removes entries, so keys from an earlier execute on the
     * same instance stay in it.
     */
    public HashMap<String, String> retVal = new HashMap<String, String>();
    /**
     * Gates both appendConsole and appendStatusMessage; it starts true, changes only when DEBUG is
     * non-empty, and the new value carries over into later execute calls on the same instance.
     */
    private Boolean showLog = true;

    @Override
    public String getPluginDescription() {
        return LocalizedText.getLocalizedString("JAVASCRIPT_PLUGIN_DESCR");
    }

    /**
     * Console lines accumulate under CONSOLE joined by newlines: calling with "a" and then "b"
     * leaves "a\nb". When showLog is false, the call is dropped silently.
     */
    public void appendConsole(String s) {
        if (showLog) {
            String cons = retVal.get(CONSOLE_OUT);
            if (cons != null) {
                retVal.put(CONSOLE_OUT, cons + "\n" + s);
            } else {
                retVal.put(JavaScriptPlugin.CONSOLE_OUT, s);
            }
        }
    }

    /**
     * Only the exception's message text is recorded; the stack trace is not kept here.
     */
    public void appendErrorMessage(Exception e) {
        getErrorMessages().add(e.getMessage());
    }

    @Override
    public void appendStatusMessage(String s) {
        if (showLog) {
            getStatusMessages().add(s);
        }
    }

    /**
     * A null value is stored as an empty string, so every key set this way maps to non-null text;
     * scripts call this to publish extra outputs, whose keys getOutboundFunction later lists.
     */
    public void setPluginOutValue(String key, String value) {
        retVal.put(key, value != null ? value.toString() : "");
    }

    /**
     * Reachable from scripts through the bound members; delegates to the workflow session with an
     * empty first argument.
     */
    public String expandWithSessionVars(String s) {
        return getWfSession().expandWithSessionVars("", s);
    }

    /**
     * Failures are reported through error messages and logs instead of being thrown. A blank
     * JAVASCRIPT or FUNCTION and a failing eval return retVal at once, while a failing invoke
     * still falls through to the status summary.
     */
    public HashMap<String, String> execute(HashMap<String, String> args) throws BridgeGateException {
        try {
            Log.info(getWfKey(), this.getClass(), "<JavaScriptPlugin> Executing Plugin Logic");
            String ENGINE_NAME = "nashorn";
            
            // DEBUG switches status and console output on or off
            if (args.get(DEBUG_IN) != null && args.get(DEBUG_IN).length() > 0) {
                // Boolean.parseBoolean gives true only for "true", ignoring case, so any other
                // non-empty text such as "yes" turns logging off.
                showLog = Boolean.parseBoolean(args.get(DEBUG_IN));
            }
            
            HashMap<String, String> inputArgs = new HashMap<String, String>(args);
            // argList starts as all argument keys, but it is always replaced by the parsed
            // parameter names before it is used.
            List<Object> argList = new ArrayList<Object>( inputArgs.keySet() );
            ScriptEngineManager manager = new ScriptEngineManager();
            ScriptEngine engine = manager.getEngineByName(ENGINE_NAME);
            String javascript = inputArgs.get(JAVASCRIPT_IN);
            String function = inputArgs.get(FUNCTION_IN);

            // isNotBlank treats null, empty and whitespace-only text as blank; when both values
            // are blank, the message names JAVASCRIPT because that check comes first.
            if (!StringUtils.isNotBlank(javascript) || !StringUtils.isNotBlank(function)) {
                StringBuffer errorMsg = new StringBuffer();
                errorMsg.append("The given ")
                        .append((!StringUtils.isNotBlank(javascript)) ? JAVASCRIPT_IN : FUNCTION_IN)
                        .append(" is not valid");
                appendErrorMessage(errorMsg.toString());
                return retVal;
            }

            //parses the javascript to extract function parameters
            String declaration = functionDeclaration(javascript, function.trim());
            // Falls back to the whole script when the named function is not declared in a
            // recognized form, so the parameters then come from the first "function" text in the
            // script. Example: for "var add = function(a, b) {...}" and FUNCTION "add", the
            // declaration is "function(a, b) {...}" and argList becomes ["a", "b"].
            argList = getFunctionParams(declaration != null ? declaration : javascript);

            // first tell the user what we are going to do for him
            inputArgs.forEach((k, v) -> {
                appendStatusMessage("\n" + k + ": " + (v != null ? v.toString() : ""));
            });

            // Seeds CONSOLE and RESULT so both keys exist in the output even if the script never
            // writes them; with logging off, CONSOLE is not seeded.
            appendConsole("");
            setPluginOutValue(RESULT_OUT, "");

            // fetch global object
            Object global = engine.eval("this"); // get hold of global obj
            // The global object and the Object constructor are fetched for the bindProperties call
            // below, which takes the target object as its first argument.
            Object jsObject = engine.eval("Object"); // get hold of Object

            // evaluated the specified JavaScript
            try {
                // Top-level statements run here, before the plugin's members are bound to the
                // global object, so only code inside the invoked function can rely on calls such
                // as setPluginOutValue.
                engine.eval(javascript);
            } catch (ScriptException e) {
                appendErrorMessage(
                        "ScriptException(): Error while eval() :\n\n " + e.getMessage());
                Log.warn(getWfKey(), this.getClass(), "ScriptException: ", e);
                return retVal;
            }

            // execute the entered javascript function
            Invocable inv = (Invocable) engine;

            // bind this plugin's members onto the global object
            inv.invokeMethod(jsObject, "bindProperties", global, this);

            // set the variable based on execute status
            String invokeSuccessMessage = "\nExecuted invoke function successfully\n";

            // Nashorn's Object.bindProperties, called just above, exposes this plugin's public
            // methods and fields as global names; this is what lets the function write outputs and
            // console lines.
            try {
                // Invoking function with/without arguments
                Object returnValue = null;
                String functionName = inputArgs.get(FUNCTION_IN);
                if (null != argList && argList.size() > 0) {
                    Object []params = new Object[argList.size()];
                    for (int i = 0; i < argList.size(); i++) {
                        // Each parameter takes the inbound value whose key equals its name, so
                        // values reach the function as strings, and a parameter with no matching
                        // argument gets null. Example: parameters ["a", "b"] with inputs a="1" and
                        // b="2" invoke add("1", "2").
                        params[i] =  inputArgs.get(argList.get(i));
                    }
                    
                    // The name is trimmed here to match the trimmed name used to locate the
                    // declaration.
                    returnValue = inv.invokeFunction(functionName.trim(),params);
                } else {
                    returnValue = inv.invokeFunction(functionName.trim());
                }

                // The return value is stored as its toString text, and a null return becomes an
                // empty RESULT.
                retVal.put(JavaScriptPlugin.RESULT_OUT, returnValue != null ? returnValue.toString() :"" );
            } catch (NoSuchMethodException | ScriptException e) {
                invokeSuccessMessage = "\nExecute invoke function failed\n";
                appendErrorMessage(
                        "\n\n JavascriptPlugin(): Error while invoking : " + e.getMessage());
                Log.warn(getWfKey(), this.getClass(), "Exception: ", e);
            }

            appendStatusMessage(invokeSuccessMessage);
            // Every output entry is echoed as a status line, subject to showLog like the inbound
            // echo earlier.
            retVal.forEach((k, v) -> {
                appendStatusMessage("\n" + k + ": " + (v != null ? v.toString() : ""));
            });

        } catch (Exception e) {
            // Anything not handled above, such as a failure in the global lookups or the binding,
            // is logged here, and whatever retVal already holds is returned.
            appendErrorMessage(
                    "JavascriptPlugin(): Error while returning :\n\n " + e.getMessage());
            Log.error(getWfKey(), this.getClass(), "Exception: ", e);
        }

        return retVal;
    }

    @Override
    public ArrayList getOutboundMapNames() {
        ArrayList<String> outboundMapNames = new ArrayList<String>();
        outboundMapNames.add(CONSOLE_OUT);
        outboundMapNames.add(RESULT_OUT);
        return outboundMapNames;
    }

    @Override
    public ArrayList getInboundArgumentNames() {
        ArrayList<String> inboundArgumentNames = new ArrayList<String>();
        inboundArgumentNames.add(JAVASCRIPT_IN);
        inboundArgumentNames.add(FUNCTION_IN);
        inboundArgumentNames.add(DEBUG_IN);
        return inboundArgumentNames;
    }

    // collects the names of functions declared as "var name = function"
    public List<String> getFunctionNames(String javascript) {
    	
    	List<String> func = new ArrayList<String>(1);
        if (javascript != null) {
            String []lines= javascript.split("\n");
            try {
                if (lines != null && lines.length > 0) {
                    for (String line : lines) {
                        // Lines containing Java.type or setPluginOutValue are skipped, so they
                        // never contribute names even if they also contain "function".
                        // Declarations written as "function name(...)" are not collected; only var
                        // assignments are.
                        if (line != null && !line.isEmpty() && !line.contains("Java.type") && !line.contains("setPluginOutValue")  ) {
                            if(line.trim().startsWith("var")) {
                                // Splitting on the whole word var lets one line hold several
                                // declarations: "var f = function(x) {" yields the segment " f =
                                // function(x) {" and the name f. A segment containing "function"
                                // but no "=" makes substring throw, and that surfaces as a
                                // BridgeGateException.
                                String []parts = line.split("\\bvar\\b");
                                String strEmpty = "";
                                for (String segment : parts) {
                                    if (segment.contains("function")) {
                                        int idx = segment.indexOf("=");
                                        strEmpty = segment.substring(0, idx).trim();
                                        func.add(strEmpty);
                                    }
                                }
                            }
                        }
                    }
    
                }
            } catch (Exception e) {
            	Log.debug(getWfKey(), this.getClass(), "Exception: " ,e);
                throw new BridgeGateException(e.getMessage());
            }            
        } 
        return func;
    }
     
        
    // get parameter of given function
    public List<String> getParameterFunction(String javascript, String inBoundVal) {
    	List<String> func = new ArrayList<String>(1);
        // A null or empty function name yields an empty list, as does a name whose declaration
        // functionDeclaration cannot find.
        if (null != inBoundVal && inBoundVal.length() > 0) {
            // Parameters are read from the declaration of the named function, written either as
            // "var name = function(...)" or as "function name(...)".
            String declaration = functionDeclaration(javascript, inBoundVal.trim());
            if (declaration != null) {
                func = getFunction(declaration);
            }
        }
        return func;
    }

    // text of the named function's declaration from its parameter list on, prefixed with "function"
    private String functionDeclaration(String javascript, String name) {
        // Pattern.quote makes the name match literally, so characters such as $ in it are not read
        // as regex syntax.
        String q = Pattern.quote(name);
        // Accepts either "function name(" or "name = function(", optionally with a name after
        // function. The lookbehind rejects a match preceded by a word character, $ or a dot, so
        // "obj.add = function" and "myadd = function" do not match "add". m.end() - 1 is the index
        // of the "(", so "var add = function (a) {}" gives "function(a) {}".
        Matcher m = Pattern.compile("(?:\\bfunction\\s+" + q + "|(?<![\\w$.])" + q
                + "\\s*=\\s*function\\b[\\w$\\s]*)\\s*\\(").matcher(javascript);
        return m.find() ? "function" + javascript.substring(m.end() - 1) : null;
    }

    
    //get parameter names of the first function in the given javascript
    public List<String> getFunction(String javascript) {

        List<String> list = new ArrayList<String>(1);
        // With no "function" text, split returns a single element and st[1] throws; the catch
        // below logs this and the list stays empty.
        String[] st = javascript.split("function");
        if (st != null && st.length > 0) {
            try {
                invokeFunction(javascript, list, st[1]);
            } catch (Exception e) {
            	Log.debug(getWfKey(), this.getClass(), "Exception: " ,e);
            }
        }
        return list;
    }

    
    //adds the parameter names found before the first ")" to the list
    private void invokeFunction(String javascript, List<String> list, String string) {

        if (string != null && !string.isEmpty()) {
            String stEmpty = "";
            // Everything up to the first ")" is taken as the parameter list. Without a ")", idx is
            // -1 and substring throws; the failure is logged and nothing is added.
            int idx = string.indexOf(")");
            try {
                stEmpty = string.substring(0, idx);
            } catch (Exception e) {
            	Log.debug(getWfKey(), this.getClass(), "Exception: " ,e);
            }
            if (stEmpty != null && stEmpty.length() > 0) {
                stEmpty = stEmpty.trim();
                if (stEmpty.startsWith("(")) {
                    stEmpty = stEmpty.substring(1);
                }
                if (stEmpty.contains(",")) {
                    String[] st2 = stEmpty.split(",");
                    for (String name : st2) {
                        if (name != null && !name.isEmpty()) {
                            // Whitespace, including line breaks inside the list, is removed:
                            // "(a,\n b) {" yields "a" and "b".
                            list.add(name.trim().replaceAll("(\\r|\\n|\\s)", ""));
                        }
                    }
                } else {
                    list.add(stEmpty.trim().replaceAll("(\\r|\\n|\\s)", ""));
                }
            }
        }
    }
    
    
    
    //get output names from the setPluginOutValue calls in the script
    private List<String> getOutboundFunction(String key, String value){
        List<String> list = new ArrayList<String>(1);
    	String []parts = null;
        // Each segment after a setPluginOutValue occurrence that starts with "(" is treated as one
        // call, so the text before the first call is skipped. The first argument, with surrounding
        // double quotes stripped, becomes an output name: setPluginOutValue("TOTAL", sum) gives
        // TOTAL. A call segment with no ")" makes substring throw, which is rethrown as a
        // BridgeGateException.
        if (key != null && key.contains("setPluginOutValue")) {
              parts = key.split("setPluginOutValue");
            if (parts != null && parts.length > 0) {
                for (String part : parts) {
                    try {
                        if (part != null && !part.isEmpty() && part.trim().startsWith("(")) {
                            String stEmpty = "";
                            int idx = part .indexOf(")");
                            try {
                                stEmpty = part .substring(0, idx);
                            } catch (Exception e) {
                            	Log.debug(getWfKey(), this.getClass(), "Exception: " ,e);
                            	throw new BridgeGateException(e.getMessage());
                            }
                            if (stEmpty != null && stEmpty.length() > 0) {
                                stEmpty = stEmpty.trim();
                                if (stEmpty.startsWith("(")) {
                                    stEmpty = stEmpty.substring(1);
                                }
                                if (stEmpty.contains(",")) {
                                    String st2[] = stEmpty.split(",");
                                    if (st2 != null && st2.length > 0) {
                                     String funName = st2[0].trim().replaceAll("^\"|\"$", "");
                                       list.add(funName);
                                    }
                                } else {
                                    list.add(stEmpty.trim());
                                }
                            }
                        }
                    } catch (Exception e) {
                    	Log.debug(getWfKey(), this.getClass(), "Exception: " ,e);
                    	throw new BridgeGateException(e.getMessage());
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * Reads the parameter list of the first "function" in the text, between the first "(" and the
     * first ")" after it, with whitespace removed from each name. Given a declaration from
     * functionDeclaration, this is the named function's list. With no "function" text, data[1]
     * throws, and execute's outer catch reports it.
     */
    public List<Object> getFunctionParams(String javascript) {
    	List<Object> list = new ArrayList<Object>();
        String[] data = javascript.split("function");
        String functionParam = data[1].substring(data[1].indexOf("(") + 1, data[1].indexOf(")"));
        
        if (functionParam.contains(",")){
            String []params = functionParam.split(",");
            for(String param : params) 
            	list.add(param.replaceAll("\\s+","")); 
        } else 
        	list.add(functionParam.replaceAll("\\s",""));
        
        return list;
    }
     
    @Override
    public ArrayList getInboundArgumentNames(Plugin plugin) {
        ArrayList<Object> inboundArgumentNames = new ArrayList<Object>();
        // A JAVASCRIPT field being present, even with an empty value, switches to script-derived
        // names; otherwise the fixed list from the no-argument overload is returned.
        if (plugin != null && plugin.getInboundFieldList() != null  && (hasJavascript(plugin.getInboundFieldList()) )) {
            inboundArgumentNames.add(JAVASCRIPT_IN);
            ArrayList<String> debugValues = new ArrayList<String>();
            String inValue = getInValue(JAVASCRIPT_IN, plugin.getInboundFieldList());
            List<String> key = getFunctionNames(inValue);
            if (null != key && !key.isEmpty()) {
                // When the script declares var-assigned functions, FUNCTION becomes a choice among
                // their names; otherwise it stays a free-text argument.
                inboundArgumentNames.add(new PluginInboundArg(FUNCTION_IN, key.toArray(new String[0])));
            } else {
                inboundArgumentNames.add(FUNCTION_IN);
            }
            try {
                String inBoundVal = getInValue(FUNCTION_IN, plugin.getInboundFieldList());
                debugValues.add("TRUE");
                debugValues.add("FALSE");
                // Get Debug Values                  
                inboundArgumentNames.add(new PluginInboundArg(JavaScriptPlugin.DEBUG_IN, debugValues));
                // The selected function's parameter names are appended as further inbound
                // arguments, which is how execute later finds a value for each parameter by key.
                // Example: choosing add from "var add = function(a, b)" adds arguments a and b.
                List<String> paramNames = getParameterFunction(inValue, inBoundVal);
                if (null !=  paramNames && !paramNames.isEmpty()) {
                	for(String name: paramNames) {
                		inboundArgumentNames.add(name);
                	}
                }
            } catch (Exception e) {
            	// Arguments added before a parse failure are kept; the failure is only logged.
            	Log.debug(getWfKey(), this.getClass(), "Exception: " ,e);
            }
        } else
            inboundArgumentNames = (ArrayList<Object>) getInboundArgumentNames();
        return inboundArgumentNames; 
    }
    
    @Override
    public ArrayList getOutboundMapNames(Plugin plugin) {
        ArrayList<String> outboundMapNames = new ArrayList<String>();
        if (plugin != null && plugin.getInboundFieldList() != null && (hasJavascript(plugin.getInboundFieldList()))) {
            outboundMapNames.add(JavaScriptPlugin.CONSOLE_OUT);
            outboundMapNames.add(RESULT_OUT);
            String outValue = getInValue(CONSOLE_OUT, plugin.getInboundFieldList());
            String inValue = getInValue(JAVASCRIPT_IN, plugin.getInboundFieldList());
            // Output names are read from the configured script's setPluginOutValue calls, so each
            // key the script publishes can be mapped; a malformed call throws out of this method.
            List<String> names = getOutboundFunction(inValue,outValue);
            if (null != names && !names.isEmpty()) {
            	for(String name: names) {
            		outboundMapNames.add(name);
            	}
            }
        } 
        else
            outboundMapNames = (ArrayList<String>) getOutboundMapNames();
        
        return outboundMapNames;
    }

    /**
     * Checks only that a Field named JAVASCRIPT exists; its value is not examined, and entries
     * that are not Fields are ignored.
     */
    private boolean hasJavascript(List<Object> inboundFieldList) {
        boolean hasJavascript = false;
        for (Object inboundField : inboundFieldList) {
            if (inboundField instanceof Field) {
                if (JAVASCRIPT_IN.equals(((Field) inboundField).getArgName())) {
                    hasJavascript = true;
                    break;
                }
            }
        }
        return hasJavascript;
    }

    /**
     * Returns the value of the first Field with the given name, or an empty string when no Field
     * has that name.
     */
    private String getInValue(String argName, List<Object> inboundFieldList) {
        String retVal = ""; 
        for (Object inboundField : inboundFieldList) {
            if (inboundField instanceof Field) {
                if (argName.equals(((Field) inboundField).getArgName())) {
                    retVal = ((Field) inboundField).getValue();
                    break;
                }
            }
        }
       return retVal;
    }
    
}
