/*
 * Receives JMS messages for one destination and writes each text message body to a file in an
 * archive directory built from the service's account, workflow group, containing workflow and
 * name. It then passes that file's path to the real time manager as a "BridgeGateJMS" event for
 * the service. Non-text messages are logged and dropped. Any failure is printed and emailed to the
 * system administrator instead of being rethrown.
 */
package com.norsalor.bridgegate.services.jms;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.RealTimeManager;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileOutputStream;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

public class JMSListenerThread implements MessageListener {
    String queueName;
    Service service;
    
    public JMSListenerThread(String queueName, Service svc) {
        this.queueName = queueName;
        service = svc;
        Log.debug(getClass(), "Starting thread for destination: " + queueName);
    }

    /**
     * Stores the incoming JMS text message in the service's archive directory and hands the stored file
     * to the real time manager.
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
            
            //Create a directory to store the message and process it
            File file = new File(BridgeGateController.getInstance().getDataArchiveRootDir() + File.separator + service.getAccountName() + File.separator 
                    + service.getWFGroup() + File.separator + service.getContainingWorkflow() + File.separator + service.getName());
            // mkdirs creates every missing level of the path, and its result is not checked, so a
            // failure only shows when the FileOutputStream below fails to open.
            file.mkdirs();
            // Colons in the message ID become underscores, so "ID:abc:1" is stored as
            // "ID_abc_1.jms"; a repeated ID reuses the same file.
            String str = msg.getJMSMessageID().replace(':', '_');
            
            file = new File(file.getAbsoluteFile() + File.separator + str + ".jms");

            // The stream is closed before processEvent runs, so the event always refers to a fully
            // written file.
            try (FileOutputStream fo = new FileOutputStream(file)) {
                fo.write(msg.getText().getBytes());
            }
            
            RealTimeManager rt = RealTimeManager.getInstance();
            rt.processEvent("BridgeGateJMS", file.getAbsolutePath(), service);
            Log.debug(getClass(), "MESSAGE RECEIVED FOR " + queueName + ".  Message: " + msg.getText());
        } catch (Throwable t) {
            t.printStackTrace();
            BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("ERR_JMS_CREATE_Q"), LocalizedText.getLocalizedString("ERR_JMS_CREATE_Q") + t.getMessage());
        }
    }
}
