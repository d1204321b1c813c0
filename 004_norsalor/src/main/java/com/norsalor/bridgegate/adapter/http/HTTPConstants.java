package com.norsalor.bridgegate.adapter.http;

/**
 * Names of the HTTP headers the HTTP adapters read and set.
 */
public final class HTTPConstants
{
	private HTTPConstants()
	{
	}

	/**
	 * Holder of header name strings only; the private constructor keeps it from being
	 * instantiated.
	 */
	public static final class Headers
	{
		public static final String CONTENT_TYPE = "Content-Type";
		public static final String CONTENT_LENGTH = "Content-Length";
		public static final String SOAP_ACTION = "SOAPAction";
		public static final String REFERER = "Referer";

		private Headers()
		{
		}
	}
}
