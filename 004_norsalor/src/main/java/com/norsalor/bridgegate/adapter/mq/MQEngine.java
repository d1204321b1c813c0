package com.norsalor.bridgegate.adapter.mq;

public class MQEngine
{
}
