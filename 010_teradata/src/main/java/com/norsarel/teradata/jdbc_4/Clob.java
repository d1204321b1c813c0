package com.norsarel.teradata.jdbc_4;

public class Clob {
}
