package com.norsarel.teradata;

public class TeraParameterMetaData {
}
