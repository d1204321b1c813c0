package com.norsalor.ftp.server;

import java.util.Properties;
import java.util.Vector;
import java.util.zip.CRC32;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 *  User manager GUI.
 */
public class UserManager extends JFrame{
   JTree tree = new JTree();
   JTextField username_field = new JTextField();
   JTree local_tree = new JTree();
   JTree virtual_tree = new JTree();

   JComboBox local_path = new JComboBox();
   JComboBox virtual_path = new JComboBox();

   DefaultTreeModel local_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("LOCAL"));
   DefaultTreeModel virtual_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("VIRTUAL"));
   /**
    * Set to null at the end of every save_data, so a second save_data call without loading a user
    * does nothing.
    */
   Properties user = null;
   /**
    * times[0] is the index used for listings and for loading dependents; a length of exactly 96
    * makes save_data write the user in the not-by-time form.
    */
   int[] times;
   String origin = "";
   String virtual_sort_type = "type";
   /**
    * semaphore1 guards do_virtual_refresh and semaphore2 guards do_local_update: 0 means free, 1
    * means a refresh is running.
    */
   int semaphore1 = 0;
   int semaphore2 = 0;
   Thread local_listing_thread = null;
   Thread virtual_listing_thread = null;
   DefaultMutableTreeNode edit_node = null;
   Vector dir_list = new Vector();
   plugin plugin_obj = new plugin();
   /**
    * When true, every read and write goes through ut's remote calls or ut.client_queue; when
    * false, plugin_obj works on server_path directly.
    */
   public boolean fake_server = false;
   /**
    * Another thread answers remote listing requests here by setting "list" and changing
    * "local_listing_ready" from "false".
    */
   public Properties user_manager_incoming_queue = new Properties();
   public String server = "lookup_21";
   String server_path = "./";
   UserTools ut = null;
   Vector user_group_listing = null;
   /**
    * sfv1, sfv2 and sfv3 must be built exactly as save_data builds its checksums, or the save
    * prompt appears even when nothing changed.
    */
   public String sfv1 = "";
   public String sfv2 = "";
   public String sfv3 = "";
   public boolean changes_made = false;


   /**
    * Runs on an updater thread. It appends to the local root without clearing it, so
    * refresh_local_items must empty the root first or entries repeat.
    */
   public void do_local_update(){
      if(semaphore2 != 0){
         //semaphore is locked, wait
         while(semaphore2 == 1){
            try{
               Thread.sleep(100);
            }//end try
            catch(Exception e){}
            if(semaphore2 == 0){
               semaphore2 = 1;
               break;
            }//end if
         }//end while
         semaphore2 = 1;//reset the sema
      }//end if
      else{
         semaphore2 = 1;//else, reset it
      }//end else

      try{
         Thread.sleep(100);

         String path = "/";
         // Drops every path entry after the selected one, so the path is rebuilt from the
         // selection. With four entries and index 1 selected, entries 3 and 2 are removed.
         for(int x=local_path.getItemCount()-1;x>local_path.getSelectedIndex();--x){
            local_path.removeItemAt(x);
         }//end for

         path = get_local_path();

         Vector the_list = null;
         // Only queues the request; the loop below has no upper bound and spins until another
         // thread flips the flag.
         if(fake_server == true){
            Properties send_prop = new Properties();
            send_prop.put("type","get_local_listing");
            send_prop.put("user",user.getProperty("username"));
            send_prop.put("server",server);
            send_prop.put("path",path);
            send_prop.put("get_real_local_path",get_real_local_path());
            send_prop.put("index",String.valueOf(times[0]));
            ut.client_queue.addElement(send_prop);
            this.user_manager_incoming_queue.put("local_listing_ready", "false");
            ///now need to make sure that the list has been received then continue
            while(this.user_manager_incoming_queue.getProperty("local_listing_ready").equals("false")){
               try{
                  Thread.sleep(100);
               }//end try
               catch(Exception e){}
            }//end while
            //local_listing_ready is now true

            //get the received list
            the_list = (Vector)this.user_manager_incoming_queue.get("list");
            this.user_manager_incoming_queue.remove("list");
            // Clears the answer so the next remote listing cannot reuse this one.
            this.user_manager_incoming_queue.put("local_listing_ready", "false");

         }//end if
         else{
            the_list = ut.get_local_list(server,path,user.getProperty("username"),times[0],get_real_local_path());
         }//end else

         DefaultMutableTreeNode node = null;
         DefaultMutableTreeNode parent = (DefaultMutableTreeNode)local_treeModel.getRoot();
         for(int x=0;x<the_list.size();++x){
            Properties item = (Properties)the_list.elementAt(x);
            node = new DefaultMutableTreeNode(item.getProperty("name"));
            parent.add(node);
            if(item.getProperty("type").equals("DIR")){
               make_leaf_folder(node);
            }//end if
         }//end for

         Thread.sleep(100);
         // Reloaded once after all nodes are added, so the view shows the whole listing at once.
         local_treeModel.reload();
      }//end try
      catch(Exception e){}

      //unlock semaphore
      this.semaphore2 = 0;
   }//end public void do_local_update()


   /**
    * Item 0 is skipped. Items a and b after it give "/a/b/", and a combo holding only item 0 gives
    * "/".
    */
   public String get_virtual_path(){
      //get the current path to search for items from
      String path = "/";
      for(int x=1;x<virtual_path.getItemCount();++x){
         path = path + virtual_path.getItemAt(x)+"/";
      }//end for
      return path;
   }//end public String get_virtual_path()


   /**
    * Feeds the path to translate_dir2 one prefix at a time, so an alias on a parent directory
    * takes effect before the child is matched. "/x/y" is checked as "/" and then "/x/". The tail
    * after the last slash is added by last(path) untranslated. "/" is returned as is.
    */
   public String translate_dir(String path,Vector listing){
      int end_loc = path.indexOf("/");
      int parse_loc = 0;
      String build = "";
      String the_dir = "";
      if(path.equals("/") == false){
         while(end_loc >= 0){
            the_dir = path.substring(parse_loc,end_loc+1);
            build = build + the_dir;
            parse_loc = end_loc+1;
            end_loc = path.indexOf("/",end_loc+1);
            build = translate_dir2(build,listing);
         }//end while
         if(path.endsWith("/") == false){
            build = build + last(path);
         }//end if
         path = build;
      }//end if
      return path;
   }//end public String translate_dir(String path,Vector listing)


   public String translate_dir2(String path,Vector listing){
      Properties item = null;
      String search = "";
      for(int x=0;x<listing.size();++x){
         item = (Properties)listing.elementAt(x);
         // A prefix matches when it equals dir + data + "/". Only items of type "R" rewrite it,
         // using their name.
         search = item.getProperty("dir") + item.getProperty("data")+"/";
         if(path.equals(search)){
            if(item.getProperty("type").equals("R") == true){
               // Later items compare against the rewritten path, so several items can rewrite in
               // turn.
               path = chop(path)+item.getProperty("name")+"/";
            }//end if
         }//end if
      }//end for
      return path;
   }//end public String translate_dir2(String path,Vector listing)


   public void refresh_local_items(){
      try{
         DefaultMutableTreeNode parent = (DefaultMutableTreeNode)local_treeModel.getRoot();
         parent.removeAllChildren();
      }//end try
      catch(Exception ex){
         try{
            local_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("LOCAL"));
            local_tree.setModel(local_treeModel);
         }//end try
         catch(Exception e){}
      }//end catch
      try{
         // On the first call the thread is null and the exception is ignored. An interrupt during
         // the sleep inside the worker's try ends that update early, but its polling loops ignore
         // it and keep waiting.
         local_listing_thread.interrupt();
      }//end try
      catch(Exception e){}
      local_listing_thread = new Thread(new updater("do_local_update",this,0));
      local_listing_thread.start();
   }//end public void refresh_local_items()


   public void refresh_virtual_items(){
      try{
         DefaultMutableTreeNode parent = (DefaultMutableTreeNode)virtual_treeModel.getRoot();
         parent.removeAllChildren();
      }//end try
      catch(Exception ex){
         try{
            virtual_treeModel = new DefaultTreeModel(new DefaultMutableTreeNode("VIRTUAL"));
            virtual_tree.setModel(virtual_treeModel);
         }//end try
         catch(Exception e){}
      }//end catch
      try{
         virtual_listing_thread.interrupt();
      }//end try
      catch(Exception e){}
      virtual_listing_thread = new Thread(new updater("do_virtual_refresh",this,0));
      virtual_listing_thread.start();
   }//end public void refresh_virtual_items()


   /**
    * Only the wait loop can throw out of here. An interrupt there leaves without taking
    * semaphore1.
    */
   public void do_virtual_refresh() throws Exception{
      if(semaphore1 != 0){
         //semaphore is locked, wait
         while(semaphore1 == 1){
            Thread.sleep(200);
            if(semaphore1 == 0){
               semaphore1 = 1;
               break;
            }//end if
         }//end while
         semaphore1 = 1;//reset the sema
      }//end if
      else{
         semaphore1 = 1;//else, reset it
      }//end else

      try{
         Thread.sleep(100);

         String path = "/";
         for(int x=virtual_path.getItemCount()-1;x>virtual_path.getSelectedIndex();--x){
            virtual_path.removeItemAt(x);
         }//end for
         path = get_virtual_path();

         ut.sort_all_dir_items(dir_list);
         Vector listing = ut.get_virtual_list(origin,path,dir_list);

         //sort the list
         ut.do_sort(listing,virtual_sort_type);


         DefaultMutableTreeNode node = null;
         DefaultMutableTreeNode parent = null;
         for(int x=0;x<listing.size();++x){
            Properties item = (Properties)listing.elementAt(x);
            node = new DefaultMutableTreeNode(item.getProperty("name"));
            parent = (DefaultMutableTreeNode)virtual_treeModel.getRoot();
            parent.add(node);
            if(item.getProperty("type").equals("DIR")){
               make_leaf_folder(node);
            }//end if
         }//end for

         // Help text is shown only for an empty root; an empty subfolder stays blank. These lines
         // are ordinary nodes, with " " as a spacer.
         if(listing.size() == 0){
            if(path.equals("/")){
               //add help text to the empty tree
               node = new DefaultMutableTreeNode("Drag items from");
               parent = (DefaultMutableTreeNode)virtual_treeModel.getRoot();
               parent.add(node);
               node = new DefaultMutableTreeNode("the left pane");
               parent.add(node);
               node = new DefaultMutableTreeNode("to this right pane.");
               parent.add(node);

               node = new DefaultMutableTreeNode(" ");
               parent.add(node);

               node = new DefaultMutableTreeNode("Then click on the item");
               parent.add(node);
               node = new DefaultMutableTreeNode("and set its permissions");
               parent.add(node);
               node = new DefaultMutableTreeNode("with the checkboxes on");
               parent.add(node);
               node = new DefaultMutableTreeNode("the right.");
               parent.add(node);
            }//end if
         }//end if

         Thread.sleep(100);
         virtual_treeModel.reload();
      }//end try
      catch(Exception e){}

      //unlock semaphore
      semaphore1 = 0;
   }//end public void do_virtual_refresh()


   public void save_data(){
      //see if any changes were made to this user
      //if a change was made ask whether to save
      //if other users inherit from this one then notify they will be set to inherit
      //then save

      if(user != null){
         // Runs before the checksum, so inherit changes count as changes.
         update_user_with_inherit();

         // by_time is written to user before the clone, so it is part of the sfv1 comparison.
         if(times.length == 96){
            //system was not previously by time...
            user.put("by_time","false");
         }//end if
         else{
            //system was previously by time, make sure it stays that way
            user.put("by_time","true");
         }//end else

         boolean continue_saving = false;

         CRC32 crc = new CRC32();
         CRC32 crc2 = new CRC32();
         crc.reset();

         //save a clone, cuz we don't want to change the original
         Properties update_prop = (Properties)user.clone();
         // Changes under dirs are not checksummed; only changes_made reveals them.
         update_prop.remove("dirs");
         //remove ips from the user and checksum them seperately
         Vector ip_restrict = null;
         try{
            ip_restrict = (Vector)update_prop.get("ip_restrictions");
         }//end try
         catch(Exception e){}
         if(ip_restrict == null){
            ip_restrict = new Vector();
         }//end if
         update_prop.remove("ip_restrictions");

         Vector email_event = null;
         try{
            email_event = (Vector)update_prop.get("email_event");
         }//end try
         catch(Exception e){}
         if(email_event == null){
            email_event = new Vector();
         }//end if
         update_prop.remove("email_event");

         crc.update(update_prop.toString().getBytes());

         String ips_stuff = "";
         Properties p = null;
         for(int x=0;x<ip_restrict.size();++x){
            p = (Properties)ip_restrict.elementAt(x);
            // Fields are joined with no separator, and a missing field counts as "".
            ips_stuff = ips_stuff + p.getProperty("type","");
            ips_stuff = ips_stuff + p.getProperty("start_ip","");
            ips_stuff = ips_stuff + p.getProperty("stop_ip","");
         }//end for
         crc2.reset();
         crc2.update(ips_stuff.toString().getBytes());

         if(sfv1.equals(Long.toHexString(crc.getValue()).toUpperCase())==false ||
                 sfv2.equals(Long.toHexString(crc2.getValue()).toUpperCase())==false ||
                 sfv3.equals(String.valueOf(email_event.toString().length()))==false ||
                 changes_made==true){
            int input_value = JOptionPane.showConfirmDialog(null,
               "Changes were made...do you want to save changes?", "Save?",
               JOptionPane.YES_NO_OPTION);
            // 0 is JOptionPane.YES_OPTION.
            if(input_value == 0){
               continue_saving = true;
            }//end if
         }//end if

         if(continue_saving == true){
            //check for dependencies, if there are, do an overwrite notice
            //set all users that inherit from this dude to inherit
            Vector listing = new Vector();
            // Remote mode needs user_group_listing to be loaded and asks for each user's group in
            // turn.
            if(fake_server == true){
               //try the user group list
               for(int x=0;x<user_group_listing.size();++x){
                  if(ut.remote_get_group(server,
                                         user_group_listing.elementAt(x).toString()
                                         ).equals(user.getProperty("username"))){
                     listing.addElement(user_group_listing.elementAt(x));
                  }//end if
               }//end for
            }//end if
            else{
               String the_path = server_path+"users_"+server+"/"+
                                 plugin_obj.get_user_path(server,user.getProperty("username"),server_path)+
                                 user.getProperty("username")+"/";
               plugin_obj.get_user_group_list(listing,the_path);
            }//end else
            if(listing == null){
               //make listing a real vector
               listing = new Vector();
            }//end if

            // Dependents are rewritten only when changes_made is set; otherwise the list is
            // emptied and they are left alone.
            if(listing.size() > 0 && changes_made == true){
               continue_saving = false;
               int input_value = JOptionPane.showConfirmDialog(null,
                  "There are dependent users!  All their directory systems will have to be set to inherit.  Continue with save?", "Save?",
                  JOptionPane.YES_NO_OPTION);
               if(input_value == 0){
                  continue_saving = true;
               }//end if
            }//end if
            else{
               listing = new Vector();
            }//end else

            if(continue_saving == true){
               Properties save_item = null;
               for(int x=0;x<listing.size();++x){
                  // Each dependent is loaded and written back at times[0] only, with inherit_dirs
                  // set to "1".
                  save_item = ut.get_prop(listing.elementAt(x).toString(),times[0],server,server_path,plugin_obj);
                  save_item.put("inherit_dirs","1");
                  if(fake_server == true){
                     ut.remote_put_user(server,listing.elementAt(x).toString(),save_item,times[0]);
                  }//end if
                  else{
                     plugin_obj.write_user(server,listing.elementAt(x).toString(),times[0],save_item,server_path);
                  }//end else
                  save_item = null;
               }//end for

               //now do the actual save
               if(times.length == 96){
                  //system was not previously by time...
                  user.put("by_time","false");
                  // The not-by-time form writes one record at index 0, then deletes parts 1
                  // through 96. In remote mode the delete is only queued.
                  if(fake_server == true){
                     ut.remote_put_user(server,origin,user,0);
                  }//end if
                  else{
                     plugin_obj.write_user(server,origin,0,user,server_path);
                  }//end else
                  //delete the user parts
                  if(fake_server == true){
                     //delete the user parts
                     Properties send_prop = new Properties();
                     send_prop.put("type","delete_user_parts");
                     send_prop.put("server",server);
                     send_prop.put("user",origin);
                     send_prop.put("start","1");
                     send_prop.put("stop","96");
                     ut.client_queue.addElement(send_prop);
                  }//end if
                  else{
                     plugin_obj.delete_user_parts(server,origin,1,96,server_path);
                  }//end else
               }//end if
               else{
                  //system was previously by time, make sure it stays that way
                  user.put("by_time","true");
                  //make sure all times are set
                  for(int x=0;x<times.length;++x){
                     // The by-time form writes the same properties once for each value in times.
                     if(fake_server == true){
                        ut.remote_put_user(server,origin,user,times[x]);
                     }//end if
                     else{
                        plugin_obj.write_user(server,origin,times[x],user,server_path);
                     }//end else
                  }//end for
               }//end else

               //see if the default name should be changed
               if(username_field.getText().equals(origin) == false){

                  // The rename runs after the write, which is done under origin. In remote mode it
                  // is only queued, and load_user_tree may run before it is applied.
                  if(fake_server == true){
                     Properties send_prop = new Properties();
                     send_prop.put("type","change_name");
                     send_prop.put("server",server);
                     send_prop.put("original",origin);
                     send_prop.put("new",username_field.getText());
                     ut.client_queue.addElement(send_prop);
                  }//end if
                  else{
                     plugin_obj.change_name(server,origin,username_field.getText(),server_path);
                  }//end else

                  edit_node = null;
                  try{
                     tree.setSelectionPath(null);
                  }//end try
                  catch(Exception e){}
                  load_user_tree(server);
               }//end if
            }//end if
         }//end if
      }//end if
      // State is reset even when the user declined, so unsaved edits are dropped.
      changes_made = false;
      edit_node = null;
      user = null;
   }//end public void save_data()

}//end public class UserManager
