package com.norsalor.bridgegate.importUtils.dr.hl7;

public class HL7TemplateBuilder {
}
