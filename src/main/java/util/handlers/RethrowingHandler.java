/*
 * Corruption handler that never recovers: it always throws the exception it receives.
 */
package util.handlers;

import datastore.CorruptionException;
import datastore.CorruptionHandler;
import kotlin.coroutines.Continuation;

public final class RethrowingHandler implements CorruptionHandler {
    @Override
    public Object handleCorruption(CorruptionException exception, Continuation continuation) {
        try {
            throw exception;
        } catch (Throwable th) {
            // The RuntimeException return type only lets this line compile as a throw; rethrow
            // itself never returns.
            throw rethrow(th);
        }
    }

    // Throws the given throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
