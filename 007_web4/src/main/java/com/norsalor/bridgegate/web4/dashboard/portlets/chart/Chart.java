/*
 * Holds the display settings of one chart portlet as a serializable bean: type, effect,
 * orientation and the data criteria. Getters fill in defaults lazily and store them back on first
 * read. A null or blank type becomes BAR, effect THREE_D and position HORIZONTAL, and a missing
 * criteria key is created empty, so those four getters never return null. The three arrays expose
 * the allowed choices for each setting.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.chart;

import java.io.Serializable;

import org.apache.log4j.Logger;

public class Chart  implements Serializable {
		
	private static final long serialVersionUID = 1L;

	/**
	 * Static, so it is not part of the serialized state.
	 */
	static final Logger log = Logger.getLogger(Chart.class);	
		
	private String chartType;
	private String chartEffect;
	private String chartPosition;
	
	private String portletId;

	private ChartCriteriaKey chartCriteriaKey;
	
	private String [] types = {"BAR", "PIE", "AREA"};
	private String [] positions = {"HORIZONTAL","VERTICAL"};
	private String [] effects = {"NORMAL","THREE_D"};
	private boolean subCatExceptable;
	
	
	public String getChartType() {
		// Whitespace-only counts as unset too, so a stored "  " is overwritten with BAR on first
		// read. The setters do not check values against the option arrays, so any other string is
		// returned as set.
		if (chartType == null || chartType.trim().length() == 0) {
			chartType = "BAR"; // assigning default chart type as bar
		}
		return chartType;
	}
	public void setChartType(String chartType) {
		this.chartType = chartType;
	}
	public String getPortletId() {
		return portletId;
	}
	public void setPortletId(String portletId) {
		this.portletId = portletId;
	}
	public String getChartEffect() {
		
		log.debug("****************************************");
		if (chartEffect == null || chartEffect.trim().length() == 0) {
			log.debug(" assigning 3d to the charteffect");
			chartEffect = "THREE_D";
		}
		return chartEffect;
	}
	public void setChartEffect(String chartEffect) {
		this.chartEffect = chartEffect;
	}
	public String getChartPosition() {
		if (chartPosition == null || chartPosition.trim().length() == 0) {
			log.debug(" assigning Horizontal to the chartType");
			chartPosition = "HORIZONTAL";
		}
		return chartPosition;
		
	}
	public void setChartPosition(String chartPosition) {
		this.chartPosition = chartPosition;
	}

	public ChartCriteriaKey getChartCriteriaKey() {
		// Created on first read so callers can set criteria fields without a null check; later
		// reads return the same instance.
		if(chartCriteriaKey == null) {
			chartCriteriaKey = new ChartCriteriaKey();
		}
		return chartCriteriaKey;
	}

	public void setChartCriteriaKey(ChartCriteriaKey chartCriteriaKey) {
		this.chartCriteriaKey = chartCriteriaKey;
	}

	public String[] getTypes() {
		return types;
	}

	public String[] getPositions() {
		return positions;
	}

	public String[] getEffects() {
		return effects;
	}
	public boolean isSubCatExceptable()
	{
		// Reads through getChartType(), so an unset chart type counts as the default BAR.
		return getChartType().equals("BAR");
		
	}
	
	
}
