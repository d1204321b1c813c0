/*
 * Builds a single-series cewolf time-series dataset of JVM memory in megabytes and styles its
 * chart like the three-series server stats producer. produceDataset stores the id, IP address,
 * count and a copy of the params in fields. generateLink and the getters read those fields
 * afterwards, so they depend on the last produceDataset call. Timestamps are parsed with a
 * SimpleDateFormat, and links point at the cluster chart path.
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

@SuppressWarnings({"rawtypes","serial"})
public class serverStatsMemDatasetProducer  implements ChartPostProcessor,DatasetProducer, XYToolTipGenerator, XYItemLinkGenerator, Serializable {

	static final long serialVersionUID = -3607708587838824432L;
	// Default id, the same text as the other stats producer's; produceDataset replaces it when the
	// params carry an "id" entry.
	private String id = "serverStatsDatasetProducer";
	private String count = "";
	private String ipaddress = "";
	private TimeSeriesCollection timeseriescol = new TimeSeriesCollection();
	private HashMap								paramsMap	= new HashMap();
	
	
	
	



	   public Object produceDataset(Map params) {
		   timeseriescol = new TimeSeriesCollection();
		   // The params are copied so getProducerParams reflects the last call even if the
		   // caller's map changes later.
		   paramsMap = new HashMap(params);
		   HashMap serverStatsMap = new HashMap();
		   if (params.get("id") != null)
			   id = (String)params.get("id");
		   
		   if (params.get("ipAddress") != null)
			   ipaddress = (String)params.get("ipAddress");
		   
		   // Rows follow the same layout as the server stats producer, but only index 0
		   // (timestamp) and index 2 (memory bytes) are read here.
		   if (params.get("timeseries") != null)
			   serverStatsMap = (HashMap)params.get("timeseries");

			if (params.get("count") != null)
				count = (String) params.get("count");

			// The stored timestamp as the database driver gives it (any fraction left unread).
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			// Shared by all rows, so the first bad timestamp plots at now plus 10 minutes and the
			// second at now plus 20.
			Calendar cal = Calendar.getInstance();
			ArrayList stats = null;

			TimeSeries timeseries1 = new TimeSeries(
					LocalizedText.getLocalizedString("CHARTLBL_JVM_MEM",LocaleContextHolder.getLocale()), FixedMillisecond.class);
			
			Iterator itr1 = serverStatsMap.keySet().iterator();

			while (itr1.hasNext()) {
				String key1 = (String) itr1.next();
				stats = (ArrayList) serverStatsMap.get(key1);
				if (stats != null) {
					Date date = null;
					try {
						date = formatter.parse((String) (stats.get(0)));
					} catch (Throwable th) {
						th.printStackTrace();
						// On a bad timestamp the fallback time steps forward by 10 minutes.
						cal.add(Calendar.MINUTE, 10);
						date = cal.getTime();
					}
					
					try
					{
						// The byte count is divided by 1000000 with integer division, so 1500000
						// becomes 1; a value that parseLong rejects is logged and the row adds no
						// point.
						if (stats.size() > 2 && TextUtil.isIntegralNumeric((String)(stats.get(2)))) {
							long value1 = Long.parseLong((String) stats.get(2));
							timeseries1.addOrUpdate(new FixedMillisecond(date), value1 / 1000000);
						}
					}
					catch (NumberFormatException nfe)
					{
						Log.warn(getClass(), " produceDataset() timeseries1 value invalid ", nfe);
					}
					
					
				}

			}
			// Memory becomes series 0, the only series in this dataset.
			timeseriescol.addSeries(timeseries1);


			timeseriescol.setDomainIsPointsInTime(true);
		return timeseriescol;
	   }

	   public String getProducerId() {
	      return id;
	   }
	   public String getProducerIpaddress() {
		      return ipaddress;
		   }
	   public HashMap getProducerParams() {
		      return paramsMap;
		   }


	   // Always returns true, so the dataset is rebuilt on every request.
	   public boolean hasExpired(Map params, Date since) {

	      return true;
	   }

	   // Same link format as the server stats producer, but it points at the cluster chart path
	   // with the stored IP address.
	   public String generateLink(Object data, int series, int item) {
	       SimpleDateFormat dateformat = new SimpleDateFormat(
	      "yyyy/MM/dd");
	       SimpleDateFormat timeformat = new SimpleDateFormat(
	      "HH:mm");
	       XYDataset dataset = (XYDataset)data;
	       Date d = new Date(((Long)dataset.getX(series,
	item)).longValue());
	       return  "/bridgegate/admin/servmgmt/clstr/chart?" +
	         "MODE=chart_wfs&SERVER_IP="+ipaddress+"&"+"START_DATE" + "=" +dateformat.format(d)+"&"+"START_TIME"+"="+timeformat.format(d);
	   }


	protected void finalize() throws Throwable {

	      super.finalize();
	   }

	// Shows the point's time as day, short month, year and 12-hour time, followed by its Y value.
	public String generateToolTip(XYDataset data, int series, int item) {

	      SimpleDateFormat dateformat = new SimpleDateFormat("dMMMyyyy h:mm a");
	      long dt = (long)data.getXValue(series, item);
	      Date d = new Date(dt);

	      return " "+dateformat.format(d)+" Value="+data.getYValue(series,item);
	   }


	// The count used here comes only from the params passed to this method.
	public void processChart(Object chart, Map params) {
		String count = "";

		if (params != null) {
			if (params.get("count") != null)
				count = (String) params.get("count");


			JFreeChart jfc = (JFreeChart) chart;
			XYPlot plot = (XYPlot) jfc.getPlot();


			plot.setRenderer(new StandardXYItemRenderer(
					StandardXYItemRenderer.SHAPES_AND_LINES));
			
			// Every entry is red, so when count is "1" the memory series is drawn red; the paints
			// for indices 1 and 2 name series this dataset does not produce.
			Color colors[] = new Color[]{Color.RED, Color.RED, Color.RED, Color.RED, Color.RED};

			StandardXYItemRenderer renderer = (StandardXYItemRenderer) plot
					.getRenderer();
			if (renderer != null) {
				if (count.equalsIgnoreCase("1")) {
					renderer.setSeriesPaint(0, colors[0]);
					renderer.setSeriesPaint(1, colors[1]);
					renderer.setSeriesPaint(2, colors[2]);
					
				}
				
				// Centres a 3-by-3 marker on each point and makes the markers visible.
				renderer.setBaseShape(new Rectangle(-1, -1, 3, 3));
				renderer.setShape(new Rectangle(-1, -1, 3, 3));
				renderer.setBaseShapesVisible(true);
			}
			

			// Hourly ticks with vertical day-month hour:minute labels replace the default domain
			// axis.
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
