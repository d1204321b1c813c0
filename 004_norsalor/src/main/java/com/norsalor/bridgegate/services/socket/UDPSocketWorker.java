package com.norsalor.bridgegate.services.socket;

public class UDPSocketWorker
{
}
