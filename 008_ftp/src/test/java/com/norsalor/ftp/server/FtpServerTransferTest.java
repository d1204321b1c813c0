package com.norsalor.ftp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;
import com.norsalor.ftp.client.BasicFtpClient;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.junit.Test;

/**
 * Starts the server as a daemon (BGFTP -d) in a folder holding its settings (a port other than 21)
 * and one user added with BGFTP -u, then lists, stores and retrieves a file with a plain FTP client,
 * reads its date with MDTM and checks that a wrong password is refused.
 */
public class FtpServerTransferTest {

    @Test
    public void userListsStoresAndRetrievesAndWrongPasswordIsRefused() throws Exception {
        File home = Files.createTempDirectory("bgftp").toFile();
        File shared = new File(home, "files");
        shared.mkdirs();
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Properties prefs = new Properties();
        Properties server_item = new Properties();
        server_item.put("ip", "lookup");
        server_item.put("port", String.valueOf(port));
        Vector server_list = new Vector();
        server_list.addElement(server_item);
        prefs.put("server_list", server_list);
        prefs.put("plugins", "");
        Vector file = new Vector();
        file.addElement(prefs);
        new plugin().write_vector(home + "/prefs.XML", file, "server_prefs");
        Process add = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "com.norsalor.ftp.server.BGFTP",
                "-u", "test", "secret", shared.getPath() + "/", "-rwvdxnkm").directory(home).redirectErrorStream(true).redirectOutput(new File(home, "add.out")).start();
        assertEquals(0, add.waitFor());
        // a folder kept on another FTP server, which refuses PORT and CWD into a folder it lacks
        ServerSocket remote = refusingServer();
        plugin users = new plugin();
        Properties user = users.read_user("lookup_" + port, "test", 0, home + "/");
        Properties alias = new Properties();
        alias.put("dir", "/remote/");
        alias.put("name", "");
        alias.put("root_dir", "/r/");
        alias.put("ip", "127.0.0.1");
        alias.put("port", String.valueOf(remote.getLocalPort()));
        alias.put("user", "u");
        alias.put("pass", new common(false).encode_pass("p"));
        alias.put("type", "RD");
        alias.put("timeout", "30");
        alias.put("load", "false");
        Vector more = new Vector();
        more.addElement(alias.clone());
        alias.put("more_items", more);
        ((Vector) user.get("dirs")).addElement(alias);
        users.write_user("lookup_" + port, "test", 0, user, home + "/");

        Process daemon = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "com.norsalor.ftp.server.BGFTP", "-d")
                .directory(home).redirectErrorStream(true).redirectOutput(new File(home, "daemon.out")).start();
        try {
            waitForPort(port);
            byte[] data = new byte[200000];
            new Random(7).nextBytes(data);
            FTPClient ftp = new FTPClient();
            ftp.connect("127.0.0.1", port);
            assertTrue(ftp.login("test", "secret"));
            ftp.enterLocalPassiveMode();
            ftp.setFileType(FTP.BINARY_FILE_TYPE);
            assertTrue(ftp.changeWorkingDirectory("/files/"));
            // a listing is not kept: a file put there from elsewhere shows in the next one
            ftp.listNames();
            assertTrue(new File(shared, "other.txt").createNewFile());
            assertTrue(Arrays.asList(ftp.listNames()).contains("other.txt"));
            assertTrue(ftp.storeFile("data.bin", new ByteArrayInputStream(data)));
            assertFalse(ftp.getReplyString(), ftp.getReplyString().contains("%"));
            assertArrayEquals(data, Files.readAllBytes(new File(shared, "data.bin").toPath()));
            assertTrue(Arrays.asList(ftp.listNames()).contains("data.bin"));
            ByteArrayOutputStream back = new ByteArrayOutputStream();
            assertTrue(ftp.retrieveFile("data.bin", back));
            assertArrayEquals(data, back.toByteArray());
            String modified = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(new File(shared, "data.bin").lastModified()));
            assertEquals(modified, ftp.getModificationTime("data.bin"));
            // an upload that fails after one that worked is refused, not reported as done
            assertFalse(ftp.storeFile("nodir/lost.bin", new ByteArrayInputStream(new byte[1])));
            // an upload into the remote folder whose server refuses PORT is refused at once
            ftp.setSoTimeout(10000);
            assertFalse(ftp.storeFile("/remote/up.bin", new ByteArrayInputStream(new byte[1])));
            assertEquals(550, ftp.getReplyCode());
            ftp.sendSiteCommand("HELP");
            assertFalse(ftp.getReplyString(), ftp.getReplyString().contains("%"));
            // a folder zipped on the fly with a vanished file fails the download
            new File(shared, "pack").mkdir();
            Files.createSymbolicLink(new File(shared, "pack/gone").toPath(), new File(home, "missing").toPath());
            assertFalse(ftp.retrieveFile("pack.zip", new ByteArrayOutputStream()));
            ftp.logout();
            ftp.disconnect();

            // the mirror's client asks for binary mode: the line feeds in the file come back unchanged
            HashMap info = new HashMap();
            info.put("CONNECTIONSTRING", "127.0.0.1");
            info.put("port", String.valueOf(port));
            info.put("PASSIVE_MODE", Boolean.TRUE);
            info.put("USERNAME", "test");
            info.put("PASSWORD", "secret");
            BasicFtpClient mirror = new BasicFtpClient();
            mirror.setProps(info);
            mirror.connect();
            mirror.login();
            mirror.setTransferType(BasicFtpClient.BINARY);
            back.reset();
            mirror.get("/files/data.bin", back);
            mirror.disconnect();
            assertArrayEquals(data, back.toByteArray());

            FTPClient intruder = new FTPClient();
            intruder.connect("127.0.0.1", port);
            assertFalse(intruder.login("test", "wrong"));
            intruder.disconnect();

            // deleting a user that has no folder leaves the users folder's own files; a deleted user reads back as gone
            File inheritance = new File(home, "users_lookup_" + port + "/inheritance.XML");
            assertTrue(inheritance.createNewFile());
            users.delete_user("lookup_" + port, "nobody", home + "/");
            assertTrue(inheritance.exists());
            assertTrue(users.read_user("lookup_" + port, "test", 0, home + "/") != null);
            users.delete_user("lookup_" + port, "test", home + "/");
            assertEquals(null, users.read_user("lookup_" + port, "test", 0, home + "/"));
        } finally {
            daemon.destroy();
        }
    }

    @Test(timeout = 60000)
    public void remoteServerRefusalsFailTheCommand() throws Exception {
        ServerSocket remote = refusingServer();
        Properties target = new Properties();
        target.put("ip", "127.0.0.1");
        target.put("port", String.valueOf(remote.getLocalPort()));
        target.put("user", "u");
        target.put("pass", "p");
        target.put("timeout", "30");
        mirror_remote_handler mirror = new mirror_remote_handler(null);
        // a refused CWD fails the command; a command answering 250 is judged by its own reply
        assertFalse(mirror.send_data("NOOP", "200", "/r/new", target, true, new Vector(), new Vector(), false, false, 0, ""));
        assertFalse(mirror.send_data("DELE gone.txt", "250", "/r/", target, true, new Vector(), new Vector(), false, false, 0, ""));
        assertTrue(mirror.send_data("NOOP", "200", "/r/", target, true, new Vector(), new Vector(), false, false, 0, ""));
        assertEquals("", mirror.send_data_raw("NOOP", "200", "/r/new", target, true, new Vector(), new Vector(), false, false, 0, ""));
        // a busy server's 4xx reply fails the command
        assertFalse(mirror.send_data("STOR up.bin", "150", "/r/", target, true, new Vector(), new Vector(), false, false, 0, ""));
        assertEquals("", mirror.send_data_raw("SIZE up.bin", "213", "/r/", target, true, new Vector(), new Vector(), false, false, 0, ""));
        // a folder lists its entry; a refused LIST lists nothing and leaves the connection in step
        target.put("root_dir", "/r/");
        target.put("dir", "/remote/");
        target.put("name", "");
        Vector listed = new Vector();
        mirror.do_listing(listed, target, "", new Vector(), "/remote/", new Vector(), false, false, 0, "");
        assertEquals(1, listed.size());
        assertEquals("a.txt", ((Properties) listed.elementAt(0)).getProperty("name"));
        target.put("name", "gone");
        listed.clear();
        mirror.do_listing(listed, target, "", new Vector(), "/remote/", new Vector(), false, false, 0, "");
        assertEquals(0, listed.size());
        assertTrue(mirror.send_data("NOOP", "200", "/r/", target, true, new Vector(), new Vector(), false, false, 0, ""));
        // a server that needs no password signs in on USER alone
        target.put("user", "free");
        assertTrue(mirror.send_data("NOOP", "200", "/r/", target, true, new Vector(), new Vector(), false, false, 0, ""));
        // when every alternative refuses the login the folder lists nothing instead of retrying forever
        target.put("user", "nobody");
        target.put("name", "");
        target.put("type", "RD");
        target.put("more_items", new Vector(Arrays.asList(target.clone(), target.clone())));
        listed.clear();
        mirror.do_listing(listed, target, "", new Vector(Arrays.asList(target)), "/remote/", new Vector(), false, false, 0, "");
        assertEquals(0, listed.size());
        remote.close();
    }

    /** An FTP server that signs anyone in (free without a password) but nobody, lists a.txt, is busy for STOR and SIZE, and refuses PORT, CWD into /r/new, LIST gone and what else it does not know. */
    static ServerSocket refusingServer() throws Exception {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accepter = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    new Thread(() -> {
                        try {
                            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                            OutputStream out = s.getOutputStream();
                            ServerSocket pasv = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
                            String line = "220 ready";
                            do {
                                String c = line.toUpperCase();
                                if (c.startsWith("LIST") && !c.equals("LIST GONE")) {
                                    out.write("150 listing\r\n".getBytes());
                                    Socket data = pasv.accept();
                                    data.getOutputStream().write("-rw-r--r-- 1 u g 5 Jan 01 10:00 a.txt\r\n".getBytes());
                                    data.close();
                                }
                                String reply = c.startsWith("220") ? line : c.startsWith("USER FREE") ? "230 in" : c.startsWith("USER NOBODY") ? "530 refused" : c.startsWith("USER") ? "331 password" : c.startsWith("PASS") ? "230 in" : c.startsWith("SYST") ? "215 UNIX"
                                        : c.startsWith("TYPE") || c.startsWith("NOOP") ? "200 ok" : c.startsWith("REST") ? "350 ok" : c.startsWith("CWD /R/NEW") ? "550 no such folder"
                                        : c.startsWith("CWD") ? "250 ok" : c.equals("LIST GONE") ? "550 no such file" : c.startsWith("LIST") ? "226 listed"
                                        : c.startsWith("STOR") || c.startsWith("SIZE") ? "450 busy"
                                        : c.startsWith("PASV") ? "227 Passive (127,0,0,1," + pasv.getLocalPort() / 256 + "," + pasv.getLocalPort() % 256 + ")" : "500 refused";
                                out.write((reply + "\r\n").getBytes());
                                out.flush();
                            } while ((line = in.readLine()) != null);
                        } catch (Exception e) {
                        }
                    }).start();
                }
            } catch (Exception e) {
            }
        });
        accepter.setDaemon(true);
        accepter.start();
        return server;
    }

    static void waitForPort(int port) throws Exception {
        for (int x = 0; x < 300; x++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("server did not start on port " + port);
    }
}
