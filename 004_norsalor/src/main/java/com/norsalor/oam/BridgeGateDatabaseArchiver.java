package com.norsalor.oam;

public class BridgeGateDatabaseArchiver {
}
