package com.norsalor.bridgegate.adapter;

public class DBAdapter extends AdapterBase implements IAdapter
{
}
