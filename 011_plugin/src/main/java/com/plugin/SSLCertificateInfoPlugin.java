/*
 * Opens a connection to the URL given as an argument, reads the server's certificate chain and
 * returns the first certificate's type, key algorithm, subject, validity dates, alternative names
 * and current validity as strings in the result map. Each failure is added to the plugin's error
 * message list instead of being thrown, and any messages present at the end are joined into an
 * ERROR entry. Helper methods extract the alternative names and validity flag. The remaining
 * methods publish the argument names, output names and a formatted description.
 */
package com.plugin;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.function.Functions;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.util.DateUtil;
import com.norsalor.bridgegate.util.TextUtil;
import com.norsalor.util.log.Log;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.joda.time.format.DateTimeFormat;

/**
 * The SSLCertificateInfoPlugin provides information about the SSL
 * certificate of the server behind a URL.
 */
public class SSLCertificateInfoPlugin extends PluginBase {

    /**
     * Default format for date times
     */
    private static final String defaultFormat = DateTimeFormat.patternForStyle(
            "SS", Locale.getDefault());

    @SuppressWarnings("unchecked")
    @Override
    public HashMap<String, String> execute(HashMap<String, String> args)
            throws BridgeGateException {
        // Keys are only added for values actually read, so a caller may get a map holding just
        // ERROR.
        HashMap<String, String> results = new HashMap<String, String>();

        // URL
        String urlString = args.get("URL");

        // Timeout in seconds
        int timeout = getTimeout(args).getOrElse(30);

        // Get format
        String format = Option.of(args.get("FORMAT")).getOrElse(defaultFormat);

        // Every failure below is recorded as a message rather than rethrown, so execute only
        // returns normally on these paths.
        try {
            URL url = new URL(urlString);
            URLConnection conn = url.openConnection();
            // The timeout is in seconds and is converted to milliseconds, e.g. the default of 30
            // becomes 30000. It applies only to connecting, not to reading. A TIMEOUT that is
            // missing or not an integer falls back to 30.
            conn.setConnectTimeout(Long.valueOf(TimeUnit.MILLISECONDS.convert(
                    timeout, TimeUnit.SECONDS)).intValue());
            // Connecting performs the TLS handshake for HTTPS, which must happen before the server
            // certificates can be read.
            conn.connect();

            // A plain http URL yields a non-HTTPS connection, which is reported as an error
            // instead of being inspected.
            if (conn instanceof HttpsURLConnection) {
                HttpsURLConnection https = (HttpsURLConnection) conn;

                List<Certificate> certs = Arrays.asList(https
                        .getServerCertificates());
                if (certs.isEmpty()) {
                    String error = "No certificates were found for [" + urlString + "]";
                    getErrorMessages().add(error);
                } else {
                    // The server's own certificate comes first in the array, followed by any
                    // issuing authorities, so only index 0 is reported.
                    Certificate cert = certs.get(0);

                    // Any other certificate type adds no keys and records no error.
                    if (cert instanceof X509Certificate) {
                        X509Certificate x509 = (X509Certificate) cert;
                        
                        // Certificate type
                        results.put("CERTIFICATE_TYPE", x509.getType());
                        
                        // Algorithm
                        results.put("ALGORITHM", cert.getPublicKey()
                                .getAlgorithm());
                        
                        // Principal
                        results.put("PRINCIPAL", x509.getSubjectX500Principal()
                                .getName());
                        
                        // From date
                        results.put("FROM", DateUtil.toString(x509.getNotBefore(), format,
                                TimeZone.getDefault().getID()));
                        
                        // To date
                        results.put("EXPIRATION", DateUtil.toString(x509.getNotAfter(), format,
                                TimeZone.getDefault().getID()));
                        
                        // Alternative names
                        results.put("ALTERNATIVE_NAMES", TextUtil.join(getAlternativeNames(x509), "|"));
                        
                        // Validity
                        results.put("VALID", isValid(x509));
                    }

                    System.out.println("\n");
                }
            } else {
                String error = "Not an HTTPS/SSL connection [" + urlString + "]";
                getErrorMessages().add(error);
            }
        } catch (MalformedURLException e) {
            // UnknownHostException and MalformedURLException are both IOException subclasses, so
            // these handlers must stay ahead of the general IOException catch.
            String error = "The specified URL [" + urlString + "] was not valid: " + e.getLocalizedMessage();
            Log.debug(getClass(), error, e);
            getErrorMessages().add(error);
        } catch (UnknownHostException e) {
            String error = "The host for the url [" + urlString + "] is unknown: " + e.getLocalizedMessage();
            Log.debug(getClass(), error, e);
            getErrorMessages().add(error);
        } catch (IOException e) {
            String error = "An error occurred getting information for [" + urlString + "]: " + e.getLocalizedMessage();
            Log.debug(getClass(), error, e);
            getErrorMessages().add(error);
        }
        
        // The list also holds messages added by getAlternativeNames, so a partial result can still
        // carry ERROR.
        if (!getErrorMessages().isEmpty()) {
            results.put("ERROR", TextUtil.join(getErrorMessages(), "\n"));
        }

        Log.debug(getClass(), results.toString());

        return results;
    }
    
    /** Returns a list of alternative names (if any) associated with the certificate */
    private List<String> getAlternativeNames(X509Certificate x509) {
        List<String> returnValues = new ArrayList<String>();
        
        try {
            // Each entry is a two-element list of a type code and a value.
            Collection<List<?>> altNames = x509.getSubjectAlternativeNames();
            
            // Certificates without the alternative names extension have none
            if (altNames == null) {
                return returnValues;
            }
            
            for (List<?> nameInfo : altNames) {
                // Only the value at index 1 is used, and only String values are kept, so names the
                // JDK returns as byte arrays are dropped.
                if (nameInfo.size() >= 2) {
                    for (Object name : Option.of(nameInfo.get(1))) {
                        if (name instanceof String) {
                            returnValues.add((String) name);
                        }
                    }
                }
            }
            
            return returnValues;
        } catch (CertificateParsingException e) {
            Log.debug(getClass(), "Could not get alternative names: " + e.getMessage());
            getErrorMessages().add("Could not retrieve alternative names: " + e.getMessage());
        }   
        
        // Reached only when parsing fails, after the error has been recorded.
        return ImmutableList.of();
    }
    
    /** Returns whether or not the certificate is currently valid */
    private String isValid(X509Certificate x509) {
        try {
            // Checks against the current time; an expired or not-yet-valid certificate throws,
            // which is turned into FALSE.
            x509.checkValidity();
            // Results are upper-case, i.e. "TRUE" or "FALSE".
            return Boolean.toString(true).toUpperCase();
        } catch (CertificateExpiredException | CertificateNotYetValidException e) {
            return Boolean.toString(false).toUpperCase();
        }
    } 

    private Option<Integer> getTimeout(HashMap<String, String> args) {
        // Option.of on a missing argument gives an empty result, and Functions.toInt is used to
        // convert the text to an integer.
        return Option.of(args.get("TIMEOUT")).flatMap(Functions.toInt);
    }

    @SuppressWarnings("rawtypes")
    public ArrayList getInboundArgumentNames() {
        // These names must match the keys read in execute.
        return Lists.newArrayList("URL", "TIMEOUT", "FORMAT");
    }

    @SuppressWarnings("rawtypes")
    public ArrayList getOutboundMapNames() {
        // These names are the keys execute may place in the result map.
        return Lists.newArrayList("CERTIFICATE_TYPE", "ALGORITHM", "PRINCIPAL",
                "FROM", "EXPIRATION", "VALID", "ERROR");
    }

    public String getPluginDescription() {
        StringBuilder doc = new StringBuilder();

        // The two %s markers are filled in the final String.format with the simple class name and
        // the default date pattern, so any literal percent sign added to this text must be written
        // as %%.
        doc.append("The %s plugin gets information of the server certificate for an HTTPS server.\n");
        
        // Inbound
        doc.append("Input parameters are:");
        doc.append("\tURL: The full URL to the server (must contain https://)");
        doc.append("\tTIMEOUT: The connect timeout, in seconds");
        doc.append("\tFORMAT: Format to use for returning date values. " +
                        "Defaults to %s. The default is locale-dependent.");
        
        // Outbound
        doc.append("\n");
        doc.append("Return values include: ");
        doc.append("\tCERTIFICATE_TYPE: The certificate type (X509)\n");
        doc.append("\tALGORITHM: The algorithm used to encrypt the certificate\n");
        doc.append("\tPRINCIPAL: The subject DN\n");
        doc.append("\tFROM_DATE: The date the certificate starts being valid\n");
        doc.append("\tEXPIRATION: The date the certificate stops being valid\n");
        doc.append("\tVALID: Whether or not the certificate is currently valid\n");
        doc.append("\tERROR: Error string(s), if any errors were found.");
        
        // defaultFormat comes from the JVM's default locale when the class loads, so the described
        // default can differ between machines.
        return String.format(doc.toString(), getClass().getSimpleName(), defaultFormat);
    }
}
