/*
 * Pairs a Loop with started and ended flags, where marking the loop started also resets its ended
 * flag.
 */
package com.norsalor.bridgegate;

public class LoopInfoForClearingRelation {
	
	private Loop loop;
	private boolean started;
	private boolean ended;
	
	
	public Loop getLoop() {
		return loop;
	}


	public void setLoop(Loop loop) {
		this.loop = loop;
	}


	public boolean isStarted() {
		return started;
	}


	/**
	 * Any call, with true or false, clears ended, so the loop must be ended again after each
	 * start.
	 */
	public void setStarted(boolean started) {
		this.started = started;
		this.ended = false;		
	}


	public boolean isEnded() {
		return ended;
	}


	public void setEnded(boolean ended) {
		this.ended = ended;
	}


	public LoopInfoForClearingRelation() {
		this(null,false,false);
	}
	
	public LoopInfoForClearingRelation(Loop loop) {
		this(loop,false,false);
	}
	
	public LoopInfoForClearingRelation(Loop loop, boolean started, boolean ended) {
		this.loop = loop;
		this.started = started;
		this.ended = ended;
	}
	
	/**
	 * Needs a loop set first, since the no-argument constructor leaves it null; the text is the
	 * loop's own text, then both flags, joined by tildes.
	 */
	@Override
	public String toString() {
		return loop.toString(false) + "~" + this.started + "~" + this.ended;
	}


	
}
