/*
 * Handles the software-update pages of the web console: it serves files from the update folder,
 * downloads a service pack from a URL while recording progress on the session, and shows the
 * service pack history and whether a newer pack exists. It also accepts and checks an uploaded
 * service pack zip, installs a pack across the cluster, and reports cluster install status as
 * JSON. The steps pass state through the HTTP session: download progress, the list of servers a
 * pack was deployed to, upload progress ("uploadInfo") and error text ("MSG_PROBLEM"). A download
 * or upload ends with FILE and MODE values, which installView then uses to install. After an
 * install, installView called with installStatus reads back the server list that the install
 * stored on the session.
 */
package com.norsalor.bridgegate.web4.support.mvc;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.guhesan.querycrypt.QueryCrypt;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.accountMgt.Account;
import com.norsalor.bridgegate.accountMgt.User;
import com.norsalor.bridgegate.clustering.ServerLoadStats;
import com.norsalor.bridgegate.clustering.SoftwareInstall;
import com.norsalor.bridgegate.function.Function0;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.web4.base.mvc.ExtMultiActionController;
import com.norsalor.bridgegate.web4.cloud.mvc.Response;
import com.norsalor.bridgegate.web4.exception.CommandExecutionException;
import com.norsalor.bridgegate.web4.exception.UserInputValidationException;
import com.norsalor.bridgegate.web4.handler.Msger;
import com.norsalor.bridgegate.web4.multipart.MonitoredDiskFileItemFactory;
import com.norsalor.bridgegate.web4.multipart.UploadListener;
import com.norsalor.bridgegate.web4.security.auth.SessionManager;
import com.norsalor.bridgegate.web4.support.logevent.logEventController;
import com.norsalor.bridgegate.web4.support.svc.ISupportService;
import com.norsalor.bridgegate.web4.util.ListBoxInputUtil;
import com.norsalor.bridgegate.web4.util.WebUtil;
import com.norsalor.util.FileUtil;
import com.norsalor.util.ZipUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.ModelAndView;

/**
 * Multi-action controller whose collaborators and logical view names are set through the setters;
 * each public handler takes the request and response, and a handler that writes its own body (file
 * bytes or JSON) returns null instead of a view.
 */
public class SupportMgrController extends ExtMultiActionController
{

    /**
     * Source of the current user, the account references, the server IP and the download-progress
     * value kept on the session.
     */
    private SessionManager sessionMgr;

    private String errorView;

    /**
     * Logical view shown when a file download from the update folder fails.
     */
    private String dwnldView;

    /**
     * Logical view for the service pack history page; the upload handlers also fall back to it
     * when msger holds problems.
     */
    private String updatesView;

    private String installUpdtView;

    /**
     * Logical view shown after an upload on a single server; on a cluster, uploadClusterView uses
     * the view held in upldUpdtClusterView instead.
     */
    private String upldUpdtView;

    private String upldUpdtClusterView;

    private String revertUpdtView;

    private String spDownloadView;

    private String downloadProgressView;

    public String getUpldUpdtClusterView ()
    {
        return upldUpdtClusterView;
    }

    public void setUpldUpdtClusterView ( String upldUpdtClusterView )
    {
        this.upldUpdtClusterView = upldUpdtClusterView;
    }

    public void setMsger ( Msger msger )
    {
        this.msger = msger;
    }

    public String getRevertUpdtView ()
    {
        return revertUpdtView;
    }

    public void setRevertUpdtView ( String revertUpdtView )
    {
        this.revertUpdtView = revertUpdtView;
    }

    public String getInstallUpdtView ()
    {
        return installUpdtView;
    }

    public void setInstallUpdtView ( String installUpdtView )
    {
        this.installUpdtView = installUpdtView;
    }

    public String getUpldUpdtView ()
    {
        return upldUpdtView;
    }

    public void setUpldUpdtView ( String upldUpdtView )
    {
        this.upldUpdtView = upldUpdtView;
    }

    public String getUpdatesView ()
    {
        return updatesView;
    }

    public void setUpdatesView ( String updatesView )
    {
        this.updatesView = updatesView;
    }

    public ISupportService getSupportService ()
    {
        return supportService;
    }

    public void setSupportService ( ISupportService supportService )
    {
        this.supportService = supportService;
    }

    /**
     * Supplies the service pack history model and prepares the revert copy before an install.
     */
    private ISupportService supportService;

    public String getErrorView ()
    {
        return errorView;
    }

    public void setErrorView ( String errorView )
    {
        this.errorView = errorView;
    }

    /**
     * Collects user-facing error messages; its problems list decides whether an upload goes ahead
     * and which view is returned.
     */
    private Msger msger;

    public String getDwnldView ()
    {
        return dwnldView;
    }

    public void setDwnldView ( String dwnldView )
    {
        this.dwnldView = dwnldView;
    }

    private ListBoxInputUtil lbInputUtil;

    public ListBoxInputUtil getLbInputUtil ()
    {
        return lbInputUtil;
    }

    public void setLbInputUtil ( ListBoxInputUtil lbInputUtil )
    {
        this.lbInputUtil = lbInputUtil;
    }

    public SessionManager getSessionMgr ()
    {
        return sessionMgr;
    }

    public void setSessionMgr ( SessionManager sessionMgr )
    {
        this.sessionMgr = sessionMgr;
    }

    /**
     * @return the spDownloadView
     */
    public String getSpDownloadView ()
    {
        return spDownloadView;
    }

    /**
     * @param spDownloadView
     *            the spDownloadView to set
     */
    public void setSpDownloadView ( String spDownloadView )
    {
        this.spDownloadView = spDownloadView;
    }

    /**
     * Download the file handler.
     * 
     * @return
     */
    public ModelAndView dwnldView ( HttpServletRequest request, HttpServletResponse response )
                                                                                                          throws CommandExecutionException
    {

        // Model stays empty; it is only handed to the error view.
        Map model = new HashMap();

        // The event is tied to an account only when the session holds exactly one account
        // reference; otherwise a blank Account is logged, and the same rule is used by every
        // handler below.
        User user = ( User ) sessionMgr.getUser( request );
        Account account = new Account();
        ArrayList<Account> _accounts = ( ArrayList<Account> ) sessionMgr.getAccountRefs( request );
        if ( _accounts != null && _accounts.size() == 1 )
        {
            account = _accounts.get( 0 );
        }
        else
        {
            account = new Account();
        }

        // log for download
        logEventController.logDownloadEvent( user, account, request );
        // return file to user
        byte[] byteArr = null;
        StringBuffer errors = new StringBuffer();
        String fileName;
        // FILE is read as a request attribute, so it arrives URL-encoded; a null value makes the
        // decode below throw and ends in the generic error message.
        fileName = ( String ) request.getAttribute( "FILE" );
        // Files are only served from this fixed deploy folder; the requested name is appended to
        // it.
        String inFileNameEncoded = "/server/bridgegate/deploy/update.war/" + fileName;

        /**
         * If the path is null or empty, pull it from the
         * request.param.
         */
        if ( inFileNameEncoded == null || inFileNameEncoded.length() == 0 )
            inFileNameEncoded = request.getParameter( "FILE" );

        String inFileName = "";

        try
        {
            // Both the bare name (used in the Content-Disposition header) and the full path are
            // decoded, so the folder check below sees the same path that is read; for example
            // "..%2Fx" becomes "../x" before the check.
            fileName = URLDecoder.decode( fileName, "UTF-8" );
            inFileName = URLDecoder.decode( inFileNameEncoded, "UTF-8" );
            // Canonical paths make a name such as "../x" resolve outside the folder, which is
            // rejected here and reported with the same generic message as other failures.
            if ( !isInsideFolder( new File( "/server/bridgegate/deploy/update.war" ), new File( inFileName ) ) )
            {
                throw new IOException( "Invalid file name: " + fileName );
            }
            // The whole file is loaded into memory before anything is written to the response.
            byteArr = SystemManager.getFileEJB().getFileAsBinary( inFileName, 3 );
            // A null or zero-length result counts as a failed retrieval, not as an empty download.
            if ( byteArr != null && byteArr.length > 0 )
            {
                response.setContentType( "application/octet-stream" );
                response.setHeader( "Content-Disposition", "attachment; filename=" + fileName );

                // The bytes go straight to the servlet output, so on success no view is rendered.
                BufferedOutputStream out = new BufferedOutputStream( response.getOutputStream() );
                out.write( byteArr );
                out.flush();
                out.close();
            }
            else
            {
                errors.append(
                        LocalizedText.getLocalizedString( "ERR_FILE_RETRIEVE_CONTACT_TECH_SUPPORT", LocaleContextHolder.getLocale() ) )
                        .append( "<BR>" );
            }

        }
        catch ( Exception e )
        {
            // Every exception, including decode and folder-check failures, is logged and turned
            // into the one localized message.
            Log.error( getClass(), e );
            errors.append(
                    LocalizedText.getLocalizedString( "ERR_FILE_RETRIEVE_CONTACT_TECH_SUPPORT", LocaleContextHolder.getLocale() ) )
                    .append( "<BR>" );
        }

        // Check if any errors occurred, if so, save them off on the session
        // and send them back for the next page request.
        if ( errors != null && errors.length() > 0 )
        {
            // Errors travel on the session as MSG_PROBLEM so the next page can show them, and the
            // download view is returned in place of file content.
            request.getSession().setAttribute( "MSG_PROBLEM", errors );
            return new ModelAndView( getDwnldView(), model );
        }
        // Null tells Spring the response has already been written.
        return null;
    }

    /**
     * Records a client download event only; any failure while resolving the user, the account or
     * the log call is swallowed, so the caller always gets an empty response.
     */
    public void logClientDownload ( HttpServletRequest request, HttpServletResponse response ) throws CommandExecutionException
    {

        try
        {
            User user = ( User ) sessionMgr.getUser( request );
            Account account = new Account();
            ArrayList<Account> _accounts = ( ArrayList<Account> ) sessionMgr.getAccountRefs( request );
            if ( _accounts != null && _accounts.size() == 1 )
            {
                account = _accounts.get( 0 );
            }
            else
            {
                account = new Account();
            }
            logEventController.logDownloadEvent( user, account, request );

        }
        catch ( Exception e )
        {
        }
    }

    public ModelAndView spDownloadView ( HttpServletRequest request, HttpServletResponse response )
                                                                                                          throws CommandExecutionException
    {

        // The old progress value is dropped first so that progress polls cannot report a finished
        // earlier download as this one's state.
        request.getSession( true ).removeAttribute( "LATEST_SERVICE_PACK_DOWNLOAD_PROGRESS" );

        Map model = new HashMap();
        byte[] byteArr = null;
        StringBuffer errors = new StringBuffer(); // collection
        // of errors

        String mode = ( String ) request.getAttribute( "MODE" );
        // FILE names the target file inside the service pack folder and SP_URL is the source
        // address; both are request attributes.
        String latestSPName = ( String ) request.getAttribute( "FILE" );
        String latestSP_URL = ( String ) request.getAttribute( "SP_URL" );

        User user = ( User ) sessionMgr.getUser( request );
        Account account = new Account();
        ArrayList<Account> _accounts = ( ArrayList<Account> ) sessionMgr.getAccountRefs( request );
        if ( _accounts != null && _accounts.size() == 1 )
        {
            account = _accounts.get( 0 );
        }
        else
        {
            account = new Account();
        }

        // SERVER_IP is looked up as a request attribute first and as a request parameter second.
        String serverIP = ( String ) request.getAttribute( "SERVER_IP" );

        if ( serverIP == null )
        {
            serverIP = request.getParameter( "SERVER_IP" );
        }

        String fileUploadTmpDir = ""; // temp directory to
        // upload SP

        boolean downloaded = false;

        // get file download path
        String latestSPFileName = null;
        try
        {
            // The download folder comes from the file service; if this fails, the outer catch logs
            // it and the method falls through to the plain download view.
            fileUploadTmpDir = SystemManager.getFileEJB().prefixFile( "/servicepack", 4 );

            try
            {
                String localServerIp = sessionMgr.getServerIp( request );

                File tmpDir = new File( fileUploadTmpDir );

                // The target path is built from the requested name, so it must pass the folder
                // check before anything is written.
                File tmpSP = new File( tmpDir.getAbsolutePath() + File.separator + latestSPName );

                // A missing name or one that resolves outside the service pack folder ends the
                // download before any network call.
                if ( latestSPName == null || !isInsideFolder( tmpDir, tmpSP ) )
                {
                    throw new IOException( "Invalid service pack file name: " + latestSPName );
                }

                // The boolean result is not used; success is judged below by whether the file
                // exists, which holds because downloadSP deletes the file on every failure.
                downloadSP( request, latestSP_URL, tmpSP );

                // Only an existing file sets downloaded, and only then can the install redirect
                // below happen.
                if ( tmpSP.exists() )
                {
                    downloaded = true;
                    latestSPFileName = tmpSP.getName();
                    logEventController.LogEventForSPDownloadSuccess( user, account, request, latestSPFileName, tmpSP );
                }
                else
                {
                    logEventController.LogEventForSPDownloadFailed( user, account, request, latestSPFileName );
                }

            }
            catch ( Exception ex )
            {
                // Errors from the download or the folder check are logged, and downloaded stays
                // false.
                Log.error( getClass(), "FileUtils.copyURLToFile() error: ", ex );
            }

        }
        catch ( Exception ex )
        {
            Log.error( getClass(), "SystemManager.getFileEJB().prefixFile() error: ", ex );
        }

        try
        {
            // Installing right away needs both a finished download and mode DOWNLOAD_AND_INSTALL,
            // compared without case.
            if ( downloaded && "DOWNLOAD_AND_INSTALL".equalsIgnoreCase( mode ) )
            {
                // FILE carries the downloaded name and MODE INSTALL_DOWNLOAD, which makes
                // installSPOnCluster prepare a revert copy before distributing.
                String eparams = "FILE=" + latestSPFileName + "&" + "MODE" + "=" + "INSTALL_DOWNLOAD";
                // The query string is encrypted with QueryCrypt for the request, so the parameters
                // are not sent in plain text.
                String dd = "redirect:/bridgegate/support/updates/updates/revert?" + QueryCrypt.encrypt( request, eparams );
                logEventController.LogEventForSPDownloadAndInstall( user, account, request, latestSPFileName );
                model.put( "MODE", "INSTALL_DOWNLOAD" );
                model.put( "FILE", latestSPFileName );
                return new ModelAndView( dd, model );
            }
        }
        catch ( Exception ex )
        {
            Log.error( getClass(), "SystemManager.getFileEJB().prefixFile() error: ", ex );
        }

        // Any other outcome, failed or download-only, shows the download view with an empty model.
        return new ModelAndView( getSpDownloadView(), model );
    }

    /**
     * Tells whether the given file lies below the given folder.
     */
    private static boolean isInsideFolder ( File folder, File file ) throws IOException
    {
        // Canonical paths resolve ".." and symbolic links, so the comparison is made on real
        // locations.
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // A trailing separator stops a sibling folder from matching: with folder /a/b, the file
        // /a/bc/x fails the prefix "/a/b/" while /a/b/x passes.
        String prefix = folderPath.endsWith( File.separator ) ? folderPath : folderPath + File.separator;
        // The folder itself is not inside itself, because its canonical path lacks the trailing
        // separator.
        return filePath.startsWith( prefix );
    }

    /**
     * Downloads the service pack into the given file, recording the
     * progress on the session.
     * 
     * @param request
     * @param spURL
     * @param tmpSP
     */
    private boolean downloadSP ( HttpServletRequest request, String spURL, File tmpSP )
    {
        // Stays false until the whole body has been written; the finally block uses it to decide
        // whether to delete the file.
        boolean retVal = false;
        HttpURLConnection urlConnection = null;

        BufferedInputStream in = null;
        FileOutputStream out = null;
        try
        {
            URL url = new URL( spURL );
            urlConnection = ( HttpURLConnection ) url.openConnection();
            urlConnection.setRequestMethod( "GET" );
            // Any status but 200 is treated as a failure, including redirects, which
            // HttpURLConnection may already have followed for GET.
            boolean ok = ( urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK );
            if ( !ok )
            {
                throw new IOException( "Unexpected response code: " + urlConnection.getResponseCode() );
            }

            // -1 means the length is unknown; progress then stays at "0" for the whole transfer.
            long size = -1;

            String contentLength = urlConnection.getHeaderField( "Content-Length" );

            // A Content-Length that is not a number throws NumberFormatException, which neither
            // catch below handles; the finally block still deletes the file and the exception
            // reaches the caller.
            if ( contentLength != null && !contentLength.isEmpty() )
                size = Long.parseLong( contentLength );

            in = new BufferedInputStream( url.openStream() );
            out = new FileOutputStream( tmpSP );

            // Copies the body in 1024-byte chunks; the last read may return fewer bytes.
            byte data[] = new byte[1024];
            int count;
            double sumCount = 0.0;
            while ( ( count = in.read( data, 0, 1024 ) ) != -1 )
            {
                out.write( data, 0, count );

                // sumCount is a double so the division gives a fraction; for example 512000 of
                // 2048000 bytes gives 25, and the fraction is truncated, not rounded.
                sumCount += count;
                if ( size > 0 )
                {
                    // Progress is rewritten on the session after every chunk so that
                    // getDownloadProgress can report it while the download runs.
                    sessionMgr.setDownloadProgress( request, "" + new Double( ( sumCount / size ) * 100 ).longValue() );
                }
                else
                {
                    sessionMgr.setDownloadProgress( request, "0" );
                }
            }

            // With a known length, a stream that ends early counts as a failure, so a truncated
            // file is never kept.
            if ( size > 0 && sumCount < size )
            {
                throw new IOException( "Download incomplete: " + tmpSP.getName() );
            }
            retVal = true;
        }
        catch ( MalformedURLException e )
        {
            // Bad URLs and I/O failures are only logged; the method then returns false and deletes
            // the partial file.
            Log.error( getClass(), "getSPLength() error: ", e );
        }
        catch ( IOException e )
        {
            Log.error( getClass(), "getSPLength() error: ", e );
        }
        finally
        {
            if ( in != null )
            {
                try
                {
                    in.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
            if ( out != null )
            {
                try
                {
                    out.close();
                }
                catch ( IOException e )
                {
                    e.printStackTrace();
                }
            }
            // Removing the file on any failure makes the file's existence a reliable success
            // signal for the caller.
            if ( !retVal )
            {
                tmpSP.delete();
            }
        }

        return retVal;
    }

    /**
     * Returns the percentage string stored by downloadSP, or null when the session has none or the
     * lookup throws.
     */
    public String getDownloadProgress ( HttpServletRequest request, HttpServletResponse response ) throws CommandExecutionException
    {
        String progressPercent = null;
        try
        {

            progressPercent = sessionMgr.getDownloadProgress( request );

        }
        catch ( Exception e )
        {
        }

        return progressPercent;
    }

    /**
     * just gets the history.
     */
    public ModelAndView updates2View ( HttpServletRequest request, HttpServletResponse response ) throws CommandExecutionException
    {
        Map model = new HashMap();
        // The service returns the model to use, which replaces the empty map passed in.
        model = supportService.GetServicePackHistory( model, LocaleContextHolder.getLocale() );
        // Clearing progress here makes the next download start its polls from no value.
        sessionMgr.removeDownloadProgress( request );
        // Checking for latest service pack.
        WebUtil.checkForLatestServicePack( request, sessionMgr );

        // Unlike updatesView, this adds no availability flags to the model.
        return new ModelAndView( getUpdatesView(), model );
    }

    /**
     * Updates view.
     * 
     * @return
     */
    public ModelAndView updatesView ( HttpServletRequest request, HttpServletResponse response ) throws CommandExecutionException
    {
        // Builds the history model and then works out whether the latest listed service pack is
        // newer than the installed build.
        Map model = new HashMap();
        model = supportService.GetServicePackHistory( model, LocaleContextHolder.getLocale() );
        sessionMgr.removeDownloadProgress( request );
        // Checking for latest service pack.
        WebUtil.checkForLatestServicePack( request, sessionMgr );

        // The installed build string is put on the model and read back below, so it must be in the
        // yyMMdd form for the comparison to work.
        String build = Version.getBuild();
        model.put( "INSTALLED_SERVICE_PACK_BUILD", build );

        // The history model supplies the latest pack path, or the fixed text that means none is
        // available.
        String latestServicePackPath = ( String ) model.get( "LATEST_SERVICE_PACK_PATH" );
        String installedServicePack = ( String ) model.get( "INSTALLED_SERVICE_PACK_BUILD" );
        String latestServicePathFileName = null;
        String latestServicePack = "";

        // The text is compared exactly, so any other wording would be treated as a real path.
        if ( latestServicePackPath != null && !latestServicePackPath.equals( "No service packs are available." ) )
        {
            // The pack name is expected to end in six date digits followed by ".zip"; if ".zip" is
            // absent, the substring below throws and the exception leaves the method.
            int indexOfZip = latestServicePackPath.lastIndexOf( ".zip" );
            // The file name shown to the user starts at the last "bridgegate" in the path; if that
            // text is missing, the substring below throws.
            int spFileNameStart = latestServicePackPath.lastIndexOf( "bridgegate" );
            latestServicePathFileName = latestServicePackPath.substring( spFileNameStart, latestServicePackPath.length() );

            // Takes the six characters before ".zip"; for a path where ".zip" starts at index 30,
            // that is characters 24 to 29.
            latestServicePack = latestServicePackPath.substring( indexOfZip - 6, indexOfZip );

            // Two-digit year, month and day; both strings must parse with this same pattern to be
            // compared.
            SimpleDateFormat formatter = new SimpleDateFormat( "yyMMdd" );

            Date latestServicePackDate = null;
            Date installedServicePackDate = null;
            // Parsing latest service pack name date part
            try
            {
                // A string that fails to parse leaves its date null, which makes the result FALSE
                // rather than an error.
                latestServicePackDate = formatter.parse( latestServicePack );
                installedServicePackDate = formatter.parse( installedServicePack );

            }
            catch ( Exception e )
            {

            }
            // parsing completed

            if ( latestServicePackDate != null && installedServicePackDate != null && latestServicePackDate.after( installedServicePackDate ) )
            {
                // Only a strictly later date marks a pack as available; the same date counts as up
                // to date.
                model.put( "SERVICE_PACK_AVAILABLE", "TRUE" );
                model.put( "SP_PATH", latestServicePackPath );
            }
            else
            {
                // Equal or older packs, or unparsable names, are reported as not available.
                model.put( "SERVICE_PACK_AVAILABLE", "FALSE" );
            }
        }
        else
        {
            model.put( "SERVICE_PACK_AVAILABLE", "FALSE" );
        }

        // The raw path is put back even when it holds the no-packs text.
        model.put( "LATEST_SERVICE_PACK_PATH", latestServicePackPath );
        model.put( "LATEST_SERVICE_PACK", latestServicePathFileName );

        return new ModelAndView( getUpdatesView(), model );
    }

    /**
     * Install view. Installs the service pack on the cluster, or
     * returns the cluster status when installStatus is given.
     * 
     * @return
     */
    public ModelAndView installView ( HttpServletRequest request, HttpServletResponse response ) throws Exception
    {

        Log.info( getClass(), "Calling install script" );

        // Without installStatus the request starts an install; with any non-empty value it only
        // reports the cluster state.
        if ( Strings.isNullOrEmpty( request.getParameter( "installStatus" ) ) )
        {
            return installSPOnCluster( request, response );

        }
        else
        {
            Log.info( getClass(), "Calling install script to get cluster status" );

            Map<String, Object> model = new HashMap<String, Object>();

            // The list stored by the last successful install; it is missing when no install has
            // stored it on this session.
            List<ServerLoadStats> deployedServers = ( List<ServerLoadStats> ) request.getSession().getAttribute(
                    "SERVICE_PACK_DEPLOYMENT_SERVERS" );
            // The copy is shallow: the ServerLoadStats objects are shared with the session list,
            // so the active flags set below also change the objects held on the session.
            List<ServerLoadStats> serverList = deployedServers == null ? new ArrayList<ServerLoadStats>()
                    : new ArrayList<ServerLoadStats>( deployedServers );

            // Each server is first marked inactive and then marked active only if an active remote
            // server has the same IP address.
            Iterable<ServerLoadStats> activeServers = SystemManager.activeRemoteServers();

            for ( ServerLoadStats sls : serverList )
            {
                sls.setActive( false );
            }

            // Nested loops compare every remote server with every deployed server; a deployed
            // server that matches no active remote server stays inactive.
            for ( ServerLoadStats remote : activeServers )
            {
                for ( ServerLoadStats sls : serverList )
                {
                    if ( sls.getIpAddress().equals( remote.getIpAddress() ) && remote.isActive() )
                    {
                        sls.setActive( true );
                    }
                }
            }
            // The JSON holds the deployed servers and this server's own stats.
            model.put( "serversOnCluster", serverList.toArray() );

            model.put( "thisServer", SystemManager.getLocalServerStats() );

            Response result = null;

            result = new Response( HttpServletResponse.SC_OK, model );
            response.setContentType( "application/json" );
            response.setStatus( result.getResultCode() );
            // The model is written as JSON directly and the method returns null, so no view is
            // rendered.
            new ObjectMapper().writeValue( response.getWriter(), result.getModel() );

        }

        return null;
    }

    private void installStatus ( HttpServletRequest request, HttpServletResponse response )
    {
    }

    /**
     * Prepares a revert copy, distributes the pack to the cluster, upgrades the servers, and
     * writes a JSON result: 200 with server stats, or 500 with the error text.
     */
    private ModelAndView installSPOnCluster ( HttpServletRequest request, HttpServletResponse response )
                                                                                                       throws UserInputValidationException, IOException
    {
        Map model = new HashMap();
        // MODE must be set as a request attribute: a null value makes the case-insensitive
        // comparisons below throw NullPointerException.
        String mode = ( String ) request.getAttribute( "MODE" );
        String latestSPName = ( String ) request.getAttribute( "FILE" );
        String latestSPSize = ( String ) request.getAttribute( "FILESIZE" );
        User user = ( User ) sessionMgr.getUser( request );
        Account account = new Account();
        ArrayList<Account> _accounts = ( ArrayList<Account> ) sessionMgr.getAccountRefs( request );
        if ( _accounts != null && _accounts.size() == 1 )
        {
            account = _accounts.get( 0 );
        }
        else
        {
            account = new Account();
        }

        StringBuffer errorBuffer = new StringBuffer();

        // FILE and FILESIZE fall back to request parameters when the attributes are missing or
        // empty.
        if ( latestSPName == null || latestSPName.length() == 0 )
        {
            latestSPName = request.getParameter( "FILE" );
        }

        if ( latestSPSize == null || latestSPSize.length() == 0 )
        {
            latestSPSize = request.getParameter( "FILESIZE" );
        }

        // a revert copy that cannot be prepared stops the installation as its error
        String revertError = null;

        // Preparing the revert if mode is INSTALL_REVERT or REVERT
        if ( "INSTALL_REVERT".equals( mode ) || "REVERT".equals( mode ) )
        {
            // INSTALL_REVERT and REVERT are matched case-sensitively here, while the checks below
            // ignore case; only this branch logs a revert success event.
            try
            {
                supportService.PrepareRevertServicePack( latestSPName, LocaleContextHolder.getLocale() );
                logEventController.LogEventForSPRevertSuccess( user, account, request, latestSPName );
            }
            catch ( Throwable th )
            {
                th.printStackTrace();
                // The message is kept, not rethrown; a failed revert preparation stops
                // distribution below. String.valueOf turns a null message into "null".
                revertError = String.valueOf( th.getMessage() );
            }
        }

        // INSTALL and INSTALL_DOWNLOAD, compared without case, also prepare a revert copy so the
        // install can be undone.
        if ( mode.equalsIgnoreCase( "INSTALL" ) )
        {
            try
            {
                supportService.PrepareRevertServicePack( latestSPName, LocaleContextHolder.getLocale() );
            }
            catch ( Throwable th )
            {
                th.printStackTrace();
                revertError = String.valueOf( th.getMessage() );
            }
        }

        // for download and install case
        if ( mode.equalsIgnoreCase( "INSTALL_DOWNLOAD" ) )
        {
            try
            {
                supportService.PrepareRevertServicePack( latestSPName, LocaleContextHolder.getLocale() );
            }
            catch ( Throwable th )
            {
                th.printStackTrace();
                revertError = String.valueOf( th.getMessage() );
            }
        }

        SoftwareInstall softwareInstall = new SoftwareInstall();
        // Distribution only runs when the revert copy was prepared; otherwise the revert error is
        // added to the install's error list.
        if ( revertError == null )
        {
            softwareInstall.distributeServicePack( latestSPName );
        }
        else
        {
            softwareInstall.getErrors().add( revertError );
        }
        // This list reference is read once, before the upgrade runs, and drives both the upgrade
        // decision and the error reporting.
        ArrayList errors = softwareInstall.getErrors();
        // Iterating between all servers

        Map<String, Object> ajaxmodel = new HashMap<String, Object>();
        FluentIterable<ServerLoadStats> serverStatsList = null;

        // The upgrade runs only when distribution or revert preparation left no errors.
        if ( errors == null || errors.size() == 0 )
        {
            // Returns the cluster servers the upgrade reports on; each is listed in the JSON
            // result.
            serverStatsList = softwareInstall.performSoftwareUpgrade( latestSPName );
            String serverStatus = "";
            int i = 0;
            ajaxmodel.put( "thisServer", SystemManager.getLocalServerStats() );
            // An empty list means no other servers are on the cluster; the result then carries
            // only thisServer.
            if ( serverStatsList.first().isPresent() )
            {

                // list the servers on the cluster
                List<ServerLoadStats> serverList = serverStatsList.toList();

                // The list is stored on the session so that later installStatus polls through
                // installView can report each server's state.
                ajaxmodel.put( "serversOnCluster", serverList.toArray() );

                Log.info( getClass(), "Calling install script...servers on cluster are" + serverList );
                request.getSession().setAttribute( "SERVICE_PACK_DEPLOYMENT_SERVERS", serverList );

                logEventController.LogEventForSPInstallSuccess( user, account, request, latestSPName );
            }
            else
            {
                Log.info( getClass(), "Calling install script...no other servers on cluster" );
            }

        }

        // populate messages and errors on model.
        if ( errors != null && errors.size() > 0 )
        {
            // All errors are joined after the localized ERR_DET prefix, one per line: errors "a"
            // and "b" give prefix + "a\nb\n".
            errorBuffer.append( LocalizedText.getLocalizedString( "ERR_DET", LocaleContextHolder.getLocale() ) );

            for ( int i = 0; i < errors.size(); i++ )
            {
                String errorMsg = ( String ) errors.get( i );

                errorBuffer.append( errorMsg );

                errorBuffer.append( "\n" );
            }

        }

        // saving info in the logs.
        logEventController.logUpdateEvent( user, account, errorBuffer, request );
        // This model is not returned; the response is written as JSON below.
        model.put( "FILE", latestSPName );

        // if there are errors, inform the user.
        Response result = null;

        if ( errors != null && errors.size() > 0 )
        {

            // On failure, the system administrator gets the error in the session locale and
            // support gets it in English.
            BridgeGateController.sendSysAdminErrorEmail(
                    LocalizedText.getLocalizedString( "SOFT_UPD_ERRS", LocaleContextHolder.getLocale() ),
                    LocalizedText.getLocalizedString( "ERR_SP_ERR_OCC", LocaleContextHolder.getLocale() ) + errorBuffer.toString() );

            BridgeGateController.notifyBridgeGateSupport( LocalizedText.getEnglishPortalString( "SOFT_UPD_ERRS" ),
                    LocalizedText.getEnglishPortalString( "ERR_SP_ERR_OCC" ) + errorBuffer.toString() );

            // The error JSON has a single "error" key holding the joined text, sent with status
            // 500.
            result = errorCondition( HttpServletResponse.SC_INTERNAL_SERVER_ERROR, errorBuffer.toString() ).apply();

            logEventController.LogEventForSPInstallFailed( user, account, request, latestSPName );

        }
        else
        {
            try
            {
                // The success JSON holds thisServer and, when other servers exist,
                // serversOnCluster.
                result = new Response( HttpServletResponse.SC_OK, ajaxmodel );
                logEventController.LogEventForSPInstallSuccess( user, account, request, latestSPName );
            }
            catch ( Exception e )
            {
                result = errorCondition( HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                        "Error processing SP deployment " + errorBuffer.toString() ).apply();

                logEventController.LogEventForSPInstallFailed( user, account, request, latestSPName );

            }
        }

        // The status code comes from the Response, so errors reach the client as HTTP 500 with a
        // JSON body.
        response.setContentType( "application/json" );
        response.setStatus( result.getResultCode() );
        new ObjectMapper().writeValue( response.getWriter(), result.getModel() );

        // Null tells Spring the JSON has already been written.
        return null;
    }

    /**
     * Turns a fail condition into a response return type.
     */
    private Function0<Response> errorCondition ( final int statusCode, final String errorString )
    {
        // Building the Response is deferred until apply is called, and each call builds a new
        // model holding only the "error" entry.
        return new Function0<Response>()
        {
            @Override
            public Response apply ()
            {
                Map<String, Object> model = new HashMap<String, Object>();
                model.put( "error", errorString );
                return new Response( statusCode, model );
            }
        };
    }

    /**
     * Upload view.
     * 
     * @return this is called after a file is uploaded and are
     *         presented with buttons to revert or install the data.
     */
    public ModelAndView uploadView ( HttpServletRequest request, HttpServletResponse response )
                                                                                                      throws CommandExecutionException
    {
        // Saves an uploaded service pack to the temp folder, checks that it contains ROOT.war,
        // deletes it on any problem, and returns the install-prompt view or, on problems, the
        // updates view.
        Map model = new HashMap();
        User user = ( User ) sessionMgr.getUser( request );
        Account account = new Account();
        ArrayList<Account> _accounts = ( ArrayList<Account> ) sessionMgr.getAccountRefs( request );
        if ( _accounts != null && _accounts.size() == 1 )
        {
            account = _accounts.get( 0 );
        }
        else
        {
            account = new Account();
        }

        // A valid service pack zip must contain an entry with this name.
        final String JAR_FILE_TO_SEARCH_FOR = "ROOT.war"; // name
        // of
        // jar
        // file
        // to
        // locate.
        String latestSp = ""; // name of latest SP
        String fileUploadTmpDir = ""; // temp directory to
        // upload SP
        try
        {
            // A failure here is swallowed and leaves the path empty, so the folder below is
            // relative to the working directory.
            fileUploadTmpDir = SystemManager.getFileEJB().prefixFile( "/servicepack/tmp", 4 );
        }
        catch ( Throwable th )
        {

        }

        // The temp folder is also the repository where the upload library spools large items.
        File tmpDir = new File( fileUploadTmpDir );
        String uploadFileName = "";

        // checking if directory exists or is created.
        boolean fileCreated = true;
        // fileCreated stays true when the folder already exists, so only a failed mkdirs counts as
        // an error.
        if ( !tmpDir.exists() )
        {
            fileCreated = tmpDir.mkdirs();
        }

        // File.deleteOnExit only removes a directory at JVM exit if it is empty by then.
        tmpDir.deleteOnExit();
        // Reporting a directory that could not be created
        if ( !fileCreated )
        {
            msger.ERR( LocalizedText.getLocalizedString( "ERR_SERV_PACK_DIR_CREATE_ADMIN_NOTIFIED", LocaleContextHolder.getLocale() ), null );
            BridgeGateController.sendSysAdminErrorEmail(
                    LocalizedText.getLocalizedString( "SOFTWARE_UPDATE_", LocaleContextHolder.getLocale() )
                            + LocalizedText.getLocalizedString( "ERR_SERV_PACK_DIR_CREATE", LocaleContextHolder.getLocale() ),
                    LocalizedText.getLocalizedString( "ERR_SERV_PACK_DIR_NOT_CREATED", LocaleContextHolder.getLocale() ) );

        }

        // init listener/monitor for uploaded file.
        UploadListener listener = new UploadListener( request, 0 );

        // The upload is processed only when msger holds no problems (null or empty list) and the
        // request is multipart; a directory error above, or problems already in msger, skip it.
        if ( msger.problems == null && ServletFileUpload.isMultipartContent( request )
                || msger.problems != null && msger.problems.isEmpty() && ServletFileUpload.isMultipartContent( request ) )
        {

            // The monitored factory reports byte counts to the listener, which tracks upload
            // progress during parsing.
            DiskFileItemFactory factory = new MonitoredDiskFileItemFactory( listener );
            factory.setRepository( tmpDir );
            ServletFileUpload upload = new ServletFileUpload( factory );
            try
            {
                // Every part is parsed, but only the first file part is kept; form fields are
                // ignored.
                List items = upload.parseRequest( request );
                Iterator iter = items.iterator();
                while ( iter.hasNext() )
                {
                    FileItem item = ( FileItem ) iter.next();

                    if ( item.isFormField() )
                    {
                    }
                    else
                    {
                        // The stored name is taken from the client-supplied item name, and the
                        // file is written directly under the temp folder.
                        uploadFileName = FileUtil.getFileNameFromPath( item.getName() );
                        latestSp = uploadFileName;
                        File uploadedFile = new File( fileUploadTmpDir + "/" + uploadFileName );
                        uploadedFile.deleteOnExit();
                        item.write( uploadedFile );
                        // Stops after the first file, so any later file parts are not written.
                        break;
                    }
                }
                // An upload event is logged even when no file part was found, with an empty name.
                logEventController.LogEventForSPUpload( user, account, request, latestSp );
            }
            catch ( FileUploadException fe )
            {

                Log.error( getClass(), fe );
                msger.ERR( LocalizedText.getLocalizedString( "EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale() ), null );

                logEventController.LogEventForSPUploadFailed( user, account, request, latestSp );

            }

            catch ( Exception e )
            {
                Log.error( getClass(), e );
                msger.ERR( LocalizedText.getLocalizedString( "EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale() ), null );

                logEventController.LogEventForSPUploadFailed( user, account, request, latestSp );

            }

            // We now have a file. See if it contains the required file.
            File upFile = new File( fileUploadTmpDir + "/" + uploadFileName );

            try
            {

                // The saved file must exist, be readable and contain ROOT.war; each failure adds a
                // message to msger.
                boolean fileExists = upFile.exists();
                if ( !fileExists )
                {
                    msger.ERR( LocalizedText.getLocalizedString( "MSG_SP_REQD_FILE_NOT_FOUND_PLZ_VERIFY_YOU_HAVE_CORR_SP",
                            LocaleContextHolder.getLocale() ), null );
                    logEventController.LogEventForRequiredFileNotLocatedSP( user, account, request, upFile );

                }
                else
                {
                    // An unreadable file raises an IOException that the outer catch reports as a
                    // missing upload.
                    if ( !upFile.canRead() )
                    {
                        throw new IOException( LocalizedText.encodeKey( "ERR_READ_FILE_" ) + upFile.getName() );
                    }

                    ZipUtil zipUt = new ZipUtil();
                    try
                    {
                        // The zip is opened from the temp folder by name; a file that cannot be
                        // read as a zip throws IOException and is reported as an invalid service
                        // pack.
                        boolean zipFileExists = zipUt.doesFileExistInZip( fileUploadTmpDir + "/" + latestSp, JAR_FILE_TO_SEARCH_FOR );
                        if ( !zipFileExists )
                        {
                            msger.ERR( LocalizedText.getLocalizedString( "MSG_SP_REQD_FILE_NOT_FOUND_PLZ_VERIFY_YOU_HAVE_CORR_SP",
                                    LocaleContextHolder.getLocale() ), null );
                            logEventController.LogEventForRequiredFileNotLocatedSP1( user, account, request, zipUt );

                        }
                    }
                    catch ( IOException e )
                    {
                        // An unreadable zip is logged and reported, but no event is recorded for
                        // it.
                        Log.error( getClass(), e );
                        msger.ERR( LocalizedText.getLocalizedString( "ERR_SERV_PACK_INVALID", LocaleContextHolder.getLocale() ), null );
                    }
                }

            }
            catch ( Exception e )
            {
                // The outer catch covers the readability failure and any other unexpected error
                // from the checks.
                Log.error( getClass(), e );
                msger.ERR( LocalizedText.getLocalizedString( "EXCEPTION_FILE_UPLOAD_MISSING", LocaleContextHolder.getLocale() ), null );

                logEventController.LogEventForRequiredFileNotLocatedSP3( user, account, request, upFile );

            }
        }

        // There must have been a problem then, remove the
        // uploaded file.
        if ( msger.problems != null && !msger.problems.isEmpty() )
        {
            // Any recorded problem, including ones that existed before this request, deletes the
            // uploaded file so an invalid pack is not left for install.
            File file = new File( fileUploadTmpDir + "/" + uploadFileName );
            boolean deleted = file.delete();
            if ( !deleted )
            {
                msger.ERR( LocalizedText.getLocalizedString( "_FRG_THE_FILE_UPLOAD_NOT_DELETED_", LocaleContextHolder.getLocale() ), null );

                logEventController.LogEventForSPDeleted( user, account, request, file );

            }
        }

        // Returning to upload view.
        listener.process();
        // FILE and MODE INSTALL_UPLOAD are what the install step reads to find and install this
        // upload.
        model.put( "latestSP", latestSp ); // latest
        // SP
        model.put( "installAction", "install_service_pack_action" );

        model.put( "FILE", latestSp );
        model.put( "MODE", "INSTALL_UPLOAD" );
        if ( msger.problems != null && !msger.problems.isEmpty() )
        {
        }

        // The listener is told to process and then finish before the session's upload progress
        // entry is removed.
        listener.finish();

        // remove the upload progress info from the session.
        request.getSession().removeAttribute( "uploadInfo" );
        // With no problems the install prompt is shown; otherwise the user goes back to the
        // updates page.
        ModelAndView mAndV = new ModelAndView( getUpldUpdtView(), model );
        if ( msger.problems != null && !msger.problems.isEmpty() )
        {
            mAndV = new ModelAndView( getUpdatesView(), model );
        }

        return mAndV;
    }

    /**
     * Cluster upload view; falls back to the upload view when there
     * is only one server.
     * 
     * @return this is called after a file is uploaded and are
     *         presented with buttons to revert or install the data.
     */
    public ModelAndView uploadClusterView ( HttpServletRequest request, HttpServletResponse response )
                                                                                                             throws CommandExecutionException
    {

        // On a single server, or with no server stats, the plain upload flow is used instead.
        if ( Iterables.size( SystemManager.getServerLoadStats() ) <= 1 )
        {

            return uploadView( request, response );
        }
        // The cluster flow repeats the upload, validation and cleanup steps of uploadView; it
        // differs only in the extra model entry and the view it returns.
        Map model = new HashMap();
        User user = ( User ) sessionMgr.getUser( request );
        Account account = new Account();
        ArrayList<Account> _accounts = ( ArrayList<Account> ) sessionMgr.getAccountRefs( request );
        if ( _accounts != null && _accounts.size() == 1 )
        {
            account = _accounts.get( 0 );
        }
        else
        {
            account = new Account();
        }

        // The uploaded zip must contain this entry to pass validation.
        final String JAR_FILE_TO_SEARCH_FOR = "ROOT.war"; // name
        // of
        // jar
        // file
        // to
        // locate.
        String latestSp = ""; // name of latest SP
        String fileUploadTmpDir = ""; // temp directory to
        // upload SP
        try
        {
            fileUploadTmpDir = SystemManager.getFileEJB().prefixFile( "/servicepack/tmp", 4 );
        }
        catch ( Throwable th )
        {

        }

        File tmpDir = new File( fileUploadTmpDir );
        String uploadFileName = "";

        // checking if directory exists or is created.
        boolean fileCreated = true;
        if ( !tmpDir.exists() )
        {
            fileCreated = tmpDir.mkdirs();
        }

        tmpDir.deleteOnExit();
        // Reporting a directory that could not be created
        if ( !fileCreated )
        {
            msger.ERR( LocalizedText.getLocalizedString( "ERR_SERV_PACK_DIR_CREATE_ADMIN_NOTIFIED", LocaleContextHolder.getLocale() ), null );
            BridgeGateController.sendSysAdminErrorEmail(
                    LocalizedText.getLocalizedString( "SOFTWARE_UPDATE_", LocaleContextHolder.getLocale() )
                            + LocalizedText.getLocalizedString( "ERR_SERV_PACK_DIR_CREATE", LocaleContextHolder.getLocale() ),
                    LocalizedText.getLocalizedString( "ERR_SERV_PACK_DIR_NOT_CREATED", LocaleContextHolder.getLocale() ) );

        }

        // init listener/monitor for uploaded file.
        UploadListener listener = new UploadListener( request, 0 );

        // As in uploadView, existing msger problems or a non-multipart request skip the upload.
        if ( msger.problems == null && ServletFileUpload.isMultipartContent( request )
                || msger.problems != null && msger.problems.isEmpty() && ServletFileUpload.isMultipartContent( request ) )
        {

            DiskFileItemFactory factory = new MonitoredDiskFileItemFactory( listener );
            factory.setRepository( tmpDir );
            ServletFileUpload upload = new ServletFileUpload( factory );
            try
            {
                List items = upload.parseRequest( request );
                Iterator iter = items.iterator();
                while ( iter.hasNext() )
                {
                    FileItem item = ( FileItem ) iter.next();

                    if ( item.isFormField() )
                    {
                    }
                    else
                    {
                        // Only the first file part is written; later parts are ignored.
                        uploadFileName = FileUtil.getFileNameFromPath( item.getName() );
                        latestSp = uploadFileName;
                        File uploadedFile = new File( fileUploadTmpDir + "/" + uploadFileName );
                        uploadedFile.deleteOnExit();
                        item.write( uploadedFile );
                        break;
                    }
                }
                logEventController.LogEventForSPUpload( user, account, request, latestSp );
            }
            catch ( FileUploadException fe )
            {

                Log.error( getClass(), fe );
                msger.ERR( LocalizedText.getLocalizedString( "EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale() ), null );

                logEventController.LogEventForSPUploadFailed( user, account, request, latestSp );

            }

            catch ( Exception e )
            {
                Log.error( getClass(), e );
                msger.ERR( LocalizedText.getLocalizedString( "EXCEPTION_FILE_UPLOAD_UPLOAD_", LocaleContextHolder.getLocale() ), null );

                logEventController.LogEventForSPUploadFailed( user, account, request, latestSp );

            }

            // We now have a file. See if it contains the required file.
            File upFile = new File( fileUploadTmpDir + "/" + uploadFileName );

            try
            {

                boolean fileExists = upFile.exists();
                if ( !fileExists )
                {
                    msger.ERR( LocalizedText.getLocalizedString( "MSG_SP_REQD_FILE_NOT_FOUND_PLZ_VERIFY_YOU_HAVE_CORR_SP",
                            LocaleContextHolder.getLocale() ), null );
                    logEventController.LogEventForRequiredFileNotLocatedSP( user, account, request, upFile );

                }
                else
                {
                    if ( !upFile.canRead() )
                    {
                        throw new IOException( LocalizedText.encodeKey( "ERR_READ_FILE_" ) + upFile.getName() );
                    }

                    ZipUtil zipUt = new ZipUtil();
                    try
                    {
                        boolean zipFileExists = zipUt.doesFileExistInZip( fileUploadTmpDir + "/" + latestSp, JAR_FILE_TO_SEARCH_FOR );
                        if ( !zipFileExists )
                        {
                            msger.ERR( LocalizedText.getLocalizedString( "MSG_SP_REQD_FILE_NOT_FOUND_PLZ_VERIFY_YOU_HAVE_CORR_SP",
                                    LocaleContextHolder.getLocale() ), null );
                            logEventController.LogEventForRequiredFileNotLocatedSP1( user, account, request, zipUt );

                        }
                    }
                    catch ( IOException e )
                    {
                        Log.error( getClass(), e );
                        msger.ERR( LocalizedText.getLocalizedString( "ERR_SERV_PACK_INVALID", LocaleContextHolder.getLocale() ), null );
                    }
                }

            }
            catch ( Exception e )
            {
                Log.error( getClass(), e );
                msger.ERR( LocalizedText.getLocalizedString( "EXCEPTION_FILE_UPLOAD_MISSING", LocaleContextHolder.getLocale() ), null );

                logEventController.LogEventForRequiredFileNotLocatedSP3( user, account, request, upFile );

            }
        }

        // There must have been a problem then, remove the
        // uploaded file.
        if ( msger.problems != null && !msger.problems.isEmpty() )
        {
            File file = new File( fileUploadTmpDir + "/" + uploadFileName );
            boolean deleted = file.delete();
            if ( !deleted )
            {
                msger.ERR( LocalizedText.getLocalizedString( "_FRG_THE_FILE_UPLOAD_NOT_DELETED_", LocaleContextHolder.getLocale() ), null );

                logEventController.LogEventForSPDeleted( user, account, request, file );

            }
        }

        // Returning to upload view.
        listener.process();
        model.put( "latestSP", latestSp ); // latest
        // SP
        model.put( "installAction", "install_service_pack_action" );
        model.put( "FILE", latestSp );
        model.put( "MODE", "INSTALL_UPLOAD" );
        // Adds a marker entry that the cluster upload view can use.
        model.put( "SERVERS_LIST", "Servers List" );

        listener.finish();

        // remove the upload progress info from the session.
        request.getSession().removeAttribute( "uploadInfo" );
        // Successful cluster uploads go to the cluster view; problems send the user to the updates
        // page.
        ModelAndView mAndV = new ModelAndView( getUpldUpdtClusterView(), model );
        if ( msger.problems != null && !msger.problems.isEmpty() )
        {
            mAndV = new ModelAndView( getUpdatesView(), model );
        }

        return mAndV;
    }

    /**
     * Revert view.
     * 
     * @return
     */
    public ModelAndView revertView ( HttpServletRequest request, HttpServletResponse response )
                                                                                                      throws CommandExecutionException
    {
        // Shows the revert page with an empty model.
        Map model = new HashMap();
        return new ModelAndView( getRevertUpdtView(), model );
    }

    public void afterPropertiesSet () throws Exception
    {

    }

    /**
     * @return the downloadProgressView
     */
    public String getDownloadProgressView ()
    {
        return downloadProgressView;
    }

    /**
     * @param downloadProgressView
     *            the downloadProgressView to set
     */
    public void setDownloadProgressView ( String downloadProgressView )
    {
        this.downloadProgressView = downloadProgressView;
    }
}
