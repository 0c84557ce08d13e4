package com.tormevex.base.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The inverse of what the book server applies to book details and encrypted chapters: AES
 * (ECB, PKCS5 padding) with the app's fixed key, sent as Base64.
 */
public class EncryptUtil {
    public static final byte[] KEY = "tbook-reader-key".getBytes(StandardCharsets.US_ASCII);

    /** Base64 to the raw bytes, one char per byte (ISO-8859-1), as decrypt takes them. */
    public static String decodeBase64(String data) {
        return new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.ISO_8859_1);
    }

    public static String decrypt(String data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        return new String(cipher.doFinal(data.getBytes(StandardCharsets.ISO_8859_1)), StandardCharsets.UTF_8);
    }
}
