package com.norsalor.crypto;

import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.crypto.gpg.GnuPG;
import com.norsalor.util.log.Log;

import java.io.File;

/**
 * Wraps the GnuPG helper and checks that gpgSoftwareLocation exists before every call; any failure
 * reaches the caller as a CryptoException.
 */
public class GPG {

    /**
     * The location of the gpg utility used to encrypt and decrypt data.
     */
    public static String gpgSoftwareLocation = "/bridgegate/GPG/gpg.exe";

    /**
     * The location of the temporary gpg workspace.
     */
    public static String tempDir = "";

    /**
     * Constructor for the class.
     *
     * @param sess The workflow session being used.
     */
    public GPG(WFSession sess) {
    }

    /**
     * Encrypts a file for the given receiver.
     *
     * @param fileName The name of the file to encrypt.
     * @param receiverUserId The user identifier of the receiver of the encrypted file.
     * @param param A user defined parameter.
     * @param logBuffer A log buffer to use to write log data to.
     * @param additionalParams Any additional parameters.
     *
     * @return An encrypted file.
     *
     * @throws Exception An exception.
     */
    public File encrypt(String fileName, String receiverUserId, String param, StringBuffer logBuffer, String additionalParams) throws Exception {

        Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_EXE_GPG"));

        // Note in the log buffer that gpg is being run.
        logBuffer.append(LocalizedText.encodeKey("FRG_EXE_GPG") + "\r\n");

        File encryptedFile;

        try {

            // Verify the GPG software location exists prior to attempting encryption.
            if (!new File(gpgSoftwareLocation).exists()) {
                // The public static path is read on each call, so a change to gpgSoftwareLocation
                // applies to the next encryption.
                throw new CryptoException(LocalizedText.encodeKey("ERR_GPG_UTILITY_NOT_FOUND_AT") + " : " + gpgSoftwareLocation);
            }

            GnuPG gpg = new GnuPG();

            // Encrypt the file and return the name of the new name of the encrpyted file.
            String encryptedFileName = gpg.encrypt(fileName, "\"" + receiverUserId + "\"", logBuffer, additionalParams);

            // Set the return file to the encrypted file.
            encryptedFile = new File(encryptedFileName);

            // Throw an exception if there encrypted file does not exist.
            if (!encryptedFile.exists()) {
                throw new CryptoException(LocalizedText.encodeKey("ERR_UNABLE_ENCRYPT_"));
            }
        }
        catch (Throwable t) {
            // Throwable is caught here too, so the CryptoExceptions thrown above come back with a
            // second ERR_UNABLE_ENCRYPT_ prefix in front of their text.
            throw new CryptoException(LocalizedText.encodeKey("ERR_UNABLE_ENCRYPT_") + " : " + t.getMessage());
        }

        return encryptedFile;
    }

    /**
     * Decrypts a gpg file.
     *
     * @param fileToDecrypt The file to decrypt.
     * @param receiverPassPhrase The passphrase used by the receiver.
     * @param param A user defined parameter.
     * @param logBuffer A log buffer to use to write log data to.
     *
     * @return A decrypted file.
     *
     * @throws Exception An exception.
     */
    public File decrypt(String fileToDecrypt, String receiverPassPhrase, String param, StringBuffer logBuffer) throws Exception {

        Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_EXE_GPG"));

        // Note in the log buffer that gpg is being run.
        logBuffer.append(LocalizedText.encodeKey("FRG_EXE_GPG") + "\r\n");

        // initialize the decrypted file name to null
        String decryptedFileName = null;

        try {
            File file = null;

            // Rename the encrypted file appending a file extension if missing.
            if (!fileToDecrypt.toLowerCase().endsWith(".gpg")) {
                file = new File(fileToDecrypt);
                // The rename happens before the utility check, so the input keeps its new ".gpg"
                // name even when decryption then fails.
                file.renameTo(new File(fileToDecrypt + ".gpg"));
                fileToDecrypt += ".gpg";
            }

            // Set the decrypted file name to the encrypted file path and name minus the file extension.
            decryptedFileName = fileToDecrypt.substring(0, fileToDecrypt.toLowerCase().indexOf(".gpg"));

            // Verify the GPG software location exists prior to attempting decryption.
            if (!new File(gpgSoftwareLocation).exists()) {
                throw new CryptoException(LocalizedText.encodeKey("ERR_GPG_UTILITY_NOT_FOUND_AT") + " : " + gpgSoftwareLocation);
            }

            GnuPG gpg = new GnuPG();

            // Decrypt the file and return a boolean indicating whether the action was successful.
            boolean success = gpg.decrypt(fileToDecrypt, decryptedFileName, receiverPassPhrase, logBuffer);

            // Throw an exception if the decryption action was unsuccessful.
            if (!success) {
                throw new CryptoException(LocalizedText.encodeKey("ERR_UNABLE_DECRYPT_"));
            }

            // Throw an exception if the decrypted file does not exist.
            if (!new File(decryptedFileName).exists()) {
                throw new CryptoException(LocalizedText.encodeKey("ERR_UNABLE_DECRYPT_"));
            }

            if (fileToDecrypt != null ) {

                try {

                    // Delete the leftover .gpg file, or schedule it for deletion on exit.
                    File tempGpgFile = new File(fileToDecrypt);
                    if (tempGpgFile != null && tempGpgFile.exists()) {
                        // If the delete fails, the .gpg input stays on disk until the JVM exits.
                        if (!tempGpgFile.delete()) {
                            tempGpgFile.deleteOnExit();
                        }
                    }

                }
                catch (Throwable t) {
                    // Errors while removing the input are only logged, so the decryption still
                    // counts as successful.
                    Log.debug(this.getClass(), "decrypt() error deleting temp .gpg file" + fileToDecrypt  + " from data archive.");
                }

            }

        }
        catch (Throwable t) {
            // This also wraps the CryptoExceptions thrown above, adding a second
            // ERR_UNABLE_DECRYPT_ prefix.
            throw new CryptoException(LocalizedText.encodeKey("ERR_UNABLE_DECRYPT_") + " : " + t.getMessage());
        }

        return new File(decryptedFileName);
    }

}
