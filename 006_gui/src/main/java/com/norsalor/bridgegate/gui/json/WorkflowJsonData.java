/*
 * Holds a diagram model in the shape Jackson maps: a class name, two port-id property names, and
 * arrays of nodes and links. It also answers layout and graph questions about that model. Key
 * lookups drop a trailing ".0", so "5.0" matches key "5", and node queries skip the Comments and
 * start categories. Position queries parse "x y" loc strings into doubles to find nodes below or
 * beside a point. When pasting next to an item list that has an else branch, they measure from the
 * else branch's location instead. Link queries walk linkDataArray to find outgoing links, a
 * child's parent, and whether a node hangs off a sideways port. Most methods iterate the arrays
 * directly, so the arrays must be set first.
 */
package com.norsalor.bridgegate.gui.json;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.norsalor.bridgegate.gui.comp.ElseWfItemWrapper;
import com.norsalor.bridgegate.gui.screen.workflow.WorkflowController;
import com.norsalor.bridgegate.workflow.ItemList;
import com.norsalor.bridgegate.workflow.WorkflowItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.eclipse.swt.widgets.TreeItem;

public class WorkflowJsonData {

	public String jsonClass = null;
	public String linkFromPortIdProperty = null;
	public String linkToPortIdProperty = null;
	public Node[] nodeDataArray = null;
	public Link[] linkDataArray = null;
	
	/**
	 * Maps the JSON property "class" onto this getter.
	 */
	@JsonProperty("class")
	public String getJsonClass() {
		return jsonClass;
	}

	public void setJsonClass(String jsonClass) {
		this.jsonClass = jsonClass;
	}

	
	public String getLinkFromPortIdProperty() {
		return linkFromPortIdProperty;
	}


	public void setLinkFromPortIdProperty(String linkFromPortIdProperty) {
		this.linkFromPortIdProperty = linkFromPortIdProperty;
	}


	public String getLinkToPortIdProperty() {
		return linkToPortIdProperty;
	}


	public void setLinkToPortIdProperty(String linkToPortIdProperty) {
		this.linkToPortIdProperty = linkToPortIdProperty;
	}


	public Node[] getNodes() {
		return nodeDataArray;
	}


	public void setNodes(Node[] nodes) {
		this.nodeDataArray = nodes;
	}


	public Link[] getLinks() {
		return linkDataArray;
	}


	public void setLinks(Link[] links) {
		this.linkDataArray = links;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("WorkflowJsonData:");
		sb.append("\nlinkFromPortIdProperty=" + this.linkFromPortIdProperty);
		sb.append("\nlinkToPortIdProperty=" + this.linkToPortIdProperty);
		sb.append("\nNodes["); 
		for (Node node : this.nodeDataArray) {
			sb.append(node.toString() + ",");
		}
		sb.append("]"); 
		sb.append("\nLinks["); 
		for (Link link : this.linkDataArray) {
			sb.append(link.toString() + ",");
		}
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * The loop never breaks, so if several nodes share the key, the last one in the array wins.
	 */
	public Node getNodeByKey(String key) {
		Node returnVal = null;
		if (key != null) {
			if (key.endsWith(".0")) {
				key = key.substring(0, key.length()-2);
			}
			for (Node node : nodeDataArray) {
				if (!("Comments").equalsIgnoreCase(node.getCategory()) && !("start").equalsIgnoreCase(node.getCategory())) {
					if (key.equals(node.key)) {
						returnVal = node;
					} 
				}
			}			
		}
		return returnVal;
	}
	
	/**
	 * Returns the nodes whose y value is strictly greater than that of loc, leaving out the
	 * source, the target, Comments and start. With loc "100 200", a node at "50 250" is included
	 * and a node at "300 200" is not.
	 */
	public List<Node> getNodesBelowLoc(String loc, String _sourceId, String _targteId, boolean pastedInside, WorkflowItem targetWorkflowItem, WorkflowItem pastedWorkflowItem) {
		List<Node> returnVal = new ArrayList<Node>();
		TreeItem targetElseItem = null;
		if (_targteId != null && targetWorkflowItem instanceof ItemList) {
			targetElseItem = WorkflowController.getElseWorkflowItemByItemListId(_targteId);
		}
		// Applies when pasting after an item list, not inside it, when that list has an else item
		// and the pasted item is not an else wrapper. The target key then gets ".1" added, and the
		// search starts from the else branch's location.
		if (!pastedInside && !(pastedWorkflowItem instanceof ElseWfItemWrapper) && (targetWorkflowItem instanceof ItemList) && targetElseItem != null) {
			_targteId = _targteId + ".1";
			loc = ((ItemList) targetWorkflowItem).getElseVisualLocation();
		}		
		if (loc != null) {
			String[] locSplit = loc.split(" ");
			if (locSplit != null && locSplit.length == 2) {
				Double locDbl = Double.valueOf(locSplit[1]);
				for (Node node : nodeDataArray) {
					// Nodes with no loc are skipped. A null source or target id causes every node
					// to be skipped, so the result is empty.
					if (!("Comments").equalsIgnoreCase(node.getCategory()) && !("start").equalsIgnoreCase(node.getCategory()) && node.loc != null && _targteId != null && !_targteId.equals(node.getKey()) && _sourceId != null && !_sourceId.equals(node.getKey()) ) {
						String[] nodeLocSplit = node.loc.split(" ");
						if (nodeLocSplit != null && nodeLocSplit.length == 2 && Double.valueOf(nodeLocSplit[1]).doubleValue() > locDbl.doubleValue()) {
							returnVal.add(node);
						}
					}
				}
			}	
		}
		return returnVal;
	}
	
	/**
	 * Keeps nodes at or to the right of loc on the same row, comparing both coordinates after
	 * truncating them to long. With loc "100.7 200.2", a node at "100.1 200.9" qualifies because
	 * 100 >= 100 and 200 == 200.
	 */
	public List<Node> getNodesBesideLoc(String loc, String _sourceId, String _targteId, boolean pastedInside, WorkflowItem targetWorkflowItem, WorkflowItem pastedWorkflowItem) {
		List<Node> returnVal = new ArrayList<Node>();
		TreeItem targetElseItem = null;
		if (_targteId != null && targetWorkflowItem instanceof ItemList) {
			targetElseItem = WorkflowController.getElseWorkflowItemByItemListId(_targteId);
		}
		if (!pastedInside && !(pastedWorkflowItem instanceof ElseWfItemWrapper) && (targetWorkflowItem instanceof ItemList) && targetElseItem != null) {
			_targteId = _targteId + ".1";
			loc = ((ItemList) targetWorkflowItem).getElseVisualLocation();
		}
		if (loc != null) {
			String[] locSplit = loc.split(" ");
			if (locSplit != null && locSplit.length == 2 && !locSplit[0].isEmpty() && !locSplit[1].isEmpty()) {
				Double locDbl = Double.valueOf(locSplit[0]);
				Double loc2Dbl = Double.valueOf(locSplit[1]);
				for (Node node : nodeDataArray) {
					if (!("Comments").equalsIgnoreCase(node.getCategory()) && !("start").equalsIgnoreCase(node.getCategory()) && node.loc != null && _targteId != null && !_targteId.equals(node.getKey()) && _sourceId != null && !_sourceId.equals(node.getKey()) ) {
						String[] nodeLocSplit = node.loc.split(" ");
						if (nodeLocSplit != null && nodeLocSplit.length == 2 && !nodeLocSplit[0].isEmpty() && !nodeLocSplit[1].isEmpty()) {
							Double nodeLocDbl = Double.valueOf(nodeLocSplit[0]);
							Double nodeLoc2Dbl = Double.valueOf(nodeLocSplit[1]);
							if (nodeLocDbl.longValue() >= locDbl.longValue() && nodeLoc2Dbl.longValue() == loc2Dbl.longValue()) {
								returnVal.add(node);
							}
						}
					}
				}
			}	
		}
		return returnVal;
	}
	
	
	
	/**
	 * Returns the last link in the array whose from equals the key. getLinksByKey returns all such
	 * links in array order.
	 */
	public Link getLinkByKey(String key) {
		Link returnVal = null;
		if (key != null) {
			if (key.endsWith(".0")) {
				key = key.substring(0, key.length()-2);
			}
			for (Link link : linkDataArray) {
				if (key.equals(link.from)) {
					returnVal = link;
				} 
			}			
		}
		return returnVal;
	}

	public List<Link> getLinksByKey(String key) {
		List<Link> returnVal = new ArrayList<Link>();
		if (key != null) {
			if (key.endsWith(".0")) {
				key = key.substring(0, key.length()-2);
			}
			for (Link link : linkDataArray) {
				if (key.equals(link.from)) {
					returnVal.add(link);
				} 
			}			
		}
		return returnVal;
	}
	
	/**
	 * If the node has outgoing links, only the first one's fromPort decides the result. Otherwise
	 * the method looks up the node's parent and checks the parent's link that points to this key.
	 */
	public boolean isNodeLinkingSideways(String key) {
		boolean returnVal = false;
		if (key != null) {
			List<Link> links = getLinksByKey(key);
			if (links != null && !links.isEmpty()) {
				if (links.get(0).isSideways()) {
					returnVal = true;
				}
			} else {
				// If no parent is found, getLinksByKey(null) returns an empty list, and the result
				// stays false.
				links = getLinksByKey(getParentKeyByChildKey(key));
				if (links != null && !links.isEmpty()) {
					returnVal = isSideways(links, key);
				}
			}
		}
		return returnVal;
	}
	
	private boolean isSideways(List<Link> links, String key) {
		boolean retVal = false;
		if (links != null && !links.isEmpty()) {
			for (Link link : links) {
				if (key.equals(link.to)) {
					retVal = link.isSideways();
					break;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * If several links point to the key, the last one's from is returned.
	 */
	public String getParentKeyByChildKey(String key) {
		String returnVal = null;
		if (key != null) {
			if (key.endsWith(".0")) {
				key = key.substring(0, key.length()-2);
			}
			for (Link link : linkDataArray) {
				if (key.equals(link.to)) {
					returnVal = link.from;
				} 
			}			
		}
		return returnVal;
	}
	
	/**
	 * Sorts a copy by numeric from, in descending order, and leaves linkDataArray unchanged. For
	 * example, from values "2", "10" and "3" come out as 10, 3, 2. Every from must parse as a
	 * number.
	 */
	public List<Link> getAllLinksSorted() {
		List<Link> returnVal = new ArrayList<Link>();
		Collections.addAll(returnVal, linkDataArray);
		Collections.sort(returnVal, new Comparator<Link>() {
		     @Override public int compare(Link l1, Link l2) {
		    	    Double dbl1 = new Double(l1.getFrom());
		    	    Double dbl2 = new Double(l2.getFrom());
		         return dbl2.compareTo(dbl1);
		     }
		});
		return returnVal;
	}
	
	/**
	 * Compares only the first coordinate of each location, and a null location counts as 0. The
	 * result is false only when the new value is smaller: "300 50" to "200 80" gives false, and
	 * equal values give true.
	 */
	public static boolean isMoveUp(String previousloc, String newLocation) {
		boolean returnVal = true;
		Double previousXLocDbl = 0.0;
		Double newXLocDbl = 0.0;
		if (previousloc != null) {
			String[] locSplit = previousloc.split(" ");
			if (locSplit != null && locSplit.length > 0) {
				previousXLocDbl = Double.valueOf(locSplit[0]);
			}
		}
		
		if (newLocation != null) {
			String[] locSplit = newLocation.split(" ");
			if (locSplit != null && locSplit.length > 0) {
				newXLocDbl = Double.valueOf(locSplit[0]);
			}
		}
		
		if (previousXLocDbl > newXLocDbl) {
			returnVal = false;
		}
		
		return returnVal;
	}
	
	/**
	 * Returns true only when the key is the to of a link in previousTargetLinks and also of a link
	 * in targetLinks. The outer loop stops at the first match, and key must not be null.
	 */
	public static boolean isMoveOntoSameTarget(List<Link> previousTargetLinks, List<Link> targetLinks, String key) {
		boolean retVal = false;
		if (key.endsWith(".0")) {
			key = key.substring(0, key.length()-2);
		}
		if (previousTargetLinks != null && !previousTargetLinks.isEmpty()) {
			for (Link link : previousTargetLinks) {
				if (key.equals(link.to)) {
					if (targetLinks != null && !targetLinks.isEmpty()) {
						for (Link link2 : targetLinks) {
							if (key.equals(link2.to)) {
								retVal = true;
								break;
							}
						}
					}
					break;
				}
			}
		}
		return retVal;
	}
	
}
