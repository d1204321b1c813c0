/*
 * A Condition that carries an error handler's id and name, read from ERROR_HANDLER_ID and
 * ERROR_HANDLER_NAME, and prints as the name.
 */
package com.norsalor.bridgegate;

import java.util.HashMap;

public class ErrorCondition extends Condition
{
    private static final long serialVersionUID = 1L;
 	private String errorHandlerId = "";
	private String errorHandlerName = "";
	
 	/**
 	 * A missing key replaces the "" default with null, so toString can then return null.
 	 */
 	public ErrorCondition(final HashMap attribs)
 	{
  	errorHandlerId = (String)attribs.get("ERROR_HANDLER_ID");
  	errorHandlerName = (String)attribs.get("ERROR_HANDLER_NAME");
 	}

 	public String getErrorHandlerId() {
  	return errorHandlerId;
 	}

 	public String getErrorHandlerName() {
  	return errorHandlerName;
 	}

 	public void setErrorHandlerId(String string) {
  	errorHandlerId = string;
 	}

 	public void setErrorHandlerName(String string) {
  	errorHandlerName = string;
 	}
    
    public String toString()
    {
        return this.errorHandlerName;
    }

}
