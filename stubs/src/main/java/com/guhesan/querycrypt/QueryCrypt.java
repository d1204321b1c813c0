/*
 * Stand-in for the QueryCrypt library (not served by Maven Central), written from the calls the
 * web application makes: encrypt turns a query string into one opaque "eq" parameter with a key
 * kept in the user's session, and decrypt reads it back into its parameters.
 */
package com.guhesan.querycrypt;

import com.guhesan.querycrypt.beans.RequestParameterObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class QueryCrypt {

    public static final String PARAM = "eq";
    private static final String KEY = QueryCrypt.class.getName() + ".key";
    private static final QueryCrypt INSTANCE = new QueryCrypt();
    private static final SecureRandom RANDOM = new SecureRandom();

    public static QueryCrypt getInstance() {
        return INSTANCE;
    }

    /** Returns "eq=..." holding the query (name=value pairs joined by '&') encrypted. */
    public static String encrypt(HttpServletRequest request, String query) {
        try {
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(request.getSession(true)), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(query.getBytes(StandardCharsets.UTF_8));
            byte[] all = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            return PARAM + "=" + Base64.getUrlEncoder().withoutPadding().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The parameters of the request's "eq" value; none when it has no such value, or when the
     * value was not made with this session's key.
     */
    public static RequestParameterObject decrypt(HttpServletRequest request) {
        RequestParameterObject result = new RequestParameterObject();
        String value = request.getParameter(PARAM);
        HttpSession session = request.getSession(false);
        if (value == null || session == null || session.getAttribute(KEY) == null) {
            return result;
        }
        try {
            byte[] all = Base64.getUrlDecoder().decode(value);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(session), new GCMParameterSpec(128, all, 0, 12));
            String query = new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.getParameterMap().put(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // tampered or stale: no parameters
        }
        return result;
    }

    private static synchronized SecretKey key(HttpSession session) throws GeneralSecurityException {
        SecretKey key = (SecretKey) session.getAttribute(KEY);
        if (key == null) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            key = generator.generateKey();
            session.setAttribute(KEY, key);
        }
        return key;
    }
}
