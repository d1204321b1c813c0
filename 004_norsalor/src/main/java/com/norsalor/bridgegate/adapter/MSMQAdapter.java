package com.norsalor.bridgegate.adapter;

public class MSMQAdapter extends AdapterBase implements IAdapter
{
}
