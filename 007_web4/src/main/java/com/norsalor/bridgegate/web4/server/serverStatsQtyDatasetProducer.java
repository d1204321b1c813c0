/*
 * Builds a two-series time chart of per-timestamp counts for one server, and supplies its
 * tooltips, click links and styling as a cewolf producer. produceDataset reads each list in the
 * "timeseries" param map and turns it into points keyed by the timestamp at index 0. Transaction
 * counts come from index 5 and schedule counts from index 4. The method also stores the ipAddress
 * and a copy of the params in fields. generateLink reads that stored address later, so links
 * follow the most recent produceDataset call. processChart runs on the rendered chart to set point
 * shapes, colors and an hourly date axis.
 */
package com.norsalor.bridgegate.web4.server;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.XYItemLinkGenerator;
import de.laures.cewolf.tooltips.XYToolTipGenerator;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.data.time.FixedMillisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.springframework.context.i18n.LocaleContextHolder;

public class serverStatsQtyDatasetProducer implements DatasetProducer,
		XYToolTipGenerator, XYItemLinkGenerator, ChartPostProcessor,
		Serializable {

	static final long serialVersionUID = -3607708587838824432L;
	private String id = "serverStatsDatasetProducer";
	private String count = "";
    private String ipaddress = "";
	/**
	 * Replaced on every produceDataset call, so each chart starts from empty series and never
	 * keeps points from earlier requests.
	 */
	private TimeSeriesCollection timeseriescol = new TimeSeriesCollection();
	private HashMap paramsMap = new HashMap();

	@Override
	public Object produceDataset(final Map params) {
		
		this.timeseriescol = new TimeSeriesCollection();
		// Copying means later puts or removes on the caller's map do not change what
		// getProducerParams returns.
		this.paramsMap = new HashMap(params);
		HashMap serverStatsMap = new HashMap();

		if (params.get("id") != null)
			this.id = (String) params.get("id");

		if (params.get("ipAddress") != null)
			this.ipaddress = (String) params.get("ipAddress");
		
		if (params.get("timeseries") != null)
			serverStatsMap = (HashMap) params.get("timeseries");
		if (params.get("count") != null)
			this.count = (String) params.get("count");
		
		// The stored timestamp as the database driver gives it (yyyy-MM-dd HH:mm:ss, any fraction
		// after it left unread).
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		// Starts at the current time and is only read as the fallback date below. Each use moves
		// it forward, so a run of bad timestamps gives distinct points instead of piling onto one.
		Calendar cal = Calendar.getInstance();
		ArrayList stats = null;

		final TimeSeries timeseries2 = new TimeSeries(
				LocalizedText.getLocalizedString("CHARTLBL_TRANSACTIONS",
						LocaleContextHolder.getLocale()),
				FixedMillisecond.class);
		final TimeSeries timeseries3 = new TimeSeries(
				LocalizedText.getLocalizedString("CHARTLBL_SCHEDULES",
						LocaleContextHolder.getLocale()),
				FixedMillisecond.class);

		// HashMap iteration is unordered, but a TimeSeries keeps its items sorted by time, so the
		// plotted line does not depend on key order.
		Iterator itr1 = serverStatsMap.keySet().iterator();
		while (itr1.hasNext()) {

			String key1 = (String) itr1.next();
			stats = (ArrayList) serverStatsMap.get(key1);

			// A key mapped to null contributes no points to either series.
			if (stats != null) {

				Date date = null;
				
				try {
					date = formatter.parse((String) stats.get(0));
				} catch (Throwable th) {
					th.printStackTrace();
					// unparseable timestamp: use a fallback time stepped forward by 10 minutes
					cal.add(Calendar.MINUTE, 10);
					date = cal.getTime();
				}

				try {
					// A list of five or fewer entries adds no transaction point. Text that fails
					// the numeric check is skipped silently, and the catch logs any value that
					// still fails Long.parseLong.
					if (stats.size() > 5) {
						
						if (TextUtil.isIntegralNumeric((String) stats.get(5))) {
							long value2 = Long.parseLong((String) stats.get(5));
							// addOrUpdate replaces an earlier value at the same millisecond, so
							// two entries with equal timestamps keep only the one seen last.
							timeseries2.addOrUpdate(new FixedMillisecond(date), value2);
						}
					}
				} catch (NumberFormatException nfe) {
					Log.warn(this.getClass()," produceDataset() timeseries2 value invalid ",nfe);
				}

				try {
					// Index 4, the schedule count, gets the same guards and feeds the second
					// series.
					if (stats.size() > 4) {
						if (TextUtil.isIntegralNumeric((String) stats.get(4))) {
							long value3 = Long.parseLong((String) stats.get(4));
							timeseries3.addOrUpdate(new FixedMillisecond(date), value3);
						}
					}
				} catch (NumberFormatException nfe) {
					Log.warn(this.getClass()," produceDataset() timeseries3 value invalid ",nfe);
				}
			}
		}
		
		// Adding order fixes the indexes: series 0 is transactions and series 1 is schedules, and
		// the color code in processChart addresses them by these numbers.
		timeseriescol.addSeries(timeseries2);
		timeseriescol.addSeries(timeseries3);
		timeseriescol.setDomainIsPointsInTime(true);

		return timeseriescol;
	}

	@Override
	public String getProducerId() {
		return this.id;
	}

	public String getProducerIpaddress() {
		return this.ipaddress;
	}

	public HashMap getProducerParams() {
		return this.paramsMap;
	}

	@Override
	public boolean hasExpired(final Map params, final Date since) {
		// Reporting expiry for any params makes cewolf call produceDataset again on every render
		// instead of reusing a cached dataset.
		return true;
	}

	@Override
	public String generateLink(Object data, int series, int item) {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd");
        SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm");

        XYDataset dataset = (XYDataset)data;
        // The x value is the point's epoch milliseconds. It is split into START_DATE (yyyy/MM/dd)
        // and START_TIME (HH:mm), so the link opens the workflow chart for the same server at that
        // minute.
        Date d = new Date(((Long) dataset.getX(series, item)).longValue());

		return "/bridgegate/admin/servmgmt/clstr/chart?MODE=chart_wfs&SERVER_IP=" + this.ipaddress + "&" +
                "START_DATE" + "=" + dateformat.format(d) + "&" +
                "START_TIME" + "=" + timeformat.format(d);
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();

	}

	@Override
	public String generateToolTip(XYDataset data, int series, int item) {

		SimpleDateFormat dateformat = new SimpleDateFormat("dMMMyyyy h:mm a");
		long dt = ((long) data.getXValue(series, item));
		Date d = new Date(dt);

		return " " + dateformat.format(d) + " Value=" + data.getYValue(series, item);

	}

	@Override
	public void processChart(Object chart, Map params) {
		String count="";
		
		// With null params nothing is restyled and the chart keeps its default look.
		if (params != null) {
		    if (params.get("count") != null)
		    		count = (String)params.get("count");

			JFreeChart jfc = (JFreeChart) chart;
			XYPlot plot = (XYPlot) jfc.getPlot();
			// Installs a fresh renderer, so the cast to StandardXYItemRenderer just below applies
			// to the object set here.
			plot.setRenderer(new StandardXYItemRenderer(StandardXYItemRenderer.SHAPES_AND_LINES));
			Color[] colors = { Color.BLUE, Color.GREEN, Color.BLACK, Color.GRAY,Color.CYAN };

			StandardXYItemRenderer renderer = (StandardXYItemRenderer) plot
					.getRenderer();
			if (renderer != null) {
				// Colors are fixed only when count equals "1", ignoring case. Any other value,
				// including an empty one, leaves the renderer's default series paints.
				if (count.equalsIgnoreCase("1")) {
					renderer.setSeriesPaint(0, colors[0]);
					renderer.setSeriesPaint(1, colors[1]);
					renderer.setSeriesPaint(2, colors[2]);
				}

				// A 3x3 square offset by -1,-1 marks each data item.
				renderer.setBaseShape(new Rectangle(-1, -1, 3, 3));
				renderer.setShape(new Rectangle(-1, -1, 3, 3));
				renderer.setBaseShapesVisible(true);
			}

			SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM HH:mm");
			DateAxis timeAxis = new DateAxis(LocalizedText.getLocalizedString(
					"CHARTLBL_DT_TM", LocaleContextHolder.getLocale()));
			timeAxis.setVerticalTickLabels(true);

			// One tick per hour, labelled day-month hour:minute. Passing false for
			// turnOffAutoSelect leaves auto tick selection on, so the axis can still choose a
			// coarser unit when hourly ticks would crowd.
			DateTickUnit dtu = new DateTickUnit(DateTickUnit.HOUR, 1, sdf1);
			timeAxis.setTickUnit(dtu, true, false);
			timeAxis.setTickLabelPaint(Color.BLUE);
			timeAxis.setAutoRange(true);
			timeAxis.setDateFormatOverride(sdf1);
			plot.setDomainAxis(timeAxis);
		}

	}

}
