/*
 * A companion holder with one factory that turns a list of migrations into an init task for
 * SingleProcessDataStore's initTasks. The task runs every migration through the api it is given
 * and returns Unit.
 */
package datastore;

import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

/**
 * Folds the migrations into the one init task that a store runs before its first value.
 */
public final class DataMigrationInitializer {
    public static final Companion Companion = new Companion();

    private DataMigrationInitializer() {
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Returns the init task: called with the store's DataMigration, it hands each migration
         * transform (a suspending Function2 from the current data to the new data) to migrate, in
         * list order. The store's migrate returns without suspending, so the calls follow one another.
         */
        public final Function2 getInitializer(List migrations) {
            return (api, continuation) -> {
                // Migrations run in list order, each seeing the data that the previous one left.
                // An exception from one stops the rest and leaves the init task.
                for (Object migration : migrations) {
                    ((DataMigration) api).migrate((Function2) migration, (Continuation) continuation);
                }
                return Unit.INSTANCE;
            };
        }
    }
}
