package com.norsarel.teradata;

public class StatementParameters {
}
