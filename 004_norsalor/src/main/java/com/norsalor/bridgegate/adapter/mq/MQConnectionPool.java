/*
 * Keeps a static map of pools of JMS queue senders, one pool per queue manager and queue pair.
 * Callers borrow a QueueObject with getQueue, send through it, and hand it back with returnQueue.
 * A pool is filled on the first request for its key and grows by one object whenever it is empty.
 * Each QueueObject connects when constructed, opening a connection, a non-transacted
 * auto-acknowledge session and a sender for its queue.
 */
package com.norsalor.bridgegate.adapter.mq;

import java.util.HashMap;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.NamingException;

public class MQConnectionPool {

  private static final String QCF_NAME    =   "SampleQCF";
  private static final String QUEUE_NAME    = "SampleQueue";
  private static final String CF_CLASS_NAME = "com.ibm.mq.jms.context.WMQInitialContextFactory";
  private static final String WMQ_URL = "192.168.10.206:1414/SYSTEM.DEF.SVRCONN";

  /**
   * Guarded by the class lock through the synchronized static methods; the host name is not part
   * of the key, so a later request for the same manager and queue on another host gets the pool
   * first created.
   */
  private static HashMap<String, QueuePool> QUEUES = new HashMap<String, QueuePool>();
  
  public static synchronized QueueObject getQueue(String hostName, String qManager, String qName) throws Exception {
    
    // For example, manager "QM1" and queue "ORDERS" give the key "QM1:ORDERS".
    String key = qManager + ":" + qName;

    // Get the pool from the hash
    if (QUEUES.containsKey(key) ) {
      QueuePool pool = QUEUES.get(key);
      // An existing pool hands out its longest-idle object, or connects a new one if none are
      // free.
      QueueObject qObj = pool.getQueue(hostName, qManager, qName);
      return qObj;
    } else {
      // A new pool opens 15 connections before the first one is handed out; a failed connect
      // fails the request and no pool is kept.
      QueuePool pool = new QueuePool(hostName, qManager,  qName);
      QueueObject qObj = pool.getQueue(hostName, qManager, qName);
      QUEUES.put(key, pool);
      return qObj;
    }
  }
  
  public static synchronized void returnQueue(QueueObject q) {
    // Uses the same key format as getQueue; an object whose key has no pool in the map is dropped
    // without notice.
    String key = q.qManager + ":" + q.qName;
    if (QUEUES.containsKey(key) ) {
      QueuePool pool = QUEUES.get(key);
      pool.returnQueue(q);
    }
  }
  
  /*
   * Simple object that contains the details of each queue
   * Includes a method to send messages
   */
  public  static class QueueObject {
    
    private P2PUtils utils;
    private QueueConnection connection;
    private QueueSession session;
    private QueueSender sender;    

    String WMQ_URL = ":1414/SYSTEM.DEF.SVRCONN";
    private String hostname = "localhost";
    private String channel = "server_channel";
    private String qManager = "DEVQM";
    private String message = "";
    private String qName = "QUEUE2";

    public QueueObject(String hostName, String qManager, String qName) {
      super();

      this.hostname = hostName;
      // An empty or one-character manager name keeps the default "DEVQM"; for example "Q" stays
      // "DEVQM" while "QM" replaces it.
      if (qManager.length() > 1) {
        this.qManager = qManager;
      }

      this.qName = qName;

      utils = new P2PUtils();
      
      // Connect failures are printed and thrown, so no object without a session is made.
      try {
        connect();
      } catch (NamingException e) {
        e.printStackTrace();
        throw new IllegalStateException(e);
      } catch (JMSException e) {
        e.printStackTrace();
        throw new IllegalStateException(e);
      }
    }

    public QueueSession getSession() {
      return session;
    }

    public void setSession(QueueSession session) {
      this.session = session;
    }
    
    /*
     * Connect to the MQM and setup the session and sender
     */
    public void connect() throws NamingException, JMSException  {

      // Make queue connection
      connection = utils.getConnection(CF_CLASS_NAME, hostname, qManager);

      // Create QueueSession object
      // Specify a non-transactional session
      session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    

      // Create QueueSender object
      sender =  session.createSender(utils.getQueue(CF_CLASS_NAME, hostname, qName));

      System.out.println("Sender started.");


    }
    
    /**
     * Synchronized on this object, so concurrent sends through one borrowed object run one at a
     * time; a JMSException from send propagates to the caller.
     */
    public synchronized void sendMessage(Message message) throws JMSException {
      System.out.print("Sending message. Session: " + session.toString());
      sender.send(message);
      System.out.print("Message Sent. Session: " + session.toString());
    }
    
  }

  public static class QueuePool {
      
    /**
     * Idle objects in the order they were returned; getQueue removes from the front, so the
     * longest-idle object is reused first.
     */
    Vector<QueueObject> availableQ =  new Vector<QueueObject>();
    /**
     * Counts every object this pool has created, not how many are idle, and never decreases.
     */
    int queueSize = 0;
    /**
     * Sets only the initial fill; getQueue creates more when the list is empty, so the total can
     * exceed this.
     */
    int MAX_QUEUES = 15;
    
    public QueuePool(String hostName, String qManager, String qName) {
      fillQueue(hostName, qManager, qName);
    }
    
    public synchronized QueueObject getQueue(String hostName, String qManager, String qName) {
      QueueObject qObj = null;
      // An empty pool connects a new object instead of waiting for a return.
      if(availableQ.size() < 1)  {
        qObj = addNewQueue(hostName, qManager, qName);
      } else {
        System.out.println("Removing Queue from pool. Total Queues: " + queueSize);
        qObj =  availableQ.remove(0);
      }
      return qObj;
    }
    
    /**
     * Not synchronized on the pool, though Vector.add is itself synchronized; there is no size or
     * duplicate check, so an object returned twice is listed twice.
     */
    public void returnQueue(QueueObject qObject) {
      System.out.println("Return Queue to the pool. Total Queues: " + queueSize);
      availableQ.add(qObject);
    }
    
    private synchronized QueueObject addNewQueue(String hostName, String qManager, String qName) {
      queueSize++;
      System.out.println("Add new Queue. Total Queues: " + queueSize);
      // Construction connects at once; if it throws, queueSize has already been incremented.
      QueueObject obj = new QueueObject(hostName, qManager, qName);
      return obj;
    }

    private void fillQueue(String hostName, String qManager, String qName) {
      // Each object is created and then returned, leaving queueSize at 15 with 15 idle objects.
      for (int i = 0; i < MAX_QUEUES; i++) {
        QueueObject q = addNewQueue(hostName, qManager, qName);
        returnQueue(q);
      }
    }
  }
}
