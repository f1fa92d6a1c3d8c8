package com.valdador.pwfl.crypt;

import com.google.common.base.Preconditions;

import lombok.experimental.UtilityClass;

import org.jasypt.util.text.BasicTextEncryptor;

/**
 * Util class for data encryption and decryption
 */
@UtilityClass
public final class BasicDataCrypter {

    private static final BasicTextEncryptor encryptor = new BasicTextEncryptor();

    private static final String ENC_PREFIX = "enc:";

    static {
        encryptor.setPassword("CHANGE_ME_ENCRYPTION_PASSWORD");
    }

    /**
     * Check if supplied data is encrypted
     * The encrypted value always starts with {@code enc:} prefix.
     * 
     * @param value to check
     * @return true if encrypted or false otherwise
     */
    public static boolean isEncrypted(String value) {
        return value.startsWith("enc:");
    }

    /**
     * Encrypts data and prepends it with {@code enc:} prefix
     * 
     * @param value to encrypt
     * @return encrypted data with {@code enc:} prefix at the beginning
     */
    public static String encrypt(String value) {
        return ENC_PREFIX + encryptor.encrypt(value);
    }

    /**
     * Decrypts supplied encrypted value. The given value must be prefixed with {@code enc:}
     * 
     * @param encrypted value to decrypt
     * @return decrypted value
     */
    public static String decrypt(String encrypted) {
        return encryptor.decrypt(stripPrefix(encrypted));
    }

    /**
     * Checks if supplied value is encrypted and tries to decrypt it.
     * <p>
     * If provided value is not encrypted then it is returned without any changes
     * </p>
     *
     * @param maybeEncrypted a value that may be encrypted
     * @return decrypted value or unchanged value if it was not encrypted before
     */
    public static String decryptIfNeeded(String maybeEncrypted) {
        return isEncrypted(maybeEncrypted) ? decrypt(maybeEncrypted) : maybeEncrypted;
    }

    private static String stripPrefix(String encrypted) {
        Preconditions.checkArgument(BasicDataCrypter.isEncrypted(encrypted));
        return encrypted.substring(ENC_PREFIX.length());
    }

}
