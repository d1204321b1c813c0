package com.norsalor.oam.synchronizer;

public class AccountTree {
}
