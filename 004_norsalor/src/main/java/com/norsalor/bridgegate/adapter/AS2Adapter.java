/*
 * Moves workflow files through an AS2 server in both directions and records the outcomes as
 * workflow item variables. Sending copies the file into the server outbox, either locally or
 * through the proxy, and registers an inner consumer on the send-events topic. It then polls the
 * server for the sent notice and for the MDN, which processEventMDNMessage archives. Receiving
 * takes an inbox file, fills item variables, parses sender and receiver IDs from its name and
 * searches several event sources for the matching MDN. Polling code and consumer callbacks share
 * eventError, the session's ERROR_STOP_PROCESSING entry and the item variables. The remaining
 * methods map variable names and describe configuration fields.
 */
package com.norsalor.bridgegate.adapter;

import com.google.common.base.Joiner;
import com.norsalor.as2.GetDataEventConsumer;
import com.norsalor.as2.message.AS2Message;
import com.norsalor.as2.message.MessageMDN;
import com.norsalor.as2.util.DispositionType;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.FileProperties;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.connection.as2.AS2Connection;
import com.norsalor.bridgegate.connection.bgproxy.BGProxyConnection;
import com.norsalor.bridgegate.connection.bgproxy.BGProxyConstants;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.events.AS2ServerEvent;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.WorkflowCancelEvent;
import com.norsalor.bridgegate.events.consumer.BridgeGateRemoteEventConsumer;
import com.norsalor.bridgegate.events.publisher.BridgeGateRemoteEventPublisher;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.as2.AS2Manager;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.StatusContainer;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.ConcurrentUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.FormatDescription;
import com.norsalor.util.FormatIdentification;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import javax.mail.internet.MimeBodyPart;

import org.apache.commons.io.IOUtils;

/**
 * AS2 adapter for the workflow engine. All work happens inside writeDataToAdapter and
 * readDataFromAdapter; commit, rollback and finalizeAction return false and do nothing else. It
 * depends on inherited state (wfSession, wfItem, attributeMap, predefined, dataCollector) that
 * must be set before either call.
 */
public class AS2Adapter extends AdapterBase implements IAdapter {

    private static final long serialVersionUID = 2L;
    /**
     * The same topic string is used to publish the dynamic connection request, to add the
     * SendDataEventConsumer and to remove it in the finally block of writeDataToAdapter. Changing
     * it in one place only would leave the consumer attached or deaf.
     */
    public static final String SENDEVENTS_TOPIC = "topic/bridgegate/as2server/sendevents";
    /**
     * Archived MDN files get the OUT extension when the event, or its attached MDN_EVENT, carries
     * the AS2_MDN_SENT bit. Otherwise they get this IN extension; see processEventMDNMessage.
     */
    public static final String MDN_IN_FILE_EXT = "MDN-IN.DAT";
    public static final String MDN_OUT_FILE_EXT = "MDN-OUT.DAT";

    /**
     * Written both by writeDataToAdapter and by consumer callbacks on the event thread. It is
     * reset to false at the start of every send. reportError, send failures, a failed dynamic
     * connection request and a missing sent notice or MDN set it. It decides whether the outbox
     * copy is deleted and whether caught exceptions are rethrown.
     */
    public boolean eventError = false;
    /**
     * Reset to an empty string at the start of every send and filled by a send-failure event. It
     * becomes the message, or the suffix, of the BridgeGateException thrown when the send or MDN
     * wait fails.
     */
    public String eventErrorMsg;

    @Override
    public String getAdapterType() {
        return "AS2";
    }

    @Override
    public void closeDataCollector(boolean status) {
        if (dataCollector != null) {
            dataCollector.close();
        }
    }

    @Override
    public boolean isServiceSupported() {
        return true;
    }

    //
    // Listens for AS2 server events about the file being sent and releases the sent / MDN latches.
    //
    private class SendDataEventConsumer implements BridgeGateRemoteEventConsumer {

        /**
         * Acts as the filter key in consumeEvent. A null name accepts every event. Otherwise only
         * events whose FILENAME equals it or equals the "-ASYNC_MDN-" marker are handled. For a
         * send it is the name built in writeDataToAdapter, e.g. "T1.AS2_FILE_FOR_PDC.A1-P1".
         */
        private final transient String myFileName;      // for outbound this is the filename sent to AS2, for inbound this is the the doc filename received

        /**
         * Count of one, created in writeDataToAdapter. It is released on send success, on send
         * failure, on compression, encryption or signing failure, and on workflow cancel. Because
         * the count starts at one, any further countDown after the first has no effect.
         */
        private CountDownLatch messageSent;
        /**
         * Count of one, released on MDN receipt, when no MDN is requested, on the outbound failure
         * events and on workflow cancel.
         */
        private CountDownLatch mdnReceived;

        private SendDataEventConsumer(String fileName, CountDownLatch messageSent, CountDownLatch mdnReceived) {
            myFileName = fileName;
            this.messageSent = messageSent;
            this.mdnReceived = mdnReceived;
        }

        /**
         * Builds the message by joining the header text and the event detail with one space, then
         * appends " Exception:" plus the message's Exception attribute when present. With header
         * H, detail "bad cert" and attribute X the result is "H bad cert Exception:X". It logs the
         * message, adds it as a processing error, sets eventError and writes localized FALSE under
         * the given key. Guava's Joiner rejects null parts, so header and detail must not be null.
         */
        private void reportError(AS2ServerEvent event, String key, Supplier<String> header) {
            String message = Joiner.on(" ").join(
                    header.get(),
                    event.getDetail());
            if(event.getMessage() != null && event.getMessage().getAttributes() != null &&
                    event.getMessage().getAttributes().get("Exception") != null) {
                String ex = event.getMessage().getAttributes().get("Exception");
                message += " Exception:" + ex;
            }
            Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), message);
            getStatusContainer().addProcessingError(message);
            eventError = true;
            wfSession.addWfItemVar(wfItem.getId(), key, LocalizedText.getLocalizedString("FALSE"));
        }

        @Override
        public void consumeEvent(BridgeGateEvent event) {

            if (event instanceof AS2ServerEvent) {
                AS2ServerEvent as2event = (AS2ServerEvent) event;
                Log.debug(getWfKey(), getClass(), "Event received: " + event);
                // check for the file name
                if (myFileName != null && !myFileName.equals(as2event.getData("FILENAME")) && !"-ASYNC_MDN-".equals(as2event.getData("FILENAME"))) {
                    Log.debug(getWfKey(), getClass(), "Disregarding event");
                    return;
                }

                // Runs for every accepted event that carries a message, before the type dispatch.
                // MESSAGE_ID therefore ends up holding the ID of the last such event.
                if (as2event != null && as2event.getMessage() != null && getWorkFlowItem() != null && wfItem != null) {
                    wfSession.addWfItemVar(wfItem.getId(), "MESSAGE_ID", as2event.getMessage().getMessageID());
                }

                Log.debug(getWfKey(), getClass(), "Consuming event!");
                // message sent
                if ((as2event.getType() & AS2ServerEvent.AS2_MESSAGE_SEND_SUCCESS) != 0) {
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_SUCCESS"));
                    if (as2event != null && as2event.getMessage() != null && getWorkFlowItem() != null && wfItem != null) {
                        getWorkFlowItem().appendStatusMessage("MESSAGE_ID " + as2event.getMessage().getMessageID());
                    }
                    // A success event clears eventError, so a failure flag set earlier in the same
                    // send no longer counts once the server confirms the send.
                    messageSent.countDown();
                    eventError = false;
                }
                // sending failed
                else if ((as2event.getType() & AS2ServerEvent.AS2_MESSAGE_SEND_FAIL) != 0) {
                    String failedMsg = LocalizedText.encodeKey("AS2_FAILED") + " " +  as2event.getDetail();
                    getWorkFlowItem().appendStatusMessage( failedMsg );
                    if (as2event != null && as2event.getMessage() != null && getWorkFlowItem() != null && wfItem != null) {
                        getWorkFlowItem().appendStatusMessage("MESSAGE_ID " + as2event.getMessage().getMessageID());
                    }

                    // The failure text is kept for the exceptions thrown later. Both latches are
                    // released. The ERROR_STOP_PROCESSING entry set on the session's misc map
                    // makes every polling loop in writeDataToAdapter stop at its next condition
                    // check.
                    eventErrorMsg = failedMsg;
                    countdown(messageSent, mdnReceived);
                    eventError = true;
                    wfSession.getMiscHashMap().put("ERROR_STOP_PROCESSING", "TRUE");
                    // The latch was already released by countdown above, so this call changes
                    // nothing.
                    messageSent.countDown();
                }

                // MDN received
                else if ((as2event.getType() & AS2ServerEvent.AS2_MDN_RECEIVED) != 0) {
                    if (as2event.getMessage() != null) {
                        if (myFileName != null && !myFileName.equals(as2event.getMessage().getAttribute("FILENAME"))) {
                            // The one-argument call archives the MDN rather than routing it back
                            // into this consumer. Only when the archive file was written does it
                            // return true and release the MDN latch. FOUND_MDN set on the event is
                            // what processEventMDNMessage reads back when it is invoked with this
                            // consumer as coordinator.
                            if (processEventMDNMessage(as2event)) {
                                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_MDN_RECEIVED"));
                                wfSession.addWfItemVar(wfItem.getId(), "AS2_MDN_RECEIVED", LocalizedText.getLocalizedString("TRUE"));
                                mdnReceived.countDown();
                                as2event.setData("FOUND_MDN", true);
                                Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), () -> "AS2 MDN received");
                            }
                            else {
                                Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), () -> "AS2 MDN received processEventMDNMessage() failed to find MDN");
                            }
                        }
                        else {
                            Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), () -> "AS2_MDN_RECEIVED event not mine, myFileName=" + myFileName + " eventFilename=" + as2event.getMessage().getAttribute("FILENAME"));
                        }
                    }
                    else {
                        Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), () -> "AS2_MDN_RECEIVED event not mine, myFileName=" + myFileName + " eventFilename= missing or null");
                    }
                }

                // no MDN requested, so none will arrive
                else if ((as2event.getType() & AS2ServerEvent.AS2_NO_MDN_IS_REQUESTED) != 0) {
                    // The item variable is set to localized FALSE here. The last polling loop in
                    // writeDataToAdapter stops as soon as AS2_MDN_RECEIVED reads FALSE
                    // (case-insensitive), so an unrequested MDN is not waited for.
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_NO_MDN_IS_REQUESTED"));
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_MDN_RECEIVED", LocalizedText.getLocalizedString("FALSE"));
                    mdnReceived.countDown();
                }

                // compressed
                else if ((as2event.getType() & AS2ServerEvent.COMPRESSED_DATA) != 0) {
                    // This branch and the five after it record that one processing step succeeded.
                    // Each appends a status message, logs it and sets the matching item variable
                    // to localized TRUE, overwriting the configuration value written before the
                    // send.
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_COMPRESSED_DATA"));
                    Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), () -> "AS2 message successfully compressed");
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_COMPRESSED_DATA", LocalizedText.getLocalizedString("TRUE"));
                }
                // decompressed
                else if ((as2event.getType() & AS2ServerEvent.DECOMPRESSED_DATA) != 0) {
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_DECOMPRESSED_DATA"));
                    Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), () -> "AS2 message successfully decompressed");
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_DECOMPRESSED_DATA", LocalizedText.getLocalizedString("TRUE"));
                }
                // decrypted
                else if ((as2event.getType() & AS2ServerEvent.DECRYPTED_DATA) != 0) {
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_DECRYPTED_DATA"));
                    Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), () -> "AS2 message successfully decrypted");
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_DECRYPTED_DATA", LocalizedText.getLocalizedString("TRUE"));
                }
                // encrypted
                else if ((as2event.getType() & AS2ServerEvent.ENCRYPTED_DATA) != 0) {
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_ENCRYPTED_DATA"));
                    Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), () -> "AS2 message successfully encrypted");
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_ENCRYPTED_DATA", LocalizedText.getLocalizedString("TRUE"));
                }
                // signed
                else if ((as2event.getType() & AS2ServerEvent.SIGNED_DATA) != 0) {
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_SIGNED_DATA"));
                    Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), () -> "AS2 message successfully signed");
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_SIGNED_DATA", LocalizedText.getLocalizedString("TRUE"));
                }
                // signature verified
                else if ((as2event.getType() & AS2ServerEvent.VERIFIED_SIGNATURE) != 0) {
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_VERIFIED_SIGNATURE"));
                    Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), () -> "AS2 message successfully verified signature");
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_VERIFIED_SIGNATURE", LocalizedText.getLocalizedString("TRUE"));
                }
                // MDN signature verified
                else if ((as2event.getType() & AS2ServerEvent.AS2_MDN_VERIFIED_SIGNATURE) != 0) {
                    getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_MDN_VERIFIED_SIGNATURE"));
                    Log.debug(wfSession.getTransaction().getTransactionId(), getClass(), () -> "AS2 message successfully verified MDN signature");
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_MDN_VERIFIED_SIGNATURE", LocalizedText.getLocalizedString("TRUE"));
                }
                // compression failed
                else if ((as2event.getType() & AS2ServerEvent.UNABLE_TO_COMPRESS_DATA) != 0) {
                    // Compression, encryption and signing failures happen before anything is sent,
                    // so they also release both latches. The decompression, decryption and
                    // verification failures below only report.
                    reportError(as2event, "AS2_COMPRESSED_DATA", () -> LocalizedText.encodeKey("AS2_UNABLE_TO_COMPRESS_DATA"));
                    countdown(messageSent, mdnReceived);
                }
                // decompression failed
                else if ((as2event.getType() & AS2ServerEvent.UNABLE_TO_DECOMPRESS_DATA) != 0) {
                    reportError(as2event, "AS2_DECOMPRESSED_DATA", () -> LocalizedText.encodeKey("AS2_UNABLE_TO_DECOMPRESS_DATA"));
                }
                // decryption failed
                else if ((as2event.getType() & AS2ServerEvent.UNABLE_TO_DECRYPT_DATA) != 0) {
                    reportError(as2event, "AS2_DECRYPTED_DATA", () -> LocalizedText.encodeKey("AS2_UNABLE_TO_DECRYPT_DATA"));
                }
                // encryption failed
                else if ((as2event.getType() & AS2ServerEvent.UNABLE_TO_ENCRYPT_DATA) != 0) {
                    reportError(as2event, "AS2_ENCRYPTED_DATA", () -> LocalizedText.encodeKey("AS2_UNABLE_TO_ENCRYPT_DATA"));
                    countdown(messageSent, mdnReceived);
                }
                // signing failed
                else if ((as2event.getType() & AS2ServerEvent.UNABLE_TO_SIGN_DATA) != 0) {
                    reportError(as2event, "AS2_SIGNED_DATA", () -> LocalizedText.encodeKey("AS2_UNABLE_TO_SIGN_DATA"));
                    countdown(messageSent, mdnReceived);
                }
                // signature verification failed
                else if ((as2event.getType() & AS2ServerEvent.UNABLE_TO_VERIFY_SIGNATURE) != 0) {
                    // After reportError has already written FALSE under this key, the same value
                    // is written again.
                    reportError(as2event, "AS2_VERIFIED_SIGNATURE", () -> LocalizedText.encodeKey("AS2_UNABLE_TO_VERIFY_SIGNATURE"));
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_VERIFIED_SIGNATURE", LocalizedText.getLocalizedString("FALSE"));
                }
            } else if (event instanceof WorkflowCancelEvent) {
                WorkflowCancelEvent cancelEvent = (WorkflowCancelEvent) event;
                Optional.ofNullable(wfSession)
                        .flatMap(session -> Optional.ofNullable(session.getTransaction()))
                        .flatMap(xaction -> Optional.ofNullable(xaction.getTransactionId()))
                        .filter(cancelEvent::isCancelled)
                        .ifPresent(id -> {
                            Log.debug(AS2Adapter.this.getClass(), "Workflow got cancelled, stop processing");
                            wfSession.setKillWorkflowFromWorkflowEvent(true);
                            messageSent.countDown();
                            mdnReceived.countDown();
                        });
            }
        }

        /**
         * Releases each given latch once; a latch already at zero is unaffected.
         */
        private void countdown(CountDownLatch... latches) {
            for(CountDownLatch latch : latches) {
                latch.countDown();
            }
        }
    } // end of SendDataEventConsumer

    // Sends the data to the AS2 server, then waits for the sent notification and for the MDN.
    @Override
    public boolean writeDataToAdapter(DataStream dataStream) throws Exception {

        boolean retVal = false;
        BridgeGateController bridgeController = BridgeGateController.getInstance();
        // Called before the try block, so in a test workflow the IllegalStateException leaves
        // without running the finally that marks the item as errored.
        checkTestWorkflow();
        // These four values are reset on every call. The finally at the end reads the two status
        // flags to pick the error text, so they must start false.
        eventError = false;
        eventErrorMsg = "";
        boolean messageSentStatus = false;
        boolean mdnReceivedStatus = false;

        try {
            // The attribute ID, or the item ID when it is absent, is the key under which each
            // setting below is expanded with session variables.
            String id = (String)attributeMap.get("ID");
            if (id == null)
                id = wfItem.getId();

            String SENDER_AS2_ID = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("SENDER_AS2_ID"), "SENDER_AS2_ID");
            String AS2_ID = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("AS2_ID"), "AS2_ID");
            String X509_ALIAS_SIGNING = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("X509_ALIAS_SIGNING"), "X509_ALIAS_SIGNING");
            String X509_ALIAS_ENCRYPTION = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("X509_ALIAS_ENCRYPTION"), "X509_ALIAS_ENCRYPTION");
            String X509_ALIAS_HTTPS = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("X509_ALIAS_HTTPS"), "X509_ALIAS_HTTPS");
            String EMAIL = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("EMAIL"), "EMAIL");
            String AS2_URL = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("AS2_URL"), "AS2_URL");
            String AS2_TRANSPORT = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("AS2_TRANSPORT"), "AS2_TRANSPORT");
            String AS2_SECURITY = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("AS2_SECURITY"), "AS2_SECURITY");
            String AS2_ENC_ALG = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("AS2_ENC_ALG"), "AS2_ENC_ALG");
            String AS2_COMPRESSION = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("AS2_COMPRESSION"), "AS2_COMPRESSION");
            String MDN_TRANSPORT = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("AS2_MDN_TRANSPORT"), "AS2_MDN_TRANSPORT");
            String AS2_MDN_URL = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("AS2_MDN_URL"), "AS2_MDN_URL");
            String AS2_MDN_SECURITY = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("AS2_MDN_SECURITY"), "AS2_MDN_SECURITY");
            String AS2_FILE_NAME = expandWithSessionVars(id, (String)getAdapterAttributeMap().get("AS2_FILE_NAME"), "AS2_FILE_NAME");
            // Becomes an empty string if the session, account or account ID is missing. It is used
            // in the file name and in the connection label.
            String accountID = (getSession() != null && getSession().getAccount() != null && getSession().getAccount().getAccountId() != null) ? getSession().getAccount().getAccountId() : "";

            String predefined;
             // An empty receiver AS2 ID means a configured connection named by PREDEFINED is used.
             // Any receiver ID makes the adapter request a one-off connection built from the
             // settings below.
             if (TextUtil.isNullOrEmpty(AS2_ID)) {
                predefined = (String) getAdapterAttributeMap().get("PREDEFINED");
            }
            else {
                // create a dynamic connection from the adapter settings
                predefined = "DYNAMIC_AS2_PDC_" + wfSession.getTransaction().getTransactionId() + "_" + System.currentTimeMillis();

                // The request event carries every setting, with null mapped to an empty string.
                // The encryption algorithm falls back to 3DES when it is null or empty.
                AS2ServerEvent e = new AS2ServerEvent(AS2ServerEvent.CREATE_DYNAMIC_PDC, predefined, new Date());

                e.setData("SENDER_AS2_ID", (SENDER_AS2_ID != null) ? SENDER_AS2_ID : "");
                e.setData("AS2_ID", (AS2_ID != null) ? AS2_ID : "");
                e.setData("X509_ALIAS_SIGNING", (X509_ALIAS_SIGNING != null) ? X509_ALIAS_SIGNING : "");
                e.setData("X509_ALIAS_ENCRYPTION", (X509_ALIAS_ENCRYPTION != null) ? X509_ALIAS_ENCRYPTION : "");
                e.setData("X509_ALIAS_HTTPS", (X509_ALIAS_HTTPS != null) ? X509_ALIAS_HTTPS : "");
                e.setData("EMAIL", (EMAIL != null) ? EMAIL : "");
                e.setData("AS2_URL", (AS2_URL != null) ? AS2_URL : "");
                e.setData("AS2_TRANSPORT", (AS2_TRANSPORT != null) ? AS2_TRANSPORT : "");
                e.setData("AS2_SECURITY", (AS2_SECURITY != null) ? AS2_SECURITY : "");
                e.setData("AS2_ENC_ALG", AS2_ENC_ALG != null && !AS2_ENC_ALG.isEmpty() ? AS2_ENC_ALG : "3DES");
                e.setData("AS2_COMPRESSION", (AS2_COMPRESSION != null) ? AS2_COMPRESSION : "");
                e.setData("MDN_TRANSPORT", (MDN_TRANSPORT != null) ? MDN_TRANSPORT : "");
                e.setData("AS2_MDN_URL", (AS2_MDN_URL != null) ? AS2_MDN_URL : "");
                e.setData("AS2_MDN_SECURITY", (AS2_MDN_SECURITY != null) ? AS2_MDN_SECURITY : "");
                e.setData("AS2_FILE_NAME", (AS2_FILE_NAME != null) ? AS2_FILE_NAME : "");
                e.setData("DIRECTION", "OUT");
                e.setData("ACCOUNT_ID", accountID);

                Log.debug(getWfKey(), getClass(), "AS2 will use current connection " + predefined + " , here is props:" + e.getDataMap().toString());

                // The same settings, with the same null and 3DES defaults, are echoed to the
                // item's status messages.
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("SENDER_AS2_ID") + ": " + ((SENDER_AS2_ID != null) ? SENDER_AS2_ID : "") );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("RECEIVER_AS2_ID") + ": " + ((AS2_ID != null) ? AS2_ID : "") );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("X509_ALIAS") + " Signing: " + ((X509_ALIAS_SIGNING != null) ? X509_ALIAS_SIGNING : "") );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("X509_ALIAS") + " Encryption: " + ((X509_ALIAS_ENCRYPTION != null) ? X509_ALIAS_ENCRYPTION : "")  );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("X509_ALIAS") + " HTTPS: " + ((X509_ALIAS_HTTPS != null) ? X509_ALIAS_HTTPS : "")  );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("EMAIL") + ": " + ((EMAIL != null) ? EMAIL : "")  );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_URL") + ": " + ((AS2_URL != null) ? AS2_URL : "")  );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_TRANSPORT") + ": " + ((AS2_TRANSPORT != null) ? AS2_TRANSPORT : "")  );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_SECURITY") + ": " + ((AS2_SECURITY != null) ? AS2_SECURITY : "")  );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_ENC_ALG") + ": " + (AS2_ENC_ALG != null && !AS2_ENC_ALG.isEmpty() ? AS2_ENC_ALG : "3DES") );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_COMPRESSION") + ": " + ((AS2_COMPRESSION != null) ? AS2_COMPRESSION : "")  );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MDN_TRANSPORT") + ": " + ((MDN_TRANSPORT != null) ? MDN_TRANSPORT : "")  );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MDN_URL") + ": " + ((AS2_MDN_URL != null) ? AS2_MDN_URL : "")  );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("MDN_SECURITY") + ": " + ((AS2_MDN_SECURITY != null) ? AS2_MDN_SECURITY : "")  );
                getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("AS2_FILE_NAME") + ": " + ((AS2_FILE_NAME != null) ? AS2_FILE_NAME : "")  );
                wfSession.addWfItemVar(wfItem.getId(), "AS2_SENDER_ID", SENDER_AS2_ID );
                wfSession.addWfItemVar(wfItem.getId(), "AS2_RECEIVER_ID", AS2_ID );
                try {
                    // The identifier is set when at least one ID is present. Receiver comes first,
                    // then sender, with an absent one written as empty: AS2_ID "B" and sender "A"
                    // give "B,A".
                    if (wfItem != null && (AS2_ID != null || SENDER_AS2_ID != null)) {
                        wfItem.setIdentifier( (AS2_ID != null ? AS2_ID : "") + "," + (SENDER_AS2_ID != null ? SENDER_AS2_ID : ""));  // this is Receiver ID, Sender ID
                    }
                } catch (Exception ex) {
                    Log.debug(getClass(), "writeDataToAdapter() calling wfItem.setIdentifier() error: ", ex);
                }
                BridgeGateRemoteEventPublisher.getInstance().publishEvent(e, SENDEVENTS_TOPIC);

                // Publishing alone is not enough. requestPDCCreation must also return true, or the
                // call records a communication error, sets eventError and throws. The outer
                // finally then marks the item as errored because nothing was sent.
                if (!AS2Connection.requestPDCCreation(e)) {
                    BridgeGateException error = new BridgeGateException("Could not create AS2 communication channel. Verify AS2 Server is running.");
                    getStatusContainer().addCommunicationError(error);
                    eventError = true;
                    throw error;
                }
            }

            getWorkFlowItem().appendStatusMessage(LocalizedText.encodeKey("PREDEFINED_CONNECTION") + ": " + accountID + "-" + predefined);

            // A null or empty connection name can only occur on the PREDEFINED path; it leads to
            // the else branch that stops further reads and throws.
            if (predefined != null && predefined.length() != 0) {
                // set the compression, security and transport settings on the session
                wfSession.addWfItemVar(wfItem.getId(), "AS2_COMPRESSED_DATA", AS2_COMPRESSION);
                // Presence is tested on the raw attribute map, but the value written is the
                // session-expanded one.
                if (attributeMap.get("AS2_SECURITY") != null) {
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_ENCRYPTED_DATA", AS2_SECURITY);

                    String sec = AS2_SECURITY ;
                    // With AS2_SECURITY "SignedEncrypted" both flags below are set, since
                    // "Encrypted" is found at index 6. With "Encrypted" alone the index is 0, so
                    // only the encryption value above is stored.
                    if (sec != null && sec.startsWith("Signed")) {
                        wfSession.addWfItemVar(wfItem.getId(), "AS2_SIGNED_DATA", "TRUE");
                    }
                    if (sec != null && sec.indexOf("Encrypted")> 1) {
                        wfSession.addWfItemVar(wfItem.getId(), "AS2_VERIFIED_SIGNATURE", "TRUE");
                    }
                }
                // These configuration values are written before the send; consumer callbacks later
                // overwrite several of them with TRUE or FALSE outcomes.
                wfSession.addWfItemVar(wfItem.getId(), "AS2_ENC_ALG", AS2_ENC_ALG != null && !AS2_ENC_ALG.isEmpty() ? AS2_ENC_ALG : "3DES");
                wfSession.addWfItemVar(wfItem.getId(), "AS2_TRANSPORT", AS2_TRANSPORT);
                wfSession.addWfItemVar(wfItem.getId(), "AS2_MDN_VERIFIED_SIGNATURE", AS2_MDN_SECURITY);
                wfSession.addWfItemVar(wfItem.getId(), "AS2_URL", AS2_URL);

                // reset the MDN received flag and inbound values from an earlier run
                StatusContainer sc = wfSession.getStatusContainer(wfItem.getId());
                // Removes results left by an earlier run of the same item. A stale FALSE under
                // AS2_MDN_RECEIVED would otherwise end the final MDN polling loop at once.
                if (sc != null) {
                    sc.getWfItemVariables().remove("AS2_MDN_RECEIVED");
                    sc.getWfItemVariables().remove("AS2_DECOMPRESSED_DATA");
                    sc.getWfItemVariables().remove("AS2_DECRYPTED_DATA");
                }

                // This name identifies the send everywhere afterwards: the outbox file, the
                // consumer filter and every server query. Transaction "T1", account "A1" and
                // connection "P1" give "T1.AS2_FILE_FOR_PDC.A1-P1".
                String myFileName = wfSession.getTransaction().getTransactionId() + ".AS2_FILE_FOR_PDC." + accountID + "-" + predefined;

                try {
                    // A failure to record the archive location is printed and does not stop the
                    // send.
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_ARCHIVE_LOCATION", bridgeController.AS2Root + File.separator + "archive");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                try {
                    // FormatIdentification is tried first and Tika only when it finds nothing. The
                    // Tika type keeps its full value as CONTENT_TYPE, while DATA_TYPE drops a
                    // leading twelve-character "application/": "application/pdf" gives "pdf". Any
                    // exception leaves both variables unset.
                    FormatDescription fd = FormatIdentification.identify(dataStream.getFile());
                    if (fd != null) {
                        wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE", fd.getMimeType());
                        wfSession.addWfItemVar(wfItem.getId(), "DATA_TYPE", fd.getShortName());
                    } else {

                        // Fall back to Tika
                        String fileType = "";
                        fileType = FileUtil.getFileTypeFromTika(dataStream.getFile());
                        if (fileType != null) {
                            wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE", fileType);
                            // strip the "application/" prefix
                            if (fileType.indexOf("application/") == 0)
                                fileType = fileType.substring(12);
                            wfSession.addWfItemVar(wfItem.getId(), "DATA_TYPE", fileType);
                        }
                    }
                }
                catch (Exception ex) {
                    // content type is optional
                }

                // The consumer is registered before the file reaches the outbox, so events the
                // server raises after picking the file up reach it.
                CountDownLatch messageSent = new CountDownLatch(1);
                CountDownLatch mdnReceived = new CountDownLatch(1);
                BridgeGateRemoteEventConsumer coordinator = new SendDataEventConsumer(myFileName, messageSent, mdnReceived);
                // as2server event publisher
                BridgeGateRemoteEventPublisher.getInstance().addEventConsumer(coordinator, SENDEVENTS_TOPIC);

                try {

                    if (this.wfSession != null) {
                        // DATA_SIZE is stored as text, and FILENAME holds the generated outbox
                        // name rather than the source file's name.
                        wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + dataStream.getDataStreamSize());
                        if (dataStream.getFile() != null) {
                            wfSession.addWfItemVar(wfItem.getId(), "FILE_DATE", new Date(dataStream.getFile().lastModified()));
                        }
                        wfSession.addWfItemVar(wfItem.getId(), "FILENAME", myFileName);
                        wfSession.addWfItemVar(wfItem.getId(), "AS2_FILE_NAME", AS2_FILE_NAME != null ? AS2_FILE_NAME : "");
                    }

                    if (wfItem != null) {
                        wfItem.addFinalFileName(FileUtil.makePathConsistant( bridgeController.AS2Root + File.separator + "outbox" + File.separator + myFileName));
                    }

                    // When the AS2 server is local, the data is copied straight into its outbox.
                    // Otherwise it is uploaded through the proxy under the base name; the outfile
                    // path is used only in the log line.
                    if (BridgeGateController.getInstance().isAS2ServerLocal()) {
                        Log.debug(getWfKey(), getClass(), () -> "Moving file to " + bridgeController.AS2Root + File.separator + "outbox" + File.separator + myFileName);
                        dataStream.copyFile(bridgeController.AS2Root + File.separator + "outbox" + File.separator + myFileName, null);
                    } else {
                        Path p = Paths.get(myFileName);
                        String outfile = BGProxyConstants.LOCAL_AS2SERVER_OUTBOX_PATH  + p.getFileName().toString();
                        Log.debug(getWfKey(), getClass(), () -> "Moving file to " + BridgeGateController.bgProxyServerURL + " "  + outfile);
                        BGProxyConnection.putFileRemoteOutbox(p.getFileName().toString(), dataStream);
                    }

                    try {
                        boolean continueChecking = true;
                        int attempt = 0;
                        // Each pass asks the server whether the sent event for myFileName was
                        // processed. Polling ends on success, after AS2SendMsgSentWait attempts,
                        // when ERROR_STOP_PROCESSING is TRUE, or on the kill flag. With a limit of
                        // 3 there are at most three checks and two AS2SendSleep pauses.
                        while (continueChecking && !"TRUE".equalsIgnoreCase(wfSession.getMiscHashMap().get("ERROR_STOP_PROCESSING"))) {
                            try {
                                attempt++;
                                // Returning here still runs the inner finally (outbox cleanup, MDN
                                // poll, consumer removal) and then the outer finally, which
                                // records "AS2 Message not sent." because the flag is still false.
                                if (wfSession.isKillWorkflowFromWorkflowEvent()) {
                                    Log.debug(getWfKey(), getClass(), "Killing workflow");
                                    retVal = false;
                                    return retVal;
                                }

                                try {
                                    messageSentStatus =  AS2Connection.checkProcessedEvents(myFileName, "MESSAGE_SENT");
                                } catch (BridgeGateException be) {
                                    messageSentStatus = false;
                                    getWorkFlowItem().appendErrorMessage("AS2 Server not responding attempt " + attempt + ", waiting extra " + BridgeGateController.getInstance().getAS2CheckProcessedEventsIOEWait() + " minutes.");
                                    if (be != null && "IOException need sleep".equalsIgnoreCase(be.getMessage())) {
                                        Log.debug(getWfKey(), getClass(), "API Timing: writeDataToAdapter1 (IOException): Attempt " + attempt);
                                        Thread.sleep(BridgeGateController.getInstance().getAS2CheckProcessedEventsIOEWait());
                                    }
                                }

                                if (messageSentStatus || attempt >= BridgeGateController.getInstance().AS2SendMsgSentWait)
                                    continueChecking = false;
                                else
                                    Thread.sleep(BridgeGateController.getInstance().AS2SendSleep);

                            }catch (Exception ex) {
                                // Exceptions inside one pass, including an interrupted sleep, are
                                // logged and the loop goes on with the next attempt.
                                Log.debug(getWfKey(), getClass(), () -> " while (continueChecking) error checking for messageSentStatus. ", ex);
                            }
                        }

                        if (false == messageSentStatus) {
                            eventError = true;
                            throw new BridgeGateException("Error sending AS2 file. " + eventErrorMsg);
                        }
                    }catch (Exception ex) {
                        Log.debug(getWfKey(), getClass(), () -> " error checking for messageSentStatus. ", ex);
                    }

                    try {
                        // The generated outbox name is what gets recorded as the archive file
                        // name.
                        wfSession.addWfItemVar(wfItem.getId(), "AS2_ARCHIVE_FILENAME", myFileName);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // now wait for the remote side to send an MDN
                    Log.debug(getWfKey(), getClass(), () -> "--! as2 server sent notification complete, waiting for MDN receipt...");

                    boolean continueChecking = true;
                    int attempt = 0;
                    try {
                        // Same polling scheme for the MDN_RCVD event, capped at AS2SendMDNRcvWait
                        // attempts. The AS2SendSleep pause here sits outside the per-pass try, so
                        // an interrupted sleep ends the whole loop through the outer catch.
                        while (continueChecking && !"TRUE".equalsIgnoreCase(wfSession.getMiscHashMap().get("ERROR_STOP_PROCESSING"))) {
                            attempt++;
                            try {
                                if (wfSession.isKillWorkflowFromWorkflowEvent()) {
                                    Log.debug(getWfKey(), getClass(), "Killing workflow");
                                    retVal = false;
                                    return retVal;
                                }

                                try {
                                    mdnReceivedStatus =  AS2Connection.checkProcessedEvents(myFileName, "MDN_RCVD");
                                } catch (BridgeGateException be) {
                                    mdnReceivedStatus = false;
                                    getWorkFlowItem().appendErrorMessage("AS2 Server not responding attempt " + attempt + ",  waiting extra " + BridgeGateController.getInstance().getAS2CheckProcessedEventsIOEWait() + " minutes.");
                                    if (be != null && "IOException need sleep".equalsIgnoreCase(be.getMessage())) {
                                        Log.debug(getWfKey(), getClass(), "API Timing: writeDataToAdapter2 (IOException): Attempt " + attempt);
                                        Thread.sleep(BridgeGateController.getInstance().getAS2CheckProcessedEventsIOEWait());
                                    }
                                }
                            } catch (Exception ex) {
                                Log.debug(getWfKey(), getClass(), () -> " while (continueChecking) error checking for messageSentStatus. ", ex);
                            }

                            if (mdnReceivedStatus || attempt >= BridgeGateController.getInstance().AS2SendMDNRcvWait)
                                continueChecking = false;
                            else
                                Thread.sleep(BridgeGateController.getInstance().AS2SendSleep);
                        }
                    }catch (Exception ex) {
                        Log.debug(getWfKey(), getClass(), () -> " error checking for messageSentStatus. ", ex);
                    }

                    // When a failure event set ERROR_STOP_PROCESSING, the exception carries only
                    // that event's text. Otherwise the loop ran out of attempts and the timeout
                    // text is prefixed.
                    if (false == mdnReceivedStatus) {
                        eventError = true;
                        if ("TRUE".equalsIgnoreCase(wfSession.getMiscHashMap().get("ERROR_STOP_PROCESSING")))
                            throw new BridgeGateException(eventErrorMsg);
                        else {
                            throw new BridgeGateException("Timeout waiting to receive AS2 MDN. " + eventErrorMsg);
                        }
                    }
                    Log.debug(getWfKey(), getClass(), () -> "!-- as2 server MDN notification complete!");

                } catch (Exception e) {
                    getWorkFlowItem().appendErrorMessage(LocalizedText.encodeKey("ERR_BG_AS2_FILE") + " " + e.getMessage());
                    // Errors raised with eventError set propagate to the caller. Any other
                    // exception is reported in the item's error messages and turns into a false
                    // return.
                    if (eventError) {
                        throw e;
                    }
                    retVal = false;
                    return retVal;
                } finally {

                    // remove the outbox file on error
                    if (eventError) {
                        String outfile = bridgeController.AS2Root + File.separator + "outbox" + File.separator + myFileName;
                        if (BridgeGateController.getInstance().isAS2ServerLocal()) {
                            File f = new File(outfile);
                            if (f.exists())
                                f.delete();
                        } else {
                            BGProxyConnection.deleteFileRemoteOutbox(outfile);
                        }
                    }

                    // check whether an MDN has arrived
                    try {
                        boolean continueChecking = true;
                        int attempt = 0;
                        // Runs on every exit path, even after an error, unless
                        // ERROR_STOP_PROCESSING is TRUE. It stops once MDN_FILENAME is non-empty
                        // or AS2_MDN_RECEIVED reads FALSE. Otherwise it fetches the MDN-received
                        // event and feeds it through the consumer.
                        while (continueChecking && !"TRUE".equalsIgnoreCase(wfSession.getMiscHashMap().get("ERROR_STOP_PROCESSING"))) {
                            attempt++;
                            try {
                                if (
                                        (wfSession.getWfItemVar(wfItem.getId(), "MDN_FILENAME") != null &&
                                                !((String) wfSession.getWfItemVar(wfItem.getId(), "MDN_FILENAME")).isEmpty())
                                                || ("FALSE".equalsIgnoreCase((String) wfSession.getWfItemVar(wfItem.getId(), "AS2_MDN_RECEIVED")))
                                ) {
                                    continueChecking = false;
                                }
                                else {
                                    try {
                                        AS2ServerEvent as2event = AS2Connection.getMDNReceivedEvent(myFileName);
                                        // With the coordinator passed in, the event goes through
                                        // consumeEvent, and success is read back from the
                                        // FOUND_MDN value that the MDN branch sets.
                                        if (as2event != null && processEventMDNMessage(as2event, coordinator)) {
                                            continueChecking = false;
                                        }
                                    } catch (Exception ex) {
                                        Log.debug(getClass(), () -> " checking for MDN Received Event via AS2Connection  error: ", ex);
                                    }
                                }
                            } catch (Exception ex) {
                                Log.debug(getWfKey(), getClass(), () -> " while (continueChecking) error checking for mdn received. ", ex);
                            }

                            // Limit is the product of two settings: AS2SendMDNRcvWait 10 and
                            // AS2SendMDNRcvRetry 3 allow 30 checks, with AS2SendMDNRcvSleep
                            // between them.
                            if (continueChecking && attempt < BridgeGateController.getInstance().AS2SendMDNRcvWait * BridgeGateController.getInstance().AS2SendMDNRcvRetry) {
                                Thread.sleep(BridgeGateController.getInstance().AS2SendMDNRcvSleep);
                            } else {
                                continueChecking = false;
                            }
                        }
                    } catch (Exception ex) {
                        Log.debug(getWfKey(), getClass(), () -> " error checking for mdn received ",ex);
                    }

                    // Detaching here keeps later events for other sends from reaching this run's
                    // consumer.
                    BridgeGateRemoteEventPublisher.getInstance().removeEventConsumer(coordinator, SENDEVENTS_TOPIC);
                    try {
                        // Asks the server to drop its processed-event record for this file without
                        // blocking; any exception from submitting the task is ignored.
                        ConcurrentUtil.async(() -> AS2Connection.checkProcessedEvents(myFileName, "REMOVE"));
                    }
                    catch (Exception e1) {}
                }

                // Only reached after the inner try completes or its catch returns. With eventError
                // set, a non-null message becomes an exception; with no error the send counts as
                // done.
                if (eventError) {
                    if (eventErrorMsg != null)
                        throw new BridgeGateException(eventErrorMsg);
                    else {
                        retVal = false;
                        return retVal;
                    }
                }
                else {
                    retVal = true;
                    return retVal;
                }
            } else {
                // No usable connection: further reads are stopped and the send fails with a
                // localized error.
                setHasMoreData(false);
                throw new BridgeGateException(LocalizedText.encodeKey("ERR_UNABLE_TO_SEND_AS2_NO_PDC_FOUND"));
            }

        } finally {

            // Covers every exit after the try begins. A missing sent notice takes precedence over
            // a missing MDN, and when both flags are true nothing is changed.
            if (false == messageSentStatus) {
                getWorkFlowItem().appendErrorMessage("AS2 Message not sent.");
                getWorkFlowItem().setStatus(IWorkflowStatus.STATUS_ERROR);
            }
            else if (false == mdnReceivedStatus) {
                getWorkFlowItem().appendErrorMessage("AS2 MDN not received or wait time exceeded.");
                getWorkFlowItem().setStatus(IWorkflowStatus.STATUS_ERROR);
            }
        }
    }

    private void checkTestWorkflow() {
        // Rejects the adapter in test workflows by logging, adding a status message to the item
        // and throwing IllegalStateException. Both read and write call it first.
        if (wfSession.isTestWorkflow()) {
            Log.info(getClass(), "AS2 Adapter is not supported in test workflow");
            wfSession.appendStatusMessage("Use of the AS2 Adapter is not supported in Test Workflow", wfItemId);

            throw new IllegalStateException("Use of the AS2 Adapter is not supported in Test Workflow");
        }
    }


    // Reads the file named by the session override, or the oldest file in the AS2 inbox.
    @Override
    public DataStream readDataFromAdapter() throws Exception
    {
    	// Returns null when no file is available, which callers treat as no data.
    	BridgeGateController bridgeController = BridgeGateController.getInstance();
        checkTestWorkflow();

    	// With a remote AS2 server, and outside the startup check, only the session's file name
    	// override is fetched; the inbox is not scanned. The file is copied from the server inbox
    	// into the local LOCAL_AS2SERVER_INBOX_PATH under its base name, e.g. override
    	// "/x/a-b-c.dat" becomes "a-b-c.dat" there.
    	if (!BridgeGateController.getInstance().isAS2ServerLocal() && !AS2Manager.getInstance().performingStartupCheck) {

            File file = null;
    		if (wfSession.getFileNameOverride() != null) {
                FileProperties fp = wfSession.getFileNameOverride();
                Path p = Paths.get(fp.getFileName());
                String infile = BGProxyConstants.LOCAL_AS2SERVER_INBOX_PATH + p.getFileName().toString();
                if (BGProxyConnection.getFileRemoteInbox(p.getFileName().toString())) { // inbox on AS2 server
                    Path path = Paths.get(infile);   // inbox local to bg
                    file = path.toFile();
                    if (file.exists() && file.isFile()) {
                        processAS2FileReadFromAdapter(wfSession, file);
                        FileUtil.waitForFileToFinishWriting(file);
                        return new DataStream(file);
                    } else {
                        Log.debug(getWfKey(), getClass(), "Remote file was successfully copied to local inbox, but could not be found, locally. file=" + file.getName());
                    }
                }
                else {
                    // Built only so its name can be recorded in FILENAME and logged below.
                    file = new File(p.getFileName().toString());
    		        Log.debug(getWfKey(), getClass(), "File not found on remote AS2 server. FileName=" + ((file != null) ? file.getName() : "null"));
                }
    		} else {
    		        Log.debug(getWfKey(), getClass(), "File name override not found on session. TransactionId=" + ((wfSession != null && wfSession.getTransaction() != null) ? wfSession.getTransaction().getTransactionId() : "null"));
    		}
            // FILENAME is recorded even though null is returned: the requested name, or an empty
            // string when there was no override.
            wfSession.addWfItemVar(wfItem.getId(), "FILENAME", ((file != null) ? file.getName(): ""));
            if (wfItem != null && file != null)
                wfItem.addFinalFileName(FileUtil.makePathConsistant(file.getAbsolutePath()));
            Log.debug(getWfKey(), getClass(), "No files found in " + bridgeController.AS2Root + File.separator + "inbox" + ", returning null for TransactionId=" + ((wfSession != null && wfSession.getTransaction() != null) ? wfSession.getTransaction().getTransactionId() : "null"));
    		return null;
    	}

        File file = null;
    	// A local override takes priority over scanning the inbox.
    	if (wfSession.getFileNameOverride() != null) {
            file = new File(wfSession.getFileNameOverride().toString());
    	}

        if (file == null) {
            File[] files;
            Log.debug(getWfKey(), getClass(), "Checking " + bridgeController.AS2Root + File.separator + "inbox");

            // The list is sorted oldest first, so the first regular file found is the oldest one;
            // directories are skipped.
            files = getAs2InboxFileList();

            if (files != null) {
                for (File aFile : files) {
                    if (aFile.exists() && aFile.isFile()) {
                        file = aFile;
                        break;
                    }
                }
            }
        }

        if (file != null && file.exists() && file.isFile()) {
            // Variables are filled and MDN lookup done before waiting for the writer to finish,
            // then the file is wrapped for the workflow.
            processAS2FileReadFromAdapter(wfSession, file);
            FileUtil.waitForFileToFinishWriting(file);
            return new DataStream(file);
        } else {
            Log.debug(getWfKey(), getClass(), "No files found in " + bridgeController.AS2Root + File.separator + "inbox" + ", returning null for TransactionId=" + ((wfSession != null && wfSession.getTransaction() != null) ? wfSession.getTransaction().getTransactionId() : "null"));
            return null;
        }

    }

    /**
     * Fills the item variables for a received file: size, date and name, then settings and content
     * type. It then clears stale outbound results, parses sender and receiver IDs from the file
     * name and, unless this is a synchronous response, searches for the MDN. The server's
     * processed-event record for the file is always cleared asynchronously at the end.
     */
    private void processAS2FileReadFromAdapter(WFSession wfSession, File file) {

        final long tm = System.currentTimeMillis();
        if (file.exists() && file.isFile()) {
            Log.debug(getWfKey(), getClass(), "Found file: " + file.getAbsolutePath() + ", will execute workflow using it.");
            // populate variables
            wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + file.length());
            wfSession.addWfItemVar(wfItem.getId(), "FILE_DATE", new Date(file.lastModified()));
            wfSession.addWfItemVar(wfItem.getId(), "FILENAME", file.getName());

            if (wfItem != null && file != null)
                wfItem.addFinalFileName(FileUtil.makePathConsistant(file.getAbsolutePath()));

            // The inherited predefined field is replaced from the PREDEFINED attribute, and
            // initPredefinedSettings runs before the attribute reads below.
            predefined = (String) getAdapterAttributeMap().get("PREDEFINED");
            if (predefined != null && predefined.length() > 0) {
                initPredefinedSettings(predefined, "IN");
            }
            // Each setting is copied into an item variable only when configured, except
            // AS2_ENC_ALG, which falls back to 3DES when missing or empty.
            if (attributeMap.get("AS2_COMPRESSION") != null)
                wfSession.addWfItemVar(wfItem.getId(), "AS2_DECOMPRESSED_DATA", attributeMap.get("AS2_COMPRESSION"));

            // Same security-string handling as in writeDataToAdapter: a "Signed" prefix sets
            // AS2_SIGNED_DATA, and "Encrypted" found past index 1 sets AS2_VERIFIED_SIGNATURE.
            if (attributeMap.get("AS2_SECURITY") != null) {
                wfSession.addWfItemVar(wfItem.getId(), "AS2_DECRYPTED_DATA", attributeMap.get("AS2_SECURITY"));
                String sec = (String)attributeMap.get("AS2_SECURITY");
                if (sec != null && sec.startsWith("Signed")) {
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_SIGNED_DATA", "TRUE");
                }
                if (sec != null && sec.indexOf("Encrypted") > 1) {
                    wfSession.addWfItemVar(wfItem.getId(), "AS2_VERIFIED_SIGNATURE", "TRUE");
                }
            }

            wfSession.addWfItemVar(wfItem.getId(), "AS2_ENC_ALG", attributeMap.get("AS2_ENC_ALG") != null && !((String) attributeMap.get("AS2_ENC_ALG")).isEmpty() ?  attributeMap.get("AS2_ENC_ALG") : "3DES" );

            if (attributeMap.get("AS2_TRANSPORT") != null)
                wfSession.addWfItemVar(wfItem.getId(), "AS2_TRANSPORT", attributeMap.get("AS2_TRANSPORT"));

            if (attributeMap.get("AS2_MDN_SECURITY") != null)
            wfSession.addWfItemVar(wfItem.getId(), "AS2_MDN_VERIFIED_SIGNATURE", attributeMap.get("AS2_MDN_SECURITY"));

            if (attributeMap.get("AS2_MDN_TRANSPORT") != null)
                wfSession.addWfItemVar(wfItem.getId(), "AS2_MDN_TRANSPORT", attributeMap.get("AS2_MDN_TRANSPORT"));

            if (attributeMap.get("AS2_URL") != null)
                wfSession.addWfItemVar(wfItem.getId(), "AS2_URL", attributeMap.get("AS2_URL"));

            try {
                // Same detection as for sending: FormatIdentification first, then Tika, with
                // twelve characters of "application/" stripped for DATA_TYPE and errors ignored.
                FormatDescription fd = FormatIdentification.identify(file);
                if (fd != null) {
                    wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE", fd.getMimeType());
                    wfSession.addWfItemVar(wfItem.getId(), "DATA_TYPE", fd.getShortName());
                }
                else {

                    // Fall back to Tika
                    String fileType = "";
                    fileType = FileUtil.getFileTypeFromTika(file);
                    if (fileType != null) {
                        wfSession.addWfItemVar(wfItem.getId(), "CONTENT_TYPE", fileType);
                        // strip the "application/" prefix
                        if (fileType.indexOf("application/") == 0)
                            fileType = fileType.substring(12);
                        wfSession.addWfItemVar(wfItem.getId(), "DATA_TYPE", fileType);
                    }
                }
            }
            catch (Exception ex) {
                // content type is optional
            }

            // clear variables from last time run
            String id = (String)attributeMap.get("ID");
            if (id == null)
                id = wfItem.getId();

            // The status container is looked up by the ID attribute, falling back to the item ID,
            // and results from a previous outbound run are removed from it.
            StatusContainer sc = wfSession.getStatusContainer(id);
            if (sc != null) {
                sc.getWfItemVariables().remove("AS2_MDN_RECEIVED");
                sc.getWfItemVariables().remove("AS2_COMPRESSED_DATA");
                sc.getWfItemVariables().remove("AS2_ENCRYPTED_DATA");
                sc.getWfItemVariables().remove("AS2_FILE_NAME");
            }

            expandWithSessionVars(id, (String) getAdapterAttributeMap().get("SENDER_AS2_ID"), "SENDER_AS2_ID");

            // parse out the AS2 IDs
            String filenameNoAcc = file.getName();
            String delim = "-";
            // The configured delimiter is used only when it occurs in the name; otherwise "-" is.
            // Text up to and including the first delimiter is dropped when that delimiter is not
            // the first character. "ACC-SEND-RECV-1.dat" becomes "SEND-RECV-1.dat", which yields
            // sender "SEND" and receiver "RECV".
            if (filenameNoAcc.contains(BridgeGateController.getInstance().as2FilenameDelim))
                delim = BridgeGateController.getInstance().as2FilenameDelim;

            int i = filenameNoAcc.indexOf(delim);   // first delimiter follows the account name
            if (i > 0) {
                filenameNoAcc = filenameNoAcc.substring(i + 1);  // chop off Account name
            }
            Tuple2<String, String> ids = getSenderReceiverIds(filenameNoAcc, delim);

            wfSession.addWfItemVar(wfItem.getId(), "AS2_SENDER_ID", ids.getFirst());
            wfSession.addWfItemVar(wfItem.getId(), "AS2_RECEIVER_ID", ids.getSecond());

            try {
                if (wfItem != null && ids != null && (ids.getSecond() != null || ids.getFirst() != null)) {
                    // Receiver first, then sender, so the example above gives "RECV,SEND"; a null
                    // ID is written as "null".
                    wfItem.setIdentifier(ids.getSecond() + "," + ids.getFirst());  // this is Receiver ID, Sender ID
                }
            } catch (Exception ex) {
                Log.debug(getClass(), "processAS2FileReadFromAdapter() calling wfItem.setIdentifier() error: ", ex);
            }

            try {

                // look for the MDN unless this is a synchronous response
                Boolean isSyncResponse = Boolean.valueOf(getSession().getMiscHashMap().getOrDefault("RVCSYNCRESP", "FALSE"));
                if (!isSyncResponse) {
                    // The saved GetData events are searched first, and only when they yield no
                    // archived MDN does checkMDNEvent run its own retry loop.
                    boolean foundMdn = checkGetDataEvents(file);
                    if (!foundMdn) {
                        foundMdn = checkMDNEvent(file);
                    }
                }

            } catch (Exception ex) {
                Log.debug(getClass(), () -> "readDataFromAdapter() error getting AS2_CONTENT_DISPOSITION: ", ex);
            } finally {
                try {
                    // The processed-event record is keyed by the inbox file name here, and it is
                    // cleared even when the MDN search failed.
                    ConcurrentUtil.async(() -> AS2Connection.checkProcessedEvents(file.getName(), "REMOVE"));
                } catch (Exception e1) {}
                Log.debug(getWfKey(), getClass(), "API Timing: processAS2FileReadFromAdapter: " + (System.currentTimeMillis() - tm));
            }
        }
    }

    /**
     * Each attempt first looks for an event saved under the file name. If savedEventHasData
     * rejects it, the server is asked for the message-received event, details and message ID are
     * recorded, and an MDN is sought through processEventMDNMessage and then checkRemoteMDNEvent.
     * Otherwise the MDN is looked up in the saved events by message ID. Returns whether an MDN
     * file was archived.
     */
    private boolean checkGetDataEvents(File file) {
        boolean foundMdn = false;
        int attempt = 0;
        try {
            boolean continueChecking = true;
            AS2ServerEvent as2event = null;
            while (continueChecking) {
                final long tm = System.currentTimeMillis();
                attempt++;
                try {
                    as2event = GetDataEventConsumer.getInstance().getEvent(file.getName());

                    if (!savedEventHasData(as2event)) {   // ask the AS2 server
                        try {
                            as2event = AS2Connection.getMessageReceivedEvent(file.getName());

                            if (as2event != null) {
                                // Server-provided events carry the alias and source IP as
                                // lowercase data keys, whereas the saved-event branch reads them
                                // from the message and its partnership.
                                wfSession.addWfItemVar(wfItem.getId(), "AS2_CONTENT_DISPOSITION", as2event.getData("AS2_CONTENT_DISPOSITION"));
                                wfSession.addWfItemVar(wfItem.getId(), "AS2_URL", as2event.getData("AS2_URL"));
                                wfSession.appendStatusMessage("Using encryption alias " + as2event.getData("x509_alias_https"), wfItem.getId());
                                wfSession.appendStatusMessage("Checking for MDN on AS2 Sending IP " + as2event.getData("source_ip"), wfItem.getId());

                                if (as2event != null && as2event.getMessage() != null && getWorkFlowItem() != null && wfItem != null) {
                                    wfSession.addWfItemVar(wfItem.getId(), "MESSAGE_ID", as2event.getMessage().getMessageID());
                                    getWorkFlowItem().appendStatusMessage("MESSAGE_ID " + as2event.getMessage().getMessageID());
                                }

                                foundMdn = processEventMDNMessage(as2event);
                                if (!foundMdn) {
                                    foundMdn = checkRemoteMDNEvent(file, as2event, attempt);
                                }

                            }
                        } catch (BridgeGateException be) {
                            // A server error clears the event, so the loop can only end through
                            // the attempt limit. The message "IOException need sleep" adds the
                            // longer pause.
                            foundMdn = false;
                            as2event = null;
                            getWorkFlowItem().appendErrorMessage("AS2 Server not responding attempt " + attempt + ", waiting extra " +  BridgeGateController.getInstance().AS2CheckProcessedEventsIOEWait  + " minutes.");
                            if (be != null && "IOException need sleep".equalsIgnoreCase(be.getMessage())) {
                                Log.debug(getWfKey(), getClass(), "API Timing: checkGetDataEvents (IOException): " + (System.currentTimeMillis() - tm) + " Attempt " + attempt);
                                Thread.sleep(BridgeGateController.getInstance().getAS2CheckProcessedEventsIOEWait());
                            }
                        }  catch (Exception ex) {
                            Log.debug(getClass(), () -> "readDataFromAdapter() calling getMessageReceivedEvent, error getting AS2_CONTENT_DISPOSITION: ", ex);
                        }

                        if (Log.isDebug(getClass())) {
                            Log.debug(getWfKey(), getClass(), " Transaction:" + wfSession.getTransaction().getTransactionId() + " filename=" + file.getName() + " via getMessageReceivedEvent() Found AS2ServerEvent: " + as2event);
                        }

                    } else {   // use the saved event
                        try {
                            wfSession.addWfItemVar(wfItem.getId(), "AS2_CONTENT_DISPOSITION", as2event.getData("AS2_CONTENT_DISPOSITION"));

                            AS2Message as2Message = as2event.getMessage();
                            if (as2Message != null) {
                                wfSession.addWfItemVar(wfItem.getId(), "AS2_URL", as2Message.getAttributes().get("AS2_URL"));
                                wfSession.appendStatusMessage("Using encryption alias " + as2Message.getPartnership().getSenderIDs().get("x509_alias_https"), wfItem.getId());
                                wfSession.appendStatusMessage("Checking for MDN on AS2 Sending IP " + as2Message.getAttribute("source_ip"), wfItem.getId());

                                if (as2event != null && as2event.getMessage() != null && getWorkFlowItem() != null && wfItem != null) {
                                    wfSession.addWfItemVar(wfItem.getId(), "MESSAGE_ID", as2event.getMessage().getMessageID());
                                    getWorkFlowItem().appendStatusMessage("MESSAGE_ID " + as2event.getMessage().getMessageID());
                                }
                            }

                            // look up the MDN event by message id
                            try {
                                // Saved events are also indexed by message ID, which is how the
                                // MDN belonging to this message is found.
                                AS2ServerEvent mdnEvent = GetDataEventConsumer.getInstance().getEvent(as2event.getMessage().getMessageID());

                                foundMdn = processEventMDNMessage(mdnEvent);
                                if (!foundMdn) {
                                    foundMdn = checkRemoteMDNEvent(file, as2event, attempt);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } catch (Exception ex) {
                            Log.debug(getClass(), () -> "readDataFromAdapter() calling GetDataEventConsumer, error getting AS2_CONTENT_DISPOSITION: ", ex);
                        }

                        if (Log.isDebug(getClass())) {
                            Log.debug(getWfKey(), getClass(), " Transaction:" + wfSession.getTransaction().getTransactionId() + " filename=" + file.getName() + " via GetDataEventConsumer() Found AS2ServerEvent: " + as2event);
                        }

                    }

                } catch (Exception ex) {
                    Log.debug(getWfKey(), getClass(), () -> " while (continueChecking) error checking for AS2_CONTENT_DISPOSITION. ", ex);
                }

                // Parsed as (event present and MDN found) or attempt limit reached. With
                // AS2GetDataEventChkRetry 5 there are at most five attempts, with
                // AS2GetDataEventChkSleep between them.
                if (as2event != null && foundMdn || attempt >= BridgeGateController.getInstance().AS2GetDataEventChkRetry)
                    continueChecking = false;
                else
                    Thread.sleep(BridgeGateController.getInstance().AS2GetDataEventChkSleep);

                Log.debug(getWfKey(), getClass(), "API Timing: checkGetDataEvents: " + (System.currentTimeMillis() - tm) + " Attempt " + attempt);
            }

        } catch (Exception ex) {
            Log.debug(getClass(), () -> " checkGetDataEvents() error checking for GetData Events: ",ex);
        }
        return foundMdn;
    }

    /**
     * A shorter retry loop over the same sources without recording message details. It checks the
     * saved MDN by message ID when the saved event qualifies, otherwise, or when that fails, the
     * remote sources. It is limited by AS2CheckMDNEventRetry attempts with AS2CheckMDNEventSleep
     * pauses.
     */
    private boolean checkMDNEvent(File file) {
        boolean foundMdn = false;

        try {
            boolean continueChecking = true;
            int attempt = 0;
            AS2ServerEvent as2event = null;
            while (continueChecking) {
                final long tm = System.currentTimeMillis();
                attempt++;
                try {
                    as2event = GetDataEventConsumer.getInstance().getEvent(file.getName());

                    if (!savedEventHasData(as2event)) {
                        try {

                            // The event passed here may be null or incomplete; checkRemoteMDNEvent
                            // fetches its own copy from the server first.
                            foundMdn = checkRemoteMDNEvent(file, as2event, attempt);
                        }
                        catch (Exception ex) {
                            Log.debug(getClass(), () -> " checkMDNEvent()1 error checking for MDN Events via remote AS2Server: ",ex);
                        }

                    } else {

                        try {

                            AS2ServerEvent mdnEvent = GetDataEventConsumer.getInstance().getEvent(as2event.getMessage().getMessageID());

                            foundMdn = processEventMDNMessage(mdnEvent);
                            if (!foundMdn) {
                                try {

                                    foundMdn = checkRemoteMDNEvent(file, as2event, attempt);
                                }
                                catch (Exception ex) {
                                    Log.debug(getClass(), () -> " checkMDNEvent()2 error checking for MDN Events via remote AS2Server after GetDataEventConsumer failed: ",ex);
                                }
                            }
                        } catch (Exception ex) {
                            Log.debug(getClass(), () -> " checkMDNEvent()3 error checking for MDN Events via GetDataEventConsumer: ",ex);
                        }
                    }
                } catch (Exception ex) {
                    Log.debug(getClass(), () -> " checkMDNEvent()4 error checking for MDN Events continueChecking : ",ex);
                }

                if (as2event != null && foundMdn || attempt >= BridgeGateController.getInstance().AS2CheckMDNEventRetry)
                    continueChecking = false;
                else
                    Thread.sleep(BridgeGateController.getInstance().AS2CheckMDNEventSleep);

                Log.debug(getClass(), () -> "API Timing: checkMDNEvent: " + (System.currentTimeMillis() - tm));
            }
        } catch (Exception ex) {
            Log.debug(getClass(), () -> " checkMDNEvent()5 error checking for MDN Events: ",ex);
        }
        return foundMdn;
    }

    /**
     * Tries three server lookups in order and stops at the first that archives an MDN. The first
     * is the message-received event for the file name, the second the MDN-sent event for a message
     * ID taken from the file name, the third the MDN-sent event keyed by the raw file name. Each
     * failure is logged and the next source is tried.
     */
    private boolean checkRemoteMDNEvent(File file, AS2ServerEvent as2event, int attempt) {
        boolean foundMdn = false;
        final long tm = System.currentTimeMillis();
        try {
            try {

                as2event = AS2Connection.getMessageReceivedEvent(file.getName());
                foundMdn = processEventMDNMessage(as2event);
            }
            catch (BridgeGateException be) {
                foundMdn = false;
                getWorkFlowItem().appendErrorMessage("AS2 Server not responding attempt " + attempt + ", waiting extra " +  BridgeGateController.getInstance().AS2CheckProcessedEventsIOEWait  + " minutes.");
                if (be != null &&  "IOException need sleep".equalsIgnoreCase(be.getMessage()))  {
                    Log.debug(getWfKey(), getClass(),"API Timing: checkRemoteMDNEvent (IOException): " + (System.currentTimeMillis() - tm) + " Attempt " + attempt);
                    Thread.sleep(BridgeGateController.getInstance().getAS2CheckProcessedEventsIOEWait());
                }
            }
            catch (Exception ex) {
                Log.debug(getClass(), () -> " checkRemoteMDNEvent() error checking for MDN Events via AS2Connection: ",ex);
            }

            if (!foundMdn) {  // try the message id taken from the file name
                try {
                    // getMessageIDFromFile turns the file name into a bracketed ID; see the worked
                    // example there.
                    foundMdn = processEventMDNMessage(AS2Connection.getMDNSentEvent(getMessageIDFromFile(file.getName(), as2event)));
                }
                catch (Exception ex) {
                    Log.debug(getClass(), () -> " checkRemoteMDNEvent() error checking for MDN Events via AS2Connection: ",ex);
                }
            }

            if (!foundMdn) {  // try the file name itself
                try {
                    foundMdn = processEventMDNMessage(AS2Connection.getMDNSentEvent(file.getName()));
                }
                catch (Exception ex) {
                    Log.debug(getClass(), () -> " checkRemoteMDNEvent() error checking for MDN Events via AS2Connection: ",ex);
                }
            }
        }
        catch (Exception ex) {
            Log.debug(getClass(), () -> " checkRemoteMDNEvent() error checking for MDN Events: ",ex);
        } finally {
            Log.debug(getWfKey(), getClass(),"API Timing: checkRemoteMDNEvent: " + (System.currentTimeMillis() - tm) + " Attempt " + attempt);
        }
        return foundMdn;
    }

    //
    // true when the saved event has a content disposition and its published event is an MDN answer
    //
    private boolean savedEventHasData(AS2ServerEvent as2event) {

        // True only when the event has a content disposition and the event saved under its message
        // ID is an MDN-sent or MDN-send-failure event. Any exception, such as a missing message,
        // yields false, which sends the callers to the server instead.
        boolean savedEventHasData = false;
        try {
            if (as2event != null && as2event.getData("AS2_CONTENT_DISPOSITION") != null) {
                AS2ServerEvent publishedEvent = GetDataEventConsumer.getInstance().getEvent(as2event.getMessage().getMessageID());
                if (publishedEvent != null && (((publishedEvent.getType() & AS2ServerEvent.AS2_MDN_SENT) != 0) || ((publishedEvent.getType() & AS2ServerEvent.AS2_UNABLE_TO_SEND_MDN) != 0))) {
                    savedEventHasData = true;
                }
            }
        }
        catch (Exception ex) {
            Log.debug(getClass(), ()-> " savedEventHasData() error checking for AS2_CONTENT_DISPOSITION: " , ex);
        }
        return savedEventHasData;
    }


    /**
     * String.split takes a regular expression, so a delimiter with regex meaning such as "." or
     * "|" splits differently than a plain string would. "SEND-RECV-1.dat" gives ("SEND", "RECV");
     * later parts are ignored, and a name without the delimiter gives two empty strings.
     */
    private Tuple2<String, String> getSenderReceiverIds(String name, String delim) { // Sender receiver

        String splits[] = name.split(delim);

        if (splits.length > 1) {
            Tuple2<String, String> returnVal = new Tuple2<>(splits[0], splits[1]);
            return returnVal;
        }
        else {

            return new Tuple2<>("", "");
        }
    }

    /**
     * Static so it can be called without an adapter instance. A missing inbox, or a listFiles
     * result of null, gives an empty array rather than null. Directories are included, and the
     * entries are ordered oldest first by modification time.
     */
    public static File[] getAs2InboxFileList() throws Exception {
        File[] files = new File[0];
        BridgeGateController bridgeController = BridgeGateController.getInstance();
        final String path = bridgeController.AS2Root + File.separator + "inbox";
        File as2Inbox = new File(path);
        if (as2Inbox.exists()) {
            files = new File(path).listFiles();
            if (files != null) {
                Arrays.sort(files, Comparator.comparingLong(File::lastModified)); //sort by oldest first
            } else {
                files = new File[0];
            }
        }
        return files;
    }

    @Override
    public ArrayList getFileList() throws Exception {
        ArrayList<FileProperties> fileList = new ArrayList<FileProperties>();
        File[] files = getAs2InboxFileList();
        if (files != null) {
            Arrays.sort(files, Comparator.comparingLong(File::lastModified)); //sort by oldest first

            for (File file : files) {
                if (file.isFile()) {
                    FileProperties fileProps = new FileProperties(file.getName(), file.getParent(), new Date(file.lastModified()), file.length());
                    fileList.add(fileProps);
                }
            }
        }
        setNumOfOutstandingFiles(fileList.size());
        return fileList;
    }

    @Override
    public ArrayList<String> getInboundSpecificKeys() {

        // Inbound and outbound keys match except that outbound also accepts AS2_FILE_NAME.
        ArrayList<String> retVal = new ArrayList<>();
        retVal.add("SENDER_AS2_ID");
        retVal.add("AS2_ID");
        retVal.add("AS2_RECEIVER_ID");

        retVal.add("NAME");
        retVal.add("X509_ALIAS_SIGNING");
        retVal.add("X509_ALIAS_ENCRYPTION");
        retVal.add("X509_ALIAS_HTTPS");
        retVal.add("EMAIL");
        retVal.add("AS2_URL");
        retVal.add("AS2_TRANSPORT");
        retVal.add("AS2_SECURITY");
        retVal.add("AS2_ENC_ALG");
        retVal.add("AS2_COMPRESSION");
        retVal.add("AS2_MDN_TRANSPORT");
        retVal.add("AS2_MDN_URL");
        retVal.add("AS2_MDN_SECURITY");
        return retVal;
    }

    @Override
    public ArrayList<String> getOutboundSpecificKeys() {
        ArrayList<String> retVal = new ArrayList<>();
        retVal.add("SENDER_AS2_ID");
        retVal.add("AS2_ID");
        retVal.add("AS2_RECEIVER_ID");

        retVal.add("NAME");
        retVal.add("X509_ALIAS_SIGNING");
        retVal.add("X509_ALIAS_ENCRYPTION");
        retVal.add("X509_ALIAS_HTTPS");
        retVal.add("EMAIL");
        retVal.add("AS2_URL");
        retVal.add("AS2_TRANSPORT");
        retVal.add("AS2_SECURITY");
        retVal.add("AS2_ENC_ALG");
        retVal.add("AS2_COMPRESSION");
        retVal.add("AS2_MDN_TRANSPORT");
        retVal.add("AS2_MDN_URL");
        retVal.add("AS2_MDN_SECURITY");
        retVal.add("AS2_FILE_NAME");
        return retVal;
    }

    @Override
    public ArrayList<String> getInboundLocalizedSessionVars() {
        // Labels are in localized form. Inbound adds AS2_CONTENT_DISPOSITION and the
        // decompression, decryption and verification flags; outbound lists the compression,
        // signing, encryption and MDN flags instead.
        ArrayList<String> list = new ArrayList<>();
        list.add(LocalizedText.getLocalizedString("FILENAME"));         // original file name
        list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
        list.add(LocalizedText.getLocalizedString("FILE_DATE"));
        list.add(LocalizedText.getLocalizedString("AS2_ARCHIVE_LOCATION"));
        list.add(LocalizedText.getLocalizedString("AS2_ARCHIVE_FILENAME"));
        list.add(LocalizedText.getLocalizedString("AS2_SENDER_ID"));
        list.add(LocalizedText.getLocalizedString("AS2_RECEIVER_ID"));
        list.add(LocalizedText.getLocalizedString("CONTENT_TYPE"));
        list.add(LocalizedText.getLocalizedString("AS2_DECOMPRESSED_DATA"));
        list.add(LocalizedText.getLocalizedString("AS2_DECRYPTED_DATA"));
        list.add(LocalizedText.getLocalizedString("AS2_VERIFIED_SIGNATURE"));
        list.add(LocalizedText.getLocalizedString("AS2_FILE_NAME"));
        list.add(LocalizedText.getLocalizedString("AS2_CONTENT_DISPOSITION"));
        list.add(LocalizedText.getLocalizedString("MDN_DISPOSITION"));
        list.add(LocalizedText.getLocalizedString("MDN_ORIG_MSG_ID"));
        list.add(LocalizedText.getLocalizedString("MESSAGE_ID"));
        list.add(LocalizedText.getLocalizedString("MDN_FILENAME"));
        list.add(LocalizedText.getLocalizedString("MDN_BODY"));
        return list;
    }

    @Override
    public ArrayList<String> getOutboundLocalizedSessionVars() {
        ArrayList<String> list = new ArrayList<>(3);
        list.add(LocalizedText.getLocalizedString("FILENAME"));
        list.add(LocalizedText.getLocalizedString("DATA_SIZE"));
        list.add(LocalizedText.getLocalizedString("CONTENT_TYPE"));
        list.add(LocalizedText.getLocalizedString("FILE_DATE"));
        list.add(LocalizedText.getLocalizedString("AS2_ARCHIVE_LOCATION"));
        list.add(LocalizedText.getLocalizedString("AS2_ARCHIVE_FILENAME"));
        list.add(LocalizedText.getLocalizedString("AS2_MDN_FILENAME"));
        list.add(LocalizedText.getLocalizedString("AS2_SENDER_ID"));
        list.add(LocalizedText.getLocalizedString("AS2_RECEIVER_ID"));
        list.add(LocalizedText.getLocalizedString("AS2_COMPRESSED_DATA"));
        list.add(LocalizedText.getLocalizedString("AS2_SIGNED_DATA"));
        list.add(LocalizedText.getLocalizedString("AS2_ENCRYPTED_DATA"));
        list.add(LocalizedText.getLocalizedString("AS2_MDN_RECEIVED"));
        list.add(LocalizedText.getLocalizedString("AS2_MDN_VERIFIED_SIGNATURE"));
        list.add(LocalizedText.getLocalizedString("AS2_FILE_NAME"));
        list.add(LocalizedText.getLocalizedString("MDN_DISPOSITION"));
        list.add(LocalizedText.getLocalizedString("MDN_ORIG_MSG_ID"));
        list.add(LocalizedText.getLocalizedString("MDN_MESSAGE_ID"));
        list.add(LocalizedText.getLocalizedString("MESSAGE_ID"));
        list.add(LocalizedText.getLocalizedString("MDN_FILENAME"));
        list.add(LocalizedText.getLocalizedString("MDN_BODY"));
        return list;
    }

    @Override
    public HashMap getDefaultSessionVarValues() {
        // Outcome flags default to the localized NOT_REQUIRED text, so a run that never touches a
        // step shows that step as not needed. Text variables default to an empty string and
        // DATA_SIZE to "0".
        HashMap<String, String> map = new HashMap<>();
        map.put("FILENAME", "");
        map.put("FILE_DATE", "");
        map.put("DATA_SIZE", "0");
        map.put("CONTENT_TYPE", "");
        map.put("AS2_SENDER_ID", "");
        map.put("AS2_RECEIVER_ID", "");

        map.put("AS2_DECOMPRESSED_DATA", LocalizedText.getLocalizedString("NOT_REQUIRED"));
        map.put("AS2_DECRYPTED_DATA", LocalizedText.getLocalizedString("NOT_REQUIRED"));
        map.put("AS2_VERIFIED_SIGNATURE", LocalizedText.getLocalizedString("NOT_REQUIRED"));
        map.put("AS2_ENCRYPTED_DATA", LocalizedText.getLocalizedString("NOT_REQUIRED"));
        map.put("AS2_SIGNED_DATA", LocalizedText.getLocalizedString("NOT_REQUIRED"));
        map.put("AS2_COMPRESSED_DATA", LocalizedText.getLocalizedString("NOT_REQUIRED"));
        map.put("AS2_MDN_RECEIVED", LocalizedText.getLocalizedString("NOT_REQUIRED"));
        map.put("AS2_MDN_VERIFIED_SIGNATURE", LocalizedText.getLocalizedString("NOT_REQUIRED"));
        map.put("AS2_FILE_NAME", "");
        map.put("MDN_DISPOSITION", "");
        map.put("MDN_ORIG_MSG_ID", "");
        map.put("MDN_MESSAGE_ID", "");
        map.put("MESSAGE_ID", "");
        map.put("MDN_FILENAME", "");
        return map;
    }

    @Override
    public String getInboundCoreSessionVar(String varName) {
        // Reverse of getInboundLocalizedSessionVar. A localized label is matched against each core
        // key in turn, the first equal one wins, and an unmatched name is returned unchanged.
        String coreVal = varName;
        if (varName.equals(LocalizedText.getLocalizedString("FILENAME"))) {
            coreVal = "FILENAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("FILE_DATE"))) {
            coreVal = "FILE_DATE";
        } else if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) {
            coreVal = "DATA_SIZE";
        } else if (varName.equals(LocalizedText.getLocalizedString("CONTENT_TYPE"))) {
            coreVal = "CONTENT_TYPE";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_ARCHIVE_LOCATION"))) {
            coreVal = "AS2_ARCHIVE_LOCATION";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_SENDER_ID"))) {
            coreVal = "AS2_SENDER_ID";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_RECEIVER_ID"))) {
            coreVal = "AS2_RECEIVER_ID";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_ARCHIVE_FILENAME"))) {
            coreVal = "AS2_ARCHIVE_FILENAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_DECOMPRESSED_DATA"))) {
            coreVal = "AS2_DECOMPRESSED_DATA";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_DECRYPTED_DATA"))) {
            coreVal = "AS2_DECRYPTED_DATA";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_VERIFIED_SIGNATURE"))) {
            coreVal = "AS2_VERIFIED_SIGNATURE";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_FILE_NAME"))) {
            coreVal = "AS2_FILE_NAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_CONTENT_DISPOSITION"))) {
            coreVal = "AS2_CONTENT_DISPOSITION";
        }else if (varName.equals(LocalizedText.getLocalizedString("MDN_DISPOSITION"))) {
            coreVal = "MDN_DISPOSITION";
        } else if (varName.equals(LocalizedText.getLocalizedString("MDN_ORIG_MSG_ID"))) {
            coreVal = "MDN_ORIG_MSG_ID";
        } else if (varName.equals(LocalizedText.getLocalizedString("MDN_FILENAME"))) {
            coreVal = "MDN_FILENAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("MDN_BODY"))) {
            coreVal = "MDN_BODY";
        } else if (varName.equals(LocalizedText.getLocalizedString("MDN_MESSAGE_ID"))) {
            coreVal = "MDN_MESSAGE_ID";
        } else if (varName.equals(LocalizedText.getLocalizedString("MESSAGE_ID"))) {
            coreVal = "MESSAGE_ID";
        }
        return coreVal;
    }

    @Override
    public String getOutboundCoreSessionVar(String varName) {
        // Outbound counterpart; it also resolves AS2_MDN_FILENAME and the outbound result flags,
        // with the same first-match and pass-through rules.
        String coreVal = varName;
        if (varName.equals(LocalizedText.getLocalizedString("FILENAME"))) {
            coreVal = "FILENAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("FILE_DATE"))) {
            coreVal = "FILE_DATE";
        } else if (varName.equals(LocalizedText.getLocalizedString("DATA_SIZE"))) {
            coreVal = "DATA_SIZE";
        } else if (varName.equals(LocalizedText.getLocalizedString("CONTENT_TYPE"))) {
            coreVal = "CONTENT_TYPE";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_ARCHIVE_LOCATION"))) {
            coreVal = "AS2_ARCHIVE_LOCATION";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_ARCHIVE_FILENAME"))) {
            coreVal = "AS2_ARCHIVE_FILENAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_MDN_FILENAME"))) {
            coreVal = "AS2_MDN_FILENAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_RECEIVER_ID"))) {
            coreVal = "AS2_RECEIVER_ID";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_SENDER_ID"))) {
            coreVal = "AS2_SENDER_ID";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_COMPRESSED_DATA"))) {
            coreVal = "AS2_COMPRESSED_DATA";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_ENCRYPTED_DATA"))) {
            coreVal = "AS2_ENCRYPTED_DATA";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_SIGNED_DATA"))) {
            coreVal = "AS2_SIGNED_DATA";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_MDN_RECEIVED"))) {
            coreVal = "AS2_MDN_RECEIVED";
        }else if (varName.equals(LocalizedText.getLocalizedString("AS2_MDN_VERIFIED_SIGNATURE"))) {
            coreVal = "AS2_MDN_VERIFIED_SIGNATURE";
        } else if (varName.equals(LocalizedText.getLocalizedString("AS2_FILE_NAME"))) {
            coreVal = "AS2_FILE_NAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("MDN_DISPOSITION"))) {
            coreVal = "MDN_DISPOSITION";
        } else if (varName.equals(LocalizedText.getLocalizedString("MDN_ORIG_MSG_ID"))) {
            coreVal = "MDN_ORIG_MSG_ID";
        } else if (varName.equals(LocalizedText.getLocalizedString("MDN_FILENAME"))) {
            coreVal = "MDN_FILENAME";
        } else if (varName.equals(LocalizedText.getLocalizedString("MDN_BODY"))) {
            coreVal = "MDN_BODY";
        } else if (varName.equals(LocalizedText.getLocalizedString("MDN_MESSAGE_ID"))) {
            coreVal = "MDN_MESSAGE_ID";
        } else if (varName.equals(LocalizedText.getLocalizedString("MESSAGE_ID"))) {
            coreVal = "MESSAGE_ID";
        }
        return coreVal;
    }

    @Override
    public String getInboundLocalizedSessionVar(String varName) {

        // Core key to localized label. FILE_LOCATION is handled although no variable list contains
        // it; DATA_SIZE has no branch and comes back unchanged.
        String locVal = varName;
        if (varName.equals("FILENAME"))
            locVal = LocalizedText.getLocalizedString("FILENAME");
        else if (varName.equals("FILE_LOCATION"))
            locVal = LocalizedText.getLocalizedString("FILE_LOCATION");
        else if (varName.equals("FILE_DATE"))
            locVal = LocalizedText.getLocalizedString("FILE_DATE");
        else if (varName.equals("CONTENT_TYPE"))
            locVal = LocalizedText.getLocalizedString("CONTENT_TYPE");
        else if (varName.equals("AS2_ARCHIVE_LOCATION"))
            locVal = LocalizedText.getLocalizedString("AS2_ARCHIVE_LOCATION");
        else if (varName.equals("AS2_ARCHIVE_FILENAME"))
            locVal = LocalizedText.getLocalizedString("AS2_ARCHIVE_FILENAME");
        else if (varName.equals("AS2_RECEIVER_ID"))
            locVal = LocalizedText.getLocalizedString("AS2_RECEIVER_ID");
        else if (varName.equals("AS2_SENDER_ID"))
            locVal = LocalizedText.getLocalizedString("AS2_SENDER_ID");
        else if (varName.equals("AS2_DECOMPRESSED_DATA"))
            locVal = LocalizedText.getLocalizedString("AS2_DECOMPRESSED_DATA");
        else if (varName.equals("AS2_DECRYPTED_DATA"))
            locVal = LocalizedText.getLocalizedString("AS2_DECRYPTED_DATA");
        else if (varName.equals("AS2_VERIFIED_SIGNATURE"))
            locVal = LocalizedText.getLocalizedString("AS2_VERIFIED_SIGNATURE");
        else if (varName.equals("AS2_FILE_NAME"))
            locVal = LocalizedText.getLocalizedString("AS2_FILE_NAME");
        else if (varName.equals("AS2_CONTENT_DISPOSITION"))
            locVal = LocalizedText.getLocalizedString("AS2_CONTENT_DISPOSITION");
        else if (varName.equals("MDN_DISPOSITION"))
            locVal = LocalizedText.getLocalizedString("MDN_DISPOSITION");
        else if (varName.equals("MDN_ORIG_MSG_ID"))
            locVal = LocalizedText.getLocalizedString("MDN_ORIG_MSG_ID");
        else if (varName.equals("MDN_FILENAME"))
            locVal = LocalizedText.getLocalizedString("MDN_FILENAME");
        else if (varName.equals("MDN_BODY"))
            locVal = LocalizedText.getLocalizedString("MDN_BODY");
        else if (varName.equals("MDN_MESSAGE_ID"))
            locVal = LocalizedText.getLocalizedString("MDN_MESSAGE_ID");
        else if (varName.equals("MESSAGE_ID"))
            locVal = LocalizedText.getLocalizedString("MESSAGE_ID");
        return locVal;
    }

    @Override
    public String getOutboundLocalizedSessionVar(String varName) {
        String locVal = varName;
        // Outbound counterpart; names without a branch come back unchanged.
        if (varName.equals("FILENAME"))
            locVal = LocalizedText.getLocalizedString("FILENAME");
        else if (varName.equals("FILE_LOCATION"))
            locVal = LocalizedText.getLocalizedString("FILE_LOCATION");
        else if (varName.equals("FILE_DATE"))
            locVal = LocalizedText.getLocalizedString("FILE_DATE");
        else if (varName.equals("CONTENT_TYPE"))
            locVal = LocalizedText.getLocalizedString("CONTENT_TYPE");
        else if (varName.equals("AS2_ARCHIVE_LOCATION"))
            locVal = LocalizedText.getLocalizedString("AS2_ARCHIVE_LOCATION");
        else if (varName.equals("AS2_ARCHIVE_FILENAME"))
            locVal = LocalizedText.getLocalizedString("AS2_ARCHIVE_FILENAME");
        else if (varName.equals("AS2_MDN_FILENAME"))
            locVal = LocalizedText.getLocalizedString("AS2_MDN_FILENAME");
        else if (varName.equals("AS2_RECEIVER_ID"))
            locVal = LocalizedText.getLocalizedString("AS2_RECEIVER_ID");
        else if (varName.equals("AS2_SENDER_ID"))
            locVal = LocalizedText.getLocalizedString("AS2_SENDER_ID");
        else if (varName.equals("AS2_COMPRESSED_DATA"))
            locVal = LocalizedText.getLocalizedString("AS2_COMPRESSED_DATA");
        else if (varName.equals("AS2_ENCRYPTED_DATA"))
            locVal = LocalizedText.getLocalizedString("AS2_ENCRYPTED_DATA");
        else if (varName.equals("AS2_SIGNED_DATA"))
            locVal = LocalizedText.getLocalizedString("AS2_SIGNED_DATA");
        else if (varName.equals("AS2_MDN_RECEIVED"))
            locVal = LocalizedText.getLocalizedString("AS2_MDN_RECEIVED");
        else if (varName.equals("AS2_MDN_VERIFIED_SIGNATURE"))
            locVal = LocalizedText.getLocalizedString("AS2_MDN_VERIFIED_SIGNATURE");
        else if (varName.equals("AS2_FILE_NAME"))
            locVal = LocalizedText.getLocalizedString("AS2_FILE_NAME");
        else if (varName.equals("MDN_DISPOSITION"))
            locVal = LocalizedText.getLocalizedString("MDN_DISPOSITION");
        else if (varName.equals("MDN_ORIG_MSG_ID"))
            locVal = LocalizedText.getLocalizedString("MDN_ORIG_MSG_ID");
        else if (varName.equals("MDN_FILENAME"))
            locVal = LocalizedText.getLocalizedString("MDN_FILENAME");
        else if (varName.equals("MDN_BODY"))
            locVal = LocalizedText.getLocalizedString("MDN_BODY");
        else if (varName.equals("MDN_MESSAGE_ID"))
            locVal = LocalizedText.getLocalizedString("MDN_MESSAGE_ID");
        else if (varName.equals("MDN_ORIG_MSG_ID"))
            locVal = LocalizedText.getLocalizedString("MDN_ORIG_MSG_ID");
        else if (varName.equals("MESSAGE_ID"))
            locVal = LocalizedText.getLocalizedString("MESSAGE_ID");
        return locVal;
    }

    @Override
    public boolean commit() {
        // No transactional step exists for AS2, so false is returned.
        return false;
    }

    @Override
    public boolean rollback() {
        return false;
    }

    @Override
    public boolean finalizeAction() {
        return false;
    }

    /**
     * Builds the configuration fields shared by both directions. The two ID fields swap labels:
     * for IN, SENDER_AS2_ID carries the AS2 identifier label and AS2_ID the sender label; for OUT
     * it is the reverse. Any other direction gets no ID fields.
     */
    private List<AdapterArg> commonArgumentNames(String direction) {
        List<AdapterArg> commonArgs = new ArrayList<>();
        List<String> aliasList = BridgeGateController.getX509Aliases();
        String[] aliases = aliasList.toArray(new String[aliasList.size()]);

        if ("IN".equalsIgnoreCase(direction)) {
            commonArgs.add(new AdapterArg("TEXT",
                    LocalizedText.getLocalizedString("LBL_AS2_IDENTIFIER"),
                    "SENDER_AS2_ID",
                    new String[]{"SENDER_AS2_ID"},
                    new String[]{""},
                    "",
                    ""));

            commonArgs.add(new AdapterArg("TEXT",
                    LocalizedText.getLocalizedString("LBL_SENDER_AS2_IDENTIFIER"),
                    "AS2_ID",
                    new String[]{"AS2_ID"},
                    new String[]{""},
                    "",
                    ""));

        } else if ("OUT".equalsIgnoreCase(direction)) {
            commonArgs.add(new AdapterArg("TEXT",
                    LocalizedText.getLocalizedString("LBL_SENDER_AS2_IDENTIFIER"),
                    "SENDER_AS2_ID",
                    new String[]{"SENDER_AS2_ID"},
                    new String[]{""},
                    "",
                    ""));

            commonArgs.add(new AdapterArg("TEXT",
                    LocalizedText.getLocalizedString("LBL_AS2_IDENTIFIER"),
                    "AS2_ID",
                    new String[]{"AS2_ID"},
                    new String[]{""},
                    "",
                    ""));
        }

        commonArgs.add(new AdapterArg("TEXT",
                LocalizedText.getLocalizedString("LBL_X509_ALIAS_SIGNING"),
                "X509_ALIAS_SIGNING",
                new String[]{"X509_ALIAS_SIGNING"},
                new String[]{""},
                "",
                ""));
        commonArgs.add(new AdapterArg("TEXT",
                LocalizedText.getLocalizedString("LBL_X509_ALIAS_ENCRYPTION"),
                "X509_ALIAS_ENCRYPTION",
                new String[]{"X509_ALIAS_ENCRYPTION"},
                new String[]{""},
                "",
                ""));
        commonArgs.add(new AdapterArg("TEXT",
                LocalizedText.getLocalizedString("LBL_X509_ALIAS_HTTPS"),
                "X509_ALIAS_HTTPS",
                new String[]{"X509_ALIAS_HTTPS"},
                new String[]{""},
                "",
                ""));
        commonArgs.add(new AdapterArg("TEXT",
                LocalizedText.getLocalizedString("LBL_EMAIL_ADDR"),
                "EMAIL",
                new String[]{"EMAIL"},
                new String[]{""},
                "",
                ""));
        commonArgs.add(new AdapterArg("TEXT",
                LocalizedText.getLocalizedString("LBL_AS2_URL"),
                "AS2_URL",
                new String[]{"AS2_URL"},
                new String[]{""},
                "",
                ""));
        // SELECT fields take an extra option array. Most start with a localized "SELECT"
        // placeholder, while encryption algorithm and compression start directly with a real
        // choice (3DES and FALSE).
        commonArgs.add(new AdapterArg("SELECT",
                LocalizedText.getLocalizedString("LBL_AS2_TRANSPORT"),
                "AS2_TRANSPORT",
                new String[]{LocalizedText.getLocalizedString("SELECT"), LocalizedText.getLocalizedString("HTTP"), LocalizedText.getLocalizedString("HTTPS")},
                new String[]{"AS2_TRANSPORT"},
                new String[]{""},
                "",
                ""));
        commonArgs.add(new AdapterArg("SELECT",
                LocalizedText.getLocalizedString("LBL_AS2_SECURITY"),
                "AS2_SECURITY",
                new String[]{LocalizedText.getLocalizedString("SELECT"), LocalizedText.getLocalizedString("SIGNED"), LocalizedText.getLocalizedString("ENCRYPTED"), LocalizedText.getLocalizedString("SIGNED_ENCRYPTED")},
                new String[]{"AS2_SECURITY"},
                new String[]{""},
                "",
                ""));
        commonArgs.add(new AdapterArg("SELECT",
                LocalizedText.getLocalizedString("LBL_AS2_ENC_ALG"),
                "AS2_ENC_ALG",
                new String[]{LocalizedText.getLocalizedString("3DES"), LocalizedText.getLocalizedString("AES128-CBC"), LocalizedText.getLocalizedString("AES256-CBC")},
                new String[]{"AS2_ENC_ALG"},
                new String[]{""},
                "",
                ""));
        commonArgs.add(new AdapterArg("SELECT",
                LocalizedText.getLocalizedString("LBL_AS2_COMPRESSION"),
                "AS2_COMPRESSION",
                new String[]{LocalizedText.getLocalizedString("FALSE"), LocalizedText.getLocalizedString("TRUE")},
                new String[]{"AS2_COMPRESSION"},
                new String[]{""},
                "",
                ""));
        commonArgs.add(new AdapterArg("SELECT",
                LocalizedText.getLocalizedString("LBL_AS2_MDN_TRANSPORT"),
                "AS2_MDN_TRANSPORT",
                new String[]{LocalizedText.getLocalizedString("SELECT"), LocalizedText.getLocalizedString("ASYNCHRONOUS"), LocalizedText.getLocalizedString("SYNCHRONOUS")},
                new String[]{"AS2_MDN_TRANSPORT"},
                new String[]{""},
                "",
                ""));
        commonArgs.add(new AdapterArg("TEXT",
                LocalizedText.getLocalizedString("LBL_AS2_MDN_URL"),
                "AS2_MDN_URL",
                new String[]{"AS2_MDN_URL"},
                new String[]{""},
                "",
                ""));
        commonArgs.add(new AdapterArg("SELECT",
                LocalizedText.getLocalizedString("LBL_AS2_MDN_SECURITY"),
                "AS2_MDN_SECURITY",
                new String[]{LocalizedText.getLocalizedString("SELECT"), LocalizedText.getLocalizedString("SIGNED"), LocalizedText.getLocalizedString("UNSIGNED")},
                new String[]{"AS2_MDN_SECURITY"},
                new String[]{""},
                "",
                ""));
        commonArgs.add(new AdapterArg("TEXT",
                LocalizedText.getLocalizedString("LBL_AS2_FILE_NAME"),
                "AS2_FILE_NAME",
                new String[]{"AS2_FILE_NAME"},
                new String[]{""},
                "",
                ""));
        return commonArgs;
    }

    @Override
    public List<AdapterArg> getInboundArgumentNames() {
        List<AdapterArg> inboundArgumentNames = new ArrayList<>();
        // Inbound fields are the shared ones built for direction IN.
        inboundArgumentNames.addAll(commonArgumentNames("IN"));
        return inboundArgumentNames;
    }

    @Override
    public List<AdapterArg> getOutboundArgumentNames() {
        List<AdapterArg> outboundArgumentNames = new ArrayList<>();
        // Outbound fields are the shared ones built for direction OUT.
        outboundArgumentNames.addAll(commonArgumentNames("OUT"));
        return outboundArgumentNames;
    }


    /**
     * Without a coordinator the MDN is archived to a file rather than passed to the consumer.
     */
    private boolean processEventMDNMessage(AS2ServerEvent mdnEvent) {
        return processEventMDNMessage(mdnEvent, null);
    }

    /**
     * Accepts null and returns false for it. An event of type 0 that carries an MDN_EVENT takes
     * that event's type and fills in its missing message, MDN file name or MDN data. With a
     * coordinator the event is passed to consumeEvent and FOUND_MDN is returned. Otherwise the MDN
     * body is written under account, workflow group and archive date, MDN details are stored as
     * item variables, and true is returned only when that file exists.
     */
    private boolean processEventMDNMessage(AS2ServerEvent mdnEvent, BridgeGateRemoteEventConsumer coordinator) {

        boolean foundMdn = false;
        try {
            if (mdnEvent != null) {

                try {
                    // Copying the type from the attached event makes the type tests below, and in
                    // consumeEvent, see the real event kind.
                    if (mdnEvent.getType() == 0 && mdnEvent.getData("MDN_EVENT") != null) {
                        AS2ServerEvent altMdnEvent = (AS2ServerEvent) mdnEvent.getData("MDN_EVENT");
                        if (altMdnEvent != null) {
                            mdnEvent.setType(altMdnEvent.getType());

                            // copy the message, MDN file name and MDN of the attached MDN event where missing
                            if (mdnEvent.getMessage() == null && altMdnEvent.getMessage() != null) {
                                mdnEvent.setMessage(altMdnEvent.getMessage());
                            }

                            String mdnFileName = (mdnEvent.getData("MDN_FILENAME") != null) ? String.valueOf(mdnEvent.getData("MDN_FILENAME")) : null;
                            if ((mdnFileName == null || mdnFileName.isEmpty()) && altMdnEvent.getData("MDN_FILENAME") != null) {
                                mdnEvent.setData("MDN_FILENAME", String.valueOf(altMdnEvent.getData("MDN_FILENAME")));
                            }

                            if ((mdnEvent.getMdn() == null || ((mdnEvent.getMdn() != null) && (mdnEvent.getMdn().getData() == null))) && altMdnEvent.getMdn() != null) {
                                mdnEvent.setMdn(altMdnEvent.getMdn());
                            }
                        }
                    }
                }catch (Exception ex) {
                    ex.printStackTrace();
                }

                // this coordinator is passed in when called via published events
                if (coordinator != null) {
                    coordinator.consumeEvent(mdnEvent);

                    if (mdnEvent != null && mdnEvent.getData("FOUND_MDN") != null)
                       foundMdn = Boolean.parseBoolean(String.valueOf(mdnEvent.getData("FOUND_MDN")));
                }
                // otherwise store the MDN in the archive
                else {
                    MessageMDN mdn = mdnEvent.getMdn();

                    if (mdn != null) {
                        MimeBodyPart part = mdn.getData();
                        if (part != null) {

                            String mdnFileName = (mdnEvent.getData("MDN_FILENAME") != null) ? String.valueOf(mdnEvent.getData("MDN_FILENAME")) : null;
                            if (mdnFileName != null) {

                                try {
                                    String dtFmt = FileUtil.getArchiveDateString(wfSession.getArchiveDate());

                                    Transaction txn = wfSession.getTransaction();
                                    if (txn != null) {
                                        // The archive path is built from account name, workflow
                                        // group name, the formatted archive date and the MDN file
                                        // name. Nothing is written without a transaction, an MDN
                                        // body and an MDN_FILENAME.
                                        String archiveMdnFilename = txn.getAccountName() + File.separator + txn.getWorkflowGroupName() + File.separator + dtFmt + File.separator + mdnFileName;
                                        String archiveMdnFilenameExt = "." + MDN_IN_FILE_EXT;
                                        if ((mdnEvent.getType() & AS2ServerEvent.AS2_MDN_SENT) != 0) {
                                            archiveMdnFilenameExt = "." + MDN_OUT_FILE_EXT;
                                        }
                                        else if (mdnEvent.getData("MDN_EVENT") != null) {
                                            AS2ServerEvent altMdnEvent = (AS2ServerEvent) mdnEvent.getData("MDN_EVENT");
                                            if ((altMdnEvent.getType() & AS2ServerEvent.AS2_MDN_SENT) != 0) {
                                                archiveMdnFilenameExt = "." + MDN_OUT_FILE_EXT;
                                            }
                                        }

                                        try (InputStream is = part.getInputStream()) {
                                            File mdnFile = FileUtil.writeFile(IOUtils.toByteArray(is), archiveMdnFilename + "." + archiveMdnFilenameExt, 2);

                                            if (mdnFile != null && mdnFile.exists()) {
                                                wfItem.addFileName(mdnFile.getName());
                                                wfSession.addWfItemVar(wfItem.getId(), "MDN_FILENAME", mdnFile.getAbsolutePath());
                                                foundMdn = true;
                                                wfSession.addWfItemVar(wfItem.getId(), "AS2_MDN_FILENAME", mdnEvent.getData("MDN_FILENAME"));
                                            }
                                        }
                                    } else if (Log.isDebug(getClass())) {
                                        Log.debug(getClass(), " wfSession.getTransaction() null for MDN with MessageID=" + mdn.getMessageID());
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else if (Log.isDebug(getClass())) {
                                Log.debug(getClass(), " Missing MDN_FILENAME for MDN with MessageID=" + mdn.getMessageID());
                            }
                        } else if (Log.isDebug(getClass())) {
                            Log.debug(getClass(), " Missing MimeBodyPart for MDN with MessageID=" + mdn.getMessageID());
                        }

                        // Disposition, original message ID and MDN message ID are stored even when
                        // no file could be written. MESSAGE_ID is filled from the original message
                        // ID only when it is still empty.
                        wfSession.addWfItemVar(wfItem.getId(), "MDN_DISPOSITION", mdn.getAttributes().get("DISPOSITION"));
                        wfSession.addWfItemVar(wfItem.getId(), "MDN_ORIG_MSG_ID", mdn.getAttributes().get("ORIGINAL_MESSAGE_ID"));
                        if (wfSession.getWfItemVar(wfItem.getId(), "MESSAGE_ID") == null || String.valueOf(wfSession.getWfItemVar(wfItem.getId(), "MESSAGE_ID")).isEmpty()) {
                            wfSession.addWfItemVar(wfItem.getId(), "MESSAGE_ID", mdn.getAttributes().get("ORIGINAL_MESSAGE_ID"));
                            getWorkFlowItem().appendStatusMessage("MESSAGE_ID " + mdn.getAttributes().get("ORIGINAL_MESSAGE_ID"));
                        }
                        wfSession.addWfItemVar(wfItem.getId(), "MDN_MESSAGE_ID", mdn.getMessageID());
                        try {
                            // flag an error disposition on the workflow item
                            String disposition = mdn.getAttribute("DISPOSITION");
                            if (disposition != null && !disposition.isEmpty()) {
                                // A parsed disposition whose text contains "error" marks the item
                                // as errored with a localized message, although the MDN itself
                                // still counts as found.
                                DispositionType dispType = DispositionType.parseDisposition(disposition);
                                if (dispType != null && dispType.toString().contains("error")) {
                                    wfItem.appendErrorMessage(LocalizedText.encodeKey("ERR_BG_AS2_DISPOSITION") + " " + dispType.toString());
                                    wfItem.setStatus(IWorkflowStatus.STATUS_ERROR);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return foundMdn;
    }


    /**
     * The as2Event argument is not consulted. Text after the last delimiter, minus its final
     * character, is wrapped in angle brackets: "ACC-S-R-abc12x" gives "<abc12>". A name without a
     * delimiter past position 0 is returned unchanged. A name ending in the delimiter makes
     * substring throw, which is caught, so the plain file name is returned.
     */
    private static String getMessageIDFromFile(String filename, AS2ServerEvent as2Event) {

        String messageIDFromFile = filename;
        try {
            String messageId = filename;

            String delim = "-";
            if (messageId.contains(BridgeGateController.getInstance().as2FilenameDelim))
                delim = BridgeGateController.getInstance().as2FilenameDelim;

            int i = messageId.lastIndexOf(delim);   // last delimiter precedes the message id
            if (i > 0) {

                messageId = messageId.substring(i + 1, messageId.length() - 1);  // text after the last delimiter, without its final character
                messageIDFromFile = "<" + messageId + ">";
            }
        }catch (Exception ex) {
            Log.debug(AS2Adapter.class, () ->" getMessageIDFromFile() error: ",ex);
        }
        return messageIDFromFile;
    }
}
