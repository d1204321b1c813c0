package com.norsalor.bridgegate.connection;

public class SSLSessionReuseFTPSClient extends org.apache.commons.net.ftp.FTPSClient
{
}
