package com.norsalor.bridgegate.adapter;

public class WebServiceAdapter extends AdapterBase implements IAdapter
{
}
