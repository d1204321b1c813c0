package com.norsalor.bridgegate.parser;

public class FixedLengthParser extends Parser {
}
