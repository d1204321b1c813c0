/*
 * Builds a message selector string over message descriptor header paths (Root.MQMD.*) from the
 * conditions of one workflow item. For each condition, the localized map name selects a header
 * path and a data type, and the comparison name selects an operator. Each condition's operand
 * comes from session variables, account data, system data or a constant, and is then quoted
 * according to that data type. The selector joins conditions using the operator of the condition
 * before them. A condition with child conditions is followed by a parenthesised group from
 * getStringFromCondition. Only getConditionAsString is public, and it reads the conditions and the
 * session from the workflow item given to the constructor.
 */
package com.norsalor.bridgegate.adapter.mq;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Condition;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.db.AdminPersister;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.workflow.GetData;
import com.norsalor.bridgegate.workflow.IWorkflowItem;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public class MQSelector {

	/**
	 * Maps comparison names to selector operators; STARTS_WITH, ENDS_WITH and CONTAINS all become
	 * LIKE, and their % wildcards are added later by getStringOperand. The "!" keys are reached
	 * only through the negation step in the builders, and any name missing here is emitted
	 * unchanged.
	 */
	private static Map<String, String> OPERATIONS = new HashMap<String, String>();
	/**
	 * Maps GUI keys to descriptor paths; ENCODING and MQ_ENCODING share one path, and a key
	 * missing here is used as the property name as it stands.
	 */
	private static Map<String, String> HEADERS = new HashMap<String, String>();
	/**
	 * Decides how each header's operand is quoted; a key missing here is treated as STRING by both
	 * builders.
	 */
	private static Map<String, DataType> DATA_TYPES = new HashMap<String, DataType>();

	static {
		OPERATIONS.put("AND", "AND");
		OPERATIONS.put("OR", "OR");
		OPERATIONS.put("STARTS_WITH", "LIKE");
		OPERATIONS.put("ENDS_WITH", "LIKE");
		OPERATIONS.put("CONTAINS", "LIKE");
		OPERATIONS.put("EQUALS", "=");
		OPERATIONS.put("!EQUALS", "<>");
		OPERATIONS.put("LESS_THAN", "<");
		OPERATIONS.put("LESS_THAN_EQUALS", "<=");
		OPERATIONS.put("GREATER_THAN", ">");
		OPERATIONS.put("GREATER_THAN_EQUALS", ">=");
		OPERATIONS.put("ISNULL", "IS NULL");
		OPERATIONS.put("!ISNULL", "IS NOT NULL");

		HEADERS.put("ACCOUNTING_TOKEN", "Root.MQMD.AccountingToken");
		HEADERS.put("APPLICATION_ID_DATA", "Root.MQMD.ApplIdentityData");
		HEADERS.put("APPLICATION_ORIGIN_DATA", "Root.MQMD.ApplOriginData");
		HEADERS.put("BACKOUT_COUNT", "Root.MQMD.BackoutCount");
		HEADERS.put("CCSID", "Root.MQMD.CodedCharSetId");
		HEADERS.put("CORRELATION_ID", "Root.MQMD.CorrelId");
		HEADERS.put("ENCODING", "Root.MQMD.Encoding");
		HEADERS.put("MQ_ENCODING", "Root.MQMD.Encoding");
		HEADERS.put("EXPIRY", "Root.MQMD.Expiry");
		HEADERS.put("FEEDBACK", "Root.MQMD.Feedback");
		HEADERS.put("FORMAT", "Root.MQMD.Format");
		HEADERS.put("GROUP_ID", "Root.MQMD.GroupId");
		HEADERS.put("MESSAGE_ID", "Root.MQMD.MsgId");
		HEADERS.put("MESSAGE_FLAGS", "Root.MQMD.MsgFlags");
		HEADERS.put("MESSAGE_SEQ_NUM", "Root.MQMD.MsgSeqNumber");
		HEADERS.put("MESSAGE_TYPE", "Root.MQMD.MsgType");
		HEADERS.put("OFFSET", "Root.MQMD.Offset");
		HEADERS.put("ORIGINAL_LENGTH", "Root.MQMD.OriginalLength");
		HEADERS.put("PERSISTENCE", "Root.MQMD.Persistence");
		HEADERS.put("PRIORITY", "Root.MQMD.Priority");
		HEADERS.put("PUT_APPLICATION_NAME", "Root.MQMD.PutApplName");
		HEADERS.put("PUT_DATE_TIME", "Root.MQMD.PutDate");
		HEADERS.put("REPLYTO_QUEUENAME", "Root.MQMD.ReplyToQ");
		HEADERS.put("REPLYTO_QUEUEMANAGERNAME", "Root.MQMD.ReplyToQMgr");
		HEADERS.put("REPORT", "Root.MQMD.Report");
		HEADERS.put("USER_ID", "Root.MQMD.UserIdentifier");
		HEADERS.put("VERSION", "Root.MQMD.Version");

		DATA_TYPES.put("ACCOUNTING_TOKEN", DataType.HEX);
		DATA_TYPES.put("APPLICATION_ID_DATA",  DataType.STRING);
		DATA_TYPES.put("APPLICATION_ORIGIN_DATA",  DataType.STRING);
		DATA_TYPES.put("BACKOUT_COUNT",  DataType.NUMBER);
		DATA_TYPES.put("CCSID",  DataType.NUMBER);
		DATA_TYPES.put("CORRELATION_ID",  DataType.HEX);
		DATA_TYPES.put("ENCODING",  DataType.NUMBER);
		DATA_TYPES.put("MQ_ENCODING",  DataType.NUMBER);
		DATA_TYPES.put("EXPIRY",  DataType.NUMBER);
		DATA_TYPES.put("FEEDBACK",  DataType.STRING);
		DATA_TYPES.put("FORMAT",  DataType.NUMBER);
		DATA_TYPES.put("GROUP_ID",  DataType.HEX);
		DATA_TYPES.put("MESSAGE_ID",  DataType.HEX);
		DATA_TYPES.put("MESSAGE_FLAGS",  DataType.STRING);
		DATA_TYPES.put("MESSAGE_SEQ_NUM",  DataType.NUMBER);
		DATA_TYPES.put("MESSAGE_TYPE",  DataType.NUMBER);
		DATA_TYPES.put("OFFSET",  DataType.NUMBER);
		DATA_TYPES.put("ORIGINAL_LENGTH",  DataType.NUMBER);
		DATA_TYPES.put("PERSISTENCE",  DataType.STRING);
		DATA_TYPES.put("PRIORITY",  DataType.NUMBER);
		DATA_TYPES.put("PUT_APPLICATION_NAME",  DataType.STRING);
		DATA_TYPES.put("PUT_DATE_TIME",  DataType.DATE);
		DATA_TYPES.put("REPLYTO_QUEUENAME",  DataType.STRING);
		DATA_TYPES.put("REPLYTO_QUEUEMANAGERNAME",  DataType.STRING);
		DATA_TYPES.put("REPORT",  DataType.STRING);
		DATA_TYPES.put("USER_ID",  DataType.STRING);
		DATA_TYPES.put("VERSION",  DataType.NUMBER);
	}

	private static final String HEADER_PREFIX = "Root.MQMD.";
	/**
	 * Source of the condition list, the workflow session used to resolve operands and, for GetData
	 * items, the ACCOUNT adapter attribute; set once by the constructor.
	 */
	private IWorkflowItem wfItem = null;


	public MQSelector(IWorkflowItem wf) {
		this.wfItem = wf;
	}

	/** Builds a selector string from conditions
	 */
	public String getConditionAsString() {
		// Emits one "name op value" term per top-level condition, then trims the whole string.
		// Example: PRIORITY GREATER_THAN constant "5" with operator AND, then USER_ID EQUALS
		// constant "abc", gives Root.MQMD.Priority > 5  AND Root.MQMD.UserIdentifier = 'abc'; the
		// double space inside is kept.
		StringBuffer sb = new StringBuffer();
		Iterator iter = wfItem.getConditionList().iterator();
		// Holds the previous condition's operator, so each join word is written before the next
		// term and the last condition's operator is never emitted.
		String nextOp = "";
		while (iter.hasNext()) {
			Condition cond = (Condition) iter.next();

			String propKey = LocalizedText.getGUIKey(cond.getMapName());
			String compStr = cond.getCompare();
			// Negation applies only to EQUALS and ISNULL, turning them into "<>" and "IS NOT NULL"
			// through OPERATIONS; other comparisons ignore getCompareActionNot.
			if (("EQUALS".equals(compStr) || "ISNULL".equals(compStr)) &&  cond.getCompareActionNot())
				compStr = "!" + compStr;

			String propName = (HEADERS.get(propKey) != null ? HEADERS.get(propKey) : propKey);
			String op = (OPERATIONS.get(compStr) != null ? OPERATIONS.get(compStr) : compStr);
			DataType dt = (DATA_TYPES.get(propKey) != null ? DATA_TYPES.get(propKey) : DataType.STRING);
			String value = "";
			// An operand is resolved for a leaf condition, or for an empty child list when the
			// possibly negated comparison takes an operand. A condition with children keeps an
			// empty value, and its group is appended after the term.
			if (cond.getConditionList() == null || (cond.getConditionList().size() == 0 && this.hasSecondOperand(compStr))) {
				if ("SESSION_DATA".equals(cond.getRecordType2())) {
					if (this.wfItem != null && this.wfItem.getWfSession() != null) {
						// Both the source item id and the variable name must be non-empty, or the
						// value stays empty.
						if(!cond.getWfItemId2().isEmpty() && !cond.getMapName2().isEmpty()) {
							value = (String) this.wfItem.getWfSession().getSessionVar(cond.getWfItemId2(), cond.getMapName2());
							if(value == null) {
								// Falls back to the item variable when no session variable exists.
								// A missing item variable gives an empty value here, unlike the
								// nested-condition path, which yields null.
								Object v = this.wfItem.getWfSession().getWfItemVar(cond.getWfItemId2(), cond.getMapName2());
								if(v instanceof String) {
									value = (String) v;
								} else {
									value = (v != null ? v.toString() : "");
								}
							}
						}
					}
				} else if ("ACCOUNT_KEYS".equals(cond.getRecordType2())) {
					// With a session, account data comes from the session. Without one, only a
					// GetData item can supply it, by loading the account named in its ACCOUNT
					// attribute. A BridgeGateException is printed, and the value stays empty.
					if (this.wfItem.getWfSession() != null)
						value = this.wfItem.getWfSession().getAccountData(cond.getMapName2());
					else if (this.wfItem instanceof GetData) {
						GetData gd = (GetData) this.wfItem;
						try {
							String accountName = (String) gd.getAdapterAttribMap().get("ACCOUNT");
							Account account = AdminPersister.getInstance().getAccountByName(accountName);
							value = account.getAcctInfoValueByKey(cond.getMapName2());
						} catch (BridgeGateException e) {
							e.printStackTrace();
						}
					}
				} else if ("SYSTEM_DATA".equals(cond.getRecordType2())) {
					// Resolved per name by getDataObjectFromSysData; for TODAY, TOMORROW and
					// YESTERDAY the value is a Date, and its toString text is what gets quoted.
					Object obj = this.getDataObjectFromSysData(cond.getMapName2());
					// Gives an empty value when the system data name resolves to nothing.
					value = (obj != null ? obj.toString() : "");
				} else if ("CONSTANT".equals(cond.getRecordType2())) {
					// A constant is used as given; quoting and escaping happen in the step below.
					value = cond.getCompareValue();
				}

				// Tests the comparison before negation, so ISNULL and EMPTY, negated or not, end
				// with an empty operand; all others are quoted for the header's data type.
				value = this.hasSecondOperand(cond.getCompare()) ? getQuotedOperand(cond, value, dt) : "";
			}

			if (nextOp.length() > 0) {
				sb.append(nextOp);
				sb.append(" ");
			}
			nextOp = cond.getOperator();
			sb.append(propName);
			sb.append(" ");
			sb.append(op);
			// Each term ends with two spaces; only the outer trim at the end removes the final
			// ones.
			sb.append(" ").append(value).append(" ");
			sb.append(" ");
			// The child group follows the parent term directly, so the parent contributes only its
			// name and operator before the parentheses.
			if (cond.getConditionList() != null && !cond.getConditionList().isEmpty())
				sb.append(this.getStringFromCondition(cond));
		}
		return sb.toString().trim();
	}

	/** Gets single quoted version of the operand, if needed. Supports fields of hex, string, number and date
	 */
	private String getQuotedOperand(Condition cond, String value, DataType dt) {
		// HEX becomes STRING unless the condition's operand is mapped as hex, so such header
		// values are compared as quoted text.
		String operand = null;
		//Use string type for hex fields that are not mapped to user specified wfItem variable containing hex string
		if (dt == DataType.HEX && !cond.isMapping2Hex())
			dt = DataType.STRING;

		switch (dt) {
			case STRING:
				// CONTAINS sets both flags. Example: CONTAINS with value ab'c becomes '%ab''c%',
				// because single quotes are doubled inside the literal.
				boolean startsWithWildcard = "STARTS_WITH".equals(cond.getCompare()) || "CONTAINS".equals(cond.getCompare());
				boolean endsWithWildcard = "ENDS_WITH".equals(cond.getCompare()) || "CONTAINS".equals(cond.getCompare());
				operand = getStringOperand(startsWithWildcard, endsWithWildcard, value);
				break;
			case HEX:
				operand = getHexOperand(value);
				break;
			case NUMBER:
				operand = getNumericOperand(value);
				break;
			case DATE:
				operand = getDateOperand(value);
				break;
		}
		return operand.toString();
	}

	/**
	 * A value made only of digits is taken as epoch milliseconds. Otherwise DateUtil parses it and
	 * its millisecond time is used. If that parse throws IllegalArgumentException, the value falls
	 * back to a quoted, quote-escaped literal.
	 */
	private String getDateOperand(String value) {
		StringBuilder operand = new StringBuilder();
		try {
			if (value.matches("\\d+"))
				operand.append(value);
			else {
				Calendar cal = DateUtil.getGregorianDateTime(value);
				operand.append(cal.getTimeInMillis());
			}
		} catch (IllegalArgumentException e) {
			operand.append("'").append(value.replace("'", "''")).append("'");
		}
		return operand.toString();
	}

	/**
	 * Example: "12" or "3.5" is emitted bare; "abc" is logged as a warning and emitted as 'abc'.
	 */
	private String getNumericOperand(String value) {
		StringBuilder operand = new StringBuilder();
		if (isNumeric(value))
			operand.append(value);
		else {
			Log.warn(getClass(), "Invalid numeric value: " + value + " - returning as string");
			operand.append("'").append(value != null ? value.replace("'", "''") : value).append("'");
		}
		return operand.toString();
	}

	/**
	 * Hex operands are wrapped in double quotes, not single. Example: "1A2" becomes "0x01A2".
	 */
	private String getHexOperand(String value) {
		StringBuilder operand = new StringBuilder();
		operand.append("\"").append(getHexStringValue(value)).append("\"");
		return operand.toString();
	}

	private String getStringOperand(boolean startsWithWildcard, boolean endsWithWildcard, String value) {
		StringBuilder operand = new StringBuilder();
		operand.append("'");
		if (startsWithWildcard)
			operand.append("%");
		operand.append(value != null ? value.replace("'", "''") : value);
		if (endsWithWildcard)
			operand.append("%");
		operand.append("'");
		return operand.toString();
	}

	/** Returns the value as a 0x-prefixed hex string of even length
	 */
	private String getHexStringValue(String value) {
		// Odd length is measured on the whole input, prefix included. Example: "0x1A2" has length
		// 5, so it gets padded to 0x01A2; "ABC" becomes 0x0ABC.
		StringBuilder sb = new StringBuilder("0x");
		// Pad out to proper length if needed
		if ((value.length() % 2) != 0) {
			sb.append("0"); // Pad
		}
		// Check for proper format
		if (value.startsWith("0x")) {
			sb.append(value.substring(2));
		} else {
			sb.append(value);
		}
		return sb.toString();
	}

	/**
	 * ISNULL and EMPTY take no right-hand operand; the negated form "!ISNULL" is not among them
	 * and counts as having one.
	 */
	private boolean hasSecondOperand(String compStr) {
		return !"ISNULL".equals(compStr) && !"EMPTY".equals(compStr);
	}



	/** Resolves a system data name to its current value
	 */
	private Object getDataObjectFromSysData(String mapName) {
		Object dataObject = null;
		// Interning lets this method and getDataObjectFromSysDataNOSession compare names with ==;
		// a null name matches nothing and leads to a null result.
		if (mapName != null) mapName = mapName.intern();
		WFSession wfSession = wfItem.getWfSession();
		// Without a session, only TODAY, TOMORROW, YESTERDAY, HOSTNAME, IP_ADDRESS and GUID can
		// resolve; any other name gives null.
		if (wfSession == null) {
			// no session, check session-less stuff
			dataObject = this.getDataObjectFromSysDataNOSession(mapName);
		} else {
			// check no session stuff first
			dataObject = this.getDataObjectFromSysDataNOSession(mapName);
			// Session-less names take precedence, so a session variable named TODAY or GUID is
			// never consulted here.
			if (dataObject == null) {
				// These names are compared by reference with ==, which matches because mapName
				// is interned on entry.
				if (mapName == "TRANSACTION_ID") {
					if (wfSession != null) {
						dataObject = wfSession.getTransaction().getTransactionId();
					}
				} else {
					if (mapName == "FILENAME") {
						// Two lookups: INBOUND_ID is read from this item's session variables, then
						// FILENAME from the session variables of the item that id names.
						Map tempMap = wfSession.getSessionVarMap(wfItem.getId());
						String inboundId = "";
						if (tempMap != null) inboundId = (String) tempMap.get("INBOUND_ID");
						tempMap = wfSession.getSessionVarMap(inboundId);
						if (tempMap != null) dataObject = tempMap.get("FILENAME");
					} else {
						// If WORKFLOW_NAME or a later name's null guard fails, the chain moves on
						// and ends in the general lookup at the bottom.
						if (mapName == "WORKFLOW_NAME" && wfSession != null && wfSession.getWorkflowName() != null) {
							dataObject = wfSession.getWorkflowName();
						} else {
							if (mapName == "WORKFLOW_GROUP_NAME" && wfSession != null && wfSession.getWorkflow() != null && wfSession.getWorkflow().getWfGroup() != null) {
								dataObject = wfSession.getWorkflow().getWfGroup().getName();
							} else {
								if (mapName == "ACCOUNT_NAME" && wfSession != null && wfSession.getAccount() != null) {
									dataObject = wfSession.getAccount().getAccountName();
								} else {
									// Most count, EDI and delimiter names are session variables of
									// this item; OUT_CHAR_COUNT alone is read as an item variable.
									if (mapName == "OUT_RECORD_COUNT") {
										dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
									} else {
										if (mapName == "OUT_CHAR_COUNT") {
											dataObject = wfSession.getWfItemVar(wfItem.getId(), mapName);
										} else {
											if (mapName == "IN_RECORD_COUNT") {
												dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
											} else {
												if (mapName == "IN_CHAR_COUNT") {
													dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
												} else {
													if (mapName == "IN_EDI_VERSION") {
														dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
													} else {
														if (mapName == "OUT_EDI_VERSION") {
															dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
														} else {
															if (mapName == "IN_TRANS_SET") {
																dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
															} else {
																if (mapName == "OUT_TRANS_SET") {
																	dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																} else {
																	if (mapName == "IN_FIELD_DELIMITER") {
																		dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																	} else {
																		if (mapName == "OUT_FIELD_DELIMITER") {
																			dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																		} else {
																			if (mapName == "IN_RECORD_DELIMITER") {
																				dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																			} else {
																				if (mapName == "OUT_RECORD_DELIMITER") {
																					dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																				} else {
																					if (mapName == "IN_GROUP_COMP_DELIMITER") {
																						dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																					} else {
																						if (mapName == "OUT_GROUP_COMP_DELIMITER") {
																							dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																						} else {
																							if (mapName == "IN_COMP_DELIMITER") {
																								dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																							} else {
																								if (mapName == "OUT_COMP_DELIMITER") {
																									dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																								} else {
																									if (mapName == "IN_REPETITION_DELIMITER") {
																										dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																									} else {
																										if (mapName == "OUT_REPETITION_DELIMITER") {
																											dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																										} else {
																											if (mapName == "IN_ESCAPE_DELIMITER") {
																												dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																											} else {
																												if (mapName == "OUT_ESCAPE_DELIMITER") {
																													dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																												} else {
																													if (mapName == "HL7_ENCODING_CHARACTERS") {
																														dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																													} else {
																														// Gives "TRUE" when this item has at least one error
																														// of the named kind, else "FALSE".
																														if (mapName == "VALIDATION_ERRORS" || mapName == "TRANSLATION_ERRORS") {
																															if (wfSession.getErrorCountByItemId(mapName, wfItem.getId()) > 0) {
																																dataObject = "TRUE";
																															} else {
																																dataObject = "FALSE";
																															}
																														} else {
																															if (mapName == "PROCESSING_ERRORS") {
																																// Gives lowercase "true" or "false" from string
																																// concatenation, unlike the uppercase flags above.
																																dataObject = wfSession.isProcessingFailure() + "";
																															} else {
																																if (mapName == "COMMUNICATION_ERROR") {
																																	dataObject = wfSession.isCommunicationFailure() + "";
																																} else {
																																	// Any other name is read as a session variable of
																																	// this item, then as an item variable if that is
																																	// null.
																																	dataObject = wfSession.getSessionVar(wfItem.getId(), mapName);
																																	if (dataObject == null) {
																																		dataObject = wfSession.getWfItemVar(wfItem.getId(), mapName);
																																	}
																																}
																															}
																														}
																													}
																												}
																											}
																										}
																									}
																								}
																							}
																						}
																					}
																				}
																			}
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}

								}
							}
						}
					}
				}
			}
		}
		return dataObject;
	}

	/** Resolves system data names that need no workflow session
	 */
	private Object getDataObjectFromSysDataNOSession(String mapName) {
		Object dataObject = null;
		// One Calendar at the current time in the default time zone; TOMORROW and YESTERDAY shift
		// it by one day and keep the time of day.
		Calendar c = Calendar.getInstance();
		if (mapName == "TODAY") {
			dataObject = c.getTime();
		} else {
			if (mapName == "TOMORROW") {
				c.add(Calendar.DATE, 1);
				dataObject = c.getTime();
			} else {
				if (mapName == "YESTERDAY") {
					c.add(Calendar.DATE, -1);
					dataObject = c.getTime();
				} else {
					if (mapName == "HOSTNAME") {
						dataObject = BridgeGateController.getInstance().getHostName();
					} else {
						if (mapName == "IP_ADDRESS") {
							dataObject = BridgeGateController.getInstance().getIpAddress();
						} else {
							if (mapName == "GUID") {
								// A new random value on each call, so each resolution of GUID
								// differs.
								dataObject = UUID.randomUUID().toString();
							}
						}
					}
				}
			}
		}
		return dataObject;
	}

	/** check for number
	 * @param value
	 * @return
	 */
	private boolean isNumeric(String value) {
		// True if the value parses as a float or as an int; any exception, including one for null,
		// just leaves that attempt false. Example: "3.5" and "12" give true, "abc" gives false.
		boolean isNumeric = false;
		try {
			Float f = Float.parseFloat(value);
			isNumeric = true;
		} catch (Exception e) {  }
		try {
			Integer I = Integer.parseInt(value);
			isNumeric = true;
		} catch (Exception e) {  }

		return isNumeric;
	}

	private String getStringFromCondition(Condition childCondition) {
		StringBuffer sb = new StringBuffer();
		// Renders one level of child conditions; a child's own child list is not visited.
		Iterator iter = childCondition.getConditionList().iterator();
		String nextOp = "";
		while (iter.hasNext()) {
			Condition cond = (Condition) iter.next();
			String propKey = LocalizedText.getGUIKey(cond.getMapName());
			String compStr = cond.getCompare();
			if (("EQUALS".equals(compStr) || "ISNULL".equals(compStr)) &&  cond.getCompareActionNot())
				compStr = "!"+compStr;

			String propName = (HEADERS.get(propKey) != null ? HEADERS.get(propKey) : propKey);
			String op = (OPERATIONS.get(compStr) != null ? OPERATIONS.get(compStr) : compStr);
			String value = "";
			// Unlike the top-level builder, the operand is resolved here whatever the comparison,
			// and a missing item variable leaves null rather than empty.
			if ("SESSION_DATA".equals(cond.getRecordType2())){
				if(!cond.getWfItemId2().isEmpty() && !cond.getMapName2().isEmpty()) {
					if(this.wfItem != null && this.wfItem.getWfSession() != null) {
						value = (String) this.wfItem.getWfSession().getSessionVar(cond.getWfItemId2(), cond.getMapName2());
						if(value == null) {
							Object v = this.wfItem.getWfSession().getWfItemVar(cond.getWfItemId2(), cond.getMapName2());
							value = (v != null ? v.toString() : null);
						}
					}
				}
			} else if ("ACCOUNT_KEYS".equals(cond.getRecordType2())) {
				if (this.wfItem.getWfSession() != null)
					value = this.wfItem.getWfSession().getAccountData(cond.getMapName2());
				else if (this.wfItem instanceof GetData) {
					GetData gd = (GetData)this.wfItem;
					try {
						String accountName = (String) gd.getAdapterAttribMap().get("ACCOUNT");
						Account account = AdminPersister.getInstance().getAccountByName(accountName);
						value = account.getAcctInfoValueByKey(cond.getMapName2());
					} catch (BridgeGateException e) {
						e.printStackTrace();
					}
				}
			} else if ("SYSTEM_DATA".equals(cond.getRecordType2())) {
				Object obj = this.getDataObjectFromSysData(cond.getMapName2());
				value = (obj != null ? obj.toString() : null);
			} else if ("CONSTANT".equals(cond.getRecordType2())) {
				value = cond.getCompareValue();
			}
			DataType dt = (DATA_TYPES.get(propKey) != null ? DATA_TYPES.get(propKey) : DataType.STRING);
			// Every child operand is quoted, including ISNULL ones; a resulting empty literal is
			// dropped by the check further below.
			value = getQuotedOperand(cond, value, dt);
			if (nextOp.length()>0) {
				sb.append(nextOp);
				sb.append(" ");
			}
			nextOp = cond.getOperator();
			sb.append( propName);
			sb.append(" ");
			sb.append( op );
			sb.append(" ");

			// Quotes are stripped to test for emptiness, and an empty literal ('') is omitted
			// entirely. Only a NUMBER header whose value parses as a number is emitted without
			// quotes; STRING headers such as USER_ID keep their quoted literal.
			if (!value.toString().replace("\'", "").isEmpty()) {
				if(dt == DataType.NUMBER && isNumeric(value.toString().replace("\'", "")))
					sb.append( value.toString().replace("\'", ""));
				else
					sb.append( value );
			}
			sb.append(" ");
		}

		// The group keeps its trailing space inside the parentheses. Example: (Root.MQMD.Priority
		// > 5 ) for a single child.
		return "(" + sb.toString() + ")";
	}

	/**
	 * Selects the quoting rule in getQuotedOperand: quoted text with optional wildcards, bare
	 * number, double-quoted 0x hex, or epoch milliseconds.
	 */
	private enum DataType {
		STRING,
		NUMBER,
		HEX,
		DATE
	}
}
