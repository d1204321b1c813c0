package com.norsalor.bridgegate.adapter.webservices;

public class KerberosCredentials implements java.io.Serializable
{
}
