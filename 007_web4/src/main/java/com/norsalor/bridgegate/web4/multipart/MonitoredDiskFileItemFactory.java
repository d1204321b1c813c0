/*
 * Builds commons-fileupload disk items whose output stream reports to one shared UploadListener.
 * Opening an item's stream calls start, and every write passes its byte count to bytesRead. Apart
 * from that wrapping, each item is built the way the base factory builds it: with the factory's
 * own size threshold, repository and default charset. All items from one factory report to the
 * same listener, so the listener's counts add up over every file in the request.
 */
package com.norsalor.bridgegate.web4.multipart;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;

/**
 * A DiskFileItemFactory whose items tell the listener of every byte written to them, so the
 * upload's progress can be followed while the request is parsed.
 */
public class MonitoredDiskFileItemFactory extends DiskFileItemFactory
{
    private final UploadListener listener;

    public MonitoredDiskFileItemFactory(UploadListener listener)
    {
        this.listener = listener;
    }

    @Override
    public FileItem createItem(String fieldName, String contentType, boolean isFormField, String fileName)
    {
        DiskFileItem item = new DiskFileItem(fieldName, contentType, isFormField, fileName, getSizeThreshold(), getRepository())
        {
            private static final long serialVersionUID = 1L;

            @Override
            public OutputStream getOutputStream() throws IOException
            {
                // Runs each time this item's stream is opened, so the listener's file index moves
                // on once for each opened stream.
                listener.start();
                return new FilterOutputStream(super.getOutputStream())
                {
                    @Override
                    public void write(int b) throws IOException
                    {
                        // The byte is counted only after the underlying write returns; if that
                        // write throws, bytesRead is never called for it.
                        out.write(b);
                        listener.bytesRead(1);
                    }

                    @Override
                    public void write(byte[] b, int off, int len) throws IOException
                    {
                        out.write(b, off, len);
                        listener.bytesRead(len);
                    }
                };
            }
        };
        // The anonymous item is built by hand rather than by the base createItem, so the factory's
        // default charset has to be copied onto it here.
        item.setDefaultCharset(getDefaultCharset());
        return item;
    }
}
