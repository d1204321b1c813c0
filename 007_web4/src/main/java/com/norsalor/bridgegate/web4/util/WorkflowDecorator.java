/*
 * A DisplayTag table decorator that turns the current row object into HTML or localized text for
 * JSP tables. It serves two kinds of table: transaction lists, whose rows are Transaction objects,
 * and a statistics table, whose rows are TransactionStats and where the row's view index picks the
 * metric shown. init runs before the cell getters and sets the request, locale, account and user
 * ids and actions map that they read. Getters that cast the row without a null check need a row to
 * be present.
 */
package com.norsalor.bridgegate.web4.util;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.Transaction;
import com.norsalor.bridgegate.TransactionStats;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.workflow.WorkflowItem;
import com.norsalor.util.GeneralUtil;

import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class WorkflowDecorator extends TableDecorator {
    private HttpServletRequest request;
    /**
     * Holds the JVM default until init replaces it with the session locale, and it is passed to
     * every date, number and size formatter below.
     */
    private Locale currentLocale = Locale.getDefault();
    private String imagesRoot = "";
    /**
     * Both ids stay empty until init, which copies them from the request attributes "AID" and
     * "ID". If an attribute is missing they become null, and string concatenation then writes
     * "null" into the link query.
     */
    private String currentAccountId = "";
    private String currentUserId = "";
    /**
     * Stays null unless init finds a Map under "MNU_ACTN_GROUP" in one of the page context scopes.
     */
    private Map<String, String[]> actionsMap = null;

    public WorkflowDecorator() {
        super();
    }

    /**
     * Each row gets a checkbox whose value is the row's transaction id, or 0 when there is no
     * current row.
     */
    public String getTxnAction() {
        String retVal =
                "<input type=\"checkbox\" "
                        + "id=\"txnchgstat\" name=\"txnchgstat\" value=\""
                        + getTxnId()
                        + "\" "
                        + "style=\"font-size:10px;"
                        + "   font-family: Verdana, Arial, Helvetica, sans-serif;\">"
                ;
        return retVal;
    }

    /**
     * Returns 0 when there is no current row. A row that is not a Transaction, such as a stats
     * row, throws ClassCastException.
     */
    public Long getTxnId() {
        return
                getCurrentRowObject() != null
                        ? Long.valueOf(((Transaction) getCurrentRowObject()).getTransactionId())
                        : 0L;
    }

    public String getTxnIdLink() {
        String retVal = "";
        // Builds the plain query first, for example "TRANS_ID=42&AID=a1&ID=u7". QueryCrypt then
        // encrypts it with the request, so the detail-view link carries only the encrypted form,
        // while the link text shows the bare id. This needs init to have set the request.
        String eparams = "TRANS_ID=" + getTxnId() + "&"
                + "AID" + "=" + currentAccountId + "&"
                + "ID" + "=" + currentUserId;
        retVal = "<a href=\"" + "/bridgegate/ops"
                + "/txn/dtl/view?"
                + QueryCrypt.encrypt(this.request, eparams)
                + "\" >" + getTxnId() + "</a>";
        return retVal;
    }

    /**
     * Yields an empty string when there is no row. Otherwise Transaction's own helper formats the
     * begin time.
     */
    public String getTxnRunTm() {
        return getCurrentRowObject() != null
                ? Transaction.getDateTimeString(((Transaction) getCurrentRowObject()).getBeginTransactionTime())
                : ""
                ;
    }

    /**
     * Joins start and end as "start - end". When the end text is empty it shows "start - ?", and
     * when the start text is also empty only "?" remains.
     */
    public String getTxnRunTmFmtd() {
        StringBuffer retVal = new StringBuffer();
        String stTime = getTxnStRunTmFmtd();
        String endTime = getTxnRunEndTmFmtd();
        if (stTime.length() > 0) {
            retVal.append(stTime).append(" - ");
        }
        if (endTime.length() > 0) {
            retVal.append(endTime);
        } else {
            retVal.append("?");
        }
        return retVal.toString();
    }

    public String getTxnStRunTmFmtd() {
        String retVal = "";
        // There is no null check, so a missing row throws NullPointerException. The begin time
        // goes into Date(long), so it is read as milliseconds since the epoch.
        Date sd = new Date(((Transaction) getCurrentRowObject()).getBeginTransactionTime());
        String stTime = DateUtil.formatDateTimeSS(sd, currentLocale);
        if ((stTime != null) && (stTime.length() > 0)) {
            retVal = stTime;
        }
        return retVal;
    }

    public String getTxnRunEndTmFmtd() {
        String retVal = "";
        // Same handling as the start time, but using the end time. An empty result here is what
        // makes getTxnRunTmFmtd show "?".
        Date sd = new Date(((Transaction) getCurrentRowObject()).getEndTransactionTime());
        String stTime = DateUtil.formatDateTimeSS(sd, currentLocale);
        if ((stTime != null) && (stTime.length() > 0)) {
            retVal = stTime;
        }
        return retVal;
    }

    public String getTxnElapsTmFmtd() {
        String retVal = "";
        // Total transaction time goes to DateUtil.formatTimeString. A null or empty result is
        // turned into "".
        String stTime = DateUtil.formatTimeString(((Transaction) getCurrentRowObject()).getTotalTransactionTime(), currentLocale);
        if ((stTime != null) && (stTime.length() > 0)) {
            retVal = stTime;
        }
        return retVal;
    }

    public String getTxnDsplyStatus() {
        String retVal = "";
        try {
            // With no current row the status passed is null, so an image tag is still built with
            // alt="null".
            retVal = getDisplayableStatus(
                    getCurrentRowObject() != null
                            ? ((Transaction) getCurrentRowObject()).getStatus()
                            : null
            );
            // Appends the row's display percent after the image. With no row this cast-and-call
            // throws NullPointerException, which the catch below absorbs, so the image tag alone
            // is returned.
            retVal += ((Transaction) getCurrentRowObject()).getTxnDsplyPercent();
        } catch (Throwable t) {
            // The catch covers any Throwable. The caller then gets whatever retVal held when the
            // failure happened, or "" if the first call failed.
            t.printStackTrace();
        }
        return retVal;
    }

    public String getTxnStatus() {
        return
                getCurrentRowObject() != null
                        ? ((Transaction) getCurrentRowObject()).getStatus()
                        : ""
                ;
    }

    public String getTxnWorkflowGroupName() {
        return
                getCurrentRowObject() != null
                        ? ((Transaction) getCurrentRowObject()).getWorkflowGroupName()
                        : ""
                ;
    }

    public String getTxnWorkflowName() {
        return
                getCurrentRowObject() != null
                        ? ((Transaction) getCurrentRowObject()).getWorkflowName()
                        : ""
                ;
    }

    /**
     * Renders one metric per row of the statistics table, with the row's view index selecting
     * which one. Index 0 and any index above 9 give "". Each branch formats the value once to test
     * for emptiness and again to return it, falling back to "N/A". getTxnStatLbl uses the same
     * index mapping, so the two must change together.
     */
    public String getTxnStat() {
        String retVal = "";
        // This is the row's index within the displayed view, and it is what ties each row to one
        // metric.
        int rowIdx = getViewIndex();
        if (rowIdx == 0) {
            retVal = "";
        } else if (rowIdx == 1) {
            if (getCurrentRowObject() != null) {
                retVal =
                        (TextUtil.formatNumber(
                                ((TransactionStats) getCurrentRowObject()).getTotalNumberOfTransactions(),
                                currentLocale
                        ).length() > 0)
                                ? TextUtil.formatNumber(
                                ((TransactionStats) getCurrentRowObject()).getTotalNumberOfTransactions(),
                                currentLocale
                        )
                                : "N/A";
            }
        } else if (rowIdx == 2) {
            if (getCurrentRowObject() != null) {
                // The total size is inbound plus outbound, for example 1024 + 2048 = 3072 bytes
                // before formatting. Unlike the other branches, an empty formatted result falls
                // back to "0" rather than "N/A".
                retVal =
                        (TextUtil.formatSizeString(
                                ((TransactionStats) getCurrentRowObject()).getTotalInboundRecSize()
                                        + ((TransactionStats) getCurrentRowObject()).getTotalOutboundRecSize(),
                                false,
                                currentLocale
                        ).length() > 0)
                                ? TextUtil.formatSizeString(
                                ((TransactionStats) getCurrentRowObject()).getTotalInboundRecSize()
                                        + ((TransactionStats) getCurrentRowObject()).getTotalOutboundRecSize(),
                                false,
                                currentLocale
                        )
                                : "0"
                ;
            }
        } else if (rowIdx == 3) {
            if (getCurrentRowObject() != null) {
                retVal =
                        (DateUtil.formatTimeString(
                                ((TransactionStats) getCurrentRowObject()).getTotalTransactionTime(),
                                currentLocale
                        ).length() > 0)
                                ? DateUtil.formatTimeString(
                                ((TransactionStats) getCurrentRowObject()).getTotalTransactionTime(),
                                currentLocale
                        )
                                : "N/A";
            }
        } else if (rowIdx == 4) {
            // Index 4 shows the average transaction time, and index 5 below shows the maximum,
            // both through the same time formatter.
            if (getCurrentRowObject() != null) {
                retVal =
                        (DateUtil.formatTimeString(
                                ((TransactionStats) getCurrentRowObject()).getAvgTransactionTime(),
                                currentLocale
                        ).length() > 0)
                                ? DateUtil.formatTimeString(
                                ((TransactionStats) getCurrentRowObject()).getAvgTransactionTime(),
                                currentLocale
                        )
                                : "N/A";
            }
        } else if (rowIdx == 5) {
            if (getCurrentRowObject() != null) {
                retVal =
                        (DateUtil.formatTimeString(
                                ((TransactionStats) getCurrentRowObject()).getMaxTransactionTime(),
                                currentLocale
                        ).length() > 0)
                                ? DateUtil.formatTimeString(
                                ((TransactionStats) getCurrentRowObject()).getMaxTransactionTime(),
                                currentLocale
                        )
                                : "N/A";
            }
        } else if (rowIdx == 6) {
            // Indexes 6 to 9 are sizes formatted with the same false flag and locale. In order
            // they are average inbound, average outbound, total inbound and total outbound.
            if (getCurrentRowObject() != null) {
                retVal =
                        (TextUtil.formatSizeString(
                                ((TransactionStats) getCurrentRowObject()).getAvgInboundRecSize(),
                                false,
                                currentLocale
                        ).length() > 0)
                                ? TextUtil.formatSizeString(
                                ((TransactionStats) getCurrentRowObject()).getAvgInboundRecSize(),
                                false,
                                currentLocale
                        )
                                : "N/A";
            }
        } else if (rowIdx == 7) {
            if (getCurrentRowObject() != null) {
                retVal =
                        (TextUtil.formatSizeString(
                                ((TransactionStats) getCurrentRowObject()).getAvgOutboundRecSize(),
                                false,
                                currentLocale
                        ).length() > 0)
                                ? TextUtil.formatSizeString(
                                ((TransactionStats) getCurrentRowObject()).getAvgOutboundRecSize(),
                                false,
                                currentLocale
                        )
                                : "N/A";
            }
        } else if (rowIdx == 8) {
            if (getCurrentRowObject() != null) {
                retVal =
                        (TextUtil.formatSizeString(
                                ((TransactionStats) getCurrentRowObject()).getTotalInboundRecSize(),
                                false,
                                currentLocale
                        ).length() > 0)
                                ? TextUtil.formatSizeString(
                                ((TransactionStats) getCurrentRowObject()).getTotalInboundRecSize(),
                                false,
                                currentLocale
                        )
                                : "N/A";
            }
        } else if (rowIdx == 9) {
            if (getCurrentRowObject() != null) {
                retVal =
                        (TextUtil.formatSizeString(
                                ((TransactionStats) getCurrentRowObject()).getTotalOutboundRecSize(),
                                false,
                                currentLocale
                        ).length() > 0)
                                ? TextUtil.formatSizeString(
                                ((TransactionStats) getCurrentRowObject()).getTotalOutboundRecSize(),
                                false,
                                currentLocale
                        )
                                : "N/A";
            }
        }
        return retVal;
    }

    /**
     * Returns the localized label for the metric that getTxnStat shows at the same view index.
     * Index 0 and unmapped indexes give "".
     */
    public String getTxnStatLbl() {
        String retVal = "";
        int rowIdx = getViewIndex();
        if (rowIdx == 0) {
            retVal = "";
        } else if (rowIdx == 1) {
            retVal = LocalizedText.getLocalizedString("TRANS_TOTAL", currentLocale);
        } else if (rowIdx == 2) {
            retVal = LocalizedText.getLocalizedString("TRANS_TOT_SIZE", currentLocale);
        } else if (rowIdx == 3) {
            retVal = LocalizedText.getLocalizedString("TRANS_TOT_TIME", currentLocale);
        } else if (rowIdx == 4) {
            retVal = LocalizedText.getLocalizedString("TRANS_AVG_TIME", currentLocale);
        } else if (rowIdx == 5) {
            retVal = LocalizedText.getLocalizedString("TRANS_MAX_TIME", currentLocale);
        } else if (rowIdx == 6) {
            retVal = LocalizedText.getLocalizedString("TRANS_AVG_IN_SIZE", currentLocale);
        } else if (rowIdx == 7) {
            retVal = LocalizedText.getLocalizedString("TRANS_AVG_OUT_SIZE", currentLocale);
        } else if (rowIdx == 8) {
            retVal = LocalizedText.getLocalizedString("TRANS_TOT_REC_SIZE", currentLocale);
        } else if (rowIdx == 9) {
            retVal = LocalizedText.getLocalizedString("TRANS_TOT_REC_OUT_SIZE", currentLocale);
        }
        return retVal;
    }

    /**
     * Static, so it can be called without a decorator. It joins a fixed image root with
     * WorkflowItem's 16-pixel status image path, and uses the raw status string as the alt text.
     */
    public static String getDisplayableStatus(String status) {

        String imgPath = "/images/en/4.0" + WorkflowItem.getStatusImagePath16(status);
        return "<img src=\"" + imgPath + "\" alt=\"" + status + "\" border=0>";
    }


    @Override
    public void init(PageContext context, Object decorated, TableModel tableModel) {
        // The superclass init must run first so that getCurrentRowObject and getViewIndex work for
        // the getters.
        super.init(context, decorated, tableModel);
        this.request = (HttpServletRequest) context.getRequest();
        if (request != null) {
            SessionManager sm = new SessionManager();
            if (sm != null) {
                // The session locale replaces the default for all later formatting and label
                // lookups.
                currentLocale = sm.getSessionLocale(request);
            }
            imagesRoot = this.request.getContextPath();
            // These values come from request attributes, not request parameters, and are cast to
            // String.
            currentAccountId = (String) request.getAttribute("AID");
            currentUserId = (String) request.getAttribute("ID");
        }
        // Initialize the actions map
        for (PageContext ctx : Option.of(context)) {
            for (Map<?, ?> menuActionGroup : GeneralUtil.safeCast(ctx.findAttribute("MNU_ACTN_GROUP"), Map.class)) {
                // The synchronized wrapper is a view over the found map, so it does not copy it.
                // The unchecked cast assumes String keys and String[] values.
                actionsMap = (Map<String, String[]>) Collections.synchronizedMap(menuActionGroup);
            }
        }
    }
}
