/*
 * Runs a small undecorated strip that scrolls a configured ticker string one character per
 * update_now call, but only while the main frame is hidden. The second constructor starts an
 * UpdateTimer thread built with this ticker and records that thread on the server status object;
 * initComponents builds the label and its listeners. Pressing the label pauses scrolling and
 * records a grab point, dragging moves the window, and releasing saves position and width and then
 * resumes. Dragging on the window itself resizes it. A double click toggles the ticker through the
 * main frame.
 */
package com.norsalor.ftp.server;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JLabel;
import javax.swing.JWindow;

public class Ticker extends JWindow {
	private static final long serialVersionUID = 1L;
 	JLabel scroll_label = new JLabel();
 	MainFrame server_status_frame = null;
 	UpdateTimer controlling_timer = null;
	/**
	 * scroll_string holds the expanded template, temp_scroll_str is the copy that characters are
	 * read from, and current_scroll_string is the text on screen.
	 */
	public String scroll_string = "";
	public String temp_scroll_str = "";
	public String current_scroll_string = "";
	Thread update_timer_thread = null;
	int spacing_between_strs = 10;
	int current_spacing = 1;
	boolean add_to_string = true;
	/**
	 * Index of the next character of temp_scroll_str to append.
	 */
	int parse_loc = 0;
	public boolean die_now = false;
	int start_x = 0;
	int start_y = 0;
	int max_str_len = 0;
	boolean resizeing = false;
	boolean moving_window = false;
	/**
	 * Volatile because mouse handlers write it and update_now reads it, which may happen on
	 * different threads.
	 */
	volatile boolean scroll_paused = false;
	boolean fake_server = false;

	/**
	 * Initializes the components of the class.
	 * @throws Exception
	 */
	public void initComponents() throws Exception {
		scroll_label.setForeground(Color.black);
		scroll_label.setLocation(new Point(0,0));
		scroll_label.setVisible(true);
		scroll_label.setFont(new Font("Arial", Font.PLAIN, 12));
		scroll_label.setSize(new Dimension(800, 20));		

		setLocation(new Point(0,0));
		setBackground(Color.lightGray);
		getContentPane().setLayout(null);
		setSize(new Dimension(800, 20));
		this.getContentPane().add(scroll_label);
		scroll_label.addMouseListener(new java.awt.event.MouseAdapter() {
					public void mousePressed(MouseEvent e) {
						scroll_labelMousePressed(e);
					}

					public void mouseReleased(MouseEvent e) {
						scroll_labelMouseReleased(e);
					}
				});
		scroll_label.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
					public void mouseDragged(MouseEvent e) {
						scroll_labelMouseDragged(e);
					}
				});
		this.addMouseListener(new java.awt.event.MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				thisMousePressed(e);
			}

			public void mouseReleased(MouseEvent e) {
				thisMouseReleased(e);
			}
		});
		this.addMouseMotionListener(new java.awt.event.MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) {
				thisMouseDragged(e);
			}
		});
	}

	/**
	 * Constructs a new instance.
	 */
	public Ticker() {
		super();
	}

	/**
	 * Constructs a new instance.
	 * @param server_status_frame The main frame.
	 * @param fake_server Whether this is a fake server.
	 */
	public Ticker(MainFrame server_status_frame, boolean fake_server) {
		super();

		this.server_status_frame = server_status_frame;
		this.fake_server = fake_server;
		// The updater runs at minimum priority, and its thread is stored on
		// real_server_status_obj.
		controlling_timer = new UpdateTimer(this, 200, "Ticker", "scroller");
		update_timer_thread = new Thread(controlling_timer);
		update_timer_thread.setName("ticker:scroller");
		update_timer_thread.setPriority(Thread.MIN_PRIORITY);
		update_timer_thread.start();
		server_status_frame.real_server_status_obj.ticker_update_timer_thread = update_timer_thread;
		
	}

	/**
	 * Called when this window is made displayable.
	 */
	public void addNotify() {
		super.addNotify();
		// Guard so the shift by the top inset happens only once, even if addNotify runs again;
		// without it, components would move down on each call.
		if (mShown)
			return;

		// shift the components down by the top inset
		Insets insets = getInsets();
		Component components[] = getComponents();
		for (int i = 0; i < components.length; i++) {
			Point location = components[i].getLocation();
			location.move(location.x, location.y + insets.top);
			components[i].setLocation(location);
		}
		mShown = true;
	}

	private boolean mShown = false;

	/**
	 * Updates the string to be displayed.
	 * @throws Exception
	 */
	public void update_now() throws Exception {

		// The window is clamped to x >= 0 and y >= 10 on every call, even while scrolling is
		// paused.
		if (this.getLocation().x < 0)
			this.setLocation(0, this.getLocation().y);
		if (this.getLocation().y < 10)
			this.setLocation(this.getLocation().x, 10);
		FontMetrics calc_er = this.scroll_label.getGraphics().getFontMetrics();
		if (this.die_now || this.scroll_paused)
			return;
		if (!server_status_frame.isVisible()) {
			if ((this.temp_scroll_str.length() > 0)) {
				max_str_len = this.getSize().width;
				// Once the text is wider than the window, the first character is dropped on each
				// tick while one is appended at the end, so the text moves left.
				if (calc_er.stringWidth(current_scroll_string) > max_str_len) {
					current_scroll_string = current_scroll_string.substring(1);

				}
					// When every character has been appended, the string is reloaded and parse_loc
					// restarts at 0, so the next pass is appended after the text already on
					// screen.
					if (this.parse_loc < this.scroll_string.length()
							&& this.add_to_string) {
						current_scroll_string = this.current_scroll_string
								+ this.temp_scroll_str.charAt(this.parse_loc++);
					} else {
						this.parse_loc = 0;
						this.add_to_string = true;
						this.current_spacing = 0;
						init_string();
					}
					this.scroll_label.setText(current_scroll_string);
							
			} else {
				// On the first tick the whole string is loaded at once and parse_loc is placed at
				// its end, so the next tick goes straight to the reload branch; if the expanded
				// string is empty, this branch runs again on every tick.
				init_string();
				current_scroll_string = this.temp_scroll_str;
				parse_loc = current_scroll_string.length();
				
			}

		}
		
	}

	/**
	 * Initialize the scroll_string.
	 */
	public void init_string() {
		this.scroll_string = "%ticker_string%";
		// The %ticker_string% variable is expanded on each reload, and the font name and size are
		// read from the settings each time as well.
		this.scroll_string = server_status_frame.real_server_status_obj.change_vars_to_values(this.scroll_string, null);

		this.temp_scroll_str = scroll_string;
		scroll_label.setFont(new Font(server_status_frame.real_server_status_obj.SG("%ticker_font%"), Font.PLAIN, server_status_frame.real_server_status_obj
				.IG("%ticker_font_size%")));
	}

	/**
	 * Called when the scroll_label is released.
	 * @param e Used to access the number of clicks.
	 */
	public void scroll_labelMouseReleased(MouseEvent e) {

		// After a double-click toggle, the position and width are still saved.
		if (e.getClickCount() == 2)
			server_status_frame.toggle_ticker();

		{
			server_status_frame.real_server_status_obj.put_in("ticker_x", String.valueOf(this.getLocation().x));
			server_status_frame.real_server_status_obj.put_in("ticker_y", String.valueOf(this.getLocation().y));
			server_status_frame.real_server_status_obj.put_in("ticker_width", String.valueOf(this.getSize().width));
			server_status_frame.real_server_status_obj.save_settings();
			
		}
		this.scroll_paused = false;
	}

	/**
	 * Moves the ticker.
	 * @param e
	 */
	public void scroll_labelMouseDragged(MouseEvent e) {
		// Moves the window by the pointer's offset from the grab point, so the grabbed spot stays
		// under the cursor; a grab at x=5 with the pointer now at 25 moves the window 20 px right.
		this.setLocation(new Point((e.getPoint().x + this.getLocation().x - start_x), (e.getPoint().y + this.getLocation().y - start_y)));
	}

	/**
	 * Used to halt scrolling.
	 * @param e
	 */
	public void scroll_labelMousePressed(MouseEvent e) {
		this.start_x = e.getPoint().x;
		this.start_y = e.getPoint().y;
		this.scroll_paused = true;
	}

	/**
	 * Saves the set location.
	 * @param e
	 */
	public void thisMouseReleased(MouseEvent e) {
		server_status_frame.real_server_status_obj.put_in("ticker_x", String.valueOf(this.getLocation().x));
		server_status_frame.real_server_status_obj.put_in("ticker_y", String.valueOf(this.getLocation().y));
		server_status_frame.real_server_status_obj.put_in("ticker_width", String.valueOf(this.getSize().width));
		server_status_frame.real_server_status_obj.save_settings();
		
	}

	/**
	 * Records the starting point for a resize.
	 * @param e
	 */
	public void thisMousePressed(MouseEvent e) {
		// start_x is reused here as a resize reference 10 px inside the right edge; it is shared
		// with the label's move logic.
		this.start_x = this.getSize().width - 10;
	}

	/**
	 * Resizes the ticker.
	 * @param e
	 */
	public void thisMouseDragged(MouseEvent e) {
		// Width changes by the pointer x minus the reference, so width 300 with the pointer at 310
		// becomes 320; height stays at 20, and the label is set 10 px narrower than the window.
		this.setSize(new Dimension(this.getSize().width + e.getPoint().x - this.start_x, 20));
		this.start_x = this.getSize().width - 10;
		this.scroll_label.setSize(new Dimension(this.start_x, 20));
		if (this.getSize().width < 40)
			this.setSize(40, this.getSize().height);
		this.show();

	}

	/**
	 * Stops the ticker from updating.
	 */
	public void kill() {
		// This only sets the flag; update_now then returns early, but the timer thread itself is
		// not stopped here.
		this.die_now = true;
	}

}
