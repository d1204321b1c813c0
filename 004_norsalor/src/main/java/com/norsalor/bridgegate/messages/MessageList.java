package com.norsalor.bridgegate.messages;

import java.io.Serializable;

/**
 * List of Serializable message strings
 *
 */
public interface MessageList extends Iterable<String>, Serializable
{
    /**
     * Add a message to the message list
     * @return this list
     */
    MessageList addMessage( String message );
    int size();
    boolean isEmpty();
    /**
     * Returns a new list holding the same messages, so later adds to either list do not affect the
     * other.
     */
    MessageList copy();
    /**
     * Returns null when the list is empty.
     */
    String getLastMessage();
    String getFirstMessage();
    boolean remove( String removeValue);
    boolean contains(String data);
    void clear();
}
