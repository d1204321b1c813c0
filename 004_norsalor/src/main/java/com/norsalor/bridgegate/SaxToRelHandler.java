package com.norsalor.bridgegate;

public class SaxToRelHandler extends org.xml.sax.helpers.DefaultHandler {
}
