/*
 * Builds an undecorated 308×61 startup window centered on the screen, with a public status label
 * drawn over a background image loaded from the classpath resource "/bgftp.gif". Callers can
 * change the status text after construction; it starts as "Initializing...".
 */
package com.norsalor.ftp.server;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

public class SplashFrame extends JWindow {
	private static final long serialVersionUID = 1L;
	public JLabel status = new JLabel();
	public common common_code = new common(false);

	public SplashFrame(boolean show) {
		
		this.getContentPane().setLayout(null);
		// All three platform branches choose the same size.
		if (common_code.machine_is_mac()) {
			setSize(new Dimension(308, 61));
		} else if (common_code.machine_is_x()) {
			setSize(new Dimension(308, 61));
		} else
			setSize(new Dimension(308, 61));

		status.setSize(new Dimension(308, 20));
		status.setLocation(new Point(0, 0));
		status.setOpaque(false);
		status.setVisible(true);
		status.setHorizontalAlignment(SwingConstants.CENTER);
		status.setText("Initializing...");
		
		try {
			status.setForeground(Color.white);
			// With a null layout, components added earlier paint on top, so the status label stays
			// visible above the image added later.
			getContentPane().add(status);
		} catch (Exception e) {
		}

		JLabel image = new JLabel("Could not load BridgeGate FTP Server!");

		
		try {
			// If loading the icon throws, the text is not cleared, so the fallback message is
			// shown instead.
			image.setIcon(new ImageIcon(getClass().getResource("/bgftp.gif")));
			
			image.setText("");
		} catch (Exception e) {
		}

		image.setLocation(new Point(0, 0));
		image.setSize(new Dimension(308, 61));
		image.setOpaque(false);
		image.setVisible(true);
		image.setForeground(Color.black);
		try {
			getContentPane().add(image);
		} catch (Exception e) {
		}
		Dimension my_dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Subtracting 154 and 30, about half of the 308×61 size, centers the window.
		this.setLocation((my_dim.width / 2 - 154), (my_dim.height / 2 - 30));
		// When show is false, the caller must make the window visible itself.
		if (show)
			this.show();

	}

}
