package com.norsalor.bridgegate.compressor;

public class ZipCompressor implements ICompressor
{
}
