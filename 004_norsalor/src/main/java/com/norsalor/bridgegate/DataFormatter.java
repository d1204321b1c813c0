package com.norsalor.bridgegate;

public class DataFormatter {
}
