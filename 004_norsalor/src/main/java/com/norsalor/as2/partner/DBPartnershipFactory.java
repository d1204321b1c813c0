/*
 * Keeps a shared, name-keyed set of AS2 partnerships that is built from data connection
 * definitions fetched from a portal, and hands them out through getPartnerships. init subscribes
 * to two remote event topics, loads once, then schedules a single-thread periodic refresh. Each
 * refresh fetches the portal data, parses it into DataConnection objects, turns each AS2 one into
 * a Partnership through loadPartnership, evicts names missing from the newest load and merges the
 * rest into the map. Events flagged CREATE_DYNAMIC_PDC build one more partnership from the event's
 * data, add it to the same map and announce it to the cluster. The map and the previous key set
 * are static, so every instance shares them.
 */
package com.norsalor.as2.partner;

import com.google.common.collect.Maps;
import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Session;
import com.norsalor.as2.WrappedException;
import com.norsalor.as2.events.PDCCreatedEvent;
import com.norsalor.as2.inet.PortalConnection;
import com.norsalor.as2.logging.Level;
import com.norsalor.as2.logging.LogManager;
import com.norsalor.as2.util.FileMonitor;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.events.AS2ServerEvent;
import com.norsalor.bridgegate.events.BridgeGateEvent;
import com.norsalor.bridgegate.events.consumer.BridgeGateRemoteEventConsumer;
import com.norsalor.bridgegate.events.publisher.BridgeGateRemoteEventPublisher;
import com.norsalor.bridgegate.protocol.DataConnectionReader;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class DBPartnershipFactory extends BasePartnershipFactory implements RefreshablePartnershipFactory,
        BridgeGateRemoteEventConsumer {
    public static final String PARAM_FILENAME = "filename";
    public static final String PARAM_INTERVAL = "interval";
    /**
     * Seconds between scheduled refreshes. It starts at 120 until init overwrites it with the
     * controller's configured value, which must parse as a long or init fails with
     * NumberFormatException.
     */
    private static long TIME_INTERVAL = 120;

    /**
     * Controller singleton captured when the object is built. Only the admin email lookup in the
     * own-side map reads this field; the other lookups call getInstance again.
     */
    BridgeGateController bc = BridgeGateController.getInstance();

    /**
     * Keyed by partnership name in the form ACCOUNT_ID-name-direction. It is written by both the
     * scheduler thread and the event consumer, which is why a concurrent map is used.
     */
    private static Map<String, Partnership> partnershipMap = Maps.newConcurrentMap();
    /**
     * Names produced by the previous successful portal load. load compares the next load against
     * this set to decide which names to evict.
     */
    private static HashSet<String> previousKeys = new HashSet<>();

    /**
     * File monitor callback: event id 1 triggers a refresh and every other id is ignored. A
     * refresh failure calls terminate on the exception instead of propagating it.
     */
    public void handle(FileMonitor monitor, File file, int eventID) {
        switch (eventID) {
            case 1: {
                try {
                    this.refresh();
                    LogManager.getLogManager().log(Level.FINE, "- Partnerships Reloaded -");
                } catch (BridgeGateAS2Exception oae) {
                    oae.terminate();
                }
            }
        }
    }

    /**
     * Base init runs before the subscriptions, the first load and the schedule are set up.
     */
    @Override
    public void init(Session session, Map<String, String> parameters) throws BridgeGateAS2Exception {
        super.init(session, parameters);

        // Both topics deliver to consumeEvent, which acts only on AS2ServerEvent instances
        // carrying the dynamic flag.
        BridgeGateRemoteEventPublisher.getInstance().addEventConsumer(this, "topic/bridgegate/as2server/sendevents");
        BridgeGateRemoteEventPublisher.getInstance().addEventConsumer(this, "topic/bridgegate/as2server/getevents");

        // With a single thread, scheduled refreshes never overlap one another, though they can
        // overlap event-driven inserts.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        // The first load runs synchronously, and its exception propagates out of init. A portal
        // failure therefore aborts init before the schedule exists.
        this.refresh();
        TIME_INTERVAL = Long.parseLong(BridgeGateController.getInstance().AS2PDCRefreshTimeIntervalInSeconds);
        // Fixed rate with an initial delay equal to the interval. For example, a value of "300"
        // runs refreshes 300 s, 600 s and so on after init. A failure throwing
        // BridgeGateAS2Exception is only logged at FINE, so later runs still happen.
        scheduler.scheduleAtFixedRate(() -> {

            try {
                this.refresh();
            } catch (BridgeGateAS2Exception e) {
                LogManager.getLogManager().log(Level.FINE,
                        "Could not refresh PDC, will try again in " + TIME_INTERVAL + " Seconds.");
            }

        }, TIME_INTERVAL, TIME_INTERVAL, TimeUnit.SECONDS);

        // At JVM exit, shutdown lets a running refresh finish but starts no new ones.
        Runtime.getRuntime().addShutdownHook(new Thread(scheduler::shutdown));

    }

    /**
     * Any exception from load, checked or unchecked, is rethrown wrapped in WrappedException, so
     * callers see a single exception type.
     */
    @Override
    public void refresh() throws BridgeGateAS2Exception {
        try {
            load();
        } catch (
                Exception e) {
            throw new WrappedException(e);
        }
    }

    /**
     * Builds a fresh list from the map on every call. It therefore includes dynamic partnerships
     * added since the last setPartnerships.
     */
    @Override
    public List<Partnership> getPartnerships() {
        return getPartnershipList();
    }

    /**
     * Order matters: fetch, evict stale names, merge the new partnerships, push the full list to
     * the base class, then log at FINEST.
     */
    protected void load() throws BridgeGateAS2Exception {
        Optional<Map<String, Partnership>> partnerships = loadPartnerships();

        //remove any Partnerships that are no longer in the load
        try {
            // If the fetch returned an empty Optional, get throws NoSuchElementException, which
            // the catch below prints. Nothing is evicted and previousKeys keeps its old contents.
            HashSet<String> newestKeys = new HashSet<>(partnerships.get().keySet());

            // The union minus the newest set equals the previous names absent from this load.
            // Example: previous {A,B}, newest {B,C}, union {A,B,C}, minus {B,C} leaves {A}.
            HashSet<String> keysToDelete = new HashSet<>(newestKeys);
            keysToDelete.addAll(previousKeys);
            keysToDelete.removeAll(newestKeys);
            // Replaced before evicting, so the next comparison is made against this load.
            previousKeys = newestKeys;

            // Each eviction has its own try, so one failure does not stop the rest. Names added
            // only through events never enter previousKeys, so this step never evicts them.
            keysToDelete.forEach(k -> {
                try {
                    removePartnership(partnershipMap.get(k));
                    LogManager.getLogManager().log(Level.FINEST, " load() removed Partnership=" + k);
                } catch (Exception ex1) {
                    ex1.printStackTrace();
                }
            });

        } catch (Exception ex) {
           ex.printStackTrace();
        }

        // Used only for its side effect. On an empty result the map and the base list stay
        // untouched, so the current partnerships survive an empty fetch. putAll replaces any
        // existing entry that has the same name.
        partnerships.map(loaded -> {
                    partnershipMap.putAll(loaded);
                    // The base class receives every map value, including dynamic partnerships that
                    // did not come from the portal.
                    setPartnerships(getPartnershipList());
                    return true;
                }
        );

         //print out
        LogManager.getLogManager().log(Level.FINEST, "-------- Start Partnerships ------------");
        // Dumps each partnership's name, attributes and both ID maps at FINEST.
        for (Partnership p : getPartnershipList()) {
            LogManager.getLogManager().log(Level.FINEST, p.getName());
            LogManager.getLogManager().log(Level.FINEST, "   Attributes:");
            LogManager.getLogManager().log(Level.FINEST, "      " + p.getAttributes());
            LogManager.getLogManager().log(Level.FINEST, "   senderIDs:");
            LogManager.getLogManager().log(Level.FINEST, "      " + p.getSenderIDs());
            LogManager.getLogManager().log(Level.FINEST, "   receiverIDs:");
            LogManager.getLogManager().log(Level.FINEST, "      " + p.getReceiverIDs());
            LogManager.getLogManager().log(Level.FINEST, "");
        }
        LogManager.getLogManager().log(Level.FINEST, "-------- End Partnerships ------------");
    }

    /**
     * Handles partnership creation requests pushed through the subscribed topics.
     */
    @Override
    public void consumeEvent(BridgeGateEvent be) {

        if (be instanceof AS2ServerEvent) {

            AS2ServerEvent e = (AS2ServerEvent) be;
            // The event type is treated as bit flags and tested with a bitwise AND. An event that
            // carries the dynamic flag together with other bits still qualifies.
            if ((e.getType() & AS2ServerEvent.CREATE_DYNAMIC_PDC) != 0) {
                loadDynamicPartnership(e);
            }
        }
    }

    /**
     * Copies the event's data into props that use the same keys as portal-loaded definitions, so
     * the shared loadPartnership conversion applies. ADAPTER_TYPE is set to AS2, so that
     * conversion always yields a partnership here.
     */
    private void loadDynamicPartnership(AS2ServerEvent e) {
        String predefined = e.getDetail();
        String AS2_ID = (String) e.getData("AS2_ID");
        String X509_ALIAS_SIGNING = (String) e.getData("X509_ALIAS_SIGNING");
        String X509_ALIAS_ENCRYPTION = (String) e.getData("X509_ALIAS_ENCRYPTION");
        String X509_ALIAS_HTTPS = (String) e.getData("X509_ALIAS_HTTPS");
        String EMAIL = (String) e.getData("EMAIL");
        String AS2_URL = (String) e.getData("AS2_URL");
        String AS2_TRANSPORT = (String) e.getData("AS2_TRANSPORT");
        String AS2_SECURITY = (String) e.getData("AS2_SECURITY");
        String AS2_ENC_ALG = (String) e.getData("AS2_ENC_ALG");
        String AS2_COMPRESSION = (String) e.getData("AS2_COMPRESSION");
        String MDN_TRANSPORT = (String) e.getData("MDN_TRANSPORT");
        String AS2_MDN_URL = (String) e.getData("AS2_MDN_URL");
        String AS2_MDN_SECURITY = (String) e.getData("AS2_MDN_SECURITY");
        String direction = (String) e.getData("DIRECTION");
        String AS2_FILE_NAME = (String) e.getData("AS2_FILE_NAME");
        String ACCOUNT_ID = (String) e.getData("ACCOUNT_ID");
        String SENDER_AS2_ID = (String) e.getData("SENDER_AS2_ID");

        try {
            // When a partnership already exists under this name, nothing is created or announced.
            // A lookup exception is printed, and creation continues.
            if (this.getPartnership(ACCOUNT_ID + "-" + predefined + "-" + direction) != null)
                return;
        } catch (BridgeGateAS2Exception e1) {
            e1.printStackTrace();
        }

        // The event detail becomes the connection name. The direction picks the OUT or IN branch
        // in loadPartnership.
        DataConnection dc = new DataConnection(predefined);
        dc.setDirection(direction);

        // AS2_ID fills the partner's name and identity keys. AS2_SIG_ALG is never put here, so a
        // signed partnership built on this path signs with sha1.
        HashMap<String, String> props = new HashMap<String, String>();
        props.put("AS2_URL", AS2_URL);
        props.put("AS2_ASN_IDENTIFIER", AS2_ID);
        props.put("TRADING_PARTNER_NAME", AS2_ID);
        props.put("NAME", AS2_ID);
        props.put("AS2_ID", AS2_ID);
        props.put("SENDER_AS2_ID", SENDER_AS2_ID);//this is who the 'own' as2 client uses
        props.put("AS2_EDI_QUALIFIER", "ZZ");
        props.put("EMAIL", EMAIL);
        props.put("X509_ALIAS_ENCRYPTION", X509_ALIAS_ENCRYPTION);
        props.put("X509_ALIAS_SIGNING", X509_ALIAS_SIGNING);
        props.put("X509_ALIAS_HTTPS", X509_ALIAS_HTTPS);

        props.put("AS2_SECURITY", AS2_SECURITY);
        props.put("AS2_ENC_ALG", AS2_ENC_ALG);
        props.put("ADAPTER_TYPE", "AS2");
        props.put("AS2_MDN_TRANSPORT", MDN_TRANSPORT);

        props.put("AS2_EDI_IDENTIFIER", "exampleco");
        props.put("AS2_MDN_SECURITY", AS2_MDN_SECURITY);
        props.put("AS2_TRANSPORT", AS2_TRANSPORT);
        props.put("AS2_MDN_URL", AS2_MDN_URL);
        props.put("AS2_COMPRESSION", AS2_COMPRESSION);

        // Absent, empty and literal "null" values are all left out. An omitted ACCOUNT_ID makes
        // loadPartnership use an empty prefix, for example "-PDC1-OUT".
        if (AS2_FILE_NAME != null && !AS2_FILE_NAME.isEmpty() && !AS2_FILE_NAME.equals("null")) {
            props.put("AS2_FILE_NAME", AS2_FILE_NAME);
        }

        if (ACCOUNT_ID != null && !ACCOUNT_ID.isEmpty() && !ACCOUNT_ID.equals("null")) {
            props.put("ACCOUNT_ID", ACCOUNT_ID);
        }

        dc.setProps(props);
        LogManager.getLogManager().log(Level.FINEST, "Creating Dynamic PDC.  Here are props:");
        LogManager.getLogManager().log(Level.FINEST, "---------------------------------------");
        LogManager.getLogManager().log(Level.FINEST, props.toString());
        LogManager.getLogManager().log(Level.FINEST, "---------------------------------------");

        // Goes straight into the shared map and replaces any entry with the same name.
        // getPartnerships sees it at once, while the base class list only picks it up at the next
        // load.
        this.loadPartnership(dc).map(p -> partnershipMap.put(p.getName(), p));
        // Announces the new connection to the rest of the cluster once it has been inserted
        // locally.
        SystemManager.getCluster().sendEvent(new PDCCreatedEvent(predefined));

    }

    /**
     * Collects into a new list, so later map changes do not alter a list already handed out.
     */
    private List<Partnership> getPartnershipList() {
        return partnershipMap.values().stream().
                collect(Collectors.toList());
    }

    /**
     * Sends "_AS2_PDC" with no parameters and expects a flat list of (data chunk, status) pairs. A
     * null or empty reply yields an empty Optional and a WARNING.
     */
    private Optional<Map<String, Partnership>> loadPartnerships() throws BridgeGateAS2Exception {
        try {
            ArrayList<?> params = new ArrayList<Object>();

            ArrayList<?> portalReturnValues = PortalConnection.sendRequest("_AS2_PDC", params);

            if (portalReturnValues == null || portalReturnValues.size() == 0) {
                LogManager.getLogManager().log(Level.WARNING, "No AS2 PDC information returned.");
                return Optional.empty();
            } else {
                LogManager.getLogManager().log(Level.FINEST,
                        "portalReturnValues size: " + portalReturnValues.size());
            }
            String data = "";
            String status = "";

            // Chunks are concatenated in order, and status keeps only the last pair's value.
            // Example: [d1,s1,d2,s2] gives data "d1d2" and status s2. With an odd-length list, the
            // final get(i+1) throws; the catch prints it, the chunk is already appended, and
            // status keeps the previous pair's value.
            for (int i = 0; i < portalReturnValues.size(); i += 2) {
                try {
                    data = data + ((String) portalReturnValues.get(i));
                    status = (String) portalReturnValues.get(i + 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            // A final status of "_X0" yields an empty Optional, the same as no data. Otherwise the
            // data is parsed into connections, and each is converted. Empty results are dropped,
            // and only the first partnership per name is kept. The distinct filter matters because
            // Collectors.toMap throws IllegalStateException on a duplicate key.
            if (!"_X0".equals(status)) {
                //Convert the Data to PDCS then to partnerships
                return Optional.ofNullable(getDataConnections(data)
                        .map(this::loadPartnership)
                        .flatMap(o -> o.map(Stream::of).orElseGet(Stream::empty))
                        .filter(distinctByKey(Partnership::getName))
                        .collect(Collectors.toMap(Partnership::getName, Function.identity()))
                );
            }

        } catch (Exception e) {
            // Any failure, whether the portal call, a cast or parsing, is logged at ERROR and
            // rethrown with the original as cause.
            LogManager.getLogManager().log(Level.ERROR,
                    "Unable to load AS2 PDCs: " + e.getMessage());
            throw new BridgeGateAS2Exception("Unable to load AS2 PDCs: " + e.getMessage(), e);
        }
        return Optional.empty();
    }

    /**
     * Returns a stateful filter with its own map. It passes an element only the first time its key
     * is seen, so names A, B, A pass, pass, fail. Keys must be non-null, since ConcurrentHashMap
     * rejects null keys.
     */
    public static <T> Predicate<T> distinctByKey(Function<? super T, Object> keyExtractor) {
        Map<Object, Boolean> map = new ConcurrentHashMap<>();
        return t -> map.putIfAbsent(keyExtractor.apply(t), Boolean.TRUE) == null;
    }


    /**
     * Returns empty for any connection whose ADAPTER_TYPE is not exactly "AS2"; otherwise it
     * always returns a partnership. Example name: ACCOUNT_ID "42", connection name " PDC1 " and
     * direction "OUT" give "42-PDC1-OUT". OUT makes the PDC side the receiver, IN makes it the
     * sender, and any other direction yields a partnership with only a name.
     */
    public Optional<Partnership> loadPartnership(DataConnection dc) {
        //This is Loading AS2 Partnerships from BridgeGate PDCs
        if (!"AS2".equals(dc.getProps().get("ADAPTER_TYPE"))) {
            return Optional.empty();
        }

        String name = dc.getProps().getOrDefault("ACCOUNT_ID", "") + "-" + dc.getName().trim() + "-"
                + dc.getDirection();

        Partnership newPartnership = new Partnership();
        //this is the DynamicPDCId, basically what is in the Account
        newPartnership.setName(name);

        // Outbound: the partner from the connection receives, and one of the server's own AS2 IDs
        // sends.
        if ("OUT".equals(dc.getDirection())) {
            String receiverName = dc.getProps().get("AS2_ID");
            String senderName = dc.getProps().get("SENDER_AS2_ID");

            // Falls back to the first configured sender ID. An empty configured list would throw
            // IndexOutOfBoundsException here.
            if (senderName == null || senderName.isEmpty())
                senderName = BridgeGateController.getInstance().getAS2SenderIds().get(0);//send from the first AS2 ID configured for client

            //receiver ID from the Dynamic PDC
            Map<String, String> receiverIDs = createTradingPartnerMapFromPDC(dc.getProps());
            //BridgeGate sends as the sender attribute retrieved from the account settings
            Map<String, String> senderIDs = createTradingPartnerMapForBridgeGate(senderName, dc.getProps());

            newPartnership.setReceiverIDs(receiverIDs);
            newPartnership.setSenderIDs(senderIDs);

            //set alias
            newPartnership.setAttribute("x509_alias_https", dc.getProps().get("X509_ALIAS_HTTPS"));
            // Subject example: sender "ME" and receiver "PARTNER" give "From ME to PARTNER".
            newPartnership.setAttribute("protocol", "as2");
            newPartnership.setAttribute("subject", "From " + senderName + " to " + receiverName);

            if (dc.getProps().get("AS2_URL") != null)
                newPartnership.setAttribute("as2_url", dc.getProps().get("AS2_URL"));

            // Synchronous sets as2_mdn_to to AS2_URL. Asynchronous does the same and also sets
            // as2_receipt_option to AS2_MDN_URL. Any other value sets neither attribute.
            if (dc.getProps().get("AS2_MDN_TRANSPORT") != null
                    && dc.getProps().get("AS2_MDN_TRANSPORT").equalsIgnoreCase("Synchronous")) {
                newPartnership.setAttribute("as2_mdn_to", dc.getProps().get("AS2_URL"));
            } else if (dc.getProps().get("AS2_MDN_TRANSPORT") != null
                    && dc.getProps().get("AS2_MDN_TRANSPORT").equalsIgnoreCase("Asynchronous")) {
                newPartnership.setAttribute("as2_mdn_to", dc.getProps().get("AS2_URL"));
                newPartnership.setAttribute("as2_receipt_option", dc.getProps().get("AS2_MDN_URL"));
            }

            // The prefix test is case-sensitive. Inside, the first matching check wins: exactly
            // "Signed" in any case gives sha1, "Signed SHA256" gives sha256, and an unrecognized
            // suffix falls back to sha1.
            if (dc.getProps().get("AS2_MDN_SECURITY") != null
                    && dc.getProps().get("AS2_MDN_SECURITY").startsWith("Signed")) {

                String sigAlg = "sha1";
                String mdnSigningAlgorithm = dc.getProps().get("AS2_MDN_SECURITY");
                if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.equalsIgnoreCase("Signed")) {
                    sigAlg = "sha1";
                } else if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.contains("SHA224")) {
                    sigAlg = "sha224";
                } else if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.contains("SHA256")) {
                    sigAlg = "sha256";
                } else if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.contains("SHA384")) {
                    sigAlg = "sha384";
                } else if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.contains("SHA512")) {
                    sigAlg = "sha512";
                } else if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.contains("MD5")) {
                    sigAlg = "md5";
                } else {
                    sigAlg = "sha1";
                }

                // Example result for sha256: "signed-receipt-protocol=optional, pkcs7-signature;
                // signed-receipt-micalg=optional, sha256".
                String signedReceiptProtocol = "optional, pkcs7-signature";
                String signedReceiptMicalg = "optional, " + sigAlg;
                newPartnership.setAttribute("as2_mdn_options", "signed-receipt-protocol=" + signedReceiptProtocol
                        + "; signed-receipt-micalg=" + signedReceiptMicalg);
            }

            // Because contains is used, a value such as "Signed and Encrypted" triggers both this
            // block and the encryption block. An AS2_SIG_ALG containing uppercase "SHA" is
            // lowercased and used as is, so "SHA256" becomes "sha256"; anything else gives sha1.
            if (dc.getProps().get("AS2_SECURITY") != null
                    && dc.getProps().get("AS2_SECURITY").contains("Signed")) {
                String sigAlg = "sha1";
                String signingAlgortithm = dc.getProps().get("AS2_SIG_ALG");
                if (signingAlgortithm != null && signingAlgortithm.contains("SHA")) {
                    sigAlg = signingAlgortithm.toLowerCase();
                }

                newPartnership.setAttribute("sign", sigAlg);

            }

            // AS2_ENC_ALG is copied verbatim when it contains uppercase "AES" or "DES", so
            // "AES128" is kept, while null or "aes128" becomes "3des".
            if (dc.getProps().get("AS2_SECURITY") != null && dc.getProps().get("AS2_SECURITY").contains("Encrypted")) {
                String encryptAlgortithm = dc.getProps().get("AS2_ENC_ALG");
                if (encryptAlgortithm != null && (encryptAlgortithm.contains("AES") || encryptAlgortithm.contains("DES"))) {
                    newPartnership.setAttribute("encrypt", encryptAlgortithm);
                } else {
                    newPartnership.setAttribute("encrypt", "3des");//default to 3des if not specified
                }
            }

            // Compression is enabled only for "true" in any case; otherwise no compress attribute
            // is set.
            if (dc.getProps().get("AS2_COMPRESSION") != null
                    && dc.getProps().get("AS2_COMPRESSION").equalsIgnoreCase("TRUE"))
                newPartnership.setAttribute("compress", "true");

            // A file name is set only when present, which the event path guarantees by skipping
            // empty and "null" values.
            if (dc.getProps().get("AS2_FILE_NAME") != null)
                newPartnership.setAttribute("as2_file_name", dc.getProps().get("AS2_FILE_NAME"));

        } else if ("IN".equals(dc.getDirection())) {
            //sender ID from the Dynamic PDC, received on one of BridgeGate's own AS2 IDs
            String senderName = dc.getProps().get("AS2_ID");
            // Inbound: the connection's AS2_ID is the sender, and the receiver is one of the
            // server's own IDs, taken from SENDER_AS2_ID or from the first configured ID.
            String receiverName = dc.getProps().get("SENDER_AS2_ID");

            if (receiverName == null || receiverName.isEmpty())
                receiverName = BridgeGateController.getInstance().getAS2SenderIds().get(0);//fall back to the first AS2 ID configured for client


            Map<String, String> senderIDs = createTradingPartnerMapFromPDC(dc.getProps());
            // An empty map means no NAME and no connection aliases. Every own-side alias therefore
            // comes from the controller's per-ID map, and a missing entry triggers the
            // early-return error path.
            Map<String, String> receiverIDs = createTradingPartnerMapForBridgeGate(receiverName, Collections.emptyMap());

            newPartnership.setReceiverIDs(receiverIDs);
            newPartnership.setSenderIDs(senderIDs);

            // Unlike OUT, this branch sets no x509_alias_https, compress or as2_file_name
            // attribute.
            newPartnership.setAttribute("protocol", "as2");
            newPartnership.setAttribute("subject", "From " + senderName + " to " + receiverName);

            if (dc.getProps().get("AS2_URL") != null)
                newPartnership.setAttribute("as2_url", dc.getProps().get("AS2_URL"));

            // Both transport values point as2_mdn_to at AS2_MDN_URL, whereas OUT uses AS2_URL for
            // it.
            if (dc.getProps().get("AS2_MDN_TRANSPORT") != null
                    && dc.getProps().get("AS2_MDN_TRANSPORT").equalsIgnoreCase("Synchronous")) {
                newPartnership.setAttribute("as2_mdn_to", dc.getProps().get("AS2_MDN_URL"));
            } else if (dc.getProps().get("AS2_MDN_TRANSPORT") != null
                    && dc.getProps().get("AS2_MDN_TRANSPORT").equalsIgnoreCase("Asynchronous")) {
                newPartnership.setAttribute("as2_mdn_to", dc.getProps().get("AS2_MDN_URL"));
                newPartnership.setAttribute("as2_receipt_option", dc.getProps().get("AS2_MDN_URL"));
            }

            // Only a value equal to "Signed", ignoring case, passes this test, so the chain below
            // always settles on sha1 in this branch.
            if (dc.getProps().get("AS2_MDN_SECURITY") != null
                    && dc.getProps().get("AS2_MDN_SECURITY").equalsIgnoreCase("Signed")) {
                String sigAlg = "sha1";
                String mdnSigningAlgorithm = dc.getProps().get("AS2_MDN_SECURITY");
                if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.equalsIgnoreCase("Signed")) {
                    sigAlg = "sha1";
                } else if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.contains("SHA224")) {
                    sigAlg = "sha224";
                } else if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.contains("SHA256")) {
                    sigAlg = "sha256";
                } else if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.contains("SHA384")) {
                    sigAlg = "sha384";
                } else if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.contains("SHA512")) {
                    sigAlg = "sha512";
                } else if (mdnSigningAlgorithm != null && mdnSigningAlgorithm.contains("MD5")) {
                    sigAlg = "md5";
                } else {
                    sigAlg = "sha1";
                }

                String signedReceiptProtocol = "optional, pkcs7-signature";
                String signedReceiptMicalg = "optional, " + sigAlg;
                newPartnership.setAttribute("as2_mdn_options", "signed-receipt-protocol=" + signedReceiptProtocol
                        + "; signed-receipt-micalg=" + signedReceiptMicalg);
            }

            if (dc.getProps().get("AS2_SECURITY") != null
                    && dc.getProps().get("AS2_SECURITY").contains("Signed")) {
                String sigAlg = "sha1";
                String signingAlgortithm = dc.getProps().get("AS2_SIG_ALG");
                if (signingAlgortithm != null && signingAlgortithm.contains("SHA")) {
                    sigAlg = signingAlgortithm.toLowerCase();
                }

                newPartnership.setAttribute("sign", sigAlg);

            }

            // Same rule as OUT: the algorithm is kept if it contains "AES" or "DES", and "3des" is
            // used otherwise.
            if (dc.getProps().get("AS2_SECURITY") != null
                    && dc.getProps().get("AS2_SECURITY").contains("Encrypted")) {
                if (dc.getProps().get("AS2_ENC_ALG") != null && (dc.getProps().get("AS2_ENC_ALG").contains("AES")
                        || dc.getProps().get("AS2_ENC_ALG").contains("DES"))) {
                    newPartnership.setAttribute("encrypt", dc.getProps().get("AS2_ENC_ALG"));
                } else {
                    newPartnership.setAttribute("encrypt", "3des");
                }
            }

        }

        // A direction other than OUT or IN reaches here with only the name set.
        return Optional.of(newPartnership);
    }

    /**
     * Parsing of the concatenated portal text is handed to DataConnectionReader.
     */
    private static Stream<DataConnection> getDataConnections(String dataConnections) {
        return new DataConnectionReader().parseDataConnections(dataConnections);
    }

    /**
     * Eager form of getDataConnections that collects into an ArrayList.
     */
    @Deprecated
    private static ArrayList<DataConnection> refreshDataConnections(String dataConnections) throws Exception {
        return getDataConnections(dataConnections).collect(Collectors.toCollection(ArrayList::new));
    }



    /**
     * Partner-side ID map: connection props are copied under lowercase keys, except ACCOUNT_ID,
     * which keeps its key. A missing prop becomes a null value.
     */
    private Map<String, String> createTradingPartnerMapFromPDC(HashMap<String, String> pdcMap) {
        Map<String, String> map = new HashMap<>();
        map.put("as2_id", pdcMap.get("AS2_ID"));
        map.put("name", pdcMap.get("NAME"));

        map.put("x509_alias_signing", pdcMap.get("X509_ALIAS_SIGNING"));
        map.put("x509_alias_encryption", pdcMap.get("X509_ALIAS_ENCRYPTION"));
        map.put("x509_alias_https", pdcMap.get("X509_ALIAS_HTTPS"));
        map.put("email", pdcMap.get("EMAIL"));
        map.put("ACCOUNT_ID", pdcMap.get("ACCOUNT_ID"));

        return map;
    }

    /**
     * Own-side ID map. Each alias is taken from the connection when non-empty, else looked up by
     * as2Id in the controller's ID map. Example: as2Id "X" with no connection aliases and a
     * mapping from X to "certX" gives "certX" for all three.
     */
    private Map<String, String> createTradingPartnerMapForBridgeGate(String as2Id, Map<String, String> pdcMap) {
        Map<String, String> map = new HashMap<>();
        map.put("as2_id", as2Id);
        map.put("name", as2Id);
        String pdcName = null;
        if (pdcMap.get("NAME") != null && !pdcMap.get("NAME").isEmpty()) {
            pdcName = pdcMap.get("NAME");
        }
        String x509_alias_https = null;
        String x509_alias_signing = null;
        String x509_alias_encryption = null;
        if (pdcMap.get("X509_ALIAS_HTTPS") == null || pdcMap.get("X509_ALIAS_HTTPS").isEmpty()) {
            x509_alias_https = BridgeGateController.getInstance().getAS2BridgeGateAS2IdMap().get(as2Id);
        } else {
            x509_alias_https = pdcMap.get("X509_ALIAS_HTTPS");
        }
        if (pdcMap.get("X509_ALIAS_SIGNING") == null || pdcMap.get("X509_ALIAS_SIGNING").isEmpty()) {
            x509_alias_signing = BridgeGateController.getInstance().getAS2BridgeGateAS2IdMap().get(as2Id);
        } else {
            x509_alias_signing = pdcMap.get("X509_ALIAS_SIGNING");
        }
        if (pdcMap.get("X509_ALIAS_ENCRYPTION") == null || pdcMap.get("X509_ALIAS_ENCRYPTION").isEmpty()) {
            x509_alias_encryption = BridgeGateController.getInstance().getAS2BridgeGateAS2IdMap().get(as2Id);
        } else {
            x509_alias_encryption = pdcMap.get("X509_ALIAS_ENCRYPTION");
        }

        map.put("x509_alias_https", x509_alias_https);
        map.put("x509_alias_signing", x509_alias_signing);
        map.put("x509_alias_encryption", x509_alias_encryption);

        // Without a NAME and with a signing or encryption alias unresolved, the error is logged
        // and the map is returned at once. It then has no email and skips the keystore check,
        // though the partnership is still built.
        if (pdcName == null && (x509_alias_signing == null || x509_alias_encryption == null)) {
            handleCreateTPMapError(Level.ERROR, "Unable to build partnership for AS2 Server ID "
                    + as2Id
                    + ". This AS2 Server will not handle messages for that. "
                    + "Please add to valid Server AS2 IDs or check that the Sender/Receiver ID are not reversed.");
            return map;
        }

        if (pdcName == null) {
            pdcName = "";
        }

        // The admin email comes from the controller captured when the object was built.
        map.put("email", this.bc.getSysAdminEmail());

        try {
            // The JKS keystore is reopened on every call, so each own-side map built during a load
            // reads it again. Aliases are compared case-insensitively, and a null alias never
            // matches because equalsIgnoreCase(null) is false.
            KeyStore ks = KeyStore.getInstance("jks");
            try (FileInputStream in = new FileInputStream(BridgeGateController.getInstance().X509PathToKeyStore)) {
                ks.load(in, BridgeGateController.getInstance().X509KeyStorePass.toCharArray());
                Enumeration aliases = ks.aliases();
                boolean x509_alias_https_found = false;
                boolean x509_alias_signing_found = false;
                boolean x509_alias_encryption_found = false;
                while (aliases.hasMoreElements()) {
                    String keyAlias = (String) aliases.nextElement();
                    if (keyAlias.equalsIgnoreCase(x509_alias_https)) {
                        x509_alias_https_found = true;
                    }
                    if (keyAlias.equalsIgnoreCase(x509_alias_signing)) {
                        x509_alias_signing_found = true;
                    }
                    if (keyAlias.equalsIgnoreCase(x509_alias_encryption)) {
                        x509_alias_encryption_found = true;
                    }
                }

                // Each alias not found in the keystore is logged separately, and the map is still
                // returned with those aliases in place.
                if (!x509_alias_https_found) {
                    handleCreateTPMapError(Level.ERROR, "Unable to locate x509_alias_https certificate for PDC: " + pdcName
                            + " alias: " + x509_alias_https
                            + " for AS2 ID: " + as2Id + ". This AS2 Server will not handle messages for that AS2 ID");
                }
                if (!x509_alias_signing_found) {
                    handleCreateTPMapError(Level.ERROR, "Unable to locate x509_alias_signing certificate for PDC: " + pdcName
                            + " alias: " + x509_alias_signing
                            + " for AS2 ID: " + as2Id + ". This AS2 Server will not handle messages for that AS2 ID");
                }
                if (!x509_alias_encryption_found) {
                    handleCreateTPMapError(Level.ERROR, "Unable to locate x509_alias_encryption certificate for PDC: " + pdcName
                            + " alias: " + x509_alias_encryption
                            + " for AS2 ID: " + as2Id + ". This AS2 Server will not handle messages for that AS2 ID");
                }
            }
        } catch (Exception keyExp) {
            // A missing file, wrong password or unreadable keystore is only logged, and the map
            // built so far is still returned.
            handleCreateTPMapError(Level.ERROR, "Exception accessing Keystore.  Verify the password is correct. ");
        }
        return map;
    }

    /**
     * Logs the message at the given level. Any exception raised in here is printed and swallowed,
     * so callers keep building the map.
     */
    private static void handleCreateTPMapError(Level lvl, String errorMsg) {
        try {
            LogManager.getLogManager().log(lvl, errorMsg);
            new BridgeGateAS2Exception(errorMsg, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Removes by name from the shared map, ignoring a null partnership or name. The base class
     * list keeps the entry until the next load calls setPartnerships.
     */
    public static void removePartnership(Partnership partnership) {
        try {
            if (partnership != null && partnership.getName() != null)
                partnershipMap.remove(partnership.getName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
