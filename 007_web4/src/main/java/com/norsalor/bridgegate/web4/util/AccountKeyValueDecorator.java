/*
 * Renders cells for a Displaytag table whose rows are strings in the form key~value, split by
 * their toString() output. getAccountKey takes the text before the first '~', and getAccountValue
 * takes the text between the first and second '~'. getCheckbox uses the whole row text as the
 * checkbox value. init must run first because getCheckbox reads the stored request.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.util.Collections;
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

public class AccountKeyValueDecorator extends TableDecorator {

  private HttpServletRequest    request;
  private Locale                currentLocale =  java.util.Locale.getDefault();
  private String                imagesRoot = "";
  private String                currentAccountId = "";
  private String                currentUserId = "";
  private Map                   actionsMap = null;
    
  /**
   * <p>This method provides the row checkbox, checked unless loadAkSelectAll is false.</p>
   * @return String
   */
  
  
  public String getCheckbox(){
	  
	  StringBuffer retVal = new StringBuffer();
	  try {
	  // An absent parameter gives null and checks the box; only a value read as false leaves it
	  // unchecked.
	  Boolean selectAllValue =  ServletRequestUtils.getBooleanParameter(request, "loadAkSelectAll");
	  // The escaped row text is both id and value, so on form submit each checked box sends the
	  // full key~value string under akName.
	  String checkboxValue = HtmlUtils.htmlEscape(buildCheckboxValue());
	    if(null != selectAllValue && !selectAllValue){
	    	 retVal.append("<input type=\"checkbox\" id=\""+ checkboxValue +"\" class=\"akName\" name=\"akName\" value=\""+checkboxValue+"\" />");
	    } else {
	          retVal.append("<input type=\"checkbox\" id=\""+ checkboxValue +"\" checked=\"checked\" class=\"akName\" name=\"akName\" value=\""+checkboxValue+"\" />");
	    }
	  } catch (ServletRequestBindingException e) {
		  // A binding failure prints the stack trace and leaves the cell empty.
		  e.printStackTrace();
	  }
	    	  
      return retVal.toString();
  }
  public String buildCheckboxValue(){
	   StringBuffer retVal = new StringBuffer();
	   // A null row yields an empty value instead of calling toString().
	   String value = (this.getCurrentRowObject()!= null) ? this.getCurrentRowObject().toString() : "";
	   retVal.append(value);
	   return retVal.toString();
  }
  
  public String getAccountKey() {

		  String retVal = "";
		    if(this.getCurrentRowObject() != null) {
		    	
				String accountKeyValue = this.getCurrentRowObject().toString();
				if (accountKeyValue.contains("~")){
					retVal = accountKeyValue.split("~")[0];
				} else retVal = accountKeyValue;
			}

		    return retVal;

  }

  public String getAccountValue() {
	  String retVal = "";
	  if(this.getCurrentRowObject() != null) {
		  
		String accountKeyValue = this.getCurrentRowObject().toString();
		if (accountKeyValue.contains("~")){
			// split drops trailing empty strings, so "host~" gives ["host"] and the length check
			// returns an empty value.
			String[] retVals = accountKeyValue.split("~");
			// Only the second piece is used: "a~b~c" gives "b" and "c" is ignored.
			retVal = (retVals.length > 1) ? retVals[1] : "";
		} else retVal = "";
	}
	 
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
		
		// findAttribute searches page, request, session and application scope; the found map is
		// wrapped as a synchronized view, not copied.
		if ((context != null) && (context.findAttribute("MNU_ACTN_GROUP") != null))
		   actionsMap = Collections.synchronizedMap((Map)context.findAttribute("MNU_ACTN_GROUP"));

	}
}
