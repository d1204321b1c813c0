/*
 * Renders display-tag table cells for trading partner rows as HTML fragments: checkboxes, radio
 * buttons, text inputs and textareas filled from the current row. init runs first for each table.
 * It captures the request, the userperm attribute and the menu action map, and the cell getters
 * then read that shared state to decide whether a control is disabled, read-only or emitted at
 * all. A row is either a TradingPartnerInfo or a HashMap keyed by field key, and several getters
 * branch on which one it is. Row-derived values placed into markup go through htmlEscape first.
 */
package com.norsalor.bridgegate.web4.util;

import com.norsalor.bridgegate.accountMgt.TradingPartnerInfo;
import com.norsalor.util.log.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;
import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.ServletRequestUtils;

public class TradingPartnerDecorator extends TableDecorator {

	/**
	 * Set in init from the page context; getCheckbox reads the select-all request parameter from
	 * it.
	 */
	private HttpServletRequest request;
	private String imagesRoot = "";
	private String currentAccountId = "";
	private String currentUserId = "";
	/**
	 * Menu action codes taken from the MNU_ACTN_GROUP attribute. A code counts as granted when it
	 * maps to a non-null value; the values themselves are never read.
	 */
	private Map actionsMap = null;
	/**
	 * Permission level from the request's userperm attribute. isDisabled and
	 * isDisabledForModifyOnly compare it case-insensitively, and null leaves every control
	 * enabled.
	 */
	private String userperm = "";
	

	public TradingPartnerDecorator() {
		super();
	}

	/**
	 * Only an explicit false loadTpSelectAll parameter renders the box unchecked. An absent
	 * parameter gives null, so the box is checked. If binding fails, the stack trace is printed
	 * and the cell is an empty string.
	 */
	public String getCheckbox() {
		StringBuffer retVal = new StringBuffer();

		Boolean selectAllValue;
		try {
			selectAllValue = ServletRequestUtils.getBooleanParameter(request, "loadTpSelectAll");

			if(null !=  selectAllValue && !selectAllValue) {

				retVal.append("<input type=\"checkbox\" id=\""+htmlEscape(this.buildCheckboxValue())+"\" class=\"tpName\" name=\"tpName\" value=\""+htmlEscape(this.buildCheckboxValue())+"\" />");
			}else {

				retVal.append("<input type=\"checkbox\" id=\""+htmlEscape(this.buildCheckboxValue())+"\" checked=\"checked\" class=\"tpName\" name=\"tpName\" value=\""+htmlEscape(this.buildCheckboxValue())+"\" />");
			}

		} catch (ServletRequestBindingException e) {
			e.printStackTrace();
		}

		return retVal.toString();
	}

	/**
	 * Uses the row's toString, so the checkbox id and value are the same text; a null row gives an
	 * empty value.
	 */
	public String buildCheckboxValue() {

		StringBuffer retVal = new StringBuffer();

		String value = null != getCurrentRowObject() ? getCurrentRowObject().toString() : "";

		retVal.append(value);

		return retVal.toString();
	}

	public String getName() {
		return null != getCurrentRowObject() ? getCurrentRowObject().toString() : "";
	}
	
	public String getAccountFieldId() {
		return null != getCurrentRowObject() && ((TradingPartnerInfo)getCurrentRowObject()).getAccountFieldId() != null ? ((TradingPartnerInfo)getCurrentRowObject()).getAccountFieldId() : "";
	}
	
	public String getTradingId() {
		return null != getCurrentRowObject() ? getCurrentRowObject().toString() : "";
	}
	
	/**
	 * Returns the last key the map iterator yields; for a one-entry map that is its only key, and
	 * an empty map gives an empty string. The cast sits outside the try, so only failures during
	 * iteration are caught and logged.
	 */
	public String getFieldKey() {
		HashMap tpMap = (HashMap)getCurrentRowObject();
		Iterator itr=null;
		String tpKey="";
		
		try {
			itr=tpMap.keySet().iterator();
			while(itr.hasNext()){
				tpKey = (String) itr.next();
			}
		}catch(Exception ex) {
			Log.debug(this.getClass()," getFieldKey() "+ex.getMessage());
		}
		return (tpKey != null ? tpKey : "");
	}
	
	public String getTpiKeyAction() {
			
		String retVal = "";
		if(getCurrentRowObject() != null) {
			// The radio value is the escaped field key, so the submitted selection identifies the
			// chosen row.
			retVal += "<input type=\"radio\" id=\"tp\" class=\"tp\" " +isDisabled()+" name=\"tpkeyradiobtn\" value=\""+htmlEscape(this.getTpiFieldKey())+"\" onclick=\"showHideCloudLinks();\" required/>";
		}
		
		return retVal;
	}
    
	
	/**
	 * viewOnly and modifyValue, in any case, return the bare attribute disabled. Any other value,
	 * including null, returns an empty string that leaves the control enabled.
	 */
	private String isDisabled() {
		if(null != userperm && (userperm.equalsIgnoreCase("viewOnly") || userperm.equalsIgnoreCase("modifyValue"))) {
			return "disabled";
		}else {
			return "";
		}
	}
	
	/**
	 * Narrower than isDisabled: only viewOnly disables here.
	 */
	private String isDisabledForModifyOnly() {
		if(null != userperm && userperm.equalsIgnoreCase("viewOnly")) {
			return "disabled";
		}else {
			return "";
		}
	}
	
	/**
	 * escapeHtml from commons-lang leaves apostrophes unescaped, so they are replaced with &#39;.
	 * Several attributes below are quoted with single quotes and rely on this. A null input comes
	 * back as null.
	 */
	private static String htmlEscape(String value) {
		if (value == null) {
			return null;
		}
		return StringEscapeUtils.escapeHtml(value).replace("'", "&#39;");
	}
	
	public String getTpiFieldKey() {
		
		String retVal = "";
	
		// A null row is not an instance, so it falls into the map branch. There keySet throws
		// inside the try, and the result stays an empty string.
		if(getCurrentRowObject() instanceof TradingPartnerInfo) {
			retVal = null != getCurrentRowObject() && ((TradingPartnerInfo)getCurrentRowObject()).getFieldKey() != null ? ((TradingPartnerInfo)getCurrentRowObject()).getFieldKey() : "";
		}else {
			HashMap tpMap = (HashMap)getCurrentRowObject();
			Iterator itr=null;
			String tpKey="";
			
			try {
				itr=tpMap.keySet().iterator();
				while(itr.hasNext()){
					tpKey = (String) itr.next();
				}
			}catch(Exception ex) {
				Log.debug(this.getClass()," getTpiFieldKeyROArea() "+ex.getMessage());
			}
			
			retVal = tpKey != null ? tpKey : "";
		}
		
		return retVal;
	}
	
	public String getTpiEditableFieldValue() {
		String retVal = "";
		if(getCurrentRowObject() != null) {
			retVal += "<input type=\"text\" value=\""+htmlEscape(this.getTpiFieldValue())+"\" "
					+ " disabled=\"true\" id=\"tpKeyValue\" class=\"tpClass\" name=\"tpKeyValue\" "
					+ " style=\"background:#BEBEBE\" />";
		}
		return retVal;
	}
	
	public String getTpiFieldValue() {
		
		String retVal = "";
		
		// For a map row this returns the last key, not a value, the same result getTpiFieldKey
		// gives for that row.
		if(getCurrentRowObject() instanceof TradingPartnerInfo) {
			retVal = null != getCurrentRowObject() && ((TradingPartnerInfo)getCurrentRowObject()).getFieldValue() != null ? ((TradingPartnerInfo)getCurrentRowObject()).getFieldValue() : "";
		}else {
			HashMap tpMap = (HashMap)getCurrentRowObject();
			Iterator itr=null;
			String tpKey="";
			
			try {
				itr=tpMap.keySet().iterator();
				while(itr.hasNext()){
					tpKey = (String) itr.next();
				}
			}catch(Exception ex) {
				Log.debug(this.getClass()," getTpiFieldValueROArea() "+ex.getMessage());
			}
			
			retVal = tpKey != null ? tpKey : "";
		}
		
		return retVal;
	}
	
	public String getTpiFieldKeyROArea() {
		
		String retVal = "";
		
		if(getCurrentRowObject() instanceof TradingPartnerInfo) {
			retVal = null != getCurrentRowObject() && ((TradingPartnerInfo)getCurrentRowObject()).getFieldKey() != null ? ((TradingPartnerInfo)getCurrentRowObject()).getFieldKey() : "";
		}else {
			HashMap tpMap = (HashMap)getCurrentRowObject();
			Iterator itr=null;
			String tpKey="";
			
			try {
				itr=tpMap.keySet().iterator();
				while(itr.hasNext()){
					tpKey = (String) itr.next();
				}
			}catch(Exception ex) {
				Log.debug(this.getClass()," getTpiFieldKeyROArea() "+ex.getMessage());
			}
			
			retVal = tpKey != null ? tpKey : "";
		}
		
		// Only TradingPartnerInfo rows contribute an account field id, so for a map row the
		// textarea id and name are just TP_KEY.
		String accountFieldId = getCurrentRowObject() instanceof TradingPartnerInfo ? getAccountFieldId() : "";
		return "<textarea id='TP_KEY"+htmlEscape(accountFieldId)+"' name='TP_KEY"+htmlEscape(accountFieldId)+"' rows=\"4\" cols=\"50\" "
		              + " wrap='soft' style=\"font-size:10px;"
		              + " font-family: Verdana, Arial, "
		              + "Helvetica, sans-serif;\" readonly=\"true\" >"
		              +htmlEscape(retVal)+"</textarea>";
	}
	
	/**
	 * Casts without a null check, so it expects a TradingPartnerInfo row. The key appears in the
	 * id, in the name and as the value, and the input is always rendered disabled.
	 */
	public String getFieldKeyInput() {
		TradingPartnerInfo tp = (TradingPartnerInfo)getCurrentRowObject();
		String tpKey = tp.getFieldKey();
		String disabled = "disabled";
		return "<input id='NEW_TP_KEY"+htmlEscape(tpKey)+"' "+disabled+" type=\"text\" MAXLENGTH=\"200\" size=\"50\" name='NEW_TP_KEY"+htmlEscape(tpKey)+
				"' value='"+htmlEscape(tpKey)+"' style=\"font-size:10px;   font-family: Verdana, Arial, Helvetica, sans-serif;\">";
	}
	
	public String getFieldValue() {
		return null != getCurrentRowObject() && ((TradingPartnerInfo)getCurrentRowObject()).getFieldValue() != null ? ((TradingPartnerInfo)getCurrentRowObject()).getFieldValue() : "";
	}
	
	public String getFieldValueInput() {
		String value = null != getCurrentRowObject() && ((TradingPartnerInfo)getCurrentRowObject()).getFieldValue() != null ? ((TradingPartnerInfo)getCurrentRowObject()).getFieldValue() : "";
		String retValue = "";
		// The textarea is editable only when either of these action codes is in the menu action
		// map. actionsMap is null unless init found MNU_ACTN_GROUP, and then the textarea is
		// read-only.
		if(actionsMap != null && (actionsMap.get("4_c_1_c") != null || actionsMap.get("6_c_1_c") != null))
			retValue = "<textarea class=\"tpClass\" id='NEW_TP_KEY_VAL"+htmlEscape(getAccountFieldId())+"' name='NEW_TP_KEY_VAL"+htmlEscape(getAccountFieldId())+"' rows=\"4\" cols=\"50\" "
					  + " wrap='soft' onKeyDown=\"limitText(this,200);\" onKeyUp=\"limitText(this,200);\" "
					  + " style=\"font-size:10px;   font-family: Verdana, Arial, "
					  + "Helvetica, sans-serif;width: 218px; height: 26px;\">"
					  +htmlEscape(value)+"</textarea>";
		else
			retValue = "<textarea class=\"tpClass\" readonly id='NEW_TP_KEY_VAL"+htmlEscape(getAccountFieldId())+"' name='NEW_TP_KEY_VAL"+htmlEscape(getAccountFieldId())+"' rows=\"4\" cols=\"50\" "
				  + " wrap='soft' onKeyDown=\"limitText(this,200);\" onKeyUp=\"limitText(this,200);\" "
				  + " style=\"font-size:10px;   font-family: Verdana, Arial, "
				  + "Helvetica, sans-serif;width: 218px; height: 26px;\">"
				  +htmlEscape(value)+"</textarea>";
		
		return retValue;
	}
	
	public String getTpiSearchable() {
		return null != getCurrentRowObject() && ((TradingPartnerInfo)getCurrentRowObject()).getSearchable() != null ? ((TradingPartnerInfo)getCurrentRowObject()).getSearchable() : "";
	}
	
	public String getTpiUnique() {
		return null != getCurrentRowObject() && ((TradingPartnerInfo)getCurrentRowObject()).getUnique() != null ? ((TradingPartnerInfo)getCurrentRowObject()).getUnique() : "";
	}
	
	/**
	 * Map rows hold an attribute list per key: index 0 is read here and index 1 in getUnique. The
	 * last entry iterated wins. A list too short throws inside the try, leaving the value from an
	 * earlier entry or an empty string.
	 */
	public String getSearchable() {
		HashMap tpMap = (HashMap)getCurrentRowObject();
		Iterator itr=null;
		String tpKey=""; 
		String searchable ="";
		
		try {
			itr=tpMap.keySet().iterator();
			while(itr.hasNext()){
				tpKey = (String) itr.next();
				List<String> attributeList = (List)tpMap.get(tpKey);
				searchable = attributeList.get(0);
			}
		}catch(Exception ex) {
			Log.debug(this.getClass()," getSearchable() "+ex.getMessage());
		}
		return (searchable != null ? searchable : "");
	}
	
	public String getSearchableInput() {
	
		String retVal = "";
		TradingPartnerInfo tpObj = (TradingPartnerInfo)getCurrentRowObject();
		String tpKey = htmlEscape(getTpiFieldKey());
		String searchable = tpObj.getSearchable();
		
		// Y in any case checks the box; any other value, including null, leaves it unchecked. Both
		// branches still apply isDisabled.
		if (searchable != null && searchable.equalsIgnoreCase("Y")) {
			retVal = "<input type=\"checkbox\" CHECKED id=\"NEW_TP_KEY_SRCH"+tpKey+"\" name=\"NEW_TP_KEY_SRCH"+tpKey+"\" "+isDisabled()+" value=\"\" style=\"font-size:10px;   font-family: Verdana, Arial, Helvetica, sans-serif;\">";
		} else {
			retVal = "<input type=\"checkbox\" id=\"NEW_TP_KEY_SRCH"+tpKey+"\" name=\"NEW_TP_KEY_SRCH"+tpKey
					+ "\" value=\"\" style=\"font-size:10px;   font-family: Verdana, Arial, Helvetica, sans-serif;\""+isDisabled()+">";
		}
		return retVal;
	}
	
	public String getUnique() {
		HashMap tpMap = (HashMap)getCurrentRowObject();
		Iterator itr=null;
		String tpKey=""; 
		String unique ="";
		
		try {
			itr=tpMap.keySet().iterator();
			while(itr.hasNext()){
				tpKey = (String) itr.next();
				List<String> attributeList = (List)tpMap.get(tpKey);
				unique = attributeList.get(1);
			}
		}catch(Exception ex) {
			Log.debug(this.getClass()," getUnique() "+ex.getMessage());
		}
		return (unique != null ? unique : "");
	}
	
	public String getNewName() {

		String retVal = "";
		String name = null != getCurrentRowObject() ? getCurrentRowObject().toString() : "";
		
		// Without action code 3_c_1_c, or without an action map at all, the cell is empty rather
		// than a read-only field.
		if(actionsMap != null && actionsMap.get("3_c_1_c") != null)
			retVal = "<input id=\"tradingPartnerId\" type=\"text\" MAXLENGTH=\"30\" size=\"30\" name='tradingPartnerId' value=\""+htmlEscape(name)+"\" style=\"font-size:10px;   font-family: Verdana, Arial, Helvetica, sans-serif;\">";

		return retVal;
	}
	
	public String getUniqueInput() {
		
		String retVal = "";
		TradingPartnerInfo tpObj = (TradingPartnerInfo)getCurrentRowObject();
		String tpKey = htmlEscape(getTpiFieldKey());
		String unique = tpObj.getUnique();
		
		if (unique != null && unique.equalsIgnoreCase("Y")) {
			retVal = "<input type=\"checkbox\" "+isDisabled()+" CHECKED id=\"NEW_TP_KEY_UNIQUE"+tpKey+"\" name=\"NEW_TP_KEY_UNIQUE"+tpKey
					+"\" value=\"\" style=\"font-size:10px;   font-family: Verdana, Arial, Helvetica, sans-serif;\">";
		} else {
			retVal = "<input type=\"checkbox\"  "+isDisabled()+" id=\"NEW_TP_KEY_UNIQUE"+tpKey+"\" name=\"NEW_TP_KEY_UNIQUE"+tpKey
					+"\" value=\"\" style=\"font-size:10px;   font-family: Verdana, Arial, Helvetica, sans-serif;\">";
		}
		return retVal;
	}

	/**
	 * The radio is disabled through isDisabled for viewOnly or modifyValue users. Its group name
	 * tpradiobtn keeps it separate from the key and values radios.
	 */
	public String getAction() {
		
		String retVal = "";
		if(getCurrentRowObject() != null) {
			retVal += "<input type=\"radio\" id=\"tp\" " +isDisabled()+" class=\"tp\" name=\"tpradiobtn\" value=\""+htmlEscape(this.buildRadioBtnValue())+"\" required/>";
		}
		return retVal;
	}
	
	/**
	 * Unlike getAction, this radio ignores userperm and calls makeTextBoxEditable on click. It
	 * uses its own group name, tpradiovaluesbtn.
	 */
	public String getEditValuesAction() {
		
		String retVal = "";
		if(getCurrentRowObject() != null) {
			retVal += "<input type=\"radio\" id=\"tp\" class=\"tp\" name=\"tpradiovaluesbtn\" value=\""+htmlEscape(this.buildRadioBtnValue())+"\" onclick=\"makeTextBoxEditable();\" required/>";
		}
		
		return retVal;
	}

	public String buildRadioBtnValue() {
		return (null != getCurrentRowObject() ? getCurrentRowObject().toString() : "");
	}

	@Override
	public void init(PageContext context, Object decorated,
			TableModel tableModel) {

		// The base init is kept so the inherited row access is set up before this class adds its
		// own state.
		super.init(context, decorated, tableModel);
		request = (HttpServletRequest) context.getRequest();

		if (request != null) {
			this.imagesRoot = request.getContextPath();
			this.currentAccountId = (String) request.getAttribute("AID");
			this.currentUserId = (String) request.getAttribute("ID");
			this.userperm = (String)request.getAttribute("userperm");
		}
		
		// findAttribute searches page, request, session and application scope in that order.
		// synchronizedMap wraps the found map as a view rather than copying it.
		if(context.findAttribute("MNU_ACTN_GROUP") !=null){
			actionsMap = Collections.synchronizedMap((Map) context.findAttribute("MNU_ACTN_GROUP"));
		}
		
	}


}
