package com.norsalor.bridgegate.parser;

public class DelimitedParser extends Parser {
}
