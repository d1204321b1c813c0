package com.norsalor.bridgegate;

import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;

/**
 * FileFilter: Filters the results of a directory listing
 * by prefix and suffix wildcard patterns.
 */
public class FileFilter implements FilenameFilter {

	String prefixes[];
    String suffixes[];
    //true if we want to exclude files under .ssh directories
    boolean checkDotSsh = false;


    /**
     * Constructor.
     * @param values a list of wildcard search patterns.
     */
    public FileFilter(String values[]) {
    	
    	// Each pattern keeps the text before its first '*' as a prefix and the text after its last
    	// '*' as a suffix; any '*' in between is ignored. For example, "a*b*.TXT" gives prefix "a"
    	// and suffix ".txt".
    	suffixes = new String[values.length];
    	prefixes = new String[values.length];

        for (int i = 0; i < values.length; i++) {
        	
        	String temp = values[i];
        	int firstWildcard = temp.indexOf("*");
        	int lastWildcard  = temp.lastIndexOf("*");
        	if(firstWildcard>-1){
        		prefixes[i] = values[i].substring(0,firstWildcard).toLowerCase();
        		suffixes[i] = values[i].substring(lastWildcard+1,values[i].length()).toLowerCase();
        	}else{
        		// A pattern with no '*' uses the same text as both prefix and suffix, which in
        		// practice needs an exact match, ignoring case.
        		prefixes[i] = values[i].toLowerCase();
        		suffixes[i] = values[i].toLowerCase();
        	}
        }
    }

    /**
     * Constructor.
     * @param value the filter.
     */
	public FileFilter(String value){
		// A null value throws NullPointerException in the array constructor.
		this(new String[] { value });
	}
	/**
	 * Constructor.
	 * @param value the filter.
	 * @param _checkDotSsh true to exclude files under .ssh directories
	 */
	public FileFilter(String value, boolean _checkDotSsh){
		this(new String[] { value });
		checkDotSsh=_checkDotSsh;
	}

    /**
     * Tests if a specified file should be included in a file list.
     * @param dir the directory in which the file was found.
     * @param name the name of the file.
     * @return true if and only if the name should be included in the file list;
     * false otherwise.
     */
    public boolean accept(File dir, String name) {

        boolean accepted = true;

		File thisFile = new File(dir, name);
		// Directories are never accepted, whatever the patterns.
		if (thisFile.isDirectory()) {
			accepted = false;
		}
		
		if (accepted) {
			accepted = false;
			String fileName = name.toLowerCase();
			for (int i = 0; i < suffixes.length && !accepted; i++) {
				// The name must match the prefix and the suffix of the same pattern; any one
				// pattern is enough. The prefix and suffix can overlap, so "ab*b" accepts "ab".
				if (fileName.startsWith(prefixes[i]) && fileName.endsWith(suffixes[i])) {
					accepted = true;
				}
			}
		}
        
		if(accepted&&checkDotSsh){
			accepted=accepted&&!FileUtil.hasDotSshParent(dir, name);
		}
        
        return accepted;
    }    
}
