package com.norsalor.bridgegate;

public class Translator {
}
