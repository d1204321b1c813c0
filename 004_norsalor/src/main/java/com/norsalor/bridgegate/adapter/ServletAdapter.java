package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.FileUtil;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * ServletAdapter is the IAdapter class for servlet data exchange with a client.
 * Each data exchange consists of an input stream and an output stream.
 */
public class ServletAdapter extends AdapterBase implements IAdapter {
    private static final long serialVersionUID = 1L;

    //input stream
    private StringBuffer istream = new StringBuffer();

    //output stream
    private StringBuffer ostream = null;

    /**
     * clear
     */
    public void clear()
    {
        // The input buffer is replaced rather than emptied, so a buffer handed out earlier keeps
        // its contents; the output buffer is not touched here.
        super.clear();
        istream = new StringBuffer();
    }

    /**
     * setRequest - called by servlet instance after adapter instantiation so
     *     the servlet can pass the request and obtain the response in the same 
     *     instance of the adapter.
     * @param request
     */
    public void setRequest(String request)
    {
        // Replaces any parameters appended earlier by the HttpServletRequest overload.
        istream = new StringBuffer(request);
    }

    /**
     * Flattens the request parameters into the input buffer as key=value pairs, each followed by
     * '&', so the result always ends with '&' when any parameter exists. Values are appended
     * without URL encoding, and for a repeated name only the first value is kept.
     */
    public void setRequest(HttpServletRequest request)
    {
        Enumeration enumeration = request.getParameterNames();
        while (enumeration.hasMoreElements())
        {
            String key   = (String) enumeration.nextElement();
            String value = request.getParameter(key);
            // Appends to the existing buffer; calling this twice without clear() concatenates both
            // requests.
            istream.append(key + "=" + value + "&");
        }
    }

    /**
     * getResponse
     * @return response
     */
    public String getResponse()
    {
        // Returns null until setResponse has supplied a buffer.
        if (ostream == null) return null;
        return ostream.toString();
    }

    /**
     * setResponse
     * @param outstream
     */
    public void setResponse(StringBuffer outstream)
    {
        // The caller's buffer is kept, not copied, so writeDataToAdapter appends straight into it
        // and the caller sees the response without calling getResponse.
        ostream = outstream;
    }

    /**
     * getInboundLocalizedSessionVars
     * @return ArrayList - always empty
     */
    public ArrayList getInboundLocalizedSessionVars()
    {
        ArrayList list = new ArrayList(1);
        return list;
    }

    /**
     * getOutboundLocalizedSessionVars
     * @return ArrayList
     */
    public ArrayList getOutboundLocalizedSessionVars()
    {
        ArrayList list = new ArrayList(1);
        return list;
    }

    /**
     * getDefaultSessionVarValues
     * @return HashMap
     */
    public HashMap getDefaultSessionVarValues()
    {
        HashMap map = new HashMap();
        return map;
    }

    /**
     * getInboundCoreSessionVar
     * @param varName
     * @return String
     */
    public String getInboundCoreSessionVar(String varName)
    {
        return varName;
    }

    /**
     * getOutboundCoreSessionVar
     * @param varName
     * @return String
     */
    public String getOutboundCoreSessionVar(String varName)
    {
        return varName;
    }

    /**
     * getInboundLocalizedSessionVar
     * @param varName
     * @return String
     */
    public String getInboundLocalizedSessionVar(String varName)
    {
        return varName;
    }

    /**
     * getOutboundLocalizedSessionVar
     * @param varName
     * @return String
     */
    public String getOutboundLocalizedSessionVar(String varName)
    {
        return varName;
    }

    /**
     * readDataFromAdapter - writes the buffered request to a temp file and returns it as a stream
     * 
     * @return DataStream
     * @throws Exception
     */
    public DataStream readDataFromAdapter() throws Exception
    {
        Log.debug(getWfKey(), this.getClass(), LocalizedText.getLocalizedString("FRG_GET_NEXT_STREAM"));
        InputStream inputStream = null;

        // An empty request yields null, which ends reading for this exchange.
        if (istream == null || istream.length() == 0)
        {
            Log.debug(getWfKey(), this.getClass(), LocalizedText.getLocalizedString("_STREAM_LENGTH_") + istream.length());
            return null;
        }

        // The file name carries the hour, minute and second, e.g. BridgeGateServletIN-143005-...
        // at 14:30:05, followed by a unique part so each read gets its own file.
        String tempDir = FileUtil.getComGroupIOTemp(wfSession.getTransaction());
        SimpleDateFormat formatter = new SimpleDateFormat("HHmmss");
        String dtFmt = formatter.format(new Date()).toString();
        String localFile = File.createTempFile("BridgeGateServletIN-" + dtFmt + "-", "", new File(tempDir)).getPath();
        // Opened in append mode; the file was just created empty for this request.
        FileWriter fo = new FileWriter(localFile, true);
        fo.write(istream.toString());
        fo.close();
        return new DataStream(new File(localFile));
    }

    /**
     * getAdapterType - SERVLET
     * @return String
     */
    public String getAdapterType()
    {
        return "SERVLET";
    }

    /**
     * closeDataCollector
     * @param status
     */
    public void closeDataCollector(boolean status)
    {
        // Discards the buffered request so the next exchange starts empty.
        istream = new StringBuffer();
    }

    /**
     * writeDataToAdapter
     * @param dc
     * @return boolean 
     * @throws Exception
     */
    public boolean writeDataToAdapter(DataStream dc) throws Exception
    {
        // setResponse must run first; ostream starts as null.
        ostream.append(dc.getAsString(wfSession.getEncoding()));
        return true;
    }

    /**
     * getInboundSpecificKeys
     * @return ArrayList - always empty
     */
    public ArrayList getInboundSpecificKeys()
    {
        ArrayList retVal = new ArrayList();
        return retVal;
    }

    /**
     * getOutboundSpecificKeys
     * @return ArrayList - contains SEND_DATA_TYPE
     */
    public ArrayList getOutboundSpecificKeys()
    {
        ArrayList retVal = new ArrayList();
        // SEND_DATA_TYPE matches the key of the argument offered in the argument lists below.
        retVal.add("SEND_DATA_TYPE");
        return retVal;
    }

    /**
     * transactional unit of work action - not supported
     * 
     * @return boolean - always false
     */
    public boolean commit()
    {
        return false;
    }

    /**
     * transactional action - rollback unit of work, not supported
     * 
     * @return boolean  - always false
     */
    public boolean rollback()
    {
        return false;
    }

    /**
     * transactional action - finalize unit of work, not supported
     * 
     * @return boolean  - always false
     */
    public boolean finalizeAction()
    {
        return false;
    }

    /**
    * getInboundArgumentNames
    * @return List
    */
    public List<AdapterArg> getInboundArgumentNames()
    {
        List<AdapterArg> inboundArgumentNames = new ArrayList<>();
        // One select argument with choices PLACE IN SESSION and RETURN AS STREAM, defaulting to
        // PLACE IN SESSION.
        inboundArgumentNames.add( new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_SEND_DATA"), 
                "SEND_DATA_TYPE", new String[]{"PLACE IN SESSION", "RETURN AS STREAM"},
                new String[]{"SEND_DATA_TYPE"}, new String[]{"PLACE IN SESSION"}, "", ""));
        
        return inboundArgumentNames;
    }

    public List<AdapterArg> getOutboundArgumentNames()
    {
        List<AdapterArg> outboundArgumentNames = new ArrayList<>();
        // Same argument definition as the inbound side, so both directions offer identical
        // choices.
        outboundArgumentNames.add( new AdapterArg("SELECT", LocalizedText.getLocalizedString("LBL_SEND_DATA"), 
                "SEND_DATA_TYPE", new String[]{"PLACE IN SESSION", "RETURN AS STREAM"},
                new String[]{"SEND_DATA_TYPE"}, new String[]{"PLACE IN SESSION"}, "", ""));
        
        return outboundArgumentNames;
    } 
}
