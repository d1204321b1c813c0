package com.norsarel.teradata;

public class Blob {
}
