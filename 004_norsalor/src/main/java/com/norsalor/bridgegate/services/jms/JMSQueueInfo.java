/*
 * Immutable pair of a destination name and whether it is a queue or a topic.
 */
package com.norsalor.bridgegate.services.jms;

public class JMSQueueInfo {

    public final String name;
    public final Type type;

    public JMSQueueInfo(String name, Type type) {
        this.name = name;
        this.type = type;
    }

    public static enum Type {
        QUEUE, TOPIC
    }
}
