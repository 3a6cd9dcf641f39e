/*
 * Keeps its state in one MutableStateFlow that holds UNINITIALIZED, Data, ReadFailedState or
 * FinalState. readIfNeeded replaces the unread states, and valueOf turns a state into a value or
 * an exception. The data flow and updateData both call readIfNeeded first. Only readIfNeeded,
 * updateData and the scope's completion callback write the state. await runs every suspending call
 * to completion on the calling thread, so reads and writes block.
 */
package datastore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CancellationException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.Flow;
import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/**
 * DataStore on one file, used by one process. The first collect (or update) reads the file through
 * the serializer and runs the init tasks; a failed read leaves ReadFailedState, and the next collect
 * reads again. A changed value is written to a scratch file that then replaces the file. Once the
 * scope ends the store is in FinalState: collecting or updating throws its exception.
 */
final class SingleProcessDataStore implements DataStore {
    /**
     * This sentinel is neither Data nor a failure state, so readIfNeeded treats it as unread;
     * valueOf is reached only after it has been replaced.
     */
    private static final State UNINITIALIZED = new State(null) {};

    private final Function0 produceFile;
    private final Serializer serializer;
    private final List initTasks;
    private final CorruptionHandler corruptionHandler;
    private final MutableStateFlow state = StateFlowKt.MutableStateFlow(UNINITIALIZED);
    /**
     * Set by getFile on first use and reused after that.
     */
    private File file;

    private final Flow data = FlowKt.flow((collector, continuation) -> {
        // The read happens when collection starts, not when getData is called. After it, each
        // state goes through valueOf, so a failed or final state makes the collector throw.
        readIfNeeded();
        return FlowKt.emitAll(collector, FlowKt.map(state, (current, c) -> valueOf(current)), continuation);
    });

    SingleProcessDataStore(Function0 produceFile, Serializer serializer, List initTasks, CorruptionHandler corruptionHandler, CoroutineScope scope) {
        this.produceFile = produceFile;
        this.serializer = serializer;
        this.initTasks = initTasks;
        this.corruptionHandler = corruptionHandler;
        // A scope without a Job never moves the store to FinalState.
        Job job = scope.getCoroutineContext().get(Job.Key);
        if (job != null) {
            job.invokeOnCompletion(ex -> {
                // Normal completion passes null, which becomes a CancellationException, so
                // FinalState always has an exception to throw.
                state.setValue(new FinalState(ex != null ? ex : new CancellationException("DataStore scope was cancelled before updateData could complete")));
                return Unit.INSTANCE;
            });
        }
    }

    @Override
    public Flow getData() {
        return data;
    }

    @Override
    public synchronized Object updateData(Function2 transform, Continuation continuation) {
        readIfNeeded();
        // before is kept so that the compareAndSet below replaces only the exact state read here;
        // if the scope ended in the meantime, FinalState stays.
        Object before = state.getValue();
        // This throws when the read failed or the store is final, so transform never runs on those
        // states.
        Object current = valueOf(before);
        Object newData = await(c -> transform.invoke(current, c));
        // An equal result skips both the write and the state change; for example, a transform that
        // returns its input leaves the file untouched.
        if (!Intrinsics.areEqual(current, newData)) {
            // The file is written before the new state is published, so collectors never see a
            // value that is not yet on disk.
            writeData(newData);
            state.compareAndSet(before, new Data(newData));
        }
        return newData;
    }

    private synchronized void readIfNeeded() {
        Object current = state.getValue();
        // Data and FinalState end reading. UNINITIALIZED and ReadFailedState lead to a new read
        // attempt.
        if (current instanceof Data || current instanceof FinalState) {
            return;
        }
        State next;
        try {
            next = new Data(readAndInit());
        } catch (Throwable ex) {
            // Any failure, including one from an init task, is stored rather than thrown; valueOf
            // throws it to whoever reads the state.
            next = new ReadFailedState(ex);
        }
        // a scope that ended meanwhile keeps its FinalState
        state.compareAndSet(current, next);
    }

    private Object readAndInit() throws IOException {
        // A one-element array lets the api lambda below replace the data being migrated.
        Object[] data = {readDataOrHandleCorruption()};
        // What the init tasks migrate through: each transform changes the data read, and a change is written.
        DataMigration api = (transform, continuation) -> {
            Object newData = await(c -> transform.invoke(data[0], c));
            // Only a changed value is written, so a migration that returns its input costs no
            // write.
            if (!Intrinsics.areEqual(data[0], newData)) {
                writeData(newData);
                data[0] = newData;
            }
            return newData;
        };
        // Any exception from an init task ends readAndInit, and readIfNeeded records it as
        // ReadFailedState.
        for (Object task : initTasks) {
            await(c -> ((Function2) task).invoke(api, c));
        }
        return data[0];
    }

    private Object readDataOrHandleCorruption() throws IOException {
        try {
            return readData();
        } catch (CorruptionException ex) {
            // The handler's replacement is written back at once, so the corrupt file is not read
            // again.
            Object newData = await(c -> corruptionHandler.handleCorruption(ex, c));
            writeData(newData);
            return newData;
        }
    }

    private Object readData() throws IOException {
        // try-with-resources closes the stream whether the serializer returns or throws.
        try (FileInputStream input = new FileInputStream(getFile())) {
            return await(c -> {
                try {
                    return serializer.readFrom(input, c);
                } catch (CorruptionException ex) {
                    // The exception is rethrown unwrapped, so it passes through await unchanged
                    // and reaches readDataOrHandleCorruption's catch.
                    throw rethrow(ex);
                }
            });
        } catch (FileNotFoundException ex) {
            // A missing file yields the serializer's default value. A file that exists but cannot
            // be opened is an error.
            if (getFile().exists()) {
                throw ex;
            }
            return serializer.getDefaultValue();
        }
    }

    private void writeData(Object newData) {
        // The scratch file sits beside the target, so the move below stays on one file system.
        File scratch = new File(getFile().getPath() + ".tmp");
        // Parent directories are created first, because FileOutputStream does not create them.
        getFile().getAbsoluteFile().getParentFile().mkdirs();
        try {
            try (FileOutputStream output = new FileOutputStream(scratch)) {
                await(c -> serializer.writeTo(newData, output, c));
            }
            // The output stream is closed before the move. ATOMIC_MOVE lets readers see either the
            // old file or the whole new one, never a partial write.
            Files.move(scratch.toPath(), getFile().toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            // IOException is rethrown unchecked, since writeData declares no exceptions.
            throw rethrow(ex);
        }
    }

    private File getFile() {
        // produceFile runs only until it first succeeds; its file is then kept for the life of the
        // store.
        if (file == null) {
            file = (File) produceFile.invoke();
        }
        return file;
    }

    private static Object valueOf(Object current) {
        if (current instanceof ReadFailedState) {
            // The failure states become exceptions here, so getData collectors and updateData see
            // the stored cause.
            throw rethrow(((ReadFailedState) current).getReadException());
        }
        if (current instanceof FinalState) {
            throw rethrow(((FinalState) current).getFinalException());
        }
        // Every other state is cast to Data, so callers must run readIfNeeded first.
        return ((Data) current).value;
    }

    /**
     * Runs one suspending call (serializer, handler, transform, init task) to its end on this thread;
     * what it throws is thrown on unchanged.
     */
    private static Object await(Function1<Continuation, Object> call) {
        try {
            // runBlocking with an empty context runs its own event loop on this thread and returns
            // only when the call has finished.
            return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> call.invoke(continuation));
        } catch (InterruptedException ex) {
            // runBlocking declares InterruptedException, and it is rethrown unchecked.
            throw rethrow(ex);
        }
    }

    // Throws the given throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as it is; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }

    private static final class Data extends State {
        final Object value;

        Data(Object value) {
            super(null);
            this.value = value;
        }
    }
}
