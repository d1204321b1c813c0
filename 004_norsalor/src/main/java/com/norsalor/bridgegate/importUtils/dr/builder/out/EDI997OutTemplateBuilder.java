package com.norsalor.bridgegate.importUtils.dr.builder.out;

public class EDI997OutTemplateBuilder extends EDIOutTemplateBuilder {
}
