package datastore;

import kotlin.jvm.internal.Intrinsics;

/**
 * Holds the exception from a failed read, as a State; the constructor rejects a null exception.
 */
final class ReadFailedState extends State {

    private final Throwable readException;

    public ReadFailedState(Throwable readException) {
        super(null);
        Intrinsics.checkNotNullParameter(readException, "readException");
        this.readException = readException;
    }

    public final Throwable getReadException() {
        return this.readException;
    }
}
