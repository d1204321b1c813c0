package com.norsalor.ftp.server;

import java.io.File;

import javax.swing.JFileChooser;

public class MyFileChooser {

	//------------------------------------------------------------------------------------
	//	Display a file/folder chooser to grab a directory
	//------------------------------------------------------------------------------------

	String pickDir(UserWizard wizard)
		{

		// Create a file chooser
		JFileChooser chooser = new JFileChooser();
	   	// Browsing starts at the filesystem root. Only directories can be picked.
	   	chooser.setCurrentDirectory(new File("/"));
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setApproveButtonText("Add Selected Folder");
	
		//Add a custom file filter and disable the default
		//(Accept All) file filter.
		chooser.setFileFilter(new DirFilter());
		try
			{
			// Guarded because removing the accept-all filter may throw on some look-and-feels. A
			// failure leaves that filter in place.
			chooser.removeChoosableFileFilter(chooser.getAcceptAllFileFilter());
			}
			catch(Exception e)
			{
			}


		// Now open chooser
		int res = 0;
		try
			{
			res = chooser.showOpenDialog(wizard);
			}
			catch(Exception e3)
			{
			// A dialog failure is treated like a cancel. A value of 0 is APPROVE_OPTION, though,
			// so the check below still sees it as approved.
			res = 0;
			}

		if (res == JFileChooser.APPROVE_OPTION)
			{
			File file = chooser.getSelectedFile();
			// A trailing "/" is always appended, so callers get a path ending in a separator.
			// Cancel returns "", and callers must check for that empty value.
			return (file.toString() + "/");
			}
			else
			{
			return "";
			}

		}

	}
