/*
 * Runs one daemon worker that drains a queue of IUpdateable items and folds AS2 server events into
 * the server-wide statistics. For each AS2ServerEvent with a topic, it builds an AS2MessageStats
 * record from the message attributes, the event data and the MIME headers. It adds that record to
 * the AS2Stats from AS2Server and stores the result back with AS2Server.setAS2Stats. getInstance
 * creates and starts the thread under a lock, and addWork queues items while the thread is live or
 * handles them inline once it has stopped. The thread stops after about a minute idle, or after
 * close once the queue is empty, and then clears the static instance so a later getInstance starts
 * a new thread.
 */
package com.norsalor.as2.util;

import com.google.common.collect.Maps;
import com.norsalor.as2.Publisher;
import com.norsalor.as2.app.AS2Server;
import com.norsalor.as2.logging.Level;
import com.norsalor.as2.logging.LogManager;
import com.norsalor.as2.message.AS2Message;
import com.norsalor.bridgegate.clustering.as2.AS2MessageStats;
import com.norsalor.bridgegate.clustering.as2.AS2Stats;
import com.norsalor.bridgegate.connection.as2.AS2Constants;
import com.norsalor.bridgegate.events.AS2ServerEvent;

import java.util.ConcurrentModificationException;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.Header;

public class AS2StatsUpdaterThread extends Thread
{
    /**
     * Cleared by close or by the idle check in run; run keeps looping until this is false and the
     * queue is empty, and addWork reads it to choose between queueing and inline processing.
     */
    private boolean hasMoreWork = true;
    private boolean shutdownNow = false;
    /**
     * Also used as the monitor for put, size and the idle check, and set to null when run ends.
     */
    BlockingQueue<IUpdateable> queue = new LinkedBlockingQueue<IUpdateable>();
    
    /**
     * Set through getInstance and reset to null at the end of run, so each idle shutdown leads to
     * a fresh thread on the next request.
     */
    private static AS2StatsUpdaterThread theInstance = null;
    private static final Lock instanceLock = new ReentrantLock();

    public AS2StatsUpdaterThread()
    {
        // A random suffix keeps thread names distinct, since a new worker is created after every
        // shutdown.
        super( "AS2StatsUpdaterThread " + UUID.randomUUID().toString() );
        // As a daemon the worker never keeps the JVM alive by itself.
        setDaemon(true);
    }
    
    public static AS2StatsUpdaterThread getInstance()
    {
      try
      {
        // The unlocked check skips the lock once a worker exists; the second check under the lock
        // stops a caller that waited on the lock from starting a second thread.
        if (theInstance == null) {
          try
          {
            instanceLock.lock();
            if (theInstance == null) {
              theInstance = createInstance();
            }
          }
          finally
          {
            instanceLock.unlock();
          }
        }
      }
      catch (Exception ex)
      {
        // A failure is only reported, and the caller gets whatever theInstance holds, which may be
        // null.
        AS2Server.write("[" + AS2StatsUpdaterThread.class + "] getInstance() error: " + ex.getMessage());
      }
      return theInstance;
    }

  /**
   * Starts the thread before returning it but does not assign theInstance; getInstance does that.
   */
  public static AS2StatsUpdaterThread createInstance() { AS2StatsUpdaterThread lt = new AS2StatsUpdaterThread();
    lt.start();
    return lt; }

  @Override
    public void run()
    {
      // Both counters count consecutive one-second polls that returned nothing: shutdownCounter
      // drives the idle stop, and logCounter drives the periodic running message.
      int logCounter = 0;
      int shutdownCounter = 0;
      LogManager.getLogManager().log(Level.FINE, "AS2StatsUpdaterThread starting.");
      // After close the loop still runs until the queue is empty, so items already queued are
      // processed.
      for (; (hasMoreWork) || (!queue.isEmpty()); )
      {
        IUpdateable loggableItem = null;
        try
        {
          // The one-second timeout lets the loop see a cleared hasMoreWork and count idle seconds.
          loggableItem = queue.poll(1L, TimeUnit.SECONDS);
          if (loggableItem == null) {
            shutdownCounter++;
            logCounter++;
            // stop after roughly a minute without any work
            if (shutdownCounter > 60) {
              // addWork holds this same monitor while putting, so the emptiness check and clearing
              // hasMoreWork happen as one step relative to those puts.
              synchronized (queue)
              {
                if (queue.isEmpty())
                {
                  hasMoreWork = false;
                  LogManager.getLogManager().log(Level.FINEST, "AS2StatsUpdaterThread shutting down due to inactivity.");
                }
              }
            }
           
            // Roughly every 61 idle seconds, while still running, a FINEST heartbeat is logged and
            // the count restarts.
            if ((hasMoreWork) && (logCounter > 60))
            {
              Integer qSize = Integer.valueOf(logCounter);
              LogManager.getLogManager().log(Level.FINEST, "AS2StatsUpdaterThread running.");
              logCounter = 0;
            }
          }
          else {
            // Any item resets the idle count, so a stop needs 61 empty polls in a row.
            shutdownCounter = 0;
            processItem(loggableItem);
          }
        } catch (Exception e) {
          // Exceptions are printed and the loop goes on, so one failing item does not stop the
          // worker.
          e.printStackTrace();
        }
      }
      queue = null;
      theInstance = null;
      LogManager.getLogManager().log(Level.FINE, "AS2StatsUpdaterThread shutdown.");
    }

    /**
     * Only an AS2ServerEvent with a non-null topic has any effect; other items and events without
     * a topic are ignored.
     */
    private void processItem(IUpdateable item) throws Exception
    {
      if (item == null) {
        return;
      }
      // Up to three attempts: a ConcurrentModificationException triggers another attempt, and only
      // the first one is logged. After a third one the item is dropped silently, while other
      // exceptions go to the caller.
      for (int cmeRetry = 0; cmeRetry <= 2; cmeRetry++) {
        try
        {
          AS2ServerEvent e = null;
          String topic = null;
          if ((item instanceof AS2ServerEvent)) {
            e = (AS2ServerEvent)item;
            topic = e.getTopic();
          }
          if ((e != null) && (topic != null)) {
            AS2Stats updatedAS2Stats = updateAS2Stats(e, topic);
            // A null result means the event type is skipped, so the stored stats stay unchanged.
            if (updatedAS2Stats != null)
              AS2Server.setAS2Stats(updatedAS2Stats);
          }
          break;
        }
        catch (ConcurrentModificationException cme)
        {
          if (cmeRetry < 1)
          {
            LogManager.getLogManager().log(Level.FINE, "AS2StatsUpdaterThread processItem():" + cme.getMessage());
          }
        }
      }
    }
    
    /**
     * Once the worker has stopped, the item is processed on the caller's thread. Any Throwable is
     * printed and not rethrown.
     */
    public void addWork( IUpdateable object )
    {
      try {
        if (hasMoreWork) {
          synchronized (queue) {
            queue.put(object);
          }
        } else {
          processItem(object);
        }
      } catch (Throwable th) {
        th.printStackTrace();
      }
    }
    
    /**
     * Does not interrupt: the worker finishes queued items and exits within about one poll timeout
     * after the queue is empty.
     */
    public void close() { hasMoreWork = false; }

  /**
   * Does nothing when no worker is live.
   */
  public static void shutdown() {
    if (theInstance != null) theInstance.close();

  }

  public long getQueueSize() { 
    long queueSize = 0L;
    synchronized (queue) {
      queueSize = queue.size();
    }
    return queueSize; }

    /**
     * Returns null for a null event, MDNs, inbox notifications and stats-update events. Otherwise
     * it returns the object from AS2Server.getAS2Stats after adding this message's record and
     * partner pair to it.
     */
    private static AS2Stats updateAS2Stats(AS2ServerEvent as2event, String topic)
    {
      AS2Stats retVal = null;
      try {
        // The event type is a bit mask, so any of the excluded bits skips the event, even when
        // other bits are set.
        if ((as2event == null) || (Publisher.isMDN(as2event)) || 
          ((as2event.getType() & AS2ServerEvent.INBOX_NOTIFICATION) != 0) || ((as2event
          .getType() & AS2ServerEvent.AS2_STATS_UPDATE) != 0)) {
          return null;
        }
        retVal = AS2Server.getAS2Stats();
        try
        {
          String as2Id = null;
          String partnerAS2Id = null;
          AS2MessageStats newAS2MessageStats = null;
          // With no message attached, the stats are returned without changes.
          if (as2event.getMessage() != null) {
            AS2Constants.DIRECTION direction = null;
            AS2Constants.MSGSTATUS status = null;
            try {
              String accountId = as2event.getMessage().getPartnership().getAttribute("ACCOUNT_ID");
              String filename = as2event.getMessage().getAttribute("FILENAME");
              String messageID = as2event.getMessage().getMessageID();

              String partnership = as2event.getMessage().getPartnership().toString();


              // Details are layered in order: message attributes, then event data (via
              // String.valueOf), then sender and receiver IDs, BYTES and event details, and
              // finally MIME headers. A later entry replaces an earlier one with the same key.
              Map<String, String> messageDetails = Maps.newHashMap();
              messageDetails.putAll(as2event.getMessage().getAttributes());

              for (String key : as2event.dataMap.keySet()) {
                messageDetails.put(key, String.valueOf(as2event.dataMap.get(key)));
              }

              // The first matching bit in this order wins, so a type carrying both the
              // missing-partnership and receive-success bits gets MISSING_PRTNRSHP. With no match,
              // status stays null.
              if ((as2event.getType() & AS2ServerEvent.AS2_MISSING_PARTNERSHIP) != 0)
                status = AS2Constants.MSGSTATUS.MISSING_PRTNRSHP;
              else if ((as2event.getType() & AS2ServerEvent.AS2_MESSAGE_RECEIVE_SUCCESS) != 0)
                status = AS2Constants.MSGSTATUS.RCVD;
              else if ((as2event.getType() & AS2ServerEvent.AS2_MESSAGE_SEND_SUCCESS) != 0)
                status = AS2Constants.MSGSTATUS.SENT;
              else if ((as2event.getType() & AS2ServerEvent.AS2_MESSAGE_RECEIVE_FAIL) != 0)
                status = AS2Constants.MSGSTATUS.RCVD_FAILED;
              else if ((as2event.getType() & AS2ServerEvent.AS2_MESSAGE_SEND_FAIL) != 0) {
                status = AS2Constants.MSGSTATUS.SEND_FAILED;
              }
              if (topic != null) {
                // Exactly the getevents topic counts as inbound, and any other topic as outbound.
                direction = topic.equals("topic/bridgegate/as2server/getevents") ? AS2Constants.DIRECTION.IN : AS2Constants.DIRECTION.OUT;
              }

              String senderID = null;
              String receiverID = null;
              try {
                // If reading the IDs fails, they stay null, and the partner pair below is not
                // recorded.
                senderID = as2event.getMessage().getPartnership().getSenderID("as2_id");
                receiverID = as2event.getMessage().getPartnership().getReceiverID("as2_id");
                messageDetails.put("AS2_SENDER_ID", senderID);
                messageDetails.put("AS2_RECEIVER_ID", receiverID);
              } catch (Exception ex) {
                ex.printStackTrace();
              }

              // Inbound, the local ID is the receiver and the partner is the sender; outbound, the
              // roles swap.
              if (direction != null) {
                if (direction == AS2Constants.DIRECTION.IN) {
                  as2Id = receiverID;
                  partnerAS2Id = senderID;
                } else {
                  as2Id = senderID;
                  partnerAS2Id = receiverID;
                }
              }
              // Inbound size comes from Content-Length; outbound size comes from BYTES in the
              // details, else from the event data. A missing or non-numeric value throws, is
              // printed, and leaves 0. For example, outbound BYTES "2048" gives 2048.
              int contentSize = 0;
              try {
                if (direction != null) {
                  if (direction == AS2Constants.DIRECTION.IN) {
                    contentSize = Integer.parseInt(as2event.getMessage().getHeader("Content-Length"));
                  }
                  else if (messageDetails.get("BYTES") != null)
                  {
                    contentSize = Integer.parseInt(messageDetails.get("BYTES"));
                  }
                  else if (as2event.getData("BYTES") != null)
                  {
                    contentSize = Integer.parseInt(String.valueOf(as2event.getData("BYTES")));
                  }
                }
              } catch (Exception ex) {
                ex.printStackTrace();
              }

              // BYTES is rewritten with the parsed integer, so the stored value is always numeric
              // text.
              messageDetails.put("BYTES", "" + contentSize);
              messageDetails.put("AS2EVENTDETAILS", as2event.getDetails());
              try
              {
                Enumeration headerEnumeration = as2event.getMessage().getHeaders().getAllHeaders();
                while (headerEnumeration.hasMoreElements()) {
                  Header header = (Header)headerEnumeration.nextElement();
                  String name = header.getName();
                  String value = header.getValue();
                  messageDetails.put(name, "" + value);
                }
              } catch (Exception ex) {
                ex.printStackTrace();
              }

              newAS2MessageStats = new AS2MessageStats(accountId, as2Id, direction, filename, messageID, partnership, status, messageDetails);
              try
              {
                // A blank detail becomes "Event <type>/<name> occurred", with the name looked up
                // by the type's decimal text; an unknown type yields "null" as the name. The text
                // is written back to the event as well.
                String detail = as2event.getDetail();
                if ((detail == null) || (detail.isEmpty()) || (detail == null)) {
                  detail = "Event " + as2event.getType() + "/" + AS2ServerEvent.typesByCode.get("" + as2event.getType()) + " occurred";
                }
                as2event.setDetail(detail);
                newAS2MessageStats.getMessageDetails().put("AS2EVENTDETAIL", detail);
              } catch (Exception ex) {
                ex.printStackTrace();
              }

              // The record stores a reduced copy of the event: type, timestamp, detail, data map,
              // and a message holding only the Date header, rather than the full message.
              AS2ServerEvent minimalEvent = new AS2ServerEvent();
              try
              {
                minimalEvent.setType(as2event.getType());
                minimalEvent.setTimestamp(as2event.getTimestamp());
                minimalEvent.setDetail(as2event.getDetail());
                minimalEvent.getDataMap().putAll(as2event.getDataMap());

                AS2Message msg = new AS2Message();
                if (as2event.getMessage() != null) {
                  msg.setHeader("Date", as2event.getMessage().getHeader("Date"));
                }
                minimalEvent.setMessage(msg);
              }
              catch (Exception ex) {
                ex.printStackTrace();
              }

              newAS2MessageStats.setEvent(minimalEvent);
              try
              {
                // If a record already exists for this message ID and both statuses are non-empty,
                // the earlier status is kept; for example, an existing RCVD stays RCVD when a
                // later RCVD_FAILED arrives.
                if (retVal.getAS2MessageStats(as2event.getMessage().getMessageID()) != null) {
                  AS2MessageStats existingMsgStat = retVal.getAS2MessageStats(as2event.getMessage().getMessageID());
                  if ((existingMsgStat.getStatus() != null) && 
                    (!existingMsgStat.getStatus().toString().isEmpty()) && 
                    (newAS2MessageStats.getStatus() != null) && 
                    (!newAS2MessageStats.getStatus().toString().isEmpty())) {
                    newAS2MessageStats.setStatus(existingMsgStat.getStatus());
                  }
                }

              }
              catch (Exception ex)
              {
                ex.printStackTrace();
              }
              try {
                if (retVal.getAS2MessageStats(as2event.getMessage().getMessageID()) != null) {
                  AS2MessageStats existingMsgStat = retVal.getAS2MessageStats(as2event.getMessage().getMessageID());
                  if ((existingMsgStat.getStatus() != null) && 
                    (!existingMsgStat.getStatus().toString().isEmpty()) && 
                    (newAS2MessageStats.getStatus() != null) && 
                    (!newAS2MessageStats.getStatus().toString().isEmpty())) {
                    newAS2MessageStats.setStatus(existingMsgStat.getStatus());
                  }
                }
              } catch (Exception ex) {
                ex.printStackTrace();
              }
            }
            catch (Exception ex)
            {
              ex.printStackTrace();
            }
            // The record is added only when the message has an ID.
            if ((as2event.getMessage().getMessageID() != null) && (newAS2MessageStats != null)) {
              retVal.addMessage(as2event.getMessage().getMessageID(), newAS2MessageStats);
            }
            // The local-to-partner ID pair is recorded only when both IDs were resolved.
            if ((as2Id != null) && (partnerAS2Id != null))
              retVal.updateA2Identifier(as2Id, partnerAS2Id);
          }
        }
        catch (Exception ex) {
          // Errors are printed, and the stats object is still returned, possibly only partly
          // updated.
          ex.printStackTrace();
        }
      } catch (Exception _ex) { _ex.printStackTrace(); }
      return retVal;
    }
}
