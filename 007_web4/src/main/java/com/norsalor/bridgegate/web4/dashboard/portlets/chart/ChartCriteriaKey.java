/*
 * Carries the query criteria for a chart. These cover the source depot and table, the count
 * column, and the category and sub-category columns with their metadata, data type and optional
 * filter and pattern. They also cover a list of per-field restrictions, free-form advanced
 * restrictions, a transaction status and a date restriction. Most members are plain properties.
 * The logic sits in the derived flags isAdvCatSel and isAdvSubCatSel, the lazy defaults for the
 * restriction list and the date restriction, and the ENABLED/DISABLED switch.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.chart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ChartCriteriaKey implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Shared constant that is also the single entry of dateFmtFns.
	 */
	public static final String DATE_FORMAT = "DATE_FORMAT";
	
	private String depotNm;
	private String depotAccNm;
	private String tblNm;
	
	private String  count;
	private String countMD;  // meta data
	private String category;
	private boolean advCatSel;
	private String catMD; // meta data
	private String catDType; // category datatype
	private String catFilter;
	private String catPattern;
	private String[] catPatterns;
	
	private String subCatDType; 
	private String subCategory;
	private boolean advSubCatSel;
	private String subCatMD; // meta data
	private String subCatFilter;
	private String subCatPattern;
	public String[] subCatPatterns;
	
	
	/**
	 * Fixed list of date-format function names offered for the chart; there is no setter.
	 */
	private String[] dateFmtFns = { DATE_FORMAT };
	
	/**
	 * Created on first read by getChartRestricts, so the field may be null until then or after
	 * setChartRestricts(null).
	 */
	private List<ChartRestrictionKey> chartRestricts;
	
	private boolean hasAdvRestrictions;
	private String advRestrictions;
	private String txnStatus;
	
	private String dateRestriction;
	
	/**
	 * Starts as ENABLED, and the setter only ever stores ENABLED or DISABLED.
	 */
	private String dateRestrictionDisabled = "ENABLED";

	
	public String getDepotNm() {
		return depotNm;
	}
	public void setDepotNm(String depotNm) {
		this.depotNm = depotNm;
	}
	
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getSubCategory() {
		return subCategory;
	}
	public void setSubCategory(String subCategory) {
		this.subCategory = subCategory;
	}
	public List<ChartRestrictionKey> getChartRestricts() {
		// Returns the live list, so callers add restrictions directly to it and see the same list
		// on every read.
		if(chartRestricts == null) {
			chartRestricts = new ArrayList<ChartRestrictionKey>();
		}
		return chartRestricts;
	}
	public void setChartRestricts(List<ChartRestrictionKey> chartRestricts) {
		this.chartRestricts = chartRestricts;
	}
	public String getCatFilter() {
		return catFilter;
	}
	public void setCatFilter(String catFilter) {
		this.catFilter = catFilter;
	}
	public String getCatPattern() {
		return catPattern;
	}
	public void setCatPattern(String catPattern) {
		this.catPattern = catPattern;
	}
	
	public String getSubCatFilter() {
		return subCatFilter;
	}
	public void setSubCatFilter(String subCatFilter) {
		this.subCatFilter = subCatFilter;
	}
	
	public String getSubCatPattern() {
		return subCatPattern;
	}
	public void setSubCatPattern(String subCatPattern) {		
			this.subCatPattern = subCatPattern;
	}
	
	public String getCatDType() {
		return catDType;
	}
	public void setCatDType(String catDType) {
		this.catDType = catDType;
	}
	public String getSubCatDType() {
		return subCatDType;
	}
	public void setSubCatDType(String subCatDType) {
		this.subCatDType = subCatDType;
	}
	public String getTblNm() {
		return tblNm;
	}

	public void setTblNm(String tblNm) {
		this.tblNm = tblNm;
	}

	public String getDepotAccNm() {
		return depotAccNm;
	}
	public void setDepotAccNm(String depotAccNm) {
		this.depotAccNm = depotAccNm;
	}
	
	public String[] getDateFmtFns() {
		return dateFmtFns;
	}
	
	public String getCountMD() {
		return countMD;
	}
	public void setCountMD(String countMD) {
		this.countMD = countMD;
	}

	public String getCatMD() {
		return catMD;
	}
	public void setCatMD(String catMD) {
		this.catMD = catMD;
	}
	public String getSubCatMD() {
		return subCatMD;
	}
	public void setSubCatMD(String subCatMD) {
		this.subCatMD = subCatMD;
	}
	public boolean isAdvCatSel() {
		// Derived on each call from catFilter and catPattern: true only when both are non-null and
		// non-empty. For example, a set filter with pattern "" gives false, and both set gives
		// true.
		return !"".equals(catFilter) && catFilter != null
				&& !"".equals(catPattern) && catPattern != null;
	}
	
	public boolean isAdvSubCatSel()
	{
		// Same test for the sub-category pair; checking the pattern before the filter does not
		// change the result.
		return  !"".equals(subCatPattern) && subCatPattern != null 
				&& !"".equals(subCatFilter) && subCatFilter != null ;
	}
	
	public String[] getCatPatterns() {
		return catPatterns;
	}

	public void setCatPatterns(String[] catPatterns) {
		this.catPatterns = catPatterns;
	}


	public String[] getSubCatPatterns() {
		return subCatPatterns;
	}

	public void setSubCatPatterns(String[] subCatPatterns) {
		this.subCatPatterns = subCatPatterns;
	}

	public boolean isHasAdvRestrictions() {
		return hasAdvRestrictions;
	}

	public void setHasAdvRestrictions(boolean hasAdvRestrictions) {
		this.hasAdvRestrictions = hasAdvRestrictions;
	}

	public String getAdvRestrictions() {
		return advRestrictions;
	}

	public void setAdvRestrictions(String advRestrictions) {
		this.advRestrictions = advRestrictions;
	}
	
	public String getTxnStatus() {
		return txnStatus;
	}

	public void setTxnStatus(String txnStatus) {
		this.txnStatus = txnStatus;
	}

	public String getDateRestriction() {
		
		// A null restriction is replaced by "1" and stored on first read; an empty string is kept
		// as is.
		if (dateRestriction == null) {
			dateRestriction = "1";
		}
		return dateRestriction;
	}

	public void setDateRestriction(String dateRestriction) {
		this.dateRestriction = dateRestriction;
	}

	
	public String getDateRestrictionDisabled() {
		// Rewrites any stored value other than DISABLED (any case) to ENABLED before returning it.
		if(!disableDateRestriction()) {
			dateRestrictionDisabled = "ENABLED".intern();
		}
		return dateRestrictionDisabled;
	}
	public boolean disableDateRestriction() {
		// True when the stored switch reads DISABLED; getDateRestrictionDisabled builds on this
		// check.
		return "DISABLED".equalsIgnoreCase(dateRestrictionDisabled);
	}

	public void setDateRestrictionDisabled(String disableDateRestriction) {
		// Normalizes the input: "DISABLED" in any case, e.g. "disabled", stores DISABLED. Anything
		// else, including null or "FALSE", stores ENABLED.
		if(!"DISABLED".equalsIgnoreCase(disableDateRestriction)) {
			dateRestrictionDisabled = "ENABLED";
		} else {
			dateRestrictionDisabled = "DISABLED";
		}
		
	}

	
	
	
	
}
