package com.norsalor.bridgegate.plugin;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.adapter.jms.SendMessages;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * <p>
 * This class acts as a plugin to the BridgeGate system as described in
 * {@link com.norsalor.bridgegate.plugin.PluginBase}. It is a test plugin that publishes a message to
 * the system topic.
 * </p>
 * 
 */
public class TestJMSSendMessagesPlugin extends PluginBase {

    private static final long serialVersionUID = 1L;

    static String connectionFactoryName = "ConnectionFactory";
    static String CTX_FACTORY = "org.jnp.interfaces.NamingContextFactory";
    /**
     * Read once when the class loads, so a later change to the controller's JMS_URL is not seen
     * here.
     */
    static String INIT_URL = BridgeGateController.getInstance().JMS_URL;
    static String topicName = "topic/bridgegate/system";

    public TestJMSSendMessagesPlugin() {
        super();
    }

    /**
     * <p>
     * Description is presented to user in the UI.
     * </p>
     * 
     * @return String
     */
    @Override
    public String getPluginDescription() {
        return "This plugin is not intended for production use.  It should not "
                + "exist in the bg_plugins.jar.  This plugin is an infinite loop that sends "
                + "JMS messages to the system queue, to simulate Publising Remote Events. "
                + "It does not retrieve thos messages.";
    }

    /**
     * <p>
     * This method gets called from the Framework. It sends a single test message to the system
     * topic, using the JMS_URL argument or the controller's default JMS URL.
     * </p>
     * 
     * @param inboundParms - the inbound arguments
     * @throws BridgeGateException on fault
     * @return HashMap with outgoing data
     */
    @Override
    public HashMap<String, Object> execute(HashMap<String, String> inboundParms)
            throws BridgeGateException {
        HashMap<String, Object> retVal = new HashMap<String, Object>();

        System.out.println("<TestJMSSendMessagesPlugin> Executing Plugin Logic");

        String jmsURL = inboundParms.get("JMS_URL");

        // A missing, empty or blank JMS_URL argument falls back to the controller's URL.
        if (jmsURL == null || jmsURL.trim().length() == 0) {
            System.out.println("<TestJMSSendMessagesPlugin> Overriding default JMS URL of []"
                    + " now using: " + INIT_URL);

            jmsURL = INIT_URL;
        }

            try {
                // The three trailing nulls are passed as given to SendMessages; their meaning is
                // set there.
                SendMessages sender = new SendMessages("TOPIC", connectionFactoryName, topicName,
                        CTX_FACTORY, jmsURL, null, null, null);
                String data = "This is test data to put into the message for the"
                        + " TestJMSSendMessagesPlugin. 1234567890 1234567890.  Current Time is: " + new Date().toString();

                sender.send(data, "TOPIC");

                // Close is called only when send succeeds; if send throws, the sender is left
                // unclosed.
                sender.close("TOPIC");

                sender = null;
                }

                catch (Exception e) {
                    e.printStackTrace();
            }

        // Always an empty map; this plugin produces no outbound data.
        return retVal;
    }

    /**
     * Note: When creating the From And To mapping eligible source and destination parameter names
     * MUST match those returned by this method. If you create any new names, you MUST ensure that
     * they appear somewhere in code.
     * 
     * @return ArrayList
     */
    @Override
    public ArrayList<String> getOutboundMapNames() {
        // Empty list, so no outbound names exist to map from.
        ArrayList<String> outboundMapNames = null;

        outboundMapNames = new ArrayList<String>();

        return outboundMapNames;
    }

    /**
     * Plugin.getInboundArgumentNames
     * 
     * @return ArrayList
     */
    @Override
    public ArrayList<String> getInboundArgumentNames() {
        // Empty list, so the plugin asks the user for no arguments; JMS_URL can still arrive in
        // the inbound map.
        ArrayList<String> inboundArgumentNames = null;

        inboundArgumentNames = new ArrayList<String>();

        return inboundArgumentNames;
    }

}
