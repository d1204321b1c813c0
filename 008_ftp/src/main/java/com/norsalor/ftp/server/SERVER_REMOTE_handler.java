/*
 * Serves one remote administration client over a pair of object streams. Once another thread
 * clears waiting_for_second_session, run wraps is and os, queues the current settings, log and
 * reports, and then loops without end. Each pass of that loop sends queued messages one at a time
 * and resends settings every five seconds until request bytes arrive; it then reads one Properties
 * request, checks its type against a matching "*token*" in privs, and acts through ServerStatus,
 * plugin or UserActivityTools. Replies are appended to the shared server_queue and written on a
 * later pass, so every write to the client happens inside run's loop. Any exception ends the
 * session: the catch block clears the shared login state and interrupts the watchers started here.
 */
package com.norsalor.ftp.server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Keeps its per-session state in instance fields. Only run reads from or writes to the object
 * streams; the send_ helpers just append messages to server_queue for run to deliver.
 */
class SERVER_REMOTE_handler implements Runnable
{

    /**
     * Shared server object that owns the settings, the outgoing queue, the statistics and the user
     * manager. run resets its client_logged_in flag and replaces its server_queue when the session
     * ends.
     */
    ServerStatus server_status_frame = null;
    /**
     * Raw streams of the admin connection. run wraps them right after waiting_for_second_session
     * turns false, so they must be assigned by then. is.available() is also polled directly to
     * decide when a request can be read.
     */
    InputStream is = null;
    OutputStream os = null;
    /**
     * Created in run before obj_reader; every message to the client goes through this writer.
     */
    ObjectOutputStream obj_writer = null;
    /**
     * Reads client requests. Its resolveClass override limits what it will deserialize to the
     * names in remote_classes.
     */
    ObjectInputStream obj_reader = null;
    /**
     * The same Vector object as server_status_frame.server_queue at construction time. Producers
     * append Properties messages and run removes them from index 0, so messages leave in the order
     * they were queued.
     */
    Vector server_queue = null;
    /**
     * Holds one Properties per watch request, with name (the watched user) and the_tool (its
     * UserActivityTools). kill_watcher removes the first entry with a matching name, and the
     * disconnect cleanup interrupts every entry still listed.
     */
    Vector watcher_listing = new Vector();
    /**
     * Millisecond time of the last periodic settings push. It starts at construction, so the first
     * periodic resend comes about 5000 ms after the handler is built, on top of the one queued
     * when run begins.
     */
    long server_props_timer = (new Date()).getTime();
    /**
     * Helper for the user, group and mirror file operations; each handler creates its own.
     */
    plugin plugin_obj = new plugin();
    /**
     * Privilege tokens, each wrapped in asterisks. A feature is allowed when privs contains
     * "*name*" as a substring. For example, privs "*kick_user*ban_user*" passes both the
     * *kick_user* and the *ban_user* checks but fails *pause_user*.
     */
    String privs = "";
    /**
     * Sessions tied to this connection. On disconnect run sets not_done to false and clears
     * data_sock on the first, interrupts its this_thread, and clears data_sock on the second.
     */
    ServerSession calling_thread = null;
    ServerSession calling_thread2 = null;
    /**
     * Supplies the platform checks machine_is_windows and machine_is_x and the replace_str helper
     * used for local path mapping.
     */
    common common_code = new common(false);
    /**
     * Public so another thread can release run. run sleeps in one-second steps while this stays
     * true, so the handler does nothing until the flag is cleared and may notice the change up to
     * a second late.
     */
    public boolean waiting_for_second_session = true;
    /**
     * Exact class names that obj_reader will resolve; [Ljava.lang.Object; is the JVM name of
     * Object[]. Hashtable and Number are needed because the stream also resolves the superclass
     * descriptors of Properties and of Integer, Long and Double. Any other class, a subclass of a
     * listed one included, fails inside readObject with InvalidClassException.
     */
    private static final Set<String> remote_classes = new HashSet<String>(Arrays.asList(
            "java.util.Properties", "java.util.Hashtable", "java.util.Vector", "[Ljava.lang.Object;",
            "java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
            "java.lang.Double", "java.lang.Boolean", "java.util.Date"));

    /**
     * Reads the queue from the status frame once, so a later replacement of
     * server_status_frame.server_queue does not reach this handler. The streams are not touched
     * here; run opens them.
     */
    public SERVER_REMOTE_handler(ServerStatus server_status_frame, String privs, ServerSession calling_thread) throws Exception
    {
        this.calling_thread = calling_thread;
        this.server_status_frame = server_status_frame;
        server_queue = server_status_frame.server_queue;
        this.privs = privs;
    }

    /**
     * Blocks until released, sets up the object streams, queues the opening messages and then
     * serves requests until an exception ends the session. That exception is the only way out of
     * the method.
     */
    @Override
    public void run()
    {
        // Declared outside the try so the catch block can log the last request. It stays null
        // until the first readObject and is set back to null before each wait.
        Properties receive_prop = null;
        try
        {
            // is and os must be assigned before this flag clears, because they are wrapped right
            // after the loop ends.
            while (waiting_for_second_session)
            {
                Thread.sleep(1000);
            }
            try
            {
                // The writer is built first because the ObjectOutputStream constructor writes the
                // stream header at once, while the ObjectInputStream constructor blocks until it
                // reads the peer's header. If both ends built their reader first, each would wait
                // on the other.
                obj_writer = new ObjectOutputStream(os);
                obj_reader = new ObjectInputStream(is)
                {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                    {
                        // resolveClass runs for each class descriptor in the incoming stream,
                        // superclass descriptors included, so the check also covers nested values
                        // such as the data and remote_item entries.
                        if (!remote_classes.contains(desc.getName()))
                        {
                            // The exception propagates out of readObject to the outer catch, which
                            // ends the session.
                            throw new InvalidClassException(desc.getName(), "Unsupported class");
                        }
                        return super.resolveClass(desc);
                    }
                };
            }
            catch (Exception e)
            {
            }
            // Marks an admin as connected on the shared frame; the catch block sets it back to
            // false.
            server_status_frame.client_logged_in = true;
            // These three calls only queue messages. Nothing is written until the loop below
            // drains the queue, so the client receives settings first, then the full log, then the
            // reports if *get_reports* is held.
            send_server_props();
            send_initial_log();
            send_reports();
            // Each outer pass handles exactly one request. While no request bytes are waiting, the
            // inner loop keeps outgoing traffic moving.
            while (true)
            {
                // Cleared so that a failure while waiting is not logged with the previous request.
                receive_prop = null;
                // available() counts only bytes readable without blocking, so readObject below is
                // reached once at least one byte of a request has arrived. Until then the loop
                // never blocks on input and keeps sending.
                while (is.available() == 0)
                {
                    // Sends one message per pass, oldest first. With a backlog the loop repeats at
                    // once, because the sleep below is skipped while the queue is not empty.
                    if (server_queue.size() > 0)
                    {
                        Properties send_prop = (Properties) server_queue.elementAt(0);
                        server_queue.removeElementAt(0);
                        // reset clears the stream's table of objects already written. Each
                        // message, even a repeated reference to the same statistics object, is
                        // then written in full with its current contents instead of as a
                        // back-reference to the earlier copy.
                        obj_writer.reset();
                        // Log messages are dropped, not requeued, when privs lacks *add_log*; this
                        // also drops the initial log queued by send_initial_log. A queued message
                        // without a type key makes getProperty return null, and the equals call
                        // then throws and ends the session.
                        if (send_prop.getProperty("type").equals("add_log"))
                        {
                            if (privs.indexOf("*add_log*") >= 0)
                            {
                                obj_writer.writeObject(send_prop);
                            }
                        }
                        else
                        {
                            // Every other queued type is sent with no privilege check here; any
                            // gating for them happens where they are produced.
                            obj_writer.writeObject(send_prop);
                        }
                        // Flushed after each message so the client gets it at once instead of when
                        // the buffer fills.
                        obj_writer.flush();
                    }
                    // Every 5000 ms the current settings, server list and user lists are queued
                    // again. For example, with the timer at t and the clock at t+5001, the timer
                    // moves to t+5001 and the next push waits until after t+10001.
                    if (new Date().getTime() - server_props_timer > 5000)
                    {
                        server_props_timer = new Date().getTime();
                        send_server_props();
                    }
                    // Sleeps 100 ms only when nothing is queued and nothing can be read, so idle
                    // polling runs about ten times a second.
                    if (server_queue.size() == 0 && is.available() == 0)
                    {
                        Thread.sleep(100);
                    }
                }
                // A top-level object that is not a Properties fails the cast, and a class outside
                // the whitelist fails in resolveClass; both end the session through the outer
                // catch. Every branch below needs a type key, because a null type makes the equals
                // call throw.
                receive_prop = (Properties) obj_reader.readObject();
                // Each request type needs its own privilege token. A request with an unknown type
                // or without its token falls through the whole chain and gets no reply. The
                // exceptions are server_settings_write, get_user_list_and_inheritance,
                // get_mirror_list, get_user, get_group and get_mirror, which answer with ACCESS
                // DENIED or an empty result.
                if (receive_prop.getProperty("type").equals("user_activity") && privs.indexOf("*user_activity*") >= 0)
                {
                    // The watcher is given the shared server_queue, so whatever it queues reaches
                    // this client through the loop above. Asking for the same user twice starts
                    // two watchers and adds two listing entries.
                    UserActivityTools the_tool = new UserActivityTools(server_status_frame.get_user(receive_prop.getProperty("user")), server_status_frame, true, receive_prop.getProperty("user"), server_queue);
                    Properties watch_item = new Properties();
                    watch_item.put("name", receive_prop.getProperty("user"));
                    watch_item.put("the_tool", the_tool);
                    // Recorded under the user name so kill_watcher and the disconnect cleanup can
                    // find the tool later.
                    watcher_listing.addElement(watch_item);
                    Thread starter = new Thread(the_tool);
                    // The thread name combines the watched user with a fixed suffix, which tells
                    // watcher threads apart in thread dumps.
                    starter.setName(receive_prop.getProperty("user") + "-watcher tools thread (for remote)");
                    starter.start();
                }
                else
                {
                    // Only the first entry whose name matches is removed, so with duplicate
                    // watchers for one user each kill_watcher stops one of them. An unknown name
                    // does nothing.
                    if (receive_prop.getProperty("type").equals("kill_watcher") && privs.indexOf("*kill_watcher*") >= 0)
                    {
                        UserActivityTools the_tool = null;
                        for (int x = 0; x < watcher_listing.size(); x++)
                        {
                            Properties item = (Properties) watcher_listing.elementAt(x);
                            if (item.getProperty("name").equals(receive_prop.getProperty("user")))
                            {
                                // Removing the entry and breaking at once means the shift of later
                                // elements after removal cannot make the loop skip one.
                                watcher_listing.removeElementAt(x);
                                the_tool = (UserActivityTools) item.get("the_tool");
                                break;
                            }
                        }
                        if (the_tool != null)
                        {
                            // Stopping relies on interrupting the tool's watcher_thread. The entry
                            // has already left watcher_listing, so the disconnect cleanup will not
                            // interrupt it again.
                            the_tool.watcher_thread.interrupt();
                        }
                    }
                    else
                    {
                        if (receive_prop.getProperty("type").equals("kick_user") && privs.indexOf("*kick_user*") >= 0)
                        {
                            // Kick, delayed kick, pause and ban act at once through the frame and
                            // queue no reply.
                            server_status_frame.kick(receive_prop.getProperty("user"));
                        }
                        else
                        {
                            // delayed_kick_user is gated by the *passive_kick_user* token, not by
                            // a token with its own name.
                            if (receive_prop.getProperty("type").equals("delayed_kick_user") && privs.indexOf("*passive_kick_user*") >= 0)
                            {
                                server_status_frame.delayed_kick_user(receive_prop.getProperty("user"));
                            }
                            else
                            {
                                if (receive_prop.getProperty("type").equals("pause_user") && privs.indexOf("*pause_user*") >= 0)
                                {
                                    server_status_frame.pause_a_user(receive_prop.getProperty("user"));
                                }
                                else
                                {
                                    if (receive_prop.getProperty("type").equals("ban_user") && privs.indexOf("*ban_user*") >= 0)
                                    {
                                        server_status_frame.ban(receive_prop.getProperty("user"));
                                    }
                                    else
                                    {
                                        // The received data Properties replaces the frame's
                                        // settings object outright instead of being merged, and is
                                        // then saved. Unlike server_settings_write, no reply is
                                        // queued.
                                        if (receive_prop.getProperty("type").equals("server_settings") && privs.indexOf("*server_settings*") >= 0)
                                        {
                                            server_status_frame.server_settings = (Properties) receive_prop.get("data");
                                            // If save_settings throws, the session ends through
                                            // the outer catch, although the settings object has
                                            // already been replaced.
                                            server_status_frame.save_settings();
                                        }
                                        else
                                        {
                                            if (receive_prop.getProperty("type").equals("start_server") && privs.indexOf("*start_server*") >= 0)
                                            {
                                                server_status_frame.start_server();
                                            }
                                            else
                                            {
                                                if (receive_prop.getProperty("type").equals("stop_server") && privs.indexOf("*stop_server*") >= 0)
                                                {
                                                    // stop_server stops every server. stop_a_server
                                                    // below shares the *stop_server* token but stops
                                                    // only the server given by number.
                                                    server_status_frame.stop_all_servers();
                                                }
                                                else
                                                {
                                                    if (receive_prop.getProperty("type").equals("stop_a_server") && privs.indexOf("*stop_server*") >= 0)
                                                    {
                                                        // number must parse as an int. An absent or
                                                        // non-numeric value makes parseInt throw, which ends
                                                        // the session.
                                                        server_status_frame.stop_this_server(Integer.parseInt(receive_prop.getProperty("number")));
                                                    }
                                                    else
                                                    {
                                                        if (receive_prop.getProperty("type").equals("start_a_server") && privs.indexOf("*start_server*") >= 0)
                                                        {
                                                            // start_a_server shares the *start_server* token
                                                            // with start_server and starts only the numbered
                                                            // server.
                                                            server_status_frame.start_this_server(Integer.parseInt(receive_prop.getProperty("number")));
                                                        }
                                                        else
                                                        {
                                                            if (receive_prop.getProperty("type").equals("stop_server_kick") && privs.indexOf("*stop_server_kick*") >= 0)
                                                            {
                                                                // Servers are stopped first and all users are kicked
                                                                // afterwards.
                                                                server_status_frame.stop_all_servers();
                                                                server_status_frame.kick_all_users();
                                                            }
                                                            else
                                                            {
                                                                // Unlike server_settings, this type is matched
                                                                // before the privilege check. A client without
                                                                // *server_settings_write* therefore still gets a
                                                                // settings_result reply, reading ACCESS DENIED.
                                                                if (receive_prop.getProperty("type").equals("server_settings_write"))
                                                                {
                                                                    if (privs.indexOf("*server_settings_write*") >= 0)
                                                                    {
                                                                        // Same replacement and save as server_settings,
                                                                        // followed by a Settings saved reply.
                                                                        server_status_frame.server_settings = (Properties) receive_prop.get("data");
                                                                        server_status_frame.save_settings();
                                                                        Properties send_prop = new Properties();
                                                                        send_prop.put("type", "settings_result");
                                                                        send_prop.put("result", "Settings saved");
                                                                        // The reply is queued, not written, and goes out on
                                                                        // a later loop pass after any messages already
                                                                        // waiting.
                                                                        server_queue.addElement(send_prop);
                                                                    }
                                                                    else
                                                                    {
                                                                        Properties send_prop = new Properties();
                                                                        send_prop.put("type", "settings_result");
                                                                        send_prop.put("result", "ACCESS DENIED");
                                                                        server_queue.addElement(send_prop);
                                                                    }
                                                                }
                                                                else
                                                                {
                                                                    if (receive_prop.getProperty("type").equals("get_reports") && privs.indexOf("*get_reports*") >= 0)
                                                                    {
                                                                        // Queues all seven statistics messages again, with
                                                                        // whatever contents they hold when the loop writes
                                                                        // them.
                                                                        send_reports();
                                                                    }
                                                                    else
                                                                    {
                                                                        // Gated by *server_settings_write*. Both names are
                                                                        // appended to server_path as given, so they are
                                                                        // relative to it. renameTo's false result and any
                                                                        // exception are ignored and no reply is sent, so the
                                                                        // client cannot tell whether the rename took place.
                                                                        if (receive_prop.getProperty("type").equals("rename_users_dir") && privs.indexOf("*server_settings_write*") >= 0)
                                                                        {
                                                                            try
                                                                            {
                                                                                File renamer = new File(server_status_frame.server_path + receive_prop.getProperty("original_name"));
                                                                                renamer.renameTo(new File(server_status_frame.server_path + receive_prop.getProperty("new_name")));
                                                                            }
                                                                            catch (Exception e)
                                                                            {
                                                                            }
                                                                        }
                                                                        else
                                                                        {
                                                                            // Matched before the privilege check, so a denied
                                                                            // client still receives a user_list_and_inheritance
                                                                            // reply, with an empty listing.
                                                                            if (receive_prop.getProperty("type").equals("get_user_list_and_inheritance"))
                                                                            {
                                                                                if (privs.indexOf("*get_user_list_and_inheritance*") >= 0)
                                                                                {
                                                                                    Vector listing = new Vector();
                                                                                    // get_user_group_list fills listing in place. The
                                                                                    // directory is server_path plus users_, the
                                                                                    // requested server name and a slash; for server
                                                                                    // MainServer that is server_path +
                                                                                    // "users_MainServer/".
                                                                                    plugin_obj.get_user_group_list(listing, server_status_frame.server_path + "users_" + receive_prop.getProperty("server") + "/");
                                                                                    Properties send_prop = new Properties();
                                                                                    send_prop.put("type", "user_list_and_inheritance");
                                                                                    send_prop.put("listing", listing);
                                                                                    // listing is queued by reference once
                                                                                    // get_user_group_list has returned.
                                                                                    server_queue.addElement(send_prop);
                                                                                }
                                                                                else
                                                                                {
                                                                                    Properties send_prop = new Properties();
                                                                                    send_prop.put("type", "user_list_and_inheritance");
                                                                                    send_prop.put("listing", new Vector());
                                                                                    server_queue.addElement(send_prop);
                                                                                }
                                                                            }
                                                                            else
                                                                            {
                                                                                // Matched before the privilege check; denied clients
                                                                                // receive mirror_list with an empty listing.
                                                                                if (receive_prop.getProperty("type").equals("get_mirror_list"))
                                                                                {
                                                                                    if (privs.indexOf("*modify_mirrors*") >= 0)
                                                                                    {
                                                                                        // The Vector from get_mirror_list is queued as it
                                                                                        // is, without a clone.
                                                                                        Vector listing = plugin_obj.get_mirror_list(server_status_frame.server_path);
                                                                                        Properties send_prop = new Properties();
                                                                                        send_prop.put("type", "mirror_list");
                                                                                        send_prop.put("listing", listing);
                                                                                        server_queue.addElement(send_prop);
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        Properties send_prop = new Properties();
                                                                                        send_prop.put("type", "mirror_list");
                                                                                        send_prop.put("listing", new Vector());
                                                                                        server_queue.addElement(send_prop);
                                                                                    }
                                                                                }
                                                                                else
                                                                                {
                                                                                    // Passes server, user, the parsed index, the data
                                                                                    // Properties and server_path to
                                                                                    // plugin_obj.write_user. No reply is queued, and an
                                                                                    // exception there or in parseInt ends the session.
                                                                                    if (receive_prop.getProperty("type").equals("write_user") && privs.indexOf("*write_user*") >= 0)
                                                                                    {
                                                                                        plugin_obj.write_user(receive_prop.getProperty("server"), receive_prop.getProperty("user"), Integer.parseInt(receive_prop.getProperty("index")), (Properties) receive_prop.get("data"), server_status_frame.server_path);
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                        if (receive_prop.getProperty("type").equals("write_new_user") && privs.indexOf("*write_user*") >= 0)
                                                                                        {
                                                                                            // Group Users & Groups selects the same call that
                                                                                            // write_user requests use. Any other group takes the
                                                                                            // overload that also receives the group. An absent
                                                                                            // group reads as "" for this test, fails the match,
                                                                                            // and passes null to that overload.
                                                                                            if (receive_prop.getProperty("group", "").equals("Users & Groups"))
                                                                                            {
                                                                                                plugin_obj.write_user(receive_prop.getProperty("server"), receive_prop.getProperty("user"), Integer.parseInt(receive_prop.getProperty("index")), (Properties) receive_prop.get("data"), server_status_frame.server_path);
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                plugin_obj.write_user(receive_prop.getProperty("server"), receive_prop.getProperty("user"), Integer.parseInt(receive_prop.getProperty("index")), (Properties) receive_prop.get("data"), server_status_frame.server_path, receive_prop.getProperty("group"));
                                                                                            }
                                                                                        }
                                                                                        else
                                                                                        {
                                                                                            if (receive_prop.getProperty("type").equals("delete_user_parts") && privs.indexOf("*delete_user_parts*") >= 0)
                                                                                            {
                                                                                                // start and stop are parsed as ints and passed on to
                                                                                                // delete_user_parts; a bad number ends the session.
                                                                                                plugin_obj.delete_user_parts(receive_prop.getProperty("server"), receive_prop.getProperty("user"), Integer.parseInt(receive_prop.getProperty("start")), Integer.parseInt(receive_prop.getProperty("stop")), server_status_frame.server_path);
                                                                                            }
                                                                                            else
                                                                                            {
                                                                                                if (receive_prop.getProperty("type").equals("delete_user") && privs.indexOf("*delete_user*") >= 0)
                                                                                                {
                                                                                                    // Passes server and user to delete_user with no
                                                                                                    // reply; an exception ends the session.
                                                                                                    plugin_obj.delete_user(receive_prop.getProperty("server"), receive_prop.getProperty("user"), server_status_frame.server_path);
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                    // Matched before the privilege check. The allowed
                                                                                                    // reply carries the user name under user and the
                                                                                                    // user's settings under data. The denied reply puts
                                                                                                    // an empty Properties under user and has no data
                                                                                                    // entry.
                                                                                                    if (receive_prop.getProperty("type").equals("get_user"))
                                                                                                    {
                                                                                                        if (privs.indexOf("*get_user*") >= 0)
                                                                                                        {
                                                                                                            // get_user_inherits is given the server, the user
                                                                                                            // and the parsed index.
                                                                                                            Properties user = server_status_frame.user_manager_obj.get_user_inherits(receive_prop.getProperty("server"), receive_prop.getProperty("user"), Integer.parseInt(receive_prop.getProperty("index")));
                                                                                                            Properties send_prop = new Properties();
                                                                                                            send_prop.put("type", "return_user");
                                                                                                            send_prop.put("user", receive_prop.getProperty("user"));
                                                                                                            // Cloned so the queued message does not share the
                                                                                                            // user manager's Properties map; Hashtable.clone
                                                                                                            // copies the map but not the values inside it.
                                                                                                            send_prop.put("data", user.clone());
                                                                                                            server_queue.addElement(send_prop);
                                                                                                        }
                                                                                                        else
                                                                                                        {
                                                                                                            Properties send_prop = new Properties();
                                                                                                            send_prop.put("type", "return_user");
                                                                                                            send_prop.put("user", new Properties());
                                                                                                            server_queue.addElement(send_prop);
                                                                                                        }
                                                                                                    }
                                                                                                    else
                                                                                                    {
                                                                                                        if (receive_prop.getProperty("type").equals("get_group"))
                                                                                                        {
                                                                                                            // get_group reuses the *get_user* token.
                                                                                                            if (privs.indexOf("*get_user*") >= 0)
                                                                                                            {
                                                                                                                // The group data from plugin_obj becomes the user
                                                                                                                // object of a new tree node. Denied clients get an
                                                                                                                // empty string under group instead.
                                                                                                                DefaultMutableTreeNode group = new DefaultMutableTreeNode(plugin_obj.get_group(receive_prop.getProperty("server"), receive_prop.getProperty("name"), server_status_frame.server_path));
                                                                                                                Properties send_prop = new Properties();
                                                                                                                send_prop.put("type", "return_group");
                                                                                                                send_prop.put("user", receive_prop.getProperty("name"));
                                                                                                                send_prop.put("group", group);
                                                                                                                server_queue.addElement(send_prop);
                                                                                                            }
                                                                                                            else
                                                                                                            {
                                                                                                                Properties send_prop = new Properties();
                                                                                                                send_prop.put("type", "return_group");
                                                                                                                send_prop.put("user", receive_prop.getProperty("name"));
                                                                                                                send_prop.put("group", "");
                                                                                                                server_queue.addElement(send_prop);
                                                                                                            }
                                                                                                        }
                                                                                                        else
                                                                                                        {
                                                                                                            if (receive_prop.getProperty("type").equals("rename_user") && privs.indexOf("*write_user*") >= 0)
                                                                                                            {
                                                                                                                try
                                                                                                                {
                                                                                                                    // Failures in rename_user are swallowed, and no
                                                                                                                    // reply is sent in either case.
                                                                                                                    plugin_obj.rename_user(receive_prop.getProperty("server"), receive_prop.getProperty("original"), receive_prop.getProperty("new"), server_status_frame.server_path);
                                                                                                                }
                                                                                                                catch (Exception e)
                                                                                                                {
                                                                                                                }
                                                                                                            }
                                                                                                            else
                                                                                                            {
                                                                                                                if (receive_prop.getProperty("type").equals("change_name") && privs.indexOf("*change_name*") >= 0)
                                                                                                                {
                                                                                                                    // Passes the old and new names as received; no reply
                                                                                                                    // is queued, and an exception ends the session.
                                                                                                                    plugin_obj.change_name(receive_prop.getProperty("server"), receive_prop.getProperty("original"), receive_prop.getProperty("new"), server_status_frame.server_path);
                                                                                                                }
                                                                                                                else
                                                                                                                {
                                                                                                                    if (receive_prop.getProperty("type").equals("write_mirror") && privs.indexOf("*modify_mirrors*") >= 0)
                                                                                                                    {
                                                                                                                        // write_mirror, delete_mirror, get_mirror and both
                                                                                                                        // mirror listing requests all share the
                                                                                                                        // *modify_mirrors* token.
                                                                                                                        plugin_obj.write_mirror(receive_prop.getProperty("mirror"), (Properties) receive_prop.get("data"), server_status_frame.server_path);
                                                                                                                    }
                                                                                                                    else
                                                                                                                    {
                                                                                                                        if (receive_prop.getProperty("type").equals("delete_mirror") && privs.indexOf("*modify_mirrors*") >= 0)
                                                                                                                        {
                                                                                                                            plugin_obj.delete_mirror(receive_prop.getProperty("mirror"), server_status_frame.server_path);
                                                                                                                        }
                                                                                                                        else
                                                                                                                        {
                                                                                                                            if (receive_prop.getProperty("type").equals("get_mirror"))
                                                                                                                            {
                                                                                                                                if (privs.indexOf("*modify_mirrors*") >= 0)
                                                                                                                                {
                                                                                                                                    // The mirror is cloned before it is queued. Denied
                                                                                                                                    // clients get return_mirror with an empty
                                                                                                                                    // Properties.
                                                                                                                                    Properties mirror = plugin_obj.read_mirror(receive_prop.getProperty("mirror"), server_status_frame.server_path);
                                                                                                                                    Properties send_prop = new Properties();
                                                                                                                                    send_prop.put("type", "return_mirror");
                                                                                                                                    send_prop.put("mirror", mirror.clone());
                                                                                                                                    server_queue.addElement(send_prop);
                                                                                                                                }
                                                                                                                                else
                                                                                                                                {
                                                                                                                                    Properties send_prop = new Properties();
                                                                                                                                    send_prop.put("type", "return_mirror");
                                                                                                                                    send_prop.put("mirror", new Properties());
                                                                                                                                    server_queue.addElement(send_prop);
                                                                                                                                }
                                                                                                                            }
                                                                                                                            else
                                                                                                                            {
                                                                                                                                if (receive_prop.getProperty("type").equals("get_local_listing") && privs.indexOf("*get_local_listing*") >= 0)
                                                                                                                                {
                                                                                                                                    // path must be present whenever machine_is_x() is
                                                                                                                                    // true, because equals is then called on it.
                                                                                                                                    String path = receive_prop.getProperty("path");
                                                                                                                                    // When machine_is_x() is true, any path other than /
                                                                                                                                    // is mapped. A path under /localhost/ goes to
                                                                                                                                    // replace_str to swap /localhost/ for /./, so
                                                                                                                                    // /localhost/docs/ becomes /./docs/. Any other path
                                                                                                                                    // is prefixed, so /Disk2/docs/ becomes
                                                                                                                                    // /Volumes/Disk2/docs/. On other platforms, and for
                                                                                                                                    // /, the path passes through unchanged.
                                                                                                                                    if (common_code.machine_is_x() && !path.equals("/"))
                                                                                                                                    {
                                                                                                                                        if (path.startsWith("/localhost/"))
                                                                                                                                        {
                                                                                                                                            path = common_code.replace_str(path, "/localhost/", "/./");
                                                                                                                                        }
                                                                                                                                        else
                                                                                                                                        {
                                                                                                                                            path = "/Volumes" + path;
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                    // The mapped path is passed in both path positions,
                                                                                                                                    // together with the user name and the parsed index;
                                                                                                                                    // a non-numeric index ends the session.
                                                                                                                                    Vector the_list = server_status_frame.user_manager_obj.get_local_list(receive_prop.getProperty("server"), path, receive_prop.getProperty("user"), Integer.parseInt(receive_prop.getProperty("index")), path);
                                                                                                                                    Properties send_prop = new Properties();
                                                                                                                                    send_prop.put("type", "return_local_listing");
                                                                                                                                    // Cloned so the queued message holds its own Vector
                                                                                                                                    // instead of the one returned by the user manager.
                                                                                                                                    send_prop.put("list", the_list.clone());
                                                                                                                                    server_queue.addElement(send_prop);
                                                                                                                                }
                                                                                                                                else
                                                                                                                                {
                                                                                                                                    // Lists real files with no path mapping. path is
                                                                                                                                    // used exactly as sent and joined to each entry name
                                                                                                                                    // by plain concatenation, so it must end with a
                                                                                                                                    // separator; path /data/ and entry a.txt give
                                                                                                                                    // /data/a.txt.
                                                                                                                                    if (receive_prop.getProperty("type").equals("get_real_local_listing") && privs.indexOf("*get_real_local_listing*") >= 0)
                                                                                                                                    {
                                                                                                                                        Vector the_list = new Vector();
                                                                                                                                        // single_file must be present. The string false
                                                                                                                                        // lists the whole directory; any other value
                                                                                                                                        // describes only the item named in remote_item.
                                                                                                                                        if (receive_prop.getProperty("single_file").equals("false"))
                                                                                                                                        {
                                                                                                                                            File dir = new File(receive_prop.getProperty("path"));
                                                                                                                                            String[] item_list = dir.list();
                                                                                                                                            // dir.list() returns null when path is not a
                                                                                                                                            // directory or cannot be read, which leaves the list
                                                                                                                                            // empty instead of failing.
                                                                                                                                            if (item_list != null)
                                                                                                                                            {
                                                                                                                                                for (int x = 0; x < item_list.length; x++)
                                                                                                                                                {
                                                                                                                                                    File test = new File(receive_prop.getProperty("path") + item_list[x]);
                                                                                                                                                    // The same remote_item Properties is passed for
                                                                                                                                                    // every entry, so its type and dir values apply to
                                                                                                                                                    // all of them. A type of DD makes every entry a DIR
                                                                                                                                                    // dated now.
                                                                                                                                                    Properties dir_item = get_list_data(test, item_list[x], (Properties) receive_prop.get("remote_item"));
                                                                                                                                                    the_list.addElement(dir_item);
                                                                                                                                                }
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                        else
                                                                                                                                        {
                                                                                                                                            // remote_item must be present and carry a name; the
                                                                                                                                            // single entry is built from path plus that name.
                                                                                                                                            File test = new File(receive_prop.getProperty("path") + ((Properties) receive_prop.get("remote_item")).getProperty("name"));
                                                                                                                                            Properties dir_item = get_list_data(test, ((Properties) receive_prop.get("remote_item")).getProperty("name"), (Properties) receive_prop.get("remote_item"));
                                                                                                                                            the_list.addElement(dir_item);
                                                                                                                                        }
                                                                                                                                        Properties send_prop = new Properties();
                                                                                                                                        send_prop.put("type", "return_real_local_listing");
                                                                                                                                        // This reply uses the key real_list, while the
                                                                                                                                        // mapped listing above uses list.
                                                                                                                                        send_prop.put("real_list", the_list.clone());
                                                                                                                                        server_queue.addElement(send_prop);
                                                                                                                                    }
                                                                                                                                    else
                                                                                                                                    {
                                                                                                                                        if (receive_prop.getProperty("type").equals("get_mirror_local_listing") && privs.indexOf("*modify_mirrors*") >= 0)
                                                                                                                                        {
                                                                                                                                            // Uses this class's get_local_list, which handles
                                                                                                                                            // the drive and volume roots itself and sorts
                                                                                                                                            // through the user manager.
                                                                                                                                            Vector the_list = get_local_list(server_status_frame.user_manager_obj, receive_prop.getProperty("path"));
                                                                                                                                            Properties send_prop = new Properties();
                                                                                                                                            send_prop.put("type", "return_mirror_local_listing");
                                                                                                                                            send_prop.put("list", the_list.clone());
                                                                                                                                            server_queue.addElement(send_prop);
                                                                                                                                        }
                                                                                                                                        else
                                                                                                                                        {
                                                                                                                                            // Same logic as get_real_local_listing, but gated by
                                                                                                                                            // *modify_mirrors* and answered with
                                                                                                                                            // return_mirror_real_local_listing.
                                                                                                                                            if (receive_prop.getProperty("type").equals("get_mirror_real_local_listing") && privs.indexOf("*modify_mirrors*") >= 0)
                                                                                                                                            {
                                                                                                                                                Vector the_list = new Vector();
                                                                                                                                                if (receive_prop.getProperty("single_file").equals("false"))
                                                                                                                                                {
                                                                                                                                                    // Same rule as above: path is joined to entry names
                                                                                                                                                    // by plain concatenation, so it needs a trailing
                                                                                                                                                    // separator.
                                                                                                                                                    File dir = new File(receive_prop.getProperty("path"));
                                                                                                                                                    String[] item_list = dir.list();
                                                                                                                                                    if (item_list != null)
                                                                                                                                                    {
                                                                                                                                                        for (int x = 0; x < item_list.length; x++)
                                                                                                                                                        {
                                                                                                                                                            File test = new File(receive_prop.getProperty("path") + item_list[x]);
                                                                                                                                                            Properties dir_item = get_list_data(test, item_list[x], (Properties) receive_prop.get("remote_item"));
                                                                                                                                                            the_list.addElement(dir_item);
                                                                                                                                                        }
                                                                                                                                                    }
                                                                                                                                                }
                                                                                                                                                else
                                                                                                                                                {
                                                                                                                                                    // remote_item must be present with a name whenever
                                                                                                                                                    // single_file is not false.
                                                                                                                                                    File test = new File(receive_prop.getProperty("path") + ((Properties) receive_prop.get("remote_item")).getProperty("name"));
                                                                                                                                                    Properties dir_item = get_list_data(test, ((Properties) receive_prop.get("remote_item")).getProperty("name"), (Properties) receive_prop.get("remote_item"));
                                                                                                                                                    the_list.addElement(dir_item);
                                                                                                                                                }
                                                                                                                                                Properties send_prop = new Properties();
                                                                                                                                                send_prop.put("type", "return_mirror_real_local_listing");
                                                                                                                                                send_prop.put("real_list", the_list.clone());
                                                                                                                                                server_queue.addElement(send_prop);
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Every exit from run passes through here, whether from a closed connection, a
            // rejected class, a failed cast or a bad number. The session is logged and torn down;
            // the exception is not rethrown.
            server_status_frame.append_log("REMOTE ADMIN DISCONNECT:" + e, "ERROR", null);
            // receive_prop is null if the failure came before any request or while waiting for
            // one. toString then throws, and the inner catch skips this second log line.
            try
            {
                server_status_frame.append_log("REMOTE ADMIN DISCONNECT(DATA):" + receive_prop.toString(), "ERROR", null);
            }
            catch (Exception e2)
            {
            }
            is = null;
            // Both streams are dropped and both sessions released. not_done and the interrupt
            // apply to the first session only.
            os = null;
            calling_thread.not_done = false;
            calling_thread.data_sock = null;
            calling_thread2.data_sock = null;
            calling_thread.this_thread.interrupt();
            // The frame gets a fresh queue, so messages queued for this session are not kept for
            // the next one. This handler's server_queue field still refers to the old Vector.
            server_status_frame.server_queue = new Vector();
            server_status_frame.client_logged_in = false;
            // Each watcher is interrupted inside its own try, so one failing entry does not stop
            // the rest. The entries stay in watcher_listing.
            for (int x = 0; x < watcher_listing.size(); x++)
            {
                try
                {
                    Properties item = (Properties) watcher_listing.elementAt(x);
                    UserActivityTools the_tool = (UserActivityTools) item.get("the_tool");
                    the_tool.watcher_thread.interrupt();
                }
                catch (Exception e2)
                {
                }
            }
        }
    }

    /**
     * Returns Properties entries with name and type (FILE or DIR) for path, mapping the root and
     * volume paths the same way run's get_local_listing branch does, and sorted by name. Any
     * exception returns what was collected so far, unsorted, or an empty list; the result is never
     * null.
     */
    public Vector get_local_list(UserTools ut, String path)
    {
        Vector the_list = new Vector();
        try
        {
            File dir = new File(path);
            // This plain listing is used unless one of the branches below replaces it.
            String[] item_list = dir.list();
            // Holds at most 26 drive names; the probe loop runs 25 times, so it cannot overflow.
            String[] temp_dir_list = new String[26];
            // On Windows the root / has no real listing, so drive roots are probed and their names
            // become the entries.
            if (path.equals("/") && common_code.machine_is_windows())
            {
                int dir_list_len = 0;
                File test_drive = null;
                for (int x = 2; x <= 26; x++)
                {
                    // The drive letter is built as (char)(x + 97), 97 being the character code of
                    // a. So x = 2 gives c: the probe checks "/c:\\/" and records "c:\\" when it
                    // exists.
                    test_drive = new File("/" + (char) (x + 97) + ":\\/");
                    if (test_drive.exists())
                    {
                        temp_dir_list[dir_list_len] = (char) (x + 97) + ":\\";
                        dir_list_len++;
                    }
                }
                // Copies only the drives found into an array of exactly that length.
                item_list = new String[dir_list_len];
                for (int x = 0; x < dir_list_len; x++)
                {
                    item_list[x] = temp_dir_list[x];
                }
            }
            else if (path.equals("/") && common_code.machine_is_x())
            {
                // At / on a machine_is_x() system the entries are localhost followed by each name
                // under /Volumes/; volumes Disk2 and Backup give localhost, Disk2, Backup before
                // sorting. If /Volumes/ cannot be listed, list() returns null, the length access
                // throws into the catch, and the result is empty.
                File test_drive = new File("/Volumes/");
                String[] other_volumes = test_drive.list();
                item_list = new String[other_volumes.length + 1];
                // localhost stands for the local root that /localhost/ paths are mapped back to
                // below.
                item_list[0] = "localhost";
                for (int x = 0; x < other_volumes.length; x++)
                {
                    item_list[x + 1] = other_volumes[x];
                }
            }
            else if (common_code.machine_is_x() && !path.equals("/"))
            {
                // Same mapping as in run: /localhost/x/ becomes /./x/ and /Disk2/x/ becomes
                // /Volumes/Disk2/x/. The mapped directory is then listed.
                if (path.startsWith("/localhost/"))
                {
                    path = common_code.replace_str(path, "/localhost/", "/./");
                }
                else
                {
                    path = "/Volumes" + path;
                }
                dir = new File(path);
                item_list = dir.list();
            }
            // On other platforms, and on Windows below the root, item_list is the plain listing of
            // path. If path cannot be listed, item_list is null, the loop throws into the catch,
            // and the list comes back empty.
            for (int x = 0; x < item_list.length; x++)
            {
                Properties item = new Properties();
                // Entry paths are path plus name with no separator added, so path needs a trailing
                // separator for the directory test to check the right file.
                File test = new File(path + item_list[x]);
                // .DS_Store entries are skipped in any letter case, because both sides are
                // upper-cased for the comparison.
                if (!item_list[x].toUpperCase().equals(".DS_STORE"))
                {
                    item.put("name", item_list[x]);
                    item.put("type", "FILE");
                    // Every entry listed at / is typed DIR, since those are drives or volumes;
                    // elsewhere only real directories are.
                    if (test.isDirectory() || path.equals("/"))
                    {
                        item.put("type", "DIR");
                    }
                    the_list.addElement(item);
                }
            }
            // Sorted last, so a failure part way through the loop leaves the partial list
            // unsorted.
            ut.do_sort(the_list, "name");
        }
        catch (Exception e)
        {
        }
        return the_list;

    }

    /**
     * Queues one server_settings message with the settings and the server and user session lists.
     * The settings Properties is cloned, so later replacement of entries in the frame's map does
     * not change the queued one, and the three lists are cloned before the message joins
     * server_queue. This method only queues; run's loop does the writing.
     */
    public void send_server_props() throws Exception
    {
        Properties send_prop = new Properties();
        send_prop.put("type", "server_settings");
        send_prop.put("data", server_status_frame.server_settings.clone());
        send_prop.put("server_list", server_status_frame.server_list_model.clone());
        send_prop.put("user_list", server_status_frame.user_session_list_names.clone());
        send_prop.put("user_list_names", server_status_frame.user_session_list_display_names.clone());
        server_queue.addElement(send_prop);
    }

    /**
     * Queues the whole server log as one add_log message. run's loop discards it unless privs
     * holds *add_log*.
     */
    public void send_initial_log()
    {
        Properties send_prop = new Properties();
        send_prop.put("type", "add_log");
        // The log is turned into a single string with toString, so this message grows with the
        // log.
        send_prop.put("log_data", server_status_frame.server_log_file.toString());
        server_queue.addElement(send_prop);
    }

    /**
     * Queues seven statistics messages in a fixed order when privs holds *get_reports*, and
     * nothing otherwise. Each wrapper Properties is cloned, but the statistics objects inside are
     * the frame's own, so their contents are captured when the loop writes them, not when they are
     * queued. The reset before each write makes sure the current contents are sent every time.
     */
    public void send_reports()
    {
        if (privs.indexOf("*get_reports*") >= 0)
        {
            Properties send_prop = new Properties();
            send_prop.put("type", "overall_download_stats");
            send_prop.put("data", server_status_frame.overall_download_stats);
            server_queue.addElement(send_prop.clone());

            send_prop = new Properties();
            send_prop.put("type", "overall_upload_stats");
            send_prop.put("data", server_status_frame.overall_upload_stats);
            server_queue.addElement(send_prop.clone());

            send_prop = new Properties();
            send_prop.put("type", "weekly_download_stats");
            send_prop.put("data", server_status_frame.weekly_download_stats);
            server_queue.addElement(send_prop.clone());

            send_prop = new Properties();
            send_prop.put("type", "weekly_upload_stats");
            send_prop.put("data", server_status_frame.weekly_upload_stats);
            server_queue.addElement(send_prop.clone());

            send_prop = new Properties();
            send_prop.put("type", "overall_failed_down_stats");
            send_prop.put("data", server_status_frame.overall_failed_down_stats);
            server_queue.addElement(send_prop.clone());

            send_prop = new Properties();
            send_prop.put("type", "overall_login_stats");
            send_prop.put("data", server_status_frame.overall_login_stats);
            server_queue.addElement(send_prop.clone());

            send_prop = new Properties();
            send_prop.put("type", "overall_unique_login_stats");
            send_prop.put("data", server_status_frame.overall_unique_login_stats);
            server_queue.addElement(send_prop.clone());
        }
    }

    /**
     * Builds one listing entry for test shaped like a Unix ls line: fixed permissions, owner user,
     * group group and one item, plus name, type, size, real_path, month, day and time_or_year,
     * with local set to true. item supplies the DD type check and the dir value; it must carry a
     * type, or the equals calls throw.
     */
    public Properties get_list_data(File test, String item_name, Properties item)
    {
        // Indexed from 1 to 12; slot 0 stays unused because Calendar.MONTH counts from 0 for
        // January and is shifted by one below.
        String[] month_list = new String[13];
        month_list[1] = "Jan";
        month_list[2] = "Feb";
        month_list[3] = "Mar";
        month_list[4] = "Apr";
        month_list[5] = "May";
        month_list[6] = "Jun";
        month_list[7] = "Jul";
        month_list[8] = "Aug";
        month_list[9] = "Sep";
        month_list[10] = "Oct";
        month_list[11] = "Nov";
        month_list[12] = "Dec";

        Properties dir_item = new Properties();
        dir_item.put("name", item_name);
        // A DD type in item forces a directory entry with size 0, even when test is a file or does
        // not exist.
        if (test.isDirectory() || item.getProperty("type").equals("DD"))
        {
            // Permissions are fixed strings, not read from the file.
            dir_item.put("type", "DIR");
            dir_item.put("permissions", "drwx------");
            dir_item.put("size", "0");
            dir_item.put("real_path", test.getAbsolutePath());
        }
        else
        {
            dir_item.put("type", "FILE");
            dir_item.put("permissions", "-rwx------");
            try
            {
                // Size comes from common_code.get_file_size on the absolute path. If that throws,
                // the entry has no size key at all.
                dir_item.put("size", String.valueOf(server_status_frame.common_code.get_file_size(test.getAbsolutePath())));
            }
            catch (Exception e)
            {
            }
            dir_item.put("real_path", test.getAbsolutePath());
        }
        // num_items, owner and group are constants, not read from the file system.
        dir_item.put("num_items", "1");
        // Properties rejects null values, so item must carry a dir key, or this put throws.
        dir_item.put("dir", item.getProperty("dir"));
        dir_item.put("owner", "user");
        dir_item.put("group", "group");
        String date_string = "";
        // GregorianCalendar uses the default time zone, so month, day and time are local time.
        Calendar file_date = new GregorianCalendar();
        if (item.getProperty("type").equals("DD"))
        {
            // Just use the current time which is (new Date())
            file_date.setTime(new Date());
        }
        else
        {
            // lastModified returns 0 for a file that does not exist, which dates the entry to the
            // epoch in local time.
            file_date.setTime(new Date(test.lastModified()));
        }
        // Calendar.MONTH counts from 0, so March (2) maps to month_list[3], which is Mar.
        dir_item.put("month", month_list[file_date.get(Calendar.MONTH) + 1]);
        date_string = "";
        // The day is zero-padded to two digits and ends with a space: the 5th gives 05 plus a
        // space, the 23rd gives 23 plus a space.
        if (file_date.get(Calendar.DATE) < 10)
        {
            date_string = "0";
        }
        date_string = date_string + file_date.get(Calendar.DATE) + " ";
        dir_item.put("day", date_string);
        date_string = "";
        // time_or_year always holds a 24-hour HH:MM time, never a year; 9:07 gives 09:07 and 14:30
        // stays 14:30.
        if (file_date.get(Calendar.HOUR_OF_DAY) < 10)
        {
            date_string = "0";
        }
        date_string = date_string + file_date.get(Calendar.HOUR_OF_DAY) + ":";
        // The minute is padded on its own, so 10:05 comes out as 10:05, not 10:5.
        if (file_date.get(Calendar.MINUTE) < 10)
        {
            date_string = date_string + "0";
        }
        date_string = date_string + file_date.get(Calendar.MINUTE);
        dir_item.put("time_or_year", date_string);
        dir_item.put("local", "true");
        return dir_item;
    }

}
