package com.norsalor.as2.app;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.hazelcast.core.Member;
import com.norsalor.as2.BridgeGateAS2Exception;
import com.norsalor.as2.Publisher;
import com.norsalor.as2.Session;
import com.norsalor.as2.XMLSession;
import com.norsalor.as2.inet.PortalConnection;
import com.norsalor.as2.logging.Level;
import com.norsalor.as2.logging.LogManager;
import com.norsalor.as2.partner.DBPartnershipFactory;
import com.norsalor.as2.processor.receiver.DirectoryPollingModule;
import com.norsalor.as2.util.AS2StatsUpdaterThread;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.Cluster;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.clustering.as2.AS2Error;
import com.norsalor.bridgegate.clustering.as2.AS2MessageStats;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.clustering.as2.SenderReceiver;
import com.norsalor.bridgegate.events.AS2ServerEvent;
import com.norsalor.bridgegate.events.publisher.BridgeGateRemoteEventPublisher;
import com.norsalor.util.FileUtil;
import com.norsalor.util.SynchronizedList;
import com.norsalor.util.Utils;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AS2Server {

    private static BufferedWriter sysOut;
    private static BridgeGateController controller = null;

    private static XMLSession session = null;
    private static StreamCommandProcessor commandProcessor = null;
    private static Cluster cluster = null;
    private static ScheduledExecutorService svc = null;
    private static boolean sessionLoaded = false;
    private static boolean allowShutdown = false;
    private static Map<String, SynchronizedList<String>> processedMap = new ConcurrentHashMap<String, SynchronizedList<String>>(1);
    private static Cache<String, AS2ServerEvent> as2Events = null;
    private static AS2Stats myStats = null;
    private static long myStatsRefreshCounter = -1;
    private static HashMap<String, String> accounts = new HashMap<String, String>();
    private static AtomicLong totalMsgsRcvdSuccess = new AtomicLong(0);
    private static AtomicLong totalMsgsRcvdFail = new AtomicLong(0);
    private static AtomicLong totalServerBytesRcvd = new AtomicLong(0);
    private static AtomicLong totalMsgsSentSuccess = new AtomicLong(0);
    private static AtomicLong totalMsgsSentFail = new AtomicLong(0);
    private static AtomicLong totalServerBytesSent = new AtomicLong(0);
    private static List<SenderReceiver> totalsBySenderReceiver = new ArrayList<SenderReceiver>(1);
    private static List<AS2Error> errors = Lists.newArrayList();

    public static void main(String[] args) {
        try {
            SystemManager.clusterType = ClusterType.CLIENT;
            assertSafeToStart();
            controller = BridgeGateController.getInstance();
            addShutdownHooks();
            svc = Executors.newScheduledThreadPool(1);
            svc.scheduleAtFixedRate(AS2Server::getCluster, 20, 10, TimeUnit.SECONDS);
            AS2FileCleanupUtil.getInstance();
            init();
            AS2Server server = new AS2Server();
            server.start();
        } catch (Throwable th) {
            forceExit(
                    "BridgeGate AS2Server Failed to Load full ClassPath. \r\n"
                    + "main() failed...." +  th.getMessage() + "\r\n"
                    + "Force restart, calling System.exit(-1).\r\n");
        }
       AS2Server.shutdown();
    }

    private static void assertSafeToStart() {
        try {
            waitForBridgegateService();
        } catch (Throwable th) {
            forceExit(
                    "BridgeGate AS2Server Failed to Load full ClassPath. \r\n"
                    +"waitForBridgegateService() failed...." +  th.getMessage() + "\r\n"
                    +"Force restart, calling System.exit(-1).\r\n");
        }
    }

    private static void addShutdownHooks() {
        Runtime.getRuntime().addShutdownHook(new Thread(AS2Server::shutdown));
    }

    private static void assertConsumers() {
        if (session != null) {
            try {
                DBPartnershipFactory partnerFx = (DBPartnershipFactory) session.getPartnershipFactory();
                if (partnerFx != null ) {
                    BridgeGateRemoteEventPublisher.getInstance().assertConsumer("topic/bridgegate/as2server/sendevents", partnerFx);
                    BridgeGateRemoteEventPublisher.getInstance().assertConsumer("topic/bridgegate/as2server/getevents", partnerFx);
                }
            } catch (Exception | Error e) {
                e.printStackTrace();
            }
        }
    }

    private static void getCluster() {
        try {
            if (session == null && sessionLoaded && commandProcessor != null) {
                LogManager.getLogManager().log(Level.FINE, "- AS2 force to restart internally -");
                sessionLoaded = false;
                allowShutdown = false;
                commandProcessor.terminate();
            }
            int counter = 0;
            while (session == null && !sessionLoaded && counter++ <= 5) {
                TimeUnit.MILLISECONDS.sleep(200);
            }
            allowShutdown = true;
            if (session != null) {
                Cluster c = SystemManager.getCluster();
                if (cluster != null && !cluster.equals(c)) {
                    resetInstance(c);
                } else if ((cluster == null || !cluster.isRunning() || cluster.members() == null) && c != null) {
                    resetInstance(c);
                }
                if (cluster != null && AS2Server.controller != null && BridgeGateController.isShowAS2Mgmt) {
                    try {
                        if (myStatsRefreshCounter == -1 || (myStatsRefreshCounter +=1) > BridgeGateController.as2StatsUpdateRate) {
                            myStatsRefreshCounter = 0;
                            updateAS2Stats();
                        }
                    } catch (Exception | Error e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    private static void init() {
        try {
            initAs2Events();
            if (myStats == null) {
                myStats = Publisher.createAS2Stats();
            }
            AS2StatsUpdaterThread.getInstance();
            AS2EventPersister.getInstance();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    private static void initAs2Events(){
        try {
            if (as2Events == null) {
                CacheBuilder builder = CacheBuilder.newBuilder().maximumSize(5000);
                as2Events = builder.expireAfterWrite(BridgeGateController.getInstance().AS2EventsExpire, TimeUnit.MINUTES).build();
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

    }

    private static void resetInstance(Cluster c) {
        try {
            cluster = c;
		init();
		LogManager.getLogManager().log(Level.FINE, "- AS2 BridgeGateRemoteEventPublisher  reset Instance -" );
		BridgeGateRemoteEventPublisher.resetInstance();
		assertConsumers();
        } catch (Exception | Error e) {
            e.printStackTrace();
        }

    }

    private static class ShutdownHooks implements Runnable {

        public void run() {
            LogManager.getLogManager().log(Level.FINE, "******************System Requested to shutdown BridgeGate AS2.*************");
            try {
                LogManager.getLogManager().log(Level.FINE, "******************Shutting Down DirectoryPollingModule WorkerGroup.********************");
                DirectoryPollingModule.closeWorkerGroup();
            } catch (Throwable th) {
            }
            try {
                LogManager.getLogManager().log(Level.FINE, "******************Shutting Down AS2StatsUpdaterThread.********************");
                AS2StatsUpdaterThread.shutdown();
            } catch (Throwable th) {
            }
        }
    }

    private static AtomicBoolean shuttingDown = new AtomicBoolean(false);

    public static void shutdown() {
        try {
            if (!shuttingDown.getAndSet(true)) {
                BridgeGateController.setServerActive(false);
                try {
                    (new ShutdownHooks()).run();
                } catch (Throwable th) {
                }
                try {
                    SystemManager.leaveCluster();
                } catch (Throwable th) {
                }
                try {
                    LogManager.getLogManager().log(Level.FINE, "BridgeGate AS2 shutdown completed");
                } catch (Throwable th) {
                }
                try {
                    if (sysOut != null) {
                        sysOut.close();
                    }
                } catch (Throwable th) {
                }
            }
        } catch (Throwable th) {
        }
    }

    public static void forceExit(String msg) {
        try {
            LogManager.getLogManager().log(Level.FINE, msg);
            LogManager.getLogManager().log(Level.FINE, "Wait 5 seconds.");
            Thread.sleep(5000);
        } catch (Throwable th) {
        } finally {
            shutdown();
            System.exit(-1);
        }
    }

    private void start() {
        commandProcessor = null;
        session = null;

        try {
            write(Session.TITLE + "\r\n" + "Starting Server...\r\n");
            while (!allowShutdown) {
                allowShutdown = true;
                recreateConfigXML();
		BridgeGateRemoteEventPublisher.getInstance().assertTopicExists("topic/bridgegate/as2server/sendevents");
		BridgeGateRemoteEventPublisher.getInstance().assertTopicExists("topic/bridgegate/as2server/getevents");

                try {
                    write("Initializing AS2Server...\r\n");
                    System.setProperty("mail.mime.multipart.bmparse", "false");
                    String as2Root = controller.AS2Root;
                    String configPath = as2Root + File.separator + "config.xml";
                    write("Loading configuration from here: " + configPath + "\r\n");
                    session = new XMLSession(configPath);
                    sessionLoaded = true;
                    write("Loading Command Processor...\r\n");
                    commandProcessor = new StreamCommandProcessor(System.in, System.out);
                    commandProcessor.init();
                    write("Registering Session to Command Processor...\r\n");
                    CommandRegistry reg = session.getCommandRegistry();
                    commandProcessor.addCommands(reg);
                    write("Starting Active Modules...\r\n");
                    session.getProcessor().startActiveModules();
                    write("AS2 Started\r\n");
                    LogManager.getLogManager().log(Level.FINE, "- AS2 Started -");
                    loadAccounts();
                    while (!commandProcessor.isTerminated()) {
                        commandProcessor.processCommand();
                    }
                } catch (BridgeGateAS2Exception bge) {
                    if ("CLASSLOAD_FAILURE".equals(bge.getMessage())) {
                        forceExit(
                                "BridgeGate AS2Server Failed to Load full ClassPath. \r\n"
                                +"XMLSession could not be loaded....\r\n"
                                +"Force restart, calling System.exit(-1).\r\n");
                    }
                }  catch (Exception | Error e) {
                    e.printStackTrace();
                } finally {
                    if (!allowShutdown) {
                        LogManager.getLogManager().log(Level.FINE, "- AS2 re-initializing -");
                        if (session != null) {
                            try {
                                session.getProcessor().stopActiveModules();
                            } catch (BridgeGateAS2Exception same) {
				same.terminate();
                            }
                        }
                        if (commandProcessor != null) {
                            try {
                                commandProcessor.deInit();
                            } catch (BridgeGateAS2Exception cdie) {
                                cdie.terminate();
                            }
                        }
                    }
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        } finally {
            LogManager.getLogManager().log(Level.FINE, "- AS2 Stopping -");
            if (svc != null) {
                svc.shutdownNow();
            }
            if (session != null) {
                try {
                    session.getProcessor().stopActiveModules();
                } catch (BridgeGateAS2Exception same) {
                    same.terminate();
                }
            }
            if (commandProcessor != null) {
                try {
                    commandProcessor.deInit();
                } catch (BridgeGateAS2Exception cdie) {
                    cdie.terminate();
                }
            }
            write("AS2 has shut down\r\n");
        }
    }

    private void recreateConfigXML() {
        StringBuilder xml = new StringBuilder();
        xml.append("<openas2>");
        xml.append("\r\n");
        xml.append("<comment text=\"DO NOT EDIT THIS FILE. IT IS GENERATED BY BRIDGEGATE\"  />");
        xml.append("\r\n");
        xml.append("<certificates classname=\"com.norsalor.as2.cert.JKSCertificateFactory\" "
                + "filename=\"").append(controller.X509PathToKeyStore).append("\" "
                + "password=\"").append(controller.X509KeyStorePass).append("\" interval=\"300\"/>");
        xml.append("\r\n");
        xml.append("\t<partnerships classname=\"com.norsalor.as2.partner.DBPartnershipFactory\" />\n" + "\t<loggers>\n" + "\t\t<logger classname=\"com.norsalor.as2.logging.ConsoleLogger\"/>\n" + "\t\t<!-- Remove this comment to enable emailing of exceptions\n" + "\t\t<logger classname=\"com.norsalor.as2.logging.EmailLogger\"\n" + "\t\t\tshow=\"terminated\" from=\"bridgegateas2\" to=\"your email address\" smtpserver=\"your smtp server\" subject=\"$exception.name$: $exception.message$\"\n" + "\t\t\tbodytemplate=\"%home%/emailtemplate.txt\"/>\n" + "\t\t-->\n" + "\t\t<logger classname=\"com.norsalor.as2.logging.FileLogger\" filename=\"%home%/logs/as2-log-$date.MMddyyyy$.txt\"/>\t\t\t\n" + "\t</loggers>\n" + "\t<commands classname=\"com.norsalor.as2.app.XMLCommandRegistry\" filename=\"%home%/commands.xml\"/>\n" + "\t\n" + "\t<processor classname=\"com.norsalor.as2.processor.DefaultProcessor\">\n" + "\t\t<module classname=\"com.norsalor.as2.processor.sender.AS2SenderModule\"/>");
        xml.append("<module classname=\"com.norsalor.as2.processor.receiver.BridgeGateSendDataPollingModule\"");
        xml.append("\r\n");
        xml.append("outboxdir=\"%home%/outbox\" ");
        xml.append("\r\n");
        xml.append("errordir=\"%home%/outbox/error\"");
        xml.append("\r\n");
        xml.append("interval=\"").append(controller.AS2SendPollingRate).append("\"");
        xml.append("\r\n");
        xml.append("protocol=\"as2\"");
        xml.append("\r\n");
        xml.append("mimetype=\"application/EDI-X12\"/>");
        xml.append("\r\n");
        xml.append(
                "<module classname=\"com.norsalor.as2.processor.storage.MDNFileModule\"\n"
                + "\t\t\tfilename=\"%home%/mdn/$date.yyyy$/$date.MM$/$mdn.msg.sender.as2_id$-$mdn.msg.receiver.as2_id$-$mdn.msg.headers.message-id$\"\t\t\t\n"
                + "\t\t\tprotocol=\"as2\"\n" + "\t\t\ttempdir=\"%home%/temp\"/>\n"
                + "\t\t<module classname=\"com.norsalor.as2.processor.storage.MessageFileModule\"\n"
                + "\t\t\tfilename=\"%home%/inbox/$msg.sender.as2_id$-$msg.receiver.as2_id$-$msg.headers.message-id$\"\n"
                + "\t\t\theader=\"%home%/inbox/msgheaders/$date.yyyy$/$date.MM$/$msg.sender.as2_id$-$msg.receiver.as2_id$-$msg.headers.message-id$\"\t\t\n" + "\t\t\tprotocol=\"as2\"\n" + "\t\t\ttempdir=\"%home%/temp\"/>\t\t\n" + "\t\t<module classname=\"com.norsalor.as2.processor.receiver.AS2ReceiverModule\"\n" + "\t\t\tport=\"").append(controller.AS2UnsecuredPort).append("\"\n").append("\t\t\terrordir=\"%home%/inbox/error\"\n").append("\t\t\terrorformat=\"sender.as2_id, receiver.as2_id, headers.message-id\"\n").append("\t\t\ttransport_type=\"http\" />\t\n").append("\t\t<module classname=\"com.norsalor.as2.processor.receiver.AS2ReceiverModule\"\n").append("\t\t\tport=\"").append(controller.AS2SecuredPort).append("\"\n").append("\t\t\terrordir=\"%home%/inbox/error\"\n").append("\t\t\terrorformat=\"sender.as2_id, receiver.as2_id, headers.message-id\"\n").append("\t\t\ttransport_type=\"https\" />\t\n")
        .append("\t\t<module classname=\"com.norsalor.as2.processor.resender.DirectoryResenderModule\"\n")
        .append("\t\t\tresenddir=\"%home%/resend\"\n").append("\t\t\terrordir=\"%home%/resend/error\"\n")
        .append("\t\t\tresenddelay=\"600\"/>\t\t\t\n").append(
                "\t</processor>\n").append("</openas2>");
        try {
            String as2Root = controller.AS2Root;
            File file = new File(as2Root + File.separator + "config.xml");
            if (!file.exists()) {
                file.createNewFile();
            }
            if (!file.canWrite()) {
                write("Unable to modify AS2 config.xml file, it is Read Only!");
                BridgeGateController.sendSysAdminErrorEmail("AS2 Server start up error", "Unable to modify AS2 Server config.xml file, it is read only");
            }
            BufferedWriter out = new BufferedWriter(new FileWriter(file));
            out.write(xml.toString());
            out.flush();
            out.close();
        } catch (IOException e) {
            write("Unable to modify AS2 config.xml file, an exception occured: " + e.getMessage());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(baos, true);
            e.printStackTrace(ps);
            String stackTrace = baos.toString();
            BridgeGateController.sendSysAdminErrorEmail("AS2 Server start up error", "Unable to modify AS2 Server config.xml file, an error occured: " + e.getMessage() + "\r\n\r\n" + stackTrace);
        }
    }

    private static void waitForBridgegateService() {
        try {
            boolean waitForBridgegateService = true;
            int maxCounter = 0;
            int writeCounter = 0;
            while (waitForBridgegateService) {
                try {
                    if (Utils.checkClassPath()
                            && Utils.loadBGxml()
                            && Utils.pingBridgeGateServer(false)
                            && (!BridgeGateController.getInstance().isBGProxy || Utils.pingBridgeGateServer(true))
			    		&& SystemManager.getCluster() != null) {
                        waitForBridgegateService = false;
                    }
                } catch (BridgeGateException bge) {
                    if ("CLASSLOAD_FAILURE".equals(bge.getMessage())) {
                        forceExit(
                                "BridgeGate AS2Server Failed to Load full ClassPath. \r\n"
                                +"XMLSession could not be loaded....\r\n"
                                +"Force restart, calling System.exit(-1).\r\n");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        if (!waitForBridgegateService) {
                            LogManager.getLogManager().log(Level.FINE, "BridgeGate Server is up and responded to _PING.\r\n");
	                } else {
                            if (writeCounter == 0 || ++writeCounter >= 6) {
                                writeCounter = 0;
                                LogManager.getLogManager().log(Level.FINE, "Waiting for BridgeGate Server to responded to _PING.\r\n");
                            }
	        	}
                    } catch (Exception lfex) {
                    }
                    try {
                        if (++maxCounter >= 120) {
                            waitForBridgegateService = false;
                        }
                        if (waitForBridgegateService) {
                            try {
                                Thread.sleep(5000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }
                    } catch (Exception ftfex) {
                    }
                }
            }
        } catch (Exception | Error e) {
            e.printStackTrace();
        }
    }

    public static String getInboxCountByAccount() {
        StringBuilder returnString = new StringBuilder("");
        HashMap<String, Integer> filesPerAccount = new HashMap<String, Integer>();
        int total = 0;
        try {
            File directory = new File(session.getBaseDirectory() + File.separator + "inbox");
            if (directory.list().length > 2) {
                for (String fn : directory.list()) {
                    try {
                        String[] filesplit = fn.split("#");
                        if (filesplit != null && filesplit.length > 1) {
                            String accNum = filesplit[0];
                            String accName = accounts.get(accNum);
                            if (accName == null) {
                                accName = "unknown";
                            }
                            Integer integer = filesPerAccount.get(accName);
                            int i = 0;
                            if (integer != null) {
                                i = integer;
                            }
                            filesPerAccount.put(accName, new Integer(++i));
                            total += 1;
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
            if (filesPerAccount.size() > 0) {
                for (Map.Entry<String, Integer> entry : filesPerAccount.entrySet()) {
                    returnString.append("<br>" + entry.getKey() + " inbox size: " + entry.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Inbox Total Size: " + total + returnString.toString();
    }

    public static String getOutboxCountByAccount() {
        StringBuilder returnString = new StringBuilder("");
        HashMap<String, Integer> filesPerAccount = new HashMap<String, Integer>();
        int total = 0;
        try {
            File directory = new File(session.getBaseDirectory() + File.separator + "outbox");
            if (directory.list().length > 2) {
                for (String fn : directory.list()) {
                    try {
                        String[] filesplit = fn.split("-");
                        if (filesplit != null && filesplit.length > 1) {
                            String accNum = filesplit[0];
                            int dotidx = accNum.lastIndexOf(".");
                            if (dotidx >= 2) {
                                accNum = accNum.substring(dotidx + 1);
                                String accName = accounts.get(accNum);
                                if (accName == null) {
                                    accName = "unknown";
                                }
                                Integer integer = filesPerAccount.get(accName);
                                int i = 0;
                                if (integer != null) {
                                    i = integer;
                                }
                                filesPerAccount.put(accName, new Integer(++i));
                                total += 1;
                            }
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
            if (filesPerAccount.size() > 0) {
                for (Map.Entry<String, Integer> entry : filesPerAccount.entrySet()) {
                    returnString.append("<br>" + entry.getKey() + " outbox size: " + entry.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "Outbox Total Size: " + total + returnString.toString();
    }

    public static void write(String msg) {
        if (sysOut == null) {
            sysOut = new BufferedWriter(new OutputStreamWriter(System.out));
        }
        try {
            sysOut.write(msg);
            sysOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void log(Level lvl, String msg) {
        try {
            LogManager.getLogManager().log(lvl, "" + msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean checkProcessedMap(String key, String eventType) {
        boolean retVal = false;
        try {
            if (key != null && !key.isEmpty() && eventType != null && !eventType.isEmpty()) {
                retVal = getProcessedEventList(key).contains(eventType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return retVal;
    }

    public static Map<String, SynchronizedList<String>> getProcessedMap() {
        if (processedMap == null) {
            processedMap = new ConcurrentHashMap<String, SynchronizedList<String>>(1);
        }
        return processedMap;
    }

    public static SynchronizedList<String> getProcessedEventList(String key) {
        if (getProcessedMap().get(key) == null) {
            getProcessedMap().put(key, new SynchronizedList<String>(1));
        }
        return getProcessedMap().get(key);
    }

    public static void updateProcessedMap(String key, AS2ServerEvent event, String action) {
        try {
            if (key != null && !key.isEmpty()) {
		SenderReceiver senderReceiver = null;
		try {
		    if (event != null && ("insertevent".equalsIgnoreCase(action) || "insertgetevent".equalsIgnoreCase(action)) && event.getMessage() != null && event.getMessage().getPartnership() != null) {
		        String senderID = event.getMessage().getPartnership().getSenderID("as2_id");
			String receiverID = event.getMessage().getPartnership().getReceiverID("as2_id");
			String accountId = event.getMessage().getPartnership().getReceiverID("ACCOUNT_ID");
			if (accountId == null) {
				accountId = event.getMessage().getPartnership().getSenderID("ACCOUNT_ID");
			}
	    		senderReceiver = new SenderReceiver(senderID, receiverID, accountId);
		    }
	        } catch (Exception ex) {
                   ex.printStackTrace();
	        }
                if ("insert".equalsIgnoreCase(action)) {
                    getProcessedMap().put(key, new SynchronizedList<String>(1));

                } else if ("remove".equalsIgnoreCase(action)) {
                    getProcessedMap().remove(key);

                } else if ("insertevent".equalsIgnoreCase(action)) {
                    if (event != null) {
                        try {
                            // event type bit flags: only MDN events are recorded here unless a send flag is set
                            if ((event.getType() & AS2ServerEvent.AS2_MESSAGE_SEND_SUCCESS) == 0
				&& (event.getType() & AS2ServerEvent.AS2_MESSAGE_SEND_FAIL) == 0
				&& (event.getType() & AS2ServerEvent.AS2_MISSING_PARTNERSHIP) == 0) {
		                if ((event.getType() & AS2ServerEvent.AS2_MDN_RECEIVED) != 0
					|| (event.getType() & AS2ServerEvent.AS2_MDN_VERIFIED_SIGNATURE) != 0) {
		                    if (event != null && event.getMdn() != null && event.getMdn().getAttribute("ORIGINAL_MESSAGE_ID") != null) {
                                        String mdnOrigMsgId = event.getMdn().getAttribute("ORIGINAL_MESSAGE_ID");
                                        try {
							AS2ServerEvent msgEvent = getEvent(mdnOrigMsgId);
							if (msgEvent != null) {
			                    	        event.setMessage(msgEvent.getMessage());
							}
					} catch (Exception e) {
                                  		 e.printStackTrace();
					}
		                        addEvent(mdnOrigMsgId, event);
		                        getProcessedEventList(key).add("ORIGINAL_MESSAGE_ID~" + mdnOrigMsgId);
                                    }
		                }

		            } else {
                                if (event != null && event.getMessage() != null && event.getMessage().getMessageID() != null) {
		                    addEvent(event.getMessage().getMessageID(), event);
		                    getProcessedEventList(key).add("MESSAGEID~" + event.getMessage().getMessageID());
                                }
		                if ((event.getType() & AS2ServerEvent.AS2_MESSAGE_SEND_SUCCESS) != 0) {
				    totalMsgsSentSuccess.getAndIncrement();
				    if (senderReceiver != null)
				    {
				        senderReceiver.totalMsgsSentSuccess.getAndIncrement();
				    }
                                } else if ((event.getType() & AS2ServerEvent.AS2_MESSAGE_SEND_FAIL) != 0) {
				    totalMsgsSentFail.getAndIncrement();
				    if (senderReceiver != null)
				    {
				        senderReceiver.totalMsgsSentFail.getAndIncrement();
				    }
				}
		    		if ((event.getType() & AS2ServerEvent.AS2_MESSAGE_SEND_SUCCESS) != 0
				    || (event.getType() & AS2ServerEvent.AS2_MESSAGE_SEND_FAIL) != 0) {
				    try {
				        if (event.getData("BYTES") != null) {
				            int contentSize = Integer.parseInt(String.valueOf(event.getData("BYTES")));
					    if (contentSize > 0) {
					        totalServerBytesSent.addAndGet(contentSize);
					        if (senderReceiver != null){
					            senderReceiver.totalServerBytesSent.addAndGet(contentSize);
					        }
					    }
				        }
				    } catch (Exception ex) {
				        ex.printStackTrace();
				    }
				}
                            }
		        }catch (Exception e){
			    e.printStackTrace();
                        }
                        getProcessedEventList(key).add(AS2ServerEvent.typesByCode.get("" + event.getType()));
                    }

		} else if ("removeevent".equalsIgnoreCase(action)) {
                    if (event != null) {
                        getProcessedEventList(key).remove(AS2ServerEvent.typesByCode.get("" + event.getType()));
                    }

                } else if ("insertgetevent".equalsIgnoreCase(action)) {
                    if (event != null) {
                        try {
                            // event type bit flags: only get-MDN events are recorded here unless a receive flag is set
                            if ((event.getType() & AS2ServerEvent.AS2_MESSAGE_RECEIVE_SUCCESS) == 0
				&& (event.getType() & AS2ServerEvent.AS2_MESSAGE_RECEIVE_FAIL) == 0
				&& (event.getType() & AS2ServerEvent.AS2_MISSING_PARTNERSHIP) == 0) {
		                if ((event.getType() & AS2ServerEvent.AS2_MDN_SENT) != 0
		                    || (event.getType() & AS2ServerEvent.AS2_UNABLE_TO_SEND_MDN) != 0) {
		                    try {
					AS2ServerEvent msgEvent = getEvent(key);
				    	if (msgEvent != null) {
					    msgEvent.setData("MDN_FILENAME", event.getData("MDN_FILENAME"));
					    msgEvent.setData("MDN_FILELOCATION", event.getData("MDN_FILELOCATION"));
					    msgEvent.setMdn(event.getMdn());
					    addEvent(key, msgEvent);
			                    getProcessedEventList(key).add("MESSAGEID~" + msgEvent.getMessage().getMessageID());
				        }
				    } catch (Exception e) {
                                   e.printStackTrace();
				    }

		                    addEvent(event.getMdn().getAttribute("ORIGINAL_MESSAGE_ID"), event);
		                    getProcessedEventList(key).add("ORIGINAL_MESSAGE_ID~"
						+ event.getMdn().getAttribute("ORIGINAL_MESSAGE_ID"));
                                }
		            } else {
	                        String fileName = String.valueOf(event.getData("INBOX_FILENAME"));
		                String as2ContentDisp = String.valueOf(event.getData("AS2_CONTENT_DISPOSITION"));
		                if (fileName != null && !fileName.isEmpty() && event != null && as2ContentDisp != null) {
		                    addEvent(key, event);
		                    getProcessedEventList(key).add("MESSAGEID~" + event.getMessage().getMessageID());
		                }
                                if ((event.getType() & AS2ServerEvent.AS2_MESSAGE_RECEIVE_SUCCESS) != 0) {
					totalMsgsRcvdSuccess.getAndIncrement();
					if (senderReceiver != null)
					{
					    senderReceiver.totalMsgsRcvdSuccess.getAndIncrement();
					}
                                } else if ((event.getType() & AS2ServerEvent.AS2_MESSAGE_RECEIVE_FAIL) != 0) {
					totalMsgsRcvdFail.getAndIncrement();
					if (senderReceiver != null)
					{
					    senderReceiver.totalMsgsRcvdFail.getAndIncrement();
					}
				    }
		    		    if ((event.getType() & AS2ServerEvent.AS2_MESSAGE_RECEIVE_SUCCESS) != 0
					|| (event.getType() & AS2ServerEvent.AS2_MESSAGE_RECEIVE_FAIL) != 0) {
					try {
					    if (event.getMessage() != null
						&& event.getMessage().getHeader("Content-Length")!=null) {
					        int contentSize = Integer.parseInt(event.getMessage().getHeader("Content-Length"));
						if (contentSize > 0) {
					    	    totalServerBytesRcvd.addAndGet(contentSize);
						}
						if (senderReceiver != null){
						    senderReceiver.totalServerBytesRcvd.addAndGet(contentSize);
						}
					    }
					} catch (Exception ex) {
					    ex.printStackTrace();
					}
				    }
                                }
		        } catch (Exception e){
			    e.printStackTrace();
                        }
                    }
                }

		try
		{
		    if (senderReceiver != null)
		    {
		        boolean addIt = true;
		        for (SenderReceiver sr : totalsBySenderReceiver)
		        {
		            if (sr.getReceiverId().equalsIgnoreCase(senderReceiver.getReceiverId())
		                    && sr.getSenderId().equalsIgnoreCase(senderReceiver.getSenderId()))
		            {
		                addIt = false;
		                sr.totalMsgsSentSuccess.addAndGet(senderReceiver.totalMsgsSentSuccess.get());
		                sr.totalMsgsSentFail.addAndGet(senderReceiver.totalMsgsSentFail.get());
		                sr.totalServerBytesSent.addAndGet(senderReceiver.totalServerBytesSent.get());
		                sr.totalMsgsRcvdSuccess.addAndGet(senderReceiver.totalMsgsRcvdSuccess.get());
                                sr.totalMsgsRcvdFail.addAndGet(senderReceiver.totalMsgsRcvdFail.get());
		                sr.totalServerBytesRcvd.addAndGet(senderReceiver.totalServerBytesRcvd.get());
		            }
		        }
		        if (addIt){
		            totalsBySenderReceiver.add(senderReceiver);
		        }
		    }
		} catch (Exception e) {
		    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
	   LogManager.getLogManager().log(Level.FINEST, "updateProcessedMap() action=" + action +
						" event=" + event +
						"\r\n" + getProcessedMap().get(key) + "\r\n");
	}

    }

    private static void loadAccounts() {
        try {
            ArrayList<?> params = new ArrayList<Object>();
            ArrayList<?> portalReturnValues = PortalConnection.sendRequest("_ACC", params);
            System.out.println("Portal Return=" + portalReturnValues);
            if (portalReturnValues == null || portalReturnValues.size() == 0) {
                LogManager.getLogManager().log(Level.WARNING, "Unable to load accounts.");
            }
            String id = "";
            String name = "";
            for (int i = 0; i < portalReturnValues.size(); i = i + 2) {
                try {
                    id = (String) portalReturnValues.get(i);
                    name = (String) portalReturnValues.get(i + 1);
                    System.out.println("Id=" + id + "acc=" + name);
                    if (id != null && name != null) {
                        accounts.put(id, name);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            LogManager.getLogManager().log(Level.ERROR, "Unable to load Account data: " + e.getMessage());
        }

    }

    private static void addEvent(String key, AS2ServerEvent as2event) {
        addEvent(key, as2event, true);
    }

    private static void addEvent(String key, AS2ServerEvent as2event, boolean persistEvent) {
        try {
            synchronized(as2Events){
                as2event.setData("AS2ServerEvent-Key", key);
                as2Events.put(key, as2event);
		if (persistEvent)
		{
		    AS2EventPersister.getInstance().writeEvent(as2event);
		}
            }
        } catch (Exception ex) {
            LogManager.getLogManager().log(Level.FINEST, " addEvent() error:" + ex.getMessage());
        }
    }

    public static AS2ServerEvent getEvent(String key) {
        AS2ServerEvent as2ServerEvent = null;
        try {
            synchronized(as2Events){
	        as2ServerEvent = as2Events.getIfPresent(key);
		if (as2ServerEvent == null)
		{
		    if (AS2EventPersister.findEvents(key))
		    {
		        as2ServerEvent = as2Events.getIfPresent(key);
                    }
                }
            }
        } catch (Exception ex) {
            LogManager.getLogManager().log(Level.FINEST, " getEvent() error:" + ex.getMessage());
        }
        return as2ServerEvent;
    }

    public static AS2Stats getAS2Stats() {
        AS2Stats as2Stats = null;
        try {
            if (myStats == null) {
                myStats = Publisher.createAS2Stats();
            }
            synchronized(myStats){
                as2Stats = myStats.copy();
                as2Stats.setTotalMsgsRcvdSuccess(totalMsgsRcvdSuccess.toString());
                as2Stats.setTotalMsgsRcvdFail(totalMsgsRcvdFail.toString());
                as2Stats.setTotalMsgsRcvd(String.valueOf(totalMsgsRcvdSuccess.get() + totalMsgsRcvdFail.get()));
                as2Stats.setTotalMsgsSentSuccess(totalMsgsSentSuccess.toString());
                as2Stats.setTotalMsgsSentFail(totalMsgsSentFail.toString());
                as2Stats.setTotalMsgsSent(String.valueOf(totalMsgsSentSuccess.get() + totalMsgsSentFail.get()));
				as2Stats.setTotalServerBytesRcvd(totalServerBytesRcvd.toString());
				as2Stats.setTotalServerBytesSent(totalServerBytesSent.toString());
				as2Stats.setTotalsBySenderReceiver(totalsBySenderReceiver);
                as2Stats.setErrors(errors);
            }
        } catch (Exception ex) {
            LogManager.getLogManager().log(Level.FINEST, " getAS2Stats() error:" + ex.getMessage());
        }
        return as2Stats;
    }

    public static void setAS2Stats(AS2Stats updatedStats) {
        synchronized(myStats){
            myStats = updatedStats;
        }
    }

    public static void removeOldAS2StatsMessages() {
        try {
		synchronized(myStats){
                	LocalDateTime currentDtTm = LocalDateTime.now().minusMinutes(15);
	                for (Iterator<String> iterator = myStats.getAS2MessageStats().keySet().iterator(); iterator.hasNext();) {
        	            String key = iterator.next();
				try
                   		{
                			if (myStats.getAS2MessageStats().get(key).getCreateDtTm().isBefore(currentDtTm)) {
                        			myStats.removeMessage(key);
        			   	}
                		}catch (Exception ex) {
                         	   LogManager.getLogManager().log(Level.FINEST, " removeOldAS2StatsMessages()1 error:" + ex.getMessage());
                		}

		}
	}
        } catch (Exception ex) {
            LogManager.getLogManager().log(Level.FINEST, " removeOldAS2StatsMessages()2 error:" + ex.getMessage());
        }
    }

    public static void updateAS2Stats() {
        try {
		synchronized(myStats){
	            AS2Stats latestAS2Stats = getAS2Stats();
        	    if (latestAS2Stats != null) {
        	        ServerLoadStats sls = null;
        	        List<ServerLoadStats> nonBGProxyClusterStats = SystemManager.getNonBGProxyServerClusterStats();
        	        for (ServerLoadStats tmpSls : nonBGProxyClusterStats) {
        	            if (tmpSls != null) {
        	                sls = tmpSls;
        	            }
        	        }
        	        if (sls != null && SystemManager.getCluster() != null) {
        	                Optional<Member> mOpt = SystemManager.getCluster().getMember(sls);
	                        if (mOpt != null && mOpt.isPresent()) {
	                            SystemManager.getCluster().runOnServer(mOpt.get(), new SystemManager.updateAS2Stats(latestAS2Stats));
		                }
        	        }
        	    }
		}
        } catch (Throwable th) {
            	LogManager.getLogManager().log(Level.FINEST, "updateAS2Stats() error:" + th.getMessage());
        } finally {
            removeOldAS2StatsMessages();
        }
    }

    public static void clearStats() {
        try {
            synchronized(myStats){
			    	totalMsgsRcvdSuccess.set(0);
					totalMsgsRcvdFail.set(0);
					totalServerBytesRcvd.set(0);
					totalMsgsSentSuccess.set(0);
					totalMsgsSentFail.set(0);
					totalServerBytesSent.set(0);
                	totalsBySenderReceiver = new ArrayList<SenderReceiver>(1);
                	errors = new ArrayList<>(1);
                	AS2Stats latestAS2Stats = getAS2Stats();
                	setAS2Stats(latestAS2Stats);
                	updateAS2Stats();
	        }
        } catch (Exception e) {
                LogManager.getLogManager().log(Level.FINEST, "clearStats() error:" + e.getMessage());
        }
    }

    public static List<AS2Error> getErrors(){
        return errors;
    }

    public void setErrors(List<AS2Error> _errors){
        errors = _errors;
    }

    public static void addError(String error){
        addError(new AS2Error(error));
    }

    public static void addError(BridgeGateAS2Exception bgAs2Exception) {
        if (bgAs2Exception != null && bgAs2Exception.getMessage() != null) {
            addError(bgAs2Exception.getMessage());
        }
    }

    public static void addError(AS2Error newError) {
        try {
            synchronized(getErrors()) {
                if (!getErrors().contains(newError)) {
                    getErrors().add(newError);
                } else {
                    for (AS2Error err : getErrors()) {
                        if (err.equals(newError)) {
                            err.setDateTime(newError.getDateTime());
                            err.getCounter().getAndIncrement();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void loadEventsFromFileListing() {
        try {
            LogManager.getLogManager().log(Level.FINE, " loadEventsFromFileListing() starting.");
            Integer.parseInt("1");
	    	String eventPathStr = BridgeGateController.getInstance().AS2Root + File.separator + "events";
            List<File> pathsList = new ArrayList<File>();
	    	File eventPath = new File(eventPathStr);
	    	if (eventPath.exists() && eventPath.listFiles().length > 0) {
                pathsList.add(eventPath);
	    	}

            for (File path : pathsList) {
	            try {
	                Collection<File> fileListing = FileUtil.getFileListing(path, true);
    	                if (fileListing != null && fileListing.size() > 0) {
    	                    if (as2Events == null) {
				initAs2Events();
			    }
	                    LastModifiedNamePair[] pairs = new LastModifiedNamePair[fileListing.size()];
        		    int i = -1;
	                    for (File f : fileListing) {
        	        	i+=1;
				pairs[i] = new LastModifiedNamePair(f);
	                    }
    	                    Arrays.sort(pairs);
	                    File[] files = new File[pairs.length];
			    i = -1;
    	                    for (LastModifiedNamePair p : pairs) {
				i+=1;
				files[i] = p.f;
	                    }
	                    for (File eventFile : files ) {
        	          	try {
		            		addEventFromFile(eventFile);
		        	} catch (Exception ex) {
		         	   ex.printStackTrace();
		        	}
	                    }
    	                }
	            } catch (Exception ex) {
    	                ex.printStackTrace();
	            }
	        }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            LogManager.getLogManager().log(Level.FINE, " loadEventsFromFileListing() finished.");
        }
    }

    private static class LastModifiedNamePair implements Comparable {
        public long t;
        public File f;

        public LastModifiedNamePair (File file) {
            f = file;
            t = file.lastModified();
        }

        public int compareTo (Object o) {
            long t2 = ((LastModifiedNamePair)o).t;
            File f2 = ((LastModifiedNamePair)o).f;
            int result = f.getName().toLowerCase().compareTo(f2.getName().toLowerCase());
            if (result == 0)
                result = t < t2 ? -1 : (t == t2 ? 0 : 1);
            else
                result = - result;
            return result;
        }
    }

    public static void addEventFromFile(File eventFile) {
        AS2ServerEvent ev = null;
        try {
            if (eventFile != null) {
		ev = getDataFromFile(eventFile);
            }
        } catch (Exception ex) {
        	ev = null;
            ex.printStackTrace();
        } finally {
            if (ev != null) {
                addEvent((String)ev.getData("AS2ServerEvent-Key"), ev, false);
            }
        }
    }

    private static AS2ServerEvent getDataFromFile(File file) throws IOException {
	    AS2ServerEvent eventFromFile = null;
        if (file != null && file.exists()) {
            try (FileInputStream fileIn = new FileInputStream(file)) {
                try (ObjectInputStream objectIn = new ObjectInputStream(fileIn)) {
		            eventFromFile = (AS2ServerEvent) objectIn.readObject();
                }
            } catch (Exception ex) {
            	ex.printStackTrace();
            	eventFromFile = null;
            }
        }
        return eventFromFile;
    }

}
