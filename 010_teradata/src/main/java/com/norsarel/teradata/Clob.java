package com.norsarel.teradata;

public class Clob {
}
