/*
 * Holds one web-service operation: its name, SOAP action, and request and response workflow groups
 * and templates. It converts to and from a map keyed by WS_* attribute names, and provides a
 * lookup of an operation by SOAP action within a list.
 */
package com.norsalor.bridgegate;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Operation extends TemplateItem implements Serializable, Cloneable{
	private static final long serialVersionUID = -5831117834408211689L;
	private String requestWorkFlowGroup;
	private String responseWorkFlowGroup;
	private String requestTemplate;	
	private String responseTemplate;
	private String soapAction;
	
	
	public Operation(){}
	
	public String getSoapAction() {
		return soapAction;
	}
	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}
	/**
	 * Keys must be Strings and values are cast to String. Unrecognised keys and null keys are
	 * skipped, and fields whose keys are absent stay null.
	 */
	public Operation(Map map){
		for(Object obj : map.keySet()){
			if(obj !=null){
				String key = (String)obj;
				if(key.equals("WS_OPERATION_NAME"))
					setName((String) map.get(key));
				if(key.equals("WS_OP_REQ_WF_GROUP"))
					setRequestWorkFlowGroup((String)map.get(key));
				if(key.equals("WS_OP_RES_WF_GROUP"))
					setResponseWorkFlowGroup((String)map.get(key));
				if(key.equals("WS_OP_REQ_WF_TEMP"))
					setRequestTemplate((String)map.get(key));
				if(key.equals("WS_OP_RES_WF_TEMP"))
					setResponseTemplate((String)map.get(key));
				if(key.equals("WS_OP_SOAP_ACTION"))
					setSoapAction((String)map.get(key));
			}
		}
	}
	
	 /**
	  * Uses the same keys the map constructor reads, so new Operation(op.getAttribs()) restores
	  * all six fields; null values are stored as null entries.
	  */
	 public HashMap getAttribs(){
	    	HashMap map = new HashMap();
	    	map.put("WS_OPERATION_NAME", getName());
	    	map.put("WS_OP_REQ_WF_GROUP" ,getRequestWorkFlowGroup());
	    	map.put("WS_OP_RES_WF_GROUP" ,getResponseWorkFlowGroup());
	    	map.put("WS_OP_REQ_WF_TEMP" ,getRequestTemplate());
	    	map.put("WS_OP_RES_WF_TEMP" ,getResponseTemplate());
	    	map.put("WS_OP_SOAP_ACTION" ,getSoapAction());
	    	return map;
	    }
	 
	public String getRequestWorkFlowGroup() {
		return requestWorkFlowGroup;
	}
	public void setRequestWorkFlowGroup(String requestWorkFlowGroup) {
		
		this.requestWorkFlowGroup = requestWorkFlowGroup;
	}
	public String getResponseWorkFlowGroup() {
		return responseWorkFlowGroup;
	}
	public void setResponseWorkFlowGroup(String responseWorkFlowGroup) {
		this.responseWorkFlowGroup = responseWorkFlowGroup;
	}
	public String getRequestTemplate() {
		return requestTemplate;
	}
	public void setRequestTemplate(String requestTemplate) {
		this.requestTemplate = requestTemplate;
		
	}
	public String getResponseTemplate() {
		return responseTemplate;
	}
	public void setResponseTemplate(String responseTemplate) {
		this.responseTemplate = responseTemplate;		
	}
	
	public String toString(){
		return "Operation Detail:"
				+"\nName="+getName()
				+"\nSoapAction="+getSoapAction()
				+"\nRequestWorkFlowGroup="+getRequestWorkFlowGroup()
				+"\nResponseWorkFlowGroup="+getResponseWorkFlowGroup()
				+"\nRequestTemplate="+getRequestTemplate()
				+"\nResponseTemplate="+getResponseTemplate();
	}
	
	/**
	 * Linear search that returns the first operation whose SOAP action equals the argument, or
	 * null when none matches; the list must not be null.
	 */
	public static Operation getOperationBySoapAction(List<Operation> operationlist,String soapAction){
		Operation operation = null;
		for(Operation ope:operationlist){
			if(ope.getSoapAction().equals(soapAction)){
				return ope;
			}
		}
		return operation;
	}
}
