/*
 * Builds the main window and keeps it current. The constructor loads the ServerStatus, then
 * creates every secondary window, lays out the tabs and menus, and starts a daemon refresh thread.
 * The window only becomes visible once all of that is done. Every server or user action goes
 * through request, which either calls the ServerStatus directly or, for a remote server, queues a
 * Properties request on client_queue. refresh_stats copies the ServerStatus lists, counters,
 * speeds and new log text into the widgets; update_now schedules it on the Swing event thread.
 */
package com.norsalor.ftp.server;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Properties;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

/**
 * The server's main window: the listeners with their state, the connected users (kick, ban,
 * pause), the log, and menus that open the preferences, users, mirrors, reports, remote admin and
 * ticker windows. With fake_server it is the window of a remote server reached through remote
 * admin: actions then go to that server as requests on the client queue.
 */
public class MainFrame extends JFrame {
    private static final long serialVersionUID = 1L;
    /**
     * When true, actions are queued to a remote server rather than run here, and quitting closes
     * only this window's frames.
     */
    public boolean fake_server = false;
    public ServerStatus real_server_status_obj = null;
    public String server_path = "./";
    public common common_code = new common(false);
    public JTabbedPane main_panels = new JTabbedPane();
    public JLabel status_label1 = new JLabel(" ");
    public JLabel status_label2 = new JLabel(" ");
    public JList server_list = new JList();
    public JList active_users = new JList();
    public JTextArea recent_log = new JTextArea();
    public JMenuItem start_server_menu = new JMenuItem("Start Servers");
    public JMenuItem stop_server_menu = new JMenuItem("Stop Servers");
    public UserManager user_manager = null;
    public MirrorManager mirror_manager = null;
    public Preferences preferences_frame = null;
    public SimplePreferences prefs_frame = null;
    public ExtraReports extra_reports_frame = null;
    public Ticker ticker_frame = null;
    public SplashFrame main_splash_frame = null;
    /** The remote admin connect form, in a window of its own. */
    public JFrame remote_admin_frame = null;
    JLabel stats_label = new JLabel(" ");
    /** Download and upload speeds (K/sec), one column a second. */
    public GraphingObject download_graph = new GraphingObject("");
    public GraphingObject upload_graph = new GraphingObject("");
    /**
     * How many characters of server_log_file have already been appended to recent_log.
     */
    int log_shown = 0;

    /**
     * start_server starts the listeners at once; fake_server makes the window of a remote server;
     * progress, when given, shows the loading steps.
     */
    public MainFrame(boolean start_server, boolean fake_server, JLabel progress) throws Exception {
        super("BGFTP Server");
        this.fake_server = fake_server;
        // The splash is created first and disposed only at the end of the constructor, so it
        // covers the whole loading time.
        main_splash_frame = new SplashFrame(!fake_server);
        step(progress, "Loading settings...");
        // Listeners start only for a local server asked to start them; a remote window never
        // starts local listeners.
        real_server_status_obj = new ServerStatus(false, fake_server, start_server && !fake_server);
        server_path = real_server_status_obj.server_path;
        step(progress, "Loading windows...");
        // The user manager shares the ServerStatus client_queue and server_settings. fake_server
        // is set before jbInit, so it is in place when the window is built.
        user_manager = new UserManager(server_path, real_server_status_obj.client_queue, real_server_status_obj.server_settings);
        user_manager.fake_server = fake_server;
        user_manager.jbInit();
        mirror_manager = new MirrorManager(this);
        mirror_manager.jbInit();
        preferences_frame = new Preferences(this);
        prefs_frame = new SimplePreferences(real_server_status_obj);
        extra_reports_frame = new ExtraReports(this);
        extra_reports_frame.jbInit();
        ticker_frame = new Ticker(this, fake_server);
        ticker_frame.initComponents();
        RemoteAdminConnect connect = new RemoteAdminConnect();
        connect.initComponents();
        remote_admin_frame = new JFrame("Remote Admin");
        remote_admin_frame.getContentPane().add(connect);
        remote_admin_frame.setSize(400, 300);
        build_window();
        // A daemon thread, so it never keeps the program alive after the window quits.
        Thread refresher = new Thread(new UpdateTimer(this, 1000, "MainFrame", "refresh"), "MainFrame refresh");
        refresher.setDaemon(true);
        refresher.start();
        step(progress, "");
        main_splash_frame.setVisible(false);
        main_splash_frame.dispose();
        setVisible(true);
    }

    void step(JLabel progress, String text) {
        if (progress != null) progress.setText(text);
    }

    void build_window() {
        JPanel status = new JPanel(new BorderLayout());
        JPanel lists = new JPanel(new GridLayout(1, 2));
        JPanel servers = new JPanel(new BorderLayout());
        servers.add(new JLabel("Servers"), BorderLayout.NORTH);
        servers.add(new JScrollPane(server_list), BorderLayout.CENTER);
        JPanel server_buttons = new JPanel();
        // getSelectedIndex is -1 when nothing is selected. Locally, request ignores negative
        // numbers; for a remote server the -1 is sent as is.
        server_buttons.add(button("Start", () -> request("start_a_server", "number", String.valueOf(server_list.getSelectedIndex()))));
        server_buttons.add(button("Stop", () -> request("stop_a_server", "number", String.valueOf(server_list.getSelectedIndex()))));
        servers.add(server_buttons, BorderLayout.SOUTH);
        JPanel users = new JPanel(new BorderLayout());
        users.add(new JLabel("Users"), BorderLayout.NORTH);
        users.add(new JScrollPane(active_users), BorderLayout.CENTER);
        JPanel user_buttons = new JPanel();
        user_buttons.add(button("Kick", this::kick_setup));
        user_buttons.add(button("Ban", this::ban_kick_setup));
        user_buttons.add(button("Pause", this::pause_user));
        user_buttons.add(button("Watch", this::watch_user));
        users.add(user_buttons, BorderLayout.SOUTH);
        lists.add(servers);
        lists.add(users);
        status.add(lists, BorderLayout.CENTER);
        JPanel graphs = new JPanel(new GridLayout(1, 2));
        graphs.add(graph_panel("Download K/sec", download_graph, java.awt.Color.blue));
        graphs.add(graph_panel("Upload K/sec", upload_graph, new java.awt.Color(0, 128, 0)));
        JPanel labels = new JPanel(new GridLayout(3, 1));
        labels.add(stats_label);
        labels.add(status_label1);
        labels.add(status_label2);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(graphs, BorderLayout.CENTER);
        bottom.add(labels, BorderLayout.SOUTH);
        status.add(bottom, BorderLayout.SOUTH);
        main_panels.addTab("Status", status);
        recent_log.setEditable(false);
        main_panels.addTab("Log", new JScrollPane(recent_log));
        main_panels.addTab("About", new JLabel(real_server_status_obj.SG("version_info_str"), JLabel.CENTER));
        getContentPane().add(main_panels);

        JMenuBar bar = new JMenuBar();
        JMenu file = new JMenu("File");
        start_server_menu.addActionListener(e -> request("start_server", null, null));
        // Stopping from the menu keeps connected users; only the listeners stop.
        stop_server_menu.addActionListener(e -> stop_server(true));
        file.add(start_server_menu);
        file.add(stop_server_menu);
        file.add(item("Preferences...", () -> preferences_frame.setVisible(true)));
        file.add(item("Simple Preferences...", () -> {
            prefs_frame.refresh_items();
            prefs_frame.setVisible(true);
        }));
        file.add(item("Users / Groups...", this::show_user_manager));
        file.add(item("Mirrors...", () -> mirror_manager.setVisible(true)));
        file.add(item("Reports...", () -> {
            extra_reports_frame.refresh_buttonActionPerformed(null);
            extra_reports_frame.setVisible(true);
        }));
        file.add(item("Remote Admin...", () -> remote_admin_frame.setVisible(true)));
        file.add(item("Ticker", this::toggle_ticker));
        // Quitting from the menu is a normal quit, not a lost connection.
        file.add(item("Quit", () -> quit_server(false)));
        bar.add(file);
        JMenu help = new JMenu("Help");
        AboutHandler about = new AboutHandler(this);
        help.add(item("About BGFTP Server", about::handleAbout));
        bar.add(help);
        setJMenuBar(bar);
        // Closing the window does nothing by itself. The listener routes it through quit_server,
        // so a local server is shut down before the program exits.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                quit_server(false);
            }
        });
        setSize(640, 480);
    }

    JPanel graph_panel(String title, GraphingObject graph, java.awt.Color color) {
        graph.fg_color = color;
        // The background is a brighter shade of the line colour, e.g. blue for downloads and a
        // lighter blue behind it.
        graph.bg_color = color.brighter();
        graph.setPreferredSize(new java.awt.Dimension(300, 60));
        JPanel p = new JPanel(new BorderLayout());
        p.add(new JLabel(title), BorderLayout.NORTH);
        p.add(graph, BorderLayout.CENTER);
        return p;
    }

    JButton button(String text, Runnable action) {
        JButton b = new JButton(text);
        b.addActionListener(e -> action.run());
        return b;
    }

    JMenuItem item(String text, Runnable action) {
        JMenuItem m = new JMenuItem(text);
        m.addActionListener(e -> action.run());
        return m;
    }

    /** Carries out an action here, or for a remote server sends it as a request. */
    void request(String type, String key, String value) {
        // For a remote server, the request is a Properties with "type" and, when key is given, one
        // argument, e.g. type=kick_user, user=<name>. It is added to client_queue to be sent.
        if (fake_server) {
            Properties p = new Properties();
            p.put("type", type);
            if (key != null) p.put(key, value);
            real_server_status_obj.client_queue.addElement(p);
            return;
        }
        ServerStatus s = real_server_status_obj;
        // Types not matched here are ignored. start_a_server and stop_a_server run only for a
        // selected row (index 0 or more).
        if (type.equals("start_server")) s.start_server();
        else if (type.equals("stop_server")) s.stop_all_servers();
        else if (type.equals("stop_server_kick")) {
            s.stop_all_servers();
            s.kick_all_users();
        } else if (type.equals("start_a_server") && Integer.parseInt(value) >= 0) s.start_this_server(Integer.parseInt(value));
        else if (type.equals("stop_a_server") && Integer.parseInt(value) >= 0) s.stop_this_server(Integer.parseInt(value));
        else if (type.equals("kick_user")) s.kick(value);
        else if (type.equals("ban_user")) s.ban(value);
        else if (type.equals("pause_user")) s.pause_a_user(value);
    }

    /** The "number-user" names of the users selected in the list. */
    java.util.List<String> selected_users() {
        java.util.List<String> names = new java.util.ArrayList<>();
        int[] rows = active_users.getSelectedIndices();
        for (int x = 0; x < rows.length; x++) {
            // Rows beyond user_session_list_names are skipped, since the displayed list can be out
            // of date between refreshes.
            if (rows[x] < real_server_status_obj.user_session_list_names.size()) names.add(String.valueOf(real_server_status_obj.user_session_list_names.elementAt(rows[x])));
        }
        return names;
    }

    public void kick_setup() {
        for (String name : selected_users()) request("kick_user", "user", name);
    }

    public void ban_kick_setup() {
        for (String name : selected_users()) {
            request("ban_user", "user", name);
            // The ban is requested before the kick, for each selected user.
            request("kick_user", "user", name);
        }
    }

    public void pause_user() {
        for (String name : selected_users()) request("pause_user", "user", name);
    }

    void watch_user() {
        for (String name : selected_users()) {
            user_activity watcher = new user_activity(this, name);
            // Each watcher is stored under the user's name; watching the same user again replaces
            // the earlier entry.
            real_server_status_obj.client_watching_users.put(name, watcher);
        }
    }

    /** Opens the users and groups of the server selected in the list (else the first one). */
    public void show_user_manager() {
        user_manager.load_user_tree(selected_server());
        user_manager.setVisible(true);
        user_manager.toFront();
    }

    /** "IP_PORT" of the selected server of the server list, as its users folder is named. */
    String selected_server() {
        Object list = real_server_status_obj.server_settings.get("server_list");
        // With no server list, the fallback uses the same IP_PORT form as below, built from the
        // defaults.
        if (!(list instanceof java.util.Vector) || ((java.util.Vector) list).size() == 0) return "lookup_21";
        // Clamped into range: no selection (-1) picks row 0, and a row past the end picks the last
        // server.
        int index = Math.min(Math.max(server_list.getSelectedIndex(), 0), ((java.util.Vector) list).size() - 1);
        Properties item = (Properties) ((java.util.Vector) list).elementAt(index);
        return item.getProperty("ip", "lookup") + "_" + item.getProperty("port", "21").trim();
    }

    /** Stops the listeners; without keep_users it also ends every session. */
    public void stop_server(boolean keep_users) {
        request(keep_users ? "stop_server" : "stop_server_kick", null, null);
    }

    /**
     * Quits the program, or for a remote server's window closes that window's frames;
     * connection_lost tells the operator that the remote server went away.
     */
    public void quit_server(boolean connection_lost) {
        if (fake_server) {
            // Only this window goes away: the quitting flag is set, the controlling thread is
            // interrupted, and each frame is disposed separately so that one failure does not stop
            // the rest.
            real_server_status_obj.quiting = true;
            if (connection_lost) JOptionPane.showMessageDialog(null, "The connection to the remote server was closed.", "Alert", JOptionPane.ERROR_MESSAGE);
            try {
                real_server_status_obj.controlling_thread.interrupt();
            } catch (Exception e) {
            }
            for (java.awt.Window w : new java.awt.Window[]{user_manager, mirror_manager, preferences_frame, prefs_frame, extra_reports_frame, ticker_frame, this}) {
                try {
                    w.dispose();
                } catch (Exception e) {
                }
            }
            try {
                // The ticker is told to stop after its frame has been disposed.
                ticker_frame.kill();
            } catch (Exception e) {
            }
            return;
        }
        // A local quit shuts the server down first and then ends the whole JVM.
        real_server_status_obj.quit_server();
        System.exit(0);
    }

    /** Shows or hides the window; hide_ticker also keeps the ticker hidden meanwhile. */
    public void toggle_visible(boolean visible, boolean hide_ticker) {
        // visible=true hides the ticker. visible=false with hide_ticker=false shows the ticker in
        // the window's place. visible=false with hide_ticker=true hides both.
        setVisible(visible);
        if (!visible && !hide_ticker) ticker_frame.setVisible(true);
        if (visible || hide_ticker) ticker_frame.setVisible(false);
    }

    /** Swaps the window for the small ticker, or back. */
    public void toggle_ticker() {
        // Exactly one of the two is left visible.
        boolean ticker = !ticker_frame.isVisible();
        ticker_frame.setVisible(ticker);
        setVisible(!ticker);
    }

    /** Brings the lists, counters and the log up to date. */
    public void refresh_stats() {
        ServerStatus s = real_server_status_obj;
        // Skipped while the user is dragging a selection. Otherwise the list is replaced and the
        // previous selected rows are restored.
        if (!server_list.getValueIsAdjusting()) {
            int[] sel = server_list.getSelectedIndices();
            server_list.setListData(s.server_list_model);
            server_list.setSelectedIndices(sel);
        }
        if (!active_users.getValueIsAdjusting()) {
            int[] sel = active_users.getSelectedIndices();
            active_users.setListData(s.user_session_list_display_names);
            active_users.setSelectedIndices(sel);
        }
        stats_label.setText("Users: " + s.SG("logged_in_users") + "   Logins: " + s.SG("successful_logins") + " ok / " + s.SG("failed_logins") + " failed   Down: "
                + s.SG("current_download_speed") + "K/sec   Up: " + s.SG("current_upload_speed") + "K/sec   Sent: " + common_code.format_bytes(String.valueOf(s.total_server_bytes_sent))
                + "   Received: " + common_code.format_bytes(String.valueOf(s.total_server_bytes_received)));
        // Speeds are added to the graphs only after they have been laid out with a usable size.
        if (download_graph.getWidth() > 2 && download_graph.getHeight() > 0) {
            download_graph.add(s.SG("current_download_speed"));
            upload_graph.add(s.SG("current_upload_speed"));
        }
        // Locked while reading, since the log text is appended elsewhere.
        synchronized (s.server_log_file) {
            // If the log has been shortened, it is shown again from the start; otherwise only the
            // new tail is appended.
            if (s.server_log_file.length() < log_shown) log_shown = 0;
            if (s.server_log_file.length() > log_shown) {
                recent_log.append(s.server_log_file.substring(log_shown));
                log_shown = s.server_log_file.length();
            }
        }
    }

    public void update_now(String message) {
        // The message is not used. The refresh is posted to the Swing event thread because this
        // can be called from other threads.
        javax.swing.SwingUtilities.invokeLater(this::refresh_stats);
    }
}
