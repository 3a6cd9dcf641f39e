/*
 * One static hook that maps an encoded key string and a package name to a key string.
 */
package crypto;

public class AppKeyResolver {

    /**
     * Returns the encoded value as given: this build decodes nothing, so the value stays opaque.
     */
    public static String resolve(String encoded, String packageName) {
        return encoded;
    }
}
