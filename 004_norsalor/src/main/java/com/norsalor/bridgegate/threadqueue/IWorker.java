/*
 * Unit of work that WorkerGroup.addWork runs on a pool thread.
 */
package com.norsalor.bridgegate.threadqueue;

public interface IWorker {
	public void execute();
}
