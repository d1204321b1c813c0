package com.norsalor.bridgegate.web4.workflow.proc.svc;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.adapter.AdapterBase;
import com.norsalor.bridgegate.adapter.AdapterFactory;
import com.norsalor.bridgegate.adapter.IAdapter;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.data.Tuple2;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.ejb.system.ISystem;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.services.Service;
import com.norsalor.bridgegate.services.ServiceLog;
import com.norsalor.bridgegate.threadqueue.ActiveThreads;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.util.Validator;
import com.norsalor.bridgegate.web4.workflow.proc.MsgQueParams;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class BGServicesServiceImpl implements IBGServicesService {

  public Map getServiceAdapters(Locale locale) throws CommandExecutionException {
    Map model = new HashMap();

    // get all service adapters into a list.
    List<IAdapter> adapters = AdapterFactory.getServiceAdapterList();

    try {
      BridgeGateController bc = BridgeGateController.getInstance();
      HashMap adapterMap = bc.getAdapterMap();

      // get list of adapters from history
      BridgegatePersister bgp = BridgegatePersister.getInstance();
      ArrayList svcHistAdapterList = bgp.getServiceAdapters();
      AdapterBase adapter = null;
      Iterator itr = svcHistAdapterList.iterator();
      while (itr.hasNext()) {
        String adapterType = (String)itr.next();

        // Look through the adapter map, find this adapter in it.
        Iterator itr2 = adapterMap.values().iterator();
        while (itr2.hasNext()) {
          IAdapter id = (IAdapter)itr2.next();
          if (adapterType.equalsIgnoreCase(id.getClass().getName())
              || adapterType.equalsIgnoreCase(id.getAdapterType())) {
            // found it.
            adapter = (AdapterBase)id;
          }
        }

        if (!adapters.contains(adapter)) {
          // Add adapter to list.
          adapters.add(adapter);
        }
      }
    } catch (Throwable e) {
      // ignore
    }

    model.put("adaptsSvcList", adapters);

    return model;
  }


  /**
   * Get service adapters for services that the user has been granted view access to.
   */
  @Override
  public Map getPrtlExecAdaptersByViews(ArrayList _accounts, Locale locale) throws CommandExecutionException {
    Map model = new HashMap();

    // the desired data that needs to be made available to the jsp's
    // It will be a duplicate or subset of what we parse below.
    List<Account> retAccs = new ArrayList<Account>();
    List<WorkflowGroup> retWfgs = new ArrayList<WorkflowGroup>();
    List<Workflow> retWfs = new ArrayList<Workflow>();

    BridgeGateController bc = BridgeGateController.getInstance();

    // The logs are read once, before the loops, and shared by every workflow lookup below.
    Map<String, List<ServiceLog>> serviceLogs = getAllServiceHistoryLog();    

    // For each account user can view
    for (Account _account : (ArrayList<Account>)_accounts) {
      List<WorkflowGroup> wfGroups = bc.getWfGroupsByAccount(_account.getAccountName());
      List<WorkflowGroup> tmpWfgs = new ArrayList<WorkflowGroup>(); // all wfgroups under this account.

      // For each Workflow Group of the account
      for (WorkflowGroup wfg : wfGroups) {
        // Need to clone so that setting the filtered workflow map below does not
        // Permanently change this WFG.
        wfg = (WorkflowGroup)wfg.clone();
        Map<String, Workflow> wfs = wfg.getWorkFlowMap();

        if (!wfs.isEmpty()) {
          HashMap<String, Workflow> wfmap = new HashMap<String, Workflow>();
          for (Map.Entry<String, Workflow> entrySet : wfs.entrySet()) {
            Workflow wf = entrySet.getValue();
            try {
              Service _service = wf.getService();
              if (_service == null) {
                _service = new Service();
              }

              // Set the account name if not set. In case there's an exception.
              if (_service.getAccountName() == null || _service.getAccountName().length() < 1) {
                _service.setAccountName(wf.getWfGroup().getAccountName());
              }

              // Set the WFGroupName if not set. In case there's an exception.
              if (_service.getWFGroup() == null || _service.getWFGroup().length() < 1) {
                _service.setWFGroup(wf.getWfGroup().getName());
              }

              // Set the workflow name if not set. In case there's an exception.
              if (_service.getContainingWorkflow() == null || _service.getContainingWorkflow().length() < 1) {
                _service.setContainingWorkflow(wf.getName());
              }

              if (_service.getName() == null) {
                _service.setName(LocalizedText.encodeKey("WEB_EXECUTED_MENU"));
              }

              // Retrieve actual date time from all the service logs
              String key = _service.getAccountName() + "" + _service.getWFGroup() + ""
                  + _service.getWFName() + "" + _service.getName();
              _service.setSvcLogs(serviceLogs.get(key));

              if (_service.getName() != null
                  && LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(_service.getName())) {
                _service.setName(LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", locale));
              }

              wf.setService(_service);
            } catch (Exception e) {
              // Ignore any exception
              e.printStackTrace();
            }

            // only allow on demand services
            if (!(LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(wf.getService().getName())
                ||   LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName())
                ||   LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
                     LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) |
                     LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
                     LocalizedText.encodeKey("REAL_TIME_PROCESSING_MENU").equalsIgnoreCase(wf.getService().getName()) ) ) {
              continue;
            }

            // Get the last service run time from the logs.
            Calendar dt = getLastRunTimeFromLogs(wf.getService().getSvcLogs());
            wf.getService().setLastRunTime(dt);
            wf.setOnDemand(true);
            // Only services with at least one log entry are listed. A service that has never run
            // has a null time and is dropped.
            if (dt != null) {
              retWfs.add(wf);
              wfmap.put(entrySet.getKey(), wf);
            }
          }

          if (!wfmap.isEmpty()) {
            // We found some services to display for this WFG name
            // Add this WFG map to the account, and to our account list.
            wfg.setWorkFlowMap(wfmap);
            retWfgs.add(wfg);
            tmpWfgs.add(wfg);
          }
        }
      } // finished parsing retrieved Workflow Groups from Account

      if (!tmpWfgs.isEmpty()) {
        // Add the account to the list
        _account.setWfGroups(tmpWfgs);  // But modified list.
        retAccs.add(_account);
      }
    } // finished parsing retrieved Accounts

    model.put("accsSvcList", retAccs);
    model.put("wfgsSvcList", retWfgs);
    model.put("wfsSvcList", retWfs);

    return model;
  }

  @Override
  public Map getPrtlExecAdapters(ArrayList _accounts, Locale locale) throws CommandExecutionException {

    Map model = new HashMap();

    // get all adapters
    BridgeGateController bc = BridgeGateController.getInstance();
    // all adapterwise accounts,..,wfs
    List<AdapterBase> abs = new ArrayList<AdapterBase>();

    ArrayList adapters = new ArrayList();

      try {
        // Add the adapters from the controller's adapter map
        HashMap adapterMap = bc.getAdapterMap();
        if (adapters.isEmpty()) {
          Iterator itr2 = adapterMap.values().iterator();
          while (itr2.hasNext()) {
            IAdapter ia = (IAdapter)itr2.next();
            adapters.add((AdapterBase)ia);
          }
        }
      } catch (Throwable e) {
      }

    // The logs are read once, before the loops, and shared by every workflow lookup below.
    Map<String, List<ServiceLog>> serviceLogs = getAllServiceHistoryLog();

    // For each Adapter
    Iterator itr = adapters.iterator();
    while (itr.hasNext()) {
      AdapterBase ab = (AdapterBase)itr.next();

      String adapType = (String)ab.getAdapterAttributeMap().get("ADAPTER_TYPE");
      if (adapType == null || adapType.length() < 1) {
        adapType = ab.getAdapterType();
      }

      List<WorkflowGroup> retWfgs = new ArrayList<WorkflowGroup>();
      // Filter by account
      for (Account _account : (ArrayList<Account>)_accounts) {
        // The last argument is false here, while getServicesAdapters passes true for the same
        // call.
        List<WorkflowGroup> wfGroups = bc.getWfGroupsByAccAndAdaptTypeOptSvc(_account.getAccountName(), adapType,
                                                                             false);

        // For each Workflow Group of the account
        for (WorkflowGroup wfg : wfGroups) {
          // Need to clone so that setting the filtered workflow map below does not
          // Permanently change this WFG.
          wfg = (WorkflowGroup)wfg.clone();
          Map<String, Workflow> wfs = wfg.getWorkFlowMap();

          if (!wfs.isEmpty()) {
            HashMap<String, Workflow> wfmap = new HashMap<String, Workflow>();
            for (Map.Entry<String, Workflow> entrySet : wfs.entrySet()) {
              Workflow wf = entrySet.getValue();
              try {
                Service _service = wf.getService();
                if (_service == null) {
                  _service = new Service();
                }

                // Set the account name if not set. In case there's an exception.
                if (_service.getAccountName() == null || _service.getAccountName().length() < 1) {
                  _service.setAccountName(wf.getWfGroup().getAccountName());
                }

                // Set the WFGroupName if not set. In case there's an exception.
                if (_service.getWFGroup() == null || _service.getWFGroup().length() < 1) {
                  _service.setWFGroup(wf.getWfGroup().getName());
                }

                // Set the workflow name if not set. In case there's an exception.
                if (_service.getContainingWorkflow() == null ||
                    _service.getContainingWorkflow().length() < 1) {
                  _service.setContainingWorkflow(wf.getName());
                }

                if (_service.getName() == null) {
                  _service.setName(LocalizedText.encodeKey("WEB_EXECUTED_MENU"));
                }

                // Retrieve actual date time from all the service logs
                String key = _service.getAccountName() + "" + _service.getWFGroup() + ""
                             + _service.getWFName() + "" + _service.getName();
                _service.setSvcLogs(serviceLogs.get(key));

                if (_service.getName() != null &&
                    LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(_service.getName())) {
                  _service.setName(LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", locale));
                }

                wf.setService(_service);
              } catch (Exception e) {
                // Ignore any exception
                e.printStackTrace();
              }

              // only allow on demand services
              if (!(LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(wf.getService().getName())
                  ||   LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName())
                  ||   LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
                       LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) |
                       LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
                       LocalizedText.encodeKey("REAL_TIME_PROCESSING_MENU").equalsIgnoreCase(wf.getService().getName()) ) ) {
                continue;
              }

              Calendar dt = getLastRunTimeFromLogs(wf.getService().getSvcLogs());
              wf.getService().setLastRunTime(dt);
              wf.setOnDemand(true);
              // Only services with at least one log entry are listed. A service that has never run
              // has a null time and is dropped.
              if (dt != null) {
                wfmap.put(entrySet.getKey(), wf);
              }
            }

            if (wfmap != null && wfmap.size() > 0) {
              // We found some services to display for this WFG name
              // Add this WFG map to the adapter
              wfg.setWorkFlowMap(wfmap);
              retWfgs.add(wfg);
            }
          }
        }
      }

      // An adapter is returned only when at least one workflow group survives the filtering.
      if (retWfgs != null && retWfgs.size() > 0) {
        ab.setWfGroups(retWfgs);
        abs.add(ab);
      }
    }

    model.put("adaptsSvcList", abs);

    return model;
  }

  /**
   * Returns the latest timestamp among the logs, or null when the list is null or empty. For
   * example, entries at 10:00, 12:00 and 11:00 give 12:00.
   */
  private Calendar getLastRunTimeFromLogs(List<ServiceLog> logs) {

    Calendar dt = null;

    if (logs != null) {

      for (ServiceLog log : logs) {

        Calendar logDateTimestamp = Calendar.getInstance();
        logDateTimestamp.setTimeInMillis(log.getDateTimestamp().getTime());
        if (dt != null) {

          if (dt.compareTo(logDateTimestamp) < 0) {
              dt = logDateTimestamp;
          }

        } else {
          dt = logDateTimestamp;
        }

      }

    }

    return dt;

  }

  /**
   * Unlike getLastRunTimeFromLogs, this returns the first matching log in list order, not the
   * latest. It skips web-executed and real-time entries and those whose timestamp is null or not
   * after the epoch.
   */
  private Calendar getLastRunTimeFromAllLogs(Service service, List<ServiceLog> logs) {

    Calendar dt = null;

    if (service != null) {

      for (ServiceLog log : logs) {
        
        // skip on demand logs
        if(LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(log.getName())
            ||   LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.US).equalsIgnoreCase(log.getName())
            ||   LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.JAPAN).equalsIgnoreCase(log.getName()) |
                 LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.US).equalsIgnoreCase(log.getName())
            ||   LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.JAPAN).equalsIgnoreCase(log.getName())
            ||   LocalizedText.encodeKey("REAL_TIME_PROCESSING_MENU").equalsIgnoreCase(log.getName()) ) {
          continue;
        }        

        // A log matches on account, workflow group and workflow name only; the service name is not
        // compared.
        if (service.getAccountName().equals(log.getAccountName()) && service.getWFGroup().equals(log.getWFGroup())
            && service.getWFName().equals(log.getWFName())) {
          if (log.getDateTimestamp() != null && log.getDateTimestamp().getTime() > 0) {

            Calendar logDateTimestamp = Calendar.getInstance();
            logDateTimestamp.setTimeInMillis(log.getDateTimestamp().getTime());
            dt = logDateTimestamp;
            return dt;

          }
        }

      }

    }

    return dt;

  }

  /**
   * Get the service workflows of the given accounts, grouped by account and workflow group.
   */
  @Override
  public Map getServicesAdaptersByViews(ArrayList _accounts, Locale locale) throws CommandExecutionException {

    Map model = new HashMap();

    // the desired data that needs to be made available to the jsp's
    // It will be a duplicate or subset of what we parse below.
    List<Account> retAccs = new ArrayList<Account>();
    List<WorkflowGroup> retWfgs = new ArrayList<WorkflowGroup>();
    List<Workflow> retWfs = new ArrayList<Workflow>();

    BridgeGateController bc = BridgeGateController.getInstance();

    // For each account user can view
    for (Account _account : (ArrayList<Account>)_accounts) {
      List<WorkflowGroup> wfGroups = bc.getWfGroupsByAccount(_account.getAccountName());
      List<WorkflowGroup> tmpWfgs = new ArrayList<WorkflowGroup>(); // all wfgroups under this account.

      // For each Workflow Group of the account
      for (WorkflowGroup wfg : wfGroups) {
        // Need to clone so that the getWorkFlowGroupServicesOnly method below does not
        // Permanently store the services only in this WFG.
        wfg = (WorkflowGroup)wfg.clone();
        // This must run on the clone, before the filtering below replaces the clone's workflow
        // map.
        WorkflowGroup svcsWFGrp = wfg.getWorkFlowGroupServicesOnly();

        Map<String, Workflow> wfs = wfg.getWorkFlowMap();
        
        if (!wfs.isEmpty()) {
          HashMap<String, Workflow> wfmap = new HashMap<String, Workflow>();
          for (Map.Entry<String, Workflow> entrySet : wfs.entrySet()) {
            Workflow wf = entrySet.getValue();
            Workflow svcWkflw = svcsWFGrp.getWorkflowByName(wf.getName());
            Service _service = wf.getService();
            if (_service == null) {
              _service = new Service();
            }
            
            // Set the account name if not set. In case there's an exception.
            if (_service.getAccountName() == null || _service.getAccountName().length() < 1) {
              _service.setAccountName(wf.getWfGroup().getAccountName());
            }

            // Set the WFGroupName if not set. In case there's an exception.
            if (_service.getWFGroup() == null || _service.getWFGroup().length() < 1) {
              _service.setWFGroup(wf.getWfGroup().getName());
            }

            // Set the workflow name if not set. In case there's an exception.
            if (_service.getContainingWorkflow() == null || _service.getContainingWorkflow().length() < 1) {
              _service.setContainingWorkflow(wf.getName());
            }

            if (_service.getName() == null) {
              _service.setName(LocalizedText.encodeKey("WEB_EXECUTED_MENU"));
            }
            
            if (_service.getName() != null
                && LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(_service.getName())) {
              _service.setName(LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", locale));
            }

            wf.setService(_service);

            // skip on demand services and workflows without get data services
            if (!entrySet.getValue().hasServiceGetData()
                || (LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(wf.getService().getName())
                ||   LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName())
                ||   LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
                     LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) |
                     LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
                     LocalizedText.encodeKey("REAL_TIME_PROCESSING_MENU").equalsIgnoreCase(wf.getService().getName()) ) ) {
              continue;
            }            
          
            // A workflow missing from the services-only group is flagged on demand but is not
            // added to the result below.
            if (svcWkflw == null) {
              wf.setOnDemand(true);
            }
            
            // The remaining count is fetched for every workflow that passes the filter, including
            // those dropped below. This makes one call per cluster server for each such workflow.
            try {
              updateRemainingCount(_service);
            } catch (Exception ex) {
              ex.printStackTrace();
            }
                              
            // Keep only workflows found in the services-only group.
            if (svcWkflw != null) {
              retWfs.add(wf);
              wfmap.put(entrySet.getKey(), wf);
            }
          }

          if (!wfmap.isEmpty()) { // We found some services to display for this WFG name
            // Add this WFG map to the account, and to our account list.
            wfg.setWorkFlowMap(wfmap);
            retWfgs.add(wfg);
            tmpWfgs.add(wfg);
          }
        }
      } // finished parsing retrieved Workflow Groups from Account

      if (!tmpWfgs.isEmpty()) {
        // Add the account to the list
        _account.setWfGroups(tmpWfgs); // But modified list.
        retAccs.add(_account);
      }

    } // finished parsing retrieved Accounts

    model.put("accsSvcList", retAccs);
    model.put("wfgsSvcList", retWfgs);
    model.put("wfsSvcList", retWfs);

    return model;
  }

  /**
   * Update the remaining file count and executing flag of the service
   * from all the cluster servers.
   */
  void updateRemainingCount(Service svc) {
    long remainingCount = 0;
    boolean isServiceRegisteredAndHasList = false;
    try {
      // Get all the cluster servers.
      Map<ServerLoadStats, ActiveThreads> clusterThreads = SystemManager.getClusterActiveThreads();

      if (clusterThreads != null && !clusterThreads.isEmpty()) {
        // Cluster or single server, let the code be the same.
        for (Map.Entry<ServerLoadStats, ActiveThreads> entry : clusterThreads.entrySet()) {

          // Ask each server for its remaining file count of this service.
          try {
            Tuple2<Long, Boolean> tupl = SystemManager.getSystem(entry.getKey()).get().
                getRemainingFilesForRealTimeFileAdapterService(svc);
            remainingCount += tupl.getFirst();
            if (!isServiceRegisteredAndHasList) {
              isServiceRegisteredAndHasList = tupl.getSecond();
            }
          } catch (Exception ex) {
            ex.printStackTrace();
          }

        }
      }
    } finally {
      // Finally, update the svc
      svc.setRemainingCount(String.valueOf(remainingCount));
      svc.setIsExecuting(isServiceRegisteredAndHasList);
    }

  }

  @Override
  public Map getServicesAdapters(ArrayList _accounts, Locale locale) throws CommandExecutionException {

    Map model = new HashMap();

    // get all service adapters
    BridgeGateController bc = BridgeGateController.getInstance();

    // all adapterwise accounts,..,wfs
    List<AdapterBase> abs = new ArrayList<AdapterBase>();

    ArrayList adapters = AdapterFactory.getServiceAdapterList();

    // For each Adapter
    Iterator itr = adapters.iterator();
    while (itr.hasNext()) {
      AdapterBase ab = (AdapterBase)itr.next();

      String adapType = (String)ab.getAdapterAttributeMap().get("ADAPTER_TYPE");
      if (adapType == null || adapType.length() < 1) {
        adapType = ab.getAdapterType();
      }

      List<WorkflowGroup> retWfgs = new ArrayList<WorkflowGroup>();
      // Filter by account
      for (Account _account : (ArrayList<Account>)_accounts) {
        List<WorkflowGroup> wfGroups = bc.getWfGroupsByAccAndAdaptTypeOptSvc(_account.getAccountName(), adapType,
                                                                             true);

        // For each Workflow Group of the account
        for (WorkflowGroup wfg : wfGroups) {
          // Need to clone so that the getWorkFlowGroupServicesOnly method below does not
          // Permanently store the services only in this WFG.
          wfg = (WorkflowGroup)wfg.clone();
          // This must run on the clone, before the filtering below replaces the clone's workflow
          // map.
          WorkflowGroup svcsWFGrp = wfg.getWorkFlowGroupServicesOnly();
          Map<String, Workflow> wfs = wfg.getWorkFlowMap();

          if (!wfs.isEmpty()) {
            HashMap<String, Workflow> wfmap = new HashMap<String, Workflow>();
            for (Map.Entry<String, Workflow> entrySet : wfs.entrySet()) {
              Workflow wf = entrySet.getValue();
              Workflow svcWkflw = svcsWFGrp.getWorkflowByName(wf.getName());

              Service _service = wf.getService();
              if (_service == null) {
                _service = new Service();
              }

              // Set the account name if not set. In case there's an exception.
              if (_service.getAccountName() == null || _service.getAccountName().length() < 1) {
                _service.setAccountName(wf.getWfGroup().getAccountName());
              }

              // Set the WFGroupName if not set. In case there's an exception.
              if (_service.getWFGroup() == null || _service.getWFGroup().length() < 1) {
                _service.setWFGroup(wf.getWfGroup().getName());
              }

              // Set the workflow name if not set. In case there's an exception.
              if (_service.getContainingWorkflow() == null ||
                  _service.getContainingWorkflow().length() < 1) {
                _service.setContainingWorkflow(wf.getName());
              }

              if (_service.getName() == null) {
                _service.setName(LocalizedText.encodeKey("WEB_EXECUTED_MENU"));
              }

              if (_service.getName() != null &&
                  LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(_service.getName())) {
                _service.setName(LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", locale));
              }

              wf.setService(_service);

              // skip on demand services and workflows without get data services
              if (!entrySet.getValue().hasServiceGetData()
                  || (LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(wf.getService().getName())
                  ||   LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName())
                  ||   LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
                       LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.US).equalsIgnoreCase(wf.getService().getName()) |
                       LocalizedText.getLocalizedString("REAL_TIME_PROCESSING_MENU", Locale.JAPAN).equalsIgnoreCase(wf.getService().getName()) |
                       LocalizedText.encodeKey("REAL_TIME_PROCESSING_MENU").equalsIgnoreCase(wf.getService().getName()) ) ) {
                continue;
              }

              // A workflow missing from the services-only group is flagged on demand but is not
              // added to the result below.
              if (svcWkflw == null) {
                wf.setOnDemand(true);
              }
              
              // Fill in the remaining count for each listening wf in each server 
              // so the UI can view it.
              try {
                updateRemainingCount(_service);
              } catch (Exception ex) {
                ex.printStackTrace();
              }                            

              // Keep only workflows found in the services-only group.
              if (svcWkflw != null) {
                wfmap.put(entrySet.getKey(), wf);
              }
            }

            if (wfmap != null && wfmap.size() > 0) {
              // We found some services to display for this WFG name
              // Add this WFG map to the adapter
              wfg.setWorkFlowMap(wfmap);
              retWfgs.add(wfg);
            }
          }
        }
      }

      // Every service adapter is returned, even one whose workflow group list is empty.
      ab.setWfGroups(retWfgs);
      abs.add(ab);
    }

    model.put("adaptsSvcList", abs);

    return model;
  }

  @Override
  public Map getServiceHistoryLog(Workflow _workflow, Locale locale) throws CommandExecutionException {
    return getServiceHistoryLog(_workflow, locale, false);
  }

  @Override
  public Map getServiceHistoryLog(Workflow _workflow, Locale locale, boolean forceWebExecName) throws CommandExecutionException {
    HashMap model = new HashMap();
    // At most this many status log entries are read. The same number is passed to the page as
    // "wfMaxCnt".
    int maxCnt = 50;
    try {
      Service _service = _workflow.getService();
      if (_service == null) {
        _service = new Service();
      }

      // Set the account name if not set. In case there's an exception.
      if (_service.getAccountName() == null || _service.getAccountName().length() < 1) {
        _service.setAccountName(_workflow.getWfGroup().getAccountName());
      }

      // Set the WFGroupName if not set. In case there's an exception.
      if (_service.getWFGroup() == null || _service.getWFGroup().length() < 1) {
        _service.setWFGroup(_workflow.getWfGroup().getName());
      }

      // Set the workflow name if not set. In case there's an exception.
      if (_service.getContainingWorkflow() == null || _service.getContainingWorkflow().length() < 1) {
        _service.setContainingWorkflow(_workflow.getName());
      }

      // When forceWebExecName is set, the name is overwritten even if the service already has one,
      // so the web-executed logs are read.
      if (_service.getName() == null || forceWebExecName) {
        _service.setName(LocalizedText.encodeKey("WEB_EXECUTED_MENU"));
      }

      // The logs are read while the name is still the encoded key. It is localized only after this
      // read.
      _service.setSvcLogs(BridgegatePersister.getInstance().getServiceStatusLog(_service, maxCnt));

      if (_service.getName() != null &&
          LocalizedText.encodeKey("WEB_EXECUTED_MENU").equalsIgnoreCase(_service.getName())) {
        _service.setName(LocalizedText.getLocalizedString("WEB_EXECUTED_MENU", locale));
      }

      _workflow.setService(_service);

      model.put("wfMaxCnt", String.valueOf(maxCnt));
      model.put("workflow", _workflow);

      return model;
    } catch (Exception e) {
      e.printStackTrace();
      // Any failure is rethrown as a CommandExecutionException. The message is the localized
      // prefix followed by the cause message.
      throw new CommandExecutionException(LocalizedText.getLocalizedString("ERR_GET_SVC_HIST", locale) +
                                          e.getMessage(), e);
    }
  }

  /**
   * Get the last service status logs of all services.
   * Returns an empty map if they cannot be read.
   */
  public Map<String, List<ServiceLog>> getAllServiceHistoryLog() throws CommandExecutionException {
    // If the persister throws, the failure is logged at debug level and the empty map is returned.
    // Callers then find no logs and no run times.
    Map<String, List<ServiceLog>> serviceLogs = new HashMap<String, List<ServiceLog>>(1);
    try {
      serviceLogs = BridgegatePersister.getInstance().getAllLastServiceStatusLog();
    } catch (Exception e) {
      Log.debug(this.getClass(), "getAllServiceHistoryLog() ", e);
    }

    return serviceLogs;
  }

  @Override
  public Map getRealTimeExec(String accountName, String wfGroup, Locale locale) throws CommandExecutionException {

    HashMap model = new HashMap();
    String status = "REAL_TIME";

    try {
      HashMap scheduleMap = BridgegatePersister.getInstance().getRealTimeScheduleMap(accountName, wfGroup, null);

      // The "MAXLENGTHS" entry must be a list with at least three elements, because indexes 0 to 2
      // are read.
      if (scheduleMap != null && scheduleMap.get("MAXLENGTHS") != null) {
        ArrayList lengths = (ArrayList)scheduleMap.get("MAXLENGTHS");
        model.put("SCHEDULE_TBL_LNGTH0", lengths.get(0));
        model.put("SCHEDULE_TBL_LNGTH1", lengths.get(1));
        model.put("SCHEDULE_TBL_LNGTH2", lengths.get(2));
        // remove the lengths as they are no longer needed in the scheduleMap
        scheduleMap.remove("MAXLENGTHS");
      }

      model.put("SCHEDULES_MODEL", scheduleMap);
      model.put("SCHEDULE_STATUS", status);

      return model;

    } catch (Exception e) {
      e.printStackTrace();
      throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_REALTIME_SCHEDULES_CMD_", locale) +
                                          e.getMessage(), e);
    }

  }

  @Override
  public Map getMsgQueues(Map model, User user, ArrayList<Account> accounts, Locale locale) throws
      CommandExecutionException {

    // The caller's list is sorted in place by account id, so the queue list comes out grouped by
    // ascending account id.
    Collections.sort(accounts,
                     new Comparator() {
      @Override
      public int compare(Object a, Object b) {
        Account a1 = (Account)a;
        Account b2 = (Account)b;
        String cmpr1 = new String(a1.getAccountId());
        String cmpr2 = new String(b2.getAccountId());
        return cmpr1.compareTo(cmpr2);
      }
    });

    HashMap<String, ArrayList> msgQueMap = new HashMap<String, ArrayList>();
    ArrayList<MsgQueParams> accntMsgQueList = new ArrayList<MsgQueParams>();

    try {
      AdminPersister ap = AdminPersister.getInstance();

      for (Account account : accounts) {
        // Queues are listed only for accounts the user may administer. These are accounts where
        // the user holds "ADMIN_RIGHTS", or holds "Account Admin" and can administer that account
        // id.
        if (user.hasRight("ADMIN_RIGHTS") || (user.hasRight("Account Admin") &&
                                                user.canAdminAccount(account.getAccountId()))) {
          msgQueMap = ap.getJMSMessageQueuesMap(account.getAccountId());

          ArrayList<MsgQueParams> msgQueList = new ArrayList<MsgQueParams>();

          Iterator<String> itr = msgQueMap.keySet().iterator();
          while (itr.hasNext()) {
            String msgQue = itr.next();
            // Each map value holds the queue id at index 0 and the queue type at index 1.
            ArrayList<String> msgQueArr = msgQueMap.get(msgQue);

            // Entries with a null or empty queue name are left out.
            if (msgQue != null && msgQue.length() > 0) {
              MsgQueParams msp = new MsgQueParams();
              msp.setAccountId(account.getAccountId());
              msp.setAccountName(account.getAccountName());
              msp.setQueueName(msgQue);
              msp.setQueueId(msgQueArr.get(0));
              msp.setQueueType(msgQueArr.get(1));

              msgQueList.add(msp);
            }
          } // while itr

          if (msgQueList != null && msgQueList.size() > 0) {
            // Within one account, the queues are ordered by name using case-sensitive String
            // order.
            Collections.sort(msgQueList,
                             new Comparator() {
              @Override
              public int compare(Object a, Object b) {
                MsgQueParams a1 = (MsgQueParams)a;
                MsgQueParams b2 = (MsgQueParams)b;
                String cmpr1 = new String(a1.getQueueName());
                String cmpr2 = new String(b2.getQueueName());
                return cmpr1.compareTo(cmpr2);
              }
            });

            accntMsgQueList.addAll(msgQueList);
          }

        }

      } // for
    } catch (Exception e) {
      e.printStackTrace();
      throw new CommandExecutionException(LocalizedText.
                                          getLocalizedString("EXCEPTION_REALTIME_SCHEDULES_CMD_", locale) +
                                          e.getMessage(), e);
    }

    model.put("ACCOUNT_MSGQUELST", accntMsgQueList);

    return model;
  }

  @Override
  public Map delMsgQueue(Map model, User user, ArrayList<Account> accounts, Locale locale) throws
      CommandExecutionException {
    String msgQueId = (String)model.get("QID");
    String accountId = (String)model.get("AID");

    try {
      AdminPersister ap = AdminPersister.getInstance();

      for (Account account : accounts) {
        // Only the account whose id equals "AID" is acted on, and only when the user may
        // administer it.
        if (accountId != null && accountId.length() > 0 && accountId.equals(account.getAccountId()) &&
            (user.hasRight("ADMIN_RIGHTS") || (user.hasRight("Account Admin") &&
                                                 user.canAdminAccount(account.getAccountId())))) {
            if (msgQueId != null && msgQueId.length() > 0 &&
                accountHasMsgQueue(ap, account.getAccountId(), msgQueId)) {
                ap.deleteJMSMessageQueue(msgQueId);
            }
        }
      }

      return model;
    } catch (Exception e) {
      e.printStackTrace();
      throw new CommandExecutionException(LocalizedText.
                                          getLocalizedString("EXCEPTION_REALTIME_SCHEDULES_CMD_", locale) +
                                          e.getMessage(), e);
    }
  }

  @Override
  public Map newMsgQueue(Map model, User user, ArrayList<Account> accounts,
                         MsgQueParams form, Locale locale) throws CommandExecutionException {
    String accountId = (String)model.get("AID");

    try {
      AdminPersister ap = AdminPersister.getInstance();
      // The account id is taken from the form's account name, so the "AID" value from the model is
      // overwritten.
      accountId = ap.getAccountIdForAccountName(form.getAccountName());

      for (Account account : accounts) {
        if (accountId != null && accountId.length() > 0 && accountId.equals(account.getAccountId()) &&
            (user.hasRight("ADMIN_RIGHTS") || (user.hasRight("Account Admin") &&
                                                 user.canAdminAccount(account.getAccountId())))) {
          String msgQueName = form.getQueueName();
          String msgQueType = form.getQueueType();

          if (accountId != null && accountId.length() > 0 && msgQueName != null && msgQueName.length() > 0 &&
              msgQueType != null && msgQueType.length() > 0) {
              ArrayList tempErrors = null;

              // The queue is created only when validation returns no errors. A failed validation
              // leaves no trace in the returned model.
              tempErrors = Validator.validateMsgQue(tempErrors,
                                                    msgQueType,
                                                    msgQueName, account);

              if (tempErrors == null || tempErrors.size() == 0) {
                ap.addJMSMessageDestination(msgQueType, msgQueName, accountId);
              }
          }
        }
      }

      return model;
    } catch (Exception e) {
      e.printStackTrace();
      throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_REALTIME_SCHEDULES_CMD_", locale) +
                                          e.getMessage(), e);
    }
  }

  /**
   * Returns true when any queue of the account has msgQueId at index 0 of its entry. Null or empty
   * entries are skipped.
   */
  private boolean accountHasMsgQueue(AdminPersister ap, String accountId, String msgQueId) throws Exception {
    Map<String, ArrayList> queues = ap.getJMSMessageQueuesMap(accountId);
    if (queues != null) {
      for (ArrayList queue : queues.values()) {
        if (queue != null && !queue.isEmpty() && msgQueId.equals(queue.get(0))) {
          return true;
        }
      }
    }
    return false;
  }

  @Override
  public Map modMsgQueues(Map model, User user, ArrayList<Account> accounts,
                          MsgQueParams form, Locale locale) throws CommandExecutionException {
    ArrayList<MsgQueParams> msgQueList = form.getMsgQueParamsList();

    try {
      AdminPersister ap = AdminPersister.getInstance();

      // Each submitted queue is checked on its own against its account, the user's rights and the
      // account's queue list. One rejected entry does not stop the others.
      for (MsgQueParams msgQueParams : msgQueList) {
        String accountId = msgQueParams.getAccountId();

        for (Account account : accounts) {
          if (accountId != null && accountId.length() > 0 && accountId.equals(account.getAccountId()) &&
              (user.hasRight("ADMIN_RIGHTS") || (user.hasRight("Account Admin") &&
                                                   user.canAdminAccount(account.getAccountId())))) {
            String msgQueId = msgQueParams.getQueueId();
            String msgQueName = msgQueParams.getQueueName();
            String msgQueType = msgQueParams.getQueueType();

            if (msgQueId != null && msgQueId.length() > 0 && msgQueName != null && msgQueName.length() > 0 &&
                msgQueType != null && msgQueType.length() > 0 &&
                accountHasMsgQueue(ap, account.getAccountId(), msgQueId)) {
                ArrayList tempErrors = null;
                tempErrors = Validator.validateMsgQue(tempErrors,
                                                      msgQueType,
                                                      msgQueName, account);

                // The queue is changed only when validation returns no errors.
                if (tempErrors == null || tempErrors.size() == 0) {
                  ap.modifyJMSMessageQueue(msgQueId, msgQueName, msgQueType);
                }
            }
          }
        }
      }

      return model;
    } catch (Exception e) {
      e.printStackTrace();
      throw new CommandExecutionException(LocalizedText.getLocalizedString("EXCEPTION_REALTIME_SCHEDULES_CMD_", locale) +
                                          e.getMessage(), e);
    }
  }
}
