package com.norsalor.bridgegate.parser.json;

public class BridgeGateJsonToken {
}
