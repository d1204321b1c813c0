package com.norsalor.bridgegate.connect;

public class SSHConnectData implements java.io.Serializable
{
}
