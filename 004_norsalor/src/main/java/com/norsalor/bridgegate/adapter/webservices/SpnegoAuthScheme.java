package com.norsalor.bridgegate.adapter.webservices;

public class SpnegoAuthScheme
{
}
