package com.norsarel.teradata;

public class TeraCallableStatement {
}
