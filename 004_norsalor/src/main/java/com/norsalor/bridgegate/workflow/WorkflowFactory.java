/*
 * Maps item type names to prototype workflow items and hands out clones, so callers never share or
 * change the prototypes. The second overload reads the type from an attribute map's "ACTION" entry
 * and loads the whole map into the new item.
 */
package com.norsalor.bridgegate.workflow;

import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class WorkflowFactory
    implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Built once, when getItemMap first touches this holder class. The map is immutable and holds
     * 14 types.
     */
    private static class MapHolder
    {
        public static final Map<String, IWorkflowItem> itemMap = new ImmutableMap.Builder<String, IWorkflowItem>()
            .put("GET_DATA", new GetData())                   // 1
            .put("ACTION", new ActionItem())                  // 2
            .put("TRANSLATE", new Translate())                // 3
            .put("SEND_DATA", new SendData())                 // 4
            .put("CALL_PLUGIN", new CallPlugin())             // 5
            .put("CALL_WORKFLOW", new CallWorkflow())         // 6
            .put("SORT_DATA", new SortData())                 // 7
            .put("ITEM_LIST", new ItemList())                 // 8
            .put("ELSE_ITEM_LIST", new ElseItemList())        // 9
            .put("ERROR_HANDLER", new ErrorHandler())         // 10
            .put("SCHEDULE_WORKFLOW", new ScheduleWorkflow()) // 11
            .put("VARIABLE_ITEM", new VariableItem())         // 12
            .put("TRADING_PARTNER_LOOKUP", new TradingPartnerItem()) // 13
            .put("COMMENT", new CommentItem())                // 14
            .build();
    }

    private WorkflowFactory()
    {
    }

    private static Map<String, IWorkflowItem> getItemMap()
    {
        return MapHolder.itemMap;
    }

    /**
     * Returns null for a null or unknown type. The lookup is case-sensitive: "SEND_DATA" yields a
     * clone of the SendData prototype, while "send_data" yields null.
     */
    public static IWorkflowItem getWfItem(String itemType)
    {
        IWorkflowItem retItem = null;

        if (itemType != null)
        {
            IWorkflowItem wfItem = getItemMap().get(itemType);
            if (wfItem != null)
            {
                retItem = (IWorkflowItem)wfItem.clone();
            }
        }

        return retItem;
    }

    /**
     * A null map throws NullPointerException, and a non-String "ACTION" value throws
     * ClassCastException. Attributes are applied only when the type is known; otherwise null is
     * returned.
     */
    public static IWorkflowItem getWfItem(HashMap itemAttMap)
    {
        String type = (String)itemAttMap.get("ACTION");
        IWorkflowItem wfItem = getWfItem(type);
        if (wfItem != null)
        {
            wfItem.setAttribs(itemAttMap);
        }
        return wfItem;
    }
}
