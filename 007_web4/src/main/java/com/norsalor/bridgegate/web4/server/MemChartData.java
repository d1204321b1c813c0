/*
 * Pairs a label with its list of chart values and stores both references as given, with the label
 * defaulting to empty.
 */
package com.norsalor.bridgegate.web4.server;

import java.util.List;

public class MemChartData {
	private String label					= "";
	private List<MemChartValues> values;
	public MemChartData(String _label, List<MemChartValues> _values)
	{
		label 				= _label;
		values				= _values;
	}
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public List<MemChartValues> getValues() {
		return values;
	}
	public void setValues(List<MemChartValues> values) {
		this.values = values;
	}
	
	
}
