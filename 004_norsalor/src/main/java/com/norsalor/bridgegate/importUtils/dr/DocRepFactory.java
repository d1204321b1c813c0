/*
 * Finds the document-repository directory and scans it once for *.data files. The result is a
 * static map from a key built from each file name to that file's path without the extension. The
 * map is filled lazily under the class lock by the constructor or a direct call, and every
 * subclass shares it. setupPool then looks up a repository by prefix and version, turns its path
 * into an HSQLDB JDBC URL with fixed pool settings, and creates the DBPool. setupPool reads the
 * map without a null check, so loading must happen first, which the constructor ensures.
 */
package com.norsalor.bridgegate.importUtils.dr;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.db.DBPool;
import com.norsalor.bridgegate.importUtils.dr.edi.EDIDocRepFactory;
import com.norsalor.bridgegate.importUtils.dr.hl7.HL7DocRepFactory;
import com.norsalor.util.log.Log;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.tools.ant.DirectoryScanner;

public abstract class DocRepFactory {

	protected final static String DRIVER = "org.hsqldb.jdbcDriver";
	protected final static String MAXCONN = "300";
	protected final static String TEST_QUERY = "SELECT 1 FROM INFORMATION_SCHEMA.SYSTEM_USERS";
	protected final static String CHECKOUTTIME = "600";
	protected final static String IDLETIME = "120";
	protected final static String JDBC_PREFIX = "jdbc:hsqldb:";
	protected final static String USERNAME = "sa";
	protected final static String PASSWORD = null;
	protected final static String DATABASE_TYPE = "HSQLDB";
	protected final static String READ_ONLY_MODE = "TRUE";
	/**
	 * Matches .data files at any depth below the base directory, using the platform separator.
	 */
	protected static final String[] incDrFiles = {"**" + File.separator + "*.data"};
	static Map<String, Object> drFactories;
	/**
	 * A single shared instance that getGeneralProps refills and hands out on every call.
	 */
	private static Map<String, String> genPropsMap = new HashMap<String, String>();
	/**
	 * Stays null until the first scan; null means "not loaded yet".
	 */
	protected static Map<String, String> docRepositories = null;

	public DocRepFactory() {
		loadDrRepositories();
	}

	/**
	 * Tries three candidate roots in order: the controller root, the working directory, then the
	 * BRIDGEGATE_ROOT system property, each followed by conf/data_formats. It returns the first
	 * path that exists, or null if none does.
	 */
	public static String getValidDocRepPath() {
		String path1 = BridgeGateController.getRootDir() + File.separator + "conf" + File.separator + "data_formats";
		String path2 = System.getProperty("user.dir") + File.separator + "conf" + File.separator + "data_formats";
		String path3 = System.getProperty("BRIDGEGATE_ROOT") + File.separator + "conf" + File.separator + "data_formats";
		File f = new File(path1);
		if(f.exists()) {
			Log.debug(DocRepFactory.class, "using path1 for dr access: " + f.getPath());
			return path1;
		}
		
		f = new File(path2);
		if(f.exists()) {
			Log.debug(DocRepFactory.class, "using path2 for dr access: " + f.getPath());
			return path2;
		}
		
		f = new File(path3);
		if(f.exists()) {
			Log.debug(DocRepFactory.class, "using path3 for dr access: " + f.getPath());
			return path3;
		}
		
		return null;
	}

	/**
	 * This method loads all of the available document repositories and returns a map containing the ones
	 * which were successfully loaded.
	 */
	public static synchronized Map<String, String> loadDrRepositories() {
		// Only the first call scans; later calls return the cached map, so files added afterwards
		// are not picked up.
		if(docRepositories == null){
			docRepositories = new LinkedHashMap<String, String>();
			Log.debug(DocRepFactory.class, "scanning " + getValidDocRepPath() + " file sys directory for document repositories");
			DirectoryScanner ds = new DirectoryScanner();
			ds.setIncludes(incDrFiles);
			ds.setBasedir(getValidDocRepPath());
			ds.setCaseSensitive(false);
			ds.scan();
			String[] files = ds.getIncludedFiles();
	
			for(int i = 0; i < files.length; i++) {
	
				// The scanner returns paths relative to the base directory, so only files inside a
				// subdirectory pass this test; files lying directly in the base directory are
				// skipped.
				if(files[i].contains(File.separator)) {
					// Strips every ".data" occurrence, giving the extensionless path that an
					// HSQLDB file database URL expects.
					String dsn = ds.getBasedir() + File.separator + files[i].replace(".data", "");
					String fileName = files[i];
					fileName = fileName.substring(fileName.lastIndexOf(File.separator)+1);
	
					// Splits on any punctuation character, e.g. "aa_bb-cc.data" gives [aa, bb, cc,
					// data] and the key "aa_cc". A name like "aa.data" has no third part, so
					// indexing throws, the catch logs the error, and that file is skipped while
					// the loop continues.
					String[] keys = fileName.split("\\p{Punct}");
	
					try {
						//key is built from the first and third parts of the file name
						String key = keys[0] + "_" + keys[2];
						// A duplicate key overwrites the earlier path but keeps its original
						// insertion position.
						docRepositories.put(key, dsn);
						Log.debug(DocRepFactory.class, "adding " + dsn + " to the document repository map");
					} catch(Exception ex) {
						ex.printStackTrace();
						Log.error(DocRepFactory.class, "One or more document repositories could not be loaded due to improper naming conventions");
					}
				}
			}
		}
		
		return docRepositories;
	}

	public static IDocRepFactory getEdiFactory() {
		return EDIDocRepFactory.getInstance();
	}

	public static IDocRepFactory getHl7Factory() {
		return HL7DocRepFactory.getInstance();
	}

	/**
	 * This returns the general database properties.
	 */
	protected static Map<String, String> getGeneralProps() {
		// PASSWORD is null, and HashMap stores it as a null value.
		genPropsMap.put("DRIVER", DRIVER);
		genPropsMap.put("DATABASE_TYPE", DATABASE_TYPE);
		genPropsMap.put("MAXCONN", MAXCONN);
		genPropsMap.put("IDLETIME", IDLETIME);
		genPropsMap.put("CHECKOUTTIME", CHECKOUTTIME);
		genPropsMap.put("USERNAME", USERNAME);
		genPropsMap.put("PASSWORD", PASSWORD);
		genPropsMap.put("READ_ONLY_MODE", READ_ONLY_MODE);
		return genPropsMap;
	}

	/**
	 * This sets up the DBPool instance directly
	 */
	protected Map<String, String> setupPool(String version, String prefix) throws Exception
	{
		// The key must match the "first_third" form built from the file name. An unknown key
		// yields a null path, which concatenation turns into the URL "jdbc:hsqldb:null".
		String drPath = docRepositories.get(prefix + "_" + version);
		String jdbcURL = JDBC_PREFIX + drPath;
		// Copying into a fresh map keeps JDBCURL out of the shared genPropsMap.
		HashMap<String, String> map = new HashMap<String, String>();
		map.putAll(getGeneralProps());
		map.put("JDBCURL", jdbcURL);

		DBPool.createInstance(map);
		return map;
	}
}
