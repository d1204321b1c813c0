package com.norsalor.bridgegate.importUtils.xml;

public class XMLToOutboundTemplate {
}
