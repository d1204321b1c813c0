package com.norsalor.bridgegate;

public class SaxLookupHandler extends org.xml.sax.helpers.DefaultHandler {
}
