package com.norsalor.bridgegate.db;

public class CloudFilePersister {
}
