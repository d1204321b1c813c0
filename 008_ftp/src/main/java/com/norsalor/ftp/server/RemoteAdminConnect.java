/*
 * Collects a server address, port, username and password in a small applet form and starts a
 * remote administration session by running a CLIENT_REMOTE_handler on a background thread tied to
 * a MainFrame. The values can come from applet parameters through start, from a caller through
 * startIt, or from the Connect button, and every one of these paths ends in
 * connect_buttonActionPerformed. The MainFrame held in admin_frame is the shared state: connecting
 * creates it when absent and marks its parts as fake_server, while a failed connect or a close
 * hides and then disposes its sub-frames. url_decode and replace_str turn percent-escaped
 * parameter text back into plain text.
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
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class RemoteAdminConnect extends JApplet {

	private static final long serialVersionUID = 1L;

	/**
	 * Builds the form with absolute positions: address and port on the first row, username and
	 * password on the second, Cancel and Connect on the third. init() is empty, so the form exists
	 * only once this method has been called.
	 */
	public void initComponents() throws Exception {

		// On the top row the address field spans x 0 to 180 and the port field spans x 190 to 260,
		// which fits inside the 264-pixel-wide applet set below.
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
		// With a null layout, the setLocation and setSize calls above are the only thing placing
		// each component, so every new component needs both calls.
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

		// The anonymous listeners only forward to the named handler methods, so connect and cancel
		// behave the same whether they come from a click or from a direct call.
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

	@Override
	public void addNotify() {
		super.addNotify();
		// mShown makes the menu-bar height be added only once, even when addNotify runs again. For
		// example, a 20-pixel menu bar turns the 177-pixel height into 197, and a second call
		// leaves it at 197.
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
	 * Tears down the admin session. Every sub-frame is hidden first and disposed afterwards. Each
	 * call has its own try so that a null or failing part cannot stop the rest of the shutdown.
	 */
	void thisWindowClosing(WindowEvent e) {
		try {
			admin_frame.user_manager.setVisible(false);
		} catch (Exception e5) {
		}
		try {
			admin_frame.remote_admin_frame.setVisible(false);
		} catch (Exception e4) {
		}
		try {
			admin_frame.preferences_frame.setVisible(false);
		} catch (Exception e3) {
		}
		try {
			admin_frame.ticker_frame.setVisible(false);
		} catch (Exception e2) {
		}
		try {
			admin_frame.main_splash_frame.setVisible(false);
		} catch (Exception e1) {
		}

		try {
			admin_frame.user_manager.dispose();
		} catch (Exception e5) {
		}
		try {
			admin_frame.remote_admin_frame.dispose();
		} catch (Exception e4) {
		}
		try {
			admin_frame.preferences_frame.dispose();
		} catch (Exception e3) {
		}
		// The ticker is killed before its frame is disposed, and the status object's ticker update
		// thread is interrupted so it stops driving that frame.
		try {
			admin_frame.ticker_frame.kill();
		} catch (Exception in) {
		}
		try {
			admin_frame.ticker_frame.dispose();
		} catch (Exception e2) {
		}
		try {
			admin_frame.real_server_status_obj.ticker_update_timer_thread.interrupt();
		} catch (Exception in) {
		}
		try {
			admin_frame.main_splash_frame.dispose();
		} catch (Exception e1) {
		}
		try {
			admin_frame.setVisible(false);
		} catch (Exception in) {
		}
		try {
			admin_frame.dispose();
		} catch (Exception in) {
		}
		// The applet itself is hidden last, after the whole MainFrame tree is gone.
		setVisible(false);
	}

	JTextField ip_field = new JTextField("");
	JLabel jLabel1 = new JLabel();
	JButton connect_button = new JButton();
	JPasswordField password_field = new JPasswordField("");
	JTextField username_field = new JTextField("");
	JLabel jLabel2 = new JLabel();
	JLabel jLabel3 = new JLabel();
	JButton cancel_button = new JButton();
	/**
	 * The port starts at 21 unless start or startIt overwrites it.
	 */
	JTextField port_field = new JTextField("21");
	JLabel jLabel4 = new JLabel();

	private boolean mShown = false;

	/**
	 * Stays null until startIt supplies a frame or a connect attempt creates one. The closing and
	 * failure paths reach through it and rely on their try blocks when it is null.
	 */
	MainFrame admin_frame = null;

	/**
	 * Reads the four connection values from applet parameters and connects straight away with no
	 * existing frame. The password is decoded here and decoded again inside startIt.
	 */
	@Override
	public void start() {
		String user_s_ip = getParameter("user_server_ip");
		String server_p = getParameter("user_server_port");
		String this_username = getParameter("user_name");
		String p = getParameter("user_pass");
		p = url_decode(p);
		startIt(user_s_ip, server_p, this_username, p, null);
	}

	@Override
	public void init() {
	}

	/**
	 * Fills the form from the caller's values and connects at once. Passing null for m makes the
	 * connect step create a fresh MainFrame.
	 */
	public void startIt(String ip, String port, String user, String pass, MainFrame m) {
		admin_frame = m;
		ip_field.setText(ip);
		port_field.setText(port);
		username_field.setText(user);
		password_field.setText(url_decode(pass));
		connect_buttonActionPerformed(null);
	}

	/**
	 * Prepares admin_frame for remote use and then starts the session thread. Every sub-object is
	 * flagged fake_server, the recent log is cleared, and the client queue and watcher list are
	 * replaced with empty ones, so no state is left over from an earlier session.
	 */
	public void connect_buttonActionPerformed(ActionEvent e) {
		try {
			if (admin_frame == null) {
				admin_frame = new MainFrame(false, true, new JLabel(""));
			}
			admin_frame.fake_server = true;
			admin_frame.real_server_status_obj.fake_server = true;
			admin_frame.user_manager.fake_server = true;
			admin_frame.mirror_manager.fake_server = true;
			admin_frame.recent_log.setText("");
			admin_frame.real_server_status_obj.client_queue = new Vector<>();
			admin_frame.real_server_status_obj.client_watching_users = new Properties();
			// The password is passed through common_code.encode_pass before it reaches the
			// handler, while the other fields are passed as typed.
			CLIENT_REMOTE_handler fake_server = new CLIENT_REMOTE_handler(admin_frame, ip_field.getText(), port_field.getText(),
					username_field.getText(), admin_frame.common_code.encode_pass(password_field.getText()), false);
			// The thread is stored as controlling_thread, so the status object can reach the
			// running session. It runs at minimum priority so that it yields to the user
			// interface.
			Thread admin_thead = new Thread(fake_server);
			admin_frame.real_server_status_obj.controlling_thread = admin_thead;
			admin_thead.setPriority(Thread.MIN_PRIORITY);
			admin_thead.setName("RemoteAdmin Thread");
			admin_thead.start();
		} catch (Exception ee) {
			// Any failure during setup, including a MainFrame that cannot be built, runs the same
			// teardown as a window close, shows the exception text in a dialog, and then removes
			// the main frame.
			try {
				admin_frame.user_manager.setVisible(false);
			} catch (Exception e5) {
			}
			try {
				admin_frame.remote_admin_frame.setVisible(false);
			} catch (Exception e4) {
			}
			try {
				admin_frame.preferences_frame.setVisible(false);
			} catch (Exception e3) {
			}
			try {
				admin_frame.ticker_frame.setVisible(false);
			} catch (Exception e2) {
			}
			try {
				admin_frame.main_splash_frame.setVisible(false);
			} catch (Exception e1) {
			}
			try {
				admin_frame.user_manager.dispose();
			} catch (Exception e5) {
			}
			try {
				admin_frame.remote_admin_frame.dispose();
			} catch (Exception e4) {
			}
			try {
				admin_frame.preferences_frame.dispose();
			} catch (Exception e3) {
			}
			try {
				admin_frame.ticker_frame.kill();
			} catch (Exception in) {
			}
			try {
				admin_frame.ticker_frame.dispose();
			} catch (Exception e2) {
			}
			try {
				admin_frame.real_server_status_obj.ticker_update_timer_thread.interrupt();
			} catch (Exception in) {
			}
			try {
				admin_frame.main_splash_frame.dispose();
			} catch (Exception e1) {
			}
			JOptionPane.showMessageDialog(this, "Access Denied. An Error occured:" + ee, "Alert", JOptionPane.ERROR_MESSAGE);
			try {
				admin_frame.setVisible(false);
			} catch (Exception in) {
			}
			try {
				admin_frame.dispose();
			} catch (Exception in) {
			}
		}
	}

	public void cancel_buttonActionPerformed(ActionEvent e) {
		thisWindowClosing(null);
	}

	/**
	 * Reverses percent-escaping in three passes. First, "%%" is parked as character 254 so that it
	 * is not read as an escape. Next, each "%XY" is turned into a character. Finally, the parked
	 * characters are restored as single "%" signs.
	 */
	public String url_decode(String master_string) {
		//First replace escaped percent signs with special character
		master_string = replace_str(master_string, "%%", (char) 254 + "");
		//Second replace characters %FF ( where FF is a hex num) with the decoded ASCII value
		int start_loc = 0;
		try {
			for (start_loc = master_string.indexOf("%"); start_loc >= 0; start_loc = master_string.indexOf("%",
					start_loc + 1)) {
				// The two characters after the % are read as hex digits by subtracting 48, and 7
				// more for letters. For example, "%4F" gives 4 and 70-48-7=15, so 4*16+15=79,
				// which is 'O'. A % with fewer than two characters after it makes substring throw,
				// which ends the loop early.
				String tester = master_string.substring(start_loc + 1, start_loc + 3);
				int val = (int) tester.charAt(0) - 48;
				if (val > 9) val = val - 7;
				int val2 = (int) tester.charAt(1) - 48;
				if (val2 > 9) val2 = val2 - 7;
				val = val * 16 + val2;
				// replace_str swaps every copy of this escape at once. The loop then searches for
				// the next % after the current position.
				master_string = replace_str(master_string, "%" + tester, String.valueOf((char) val));
			}
		} catch (Exception e) {
		}

		//Last, replace special character with a % symbol
		master_string = replace_str(master_string, (char) 254 + "", "%");

		return master_string;
	}

	/**
	 * Replaces each occurrence of search_data with replace_data and returns the new string. After
	 * each splice, the next search starts at the position where the replacement was inserted, so
	 * the inserted text itself is searched again. Any exception, such as a null master_string, is
	 * swallowed and the string is returned as it stood at that point.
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
