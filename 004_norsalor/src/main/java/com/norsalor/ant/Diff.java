package com.norsalor.ant;

public class Diff {
}
