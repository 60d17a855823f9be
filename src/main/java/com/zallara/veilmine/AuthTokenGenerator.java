package com.zallara.veilmine;

import java.security.SecureRandom;
import java.util.Base64;

public final class AuthTokenGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    private AuthTokenGenerator() {
    }

    /**
     * 24 random bytes as URL-safe Base64 without padding: 32 letters, digits, '_' and '-'.
     */
    public static String generate() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
