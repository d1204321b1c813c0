/*
 * Holds one warning's name, workflow group, type and numeric code, with a MessageFormat text whose
 * placeholders are filled in order. Callers add values through setNextPlaceHolder, and getMessage
 * then formats them. setMessage replaces the pattern and discards any values already collected, so
 * it must be called before the placeholders are added.
 */
package com.norsalor.bridgegate.warnings;

import java.text.MessageFormat;
import java.util.ArrayList;

public class Warning {

    String name;
    String workflowGroup;
    String type;
    int code;
    MessageFormat msgFormat;   
    ArrayList<Object> formatArgs;

    public Warning() {
    }

    public Warning(String name, String workflowGroup, String type, int code, String message) {
        this.name = name;
        this.workflowGroup = workflowGroup;
        this.type = type;
        this.code = code;
        msgFormat = new MessageFormat(message);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getWorkflowGroup() {
        return workflowGroup;
    }

    public void setWorkflowGroup(String workflowGroup) {
        this.workflowGroup = workflowGroup;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        if (formatArgs == null) {
            // With no values collected, the pattern is formatted with a null argument array, so
            // its placeholders are not substituted.
            return msgFormat.format(null);
        }
        else{
            String formattedMsg = msgFormat.format(formatArgs.toArray());
            //append arguments that have no placeholder
            
            int placeholderCount = msgFormat.getFormats().length;
            int argCount = formatArgs.size();
            
            // Values beyond the pattern's count of format elements are appended straight after the
            // text with no separator; for example, pattern "Bad {0}" with values X and Y gives
            // "Bad XY".
            if (argCount > placeholderCount) {
                for(int i = placeholderCount; i< argCount; i ++){
                    formattedMsg += formatArgs.get(i);
                }
            }
            return formattedMsg;
        }
    }

    public void setMessage(String message) {
        msgFormat = new MessageFormat(message);
        formatArgs = null;
    }
    
    public void setNextPlaceHolder(String m){
        // Values are kept in the order they are added, so the first call fills {0}, the second
        // fills {1}, and so on.
        if (formatArgs == null) formatArgs = new ArrayList<Object>(1);
        formatArgs.add(m);
    }

    @Override
    public String toString() {
        return "Warning (" + code + "):(" + type + "):" + getMessage();
    }
}
