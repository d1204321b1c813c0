package com.norsarel.teradata.jdbc_3.dbmetadata;

public class TypeInfoRow {
}
