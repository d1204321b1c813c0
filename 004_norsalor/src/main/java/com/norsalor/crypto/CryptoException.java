package com.norsalor.crypto;

/**
 * 
 * This class extends standard exception to signal to the developer that there
 * was an error related to encryption or decryption.
 * 
 * 
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Callers in this package pass an encoded localization key, sometimes followed by " : " and
	 * detail text.
	 */
	public CryptoException(String message) {
		super(message);
	}

} // end of class CryptoException
