/*
 * Static helpers that talk to the AS2 server over plain HTTP, plus two formatters for the
 * control-character-separated strings exchanged with it. Most requests take the server address
 * from the BridgeGateController singleton, while ping and clearStats take it as arguments. Each
 * request builds a URL from host, port and a path, then serializes its payload into an in-memory
 * buffer and posts it. It then joins the response lines and either looks for "200 OK" or hands the
 * text to createEventFromString, which may also deserialize an embedded MDN event through the
 * isAllowedClass filter. Most failures become false or null, but the /check calls rethrow I/O
 * failures as a BridgeGateException with the message "IOException need sleep".
 */
package com.norsalor.bridgegate.connection.as2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.norsalor.bridgegate.BridgeGateController;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.Version;
import com.norsalor.bridgegate.events.AS2ServerEvent;
import com.norsalor.util.log.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * All members are static, and each request opens its own URLConnection, so no connection is shared
 * between calls.
 */
public class AS2Connection {

    private static int bgProxyRejectReportedCount = 0;

    /**
     * Produces one header line "AUTH_DATA: cv=<version>" with the version URL-encoded, so a
     * version "1.2 beta" becomes "cv=1.2+beta". Every JVM must support UTF-8, so the catch only
     * turns the checked exception into an Error.
     */
    public static String buildAuthHeader() {
        try {
            StringBuilder hdr = new StringBuilder().append("AUTH_DATA: ");
            hdr.append("cv=" + URLEncoder.encode(Version.getVersion(), "UTF-8"));

            return hdr.toString();
        }
        catch (UnsupportedEncodingException e) {
            throw new Error(e);
        }
    }

    /**
     * Joins adapter, action and filename with the U+001F unit separator and uses AS2Constants.nul
     * for a null filename. Returns an empty string when adapter or action is null or empty, or
     * when building the string fails.
     */
    public static String buildRequestHeaderStr(String adapter, String action, String filename) {
        String requestStr = "";

        try {
            if (adapter != null && !adapter.isEmpty() &&
                    action != null && !action.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                sb.append(adapter).append("\u001f").append(action).append("\u001f");
                sb.append((filename != null) ? filename : AS2Constants.nul);
                // trim() strips every leading or trailing char up to U+0020, and that range
                // includes U+001F. With adapter "A", action "B" and filename "", the result keeps
                // one separator between A and B and loses the trailing one.
                requestStr = sb.toString().trim();
            }
        } catch (Exception ex) {
            Log.error(AS2Connection.class, "", ex);
        }

        return requestStr;
    }

    /**
     * Splits a U+001C-separated list of paths and keeps only the last name element of each. Empty
     * entries and entries beginning with "NO FILES FOUND" are skipped.
     */
    public static List<String> convertToList(StringBuilder sb) {
        List<String> as2FilesToExecute = Lists.newArrayList();

        try {
            if (sb != null && sb.length() > 0) {
                List<String> as2FilesList = Arrays.asList(sb.toString().split("\u001C"));
                for (String aPath : as2FilesList) {
                    if (aPath != null && !aPath.isEmpty() && !aPath.startsWith("NO FILES FOUND")) {
                        Path p = Paths.get(aPath);
                        // normalize() resolves "." and ".." before the name is taken, so
                        // "/in/b/../y.edi" yields "y.edi". If Paths.get rejects a path, the catch
                        // below ends the loop, and the names collected before it are still
                        // returned.
                        as2FilesToExecute.add(p.normalize().toFile().getName());
                    }
                }
            }
        } catch (Exception ex) {
            Log.debug(AS2Connection.class, () -> "convertToList() ", ex);
        }

        return as2FilesToExecute;
    }

    /**
     * Asks the server's /check endpoint whether an event of the given type was recorded for the
     * file. Returns true only if the response text contains "200 OK".
     */
    public static boolean checkProcessedEvents(String myFileName, String eventType) {
        boolean eventProcessed = false;

        try {
            String serverUrl = "http://" + BridgeGateController.getInstance().AS2ServerIP + ":" +
                    BridgeGateController.getInstance().AS2UnsecuredPort;
            // The guard adds a single slash before the path even if the port text ends in "/". The
            // same pattern recurs in every request method below.
            serverUrl += (serverUrl.endsWith("/")) ? "check" : "/check";

            Log.debug(AS2Connection.class, "Connecting to: " + serverUrl);
            URL url = new URL(serverUrl);
            URLConnection con = url.openConnection();
            // No cached response is used. Enabling output makes the HTTP connection send its body
            // as a POST.
            con.setUseCaches(false);
            con.setDoOutput(true );
            con.setDoInput( true );

            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(byteOut)) {
                // The key "~file~type" is first written as a JSON string, quotes included, and
                // writeUTF then prefixes it with a two-byte length. For file "a.edi" and type "X",
                // the JSON text is 10 chars, so the body is 12 bytes. Text over 65535 encoded
                // bytes makes writeUTF throw an IOException.
                out.writeUTF(new ObjectMapper().writeValueAsString("~" + myFileName + "~" + eventType));
                out.flush();

                // The body is built in memory first so its exact byte count is known for the
                // Content-length header before the connection stream is opened.
                byte[] buf = byteOut.toByteArray();

                con.setRequestProperty("Content-type", "application/octet-stream");
                con.setRequestProperty("Content-length", "" + buf.length);
                try (DataOutputStream dataOut = new DataOutputStream(con.getOutputStream())) {
                    dataOut.write(buf);
                    dataOut.flush();
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    try {
                        String str;
                        // readLine drops the line terminators, so a multi-line answer is searched
                        // as one run of text.
                        while ((str = rd.readLine()) != null) {
                            sb.append(str);
                        }
                    } catch (IOException ioe) {
                        throw new BridgeGateException("IOException need sleep");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (sb.indexOf("200 OK") > -1) {
                    eventProcessed = true;
                }
            }
        } catch (BridgeGateException be) {
            // Only a BridgeGateException carrying exactly this message, ignoring case, escapes.
            // One with any other message is swallowed, and the method returns false.
            if (be != null && "IOException need sleep".equalsIgnoreCase(be.getMessage())) {
                throw new BridgeGateException(be.getMessage());
            }
        } catch (IOException ioe) {
            throw new BridgeGateException("IOException need sleep");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return eventProcessed;
    }

    /**
     * Pings the address currently held by the BridgeGateController singleton.
     */
    public static boolean ping() {
        return ping(BridgeGateController.getInstance().AS2ServerIP, BridgeGateController.getInstance().AS2UnsecuredPort);
    }

    /**
     * Posts a fixed body to /ping at the given address and reports whether the answer contains
     * "200 OK". Every failure, including an unreachable host or an HTTP error status, yields false
     * rather than an exception.
     */
    public static boolean ping(String as2ServerIP, String as2ServerPort) {
        boolean success = false;

        try {
            String serverUrl = "http://" + as2ServerIP + ":" + as2ServerPort;
            serverUrl += (serverUrl.endsWith("/")) ? "ping" : "/ping";

            Log.debug(AS2Connection.class, "Connecting to: " + serverUrl);
            URL url = new URL(serverUrl);
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true );
            con.setDoInput( true );

            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(byteOut)) {
                // writeChars emits each char as two bytes, so these three chars give a six-byte
                // body and a Content-length of 6.
                out.writeChars("\r\n\t");
                out.flush();

                byte[] buf = byteOut.toByteArray();
                con.setRequestProperty("Content-type", "application/octet-stream");
                con.setRequestProperty("Content-length", "" + buf.length);
                try (DataOutputStream dataOut = new DataOutputStream(con.getOutputStream())) {
                    dataOut.write(buf);
                    dataOut.flush();
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    try {
                        String str;
                        while ((str = rd.readLine()) != null) {
                            sb.append(str);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (sb.indexOf("200 OK") > -1) {
                    success = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Posts the event to /pdc as Jackson JSON framed by writeUTF. Returns true only if the answer
     * contains "200 OK"; every failure, I/O included, returns false.
     */
    public static boolean requestPDCCreation(AS2ServerEvent event) {
        boolean pdcCreated = false;

        try {
            String serverUrl = "http://" + BridgeGateController.getInstance().AS2ServerIP + ":" +
                    BridgeGateController.getInstance().AS2UnsecuredPort;
            serverUrl += (serverUrl.endsWith("/")) ? "pdc" : "/pdc";

            Log.debug(AS2Connection.class, "Connecting to: " + serverUrl);
            URL url = new URL(serverUrl);
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true );
            con.setDoInput( true );

            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(byteOut)) {
                // JSON text over 65535 encoded bytes makes writeUTF throw, which ends in the catch
                // below and a false result.
                out.writeUTF(new ObjectMapper().writeValueAsString(event));
                out.flush();

                byte[] buf = byteOut.toByteArray();

                con.setRequestProperty("Content-type", "application/octet-stream");
                con.setRequestProperty("Content-length", "" + buf.length);
                try (DataOutputStream dataOut = new DataOutputStream(con.getOutputStream())) {
                    dataOut.write(buf);
                    dataOut.flush();
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    try {
                        String str;
                        while ((str = rd.readLine()) != null) {
                            sb.append(str);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (sb.indexOf("200 OK") > -1) {
                    pdcCreated = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return pdcCreated;
    }

    /**
     * Asks the AS2 server for the message-received event of the given file
     * and builds an event from the server's answer.
     *
     * @return an AS2 Event object, or null if none was returned
     */
    public static AS2ServerEvent getMessageReceivedEvent(String myFileName) {
        AS2ServerEvent as2event = null;

        // This start time feeds the timing line logged in finally, which runs even when the method
        // throws.
        long tm = System.currentTimeMillis();
        try {
            String serverUrl = "http://" + BridgeGateController.getInstance().AS2ServerIP + ":" +
                    BridgeGateController.getInstance().AS2UnsecuredPort;
            serverUrl += (serverUrl.endsWith("/")) ? "check" : "/check";

            Log.debug(AS2Connection.class, "Connecting to: " + serverUrl);
            URL url = new URL(serverUrl);
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true );
            con.setDoInput( true );

            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(byteOut)) {
                // The fixed type MSG_RCVD makes this the same request that checkProcessedEvents
                // sends with eventType "MSG_RCVD". Here, though, the answer is parsed instead of
                // searched for "200 OK".
                out.writeUTF(new ObjectMapper().writeValueAsString("~" + myFileName + "~MSG_RCVD"));
                out.flush();

                byte[] buf = byteOut.toByteArray();

                con.setRequestProperty("Content-type", "application/octet-stream");
                con.setRequestProperty("Content-length", "" + buf.length);
                try (DataOutputStream dataOut = new DataOutputStream(con.getOutputStream())) {
                    dataOut.write(buf);
                    dataOut.flush();
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    try {
                        String str;
                        while ((str = rd.readLine()) != null) {
                            sb.append(str);
                        }
                    } catch (IOException ioe) {
                        throw new BridgeGateException("IOException need sleep");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // Any non-empty answer goes to createEventFromString, which still returns null
                // unless the text contains "~~~" followed by at least one field.
                if (sb.length() > 0) {
                    as2event = createEventFromString(sb);
                }
            }

        } catch (BridgeGateException be) {
            if (be != null && "IOException need sleep".equalsIgnoreCase(be.getMessage())) {
                throw new BridgeGateException(be.getMessage());
            }
        } catch (IOException ioe) {
            throw new BridgeGateException("IOException need sleep");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.debug(AS2Connection.class, "API Timing: getMessageReceivedEvent: " +
                    (System.currentTimeMillis() - tm));
        }

        return as2event;
    }

    /**
     * Sends the same /check request as getMessageReceivedEvent, with type MDN_RCVD_EVENT. Returns
     * the parsed event, or null for an empty or unparsable answer, and rethrows I/O failures as
     * the need-sleep exception.
     */
    public static AS2ServerEvent getMDNReceivedEvent(String myFileName) {
        AS2ServerEvent as2event = null;

        long tm = System.currentTimeMillis();
        try {
            String serverUrl = "http://" + BridgeGateController.getInstance().AS2ServerIP + ":" +
                    BridgeGateController.getInstance().AS2UnsecuredPort;
            serverUrl += (serverUrl.endsWith("/")) ? "check" : "/check";

            Log.debug(AS2Connection.class, "Connecting to: " + serverUrl);
            URL url = new URL(serverUrl);
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true );
            con.setDoInput( true );

            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(byteOut)) {
                out.writeUTF(new ObjectMapper().writeValueAsString("~" + myFileName + "~MDN_RCVD_EVENT"));
                out.flush();

                byte[] buf = byteOut.toByteArray();

                con.setRequestProperty("Content-type", "application/octet-stream");
                con.setRequestProperty("Content-length", "" + buf.length);
                try (DataOutputStream dataOut = new DataOutputStream(con.getOutputStream())) {
                    dataOut.write(buf);
                    dataOut.flush();
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    try {
                        String str;
                        while ((str = rd.readLine()) != null) {
                            sb.append(str);
                        }
                    } catch (IOException ioe) {
                        throw new BridgeGateException("IOException need sleep");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (sb.length() > 0) {
                    as2event = createEventFromString(sb);
                }
            }

        } catch (BridgeGateException be) {
            if (be != null && "IOException need sleep".equalsIgnoreCase(be.getMessage())) {
                throw new BridgeGateException(be.getMessage());
            }
        } catch (IOException ioe) {
            throw new BridgeGateException("IOException need sleep");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This line is logged after the try, so a rethrown need-sleep exception skips it.
        Log.debug(AS2Connection.class, "API Timing: getMDNReceivedEvent: " + (System.currentTimeMillis() - tm));

        return as2event;
    }

    /**
     * Variant for type MDN_SENT_EVENT, with the same result, failure and timing rules as
     * getMDNReceivedEvent.
     */
    public static AS2ServerEvent getMDNSentEvent(String myFileName) {
        long tm = System.currentTimeMillis();
        AS2ServerEvent as2event = null;

        try {
            String serverUrl = "http://" + BridgeGateController.getInstance().AS2ServerIP + ":" +
                    BridgeGateController.getInstance().AS2UnsecuredPort;
            serverUrl += (serverUrl.endsWith("/")) ? "check" : "/check";

            Log.debug(AS2Connection.class, "Connecting to: " + serverUrl);
            URL url = new URL(serverUrl);
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true );
            con.setDoInput( true );

            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(byteOut)) {
                out.writeUTF(new ObjectMapper().writeValueAsString("~" + myFileName + "~MDN_SENT_EVENT"));
                out.flush();

                byte[] buf = byteOut.toByteArray();

                con.setRequestProperty("Content-type", "application/octet-stream");
                con.setRequestProperty("Content-length", "" + buf.length);
                try (DataOutputStream dataOut = new DataOutputStream(con.getOutputStream())) {
                    dataOut.write(buf);
                    dataOut.flush();
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    try {
                        String str;
                        while ((str = rd.readLine()) != null) {
                            sb.append(str);
                        }
                    } catch (IOException ioe) {
                        throw new BridgeGateException("IOException need sleep");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (sb.length() > 0) {
                    as2event = createEventFromString(sb);
                }
            }

        } catch (BridgeGateException be) {
            if (be != null && "IOException need sleep".equalsIgnoreCase(be.getMessage())) {
                throw new BridgeGateException(be.getMessage());
            }
        } catch (IOException ioe) {
            throw new BridgeGateException("IOException need sleep");
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.debug(AS2Connection.class, "API Timing: getMDNSentEvent: " + (System.currentTimeMillis() - tm));

        return as2event;
    }

    /**
     * Builds an event from the server's answer: the basic info comes as "~"-separated text
     * after "~~~", and an MDN event may follow as a base64 encoded serialized object.
     */
    private static AS2ServerEvent createEventFromString(StringBuilder resultSB) {
        AS2ServerEvent as2Event = null;

        try {
            String resultString = resultSB.toString();

            String[] splits = resultString.split("~~~");
            if (splits != null && splits.length > 1) {
                splits = splits[1].split("~");
                if (splits.length > 0) {
                    // The event exists once one field is present. Each later field is set only
                    // when split produced that position, and split drops trailing empty fields.
                    as2Event = new AS2ServerEvent();

                    as2Event.setData("AS2_CONTENT_DISPOSITION", splits[0]);
                    if (splits.length > 1) as2Event.setData("AS2_URL", splits[1]);
                    if (splits.length > 2) as2Event.setData("x509_alias_https", splits[2]);
                    if (splits.length > 3) as2Event.setData("source_ip", splits[3]);

                    //5th field - mdn event as a base64 encoded serialized object
                    if (splits.length > 4) {
                        String split = splits[4];
                        if (split != null && !split.isEmpty()) {
                            // A malformed base64 field throws here, outside the inner try. The
                            // outer catch then returns the event with only its text fields set.
                            byte[] mdnEventBytes = Base64.getDecoder().decode(split);

                            try (ByteArrayInputStream byteIn = new ByteArrayInputStream(mdnEventBytes);
                                 ObjectInputStream in = new ObjectInputStream(byteIn) {
                                     @Override
                                     protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                                         if (!isAllowedClass(desc.getName())) {
                                             throw new InvalidClassException(desc.getName(), "Class not allowed");
                                         }
                                         return super.resolveClass(desc);
                                     }
                                 }) {
                                Object newObject = in.readObject();
                                // Only an AS2ServerEvent payload is used. Any other allowed object
                                // is read and then ignored.
                                if (newObject != null && newObject instanceof AS2ServerEvent) {
                                    AS2ServerEvent mdnEvent = (AS2ServerEvent) newObject;
                                    if (mdnEvent != null) {
                                        as2Event.setMdn(mdnEvent.getMdn());

                                        //Copy MDN event data only for keys the as2Event does not already have
                                        for (String s : mdnEvent.dataMap.keySet()) {
                                            // Text fields parsed above take precedence over MDN
                                            // data with the same key, because a key is copied only
                                            // when getData returns null for it.
                                            if (as2Event.getData(s) == null) {
                                                as2Event.setData(s, mdnEvent.getData(s));
                                            }
                                        }

                                        //Also keep the whole MDN event in the event data
                                        as2Event.setData("MDN_EVENT", mdnEvent);
                                    }
                                }
                            } catch (Exception ex) {
                                // Deserialization failures are printed, and the event built so far
                                // is still returned.
                                ex.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return as2Event;
    }

    /**
     * Decides which class names the MDN deserializer may load, accepting the JVM form used for
     * arrays. Leading "[" are stripped, an "L...;" element name is unwrapped, and a primitive
     * element is a single letter.
     */
    private static boolean isAllowedClass(String name) {
        String n = name;
        while (n.startsWith("[")) n = n.substring(1);
        if (n.startsWith("L") && n.endsWith(";")) {
            n = n.substring(1, n.length() - 1);
        } else if (!n.equals(name)) {
            // Reached for an array whose element is not in "L...;" form. "[I" or "[[B" reduce to
            // one letter and pass; anything longer fails.
            return n.length() == 1;
        }
        // Plain or unwrapped names must start with one of these prefixes. "[Ljava.util.HashMap;"
        // becomes "java.util.HashMap" and passes, while a name in any other package is rejected.
        return n.startsWith("com.norsalor.") || n.startsWith("java.lang.") || n.startsWith("java.util.")
                || n.startsWith("java.math.") || n.startsWith("java.time.");
    }

    /**
     * Joins the error texts with "~" and posts them as a writeUTF-framed JSON string to
     * /addToAS2Stats. For example, ["e1","e2"] gives "e1~e2". Returns true only on an answer
     * containing "200 OK".
     */
    public static boolean addToAS2Stats(List<String> errors) {
        boolean success = false;
        try {
            String serverUrl = "http://" + BridgeGateController.getInstance().AS2ServerIP + ":" +
                    BridgeGateController.getInstance().AS2UnsecuredPort;
            serverUrl += (serverUrl.endsWith("/")) ? "addToAS2Stats" : "/addToAS2Stats";

            Log.debug(AS2Connection.class, "Connecting to: " + serverUrl);
            URL url = new URL(serverUrl);
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true );
            con.setDoInput( true );

            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(byteOut)) {

                StringBuilder errorStrings = new StringBuilder();
                // A null list throws here and ends in false. An empty list sends the JSON empty
                // string.
                for (String error : errors) {
                    if (errorStrings.length() > 0) errorStrings.append("~");
                    errorStrings.append(error);
                }

                out.writeUTF(new ObjectMapper().writeValueAsString(errorStrings.toString()));
                out.flush();

                byte[] buf = byteOut.toByteArray();

                con.setRequestProperty("Content-type", "application/octet-stream");
                con.setRequestProperty("Content-length", "" + buf.length);
                try (DataOutputStream dataOut = new DataOutputStream(con.getOutputStream())) {
                    dataOut.write(buf);
                    dataOut.flush();
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    try {
                        String str;
                        while ((str = rd.readLine()) != null) {
                            sb.append(str);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (sb.indexOf("200 OK") > -1) {
                    success = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Posts the same six-byte body as ping to /clearstats at the given address. "200 OK" in the
     * answer means true, and any failure means false.
     */
    public static boolean clearStats(String as2ServerIP, String as2ServerPort) {
        boolean success = false;

        try {
            String serverUrl = "http://" + as2ServerIP + ":" + as2ServerPort;
            serverUrl += (serverUrl.endsWith("/")) ? "clearstats" : "/clearstats";

            Log.debug(AS2Connection.class, "Connecting to: " + serverUrl);
            URL url = new URL(serverUrl);
            URLConnection con = url.openConnection();
            con.setUseCaches(false);
            con.setDoOutput(true );
            con.setDoInput( true );

            try (ByteArrayOutputStream byteOut = new ByteArrayOutputStream(); DataOutputStream out = new DataOutputStream(byteOut)) {

                out.writeChars("\r\n\t");
                out.flush();

                byte[] buf = byteOut.toByteArray();
                con.setRequestProperty("Content-type", "application/octet-stream");
                con.setRequestProperty("Content-length", "" + buf.length);
                try (DataOutputStream dataOut = new DataOutputStream(con.getOutputStream())) {
                    dataOut.write(buf);
                    dataOut.flush();
                }

                StringBuilder sb = new StringBuilder();
                try (BufferedReader rd = new BufferedReader(new InputStreamReader(con.getInputStream()))) {
                    try {
                        String str;
                        while ((str = rd.readLine()) != null) {
                            sb.append(str);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                if (sb.indexOf("200 OK") > -1) {
                    success = true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

}
