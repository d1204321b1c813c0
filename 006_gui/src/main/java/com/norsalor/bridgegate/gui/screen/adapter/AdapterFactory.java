/*
 * Builds the SWT settings panel for an inbound or outbound adapter inside a ViewForm. Each create
 * method disposes the form's current content and makes a fresh Composite with a FormLayout. It
 * then picks an AdapterBase subclass by matching the type string against fixed names, and
 * otherwise loads a class of that name from this package through AdapterClassLoader. The chosen
 * adapter is stored in a shared static field and initialized with the composite, both attribute
 * maps and the direction flag ORed with the caller's dialog mode. The composite is returned even
 * when no adapter was found, in which case it stays empty.
 */
package com.norsalor.bridgegate.gui.screen.adapter;

import com.norsalor.bridgegate.adapter.AdapterClassLoader;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ViewForm;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;

/**
 *
 * for create Inboud and Outboud Adapters
 */
public class AdapterFactory {

	/**
	 * Holds the adapter from the most recent createInboundAdapter call; every call replaces it,
	 * and it becomes null when the type is unknown and class loading fails.
	 */
	public static AdapterBase inboundAdapter;
	/**
	 * Same rule as inboundAdapter, but set by createOutboundAdapter.
	 */
	public static AdapterBase outboundAdapter;

	/**
	 * Each flag is a distinct single bit, so any of them can be ORed with INBOUND or OUTBOUND
	 * without overlap, e.g. INBOUND | DATA_CONNECTION_DIALOG = 16 | 8 = 24.
	 */
	public final static int WORKFLOW_SCREEN = 2;
	public final static int ERROR_HANDLER_SCREEN = 4;

	public final static int DATA_CONNECTION_DIALOG = 8;

	/**
	 * Inbound Adapter
	 */
	public final static int INBOUND = 16;

	/**
	 * Outbound Adapter
	 */
	public final static int OUTBOUND = 32;

	
	
	
	/**
	 * The view's layout data must be a FormData and its content a Composite or null, otherwise the
	 * casts throw ClassCastException.
	 */
	public static Composite createInboundAdapter(String aType, 
            ViewForm view , HashMap<?, ?> attributeMap , 
            HashMap<?, ?> predefinedAttrMap , int dialogMode) {


		// Disposing the old panel first means the new composite replaces it instead of sitting
		// beside it as another child of the view.
		Composite comp = (Composite) view.getContent();
		if (comp != null) {
			if (!comp.isDisposed()) {
				comp.dispose();
			}
		}
        
        
		// Both MQ names get a fixed height of 340; every other type resets the height to -1,
		// SWT.DEFAULT, so the view takes its preferred size.
		if ("MQ Series".equals(aType) || "BridgeGateMQSeries".equals(aType)) {
			((FormData) view.getLayoutData()).height = 340;
		} else {
			((FormData) view.getLayoutData()).height = -1;
		}
							

		// The composite is created before an adapter is chosen, so the caller always gets a panel
		// back, even an empty one.
		Composite cAdapter = new Composite(view, SWT.NONE);
		cAdapter.setLayout(new FormLayout());

		if ("BridgeGateFTP".equals(aType)) {
			inboundAdapter = new BridgeGateFTPAdapter();
		} else if ("BridgeGateSocket".equals(aType)) {
			inboundAdapter = new BridgeGateSocketAdapter();
		}else if("Command Prompt".equals(aType)){
			inboundAdapter = new CommandPromptAdapter();	
		}else if("DATABASE".equals(aType)){
			inboundAdapter = new DatabaseAdapter();
		}else if("EMAIL".equals(aType)){
			inboundAdapter = new EmailAdapter();
		}else if("FILE".equals(aType)){
			inboundAdapter = new FileAdapter(); 
		}else if("FTP".equals(aType)){
			inboundAdapter = new FTPAdapter();	
		}else if("HTTP".equals(aType)){
			inboundAdapter = new HTTPAdapter();
		}else if("JMS".equals(aType)){
			inboundAdapter = new JMSAdapter();
		}else if("BridgeGateJMS".equals(aType)){
			inboundAdapter = new BridgeGateJMSAdapter();
		}else if("SERVLET".equals(aType)) {
			inboundAdapter = new ServletAdapter(); 
		}else if("SOCKET".equals(aType)){
			inboundAdapter = new SocketAdapter();
		}else if ("SSH".equals(aType)) {
			inboundAdapter = new SSHAdapter();
		}else if("SALESFORCE".equals(aType)){
			inboundAdapter = new SalesForceAdapter();
		}else if ("MQ Series".equals(aType)) {
			inboundAdapter = new MQAdapter();
		}else if("ActiveMQ".equals(aType)){
			inboundAdapter = new ActiveMQAdapter();
		}else if("AmazonSQS".equals(aType)){
			inboundAdapter = new AmazonSQSAdapter();
		}else if("MSMQ".equals(aType)){
			inboundAdapter = new MSMQAdapter();
		}else if ("AS2".equals(aType)) {
			inboundAdapter = new AS2Adapter();
		}else if ("Web Service".equals(aType)){
			inboundAdapter = new WebServiceAdapter();
		}else if ("BridgeGateWebService".equals(aType)) {
			inboundAdapter = new BridgeGateWebServiceAdapter();
		}else if("SESSION DATA".equals(aType)){
			inboundAdapter = new SessionDataAdapter();
		}else if ("Data Stream".equals(aType)) {
			inboundAdapter = new DataStreamAdapter();	
		}else if ("Synchronous Response".equals(aType)) {
			inboundAdapter = new SynchronousResponseAdapter();
		}else if ("BridgeGateHTTP".equals(aType)) {
			inboundAdapter =  new BridgeGateHTTPAdapter();

		} else if ("BridgeGateMSMQ".equals(aType)) {
			inboundAdapter = new BridgeGateMSMQAdapter();
		} else if ("BridgeGateMQSeries".equals(aType)) {
			// This name shares MQAdapter with "MQ Series".
			inboundAdapter = new MQAdapter();
		} else if ("BridgeGateUDP".equals(aType)) {
			inboundAdapter = new BridgeGateUDPAdapter();

		}
		else {
			// Cleared before the lookup so a failed load leaves null rather than the previous
			// call's adapter.
			inboundAdapter = null;
     		try {
    			AdapterClassLoader acl = new AdapterClassLoader();
    			// Unmatched names are taken as simple class names in this package, e.g. "Foo"
    			// becomes com.norsalor.bridgegate.gui.screen.adapter.Foo; any Throwable, including
    			// a ClassCastException when the class is not an AdapterBase, leaves the field
    			// null.
    			Class<?> adapterClass = acl.findClass("com.norsalor.bridgegate.gui.screen.adapter." + aType);
    			if(adapterClass != null)
    				inboundAdapter = (AdapterBase)adapterClass.newInstance();    			
    		} catch (Throwable e) {
    		}
		}
		
		// The mode passed on is, for example, INBOUND | DATA_CONNECTION_DIALOG = 24.
		if (inboundAdapter != null) {
			// init the Adapter

			inboundAdapter.init(cAdapter, attributeMap, predefinedAttrMap , INBOUND | dialogMode);
		}

		return cAdapter;
	}

	
	/**
	 * Unlike the inbound path, the height is only set for "MQ Series" (to 320), so other types
	 * keep whatever height the view's FormData already had. Names missing from this chain, such as
	 * "BridgeGateSocket" or "SESSION DATA", fall through to the class loader.
	 */
	public static Composite createOutboundAdapter(String aType, ViewForm view,
			HashMap<?, ?> attributeMap, HashMap<?, ?> predefinedAttrMap, int dialogMode) {

		Composite comp = (Composite) view.getContent();
		if (comp != null) {
			if (!comp.isDisposed()) {
				comp.dispose();
			}
		}

		Composite cAdapter = new Composite(view, SWT.NONE);
		cAdapter.setLayout(new FormLayout());

		if ("BridgeGateFTP".equals(aType)) {
				outboundAdapter = new BridgeGateFTPAdapter();
		} else if ("Command Prompt".equals(aType)) {
			outboundAdapter = new CommandPromptAdapter();			
		} else if ("DATABASE".equals(aType)) {
			outboundAdapter = new DatabaseAdapter();
		} else if ("EMAIL".equals(aType)) {
			outboundAdapter = new EmailAdapter();
		} else if ("FILE".equals(aType)) {
			outboundAdapter = new FileAdapter();
		} else if ("FTP".equals(aType)) {
			outboundAdapter = new FTPAdapter();
		} else if ("HTTP".equals(aType)) {
			outboundAdapter = new HTTPAdapter();
		} else if ("JMS".equals(aType)) {
			outboundAdapter = new JMSAdapter();
		} else if ("BridgeGateJMS".equals(aType)) {
			outboundAdapter = new BridgeGateJMSAdapter();
		} else if ("SERVLET".equals(aType)) {
			outboundAdapter = new ServletAdapter();
		} else if ("SOCKET".equals(aType)) {
			outboundAdapter = new SocketAdapter();
		} else if ("SSH".equals(aType)) {
			outboundAdapter = new SSHAdapter();
		}else if ("SALESFORCE".equals(aType)) {
			outboundAdapter = new SalesForceAdapter();
		} else if ("MSMQ".equals(aType)) {
			outboundAdapter = new MSMQAdapter();
		} else if ("ActiveMQ".equals(aType)) {
			outboundAdapter = new ActiveMQAdapter();
		}else if ("AmazonSQS".equals(aType)) {
			outboundAdapter = new AmazonSQSAdapter();
		}else if ("MQ Series".equals(aType)) {
			((FormData) view.getLayoutData()).height = 320;
			outboundAdapter = new MQAdapter();
		} else if ("AS2".equals(aType)) {
			outboundAdapter = new AS2Adapter();
		} else if ("Web Service".equals(aType)) {
			outboundAdapter = new WebServiceAdapter();
		} else if ("Synchronous Response".equals(aType)) {
			outboundAdapter = new SynchronousResponseAdapter();
		} else if ("BridgeGateMSMQ".equals(aType)) {
			outboundAdapter = new BridgeGateMSMQAdapter();
		} else if ("BridgeGateUDP".equals(aType)) {
			// Outbound "BridgeGateUDP" maps to UDPAdapter, while the inbound path uses
			// BridgeGateUDPAdapter.
			outboundAdapter = new UDPAdapter();
		}else if ("Data Stream".equals(aType)) {
			outboundAdapter = new DataStreamAdapter();	
		}else {
			// Cleared before the lookup so a failed load leaves null rather than the previous
			// call's adapter.
			outboundAdapter = null;
     		try {
    			AdapterClassLoader acl = new AdapterClassLoader();
    			Class<?> adapterClass = acl.findClass("com.norsalor.bridgegate.gui.screen.adapter." + aType);
    			if(adapterClass != null)
    				outboundAdapter = (AdapterBase)adapterClass.newInstance();    			
    		} catch (Throwable e) {
    		}
		}
		
		// The mode passed on is, for example, OUTBOUND | DATA_CONNECTION_DIALOG = 32 | 8 = 40.
		if (outboundAdapter != null) {
			// init the Adapter
			outboundAdapter.init(cAdapter,attributeMap, predefinedAttrMap, OUTBOUND | dialogMode);
		}

		// Returned whether or not an adapter was initialized on it.
		return cAdapter;
	}
}
