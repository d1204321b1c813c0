/*
 * Renders the cells of a displaytag table whose rows are CloudFileHistory entries as HTML strings:
 * checkbox, name link, size, status, time, download, share and delete actions. init runs first for
 * the table and fixes the request, whether the cloud URL layout applies, and whether the page is a
 * history page. Every cell method then reads the current row through getCurrentRowObject. Link
 * parameters are encrypted with QueryCrypt against the request before they go into hrefs or script
 * arguments, and visible text goes through escapeHtml. On history pages finishRow appends a hidden
 * row holding the activity table from getActivity, tied to the row by the same view-index number.
 */
package com.norsalor.bridgegate.web4.util;

import com.google.common.base.Strings;
import com.norsalor.bridgegate.BridgeGateController;
import com.google.common.html.HtmlEscapers;
import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.cloud.CloudFileHistory;
import com.norsalor.bridgegate.cloud.CloudHistoryItem;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class CloudFileHistoryDecorator extends TableDecorator {


    /**
     * Taken from the page context in init; each link builder encrypts with it and reads session
     * attributes through it.
     */
    private HttpServletRequest request;
    private SessionManager sessionManager;
    private Locale currentLocale = Locale.getDefault();
    private User _user = null;
    /**
     * Parsed from the ISCLOUD request attribute in init; besides switching URL prefixes, it also
     * stops getActivity from linking transaction IDs.
     */
    private boolean isCloud = false;
    /**
     * Defaults for the non-cloud layout; init replaces baseContext, cloudDriveCloudUrl and
     * fileListingUrl when isCloud is true, while createFolderUrl is only set here.
     */
    private String baseContext = "/bridgegate";
    private String cloudDriveCloudUrl = "/ops/clouddrive/cloud";
    private String fileListingUrl = "/ops/clouddrive/cloud";
    private String createFolderUrl = "/ops/clouddrive/cloud/createfolder";
    /**
     * Set in init when the session's ORIG_URI ends with /history, and read by finishRow to decide
     * whether to emit the activity row.
     */
    private boolean isHistory = false;

    /**
     * Directories and files get the same checkbox; the number is the view index plus one, so the
     * first row is parrow1, and the value is the escaped buildCheckboxValue string.
     */
    public String getCheckbox() {
        StringBuffer retVal = new StringBuffer();
        CloudFileHistory cfh = (CloudFileHistory) getCurrentRowObject();
        if (cfh != null && cfh.isDirectory()) {
            retVal.append("<input type=\"checkbox\" id=\"parrow" + (getViewIndex() + 1) +
                    "\" name=\"parrow" + (getViewIndex() + 1) + "\"" +
                    " value=\"" + escapeHtml(buildCheckboxValue()) + "\" onclick=\"showHideCloudLinks();\" />");
        } else {
            retVal.append("<input type=\"checkbox\" id=\"parrow" + (getViewIndex() + 1) +
                    "\" name=\"parrow" + (getViewIndex() + 1) + "\"" +
                    " value=\"" + escapeHtml(buildCheckboxValue()) + "\" onclick=\"showHideCloudLinks();\" />");
        }
        return retVal.toString();
    }

    /**
     * Joins row id, full directory and filename with "~". For example, row 3 in /srv/ftp/alice
     * with a.txt gives "parrow3~/srv/ftp/alice~a.txt". getDeleteLink reuses it, and it needs a
     * non-null row.
     */
    public String buildCheckboxValue() {
        StringBuffer retVal = new StringBuffer();
        CloudFileHistory cfh = (CloudFileHistory) getCurrentRowObject();
        retVal.append("parrow" + (getViewIndex() + 1) + "~" + cfh.getFullFileDirectory() + "~" + cfh.getFilename());
        return retVal.toString();
    }

    /**
     * Directories link to the listing URL with an encrypted dir parameter and show only the last
     * path segment. Files link to /clouddrive with encrypted allow, path, filename and session
     * USER_NAME values, each URL-encoded before encryption.
     */
    public String getFileName() {
        StringBuffer retVal = new StringBuffer();
        CloudFileHistory cfh = (CloudFileHistory) getCurrentRowObject();
        if (cfh != null && cfh.isDirectory()) {
            retVal.append("<a href=\"" + baseContext + fileListingUrl + "?"
                    + QueryCrypt.getInstance().encrypt(request, "dir=" + cfh.getDirectory()) + "\">");
            retVal.append("<img style=\"vertical-align: middle;\" src=\"/images/cloud/all-files.png\"/>");
            // String.split drops trailing empty strings, so "reports/q1/" still yields "q1" as the
            // last element.
            String[] path = cfh.getDirectory().split("/");
            retVal.append(escapeHtml(path[path.length - 1].trim()));
            retVal.append("</a>");
        } else {
            // getSession(true) creates a session if none exists, so the username lookup runs
            // against a session in every case.
            retVal.append("<a href=\"/clouddrive?"
                    + QueryCrypt.getInstance().encrypt(request, "allow=yes&path=" + urlEncode(cfh.getFullFileDirectory()) + "&filename=" + urlEncode(cfh.getFilename()) + "&username=" + urlEncode(request.getSession(true).getAttribute("USER_NAME"))) + "\"" + ">");
            retVal.append("<img style=\"vertical-align: middle;\" src=\"/images/cloud/doc_tbl.png\"/>");

            // search results show the file with its directory
            if (request.getAttribute("zoom_query") != null
                    && !Strings.isNullOrEmpty((String) request.getAttribute("zoom_query"))
                    && !Strings.isNullOrEmpty(cfh.getDirectory())) {
                // With a search query and a non-empty directory, "docs" and "a.txt" display as
                // "docs/a.txt".
                retVal.append(escapeHtml(cfh.getDirectory() + "/" + cfh.getFilename()));
            } else {
                retVal.append(escapeHtml(cfh.getFilename()));
            }
            retVal.append("</a>");

        }
        return retVal.toString();
    }

    /**
     * Directories get a non-breaking space so the cell is not empty; files show the raw size
     * value, and a missing row gives "".
     */
    public String getSize() {
        String retVal = new String();
        CloudFileHistory cfh = (CloudFileHistory) getCurrentRowObject();
        if (cfh != null && cfh.isDirectory()) {
            retVal = "&nbsp;";
        } else {
            retVal = (getCurrentRowObject() != null) ? String.valueOf((((CloudFileHistory) getCurrentRowObject()).getSize())) : "";
        }
        return retVal;
    }

    /**
     * Follows the same pattern as getSize: a space entity for directories, the status for files,
     * and "" when the row or its status is null.
     */
    public String getStatus() {
        String retVal = new String();
        CloudFileHistory cfh = (CloudFileHistory) getCurrentRowObject();
        if (cfh != null && cfh.isDirectory()) {
            retVal = "&nbsp;";
        } else {
            retVal = (getCurrentRowObject() != null && ((CloudFileHistory) getCurrentRowObject()).getStatus() != null) ? ((CloudFileHistory) getCurrentRowObject()).getStatus() : "";
        }
        return retVal;
    }

    /**
     * Returns the unformatted Date; unlike the formatted variant, this method needs a non-null
     * row.
     */
    public Date getCreateTime() {
        return ((CloudFileHistory) getCurrentRowObject()).getCreateTime();

    }

    /**
     * Stays "NA" when there is no row or when DateUtil returns null or an empty string for the
     * create time.
     */
    public String getCreateTimeFmtd() {
        String retVal = "NA";
        if (getCurrentRowObject() != null) {
            Date ct = ((CloudFileHistory) getCurrentRowObject()).getCreateTime();
            String ctTime = DateUtil.formatDate(ct, "EEE MMM dd HH:mm:ss zzz yyyy");
            if (ctTime != null && ctTime.length() > 0) {
                retVal = ctTime;
            }
        }
        return retVal;
    }

    /**
     * Builds the same encrypted /clouddrive query as the file-name link, so both anchors reach the
     * same target; the anchor id is downloadN for view row N.
     */
    public String getDownloadLink() {
        StringBuffer retVal = new StringBuffer();
        CloudFileHistory cfh = (CloudFileHistory) getCurrentRowObject();
        if (cfh != null && cfh.isDirectory()) {
            retVal.append("&nbsp;");
        } else {
            retVal.append("<a id=\"download" + (getViewIndex() + 1) + "\" class=\"downloadfile\" "
                    + " title=\"Download this File\" " + " href=\"/clouddrive?");
            retVal.append(QueryCrypt.getInstance().encrypt(request, "allow=yes&path=" + urlEncode(cfh.getFullFileDirectory()) + "&filename=" + urlEncode(cfh.getFilename()) + "&username=" + urlEncode(request.getSession(true).getAttribute("USER_NAME"))) + "\"" + ">");
            retVal.append("<img style=\"vertical-align: middle;\" src=\"/images/cloud/cloud-download_tbl.png\"/>");
            retVal.append("</a>");
        }
        return retVal.toString();

    }

    public String getSendLink() {
        StringBuffer retVal = new StringBuffer();
        CloudFileHistory cfh = (CloudFileHistory) getCurrentRowObject();
        if (cfh != null && cfh.isDirectory()) {
            retVal.append("&nbsp;");
        } else {
            // the file's folder relative to the FTP root, as bg_cloud_file holds it
            String eparams = "FILE_PATH" + "=" + urlEncode(Paths.get(BridgeGateController.getInstance().ftpUserRoot).toAbsolutePath().normalize()
                    .relativize(Paths.get(cfh.getFullFileDirectory())).toString().replace('\\', '/')) + "&" + "FILE_NAME" + "=" + urlEncode(cfh.getFilename());
            // The sharelink script receives the anchor id, the encrypted path and name, and the
            // display name for its single-quoted arguments.
            retVal.append("<a id=\"sharelink" + (getViewIndex() + 1) + "\" class=\"send md-trigger\" title=\"Share this File\" data-modal=\"modal-share-link\" "
                    + "onclick=\"sharelink('sharelink" + (getViewIndex() + 1) + "','" + QueryCrypt.getInstance().encrypt(request, eparams) + "','" + getDisplayFileName(cfh.getFilename()) + "'); \" "
                    + " > ");
            retVal.append("<img src=\"/images/cloud/links_tbl.png\">");
            retVal.append("</a>");
        }
        return retVal.toString();

    }

    // Escapes single quotes for the inline script and keeps only the last path segment
    private String getDisplayFileName(String filename) {
        // Backslashes become slashes first, so names with either separator are cut at their last
        // segment.
        String tmpFileName = filename.replaceAll("\\\\", "/");
        if (tmpFileName.contains("/")) {
            // The substring starts at the slash itself, so "dir\\a.txt" becomes "/a.txt" with the
            // leading slash kept.
            tmpFileName = tmpFileName.substring(tmpFileName.lastIndexOf("/"));
        }
        // Guava's HTML escaper writes an apostrophe as &#39;, and that entity is replaced so the
        // name does not end the single-quoted script argument.
        return escapeHtml(tmpFileName).replace("&#39;", "&#92;&#8217;");
    }

    private String escapeHtml(Object value) {
        // String.valueOf turns null into the text "null", which noNull later shows as "NA".
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
    }

    private String urlEncode(Object value) {
        try {
            // Every Java platform must support UTF-8, so the checked exception is only rethrown
            // unchecked.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getDeleteLink() {
        StringBuffer retVal = new StringBuffer();
        CloudFileHistory cfh = (CloudFileHistory) getCurrentRowObject();
        if (cfh != null && cfh.isDirectory()) {
            retVal.append("&nbsp;");
        } else {
            // DELETE_INFO carries the URL-encoded checkbox value next to dir and FILE_ID, and the
            // whole query is encrypted once.
            String hrefUrl = baseContext + cloudDriveCloudUrl + "/delete?" + QueryCrypt.getInstance().encrypt(request, ("dir=" + cfh.getDirectory() + "&" + "FILE_ID" + "=" + cfh.getFileID() + "&DELETE_INFO=" + urlEncode(buildCheckboxValue())));
            // The delete URL is not the href; it is handed to confirmFileDelete together with the
            // anchor id deleteN.
            retVal.append("<a id=\"delete" + (getViewIndex() + 1) + "\" class=\"deletefile\" "
                    + " title=\"Delete this File\" "
                    + " href=\"javascript://nop/\" onClick=\"confirmFileDelete('delete" + (getViewIndex() + 1) + "','" + hrefUrl + "');\" > ");
            retVal.append("<img src=\"/images/cloud/trash_tbl.png\">");
            retVal.append("</a>");
        }
        return retVal.toString();

    }

    /**
     * Both branches render a toggle that passes parrowN and arrowiconN to showHideActivity, the
     * same id finishRow gives the hidden row. Directories show their full directory and files
     * their filename.
     */
    public String getName() {
        StringBuffer retVal = new StringBuffer();
        CloudFileHistory cfh = (CloudFileHistory) getCurrentRowObject();
        if (cfh != null && cfh.isDirectory()) {
            retVal.append("<a href='javascript://nop/' onClick=\"showHideActivity('parrow" + (getViewIndex() + 1) +
                    "','accordion', 'arrowicon" + (getViewIndex() + 1) + "');\">");
            retVal.append("<img id=\"arrowicon" + (getViewIndex() + 1) + "\" src=\"/images/cloud/arrow-right.png\">");

            retVal.append(escapeHtml(cfh.getDirectory()));
            retVal.append("</a>");
        } else {
            retVal.append("<a href='javascript://nop/' onClick=\"showHideActivity('parrow" + (getViewIndex() + 1) +
                    "','accordion', 'arrowicon" + (getViewIndex() + 1) + "');\">");
            retVal.append("<img id=\"arrowicon" + (getViewIndex() + 1) + "\" src=\"/images/cloud/arrow-right.png\">");

            retVal.append(escapeHtml(cfh.getFilename()));
            retVal.append("</a>");
        }
        return retVal.toString();
    }

    public String getBreadCrumb() {
        String breadcrumb = "";
        CloudFileHistory cfh = (CloudFileHistory) getCurrentRowObject();
        String directory = cfh.getDirectory();
        String filename = cfh.getFilename();

        if (directory != null && !directory.isEmpty()) {
            // For example, directory "a/b/" becomes "a > b > ", the trailing separator is cut to
            // "a > b", and filename "f.txt" then gives "a > b > f.txt".
            String tempBreadcrumb = directory.replace("/", " > ");
            if (tempBreadcrumb.endsWith(" > ")) {
                tempBreadcrumb = tempBreadcrumb.substring(0, tempBreadcrumb.lastIndexOf(" > "));
            }
            breadcrumb = tempBreadcrumb;
        }

        if (filename != null && !filename.isEmpty()) {
            if (breadcrumb != null && !breadcrumb.isEmpty()) {
                breadcrumb += " > ";
            }
            breadcrumb += filename;
        }

        return breadcrumb;
    }

    public String getDirectory() {
        // A null directory on an existing row comes out as the text "null", not "".
        return (getCurrentRowObject() != null) ? String.valueOf((((CloudFileHistory) getCurrentRowObject()).getDirectory())) : "";
    }

    public String getShortDirectory() {
        StringBuilder sb = new StringBuilder();
        String directory = (getCurrentRowObject() != null) ? String.valueOf(((CloudFileHistory) getCurrentRowObject()).getDirectory()) : "";
        sb.append("<a style=\"text-decoration: none;cursor:default;\" href=\"javascript:void(0);\""
                + " title=\"" + escapeHtml(getDirectory()) + "\">");
        // Only paths longer than 30 characters are cut, and they are cut to 29: a 31-character
        // path shows 29, and a 30-character path shows in full. The title keeps the whole path.
        sb.append(escapeHtml(directory.substring(0, ((directory.length() > 30) ? 29 : directory.length()))));
        sb.append("</a>");
        return sb.toString();
    }

    /**
     * Builds one nested table of the row's CloudHistoryItem entries, or a "Nothing found to
     * display" table when the list is null or empty; it needs a non-null row.
     */
    public String getActivity() {
        StringBuilder sb = new StringBuilder();
        CloudFileHistory cfh = (CloudFileHistory) getCurrentRowObject();
        List<CloudHistoryItem> historyItems = cfh.getCloudHistoryList();
        if (historyItems != null && !historyItems.isEmpty()) {
            sb.append("<div id=\"parrowdiv" + (getViewIndex() + 1) + "\">");
            sb.append("<table class=\"cloudlist\">");
            sb.append("<tr>");
            sb.append("<th>Description</th>");
            sb.append("<th>Activity Date</th>");
            sb.append("<th>IP Address</th>");
            sb.append("<th>Protocol</th>");
            sb.append("<th>User</th>");
            sb.append("<th>Transaction ID</th>");
            sb.append("</tr>");
            for (CloudHistoryItem chi : historyItems) {
                sb.append("<tr>");
                // The description is escaped before newlines become br tags, so only the inserted
                // tags survive as markup.
                sb.append("<td class=\"description\">" + noNull(escapeHtml(chi.getDescription()).replaceAll("\\n", "<br/>")) + "</td>");
                sb.append("<td>" + escapeHtml(noNull(getActionDateFmtd(chi))) + "</td>");
                sb.append("<td>" + escapeHtml(noNull(chi.getIpaddress())) + "</td>");
                sb.append("<td>" + escapeHtml(noNull(chi.getProtocal())) + "</td>");
                sb.append("<td>" + escapeHtml(noNull(chi.getUser())) + "</td>");
                // Only numeric transaction IDs outside the cloud layout become links to the
                // transaction detail page; all others are shown as escaped text.
                if (chi.getTransactionId() != null && TextUtil.isNumeric(chi.getTransactionId()) && !isCloud) {
                    // The account id and user id in the encrypted parameters come from the
                    // session's FTP cloud user, not from the history item.
                    User _ftpCloudUser = sessionManager.getFTPCloudUser(request);
                    String eparams = "TRANS_ID" + "=" + chi.getTransactionId() + "&" + "AID" + "=" + _ftpCloudUser.getSinDefaultAccountId()
                            + "&" + "ID" + "=" + _ftpCloudUser.getId();
                    sb.append("<td><a href=\"/bridgegate/ops/txn/dtl/view?" + QueryCrypt.getInstance().encrypt(request, eparams) + "\" >" + chi.getTransactionId() + "</a></td>");
                } else {
                    sb.append("<td>" + escapeHtml(noNull(chi.getTransactionId())) + "</td>");
                }
                sb.append("</tr>");
            }
            sb.append("</table>");
            sb.append("</div>");
        } else {
            sb.append("<div id=\"parrowdiv" + (getViewIndex() + 1) + "\">");
            sb.append("<table class=\"cloudlist\">");
            sb.append("<tr>");
            sb.append("<th>Nothing found to display</th>");
            sb.append("</tr>");
            sb.append("</table>");
            sb.append("</div>");
        }
        return sb.toString();
    }

    /**
     * These accessors cast the current row to CloudHistoryItem, so they apply only to tables whose
     * rows are history items.
     */
    public String getAction() {
        return (getCurrentRowObject() != null) ? String.valueOf((((CloudHistoryItem) getCurrentRowObject()).getAction())) : "";
    }

    public String getActionDate() {
        return (getCurrentRowObject() != null) ? String.valueOf((((CloudHistoryItem) getCurrentRowObject()).getActionDate())) : "";
    }

    /**
     * Formats the item passed in rather than the current row, using the same pattern and "NA"
     * fallback as getCreateTimeFmtd.
     */
    public String getActionDateFmtd(CloudHistoryItem chi) {
        String retVal = "NA";
        if (chi != null) {
            Date ad = chi.getActionDate();
            String adTime = DateUtil.formatDate(ad, "EEE MMM dd HH:mm:ss zzz yyyy");
            if (adTime != null && adTime.length() > 0) {
                retVal = adTime;
            }
        }
        return retVal;
    }

    public String getActionUser() {
        return (getCurrentRowObject() != null) ? String.valueOf((((CloudHistoryItem) getCurrentRowObject()).getActionUser())) : "";
    }

    public String getDescription() {
        return (getCurrentRowObject() != null) ? String.valueOf((((CloudHistoryItem) getCurrentRowObject()).getDescription())) : "";
    }

    @Override
    public void init(PageContext context, Object decorated, TableModel tableModel) {
        sessionManager = new SessionManager();
        // The request must be captured before any cell method runs, because every encrypted link
        // and session lookup goes through it.
        request = (HttpServletRequest) context.getRequest();
        if (request != null && request.getAttribute("ISCLOUD") != null) {
            // The attribute is cast to String, so ISCLOUD has to be stored as text such as "true".
            isCloud = Boolean.parseBoolean((String) request.getAttribute("ISCLOUD"));
        }
        if (isCloud) {
            baseContext = "/cloud";
            cloudDriveCloudUrl = "";
            fileListingUrl = "/fileListing";
        }
        if (request != null) {
            // When a request exists, its session must hold ORIG_URI, because it is read without a
            // null check.
            String reqUri = (String) request.getSession().getAttribute("ORIG_URI");
            if (reqUri.endsWith("/history")) {
                isHistory = true;
            }
        }

    }

    public String finishRow() {
        String retVal = "";
        // history pages get a hidden activity row under each entry
        if (isHistory) {
            // The row starts hidden, spans four columns, and uses the parrowN id that getName's
            // toggle passes to showHideActivity.
            retVal = "<tr id=\"parrow" + (getViewIndex() + 1) + "\" style=\"display:none;\" class=\"finishrow\">"
                    + "<td colSpan=\"4\"  class=\"finishrow\">" + getActivity() + "</td></tr>";
        }
        return retVal;
    }

    private String noNull(Object inValue) {
        // Null, the text "null" in any letter case, and the empty string all become "NA";
        // everything else is returned as its string form.
        String retVal = "NA";
        if (inValue != null &&
                !"null".equalsIgnoreCase(String.valueOf(inValue)) && !String.valueOf(inValue).isEmpty()) {
            retVal = String.valueOf(inValue);
        }
        return retVal;
    }

}
