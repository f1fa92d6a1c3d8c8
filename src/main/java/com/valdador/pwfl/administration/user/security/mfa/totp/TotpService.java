/*
 * Creates and checks time-based one-time password secrets. Secrets are generated in Base32 and
 * stored encrypted with TextCipher; they are decrypted only to build an otpauth provisioning URI
 * or to verify a submitted code.
 */
package com.valdador.pwfl.administration.user.security.mfa.totp;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.talrarex.security.TextCipher;
import com.valdador.pwfl.administration.user.User;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jboss.aerogear.security.otp.Totp;
import org.jboss.aerogear.security.otp.api.Base32;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class TotpService {

    public String generateSecretEncrypted() throws Exception {
        return TextCipher.encrypt(Base32.random());
    }

    public String generateProvisioningUri(User user, String issuer, String secret) throws Exception {

        if (StringUtils.isBlank(secret)) {
            throw new IllegalStateException("User does not have a TOTP secret set");
        }

        // Falls back to the username only when email is null, not when it is blank.
        String account = (user.getEmail() != null) ? user.getEmail() : user.getUserName();
        // Issuer serves as both label prefix and query parameter; the secret is decrypted to plain
        // Base32, the form authenticator apps read.
        return String.format(
                "otpauth://totp/%s:%s?secret=%s&issuer=%s",
                urlEncode(issuer),
                urlEncode(account),
                TextCipher.decrypt(secret),
                urlEncode(issuer)
        );
    }

    private static String urlEncode(String value) throws UnsupportedEncodingException {
        // URLEncoder turns spaces into '+', which becomes %20, so "My App" encodes as My%20App.
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name()).replace("+", "%20");
    }

    public boolean validateCodeForUser(final String code, final User user) {
        if (user == null || StringUtils.isBlank(user.getMfaSecret())) {
            return false;
        }
        return validateCode(code, user.getMfaSecret());
    }

    public boolean validateCode(final String code, final String secret) {
        if (StringUtils.isBlank(code) || StringUtils.isBlank(secret)) {
            return false;
        }
        // Any decryption or verification error is logged and counted as a wrong code, so callers
        // only ever get true or false.
        try {
            Totp totp = new Totp(TextCipher.decrypt(secret));
            return totp.verify(code);
        } catch (Exception e) {
            log.error("Error validating TOTP code", e);
            return false;
        }
    }
}
