// Stand-in for the Mac file-fork library's naming strategy: picks the file a decoded file is
// written to.
package glguerin.io;

import java.io.File;

public interface NamingStrategy {
    File name(File wanted);
}
