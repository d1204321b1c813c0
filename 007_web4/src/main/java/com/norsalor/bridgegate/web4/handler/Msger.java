/*
 * Collects user-facing messages in three lists (problems, informatives, warnings) and writes a
 * separate log text through log4j. ERR, INFO and WARN each name the logger after the class that
 * called them and log a non-null log text at error, debug or warn level. Each creates its list as
 * a synchronized list on first use and appends the message with duplicates removed, and exceptions
 * inside them are swallowed. The lists stay null until the first matching call, so the clear
 * methods throw NullPointerException if used earlier.
 */
package com.norsalor.bridgegate.web4.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class Msger {  
  
  public List<String> problems = null;
  public List<String> informatives = null;
  public List<String> warnings = null;

  public List<String> getProblems() {
    return problems;
  }

  public List<String> getInformatives() {
    return informatives;
  }

  public List<String> getWarnings() {
    return warnings;
  }

  private Logger logger;

  protected void initLogId (int callLevel) {
    if (callLevel == -1) {
      callLevel = 2;
    }
        
    String clazz = null;
    try {
      Throwable t = new Throwable();
      t.fillInStackTrace();
      // Frame 0 is this method and frame 1 is ERR, INFO or WARN, so frame 2 is their caller; when
      // MsgCollector.printErrs calls ERR, the logger is named after MsgCollector.
      clazz = t.getStackTrace()[2].getClassName();
    }
    catch (Exception e) {
    }

    if (clazz == null) {
      clazz = Msger.class.getName();
    }
    
    logger = Logger.getLogger (clazz);
  }
  
  public void ERR (String problem, String println) {
    try {
      initLogId (2);
      if (println != null) {
        logger.error (println);
      }
      if (problems == null) {
        problems = Collections.synchronizedList (new ArrayList<String>(1));
      }
      problems = suppressMsgDuplicates (problems, problem);
    }
    catch (Exception e) {
    }
  }

  public void INFO (String info, String println) {
    try {
      initLogId (2);
      if (println != null) {
        logger.debug (println);
      }
      if (informatives == null) {
        informatives = Collections.synchronizedList (new ArrayList<String>(1));
      }
      informatives = suppressMsgDuplicates (informatives, info);
    }
    catch (Exception e) {
    }
  }

  public void WARN (String warn, String println) {
    try {
      initLogId (2);
      if (println != null) {
        logger.warn (println);
      }
      if (warnings == null) {
        warnings = Collections.synchronizedList (new ArrayList<String>(1));
      }
      warnings = suppressMsgDuplicates (warnings, warn);
    }
    catch (Exception e) {
    }
  }
  
  public void clearAllLists() {
    informatives.clear();
    warnings.clear();
    problems.clear();
  }

  public void clearProblems() {
    problems.clear();
  }

  public void clearInformatives() {
    informatives.clear();
  }

  public void clearWarnings() {
    warnings.clear();
  }

  /**
   * Appends the message, then rebuilds the same list object, keeping the first copy of each string
   * in order. A new license-expiry message goes first, and every string with that prefix is
   * dropped from the rest: [A, L1, B] plus L2 becomes [L2, A, B], while [A, B] plus A stays [A,
   * B].
   */
  protected List<String> suppressMsgDuplicates (List<String> lst, String newMessage) {
    if (lst != null) {
      synchronized (this) {
        lst.add (newMessage);
        Set<String> set = new HashSet<String>();
        List<String> tmpLst = new ArrayList<String>(1);
        
        if (newMessage.startsWith ("The BridgeGate Server license will expire in")) {
          tmpLst.add (newMessage);
        }
        
        for (String str : lst) {
          try {
            if (set.add (str)) {
              if ( (newMessage.startsWith ("The BridgeGate Server license will expire in") == false  // keep unique messages
                  || newMessage.startsWith ("The BridgeGate Server license will expire in") &&  // a new license msg replaces older license msgs
                  str.startsWith ("The BridgeGate Server license will expire in") == false)
              ) {
                tmpLst.add (str);
              }
            }
          }
          catch (Exception e) {
          }
        }
        lst.clear();
        lst.addAll (tmpLst);
      }
    }
    return lst;
  }
}
