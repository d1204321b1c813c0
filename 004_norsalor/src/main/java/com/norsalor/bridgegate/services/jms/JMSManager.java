package com.norsalor.bridgegate.services.jms;

public class JMSManager
{
}
