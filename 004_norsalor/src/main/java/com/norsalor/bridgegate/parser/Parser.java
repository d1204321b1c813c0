package com.norsalor.bridgegate.parser;

public abstract class Parser {
}
