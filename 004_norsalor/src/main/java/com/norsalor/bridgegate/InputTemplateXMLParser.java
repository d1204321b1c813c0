package com.norsalor.bridgegate;

public class InputTemplateXMLParser extends TemplateXMLParser {
}
