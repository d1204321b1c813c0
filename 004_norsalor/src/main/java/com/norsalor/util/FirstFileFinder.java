/*
 * Finds the first file under a directory that matches a pattern, doing the whole walk in the
 * constructor. A FirstFileVisitor keeps the match, which the getters then read. Search depth
 * depends on the RTP flag and the kind of pattern.
 */
package com.norsalor.util;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;

public class FirstFileFinder 
{
    private FirstFileVisitor firstFileVisitor ;

    public FirstFileFinder(String _directory, String _pattern) throws IOException
    {
        this(_directory, _pattern, false);
    }

    public FirstFileFinder(String _directory, String _pattern, boolean isRTP) throws IOException
    {
        firstFileVisitor = new FirstFileVisitor(_pattern, isRTP) ;

        // Symbolic links are followed during the walk.
        EnumSet<FileVisitOption> options = EnumSet.of(FileVisitOption.FOLLOW_LINKS) ;
        
        // Only RTP patterns that are not simple masks search below the top directory
        int limit = 1;
        if (isRTP && !FileUtil.isSimpleFileMask(_pattern)) {
        	// A maxDepth of 1 visits only the directory's direct entries; lifting it lets the walk
        	// descend through every subdirectory.
        	limit = Integer.MAX_VALUE;
        }

        Files.walkFileTree(Paths.get(_directory), options, limit, firstFileVisitor) ;
    }

    public Path getMatchedPath()
    {
        return firstFileVisitor.getMatchedPath() ;
    }
    
    public boolean found() {
    	return firstFileVisitor.found();
    }

    public String getFilename()
    {
    	// Returns null when nothing matched, before the path is dereferenced.
    	if (!firstFileVisitor.found())
    			return null;
    	return firstFileVisitor.getMatchedPath().getFileName().toString() ;
    }
    
    public String getName()
    {    	
    	if (!firstFileVisitor.found())
			return null;
    	// getName(0) is the first element of the matched path, not its last, so the result differs
    	// from getFilename when the path has several elements.
    	return firstFileVisitor.getMatchedPath().getName(0).toString();
    }

    public static void main(String [] args) throws IOException
    {
    	FirstFileFinder ffFinder ;
        ffFinder = new FirstFileFinder("/tmp/mydir", "*.txt") ;
        if (ffFinder.found())
        	System.out.println("Filename = <" + ffFinder.getFilename() + ">") ;
        else
        	System.out.println("No file found.");
        
        if(ffFinder.found()){
        	System.out.println("Name = <" + ffFinder.getFilename() + ">");
        }else{
        	System.out.println("No file found.");
        }
        		
    }

}
