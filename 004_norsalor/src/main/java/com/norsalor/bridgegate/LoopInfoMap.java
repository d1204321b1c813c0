/*
 * Groups loops and fields under a key built from their parent and source name, keeping a
 * LoopMapEntry with started and ended flags for each registered item. Items are registered with
 * add; start, end and setEnded/setNotEnded then find their entry by identity, so an item must be
 * added before those calls. When a loop ends and its key holds more than one entry, the flags of
 * that key's whole list are reset once every other entry there and every entry under longer keys
 * with the same prefix has ended and no ancestor loop shares the key.
 */
package com.norsalor.bridgegate;

import com.norsalor.util.log.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoopInfoMap {

	/**
	 * Key to list of entries; lists are created on first lookup and never removed.
	 */
	private Map<String, List<LoopMapEntry<? extends TemplateItem>>> loopMap = new HashMap<String, List<LoopMapEntry<? extends TemplateItem>>>();

	/**
	 * Null loops, loops with a blank source name and null loops flagged by isNullLoop are skipped;
	 * adding the same loop twice makes two entries, and find only returns the first.
	 */
	public void add(Loop loop) {
		if (isValidLoop(loop)) {
			String key = this.getSourceName(loop);
			List<LoopMapEntry<? extends TemplateItem>> loopInfoForClearingRelationList = findInboundList(key);
			loopInfoForClearingRelationList.add(new LoopMapEntry<TemplateItem>(loop));
		}
	}
	
	/**
	 * A field is kept only when it has a map name and a non-empty repetition index.
	 */
	public void add(Field field) {
		if (isValidField(field)) {
			String key = getSourceName(field);
			List<LoopMapEntry<? extends TemplateItem>> loopInfoForClearingRelationList = findInboundList(key);
			loopInfoForClearingRelationList.add(new LoopMapEntry<TemplateItem>(field));
		}
	}
	
	private boolean isValidField(Field field) {
		return field != null && field.getMapName() != null && field.getMapRepetitionIndex() != null &&  !field.getMapRepetitionIndex().isEmpty();
	}
	
	private boolean isValidLoop(Loop loop) {
		return loop != null &&  loop.getLoopSourceName() != null && !loop.getLoopSourceName().trim().isEmpty() && !loop.isNullLoop();
	}

	public <A extends TemplateItem> void start(A item) {
		if (isValid(item)){
			// Passing null lets find resolve the list from the item's key.
			LoopMapEntry<A> loopInfoForClearingRelation = find(item, null);
			loopInfoForClearingRelation.setStarted(true);
		}
	}

	public <A extends TemplateItem> void end(A item) {
		if (isValid(item)){
		
			// The list is fetched once so find and canRelationsBeCleared work on the same entries.
			List<LoopMapEntry<? extends TemplateItem>> inboundList = findInboundList(this.getSourceName(item));
			LoopMapEntry<A> loopInfoForClearingRelation = find(item,inboundList);
			loopInfoForClearingRelation.setEnded(true);
	
			// Only loops sharing their key with at least one other entry can trigger a reset; a
			// lone entry keeps its ended flag.
			if (item instanceof Loop && inboundList != null && inboundList.size() > 1) {
				
	
				if (canRelationsBeCleared((Loop) item, inboundList)) {
					for (LoopMapEntry<? extends TemplateItem> l : inboundList) {
						l.setStarted(false);
						l.setEnded(false);
					}
				}
			}
		}
	}

	private <A extends TemplateItem> boolean isValid(A loop) {
		if (loop instanceof Loop) {
			return isValidLoop((Loop)loop);
		} else if (loop instanceof Field) {
			return isValidField((Field)loop);
		} else {
			return false;
		}
		
	}

	private <A extends TemplateItem> String getSourceName(A item) {
		if (item instanceof Loop) {
			return this.getFullSourceName((Loop)item);
		} else if (item instanceof Field) {
			return this.getFullSourceName((Field)item);
		} else {
			return "";
		}
	}

	/**
	 * Matches by reference, not equals; returns null for an invalid or unregistered item.
	 */
	@SuppressWarnings("unchecked")
	private <A extends TemplateItem> LoopMapEntry<A> find(A item,List<LoopMapEntry<? extends TemplateItem>> inboundList) {
		LoopMapEntry<A> loopInfoForClearingRelation = null;
		if (isValid(item)){
		
	
			List<LoopMapEntry<? extends TemplateItem>> loopInfos = inboundList;
			
			if (inboundList == null) {
				loopInfos = findInboundList(this.getSourceName(item));
			}
			for (LoopMapEntry<? extends TemplateItem> loopInfo : loopInfos) {
				if (item == loopInfo.getItem()) {
					loopInfoForClearingRelation = (LoopMapEntry<A>)loopInfo;
					break;
				}
			}
		}
		return loopInfoForClearingRelation;

	}

	
	private String getFullSourceName(Field field) {
		return field.getParent() + "\u001e" +   field.getRecordType() + "\u001e"  + field.getMapName();
	}

	private String getFullSourceName(Loop loop) {
		if (isValidLoop(loop)){
			String parentString = loop.getParentString();
			if (parentString != null && parentString.equals("")) {
				parentString = "NONE";
			}
			return parentString + "\u001e" + loop.getLoopSourceName();
		} else {
			return "";
		}
	}
	
	/**
	 * Looking up an unknown key also stores a new empty list under it, so every lookup can grow
	 * the map.
	 */
	private List<LoopMapEntry<? extends TemplateItem>> findInboundList(String loopFullSourceName) {
		List<LoopMapEntry<? extends TemplateItem>> loopInfos;

		loopInfos = this.loopMap.get(loopFullSourceName);
		if (loopInfos == null) {
			loopInfos = new ArrayList<LoopMapEntry<? extends TemplateItem>>();
			this.loopMap.put(loopFullSourceName, loopInfos);
		}
		return loopInfos;
	}

	/**
	 * Gathers the entries of every other key that begins with this item's key, the keys of records
	 * nested under it.
	 */
	private <A extends TemplateItem> List<LoopMapEntry<? extends TemplateItem>> findReferencingChildRecords(A item) {
		
		List<LoopMapEntry<? extends TemplateItem>> results = new ArrayList<LoopMapEntry<? extends TemplateItem>>();

		String inboundPath = this.getSourceName(item);

		for (String tmpLoopFullSourceName : this.loopMap.keySet()) {
			if (!tmpLoopFullSourceName.equalsIgnoreCase(inboundPath) && tmpLoopFullSourceName.startsWith(inboundPath)) {
				results.addAll(findInboundList(tmpLoopFullSourceName));
			}
		}

		return results;

	}

	public <A extends TemplateItem> boolean canRelationsBeCleared(A loop, List<LoopMapEntry<? extends TemplateItem>> inboundList) {
		boolean clear = false;
		
		if (isValid(loop)){
			clear = true;

			List<LoopMapEntry<? extends TemplateItem>> loopInfoForClearingRelationList = inboundList;
			
			if (inboundList == null) {
				loopInfoForClearingRelationList = findInboundList(this.getSourceName(loop));
			}
			List<LoopMapEntry<? extends TemplateItem>>loopInfoForClearingRelationListReferencingChildRecords = findReferencingChildRecords(loop);
	
			// The item's own entry is skipped in isLoopEnded, and clearing is refused while any
			// ancestor loop reads the same source.
			clear = isLoopEnded(loop, loopInfoForClearingRelationList) && !isParentLoopSameSource(loop, loop.getParentLoop());
	
			if (clear) {
				// check if the children are ended
				// if this is not ended, we cannot clear the relations as the
				// children records are still being worked on.
				clear = isLoopEnded(loop, loopInfoForClearingRelationListReferencingChildRecords);
				if (!clear) {
					Log.debug(this.getClass(),  "Relation cannot be cleared as the record's children are still needed by other loops");
	
				}
			} else {
				Log.debug(this.getClass(),  "Relation cannot be cleared as There are other loops which need this source");
			}
			if (clear) {
				clear = true;
			}
		}
		return clear;
	}

	/**
	 * True when the list is empty or holds only the item itself; one unended other entry makes it
	 * false.
	 */
	private <A extends TemplateItem> boolean isLoopEnded(A loop, List<LoopMapEntry<? extends TemplateItem>> loopInfoForClearingRelationList) {
		boolean checkIfLoopIsEnded = true;

		for (LoopMapEntry<? extends TemplateItem> tmpLoopInfoForClearingRelation : loopInfoForClearingRelationList) {
			// if the loopInformation obj belong to this same loop, do not
			// include it
			if (loop != tmpLoopInfoForClearingRelation.getItem()) {
				if (!tmpLoopInfoForClearingRelation.isEnded()) {
					checkIfLoopIsEnded = false;
					break;
				}
			}
		}
		return checkIfLoopIsEnded;
	}


	/**
	 * Walks up the parent chain, comparing keys case-insensitively, until a parent is null or not
	 * a valid loop or field.
	 */
	private <A extends TemplateItem, B extends TemplateItem> boolean isParentLoopSameSource(A loop, B parentLoop) {
		return isValid(loop) && isValid(parentLoop) ? this.getSourceName(loop).equalsIgnoreCase(this.getSourceName(parentLoop)) || isParentLoopSameSource(loop, parentLoop.getParentLoop()) : false;
	}
	
	/**
	 * setStarted(false) already clears ended, so both flags end up false on every entry.
	 */
	public void clearEndedLoopFlagFromLoopInfoForClearingRelation() {
		for (List<LoopMapEntry<? extends TemplateItem>> loopInforForClearingRelationList : this.loopMap.values()) {
			for (LoopMapEntry<? extends TemplateItem> loopInfoForClearingRelation : loopInforForClearingRelationList) {
				loopInfoForClearingRelation.setStarted(false);
				loopInfoForClearingRelation.setEnded(false);
			}
		}
	}
	
	public void setNotEnded(Loop loop) {
		this.setEndedFlag(loop, false);
	}
	
	public void setEnded(Loop loop) {
		this.setEndedFlag(loop, true);
	}
	
	/**
	 * Only the loop's valid child fields are changed, not the loop's own entry; each such child
	 * must have been added or find returns null.
	 */
	private void setEndedFlag(Loop loop, boolean ended) {
		if (isValidLoop(loop)) {
			for (Object child : loop.getFieldList()) {
				if (child instanceof TemplateItem && isValid((TemplateItem)child)) {
					LoopMapEntry<? extends TemplateItem> loopInfoForClearingRelation = find((TemplateItem)child,null);
					loopInfoForClearingRelation.setEnded(ended);
				}
			}
		}
	}
}
