/*
 * Writes AS2 server events to disk as Java-serialized files, one per event key and type, under an
 * "events" folder below the AS2 root, and later finds, reloads or deletes them by key. Callers
 * hand events to addToQueue, and a single daemon thread created by getInstance drains the queue
 * and writes each event, so callers never wait on file I/O. The static helpers read the events
 * folder directly and do not need the thread running. recoverAS2MDNMessage and recreateAS2MDNEvent
 * rebuild an MDN event from ".mdn" files in the "archive" folder below the AS2 root.
 */
package com.norsalor.as2.app;

import com.norsalor.as2.logging.Level;
import com.norsalor.as2.message.AS2Message;
import com.norsalor.as2.message.AS2MessageMDN;
import com.norsalor.as2.util.IOUtilOld;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.events.AS2ServerEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeUtility;

public class AS2EventPersister extends Thread {
  /**
   * Unbounded, so put never blocks and events are written in arrival order.
   */
  private BlockingQueue<AS2ServerEvent> queue = new LinkedBlockingQueue<>(); // FIFO behavior
  /**
   * Cleared by interruptThread from the shutdown hook; the run loop sees it within one 500 ms
   * poll.
   */
  private AtomicBoolean keepGoing = new AtomicBoolean(true);
  /**
   * Static and shared with getInstance: once true, no new instance is created, even though the old
   * stopped instance is still returned.
   */
  private static boolean isShutdown = false;
  private static final BridgeGateController bridgeGateController = BridgeGateController.getInstance();
  private static final Object lockObject = new Object();
  private static AS2EventPersister instance = null;
  /**
   * Fixed when the class loads, so a later change to AS2Root does not move the events folder.
   */
  private static String eventPathStr = BridgeGateController.getInstance().AS2Root + File.separator + "events";
  private static final Lock instanceLock = new ReentrantLock();

  /**
   * Private so that only getInstance creates the single worker; the thread starts before the
   * constructor returns.
   */
  private AS2EventPersister() {
    super("AS2EventPersister");
    this.setDaemon(true); // Don't hold up program exit

    // The hook only stops the loop; events still queued at that moment are not written.
    Runtime.getRuntime().addShutdownHook(new Thread() {
      public void run() {
        interruptThread();
      }
    });

    // Sanity check & Initialization
    if (!new File(eventPathStr).exists()) {
      // Makes the events folder before the first writeEvent, which would otherwise fail to create
      // its file.
      new File(eventPathStr).mkdirs();
    }

    // Start thread running
    this.start();
  }

  /**
   * The key argument is not used; the file name comes from the event's own "AS2ServerEvent-Key"
   * data in writeEvent.
   */
  public void addToQueue(String key, AS2ServerEvent as2event) {
    try {
      queue.put(as2event);
    } catch (Exception ex) {
      AS2Server.write("[" + AS2EventPersister.class + "] addToQueue() error: " + ex.getMessage());
    } finally {
      // Logs in the finally block, so the event is traced even when put failed.
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel)) {
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] addToQueue() event: " + as2event.toString());
      }
    }
  }

  /**
   * Double-checked creation under both the class monitor and instanceLock; after shutdown this
   * returns the existing stopped instance, or null if none was made.
   */
  public static synchronized AS2EventPersister getInstance() {
    try {
      if (instance == null && !isShutdown) {
        try {
          instanceLock.lock();
          if (instance == null && !isShutdown) {
            instance = new AS2EventPersister();
          }
        } finally {
          instanceLock.unlock();
        }
      }
    } catch (Exception ex) {
      AS2Server.write("[" + AS2EventPersister.class + "] getInstance() error: " + ex.getMessage());
    }
    return instance;
  }

  public void interruptThread() {
    AS2Server.write("[" + AS2EventPersister.class + "] interruptThread().");
    keepGoing.set(false);
  }

  /**
   * Polls with a 500 ms timeout instead of blocking, so changes to keepGoing or isShutdown are
   * noticed without an interrupt.
   */
  @Override
  public void run() {
    AS2ServerEvent eventToPersist;
    try {
      AS2Server.write("[" + AS2EventPersister.class + "] run() starting.");
      while (keepGoing.get() && !isShutdown) {
        try {
          eventToPersist = queue.poll(500, TimeUnit.MILLISECONDS);
          if (eventToPersist != null) {
            writeEvent(eventToPersist);
          }
        } catch (Exception ex) {
          AS2Server.write("[" + AS2EventPersister.class + "] run() error1: " + ex.getMessage());
        }
      }
    } catch (Exception | Error e) {
      try {
        final StringWriter s = new StringWriter();
        e.printStackTrace(new PrintWriter(s));
        final String msg = s.toString() + e.getLocalizedMessage();
        AS2Server.write("[" + AS2EventPersister.class + "] run() error2: " + msg);
      } catch (Exception ex) {
        AS2Server.write("[" + AS2EventPersister.class + "] run() error3: " + ex.getMessage());
      }

    } finally {
      // Marks the persister shut down whatever the exit cause, so getInstance will not start a
      // second worker.
      keepGoing.set(false);
      isShutdown = true;
    }
    AS2Server.write("[" + AS2EventPersister.class + "] AS2EventPersister run() shuttingdown.");
  }

  /**
   * Waits at most one second for the worker to finish its current write.
   */
  public static void shutdown() {
    if (instance != null) {
      isShutdown = true;
      instance.interrupt();
      try {
        instance.join(1000);
      } catch (InterruptedException e) {
        AS2Server.write("[" + AS2EventPersister.class + "] shutdown() InterruptedException: " + e.getMessage());
      }
    }
  }

  /**
   * Builds the file name from the event key plus "-" plus the event type, e.g. key "abc" and type
   * 5 give "abc-5" before cleaning; a second event with the same key and type overwrites the file.
   */
  public void writeEvent(AS2ServerEvent event) {
    try {
      String fname = ((String) event.getData("AS2ServerEvent-Key")) + "-" + event.getType();
      String fileName = IOUtilOld.cleanFilename(fname, null);
      File f = new File(eventPathStr + File.separator + fileName);
      // Normalizes to an absolute path with forward slashes before opening.
      fileName = f.getAbsolutePath().replace('\\', '/');
      f = new File(fileName);
      if (!f.exists()) {
        f.createNewFile();
      }
      // Uses Java serialization, so writeObject throws NotSerializableException if the event or
      // anything it holds is not Serializable; that is caught and logged below.
      try (FileOutputStream fos = new FileOutputStream(f); ObjectOutputStream objectOut = new ObjectOutputStream(fos)) {
        objectOut.writeObject(event);
        try {
          objectOut.flush();
        } catch (Exception e) {
        }
      }
    } catch (Exception ex) {
      AS2Server.write("[" + AS2EventPersister.class + "] writeEvent() error: " + ex.getMessage());
    } finally {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel)) {
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] writeEvent() event: " + event.toString());
      }
    }
  }

  /**
   * Returns true if any file name in the events folder contains the cleaned key, even when loading
   * that file failed. Matching is by substring, so key "abc" also matches "xabc-5".
   */
  public static boolean findEvents(String eventKey) {
    long tm = System.currentTimeMillis();
    boolean retval = false;

    try {
      File f = new File(AS2EventPersister.eventPathStr);
      String fileName = f.getAbsolutePath().replace('\\', '/');
      f = new File(fileName);

      Path testPath = Paths.get(f.getAbsolutePath());
      String eventFileName = IOUtilOld.cleanFilename(eventKey, null);
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(testPath, p -> p.getFileName().toString().contains(eventFileName))) {
        for (Path path : ds) {
          try {
            // Each matching file is handed to AS2Server, which rebuilds the event from it.
            AS2Server.addEventFromFile(path.toFile());
          } catch (Exception ex) {
            AS2Server.write("[" + AS2EventPersister.class + "] findEvents()2 error: " + ex.getMessage());
          }
          retval = true;
        }
      }
    } catch (Exception ex) {
      AS2Server.write("[" + AS2EventPersister.class + "] findEvents()3 error: " + ex.getMessage());
    } finally {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel)) {
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] API Timing: findEvents: " + (System.currentTimeMillis() - tm));
      }
    }
    return retval;
  }

  /**
   * Returns null unless recovery produced MDN data; recoverAS2MDNMessage never returns null and
   * calls setData only after reading a matching archive file. isSend picks which of the two type
   * constants the new event gets.
   */
  public static AS2ServerEvent recreateAS2MDNEvent(String eventKey, boolean isSend) {
    AS2ServerEvent tmpAs2Event;
    AS2ServerEvent as2Event = null;

    try {
      if (eventKey != null && !eventKey.isEmpty()) {
        tmpAs2Event = new AS2ServerEvent(isSend ? 536870912 : 1073741824, "", new Date());
        AS2MessageMDN msgMdn = recoverAS2MDNMessage(eventKey);
        if (msgMdn != null) {
          tmpAs2Event.setData("IN_FILENAME", msgMdn.getAttribute("IN_FILENAME"));
          tmpAs2Event.setData("MDN_FILENAME", msgMdn.getAttribute("MDN_FILENAME"));
          tmpAs2Event.setData("MDN_FILELOCATION", msgMdn.getAttribute("MDN_FILELOCATION"));
          if (msgMdn != null && msgMdn.getData() != null) {
            tmpAs2Event.setMdn(msgMdn);
            as2Event = tmpAs2Event;
          }
        }
      }
    } catch (Exception ex) {
      AS2Server.write("[" + AS2EventPersister.class + "] recreateAS2MDNEvent()3 error: " + ex.getMessage());
    } finally {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel)) {
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] recreateAS2MDNEvent() event: " + String.valueOf(as2Event));
      }
    }
    return as2Event;
  }

  /**
   * Always returns an AS2MessageMDN, empty if no file matches. When several archive files match,
   * each one overwrites the data and attributes, so the last file visited wins, and
   * DirectoryStream gives no order.
   */
  public static AS2MessageMDN recoverAS2MDNMessage(String eventKey) {
    AS2MessageMDN retVal = new AS2MessageMDN(new AS2Message());
    long tm = System.currentTimeMillis();

    try {
      File archiveDir = new File(BridgeGateController.getInstance().AS2Root + File.separator + "archive");
      // Creates the archive folder if it is missing, so the directory scan below has a folder to
      // read.
      if (archiveDir.exists() || archiveDir.mkdirs()) {
        Path archivePath = Paths.get(archiveDir.getAbsolutePath());

        String tmpEventKey = eventKey;
        try {
          if (eventKey != null && !eventKey.isEmpty()) {
            // Strips angle brackets from a message-ID style key, e.g. "<id@host>" becomes
            // "id@host", so it can match a file name.
            tmpEventKey = String.valueOf(eventKey).replaceAll("<", "").replaceAll(">", "");
          }
        } catch (Exception ex) {
        }

        String eventFileName = IOUtilOld.cleanFilename(tmpEventKey, null);
        // Matches case-insensitively against the whole path string, not just the file name, and
        // keeps only regular files ending in ".mdn".
        DirectoryStream.Filter<Path> filter = p -> (p.toString().toLowerCase().contains(eventFileName.toLowerCase()) && p.toFile().isFile()) && p.toString().toLowerCase().endsWith(".mdn");
        if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel)) {
          AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] API Timing: recoverAS2MDNMessage after Directory Filter: " + (System.currentTimeMillis() - tm) + " File: " + eventFileName);
        }

        try (DirectoryStream<Path> ds = Files.newDirectoryStream(archivePath, filter)) {
          if (ds != null) {
            for (Path path : ds) {
              long tm1 = System.currentTimeMillis();
              try {
                MimeBodyPart mbp = new MimeBodyPart();
                String origMessageID = null;
                String rcvdContentMIC = null;
                String disposition = null;
                String mdnFileData = "";
                File file = path.toFile();
                if (file.exists()) {
                  try (FileInputStream fis = new FileInputStream(file); ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                    IOUtilOld.copy(fis, data, "recover MDN from archive file");
                    data.flush();
                    // Decodes the bytes with the platform default charset.
                    mdnFileData = data.toString();
                    if (mdnFileData != null) {
                      // Get the incoming message id
                      int startIdx = mdnFileData.indexOf("Original-Message-ID: <");
                      // The header text is 22 characters, so offset 21 keeps the "<", and the +1
                      // keeps the ">": "Original-Message-ID: <a@b>" yields "<a@b>".
                      origMessageID = mdnFileData.substring(startIdx + 21, mdnFileData.indexOf(">", startIdx) + 1);

                      // Get the disposition code
                      int dispoStartIdx = mdnFileData.indexOf("Disposition: ", startIdx);
                      // Skips the 13-character "Disposition: " label and ends one character before
                      // the newline, which drops the '\r' of a CRLF line ending.
                      disposition = mdnFileData.substring(dispoStartIdx + 13, mdnFileData.indexOf("\n", dispoStartIdx) - 1);

                      // Get the received-content-mic
                      int rcvdContentMICIdx = mdnFileData.indexOf("Received-Content-MIC: ", dispoStartIdx);
                      // The search starts after the disposition header; a missing MIC header
                      // leaves rcvdContentMIC null, so no MIC attribute is set.
                      rcvdContentMIC = rcvdContentMICIdx < 0 ? null : mdnFileData.substring(rcvdContentMICIdx + 22, mdnFileData.indexOf("\n", rcvdContentMICIdx) - 1);
                    }
                  }
                }
                mbp.attachFile(file);
                FileDataSource fds = new FileDataSource(file);
                // Replaces the handler set by attachFile with one backed by a FileDataSource for
                // the same file.
                mbp.setDataHandler(new DataHandler(fds));
                // encodeText leaves ASCII names as they are and MIME-encodes any other name.
                mbp.setFileName(MimeUtility.encodeText(file.getName()));
                retVal.setData(mbp);

                if (origMessageID != null) {
                  retVal.setMessageID(origMessageID);
                  retVal.setAttribute("ORIGINAL_MESSAGE_ID", origMessageID);
                }
                if (disposition != null) {
                  retVal.setAttribute("DISPOSITION", disposition);
                }
                if (rcvdContentMIC != null) {
                  retVal.setAttribute("MIC", rcvdContentMIC);
                }
                retVal.setAttribute("MDN_FILENAME", file.getName());
                // Stores only the archive folder's own name, e.g. "archive", not its full path.
                retVal.setAttribute("MDN_FILELOCATION", archivePath.toFile().getName());
                // Records the cleaned key used for matching, not the matched file's name.
                retVal.setAttribute("IN_FILENAME", eventFileName);
              } catch (Exception ex) {
                AS2Server.write("[" + AS2EventPersister.class + "] recoverAS2MDNMessage()1 error: " + ex.getMessage());
              } finally {
                if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel)) {
                  AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] API Timing: recoverAS2MDNMessage for Path: " + (System.currentTimeMillis() - tm1));
                }
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      AS2Server.write("[" + AS2EventPersister.class + "] recoverAS2MDNMessage()2 error: " + ex.getMessage());
    } finally {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel)) {
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] API Timing: recoverAS2MDNMessage(): " + (System.currentTimeMillis() - tm));
      }
    }
    return retVal;
  }

  /**
   * Deletes every file in the events folder whose name contains the cleaned key, with the same
   * substring matching as findEvents.
   */
  public static void removeEvents(String eventKey) {
    long tm = System.currentTimeMillis();
    try {
      File f = new File(AS2EventPersister.eventPathStr);
      String fileName = f.getAbsolutePath().replace('\\', '/');
      f = new File(fileName);

      Path testPath = Paths.get(f.getAbsolutePath());
      String eventFileName = IOUtilOld.cleanFilename(eventKey, null);
      try (DirectoryStream<Path> ds = Files.newDirectoryStream(testPath, p -> p.getFileName().toString().contains(eventFileName))) {
        if (ds != null) {
          for (Path path : ds) {
            try {
              Files.deleteIfExists(path);
            } catch (Exception ex) {
              // Try again after a short wait
              try {
                // A delete that fails once is retried a single time after 100 ms; a second failure
                // is only logged.
                Thread.sleep(100);
                Files.deleteIfExists(path);
              } catch (Exception ex2) {
                AS2Server.write("[" + AS2EventPersister.class + "] removeEvents()2 error: " + ex2.getMessage());
              }
            }
          }
        }
      }
    } catch (Exception ex) {
      AS2Server.write("[" + AS2EventPersister.class + "] removeEvents()3 error: " + ex.getMessage());
    } finally {
      if ("DEBUG".equalsIgnoreCase(BridgeGateController.getInstance().AS2LogLevel)) {
        AS2Server.log(Level.FINEST, "[" + AS2EventPersister.class + "] API Timing: removeEvents(): " + (System.currentTimeMillis() - tm));
      }
    }
  }

}
