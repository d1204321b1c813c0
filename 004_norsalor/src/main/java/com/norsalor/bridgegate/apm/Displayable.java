/*
 * Keeps a header, a list of HTML stat fragments, an auto-refresh flag and a per-account count map
 * for a GUI. buildStatsByAccount turns the account map into sorted list-item rows in the stats
 * list, and getStatsHtml joins those rows into one string cached in statsHtml. The setters and the
 * copy constructor store the given list and map references themselves, so a copy and its source
 * share them and changes through one show in the other.
 */
package com.norsalor.bridgegate.apm;

import com.norsalor.util.log.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Displayable stats to GUI
 */
public class Displayable implements Serializable {

	private static final long serialVersionUID = 1L;
	private String header;
	private List<String> stats;
	private boolean autoRefresh;
	private String statsHtml;
	private Map<String, Long> statsByAccount;
	
	public Displayable() {
		this("", false);
	}
	public Displayable(String _header, boolean _autoRefresh) {
		this(_header, new ArrayList<>(1), _autoRefresh);
	}
	public Displayable(String _header, List<String> _stats, boolean _autoRefresh) {
		// Fields get defaults before the setters run, so a null argument still leaves the map and
		// flag initialised.
		this.header = "";
		this.stats = new ArrayList<>(1);
		this.autoRefresh = false;
		this.statsHtml = "";
		this.statsByAccount = new HashMap<>(1);
		setHeader(_header);
		setStats(_stats);
		setAutoRefresh(_autoRefresh);
	}
	public Displayable(Displayable d) {
		this.header = "";
		this.stats = new ArrayList<>(1);
		this.autoRefresh = false;
		this.statsHtml = "";
		this.statsByAccount = new HashMap<>(1);
		setHeader(d.getHeader());
		setStats(d.getStats());
		setAutoRefresh(d.isAutoRefresh());
		setStatsByAccount(d.getStatsByAccount());
	}
	public void clearStats() {
		stats.clear();
	}
	/**
	 * Skips a fragment already in the list, so rebuilding with the same row does not duplicate it.
	 */
	public void addStat(String _stat) {
		if (!stats.contains(_stat)) {
			stats.add(_stat);
		}
	}
	public boolean isAutoRefresh() {
		return autoRefresh;
	}
	public void setAutoRefresh(boolean autoRefresh) {
		this.autoRefresh = autoRefresh;
	}
	public String getHeader() {
		return header;
	}
	public void setHeader(String _header) {
		this.header = _header;
	}
	public List<String> getStats() {
		return stats;
	}
	public void setStats(List<String> stats) {
		this.stats = stats;
	}
	/**
	 * Null and empty entries are skipped; if anything throws, the error is logged and the last
	 * cached string is returned, which starts as the empty string.
	 */
	public String getStatsHtml() {
		try {
			final StringBuilder returnSb = new StringBuilder();
			getStats().stream().forEach((stat) -> {
				if (stat != null && !stat.isEmpty()) {
					returnSb.append(stat);
				}
			});
			statsHtml = returnSb.toString();
		} catch (Exception ex) {
			Log.error(getClass(), "getStatsHtml() error: ", ex);
		}
		return statsHtml;
	}
	public Map<String, Long> getStatsByAccount() {
		return this.statsByAccount;
	}
	public void setStatsByAccount(Map<String, Long> statsByAccount) {
		this.statsByAccount = statsByAccount;
	}
	/**
	 * A null or empty account leaves the stats untouched. "ALL" matches every account exactly,
	 * while other names match keys ignoring case. For example, the map {b=3, A=5} with "ALL"
	 * yields rows A 5, then b 3.
	 */
	public void buildStatsByAccount(String account) {
		List<String> accntsProcessed = new ArrayList<>();
		if (account != null && !account.isEmpty()) {
			final Map<String, Long> statsByAccount = getStatsByAccount();
			if (statsByAccount != null && !statsByAccount.isEmpty()) {
				clearStats();
				final List<String> keysSorted = new ArrayList<>();
				keysSorted.addAll(statsByAccount.keySet());
				// Case-insensitive order puts "apple" before "Banana".
				keysSorted.sort(String::compareToIgnoreCase);
				for (String accnt : keysSorted) {
					if (!accntsProcessed.contains(accnt)) {
						if (account.equalsIgnoreCase(accnt) || "ALL".equals(account)) {
							accntsProcessed.add(accnt);
							addStat("<li>  <div class=\"wrapperstat\">"
									+ "    <div class=\"leftcolumn\">" + accnt
									+ "    </div>"
									+ "    <div class=\"rightcolumnscroll\">"
									+ statsByAccount.get(accnt)
									+ "    </div>"
									+ "</div></li>");
						}
					}
				}
			} else {
				// With no counts recorded, a single named account still gets one row showing zero.
				clearStats();
				if (!"ALL".equals(account)) {
					addStat("<li>  <div class=\"wrapperstat\">"
							+ "    <div class=\"leftcolumn\">" + account
							+ "    </div>"
							+ "    <div class=\"rightcolumnscroll\">" + 0L
							+ "    </div>"
							+ "</div></li>");
				} else {
					// For "ALL", the account names come from the map Collector returns, each
					// listed with zero.
					final Map<String, Long> accountsMap = Collector.getInstance().initAllAccounts(new HashMap<>(1));
					final List<String> keysSorted = new ArrayList<>();
					keysSorted.addAll(accountsMap.keySet());
					keysSorted.sort(String::compareToIgnoreCase);
					for (String accnt : keysSorted) {
						if (!accntsProcessed.contains(accnt)) {
							accntsProcessed.add(accnt);
							addStat("<li>  <div class=\"wrapperstat\">"
									+ "    <div class=\"leftcolumn\">" + accnt
									+ "    </div>"
									+ "    <div class=\"rightcolumnscroll\">" + 0L
									+ "    </div>"
									+ "</div></li>");
						}
					}
				}
			}
		}
	}
	
}
