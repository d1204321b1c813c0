/*
 * Unchecked exception whose message is expanded through LocalizedText and which may raise an admin
 * report while it is being built. Constructors taking a cause record it in originalException,
 * reusing a wrapped BridgeGateException's own original when it has one, so repeated wrapping keeps
 * pointing at the first recorded cause. Transaction constructors attach the transaction before
 * processSystemAdminErrors runs, so the report can prefix account, workflow and transaction
 * metadata; the message-only constructors classify with no cause and no transaction.
 * processSystemAdminErrors decides which failures are emailed to the system admin and sent to
 * support.
 */
package com.norsalor.bridgegate;

import com.norsalor.bridgegate.localization.LocalizedText;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;

import org.apache.commons.lang.exception.ExceptionUtils;

public class BridgeGateException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	/**
	 * Drives both the report decision and the stack trace printed in the report; getException
	 * returns it when it is an Exception.
	 */
	private Throwable originalException;

	public static final String IN_DATA = "IN DATA";
	public static final String OUT_DATA = "OUT DATA";

	// used for test worflow
	private Transaction trans = null;

	public BridgeGateException(final String message) {
		this(message, true);
	}

	/**
	 * Passing false skips processSystemAdminErrors entirely, so nothing is reported for this
	 * exception.
	 */
	public BridgeGateException(final String message, final Boolean processSysAdmin) {
		super(LocalizedText.expandCoreSubString(message));
		if (processSysAdmin) {
			processSystemAdminErrors();
		}
	}

	public BridgeGateException(final String message, final Throwable ex) {

		super(LocalizedText.expandCoreSubString(message), ex);

		// A null ex leaves the original null, which routes classification to the message-only
		// checks.
		if (ex != null && ex instanceof BridgeGateException) {
			originalException = ((BridgeGateException) ex).originalException != null ? ((BridgeGateException) ex).originalException : ex;
		} else {
			originalException = ex;
		}

		processSystemAdminErrors();
	}

	public BridgeGateException(final String message, final Throwable ex, final String code) {
		super(LocalizedText.expandCoreSubString(message), ex);
		if (ex != null && ex instanceof BridgeGateException) {
			originalException = ((BridgeGateException) ex).originalException != null ? ((BridgeGateException) ex).originalException : ex;
		} else {
			originalException = ex;
		}
		processSystemAdminErrors();
	}

	public BridgeGateException(final Transaction _trans, final String message) {
		super(LocalizedText.expandCoreSubString(message));
		// Set before processSystemAdminErrors so a report can prepend this transaction's metadata.
		setTransaction(_trans);
		processSystemAdminErrors();
	}

	public BridgeGateException(final Transaction _trans, final String message, final Throwable ex) {
		super(LocalizedText.expandCoreSubString(message), ex);
		if (ex != null && ex instanceof BridgeGateException) {
			originalException = ((BridgeGateException) ex).originalException != null ? ((BridgeGateException) ex).originalException : ex;
		} else {
			originalException = ex;
		}
		setTransaction(_trans);
		processSystemAdminErrors();
	}

	public BridgeGateException(final Transaction _trans, final String message, final Throwable ex, final String code) {

		super(LocalizedText.expandCoreSubString(message), ex);
		if (ex != null && ex instanceof BridgeGateException) {
			originalException = ((BridgeGateException) ex).originalException != null ? ((BridgeGateException) ex).originalException : ex;
		} else {
			originalException = ex;
		}

		setTransaction(_trans);
		processSystemAdminErrors();
	}

	private void processSystemAdminErrors() {
		boolean report = false;

		String msg = getLocalizedMessage();

		try {
			// Errors, and RuntimeExceptions other than BridgeGateException, are reported unless
			// the message contains one of the listed phrases; a null message is always reported.
			if (originalException != null && (originalException instanceof Error || (originalException instanceof RuntimeException && !(originalException instanceof BridgeGateException) ) ) ) {

				//DO NOT REPORT THESE
				if (msg == null ||
						(msg.indexOf("BridgeGateWFAPI - getFileListing") == -1
						&& msg.indexOf("BridgeGateWFAPI - resendFile") == -1
						&& msg.indexOf("Use of the AS2 Adapter is not supported in Test Workflow") == -1
						&& msg.indexOf("Unable to access or write to the URL") == -1
						&& msg.indexOf("IOException need sleep") == -1
					) ) {
					report = true;
				}
			} else {

				// With no original, a checked original or a BridgeGateException original, only
				// disk-full, lock-wait and lost-connection messages are reported.
				if ( msg != null &&
					(msg.indexOf("No space left on device") != -1
					|| msg.indexOf("There is not enough space") != -1
					|| msg.indexOf("Lock wait timeout exceeded; Try restarting transaction") != -1
					|| msg.indexOf("java.sql.SQLException: Communication link failure:") != -1
					) ) {
					report = true;
				}
			}
			try {
				if (report) {

					String st = getStackTraceAsString();
					// In a test workflow, any ThreadDeath in the trace or message cancels the
					// report; elsewhere, only a ThreadDeath whose trace also passes through
					// TestingSash or XMLEditor does.
					if (getTransaction() != null && getTransaction().getWorkflowItem() != null && getTransaction().getWorkflowItem().getWfSession() != null && getTransaction().getWorkflowItem().getWfSession().isTestWorkflow()) {
						// exception from a testing workflow
						// it could be and ende time exception from DragNDrop or something else

					if ( ((st != null && st.indexOf("ThreadDeath")!=-1) || (msg != null && msg.indexOf("ThreadDeath ") != -1) )) {
							report = false;
						}

					} else {
						//was it not a testing workflow but from DragNDrop or something
						if (st != null && st.indexOf("ThreadDeath")!=-1) {
							if ( st.indexOf("TestingSash") != -1 || st.indexOf("XMLEditor") != -1 ) {
							report = false;
							}
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception ex) {
			// Failures while classifying are printed, not thrown, and report keeps whatever value
			// it had reached.
			ex.printStackTrace();
		}

		if (report) {

			// The ERR_METADATA pattern is filled with account, workflow group, workflow and
			// transaction id and placed before the message.
			if (getTransaction() != null) {
				final String msgPattern = LocalizedText.getLocalizedString("ERR_METADATA");

						msg = MessageFormat.format(
										msgPattern,
										new Object[] {
																		getTransaction().getAccountName(),
																		getTransaction().getWorkflowGroupName(),
																		getTransaction().getWorkflowName(),
																		getTransaction().getTransactionId(),
											}) + msg;
						}

						// send a message to the site admin
						System.gc();
						// The report body is the message followed by the original cause's full
						// stack trace, when there is one.
						final StringWriter s = new StringWriter();
						s.write(msg + "\n");

						if (originalException != null) {
							originalException.printStackTrace(new PrintWriter(s));
						}

						// The admin gets localized text, while support gets the English core
						// strings with the same body.
						BridgeGateController.sendSysAdminErrorEmail(LocalizedText.getLocalizedString("UNREC_BG_EXCEPTION"), LocalizedText.getLocalizedString("ERR_UNREC_EXCEPT_IN_BG_SERV") + "\n" + s);
						BridgeGateController.notifyBridgeGateSupport(LocalizedText.getEnglishCoreString("UNREC_BG_EXCEPTION"), LocalizedText.getEnglishCoreString("ERR_UNREC_EXCEPT_IN_BG_SERV") + "\n" + s);
					}
				}

	/**
	 * Falls back in order to the original cause's trace, this exception's own trace, the cause's
	 * trace, then the plain localized message; any failure is printed and null returned.
	 */
	public String getStackTraceAsString() {
		String retVal = null;
					try {
								String st = null;
								if (originalException != null) {
									st = ExceptionUtils.getStackTrace(originalException);
								} else {
									if (getStackTrace() != null) {
										st = ExceptionUtils.getStackTrace(this);
									} else {
										if (getCause() != null) {
											st = ExceptionUtils.getStackTrace(getCause());
										} else {
											if (getLocalizedMessage() != null) {
												st = getLocalizedMessage();
											}
										}
									}
								}
								if (st != null) {
									retVal = st;
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
								return retVal;
						}

	public Transaction getTransaction() {
		return trans;
	}

	public void setTransaction(final Transaction tx) {
		trans = tx;
	}

	/**
	 * Returns this when there is no original cause, or when the original cause is an Error.
	 */
	public Exception getException() {
											if (originalException instanceof Exception) {
												return (Exception) originalException;
											}
		return this;
	}

	/**
	 * Replaces the recorded original without rerunning processSystemAdminErrors, so only later
	 * getException and getStackTraceAsString results change.
	 */
	public void setException(final Exception ex) {
		originalException = ex;
	}

					@Override
	public String getLocalizedMessage() {
						return LocalizedText.expandCoreSubString(getMessage());
					}
			}
