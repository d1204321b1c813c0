/*
 * Acts as the HTTP endpoint adapter of a workflow. readDataFromAdapter builds the inbound
 * DataStream from session-only request values and records request details and data size as
 * workflow item variables. The stream comes from a session data-stream override, a posted
 * file-name override, parameter text marked write-to-response, or an empty temp file.
 * writeDataToAdapter encodes an outbound DataStream into the HttpServletResponse given to
 * setResponse, applies content-type and status overrides from the attribute map, then counts down
 * the optional latch. Once that latch reaches zero, further writes are refused, so setResponse and
 * setLatch must come before writeDataToAdapter.
 */
package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.Field;
import com.norsalor.bridgegate.adapter.http.HTTPConstants;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;

public class BridgeGateHTTPAdapter extends BGHTTPAdapterInfo implements IAdapter
{
    private static final long serialVersionUID = 1L;
    public static final String BRIDGEGATEHTTP = "BridgeGateHTTP".intern();
    /**
     * Optional. When set, each write counts it down afterwards and a write is refused once its
     * count is zero. A latch of count 1 therefore permits exactly one response.
     */
    private CountDownLatch latch;
    private transient InputStream iStream = null;
    /**
     * Volatile, so a response set on one thread is visible to the thread that later calls
     * writeDataToAdapter.
     */
    private volatile HttpServletResponse response;

    public HttpServletResponse getResponse()
    {
        return response;
    }

    public void setResponse(HttpServletResponse response)
    {
        this.response = response;
    }

    @Override
    public boolean writeDataToAdapter(DataStream dc) throws Exception
    {
        // A null latch skips this guard and allows any number of writes.
        if (latch != null && latch.getCount() <= 0){
            throw new BridgeGateException("Response has already been sent to the client");
        }
        byte[] data;
        // This compares by value, so any string equal to the literal selects the byte branch.
        if("ENCODING_BYTES".equals(wfSession.getEncoding()))
        {
            // if encoding bytes
            response.setContentType("application/octet-stream");
            // The byte branch copies the stream unchanged and sets no character encoding on the
            // response.
            data = dc.getAsByteArray();
        }
        else
        {
            // otherwise treat the data as string
            response.setCharacterEncoding(wfSession.getEncoding());
            // The text is decoded with the session encoding and re-encoded below with the same
            // one, so the byte count reflects the encoded size.
            String dataString = dc.getAsString(wfSession.getEncoding());
            // The marker may appear anywhere in the text, not only at its start, for text/xml to
            // be chosen.
            if(-1 < dataString.indexOf("<?xml"))
            {
                response.setContentType("text/xml");
            }
            data = dataString.getBytes(wfSession.getEncoding());
        }

        // The overrides run after the branch defaults, so a configured content type replaces
        // octet-stream or text/xml.
        httpContentType().ifPresent(response::setContentType);
        httpResponseCode().ifPresent(response::setStatus);

        // DATA_SIZE is the encoded byte count actually written, not the character count.
        wfSession.addWfItemVar(wfItem.getId(), "DATA_SIZE", "" + data.length);

        Log.debug(getWfKey(), getClass(), "writeDataToAdapter - writing " + data.length + " bytes");

        response.getOutputStream().write(data);

        try
        {
            response.getOutputStream().flush();
        }
        catch(java.io.IOException ioe)
        {
            // A failed flush is only logged, so execution continues and the latch below is still
            // counted down.
            Log.debug(getClass(), " response.getOutputStream().flush() :", ioe);
        }
        catch(java.lang.NullPointerException npe)
        {
            throw new BridgeGateException(getClass() + " writeDataToAdapter(DataStream dc) workflow=" + getWfKey() + ": Error flushing Response OutputStream, response stream may have been closed." );
        }

        // The countdown wakes any thread blocked in await on this latch, which can then finish the
        // HTTP exchange.
        if(latch != null)
        {
            // release whoever is waiting for the response to be written
            latch.countDown();
        }

        return true;
    }

    /**
     * Yields HTTP_CONTENT_TYPE only when OVERRIDE_HTTP_CONTENT_TYPE parses as true,
     * case-insensitively. A missing flag, a false flag or a missing type gives empty.
     */
    public Optional<String> httpContentType()
    {
        return Optional.ofNullable((String) attributeMap.get("OVERRIDE_HTTP_CONTENT_TYPE"))
            .filter(Boolean::parseBoolean)
            .flatMap(ignore -> Optional.ofNullable((String) attributeMap.get("HTTP_CONTENT_TYPE")));
    }

    /**
     * The code is expanded with session variables, padded with "000" and cut to three characters:
     * "2" becomes 200, "4041" becomes 404, and "" becomes 0, which the last filter drops.
     * Non-numeric text, such as "ab", fails to parse and gives empty.
     */
    public Optional<Integer> httpResponseCode()
    {
        return Optional.ofNullable((String) attributeMap.get("OVERRIDE_HTTP_RESPONSE_CODE"))
            .filter(Boolean::parseBoolean)
            .flatMap(ignore -> Optional.ofNullable((String) attributeMap.get("HTTP_RESPONSE_CODE")))
            .map(c -> expandWithSessionVars(wfItemId, c, ""))
            .map(c -> (c + "000").substring(0, 3))
            .flatMap(BridgeGateHTTPAdapter::parseInt)
            .filter(i -> i > 0);
    }

    /**
     * Converts parse failures into an empty result with a debug log, so a bad configured code
     * never throws.
     */
    public static Optional<Integer> parseInt(String text)
    {
        try
        {
            return Optional.of(Integer.parseInt(text));
        }
        catch (NumberFormatException ne)
        {
            Log.debug(BridgeGateHTTPAdapter.class, "NumberFormatException when parsing " + text);
            return Optional.empty();
        }
    }

    @Override
    public DataStream readDataFromAdapter() throws Exception
    {
        // log the connection host
        wfSession.addWfItemVar(wfItem.getId(),"CONNECTIONSTRING", wfSession.getSessionOnlyMap().get("CONNECTIONSTRING"));
        // When the request carried no content type, a text/html type with the session encoding is
        // recorded instead.
        wfSession.addWfItemVar(wfItem.getId(),"CONTENT_TYPE",  (wfSession.getSessionOnlyMap().get("CONTENT_TYPE") !=null)? wfSession.getSessionOnlyMap().get("CONTENT_TYPE") : "text/html; charset="+wfSession.getEncoding() );
        wfSession.addWfItemVar(wfItem.getId(),"CONTENT_LENGTH", wfSession.getSessionOnlyMap().get("CONTENT_LENGTH") );
        wfSession.addWfItemVar(wfItem.getId(),"REMOTE_ADDR", wfSession.getSessionOnlyMap().get("REMOTE_ADDR") );
        wfSession.addWfItemVar(wfItem.getId(),"REMOTE_HOST", wfSession.getSessionOnlyMap().get("REMOTE_HOST") );
        wfSession.addWfItemVar(wfItem.getId(),"REQUEST_TYPE", wfSession.getSessionOnlyMap().get("REQUEST_TYPE") );
        wfSession.addWfItemVar(wfItem.getId(),"SOAP_ACTION", wfSession.getSessionOnlyMap().get( HTTPConstants.Headers.SOAP_ACTION ));
        wfSession.addWfItemVar(wfItem.getId(),"Referer", wfSession.getSessionOnlyMap().get(HTTPConstants.Headers.REFERER) );
        wfSession.addWfItemVar(wfItem.getId(),"FILENAME", wfSession.getSessionOnlyMap().get("FILENAME"));

        try
        {
            if( wfItem != null )
            {
                String connectionString = wfSession.getSessionOnlyMap().get("CONNECTIONSTRING");
                String remoteAddr = wfSession.getSessionOnlyMap().get("REMOTE_ADDR");
                // Builds the identifier as "remoteAddr,connectionString", with each missing part
                // as empty text, so both missing leaves a lone comma.
                wfItem.setIdentifier((remoteAddr != null ? remoteAddr : "")+","+ (connectionString != null ? connectionString : ""));
            }
        }
        catch(Exception ex)
        {
            Log.debug(getClass(), "readDataFromAdapter() calling wfItem.setIdentifier() error: ", ex);
        }

        // Uses the ENCODING attribute, falling back to the controller default when it is null or
        // empty.
        String encoding = checkEncoding();

        // must always be done for HTTP Adapters
        // Places all incoming parameters (if any)
        // in wfSession map using Map Name. Route.java
        // later translates Map values to Arg Name.
		//
		// Param Data check
		//
        String sourceParamData = handleParams(inboundFieldList, wfSession, wfItemId);

        // BooleanUtils accepts "true", "on" or "yes" in any case. Only then is a posted file-name
        // override read.
        boolean isPost = BooleanUtils.toBoolean((String)attributeMap.get("REC_POST_DATA"));

        // The override returns before any temp file is made. handleParams has already run, so the
        // parameters are still stored in the session.
        if(null != wfSession.getDataStreamOverride())
        {
            long dataSize = wfSession.getDataStreamOverride().getDataStreamSize();

			wfSession.addWfItemVar(wfItem.getId(),"DATA_SIZE", "" + dataSize);
			wfSession.addWfItemVar(wfItem.getId(),"DATA_FOUND", (dataSize > 0) ? "TRUE" : "FALSE");

            return wfSession.getDataStreamOverride();
        }

        DataStream dataStream = null;
        File file = null;

        // The temp name is reserved up front but used only by the large-parameter and empty
        // branches.
        String localFile = FileUtil.getTempFileName("BRIDGEGATE_HTTP_SERVICE", "bg-http-rqst", "DAT");

        long dataSize;

        // Get file data from HTTP Client
        if(isPost && wfSession.getFileNameOverride() != null)
        {
            file = new File(wfSession.getFileNameOverride().toString());
            // Cleared so a later read does not pick up the same file again.
            wfSession.setFileNameOverride(null);
            dataSize = file.length();
            dataStream = new DataStream(file);
        }

        // Get parameter data from HTTP Client
        else if (!StringUtils.isEmpty(sourceParamData))
        {
            // This compares character count with the in-memory limit. The bytes use the configured
            // encoding, so the byte size can differ from the length.
            if(sourceParamData.length() <= BridgeGateController.getInstance().getInMemMaxSize())
            {
                // Small parameter text stays in memory as bytes in the resolved encoding.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                try
                {
                    baos.write(sourceParamData.getBytes(encoding));
                }
                catch (Throwable th)
                {
                    th.printStackTrace();
                }
                dataSize = baos.size();
                dataStream = new DataStream(baos);
            }
            else
            {
                // Large parameter text goes to the temp file. The try-with-resources closes the
                // writer before the length is read, so the flushed bytes are counted.
                file = new File(localFile);
                try (FileOutputStream fos = new FileOutputStream(file);
                     BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fos, encoding)))
                {
                    bw.write(sourceParamData);
                }

                dataSize = file.length();
                dataStream = new DataStream(file);
            }
        }
        else
        {
            // With no file and no parameters, an empty file still yields a non-null stream of size
            // zero, so DATA_FOUND is FALSE.
            file = new File(localFile);
            file.createNewFile();
            dataSize = file.length();
            dataStream = new DataStream(file);
        }

        wfSession.addWfItemVar(wfItem.getId(),"DATA_SIZE", "" + dataSize);
        wfSession.addWfItemVar(wfItem.getId(),"DATA_FOUND", (dataSize > 0) ? "TRUE" : "FALSE");

        return dataStream;
    }

    @Override
    public String getAdapterType()
    {
        return BRIDGEGATEHTTP;
    }

    @Override
    public boolean isServiceSupported()
    {
        return true;
    }

    /******************************************************
     * Closes the input stream, if any, and clears it.
     *****************************************************/
    @Override
    public void closeDataCollector(boolean status){
        try
        {
            if(iStream != null)
            {
                iStream.close();
            }
            iStream=null;
        }
        catch(Exception e)
        {
            Log.exception(this.getWfKey(), this.getClass(), e);
        }
    }

    private String checkEncoding()
    {
        String encoding = (String) attributeMap.get("ENCODING");
        if (encoding == null || encoding.equals("")) encoding = BridgeGateController.getDefaultEncoding();
        return encoding;
    }

    /**
     * Returns write-to-response values joined in list order with no separator, and copies the
     * others into the session under their map name. For example, A (write, "x") and B (not write,
     * "y") return "x" and set B's map name to "y". A null list returns "".
     */
    private String handleParams(List fieldList, WFSession wfSession, String wfItemId)
    {
        StringBuilder retStreamBuilder = new StringBuilder();
        // parse and place parms in data stream or map
        // depending on argument settings.

        if(fieldList != null)
        {
            for (Object fldObj : fieldList) {
				Field aField = (Field) fldObj;

                Map sValues = wfSession.getSessionOnlyMap();

                // Not every parameter is present in the session
                if (null == sValues.get(aField.getArgName())) {
					// Fields whose argument has no value in the session-only map add nothing to
					// the result.
					continue;
				}

                boolean writeToResponse = aField.getWriteToResponse();
                String fieldValue = (String) sValues.get(aField.getArgName());

                // The params can be written out to the HTTP client
                // if desired. Otherwise we write it to the
                // workflow session as usual using the field from
                // the form.

                if(writeToResponse) { // put data value in return stream if "write to response" is selected for the parameter.
                    retStreamBuilder.append(fieldValue == null ? "" : fieldValue);
                } else {
                    // put data value in wfsession list if "write to response" is not selected for the parameter.
                    String mapName = aField.getMapName();
                    wfSession.putSessionVar(wfItemId, mapName, fieldValue);
                }
            }
        }

        return retStreamBuilder.toString();
    }

	/**
	 * These three hooks do no work here and each reports false.
	 */
	@Override
	public boolean commit()
	{
		return false;
	}

	@Override
	public boolean rollback()
	{
		return false;
	}

	@Override
	public boolean finalizeAction()
	{
		return false;
	}

    public CountDownLatch getLatch() {
        return latch;
    }

    /**
     * Must be called before writeDataToAdapter for the guard and countdown to apply.
     */
    public void setLatch(CountDownLatch latch) {
        this.latch = latch;
    }
}
