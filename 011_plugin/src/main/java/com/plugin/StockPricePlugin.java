/*
 * Looks up a stock's prices by posting its symbol to a finance web page and cutting the open,
 * last-trade, low and high figures out of the returned HTML by plain text search. execute checks
 * the symbol and calls getCurrentPriceForStock, which calls doPost and then parses the page.
 * execute then copies the resulting Price into a map as strings. If a figure is not a number, no
 * Price is made and the map comes back empty. Other runtime exceptions from the string cutting
 * pass out of execute.
 */
package com.plugin;

import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class StockPricePlugin extends PluginBase {
private static final long serialVersionUID = 1L;

	/**
	 * Sample run for one symbol that logs the four result fields.
	 */
	public static void main(String[] args) {

		HashMap hm = new HashMap();

		hm.put("SYMBOL", "PTF");

		
		try {
			StockPricePlugin tp = new StockPricePlugin();
			 hm = tp.execute(hm);
			 Log.debug(com.plugin.StockPricePlugin.class, "OPEN: " + hm.get("OPEN"));
			 Log.debug(com.plugin.StockPricePlugin.class, "HIGH: " + hm.get("HIGH"));
			 Log.debug(com.plugin.StockPricePlugin.class, "LOW: " + hm.get("LOW"));
			 Log.debug(com.plugin.StockPricePlugin.class, "CLOSE: " + hm.get("CLOSE"));
		} catch (BridgeGateException e) {
			e.printStackTrace();
		}
		
	}

    /**
     * Get info about the plugin
     *
     * @return String.
     *
     */
	public String getPluginDescription() 
    {
        String description = LocalizedText.getLocalizedString("PLUGIN_DESCRIPTION_STOCK_PRICE");
        return description;
	}

	/**
	 * A null map or blank SYMBOL is rejected with BridgeGateException; otherwise the map holds all
	 * four keys or none.
	 */
	public HashMap execute(HashMap args) throws BridgeGateException {
		if (args== null) {
			throw new BridgeGateException("Missing args");
		}
		String symbol = (String)args.get("SYMBOL");
		if (symbol==null|| symbol.trim().length()==0){
			throw new BridgeGateException("StockPricePlugin Exception: Invalid SYMBOL specified: " + symbol);
		}
		
		HashMap hm = new HashMap();
		
		Price price = getCurrentPriceForStock(symbol);
		if (price != null)
		{
			// String concatenation renders each double in Java's default form, such as "12.5".
			hm.put("OPEN", "" + price.getOpen());
			hm.put("CLOSE", "" + price.getClose());
			hm.put("LOW", "" + price.getLow());
			hm.put("HIGH", "" + price.getHigh());
		}
		return hm;
	}

	public ArrayList getOutboundMapNames() {
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("OPEN");
		outboundMapNames.add("CLOSE");
		outboundMapNames.add("LOW");
		outboundMapNames.add("HIGH");
		return outboundMapNames;
	}

	public ArrayList getInboundArgumentNames() {
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("SYMBOL");
		return inboundArgumentNames;
	}

	/**
	 * Encodes each entry as key=value& in UTF-8 URL encoding and drops the last "&", so {s=PTF}
	 * gives "s=PTF". The response lines are returned joined without line breaks. Any exception is
	 * logged and whatever was read so far is returned, which may be "".
	 */
	public static String doPost(String strUrl, HashMap formData)
	{
		StringBuffer retVal = new StringBuffer();
		try
		{
			// Construct data
			String data = "";
			Iterator it = formData.keySet().iterator();
			String key = null;
			String value = null;
			while (it.hasNext())
			{
				key = (String)it.next();
				value = (String)formData.get(key);
				data += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&"; 
			}
			// An empty formData leaves data empty, and substring(0, -1) then throws, which the
			// catch below logs.
			data = data.substring(0, data.length()-1);
	
			// Send data
			URL url = new URL(strUrl);
			URLConnection conn = url.openConnection();
			// Enabling output makes the connection send the form body as a POST.
			conn.setDoOutput(true);
			// The writer uses the platform charset, which is enough because URL encoding leaves
			// only ASCII characters.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();
	
			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String str;
			while ((str = rd.readLine()) != null)
			{
	  			retVal.append(str);
			}
			wr.close();
			rd.close();
		}
		catch (Exception e)
		{
			Log.debug(StockPricePlugin.class, "doPost failed for " + strUrl + ": " + e);
			e.printStackTrace();
		}
		return retVal.toString();
	}

	public Price getCurrentPriceForStock(String symbol){
		try{
			String strUrl = "http://finance.yahoo.com/q";
			HashMap formData = new HashMap();
			formData.put("s", symbol);
			String html = doPost(strUrl, formData);
			// Skips the 11-character "Last Trade:" label, then takes the text between the next <b>
			// and </b>.
			String lastPrice = html.substring(html.indexOf("Last Trade:") + 11);
			lastPrice = lastPrice.substring(lastPrice.indexOf("<b>") + 3);
			lastPrice = lastPrice.substring(0, lastPrice.indexOf("</b>"));

			// Skips the 5-character "Open:" label; the next step skips the cell marker plus two
			// more characters to reach the value.
			String open = html.substring(html.indexOf("Open:") + 5);
			open = open.substring(open.indexOf("yfnc_tabledata1") + 17);
			open = open.substring(0, open.indexOf("</td>"));
			// A value of N/A is treated as 0 so parseDouble succeeds.
			if (open.indexOf("N/A") != -1)
			{
				open = "0";
			}

			// Skips the 12-character "Day's Range:" label.
			String daysRange = html.substring(html.indexOf("Day's Range:") + 12);
			daysRange = daysRange.substring(daysRange.indexOf("yfnc_tabledata1") + 17);
			// Drops "nowrap" and the character after it, 7 in all, when the cell carries that
			// attribute.
			if (daysRange.startsWith("nowrap"))
			{
				daysRange = daysRange.substring(7);
			}
			daysRange = daysRange.substring(0, daysRange.indexOf("</td>"));
			// Splits at the first hyphen, so "10.20 - 11.40" gives low "10.20" and high "11.40"
			// after trimming.
			String low = daysRange.substring(0, daysRange.indexOf("-"));
			String high = daysRange.substring(daysRange.indexOf("-") + 1);
			low = low.trim();
			high = high.trim();
			if (low.indexOf("N/A") != -1)
			{
				low = "0";
			}
			if (high.indexOf("N/A") != -1)
			{
				high = "0";
			}
			// The last-trade figure becomes close, and volume is always 0.
			Price price = new Price(Double.parseDouble(open), Double.parseDouble(lastPrice), Double.parseDouble(low), Double.parseDouble(high), 0);
			return price;
		}catch (NumberFormatException e){
			e.printStackTrace();
			return null;
		}
	}



	/**
	 * Plain holder for the four prices and a volume, filled once by getCurrentPriceForStock.
	 */
	class Price {
		double open;
		double close;
		double low;
		double high;
		int volume;

		public Price(double open, double close, double low, double high, int volume) {
			this.open = open;
			this.close = close;
			this.low = low;
			this.high = high;
			this.volume = volume;
		}

		public double getOpen() {
			return open;
		}

		public void setOpen(double open) {
			this.open = open;
		}

		public double getClose() {
			return close;
		}

		public void setClose(double close) {
			this.close = close;
		}

		public double getLow() {
			return low;
		}

		public void setLow(double low) {
			this.low = low;
		}

		public double getHigh() {
			return high;
		}

		public void setHigh(double high) {
			this.high = high;
		}

		public int getVolume() {
			return volume;
		}

		public void setVolume(int volume) {
			this.volume = volume;
		}
	}

}
