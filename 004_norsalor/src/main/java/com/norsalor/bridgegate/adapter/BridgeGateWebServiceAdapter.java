package com.norsalor.bridgegate.adapter;

public class BridgeGateWebServiceAdapter extends WebServiceAdapter
{
}
