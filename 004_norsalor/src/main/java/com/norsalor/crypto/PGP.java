package com.norsalor.crypto;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.workflow.WFSession;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.List;
import java.util.StringTokenizer;

public class PGP {

    /**
     * The location of the pgp utility used to encrypt and decrypt data.
     */
    public static String pgpSoftwareLocation = "/bridgegate/PGP/pgp.exe";

    /**
     * The location of the temporary pgp workspace.
     */
    public static String tempDir = "";

    /**
     * The supported pgp extensions.
     */
    private static List<String> extensions = Lists.newArrayList(".pgp", ".asc");

    /**
     * Constructor for the class.
     *
     * @param sess The workflow session being used.
     */
    public PGP(WFSession sess) {
    }

    /**
     * Encrypts a file for the given receiver.
     *
     * @param fileName The name of the file to encrypt.
     *
     * @return An encrypted file.
     *
     * @throws Exception An exception.
     */
    public File encrypt(String fileName, String receiverUserId, String param, StringBuffer logBuffer) throws Exception {
        return encrypt(fileName, receiverUserId, param, logBuffer, null);
    }

    public File encrypt(String fileName, String receiverUserId, String param, StringBuffer logBuffer, String additionalParams) throws Exception {

    	Process p = null;

        try {

            Runtime r = Runtime.getRuntime();

            if (!new File(pgpSoftwareLocation).exists()) {
                throw new CryptoException(LocalizedText.encodeKey("ERR_PGP_UTILITY_NOT_FOUND_AT") + " : " + pgpSoftwareLocation);
            }

            String pgm = pgpSoftwareLocation + " +batchmode" + (Strings.isNullOrEmpty(additionalParams) ? "" : " " + additionalParams) + " -e " + fileName
                    + " \"" + receiverUserId + "\"";

            logBuffer.append(LocalizedText.encodeKey("FRG_ENCRYPT_CMD_") + pgm + "<br>\n");

            Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_ENCRYPT_CMD_") + pgm);

            System.out.println(pgm);

            // Execute the PGP command.
            List<String> cmd = Lists.newArrayList(pgpSoftwareLocation, "+batchmode");
            StringTokenizer st = new StringTokenizer(Strings.nullToEmpty(additionalParams));
            while (st.hasMoreTokens()) {
                cmd.add(st.nextToken());
            }
            cmd.add("-e");
            cmd.add(fileName);
            cmd.add(receiverUserId);
            p = r.exec(cmd.toArray(new String[0]));

            Reader stdOutRdr = new BufferedReader(new InputStreamReader(p.getInputStream()));

            int ch;

            // A pass phrase prompt means batch encryption cannot proceed.
            while ((ch = stdOutRdr.read()) != -1) {
                logBuffer.append((char) ch);
                if (logBuffer.indexOf("Enter pass phrase") > 0) {
                    throw new CryptoException(LocalizedText.encodeKey("ERR_UNABLE_ENCRYPT_") + logBuffer.toString());
                }
            }
            stdOutRdr.close();

            if (logBuffer.indexOf("public key is not certified") != -1) {
                throw new CryptoException(LocalizedText.encodeKey("ERR_PUBLIC_KEY_UNTRUSTED"));
            }

            File encryptedFile = null;

            // Return the first output file found among the known extensions.
            for (String extension : extensions) {
                encryptedFile = new File(fileName + extension);
                if (encryptedFile != null && encryptedFile.exists()) {
                    return encryptedFile;
                }
            }

            throw new CryptoException(LocalizedText.encodeKey("ERR_UNABLE_ENCRYPT_"));

        } finally {

            if (p != null) {
                p.destroy();
            }

        }

    }

    /**
     * Decrypts a pgp file with the external pgp utility.
     *
     * @param fileName The name of the file to decrypt.
     * @param receiverPassPhrase The pass phrase written to the pgp utility's standard input.
     * @param param Not used.
     * @param logBuffer A log buffer to use to write log data to.
     *
     * @return The decrypted file.
     *
     * @throws Exception An exception.
     */
    public File decrypt(String fileName, String receiverPassPhrase, String param, StringBuffer logBuffer) throws Exception {

        Log.debug(this.getClass(), LocalizedText.getLocalizedString("FRG_EXE_PGP"));

        File file = null;

        // Rename the encrypted file appending a file extension if missing.
        if (!fileName.endsWith(".pgp") && !fileName.endsWith(".PGP")) {
            file = new File(fileName);
            file.renameTo(new File(fileName + ".pgp"));
            fileName += ".pgp";
        }

        // Set the decrypted file name to the encrypted file path and name minus the file extension.
        String decFile = fileName.substring(0, fileName.toLowerCase().indexOf(".pgp"));

        // Verify the PGP software location exists prior to attempting decryption.
        if (!new File(pgpSoftwareLocation).exists()) {
            throw new CryptoException(LocalizedText.encodeKey("ERR_PGP_UTILITY_NOT_FOUND_AT") + " : " + pgpSoftwareLocation);
        }

        String pgmDisp = pgpSoftwareLocation + " " + fileName;

        // Display the pgm command used to decrypt the file; the pass phrase is not on it.
        logBuffer.append(LocalizedText.encodeKey("FRG_DECRYPT_CMD_") + pgmDisp + "<br>\n");

        // PGPPASSFD=0 has pgp read the pass phrase from the first line of its standard input.
        ProcessBuilder pb = new ProcessBuilder(pgpSoftwareLocation, fileName);
        pb.environment().put("PGPPASSFD", "0");
        Process p = pb.start();
        try (OutputStream stdIn = p.getOutputStream()) {
            stdIn.write(receiverPassPhrase.concat("\n").getBytes());
        }

        // Give the process time to produce output before reading what is available.
        Thread.sleep(5000);
        InputStream stdOut = p.getInputStream();
        StringBuffer processStr = new StringBuffer();
        while (stdOut.available() > 0) {
            int c = stdOut.read();
            processStr.append((char) c);
        }
        logBuffer.append(processStr);

        if (processStr.length() == 0) {
            p.waitFor();
        } else if (processStr.toString().indexOf("Plaintext filename") == -1) {
            logBuffer.append("<br>\n" + LocalizedText.encodeKey("ERR_KILL_PGP_PROCESS"));
            p.destroy();
        }

        if (processStr.toString().indexOf("not a PGP file") > 0) {
            throw new CryptoException(LocalizedText.encodeKey("ERR_PGP_FILE"));
        } else if (p.exitValue() != 0) {
            throw new CryptoException(LocalizedText.encodeKey("ERR_UNABLE_DECRYPT_") + processStr.toString());
        }

        if (new File(fileName).exists()) {
            new File(fileName).delete();
        }

        p.destroy();

        return new File(decFile);
    }

    public static void addExtensions(String extension) {
        if (!extensions.contains(extension)) {
            extensions.add(extension);
        }

    }

}
