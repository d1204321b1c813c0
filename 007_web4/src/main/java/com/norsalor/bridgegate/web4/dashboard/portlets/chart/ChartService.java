/*
 * Looks up the data that chart setup and display need: a user's data depots, a depot's fields and
 * field values, and chart criteria and details as tables. Each lookup is keyed by a map of string
 * parameters, and failures are reported as PortletException.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.chart;

import com.norsalor.bridgegate.db.DBTable;
import com.norsalor.bridgegate.db.DataDepot;
import com.norsalor.bridgegate.db.DataDepotField;

import java.util.List;
import java.util.Map;

import javax.portlet.PortletException;

public interface ChartService {

	    List<DataDepot> getAllUserDefinedTables(Map<String, String> searchParams) throws PortletException;
	    List<DataDepotField> getUDTFields(Map<String, String> searchParams) throws PortletException;
	    List<String> getUDTFieldsValues(Map<String, String> searchParams) throws PortletException;
	    DBTable getChartCriteria(Map<String, String> searchParams) throws PortletException;
	    DBTable getChartDetails(Map<String, String> searchParams) throws PortletException;

	}
