/*
 * Declares a relation stepped by getNext with an outbound loop processor, then closed.
 */
package com.norsalor.bridgegate;

public interface IRelation {
	public boolean getNext(OutboundLoopProcessor olProcessor)throws BridgeGateException;
	public boolean loopAtLeastOnce();
	public void close()throws BridgeGateException;
}
