package com.norsalor.bridgegate.gui.json;

public class Node {
}
