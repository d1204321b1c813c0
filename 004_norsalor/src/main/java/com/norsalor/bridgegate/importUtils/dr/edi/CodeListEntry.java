package com.norsalor.bridgegate.importUtils.dr.edi;

public class CodeListEntry {
}
