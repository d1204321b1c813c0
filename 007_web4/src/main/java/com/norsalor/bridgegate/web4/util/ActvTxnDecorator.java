/*
 * Renders cells for a Displaytag table of active transactions whose rows are Workflow objects. The
 * cells are the transaction id, a link to its detail view, the raw and locale-formatted elapsed
 * time, a pause checkbox, and the account, group and workflow names. init stores the request and
 * the AID and ID request attributes, and getTxnIdLink needs all three, so init must run before
 * that column is rendered. getDisplayableStatus is static and does not depend on the row or on
 * init.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.web.util.HtmlUtils;

/**
 * This class provides common functionality to Displaytag Table. This class is
 * be extended in specific purpose to provide specific functionality
 * 
 * 
 */

public class ActvTxnDecorator extends TableDecorator {

  private HttpServletRequest    request;
  /**
   * Stays at the JVM default locale because init never replaces it; getTxnElapsdTmFmtd formats
   * with this locale.
   */
  private Locale                currentLocale =  java.util.Locale.getDefault();
  /**
   * Read from request attributes in init; a missing attribute leaves null, which the link
   * parameters then show as AID=null or ID=null.
   */
  private String                currentAccountId = "";
  private String                currentUserId = "";

  /**
   * <p>This method provides the transaction id of the current row,
   *    or an empty string when there is none.</p>
   *
   * @return String
   */

  public String getTxnId() {
	  // A null row and a null transaction id both give an empty string, so the link text and the
	  // checkbox value are empty rather than "null".
	  return (this.getCurrentRowObject() != null) && (((Workflow)this.getCurrentRowObject()).getTransactionId() != null) ?
              ((Workflow)this.getCurrentRowObject()).getTransactionId() : "";
  }

  public String getTxnIdLink() {
	  String retVal = "";

	  // The raw values are joined as TRANS_ID=..&AID=..&ID=.., and the whole string is encrypted
	  // with the request to form the detail link's query.
	  String eparams = "TRANS_ID=" + getTxnId() + "&" +
		               "AID" + "=" + currentAccountId  + "&" +
	                   "ID" + "=" + currentUserId;
	  QueryCrypt qc = QueryCrypt.getInstance();
      // Only the visible link text is HTML-escaped; the encrypted parameters carry the raw id.
      retVal ="<a href=\"/bridgegate/ops/txn/dtl/view?" + qc.encrypt(request, eparams)+"\" >"+HtmlUtils.htmlEscape(getTxnId()) + "</a>";

	  return retVal;
  }
  
  public String getTxnElapsdTm() {
	  // A null row gives "0"; otherwise the elapsed value is returned unformatted, exactly as
	  // Workflow reports it.
	  return (this.getCurrentRowObject() != null) ?
	          String.valueOf(((Workflow)this.getCurrentRowObject()).getWorkFlowElapseTime()) : "0";
  }
  
  public String getTxnElapsdTmFmtd() {
	  String retVal = "0";
	  
	  // Unlike getTxnElapsdTm this has no null-row check, so a null row throws; a null or empty
	  // formatted string falls back to "0".
	  String stTime = DateUtil.formatTimeString(((Workflow)this.getCurrentRowObject()).getWorkFlowElapseTime(), currentLocale);
	  if ((stTime != null) && (stTime.length() > 0))
		  retVal = stTime;

      return retVal;
 }
  
  public String getTxnAction() {
	  // Every row uses the same id and name, wfpause, with the transaction id as value, so a form
	  // submit sends one wfpause value per checked row.
	  String retVal = "<input type=\"checkbox\" id=\"wfpause\" name=\"wfpause\" value=\""+HtmlUtils.htmlEscape(getTxnId())+"\" style=\"font-size:10px;   font-family: Verdana, Arial, Helvetica, sans-serif;\">";
	  
	  return retVal;
  }
  public String getTxnAccountName()
  {
	  String retVal = "";
	  if(this.getCurrentRowObject() != null){
		   if(((Workflow)this.getCurrentRowObject()).getAccountName()!= null){
			       retVal = ((Workflow)this.getCurrentRowObject()).getAccountName();
		   }
	  }
	  return retVal;
  }
  public String getTxnWorkflowGroup()
  {
	  String retVal = "";
	  if(this.getCurrentRowObject() != null){
		   if(((Workflow)this.getCurrentRowObject()).getWorkflowGroupName()!= null){
			       retVal = ((Workflow)this.getCurrentRowObject()).getWorkflowGroupName();
		   }
	  }
	  return retVal;
  }
  public String getTxnWorkflowName()
  {
	  String retVal = "";
	  if(this.getCurrentRowObject() != null){
		   if(((Workflow)this.getCurrentRowObject()).getName()!= null){
			       retVal = ((Workflow)this.getCurrentRowObject()).getName();
		   }
	  }
	  return retVal;
  }
  public static String getDisplayableStatus(String status) {
	  	// The image path always starts with /images/en/4.0 whatever the session locale, and it is
	  	// not prefixed with the context path.
	  	String imgPath = "/images/en/4.0" + WorkflowItem.getStatusImagePath16(status);
        return "<img src=\"" + imgPath + "\" border=0>";	
  }
  public String getWfId(){
	  String retVal = "";
	  if(this.getCurrentRowObject() != null){
		   if(((Workflow)this.getCurrentRowObject()).getTransactionId()!= null){
			       retVal = ((Workflow)this.getCurrentRowObject()).getTransactionId();
		   }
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

		// The request is used without a null check, so a null request throws on the attribute
		// reads below.
		request= (HttpServletRequest)context.getRequest();
		
		currentAccountId = (String)request.getAttribute("AID");
        currentUserId = (String)request.getAttribute("ID");
		
	}
}
