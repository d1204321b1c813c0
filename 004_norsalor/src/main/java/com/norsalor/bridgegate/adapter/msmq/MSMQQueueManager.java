/*
 * Holds a queue's host, name and flags and derives two MSMQ names from them: a backslash-separated
 * path name and a DIRECT format name. The format name picks a TCP or OS address prefix from the
 * host's form and a queue part from the public and dead-letter flags. It is cached on first use,
 * which stays valid because no field changes after construction.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.norsalor.bridgegate.util.TextUtil;

import java.io.Serializable;

public class MSMQQueueManager implements Serializable {
	private static final long serialVersionUID = 1L;
	
	private String host;
	private String queueName;
	private boolean isPublic;
	private boolean isDeadLetter;
	private boolean isTransactional;
	
	public MSMQQueueManager(String host, String queueName, boolean isPublic, boolean isDeadLetter) {
		init(host, queueName, isPublic, isDeadLetter, isTransactional);
	}
	
	public MSMQQueueManager(String host, String queueName, boolean isPublic) {
		init(host, queueName, isPublic, false, false);
	}

	private void init(String _host, String _queueName, boolean _isPublic, boolean _isDeadLetter, boolean _isTransactional) {
		this.host = _host;
		this.queueName = _queueName;
		this.isPublic = _isPublic;
		this.isDeadLetter = _isDeadLetter;
		this.isTransactional = _isTransactional;		
	}
	
	/**
	 * Example: host "srv" with private queue "orders" gives "srv\PRIVATE$\orders"; if public,
	 * "srv\orders".
	 */
	public String getPathName() {
		StringBuilder pathName = new StringBuilder();
		pathName.append(host).append("\\");
		if (!isPublic) {
			pathName.append("PRIVATE$\\");
		}
		pathName.append(queueName);
		return pathName.toString();	
	}
	
	/**
	 * Built lazily and kept; it is not transient, so a serialized instance carries its cached
	 * value.
	 */
	private String formattedName = null;
	public String getFormattedName() {
		if (formattedName == null) {
			formattedName = "DIRECT=" + getAddressSpec() + "\\" + queueSpec();
		}
		return formattedName;
	}

	/**
	 * Generates a queue specification that supports MSMQ format conventions.
	 */
	private String queueSpec() {
		// Public dead-letter queues map to the system queue names, choosing DeadXact or DeadLetter
		// by the transactional flag.
		if (isDeadLetter) {
			if (isPublic) {
				if (isTransactional) {
					return "system$;DeadXact";
				} else {
					return "system$;DeadLetter";
				}
			} else {
				return "private\\" + queueName;
			}
		} else {
			if (isPublic){
				return queueName;
			} else {
				return "private$\\" + queueName;
			}
		}
	}

	private String getAddressSpec() {
		// Pattern.matcher throws NullPointerException on a null host, so a host is required before
		// a format name is requested.
		if (TextUtil.IPV4_PATTERN.matcher(host).matches() ||
				(TextUtil.IPV6_PATTERN.matcher(host).matches())) {
			return "TCP:" + host;
		} else {
			return "OS:" + host;
		}
	}

	public String getHost() {
		return host;
	}

	public String getQueueName() {
		return queueName;
	}

	public boolean isPublic() {
		return isPublic;
	}

	public boolean isDeadLetter() {
		return isDeadLetter;
	}
	
	public boolean isTransactional() {
		return isTransactional;
	}
}
