/*
 * Holds the outcome of a send: a success flag, a message text and a return code. The no-argument
 * constructor leaves success false and both strings null; the three-argument constructor or the
 * setters fill them in.
 */
package com.norsalor.email;

import java.io.Serializable;

public class EmailResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	private boolean success = false;
    private String message  = null;
    private String returnCode = null;
    

    /**
     *
     * Constructor
     *
     */
    public EmailResponse() {

    	
    	
    }
    public EmailResponse(boolean p_positive, String p_message, String p_code) {
    	this.success = p_positive;
    	this.message = p_message;
    	this.returnCode = p_code;
    	
    }
    public void setPositiveComplete(boolean p_positive) {
    	this.success = p_positive;
    }
    public void setMessage(String p_message) {
    	this.message = p_message;
    }
    
    public void setReturnCode(String p_code) {
    	this.returnCode = p_code;
    }
    public String getMessage() {
    	return this.message;
    }
    public String getReturnCode() {
    	return this.returnCode;
    }
    public boolean isPositiveCompletion() {
    	return success;
    }   
}
