package com.norsalor.bridgegate.web4.multipart;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Follows a multipart upload as MonitoredDiskFileItemFactory's items write it, then its handling
 * (process, finish), and keeps its progress in the session under "uploadInfo" (totalSize,
 * bytesRead, fileIndex, elapsedTime, status) for a progress page to poll. The callers remove the
 * attribute once the upload is handled.
 * The delay (milliseconds) pauses after each report, so that a fast upload can still be seen.
 */
public class UploadListener
{
    private final HttpServletRequest request;
    private final long delay;
    private final long startTime = System.currentTimeMillis();
    private long totalSize;
    private long bytesRead;
    /**
     * Starts at -1 so that the first start() makes it 0 for the first file. A job counted in steps
     * never calls start(), so it stays -1.
     */
    private int fileIndex = -1;

    public UploadListener(HttpServletRequest request, long delay)
    {
        this.request = request;
        this.delay = delay;
        // This is the whole request body, part headers and boundaries included. Only item bytes
        // are counted, so bytesRead ends below it. It is -1 when the length is unknown.
        this.totalSize = request.getContentLength();
    }

    /** A new file of the upload starts to be written. */
    public void start()
    {
        fileIndex++;
        report("start");
    }

    public void bytesRead(int count)
    {
        bytesRead += count;
        report("progress");
    }

    /** The upload is received and is being handled. */
    public void process()
    {
        report("processing");
    }

    public void finish()
    {
        report("finished");
    }

    protected void setTotal(long total)
    {
        totalSize = total;
        bytesRead = 0;
    }

    protected void add(long count, String status)
    {
        bytesRead += count;
        report(status);
    }

    private void report(String status)
    {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("totalSize", totalSize);
        info.put("bytesRead", bytesRead);
        info.put("fileIndex", fileIndex);
        // Whole seconds, truncated: 1,999 ms reports 1.
        info.put("elapsedTime", (System.currentTimeMillis() - startTime) / 1000);
        info.put("status", status);
        // A fresh map is filled completely and then swapped in, so a poller never reads one that
        // is half filled.
        request.getSession().setAttribute("uploadInfo", info);
        if (delay > 0) {
            try {
                // Sleeps on the thread that parses the request, once per report. Bytes are
                // reported once per write, so any delay slows the upload itself.
                Thread.sleep(delay);
            }
            catch (InterruptedException e) {
                // Keeps the interrupt visible to the caller; the report already stored stays as it
                // is.
                Thread.currentThread().interrupt();
            }
        }
    }
}
