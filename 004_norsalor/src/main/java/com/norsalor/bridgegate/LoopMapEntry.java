/*
 * Wraps a template item, a loop or field, with started and ended flags that LoopInfoMap reads to
 * decide when entries sharing a source can be reset.
 */
package com.norsalor.bridgegate;

public class LoopMapEntry<A extends TemplateItem> {

	private A item;
	private boolean started;
	private boolean ended;

	public A getItem() {
		return item;
	}

	public void setItem(A item) {
		this.item = item;
	}

	public boolean isStarted() {
		return started;
	}

	/**
	 * Either value also clears ended, so a restarted item counts as unfinished until
	 * setEnded(true) is called again.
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

	public LoopMapEntry() {
		this(null, false, false);
	}

	public LoopMapEntry(A item) {
		this(item, false, false);
	}

	public LoopMapEntry(A item, boolean started, boolean ended) {
		this.item = item;
		this.started = started;
		this.ended = ended;
	}

	@Override
	public String toString() {
		return "LoopMapEntry [item=" + item + ", started=" + started + ", ended=" + ended + "]";
	}

}
