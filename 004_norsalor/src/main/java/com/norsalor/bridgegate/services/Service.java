package com.norsalor.bridgegate.services;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;
import com.norsalor.bridgegate.workflow.ExecuteWorkflow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A Service is a Workflow element identified by its ServiceKey.
 * Only the ServiceKey is written when the Service is serialized.
 */
public class Service extends ExecuteWorkflow implements DataSerializable
{

  private static final long serialVersionUID = -7863707960752416818L;

  // Fields
  private ServiceKey serviceKey = new ServiceKey();

  /**
   * Transient and not written by writeData, so it is null after deserialization until set again.
   */
  private transient List<ServiceLog> svcLogs;

  @Override
  public ServiceKey getKey()
  {
    // Returns a copy, so callers cannot change this Service's identity through the returned key.
    return (ServiceKey)serviceKey.clone();
  }
  
  public String getWFName()
  {
    return serviceKey.getContainingWorkflow();
  }

  @Override
  public String getKeyString()
  {
    return serviceKey.getKeyString();
  }

  
  /**
   * @return Name
   */
  @Override
  public String getName()
  {
    return serviceKey.getServiceName();
  }

  @Override
  public void setWFGroup(String s)
  {
    serviceKey.setWorkflowGroup(s);
  }

  @Override
  public String getWFGroup()
  {
    return serviceKey.getWorkflowGroup();
  }

  /**
   * @return AccountName
   */
  @Override
  public String getAccountName()
  {
    return serviceKey.getAccountName();
  }
  
  @Override
  public String getContainingWorkflow()
  {
    return serviceKey.getContainingWorkflow();
  }

  @Override
  public void setContainingWorkflow(String s)
  {
    serviceKey.setContainingWorkflow(s);    
  }

  public void setAccountName(String accountName)
  {
    serviceKey.setAccountName(accountName);
  }

  public void setName(String Name)
  {
    serviceKey.setServiceName(Name);
  }

  public boolean saveService()
  {
    return isSave();
  }

  public void setSaveService(boolean _saveService)
  {
    setSave(_saveService);
  }

  /**
   * Performs a shallow copy using super.clone(); the ServiceKey is copied separately.
   * The copy starts with an empty list of service logs.
   */
  @Override
  public Object clone()
  {
    
    Service newSvc;
    try
    {
      newSvc = (Service)super.clone();
    }
    catch (CloneNotSupportedException ex)
    {
      // super.clone cannot fail here unless a superclass stops supporting Cloneable, so this is
      // turned into an Error.
      throw new Error(ex);
    }
    newSvc.svcLogs = new ArrayList<ServiceLog>();
    // The key is copied so clone and original do not share mutable identity.
    newSvc.serviceKey = (ServiceKey)serviceKey.clone();

    return newSvc;
  }
  
  
  /**
   * serviceLogs are transient and are not serialized with the Service.
   */
  public List<ServiceLog> getSvcLogs()
  {
    return svcLogs;
  }

  public void setSvcLogs(List<ServiceLog> svcLogs)
  {
    this.svcLogs = svcLogs;
  }
  
  @Override
  public void writeData(ObjectDataOutput out) throws IOException
  {
    // Only the key is written; any other state, including ExecuteWorkflow's, is lost over this
    // serialization.
    serviceKey.writeData(out);
  }

  @Override
  public void readData(ObjectDataInput in) throws IOException
  {
    serviceKey = new ServiceKey();
    serviceKey.readData(in);
  }
}
