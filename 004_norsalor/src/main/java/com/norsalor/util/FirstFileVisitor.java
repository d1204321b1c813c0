/*
 * A visitor for Files.walkFileTree that records the first regular file whose name matches a glob.
 * In RTP mode it also accepts a file whose full path matches one of several semicolon-separated
 * masks anchored at the file's parent directory. Once a match is recorded, later match calls
 * return at once and the next visitFile ends the walk. Errors on single entries are logged and
 * swallowed, so one bad path does not stop the search.
 */
package com.norsalor.util;

import com.norsalor.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.EnumSet;
import java.util.regex.Pattern;

public class FirstFileVisitor extends SimpleFileVisitor<Path> {

	private final PathMatcher matcher;
	/**
	 * Name part of the first match only; once set it is never replaced.
	 */
	private Path matchedPath = null;
	private String pattern;
	/**
	 * Enables the inFileList fallback when the plain glob does not match.
	 */
	private boolean isRTP = false;

	FirstFileVisitor(String _pattern){
		this(_pattern, false);
		return;
	}

	FirstFileVisitor(String _pattern, boolean _isRTP){
		pattern = _pattern;
		isRTP = _isRTP;
		// The whole pattern string, semicolons included, is compiled as one glob; only inFileList
		// splits it.
		matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
		return;
	}

	// Compare the glob pattern against the file name of a given path
	void match(Path file) {
		try
		{
			// Keeps the first match: once matchedPath is set, later entries are ignored.
			if (matchedPath != null){
				return;
			}

			if (file == null){
				return;
			}
			
			if (FileUtil.hasDotSshParent(file.toFile())){
				return;
			}
			
			Path name = file.getFileName();

			if (name == null){
				return;
			}

			// Directories reach here through preVisitDirectory but are rejected by this check.
			if (Files.isRegularFile(file)) {
				if (matcher.matches(name)) {
					matchedPath = name;
				} else if (isRTP && inFileList(file) ) {
					matchedPath = name;
				}
			}
		}
		catch (Exception ex)
		{
			Log.debug(getClass(),"match()  error: ", ex);
		}
		return;
	}

    public boolean inFileList(Path file)
    {
        boolean fileMatch = false;
		try
		{
			String filename 	= null;
			String fileLocation = null;

			// without the parent it does not matter.
			if (file != null)
			{
				// Uses the path as given. For a bare name with no parent, the location falls back
				// to the parent of its absolute form, which is the current directory.
				filename 		= file.toFile().getPath();

				if (file.getParent() != null){
					fileLocation 	= file.getParent().toFile().getPath();
				} else {
					fileLocation    = file.toFile().getAbsoluteFile().getParent();
				}
			}

			if (filename != null &&
				fileLocation != null ){
				fileMatch = inFileList(filename, fileLocation);
			}
		}
		catch (Exception ex)
		{
			Log.debug(getClass(),"inFileList() 3 error: ", ex);
		}
        return fileMatch;
    }

    public boolean inFileList(final String fileName,  String fileLocation)
    {
        boolean fileMatch = false;
		try
		{
			String[] fileMasks = pattern.split(";");
			for (String fileMaskSep : fileMasks)
			{
				fileMaskSep =  fileMaskSep.trim();
				// After one mask matches, the remaining masks are still iterated but skipped.
				if (!fileMatch)
				{
					try{
						String fullFileMask = "";
                        if (fileLocation != null && fileLocation.length() > 0){
                            fullFileMask = fileLocation + File.separator;
                        }

						fullFileMask = FileUtil.makePathConsistant(fullFileMask + fileMaskSep).toLowerCase();

						String regExFileMask = FileUtil.getRegexFromGlobForFilename(fullFileMask);
						final String finalRegx = regExFileMask;

						fileMatch = matchPattern(finalRegx, fileName);
					}
					catch (Exception e)
					{
						Log.debug(getClass(), "inFileList() 1 error: ", e);
						// A mask that fails to convert or compile counts as no match, and the next
						// mask is tried.
						fileMatch = false;
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.debug(getClass(), "inFileList() 2 error: ", ex);
		}

        return fileMatch;
    }

    public static boolean matchPattern(final String finalRegx, final String fileName)
	{
        // Compiled on every call; an invalid regex throws here, and inFileList catches it.
        Pattern fileMaskPattern = Pattern.compile(finalRegx);
        return (fileMaskPattern.matcher(FileUtil.makePathConsistant(fileName).toLowerCase()).matches());
    }

	@Override
	public FileVisitResult visitFile(Path file,
									 BasicFileAttributes attrs) {
		// The check runs before matching, so the walk ends on the entry visited after the match
		// rather than on the match itself.
		if (this.found()) {
			return FileVisitResult.TERMINATE;
		} else {
			match(file);
		}
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult preVisitDirectory(Path dir,
											 BasicFileAttributes attrs) {
		match(dir);
		return FileVisitResult.CONTINUE;
	}

	@Override
	public FileVisitResult visitFileFailed(Path file, IOException exc) {
		// Entries that cannot be read are skipped so the walk goes on.
		return FileVisitResult.CONTINUE;
	}

	public Path getMatchedPath(){
		return matchedPath;
	}

	public boolean found() {
		if (matchedPath == null) {
			return false;
		} else {
			return true;
		}
	}

	// Example usage
	public static void main(String[] args) throws IOException {

		FirstFileVisitor finder
				= new FirstFileVisitor("*.txt");

		// Follow links
		EnumSet<FileVisitOption> options
				= EnumSet.of(FileVisitOption.FOLLOW_LINKS);

		// Depth 1 visits only the direct children of the start directory, following symbolic
		// links.
		Files.walkFileTree(Paths.get("/tmp/mydir"), options, 1, finder);

		// The matched path is just the file name
		Path matchedFile = finder.getMatchedPath();
		if (finder.found())
			System.out.println("File =" + matchedFile.getFileName());
		else
			System.out.println("File not found.");
	}

}
