package com.norsalor.bridgegate.util;

import com.norsalor.bridgegate.BridgeGateController;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the revision id of every saved template and workflow (the REVISION_ID written in the file) by its
 * node name (/bridgegate/account/group/file.xml) in ROOT/conf/template_revisions.properties, so that the
 * desktop client can learn which revision the server holds.
 */
public class TemplateRevisionUtil {

    /**
     * The first REVISION_ID="..." in the file; the quotes are required and the id may be empty.
     */
    private static final Pattern REVISION = Pattern.compile("REVISION_ID\\s*=\\s*\"([^\"]*)\"");

    private static File store() {
        return new File(BridgeGateController.getRootDir(), "conf" + File.separator + "template_revisions.properties");
    }

    private static Properties read() throws IOException {
        Properties p = new Properties();
        File f = store();
        // A store file that does not exist reads as empty.
        if (f.isFile()) try (InputStream in = new FileInputStream(f)) {
            p.load(in);
        }
        return p;
    }

    /** Records the revision id found in the file under the node; a file without one removes the node. */
    public static synchronized void updateRevisionId(File file, String node) throws IOException {
        Matcher m = REVISION.matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Properties p = read();
        if (m.find()) p.setProperty(node, m.group(1));
        else p.remove(node);
        File f = store();
        // Creates ROOT/conf when it is missing.
        f.getParentFile().mkdirs();
        // The whole store is rewritten on every update.
        try (OutputStream out = new FileOutputStream(f)) {
            p.store(out, "template revision ids");
        }
    }

    /** Node name -> revision id of every recorded template. */
    public static synchronized Map<String, String> loadRevisionIds() throws IOException {
        // Sorted by node name.
        Map<String, String> out = new TreeMap<>();
        Properties p = read();
        for (String k : p.stringPropertyNames()) out.put(k, p.getProperty(k));
        return out;
    }
}
