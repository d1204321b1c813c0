package com.norsalor.bridgegate.parser;

public class EDIParser extends DelimitedParser {
}
