/*
 * Plain holder for one queued workflow item. It carries the workflow, group, account, transaction
 * and item identifiers, a transaction date and the item's variable map, each behind a paired
 * getter and setter with no checks and no copying.
 */
package com.norsalor.bridgegate;

import java.util.Date;
import java.util.Map;

public class QueuedItem
{
  private String wfId;
  private String wfName;
  private String accountName;
  private String wfGroupName;
  private String transId;
  private String wfItemId;

  /**
   * Package-private, unlike the fields above, so classes in this package can reach them directly.
   */
  Date transDate;
  Map<String, String> wfItemVarMap;

  public String getAccountName()
  {
    return accountName;
  }
  public void setAccountName(String accountName)
  {
    this.accountName = accountName;
  }
  public String getWfName()
  {
    return this.wfName;
  }
  public void setWfName(String name)
  {
    this.wfName = name;
  }
  public String getTransId()
  {
    return this.transId;
  }
  public void setTransId(String transId)
  {
    this.transId = transId;
  }
  public String getWfGroupName()
  {
    return this.wfGroupName;
  }
  public void setWfGroupName(String wfGroupName)
  {
    this.wfGroupName = wfGroupName;
  }
  public String getWfId() 
  {
    return this.wfId;
  }
  public void setWfId(String wfId)
  {
    this.wfId = wfId;
  }
  public Date getTransDate()
  {
    return this.transDate;
  }
  public void setTransDate(Date transDate)
  {
    this.transDate = transDate;
  }
  public Map<String, String> getWfItemVarMap()
  {
    // Returns the stored map itself, so changes made by the caller affect this item.
    return this.wfItemVarMap;
  }
  public void setWfItemVarMap(Map<String, String> wfItemVarMap)
  {
    this.wfItemVarMap = wfItemVarMap;
  }
  public String getWfItemId()
  {
    return wfItemId;
  }
  public void setWfItemId(String wfItemId)
  {
    this.wfItemId = wfItemId;
  }
}
