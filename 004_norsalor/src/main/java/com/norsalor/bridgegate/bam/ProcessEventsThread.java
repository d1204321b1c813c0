/*
 * Runs one daemon thread that drains an unbounded queue of ConnectionStatsEvent and passes each
 * event to the monitor's processEvent in arrival order. The loop checks its stop flag after each
 * poll. interruptThread, which a shutdown hook also runs, sets the flag to false.
 */
package com.norsalor.bridgegate.bam;

import com.norsalor.util.log.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

class ProcessEventsThread extends Thread{

    BlockingQueue<ConnectionStatsEvent> queue = new LinkedBlockingQueue<>();
    private AtomicBoolean keepGoing = new AtomicBoolean(true);

    public ProcessEventsThread(){
        super("ProcessEventThread");
        setDaemon(true);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                interruptThread();
            }
        });
    }

    public void addToQueue(ConnectionStatsEvent eventToAdd){
        try{
            queue.put(eventToAdd);
        }catch (Throwable th){
            Log.error(getClass(), th.getMessage());
        }
    }

    public void interruptThread(){
        Log.info(getClass(), "interruptThread()");
        keepGoing.set(false);
    }
    public  void run(){
        ConnectionStatsMonitor csm = ConnectionStatsMonitor.getInstance();
        while(keepGoing.get()){
            try{
                // The 10-second timeout lets the loop recheck the flag while idle; events still
                // queued when the loop stops are never processed.
                ConnectionStatsEvent connectionStatsEvent = queue.poll(10, TimeUnit.SECONDS);
                if(connectionStatsEvent != null){

                    csm.processEvent(connectionStatsEvent);
                }// end if

            }catch(Throwable th){
                Log.error(getClass(), th.getMessage(), th);
            }
        }// end while

        Log.info(getClass(), "ProcessEventsThread shuttingdown");
    }// end run


}
