/*
 * Scans build and regression-test logs for error markers and mails a failure or success report.
 * main accepts SENDEMAILIFERROR in any case and checks the log named by the second argument for
 * build markers. When exactly three arguments are given, it also checks the third for regression
 * markers. emailBuildErrors reads the whole log, decides whether any marker appears, and sends one
 * of two messages to different recipients, with the local host name and address in the body and
 * the log text appended.
 */
package com.norsalor.util;

import com.norsalor.bridgegate.SystemManager;
import com.norsalor.email.Email;
import com.norsalor.email.EmailClient;
import com.norsalor.email.EmailWriter;

import java.io.File;
import java.io.FileReader;

public class BuildChecker {

    private static void emailBuildErrors(String fileName, String[] keys, String type) {
        try {
            StringBuffer fileBuf = new StringBuffer();
            boolean keyFound = false;
            File file = new File(fileName);
            // An empty log is treated as an error, and so is a missing one, since File.length
            // returns 0 for it.
            if (file.length() != 0) {
                FileReader fis = new FileReader(file);
                // Reads one char at a time until read returns -1, using the platform default
                // charset.
                for (int c = fis.read(); c > -1; c = fis.read()) {

                    fileBuf.append((char) c);
                }
                fis.close();

                // The first key found anywhere in the text is enough to mark an error.
                for (int i = 0; i < keys.length; i++) {
                    if (fileBuf.indexOf(keys[i]) > -1) {
                        keyFound = true;
                        break;
                    }
                }
            } else {
                keyFound = true;
            }

            if (keyFound) {
                try {
                    EmailClient email = new EmailClient();
                    EmailWriter emailOut = email.getWriter();
                    String hostName = SystemManager.getLocalServer().getHostName();
                    String hostAddress =
                            SystemManager.getLocalServer().getHostAddress();

                    String body =
                            "Errors were found in today's " + type + ". Please resolve ASAP. See below\r\n\r\n" +
                            "This message was sent from " + hostName + "/" + hostAddress + "\r\n";

                    Email emailModel = new Email();
                    emailModel.setMailServer("mail.build.example");
                    emailModel.setMailTo("developers@build.example");
                    emailModel.setMailFrom("builder@build.example");
                    emailModel.setSubject("BridgeGate 3.5 " + type + " Errors");
                    emailModel.setBody(body + "\r\n\r\n" + fileBuf.toString());

                    emailOut.sendEmail(emailModel);
                    System.out.println("Error found in " + type + " sending email.");

                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            } else {
                // Unlike the error branch, this one has no inner catch, so a send failure falls to
                // the outer catch and is printed.
                EmailClient email = new EmailClient();
                EmailWriter emailOut = email.getWriter();
                String hostName = SystemManager.getLocalServer().getHostName();
                String hostAddress = SystemManager.getLocalServer().getHostAddress();

                String body = "No Errors in " + type + "\r\n\r\n" +
                              "This message was sent from " + hostName + "/" + hostAddress + "\r\n";

                Email emailModel = new Email();
                emailModel.setMailServer("mail.build.example");
                emailModel.setMailTo("buildlead@build.example");
                emailModel.setMailFrom("builder@build.example");
                emailModel.setSubject("BridgeGate 3.5 " + type + " Success");
                emailModel.setBody(body + "\r\n\r\n" + fileBuf.toString());

                emailOut.sendEmail(emailModel);
                System.out.println("No " + type + " errors found, sending email.");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {

        String reqType = "";
        if (args.length > 0) {
            reqType = args[0].toUpperCase();
        }

        // Any other first argument, or none, does nothing.
        if ("SENDEMAILIFERROR".equals(reqType)) {
            String[] buildKeys = { "BUILD FAILED", "Key_Not_found" };

            emailBuildErrors(args[1], buildKeys, "BUILD");

            if (args.length == 3) {
                // These markers cover missing files and lines starting with '<' or '>'.
                String[] regtestKeys = { "No such file", "\n<", "\n>" };

                emailBuildErrors(args[2], regtestKeys, "REGRESSION TEST");
            }
        }
    }


}
