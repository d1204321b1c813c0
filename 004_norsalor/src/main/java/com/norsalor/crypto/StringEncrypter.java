/*
 * Exposes native static encrypt and decrypt over byte arrays, plus a native session setup method.
 */
package com.norsalor.crypto;

public class StringEncrypter {

	public static native void initializeSession(String savePath, String randomByteArray);
	public static native byte[] encrypt(byte[] binDataArray);
	public static native byte[] decrypt(byte[] binDataArray);
}
