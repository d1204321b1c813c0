/*
 * Queues pairs of user text and log text as errors, warnings and infos, then flushes them through
 * the inherited ERR, WARN and INFO. Those log the second text and keep the first in the
 * deduplicated message lists. Each print method empties its queue, and printAll flushes errors,
 * then warnings, then infos.
 */
package com.norsalor.bridgegate.web4.handler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MsgCollector
  extends Msger {
  
  private List<CollectorBean> errs = new ArrayList<>();
  private List<CollectorBean> infos = new ArrayList<>();
  private List<CollectorBean> warns = new ArrayList<>();

  /**
   * Points at the bean created by the latest add call of any kind, and each add replaces it.
   */
  protected CollectorBean cb = new CollectorBean();

  public void addErr (String uErr, String iErr) {
    cb = new CollectorBean();
    cb.setIMsg(iErr);
    cb.setUMsg(uErr);
    errs.add (cb);
  }
  
  public List<CollectorBean> getErrs() {
    return errs;
  }

  public void addInfo (String uInfo, String iInfo) {
    cb = new CollectorBean();
    cb.setIMsg(iInfo);
    cb.setUMsg(uInfo);
    infos.add (cb);
  }

  public void addWarn (String uWarn, String iWarn) {
    cb = new CollectorBean();
    cb.setIMsg(iWarn);
    cb.setUMsg(uWarn);
    warns.add (cb);
  }

  public void printErrs() {
    for (Iterator<CollectorBean> iter = errs.iterator(); iter.hasNext();) {
      CollectorBean element = iter.next();
      ERR (element.getUMsg(), element.getIMsg());
    }
    // Because the queue is cleared after the loop, a repeated call prints nothing until new errors
    // are added.
    errs.clear();

  }

  public void printInfos() {
    for (Iterator<CollectorBean> iter = infos.iterator(); iter.hasNext();) {
      CollectorBean element = iter.next();
      INFO (element.getUMsg(), element.getIMsg());
    }
    infos.clear();
  }

  public void printWarns() {
    for (Iterator<CollectorBean> iter = warns.iterator(); iter.hasNext();) {
      CollectorBean element = iter.next();
      WARN (element.getUMsg(), element.getIMsg());
    }
    warns.clear();
  }

  public void printAll() {
    printErrs();
    printWarns();
    printInfos();
  }

  /**
   * Non-static inner class, so each bean is bound to an enclosing MsgCollector.
   */
  public class CollectorBean {
    private String uMsg;
    private String iMsg;
    public String getUMsg() {
      return uMsg;
    }
    public void setUMsg(String msg) {
      uMsg = msg;
    }
    public String getIMsg() {
      return iMsg;
    }
    public void setIMsg(String msg) {
      iMsg = msg;
    }
  }
}
