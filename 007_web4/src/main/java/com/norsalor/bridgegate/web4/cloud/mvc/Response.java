package com.norsalor.bridgegate.web4.cloud.mvc;

import java.util.Map;

/**
 * A class to represent a response to the cloud upload service.  This provides the model and HTTP response code so that
 * data can be returned easily.
 */
public class Response {
	/**
	 * The HTTP status the controller sets on the response, while the model is serialized as the
	 * JSON body.
	 */
	private final int resultCode;
	private final Map<String, Object> model;
	
	public Response(final int resultCode, final Map<String, Object> model) {
		this.resultCode = resultCode;
		// The map is kept as given, so later changes to it show in the serialized output.
		this.model = model;
	}
	
	/**
	 * @return the resultCode
	 */
	public int getResultCode() {
		return resultCode;
	}
	
	/**
	 * @return the model
	 */
	public Map<String, Object> getModel() {
		return model;
	}
}
