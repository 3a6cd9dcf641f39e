/*
 * Builds a SingleProcessDataStore from a serializer, an optional producer handler used as the
 * corruption handler, a list of migrations, a coroutine scope and a file supplier. Null arguments
 * other than the handler are rejected before anything is built.
 */
package datastore;

import java.util.List;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.CoroutineScope;
import util.handlers.ProducerHandler;
import util.handlers.RethrowingHandler;

public final class DataStoreFactory {
    public static final DataStoreFactory INSTANCE = new DataStoreFactory();

    private DataStoreFactory() {
    }

    public final DataStore create(Serializer serializer, ProducerHandler producerHandler, List migrations, CoroutineScope scope, final Function0 produceFile) {
        Intrinsics.checkNotNullParameter(serializer, "serializer");
        Intrinsics.checkNotNullParameter(migrations, "migrations");
        Intrinsics.checkNotNullParameter(scope, "scope");
        Intrinsics.checkNotNullParameter(produceFile, "produceFile");
        // A ProducerHandler is stored as a CorruptionHandler here, so it must implement that
        // interface.
        CorruptionHandler corruptionHandler = producerHandler;

        // Without a handler, a RethrowingHandler is used instead.
        if (corruptionHandler == null) {
            corruptionHandler = new RethrowingHandler();
        }
        // All the migrations are wrapped into one initializer, so the store always receives a
        // single-element list.
        List list = CollectionsKt.listOf(DataMigrationInitializer.Companion.getInitializer(migrations));
        return new SingleProcessDataStore(produceFile, serializer, list, corruptionHandler, scope);
    }
}
