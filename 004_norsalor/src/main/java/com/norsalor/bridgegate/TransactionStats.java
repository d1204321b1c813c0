package com.norsalor.bridgegate;

public class TransactionStats implements java.io.Serializable {
}
