/*
 * Keeps transaction totals for one named group, which is "SYSTEM" by default. The totals grow one
 * Transaction at a time, or by merging another group's totals, or they are set directly from
 * stored counts. Averages are not stored: they are computed on each read by dividing a total by
 * the transaction count.
 */
package com.norsalor.bridgegate;

/**
 * Transaction totals of a workflow group (or the whole system): number of transactions and
 * translations, transaction time (total, shortest, longest) and inbound / outbound data size.
 */
public class TransactionStats implements java.io.Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private long totalNumberOfTransactions;
	private long translationCount;
	private long totalTransactionTime;
	private long minTransactionTime;
	private long maxTransactionTime;
	private long totalInboundRecSize;
	private long totalOutboundRecSize;

	public TransactionStats() {
		this("SYSTEM");
	}

	public TransactionStats(String name) {
		this.name = name;
	}

	/** Counts one finished transaction. */
	public void addTransaction(Transaction t) {
		long time = t.getTransactionTime();
		// The first transaction sets the minimum outright, because the field starts at 0 and
		// Math.min would keep that 0; for times 40 then 25 the minimum goes 40, then 25.
		minTransactionTime = totalNumberOfTransactions == 0 ? time : Math.min(minTransactionTime, time);
		maxTransactionTime = Math.max(maxTransactionTime, time);
		totalNumberOfTransactions++;
		translationCount += t.getTranslationCount();
		totalTransactionTime += time;
		totalInboundRecSize += t.getInboundDataSize();
		totalOutboundRecSize += t.getOutboundDataSize();
	}

	/** Adds the totals of another group. */
	public void addTransaction(TransactionStats s) {
		// A group with no transactions is skipped, so its 0 minimum can't pull this minimum down.
		if (s.totalNumberOfTransactions == 0) return;
		minTransactionTime = totalNumberOfTransactions == 0 ? s.minTransactionTime : Math.min(minTransactionTime, s.minTransactionTime);
		maxTransactionTime = Math.max(maxTransactionTime, s.maxTransactionTime);
		totalNumberOfTransactions += s.totalNumberOfTransactions;
		translationCount += s.translationCount;
		totalTransactionTime += s.totalTransactionTime;
		totalInboundRecSize += s.totalInboundRecSize;
		totalOutboundRecSize += s.totalOutboundRecSize;
	}

	/**
	 * This form leaves the time totals, minimum and maximum as they were, so the time average then
	 * mixes the new count with the earlier time total.
	 */
	public void setTransStatusInfo(long count, long translations, long inSize, long outSize) {
		totalNumberOfTransactions = count;
		translationCount = translations;
		totalInboundRecSize = inSize;
		totalOutboundRecSize = outSize;
	}

	public void setTransStatusInfo(long count, long translations, long totalTime, long minTime, long maxTime, long inSize, long outSize) {
		setTransStatusInfo(count, translations, inSize, outSize);
		totalTransactionTime = totalTime;
		minTransactionTime = minTime;
		maxTransactionTime = maxTime;
	}

	/**
	 * Integer division truncates, and a zero count gives 0 instead of an ArithmeticException; for
	 * example, a total of 1000 over 3 transactions gives 333.
	 */
	private long avg(long total) {
		return totalNumberOfTransactions == 0 ? 0 : total / totalNumberOfTransactions;
	}

	public String getName() { return name; }
	public long getTotalNumberOfTransactions() { return totalNumberOfTransactions; }
	public long getTranslationCount() { return translationCount; }
	public long getTotalTransactionTime() { return totalTransactionTime; }
	public long getMinTransactionTime() { return minTransactionTime; }
	public long getMaxTransactionTime() { return maxTransactionTime; }
	public long getAvgTransactionTime() { return avg(totalTransactionTime); }
	public long getTotalInboundRecSize() { return totalInboundRecSize; }
	public long getTotalOutboundRecSize() { return totalOutboundRecSize; }
	public long getAvgInboundRecSize() { return avg(totalInboundRecSize); }
	public long getAvgOutboundRecSize() { return avg(totalOutboundRecSize); }
}
