package datastore;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Applies a transform to the stored data.
 */
public interface DataMigration {
    /**
     * Applies the given transform to the current data.
     */
    Object migrate(Function2 current, Continuation continuation);

}
