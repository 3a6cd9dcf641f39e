package util.handlers;

import D2.d_2;

/**
 * Rethrows the given exception unchanged, checked or not; a null one surfaces as
 * NullPointerException.
 */
public final class RethrowingHandler implements H.b_2 {
    @Override
    public Object a(H.a_2 exception, d_2 continuation) {
        try {
            throw exception;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Throws the given throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
