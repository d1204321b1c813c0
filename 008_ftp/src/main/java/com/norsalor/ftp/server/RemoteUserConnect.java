/*
 * Collects a server address, port, username and password in an applet form and starts a remote
 * user-management session by running a USER_C_REMOTE_handler on a background thread bound to a
 * UserManager. The no-argument constructor builds its own UserManager in "remote" mode, while the
 * other constructor reuses one supplied by the caller. start fills the form from applet parameters
 * and connects immediately. The thread is stored on the UserManager as remote_control_thread so
 * that Cancel can interrupt it before the manager is disposed.
 */
package com.norsalor.ftp.server;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class RemoteUserConnect extends JApplet {

	private static final long serialVersionUID = 1L;
	JTextField ip_field = new JTextField("");
	JLabel jLabel1 = new JLabel();
	JButton connect_button = new JButton();
	JPasswordField password_field = new JPasswordField("");
	JTextField username_field = new JTextField("");
	JLabel jLabel2 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JButton cancel_button = new JButton();
	JTextField port_field = new JTextField("21");
	JLabel jLabel4 = new JLabel();

	private boolean mShown = false;

	UserManager user_manager = null;

	/**
	 * Lays out the same three-row form as the admin connect applet, with absolute positions under
	 * a null layout, and wires both buttons to their handlers.
	 */
	public void initComponents() throws Exception {

		ip_field.setLocation(new Point(0, 20));
		ip_field.setVisible(true);
		ip_field.setSize(new Dimension(180, 25));

		jLabel1.setText("Server Address:");
		jLabel1.setForeground(Color.black);
		jLabel1.setLocation(new Point(0, 0));
		jLabel1.setVisible(true);
		jLabel1.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel1.setSize(new Dimension(110, 20));

		connect_button.setText("Connect");
		connect_button.setLocation(new Point(130, 110));
		connect_button.setVisible(true);
		connect_button.setSize(new Dimension(130, 20));

		password_field.setLocation(new Point(130, 70));
		password_field.setVisible(true);
		password_field.setSize(new Dimension(130, 25));

		username_field.setLocation(new Point(0, 70));
		username_field.setVisible(true);
		username_field.setSize(new Dimension(120, 25));

		jLabel2.setText("Username:");
		jLabel2.setForeground(Color.black);
		jLabel2.setLocation(new Point(0, 50));
		jLabel2.setVisible(true);
		jLabel2.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel2.setSize(new Dimension(110, 20));

		jLabel3.setText("Password:");
		jLabel3.setForeground(Color.black);
		jLabel3.setLocation(new Point(130, 50));
		jLabel3.setVisible(true);
		jLabel3.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel3.setSize(new Dimension(110, 20));

		cancel_button.setText("Cancel");
		cancel_button.setLocation(new Point(0, 110));
		cancel_button.setVisible(true);
		cancel_button.setSize(new Dimension(120, 20));

		port_field.setLocation(new Point(190, 20));
		port_field.setVisible(true);
		port_field.setSize(new Dimension(70, 25));

		jLabel4.setText("Port:");
		jLabel4.setForeground(Color.black);
		jLabel4.setLocation(new Point(190, 0));
		jLabel4.setVisible(true);
		jLabel4.setFont(new Font("Arial", Font.PLAIN, 12));
		jLabel4.setSize(new Dimension(70, 20));

		this.setLocation(new Point(5, 40));
		this.getContentPane().setLayout(null);

		this.getContentPane().add(ip_field);
		this.getContentPane().add(jLabel1);
		this.getContentPane().add(connect_button);
		this.getContentPane().add(password_field);
		this.getContentPane().add(username_field);
		this.getContentPane().add(jLabel2);
		this.getContentPane().add(jLabel3);
		this.getContentPane().add(cancel_button);
		this.getContentPane().add(port_field);
		this.getContentPane().add(jLabel4);

		this.setSize(new Dimension(264, 177));

		connect_button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				connect_buttonActionPerformed(e);
			}
		});

		cancel_button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cancel_buttonActionPerformed(e);
			}
		});
	}

	/**
	 * The mShown flag ensures the menu-bar height is added to the applet only once, however many
	 * times addNotify runs.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		if (mShown) {
			return;
		}
		// grow the height to make room for the menu bar
		JMenuBar jMenuBar = getJMenuBar();
		if (jMenuBar != null) {
			int jMenuBarHeight = jMenuBar.getPreferredSize().height;
			Dimension dimension = getSize();
			dimension.height += jMenuBarHeight;
			setSize(dimension);
		}
		mShown = true;
	}

	/**
	 * Disposing the UserManager ends the remote user-management window. The applet is then hidden.
	 */
	void thisWindowClosing(WindowEvent e) {
		user_manager.dispose();
		setVisible(false);
	}

	/**
	 * Sets up a standalone UserManager: it attaches the IP restriction model and the dragger, uses
	 * "./" as the server path, and starts with an empty client queue and empty settings.
	 * Exceptions from jbInit are ignored, so construction always completes.
	 */
	public RemoteUserConnect() {
		user_manager = new UserManager("remote");
		user_manager.ip_list_field.setModel(user_manager.ip_restrictions_model);
		user_manager.getContentPane().add(user_manager.dragger);
		user_manager.server_path = "./";
		user_manager.ut.client_queue = new Vector<>();
		user_manager.server_settings = new Properties();
		try {
			user_manager.jbInit();
		} catch (Exception e) {
		}
		user_manager.quit_on_close = true;
	}

	/**
	 * Reuses a UserManager built elsewhere and only sets it to quit on close.
	 */
	public RemoteUserConnect(UserManager user_manager) {
		this.user_manager = user_manager;
		user_manager.quit_on_close = true;
	}

	/**
	 * Reads the four connection parameters, percent-decodes only the password, places the values
	 * in the form, and connects without waiting for a click.
	 */
	@Override
	public void start() {
		String user_s_ip = getParameter("user_server_ip");
		String user_s_port = getParameter("user_server_port");
		String this_username = getParameter("user_name");
		String this_password = getParameter("user_pass");

		this_password = url_decode(this_password);

		ip_field.setText(user_s_ip);
		port_field.setText(user_s_port);
		username_field.setText(this_username);
		password_field.setText(this_password);
		connect_buttonActionPerformed(null);
	}

	@Override
	public void init() {
	}

	/**
	 * The Connect button is disabled before the thread starts, so repeated clicks cannot start
	 * several sessions. Unlike the admin connect, the password is passed to the handler exactly as
	 * typed.
	 */
	public void connect_buttonActionPerformed(ActionEvent e) {
		connect_button.setEnabled(false);
		USER_C_REMOTE_handler runme;
		runme = new USER_C_REMOTE_handler(this, user_manager.ut.client_queue, user_manager, ip_field.getText(),
				port_field.getText(), username_field.getText(), password_field.getText());
		Thread connection_thread = new Thread(runme);
		user_manager.remote_control_thread = connection_thread;
		connection_thread.start();
	}

	/**
	 * The interrupt sits in its own try so that closing still happens when no session thread has
	 * been started.
	 */
	public void cancel_buttonActionPerformed(ActionEvent e) {
		try {
			user_manager.remote_control_thread.interrupt();
		} catch (Exception in) {
		}
		thisWindowClosing(null);
	}

	/**
	 * Percent-decoding as in RemoteAdminConnect: "%%" is parked as character 254, each "%XY" hex
	 * escape becomes one character, for example "%41" gives 4*16+1=65, which is 'A', and the
	 * parked characters come back as "%".
	 */
	public String url_decode(String master_string) {
		//First replace escaped percent signs with special character
		master_string = replace_str(master_string, "%%", (char) 254 + "");
		//Second replace characters %FF ( where FF is a hex num) with the decoded ASCII value
		int start_loc = 0;
		try {
			for (start_loc = master_string.indexOf("%"); start_loc >= 0; start_loc = master_string.indexOf("%",
					start_loc + 1)) {
				String tester = master_string.substring(start_loc + 1, start_loc + 3);
				int val = (int) tester.charAt(0) - 48;
				if (val > 9) val = val - 7;
				int val2 = (int) tester.charAt(1) - 48;
				if (val2 > 9) val2 = val2 - 7;
				val = val * 16 + val2;
				master_string = replace_str(master_string, "%" + tester, String.valueOf((char) val));
			}
		} catch (Exception e) {
		}

		//Last, replace special character with a % symbol
		master_string = replace_str(master_string, (char) 254 + "", "%");

		return master_string;
	}

	/**
	 * Replaces every occurrence of search_data. After each splice, the search restarts where the
	 * replacement was inserted, and any exception returns the string as changed so far.
	 */
	public String replace_str(String master_string, String search_data, String replace_data) {
		int start_loc = 0;
		int end_loc = 0;
		try {
			for (start_loc = master_string.indexOf(search_data); start_loc >= 0; start_loc = master_string.indexOf(search_data,
					start_loc)) {
				end_loc = (start_loc) + (search_data.length());
				master_string = master_string.substring(0, start_loc) + replace_data + master_string.substring(end_loc);
			}
		} catch (Exception e) {
		}
		return master_string;
	}
}
