/*
 * Two static helpers used together: readKey loads the private key from a PEM stream, and signUrl
 * uses that key with the key pair id to add a time-limited signature to a URL.
 */
package crypto;

import com.amazonaws.auth.PEM;
import com.amazonaws.services.cloudfront.CloudFrontUrlSigner;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;

/**
 * Signs download URLs for the CDN with a canned policy (query parameters Expires, Signature and
 * Key-Pair-Id).
 */
public class UrlSigner {

    public static String signUrl(String url, String keyPairId, PrivateKey privateKey, Date expires) {
        // With a canned policy the expiry time is the only condition that the signature carries.
        return CloudFrontUrlSigner.getSignedURLWithCannedPolicy(url, keyPairId, privateKey, expires);
    }

    /** Reads a PEM private key and closes the stream. */
    public static PrivateKey readKey(InputStream in) throws InvalidKeySpecException, IOException {
        try {
            return PEM.readPrivateKey(in);
        } finally {
            // Closing in finally releases the stream even when parsing fails.
            in.close();
        }
    }
}
