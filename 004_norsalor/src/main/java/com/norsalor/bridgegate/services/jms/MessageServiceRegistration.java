/*
 * Registers services with a messaging component and removes them by service or by string key.
 */
package com.norsalor.bridgegate.services.jms;

import com.norsalor.bridgegate.services.Service;

public interface MessageServiceRegistration {
	void register(Service svc);
	void remove(Service svc);
	void remove(String key);
}
