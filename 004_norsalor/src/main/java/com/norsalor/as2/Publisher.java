/*
 * Central point for raising AS2 server events and for building AS2Stats snapshots of this node.
 * The publishEvent overloads build an AS2ServerEvent from a type code, detail text and data map.
 * The core publishEvent(AS2ServerEvent, String) then records the event in AS2Server's processed
 * map under a file name and sends it to remote consumers on the given topic. When AS2 management
 * display is on, it also queues the event for AS2StatsUpdaterThread. Each of those three steps has
 * its own try block, so a failure in one still lets the next run. publishGetEvent fills the
 * file-related data keys that GetDataEventConsumer reads, and the stats methods create, tag and
 * send AS2Stats records.
 */
package com.norsalor.as2;

import com.norsalor.as2.app.AS2Server;
import com.norsalor.as2.message.Message;
import com.norsalor.as2.util.AS2StatsUpdaterThread;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.events.AS2ServerEvent;
import com.norsalor.bridgegate.events.publisher.BridgeGateRemoteEventPublisher;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

public class Publisher
{
    /**
     * Topics are compared case-insensitively in publishEvent; GETEVENTS_TOPIC is the one
     * GetDataEventConsumer subscribes to.
     */
    public static final String GETEVENTS_TOPIC = "topic/bridgegate/as2server/getevents";
    public static final String SENDEVENTS_TOPIC = "topic/bridgegate/as2server/sendevents";
    
    /**
     * Passing an empty detail makes the target overload generate the default text.
     */
    public static void publishEvent(int type, String topic, Map<String,Serializable> data)
    {
        publishEvent(type, topic, "", data);
    }
    
    public static void publishEvent(int type, String topic, Map<String,Serializable> data, Message msg)
    {
        publishEvent(type, topic, "", data, msg);
    }

    public static void publishEvent(int type, String topic, String detail, Map<String,Serializable> data, Message msg)
    {
        // Example: type 4 with no detail gives "Event 4/<name> occurred", where <name> is
        // typesByCode looked up by the type's string form.
        if(detail==null || detail.isEmpty())
            detail="Event "+type+"/"+AS2ServerEvent.typesByCode.get(""+type)+" occurred";

        AS2ServerEvent e = new AS2ServerEvent(type, detail, new Date());
        
        // Only this overload attaches a Message to the event.
        e.setMessage(msg);
        
        // Every data entry is copied onto the event. A null data map throws NullPointerException
        // here, outside any try, before anything is published.
        data.entrySet().forEach((entry) -> 
                {
                    e.setData(entry.getKey(), entry.getValue());
                });
        
        publishEvent(e, topic);
    }
    
    public static void publishEvent(int type, String topic, String detail, Map<String,Serializable> data)
    {
        if(detail==null || detail.isEmpty())
            detail="Event "+type+"/"+AS2ServerEvent.typesByCode.get(""+type)+" occurred";

        AS2ServerEvent e = new AS2ServerEvent(type, detail, new Date());

        data.entrySet().forEach((entry) -> 
                {
                    e.setData(entry.getKey(), entry.getValue());
                });
        
        publishEvent(e, topic);
    }
    
    public static void publishEvent(AS2ServerEvent e, String topic)
    {
        try
        {
            String filename=null;

            if(e!=null)
            {
                // For send events the name comes from FILENAME, else IN_FILENAME.
                // updateProcessedMap runs even when both are absent, with a null name.
                if(SENDEVENTS_TOPIC.equalsIgnoreCase(topic))
                {
                    if(e.getData("FILENAME")!=null)
                        filename=(String)e.getData("FILENAME");
                    else if(e.getData("IN_FILENAME")!=null)
                        filename=(String)e.getData("IN_FILENAME");

                    AS2Server.updateProcessedMap(filename, e, "insertevent");
                }
                else if(GETEVENTS_TOPIC.equalsIgnoreCase(topic))
                {
                    // For get events INBOX_FILENAME wins over IN_FILENAME. Unlike the send branch,
                    // the map is updated only for a non-empty name.
                    if(e.getData("INBOX_FILENAME")!=null)
                        filename=String.valueOf(e.getData("INBOX_FILENAME"));
                    else if(e.getData("IN_FILENAME")!=null)
                        filename=(String)e.getData("IN_FILENAME");

                    if(filename!=null && !filename.isEmpty())
                        AS2Server.updateProcessedMap(filename, e, "insertgetevent");
                }
            }
        }
        catch(Exception ex)
        {
            // A bookkeeping failure, such as a non-string FILENAME failing the cast, is printed
            // and does not stop the remote publish below.
            ex.printStackTrace();
        }
        
        try
        {
            // Reached even when e is null or the processed-map update failed.
            BridgeGateRemoteEventPublisher.getInstance().publishEvent(e, topic);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        try
        {
            // Only with the controller's isShowAS2Mgmt flag set is the event stamped with its
            // topic (UNKNOWN-TOPIC for null) and handed to the stats updater thread; this happens
            // after the remote publish.
            if(BridgeGateController.getInstance().isShowAS2Mgmt && e!=null)
            {
                try
                {
                    if(topic!=null)
                        e.setTopic(topic);
                    else
                        e.setTopic("UNKNOWN-TOPIC");
                    
                    AS2StatsUpdaterThread.getInstance().addWork(e);
                }
                catch(Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Defaults to an empty content disposition and no message. The event then carries neither
     * AS2_CONTENT_DISPOSITION nor INBOX_FILENAME, so GetDataEventConsumer will not cache it.
     */
    public static void publishGetEvent(int type, String inFilePath, String inFileName)
    {
        publishGetEvent(type, inFilePath, inFileName, "");
    }

    public static void publishGetEvent(int type, String inFilePath, String inFileName, String contentDisposition)
    {
        publishGetEvent(type, inFilePath, inFileName, contentDisposition, null);
    }
    
    public static void publishGetEvent(int type, String inFilePath, String inFileName, String contentDisposition, Message msg)
    {
        // Looks up typesByCode with the boxed int, whereas publishEvent looks it up with the
        // type's string form.
        AS2ServerEvent e = new AS2ServerEvent(type, "Event "+type+"/"+AS2ServerEvent.typesByCode.get(type)+" occurred", new Date());
        
        try
        {
            e.setMessage(msg);
            e.setData("IN_FILEPATH", inFilePath);
            e.setData("IN_FILENAME", inFileName);
            
            try 
            {
                // Inbox path and name are copied only as a pair. Both must be non-empty message
                // attributes, otherwise neither is set; the inner try keeps a failure here from
                // skipping the content disposition.
                String inboxFilePath=(msg!=null && msg.getAttribute("INBOX_FILEPATH")!=null && !msg.getAttribute("INBOX_FILEPATH").isEmpty())?
                                    msg.getAttribute("INBOX_FILEPATH"):
                                    null;

                String inboxFilename=(msg!=null && msg.getAttribute("INBOX_FILENAME")!=null && !msg.getAttribute("INBOX_FILENAME").isEmpty())?
                                    msg.getAttribute("INBOX_FILENAME"):
                                    null;

                if(inboxFilePath!=null && inboxFilename!=null)
                {
                    e.setData("INBOX_FILEPATH", inboxFilePath);
                    e.setData("INBOX_FILENAME", inboxFilename);
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

            if(contentDisposition!=null && !contentDisposition.isEmpty())
                e.setData("AS2_CONTENT_DISPOSITION", contentDisposition);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        // Published even if filling the data failed partway, with whatever keys were already set.
        publishEvent(e, GETEVENTS_TOPIC);
    }
    
    public static void publishUpdateStatsEvent(AS2Stats as2Stats)
    {
        AS2ServerEvent updateStatsEvent = null;
        
        try
        {
            if(as2Stats!=null)
            {
                updateStatsEvent = new AS2ServerEvent(
                                    262144, 
                                    "Update AS2Stats", 
                                    new Date());

                // Unique id is "<ipAddressKey><random UUID>.<event millis>", with no separator
                // before the UUID, so repeated updates from one node get distinct ids.
                as2Stats.setUniqueUID(as2Stats.getIpAddressKey()+UUID.randomUUID()+"."+updateStatsEvent.getTimestamp().getTime());
                updateStatsEvent.setData("AS2_STATS", as2Stats);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        try
        {
            // Sent straight to remote consumers on GETEVENTS_TOPIC, bypassing publishEvent, so no
            // processed-map entry or stats-thread work is created. Null stats send nothing.
            if(updateStatsEvent!=null)
                BridgeGateRemoteEventPublisher.getInstance().publishEvent(updateStatsEvent,
                                                                          GETEVENTS_TOPIC);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    public static AS2Stats createAS2Stats()
    {
        AS2Stats retVal=new AS2Stats();
        
        try
        {
            AS2ServerEvent ev = new AS2ServerEvent(
                                                262144, 
                                                "AS2Server started",
                                                new Date());
            
            // initAS2Stats catches its own errors, so the result can be a partly filled record
            // rather than the blank one created above.
            retVal=initAS2Stats(ev);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return retVal;
    }
    
    /**
     * Fills the record in order, and a throwing step leaves every later field unset. The key has
     * the form "<ip>~<localhost string>", the port is the controller's unsecured AS2 port, and the
     * start time is the current epoch millis.
     */
    public static AS2Stats initAS2Stats(AS2ServerEvent ev)
    {
        AS2Stats retVal = new AS2Stats();
        
        try
        {
            BridgeGateController bc = BridgeGateController.getInstance();

            retVal.setActive(true);
            retVal.setBgVersion(Version.getVersion());
            retVal.setBgBuild(Version.getBuild());
            retVal.setIpAddress(getIPAddress());
            retVal.setLocalhost(getLocalHost());
            retVal.setIpAddressKey(getIPAddress()+"~"+getLocalHost());
            retVal.setPort(bc.AS2UnsecuredPort);
            retVal.setServerStartTime(ZonedDateTime.now().toInstant().toEpochMilli());
            retVal.initA2Identifiers();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return retVal;
    }
    
    /**
     * Falls back to the fixed name BridgeGate1 when the local host cannot be resolved.
     */
    private static String getHostName()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch(UnknownHostException e)
        {
            return "BridgeGate1";
        }
    }

    private static String getIPAddress()
    {
        String ipAdd = "127.0.0.1";
        
        try
        {
            ipAdd = InetAddress.getLocalHost().getHostAddress();
        }
        catch(UnknownHostException e)
        {
            ipAdd = "127.0.0.1";
        }
        finally
        {
            // fall back to the configured server address when only loopback is known
            if("127.0.0.1".equalsIgnoreCase(ipAdd))
                ipAdd = BridgeGateController.getInstance().AS2ServerIP;
        }
        
        return ipAdd;
    }

    /**
     * Returns InetAddress.toString, in the form hostname/address, which becomes the second half of
     * the stats key.
     */
    private static String getLocalHost()
    {
        try
        {
            return InetAddress.getLocalHost().toString();
        }
        catch(UnknownHostException e)
        {
            return "BridgeGate1";
        }
    }

    public static AS2Stats shutdownAS2Stats()
    {
        AS2Stats retVal=new AS2Stats();
        
        try
        {
            AS2ServerEvent ev = new AS2ServerEvent(
                                                262144, 
                                                "AS2Server shutdown",
                                                new Date());

            // Same filling as createAS2Stats; the returned record is marked active like the start
            // record.
            retVal=initAS2Stats(ev);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return retVal;
    }
    
    /**
     * True when any of the six MDN-related bits is set, so combined type codes count. A null event
     * throws inside the try and yields false.
     */
    public static boolean isMDN(AS2ServerEvent as2event)
    {
        boolean retVal=false;
        
        try
        {
            if((as2event.getType() & AS2ServerEvent.AS2_MDN_SENT)!=0 ||
               (as2event.getType() & AS2ServerEvent.AS2_MDN_VERIFIED_SIGNATURE)!=0 ||
               (as2event.getType() & AS2ServerEvent.AS2_MDN_RECEIVED)!=0 ||
               (as2event.getType() & AS2ServerEvent.AS2_UNABLE_TO_SEND_MDN)!=0 ||
               (as2event.getType() & AS2ServerEvent.AS2_MDN_IS_REQUESTED)!=0 ||
               (as2event.getType() & AS2ServerEvent.AS2_NO_MDN_IS_REQUESTED)!=0)
                retVal=true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return retVal;
    }    
}
