/*
 * Shows a small fixed-layout Swing window with a progress bar, two labels and a Cancel button for
 * an update download. initComponents must be called to build and wire the controls before the
 * frame is shown. run hands off to checkForUpdate(false) so the check can run on its own thread.
 * Cancel and closing the window both close the socket and its streams, then dispose the frame.
 */
package com.norsalor.ftp.server;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.OutputStream;
import java.net.Socket;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

public class UpdateFrame extends JFrame implements Runnable {
	private static final long serialVersionUID = 1L;

	JProgressBar downloadProg = new JProgressBar();

	JLabel processingLabel = new JLabel();
	JLabel bytesLabel = new JLabel();

	JButton cancelButton = new JButton();

	String thisVersion = "";

	/**
	 * Makes the menu-bar adjustment in addNotify happen only once, even if the frame is added
	 * again.
	 */
	private boolean mShown = false;

	public String CRLF = "\r\n";

	public common common_code = new common( false );

	/**
	 * Stay null until a download opens them; cancelButtonActionPerformed tolerates nulls.
	 */
	Socket sock = null;
	OutputStream output_stream = null;
	BufferedReader input_reader = null;

	public UpdateFrame( String sent_version ) {
		try {
			thisVersion = sent_version;
		} catch ( Exception e ) {
		}
	}

	/**
	 * The null layout means each control's setSize and setLocation alone decide where it appears.
	 * The frame opens at (0, 22) with a size of 350 by 165.
	 */
	public void initComponents() throws Exception {
		downloadProg.setSize( new Dimension( 310, 32 ) );
		downloadProg.setString( "jProgressBar1" );
		downloadProg.setLocation( new Point( 20, 10 ) );
		downloadProg.setVisible( true );

		processingLabel.setSize( new Dimension( 310, 32 ) );
		processingLabel.setLocation( new Point( 20, 60 ) );
		processingLabel.setVisible( true );
		processingLabel.setText( "" );
		processingLabel.setFont( new Font( "Arial", Font.PLAIN, 12 ) );

		bytesLabel.setSize( new Dimension( 110, 30 ) );
		bytesLabel.setLocation( new Point( 220, 40 ) );
		bytesLabel.setVisible( true );
		bytesLabel.setText( "0K/0K" );
		bytesLabel.setHorizontalAlignment( SwingConstants.RIGHT );
		bytesLabel.setFont( new Font( "Arial", Font.PLAIN, 12 ) );

		cancelButton.setVisible( true );
		cancelButton.setSize( new Dimension( 120, 32 ) );
		cancelButton.setText( "Cancel" );
		cancelButton.setLocation( new Point( 220, 100 ) );

		setLocation( new Point( 0, 22 ) );
		getContentPane().setLayout( null );
		setTitle( "Downloading Update..." );

		getContentPane().add( downloadProg );
		getContentPane().add( processingLabel );
		getContentPane().add( bytesLabel );

		getContentPane().add( cancelButton );

		setSize( new Dimension( 350, 165 ) );

		cancelButton.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed( ActionEvent e ) {
				cancelButtonActionPerformed( e );
			}
		} );

		this.addWindowListener( new WindowAdapter() {
			@Override
			public void windowClosing( WindowEvent e ) {
				thisWindowClosing( e );
			}
		} );
	}

	/**
	 * Runs when the native peer is created.
	 */
	@Override
	public void addNotify() {
		super.addNotify();

		if ( mShown ) {
			return;
		}

		// With a menu bar, the frame grows by the bar's preferred height. For example, a 20-pixel
		// bar turns 350x165 into 350x185, and components in the layered pane's default layer shift
		// down by the same amount.
		JMenuBar jMenuBar = getJMenuBar();
		if ( jMenuBar != null ) {
			int jMenuBarHeight = jMenuBar.getPreferredSize().height;
			Dimension dimension = getSize();
			dimension.height += jMenuBarHeight;
			setSize( dimension );

			Component[] components = getLayeredPane().getComponentsInLayer(
					JLayeredPane.DEFAULT_LAYER );
			for ( int i = 0; i < components.length; i++ ) {
				Point location = components[ i ].getLocation();
				location.move( location.x, location.y + jMenuBarHeight );
				components[ i ].setLocation( location );
			}
		}

		mShown = true;
	}

	/**
	 * Closing the window takes the same path as Cancel, so the network resources are released
	 * either way.
	 */
	void thisWindowClosing( WindowEvent e ) {
		cancelButtonActionPerformed( null );
	}

	public void run() {
		checkForUpdate( false );
	}

	public void checkForUpdate( boolean auto_check ) {
	}

	/**
	 * Each close is wrapped on its own, so a null or failing resource does not stop the others or
	 * the dispose.
	 */
	public void cancelButtonActionPerformed( ActionEvent e ) {
		try {
			output_stream.close();
		} catch ( Exception e2 ) {
		}
		try {
			input_reader.close();
		} catch ( Exception e2 ) {
		}
		try {
			sock.close();
		} catch ( Exception e2 ) {
		}

		setVisible( false );
		dispose();
	}

}
