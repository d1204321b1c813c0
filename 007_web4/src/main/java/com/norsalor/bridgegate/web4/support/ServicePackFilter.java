/*
 * Accepts any name ending in ".zip" or ".tar", case-sensitively, whatever the directory.
 */
package com.norsalor.bridgegate.web4.support;

import java.io.File;
import java.io.FilenameFilter;

public class ServicePackFilter implements FilenameFilter {
    @Override
    public boolean accept(File dir, String name) {
        boolean accept = false;
        if (name.endsWith(".zip") || name.endsWith(".tar")) {
            accept = true;
        }
        return accept;
    }


}
