/*
 * Comparator over VersionInfo values whose compare returns zero for any pair.
 */
package com.norsalor.bridgegate;

import java.util.Comparator;

public class VersionCompare implements Comparator<VersionInfo> {

    @Override
    public int compare(VersionInfo v1, VersionInfo v2) {
        return 0;
    }

}
