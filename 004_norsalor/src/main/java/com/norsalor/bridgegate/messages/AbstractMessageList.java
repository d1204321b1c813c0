/*
 * Keeps message strings in a LinkedBlockingDeque that subclasses fill through addMessageInternal,
 * while size, iteration, peeks, removal and toString all read that same deque in insertion order.
 */
package com.norsalor.bridgegate.messages;

import com.norsalor.util.CollectionUtil;

import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingDeque;

public abstract class AbstractMessageList implements MessageList
{
    private static final long serialVersionUID = 1L;
    /**
     * The deque's capacity decides when offer returns false; the no-argument deque has a capacity
     * of Integer.MAX_VALUE.
     */
    private final Deque<String> messageList;

    protected AbstractMessageList()
    {
        messageList = new LinkedBlockingDeque<String>();
    }

    protected AbstractMessageList(int maxSize)
    {
        // LinkedBlockingDeque rejects a maxSize of zero or less with IllegalArgumentException.
        messageList = new LinkedBlockingDeque<String>(maxSize);
    }

    protected boolean addMessageInternal(String message)
    {
        // offer never blocks: it returns false when the deque is at capacity and throws
        // NullPointerException for a null message.
        return messageList.offer(message);
    }

    @Override
    public int size()
    {
        return messageList.size();
    }

    @Override
    public Iterator<String> iterator()
    {
        return messageList.iterator();
    }

    protected Collection<String> getMessageList()
    {
        return messageList;
    }
    
    @Override
    public String getLastMessage()
    {
        // peekLast and peekFirst return null on an empty list instead of throwing.
        return messageList.peekLast();
    }
    
    @Override
    public String getFirstMessage()
    {
        return messageList.peekFirst();
    }
    @Override
    public boolean isEmpty()
    {
        return messageList.isEmpty();
    }
    @Override
    public void clear()
    {
        messageList.clear();
    }
    @Override
    public boolean remove( String removeValue)
    {
        // Removes only the first message equal to removeValue.
        return messageList.remove(removeValue);
    }
    @Override
    public boolean contains(String data)
    {
        return messageList.contains( data );
    }
    public String toString( String separator )
    {
        return CollectionUtil.mkString(getMessageList(), separator);
    }
    @Override
    public String toString()
    {
        // Wraps the newline-joined messages in brackets and ends the text with a newline.
        return "[" + toString("\n") +"]\n";
    }
}
