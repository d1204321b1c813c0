package com.norsalor.bridgegate.adapter;

import com.norsalor.bridgegate.DataStream;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.util.log.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * StreamAdapter reads data from and writes data to the streams given in the adapter attribute map.
 * 
 */
public class StreamAdapter extends AdapterBase implements IAdapter
{
    private static final long serialVersionUID = 1L;

    protected String reportDirName = null;
    protected String reportFileName = null;
    protected ResourceBundle configProps = null;
    protected String root = null;
    protected int successCount = 0;

    InputStream iStream;
    OutputStream oStream;

    public StreamAdapter()
    {
        // Default root directory; the other report fields stay null unless set elsewhere.
        root = "/opt/norsalor";
    }

    /**
     * getAdapterType - STREAM
     * @return String
     */
    public String getAdapterType()
    {
        return "STREAM";
    }

    /**
     * getInboundLocalizedSessionVars
     * @return ArrayList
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
     *  getDefaultSessionVarValues - returns empty HashMap since StreamAdapter doesn't need any default session vars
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
     * getInboundLocalizedSessionVar - returns the varName that is passed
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
     * readDataFromAdapter - reads the inbound stream once; the next call closes it and returns null
     * @return DataStream
     * @throws Exception
     */
    public DataStream readDataFromAdapter() throws Exception
    {

        // A second call closes the stream and returns null, which stops reading; this works only
        // once per adapter instance, because iStream is never reset.
        if (iStream != null)
        {
            iStream.close();
            return null;
        }
        // The attribute must hold an InputStream; a missing entry causes a NullPointerException in
        // the loop below.
        iStream = (InputStream) getAdapterAttributeMap().get("INBOUND_STREAM_SOURCE");
        StringBuffer sb = new StringBuffer();
        byte[] byt = new byte[1];
        // Reads one byte at a time until end of stream.
        while (iStream.read(byt) > -1)
        {
            // Each byte becomes the char of the same value (ISO-8859-1 style), so multi-byte UTF-8
            // text is not decoded here.
            sb.append((char) (byt[0] & 0xFF));
        }
        DataStream ds = new DataStream(sb);
        return ds;
    }

    /**
     * writeDataToAdapter
     * @param ds
     * @return boolean
     * @throws Exception
     */
    public boolean writeDataToAdapter(DataStream ds) throws Exception
    {
        oStream = (OutputStream) getAdapterAttributeMap().get("OUTBOUND_STREAM_SOURCE");
        Log.debug(getWfKey(), this.getClass(), LocalizedText.getLocalizedString("_STREAM_SOURCE_") + oStream);
        // The string is decoded and encoded again with one charset: the session encoding, else the
        // stream's own, else UTF-8.
        String encoding = wfSession.getEncoding() != null ? wfSession.getEncoding()
                : ds.getEncoding() != null ? ds.getEncoding() : "UTF-8";
        oStream.write(ds.getAsString(encoding).getBytes(encoding));
        return true;
    }

    /**
     * closeDataCollector
     * @param status
     */
    public void closeDataCollector(boolean status)
    {

    }

    /**
     * getInboundSpecificKeys
     * @return ArrayList
     */
    public ArrayList getInboundSpecificKeys()
    {
        ArrayList retVal = new ArrayList();
        return retVal;
    }

    /**
     * getOutboundSpecificKeys
     * @return ArrayList
     */
    public ArrayList getOutboundSpecificKeys()
    {
        ArrayList retVal = new ArrayList();
        return retVal;
    }

    /**
     * commit - not supported
     * 
     * @return boolean - always false
     */
    public boolean commit()
    {
        return false;
    }

    /**
     * rollback - not supported
     * 
     * @return boolean  - always false
     */
    public boolean rollback()
    {
        return false;
    }

    /**
     * finalizeAction - not supported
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
        
        return inboundArgumentNames;
    }

    public List<AdapterArg> getOutboundArgumentNames()
    {
        List<AdapterArg> outboundArgumentNames = new ArrayList<>();
        
        return outboundArgumentNames;
    }

    @Override
    public Map<String, String> setPDCProperty(Map<String, String> props, String direction, String formKey, String formValue, 
          HttpServletRequest request) {
        // Returns the properties unchanged; this adapter adds no form properties.
        return props;
        
    }
}
