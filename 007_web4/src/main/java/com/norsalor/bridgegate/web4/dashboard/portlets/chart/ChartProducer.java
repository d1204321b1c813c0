/*
 * Turns a DBTable query result into JFreeChart datasets for Cewolf charts, then styles, labels and
 * links the rendered chart. Cewolf calls produceDataset with a "type" and the table, which picks
 * the pie, XY, category or time-series builder; each builder reads column 0 as the numeric value,
 * column 1 as the label, x value or date and, where present, column 2 as a sub-category.
 * processChart later recolours sections or series from the colorPointKey preference or a random
 * palette and makes backgrounds transparent. The tooltip and link generators decode the composite
 * keys that getPieDS builds, and the txn_eltime and hideLegendIfOver10 flags, chart preferences
 * and stored column names are instance state shared across these calls.
 */
package com.norsalor.bridgegate.web4.dashboard.portlets.chart;

import com.norsalor.bridgegate.db.DBColumn;
import com.norsalor.bridgegate.db.DBRow;
import com.norsalor.bridgegate.db.DBTable;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.CategoryItemLinkGenerator;
import de.laures.cewolf.links.PieSectionLinkGenerator;
import de.laures.cewolf.links.XYItemLinkGenerator;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;
import de.laures.cewolf.tooltips.PieToolTipGenerator;
import de.laures.cewolf.tooltips.XYToolTipGenerator;

import java.awt.Color;
import java.awt.GradientPaint;
import java.io.Serializable;
import java.text.AttributedString;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.portlet.PortletPreferences;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.labels.PieSectionLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.AreaRenderer;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.time.Year;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.util.Rotation;
import org.springframework.context.i18n.LocaleContextHolder;

public class ChartProducer implements ChartPostProcessor, DatasetProducer,
		PieSectionLinkGenerator, CategoryItemLinkGenerator, XYItemLinkGenerator,
		PieToolTipGenerator, XYToolTipGenerator, CategoryToolTipGenerator, Serializable {

	private static final long serialVersionUID = 1L;
	final static Logger log = Logger.getLogger(ChartProducer.class);
	/**
	 * Names of the first, second and third result columns, set by initMetaData; subDataMD also
	 * decides whether category links carry a sub-category.
	 */
	private String cntMD;
	/**
	 * Values stored by the String setters; nothing in this class reads them except their getters.
	 */
	private Object cnt;
	private String dataMD;
	private Object data;
	private String subDataMD;
	private Object subData;
	/**
	 * When set, its map takes precedence over chartPreferences in getChartPreferences.
	 */
	private PortletPreferences portletPreferences;
	private Map<String, String[]> chartPreferences;
	/**
	 * Set from the hideLabelIfOver10 request parameter; only ever switched to true, so it stays on
	 * for later charts drawn by the same instance.
	 */
	private boolean hideLegendIfOver10 = false;
	/**
	 * When true, getPieDS appends the raw value to each pie key, and tooltips and labels show
	 * values through DateUtil.formatTimeString.
	 */
	private boolean txn_eltime = false;

	/**
	 * Records the column names of the first row in the order value, label, sub-category, and keeps
	 * the portlet's preference map for colouring.
	 */
	public void initMetaData(DBTable dbTable, PortletPreferences pp) throws Exception {
		
		// With no rows, neither column names nor preferences are stored.
		if (dbTable.getDbRows() != null && dbTable.getDbRows().size() > 0) {
			DBRow dbRow = dbTable.getDbRows().get(0);
			List<DBColumn> dbColumns = dbRow.getColumns();
			// i counts columns from 1; columns past the third are ignored.
			int i = 1;
			for (DBColumn dbColumn : dbColumns) {
				if (i == 1) {
					setCntMetaData(dbColumn.getName());
				}
				if (i == 2) {
					setDataMetaData(dbColumn.getName());
				}
				if (i == 3) {
					setSubDataMetaData(dbColumn.getName());
				}
				i++;
			}
			setChartPreferences(pp.getMap());
		}
	}

	public DefaultPieDataset getPieDS(DBTable dbTable) {
		DefaultPieDataset ds = new DefaultPieDataset();
		if (dbTable.getDbRows() != null && dbTable.getDbRows().size() > 0) {
			int colCnt = dbTable.getDbRows().get(0).getColumns().size();
			// A table whose first row has fewer than two columns gives an empty dataset.
			if (colCnt > 0 && colCnt >= 2) {
				for (DBRow dbRow : dbTable.getDbRows()) {
					// The column count is checked per row here, so two- and three-column rows may
					// be mixed.
					if (dbRow.getColumns().size() >= 3) {
						String threeDPieValue = dbRow.getColumns().get(1).getUntypeData() + "\u001F" + dbRow.getColumns().get(2).getUntypeData();
						if (isTxn_eltime()) {
							threeDPieValue += "\u001D" + dbRow.getColumns().get(0).getUntypeData();
						}
						
						// setValue on an existing key replaces its value, so duplicate keys keep
						// only the last row. A non-numeric column 0 makes createDouble throw
						// NumberFormatException, which produceDataset does not catch.
						ds.setValue(
								threeDPieValue,
								NumberUtils.createDouble(dbRow.getColumns()
										.get(0).getUntypeData().toString()));
					}
					else{
						ds.setValue(
								(Comparable) dbRow.getColumns().get(1).getUntypeData(),
								NumberUtils.createDouble(dbRow.getColumns()
										.get(0).getUntypeData().toString()));						
					}
				}
			}
		}
		return ds;
	}

	/**
	 * Builds one unnamed series with x taken from column 1 and y from column 0, both parsed as
	 * Float; both columns must hold numeric text.
	 */
	public XYSeriesCollection getXySeries(DBTable dbTable) {
		XYSeries xys = new XYSeries("");
		if (dbTable.getDbRows() != null && dbTable.getDbRows().size() > 0) {
			int colCnt = dbTable.getDbRows().get(0).getColumns().size();
			if (colCnt > 0 && colCnt >= 2) {
				for (DBRow dbRow : dbTable.getDbRows()) {
					xys.add(NumberUtils.createFloat(dbRow.getColumns().get(1)
							.getUntypeData().toString()), NumberUtils
							.createFloat(dbRow.getColumns().get(0).getUntypeData()
									.toString()));
				}
			}
		}
		return new XYSeriesCollection(xys);
	}

	/**
	 * The first row's column count decides the layout for every row. With exactly three columns,
	 * column 2 is the series (row key) and column 1 the category, so row (5, "Jan", "East") puts
	 * 5.0 at series "East", category "Jan". Otherwise column 1 is both keys, so each category is
	 * its own series.
	 */
	public DefaultCategoryDataset getCategoryDS(DBTable dbTable) {

		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		if (dbTable.getDbRows() != null && dbTable.getDbRows().size() > 0) {
			int colCnt = dbTable.getDbRows().get(0).getColumns().size();
			if (colCnt > 0 && colCnt >= 2) {
				for (DBRow dbRow : dbTable.getDbRows()) {
					if (colCnt == 3){
						ds.addValue(
								NumberUtils.createDouble(dbRow.getColumns().get(0)
										.getUntypeData().toString()),
								(Comparable) dbRow.getColumns().get(2).getUntypeData(),
								(Comparable) dbRow.getColumns().get(1).getUntypeData());
					}
					else{
						ds.addValue(
								NumberUtils.createDouble(dbRow.getColumns().get(0)
										.getUntypeData().toString()),
								(Comparable) dbRow.getColumns().get(1).getUntypeData(),
								(Comparable) dbRow.getColumns().get(1).getUntypeData());						
					}
				}
			}
		}
		return ds;
	}

	/**
	 * Parses column 1 as a date with a pattern derived from the table's format string and adds
	 * column 0 as the value for that period.
	 */
	public TimeSeriesCollection getTimeSeries(DBTable dbTable)
			throws ParseException {
		TimeSeries ts = new TimeSeries("");

		if (dbTable.getDbRows() != null && dbTable.getDbRows().size() > 0) {
			// The format string is read by letter: Y year, m month, d day, H hour, i minute, s
			// second.
			String pattern = dbTable.getStnDateFmt();
			String datePattern = getDatePattern(pattern);
			int colCnt = dbTable.getDbRows().get(0).getColumns().size();

			// Now reformat that string into a real java.util.Date object.
			SimpleDateFormat format = new SimpleDateFormat(datePattern);
			Date newDate = null;

			// The finest unit present picks the period class, testing s, then i, H, d, m, Y. With
			// none of these letters the unnamed series from above is kept and no row is added.
			if (StringUtils.contains(pattern, "s")) {
				ts = new TimeSeries("Second", Second.class);
			} else if (StringUtils.contains(pattern, "i")) {
				ts = new TimeSeries("Minute", Minute.class);
			} else if (StringUtils.contains(pattern, "H")) {
				ts = new TimeSeries("Hour", Hour.class);
			} else if (StringUtils.contains(pattern, "d")) {
				ts = new TimeSeries("Day", Day.class);
			} else if (StringUtils.contains(pattern, "m")) {
				ts = new TimeSeries("Month", Month.class);
			} else if (StringUtils.contains(pattern, "Y")) {
				ts = new TimeSeries("year", Year.class);
			}
			if (colCnt > 0 && colCnt >= 2) {
				for (DBRow dbRow : dbTable.getDbRows()) {
					try {
						newDate = format.parse(dbRow.getColumns().get(1)
								.getUntypeData().toString());

						// TimeSeries.add throws a SeriesException when a period already exists, so
						// two rows that fall into the same second, minute, hour, day, month or
						// year stop the build.
						if (StringUtils.contains(pattern, "s")) {
							ts.add(new Second(newDate), NumberUtils
									.createDouble(dbRow.getColumns().get(0)
											.getUntypeData().toString()));
						} else if (StringUtils.contains(pattern, "i")) {
							ts.add(new Minute(newDate), NumberUtils
									.createDouble(dbRow.getColumns().get(0)
											.getUntypeData().toString()));
						} else if (StringUtils.contains(pattern, "H")) {
							ts.add(new Hour(newDate), NumberUtils
									.createDouble(dbRow.getColumns().get(0)
											.getUntypeData().toString()));
						} else if (StringUtils.contains(pattern, "d")) {
							ts.add(new Day(newDate), NumberUtils
									.createDouble(dbRow.getColumns().get(0)
											.getUntypeData().toString()));
						} else if (StringUtils.contains(pattern, "m")) {
							ts.add(new Month(newDate), NumberUtils
									.createDouble(dbRow.getColumns().get(0)
											.getUntypeData().toString()));
						} else if (StringUtils.contains(pattern, "Y")) {
							ts.add(new Year(newDate), NumberUtils
									.createDouble(dbRow.getColumns().get(0)
											.getUntypeData().toString()));
						}
					} catch (ParseException e) {
						// Rethrown with the date pattern as its message and offset 0;
						// produceDataset catches it and returns null.
						throw new ParseException(datePattern, 0);
					}
				}
			}
		}
		return new TimeSeriesCollection(ts);
	}

	/**
	 * Translates the letter-based format into a SimpleDateFormat pattern. Example: letters Y, m,
	 * d, H, i give "yy/MM/dd HH:mm"; a separator is only added when the next unit is present.
	 */
	private String getDatePattern(String pattern) {
		StringBuffer sb = new StringBuffer();

		if (StringUtils.contains(pattern, "Y")) {
			sb.append("yy");
			if (StringUtils.contains(pattern, "m"))
				sb.append("/");
		}
		if (StringUtils.contains(pattern, "m")) {
			sb.append("MM");
			if (StringUtils.contains(pattern, "d"))
				sb.append("/");
		}
		if (StringUtils.contains(pattern, "d"))
			sb.append("dd");

		// A single space separates the date part from any time part.
		if (StringUtils.contains(pattern, "H")
				|| StringUtils.contains(pattern, "i")
				|| StringUtils.contains(pattern, "s"))
			sb.append(" ");

		if (StringUtils.contains(pattern, "H")) {
			sb.append("HH");
			if (StringUtils.contains(pattern, "i"))
				sb.append(":");
		}
		if (StringUtils.contains(pattern, "i")) {
			sb.append("mm");
			if (StringUtils.contains(pattern, "s"))
				sb.append(":");
		}
		if (StringUtils.contains(pattern, "s"))
			sb.append("ss");

		return sb.toString();
	}

	/**
	 * Reads "type" and the table from the "dataset" map in params, updates the shared flags and
	 * preferences, and dispatches to a builder. An unrecognised type or a failed date parse
	 * returns null.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Object produceDataset(Map params) {
		String typeGenre = (String) params.get("type");
		Map<DefaultPieDataset, DBTable> dataMap = (LinkedHashMap<DefaultPieDataset, DBTable>) params.get("dataset");
		// The lookup by the "dbTable" string works because generic types are erased at runtime;
		// the map must hold the table under that key.
		DBTable dbTable = dataMap.get("dbTable");
		
		/* Are we setting boolean to hide chart labels under certain conditions (i.e over 10 labels)*/
		if(params.get("hideLabelIfOver10") != null){
			String hideLabelIfOver10 = (String) params.get("hideLabelIfOver10");
			// Any value other than "true" leaves the flag as it was.
			if(hideLabelIfOver10.equals("true")){
				setHideLegendIfOver10(true);
			}
		}
		
		/* Any chart preferences associated with the portlet? */
		Map<String, String[]> prefsMap = (HashMap<String, String[]>) params.get("prefsMap");
		// These preferences are ignored by getChartPreferences whenever portletPreferences is set.
		if(prefsMap != null){
			setChartPreferences(prefsMap);
		}

		Object o = null;
		try {
			// A missing "type" parameter throws NullPointerException here, outside the
			// ParseException handler.
			if (typeGenre.equals("PIE3D")) {
				
				/* is this a eltime transaction? */
				if (params.get("txn_eltime") != null){
					// Only PIE3D reads txn_eltime. A Boolean is used as is and a String goes
					// through Boolean.parseBoolean, so anything but "true" in any case gives
					// false; other types keep the current flag, which also carries into later PIE
					// charts since that branch never resets it.
					Object eltime = params.get("txn_eltime");
					if (eltime instanceof Boolean){
						setTxn_eltime((Boolean) eltime);
					}
					else if (eltime instanceof String){
						setTxn_eltime(Boolean.parseBoolean((String) eltime));
					}
				}
				
				o = getPieDS(dbTable);
			}
			
			else if(typeGenre.equals("PIE")){
				o = getPieDS(dbTable);
			}

			else if (typeGenre.equals("XY")) {
				// XY, VERTICALXYBAR, AREAXY and SCATTER all share the single-series XY dataset.
				o = getXySeries(dbTable);
			}
			else if (typeGenre.equals("VERTICALXYBAR")) {
				o = getXySeries(dbTable);
			}
			else if (typeGenre.equals("AREAXY")) {
				o = getXySeries(dbTable);
			}
			else if (typeGenre.equals("SCATTER")) {
				o = getXySeries(dbTable);
			}
			
			/* Category plot */
			else if (typeGenre.equals("STACKEDAREA")) {
				// Every category chart type shares one dataset layout.
				o = getCategoryDS(dbTable);
			}
			else if (typeGenre.equals("VERTICALBAR3D")) {
				o = getCategoryDS(dbTable);
			}
			else if (typeGenre.equals("VERTICALBAR")) {
				o = getCategoryDS(dbTable);
			}
			else if (typeGenre.equals("STACKEDVERTICALBAR3D")) {
				o = getCategoryDS(dbTable);
			}
			else if (typeGenre.equals("STACKEDVERTICALBAR")) {
				o = getCategoryDS(dbTable);
			}
			else if (typeGenre.equals("STACKEDHORIZONTALBAR")) {
				o = getCategoryDS(dbTable);
			}
			else if (typeGenre.equals("LINE")) {
				o = getCategoryDS(dbTable);
			}
			else if (typeGenre.equals("HORIZONTALBAR3D")) {
				o = getCategoryDS(dbTable);
			}
			else if (typeGenre.equals("HORIZONTALBAR")) {
				o = getCategoryDS(dbTable);
			}
			else if (typeGenre.equals("AREA")) {
				o = getCategoryDS(dbTable);
			}
			
			else if (typeGenre.equals("TIMESERIES")) {
				o = getTimeSeries(dbTable);
			}

		} catch (ParseException e) {
			// Only the printed stack trace remains; o stays null.
			e.printStackTrace();
		}

		return o;
	}

	/**
	 * Yields "value , category", e.g. "5.0 , Jan", HTML-escaped for the image map.
	 */
	@Override
	public String generateToolTip(CategoryDataset dataset, int key, int catIndex) {
		String toolTip = dataset.getValue(key, catIndex) + " , "
				+ dataset.getColumnKey(catIndex);
		return StringEscapeUtils.escapeHtml(toolTip);
	}

	/**
	 * Yields "x , y" for the item, e.g. "3.0 , 7.5", HTML-escaped.
	 */
	@Override
	public String generateToolTip(XYDataset dataset, int key, int xyIndex) {
		String toolTip = dataset.getXValue(key, xyIndex) + " , "
				+ dataset.getYValue(key, xyIndex);
		return StringEscapeUtils.escapeHtml(toolTip);
	}

	/**
	 * In elapsed-time mode shows the label part of the key and the formatted time; otherwise
	 * "label = value", e.g. "Alpha = 42.0".
	 */
	@Override
	public String generateToolTip(PieDataset dataset, Comparable key, int pieIndex) {
		String toolTip = "";
		if (isTxn_eltime()) {
			String value = DateUtil
					.formatTimeString(dataset.getValue(pieIndex).longValue(),
							LocaleContextHolder.getLocale());
			if (key.toString().contains("\u001F")) {
				toolTip = key.toString().split("\u001F")[0];
				toolTip = toolTip + " " + value;
			}
		} else {
			String predicate = key + "";
			if (key.toString().contains("\u001F")) {
				predicate = key.toString().split("\u001F")[0];
			}
			toolTip = predicate + " = " + dataset.getValue(key);
		}

		return StringEscapeUtils.escapeHtml(toolTip);
	}

	@Override
	public String generateLink(Object dataset, Object categoryCombo) {

		String[] splitStr = categoryCombo.toString().split("::");
		String category = splitStr[0];
		if (category.contains("\u001F")) {
			category = category.split("\u001F")[1];
			if (category.contains("\u001D")) {
				category = category.split("\u001D")[0];
			}
		}
		String portletId = splitStr[1];
		// Quotes are backslash-escaped before HTML escaping so the value stays inside the
		// single-quoted JavaScript argument.
		if (category != null)
			category = category.replace("'", "\\'");
		String url = "javascript:detailView('%CAT%','%PID%',null)";
		url = url.replace("%CAT%", StringEscapeUtils.escapeHtml(category));
		url = url.replace("%PID%", portletId);

		return url;
	}

	/**
	 * Builds a link with the category, portlet id and the series row key. Example: "Jan::p7" with
	 * series "East" gives javascript:detailView('Jan','p7','East').
	 */
	@Override
	public String generateLink(Object data, int series, Object catGrp) {
		CategoryDataset dataset = (CategoryDataset) data;
		String[] splitStr = catGrp.toString().split("::");
		String category = splitStr[0];
		String portletId = splitStr[1];
		String subCategory = dataset.getRowKey(series).toString();

		if (category != null)
			category = category.replace("'", "\\'");

		if (subCategory != null)
			subCategory = subCategory.replace("'", "\\'");

		String url = "javascript:detailView('%CAT%','%PID%','%SCAT%')";
		url = url.replace("%CAT%", StringEscapeUtils.escapeHtml(category));
		url = url.replace("%PID%", portletId);
		// The sub-category is filled only when initMetaData recorded a third column name;
		// otherwise an empty string is passed.
		url = url.replace("%SCAT%",
				getSubDataMetaData() != null ? StringEscapeUtils
						.escapeHtml(subCategory) : "");
		return url;
	}

	@Override
	public String generateLink(Object object, int series, int item) {
		// The item is identified only by the object's string form, split as "value::portletId";
		// series and item are not used.
		String[] splitStr = object.toString().split("::");
		String dataset = splitStr[0];
		String portletId = splitStr[1];
		if (dataset != null)
			dataset = dataset.replace("'", "\\'");
		String url = "javascript:detailView('%CAT%','%PID%',null)";
		url = url.replace("%CAT%", StringEscapeUtils.escapeHtml(dataset));
		url = url.replace("%PID%", portletId);

		return url;
	}

	/**
	 * Returns a fresh map of 25 paints keyed 0 to 24; start and end colours match, so each paint
	 * fills with a solid colour.
	 */
	public Map<Integer, GradientPaint> ColorPalette() {

		Map<Integer, GradientPaint> colorPalette = new HashMap<Integer, GradientPaint>();
		colorPalette.put(0, new GradientPaint(50, -50, Color.lightGray, 100,
				500, Color.lightGray, false));
		colorPalette.put(1, new GradientPaint(50, -50, Color.BLUE, 100, 500,
				Color.BLUE, false));
		colorPalette.put(2, new GradientPaint(50, -50, Color.ORANGE, 100, 500,
				Color.ORANGE, false));
		colorPalette.put(3, new GradientPaint(50, -50, Color.RED, 100, 500,
				Color.RED, false));
		colorPalette.put(4, new GradientPaint(50, -50, Color.BLACK, 100, 500,
				Color.BLACK, false));
		colorPalette.put(5, new GradientPaint(50, -50, Color.GRAY, 100, 500,
				Color.GRAY, false));
		colorPalette.put(6, new GradientPaint(50, -50, Color.GREEN, 100, 500,
				Color.GREEN, false));
		colorPalette.put(7, new GradientPaint(50, -50, Color.CYAN, 100, 500,
				Color.CYAN, false));
		colorPalette.put(8, new GradientPaint(50, -50, Color.YELLOW, 100, 500,
				Color.YELLOW, false));
		colorPalette.put(9, new GradientPaint(50, -50, Color.DARK_GRAY, 100,
				500, Color.DARK_GRAY, false));
		colorPalette.put(10, new GradientPaint(50, -50, Color.MAGENTA, 100,
				500, Color.MAGENTA, false));
		colorPalette.put(11, new GradientPaint(50, -50, Color.PINK, 100, 500,
				Color.PINK, false));
		colorPalette.put(12, new GradientPaint(50, -50, new Color(250, 235,
				215), 100, 500, new Color(250, 235, 215), false));
		colorPalette.put(13, new GradientPaint(50, -50, new Color(127, 255,
				212), 100, 500, new Color(127, 255, 212), false));
		colorPalette.put(14, new GradientPaint(50, -50, new Color(255, 228,
				196), 100, 500, new Color(255, 228, 196), false));
		colorPalette.put(15, new GradientPaint(50, -50, new Color(165, 42, 42),
				100, 500, new Color(165, 42, 42), false));
		colorPalette.put(16, new GradientPaint(50, -50, new Color(95, 158, 160),
				100, 500, new Color(95, 158, 160), false));
		colorPalette.put(17, new GradientPaint(50, -50, new Color(127, 255, 0),
				100, 500, new Color(127, 255, 0), false));
		colorPalette.put(18, new GradientPaint(50, -50, new Color(255, 127, 80),
				100, 500, new Color(255, 127, 80), false));
		colorPalette.put(19, new GradientPaint(50, -50, new Color(100, 149,
				237), 100, 500, new Color(100, 149, 237), false));
		colorPalette.put(20, new GradientPaint(50, -50, new Color(255, 140, 0),
				100, 500, new Color(255, 140, 0), false));
		colorPalette.put(21, new GradientPaint(50, -50,
				new Color(153, 50, 204), 100, 500, new Color(153, 50, 204),
				false));
		colorPalette.put(22, new GradientPaint(50, -50, new Color(0, 255, 127),
				100, 500, new Color(0, 255, 127), false));
		colorPalette.put(23, new GradientPaint(50, -50, new Color(255, 99, 71),
				100, 500, new Color(255, 99, 71), false));
		colorPalette.put(24, new GradientPaint(50, -50, new Color(70, 130, 180),
				100, 500, new Color(70, 130, 180), false));

		return colorPalette;

	}

	/**
	 * Returns one paint per section, from the colorPointKey preference if present, otherwise from
	 * random palette picks. With no preferences at all it returns an empty list and callers leave
	 * the default colours.
	 */
	public List<GradientPaint> getColorSchemes(int sections) {
		Random random = new Random();
		List<GradientPaint> cSelections = new ArrayList<GradientPaint>();
		Map<String, String> colors = new HashMap<String, String>();
		Map<Integer, GradientPaint> colorPalette = ColorPalette();
		Map<String, String[]> prefs = getChartPreferences();
		String[] colorKey = null;

		if (prefs != null) {
			colorKey = prefs.get("colorPointKey");
			if (colorKey != null) {
				// Only the first preference value is used, split on "~" into "r,g,b" entries:
				// "255,0,0~0,128,0" colours section 0 red and section 1 green.
				String[] colorKeyParts = colorKey[0].split("~");
				for (int i = 0; i < colorKeyParts.length; i++) {
					colors.put("colorPointKey" + i, colorKeyParts[i]);
				}
			}
			/* Make each color unique */
			Map<Integer, String> uniqueness = new LinkedHashMap<Integer, String>();

			for (int i = 0; i < sections; i++) {

				if (colorKey != null) {
					// A missing entry for this section (NullPointerException), a non-numeric part
					// or a component outside 0 to 255 falls through to the catch and a random
					// colour.
					try{
						String[] cGradients = colors.get("colorPointKey" + i)
								.split(",");
						cSelections.add(new GradientPaint(50, -50, new Color(
								Integer.parseInt(cGradients[0]),
								Integer.parseInt(cGradients[1]),
								Integer.parseInt(cGradients[2])), 100, 500,
								new Color(Integer.parseInt(cGradients[0]),
										Integer.parseInt(cGradients[1]),
										Integer.parseInt(cGradients[2])), false));						
					}
					catch(Exception outOfRangeEx){
						// nextInt(255) yields 0 to 254 for each component.
						int r = random.nextInt(255);
						int g = random.nextInt(255);
						int b = random.nextInt(255);
						cSelections.add(new GradientPaint(50, -50, new Color(
								r, g, b), 100, 500, new Color(r, g, b), false));
					}
				} 
				else {
					/* Random apply color gradient */
					GradientPaint gp = colorPalette.get(random.nextInt(colorPalette.size()));
					int r = gp.getColor2().getRed();
					int g = gp.getColor2().getGreen();
					int b = gp.getColor2().getBlue();
					// Picks are compared by the sum of their components, so Color.BLUE and
					// Color.RED both give 255 and count as the same colour.
					Integer ukey = r + g + b;

					boolean unique = false;
					uniqueness.put(ukey, null);
					int attempts = 20;
					while (!unique) {
						// Retries while the set of seen sums has not reached i + 1 entries, up to
						// 20 attempts; section 5 accepts its first pick. The last pick is used
						// even if it repeats.
						if (uniqueness.size() != i + 1 && i != 5
								&& attempts != 0) {
							
							gp = colorPalette.get(random.nextInt(colorPalette.size()));
							r = gp.getColor2().getRed();
							g = gp.getColor2().getGreen();
							b = gp.getColor2().getBlue();
							ukey = r + g + b;
							uniqueness.put(ukey, null);
						} else {
							unique = true;
						}
						attempts--;
					}

					cSelections
							.add(new GradientPaint(50, -50, new Color(r, g, b),
									100, 500, new Color(r, g, b), false));
				}
			}
		}
		return cSelections;
	}

	/**
	 * Styles the rendered chart by the "chartType" parameter. Types matching no branch, such as
	 * LINE and TIMESERIES, get only the transparent chart background.
	 */
	public void processChart(Object chart, Map params) {
		
		/* What type of chart are we dealing with?*/
		String chartType = (String) params.get("chartType");

		JFreeChart jChart = (JFreeChart) chart;
		// Alpha 0 makes the chart background fully transparent.
		jChart.setBackgroundPaint(new Color(255, 255, 255, 0));

		if (chartType.equals("PIE3D")) {
			
			PiePlot plot = (PiePlot3D) jChart.getPlot();
			LegendItemCollection lic = plot.getLegendItems();
			// One paint is requested per legend item, so section i gets scheme i.
			List<GradientPaint> colorSchemes = getColorSchemes(lic
					.getItemCount());
			/* Apply all the color selections */
			if (colorSchemes != null && colorSchemes.size() > 0) {
				for (int i = 0; i < lic.getItemCount(); i++) {
					plot.setSectionPaint(i, colorSchemes.get(i));
				}
			}
			plot.setBaseSectionOutlinePaint(Color.WHITE);
			plot.setBackgroundPaint(new Color(255, 255, 255, 0));
			plot.setStartAngle(290);
			plot.setDirection(Rotation.CLOCKWISE);
			plot.setForegroundAlpha(0.6f);
			plot.setOutlinePaint(Color.LIGHT_GRAY);
			plot.setCircular(true);
			plot.setNoDataMessage(LocalizedText.getLocalizedString(
					"EMPTY_CHART_CFG", LocaleContextHolder.getLocale()));
			// Uses the flag left by produceDataset for this instance's latest PIE3D dataset.
			if (txn_eltime) {
				plot.setLabelGenerator(new CustomLabelGenerator());
			}
			// Runs after the elapsed-time generator, so hiding labels wins over it.
			if (isHideLegendIfOver10()) {
				plot.setLabelLinksVisible(false);
				plot.setLabelGenerator(null);
				plot.setInteriorGap(0.0);
			}
		} else if (chartType.equals("PIE")) {
			PiePlot plot = (PiePlot) jChart.getPlot();

			LegendItemCollection lic = plot.getLegendItems();
			List<GradientPaint> colorSchemes = getColorSchemes(lic
					.getItemCount());
			/* Apply all the color selections */
			if (colorSchemes != null && colorSchemes.size() > 0) {
				for (int i = 0; i < lic.getItemCount(); i++) {
					plot.setSectionPaint(i, colorSchemes.get(i));
				}
			}

			plot.setBaseSectionOutlinePaint(Color.WHITE);
			plot.setBackgroundPaint(new Color(255, 255, 255, 0));
			plot.setStartAngle(290);
			plot.setDirection(Rotation.CLOCKWISE);
			plot.setForegroundAlpha(0.5f);
			plot.setOutlinePaint(Color.LIGHT_GRAY);
			plot.setCircular(true);
			plot.setNoDataMessage(LocalizedText.getLocalizedString(
					"EMPTY_CHART_CFG", LocaleContextHolder.getLocale()));
		}
		/* XYPlot chart */
		else if (chartType.contains("XY") || chartType.contains("SCATTER")) {
			// AREAXY and VERTICALXYBAR contain "XY" and match here before the AREA and BAR test
			// below, so they are styled as XYPlots.
			XYPlot plot = (XYPlot) jChart.getPlot();
			XYItemRenderer renderer = plot.getRenderer();
			LegendItemCollection lic = plot.getLegendItems();
			List<GradientPaint> colorSchemes = getColorSchemes(lic
					.getItemCount());
			/* Apply all the color selections */
			if (colorSchemes != null && colorSchemes.size() > 0) {
				for (int i = 0; i < lic.getItemCount(); i++) {
					renderer.setSeriesPaint(i, colorSchemes.get(i));
				}
			}

			plot.setOutlinePaint(Color.WHITE);
			plot.setBackgroundPaint(new Color(255, 255, 255, 0));
			plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
			plot.setNoDataMessage(LocalizedText.getLocalizedString(
					"EMPTY_CHART_CFG", LocaleContextHolder.getLocale()));
		}

		/* Category plot */
		else if (chartType.contains("BAR") || chartType.contains("AREA")) {
			// Covers STACKEDAREA, AREA and every BAR type; the renderer cast follows the AREA test
			// below.
			CategoryPlot plot = (CategoryPlot) jChart.getPlot();
			plot.getDomainAxis();
			LegendItemCollection lic = plot.getLegendItems();
			List<GradientPaint> colorSchemes = getColorSchemes(lic
					.getItemCount());

			if (chartType.contains("AREA")) {
				AreaRenderer renderer = (AreaRenderer) plot.getRenderer();
				/* Apply all the color selections */
				if (colorSchemes != null && colorSchemes.size() > 0) {
					for (int i = 0; i < lic.getItemCount(); i++) {
						renderer.setSeriesPaint(i, colorSchemes.get(i));
					}
				}
			} else {
				BarRenderer renderer = (BarRenderer) plot.getRenderer();
				/* Apply all the color selections */
				if (colorSchemes != null && colorSchemes.size() > 0) {
					for (int i = 0; i < lic.getItemCount(); i++) {
						renderer.setSeriesPaint(i, colorSchemes.get(i));
					}
				}
			}
			plot.setForegroundAlpha(0.6f);
			plot.setOutlinePaint(Color.WHITE);
			plot.setBackgroundPaint(new Color(255, 255, 255, 0));
			plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
			plot.setNoDataMessage(LocalizedText.getLocalizedString(
					"EMPTY_CHART_CFG", LocaleContextHolder.getLocale()));
		}

	}

	/**
	 * Returning true makes Cewolf rebuild the dataset on every request instead of reusing a cached
	 * one.
	 */
	@Override
	public boolean hasExpired(Map params, Date since) {
		return true;
	}

	@Override
	public String getProducerId() {
		return null;
	}

	public void setCntMetaData(String cntMD) {
		this.cntMD = cntMD;
	}

	public String getCntMetaData() {
		return cntMD;
	}

	public void setCnt(String cnt) {
		this.cnt = cnt;
	}

	public Object getCnt() {
		return cnt;
	}

	public void setDataMetaData(String dataMD) {
		this.dataMD = dataMD;
	}

	public String getDataMetaData() {
		return dataMD;
	}

	public void setData(String data) {
		this.data = data;
	}

	public Object getData() {
		return data;
	}

	public void setSubDataMetaData(String subDataMD) {
		this.subDataMD = subDataMD;
	}

	public String getSubDataMetaData() {
		return subDataMD;
	}

	public void setSubData(String subData) {
		this.subData = subData;
	}

	public Object getSubData() {
		return subData;
	}

	public PortletPreferences getPortletPreferences() {
		return portletPreferences;
	}

	public void setPortletPreferences(PortletPreferences portletPreferences) {
		this.portletPreferences = portletPreferences;
	}

	/**
	 * A set PortletPreferences overrides any map passed through setChartPreferences or
	 * produceDataset.
	 */
	public Map<String, String[]> getChartPreferences() {
		if (getPortletPreferences() != null) {
			return portletPreferences.getMap();
		}
		return chartPreferences;
	}

	public void setChartPreferences(Map<String, String[]> chartPreferences) {
		this.chartPreferences = chartPreferences;
	}

	public boolean isHideLegendIfOver10() {
		return hideLegendIfOver10;
	}

	public void setHideLegendIfOver10(boolean hideLegendIfOver10) {
		this.hideLegendIfOver10 = hideLegendIfOver10;
	}

	public boolean isTxn_eltime() {
		return txn_eltime;
	}

	public void setTxn_eltime(boolean txn_eltime) {
		this.txn_eltime = txn_eltime;
	}

	static class CustomLabelGenerator implements PieSectionLabelGenerator {

		@Override
		public String generateSectionLabel(PieDataset dataset, Comparable key) {

			String value = DateUtil.formatTimeString(dataset.getValue(key)
					.longValue(), LocaleContextHolder.getLocale());
			Comparable displayableKey = key;
			if (key.toString().contains("\u001F")) {
				displayableKey = key.toString().split("\u001F")[0];
			}
			String toolTip = displayableKey + " = " + value;

			return toolTip;
		}

		@Override
		public AttributedString generateAttributedSectionLabel(
				PieDataset dataset, Comparable key) {
			// The attributed form is always empty; only the plain label is produced.
			return new AttributedString("");
		}
	}

}
