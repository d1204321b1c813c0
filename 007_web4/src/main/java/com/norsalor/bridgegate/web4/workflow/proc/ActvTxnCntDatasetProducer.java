/*
 * Supplies a Cewolf chart with its category dataset and styles the resulting JFreeChart as a
 * vertical 3D stacked bar chart. Cewolf calls produceDataset with the page parameters, which
 * stores the id, chart mode and dataset on this instance. generateLink and generateToolTip later
 * read that stored state and the dataset to build a click link and hover text for each bar.
 * processChart runs on the built chart: it tilts category labels, sizes bars and gives each legend
 * series a solid paint from getColorSchemes. Since the link style comes from the stored mode,
 * produceDataset must have run on the same object first.
 */
package com.norsalor.bridgegate.web4.workflow.proc;

import de.laures.cewolf.ChartPostProcessor;
import de.laures.cewolf.DatasetProducer;
import de.laures.cewolf.links.CategoryItemLinkGenerator;
import de.laures.cewolf.tooltips.CategoryToolTipGenerator;

import java.awt.Color;
import java.awt.GradientPaint;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.StackedBarRenderer3D;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * @see dataset producer for chart
 */
public class ActvTxnCntDatasetProducer implements ChartPostProcessor, DatasetProducer, CategoryToolTipGenerator, CategoryItemLinkGenerator, Serializable {
	
    static final long serialVersionUID = -2431381343825982167L;
    
    /**
     * Default producer id, replaced only when the parameters carry a non-null id; the last
     * supplied id persists across later calls that omit one.
     */
    private String id = "actvTxnCntDatasetProducer";    
    /**
     * Empty by default, which generateLink treats like any value other than WFG and so emits
     * setsrvr links.
     */
    private String chartMode = "";
    /**
     * Holds the last dataset supplied under chartMap; it stays null until a call provides one, and
     * until then produceDataset returns null.
     */
    private DefaultCategoryDataset dcds = null;
    /**
     * Replaced by a copy of each call's parameters, so getProducerParams reflects only the latest
     * call.
     */
    private HashMap paramsMap = new HashMap();

    /**
	 * @see Sets the dataset values
	 */
    public Object produceDataset(Map params) {
    	// The copy is shallow: later changes to the caller's map do not reach it, but the value
    	// objects are shared.
    	paramsMap = new HashMap(params);
    	
        if (params.get("id") != null) {
        	id = (String)params.get("id");
        }
        if (params.get("chartMode") != null) {
        	chartMode = (String)params.get("chartMode");
        }
        if (params.get("chartMap") != null) {        	
        	// The cast requires a DefaultCategoryDataset; any other type under chartMap throws
        	// ClassCastException.
        	dcds = (DefaultCategoryDataset) params.get("chartMap");
        }
        
        return dcds;
    }
            
    /**
	 * @see Returns the id of the producer.
	 */
    public String getProducerId() {
        return id;
    }
    
    /**
	 * @see Returns the chart mode.
	 */
    public String getProducerChartMode() {
        return chartMode;
    }

    /**
	 * @see Returns the generation parameters of the dataset
	 */
    public HashMap getProducerParams() {
        return paramsMap;
    }

    /**
	 * @see Checks if the dataset is still usable.
	 */
    public boolean hasExpired(Map params, Date since) {
        // Reporting expiry on every call makes Cewolf run produceDataset again for each render
        // instead of reusing a cached dataset.
        return true;
    }
    
	/**
	* @see Generate a href link according to data point content of the chart.
	*/
    public String generateLink(Object dataset, int series, Object category) { 
    	String retVal = "";
    	// Both values are escaped before being spliced into quoted JavaScript arguments. The
    	// dataset must be a DefaultCategoryDataset with String row keys, and a null category
    	// throws NullPointerException.
    	String tmpCategory = escapeJs(category.toString());    	
    	String rowKey = escapeJs((String)((DefaultCategoryDataset) dataset).getRowKey(series));  
    	String chartMode = getProducerChartMode();
    	
    	// Example: category A'B and series S1 in mode WFG give javascript:setwfg('A\x27B','S1');
    	// any other mode, including the default empty one, calls setsrvr with the same arguments.
    	if (chartMode != null && chartMode.equals("WFG")) {
    		retVal = "javascript:setwfg('" + tmpCategory + "','" + rowKey + "');";
    	} else {
    		retVal = "javascript:setsrvr('" + tmpCategory + "','" + rowKey + "');";
    	}
        return retVal; 
    }

    // Escapes a value for use inside a single-quoted JavaScript string within an HTML attribute.
    private static String escapeJs(String value) {
    	if (value == null) {
    		return null;
    	}
    	// Backslashes are doubled first so the backslashes added by the later replacements are not
    	// doubled again. Quotes and angle brackets become hex escapes, so O'Neil <x> becomes
    	// O\x27Neil \x3cx\x3e.
    	return value.replace("\\", "\\\\").replace("'", "\\x27").replace("\"", "\\x22")
    			.replace("<", "\\x3c").replace(">", "\\x3e");
    }
    
    /**
	* @see Finalize
	*/
    protected void finalize() throws Throwable {    	
    	super.finalize();
    }
    
	/**
	* @see Generate tooltips according to data point content of the chart.
	*/
	public String generateToolTip(CategoryDataset dataset, int series, int index) {
		String retVal = "";		
		if (dataset != null) { 			
			// String.valueOf renders a missing cell value as the text null; a null dataset gives
			// an empty tooltip.
			retVal = String.valueOf(dataset.getValue(series, index));				
		}
		return retVal;
	}
	
	/**
	* @see Process the chart by setting its appearance parameters.
	*/
	public void processChart(Object chart, Map params) {
		
	    // The casts require a CategoryPlot and, below, a StackedBarRenderer3D; any other plot or
	    // renderer type throws ClassCastException.
	    JFreeChart jfc = (JFreeChart) chart;
	    CategoryPlot plot = (CategoryPlot)jfc.getPlot();
	    
	    plot.setOrientation(PlotOrientation.VERTICAL);
	    	    
	    CategoryAxis domainAxis = plot.getDomainAxis();
	    // Rotates category labels 45 degrees downward so long category names fit under narrow
	    // bars.
	    domainAxis.setCategoryLabelPositions(CategoryLabelPositions.DOWN_45);
	    domainAxis.setTickLabelPaint(Color.BLACK);
	    domainAxis.setTickLabelsVisible(true);
	    	    
	    LegendItemCollection lic = plot.getLegendItems();
	    // One paint per legend item; getColorSchemes builds a fresh random list on every call.
	    List<GradientPaint> colorSchemes = getColorSchemes(lic.getItemCount());
	    
	    colorSchemes = getColorSchemes(lic.getItemCount());
	    
	    StackedBarRenderer3D renderer = (StackedBarRenderer3D)plot.getRenderer();
	    if (colorSchemes != null && colorSchemes.size() > 0) {
	    	// getColorSchemes returns exactly getItemCount entries, so get(i) stays in range for
	    	// each series index.
	    	for (int i = 0; i < lic.getItemCount(); i++) {
	    		renderer.setSeriesPaint(i, colorSchemes.get(i));
	    	}
	    }
	    // The minimum length in Java2D units keeps tiny values visible; a maximum width of 0.1
	    // caps each bar at 10% of the category axis length.
	    renderer.setMinimumBarLength(10.0);
	    renderer.setMaximumBarWidth(0.1);
	    // Draws bars at 60% opacity so gridlines and rear bars show through.
	    plot.setForegroundAlpha(0.6f);
	    plot.setOutlinePaint(Color.WHITE); 
	    plot.setRangeGridlinePaint(Color.LIGHT_GRAY);
	}
	
	/**
	 * Builds 25 solid paints keyed 0 to 24. Each GradientPaint has equal start and end colours, so
	 * it fills flat whatever its anchor points are.
	 */
	public Map<Integer, GradientPaint> ColorPalette() {
		
		Map<Integer, GradientPaint> colorPalette = new HashMap<Integer, GradientPaint>();
		
		colorPalette.put(0, new GradientPaint(50, -50, Color.lightGray, 100, 500, Color.lightGray, false)); // 0
		colorPalette.put(1, new GradientPaint(50, -50, Color.BLUE, 100, 500, Color.BLUE, false)); // 1
		colorPalette.put(2, new GradientPaint(50, -50, Color.ORANGE, 100, 500, Color.ORANGE, false)); // 2
		colorPalette.put(3, new GradientPaint(50, -50, Color.RED, 100, 500, Color.RED, false)); // 3
		colorPalette.put(4, new GradientPaint(50, -50, Color.BLACK, 100, 500, Color.BLACK, false)); // 4
		colorPalette.put(5, new GradientPaint(50, -50, Color.GRAY, 100, 500, Color.GRAY, false)); // 5
		colorPalette.put(6, new GradientPaint(50, -50, Color.GREEN, 100, 500, Color.GREEN, false)); // 6
		colorPalette.put(7, new GradientPaint(50, -50, Color.CYAN, 100, 500, Color.CYAN, false)); // 7
		colorPalette.put(8, new GradientPaint(50, -50, Color.YELLOW, 100, 500, Color.YELLOW, false)); // 8
		colorPalette.put(9, new GradientPaint(50, -50, Color.DARK_GRAY, 100, 500, Color.DARK_GRAY, false)); // 9
		colorPalette.put(10, new GradientPaint(50, -50, Color.MAGENTA, 100, 500, Color.MAGENTA, false)); // 10
		colorPalette.put(11, new GradientPaint(50, -50, Color.PINK, 100, 500, Color.PINK, false)); // 11
		colorPalette.put(12, new GradientPaint(50, -50, new Color(250 ,235, 215), 100, 500, new Color(250 ,235, 215), false)); // 12,
		colorPalette.put(13, new GradientPaint(50, -50, new Color(127 ,255, 212), 100, 500, new Color(127 ,255, 212), false)); // 13,
		colorPalette.put(14, new GradientPaint(50, -50, new Color(255 ,228, 196), 100, 500, new Color(255 ,228, 196), false)); // 14,
		colorPalette.put(15, new GradientPaint(50, -50, new Color(165 ,42, 42), 100, 500, new Color(165 ,42, 42), false)); // 15,
		colorPalette.put(16, new GradientPaint(50, -50, new Color(95 ,158, 160), 100, 500, new Color(95 ,158, 160), false)); // 16,
		colorPalette.put(17, new GradientPaint(50, -50, new Color(127 ,255, 0), 100, 500, new Color(127 ,255, 0), false)); // 17,
		colorPalette.put(18, new GradientPaint(50, -50, new Color(255 ,127, 80), 100, 500, new Color(255 ,127, 80), false)); // 18,
		colorPalette.put(19, new GradientPaint(50, -50, new Color(100 ,149, 237), 100, 500, new Color(100 ,149, 237), false)); // 19,
		colorPalette.put(20, new GradientPaint(50, -50, new Color(255 ,140, 0), 100, 500, new Color(255 ,140, 0), false)); // 20,
		colorPalette.put(21, new GradientPaint(50, -50, new Color(153 ,50, 204), 100, 500, new Color(153 ,50, 204), false)); // 21,
		colorPalette.put(22, new GradientPaint(50, -50, new Color(0 ,255, 127), 100, 500, new Color(0 ,255, 127), false)); // 22,
		colorPalette.put(23, new GradientPaint(50, -50, new Color(255 ,99, 71), 100, 500, new Color(255 ,99, 71), false)); // 23,
		colorPalette.put(24, new GradientPaint(50, -50, new Color(70 ,130, 180), 100, 500, new Color(70 ,130, 180), false)); // 24,

		return colorPalette;
	}
	
	/**
	 * Returns one solid paint per section, in section order; zero or negative sections yield an
	 * empty list.
	 */
	protected List<GradientPaint> getColorSchemes (int sections) {
		// Unseeded, so the random colours differ between calls and therefore between renders.
		Random random = new Random();
		List<GradientPaint> cSelections = new ArrayList<GradientPaint>();
		Map<String, String> colors = new HashMap<String, String>();
		Map<Integer, GradientPaint> colorPalette = ColorPalette();
		
		// Each tilde-separated entry is one section's colour written as red,green,blue, so
		// 255,0,0~0,0,255 would make section 0 red and section 1 blue.
		String[] colorKey = { "1" };
				
		if (colorKey != null) {
			String[] colorKeyParts = colorKey[0].split("~");			
			for (int i = 0; i < colorKeyParts.length; i++) {
				colors.put("colorPointKey" + i, colorKeyParts[i]);
			}
		}
		
		Map<Integer, String> uniqueness = new LinkedHashMap<Integer, String>();
		
		for (int i = 0; i < sections; i++) {
			if (colorKey != null) {
				try {
					// With the key 1, section 0 splits into a single part and reading index 1
					// throws. Later sections find no key, so split is called on null and throws. A
					// channel outside 0 to 255 makes the Color constructor throw. Each of these
					// cases lands in the catch below.
					String[] cGradients = colors.get("colorPointKey"+i).split(",");					
					cSelections.add(new GradientPaint(50, -50, 
							new Color(Integer.parseInt(cGradients[0]), Integer.parseInt(cGradients[1]), Integer.parseInt(cGradients[2])), 100, 500,
							new Color(Integer.parseInt(cGradients[0]), Integer.parseInt(cGradients[1]), Integer.parseInt(cGradients[2])),
							false));
				} catch (Exception outOfRangeEx) {
					// Any failure to read a colour falls back to random channels; nextInt(255)
					// yields 0 to 254.
					int r = random.nextInt(255);
					int g = random.nextInt(255);
					int b = random.nextInt(255);
					cSelections.add(new GradientPaint(50, -50, new Color(r, g, b), 
									100, 500, new Color(r, g, b), false));
				}
			} else {
				GradientPaint gp = colorPalette.get(random.nextInt(colorPalette.size())); // starts at postion 0
				int r = gp.getColor2().getRed(); int g = gp.getColor2().getGreen(); int b = gp.getColor2().getBlue();
				Integer ukey = r + g + b; boolean unique = false;
				uniqueness.put(ukey, null);
				int attempts = 20;
				while (!unique) {
					if (uniqueness.size() != i+1 && i != 5 && attempts != 0) {
						gp = colorPalette.get(random.nextInt(colorPalette.size())); 
						r = gp.getColor2().getRed(); g = gp.getColor2().getGreen(); b = gp.getColor2().getBlue();
						ukey = r + g + b;
						uniqueness.put(ukey, null);
					} else {
						unique = true;
					}
					attempts--;
				}
				cSelections.add(new GradientPaint(50, -50, new Color(r,g,b), 100, 500, new Color(r,g,b), false)); 
			}
		}		
		return cSelections;
	}
}
