package com.norsalor.bridgegate.gui.screen.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.norsalor.bridgegate.gui.json.WorkflowJsonData;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import org.junit.Test;

/** The visual workflow view's JSON, read back as the view's model reads it. */
public class VisualWorkflowJsonTest {

	static <T extends WorkflowItem> T item(T item, String id, String name) {
		item.setId(id);
		item.setName(name);
		return item;
	}

	@Test
	public void itemsListsAndElsePartsLinkInRunOrder() throws Exception {
		Workflow wf = item(new Workflow(), "1", "orders");
		ItemList list = item(new ItemList(), "12", "BigOrders");
		list.addItemToList(item(new SendData(), "13", "WriteBig"));
		ElseItemList elseItems = new ElseItemList();
		elseItems.addItemToList(item(new SendData(), "14", "WriteSmall"));
		list.setElseItemList(elseItems);
		wf.getItemList().add(item(new GetData(), "10", "ReadOrder"));
		wf.getItemList().add(list);
		wf.getItemList().add(item(new SendData(), "20", "WriteOrder"));
		((WorkflowItem) list.getItemList().get(0)).setVisualLocation("300 500");

		String json = VisualWorkflowScreen.MAPPER.writeValueAsString(VisualWorkflowScreen.toJsonData(wf));
		assertFalse(json, json.contains("\"nodes\"") || json.contains("\"sideways\""));
		WorkflowJsonData data = VisualWorkflowScreen.MAPPER.readValue(json, WorkflowJsonData.class);

		assertEquals("GraphLinksModel", data.getJsonClass());
		assertEquals("-1", data.getParentKeyByChildKey("10"));
		assertEquals("12", data.getParentKeyByChildKey("13"));
		assertEquals("12", data.getParentKeyByChildKey("12.1"));
		assertEquals("12.1", data.getParentKeyByChildKey("14"));
		assertEquals("the next item follows the whole list", "12", data.getParentKeyByChildKey("20"));
		assertEquals("R", data.getLinksByKey("12").get(1).getFromPort());
		assertEquals("a stored location is kept", "300 500", data.getNodeByKey("13.0").loc);
		assertEquals("100 320", data.getNodeByKey("14").loc);
		assertNull("the start node is no item", data.getNodeByKey("-1"));
		assertEquals("else keys sort as numbers", "12.1", data.getAllLinksSorted().get(0).getFrom());
	}
}
