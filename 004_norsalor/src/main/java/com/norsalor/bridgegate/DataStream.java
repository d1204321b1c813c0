package com.norsalor.bridgegate;

public class DataStream {
}
