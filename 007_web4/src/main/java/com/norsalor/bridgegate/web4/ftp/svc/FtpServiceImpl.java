/*
 * Builds the FTP server list for a web page. It takes FTP statistics from SystemManager and merges
 * them so each localhost name, compared without case, appears once. It then probes each remaining
 * server with a live FTP connection to set its active flag, and sorts the result by localhost and
 * then by server start time. getFtpStats stores that list in the model under FTP_STATS. Failures
 * while merging or probing are logged or printed and swallowed, so whatever was merged so far is
 * still sorted and returned.
 */
package com.norsalor.bridgegate.web4.ftp.svc;

import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.norsalor.bridgegate.SystemManager;
import com.norsalor.bridgegate.clustering.ftp.FtpStats;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPReply;

public class FtpServiceImpl
  implements IFtpService {

  /**
   * Orders stats by localhost with case-sensitive String.compareTo and, for equal names, by
   * ascending server start time; for example, a host started at 5 sorts before the same host
   * started at 9.
   */
  private static class FtpStatsOrdering
    extends Ordering<FtpStats>
    implements Serializable {

    private static final long serialVersionUID = 1L;

    public int compare(FtpStats left, FtpStats right) {
      int nameSort = left.getLocalhost().compareTo(right.getLocalhost());
      if (nameSort == 0) {
        return Long.compare(left.getServerStartTimeAsLong(), right.getServerStartTimeAsLong());
      } else {
        return nameSort;
      }
    }
  }

  /**
   * One instance serves every call, and the ordering keeps no state between comparisons.
   */
  private static final FtpStatsOrdering ftpStatsSort = new FtpStatsOrdering();

  public Map<String, Object> getFtpStats(HttpServletRequest request,
      Map<String, Object> model) {
    // If building the list throws, the trace is printed and the model comes back without an
    // FTP_STATS entry.
    try {
      model.put ("FTP_STATS", uniqueFTPStatsByIpAddress());
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return model;
  }

  public List<FtpStats> uniqueFTPStatsByIpAddress() {
    Map<String, FtpStats> uniqueFTPStats = Maps.newHashMap();
    try {
      Map<String, FtpStats> ftpStatsMap = SystemManager.getFtpStats().get();
      for (Map.Entry<String, FtpStats> entry : ftpStatsMap.entrySet()) {
        final FtpStats ftpStats = entry.getValue();
        // An entry whose IP address key is already present is dropped.
        if (!uniqueFTPStats.containsKey(ftpStats.getIpAddressKey())) {
          boolean addIt = true;
          for (Map.Entry<String, FtpStats> entry2 : uniqueFTPStats.entrySet()) {
            final FtpStats ftpStats2 = entry2.getValue();
            // For the same name at another address, the kept entry records the new address as an
            // alternate. The newer entry replaces it only if its last login is strictly later:
            // kept A at address 1 and later-login B at address 2 leave B keyed by address 2, with
            // address 1 as its alternate.
            if (ftpStats2.getLocalhost().equalsIgnoreCase(ftpStats.getLocalhost())) {
              addIt = false;
              ftpStats2.addAlternateIPAddress(ftpStats.getIpAddress());
              // Last-login strings must match this pattern in the default locale. A parse failure
              // jumps to the outer catch, which ends the merge and skips the active check for
              // every entry.
              DateFormat df = new SimpleDateFormat("E MMM dd HH:mm:ss Z yyyy");
              final Date ftpStatsDt = df.parse(ftpStats.getLastLoginDateTime());
              final Date ftpStats2Dt = df.parse(ftpStats2.getLastLoginDateTime());
              if (ftpStatsDt.getTime() > ftpStats2Dt.getTime()) {
                uniqueFTPStats.remove(ftpStats2.getIpAddressKey());
                ftpStats.addAlternateIPAddress(ftpStats2.getIpAddress());
                uniqueFTPStats.put(ftpStats.getIpAddressKey(), ftpStats);
              }
              // the map was possibly modified; stop iterating it
              break;
            }
          }
          if (addIt) {
            uniqueFTPStats.put(ftpStats.getIpAddressKey(), ftpStats);
          }
        }
      }

      // loop the collection and ping for active ftp servers
      try {
        // Probing sets each entry's active flag in place. An exception here stops the remaining
        // probes, so later entries keep whatever active value they already had.
        try {
          for (Map.Entry<String, FtpStats> entry : uniqueFTPStats.entrySet()) {
            final FtpStats ftpStats = entry.getValue();
            if (ftpStats != null && ftpStats.getLocalhost() != null && ftpStats.getPort() != null) {
              // A localhost such as name/address probes the part after the first slash, and a
              // value with no slash is used whole.
              String[] splits = ftpStats.getLocalhost().split("/");
              ftpStats.setActive (isFTPActive (
                  splits.length > 1 ? splits[1] : splits[0],
                      ftpStats.getPort()));
            }
            else {
              Log.debug(getClass(), () -> " error checking ftp server active, "
                  + "ftpStats Localhost or Port not available. ");
            }
          }
        }
        catch (Exception ex) {
          Log.debug(getClass(), () -> " error pinging ftp server: " + ex.getMessage());
        }
      }
      catch (Exception ex) {
        Log.debug(getClass(), () -> " error pinging ftp server: " + ex.getMessage());
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return ftpStatsSort.sortedCopy (uniqueFTPStats.values());
  }

  /**
   * Returns true only when the connect succeeds, the greeting reply code is a positive completion
   * (2xx) and the client is still connected. A non-numeric port, a refused or closed connection or
   * any other exception yields false after a debug log.
   */
  private boolean isFTPActive (String serverHost, String serverPort) {
    FTPClient ftp = null;
    boolean isFTPActive = false;
    try {
      ftp = new FTPClient();
      ftp.connect (serverHost, Integer.parseInt (serverPort));
      if (FTPReply.isPositiveCompletion (ftp.getReplyCode())) {
        if (ftp.isConnected()) {
          isFTPActive = true;
        }
      }
    }
    catch (NumberFormatException nfe) {
      Log.debug(getClass(), () -> " isFTPActive error: " + nfe.getMessage());
    }
    catch (FTPConnectionClosedException e) {
      Log.debug(getClass(), () -> " isFTPActive error: " + e.getMessage());
    }
    catch (IOException ioe) {
      Log.debug(getClass(), () -> " isFTPActive error: " + ioe.getMessage());
    }
    catch (Exception e) {
      Log.debug(getClass(), () -> " isFTPActive error: " + e.getMessage());
    }
    finally {
      // Disconnect runs on every path, including after a failed connect, and its own errors are
      // only logged.
      try {
        if (ftp != null) {
          ftp.disconnect();
        }
      }
      catch (Exception e) {
        Log.debug(getClass(), () -> " isFTPActive ftp.disconnect() error: " + e.getMessage());
      }
    }
    return isFTPActive;
  }
}
