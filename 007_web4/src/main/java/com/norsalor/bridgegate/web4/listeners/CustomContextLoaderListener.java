/*
 * Gives Spring a ContextLoader that acts while the root web application context is customized,
 * before refresh. It makes sure the BridgeGate controller exists and, only in proxy mode, adds
 * BGProxyBeanFactoryPostProcessor to the context.
 */
package com.norsalor.bridgegate.web4.listeners;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.web4.control.BGProxyBeanFactoryPostProcessor;

import javax.servlet.ServletContext;

import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoader;
import org.springframework.web.context.ContextLoaderListener;

public class CustomContextLoaderListener extends ContextLoaderListener {

	@Override
	protected ContextLoader createContextLoader() {
		return new ContextLoader() {
			@Override
			protected void customizeContext(ServletContext servletContext, ConfigurableWebApplicationContext applicationContext) {
				super.customizeContext(servletContext, applicationContext);
		
				// make sure the controller is initialised before the proxy flag is read
				BridgeGateController.getInstance();
		
				if(BridgeGateController.isBGProxy){
					// Post-processors added here run when the context is refreshed, before any
					// bean is created.
					applicationContext.addBeanFactoryPostProcessor(new BGProxyBeanFactoryPostProcessor());
				}
		
			}
		};
	}

}
