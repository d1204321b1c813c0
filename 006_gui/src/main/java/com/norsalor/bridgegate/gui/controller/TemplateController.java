package com.norsalor.bridgegate.gui.controller;

import com.google.common.base.Function;
import com.norsalor.bridgegate.gui.control.Session;
import com.norsalor.bridgegate.localization.LocalizedText;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Static helpers for placing a new tree item relative to the current selection, using the display
 * and shell read from the session when this class loads.
 */
public class TemplateController {

	public static class TreeInsertLocation {

		private final TreeItem parent;
		private final int index;

		public TreeInsertLocation(TreeItem parent, int index) {
			this.parent = parent;
			this.index = index;
		}

		public TreeItem getParent() {
			return parent;
		}

		public int getIndex() {
			return index;
		}

	}

	/**
	 * Read once at class load, so the session must already hold DISPLAY and SHELL before this
	 * class is first used.
	 */
	static Display display = ((Display) Session.getAttribute("DISPLAY"));
	protected static Shell shell = ((Shell) Session.getAttribute("SHELL"));

	/**
	 * Returns the first selected item, else the first top-level item, else null for a null or
	 * empty tree.
	 */
	private static TreeItem getSelectedTarget(Tree tree) {
		if (tree == null) {
			return null;
		}

		TreeItem selectedItem;
		TreeItem[] items = tree.getSelection();

		if (items.length > 0) {
			// items selected; return the first one in the selection
			selectedItem = items[0];
			return selectedItem;
		} else {
			if (tree.getItemCount() > 0) {
				// no items selected; return the item at the top
				items = tree.getItems();
				selectedItem = items[0];

				return selectedItem;
			} else {
				//empty tree; return null
				return null;
			}
		}
	}

	private static int insertInsideOrAfter(String newElement, String targetElement) {
		String label = String.format(LocalizedText.getLocalizedString("BOX_LIKE_TO_PLACE_INSIDE_OR_DIRECTLY_AFTER"), newElement, targetElement);

		// ask whether to place the new element inside or after the target
		MessageBox box = new MessageBox(shell, SWT.YES | SWT.NO | SWT.CANCEL | SWT.ICON_QUESTION);
		box.setMessage(label);
		box.setText(LocalizedText.getLocalizedString("BOX_CONFIRM"));
		return box.open();
	}

	/**
	 * Yes places the new item as the first child of the target, No places it directly after the
	 * target, and Cancel or a closed box yields null.
	 */
	protected static TreeInsertLocation getAddLocation(TreeItem target, String newElement, String targetElement) {
		switch (TemplateController.insertInsideOrAfter(newElement, targetElement)) {
			case SWT.YES:
				return new TreeInsertLocation(target, 0);
			case SWT.NO:
				// For a top-level target the parent item is null, so the index is taken from the tree.
				return new TreeInsertLocation(target.getParentItem(), target.getParentItem() == null ? target.getParent().indexOf(target) + 1 : getNextIndex(target, target.getParentItem()));
			case SWT.CANCEL:
				// do nothing when cancel is pressed
				return null;
		}
		return null;
	}

	/**
	 * The location function receives the target, which may be null when the tree is empty.
	 */
	protected static TreeItem addTreeItem(Tree tree, Object data, Image img, Function<TreeItem, TreeInsertLocation> getLocation) {
		TreeItem target = getSelectedTarget(tree);
		TreeInsertLocation addLocation = getLocation.apply(target);
		TreeItem newItem = null;

		// A null location (Cancel or a closed box) adds nothing and returns null.
		if (addLocation == null) {
			return null;
		} else {
			newItem = addLocation.getParent() == null ? new TreeItem(tree, SWT.NONE, addLocation.getIndex()) : new TreeItem(addLocation.getParent(), SWT.NONE, addLocation.getIndex());
			newItem.setImage(img);
			newItem.setData(data);
		}

		return newItem;
	}

	/**
	 * Returns the position just past child among parent's items, e.g. a child at index 2 gives 3;
	 * returns 0 when parent is null or child is not found.
	 */
	public static int getNextIndex(TreeItem child, TreeItem parent) {
		if (parent != null) {
			TreeItem[] children = parent.getItems();
			for (int i = 0; i < children.length; i++) {
				if (child == children[i]) {
					return i + 1;
				}
			}
		}
		return 0;
	}

}
