package com.norsalor.bridgegate.cluster.proxy;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.cluster.ClusterType;
import com.norsalor.bridgegate.ejb.file.IFile;

import org.junit.Test;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Files written, copied, listed and read back through the file service of this (standalone) server. */
public class FileProxyTest {

    @Test
    public void writesCopiesListsAndReadsFiles() throws Exception {
        SystemManager.clusterType = ClusterType.STANDALONE;
        IFile files = SystemManager.getFileEJB();
        String dir = Files.createTempDirectory("bgroot-core").toString();
        String ip = SystemManager.getCluster().getSelf().getSocketAddress().getAddress().getHostAddress();
        files.writeFileToServer(ip, "line one".getBytes("UTF-8"), dir + "/a.txt", -1);
        files.copyFilesOnServer(ip, dir + "/a.txt", dir + "/b.txt", -1);
        assertEquals(Arrays.asList("a.txt", "b.txt"), Arrays.asList(files.getDirectoryListing(dir, -1, "txt")));
        HashMap stats = files.getFileWithStats(dir + "/b.txt", -1, 4, "UTF-8");
        assertEquals("line", stats.get("FILE"));
        assertEquals("-1", stats.get("PREFIX"));
        assertArrayEquals("line one".getBytes("UTF-8"), files.getFileAsBinary(dir + "/a.txt", -1));
        assertTrue(files.deleteFile(dir + "/a.txt", -1));
        assertNull(files.getFileWithStats(dir + "/a.txt", -1, -1, "UTF-8"));
    }
}
