/*
 * Serves GET requests in two steps: a share link is looked up and forwarded to a download page,
 * and that page's encrypted query then streams the file itself. The request is decrypted first,
 * and only the decrypted map can select streaming; the plain link parameter only selects the
 * lookup. Before the forward, the cloud service's branding values are copied onto the request. A
 * missing file, an unmatched link, or a request that carries neither the decrypted allow=yes nor a
 * plain link all get 404.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.cloud.CloudFile;
import com.norsalor.bridgegate.web4.cloud.svc.CloudServiceImpl;
import com.norsalor.bridgegate.web4.cloud.svc.ICloudService;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers /clouddrive. A share link (?link=ID, with &password= when the link has one) opens the
 * download page (clouddrive/cloud_download.jsp), whose link carries the file's query encrypted for
 * this session; that query (allow=yes&path=&filename=&username=, as CloudFileHistoryDecorator also
 * makes for the listed files) streams the file.
 */
public class CloudDriveServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;
    private final ICloudService cloudService = new CloudServiceImpl();

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // The stream branch reads only this decrypted map. The plain parameter on the next line
        // serves only the share-link branch.
        Map<String, String> query = QueryCrypt.decrypt(request).getParameterMap();
        String link = request.getParameter("link");
        if ("yes".equals(query.get("allow"))) {
            // The query built below URL-encodes path and filename, so both are decoded before
            // File(parent, child) puts the name under the directory.
            File file = new File(URLDecoder.decode(query.get("path"), "UTF-8"), URLDecoder.decode(query.get("filename"), "UTF-8"));
            // isFile is false for a directory as well as for a missing path, so neither is
            // streamed.
            if (!file.isFile()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            // Only a query built by the share-link branch carries link and fileID, so only those
            // downloads record their download time.
            if (query.get("link") != null) cloudService.updateCloudLinkDownloadedOn(query.get("fileID"), query.get("link"));
            response.setContentType("application/octet-stream");
            // Double quotes are removed so that they cannot close the quoted filename value early.
            // For example, a"b.txt is sent as ab.txt.
            response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName().replace("\"", "") + "\"");
            // The length comes from the file on disk, so the client learns the full size before
            // Files.copy writes any bytes.
            response.setContentLengthLong(file.length());
            Files.copy(file.toPath(), response.getOutputStream());
        } else if (link != null) {
            List<CloudFile> files = cloudService.getFilePathFromPassword(link, request.getParameter("password"));
            // When the service returns no match, the response is a plain 404. When it returns
            // several, only the first is offered.
            if (files.isEmpty()) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            CloudFile f = files.get(0);
            Map<String, Object> brand = cloudService.setBranding(request, new HashMap<String, Object>());
            // Each branding entry becomes a request attribute of the same name for the JSP.
            brand.forEach(request::setAttribute);
            // the page reads the top colours under the names that CloudUploadServlet sets
            request.setAttribute("brandHeaderTopBGColor", brand.get("brandTopBGColor"));
            request.setAttribute("brandHeaderTopFontColor", brand.get("brandTopFontColor"));
            request.setAttribute("contextPath", request.getContextPath());
            // Each value is URL-encoded so that an & or = in a name (e.g. terms&prices.txt) cannot
            // split the query. The stream branch decodes these values again. The path joins the
            // FTP user root with the file's directory, and fileID is a number, so it is appended
            // unencoded.
            request.setAttribute("id", QueryCrypt.encrypt(request, "allow=yes&path=" + URLEncoder.encode(new File(BridgeGateController.getInstance().ftpUserRoot,
                    f.getDirectory()).getPath(), "UTF-8") + "&filename=" + URLEncoder.encode(f.getFilename(), "UTF-8") + "&username=" + URLEncoder.encode(String.valueOf(f.getUser()), "UTF-8") + "&link=" + URLEncoder.encode(link, "UTF-8") + "&fileID=" + f.getFileID()));
            request.getRequestDispatcher("/WEB-INF/pages/clouddrive/cloud_download.jsp").forward(request, response);
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
