/*
 * Caps the message list at a fixed size and drops messages offered once it is full. When debug
 * logging is on, it also counts and logs each dropped message.
 */
package com.norsalor.bridgegate.messages;

import com.norsalor.util.log.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class BoundedMessageList extends AbstractMessageList implements MessageList
{

    private static final long serialVersionUID = 1L;
    private final int maxSize;
    /**
     * Starts at zero in every instance, including copies, so the copy constructor does not carry
     * the count over.
     */
    private AtomicInteger additionalMessageCount = new AtomicInteger( 0 );

    public BoundedMessageList( int maxSize )
    {
        super( maxSize );
        this.maxSize = maxSize;
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    public int getAdditionalMessageCount()
    {
        return additionalMessageCount.get();
    }

    protected BoundedMessageList( BoundedMessageList other )
    {
        super( other.maxSize );
        this.maxSize = other.maxSize;
        // The new deque has the source's capacity, so addAll fits every copied message.
        getMessageList().addAll( other.getMessageList() );
    }

    @Override
    public BoundedMessageList copy()
    {
        return new BoundedMessageList( this );
    }

    @Override
    public MessageList addMessage( String message )
    {
        if (!addMessageInternal( message ))
        {
            if (Log.isDebug( this.getClass() ))
            {
                // The count grows only inside the debug check, so with debug logging off
                // getAdditionalMessageCount and toString report zero dropped messages.
                int extra = additionalMessageCount.incrementAndGet();
                Log.debug( this.getClass(), "Could not add message [" + message + "] - MessageList is full: (" + extra + ") extra messages" );
            }
        }
        return this;
    }
    
    @Override
    public String toString()
    {
        return super.toString() + "\n (" + additionalMessageCount.get() + " messages ignored)";
    }
}
