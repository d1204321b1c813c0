package com.norsalor.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JCE implements ICrypto {
	
	Cipher ecipher;
	Cipher dcipher;

	private void init(SecretKey paramKey) throws GeneralSecurityException {
		// 8-byte initialization vector
		byte[] iv = {
			(byte)0x8E, (byte)0x12, (byte)0x39, (byte)0x9C,
			(byte)0x07, (byte)0x72, (byte)0x6F, (byte)0x5A
		};

		AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
		
		// Create the ciphers
		ecipher = Cipher.getInstance("DESede");
		dcipher = Cipher.getInstance("DESede");
		
		ecipher.init(Cipher.ENCRYPT_MODE, paramKey, paramSpec);
		dcipher.init(Cipher.DECRYPT_MODE, paramKey, paramSpec);
	}

	// copy buffer
	byte[] buf = new byte[1024];

	private void realEncrypt(InputStream paramClear, OutputStream paramCrypt) throws IOException {
		// Bytes written to out will be encrypted
		try (OutputStream out = new CipherOutputStream(paramCrypt, ecipher)) {
			// Read in the cleartext bytes and write to out to encrypt
			int numRead = 0;
			while ((numRead = paramClear.read(buf)) >= 0) {
				out.write(buf, 0, numRead);
			}
		}
	}

	private void realDecrypt(InputStream paramCrypt, OutputStream paramClear) throws IOException {
		// Bytes read from paramCrypt will be decrypted
		try (InputStream in = new CipherInputStream(paramCrypt, dcipher)) {
			int numRead = 0;
			while ((numRead = in.read(buf)) >= 0) {
				paramClear.write(buf, 0, numRead);
			}
		}
	}

	@Override
	public File encrypt(String fileName, String cryptKey, String param) throws GeneralSecurityException, IOException {
		return encrypt(fileName, cryptKey, param, null);
	}
	
	public File encrypt(String fileName, String cryptKey, String param, InputStream inStream) throws GeneralSecurityException, IOException {
		File file = null;
		SecretKey key = new SecretKeySpec(cryptKey.getBytes(), "DESede");
		init(key);
		file = new File(fileName + ".cpt");
		if (inStream != null) {
			try (FileOutputStream os = new FileOutputStream(file)) {
				realEncrypt(inStream, os);
			}
			
		} else {
			try (FileInputStream is = new FileInputStream(new File(fileName));
					FileOutputStream os = new FileOutputStream(file)) {
				realEncrypt(is, os);
			}

		}
		return file;
	}

	@Override
	public File decrypt(String fileName, String cryptKey, String param) throws GeneralSecurityException, IOException {
		File file;
		SecretKey key = new SecretKeySpec(cryptKey.getBytes(), "DESede");
		init(key);
		file = new File(fileName + ".dcpt");
		
		try (FileInputStream is = new FileInputStream(new File(fileName));
				FileOutputStream os = new FileOutputStream(file)) {
			realDecrypt(is, os);
		}

		return file;
	}

}
