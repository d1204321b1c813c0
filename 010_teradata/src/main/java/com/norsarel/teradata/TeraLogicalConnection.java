package com.norsarel.teradata;

public class TeraLogicalConnection {
}
