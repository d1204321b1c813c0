package com.norsalor.bridgegate;

public class TranslatorInfo implements java.io.Serializable {
}
