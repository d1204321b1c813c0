package com.norsarel.teradata;

public class TeraConnectionPoolDataSource {
}
