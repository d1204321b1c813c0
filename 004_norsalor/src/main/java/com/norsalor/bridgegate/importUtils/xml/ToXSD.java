package com.norsalor.bridgegate.importUtils.xml;

public abstract class ToXSD {
}
