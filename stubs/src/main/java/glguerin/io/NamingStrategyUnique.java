// Stand-in for the Mac file-fork library's unique-name strategy: an existing name gets a number
// before its extension ("a.txt", then "a 1.txt", "a 2.txt"...), so nothing is overwritten.
package glguerin.io;

import java.io.File;

public class NamingStrategyUnique implements NamingStrategy {
    public File name(File wanted) {
        if (!wanted.exists()) return wanted;
        String n = wanted.getName();
        int dot = n.lastIndexOf('.');
        String base = dot > 0 ? n.substring(0, dot) : n, ext = dot > 0 ? n.substring(dot) : "";
        for (int x = 1; ; x++) {
            File f = new File(wanted.getParentFile(), base + " " + x + ext);
            if (!f.exists()) return f;
        }
    }
}
