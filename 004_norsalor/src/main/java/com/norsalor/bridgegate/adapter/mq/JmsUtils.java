/*
 * Builds a JNDI InitialContext set up only with the given context factory class name and provider
 * URL; no credentials or other environment entries are added.
 */
package com.norsalor.bridgegate.adapter.mq;

import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

public class JmsUtils {

  protected Context getInitialContext(String className, String providerUrl) throws NamingException {
    Properties props = new Properties();
    props.put(Context.INITIAL_CONTEXT_FACTORY, className);
    props.put(Context.PROVIDER_URL, providerUrl);
    return new InitialContext(props);
  }


}
