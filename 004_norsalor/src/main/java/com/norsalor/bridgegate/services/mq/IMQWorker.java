/*
 * A unit of work started through one execute call that takes no arguments and returns nothing.
 */
package com.norsalor.bridgegate.services.mq;

public interface IMQWorker {
    void execute();
}
