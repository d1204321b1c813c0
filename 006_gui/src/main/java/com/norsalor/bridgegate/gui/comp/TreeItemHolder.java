/*
 * Copies an SWT TreeItem's data and hash code into a detached node, building a chain of parent
 * holders upward and, when asked, a subtree of child holders downward by recursion. Parent holders
 * are new objects that do not list the node among their children, and each child rebuilds its own
 * parent chain. Equality compares only the stored hash codes.
 */
package com.norsalor.bridgegate.gui.comp;

import java.util.ArrayList;

import org.eclipse.swt.widgets.TreeItem;

public class TreeItemHolder {
	Object data = null;
	ArrayList children = new ArrayList();
	TreeItemHolder parent = null;
	/**
	 * Holds the source TreeItem's hashCode and acts as its identity for equals; it stays 0 for the
	 * no-arg constructor or a disposed item.
	 */
	int hashCode;
	
	public TreeItemHolder() {
	}
	
	public TreeItemHolder(TreeItem treeItem, boolean createChildren) {
		// A disposed item yields an empty holder with null data, no parent and no children.
		if(!treeItem.isDisposed()){
			this.data = treeItem.getData();
			this.hashCode = treeItem.hashCode();
			// The parent is built without children, but its constructor recurses upward the same
			// way, so the chain reaches the root.
			parent = createParentItem(treeItem);
			if (createChildren && treeItem.getItemCount() > 0) {
				createChildItems(this, treeItem);
			}
		}
	}
     
	private TreeItemHolder createParentItem(TreeItem item){
		TreeItem parentItem = item.getParentItem();
		if(parentItem == null) return null;
		return new TreeItemHolder(parentItem, false);
	}
	
	private void createChildItems(TreeItemHolder parentItemHolder, TreeItem item) {
		TreeItem[] items = item.getItems();
		for (int i = 0; i < items.length; i++) {
			// Passing true copies the whole subtree, and each child also builds its own parent
			// chain.
			TreeItemHolder childItem = new TreeItemHolder(items[i], true);
			parentItemHolder.addChild(childItem);
		}
	}

	public Object getData(){
		return data;
	}
	
	public void setData(Object obj){
		this.data = obj;
	}
	
	public void addChild(TreeItemHolder item) {
		children.add(item);
	}
	
	public int getItemCount(){
		return children.size();
	}
	
	public ArrayList getChildren() {
		return children;
	}
	
	public TreeItemHolder getChildAt(int i){
		return (TreeItemHolder)children.get(i);
	}
	
	public TreeItemHolder getParent(){
		return parent;
	}
	
	// two holders are equal when they were built from the same tree item
	public boolean equals(TreeItemHolder item2){
		if(item2.hashCode == hashCode){
			return true;
		}
		return false; 
	}
	
}
