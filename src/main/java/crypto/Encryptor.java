/*
 * Wraps an RSA public key read once from Base64 X.509 text and encrypts byte arrays with it using
 * PKCS#1 v1.5 padding.
 */
package crypto;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption with a service's public key (Base64 of its X.509 encoding).
 */
public class Encryptor {

    private final PublicKey key;

    public Encryptor(String key) throws GeneralSecurityException {
        // Bad Base64 or key bytes fail here, at construction, so a built Encryptor always holds a
        // parsed key.
        this.key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
    }

    public byte[] encrypt(byte[] data) {
        try {
            // A new Cipher per call avoids shared cipher state between calls; input longer than
            // the key size minus 11 bytes fails and comes out as IllegalStateException.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RSA encryption failed", e);
        }
    }
}
