package com.norsalor.bridgegate.adapter;

public class BridgeGateMQSeriesAdapter extends AdapterBase implements IAdapter
{
}
