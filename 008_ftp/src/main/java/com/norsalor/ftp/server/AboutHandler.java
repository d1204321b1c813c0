/*
 * handleAbout switches the held MainFrame's main_panels tab pane to its last tab; the frame must
 * be non-null.
 */
package com.norsalor.ftp.server;

public class AboutHandler {
   public MainFrame server_status_frame = null;

   public AboutHandler(MainFrame server_status_frame) {
      this.server_status_frame = server_status_frame;
    }

   public void handleAbout() {
      server_status_frame.main_panels.setSelectedIndex(server_status_frame.main_panels.getTabCount() - 1);
   }
}
