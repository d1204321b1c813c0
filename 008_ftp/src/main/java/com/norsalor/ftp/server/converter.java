package com.norsalor.ftp.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Properties;
import java.util.Vector;
import javax.swing.JFileChooser;

/**
 * Imports users from a text file picked by the operator, one user a line as
 * "name:password:home folder[:privileges]" (the passwd-like export of other FTP servers). Each
 * result holds "name" and the user record under "data".
 */
class converter {
    common common_code = new common(false);

    public Vector import_users() throws Exception {
        Vector list = new Vector();
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Import users (name:password:home folder[:privileges])");
        // Cancelling the chooser gives an empty list.
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return list;
        return import_users(chooser.getSelectedFile());
    }

    public Vector import_users(File f) throws Exception {
        Vector list = new Vector();
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Fields split at every ":", so none may contain one, and fields after the fourth
                // are ignored. "#" lines and lines with fewer than three fields are skipped.
                // Missing privileges become "-rwvdxnkm".
                String[] parts = line.trim().split(":");
                if (line.trim().startsWith("#") || parts.length < 3) continue;
                Properties item = new Properties();
                item.put("name", parts[0]);
                item.put("data", common_code.new_user(parts[0], parts[1], parts[2], parts.length > 3 ? parts[3] : "-rwvdxnkm"));
                list.addElement(item);
            }
        }
        return list;
    }
}
