/*
 * A checked exception that carries only a message, used when an index change fails.
 */
package index;

/**
 * Thrown when an index cannot carry out a change.
 */
public class IndexException extends Exception {
    public IndexException(String message) {
        super(message);
    }
}
