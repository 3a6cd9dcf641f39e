package datastore;

import kotlin.coroutines.Continuation;

/**
 * Handles CorruptionException thrown by a DataStore.
 */
public interface CorruptionHandler {

    /**
     * Called with the CorruptionException raised while reading the data.
     */
    Object handleCorruption(CorruptionException ex, Continuation continuation);
}
