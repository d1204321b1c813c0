/*
 * Serializable task that returns the local host address of whichever cluster member runs it.
 */
package com.norsalor.bridgegate.cluster;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.concurrent.Callable;

public class TestCallable implements Callable<InetAddress>, Serializable {

        public InetAddress call() throws Exception {
            return InetAddress.getLocalHost();
        }
}
