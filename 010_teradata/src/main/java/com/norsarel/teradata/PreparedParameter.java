package com.norsarel.teradata;

public class PreparedParameter {
}
