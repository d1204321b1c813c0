/*
 * Wraps the list of labelled series data for a memory chart, keeping the list reference exactly as
 * it is passed in.
 */
package com.norsalor.bridgegate.web4.server;

import java.util.List;

public class MemChart {
    private List<MemChartData> areaChartData;
    
	public MemChart(List<MemChartData> _areaChartData)
	{
		areaChartData = _areaChartData;
	}

	public List<MemChartData> getAreaChartData() {
		return areaChartData;
	}

	public void setAreaChartData(List<MemChartData> areaChartData) {
		this.areaChartData = areaChartData;
	}
}
