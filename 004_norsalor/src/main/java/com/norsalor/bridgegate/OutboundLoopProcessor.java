package com.norsalor.bridgegate;

public class OutboundLoopProcessor {
}
