/*
 * Wraps a public-key cipher and turns each card field into Base64 ciphertext before it is sent.
 * Every Encryptor it makes shares the same cipher.
 */
package payment.lib;

import android.util.Base64;

/**
 * Encrypts card fields with the service's public key before they are sent.
 */
public class CardCrypto {

    /**
     * Encrypts one value; the result is Base64 text.
     */
    public static class Encryptor {
        private final crypto.Encryptor cipher;

        /**
         * Package-private, so outside code gets one only through createEncryptor.
         */
        Encryptor(crypto.Encryptor cipher) {
            this.cipher = cipher;
        }

        public String encrypt(String value) {
            // The value is encrypted as UTF-8 bytes; NO_WRAP keeps the output on one line with no
            // line breaks.
            return Base64.encodeToString(cipher.encrypt(value.getBytes(java.nio.charset.StandardCharsets.UTF_8)), Base64.NO_WRAP);
        }
    }

    private final crypto.Encryptor cipher;

    public CardCrypto(crypto.Encryptor cipher) {
        this.cipher = cipher;
    }

    public CardCrypto.Encryptor createEncryptor() {
        return new Encryptor(cipher);
    }
}
