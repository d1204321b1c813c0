/*
 * Contract, implemented by CKM, to encrypt or decrypt a named file into a File.
 */
package com.norsalor.crypto;

import java.io.File;

public interface ICrypto {
	public File encrypt(String fileName, String cryptKey, String param) throws Exception;
	public File decrypt(String fileName, String cryptKey, String param) throws Exception;
}
