package com.norsalor.ftp.server;

import javax.swing.JApplet;

/**
 * Starts the server with its main GUI frame, optionally hidden.
 */
public class BGFTPGUI extends JApplet {
	
   private static final long serialVersionUID = 1L;

   /**
    * Only the exact string "HIDDEN" hides the frame after creation; a frame construction failure
    * exits the process.
    */
   public BGFTPGUI(String arg) {
      try {
         MainFrame f = new MainFrame(true,false, null);
         
         if (arg.equals("HIDDEN")) {
            f.toggle_visible(false, true);
         }
      } catch (Exception e) {
    	 e.printStackTrace();
         System.exit(0);
      }
   }
}
