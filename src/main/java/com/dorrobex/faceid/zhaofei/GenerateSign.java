/*
 * Produces a signature string: an HMAC-SHA1 of a query-style string keyed by the secret, with that
 * string appended, all Base64-encoded. A receiver with the same secret recomputes the HMAC over
 * the trailing bytes and compares it with the first 20 bytes.
 */
package com.dorrobex.faceid.zhaofei;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class GenerateSign {
    /** Base64 of HMAC-SHA1(secret, raw) followed by raw = a=apiKey&b=expireTime&c=currentTime&d=random. */
    public static String appSign(String apiKey, String secret, long currentTime, long expireTime) {
        // A fresh random nonce per call, so two signs made with the same times still differ.
        int rdm = Math.abs(new Random().nextInt());
        String raw = "a=" + apiKey + "&b=" + expireTime + "&c=" + currentTime + "&d=" + rdm;
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            byte[] rawBytes = raw.getBytes(StandardCharsets.UTF_8);
            byte[] hmac = mac.doFinal(rawBytes);
            // The 20-byte HMAC-SHA1 digest comes first and the raw bytes follow, so a reader
            // splits the decoded bytes at offset 20 to recover raw.
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(hmac.length + rawBytes.length).put(hmac).put(rawBytes).array());
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
