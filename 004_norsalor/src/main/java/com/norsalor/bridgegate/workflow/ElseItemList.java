package com.norsalor.bridgegate.workflow;

import com.norsalor.bridgegate.localization.LocalizedText;

/**
 * The else branch of an ItemList: the items that run when the list's conditions fail.
 */
public class ElseItemList extends ItemList
{
	private static final long serialVersionUID = 1L;

	public ElseItemList()
	{
		// ELSE_ITEM_LIST as action and type sets it apart from a plain ItemList.
		setAction("ELSE_ITEM_LIST");
		setType("ELSE_ITEM_LIST");
	}

	@Override
	public String getNameAndType() { return LocalizedText.getLocalizedString("ELSE_ITEM_LIST") + ": " + getName(); }
}
