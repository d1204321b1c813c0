package com.norsalor.bridgegate.events;

import com.norsalor.bridgegate.TestingSession;

import java.util.Date;

public class TestingEvent extends BridgeGateEvent
{
	/**
	 * These phase codes are mutable statics, not constants; changing them changes every comparison
	 * against them.
	 */
	public static int PRE_EXECUTION = 0;
	public static int POST_EXECUTION = 1;
	public static int EXECUTION = 2;
	
	/**
	 * Stays null when the no-args constructor is used.
	 */
	TestingSession testingSession = null;
	
    /** 
     * No args constructor
     */
    public TestingEvent()
    {}


    /** 
     * Creates an event with the given type, detail, timestamp and testing session
     * @param type
     * @param detail
     * @param timestamp
     * @param tst
     */
    public TestingEvent( int type, String detail, Date timestamp, TestingSession tst)
    {
        super(type,detail, timestamp);
        testingSession = tst;
    }

    /** 
     * Returns the type, detail and timestamp of this event
    * @return String
     */
    public String toString()
    {
        // Unlike the AS2 and workflow events, no type name or data is included in this string.
        return this.type+"-"+this.detail+"-"+this.timestamp;
    }
    
    public TestingSession getTestingSession(){
        return testingSession;
    }
    
    
   
}
