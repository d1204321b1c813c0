/*
 * Shows server transfer and login statistics as a read-only tree in a Swing window. jbInit builds
 * the frame and wires the Refresh button to refresh_buttonActionPerformed. That handler either
 * queues a get_reports request on the status object's client_queue or calls setup_tree with the
 * status object's statistic collections. setup_tree discards the old model and builds one branch
 * per report kind under a single Reports root, grouping per-file records by username where needed,
 * then reloads the model. make_leaf_folder and MyRenderer work together so the placeholder child
 * added to the weekly branches renders without an icon.
 */
package com.norsalor.ftp.server;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeSelectionModel;

/**
 * The tree, pane and model sit in package-visible fields so jbInit and setup_tree can swap them.
 * The constructor only stores the owning MainFrame, so the window has no content until jbInit
 * runs.
 */
public class ExtraReports extends JFrame {
	private static final long serialVersionUID = 1L;
	JScrollPane extra_reports_pane = new JScrollPane();
	JTree extra_reports_tree = new JTree();
	JButton refresh_button = new JButton();
	
	/**
	 * Set by addNotify after its first run, so the menu-bar height is added to the frame size only
	 * once, even if the native peer is created again.
	 */
	private boolean mShown = false;
	
	/**
	 * Every refresh, and every weekly and top-list branch, reads statistics through this frame's
	 * real_server_status_obj, so it must be non-null before the button is used or setup_tree runs.
	 */
	MainFrame server_status_frame = null;
	/**
	 * jbInit binds the tree to this initial instance, which holds only the Reports root;
	 * setup_tree replaces it with a new model on every call.
	 */
	DefaultTreeModel extra_reports_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Reports"));
	/**
	 * Template whose user object is null. make_leaf_folder adds clones of it, and MyRenderer
	 * recognises such nodes because DefaultMutableTreeNode.toString returns null when the user
	 * object is null.
	 */
	DefaultMutableTreeNode null_node = new DefaultMutableTreeNode(null);
	
	common common_code = new common(false);
	private BorderLayout borderLayout1 = new BorderLayout();
	
	/**
	 * Renders nodes like the default renderer but removes the icon from any node whose text is
	 * null. This covers the placeholder children from make_leaf_folder and any node built from a
	 * missing property value.
	 */
	class MyRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 1L;

		public Component getTreeCellRendererComponent(
                JTree the_tree,
                Object value,
                boolean sel,
                boolean expanded,
                boolean leaf,
                int row,
                boolean hasFocus) {

		    // Called first so the label, colours and default icon are set before the icon may be
		    // cleared; returning this reuses one component for every row, as
		    // DefaultTreeCellRenderer does.
		    super.getTreeCellRendererComponent(
		                    the_tree, value, sel,
		                    expanded, leaf, row,
		                    hasFocus);
		    if (value.toString() == null) {
		        setIcon(null);
		    }

		    return this;
		    }
		}
	
	/**
	 * Puts the Refresh button at the north and the scroll pane in the centre of a BorderLayout.
	 * The layout sets the children's bounds when the frame is laid out, so the explicit child
	 * locations and sizes given here are overridden.
	 */
	public void jbInit() throws Exception {
		extra_reports_pane.setLocation(new Point(0, 20));
		extra_reports_pane.setVisible(true);
		extra_reports_pane.setSize(new Dimension(230, 350));
		extra_reports_pane.getViewport().add(extra_reports_tree);
		extra_reports_tree.setVisible(true);
		
		refresh_button.setText("Refresh Now");
		refresh_button.setLocation(new Point(0, 0));
		refresh_button.setVisible(true);
		refresh_button.setFont(new Font("Arial", Font.PLAIN, 12));
		refresh_button.setSize(new Dimension(230, 20));
		
		this.setLocation(new Point(5, 40));
		this.setTitle("Extra Reports");
		this.getContentPane().setLayout( borderLayout1 );
		this.setSize( new Dimension(580, 414) );
		this.getContentPane().add(extra_reports_pane, BorderLayout.CENTER);
		this.getContentPane().add(refresh_button, BorderLayout.NORTH);
		
		// Clicking the button delegates to refresh_buttonActionPerformed, the only listener target
		// in this class whose body does any work.
		refresh_button.addActionListener(new ActionListener() { 
			public void actionPerformed(ActionEvent e) {
				refresh_buttonActionPerformed(e);
			}
		});
		
		// thisWindowClosing has an empty body, so closing falls back to the JFrame default close
		// operation, which hides the window unless a caller changed it.
		this.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					 thisWindowClosing(e);
				 }
		});
		
		// The tree created with the field is removed from the viewport; a no-argument JTree shows
		// sample data. It is replaced by a tree bound to extra_reports_treeModel, and later
		// refreshes keep this tree and only swap its model.
		extra_reports_tree.setVisible(false);
		extra_reports_pane.remove(extra_reports_tree);
		extra_reports_tree = new JTree(extra_reports_treeModel);
		extra_reports_tree.setLocation(new Point(0, 0));
		extra_reports_tree.setAutoscrolls(true);
		extra_reports_tree.setVisible(true);
		extra_reports_tree.setRootVisible(true);
		extra_reports_pane.setSize(new Dimension(350, 440));
		extra_reports_tree.setEditable(false);
		DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
	    selectionModel.setSelectionMode (TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
	    extra_reports_tree.setSelectionModel(selectionModel);
		// Adding the new tree to the viewport makes it the scroll pane's view; without this the
		// pane would stay empty.
		extra_reports_pane.getViewport().add(extra_reports_tree);
		extra_reports_tree.setCellRenderer(new MyRenderer());
		
		// These mouse, key and drag listeners forward to handlers with empty bodies, so tree
		// clicks, keys and drags have no effect beyond JTree's own handling.
		extra_reports_tree.addMouseListener(new MouseAdapter() {
	        public void mousePressed(MouseEvent e) {
	        	extra_reports_treeMousePressed(e);
	        }
	    });
		extra_reports_tree.addMouseListener(new MouseAdapter()
    		{
    			public void mouseReleased(MouseEvent e)
    			{
    				extra_reports_treeMouseReleased(e);
    			}
    		});
	    extra_reports_tree.addKeyListener(new KeyAdapter()
				{
					public void keyReleased(KeyEvent e)
					{
						extra_reports_treeKeyReleased(e);
					}
				});
	    extra_reports_tree.addMouseMotionListener(new MouseMotionAdapter()
    		{
    			public void mouseDragged(MouseEvent e)
    			{
    				extra_reports_treeMouseDragged(e);
    			}
    		});
	    
	}

	/**
	 * Runs when the native peer is created, which is when the menu bar's preferred height becomes
	 * known; adding it keeps the content area at the size set in jbInit.
	 */
	public void addNotify()
	{
		super.addNotify();
		
		// Later calls return early, so a re-created peer does not grow the frame again.
		if (mShown)
			return;
		
		// Grow the frame by the height of the menu bar, once
		JMenuBar jMenuBar = getJMenuBar ();
		if (jMenuBar != null)
		{
			int jMenuBarHeight = jMenuBar.getPreferredSize().height;
			Dimension size = getSize();
			size.height += jMenuBarHeight;
			setSize(size);
		}
		mShown = true;
	}

	void thisWindowClosing(WindowEvent windowevent)
	{
	}
	
	public ExtraReports(MainFrame server_status_frame_temp) {
		server_status_frame = server_status_frame_temp;
	}
	
	/**
	 * Rebuilds the whole tree from the given collections. Each map argument except the two login
	 * maps is read through a "files" entry holding a Vector of per-file Properties. The weekly and
	 * monthly Vectors hold one Properties per period. Nodes are attached before the tree is told
	 * about them, and only the reload at the end announces them.
	 */
	public void setup_tree(Properties overall_upload_stats, 
							Properties overall_download_stats,
							Vector weekly_upload_stats, 
							Vector weekly_download_stats,
							Properties overall_failed_down_stats,
							Properties overall_login_stats,
							Properties overall_unique_login_stats,
							Vector monthly_stats)
	{
		// A fresh model on each call means a refresh replaces earlier content instead of appending
		// to it.
		extra_reports_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("Reports"));
		extra_reports_tree.setModel(extra_reports_treeModel);
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode)extra_reports_treeModel.getRoot();
		// These locals are shared by every section below, and each section reassigns them before
		// use.
		Properties item, add_item, file_item, the_user, ip_item;
		Vector files, the_item_list, is;
		int num_items;
		long total_bytes, speed;
		String name = "";
		
		DefaultMutableTreeNode overall_parent = new DefaultMutableTreeNode("Overall Login Statistics");
		parent.add(overall_parent);
		
		
		// Each key is a username mapped to a Properties whose "ips" entry is a Vector of login
		// records. Users appear in the map's enumeration order, which is not sorted.
		item = overall_login_stats;
		
		
		for (Enumeration the_list = item.propertyNames(); the_list.hasMoreElements();) {
			name = (String)the_list.nextElement();
			the_user = (Properties) item.get(name);
			
			is = (Vector) the_user.get("ips");
			
			// A user without an "ips" entry still gets a node, labelled All:0.
			if (is == null) {
				is = new Vector();
			}
			
			DefaultMutableTreeNode user_node = new DefaultMutableTreeNode(name);
			DefaultMutableTreeNode user_all_node = new DefaultMutableTreeNode("All:" + is.size());
			
			for (int x = 0; x < is.size(); x++) {
				ip_item = (Properties) is.elementAt(x);
				
				// The date must hold epoch milliseconds as a decimal long. A missing or
				// non-numeric value makes Long.parseLong throw NumberFormatException, which
				// nothing in setup_tree catches.
				DefaultMutableTreeNode ip_node = new DefaultMutableTreeNode(String.valueOf(new Date(Long.parseLong(ip_item.getProperty("date")))) + "   " + ip_item.getProperty("the_ip_port") + ":" + ip_item.getProperty("ip"));
				user_all_node.add(ip_node);
			}
			
			user_node.add(user_all_node);
			
			
			// Unique records are looked up by the same username. A user with no unique entry falls
			// back to an empty Properties and shows Unique:0. Users found only in the unique map
			// never appear, because only overall_login_stats drives this loop.
			the_user = (Properties) overall_unique_login_stats.get(name);
			
			if (the_user == null) {
				the_user = new Properties();
			}		
			
			is = (Vector) the_user.get("ips");
			
			if (is == null) {
				is = new Vector();
			}
			
			DefaultMutableTreeNode user_unique_node = new DefaultMutableTreeNode("Unique:" + is.size());
			
			for (int x = 0; x < is.size(); x++) {
				ip_item = (Properties) is.elementAt(x);
				
				// Same label as the All branch plus the record's count, which is appended as text
				// without parsing.
				DefaultMutableTreeNode ip_node = new DefaultMutableTreeNode(String.valueOf(new Date(Long.parseLong(ip_item.getProperty("date")))) + "   " + ip_item.getProperty("the_ip_port") + ":" + ip_item.getProperty("ip") + " count=" + ip_item.getProperty("count"));
				user_unique_node.add(ip_node);
			}
			
			user_node.add(user_unique_node);
			
			
			overall_parent.add(user_node);
		}
		
		
		overall_parent = new DefaultMutableTreeNode("Monthly Statistics");
		parent.add(overall_parent);
		
		DefaultMutableTreeNode a_month = null;
		
		item = new Properties();
		
		// Months are labelled by position, "1" for the first element up to the Vector's size; no
		// calendar name is looked up.
		for (int x = 0; x < monthly_stats.size(); x++) {
			a_month = new DefaultMutableTreeNode(String.valueOf(x + 1));
			overall_parent.add(a_month);
			
			Properties month_item = (Properties) monthly_stats.elementAt(x);
			
			// A month without a "files" entry still appears, with no children.
			files = (Vector) month_item.get("files");
			
			if (files == null) {
				files = new Vector();
			}
		
			for (int xx = 0; xx < files.size(); xx++) {
				file_item = (Properties)files.elementAt(xx) ;
				// Each record becomes its own user node, labelled UNKNOWN when the username is
				// missing. Records are not grouped here, so the same user can appear several times
				// in one month.
				DefaultMutableTreeNode node_f = new DefaultMutableTreeNode(file_item.getProperty("username", "UNKNOWN"));
				a_month.add(node_f);
				
				// Missing sizes and speeds default to "0" before format_bytes. The speeds go
				// through format_bytes too, unlike the K/sec labels in the other sections.
				DefaultMutableTreeNode data_f = new DefaultMutableTreeNode("Upload Bytes :" + common_code.format_bytes(String.valueOf(file_item.getProperty("upload_size", "0"))));
				node_f.add(data_f);
				
				data_f = new DefaultMutableTreeNode("Download Bytes :" + common_code.format_bytes(String.valueOf(file_item.getProperty("download_size", "0"))));
				node_f.add(data_f);
				
				data_f = new DefaultMutableTreeNode("Upload Speed :" + common_code.format_bytes(String.valueOf(file_item.getProperty("upload_speed", "0"))));
				node_f.add(data_f);
				
				data_f = new DefaultMutableTreeNode("Download Speed :" + common_code.format_bytes(String.valueOf(file_item.getProperty("download_speed", "0"))));
				node_f.add(data_f);
				
				// File counts are shown as stored text, not passed through format_bytes.
				data_f = new DefaultMutableTreeNode("Uploaded Files :" + file_item.getProperty("upload_files", "0"));
				node_f.add(data_f);
				
				data_f = new DefaultMutableTreeNode("Downloaded Files :" + file_item.getProperty("download_files", "0"));
				node_f.add(data_f);
			}
		}

		overall_parent = new DefaultMutableTreeNode("Overall Upload Statistics");
		parent.add(overall_parent);
		
		item = new Properties();
		
		// Records are first grouped by username into item, a Properties used as a map from name to
		// Vector, so each user gets one node summing all their files.
		files = (Vector) overall_upload_stats.get("files");
		if (files == null) {
			files = new Vector();
		}
		
		//group them by username
		for (int x = 0; x < files.size(); x++)
		{
			file_item = (Properties)files.elementAt(x);	
			
			add_item = file_item;
			// Records without a username are left out of this report.
			if (file_item.getProperty("username") != null) {
				the_item_list = (Vector) item.get(file_item.getProperty("username"));
				if (the_item_list == null)
					the_item_list = new Vector();
				
				the_item_list.addElement(add_item);
				item.put(file_item.getProperty("username"), the_item_list);
			}
		}
		
		for (Enumeration the_list = item.propertyNames(); the_list.hasMoreElements();) {
			name = (String)the_list.nextElement();
			files = (Vector) item.get(name);
			// Totals restart for each user. For example, sizes 100 and 300 with speeds "0" and
			// "50" give total_bytes 400, speed 50 over num_items 1, and the label Files:2.
			total_bytes = 0;
			speed = 0;
			num_items = 0;
			DefaultMutableTreeNode files_node = new DefaultMutableTreeNode("Files:" + files.size());
		
			
		    for (int x = 0; x < files.size(); x++) 
				   {	   
				   file_item = (Properties)files.elementAt(x) ;	
				   
				   total_bytes += Long.parseLong(file_item.getProperty("size", "0"));
				   // Only records whose speed text is not "0" count toward the average, so
				   // transfers without a measured speed do not pull it down.
				   if (! file_item.getProperty("speed", "0").equals("0")) {
					   speed += Long.parseLong(file_item.getProperty("speed", "0"));
					   num_items += 1;
				   }
				  
				   DefaultMutableTreeNode file_node = new DefaultMutableTreeNode(file_item.getProperty("name"));
				   files_node.add(file_node);
				   }
			
		    // When no record had a speed, num_items is 0 and the division throws
		    // ArithmeticException. The catch leaves speed at its sum, which is then 0.
		    try {
		    speed = speed / num_items;
		    } catch (Exception e) {
		    }
		    
		    DefaultMutableTreeNode node = new DefaultMutableTreeNode(name);
		    overall_parent.add(node);
		    DefaultMutableTreeNode data = new DefaultMutableTreeNode("Transfered :" + common_code.format_bytes(String.valueOf(total_bytes)));
		    node.add(data);
		    // Speed is printed as a plain number with a K/sec suffix, while byte totals go through
		    // format_bytes.
		    data = new DefaultMutableTreeNode("Average Speed :" + speed + "K/sec");
		    node.add(data);
		    node.add(files_node);
			
		}
		
		overall_parent = new DefaultMutableTreeNode("Overall Download Statistics");
		parent.add(overall_parent);
		
		item = new Properties();
		
		
		files = (Vector) overall_download_stats.get("files");
		if (files == null) {
			files = new Vector();
		}
		//group them by username
		for (int x = 0; x < files.size(); x++)
		{
			file_item = (Properties)files.elementAt(x);	
			
			add_item = file_item;
			the_item_list = (Vector) item.get(file_item.getProperty("username"));
			if (the_item_list == null)
				the_item_list = new Vector();
			
			the_item_list.addElement(add_item);
			item.put(file_item.getProperty("username"), the_item_list);
		}
		
		// Declared outside the loop so the failed-download and weekly sections can reuse them.
		DefaultMutableTreeNode files_node = null;
		DefaultMutableTreeNode node = null;
		
		for (Enumeration the_list = item.propertyNames(); the_list.hasMoreElements();) {
			name = (String)the_list.nextElement();
			files = (Vector) item.get(name);
			total_bytes = 0;
			speed = 0;
			num_items = 0;
			files_node = new DefaultMutableTreeNode("Files");
			int total_count = 0;
			
			
		   for (int x = 0; x < files.size(); x++) 
				   {	   
				   file_item = (Properties)files.elementAt(x) ;	
				   
				   // Bytes transferred are size times download_count, so a 1000-byte file
				   // downloaded 3 times adds 3000. A missing count contributes 0 bytes for that
				   // file.
				   total_bytes += Long.parseLong(file_item.getProperty("size", "0")) * Long.parseLong(file_item.getProperty("download_count", "0"));
				   if (! file_item.getProperty("speed", "0").equals("0")) {
					   speed += Long.parseLong(file_item.getProperty("speed", "0"));
					   num_items += 1;
				   }
				  
				   // Each file is labelled name:count, with "0" used when the name is missing.
				   DefaultMutableTreeNode file_node = new DefaultMutableTreeNode(file_item.getProperty("name", "0") + ":" + file_item.getProperty("download_count", "0"));
				   total_count += Integer.parseInt(file_item.getProperty("download_count", "0"));
				   files_node.add(file_node);
				   }
			
		    // The Files label is set only after the loop because it shows the summed download
		    // count, not the number of files: counts 3 and 2 give Files:5.
		    files_node.setUserObject("Files:" + total_count);
			
		    try {
		    	speed = speed / num_items;    
		    } catch (Exception e) {
		    }
		    
		    node = new DefaultMutableTreeNode(name);
		    overall_parent.add(node);
		    DefaultMutableTreeNode data = new DefaultMutableTreeNode("Transfered :" + common_code.format_bytes(String.valueOf(total_bytes)));
		    node.add(data);
		    data = new DefaultMutableTreeNode("Average Speed :" + speed + "K/sec");
		    node.add(data);
		    node.add(files_node);
		}
		
		
		// Failed downloads are grouped and totalled like downloads, as size times download_count.
		// No speed is averaged and no Average Speed node is added.
		overall_parent = new DefaultMutableTreeNode("Overall Failed Download Statistics");
		parent.add(overall_parent);
		
		item = new Properties();
		
		files = (Vector) overall_failed_down_stats.get("files");
		if (files == null) {
			files = new Vector();
		}
		
		//group them by username
		for (int x = 0; x < files.size(); x++)
		{
			file_item = (Properties)files.elementAt(x);	
			
			add_item = file_item;
			the_item_list = (Vector) item.get(file_item.getProperty("username"));
			if (the_item_list == null)
				the_item_list = new Vector();
			
			the_item_list.addElement(add_item);
			item.put(file_item.getProperty("username"), the_item_list);
		}
	
		files_node = null;
		node = null;
		
		
		for (Enumeration the_list = item.propertyNames(); the_list.hasMoreElements();) {
			name = (String)the_list.nextElement();
			files = (Vector) item.get(name);
			total_bytes = 0;
			speed = 0;
			files_node = new DefaultMutableTreeNode("Files");
			int total_count = 0;
		   for (int x = 0; x < files.size(); x++) 
				   {	   
				   file_item = (Properties)files.elementAt(x) ;	
				   
				   total_bytes += Long.parseLong(file_item.getProperty("size", "0")) * Long.parseLong(file_item.getProperty("download_count", "0"));
				   
				   DefaultMutableTreeNode file_node = new DefaultMutableTreeNode(file_item.getProperty("name", "0") + ":" + file_item.getProperty("download_count", "0"));
				   total_count += Integer.parseInt(file_item.getProperty("download_count", "0"));
				   files_node.add(file_node);
				   }
			
		    files_node.setUserObject("Files:" + total_count);
			
		    node = new DefaultMutableTreeNode(name);
		    overall_parent.add(node);
		    DefaultMutableTreeNode data = new DefaultMutableTreeNode("Transfered :" + common_code.format_bytes(String.valueOf(total_bytes)));
		    node.add(data);
		    node.add(files_node);
		}
		
		
		// make_leaf_folder gives this branch a first child with a null label, so it renders as a
		// folder even when no days follow; MyRenderer drops that child's icon.
		DefaultMutableTreeNode weekly_parent = new DefaultMutableTreeNode("Weekly Upload Statistics");
		make_leaf_folder(weekly_parent);
		parent.add(weekly_parent);
		
		DefaultMutableTreeNode the_day = null;
		
		for (int x = 0; x < weekly_upload_stats.size(); x++) {
			// Day labels come from day_of_week_text keyed by position plus one, so the first
			// element reads key "1". A missing key gives a node with a null label.
			the_day = new DefaultMutableTreeNode(server_status_frame.real_server_status_obj.day_of_week_text.getProperty(String.valueOf(x+1)));
			weekly_parent.add(the_day);
			
			// An exception anywhere in a day is swallowed. Users already added to that day stay,
			// the rest of that day is skipped, and the loop moves on to the next day.
			try {
				item = (Properties) weekly_upload_stats.elementAt(x);
				
				files = (Vector) item.get("files");
				
				if (files == null) {
					files = new Vector();
				}
				
				// item is reused: after the day's files are read, it becomes the per-user grouping
				// map.
				item = new Properties();
				
				for (int xx = 0; xx < files.size(); xx++)
				{
					file_item = (Properties)files.elementAt(xx);	
					
					add_item = file_item;
					// Rows without a username are skipped here, as in the overall upload loop. The
					// download grouping loops pass a null key to Properties.put, which throws
					// NullPointerException.
					if (file_item.getProperty("username") != null) {
						the_item_list = (Vector) item.get(file_item.getProperty("username"));
						if (the_item_list == null)
							the_item_list = new Vector();
						
						the_item_list.addElement(add_item);
						item.put(file_item.getProperty("username"), the_item_list);
					}
				}
				
				
				for (Enumeration the_list = item.propertyNames(); the_list.hasMoreElements();) {
					name = (String)the_list.nextElement();
					files = (Vector) item.get(name);
					total_bytes = 0;
					speed = 0;
					num_items = 0;
					files_node = new DefaultMutableTreeNode("Files:" + files.size());
				
					
				    for (int xx = 0; xx < files.size(); xx++) 
						   {	   
						   file_item = (Properties)files.elementAt(xx) ;	
						   
						   // Unlike the overall sections, size has no default here. A record
						   // without a size throws, and the outer catch ends that day.
						   total_bytes += Long.parseLong(file_item.getProperty("size"));
						   if (! file_item.getProperty("speed", "0").equals("0")) {
							   speed += Long.parseLong(file_item.getProperty("speed", "0"));
							   num_items += 1;
						   }
						  
						   DefaultMutableTreeNode file_node = new DefaultMutableTreeNode(file_item.getProperty("name"));
						   files_node.add(file_node);
						   }
					
				    try {
				    speed = speed / num_items;
				    } catch (Exception e) {
				    }
				    
				    node = new DefaultMutableTreeNode(name);
				    the_day.add(node);
				    DefaultMutableTreeNode data = new DefaultMutableTreeNode("Transfered :" + common_code.format_bytes(String.valueOf(total_bytes)));
				    node.add(data);
				    data = new DefaultMutableTreeNode("Average Speed :" + speed + "K/sec");
				    node.add(data);
				    node.add(files_node);
					
				}
				
			} catch (Exception e) {
			}
		}
		
		weekly_parent = new DefaultMutableTreeNode("Weekly Download Statistics");
		make_leaf_folder(weekly_parent);
		parent.add(weekly_parent);
		
		// Same structure as the weekly upload branch, except that bytes are size times
		// download_count and the Files label carries the summed count.
		for (int x = 0; x < weekly_download_stats.size(); x++) {
			the_day = new DefaultMutableTreeNode(server_status_frame.real_server_status_obj.day_of_week_text.getProperty(String.valueOf(x + 1)));
			weekly_parent.add(the_day);
			
			try {
				item = (Properties) weekly_download_stats.elementAt(x);
				
				files = (Vector) item.get("files");
				
				if (files == null) {
					files = new Vector();
				}
				
				item = new Properties();
				
				for (int xx = 0; xx < files.size(); xx++)
				{
					file_item = (Properties)files.elementAt(xx);	
					
					add_item = file_item;
					the_item_list = (Vector) item.get(file_item.getProperty("username"));
					if (the_item_list == null)
						the_item_list = new Vector();
					
					the_item_list.addElement(add_item);
					item.put(file_item.getProperty("username"), the_item_list);
				}
				
				for (Enumeration the_list = item.propertyNames(); the_list.hasMoreElements();) {
					name = (String)the_list.nextElement();
					files = (Vector) item.get(name);
					total_bytes = 0;
					speed = 0;
					num_items = 0;
					files_node = new DefaultMutableTreeNode("Files");
					int total_count = 0;
					
					
					
				   for (int xx = 0; xx < files.size(); xx++) 
						   {	   
						   file_item = (Properties)files.elementAt(xx) ;	
						   
						   total_bytes += Long.parseLong(file_item.getProperty("size", "0")) * Long.parseLong(file_item.getProperty("download_count", "0"));
						   if (! file_item.getProperty("speed", "0").equals("0")) {
							   speed += Long.parseLong(file_item.getProperty("speed", "0"));
							   num_items += 1;
						   }
						  
						   // Name has no default here, so a record without one is labelled
						   // null:count.
						   DefaultMutableTreeNode file_node = new DefaultMutableTreeNode(file_item.getProperty("name") + ":" + file_item.getProperty("download_count", "0"));
						   total_count += Integer.parseInt(file_item.getProperty("download_count", "0"));
						   files_node.add(file_node);
						   }
					
				    files_node.setUserObject("Files:" + total_count);
					
				    try {
				    speed = speed / num_items;
				    } catch (Exception e) {
				    }
				    
				    node = new DefaultMutableTreeNode(name);
				    the_day.add(node);
				    DefaultMutableTreeNode data = new DefaultMutableTreeNode("Transfered :" + common_code.format_bytes(String.valueOf(total_bytes)));
				    node.add(data);
				    data = new DefaultMutableTreeNode("Average Speed :" + speed + "K/sec");
				    node.add(data);
				    node.add(files_node);
					
				}
			} catch (Exception e) {
			}
		}		
		
		// The three top lists come from the status object with the argument 0 passed unchanged.
		// Each returned element is a Properties that is read only for display.
		DefaultMutableTreeNode top = new DefaultMutableTreeNode("Top User Uploaders");
		
		Vector top_list = server_status_frame.real_server_status_obj.top_user_uploaders(0);
		
		for (int x = 0; x < top_list.size(); x++)
		{
			the_user = (Properties) top_list.elementAt(x);
			// Only size goes through format_bytes; counts and speed are shown as stored text, with
			// "0" when missing.
			DefaultMutableTreeNode top_item = new DefaultMutableTreeNode(the_user.getProperty("username") + "  Files:" + the_user.getProperty("upload_count", "0"));
			DefaultMutableTreeNode more_data = new DefaultMutableTreeNode("Transfered:" + common_code.format_bytes(the_user.getProperty("size", "0")));
			
			top_item.add(more_data);
			
			more_data = new DefaultMutableTreeNode("Average Speed:" + the_user.getProperty("speed", "0") + "K/sec");
			top_item.add(more_data);
			
			top.add(top_item);
		}
		
		parent.add(top);
		
		top = new DefaultMutableTreeNode("Top User Downloaders");
		
		top_list = server_status_frame.real_server_status_obj.top_user_downloaders(0);
		
		for (int x = 0; x < top_list.size(); x++)
		{
			the_user = (Properties) top_list.elementAt(x);
			DefaultMutableTreeNode top_item = new DefaultMutableTreeNode(the_user.getProperty("username") + "  Files:" + the_user.getProperty("download_count", "0"));
			DefaultMutableTreeNode more_data = new DefaultMutableTreeNode("Transfered:" + common_code.format_bytes(the_user.getProperty("size", "0")));
			
			top_item.add(more_data);
			
			more_data = new DefaultMutableTreeNode("Average Speed:" + the_user.getProperty("speed", "0") + "K/sec");
			top_item.add(more_data);
			
			top.add(top_item);
		}
		
		parent.add(top);
		
		top = new DefaultMutableTreeNode("Top Downloads");
		
		top_list = server_status_frame.real_server_status_obj.top_downloads(0);
		
		for (int x = 0; x < top_list.size(); x++)
		{
			the_user = (Properties) top_list.elementAt(x);
			DefaultMutableTreeNode top_item = new DefaultMutableTreeNode(the_user.getProperty("name") + ":" + the_user.getProperty("download_count", "0"));
			
			top.add(top_item);
		}
		
		parent.add(top);
		
		// Nodes were added directly to DefaultMutableTreeNode objects, which fires no model
		// events, so this reload is what makes the tree show the new structure.
		extra_reports_treeModel.reload();
	}

	/**
	 * Takes Object but casts it to DefaultMutableTreeNode. The clone has no parent, so it can be
	 * attached while the template stays detached and reusable.
	 */
	public void make_leaf_folder(Object node) {
		((DefaultMutableTreeNode) node).add((DefaultMutableTreeNode) null_node.clone());
	}
	
	/**
	 * Target of the mouse-pressed listener registered in jbInit; the empty body means presses
	 * trigger nothing here.
	 */
	public void extra_reports_treeMousePressed(MouseEvent mouseevent) {
		
	}
	
	public void extra_reports_treeMouseReleased(MouseEvent mouseevent) {
		
	}
	
	public void extra_reports_treeMouseDragged(MouseEvent mouseevent) {
		
	}
	
	public void extra_reports_treeKeyReleased(KeyEvent keyevent) {
		
	}
	
	/**
	 * When fake_server is true, only a Properties with type get_reports is appended to
	 * client_queue and the tree is left as it is. Otherwise the tree is rebuilt at once from the
	 * status object's current collections.
	 */
	public void refresh_buttonActionPerformed(ActionEvent e) {
		if (server_status_frame.fake_server == true) {
			Properties send_prop = new Properties();
			send_prop.put("type", "get_reports");
			server_status_frame.real_server_status_obj.client_queue.addElement(send_prop);
		} else {
			setup_tree(server_status_frame.real_server_status_obj.overall_upload_stats, 
					server_status_frame.real_server_status_obj.overall_download_stats,
					server_status_frame.real_server_status_obj.weekly_upload_stats, 
					server_status_frame.real_server_status_obj.weekly_download_stats,
					server_status_frame.real_server_status_obj.overall_failed_down_stats,
					server_status_frame.real_server_status_obj.overall_login_stats,
					server_status_frame.real_server_status_obj.overall_unique_login_stats,
					server_status_frame.real_server_status_obj.monthly_stats);
		}
	}
}
