package com.valdador.pwfl.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import org.springframework.stereotype.Component;

/**
 * Keys that grant access to one object (a process, an activity) without a rights check: the
 * SHA-256 of the object's id with a secret of this running instance, so a key is valid only until
 * the next restart and cannot be made without the secret.
 */
@Component
public class ShaKey {

    private final byte[] secret = new byte[32];

    public ShaKey() {
        new SecureRandom().nextBytes(secret);
    }

    public String get(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(secret);
            digest.update(String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether the key is the one made for the value; a null key is never correct.
     */
    public boolean isCorrect(String key, String value) {
        return key != null && MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8),
                get(value).getBytes(StandardCharsets.UTF_8));
    }
}
