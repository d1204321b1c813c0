/*
 * Defines workflow and transaction status values as two parallel sets of constants: nineteen
 * string codes and nineteen integer ids, paired by name. The strings are what the workflow code
 * sets on transactions and workflows and compares with equals, as with STATUS_PROCESSING and
 * STATUS_ERROR. The ids give each status a number from 1 to 19.
 */
package com.norsalor.bridgegate.workflow;

public interface IWorkflowStatus {
	/**
	 * Each value is a string literal, which Java already interns, so intern() returns that same
	 * shared instance.
	 */
	public final static String STATUS_NOT_EXECUTED = "NOT_EXECUTED".intern();
	public final static String STATUS_DISABLED = "DISABLED".intern();
	public final static String STATUS_SUCCESS_NO_DATA = "SUCCESS_NO_DATA".intern();
	public final static String STATUS_SUCCESS = "SUCCESS".intern();
	public final static String STATUS_PROCESSING = "PROCESSING".intern();
	public final static String STATUS_QUEUED = "QUEUED".intern();
	public final static String STATUS_ERROR = "ERROR".intern();
	/**
	 * The stored text differs from the constant name here, and also for the translation-errors and
	 * paused constants below. Compare against the constant, never against a hand-written copy of
	 * its name.
	 */
	public final static String STATUS_ERROR_INPROGRESS = "ERR_INPROGRESS".intern();
	public final static String STATUS_RESOLVED = "RESOLVED".intern();
	public final static String STATUS_TRANSLATION_ERRORS = "TRANS_ERRORS".intern();
	public final static String STATUS_VALIDATION_ERRORS = "VALIDATION_ERRORS".intern();
	public final static String STATUS_COMPLETE = "COMPLETE".intern();
	public final static String STATUS_REMOVED_FROM_QUEUE = "REMOVED_FROM_QUEUE".intern();
	public final static String STATUS_USER_CANCELLED = "USER_CANCELLED".intern();
	public final static String STATUS_PAUSED = "STATUS_PAUSED".intern();
	public final static String STATUS_BREAKPOINT = "STATUS_BREAKPOINT".intern();
	public final static String STATUS_STOPPED = "STATUS_STOPPED".intern();
	public final static String STATUS_CONCURRENCY_EXCEEDED = "CONCURRENCY_EXCEEDED".intern();
	public final static String STATUS_QUEUED_FOR_REPROCESS = "QUEUED_FOR_REPROCESS".intern();
	
	/**
	 * The ids are unique and run from 1 to 19 without gaps, but in a different order from the
	 * strings above: SUCCESS is 1 and NOT_EXECUTED is 2. A new status needs both a string and the
	 * next free id.
	 */
	public final static int STATUS_SUCCESS_ID = 1;
	public final static int STATUS_NOT_EXECUTED_ID = 2;
	public final static int STATUS_DISABLED_ID = 3;
	public final static int STATUS_SUCCESS_NO_DATA_ID = 4;
	public final static int STATUS_PROCESSING_ID = 5;
	public final static int STATUS_QUEUED_ID = 6;
	public final static int STATUS_ERROR_ID = 7;
	public final static int STATUS_ERROR_INPROGRESS_ID = 8;
	public final static int STATUS_RESOLVED_ID = 9;
	public final static int STATUS_TRANSLATION_ERRORS_ID = 10;
	public final static int STATUS_VALIDATION_ERRORS_ID = 11;
	public final static int STATUS_COMPLETE_ID = 12;
	public final static int STATUS_REMOVED_FROM_QUEUE_ID = 13;
	public final static int STATUS_USER_CANCELLED_ID = 14;
	public final static int STATUS_PAUSED_ID = 15;
	public final static int STATUS_BREAKPOINT_ID = 16;
	public final static int STATUS_STOPPED_ID = 17;
	public final static int STATUS_CONCURRENCY_EXCEEDED_ID = 18;
	public final static int STATUS_QUEUED_FOR_REPROCESS_ID = 19;
}
