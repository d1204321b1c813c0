package com.norsalor.bridgegate.sql.verifier;

public class SQLField {
}
