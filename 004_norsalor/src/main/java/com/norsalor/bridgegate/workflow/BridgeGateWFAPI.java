package com.norsalor.bridgegate.workflow;

public class BridgeGateWFAPI
{
}
