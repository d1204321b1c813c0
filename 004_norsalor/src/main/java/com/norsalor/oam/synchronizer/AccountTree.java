package com.norsalor.oam.synchronizer;

import com.hazelcast.core.Member;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The files under one server's account root (templates, workflows, plug-ins), by path relative to
 * that root, with their modification times. Built where it is constructed, so a tree made on
 * another cluster member describes that member's files.
 */
public class AccountTree implements Serializable {
    /**
     * The tree is serialized so it can be sent between cluster members.
     */
    private static final long serialVersionUID = 1L;
    private final String root;
    private final Map<String, FileStats> files = new HashMap<String, FileStats>();
    private final List<String> errorFileList = new ArrayList<String>();

    public AccountTree() {
        // Read at construction, so the root is that of the member that builds the tree.
        root = BridgeGateController.getInstance().getAccountRootDir();
        scan(new File(root));
    }

    private void scan(File dir) {
        File[] children = dir.listFiles();
        // listFiles gives null for a non-directory or an unreadable one; that subtree is skipped.
        if (children == null) return;
        for (File f : children) {
            if (f.isDirectory()) scan(f);
            else {
                FileStats fs = new FileStats(root, f.getPath(), f.getName(), f.lastModified(), errorFileList);
                // A file whose FileStats has no relative path is left out of the map.
                if (fs.getRelativePath() != null) files.put(fs.getRelativePath(), fs);
            }
        }
    }

    /**
     * Copies from the remote member every file that this server lacks or holds in an older
     * version; returns the paths that could not be copied.
     */
    public List<String> synchronize(AccountTree remote, Member member) {
        int copied = 0;
        for (Map.Entry<String, FileStats> e : remote.files.entrySet()) {
            FileStats local = files.get(e.getKey());
            FileStats theirs = e.getValue();
            // A local copy as new as or newer than the remote one is kept; only strictly newer
            // remote files are copied.
            if (local != null && local.getLastModified() >= theirs.getLastModified()) continue;
            FileStats target = new FileStats(theirs);
            // Write failures collect in this tree's list, which synchronize returns.
            target.errorFileList = errorFileList;
            // Either separator is accepted when testing for "plugins/", so Windows-style keys are
            // sorted the same way.
            if (e.getKey().replace('\\', '/').contains("plugins/")) target.writePluginToFile(member);
            else target.writeTemplateToFile(member);
            // The entry takes the remote modification time, so a later synchronize against the
            // same tree skips it.
            files.put(e.getKey(), new FileStats(root, new File(root, e.getKey()).getPath(), theirs.getName(),
                    theirs.getLastModified(), errorFileList));
            copied++;
        }
        Log.info(getClass(), "Synchronized " + copied + " files from " + member + (errorFileList.isEmpty() ? "" : ", failed: " + errorFileList));
        return errorFileList;
    }
}
