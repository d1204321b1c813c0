package com.norsalor.bridgegate.importUtils.dr.builder.out;

public class EDIOutTemplateBuilder extends OutTemplateBuilder {
}
