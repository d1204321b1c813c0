package com.norsalor.oam;

public class DatabaseBackupTransactionArchiver {
}
