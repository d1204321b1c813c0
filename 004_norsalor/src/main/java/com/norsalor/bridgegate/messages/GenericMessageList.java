/*
 * Unbounded message list whose copy puts another list's current messages into a new deque.
 */
package com.norsalor.bridgegate.messages;

public class GenericMessageList extends AbstractMessageList implements MessageList
{
    private static final long serialVersionUID = 1L;

    public GenericMessageList() {
        super();
    }
    protected GenericMessageList( GenericMessageList other )
    {
        super();
        getMessageList().addAll( other.getMessageList() );
    }
    @Override
    public MessageList addMessage( String message )
    {
        // The offer result is ignored because the unbounded deque refuses only at
        // Integer.MAX_VALUE entries.
        addMessageInternal( message );
        return this;
    }

    @Override
    public MessageList copy()
    {
        return new GenericMessageList( this );
    }
    
    @Override
    public String toString()
    {
        return super.toString();
    }



}
