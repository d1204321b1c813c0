/*
 * Turns numeric MQ reason codes into their symbolic MQRC_ names, hands those names to
 * LocalizedText for display text, and decides whether a code counts as a reportable error. A
 * static code-to-name map is built by buildErrorCodeMap the first time getErrorMessageFor runs.
 * Every later lookup reads that same map. getLocalizedMessageFor runs the name lookup first and
 * then localizes the name, so an unmapped code is localized under the key MQRC_UNRECOGNIZED.
 * isReportableError does not use the map at all; it compares the code against a single CMQC
 * constant.
 */
package com.norsalor.bridgegate.adapter.mq;

import com.ibm.mq.constants.CMQC;
import com.norsalor.bridgegate.localization.LocalizedText;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, so the class keeps no per-instance state and callers use it only through
 * its static methods.
 */
public class MQExceptionCodeHandler {

	/**
	 * Code-to-name table shared by all callers. It stays null until the first getErrorMessageFor
	 * call assigns it, and the shown code only reads it after that. Keys are boxed Integer values,
	 * so lookups depend on Integer equals and hashCode, not on reference identity.
	 */
	private static Map<Integer, String> ERROR_CODE;

	/**
	 * The symbolic name is the key passed to LocalizedText. For example, 2035 becomes the key
	 * MQRC_NOT_AUTHORIZED, and an unmapped code such as 1 becomes MQRC_UNRECOGNIZED before
	 * localization is attempted. The result is whatever LocalizedText.getLocalizedString returns
	 * for that key.
	 */
	public static String getLocalizedMessageFor(Integer reasonCode) {
		return LocalizedText.getLocalizedString(getErrorMessageFor(reasonCode));
	}

	/**
	 * Never returns null: a missing or empty entry is replaced by the MQRC_UNRECOGNIZED fallback.
	 * A null reasonCode does not throw here, because HashMap.get(null) returns null when no null
	 * key was stored. It therefore also yields MQRC_UNRECOGNIZED.
	 */
	public static String getErrorMessageFor(Integer reasonCode) {
		// The table is filled on first use, so a program that never looks up a code never builds
		// the several hundred entries below.
		if (ERROR_CODE == null) {
			// This is the only assignment to ERROR_CODE. Because it runs only while the field is
			// null, the built map stays in place for later calls.
			ERROR_CODE = buildErrorCodeMap();
		}

		// Example: 2033 gives MQRC_NO_MSG_AVAILABLE. Code 0 gives MQRC_NONE, since zero is stored
		// as an ordinary key rather than treated as missing.
		String result = ERROR_CODE.get(reasonCode);
		// Covers both codes absent from the table and any entry stored with an empty or null name,
		// so the caller always receives a non-empty string.
		if (result == null || result.isEmpty()) {
			// getLocalizedMessageFor passes this fallback to LocalizedText exactly as it would
			// pass a real MQRC_ name, so it is looked up there like any other key.
			result = "MQRC_UNRECOGNIZED";
		}

		return result;
	}

	/**
	 * Creates a new HashMap on each call and fills it with fixed pairs. It reads no shared state,
	 * and the caller stores the returned map in ERROR_CODE. Pairs are put one after another, so
	 * when a code appears twice the later name replaces the earlier one, as happens for 2120 and
	 * 2192 below. Order matters only for such repeated codes.
	 */
	private synchronized static Map<Integer, String> buildErrorCodeMap() {
		// Local map that only this method writes to; the reference is handed back whole, and
		// nothing else sees it until the caller assigns the field.
		Map<Integer, String> codes = new HashMap<Integer, String>();
		// Entries are listed by name rather than by number, so the numbers jump around. To check
		// whether a code is present, search for the number itself instead of scanning a numeric
		// range.
		add(codes, 2535, "MQRC_ACTION_ERROR");
		add(codes, 2129, "MQRC_ADAPTER_CONN_LOAD_ERROR");
		add(codes, 2133, "MQRC_ADAPTER_CONV_LOAD_ERROR");
		add(codes, 2131, "MQRC_ADAPTER_DEFS_ERROR");
		add(codes, 2132, "MQRC_ADAPTER_DEFS_LOAD_ERROR");
		add(codes, 2138, "MQRC_ADAPTER_DISC_LOAD_ERROR");
		add(codes, 2204, "MQRC_ADAPTER_NOT_AVAILABLE");
		add(codes, 2130, "MQRC_ADAPTER_SERV_LOAD_ERROR");
		add(codes, 2127, "MQRC_ADAPTER_STORAGE_SHORTAGE");
		add(codes, 2385, "MQRC_AIR_ERROR");
		add(codes, 2001, "MQRC_ALIAS_BASE_Q_TYPE_ERROR");
		add(codes, 2480, "MQRC_ALIAS_TARGTYPE_CHANGED");
		add(codes, 2002, "MQRC_ALREADY_CONNECTED");
		add(codes, 2542, "MQRC_ALREADY_JOINED");
		add(codes, 2435, "MQRC_ALTER_SUB_ERROR");
		add(codes, 2103, "MQRC_ANOTHER_Q_MGR_CONNECTED");
		add(codes, 2374, "MQRC_API_EXIT_ERROR");
		add(codes, 2375, "MQRC_API_EXIT_INIT_ERROR");
		add(codes, 2183, "MQRC_API_EXIT_LOAD_ERROR");
		add(codes, 2182, "MQRC_API_EXIT_NOT_FOUND");
		add(codes, 2376, "MQRC_API_EXIT_TERM_ERROR");
		// 900 and 999 are each single keys like any other entry. A code between them, such as 950,
		// is not in the map and resolves to MQRC_UNRECOGNIZED.
		add(codes, 900, "MQRC_APPL_FIRST");
		add(codes, 999, "MQRC_APPL_LAST");
		add(codes, 2157, "MQRC_ASID_MISMATCH");
		add(codes, 2529, "MQRC_ASYNC_UOW_CONFLICT");
		add(codes, 2530, "MQRC_ASYNC_XA_CONFLICT");
		// Codes in the 6100 range sit in the same map as the 2000-range ones, mixed in by name.
		// Lookup treats them the same way; for example, 6104 resolves to MQRC_ATTRIBUTE_LOCKED.
		add(codes, 6104, "MQRC_ATTRIBUTE_LOCKED");
		add(codes, 2387, "MQRC_AUTH_INFO_CONN_NAME_ERROR");
		add(codes, 2383, "MQRC_AUTH_INFO_REC_COUNT_ERROR");
		add(codes, 2384, "MQRC_AUTH_INFO_REC_ERROR");
		add(codes, 2386, "MQRC_AUTH_INFO_TYPE_ERROR");
		add(codes, 2003, "MQRC_BACKED_OUT");
		add(codes, 2362, "MQRC_BACKOUT_THRESHOLD_REACHED");
		add(codes, 2303, "MQRC_BAG_CONVERSION_ERROR");
		add(codes, 2326, "MQRC_BAG_WRONG_TYPE");
		add(codes, 6111, "MQRC_BINARY_DATA_LENGTH_ERROR");
		add(codes, 2489, "MQRC_BMHO_ERROR");
		add(codes, 2134, "MQRC_BO_ERROR");
		add(codes, 2125, "MQRC_BRIDGE_STARTED");
		add(codes, 2126, "MQRC_BRIDGE_STOPPED");
		add(codes, 2004, "MQRC_BUFFER_ERROR");
		add(codes, 2005, "MQRC_BUFFER_LENGTH_ERROR");
		add(codes, 6112, "MQRC_BUFFER_NOT_AUTOMATIC");
		add(codes, 2219, "MQRC_CALL_IN_PROGRESS");
		add(codes, 2549, "MQRC_CALL_INTERRUPTED");
		add(codes, 2487, "MQRC_CALLBACK_LINK_ERROR");
		add(codes, 2448, "MQRC_CALLBACK_NOT_REGISTERED");
		add(codes, 2486, "MQRC_CALLBACK_ROUTINE_ERROR");
		add(codes, 2483, "MQRC_CALLBACK_TYPE_ERROR");
		add(codes, 2444, "MQRC_CBD_ERROR");
		add(codes, 2484, "MQRC_CBD_OPTIONS_ERROR");
		add(codes, 2277, "MQRC_CD_ERROR");
		add(codes, 2345, "MQRC_CF_NOT_AVAILABLE");
		add(codes, 2348, "MQRC_CF_STRUC_AUTH_FAILED");
		add(codes, 2349, "MQRC_CF_STRUC_ERROR");
		add(codes, 2373, "MQRC_CF_STRUC_FAILED");
		add(codes, 2346, "MQRC_CF_STRUC_IN_USE");
		add(codes, 2347, "MQRC_CF_STRUC_LIST_HDR_IN_USE");
		add(codes, 2422, "MQRC_CFBF_ERROR");
		add(codes, 2395, "MQRC_CFBS_ERROR");
		add(codes, 2416, "MQRC_CFGR_ERROR");
		add(codes, 2235, "MQRC_CFH_ERROR");
		add(codes, 2414, "MQRC_CFIF_ERROR");
		add(codes, 2236, "MQRC_CFIL_ERROR");
		add(codes, 2237, "MQRC_CFIN_ERROR");
		add(codes, 2415, "MQRC_CFSF_ERROR");
		add(codes, 2238, "MQRC_CFSL_ERROR");
		add(codes, 2239, "MQRC_CFST_ERROR");
		add(codes, 2295, "MQRC_CHANNEL_ACTIVATED");
		add(codes, 2234, "MQRC_CHANNEL_AUTO_DEF_ERROR");
		add(codes, 2233, "MQRC_CHANNEL_AUTO_DEF_OK");
		add(codes, 2539, "MQRC_CHANNEL_CONFIG_ERROR");
		add(codes, 2284, "MQRC_CHANNEL_CONV_ERROR");
		add(codes, 2296, "MQRC_CHANNEL_NOT_ACTIVATED");
		add(codes, 2537, "MQRC_CHANNEL_NOT_AVAILABLE");
		add(codes, 2371, "MQRC_CHANNEL_SSL_ERROR");
		add(codes, 2552, "MQRC_CHANNEL_SSL_WARNING");
		add(codes, 2282, "MQRC_CHANNEL_STARTED");
		add(codes, 2283, "MQRC_CHANNEL_STOPPED");
		add(codes, 2279, "MQRC_CHANNEL_STOPPED_BY_USER");
		add(codes, 2006, "MQRC_CHAR_ATTR_LENGTH_ERROR");
		add(codes, 2007, "MQRC_CHAR_ATTRS_ERROR");
		add(codes, 2008, "MQRC_CHAR_ATTRS_TOO_SHORT");
		add(codes, 2340, "MQRC_CHAR_CONVERSION_ERROR");
		add(codes, 2187, "MQRC_CICS_BRIDGE_RESTRICTION");
		add(codes, 2140, "MQRC_CICS_WAIT_FAILED");
		add(codes, 2423, "MQRC_CLIENT_CHANNEL_CONFLICT");
		add(codes, 2278, "MQRC_CLIENT_CONN_ERROR");
		add(codes, 2407, "MQRC_CLIENT_EXIT_ERROR");
		add(codes, 2406, "MQRC_CLIENT_EXIT_LOAD_ERROR");
		add(codes, 2266, "MQRC_CLUSTER_EXIT_ERROR");
		add(codes, 2267, "MQRC_CLUSTER_EXIT_LOAD_ERROR");
		add(codes, 2268, "MQRC_CLUSTER_PUT_INHIBITED");
		add(codes, 2189, "MQRC_CLUSTER_RESOLUTION_ERROR");
		add(codes, 2269, "MQRC_CLUSTER_RESOURCE_ERROR");
		add(codes, 2322, "MQRC_CMD_SERVER_NOT_AVAILABLE");
		add(codes, 2461, "MQRC_CMHO_ERROR");
		add(codes, 2139, "MQRC_CNO_ERROR");
		add(codes, 2106, "MQRC_COD_NOT_VALID_FOR_XCF_Q");
		add(codes, 2330, "MQRC_CODED_CHAR_SET_ID_ERROR");
		add(codes, 2412, "MQRC_COMMAND_MQSC");
		add(codes, 2413, "MQRC_COMMAND_PCF");
		add(codes, 2300, "MQRC_COMMAND_TYPE_ERROR");
		add(codes, 2368, "MQRC_CONFIG_CHANGE_OBJECT");
		add(codes, 2367, "MQRC_CONFIG_CREATE_OBJECT");
		add(codes, 2369, "MQRC_CONFIG_DELETE_OBJECT");
		add(codes, 2370, "MQRC_CONFIG_REFRESH_OBJECT");
		add(codes, 2160, "MQRC_CONN_ID_IN_USE");
		add(codes, 2271, "MQRC_CONN_TAG_IN_USE");
		add(codes, 2344, "MQRC_CONN_TAG_NOT_RELEASED");
		add(codes, 2350, "MQRC_CONN_TAG_NOT_USABLE");
		add(codes, 2009, "MQRC_CONNECTION_BROKEN");
		add(codes, 2273, "MQRC_CONNECTION_ERROR");
		add(codes, 2217, "MQRC_CONNECTION_NOT_AUTHORIZED");
		add(codes, 2202, "MQRC_CONNECTION_QUIESCING");
		add(codes, 2528, "MQRC_CONNECTION_STOPPED");
		add(codes, 2203, "MQRC_CONNECTION_STOPPING");
		add(codes, 2521, "MQRC_CONNECTION_SUSPENDED");
		add(codes, 2554, "MQRC_CONTENT_ERROR");
		add(codes, 2097, "MQRC_CONTEXT_HANDLE_ERROR");
		add(codes, 2098, "MQRC_CONTEXT_NOT_AVAILABLE");
		add(codes, 6121, "MQRC_CONTEXT_OBJECT_NOT_VALID");
		add(codes, 6122, "MQRC_CONTEXT_OPEN_ERROR");
		// 2120 is added again later as MQRC_TRUNCATED. Because that put runs after this one, a
		// lookup of 2120 returns MQRC_TRUNCATED and never this name.
		add(codes, 2120, "MQRC_CONVERTED_MSG_TOO_BIG");
		add(codes, 2190, "MQRC_CONVERTED_STRING_TOO_BIG");
		add(codes, 2207, "MQRC_CORREL_ID_ERROR");
		add(codes, 2382, "MQRC_CRYPTO_HARDWARE_ERROR");
		add(codes, 2445, "MQRC_CTLO_ERROR");
		add(codes, 2357, "MQRC_CURRENT_RECORD_ERROR");
		add(codes, 6105, "MQRC_CURSOR_NOT_VALID");
		add(codes, 2010, "MQRC_DATA_LENGTH_ERROR");
		add(codes, 6115, "MQRC_DATA_TRUNCATED");
		add(codes, 2342, "MQRC_DB2_NOT_AVAILABLE");
		add(codes, 2150, "MQRC_DBCS_ERROR");
		add(codes, 2198, "MQRC_DEF_XMIT_Q_TYPE_ERROR");
		add(codes, 2199, "MQRC_DEF_XMIT_Q_USAGE_ERROR");
		add(codes, 2533, "MQRC_DEST_CLASS_NOT_ALTERABLE");
		add(codes, 2263, "MQRC_DEST_ENV_ERROR");
		add(codes, 2264, "MQRC_DEST_NAME_ERROR");
		add(codes, 2135, "MQRC_DH_ERROR");
		add(codes, 6126, "MQRC_DISTRIBUTION_LIST_EMPTY");
		add(codes, 2141, "MQRC_DLH_ERROR");
		add(codes, 2462, "MQRC_DMHO_ERROR");
		add(codes, 2481, "MQRC_DMPO_ERROR");
		add(codes, 2514, "MQRC_DUPLICATE_GROUP_SUB");
		add(codes, 2163, "MQRC_DUPLICATE_RECOV_COORD");
		add(codes, 2436, "MQRC_DURABILITY_NOT_ALLOWED");
		add(codes, 2509, "MQRC_DURABILITY_NOT_ALTERABLE");
		add(codes, 2011, "MQRC_DYNAMIC_Q_NAME_ERROR");
		add(codes, 6106, "MQRC_ENCODING_ERROR");
		add(codes, 2308, "MQRC_ENCODING_NOT_SUPPORTED");
		add(codes, 2012, "MQRC_ENVIRONMENT_ERROR");
		add(codes, 2420, "MQRC_EPH_ERROR");
		add(codes, 2377, "MQRC_EXIT_REASON_ERROR");
		add(codes, 2013, "MQRC_EXPIRY_ERROR");
		add(codes, 2014, "MQRC_FEEDBACK_ERROR");
		add(codes, 2216, "MQRC_FILE_NOT_AUDITED");
		add(codes, 2208, "MQRC_FILE_SYSTEM_ERROR");
		add(codes, 2418, "MQRC_FILTER_OPERATOR_ERROR");
		add(codes, 2110, "MQRC_FORMAT_ERROR");
		add(codes, 2317, "MQRC_FORMAT_NOT_SUPPORTED");
		add(codes, 2281, "MQRC_FUNCTION_ERROR");
		add(codes, 2298, "MQRC_FUNCTION_NOT_SUPPORTED");
		add(codes, 2494, "MQRC_GET_ENABLED");
		add(codes, 2016, "MQRC_GET_INHIBITED");
		add(codes, 2351, "MQRC_GLOBAL_UOW_CONFLICT");
		add(codes, 2186, "MQRC_GMO_ERROR");
		add(codes, 2258, "MQRC_GROUP_ID_ERROR");
		add(codes, 2515, "MQRC_GROUPING_NOT_ALTERABLE");
		add(codes, 2353, "MQRC_HANDLE_IN_USE_FOR_UOW");
		add(codes, 2017, "MQRC_HANDLE_NOT_AVAILABLE");
		add(codes, 2320, "MQRC_HBAG_ERROR");
		add(codes, 2280, "MQRC_HCONFIG_ERROR");
		add(codes, 2500, "MQRC_HCONN_ASYNC_ACTIVE");
		add(codes, 2018, "MQRC_HCONN_ERROR");
		add(codes, 2142, "MQRC_HEADER_ERROR");
		add(codes, 2460, "MQRC_HMSG_ERROR");
		add(codes, 2019, "MQRC_HOBJ_ERROR");
		add(codes, 2517, "MQRC_HOBJ_QUIESCED");
		add(codes, 2518, "MQRC_HOBJ_QUIESCED_NO_MSGS");
		add(codes, 2538, "MQRC_HOST_NOT_AVAILABLE");
		add(codes, 2434, "MQRC_IDENTITY_MISMATCH");
		add(codes, 2148, "MQRC_IIH_ERROR");
		add(codes, 2464, "MQRC_IMPO_ERROR");
		add(codes, 2241, "MQRC_INCOMPLETE_GROUP");
		add(codes, 2242, "MQRC_INCOMPLETE_MSG");
		add(codes, 2259, "MQRC_INCONSISTENT_BROWSE");
		add(codes, 2243, "MQRC_INCONSISTENT_CCSIDS");
		add(codes, 2244, "MQRC_INCONSISTENT_ENCODINGS");
		add(codes, 6119, "MQRC_INCONSISTENT_FORMAT");
		add(codes, 2313, "MQRC_INCONSISTENT_ITEM_TYPE");
		add(codes, 6120, "MQRC_INCONSISTENT_OBJECT_STATE");
		add(codes, 6127, "MQRC_INCONSISTENT_OPEN_OPTIONS");
		add(codes, 2185, "MQRC_INCONSISTENT_PERSISTENCE");
		add(codes, 2245, "MQRC_INCONSISTENT_UOW");
		add(codes, 2314, "MQRC_INDEX_ERROR");
		add(codes, 2306, "MQRC_INDEX_NOT_PRESENT");
		add(codes, 2020, "MQRC_INHIBIT_VALUE_ERROR");
		add(codes, 2286, "MQRC_INITIALIZATION_FAILED");
		add(codes, 2324, "MQRC_INQUIRY_COMMAND_ERROR");
		add(codes, 6113, "MQRC_INSUFFICIENT_BUFFER");
		add(codes, 6114, "MQRC_INSUFFICIENT_DATA");
		add(codes, 2021, "MQRC_INT_ATTR_COUNT_ERROR");
		add(codes, 2022, "MQRC_INT_ATTR_COUNT_TOO_SMALL");
		add(codes, 2023, "MQRC_INT_ATTRS_ARRAY_ERROR");
		add(codes, 2522, "MQRC_INVALID_DESTINATION");
		add(codes, 2246, "MQRC_INVALID_MSG_UNDER_CURSOR");
		add(codes, 2523, "MQRC_INVALID_SUBSCRIPTION");
		add(codes, 2316, "MQRC_ITEM_COUNT_ERROR");
		add(codes, 2327, "MQRC_ITEM_TYPE_ERROR");
		add(codes, 2319, "MQRC_ITEM_VALUE_ERROR");
		add(codes, 2364, "MQRC_JMS_FORMAT_ERROR");
		add(codes, 2397, "MQRC_JSSE_ERROR");
		add(codes, 2381, "MQRC_KEY_REPOSITORY_ERROR");
		add(codes, 2390, "MQRC_LDAP_PASSWORD_ERROR");
		add(codes, 2388, "MQRC_LDAP_USER_NAME_ERROR");
		add(codes, 2389, "MQRC_LDAP_USER_NAME_LENGTH_ERR");
		add(codes, 2352, "MQRC_LOCAL_UOW_CONFLICT");
		add(codes, 2411, "MQRC_LOGGER_STATUS");
		add(codes, 2541, "MQRC_LOOPING_PUBLICATION");
		add(codes, 2247, "MQRC_MATCH_OPTIONS_ERROR");
		add(codes, 2025, "MQRC_MAX_CONNS_LIMIT_REACHED");
		add(codes, 2485, "MQRC_MAX_MSG_LENGTH_ERROR");
		add(codes, 2026, "MQRC_MD_ERROR");
		add(codes, 2248, "MQRC_MDE_ERROR");
		add(codes, 2501, "MQRC_MHBO_ERROR");
		add(codes, 2027, "MQRC_MISSING_REPLY_TO_Q");
		add(codes, 2332, "MQRC_MISSING_WIH");
		add(codes, 2498, "MQRC_MIXED_CONTENT_NOT_ALLOWED");
		add(codes, 2497, "MQRC_MODULE_ENTRY_NOT_FOUND");
		add(codes, 2496, "MQRC_MODULE_INVALID");
		add(codes, 2495, "MQRC_MODULE_NOT_FOUND");
		add(codes, 2249, "MQRC_MSG_FLAGS_ERROR");
		add(codes, 2532, "MQRC_MSG_HANDLE_COPY_FAILURE");
		add(codes, 2499, "MQRC_MSG_HANDLE_IN_USE");
		add(codes, 2206, "MQRC_MSG_ID_ERROR");
		add(codes, 2200, "MQRC_MSG_MARKED_BROWSE_CO_OP");
		add(codes, 2417, "MQRC_MSG_NOT_ALLOWED_IN_GROUP");
		add(codes, 2363, "MQRC_MSG_NOT_MATCHED");
		add(codes, 2250, "MQRC_MSG_SEQ_NUMBER_ERROR");
		add(codes, 2331, "MQRC_MSG_TOKEN_ERROR");
		add(codes, 2218, "MQRC_MSG_TOO_BIG_FOR_CHANNEL");
		add(codes, 2030, "MQRC_MSG_TOO_BIG_FOR_Q");
		add(codes, 2031, "MQRC_MSG_TOO_BIG_FOR_Q_MGR");
		add(codes, 2029, "MQRC_MSG_TYPE_ERROR");
		add(codes, 2301, "MQRC_MULTIPLE_INSTANCE_ERROR");
		add(codes, 2136, "MQRC_MULTIPLE_REASONS");
		add(codes, 2201, "MQRC_NAME_IN_USE");
		add(codes, 2194, "MQRC_NAME_NOT_VALID_FOR_TYPE");
		add(codes, 6117, "MQRC_NEGATIVE_LENGTH");
		add(codes, 6118, "MQRC_NEGATIVE_OFFSET");
		add(codes, 2325, "MQRC_NESTED_BAG_NOT_SUPPORTED");
		add(codes, 2419, "MQRC_NESTED_SELECTOR_ERROR");
		add(codes, 2358, "MQRC_NEXT_OFFSET_ERROR");
		add(codes, 2361, "MQRC_NEXT_RECORD_ERROR");
		add(codes, 6110, "MQRC_NO_BUFFER");
		add(codes, 2446, "MQRC_NO_CALLBACKS_ACTIVE");
		add(codes, 6109, "MQRC_NO_CONNECTION_REFERENCE");
		add(codes, 2379, "MQRC_NO_DATA_AVAILABLE");
		add(codes, 2270, "MQRC_NO_DESTINATIONS_AVAILABLE");
		add(codes, 2121, "MQRC_NO_EXTERNAL_PARTICIPANTS");
		// The name here matches the CMQC constant that isReportableError checks. A caller that
		// looks this code up still gets MQRC_NO_MSG_AVAILABLE rather than the unrecognized
		// fallback, even though the code is not reported as an error.
		add(codes, 2033, "MQRC_NO_MSG_AVAILABLE");
		add(codes, 2209, "MQRC_NO_MSG_LOCKED");
		add(codes, 2034, "MQRC_NO_MSG_UNDER_CURSOR");
		add(codes, 2359, "MQRC_NO_RECORD_AVAILABLE");
		add(codes, 2437, "MQRC_NO_RETAINED_MSG");
		add(codes, 2550, "MQRC_NO_SUBS_MATCHED");
		add(codes, 2428, "MQRC_NO_SUBSCRIPTION");
		// Zero is an ordinary key, so code 0 maps to MQRC_NONE instead of falling through to
		// MQRC_UNRECOGNIZED in getErrorMessageFor.
		add(codes, 0, "MQRC_NONE");
		add(codes, 2035, "MQRC_NOT_AUTHORIZED");
		add(codes, 6124, "MQRC_NOT_CONNECTED");
		add(codes, 2119, "MQRC_NOT_CONVERTED");
		add(codes, 6125, "MQRC_NOT_OPEN");
		add(codes, 2036, "MQRC_NOT_OPEN_FOR_BROWSE");
		add(codes, 2037, "MQRC_NOT_OPEN_FOR_INPUT");
		add(codes, 2038, "MQRC_NOT_OPEN_FOR_INQUIRE");
		add(codes, 2039, "MQRC_NOT_OPEN_FOR_OUTPUT");
		add(codes, 2093, "MQRC_NOT_OPEN_FOR_PASS_ALL");
		add(codes, 2094, "MQRC_NOT_OPEN_FOR_PASS_IDENT");
		add(codes, 2040, "MQRC_NOT_OPEN_FOR_SET");
		add(codes, 2095, "MQRC_NOT_OPEN_FOR_SET_ALL");
		add(codes, 2096, "MQRC_NOT_OPEN_FOR_SET_IDENT");
		add(codes, 6108, "MQRC_NULL_POINTER");
		add(codes, 2100, "MQRC_OBJECT_ALREADY_EXISTS");
		add(codes, 2041, "MQRC_OBJECT_CHANGED");
		add(codes, 2101, "MQRC_OBJECT_DAMAGED");
		add(codes, 2042, "MQRC_OBJECT_IN_USE");
		add(codes, 2360, "MQRC_OBJECT_LEVEL_INCOMPATIBLE");
		add(codes, 2152, "MQRC_OBJECT_NAME_ERROR");
		add(codes, 2343, "MQRC_OBJECT_NOT_UNIQUE");
		add(codes, 2153, "MQRC_OBJECT_Q_MGR_NAME_ERROR");
		add(codes, 2155, "MQRC_OBJECT_RECORDS_ERROR");
		add(codes, 2441, "MQRC_OBJECT_STRING_ERROR");
		add(codes, 2043, "MQRC_OBJECT_TYPE_ERROR");
		add(codes, 2553, "MQRC_OCSP_URL_ERROR");
		add(codes, 2044, "MQRC_OD_ERROR");
		add(codes, 2251, "MQRC_OFFSET_ERROR");
		add(codes, 2137, "MQRC_OPEN_FAILED");
		add(codes, 2488, "MQRC_OPERATION_ERROR");
		add(codes, 2534, "MQRC_OPERATION_NOT_ALLOWED");
		add(codes, 2274, "MQRC_OPTION_ENVIRONMENT_ERROR");
		add(codes, 2045, "MQRC_OPTION_NOT_VALID_FOR_TYPE");
		add(codes, 2457, "MQRC_OPTIONS_CHANGED");
		add(codes, 2046, "MQRC_OPTIONS_ERROR");
		add(codes, 2252, "MQRC_ORIGINAL_LENGTH_ERROR");
		add(codes, 2310, "MQRC_OUT_SELECTOR_ERROR");
		add(codes, 2123, "MQRC_OUTCOME_MIXED");
		add(codes, 2124, "MQRC_OUTCOME_PENDING");
		// 2192 is added again further down as MQRC_STORAGE_MEDIUM_FULL. That later put overwrites
		// this pair, so a lookup of 2192 returns MQRC_STORAGE_MEDIUM_FULL.
		add(codes, 2193, "MQRC_PAGESET_ERROR");
		add(codes, 2192, "MQRC_PAGESET_FULL");
		add(codes, 2321, "MQRC_PARAMETER_MISSING");
		add(codes, 2272, "MQRC_PARTIALLY_CONVERTED");
		add(codes, 2122, "MQRC_PARTICIPANT_NOT_AVAILABLE");
		add(codes, 2372, "MQRC_PARTICIPANT_NOT_DEFINED");
		add(codes, 2149, "MQRC_PCF_ERROR");
		add(codes, 2482, "MQRC_PD_ERROR");
		add(codes, 2047, "MQRC_PERSISTENCE_ERROR");
		add(codes, 2048, "MQRC_PERSISTENT_NOT_ALLOWED");
		add(codes, 2173, "MQRC_PMO_ERROR");
		add(codes, 2158, "MQRC_PMO_RECORD_FLAGS_ERROR");
		add(codes, 2050, "MQRC_PRIORITY_ERROR");
		add(codes, 2049, "MQRC_PRIORITY_EXCEEDS_MAXIMUM");
		add(codes, 2470, "MQRC_PROP_CONV_NOT_SUPPORTED");
		add(codes, 2492, "MQRC_PROP_NAME_NOT_CONVERTED");
		add(codes, 2472, "MQRC_PROP_NUMBER_FORMAT_ERROR");
		add(codes, 2467, "MQRC_PROP_TYPE_NOT_SUPPORTED");
		add(codes, 2466, "MQRC_PROP_VALUE_NOT_CONVERTED");
		add(codes, 2478, "MQRC_PROPERTIES_TOO_BIG");
		add(codes, 2442, "MQRC_PROPERTY_NAME_ERROR");
		add(codes, 2513, "MQRC_PROPERTY_NAME_LENGTH_ERR");
		add(codes, 2465, "MQRC_PROPERTY_NAME_TOO_BIG");
		add(codes, 2471, "MQRC_PROPERTY_NOT_AVAILABLE");
		add(codes, 2473, "MQRC_PROPERTY_TYPE_ERROR");
		add(codes, 2469, "MQRC_PROPERTY_VALUE_TOO_BIG");
		add(codes, 2502, "MQRC_PUBLICATION_FAILURE");
		add(codes, 2531, "MQRC_PUBSUB_INHIBITED");
		add(codes, 2051, "MQRC_PUT_INHIBITED");
		add(codes, 2159, "MQRC_PUT_MSG_RECORDS_ERROR");
		add(codes, 2479, "MQRC_PUT_NOT_RETAINED");
		add(codes, 2290, "MQRC_Q_ALREADY_EXISTS");
		add(codes, 2052, "MQRC_Q_DELETED");
		add(codes, 2224, "MQRC_Q_DEPTH_HIGH");
		add(codes, 2225, "MQRC_Q_DEPTH_LOW");
		add(codes, 2053, "MQRC_Q_FULL");
		add(codes, 2394, "MQRC_Q_INDEX_TYPE_ERROR");
		add(codes, 2222, "MQRC_Q_MGR_ACTIVE");
		add(codes, 2058, "MQRC_Q_MGR_NAME_ERROR");
		add(codes, 2223, "MQRC_Q_MGR_NOT_ACTIVE");
		add(codes, 2059, "MQRC_Q_MGR_NOT_AVAILABLE");
		add(codes, 2161, "MQRC_Q_MGR_QUIESCING");
		add(codes, 2162, "MQRC_Q_MGR_STOPPING");
		add(codes, 2055, "MQRC_Q_NOT_EMPTY");
		add(codes, 2226, "MQRC_Q_SERVICE_INTERVAL_HIGH");
		add(codes, 2227, "MQRC_Q_SERVICE_INTERVAL_OK");
		add(codes, 2056, "MQRC_Q_SPACE_NOT_AVAILABLE");
		add(codes, 2057, "MQRC_Q_TYPE_ERROR");
		add(codes, 2229, "MQRC_RAS_PROPERTY_ERROR");
		add(codes, 2458, "MQRC_READ_AHEAD_MSGS");
		add(codes, 2548, "MQRC_RECONNECT_FAILED");
		add(codes, 2547, "MQRC_RECONNECT_INCOMPATIBLE");
		add(codes, 2555, "MQRC_RECONNECT_Q_MGR_REQD");
		add(codes, 2546, "MQRC_RECONNECT_QMID_MISMATCH");
		add(codes, 2545, "MQRC_RECONNECTED");
		add(codes, 2544, "MQRC_RECONNECTING");
		add(codes, 2154, "MQRC_RECS_PRESENT_ERROR");
		add(codes, 6129, "MQRC_REFERENCE_ERROR");
		add(codes, 2184, "MQRC_REMOTE_Q_NAME_ERROR");
		// The four REOPEN entries use consecutive codes 6100 to 6103 and sit here by name among
		// the 2000-range codes. Each one is a separate key.
		add(codes, 6100, "MQRC_REOPEN_EXCL_INPUT_ERROR");
		add(codes, 6101, "MQRC_REOPEN_INQUIRE_ERROR");
		add(codes, 6102, "MQRC_REOPEN_SAVED_CONTEXT_ERR");
		add(codes, 6103, "MQRC_REOPEN_TEMPORARY_Q_ERROR");
		add(codes, 2061, "MQRC_REPORT_OPTIONS_ERROR");
		add(codes, 2520, "MQRC_RES_OBJECT_STRING_ERROR");
		add(codes, 2378, "MQRC_RESERVED_VALUE_ERROR");
		add(codes, 2102, "MQRC_RESOURCE_PROBLEM");
		add(codes, 2156, "MQRC_RESPONSE_RECORDS_ERROR");
		add(codes, 2525, "MQRC_RETAINED_MSG_Q_ERROR");
		add(codes, 2526, "MQRC_RETAINED_NOT_DELIVERED");
		add(codes, 2336, "MQRC_RFH_COMMAND_ERROR");
		add(codes, 2338, "MQRC_RFH_DUPLICATE_PARM");
		add(codes, 2334, "MQRC_RFH_ERROR");
		add(codes, 2421, "MQRC_RFH_FORMAT_ERROR");
		add(codes, 2228, "MQRC_RFH_HEADER_FIELD_ERROR");
		add(codes, 2337, "MQRC_RFH_PARM_ERROR");
		add(codes, 2339, "MQRC_RFH_PARM_MISSING");
		add(codes, 2527, "MQRC_RFH_RESTRICTED_FORMAT_ERR");
		add(codes, 2335, "MQRC_RFH_STRING_ERROR");
		add(codes, 2220, "MQRC_RMH_ERROR");
		add(codes, 2380, "MQRC_SCO_ERROR");
		add(codes, 2424, "MQRC_SD_ERROR");
		add(codes, 2062, "MQRC_SECOND_MARK_NOT_ALLOWED");
		add(codes, 2063, "MQRC_SECURITY_ERROR");
		add(codes, 2253, "MQRC_SEGMENT_LENGTH_ZERO");
		add(codes, 2443, "MQRC_SEGMENTATION_NOT_ALLOWED");
		add(codes, 2365, "MQRC_SEGMENTS_NOT_SUPPORTED");
		add(codes, 2551, "MQRC_SELECTION_NOT_AVAILABLE");
		add(codes, 2519, "MQRC_SELECTION_STRING_ERROR");
		add(codes, 2504, "MQRC_SELECTOR_ALWAYS_FALSE");
		add(codes, 2065, "MQRC_SELECTOR_COUNT_ERROR");
		add(codes, 2067, "MQRC_SELECTOR_ERROR");
		add(codes, 2516, "MQRC_SELECTOR_INVALID_FOR_TYPE");
		add(codes, 2066, "MQRC_SELECTOR_LIMIT_EXCEEDED");
		add(codes, 2524, "MQRC_SELECTOR_NOT_ALTERABLE");
		add(codes, 2068, "MQRC_SELECTOR_NOT_FOR_TYPE");
		add(codes, 2309, "MQRC_SELECTOR_NOT_PRESENT");
		add(codes, 2318, "MQRC_SELECTOR_NOT_SUPPORTED");
		add(codes, 2305, "MQRC_SELECTOR_NOT_UNIQUE");
		add(codes, 2304, "MQRC_SELECTOR_OUT_OF_RANGE");
		add(codes, 2459, "MQRC_SELECTOR_SYNTAX_ERROR");
		add(codes, 2299, "MQRC_SELECTOR_TYPE_ERROR");
		add(codes, 2312, "MQRC_SELECTOR_WRONG_TYPE");
		add(codes, 2289, "MQRC_SERVICE_ERROR");
		add(codes, 2285, "MQRC_SERVICE_NOT_AVAILABLE");
		add(codes, 2069, "MQRC_SIGNAL_OUTSTANDING");
		add(codes, 2070, "MQRC_SIGNAL_REQUEST_ACCEPTED");
		add(codes, 2099, "MQRC_SIGNAL1_ERROR");
		add(codes, 2463, "MQRC_SMPO_ERROR");
		add(codes, 2211, "MQRC_SOAP_AXIS_ERROR");
		add(codes, 2210, "MQRC_SOAP_DOTNET_ERROR");
		add(codes, 2212, "MQRC_SOAP_URL_ERROR");
		add(codes, 2145, "MQRC_SOURCE_BUFFER_ERROR");
		add(codes, 2111, "MQRC_SOURCE_CCSID_ERROR");
		add(codes, 2113, "MQRC_SOURCE_DECIMAL_ENC_ERROR");
		add(codes, 2114, "MQRC_SOURCE_FLOAT_ENC_ERROR");
		add(codes, 2112, "MQRC_SOURCE_INTEGER_ENC_ERROR");
		add(codes, 2143, "MQRC_SOURCE_LENGTH_ERROR");
		add(codes, 2261, "MQRC_SRC_ENV_ERROR");
		add(codes, 2262, "MQRC_SRC_NAME_ERROR");
		add(codes, 2438, "MQRC_SRO_ERROR");
		add(codes, 2391, "MQRC_SSL_ALREADY_INITIALIZED");
		add(codes, 2402, "MQRC_SSL_CERT_STORE_ERROR");
		add(codes, 2401, "MQRC_SSL_CERTIFICATE_REVOKED");
		add(codes, 2392, "MQRC_SSL_CONFIG_ERROR");
		add(codes, 2393, "MQRC_SSL_INITIALIZATION_ERROR");
		add(codes, 2409, "MQRC_SSL_KEY_RESET_ERROR");
		add(codes, 2396, "MQRC_SSL_NOT_ALLOWED");
		add(codes, 2399, "MQRC_SSL_PEER_NAME_ERROR");
		add(codes, 2398, "MQRC_SSL_PEER_NAME_MISMATCH");
		add(codes, 2543, "MQRC_STANDBY_Q_MGR");
		add(codes, 2430, "MQRC_STAT_TYPE_ERROR");
		add(codes, 2188, "MQRC_STOPPED_BY_CLUSTER_EXIT");
		add(codes, 2105, "MQRC_STORAGE_CLASS_ERROR");
		// This put runs after MQRC_PAGESET_FULL and replaces it as the value for 2192, so this is
		// the name that lookups and localization receive for that code.
		add(codes, 2192, "MQRC_STORAGE_MEDIUM_FULL");
		add(codes, 2071, "MQRC_STORAGE_NOT_AVAILABLE");
		add(codes, 2307, "MQRC_STRING_ERROR");
		add(codes, 2323, "MQRC_STRING_LENGTH_ERROR");
		add(codes, 2311, "MQRC_STRING_TRUNCATED");
		add(codes, 6107, "MQRC_STRUC_ID_ERROR");
		add(codes, 6123, "MQRC_STRUC_LENGTH_ERROR");
		add(codes, 2426, "MQRC_STS_ERROR");
		add(codes, 2432, "MQRC_SUB_ALREADY_EXISTS");
		add(codes, 2503, "MQRC_SUB_INHIBITED");
		add(codes, 2440, "MQRC_SUB_NAME_ERROR");
		add(codes, 2431, "MQRC_SUB_USER_DATA_ERROR");
		add(codes, 2512, "MQRC_SUBLEVEL_NOT_ALTERABLE");
		add(codes, 2429, "MQRC_SUBSCRIPTION_IN_USE");
		add(codes, 2109, "MQRC_SUPPRESSED_BY_EXIT");
		add(codes, 2024, "MQRC_SYNCPOINT_LIMIT_REACHED");
		add(codes, 2072, "MQRC_SYNCPOINT_NOT_AVAILABLE");
		add(codes, 2315, "MQRC_SYSTEM_BAG_NOT_ALTERABLE");
		add(codes, 2328, "MQRC_SYSTEM_BAG_NOT_DELETABLE");
		add(codes, 2302, "MQRC_SYSTEM_ITEM_NOT_ALTERABLE");
		add(codes, 2329, "MQRC_SYSTEM_ITEM_NOT_DELETABLE");
		add(codes, 2146, "MQRC_TARGET_BUFFER_ERROR");
		add(codes, 2115, "MQRC_TARGET_CCSID_ERROR");
		add(codes, 2117, "MQRC_TARGET_DECIMAL_ENC_ERROR");
		add(codes, 2118, "MQRC_TARGET_FLOAT_ENC_ERROR");
		add(codes, 2116, "MQRC_TARGET_INTEGER_ENC_ERROR");
		add(codes, 2144, "MQRC_TARGET_LENGTH_ERROR");
		add(codes, 2287, "MQRC_TERMINATION_FAILED");
		add(codes, 2265, "MQRC_TM_ERROR");
		add(codes, 2191, "MQRC_TMC_ERROR");
		add(codes, 2510, "MQRC_TOPIC_NOT_ALTERABLE");
		add(codes, 2425, "MQRC_TOPIC_STRING_ERROR");
		add(codes, 2075, "MQRC_TRIGGER_CONTROL_ERROR");
		add(codes, 2076, "MQRC_TRIGGER_DEPTH_ERROR");
		add(codes, 2077, "MQRC_TRIGGER_MSG_PRIORITY_ERR");
		add(codes, 2078, "MQRC_TRIGGER_TYPE_ERROR");
		// Overwrites the earlier MQRC_CONVERTED_MSG_TOO_BIG entry for 2120. Moving either line
		// would change which name is returned for that code.
		add(codes, 2120, "MQRC_TRUNCATED");
		add(codes, 2079, "MQRC_TRUNCATED_MSG_ACCEPTED");
		add(codes, 2080, "MQRC_TRUNCATED_MSG_FAILED");
		add(codes, 2341, "MQRC_UCS2_CONVERSION_ERROR");
		add(codes, 2195, "MQRC_UNEXPECTED_ERROR");
		add(codes, 2232, "MQRC_UNIT_OF_WORK_NOT_STARTED");
		add(codes, 2082, "MQRC_UNKNOWN_ALIAS_BASE_Q");
		add(codes, 2293, "MQRC_UNKNOWN_AUTH_ENTITY");
		add(codes, 2540, "MQRC_UNKNOWN_CHANNEL_NAME");
		add(codes, 2410, "MQRC_UNKNOWN_COMPONENT_NAME");
		add(codes, 2197, "MQRC_UNKNOWN_DEF_XMIT_Q");
		add(codes, 2292, "MQRC_UNKNOWN_ENTITY");
		add(codes, 2085, "MQRC_UNKNOWN_OBJECT_NAME");
		add(codes, 2086, "MQRC_UNKNOWN_OBJECT_Q_MGR");
		add(codes, 2288, "MQRC_UNKNOWN_Q_NAME");
		add(codes, 2294, "MQRC_UNKNOWN_REF_OBJECT");
		add(codes, 2087, "MQRC_UNKNOWN_REMOTE_Q_MGR");
		add(codes, 2104, "MQRC_UNKNOWN_REPORT_OPTION");
		add(codes, 2196, "MQRC_UNKNOWN_XMIT_Q");
		add(codes, 2400, "MQRC_UNSUPPORTED_CIPHER_SUITE");
		add(codes, 2490, "MQRC_UNSUPPORTED_PROPERTY");
		add(codes, 2297, "MQRC_UOW_CANCELED");
		add(codes, 2408, "MQRC_UOW_COMMITTED");
		add(codes, 2354, "MQRC_UOW_ENLISTMENT_ERROR");
		add(codes, 2128, "MQRC_UOW_IN_PROGRESS");
		add(codes, 2355, "MQRC_UOW_MIX_NOT_SUPPORTED");
		add(codes, 2255, "MQRC_UOW_NOT_AVAILABLE");
		add(codes, 2291, "MQRC_USER_ID_NOT_AVAILABLE");
		add(codes, 2090, "MQRC_WAIT_INTERVAL_ERROR");
		add(codes, 2333, "MQRC_WIH_ERROR");
		add(codes, 2366, "MQRC_WRONG_CF_LEVEL");
		add(codes, 2256, "MQRC_WRONG_GMO_VERSION");
		add(codes, 2257, "MQRC_WRONG_MD_VERSION");
		add(codes, 6128, "MQRC_WRONG_VERSION");
		add(codes, 2356, "MQRC_WXP_ERROR");
		add(codes, 2507, "MQRC_XEPO_ERROR");
		add(codes, 2091, "MQRC_XMIT_Q_TYPE_ERROR");
		add(codes, 2092, "MQRC_XMIT_Q_USAGE_ERROR");
		add(codes, 2260, "MQRC_XQH_ERROR");
		add(codes, 2107, "MQRC_XWAIT_CANCELED");
		add(codes, 2108, "MQRC_XWAIT_ERROR");
		// Last entry. Any code not added above, including negative numbers and values past the
		// 6100 range, resolves through the fallback in getErrorMessageFor.
		add(codes, 6116, "MQRC_ZERO_LENGTH");
		// The caller stores this map in ERROR_CODE. No shown code adds to or removes from it after
		// this point.
		return codes;
	}

	/**
	 * Thin wrapper over Map.put, with int literals autoboxed to Integer at each call. A repeated
	 * code keeps only the latest name. A null name would be stored, and the lookup would later
	 * turn it into MQRC_UNRECOGNIZED.
	 */
	private static void add(Map<Integer, String> errorCodes, Integer reasonCode, String errorConstant) {
		errorCodes.put(reasonCode, errorConstant);
	}

	/**
	 * Some MQ reason codes should not be reported since they indicate normal
	 * states (e.g. a queue is empty). This check method helps determining, if a
	 * given MQ reason code should be considered as a reportable error code.
	 * 
	 * @param reasonCode returned by a MQ call
	 * @return indicator, if reasonCode represents a reportable error
	 */
	public static boolean isReportableError(Integer reasonCode) {
		// Starts as reportable, so every code except the single one checked below is treated as an
		// error. That includes 0 and codes absent from the table.
		boolean retVal = true;
		// intValue() throws NullPointerException for a null reasonCode, so a code must be
		// supplied. Comparing primitive ints avoids relying on Integer identity.
		if (reasonCode.intValue() == CMQC.MQRC_NO_MSG_AVAILABLE) {
			// An empty queue is a normal state according to the method's own contract, so this one
			// code is marked as not reportable.
			retVal = false;
		}
		// For example, 2035 and 2009 both return true here, as does any value other than the
		// CMQC.MQRC_NO_MSG_AVAILABLE constant.
		return retVal;
	}

}
