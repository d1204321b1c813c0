package com.norsalor.bridgegate.adapter;

public class BridgeGateMSMQAdapter extends MSMQAdapter
{
}
