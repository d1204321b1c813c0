package com.norsalor.bridgegate;

public class DataWriteThread extends Thread {
}
