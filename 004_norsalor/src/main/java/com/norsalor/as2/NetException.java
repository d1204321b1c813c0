package com.norsalor.as2;

import java.net.InetAddress;

public class NetException extends BridgeGateAS2Exception
{
    private static final long serialVersionUID=1L;

    public NetException()
    {
    }

    public NetException(String msg)
    {
        super(msg);
    }

    public NetException(String address,int port,Throwable cause)
    {
        this("NetException", address, port, cause);
    }

    public NetException(String msg,String address,int port,Throwable cause)
    {
        // Example: msg "NetException", address "host", port 80 gives "NetException Address:host
        // port:80"; the cause is attached separately through initCause.
        super(msg+" Address:"+address+" port:"+Integer.toString(port));
        initCause(cause);
    }

    public static String getAddress(InetAddress address)
    {
        String retVal = "UNKNOWN";
        
        try
        {
            if(address!=null)
            {
                // InetAddress.toString gives "hostname/literal", or "/literal" when no host name
                // is known. Only a leading slash is stripped, so "host/literal" stays as is. A
                // null address yields "UNKNOWN".
                retVal = address.toString();
                    
                if(retVal!=null && retVal.startsWith("/"))
                    retVal = retVal.substring(1);
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        return retVal;
    }
}
