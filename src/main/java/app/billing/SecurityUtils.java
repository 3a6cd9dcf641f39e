/*
 * Verifies purchase signatures with an RSA public key, and encrypts or decrypts text with AES
 * under a key taken from a password; decode passes its value through unchanged. verifyPurchase
 * works on its own. encrypt and decrypt both build their Cipher through cipher, so a given
 * password always yields the same key. A string made by encrypt can be read back only by decrypt
 * with that same password.
 */
package app.billing;

import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecurityUtils {

    /**
     * Returns the encoded value as given: this build decodes nothing, so the value stays opaque.
     */
    public static String decode(String encoded) {
        return encoded;
    }

    /**
     * True when signature is the SHA1withRSA signature of signedData under the Base64 X.509
     * public key. Empty arguments and undecodable signatures give false; a key that is not a valid
     * RSA public key throws IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        // An empty argument returns false before any key work, so a missing signature never
        // reaches the verifier.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key;
        try {
            // The key string is Base64 of an X.509 SubjectPublicKeyInfo. Bad Base64 raises
            // IllegalArgumentException, which is caught below together with an invalid key spec.
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
        } catch (IllegalArgumentException | InvalidKeySpecException e) {
            throw new IOException("Invalid key specification: " + e);
        } catch (GeneralSecurityException e) {
            // generatePublic throws only InvalidKeySpecException, so whatever reaches this branch
            // comes from getInstance finding no RSA KeyFactory, and it is rethrown unchecked.
            throw new RuntimeException(e);
        }
        try {
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data is checked as its UTF-8 bytes, so it must be passed exactly as it was
            // signed.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            // A signature that is not Base64, or a verifier failure, counts as not verified rather
            // than as an error.
            return false;
        }
    }

    /** AES with a key derived from password; the result is Base64. */
    public static String encrypt(String text, String password) {
        try {
            // NO_WRAP keeps the Base64 on one line; decrypt decodes it with the same flag.
            return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, password).doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Reverses encrypt; a wrong password or damaged text throws. */
    public static String decrypt(String encrypted, String password) throws GeneralSecurityException {
        return new String(cipher(Cipher.DECRYPT_MODE, password).doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String password) throws GeneralSecurityException {
        // The key is the first 16 bytes of the SHA-256 digest of the password's UTF-8 bytes, which
        // gives AES-128. ECB takes no IV, so decrypt needs only the password and the text.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, 0, 16, "AES"));
        return cipher;
    }
}
