/*
 * Builds a cewolf time-series dataset of server statistics and also styles the chart, supplies
 * tooltips and produces drill-down links. produceDataset reads a map of stat rows and plots three
 * series: JVM memory in megabytes, transactions and schedules. It also stores the id, IP address,
 * count and a copy of the params in fields. generateLink and the getters read those fields
 * afterwards, so they reflect the most recent produceDataset call. processChart separately swaps
 * in a shape-and-line renderer, sets colours and installs an hourly date axis.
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
import java.sql.Timestamp;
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

@SuppressWarnings({"rawtypes","serial"})
public class serverStatsDatasetProducer  implements ChartPostProcessor,DatasetProducer, XYToolTipGenerator, XYItemLinkGenerator, Serializable {

	static final long serialVersionUID = -3607708587838824432L;
	// Default id, replaced whenever the params carry an "id" entry.
	private String id = "serverStatsDatasetProducer";
	private String count = "";
	private String ipaddress = "";
	private TimeSeriesCollection timeseriescol = new TimeSeriesCollection();
	private HashMap								paramsMap	= new HashMap();
	
	
	
	



	   public Object produceDataset(Map params) {
		   // A new collection on each call keeps series from an earlier call out of the returned
		   // dataset.
		   timeseriescol = new TimeSeriesCollection();
		   // A copy of the incoming params is kept so getProducerParams returns what the last call
		   // received.
		   paramsMap = new HashMap(params);
		   HashMap serverStatsMap = new HashMap();
		   if (params.get("id") != null)
			   id = (String)params.get("id");
		   
		   if (params.get("ipAddress") != null)
			   ipaddress = (String)params.get("ipAddress");
		   
		   // Each map value is expected to be an ArrayList row: index 0 a timestamp string, index
		   // 2 memory in bytes, index 4 the schedule count, index 5 the transaction count.
		   if (params.get("timeseries") != null)
			   serverStatsMap = (HashMap)params.get("timeseries");

			if (params.get("count") != null)
				count = (String) params.get("count");

			// Starts at the current time and is shared across rows, so fallback times build up:
			// the first unparsable row plots at now plus 10 minutes, the second at now plus 20.
			Calendar cal = Calendar.getInstance();
			ArrayList stats = null;

			// Series names are localized for the locale held by LocaleContextHolder for the
			// current thread.
			TimeSeries timeseries1 = new TimeSeries(
					LocalizedText.getLocalizedString("CHARTLBL_JVM_MEM",LocaleContextHolder.getLocale()), FixedMillisecond.class);
			TimeSeries timeseries2 = new TimeSeries(
					LocalizedText.getLocalizedString("CHARTLBL_TRANSACTIONS",LocaleContextHolder.getLocale()), FixedMillisecond.class);
			TimeSeries timeseries3 = new TimeSeries(
					LocalizedText.getLocalizedString("CHARTLBL_SCHEDULES",LocaleContextHolder.getLocale()), FixedMillisecond.class);
			Iterator itr1 = serverStatsMap.keySet().iterator();

			// HashMap order is unspecified, but each point is placed by its own time, so the
			// result does not depend on iteration order.
			while (itr1.hasNext()) {
				String key1 = (String) itr1.next();
				stats = (ArrayList) serverStatsMap.get(key1);
				if (stats != null) {
					Date date = null;
					try {
						// The stored timestamp, with or without its fraction of a second.
						date = Timestamp.valueOf((String) (stats.get(0)));
					} catch (Throwable th) {
						th.printStackTrace();
						// When a timestamp fails to parse, a fallback time stepped forward by 10
						// minutes is used so the row still plots.
						cal.add(Calendar.MINUTE, 10);
						date = cal.getTime();
					}
					
					try
					{
						// The size check keeps a short row from failing on a missing index. Each
						// series has its own try block, so a value that Long.parseLong still
						// rejects is logged and skipped without dropping the row's other series.
						if (stats.size() > 2 && TextUtil.isIntegralNumeric((String)(stats.get(2)))) {
							long value1 = Long.parseLong((String) stats.get(2));
							// Converts bytes to whole megabytes by integer division; 268435456
							// becomes 268, and anything under 1000000 becomes 0. A second
							// value at an existing FixedMillisecond replaces the earlier one.
							timeseries1.addOrUpdate(new FixedMillisecond(date), value1 / 1000000);
						}
					}
					catch (NumberFormatException nfe)
					{
						Log.warn(getClass(), " produceDataset() timeseries1 value invalid ", nfe);
					}
					
					try
					{
						// Index 5 feeds the transactions series, while index 4 further down feeds
						// the schedules series.
						if (stats.size() > 5 && TextUtil.isIntegralNumeric((String)(stats.get(5)))) {
							long value2 = Long.parseLong((String) stats
									.get(5));
							timeseries2.addOrUpdate(new FixedMillisecond(date),
									value2);
						}
					}
					catch (NumberFormatException nfe)
					{
						Log.warn(getClass(), " produceDataset() timeseries2 value invalid ", nfe);
					}
					
					try
					{
						if (stats.size() > 4 && TextUtil.isIntegralNumeric((String)(stats.get(4)))) {
							long value3 = Long.parseLong((String) stats
									.get(4));
							timeseries3.addOrUpdate(new FixedMillisecond(date),
									value3);
						}
					}
					catch (NumberFormatException nfe)
					{
						Log.warn(getClass(), " produceDataset() timeseries3 value invalid ", nfe);
					}

				}

			}
			// Adding in this order makes memory series 0, transactions series 1 and schedules
			// series 2, which are the indices processChart colours red, blue and green.
			timeseriescol.addSeries(timeseries1);
			timeseriescol.addSeries(timeseries2);
			timeseriescol.addSeries(timeseries3);

			// Marks each X value as an exact point in time rather than the start of a period.
			timeseriescol.setDomainIsPointsInTime(true);
		return timeseriescol;
	   }

	   // Returns the id from the last produceDataset call, or the default before any call.
	   public String getProducerId() {
	      return id;
	   }
	   public String getProducerIpaddress() {
		      return ipaddress;
		   }
	   public HashMap getProducerParams() {
		      return paramsMap;
		   }


	   // Always reports the dataset as expired, so cewolf calls produceDataset again rather than
	   // reusing an earlier result.
	   public boolean hasExpired(Map params, Date since) {

	      return true;
	   }

	   // Reads the X value of the clicked point as epoch milliseconds and builds a stats chart
	   // URL. The URL carries the IP address stored by the last produceDataset call, the date as
	   // year/month/day and the time as 24-hour hour:minute.
	   public String generateLink(Object data, int series, int item) {
	       SimpleDateFormat dateformat = new SimpleDateFormat(
	      "yyyy/MM/dd");
	       SimpleDateFormat timeformat = new SimpleDateFormat(
	      "HH:mm");
	       XYDataset dataset = (XYDataset)data;
	       Date d = new Date(((Long)dataset.getX(series,
	item)).longValue());
	       return  "/bridgegate/admin/servmgmt/stats/chart?" +
	         "MODE=chart_wfs&SERVER_IP="+ipaddress+"&"+
	      "START_DATE" + "=" +dateformat.format(d)+"&"+"START_TIME"+"="+timeformat.format(d);
	       
	   }


	protected void finalize() throws Throwable {

	      super.finalize();
	   }

	// Formats the point's X milliseconds as day, short month, year and 12-hour time, followed by
	// its Y value.
	public String generateToolTip(XYDataset data, int series, int item) {

	      SimpleDateFormat dateformat = new SimpleDateFormat(
	      "dMMMyyyy h:mm a");
	      long dt = (long)data.getXValue(series, item);
	       Date d = new Date(dt);

	      return " "+dateformat.format(d)+" Value="+data.getYValue(series,item);
	   }


	// This local count shadows the field and is read from the params passed here, not from the
	// value stored by produceDataset.
	public void processChart(Object chart, Map params) {
		String count = "";

		if (params != null) {
			if (params.get("count") != null)
				count = (String) params.get("count");


			JFreeChart jfc = (JFreeChart) chart;
			XYPlot plot = (XYPlot) jfc.getPlot();


			// The new renderer is installed before it is read back, so the cast to
			// StandardXYItemRenderer below holds.
			plot.setRenderer(new StandardXYItemRenderer(
					StandardXYItemRenderer.SHAPES_AND_LINES));
			
			// Only the first three colours are ever assigned, one for each series produced.
			Color colors[] = new Color[]{Color.RED, Color.BLUE, Color.GREEN, Color.BLACK, Color.GRAY};

			StandardXYItemRenderer renderer = (StandardXYItemRenderer) plot
					.getRenderer();
			if (renderer != null) {
				// Fixed colours are set only when count equals "1" in any letter case; otherwise
				// the renderer's default paints are used.
				if (count.equalsIgnoreCase("1")) {
					renderer.setSeriesPaint(0, colors[0]);
					renderer.setSeriesPaint(1, colors[1]);
					renderer.setSeriesPaint(2, colors[2]);
					
				}
				
				// A 3-by-3 rectangle from -1,-1 puts the marker's centre on the data point.
				renderer.setBaseShape(new Rectangle(-1, -1, 3, 3));
				renderer.setShape(new Rectangle(-1, -1, 3, 3));
				renderer.setBaseShapesVisible(true);
			}
			

			// The axis uses hourly ticks with vertical day-month hour:minute labels, and the same
			// format overrides any automatic label format.
			SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM HH:mm");
			DateAxis timeAxis = new DateAxis(LocalizedText.getLocalizedString("CHARTLBL_DT_TM",LocaleContextHolder.getLocale()));
			
			timeAxis.setVerticalTickLabels(true);
			DateTickUnit dtu = new DateTickUnit(DateTickUnit.HOUR,1, sdf1);
			timeAxis.setTickUnit(dtu, true, false);
			timeAxis.setTickLabelPaint(Color.BLUE);
			timeAxis.setAutoRange(true);
			timeAxis.setDateFormatOverride(sdf1);
			plot.setDomainAxis(timeAxis);
			

		}

	}
}
