// Stand-in for the Rendezvous (zero-configuration) library: registerService announces the service
// on the local network with multicast DNS (RFC 6762/6763) as an unsolicited answer holding its PTR,
// SRV, TXT and A records, sent three times; close() sends the same records with TTL 0 (goodbye).
// It does not answer queries.
package com.strangeberry.rendezvous;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * announce builds each mDNS response by hand: a header counting four answers, then PTR, SRV, TXT
 * and A records written by record, with names from name and big-endian fields from short16.
 */
public class Rendezvous {
    static final int PORT = 5353;
    final InetAddress local;
    final MulticastSocket socket;
    final InetAddress group;
    final List<ServiceInfo> services = new ArrayList<>();

    public Rendezvous(InetAddress local) throws java.io.IOException {
        this.local = local;
        this.group = InetAddress.getByName("224.0.0.251");
        // The socket sits on an ephemeral port and never joins the group, so it only sends, unlike
        // the library, which listens on 5353.
        this.socket = new MulticastSocket();
        this.socket.setTimeToLive(255);
    }

    public synchronized void registerService(ServiceInfo info) throws java.io.IOException {
        services.add(info);
        for (int x = 0; x < 3; x++) announce(info, 4500);
    }

    public synchronized void unregisterService(ServiceInfo info) throws java.io.IOException {
        if (services.remove(info)) announce(info, 0);
    }

    public synchronized void close() {
        for (ServiceInfo info : new ArrayList<>(services)) {
            try {
                unregisterService(info);
            } catch (java.io.IOException e) {
            }
        }
        socket.close();
    }

    void announce(ServiceInfo info, int ttl) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        short16(out, 0);
        short16(out, 0x8400);
        short16(out, 0);
        short16(out, 4);
        short16(out, 0);
        short16(out, 0);
        String host = (local.getHostName().split("\\.")[0]) + ".local.";
        record(out, info.type, 12, ttl, name(info.name));
        ByteArrayOutputStream srv = new ByteArrayOutputStream();
        short16(srv, info.priority);
        short16(srv, info.weight);
        short16(srv, info.port);
        srv.write(name(host));
        record(out, info.name, 33, ttl, srv.toByteArray());
        byte[] txt = info.text == null ? new byte[0] : info.text.getBytes("UTF-8");
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(Math.min(txt.length, 255));
        t.write(txt, 0, Math.min(txt.length, 255));
        record(out, info.name, 16, ttl, t.toByteArray());
        record(out, host, 1, ttl, info.address.getAddress().length == 4 ? info.address.getAddress() : local.getAddress());
        byte[] b = out.toByteArray();
        socket.send(new DatagramPacket(b, b.length, group, PORT));
    }

    static void record(ByteArrayOutputStream out, String owner, int type, int ttl, byte[] data) throws java.io.IOException {
        out.write(name(owner));
        short16(out, type);
        short16(out, 0x8001);
        short16(out, ttl >>> 16);
        short16(out, ttl & 0xffff);
        short16(out, data.length);
        out.write(data);
    }

    static byte[] name(String dotted) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String label : dotted.split("\\.")) {
            if (label.isEmpty()) continue;
            byte[] b = label.getBytes("UTF-8");
            out.write(b.length);
            out.write(b);
        }
        out.write(0);
        return out.toByteArray();
    }

    static void short16(ByteArrayOutputStream out, int v) {
        out.write((v >>> 8) & 0xff);
        out.write(v & 0xff);
    }
}
