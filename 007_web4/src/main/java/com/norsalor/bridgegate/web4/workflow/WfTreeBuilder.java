/*
 * Builds the script text for a client-side folder tree (gFld and insFld calls) that shows the
 * executed items of one workflow run. In the default format each node links to an encrypted
 * transaction-detail URL; in the alternate format each node carries enable/disable radio buttons
 * instead. The constructor gathers the transaction's subworkflow links and their parent links,
 * then writes the tree settings and the root folder. populateWorkflowTree walks the item lists
 * depth first and hands each shown item to setTreeItemProps. Call-workflow nodes get their called
 * transaction from getCalledWorkflowTransId, which records every id it hands out so no link is
 * matched twice. In the alternate format createRadioBtns reads actionsMap, so setActionsMap must
 * be called before populateWorkflowTree.
 */
package com.norsalor.bridgegate.web4.workflow;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.TransactionLink;
import com.norsalor.bridgegate.WorkFlowTemplateMaintenance;
import com.norsalor.bridgegate.WorkflowGroup;
import com.norsalor.bridgegate.db.BridgegatePersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.workflow.ActionItem;
import com.norsalor.bridgegate.workflow.CallWorkflow;
import com.norsalor.bridgegate.workflow.ElseItemList;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.IWorkflowStatus;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.SendData;
import com.norsalor.bridgegate.workflow.Workflow;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.GeneralUtil;
import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;
import org.springframework.context.i18n.LocaleContextHolder;

public class WfTreeBuilder 
{
	/**
	 * Accumulates the whole script across the constructor and populateWorkflowTree; a second
	 * populateWorkflowTree call appends the item nodes again.
	 */
	private StringBuffer treeBuffer = new StringBuffer();

	private Workflow wf = null;
	/**
	 * Template copy of the workflow, carrying wf's ids and session, used to tell whether an
	 * executed item's id belongs to a CallWorkflow definition.
	 */
	private Workflow masterWf = null;
	private HttpServletRequest request = null;
	private boolean useAlternateFormat = false;
	private Map actionsMap = null;
	/**
	 * Top-level items start at 2 because setTreeItemProps skips level 0 and inserts levels up to 2
	 * directly under foldersTree.
	 */
	private static int ROOT_LEVEL = 2;
	/**
	 * These fields hold the state of a single build; the constructor resets the cursor and
	 * claimed ids.
	 */
	private int calledWorkflowSeq = 0;
	/**
	 * Workflow link id of the link most recently taken by the legacy fallback.
	 */
	private String calledWorkflowLastWFID = "";
	/**
	 * SUBWORKFLOW links of the current transaction in ascending numeric link-id order; stays null
	 * when the transaction has no links.
	 */
	private ArrayList<TransactionLink> calledWorkflowList = null;
	/**
	 * Link ids already handed out by getCalledWorkflowTransId, including null when no link was
	 * found.
	 */
	private List<String> usedCalledWorkflowLinkIds = new ArrayList<String>(1);
	/**
	 * Links found through the first called link's root transaction, sorted by root id;
	 * getChildWorkflow searches them for PARENT links.
	 */
	private ArrayList<TransactionLink> parentWorkflowList = null;

	public WfTreeBuilder( Workflow wf, HttpServletRequest request)
	{
		this(wf, request, false);
	}

	public WfTreeBuilder( Workflow wf, HttpServletRequest request, boolean useAlternate)
	{
		this.useAlternateFormat = useAlternate;
		this.wf = wf;
		this.masterWf = getMasterWf(wf);

		if (wf != null && wf.getWfSession() != null && wf.getWfSession().getTransaction() != null) {
			ArrayList<TransactionLink> links = wf.getWfSession().getTransaction().getTransactionLinks();
			if (links != null && !links.isEmpty()) {
				calledWorkflowList = wf.getWfSession().getTransaction().getTransactionLinksByType(TransactionLink.SUBWORKFLOW);

				if (calledWorkflowList != null && calledWorkflowList.size() > 1) {
					// Ids are compared as numbers, not as text, so link "9" sorts before link
					// "10".
					Collections.sort(calledWorkflowList, new Comparator<TransactionLink>() {
						@Override
						public int compare(TransactionLink tl1, TransactionLink tl2) {
							Long cmpr1 = new Long(tl1.getTransactionLinkId());
							Long cmpr2 = new Long(tl2.getTransactionLinkId());
							return cmpr1.compareTo(cmpr2);
						}	
					});		
				}
				if (calledWorkflowList != null && calledWorkflowList.size() > 0) {
					try {
						// Parent links are looked up through the first called link's root
						// transaction; a lookup failure leaves the list null.
						parentWorkflowList = BridgegatePersister.getInstance().getTransactionLinksByLinkedTransID(calledWorkflowList.get(0).getTransactionRootId());
					} catch (Exception ex) { }
					if (parentWorkflowList != null && parentWorkflowList.size() > 1) {
						Collections.sort(parentWorkflowList, new Comparator<TransactionLink>() {
							@Override
							public int compare(TransactionLink tl1, TransactionLink tl2) {
								Long cmpr1 = new Long(tl1.getTransactionRootId());
								Long cmpr2 = new Long(tl2.getTransactionRootId());
								return cmpr1.compareTo(cmpr2);
							}	
						});
						// The sorted parent list is published in the HTTP session only when it
						// holds more than one link.
						request.getSession().setAttribute("TRANSACTIONLINKSLIST", parentWorkflowList);
					}
				}
			}
		}
		// Starts the legacy cursor and the claimed-id list empty for this build.
		calledWorkflowSeq = 0;
		usedCalledWorkflowLinkIds = new ArrayList<String>(1);
		this.request = request;
		// The alternate format turns off text links and turns on the extra column, where
		// createRadioBtns places its cells.
		if(useAlternateFormat){
			treeBuffer.append("USETEXTLINKS = 0\n");
			treeBuffer.append("USEEXTRACOLUMN = 1\n");
		} else {
			treeBuffer.append("USETEXTLINKS = 1\n");
			treeBuffer.append("USEEXTRACOLUMN = 0\n");
		}
		treeBuffer.append("STARTALLOPEN = 0\n");
		treeBuffer.append("USEFRAMES = 0\n");
		treeBuffer.append("USEICONS = 1\n");
		treeBuffer.append("WRAPTEXT = 1\n");
		treeBuffer.append("ICONPATH = '/images/en/4.0/'\n");
		treeBuffer.append("PRESERVESTATE = 1\n");
		// Root folder label is the localized workflow word plus the HTML-escaped workflow name.
		// Its link opens the transaction detail view through an encrypted TRANS_ID query; in the
		// alternate format the link argument is left empty.
		treeBuffer.append("foldersTree = gFld(");
		treeBuffer.append("\"&nbsp;-&nbsp;<b>");
		treeBuffer.append(LocalizedText.getLocalizedString("WORKFLOW_",LocaleContextHolder.getLocale()));
		
		treeBuffer.append("&nbsp;-&nbsp;"+StringEscapeUtils.escapeHtml(wf.getName())+"</b>\"");
		treeBuffer.append(",\"");
		if(!useAlternateFormat){
			treeBuffer.append("/bridgegate/ops/txn/dtl/view?");
			String eparams = "TRANS_ID="+wf.getTransactionId();
			treeBuffer.append(QueryCrypt.encrypt(request, eparams));
		}
		treeBuffer.append("\")\n");
	}

	public String populateWorkflowTree(){

		if(wf!=null) {
			List<IWorkflowItem> wfItemList = wf.getItemList();		
			populateWorkflowTreeRecursive(wfItemList,ROOT_LEVEL);
		}
		return treeBuffer.toString();
	}

	/**
	 * Uses the item's workflow id when set; otherwise builds wfKey/itemId, so workflow key K and
	 * item 7 give "K/7". The result names the radio buttons.
	 */
	private String getKey(IWorkflowItem wfItem) {
		String itemKey = wfItem.getWorkflowId();
		if (itemKey == null || itemKey.isEmpty()) {
			itemKey = wf.getWfKey()+"/"+wfItem.getId();
		}
		return itemKey;
	}

	/**
	 * Items with no status or not-executed status are skipped. The display counter is local to
	 * each call, so the limit applies to each list separately.
	 */
	private void populateWorkflowTreeRecursive(List<IWorkflowItem> itemList, int currentLevel){

		int displayCounter = 0;
		for(IWorkflowItem wfItem : itemList) {
			if (wfItem.getStatus() == null || wfItem.getStatus() == IWorkflowStatus.STATUS_NOT_EXECUTED)
				continue;

			displayCounter++;
			// Only shown items count: with a limit of 3, the fourth executed item ends this list
			// even if later items exist.
			if (displayCounter > BridgeGateController.maxDataStreamCallWorkflowsToDisplay)
				break;

			setTreeItemProps(wfItem, getKey(wfItem), currentLevel);
			
			// An ItemList's children go one level deeper. Its else branch is emitted as a sibling
			// at the same level, with its own children beneath it.
			if(wfItem instanceof ItemList) {
				ItemList list = (ItemList)wfItem;
				if(list.getItemList().size()>0)
					populateWorkflowTreeRecursive(list.getItemList(),currentLevel+1);
				
				ElseItemList elseItemList = list.getElseItem();
				if(elseItemList!=null && elseItemList.getItemList().size()>0) {
					setTreeItemProps(elseItemList, getKey(elseItemList), currentLevel);
					populateWorkflowTreeRecursive(elseItemList.getItemList(),currentLevel+1);
				}
			} else if(wfItem instanceof SendData) {
				if(((SendData)wfItem).getItemList()!=null && !((SendData)wfItem).getItemList().isEmpty()){
					ArrayList list = ((SendData)wfItem).getItemList();
						// Sorts the SendData's own list in place. Each name's number between its
						// last "(" and last ")" is the sort key when both names have one, so "Call
						// (2)" precedes "Call (10)". Otherwise the items' begin times decide the
						// order.
						Collections.sort(list, new Comparator<IWorkflowItem>() {
							@Override
							public int compare(IWorkflowItem wfItem1, IWorkflowItem wfItem2) {
								Long cmpr1 = wfItem1.getBeginWorkFlowTime();
								Long cmpr2 = wfItem2.getBeginWorkFlowTime();
								String tmpCmpr1Str = wfItem1.getName().substring(wfItem1.getName().lastIndexOf("(")+1, wfItem1.getName().lastIndexOf(")"));
								String tmpCmpr2Str = wfItem2.getName().substring(wfItem2.getName().lastIndexOf("(")+1, wfItem2.getName().lastIndexOf(")"));
								if(TextUtil.isIntegralNumeric(tmpCmpr1Str) && TextUtil.isIntegralNumeric(tmpCmpr2Str)){
									cmpr1 = new Long(tmpCmpr1Str);
									cmpr2 = new Long(tmpCmpr2Str);
								}	
								return cmpr1.compareTo(cmpr2);
							}
						});
					populateWorkflowTreeRecursive(list,currentLevel+1);
				}
			}
		}
	}

	/**
	 * Because && binds tighter than ||, a node is written when the level is nonzero and either the
	 * item is enabled and not in disabled status or the alternate format is on.
	 */
	public void setTreeItemProps(IWorkflowItem wfItem, String wfItemKey, int itemLevel){
		String action = wfItem.getAction();		
		if((itemLevel != 0) && (wfItem.isEnabled() && !IWorkflowStatus.STATUS_DISABLED.equals(wfItem.getStatus()) || useAlternateFormat )){
			// Deeper nodes attach to aux(level-1), the folder most recently written one level up.
			// The depth-first walk keeps that variable pointing at the current parent.
			if(itemLevel > 2) {
				int prevLevel = itemLevel-1;
				treeBuffer.append("aux"+itemLevel+" = insFld(aux"+prevLevel+", gFld(");
			} else {
				treeBuffer.append("aux"+itemLevel+" = insFld(foldersTree, gFld(");
			}
			treeBuffer.append("\"");
			treeBuffer.append("&nbsp;-&nbsp;");
			
			// Items in error status get a bold red label.
			if(IWorkflowStatus.STATUS_ERROR.equals(wfItem.getStatus()))
				treeBuffer.append("<span style=color:#FF0000;font-weight:bold;>"+StringEscapeUtils.escapeHtml(LocalizedText.expandCoreSubString(wfItem.getName())) + "</span>");				
			else				
				treeBuffer.append(StringEscapeUtils.escapeHtml(LocalizedText.expandCoreSubString(wfItem.getName())));

			boolean buildLink = true;
			// The called transaction is resolved even in the alternate format, so it still claims
			// a link there. When nothing is resolved, or in the alternate format, the label says
			// no link was found and the default-format URL becomes javascript:void(0).
			if ("CALL_WORKFLOW".equals(action)) {
				String wfItemTransId = getCalledWorkflowTransId(wfItem);
				if (useAlternateFormat || wfItemTransId == null) {
					treeBuffer.append("( No TransactionLink Found )");
					buildLink = false;
				} else
					treeBuffer.append("("+wfItemTransId+")");
				if (wfItemTransId == null)
					wfItemTransId = wfItem.getTransactionId();
				treeBuffer.append("\"");
				treeBuffer.append(",\"");
				if(!useAlternateFormat){					
					if (buildLink) {
						treeBuffer.append("/bridgegate/ops/txn/dtl/view?");
						String eparams = "TRANS_ID="+wfItemTransId;
						treeBuffer.append(QueryCrypt.encrypt(request, eparams));
					} else
						treeBuffer.append("javascript:void(0)");
				} else {
					treeBuffer.append(createRadioBtns(wfItem, wfItemKey));
				}
				treeBuffer.append("\"))");
				treeBuffer.append("\n");
			} else {
				treeBuffer.append("\"");
				treeBuffer.append(",\"");
				// Non-call items link to the item detail view. TRANS_ID falls back to the parent
				// item's transaction id, and MODE=WFITEM, the workflow item id and the item id are
				// added before encryption.
				if(!useAlternateFormat){
					treeBuffer.append("/bridgegate/ops/txn/dtl/item?");

					String txnId = wfItem.getTransactionId();
					if( txnId == null && wfItem.getParentItem()!= null ){
						txnId = wfItem.getParentItem().getTransactionId();
					}
					String eparams = "TRANS_ID="+txnId+"&"+"MODE"+"=WFITEM&"+"WORKFLOW_ITEM_ID"+"="+wfItem.getWorkflowId()+"&"+"ID"+"="+wfItem.getId();
					treeBuffer.append(QueryCrypt.encrypt(request, eparams));
				} else {
					treeBuffer.append(createRadioBtns(wfItem, wfItemKey));					
				}
				treeBuffer.append("\"))");
				treeBuffer.append("\n");
			}

			// Icons are set only for executed items that safeCast yields as WorkflowItem.
			// ActionItems first take their action name from ACTION_TYPE in their item map, before
			// their image path is read. Open and closed icons use the same image.
			for (WorkflowItem item : GeneralUtil.safeCast(wfItem, WorkflowItem.class)) {
				if(wfItem.getStatus() != null && wfItem.getStatus() != IWorkflowStatus.STATUS_NOT_EXECUTED) {
					if(wfItem instanceof ActionItem && ((ActionItem) wfItem).getWorkflowItemMap()!= null) {
						((ActionItem) wfItem).setActionName((String)((ActionItem)wfItem).getWorkflowItemMap().get("ACTION_TYPE"));
					}
					treeBuffer.append("aux" + itemLevel + ".iconSrc = ICONPATH +");
					if (wfItem instanceof ActionItem) {
						treeBuffer.append("'" + ((ActionItem) wfItem).getImagePath16() + "';\n");
					} else {
						treeBuffer.append("'" + item.getImagePath16() + "';\n");
					}
					treeBuffer.append("aux" + itemLevel + ".iconSrcClosed = ICONPATH +");
					if (wfItem instanceof ActionItem) {
						treeBuffer.append("'" + ((ActionItem) wfItem).getImagePath16() + "';\n");
					} else {
						treeBuffer.append("'" + item.getImagePath16() + "';\n");
					}
				}
			}
		} 
	}

	/**
	 * Builds one table cell with two radio buttons that share the name wfisenable plus the key, so
	 * only one can be selected. The checked button follows isEnabled. Both buttons are disabled
	 * when actionsMap has no entry for the permission key checked below.
	 */
	public String createRadioBtns(IWorkflowItem wfItem, String wfItemKey){
        StringBuffer retVal= new StringBuffer();
        String enableChecked = "";
        String disableChecked = "";
        if(wfItem.isEnabled()){
        	enableChecked = "checked";
        } else {
        	disableChecked = "checked";
        }
        String disabled = "";
        if (actionsMap.get("3_f_1_b") == null){
        	disabled = "disabled";
        }
        retVal.append("<td width='50%' style='text-align:left; margin:0px; border:none; white-space:nowrap;'>");
        retVal.append("<input type='radio' id='wfisenable"+wfItemKey+"' name='wfisenable"+wfItemKey+"' value='enable"+wfItemKey+"' "+disabled+" "+enableChecked+">Enabled&nbsp;&nbsp;");       
        retVal.append("<input type='radio' id='wfisenable"+wfItemKey+"' name='wfisenable"+wfItemKey+"' value='disable"+wfItemKey+"' "+disabled+" "+disableChecked+">Disabled&nbsp;&nbsp;");        
        retVal.append("</td>");
        return retVal.toString();
	}
	
	public Map getActionsMap() {
    	return actionsMap;
    }

	public void setActionsMap(Map actionsMap) {
		this.actionsMap = actionsMap;
	}
	
	/**
	 * Loads the workflow group by account and group name and takes the workflow of the same name.
	 * It copies wf's workflow id, transaction id and session onto it. Any exception is logged at
	 * debug level and yields null.
	 */
	private Workflow getMasterWf(Workflow wf){
		Workflow masterWf = null;
		try{
			WorkFlowTemplateMaintenance wftm = new WorkFlowTemplateMaintenance();
			WorkflowGroup wfg = wftm.loadWf(wf.getAccountName(),wf.getWorkflowGroupName());
			if(wfg != null) {
				masterWf = wfg.getWorkflow(wf.getName());
				masterWf.setWorkflowId(wf.getWorkflowId());
				masterWf.setTransactionId(wf.getTransactionId());
				masterWf.setWfSession(wf.getWfSession());
			}
		} catch (Exception ex) {
			if (Log.isDebug(getClass())) { Log.debug(getClass(), " getMasterWf() Error getting masterWf. ", ex); }
		}
		return masterWf;
	}
	
	/**
	 * Retries the template load if the constructor got none. For a template CallWorkflow item it
	 * scans unclaimed links in id order and takes the first whose parent item id equals the
	 * template item's id. Items under a SendData are matched on their own id instead. Links
	 * without a parent item id switch on the legacy fallback, which runs only if no link matched.
	 */
	private String getCalledWorkflowTransId(IWorkflowItem wfItem) {
		String calledWorkflowTransId = null;
		try {
			boolean useOldWay = false;
			if (masterWf==null) {
				masterWf = getMasterWf(wf);
			}
			if(masterWf != null) { 
				IWorkflowItem masterWfItem = masterWf.getWfItemById(wfItem.getId());
				if(masterWfItem != null && masterWfItem instanceof CallWorkflow){
					for (TransactionLink tl : calledWorkflowList) {
						if (!usedCalledWorkflowLinkIds.contains(tl.getTransactionLinkId())) {
							String parentWFItemLinkId = getChildWorkflow(tl);
							if (parentWFItemLinkId == null || "0".equals(parentWFItemLinkId)) {
								useOldWay = true;
								continue;
							}
							if (((CallWorkflow)masterWfItem).getId().equals(parentWFItemLinkId)) {
								calledWorkflowTransId = tl.getTransactionLinkId();
								break;
							}
						}
					}
				} else if(wfItem != null && wfItem.getParentItem() != null && wfItem.getParentItem() instanceof SendData) {
					for (TransactionLink tl : calledWorkflowList) {
						if (!usedCalledWorkflowLinkIds.contains(tl.getTransactionLinkId())) {
							String parentWFItemLinkId = getChildWorkflow(tl);
							if (parentWFItemLinkId == null || "0".equals(parentWFItemLinkId)) {
								useOldWay = true;
								continue;
							}
							if (((CallWorkflow)wfItem).getId().equals(parentWFItemLinkId)) {
								calledWorkflowTransId = tl.getTransactionLinkId();
								break;
							}
						}
					}
				}
			}
			if (calledWorkflowTransId == null && useOldWay) {
				calledWorkflowTransId = getCalledWorkflowTransIdLegacyCode(wfItem);
			}
		} catch (Exception ex) {
			if (Log.isDebug(getClass())) { Log.debug(getClass(), " getCalledWorkflowTransId() Error getting CalledWorkflow TransId. ", ex); }
		}	
		// The result is claimed even when null, so later calls skip any matched link id.
		usedCalledWorkflowLinkIds.add(calledWorkflowTransId);		
		return calledWorkflowTransId;
	}

	/**
	 * The cursor moves by exactly one per call. With workflow link ids [A, A, B] and cursor 0, the
	 * first call returns link 0 and leaves the cursor at 1; the next call returns link 1.
	 */
	private String getCalledWorkflowTransIdLegacyCode(IWorkflowItem wfItem) {
		String calledWorkflowTransId = null;
		try {
			String wfItemTransId = wfItem.getTransactionId();
			if(calledWorkflowList != null && !calledWorkflowList.isEmpty() && calledWorkflowList.size() > calledWorkflowSeq) {
				// Fallback takes the link at the cursor calledWorkflowSeq, then moves the
				// cursor past every following link with the same workflow link id, so repeated
				// calls of one workflow consume one link each run.
				TransactionLink tmpTransactionLink = calledWorkflowList.get(calledWorkflowSeq);
				wfItemTransId = tmpTransactionLink.getTransactionLinkId();
				calledWorkflowLastWFID = tmpTransactionLink.getWorkflowLinkId();
				
				// advance the sequence past the run of links sharing the current workflow link id
				int tmpCalledWorkflowSeq = calledWorkflowSeq;
				boolean foundMatchingWFID = false;
				for(int idx = tmpCalledWorkflowSeq; idx < calledWorkflowList.size(); idx++) {
					if(foundMatchingWFID == false && calledWorkflowLastWFID.equals(calledWorkflowList.get(idx).getWorkflowLinkId())) {
						foundMatchingWFID = true;
						calledWorkflowSeq++;
					} else if(foundMatchingWFID == true && !calledWorkflowLastWFID.equals(calledWorkflowList.get(idx).getWorkflowLinkId()))
						break;
					else if(foundMatchingWFID == false)
						calledWorkflowSeq++;
					}
			}
			// When the list is missing or exhausted, the item's own transaction id is returned.
			if(wfItemTransId != null)
				calledWorkflowTransId = wfItemTransId;
		} catch (Exception ex) {
			if (Log.isDebug(getClass())) { Log.debug(getClass(), " getCalledWorkflowTransId() Error getting CalledWorkflow TransId. ", ex); }
		}	
		return calledWorkflowTransId;
	}

	/**
	 * Finds the reverse PARENT link: its root id equals the subworkflow link's link id, and its
	 * link id equals the subworkflow link's root id. Its workflow link id names the calling item.
	 * The result is null when no link matches or the parent list could not be loaded.
	 */
	private String getChildWorkflow(TransactionLink subWorkflowLink) {
		String parentWorkflowItemID = null;
		try {
			for (TransactionLink tl : parentWorkflowList) {
				if (tl == null)
					continue;
				if (TransactionLink.PARENT.equals(tl.getType())) {
					if (tl.getTransactionRootId().equals(subWorkflowLink.getTransactionLinkId())) {
						if (tl.getTransactionLinkId().equals(subWorkflowLink.getTransactionRootId())) {
							parentWorkflowItemID = tl.getWorkflowLinkId();
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			if (Log.isDebug(getClass())) { Log.debug(getClass(), " getIncompleteChildWorkflow() Error getting incompletChildWorkflow. ", ex); }
		}
		return parentWorkflowItemID;
	}

}
