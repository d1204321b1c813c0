package com.norsalor.bridgegate.compressor;

public class RARCompressor implements ICompressor
{
}
