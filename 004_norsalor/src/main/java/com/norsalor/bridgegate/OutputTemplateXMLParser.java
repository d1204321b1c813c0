package com.norsalor.bridgegate;

public class OutputTemplateXMLParser extends TemplateXMLParser {
}
