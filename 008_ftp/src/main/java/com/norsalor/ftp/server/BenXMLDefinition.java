/*
 * Element names shared by the SAX stats handler, which implements this interface to use them
 * unqualified.
 */
package com.norsalor.ftp.server;

public interface BenXMLDefinition {

	public static String		STATS = "stats";
	public static String		STATS_SETTING = "stats_setting";
	public static String		VERSION = "version";
	public static String		FILES = "files";
	public static String		IPS = "ips";
	public static String		IP = "ip";


}
