package com.norsalor.bridgegate;

public class DatabaseDataHandler extends DataHandlerBase {
}
