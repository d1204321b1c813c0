/*
 * Hashes the UTF-8 bytes of the DATA argument with the algorithm named by TYPE and returns the
 * digest in three forms: RAW, lowercase HEX and BASE64.
 */
package com.plugin;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.BaseEncoding;
import com.norsalor.bridgegate.BridgeGateException;
import com.norsalor.bridgegate.localization.LocalizedText;
import com.norsalor.bridgegate.plugin.Iplugin;
import com.norsalor.bridgegate.plugin.PluginBase;
import com.norsalor.bridgegate.plugin.PluginInboundArg;
import com.norsalor.bridgegate.util.TextUtil;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Plugin to create digests (MD5, SHA-1, SHA-256) of the input DATA.
 */
public class DigestPlugin extends PluginBase implements Iplugin {
    private static final String DIGEST_TYPE = "TYPE";
    private static final String INBOUND_DATA = "DATA";

    private static final String RAW = "RAW";
    private static final String HEX = "HEX";
    private static final String BASE64 = "BASE64";

    /**
     * Standard Base64 alphabet with padding, shared by every call.
     */
    private static final BaseEncoding encoder = BaseEncoding.base64();


    @Override
    public HashMap<String, ?> execute(HashMap<String, String> args) throws BridgeGateException {
        // Grab the input argument
        String data = args.get(INBOUND_DATA);
        String digestType = args.get(DIGEST_TYPE);

        try {
            // TYPE goes straight to MessageDigest.getInstance, so any algorithm name the runtime
            // provides works, not only the three offered. An unknown name is rethrown as a
            // BridgeGateException.
            MessageDigest md = MessageDigest.getInstance(digestType);
            byte[] digest = md.digest(data.getBytes(StandardCharsets.UTF_8));

            HashMap<String, String> results = new HashMap<String, String>();
            // RAW decodes the digest bytes as US-ASCII, so bytes of 0x80 and above become the
            // replacement character rather than their own values.
            results.put(RAW, new String(digest, Charsets.US_ASCII));
            // For MD5 the 16 digest bytes give 32 hex characters and 24 Base64 characters; for
            // SHA-256 the 32 bytes give 64 and 44.
            results.put(HEX, TextUtil.getHex(digest).toLowerCase());
            results.put(BASE64, encoder.encode(digest));

            return results;
        } catch(NoSuchAlgorithmException e) {
          throw new BridgeGateException("Could not create digest: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public ArrayList getInboundArgumentNames() {
        // DATA is a free-text argument, and the choices offered for TYPE are MD5, SHA-1 and
        // SHA-256.
        return Lists.newArrayList(new Serializable[] {INBOUND_DATA, new PluginInboundArg(DIGEST_TYPE, Lists.newArrayList("MD5", "SHA-1", "SHA-256"))});
    }

    @Override
    public ArrayList getOutboundMapNames() {
        return Lists.newArrayList(RAW, HEX, BASE64);
    }

    @Override
    public String getPluginDescription() {
        return LocalizedText.getLocalizedString("PLUGIN_MESSAGE_DIGEST_DESCRIPTION");
    }
}
