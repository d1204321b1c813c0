/*
 * Describes one restriction on a chart query: the field, the chosen filter, up to two operand
 * values and the field's data type. It also offers the filter choices available for each data
 * type.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.chart;

public class ChartRestrictionKey {

	private String field;
	
	private String filter;
	
	/**
	 * Both operands start as empty strings, not null, so unset values read back as "".
	 */
	private String advRestrictFld1= "";
	
	private String advRestrictFld2= "";
	
	private String dataType;

	/**
	 * Date and integer fields share the same four comparison options, while strings get only IS
	 * and LIKE.
	 */
	private String[] dateFilterOpts = { "IS", "BETWEEN", "GREATER_THAN", "LESS_THAN" };
	
	private String[] intFilterOpts = {  "IS", "BETWEEN", "GREATER_THAN", "LESS_THAN" };
	
	private String[] strFilterOpts = { "IS", "LIKE"  };
	
	public String getField() {
		return field;
	}

	public void setField(String field) {
		this.field = field;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getAdvRestrictFld1() {
		return advRestrictFld1;
	}

	public void setAdvRestrictFld1(String advRestrictFld1) {
		this.advRestrictFld1 = advRestrictFld1;
	}

	public String getAdvRestrictFld2() {
		return advRestrictFld2;
	}

	public void setAdvRestrictFld2(String advRestrictFld2) {
		this.advRestrictFld2 = advRestrictFld2;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String[] getDateFilterOpts() {
		return dateFilterOpts;
	}

	public String[] getIntFilterOpts() {
		return intFilterOpts;
	}

	public String[] getStrFilterOpts() {
		return strFilterOpts;
	}
	
	
}
