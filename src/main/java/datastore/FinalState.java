/*
 * Holds the exception a store ended with, as a State; the constructor rejects a null exception.
 */
package datastore;

import kotlin.jvm.internal.Intrinsics;

final class FinalState extends State {

    private final Throwable finalException;

    public FinalState(Throwable finalException) {
        super(null);
        Intrinsics.checkNotNullParameter(finalException, "finalException");
        this.finalException = finalException;
    }

    public final Throwable getFinalException() {
        return this.finalException;
    }
}
