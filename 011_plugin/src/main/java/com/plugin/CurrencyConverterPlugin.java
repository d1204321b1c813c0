/*
 * Converts an amount between two currencies as a plugin. execute takes FROM, TO and AMOUNT from a
 * map and checks both codes against the static currencies table and the amount as a number. It
 * then posts them as form fields to a remote quote page through doPost and cuts the rate and
 * converted amount out of the returned HTML. The result map carries CONVERTED_AMOUNT and, on
 * success, RATE, matching the names that getInboundArgumentNames and getOutboundMapNames report.
 * getPluginDescription lists every entry of the same currencies table, and main runs one sample
 * conversion and logs its outcome.
 */
package com.plugin;

import com.google.common.collect.ImmutableMap;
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
import java.util.Map;

/**
 * Declares no instance fields of its own; the only data it reads is the static currencies table,
 * so each execute call works purely from its argument map and the remote response.
 */
public class CurrencyConverterPlugin extends PluginBase {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Builds the three inbound arguments by hand and runs execute once. hm is reassigned to the
	 * result map, so the log line reads CONVERTED_AMOUNT from the output, which is "NA" when the
	 * remote page could not be read or parsed; rejected arguments arrive as BridgeGateException
	 * and are printed.
	 */
	public static void main(String[] args){
        HashMap hm = new HashMap();
        hm.put("FROM", "EUR");
        hm.put("TO", "USD");
        hm.put("AMOUNT", "50.00");
        
        try {
			CurrencyConverterPlugin tp = new CurrencyConverterPlugin();
			hm = tp.execute(hm);
			Log.debug(CurrencyConverterPlugin.class,"CONVERTED_AMOUNT: " + hm.get("CONVERTED_AMOUNT"));
		} catch (BridgeGateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The plugin description for this plugin (localized).
	 */
	public String getPluginDescription() {
		// Starts from the localized description text and appends one line per currency.
		// ImmutableMap keeps insertion order, so lines come out in the alphabetical order of the
		// builder below, each as code, two spaces, then the padded name, e.g. "AED  United Arab
		// Emirates Dirham - AED" plus trailing spaces and a newline.
		String description = LocalizedText.getLocalizedString("PLUGIN_DESCRIPTION_CURRENCY_CONVERTER");
		Iterator it = currencies.keySet().iterator();
		while(it.hasNext()) {
			String symbol = (String)it.next();
			description += symbol + "  " + currencies.get(symbol) + "\n";
		}
		return (description);
	}
	
	/**
	 * Execute the plugin. Arguments are passed in the map. Returned values
	 * are returned in a map.
	 *                   
	 * @param args the map containing arguments.
	 * @return the result map.
	 * @throws BridgeGateException on missing or invalid arguments.
	 */	
	public HashMap execute(HashMap args) throws BridgeGateException {
		// A null map is rejected before any lookup so the casts below never run on null.
		if (args == null)
			throw new BridgeGateException("Missing args");
		// All three values are cast to String, so a non-String value stored under one of these
		// keys raises ClassCastException rather than BridgeGateException.
		String from = (String) args.get("FROM");
		String to = (String) args.get("TO");
		String amount = (String) args.get("AMOUNT");
		double amountAsDouble = 0;
		// Codes must be exact, case-sensitive keys of currencies: "eur" fails with the ERR1 text
		// followed by the rejected code, and a missing code appends "null".
		if ((from==null)||(currencies.get(from)==null))
			throw new BridgeGateException(LocalizedText.encodeKey("CURRENCY_PLUGIN_ERR1") + from);
		if ((to==null)||(currencies.get(to)==null))
			throw new BridgeGateException(LocalizedText.encodeKey("CURRENCY_PLUGIN_ERR1") + to);
		// The parse only checks that AMOUNT is numeric, e.g. "abc" fails with ERR2 plus "abc". The
		// original string, not the parsed double, is what goes into the form, so "50.00" is sent
		// exactly as typed.
		try {
			amountAsDouble = Double.parseDouble(amount);
		} catch (NumberFormatException nfe) {
			throw new BridgeGateException(LocalizedText.encodeKey("CURRENCY_PLUGIN_ERR2") + amount);
		}
		String strUrl = "http://quote.yahoo.com/m5";
		// Form field a carries the amount, t the target code and s the source code, so the sample
		// call sends a=50.00, t=USD, s=EUR.
		HashMap formData = new HashMap();
		formData.put("a", amount);
		formData.put("t", to);
		formData.put("s", from);
		
		// doPost swallows every failure and returns what it read, often an empty string, so a
		// network error shows up here as the "NA" branch rather than as an exception.
		String html = doPost(strUrl, formData);
		HashMap returnMap = new HashMap();
		// The results table is located by this exact opening tag; any change in its attributes or
		// spacing on the remote page sends every call to the "NA" branch.
		if (html.indexOf("<table border=1 cellpadding=2 cellspacing=0>") > 0) {
			// 44 is the length of the marker string itself, so the cut starts just after its
			// closing '>'.
			String table = html.substring(html.indexOf("<table border=1 cellpadding=2 cellspacing=0>") + 44);
			// Keeps only the table body; if no "</table>" follows, indexOf returns -1 and
			// substring throws StringIndexOutOfBoundsException out of execute.
			table = table.substring(0, table.indexOf("</table>"));
			// Skips past the first "<td>" (4 characters); the text up to the next "</td>" is taken
			// as the rate.
			table = table.substring(table.indexOf("<td>") + 4);
			String rate = table.substring(0, table.indexOf("</td>"));
			// Then skips past the first "<b>" (3 characters) after that cell and takes the bold
			// text as the converted amount. For "...<td>1.1234</td>...<b>56.17</b>" the rate is
			// "1.1234" and the amount "56.17".
			table = table.substring(table.indexOf("<b>") + 3);
			String camount = table.substring(0, table.indexOf("</b>"));
			// remove thousands separators
			rate = rate.replaceAll(",", ""); 
			returnMap.put("RATE", rate);
			// Same stripping for the amount, e.g. "12,345.67" becomes "12345.67"; both values stay
			// strings, so callers parse them if they need numbers.
			camount = camount.replaceAll(",", "");
			returnMap.put("CONVERTED_AMOUNT", camount);
		} else {
			// Only CONVERTED_AMOUNT is set on this path, so a caller reading RATE from the map
			// gets null.
			returnMap.put("CONVERTED_AMOUNT", "NA");
		}
		return (returnMap);
	}
	
	/**
	 * Returns a list of all Map Parameter names, here: CONVERTED_AMOUNT and RATE
	 * @return the outbound map names
	 */
	public ArrayList getOutboundMapNames() {
		// These names match the keys execute writes; on the "NA" path only the first one is
		// present in the result.
		ArrayList outboundMapNames = new ArrayList();
		outboundMapNames.add("CONVERTED_AMOUNT");
		outboundMapNames.add("RATE");
		return (outboundMapNames);
	}

	/**
	 * Returns a list of all Map-function argument names. Arguments may be
	 * required.
	 * @return the inbound argument names
	 */
	public ArrayList getInboundArgumentNames() {
		// These names match the keys execute reads; all three are checked there and a failed check
		// throws, so in practice each one must be supplied.
		ArrayList inboundArgumentNames = new ArrayList();
		inboundArgumentNames.add("FROM");
		inboundArgumentNames.add("TO");
		inboundArgumentNames.add("AMOUNT");
		return (inboundArgumentNames);
	}
	
	/**
	 * Sends formData as URL-encoded key=value pairs joined by '&' to strUrl and returns the
	 * response body with its line breaks removed. It never throws: on any failure it returns
	 * whatever had been appended so far, which is usually empty.
	 */
	public static String doPost(String strUrl, HashMap formData) {

		StringBuffer retVal = new StringBuffer();

		try {
			// Construct data
			String data = "";
			// HashMap iteration order is unspecified, so field order in the body may vary;
			// {a=50.00, t=USD, s=EUR} can become "s=EUR&a=50.00&t=USD". A null value makes
			// URLEncoder.encode throw NullPointerException, which the catch below absorbs.
			Iterator it = formData.keySet().iterator();
			while(it.hasNext()) {
				String key = (String)it.next();
				String value = (String)formData.get(key);
				data += URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8") + "&";
			}
			// Drops the trailing '&'. With an empty map data is "" and substring(0, -1) throws,
			// which the catch turns into an empty result.
			data = data.substring(0, data.length() - 1);

			// Send data
			URL url = new URL(strUrl);
			URLConnection conn = url.openConnection();
			// setDoOutput(true) must precede getOutputStream; for an HTTP URL it makes the request
			// a POST carrying the body written below.
			conn.setDoOutput(true);
			// The writer uses the platform default charset, which leaves the body's bytes
			// unchanged because URL encoding has already reduced it to ASCII.
			OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(data);
			wr.flush();

			// Get the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line;
			while ((line = rd.readLine()) != null) {
				retVal.append(line);
			}
			wr.close();
			rd.close();
		} catch (Exception e) {
		}
		return retVal.toString();
	}

	/**
	 * Maps each accepted code to a display name ending in " - " plus a code and padded with
	 * trailing spaces. execute uses only the keys as the set of valid FROM and TO values, while
	 * getPluginDescription prints both. ImmutableMap.Builder.build throws IllegalArgumentException
	 * on a duplicate key, so adding an existing code fails class initialization. The map is static
	 * and immutable, shared by every instance.
	 */
	static Map<String, String> currencies = ImmutableMap.<String, String> builder().put("AED",
			"United Arab Emirates Dirham - AED                             ").put("AFN",
			"Afghanistan Afghanis - AFA                                    ").put("ALL",
			"Albania Lek - ALL                                             ").put("AMD",
			"Armenia Dram - AMD                                            ").put("ANG",
			"Netherlands Antilles Guilder - ANG                            ").put("AOA",
			"Angola Kwanza - AOA                                           ").put("ARS",
			"Argentina Peso - ARS                                          ").put("AUD",
			"Australia Dollar - AUD                                        ").put("AWG",
			"Aruba Guilder - AWG                                           ").put("AZN",
			"Azerbaijan New Manat - AZN                                    ").put("BAM",
			"Bosnia and Herzegovina Convertible Marka - BAM                ").put("BBD",
			"Barbados Dollar - BBD                                         ").put("BDT",
			"Bangladesh Taka - BDT                                         ").put("BGN",
			"Bulgaria Lev - BGN                                            ").put("BHD",
			"Bahrain Dinar - BHD                                           ").put("BIF",
			"Burundi Franc - BIF                                           ").put("BMD",
			"Bermuda Dollar - BMD                                          ").put("BND",
			"Brunei Darussalam Dollar - BND                                ").put("BOB",
			"Bolivia Boliviano - BOB                                       ").put("BRL",
			"Brazil Real - BRL                                             ").put("BSD",
			"Bahamas Dollar - BSD                                          ").put("BTN",
			"Bhutan Ngultrum - BTN                                         ").put("BWP",
			"Botswana Pula - BWP                                           ").put("BYR",
			"Belarus Ruble - BYR                                           ").put("BZD",
			"Belize Dollar - BZD                                           ").put("CAD",
			"Canada Dollar - CAD                                           ").put("CDF",
			"Congo/Kinshasa Franc - CDF                                    ").put("CHF",
			"Switzerland Franc - CHF                                       ").put("CLP",
			"Chile Peso - CLP                                              ").put("CNY",
			"China Yuan Renminbi - CNY                                     ").put("COP",
			"Colombia Peso - COP                                           ").put("CRC",
			"Costa Rica Colon - CRC                                        ").put("CUC",
			"Cuba Convertible Peso - CUC                                   ").put("CUP",
			"Cuba Peso - CUP                                               ").put("CVE",
			"Cape Verde Escudo - CVE                                       ").put("CZK",
			"Czech Republic Koruna - CZK                                   ").put("DJF",
			"Djibouti Franc - DJF                                          ").put("DKK",
			"Denmark Krone - DKK                                           ").put("DOP",
			"Dominican Republic Peso - DOP                                 ").put("DZD",
			"Algeria Dinar - DZD                                           ").put("EGP",
			"Egypt Pound - EGP                                             ").put("ERN",
			"Eritrea Nakfa - ERN                                           ").put("ETB",
			"Ethiopia Birr - ETB                                           ").put("EUR",
			"Euro Member Countries - EUR                                   ").put("FJD",
			"Fiji Dollar - FJD                                             ").put("FKP",
			"Falkland Islands (Malvinas) Pound - FKP                       ").put("GBP",
			"United Kingdom Pound - GBP                                    ").put("GEL",
			"Georgia Lari - GEL                                            ").put("GGP",
			"Guernsey Pound - GGP                                          ").put("GHS",
			"Ghana Cedi - GHS                                              ").put("GIP",
			"Gibraltar Pound - GIP                                         ").put("GMD",
			"Gambia Dalasi - GMD                                           ").put("GNF",
			"Guinea Franc - GNF                                            ").put("GTQ",
			"Guatemala Quetzal - GTQ                                       ").put("GYD",
			"Guyana Dollar - GYD                                           ").put("HKD",
			"Hong Kong Dollar - HKD                                        ").put("HNL",
			"Honduras Lempira - HNL                                        ").put("HRK",
			"Croatia Kuna - HRK                                            ").put("HTG",
			"Haiti Gourde - HTG                                            ").put("HUF",
			"Hungary Forint - HUF                                          ").put("IDR",
			"Indonesia Rupiah - IDR                                        ").put("ILS",
			"Israel Shekel - ILS                                           ").put("IMP",
			"Isle of Man Pound - IMP                                       ").put("INR",
			"India Rupee - INR                                             ").put("IQD",
			"Iraq Dinar - IQD                                              ").put("IRR",
			"Iran Rial - IRR                                               ").put("ISK",
			"Iceland Krona - ISK                                           ").put("JEP",
			"Jersey Pound - JEP                                            ").put("JMD",
			"Jamaica Dollar - JMD                                          ").put("JOD",
			"Jordan Dinar - JOD                                            ").put("JPY",
			"Japan Yen - JPY                                               ").put("KES",
			"Kenya Shilling - KES                                          ").put("KGS",
			"Kyrgyzstan Som - KGS                                          ").put("KHR",
			"Cambodia Riel - KHR                                           ").put("KMF",
			"Comoros Franc - KMF                                           ").put("KPW",
			"Korea (North) Won - KPW                                       ").put("KRW",
			"Korea (South) Won - KRW                                       ").put("KWD",
			"Kuwait Dinar - KWD                                            ").put("KYD",
			"Cayman Islands Dollar - KYD                                   ").put("KZT",
			"Kazakhstan Tenge - KZT                                        ").put("LAK",
			"Laos Kip - LAK                                                ").put("LBP",
			"Lebanon Pound - LBP                                           ").put("LKR",
			"Sri Lanka Rupee - LKR                                         ").put("LRD",
			"Liberia Dollar - LRD                                          ").put("LSL",
			"Lesotho Loti - LSL                                            ").put("LYD",
			"Libya Dinar - LYD                                             ").put("MAD",
			"Morocco Dirham - MAD                                          ").put("MDL",
			"Moldova Leu - MDL                                             ").put("MGA",
			"Madagascar Ariary - MGA                                       ").put("MKD",
			"Macedonia Denar - MKD                                         ").put("MMK",
			"Myanmar (Burma) Kyat - MMK                                    ").put("MNT",
			"Mongolia Tughrik - MNT                                        ").put("MOP",
			"Macau Pataca - MOP                                            ").put("MRO",
			"Mauritania Ouguiya - MRO                                      ").put("MUR",
			"Mauritius Rupee - MUR\"                                       ").put("MVR",
			"Maldives (Maldive Islands) Rufiyaa - MVR                      ").put("MWK",
			"Malawi Kwacha - MWK                                           ").put("MXN",
			"Mexico Peso - MXN                                             ").put("MYR",
			"Malaysia Ringgit - MYR                                        ").put("MZN",
			"Mozambique Metical - MZN                                      ").put("NAD",
			"Namibia Dollar - NAD                                          ").put("NGN",
			"Nigeria Naira - NGN                                           ").put("NIO",
			"Nicaragua Cordoba - NIO                                       ").put("NOK",
			"Norway Krone - NOK                                            ").put("NPR",
			"Nepal Rupee - NPR                                             ").put("NZD",
			"New Zealand Dollar - NZD                                      ").put("OMR",
			"Oman Rial - OMR                                               ").put("PAB",
			"Panama Balboa - PAB                                           ").put("PEN",
			"Peru Nuevo Sol - PEN                                          ").put("PGK",
			"Papua New Guinea Kina - PGK                                   ").put("PHP",
			"Philippines Peso - PHP                                        ").put("PKR",
			"Pakistan Rupee - PKR                                          ").put("PLN",
			"Poland Zloty - PLN                                            ").put("PYG",
			"Paraguay Guarani - PYG                                        ").put("QAR",
			"Qatar Riyal - QAR                                             ").put("RON",
			"Romania New Leu - RON                                         ").put("RSD",
			"Serbia Dinar - RSD                                            ").put("RUB",
			"Russia Ruble - RUB                                            ").put("RWF",
			"Rwanda Franc - RWF                                            ").put("SAR",
			"Saudi Arabia Riyal - SAR                                      ").put("SBD",
			"Solomon Islands Dollar - SBD                                  ").put("SCR",
			"Seychelles Rupee - SCR                                        ").put("SDG",
			"Sudan Pound - SDG                                             ").put("SEK",
			"Sweden Krona - SEK                                            ").put("SGD",
			"Singapore Dollar - SGD                                        ").put("SHP",
			"Saint Helena Pound - SHP                                      ").put("SLL",
			"Sierra Leone Leone - SLL                                      ").put("SOS",
			"Somalia Shilling - SOS                                        ").put("SPL",
			"Seborga Luigino - SPL                                         ").put("SRD",
			"Suriname Dollar - SRD                                         ").put("STD",
			"S\u00c3\u00a3o Tom\u00c3\u00a9 and Pr\u00c3\u00adncipe Dobra - STD                             ").put("SVC",
			"El Salvador Colon - SVC                                       ").put("SYP",
			"Syria Pound - SYP                                             ").put("SZL",
			"Swaziland Lilangeni - SZL                                     ").put("THB",
			"Thailand Baht - THB                                           ").put("TJS",
			"Tajikistan Somoni - TJS                                       ").put("TMT",
			"Turkmenistan Manat - TMT                                      ").put("TND",
			"Tunisia Dinar - TND                                           ").put("TOP",
			"Tonga Pa'anga - TOP                                           ").put("TRY",
			"Turkey Lira - TRY                                             ").put("TTD",
			"Trinidad and Tobago Dollar - TTD                              ").put("TVD",
			"Tuvalu Dollar - TVD                                           ").put("TWD",
			"Taiwan New Dollar - TWD                                       ").put("TZS",
			"Tanzania Shilling - TZS                                       ").put("UAH",
			"Ukraine Hryvnia - UAH                                         ").put("UGX",
			"Uganda Shilling - UGX                                         ").put("USD",
			"United States Dollar - USD                                    ").put("UYU",
			"Uruguay Peso - UYU                                            ").put("UZS",
			"Uzbekistan Som - UZS                                          ").put("VEF",
			"Venezuela Bolivar - VEF                                       ").put("VND",
			"Viet Nam Dong - VND                                           ").put("VUV",
			"Vanuatu Vatu - VUV                                            ").put("WST",
			"Samoa Tala - WST                                              ").put("XAF",
			"Communaut\u00c3\u00a9 Financi\u00c3\u00a8re Africaine (BEAC) CFA Franc BEAC - XAF   ").put("XCD",
			"East Caribbean Dollar - XCD                                   ").put("XDR",
			"International Monetary Fund (IMF) Special Drawing Rights - XDR").put("XOF",
			"Communaut\u00c3\u00a9 Financi\u00c3\u00a8re Africaine (BCEAO) Franc - XOF           ").put("XPF",
			"Comptoirs Fran\u00c3\u00a7ais du Pacifique (CFP) Franc - XPF             ").put("YER",
			"Yemen Rial - YER                                              ").put("ZAR",
			"South Africa Rand - ZAR                                       ").put("ZMW",
			"Zambia Kwacha - ZMW                                           ").put("ZWD",
			"Zimbabwe Dollar - ZWD                                         ").build();
}
