package com.norsalor.crypto;

import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is intended to serve as a place to hold custom key management code.
 * The encrypt and decrypt methods are placeholders for custom logic.
 */
public class CKM implements ICrypto {

	// activeWFSession
	private WFSession wfSession = null;

	public CKM(WFSession activeWFSession) {
		// set the activeWFSession
		wfSession = activeWFSession;
	}

	/**
	 * Placeholder for custom key management on encryption; currently returns
	 * an empty file reference.
	 * 
	 * @param fileName			name of the file to encrypt
	 * @param cryptKey			an encryption capable key (context specific), i.e. public key
	 * @param param		additional options
	 * 
	 */
	@Override
	public File encrypt(String fileName, String cryptKey, String param) throws Exception {
		// inject code here for custom key management behavior on encryption
		File file = new File("");
		return file;
	}


	/**
	 * Placeholder for custom key management on decryption; currently returns
	 * an empty file reference.
	 * 
	 * @param fileName			name of the file to decrypt
	 * @param cryptKey			an encryption capable key (context specific), i.e. public key
	 * @param param		additional options
	 * 
	 */
	@Override
	public File decrypt(String fileName, String cryptKey, String param) throws Exception {
		// inject code here for custom key management behavior on decryption
		File file = new File("");
		return file;
	}


	/**
	 * Read the file, with its directory part lower-cased, and return its
	 * content as a byte[], or null if it does not exist or cannot be read.
	 * 
	 * @param fileNameKEYBW
	 * @param strip
	 * @return
	 */
	public byte[] locateFileAsBinary(String fileNameKEYBW, int strip, int eolLen) {
		File entryValue = new File(fileNameKEYBW);
		// lower-case the directory part of the path, keep the file name as is
		String dirStr = entryValue.getParent();
		if (dirStr != null) {
			// Only the directory is lower-cased, and "/" joins it back: "Keys/Prod/a.KEY" becomes
			// "keys/prod/a.KEY".
			entryValue = new File(dirStr.toLowerCase() + "/" + entryValue.getName());
		}
		Log.debug(getClass(), LocalizedText.getLocalizedString("FRG_DOES_FILE_") + fileNameKEYBW + LocalizedText.getLocalizedString("_FRG_EXIST_") + entryValue.exists());
		if (entryValue.exists()) {
			BridgeGateController.getInstance();
			// read data from the file
			try (InputStream in = new FileInputStream(entryValue)) {
				// read into a byte array, and error on incomplete transfer
				long length = entryValue.length();
				// The length is cast to int, so a file must be under 2 GiB to be read whole.
				byte[] bytes = new byte[(int) length];
				int offset = 0;
				int numRead = 0;
				// read may return fewer bytes than asked for, so it loops until the array is full
				// or read returns -1.
				while (offset < bytes.length && (numRead=in.read(bytes, offset, bytes.length-offset)) >= 0) {
					offset += numRead;
				}
				// A file that shrinks after length() was taken ends the stream early and lands
				// here.
				if (offset < bytes.length) {
					throw new IOException(LocalizedText.encodeKey("ERR_READ_FILE_") + entryValue.getName());
				} else {
					return bytes;
				}
			} catch (Exception ignore) {
				// Every read failure is logged and swallowed; the caller sees only a null return.
				Log.exception(getClass(), ignore);
			}
		}
		return null;
	}

	public void writeFile(byte[] bytes, String dataStr, int eolLen) {

	}

}
