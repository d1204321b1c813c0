// Stand-in for the Rendezvous (zero-configuration) library's service description: a service of a
// type ("_ftp._tcp.local.") with its full name, address, port, weight, priority and text.
package com.strangeberry.rendezvous;

import java.net.InetAddress;

public class ServiceInfo {
    final String type, name, text;
    final InetAddress address;
    final int port, weight, priority;

    public ServiceInfo(String type, String name, InetAddress address, int port, int weight, int priority, String text) {
        this.type = type;
        this.name = name;
        this.address = address;
        this.port = port;
        this.weight = weight;
        this.priority = priority;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }
}
