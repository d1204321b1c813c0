/*
 * Sends a text line with an AS2ServerEvent's type and detail to a fixed JMS queue, using static
 * JNDI settings. Each call opens its own sender and closes it after one send.
 */
package com.norsalor.as2.util;

import com.norsalor.as2.logging.Level;
import com.norsalor.as2.logging.LogManager;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.adapter.jms.SendMessages;
import com.norsalor.bridgegate.events.AS2ServerEvent;

public class SendAS2MessagesToJMSQueue
{
    static String connectionFactoryName = "ConnectionFactory";
    static String CTX_FACTORY = "org.jnp.interfaces.NamingContextFactory";
    /**
     * Read once, when the class is initialised, from the BridgeGateController singleton.
     */
    static String INIT_URL = BridgeGateController.getInstance().JMS_URL;
    static String queueName = "queue/testQueue";

    public static void sendMessage(AS2ServerEvent e)
    {
        LogManager.getLogManager().log(Level.FINE, "Sending AS2ServerEvent: " + e);
        try
        {
            SendMessages sender = new SendMessages(
                "QUEUE", 
                connectionFactoryName, 
                queueName, 
                CTX_FACTORY, 
                INIT_URL, 
                null, 
                null, 
                null);

            // The payload is the type and detail joined by a pipe; for example, type 8 with detail
            // "sent" gives "8|sent", and a null detail gives "8|null".
            String data = e.getType() + "|" + e.getDetail();
            
            sender.send(data, "QUEUE");
            sender.close("QUEUE");
            sender = null;
        }
        catch(Exception e1)
        {
            // Send failures are printed and logged at FINE, never rethrown, so callers are not
            // told that the event was lost.
            e1.printStackTrace();
            LogManager.getLogManager().log(Level.FINE, "SendAS2MessagesToJMSQueue.sendMessage error: " + e1.getMessage());
        }
    }
}
