package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.DynamicText;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;

import java.io.Serializable;

/**
 * The Class ItemStats.  A class that handles stats for items such as records, invoice rows, etc..
 *
 */
public class ItemStats implements Serializable {

	/** The Constant serialVersionUID. */
	private static final long serialVersionUID = 1L;

	/** The name. */
	private String name;

	/** The total item count. */
	private long totalItemCount = 0;

	/** The avg item time. */
	private long avgItemTime = 0;

	/** The min item time. */
	private long minItemTime = 9999;

	/** The max item time. */
	private long maxItemTime = 0;

	/** The total item time. */
	private long totalItemTime = 0;

	/** The start time. */
	private long startTime = 0;

	/** The last item time. */
	private long lastItemTime = 0;

	/**
	 * Instantiates a new item stats.
	 *
	 * @param name the name
	 */
	public ItemStats(String name) {
		// startTime is fixed at construction, so every endStats call measures from this moment,
		// not from the previous item.
		this.name = name;
		this.startTime = System.currentTimeMillis();
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * End stats.
	 */
	public synchronized void endStats() {
		totalItemCount++;
		// Elapsed milliseconds since construction; repeated calls grow, e.g. calls at 100 and 250
		// ms record 100 then 250.
		lastItemTime = (System.currentTimeMillis() - startTime);
		totalItemTime += lastItemTime;
		// Integer division truncates: totals of 10 ms over 3 items give an average of 3.
		avgItemTime = totalItemTime / totalItemCount;
		maxItemTime = (lastItemTime > maxItemTime) ? lastItemTime : maxItemTime;
		// minItemTime starts at 9999, so the first call under 9999 ms replaces it; until then 9999
		// means no minimum recorded.
		minItemTime = (lastItemTime < minItemTime) ? lastItemTime : minItemTime;
	}

	/**
	 * Update stats.
	 *
	 * @param itemStat the item stat
	 */
	public synchronized void updateStats(ItemStats itemStat) {
		totalItemCount++;
		// Time is measured from the other instance's construction, so passing an ItemStats records
		// how long that item took.
		lastItemTime = (System.currentTimeMillis() - itemStat.startTime);
		totalItemTime += lastItemTime;
		avgItemTime = totalItemTime / totalItemCount;
		maxItemTime = (lastItemTime > maxItemTime) ? lastItemTime : maxItemTime;
		// Minimum only moves once it has left the 9999 sentinel, and a zero-length item is never
		// taken as the minimum.
		if (lastItemTime > 0 && minItemTime != 9999) {
			minItemTime = (lastItemTime < minItemTime) ? lastItemTime : minItemTime;
		}
	}

	/**
	 * Gets the avg item time.
	 *
	 * @return the avg item time
	 */
	public long getAvgItemTime() {
		return avgItemTime;
	}

	/**
	 * Gets the total item count.
	 *
	 * @return the total item count
	 */
	public long getTotalItemCount() {
		return totalItemCount;
	}

	/**
	 * Gets the min item time.
	 *
	 * @return the min item time
	 */
	public long getMinItemTime() {
		return minItemTime;
	}

	/**
	 * Gets the max item time.
	 *
	 * @return the max item time
	 */
	public long getMaxItemTime() {
		return maxItemTime;
	}

	/**
	 * Gets the last item time.
	 *
	 * @return the last item time
	 */
	public long getLastItemTime() {
		return lastItemTime;
	}

	/**
	 * Gets the total item time.
	 *
	 * @return the total item time
	 */
	public long getTotalItemTime() {
		return totalItemTime;
	}

	/**
	 * To string.
	 *
	 * @return the string
	 */
	@Override
	public String toString() {
		DynamicText  st = new DynamicText(LocalizedText.getLocalizedString("ITEMSTATUS_STATS"));
		st.setNextPlaceHolder("" + this.totalItemCount);
		st.setNextPlaceHolder(DateUtil.formatTimeString(this.totalItemTime));
		st.setNextPlaceHolder(DateUtil.formatTimeString(this.avgItemTime));
		st.setNextPlaceHolder(DateUtil.formatTimeString(this.maxItemTime));
		// 9999 is the unset sentinel, so it is shown as zero time.
		if (this.minItemTime == 9999) {
			st.setNextPlaceHolder(DateUtil.formatTimeString(0l));
		} else {
			st.setNextPlaceHolder(DateUtil.formatTimeString(this.minItemTime));
		}
		return LocalizedText.encodeKey("ITEMSTATUS_MSG") + " " + this.getName() + st.getText();
	}

}
