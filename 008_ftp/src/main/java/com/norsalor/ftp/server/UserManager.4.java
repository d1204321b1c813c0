package com.norsalor.ftp.server;
import java.awt.event.MouseEvent;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class UserManager extends JFrame {

	JScrollPane tree_pane = new JScrollPane();
	JTree tree = new JTree();
	JTabbedPane main_tabs = new JTabbedPane();
	JTextField username_field = new JTextField();
	JScrollPane local_tree_pane = new JScrollPane();
	JTree local_tree = new JTree();
	JScrollPane virtual_tree_pane = new JScrollPane();
	JTree virtual_tree = new JTree();
	JPanel jPanel11 = new JPanel();
	JSplitPane dirSplit = new JSplitPane();
	DefaultTreeModel treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Users & Groups"));
	Properties remote_dir_editing = null;
	JTextField dragger = new JTextField();
	DefaultMutableTreeNode drag_node = null;
	TreePath[] selected_paths = null;
	boolean dragging = false;
	DefaultMutableTreeNode edit_node = null;
	Vector dir_list = new Vector();
	String drag_name = "";
	int start_x = 0;
	int start_y = 0;
	int x_offset = 0;
	int y_offset = 0;
	plugin plugin_obj = new plugin();
	Properties inheritance = new Properties();
	public boolean fake_server = false;
	public String server = "lookup_21";
	String server_path = "./";
	UserTools ut = null;
	Vector user_group_listing = null;

	public void build_list(Vector listing) {
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Users & Groups"));
		tree.setModel(treeModel);
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeModel.getRoot();
		for (int x = 0; x < listing.size(); x++) {
			String name = String.valueOf(listing.elementAt(x));
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
			inheritance.put("node_" + name, node);
			if (inheritance.getProperty("group_" + name, "false").equals("true")) {
				make_leaf_folder(node);
			}
			parent.add(node);
		}
		// This second pass re-parents each entry whose inheritance property names another entry.
		// It runs only after every node is registered as "node_<name>", so a parent may appear
		// later in the listing than its child. The named parent must itself be in the listing.
		for (int x = 0; x < listing.size(); x++) {
			String name = String.valueOf(listing.elementAt(x));
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) inheritance.get("node_" + name);
			if (!inheritance.getProperty(name, "").equals("")) {
				parent.remove(node);
				DefaultMutableTreeNode node2 = (DefaultMutableTreeNode) inheritance.get("node_" + inheritance.getProperty(name));
				node2.add(node);
			}
		}
		treeModel.reload();
		// The wizard is offered only for a local server with no entries. An answer of 0 is the Yes
		// option.
		if (listing.size() == 0 && fake_server == false) {
			int input_value = javax.swing.JOptionPane.showConfirmDialog(null, "Do you want to use the User Wizard to help you setup your first user?", "Wizard?", javax.swing.JOptionPane.YES_NO_OPTION);
			if (input_value == 0) {
				wizard_buttonActionPerformed(null);
			}
		}
	}

	/**
	 * The caller's Vector is changed in place, with each element replaced by a tree node. It is
	 * kept as user_group_listing.
	 */
	public void build_user_group_list(Vector listing) {
		for (int x = 0; x < listing.size(); x++) {
			DefaultMutableTreeNode the_name = new DefaultMutableTreeNode(listing.elementAt(x));
			listing.setElementAt(the_name, x);
		}
		user_group_listing = listing;
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Users & Groups"));

		tree.setModel(treeModel);
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeModel.getRoot();
		for (int loc = 0; loc < listing.size(); loc++) {
			DefaultMutableTreeNode name = (DefaultMutableTreeNode) listing.elementAt(loc);
			DefaultMutableTreeNode group;
			if (fake_server) {
				group = new DefaultMutableTreeNode(ut.remote_get_group(server, name.toString()));
			}
			else {
				group = new DefaultMutableTreeNode(plugin_obj.get_group(server, name.toString(), server_path));
			}
			// A user with a group is added under every listed node with that group's name. A Swing
			// node has only one parent, so the last match holds it. If the group name is not in
			// the listing, the user appears nowhere in the tree.
			if (!group.toString().equals("")) {
				for (int xx = 0; xx < listing.size(); xx++) {
					DefaultMutableTreeNode the_name = (DefaultMutableTreeNode) listing.elementAt(xx);
					if (the_name.toString().equals(group.toString())) {
						the_name.add(name);
						listing.setElementAt(the_name, xx);
					}
				}
			}
			else {
				parent.add(name);
			}

		}
		treeModel.reload();
		if (listing.size() == 0 && fake_server == false) {
			int input_value = javax.swing.JOptionPane.showConfirmDialog(null, "Do you want to use the User Wizard to help you setup your first user?", "Wizard?", javax.swing.JOptionPane.YES_NO_OPTION);
			if (input_value == 0) {
				wizard_buttonActionPerformed(null);
			}
		}
	}

	public void build_user_group_list(Vector listing, String root_user) {
		user_group_listing = listing;
		treeModel = new DefaultTreeModel(new DefaultMutableTreeNode(root_user));
		tree.setModel(treeModel);
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) treeModel.getRoot();
		for (int loc = 0; loc < listing.size(); loc++) {
			DefaultMutableTreeNode name = new DefaultMutableTreeNode(listing.elementAt(loc));
			DefaultMutableTreeNode group;
			if (fake_server) {
				group = new DefaultMutableTreeNode(ut.remote_get_group(server, name.toString()));
			}
			else {
				group = new DefaultMutableTreeNode(plugin_obj.get_group(server, name.toString(), server_path));
			}
			if (!group.toString().equals("")) {
				for (int xx = 0; xx < listing.size(); xx++) {
					DefaultMutableTreeNode the_name = new DefaultMutableTreeNode(listing.elementAt(xx));
					if (the_name.toString().equals(group.toString())) {
						the_name.add(name);
						listing.setElementAt(the_name, xx);
					}
				}
			}
			// Only entries whose group equals root_user are shown directly under the root.
			if (group.toString().equals(root_user)) {
				parent.add(name);
			}
		}

		treeModel.reload();
		// This overload offers the wizard even when fake_server is set.
		if (listing.size() == 0) {
			int input_value = javax.swing.JOptionPane.showConfirmDialog(null, "Do you want to use the User Wizard to help you setup your first user?", "Wizard?", javax.swing.JOptionPane.YES_NO_OPTION);
			if (input_value == 0) {
				wizard_buttonActionPerformed(null);
			}
		}
	}

	public void treeMouseDragged(MouseEvent e) {
		try {
			if (dragging == false) {
				// The offsets convert tree coordinates into frame coordinates. They add the pane's
				// position and subtract the scroll amount, so the floating label follows the
				// pointer even when the tree is scrolled.
				x_offset = tree_pane.getLocation().x - tree_pane.getHorizontalScrollBar().getValue();
				y_offset = tree_pane.getLocation().y - tree_pane.getVerticalScrollBar().getValue();
				start_drag(e, tree);
			}
			if (dragging == true) {
				dragger.setLocation(e.getPoint().x + x_offset, e.getPoint().y + y_offset - 15);
				tree.setSelectionPath(tree.getClosestPathForLocation(e.getPoint().x, e.getPoint().y));
			}
		}
		catch (Exception e1) {}
	}

	public void local_treeMouseDragged(MouseEvent e) {
		try {
			if (dragging == false) {
				// The local tree sits inside the tabs and the split pane, so their positions are
				// added as well. A fixed 10 pixels is added vertically.
				x_offset = local_tree_pane.getLocation().x + main_tabs.getLocation().x - local_tree_pane.getHorizontalScrollBar().getValue();
				y_offset = 10 + local_tree_pane.getLocation().y + main_tabs.getLocation().y + dirSplit.getLocation().y - local_tree_pane.getVerticalScrollBar().getValue();
				start_drag(e, local_tree);
			}
			if (dragging == true) {
				dragger.setLocation(e.getPoint().x + x_offset, e.getPoint().y + y_offset);
			}
		}
		catch (Exception e1) {}
	}

	public void treeMousePressed(MouseEvent e) {
		try {
			boolean skip_select = false;
			// A modifier value of 16 is the plain left button with no key held. If the pressed
			// item is part of the previous multi-selection, that whole selection is restored, so
			// pressing one of several selected items to drag them keeps all of them. Items are
			// matched by display name.
			if (selected_paths != null && selected_paths.length > 1 && e.getModifiers() == 16) {
				String cur_grab = ((DefaultMutableTreeNode) (tree.getSelectionPath().getLastPathComponent())).toString();
				for (int x = 0; x < selected_paths.length; x++) {
					String cur_item = selected_paths[x].getLastPathComponent().toString();
					if (cur_item.equals(cur_grab)) {
						tree.setSelectionPaths(selected_paths);
						break;
					}
				}
			}
			if (tree.getSelectionPath() != null && skip_select == false) {
				start_x = e.getPoint().x;
				start_y = e.getPoint().y;
				drag_name = "";
				drag_node = (DefaultMutableTreeNode) (tree.getSelectionPath().getLastPathComponent());
				selected_paths = tree.getSelectionPaths();
				for (int x = 0; x < selected_paths.length; x++) {
					drag_name += selected_paths[x].getLastPathComponent().toString() + ",";
				}
			}
		}
		catch (Exception e1) {}
	}

	public void local_treeMousePressed(MouseEvent e) {
		try {
			boolean skip_select = false;
			if (selected_paths != null && selected_paths.length > 1 && e.getModifiers() == 16) {
				String cur_grab = ((DefaultMutableTreeNode) (local_tree.getSelectionPath().getLastPathComponent())).toString();
				for (int x = 0; x < selected_paths.length; x++) {
					String cur_item = selected_paths[x].getLastPathComponent().toString();
					if (cur_item.equals(cur_grab)) {
						local_tree.setSelectionPaths(selected_paths);
						break;
					}
				}
			}
			selected_paths = local_tree.getSelectionPaths();
			if (selected_paths != null && skip_select == false) {
				start_x = e.getPoint().x;
				start_y = e.getPoint().y;
				drag_name = "";
				drag_node = (DefaultMutableTreeNode) (local_tree.getSelectionPath().getLastPathComponent());
				selected_paths = local_tree.getSelectionPaths();
				for (int x = 0; x < selected_paths.length; x++) {
					drag_name += selected_paths[x].getLastPathComponent().toString() + ",";
				}
			}
		}
		catch (Exception e1) {}
	}

	public void start_drag(MouseEvent e, JTree the_tree) {
		// A drag starts only after the pointer moves more than 8 pixels on either axis from the
		// press point. Small movements during a click are not treated as drags.
		if (the_tree.getSelectionPath() != null && (Math.abs(start_x - e.getPoint().x) > 8 || Math.abs(start_y - e.getPoint().y) > 8)) {
			// drag_name ends with a comma, for example "a,b,", which is shown as "a,b". The width
			// allows 9 pixels per character, so 4 characters gives 36 pixels.
			dragger.setText(drag_name.substring(0, drag_name.length() - 1));
			dragger.setOpaque(false);
			dragger.setSize(9 * drag_name.length(), 25);
			dragger.setVisible(true);
			dragger.setLocation(e.getPoint().x + x_offset, e.getPoint().y + y_offset);
			dragging = true;
		}
	}

	public void local_treeMouseReleased(MouseEvent e) {
		// A double click ends without clearing the drag state or testing the drop area.
		if (e.getClickCount() != 2) {
			dragging = false;
			dragger.setVisible(false);
			// These bounds are the virtual tree pane's rectangle in frame coordinates. The
			// comparisons are strict, so a release exactly on an edge does not add anything.
			int min_x_bounds_for_move = main_tabs.getLocation().x + dirSplit.getDividerLocation() + virtual_tree_pane.getLocation().x;
			int max_x_bounds_for_move = main_tabs.getLocation().x + dirSplit.getDividerLocation() + virtual_tree_pane.getLocation().x + virtual_tree_pane.getSize().width;
			int min_y_bounds_for_move = main_tabs.getLocation().y + jPanel11.getLocation().y + dirSplit.getLocation().y + virtual_tree_pane.getLocation().y;
			int max_y_bounds_for_move = main_tabs.getLocation().y + jPanel11.getLocation().y + dirSplit.getLocation().y + virtual_tree_pane.getLocation().y + virtual_tree_pane.getSize().height;
			int cur_x = e.getPoint().x + x_offset;
			int cur_y = e.getPoint().y + y_offset;
			if (cur_x > min_x_bounds_for_move && cur_x < max_x_bounds_for_move && cur_y > min_y_bounds_for_move && cur_y < max_y_bounds_for_move) {
				do_add_local();
			}
		}
	}

	public void virtual_treeMouseReleased(MouseEvent e) {
		try {
			// A modifier value of 24 is the left button with Alt held. Only that combination opens
			// the remote item chooser.
			if (e.getModifiers() == 24) {
				selected_paths = this.virtual_tree.getSelectionPaths();
				if (selected_paths != null) {
					DefaultMutableTreeNode check = (DefaultMutableTreeNode) (virtual_tree.getSelectionPath().getLastPathComponent());
					String path = get_virtual_path();
					path += check;
					if (check.isLeaf() == false) {
						path += "/";
					}
					boolean item_found = false;
					for (int xx = 0; xx < dir_list.size(); xx++) {
						Properties item = (Properties) dir_list.elementAt(xx);
						String search = item.getProperty("dir") + item.getProperty("name") + ((check.isLeaf() == true) ? "" : "/");
						// The chosen item must match a "dir" plus "name" entry after translation,
						// and that entry's type must be "RD". The loop stops at the first such
						// entry, whether or not a choice is made.
						if (translate_dir(path, dir_list).equals(item.getProperty("dir") + item.getProperty("name")) && item.getProperty("type").equals("RD")) {
							remote_dir_editing = ut.dir_item_clone(item);
							Vector listing = (Vector) remote_dir_editing.get("more_items");
							Object[] possibleValues = new Object[listing.size()];
							for (int xxx = 0; xxx < listing.size(); xxx++) {
								Properties display_item = (Properties) listing.elementAt(xxx);
								possibleValues[xxx] = xxx + ":\"" + display_item.getProperty("ip") + ":" + display_item.getProperty("port") + "\"";
							}
							// If the "more_items" list is empty, possibleValues[0] throws. The
							// outer catch swallows it, so no dialog appears.
							Object selectedValue = JOptionPane.showInputDialog(null, "Choose one", "Remote Item Selection", JOptionPane.INFORMATION_MESSAGE, null, possibleValues, possibleValues[0]);
							if (selectedValue != null) {
								String num_val = (String) selectedValue;
								// The choices are shaped as index, colon, then quoted ip:port.
								// Text up to the first colon is the index, so "2:..." gives 2.
								num_val = num_val.substring(0, num_val.indexOf(":"));
								int num_value = Integer.parseInt(num_val);
								ut.remote_lister.next_in_list(path, dir_list, ut.redundant_load_list, false, true, num_value, username_field.getText());
							}
							break;
						}
					}
				}
			}
		}
		catch (Exception e1) {}
	}

	public void treeMouseReleased(MouseEvent e) {
		try {
			if (dragging == true) {
				dragging = false;
				DefaultMutableTreeNode receive_node = (DefaultMutableTreeNode) (tree.getSelectionPath().getLastPathComponent());
				for (int x = 0; x < selected_paths.length; x++) {
					drag_node = (DefaultMutableTreeNode) (selected_paths[x].getLastPathComponent());
					// A node is skipped if it is the drop target, if it is the root, or if the
					// target lies inside its own subtree. Moving a node under its own descendant
					// would detach that branch from the tree.
					if (receive_node != drag_node && drag_node != treeModel.getRoot() && receive_node.isNodeAncestor(drag_node) == false) {
						// The remote listing cache is replaced before the move, so no listing
						// cached before the regroup is reused.
						ut.remote_lister.cache = new dir_cache(ut.remote_lister.caching_ok);
						treeModel.removeNodeFromParent(drag_node);
						treeModel.insertNodeInto(drag_node, receive_node, receive_node.getChildCount());
						tree.setSelectionPath(tree.getClosestPathForLocation(e.getPoint().x, e.getPoint().y));
						Vector item_list = new Vector();
						// A user is stored in up to 96 numbered parts, 0 through 95. Each part is
						// loaded, given the new inheritance state and written back under the
						// user's name.
						for (int xx = 0; xx < 96; xx++) {
							Properties drag_item = null;
							if (fake_server) {
								drag_item = ut.remote_get_user(server, drag_node.toString(), xx);
							}
							else {
								drag_item = ut.get_prop(drag_node.toString(), xx, this.server, server_path, plugin_obj);
							}
							// Dropping onto the root turns inheritance off for the user. Dropping
							// onto any other node turns it on against that node.
							if (receive_node == treeModel.getRoot()) {
								ut.turn_off_inherit_all(drag_item, xx, this.server, server_path, plugin_obj);
							}
							else {
								turn_on_inherit_all(drag_item, xx);
							}
							if (fake_server) {
								Properties send_prop = new Properties();
								send_prop.put("type", "rename_user");
								send_prop.put("server", server);
								send_prop.put("original", drag_node.toString());
								send_prop.put("new", receive_node.toString());
								ut.client_queue.addElement(send_prop);
								ut.remote_put_user(server, drag_node.toString(), drag_item, xx);
							}
							else {
								plugin_obj.rename_user(server, drag_node.toString(), receive_node.toString(), server_path);
								plugin_obj.write_user(server, drag_node.toString(), xx, drag_item, server_path);
							}
							// users that are not time based only keep their first part
							if (xx == 0 && drag_item.getProperty("by_time", "false").equals("false")) {
								if (fake_server) {
									Properties send_prop = new Properties();
									send_prop.put("type", "delete_user_parts");
									send_prop.put("server", server);
									send_prop.put("user", drag_node.toString());
									send_prop.put("start", "1");
									send_prop.put("stop", "96");
									ut.client_queue.addElement(send_prop);
								}
								else {
									plugin_obj.delete_user_parts(server, drag_node.toString(), 1, 96, server_path);
								}
								break;
							}
						}
						edit_node = null;
					}
				}
				dragger.setVisible(false);
				selected_paths = null;
			}
			do_selection(false);
		}
		catch (Exception e1) {}
	}

	/**
	 * Each scalar setting is stored as "i*" followed by the value that ut.inherit_value returns
	 * for it.
	 */
	public void turn_on_inherit_all(Properties item, int index) {
		plugin yoda = new plugin();
		item.put("root_dir", "i*" + ut.inherit_value(item, "root_dir", "/", index, this.server, server_path, yoda));
		item.put("max_logins", "i*" + ut.inherit_value(item, "max_logins", "0", index, this.server, server_path, yoda));
		item.put("max_logins_ip", "i*" + ut.inherit_value(item, "max_logins_ip", "0", index, this.server, server_path, yoda));
		item.put("irc_pass", "i*" + ut.inherit_value(item, "irc_pass", "false", index, this.server, server_path, yoda));
		item.put("dir_calc", "i*" + ut.inherit_value(item, "dir_calc", "false", index, this.server, server_path, yoda));
		item.put("logins_ip_auto_kick", "i*" + ut.inherit_value(item, "logins_ip_auto_kick", "true", index, this.server, server_path, yoda));
		item.put("max_login_time", "i*" + ut.inherit_value(item, "max_login_time", "0", index, this.server, server_path, yoda));
		item.put("purge_partial_days", "i*" + ut.inherit_value(item, "purge_partial_days", "0", index, this.server, server_path, yoda));
		item.put("purge_partial_delete", "i*" + ut.inherit_value(item, "purge_partial_delete", "true", index, this.server, server_path, yoda));
		item.put("purge_partial_move_to", "i*" + ut.inherit_value(item, "purge_partial_move_to", "", index, this.server, server_path, yoda));
		item.put("purge_days", "i*" + ut.inherit_value(item, "purge_days", "0", index, this.server, server_path, yoda));
		item.put("purge_delete", "i*" + ut.inherit_value(item, "purge_delete", "true", index, this.server, server_path, yoda));
		item.put("purge_move_to", "i*" + ut.inherit_value(item, "purge_move_to", "", index, this.server, server_path, yoda));
		item.put("max_idle_time", "i*" + ut.inherit_value(item, "max_idle_time", "10", index, this.server, server_path, yoda));
		item.put("ignore_max_logins", "i*" + ut.inherit_value(item, "ignore_max_logins", "false", index, this.server, server_path, yoda));
		item.put("speed_limit_upload", "i*" + ut.inherit_value(item, "speed_limit_upload", "0", index, this.server, server_path, yoda));
		item.put("speed_limit_download", "i*" + ut.inherit_value(item, "speed_limit_download", "0", index, this.server, server_path, yoda));
		item.put("ratio", "i*" + ut.inherit_value(item, "ratio", "0", index, this.server, server_path, yoda));
		item.put("ratio_field_permanent", "i*" + ut.inherit_value(item, "ratio_field_permanent", "false", index, this.server, server_path, yoda));
		item.put("account_expire", "i*" + ut.inherit_value(item, "account_expire", "0", index, this.server, server_path, yoda));
		item.put("max_download_amount", "i*" + ut.inherit_value(item, "max_download_amount", "0", index, this.server, server_path, yoda));
		item.put("min_download_speed", "i*" + ut.inherit_value(item, "min_download_speed", "0", index, this.server, server_path, yoda));
		item.put("time", "i*" + ut.inherit_value(item, "time", "A00:00,24:00", index, this.server, server_path, yoda));
		item.put("welcome_message", "i*" + ut.inherit_value(item, "welcome_message", "", index, this.server, server_path, yoda));
		item.put("day_of_week_allow", "i*" + ut.inherit_value(item, "day_of_week_allow", "1234567", index, this.server, server_path, yoda));
		item.put("macbinary_enabled", "i*" + ut.inherit_value(item, "macbinary_enabled", "false", index, this.server, server_path, yoda));
		item.put("macbinary_always_enabled", "i*" + ut.inherit_value(item, "macbinary_always_enabled", "false", index, this.server, server_path, yoda));
		item.put("partial_download", "i*" + ut.inherit_value(item, "partial_download", "false", index, this.server, server_path, yoda));
		item.put("site", "i*" + ut.inherit_value(item, "site", "", index, this.server, server_path, yoda));
		// Each object setting is wrapped in its own try block, so a failure on one still lets the
		// rest be set. The inherit flags that follow are written either way.
		try {
			Vector email_event = (Vector) ut.inherit_obj(item, "email_event", index, this.server, server_path, yoda);
			if (email_event == null) {
				email_event = new Vector();
			}
			item.put("email_event", email_event);
		}
		catch (Exception e) {}
		item.put("email_event", "1");
		try {
			Vector ip_list = (Vector) ut.inherit_obj(item, "ip_restrictions", index, this.server, server_path, yoda);
			if (ip_list == null) {
				ip_list = new Vector();
				Properties new_prop = new Properties();
				new_prop.put("type", "A");
				new_prop.put("start_ip", "0.0.0.0");
				new_prop.put("stop_ip", "255.255.255.255");
				ip_list.addElement(new_prop);
			}
			item.put("ip_restrictions", ip_list);
		}
		catch (Exception e) {}
		item.put("inherit_ip_restrictions", "1");
		try {
			Vector dir_list = (Vector) ut.inherit_obj(item, "dirs", index, this.server, server_path, yoda);
			if (dir_list == null) {
				dir_list = new Vector();
			}
			item.put("dirs", dir_list);
		}
		catch (Exception e) {}
		item.put("inherit_dirs", "1");
	}

}
