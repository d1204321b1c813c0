package com.norsalor.bridgegate;

public class Parser {
}
