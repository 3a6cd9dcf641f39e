/*
 * Checks that SuppressingHandler.addSuppressed attaches the second throwable to the first, leaving
 * it as the cause's only suppressed exception.
 */
package app.compat;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SuppressingHandlerTest {
    @Test
    public void recordsTheExceptionAsSuppressedOnTheCause() {
        Throwable cause = new IllegalStateException("cause");
        Throwable ex = new RuntimeException("later");

        new SuppressingHandler().addSuppressed(cause, ex);

        assertArrayEquals(new Throwable[] {ex}, cause.getSuppressed());
    }
}
