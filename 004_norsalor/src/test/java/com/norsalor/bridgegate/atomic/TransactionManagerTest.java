package com.norsalor.bridgegate.atomic;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A file transaction that does not commit leaves the files as they were; one that commits keeps its writes.
 */
public class TransactionManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void write(Transaction trx, File f, String text) throws Exception {
        try (OutputStream out = trx.openOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void rollbackRestoresAndCommitKeeps() throws Exception {
        TransactionManager tm = new TransactionManager(tmp.newFolder("trx"));
        File existing = tmp.newFile("a.xml"), created = new File(tmp.getRoot(), "b.xml");
        Files.write(existing.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        Transaction undone = tm.beginTransaction();
        write(undone, existing, "new");
        write(undone, created, "created");
        undone.end();
        assertEquals("old", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
        assertFalse(created.exists());

        Transaction kept = tm.beginTransaction();
        write(kept, existing, "new");
        kept.shouldCommit(true);
        kept.end();
        assertEquals("new", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
    }

    /** a transaction left unfinished (a crash) is undone at the next start: an existing file gets its old content back */
    @Test
    public void unfinishedTransactionRestoresExistingFileAtStart() throws Exception {
        File trxDir = tmp.newFolder("crash");
        File existing = tmp.newFile("c.xml");
        Files.write(existing.toPath(), "old".getBytes(StandardCharsets.UTF_8));
        write(new TransactionManager(trxDir).beginTransaction(), existing, "new");

        new TransactionManager(trxDir);
        assertEquals("old", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));
    }
}
