/*
 * Forwards each incoming JMS text message to the queue of the same name on the server given by the
 * controller's JMS_URL. The connection factory "ConnectionFactory" is looked up through the JNP
 * naming context factory. A new SendMessages sender is built, used and closed for every message,
 * so no connection state outlives one call. Non-text messages are logged and dropped, and failures
 * are printed and emailed to the system administrator.
 */
package com.norsalor.bridgegate.services.jms;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.adapter.jms.SendMessages;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class JMSProxyListenerThread implements MessageListener {
    String queueName;
    
    public JMSProxyListenerThread(String queueName) {
        this.queueName = queueName;
        Log.debug(getClass(), "Starting thread for destination: " + queueName);
    }

    /**
     * Forwards the incoming JMS text message to the same queue on the configured JMS proxy.
     * @param message The incoming JMS message
     */
    public void onMessage(Message message) {
        TextMessage msg = null;

        try {
            //should only ever get text messages
            if (!(message instanceof TextMessage)) {
                Log.debug(getClass(), "Message is not a TextMessage, cannot use.");
                return;
            }
            
            Log.debug(getClass(), "Processing JMS Message");
            msg = (TextMessage) message;
            
            String connectionFactoryName = "ConnectionFactory";
            String CTX_FACTORY           = "org.jnp.interfaces.NamingContextFactory";
            String INIT_URL              = BridgeGateController.getInstance().JMS_URL;
            
            // A URL starting with "localhost" means no proxy has been set, so the message is not
            // forwarded and the administrator is alerted. A null JMS_URL throws here and is
            // handled by the catch below.
            if (INIT_URL.startsWith("localhost")) {
                Log.error(this.getClass(), LocalizedText.getLocalizedString("ERR_JMS_PROXY_NOT_SET"));
                BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("ERR_JMS_PROXY_NOT_SET"), LocalizedText.getLocalizedString("ERR_JMS_PROXY_NOT_SET"));
                return;
            }
            
            // queueName is passed both as the sender's first argument and as the destination name.
            SendMessages sender = new SendMessages(queueName, connectionFactoryName, queueName, CTX_FACTORY, INIT_URL, null, null, null);
            try {
                sender.send(msg.getText(), queueName);
            } finally {
                // close runs whether send returns normally or throws; any exception still reaches
                // the catch below.
                sender.close(queueName);
            }
            Log.debug(getClass(), "MESSAGE RECEIVED FOR " + queueName + ".  Message: " + msg.getText());
        } catch (Throwable t) {
            t.printStackTrace();
            BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("ERR_JMS_CREATE_Q"), LocalizedText.getLocalizedString("ERR_JMS_CREATE_Q") + t.getMessage());
        }
    }
}
