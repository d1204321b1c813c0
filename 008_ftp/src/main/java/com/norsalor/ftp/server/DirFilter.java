package com.norsalor.ftp.server;

import com.norsalor.util.FileUtil;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * This class is used by the file choosers to show only directories.
 */
 
class DirFilter extends FileFilter {
	 
	 // Accept directories that are not inside a .ssh directory.
	 public boolean accept(File f) {
           // Errors from isDirectory are logged and count as not a directory.
           boolean accepted = false;
         
		try {
            accepted = f.isDirectory();
          } catch (Exception e) {
            Log.debug(DirFilter.class, e);
          }

       if (accepted) {
          // Runs only for directories, so ordinary files skip the parent check.
          accepted = accepted && ! FileUtil.hasDotSshParent(f);
       }
       
      return accepted;
	 }
	 
	 // The description of this filter
	 public String getDescription() {
	    return "Directories";
	 }
}
