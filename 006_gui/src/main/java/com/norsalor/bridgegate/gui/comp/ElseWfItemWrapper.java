/*
 * Represents an else branch as a workflow item. It holds the ElseItemList and the parent ItemList
 * and shows the ELSE condition icons with its own label. It does no work of its own: execute,
 * getTemplateAttribs and getSessionVarNames all return null. The else-item getters return null
 * when no else list has been set.
 */
package com.norsalor.bridgegate.gui.comp;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.ImageUtil;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.ArrayList;
import java.util.HashMap;

public class ElseWfItemWrapper extends WorkflowItem {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Set through setElseItem. While it is null, getElseItemList and getElseItemListParentItem
	 * both return null.
	 */
	ElseItemList elseItemList;
	/**
	 * The list that contains this else branch, kept apart from the else items themselves.
	 */
	ItemList itemList;

	@Override
	public String getNameAndType() {
		// The label is the localized "ELSE_LIST" text, a space, then the item's name.
		return LocalizedText.getLocalizedString("ELSE_LIST") + " " + this.getName();
	}
	
	public ArrayList getElseItemList() {
		if(elseItemList == null)
			return null;
		
		return elseItemList.getItemList();
	}
	
	public void setElseItem(ElseItemList elseItemList) {
		this.elseItemList = elseItemList;
	}
	
	public ItemList getParentItemList() {
		return itemList;
	}
	
	public void setParentItemList(ItemList itemList) {
		this.itemList = itemList;
	}

	public WFSession execute(WFSession newWfSession) {
		return null;
	}

	public HashMap getTemplateAttribs() {
		return null;
	}

	@Override
	public ArrayList getSessionVarNames(String ididIn) {
		return null;
	}

	@Override
	public String getImagePath16() {
		return ImageUtil.imgConditionELSE16;
	}

	@Override
	public String getImagePath24x16() {
		return ImageUtil.imgConditionELSE24x16;
	}

	@Override
	public String getWithDescrImagePath16() {
		return ImageUtil.imgConditionELSE16;
	}

	public String getImagePath32() {
		return ImageUtil.imgConditionELSE32;
	}
	
	public IWorkflowItem getElseItemListParentItem() {
		IWorkflowItem retVal = null;
		if(elseItemList != null) {
			// The parent item comes from the else list itself, not from the parent ItemList held
			// by this wrapper.
			retVal = elseItemList.getParentItem();
		}
		return retVal ;
	}
}
