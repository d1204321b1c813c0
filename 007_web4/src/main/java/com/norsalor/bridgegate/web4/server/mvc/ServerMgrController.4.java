package com.norsalor.bridgegate.web4.server.mvc;
import com.guhesan.querycrypt.QueryCrypt;
import com.guhesan.querycrypt.beans.RequestParameterObject;
import com.hazelcast.core.Member;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.accountMgt.UserEvent;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.db.DataConnection;
import com.norsalor.bridgegate.db.TradingPartnerPersister;
import com.norsalor.bridgegate.db.UserEventPersister;
import com.norsalor.bridgegate.ejb.file.IFile;
import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.repository.PDCWrapper;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.xml.DOM;
import com.norsalor.util.log.Log;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.view.RedirectView;

public class ServerMgrController extends ExtMultiActionController {
	
	private SessionManager sessionMgr;
	
	private String configView;
	private String kerberosView;
	
	private Msger msger;
	
    public ModelAndView deleteJks(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, IOException {
    	
    	User _user = (User)sessionMgr.getUser(request);
    	
    	Account account = new Account();
        Map model = new HashMap();
        
    	ArrayList<Account> _accounts = (ArrayList<Account>)sessionMgr.getAccountRefs(request);
    	if(_accounts != null && _accounts.size() == 1) account = _accounts.get(0);
    	else account = new Account();
    	
    	String aliasName = null;
    	try {
	    	aliasName = (String)request.getAttribute("FILE");
	    	
	    	// construct request params 
	    	Map<String, String> requestParams = new HashMap<String, String>();
	    	requestParams.put("FILE", aliasName);
	    	String serverIp = sessionMgr.getServerIp(request);
			SystemManager.getSystem(serverIp).deleteJksOnCluster(requestParams);
			deleteLogEvent(_user, account, request, aliasName);
			
    		RequestParameterObject decrypted = QueryCrypt.decrypt(request);
            String serverIP = decrypted.getParameter("IPADDRESS");
            if (serverIP == null) serverIP = request.getParameter("SERVER_IP");
    		
			model.put("SERVER_IP", serverIP);
			model = fillinServerIdentificationForDisplay(serverIP, model);
    	} catch(Exception e) {
    		msger.ERR("Deletion failed ",null);
    		deleteLogEventFailed(_user, account, request, aliasName);
    	}
    	
        return new ModelAndView("redirect:" + "/bridgegate/admin/servmgmt/clstr/certmgr", model );
    }
    
	private void deleteLogEvent(User user, Account account, HttpServletRequest request, String aliasName) {
		UserEvent userEvent = new UserEvent(); 
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("DELETE_CERTIFICATES_LOG");
		
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("DELETE_CERT_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder( (user!=null) ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder( request.getRemoteAddr() + "/" + request.getRemoteHost());
		dt.setNextPlaceHolder(aliasName);
		
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
    }
    
	private void deleteLogEventFailed(User user, Account account, HttpServletRequest request, String aliasName) {
		UserEvent userEvent = new UserEvent(); 
		userEvent.setAccountId(account.getAccountId());
		userEvent.setUserId(user.getId());
		userEvent.setType("DELETE_CERTIFICATES_LOG");
		
		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("DELETE_CERT_FAILED_LOGGED", LocaleContextHolder.getLocale()));
		dt.setNextPlaceHolder( (user!=null) ? user.getUserName() : "UNKNOWN");
		dt.setNextPlaceHolder( request.getRemoteAddr() + "/" + request.getRemoteHost());
		dt.setNextPlaceHolder(aliasName);
		
		userEvent.setDescription(dt.getText());
		UserEventPersister.logEvent(userEvent);
    }
	
    public ModelAndView dwnldFile(HttpServletRequest request, HttpServletResponse response ) throws CommandExecutionException  {
        Map model = new HashMap();
        BufferedOutputStream out = null;
        byte[] byteArr = null;
        StringBuffer errors = new StringBuffer();     
        
        String inFileNameEncoded = (String)request.getAttribute("FILE");
        String ipAddressEncoded = (String)request.getAttribute("IPADDRESS");
        String inFileName = "";
        String ipAddress = "";
        try {
        	inFileName = URLDecoder.decode(inFileNameEncoded, "UTF-8");
        	ipAddress = URLDecoder.decode(ipAddressEncoded, "UTF-8");
        	
           	if("/system.environment".equals(inFileName) 
            		|| "/system.properties".equals(inFileName)
            		|| "/BridgeGateController.properties".equals(inFileName)) {
           		
           		// these pseudo files are rendered as an HTML page built from the server's maps
           		StringBuffer sb = new StringBuffer();
           		sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
                sb.append("<!-- <!DOCTYPE HTML PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"> --> ");
                sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\"><head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=UTF-8\" />");
                
           		if("/system.environment".equals(inFileName)) {
           			sb.append("<title>system.environment</title></head><body><table><tr><td>");
           			Map<String, String> envMap = SystemManager.getSystem(ipAddress).getSystemEnv();
               		sb.append(TextUtil.formatHashMapToStringSorted((envMap)));
           		} else if("/system.properties".equals(inFileName)) {
           			sb.append("<title>system.properties</title></head><body><table><tr><td>");
           			Map<String, String> propsMap = SystemManager.getSystem(ipAddress).getSystemProperties(); 
               		sb.append(TextUtil.formatHashMapToStringSorted((propsMap)));
           		} else if("/BridgeGateController.properties".equals(inFileName)) {
           			sb.append("<title>BridgeGateController.properties</title></head><body><table><tr><td>");
           			Map<String, String> propsMap = SystemManager.getSystem(ipAddress).getBridgeGateControllerProperties(); 
               		sb.append(TextUtil.formatHashMapToStringSorted((propsMap)));
           		}
           		
        		sb.append("</td></tr></table></body></html>");
        		byteArr = sb.toString().getBytes();
        		inFileName += ".html";
           	} else {
            	byteArr = SystemManager.getFileEJB().getFileAsBinary(ipAddress, inFileName, -1);
        	}
        } catch(Exception e) {
            Log.error(this.getClass(), e.getMessage(), e);
        }
        if(byteArr != null && byteArr.length > 0) {
            try {
            	response.setContentType("application/octet-stream");
            	response.setHeader("Content-Disposition","attachment; filename=" + inFileName);
                out = new BufferedOutputStream(response.getOutputStream());
                out.write(byteArr);
                out.flush();
                out.close();
            }catch(IOException e) {
                Log.error(this.getClass(), e.getMessage(), e);
            }
        }
        else {
            errors.append(LocalizedText.getLocalizedString("MSG_CONFIG_FILE_NAVAIL", LocaleContextHolder.getLocale()));
            errors.append("<BR>");
        }
        if(errors!=null && errors.length()>0 ) {
            request.getSession().setAttribute("MSG_PROBLEM",errors);
            return new ModelAndView( configView, model );
        }
        else {
            return null;
        }

    }
    
    
    public ModelAndView getKerberosProperties(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException, UnknownHostException {
       
    	Map model = new HashMap();    
        User user = (User)sessionMgr.getUser(request);
        String MODE = request.getParameter("MODE");
        String krbConfFile = request.getParameter("KRB.CONF");
        String loginConfFile = request.getParameter("LOGIN.CONF");
        String serverIP = getInArg(request, "SERVER_IP");
        
        if (serverIP == null)
        	serverIP = sessionMgr.getServerIp(request);
        else
        	sessionMgr.setServerIp(request, serverIP);
        
        if("MODIFYFILE".equals(MODE)) {
        	try {
        		try {
	        		SystemManager.getFileEJB().writeFileToServer(serverIP, krbConfFile, SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosConfFile"), 4);
        		} catch(Exception e) {
        			Log.error(this.getClass(), e.getMessage(), e);
        		}
        		
        		try {
	        		SystemManager.getFileEJB().writeFileToServer(serverIP, loginConfFile, SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosLoginFile"), 4);
        		} catch(Exception e) {
        			Log.error(this.getClass(), e.getMessage(), e);
        		}
			} catch (Exception e) { 
				Log.error(this.getClass(), e.getMessage(), e);
			}
        }  
        
        try {
			List<Map<String, String>> keberosFilesList = new ArrayList<Map<String, String>>();
			try {
				
				// fetch krb5.config
				Map<String, String> fileStatsMap = getKerberosFile(SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosConfFile"), request, response, serverIP);
				keberosFilesList.add(fileStatsMap);
			} catch(Exception e) { 
				Log.error(this.getClass(), e.getMessage(), e);
			}
			try { 
				// fetch login.config
				Map<String, String> fileStatsMap = getKerberosFile(SystemManager.getSystem(serverIP).getBridgeGatePropertyValue("KerberosLoginFile"), request, response, serverIP);
				keberosFilesList.add(fileStatsMap);
			} catch(Exception e) { 
				Log.error(this.getClass(), e.getMessage(), e);
			}
			request.setAttribute("KERBEROSFILESLIST", keberosFilesList);
		} catch (Exception e) { 
			Log.error(this.getClass(), e.getMessage(), e);
		}
        
        model = this.fillinServerIdentificationForDisplay(serverIP, model);
       
        if(user.hasRight("ADMIN_RIGHTS") || user.hasRight("KERBEROS_ADMINISTRATION_RIGHTS"))
			model.put("KERBEROS", true);
		else
			model.put("KERBEROS", false);
		
		return new ModelAndView(kerberosView, model);
    }
    
    public Map<String, String> getKerberosFile(String inFileName, HttpServletRequest request, HttpServletResponse response, String serverIp) throws CommandExecutionException {
    	StringBuffer errors = new StringBuffer();
    	Map<String, String> fileStatsMap = null;
    	try {
    		
    		StringBuffer buf = new StringBuffer();
    	    String MODE = "text";
    	    String file    = "";
    	    String charsetName = "UTF-8"; // set default to UTF-8
    	    boolean tooLrg = false;
    	    
    	    try {
    	    	String serverIP = sessionMgr.getServerIp(request);
    	    	
    	    	Member member = SystemManager.getMemberByIp(serverIP);
    	    	fileStatsMap = ((IFile)SystemManager.getFileEJB(member).get()).getFileWithStats(inFileName, 4, -1, charsetName);
	            
	            if(isBinaryFile(fileStatsMap, inFileName, request)) {
	            	String binaryExceptionMsg = LocalizedText.getLocalizedString("BINARY_FILE_EXCEPTION_MSG", LocaleContextHolder.getLocale()); 
	            	fileStatsMap.put("BINARY_FILE_EXCEPTION_MSG", binaryExceptionMsg);
	            	throw new Exception(binaryExceptionMsg);
	            }
	            
	            if(fileStatsMap != null)
	            	file = (String)fileStatsMap.get("FILE");
    	    
	            // Determine if this is an XML file based on whether the file starts with '<',
	            // and tries to evaluate to an XML Document.
	            boolean isXMLFile;
	            try {
	                isXMLFile = (file != null && file.trim().startsWith("<") && DOM.parseXML(file)!=null);
	            }
	            catch (Exception e) {
	                isXMLFile = false;
	            }
	            if(file != null) {
	            	buf = new StringBuffer(file);
	            	int maxPostSize = Integer.parseInt(SystemManager.getSystem(serverIp).getBridgeGatePropertyValue("MaxPostSize"));
	            	if( maxPostSize > -1 && maxPostSize < buf.length() ) {
	            		errors.append(LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT1", LocaleContextHolder.getLocale()));
	            		errors.append(" ");
	            		errors.append(LocalizedText.getLocalizedString("MSG_FILE_TOO_LARGE_TO_EDIT2", LocaleContextHolder.getLocale()));
	                    errors.append("<BR>");
	                    buf = new StringBuffer(errors);
	                    tooLrg = true;
	                }
	                else {
	                	if(isXMLFile) {
	                		file = TextUtil.formatStringAsXML(file);
	                		buf = new StringBuffer(file);
	                	}
	                	
	                    tooLrg = false;
	                }
	            }
    	    } catch(Exception e) {
            	Log.error(this.getClass(), e.getMessage(), e);
            }
	        
    	    fileStatsMap.put("FILE_NAME", (inFileName!=null) ? inFileName : "");
    	    
    	    if(!tooLrg)
    	    	fileStatsMap.put( "KERBEROSFILE",  (buf != null && buf.length() > 0) ? buf.toString() : "");

    	    fileStatsMap.put( "MODE", (MODE!=null) ? MODE : "text");
	    } 
	    catch(Exception e) {
        	Log.error(this.getClass(), e.getMessage(), e);
        }
    	return fileStatsMap;
    }
    
	
    public ModelAndView editAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
      
        Map model = new HashMap();    
        try {
        	String accountKey = (String)request.getAttribute("ACCOUNTKEY");
            request.setAttribute("ACCOUNTKEY", URLDecoder.decode(accountKey,"utf8"));
            model.put("ACCOUNTKEY",URLDecoder.decode(accountKey,"utf8"));
            request.getSession().setAttribute("ACCOUNTKEY",URLDecoder.decode(accountKey,"utf8"));
            
            String accountName = (String)request.getAttribute("ACCOUNT_NAME");
            request.setAttribute("ACCOUNT_NAME", accountName);
            model.put("ACCOUNT_NAME", accountName);
            request.getSession().setAttribute("ACCOUNT_NAME", accountName);
            
            String accountValue = (String)request.getAttribute("ACCOUNTVALUE");
            request.setAttribute("ACCOUNTVALUE", accountValue);
            model.put("ACCOUNTVALUE", accountValue);
            request.getSession().setAttribute("ACCOUNTVALUE", accountValue);
            
            String accountFldId = (String)request.getAttribute("ACCOUNTFIELDID");
            request.setAttribute("ACCOUNTFIELDID", accountFldId);
            model.put("ACCOUNTFIELDID", accountFldId);
            request.getSession().setAttribute("ACCOUNTFIELDID", accountFldId);
            
            String mode =  "EDIT";
			request.setAttribute("MODE", mode);
			model.put("MODE", mode);
			request.getSession().setAttribute("MODE", mode);
        } 
        catch (Exception e) {
            Log.debug(this.getClass()," editAccountKey Command Error",e);
            e.printStackTrace();
        }
        return new ModelAndView( getEditAccountKeyView(), model );
    }
    
    
    public ModelAndView savePdc(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
        
        try {
        	
        	try {
    			saveDataConnection(request, response);
        	}catch (Exception ex){
    			if (Log.isDebug(this.getClass())) {
    				Log.debug(this.getClass(), " savePdc() error: ", ex);
    			}
    		}
		} 
        catch (Exception e) {
        	Log.debug(this.getClass()," listWfs Command Error",e);
        	e.printStackTrace();
		}
        return new ModelAndView (new RedirectView("/bridgegate/admin/repomgmt/pdcadmin", false));
    }
    
    
    public ModelAndView editPdc(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
      
        try {
        	
        	Map model = new HashMap();
        	String accountName = (String)request.getAttribute("ACCOUNT_NAME");
        	if(accountName != null) {
        		try {

        			List<PDCWrapper> pdcList = new ArrayList<PDCWrapper>();
        			
        			List pds = null;
        			if (accountName != null && !"ALL".equalsIgnoreCase(accountName)) {
        				String pdcDirection = (String)request.getAttribute("pdcDirection");
        				String connName = (String)request.getAttribute("PDC");
        				String accountId = null;
        				try {
        					AdminPersister ap = AdminPersister.getInstance();
        					accountId = ap.getAccountIdForAccountName(accountName);
        				} catch (Exception e) {
        					Log.debug(this.getClass()," error getting AccountId For AccountName ",e);
        				}

        				String pdc = BridgegatePersister.getInstance().getDataConnection(accountName, connName, pdcDirection);

        				if (pdc != null && !pdc.isEmpty()) {
        					try {
        						pds = parseDataConnections(accountName, pdc);
        					} catch (Exception e) {
        						Log.debug(this.getClass(), " error parsing DataConnections ", e);
        					}
                			
        					if (pds != null && pds.size() == 1) {

        						DataConnection dc = (DataConnection)pds.get(0);
        						PDCWrapper pdcw = new PDCWrapper(accountId, accountName, dc.getName(), dc.getDirection(), dc, dc.getType());
        						if (pdcw != null) {
        							
        							User _sessionUser = (User)sessionMgr.getUser(request);
        							pdcw.setActiveUser(_sessionUser);
        							pdcList.add(pdcw);
        						}
        					}	
        				}
        			}
        			request.setAttribute("PDCLIST", pdcList);
        			model.put("PDCLIST",pdcList);
        			request.getSession().setAttribute("PDCLIST",pdcList);    
        		} 
        		catch (Exception e) {
        			Log.debug(this.getClass()," error getting PDC List ",e);
        		}
        	}
        }
        catch (Exception e) {
        	Log.debug(this.getClass()," listWfs Command Error",e);
        	e.printStackTrace();
        }
        return new ModelAndView( getEditPdcView() );
    }
    
    public ModelAndView deleteAccountKey(HttpServletRequest request, HttpServletResponse response) throws CommandExecutionException {
      
        try {
        	TradingPartnerPersister db = TradingPartnerPersister.getInstance();
        	boolean success = false;
        	String accountKey = (String)request.getAttribute("ACCOUNTKEY");
        	String accountName = (String)request.getAttribute("ACCOUNT_NAME");
        	accountKey = URLDecoder.decode(accountKey, StandardCharsets.UTF_8.toString());
        	success = db.deleteKeyForAccount(accountKey, accountName);
        	if (success){
        		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ACCOUNTKEY_DELETED",LocaleContextHolder.getLocale()));
	            dt.setNextPlaceHolder(accountKey);
	            msger.INFO(dt.getText(),dt.getText());
	            logAccountKeyUserEvent( request,"ACCOUNT_KEY_DELETED");
        	}
        	else {
        		DynamicText dt = new DynamicText(LocalizedText.getLocalizedString("ERR_DELETING_ACCOUNTKEY",LocaleContextHolder.getLocale()));
	            dt.setNextPlaceHolder(accountKey);
	            msger.ERR(dt.getText(),dt.getText());
        	}
        } 
        catch (Exception e) {
        	Log.debug(this.getClass()," deleteAccountKey Command Error",e);
            e.printStackTrace();
        }
        return new ModelAndView (new RedirectView("/bridgegate/admin/repomgmt/accountkeyadmin", false));
    }
    
    
}
