/*
 * Renders cells for a Displaytag table of account keys. Most columns read a TradingPartnerInfo
 * row, the checkbox column uses the row's toString(), and the two "new" columns read a HashMap
 * row. init stores the request, the session locale, the context path, the AID and ID request
 * attributes and the MNU_ACTN_GROUP permission map, and every link builder depends on these
 * values. The edit and delete links URL-encode key, account name and value into one parameter
 * string and pass it to QueryCrypt.encrypt with the request to form the query string.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.util.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;
import org.springframework.web.util.HtmlUtils;

/**
 * This class provides common functionality to Displaytag Table. This class is
 * be extended in specific purpose to provide specific functionality
 * 
 */

public class AccountKeyDecorator extends TableDecorator {

  /**
   * Set in init; getCheckbox and every QueryCrypt.encrypt call read it, so init must run before
   * any column is rendered.
   */
  private HttpServletRequest    request;
  private Locale                currentLocale =  java.util.Locale.getDefault();
  /**
   * Context path of the web application, prefixed to icon paths so the delete image resolves when
   * the application is not deployed at the root.
   */
  private String                imagesRoot = "";
  private String                currentAccountId = "";
  private String                currentUserId = "";
  /**
   * Stays null when no MNU_ACTN_GROUP attribute exists, and in that case getDelAccountKeyLink
   * returns an empty string.
   */
  private Map                   actionsMap = null;
    
  /**
   * <p>This method provides the row checkbox, checked unless loadAkSelectAll is false.</p>
   * @return String
   */
  
  
  public String getCheckbox(){
	  
	  StringBuffer retVal = new StringBuffer();
	  try {
	  // getBooleanParameter returns null when the parameter is absent, so a missing parameter
	  // checks the box and only a value read as false leaves it unchecked.
	  Boolean selectAllValue =  ServletRequestUtils.getBooleanParameter(request, "loadAkSelectAll");
	  // The same escaped text is used as both id and value, so two rows with equal toString()
	  // output get the same id.
	  String checkboxValue = HtmlUtils.htmlEscape(buildCheckboxValue());
	    if(null != selectAllValue && !selectAllValue){
	    	 retVal.append("<input type=\"checkbox\" id=\""+ checkboxValue +"\" class=\"akName\" name=\"akName\" value=\""+checkboxValue+"\" />");
	    } else {
	          retVal.append("<input type=\"checkbox\" id=\""+ checkboxValue +"\" checked=\"checked\" class=\"akName\" name=\"akName\" value=\""+checkboxValue+"\" />");
	    }
	  } catch (ServletRequestBindingException e) {
		  // On a binding failure the stack trace is printed and the cell is empty.
		  e.printStackTrace();
	  }
	    	  
      return retVal.toString();
  }
  public String buildCheckboxValue(){
	   StringBuffer retVal = new StringBuffer();
	   // The checkbox value is whatever the row class's toString() produces; a null row gives an
	   // empty value.
	   String value = (this.getCurrentRowObject()!= null) ? this.getCurrentRowObject().toString() : "";
	   retVal.append(value);
	   return retVal.toString();
  }
  
  public String getAccountName() {

	    String retVal = "";
	    
			    if(this.getCurrentRowObject() != null) {
					// This column and the next two cast the row to TradingPartnerInfo; a null row
					// gives an empty string instead.
					retVal = ((TradingPartnerInfo)this.getCurrentRowObject()).getAccountName();
				}

			    return retVal;

  }
  
  public String getAccountKey() {

		  String retVal = "";
		    if(this.getCurrentRowObject() != null) {
				retVal = ((TradingPartnerInfo)this.getCurrentRowObject()).getFieldKey();
			}

		    return retVal;

  }

  public String getAccountValue() {

	    String retVal = "";
	    if(this.getCurrentRowObject() != null) {
			retVal = ((TradingPartnerInfo)this.getCurrentRowObject()).getFieldValue();
		}

	    return retVal;

  }
  public String getAction() {

	    String retVal = "";
	    if(this.getCurrentRowObject() != null) {
	    	      // Key, name and value are URL-encoded one by one so that a separator inside them
	    	      // cannot split the parameter string, e.g. a key a&b becomes a%26b; the field id
	    	      // is appended as it is.
	    	      String eparams = "ACCOUNTKEY=" + encodeString(((TradingPartnerInfo)this.getCurrentRowObject()).getFieldKey()) + "&" + 
	    			               "ACCOUNT_NAME" + "=" + encodeString(((TradingPartnerInfo)this.getCurrentRowObject()).getAccountName()) + "&" +
	    			               "ACCOUNTVALUE" + "=" + encodeString(((TradingPartnerInfo)this.getCurrentRowObject()).getFieldValue()) + "&" +
	    			               "ACCOUNTFIELDID" + "=" + ((TradingPartnerInfo)this.getCurrentRowObject()).getAccountFieldId() + "&actionReq=EDIT";
   	            QueryCrypt qc = QueryCrypt.getInstance();

  			    // The encrypted parameter string becomes the whole query of the edit link, and the
  			    // link text comes from the session locale.
  			    retVal ="<a href=\"/bridgegate/admin/repomgmt/accountkeyadmin/edit?" + qc.encrypt(request, eparams)+"\" >"+LocalizedText.getLocalizedString("EDIT", currentLocale) + "</a>&nbsp;&nbsp;";
			    
			}
		    return retVal;

  }

  
  /**
   * Always returns an empty string, so no extra CSS class is added to any row.
   */
  public String addRowClass() {

			    String retVal = "";
			    return retVal;
  }
  
  
  /**
	 * Interface method to init session state
	 * @param context
	 * @param decorated
	 * @param model
	 */
	@Override
	public void init(PageContext context, Object decorated, TableModel tableModel) {
		super.init(context, decorated, tableModel);

		request= (HttpServletRequest)context.getRequest();
		if(request != null) {
              SessionManager sm = new SessionManager();
              if(sm != null)
                  currentLocale = sm.getSessionLocale(request);
              imagesRoot = request.getContextPath();
              currentAccountId = (String)request.getAttribute("AID");
              currentUserId = (String)request.getAttribute("ID");
		}
		
		// findAttribute searches page, request, session and application scope in that order;
		// synchronizedMap wraps the found map without copying it.
		if ((context != null) && (context.findAttribute("MNU_ACTN_GROUP") != null))
		   actionsMap = Collections.synchronizedMap((Map)context.findAttribute("MNU_ACTN_GROUP"));

	}
	

	/**
	 * If encoding throws, the input is returned unchanged; a null input makes encode throw, so
	 * null comes back and is concatenated as the text "null".
	 */
	public String encodeString(String inVal) {

		String retVal = inVal;
		try {
			retVal =java.net.URLEncoder.encode(inVal,"UTF-8");
		}
		catch(Throwable t) {
		}

		return retVal;
	}

	
	 public String getDelAccountKeyLink() {
		  String retVal = "";

		  // The parameters are built and the row is cast before the permission check, so a
		  // non-TradingPartnerInfo row throws even when no link would be shown.
		  String eparams = "ACCOUNTKEY=" + encodeString(((TradingPartnerInfo)this.getCurrentRowObject()).getFieldKey()) + "&" + 
   			               "ACCOUNT_NAME" + "=" + encodeString(((TradingPartnerInfo)this.getCurrentRowObject()).getAccountName()) + "&" +
   			               "ACCOUNTVALUE" + "=" + encodeString(((TradingPartnerInfo)this.getCurrentRowObject()).getFieldValue()) + "&" +
   			               "ACCOUNTFIELDID" + "=" + ((TradingPartnerInfo)this.getCurrentRowObject()).getAccountFieldId() + "&actionReq=DELETE";
	
      	  // the delete link is only shown when the delete action is granted
		  if(actionsMap != null && actionsMap.get("2_b_5_c") !=  null) {
			  QueryCrypt qc = QueryCrypt.getInstance();
			  // The confirmation texts use the Spring LocaleContextHolder locale rather than
			  // currentLocale, and the browser follows the link only when confirmation(...)
			  // returns true.
			  retVal = "<a href=\"/bridgegate/admin/repomgmt/accountkeyadmin/del?" + qc.encrypt(request, eparams) + "\" " +
           			 "onClick=\"return confirmation('accountKeyForm','"+LocalizedText.getLocalizedString("DELETE_ACCOUNTKEY_CONF1",  org.springframework.context.i18n.LocaleContextHolder.getLocale())+"','"+ LocalizedText.getLocalizedString("DELETE_ACCOUNTKEY_CONF2", org.springframework.context.i18n.LocaleContextHolder.getLocale())+"');\"><img src=\"" + imagesRoot + "/images/icons/delete.gif\" border=\"0\"></a>";
		  }
		    return retVal;

}
	 
	 /**
	  * For rows that have not been saved yet; the link only removes the row from table0 in the
	  * page, sends no request to the server and has no permission check.
	  */
	 public String getDelNewAccountKeyLink() {
		  String retVal = "";
		  retVal = "<a href=\"#\" onClick=\"removeRow('table0', this);\">" 
		           + "<img src=\"" + imagesRoot + "/images/icons/delete.gif\" border=\"0\"></a>";
		  return retVal;

}
	 
	 public String getNewAccountKey()
     {
		  String retVal = "";
		  HashMap accountKeyMap = new HashMap();
		  if(this.getCurrentRowObject() != null) {
				// The row must be a HashMap; any other non-null row type throws ClassCastException
				// here, outside the try block.
				accountKeyMap = (HashMap)this.getCurrentRowObject();
				
			}
	   	     String accountKey = "";
	   	     String name;
	   	     
	   	     try{
			   	     Iterator itr = accountKeyMap.keySet().iterator(); 
			   	     while(itr.hasNext()){
			   	     	// Only the last key in iteration order is kept, so a one-entry map {k=v}
			   	     	// shows k, and an empty map leaves the field empty.
			   	     	accountKey =  (String) itr.next();
			   	     }
	   	     } catch(Exception ex){
	   	     	Log.debug(this.getClass(), " getNewAccountKey() " +  ex.getMessage());
	   	     }
	   	     
	   	     // Guards against a null key stored in the map, which would otherwise be escaped as
	   	     // null.
	   	     name= (accountKey != null) ?accountKey:"";
	   	     retVal = "<input id=\"NEW_ACCOUNT_KEY\" type=\"text\" MAXLENGTH=\"200\" size=\"50\" name=\"NEW_ACCOUNT_KEY\" value=\""+ HtmlUtils.htmlEscape(name) +"\" >";
		      
		    return retVal;

   }
	 
	 public String getNewAccountValue()
     {
		  String retVal = "";
		  HashMap accountValueMap = new HashMap();
		  if(this.getCurrentRowObject() != null) {
				accountValueMap = (HashMap)this.getCurrentRowObject();
				
			}
	   	     String accountValue = "";
	   	     String value;
	   	     
	   	     try{
			   	     Iterator itr = accountValueMap.keySet().iterator(); 
			   	     while(itr.hasNext()){
			   	 
			   	    	// Keeps the value of the last key in iteration order, which for an
			   	    	// unchanged map is the same entry whose key getNewAccountKey shows.
			   	    	accountValue =  (String) accountValueMap.get(itr.next());
			   	     }
	   	     } catch(Exception ex){
	   	     	Log.debug(this.getClass(), " getNewAccountValue() " +  ex.getMessage());
	   	     }
	   	     
	   	     // The field is empty when the row is null, the map is empty or the kept value is
	   	     // null.
	   	     value = (accountValue != null) ?accountValue:"";
	   	     retVal = "<input id=\"NEW_ACCOUNT_VALUE\" type=\"text\" MAXLENGTH=\"200\" size=\"50\" name=\"NEW_ACCOUNT_VALUE\" value=\""+ HtmlUtils.htmlEscape(value) +"\" >";
		
		    return retVal;

   }
}
