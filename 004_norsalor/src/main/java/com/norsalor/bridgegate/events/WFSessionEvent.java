package com.norsalor.bridgegate.events;

import java.util.Date;

/**
 * Session event that adds nothing beyond BridgeGateEvent except its string form.
 */
public class WFSessionEvent extends BridgeGateEvent
{

    /** 
     * No args constructor
     */
    public WFSessionEvent()
    {}


    /** 
     * Creates an event with the given type, detail and timestamp
     * @param type
     * @param detail
     * @param timestamp
     */
    public WFSessionEvent( int type, String detail, Date timestamp)
    {
        super(type,detail, timestamp);
    }

    /** 
     * Returns the type, detail and timestamp of this event
    * @return String
     */
    public String toString()
    {
        return this.type+"-"+this.detail+"-"+this.timestamp;
    }   
}
