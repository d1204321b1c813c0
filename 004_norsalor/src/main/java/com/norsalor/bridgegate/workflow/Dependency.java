/*
 * Holds a dependent workflow id and action id, filled from an attribute map's NEXT_WF and
 * NEXT_ITEM entries.
 */
package com.norsalor.bridgegate.workflow;

import java.io.Serializable;
import java.util.HashMap;

public class Dependency implements Serializable {
  private static final long serialVersionUID = 1L;
  private String wfId;   //Dependent Workflow
  private String itemId; //Dependent Action

  public Dependency(HashMap attribMap) {
    setAttribs(attribMap);
  }

  /**
   * Missing keys leave the ids null.
   */
  public void setAttribs(HashMap attribMap) {
    wfId = (String) attribMap.get("NEXT_WF");
    itemId = (String) attribMap.get("NEXT_ITEM");
  }
}
