package com.norsalor.bridgegate;

public class X12DataHandler extends DataHandlerBase {
}
