package com.tormevex.a;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** The request token: an MD5 hex digest over the package, the key and the salt. */
public class TokenUtil {
    public static String getToken(Context context, String prefix, String k, String salt) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((context.getPackageName() + prefix + k + salt).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest)
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
