package com.norsalor.bridgegate.adapter.msmq;

public class MSMQEnginePool
{
}
