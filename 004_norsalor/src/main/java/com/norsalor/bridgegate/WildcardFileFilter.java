/*
 * Accepts file names that match one or more glob patterns. Each glob is converted to a regular
 * expression by FileUtil.getRegexFromGlob, and the results are joined with | into one alternation.
 * The constructors differ only in taking one glob or an array, in whether they rewrite *.* to *,
 * and in whether they set excludeDirectories. accept tests the name against the regex first, then
 * can require a regular file, then rejects names under a .ssh directory.
 */
package com.norsalor.bridgegate;

import com.norsalor.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;

public class WildcardFileFilter implements FilenameFilter {

    /**
     * Built once by a constructor. With an array, each glob's regex is appended after a |, so a
     * name matching any one glob passes.
     */
    String regex = null;
    /**
     * Set only by the three-argument constructors; it stays false otherwise.
     */
    Boolean excludeDirectories = false;

    public WildcardFileFilter(String glob) {

        // A null or blank glob becomes * before conversion.
        if (glob == null || glob.trim().length() == 0) {
            glob = "*";
        }

        this.regex = FileUtil.getRegexFromGlob(glob);
    }

    public WildcardFileFilter(String[] globList) {

        for (String glob : globList) {

            if (glob == null || glob.trim().length() == 0) {
                glob = "*";
            }

            // For example, the globs *.txt and *.log give the regex for *.txt, then |, then the
            // regex for *.log.
            this.regex = regex == null ? FileUtil.getRegexFromGlob(glob) : regex+"|"+FileUtil.getRegexFromGlob(glob);
        }

    }

    public WildcardFileFilter(String glob, boolean replaceStarDotStar) {

        if (glob == null || glob.trim().length() == 0) {
            glob = "*";
        }

        if (replaceStarDotStar) {
            // String.replace rewrites every occurrence, so data*.*.bak becomes data*.bak.
            glob = glob.replace("*.*", "*");
        }

        this.regex = FileUtil.getRegexFromGlob(glob);
    }

    public WildcardFileFilter(String[] globList, boolean replaceStarDotStar) {

        for (String glob : globList) {

            if (glob == null || glob.trim().length() == 0) {
                glob = "*";
            }

            if (replaceStarDotStar) {
                glob = glob.replace("*.*", "*");
            }

            this.regex = regex == null ? FileUtil.getRegexFromGlob(glob) : regex+"|"+FileUtil.getRegexFromGlob(glob);
        }

    }

    public WildcardFileFilter(String glob, boolean replaceStarDotStar, boolean excludeDirectories) {
        this.excludeDirectories = excludeDirectories;

        if (glob == null || glob.trim().length() == 0) {
            glob = "*";
        }

        if (replaceStarDotStar) {
            glob = glob.replace("*.*", "*");
        }

        this.regex = FileUtil.getRegexFromGlob(glob);
    }

    public WildcardFileFilter(String[] globList, boolean replaceStarDotStar, boolean excludeDirectories) {
        this.excludeDirectories = excludeDirectories;

        for (String glob : globList) {

            if (glob == null || glob.trim().length() == 0) {
                glob = "*";
            }

            if (replaceStarDotStar) {
                glob = glob.replace("*.*", "*");
            }

            this.regex = regex == null ? FileUtil.getRegexFromGlob(glob) : regex+"|"+FileUtil.getRegexFromGlob(glob);
        }

    }

    @Override
    public boolean accept(File dir, String name) {

        // String.matches requires the whole name to match, not just a substring.
        boolean accepted = name.matches(regex);
        if (accepted && excludeDirectories){
            // File system checks run only after a name match; isFile is false for directories and
            // for paths that do not exist.
            accepted = accepted && new File(dir + "/" + name).isFile();
        }

        if (accepted){ // skip entries below a .ssh directory
            accepted = accepted && ! FileUtil.hasDotSshParent(dir,name);
        }

        return accepted;
    }
}
