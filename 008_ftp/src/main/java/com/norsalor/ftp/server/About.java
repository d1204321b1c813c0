/*
 * Builds an "About" window holding a transparent text pane placed by absolute coordinates;
 * initComponents must run first to size and place the pane and attach the close handler. When the
 * native window is first created, addNotify enlarges it once by the menu bar height. Closing the
 * window hides it, releases it and ends the whole JVM.
 */
package com.norsalor.ftp.server;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTextPane;

public class About extends JFrame {
	private static final long serialVersionUID = 1L;
	JTextPane about_text_field = new JTextPane();
	private boolean mShown = false;

	public void initComponents()
	  throws Exception
	{
	   about_text_field.setLocation(new Point(0, 0));
	   about_text_field.setVisible(true);
	   about_text_field.setBackground(null);
	   about_text_field.setOpaque(false);
	   about_text_field.setSize(new Dimension(630, 410));
	   setLocation(new Point(5, 40));
	   setTitle("About");
	   // A null layout lets the pane keep the location and size set above; a layout manager would
	   // recompute them.
	   getContentPane().setLayout(null);

	   setSize(new Dimension(627, 408));
	   getContentPane().add(about_text_field);
   
	   addWindowListener(new WindowAdapter() {
	      public void windowClosing(WindowEvent e) {
	         thisWindowClosing(e);
	      }
	   });
	}

	public void addNotify() {
	    super.addNotify();

	    // addNotify can run again after a dispose and re-show, and this flag stops the height from
	    // growing on each run.
	    if (mShown)
	      return;

	    // Grow the window by the menu bar height so the content area keeps its size
	    JMenuBar menubar = getJMenuBar();
	    if (menubar != null) {
	      int height = menubar.getPreferredSize().height;
	      Dimension d2 = getSize();
	      d2.height += height;
	      setSize(d2);
	    }

	    mShown = true;
	  }

	void thisWindowClosing(WindowEvent e) {
	   setVisible(false);
	   dispose();
	   System.exit(0);
	}
}
