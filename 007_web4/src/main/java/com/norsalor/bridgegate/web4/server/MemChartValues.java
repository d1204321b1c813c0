package com.norsalor.bridgegate.web4.server;

/**
 * One point of a memory chart series: the time it was taken and the memory used then.
 */
public class MemChartValues {
	private String time = "";
	/**
	 * Kept as text exactly as given; nothing here parses the values or converts units.
	 */
	private String memUsed = "";

	public MemChartValues(String _time, String _memUsed)
	{
		time = _time;
		memUsed = _memUsed;
	}
	public String getTime() {
		return time;
	}
	public String getMemUsed() {
		return memUsed;
	}
}
