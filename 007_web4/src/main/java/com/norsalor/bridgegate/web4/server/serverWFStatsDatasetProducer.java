/*
 * Builds a bar chart for one server, with one bar for each key of the "timeseries" param map, and
 * supplies tooltips, click links and bar styling as a cewolf producer. produceDataset uses each
 * key as a category. The bar height is the integer at index 3 of that key's list, divided by 1000.
 * It also stores the ipAddress that generateLink later places in every link. processChart then
 * sets orientation, hidden category labels, and bar colors and sizes on the rendered chart.
 */
package com.norsalor.bridgegate.web4.server;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.CategoryItemLinkGenerator;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

public class serverWFStatsDatasetProducer implements DatasetProducer, CategoryToolTipGenerator, CategoryItemLinkGenerator, ChartPostProcessor, Serializable {

  private String id="serverWFStatsDatasetProducer";
  private String ipaddress="";
  /**
   * Rebuilt on each produceDataset call, so bars never carry over between requests.
   */
  private DefaultCategoryDataset dcds=null;
  private HashMap paramsMap = new HashMap();
  
	static final long serialVersionUID = -2431381343825982148L;
  
  public Object produceDataset(Map params) {

  	dcds = new DefaultCategoryDataset();
  	this.paramsMap = new HashMap(params);
    HashMap serverWFStatsMap = new HashMap();
    ArrayList stats;
    
    if (params.get("id")!= null) {
    	this.id = (String)params.get("id");
    }
    
    if (params.get("ipAddress")!= null) {
    	this.ipaddress = (String)params.get("ipAddress");
    }
    
    if (params.get("timeseries")!= null) {
    	serverWFStatsMap = (HashMap)params.get("timeseries");
    }
    
    
    // Only one series exists, so the loop below runs once and every bar belongs to it.
    Comparable[] seriesNames = new Comparable[]{
      "Transactions"
    };
    for(int series=0; series<seriesNames.length; series++) {
      String seriesname = (String)seriesNames[series];
     
      Iterator itr = serverWFStatsMap.keySet().iterator();
      while(itr.hasNext()) {
        
        String key = (String)itr.next();
        stats = (ArrayList)serverWFStatsMap.get(key);
        // Index 3 must hold an integer string, or Integer.parseInt throws NumberFormatException. A
        // null list throws NullPointerException. Either one ends produceDataset with no dataset.
        int value3 = Integer.parseInt( (String)stats.get(3));
// Integer division truncates, so 2500 becomes 2 and 999 becomes 0. Map keys are unique, so each
// category gets one bar.
dcds.addValue(value3/1000, seriesname, key);
      }
    } 

    return dcds;
  }

  public String getProducerId() {
    return this.id;
  }

	public String getProducerIpaddress() {
		return this.ipaddress;
	}
	
	public HashMap getProducerParams() {
	  return this.paramsMap;
	}
	/**
	 * Always expired, so cewolf regenerates the bars on every render.
	 */
	public boolean hasExpired(Map params, Date since) {
    return true;
  }

  public String generateLink(Object dataset, int series, Object category) {
  	String tmpCategory = category.toString();
  	// Spaces in the category become underscores, so a key "ab cd" links with TRANS_ID=ab_cd.
  	tmpCategory=tmpCategory.replaceAll(" ", "_");
  	
    return "/bridgegate/ops/txn/dtl/view?SERVER_IP="+this.ipaddress+"&"+"TRANS_ID"+"="+tmpCategory;
  }
  
  protected void finalize() throws Throwable
  {
          super.finalize();
  }
  
	@Override
	public String generateToolTip(CategoryDataset data, int series, int item) {

		// series and item act as row and column indexes, and the tooltip shows the bar value
		// already divided by 1000.
		return String.valueOf(data.getValue(series, item));
	}
  
  public void processChart(Object chart, Map params) {
    
    JFreeChart jfc = (JFreeChart)chart;
    CategoryPlot plot = (CategoryPlot)jfc.getPlot();
    plot.setOrientation(PlotOrientation.VERTICAL);
    CategoryAxis domainAxis = plot.getDomainAxis();
    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.UP_45);
    domainAxis.setTickLabelPaint(Color.BLUE);
    // Category labels are hidden, so the 45-degree position and blue paint set above only show if
    // visibility is turned back on.
    domainAxis.setTickLabelsVisible(false);

		Color[] colors = { Color.RED, Color.BLUE, Color.GREEN, Color.BLACK,Color.GRAY };
		
		BarRenderer renderer = (BarRenderer) plot.getRenderer();
		if (renderer != null) {
			// With one series only index 0 is drawn, in blue.
			renderer.setSeriesPaint(0, colors[1]);
			renderer.setSeriesPaint(1, colors[0]);
			renderer.setSeriesPaint(2,colors[2]);
			renderer.setSeriesPaint(3,colors[3]);
			
			// A minimum length of 10 Java2D units keeps zero or tiny values visible as short bars.
			// A maximum width of 0.1 caps each bar at a tenth of the axis length.
			renderer.setMinimumBarLength(10.0);
			renderer.setMaximumBarWidth(0.1);
		}
		
  }

}
