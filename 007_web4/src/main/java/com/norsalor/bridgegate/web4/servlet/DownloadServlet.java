/*
 * Serves a requested file from a directory set at servlet start-up and refuses any name that
 * resolves outside it or is not a readable regular file. init stores the directory from a context
 * parameter, and service uses it for every request. Each response carries the first line of the
 * directory's CURRENT_VERSION file as a LATEST_BUILD header, followed by the file's bytes. Errors
 * before the response is committed become a 500.
 */
package com.norsalor.bridgegate.web4.servlet;

import com.norsalor.util.log.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadServlet extends HttpServlet
{
  private static final long serialVersionUID = 1L;
  /**
   * Empty until init replaces it. init stores whatever the context returns, so a missing parameter
   * leaves null here.
   */
  String latestClientBuildPath = "";
  
  public void service(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException
  {
    // A missing file_name parameter is joined in as the text null, which then fails the checks
    // below.
    String fileName = this.latestClientBuildPath + "/" + request.getParameter("file_name");
    try
    {
      // Only serve files that lie inside the client build directory
      Path baseDir = Paths.get(this.latestClientBuildPath + "/").toAbsolutePath().normalize();
      // Normalizing resolves dot segments before the prefix test. With base /b, the name ../x
      // gives /b/../x, which normalizes to /x, does not start with /b, and is rejected.
      // Path.startsWith compares whole name elements, so /b2 does not match /b.
      if (!Paths.get(fileName).toAbsolutePath().normalize().startsWith(baseDir)
          || !Files.isRegularFile(Paths.get(fileName)) || !Files.isReadable(Paths.get(fileName))) {
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
        return;
      }
      // Expanded try-with-resources: read the current build number
      BufferedReader in = new BufferedReader(new FileReader(this.latestClientBuildPath + "/" + "CURRENT_VERSION"));Throwable readError = null;
      try
      {
        String buildNumber = in.readLine();
        response.setHeader("LATEST_BUILD", buildNumber);
      }
      catch (Throwable failure)
      {
        // The failure is remembered so that the finally block can attach any close failure as
        // suppressed rather than replace this one.
        readError = failure;throw failure;
      }
      finally
      {
        if (in != null) {
          if (readError != null) {
            try
            {
              in.close();
            }
            catch (Throwable closeError)
            {
              readError.addSuppressed(closeError);
            }
          } else {
            in.close();
          }
        }
      }
      // Closed in the finally below, using the same remember-then-suppress pattern as the reader.
      ServletOutputStream op = response.getOutputStream();Throwable streamError = null;
      try
      {
        response.setContentType("application/octect-stream");
        response.setHeader("Content-Disposition:", "inline; filename=\"" + request.getParameter("file_name") + "\";");
        
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileName));Throwable copyError = null;
        int data;
        try
        {
          response.setHeader("FILE_SIZE", "" + bis.available());
          // read returns -1 only at end of stream. Bytes are written one at a time, and the
          // buffered stream keeps disk reads in larger chunks.
          while ((data = bis.read()) != -1) {
            op.write(data);
          }
        }
        catch (Throwable failure)
        {
          copyError = failure;throw failure;
        }
        finally
        {
          if (bis != null) {
            if (copyError != null) {
              try
              {
                bis.close();
              }
              catch (Throwable closeError)
              {
                copyError.addSuppressed(closeError);
              }
            } else {
              bis.close();
            }
          }
        }
      }
      catch (Throwable failure)
      {
        streamError = failure;throw failure;
      }
      finally
      {
        if (op != null) {
          if (streamError != null) {
            try
            {
              op.close();
            }
            catch (Throwable closeError)
            {
              streamError.addSuppressed(closeError);
            }
          } else {
            op.close();
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
      Log.debug(getClass(), "<DownloadServlet> Exception : " + e.getMessage());
      // Once output is committed, the status can no longer change, so sendError is attempted only
      // before that point.
      if (!response.isCommitted()) {
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
  }
  
  public void init(ServletConfig config)
    throws ServletException
  {
    ServletContext context = config.getServletContext();
    
    this.latestClientBuildPath = context.getInitParameter("BRIDGEGATE.LATEST_CLIENT_UPDATE_PATH");
    
    Log.debug(getClass(), "<DownloadServlet> Download Servlet is ready.");
  }
}
