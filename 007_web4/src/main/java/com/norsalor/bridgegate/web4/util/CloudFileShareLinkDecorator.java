/*
 * Renders the cells of a displaytag table of CloudFileLink rows, the share links recorded for
 * files. init runs first and picks the URL prefixes from the ISCLOUD request attribute. The
 * file-name cell links to the file's history page, the send cell hands the full share URL to a
 * script, and the delete cell passes an encrypted deletesharelink URL to a confirmation script.
 * Link identifiers go through QueryCrypt encryption, and file names and directories through HTML
 * escaping.
 */
package com.norsalor.bridgegate.web4.util;

import com.google.common.html.HtmlEscapers;
import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.cloud.CloudFileLink;
import com.norsalor.bridgegate.util.DateUtil;

import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.displaytag.decorator.TableDecorator;
import org.displaytag.model.TableModel;

public class CloudFileShareLinkDecorator extends TableDecorator {


    private HttpServletRequest request;
    private Locale currentLocale = Locale.getDefault();
    private boolean isCloud = false;
    /**
     * Non-cloud defaults; init clears cloudDriveCloudUrl and switches baseContext to /cloud when
     * ISCLOUD is true.
     */
    private String baseContext = "/bridgegate";
    private String cloudDriveCloudUrl = "/ops/clouddrive/cloud";

    public String getFileName() {
        StringBuffer retVal = new StringBuffer();
        CloudFileLink cfl = (CloudFileLink) getCurrentRowObject();

        // The history URL carries only the encrypted FILE_ID and needs a non-null row.
        String hrefUrl = baseContext + cloudDriveCloudUrl + "/history?" + QueryCrypt.getInstance().encrypt(request, "FILE_ID=" + cfl.getFileID());
        retVal.append("<a href=\"" + hrefUrl + "\"  > ");
        retVal.append("<img style=\"vertical-align: middle;\" src=\"/images/cloud/doc_tbl.png\"/>&nbsp;");
        retVal.append(escapeHtml(cfl.getFilename()));
        retVal.append("</a>");
        return retVal.toString();
    }

    private String escapeHtml(Object value) {
        return HtmlEscapers.htmlEscaper().escape(String.valueOf(value));
    }

    public String getSize() {
        String retVal = new String();
        CloudFileLink cfl = (CloudFileLink) getCurrentRowObject();
        retVal = (cfl != null) ? String.valueOf((cfl.getSize())) : "";
        return retVal;
    }

    public String getStatus() {
        CloudFileLink cfl = (CloudFileLink) getCurrentRowObject();
        return (cfl != null && cfl.getStatus() != null) ? cfl.getStatus() : "";
    }

    /**
     * Uses Date.toString, unlike getCreateTimeFmtd, which applies an explicit pattern; a missing
     * row or time gives "NA".
     */
    public String getCreateTime() {
        CloudFileLink cfl = (CloudFileLink) getCurrentRowObject();
        return (cfl != null && cfl.getCreateTime() != null) ? (cfl.getCreateTime()).toString() : "NA";
    }

    /**
     * Stays "NA" when the row is missing or DateUtil returns null or an empty string.
     */
    public String getCreateTimeFmtd() {
        String retVal = "NA";
        CloudFileLink cfl = (CloudFileLink) getCurrentRowObject();
        if (cfl != null) {
            Date ct = cfl.getCreateTime();
            String ctTime = DateUtil.formatDate(ct, "EEE MMM dd HH:mm:ss zzz yyyy");
            if (ctTime != null && ctTime.length() > 0) {
                retVal = ctTime;
            }
        }
        return retVal;
    }

    public String getActionUser() {
        CloudFileLink cfl = (CloudFileLink) getCurrentRowObject();
        return (cfl != null && cfl.getActionUser() != null) ? cfl.getActionUser() : "NA";
    }

    public String getSendLink() {
        StringBuffer retVal = new StringBuffer();
        CloudFileLink cfl = (CloudFileLink) getCurrentRowObject();

        retVal.append("<a class=\"send md-trigger\" "
                + " data-modal=\"modal-display-share-link\" onclick=\"showLink('" + getSharedLink(cfl.getLink()) + "'); \" "
                + " > ");
        retVal.append("<img src=\"/images/cloud/links_tbl.png\">");
        retVal.append("</a>");

        return retVal.toString();

    }

    private String getSharedLink(String link) {
        // String concatenation turns a missing brandURL into the text "null"; brand B and token T
        // give "B/clouddrive?link=T".
        return request.getAttribute("brandURL") + "/" + "clouddrive" + "?link=" + link;
    }

    public String getDeleteLink() {
        StringBuffer retVal = new StringBuffer();
        CloudFileLink cfl = (CloudFileLink) getCurrentRowObject();

        // Encrypts CLOUD_LINK_ID so the delete request names the link rather than the file;
        // confirmLinkDelete receives this URL along with the anchor id deleteN.
        String hrefUrl = baseContext + cloudDriveCloudUrl + "/deletesharelink?" + QueryCrypt.getInstance().encrypt(request, "CLOUD_LINK_ID=" + cfl.getLinkID());
        retVal.append("<a id=\"delete" + (getViewIndex() + 1) + "\" " +
                " href=\"javascript://nop/\" onClick=\"confirmLinkDelete('delete" + (getViewIndex() + 1) + "','" + hrefUrl + "');\" > ");
        retVal.append("<img src=\"/images/cloud/trash_tbl.png\">");
        retVal.append("</a>");
        return retVal.toString();

    }

    public String getDirectory() {
        CloudFileLink cfl = (CloudFileLink) getCurrentRowObject();
        // A null directory shows as "NA" here, whereas getShortDirectory's visible text shows
        // "null".
        return (cfl != null && cfl.getDirectory() != null) ? cfl.getDirectory() : "NA";
    }

    public String getShortDirectory() {
        StringBuilder sb = new StringBuilder();
        String directory = (getCurrentRowObject() != null) ? String.valueOf(((CloudFileLink) getCurrentRowObject()).getDirectory()) : "";
        sb.append("<a style=\"text-decoration: none;cursor:default;\" href=\"javascript:void(0);\""
                + " title=\"" + escapeHtml(getDirectory()) + "\">");
        // Paths longer than 30 characters are cut to 29; paths of 30 characters or fewer show in
        // full, with the full path in the title.
        sb.append(escapeHtml(directory.substring(0, ((directory.length() > 30) ? 29 : directory.length()))));
        sb.append("</a>");
        return sb.toString();
    }

    @Override
    public void init(PageContext context, Object decorated, TableModel tableModel) {

        // Unlike the history decorator, this init reads no session data and creates no session
        // manager; it only captures the request and applies ISCLOUD.
        request = (HttpServletRequest) context.getRequest();
        if (request != null && request.getAttribute("ISCLOUD") != null) {
            isCloud = Boolean.parseBoolean((String) request.getAttribute("ISCLOUD"));
        }
        if (isCloud) {
            baseContext = "/cloud";
            cloudDriveCloudUrl = "";
        }

    }

}
