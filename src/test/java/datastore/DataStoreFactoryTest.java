package datastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.FlowKt;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import util.handlers.ProducerHandler;

public class DataStoreFactoryTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Stores a string as "v:" + text; anything else in the file is corrupt. */
    static final Serializer TEXT = new Serializer() {
        @Override
        public Object getDefaultValue() {
            return "none";
        }

        @Override
        public Object readFrom(InputStream input, Continuation continuation) throws CorruptionException {
            String text;
            try {
                text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            } catch (IOException ex) {
                throw new CorruptionException("unreadable", ex);
            }
            if (!text.startsWith("v:")) {
                throw new CorruptionException("not a value: " + text, null);
            }
            return text.substring(2);
        }

        @Override
        public Object writeTo(Object value, OutputStream output, Continuation continuation) {
            try {
                output.write(("v:" + value).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
            return Unit.INSTANCE;
        }
    };

    private final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(JobKt.Job(null));

    private File file() {
        return new File(folder.getRoot(), "prefs/settings.pb");
    }

    private DataStore create(ProducerHandler handler, List migrations) {
        return DataStoreFactory.INSTANCE.create(TEXT, handler, migrations, scope, this::file);
    }

    static Object read(DataStore store) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> FlowKt.first(store.getData(), c));
    }

    static Object update(DataStore store, Function2 transform) throws InterruptedException {
        return BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> store.updateData(transform, c));
    }

    @Test
    public void missingFileGivesDefaultAndUpdateIsReadBackByANewStore() throws Exception {
        DataStore store = create(null, Collections.emptyList());
        assertEquals("none", read(store));

        assertEquals("none!", update(store, (data, c) -> data + "!"));
        assertEquals("none!", read(store));
        assertEquals("v:none!", Files.readString(file().toPath()));
        assertEquals("none!", read(create(null, Collections.emptyList())));
    }

    @Test
    public void producerHandlerReplacesCorruptFile() throws Exception {
        Files.createDirectories(file().getParentFile().toPath());
        Files.writeString(file().toPath(), "garbage");
        DataStore store = create(new ProducerHandler(ex -> "fresh"), Collections.emptyList());

        assertEquals("fresh", read(store));
        assertEquals("v:fresh", Files.readString(file().toPath()));
    }

    @Test
    public void rethrowingHandlerFailsTheCollectAndALaterCollectReadsAgain() throws Exception {
        Files.createDirectories(file().getParentFile().toPath());
        Files.writeString(file().toPath(), "garbage");
        DataStore store = create(null, Collections.emptyList());

        CorruptionException ex = assertThrows(CorruptionException.class, () -> read(store));
        assertEquals("not a value: garbage", ex.getMessage());
        assertThrows(CorruptionException.class, () -> update(store, (data, c) -> data));

        Files.writeString(file().toPath(), "v:mended");
        assertEquals("mended", read(store));
    }

    @Test
    public void migrationsApplyInOrderBeforeTheFirstValue() throws Exception {
        Function2 addA = (data, c) -> data + "A";
        Function2 addB = (data, c) -> data + "B";
        DataStore store = create(null, Arrays.asList(addA, addB));

        assertEquals("noneAB", read(store));
        assertEquals("v:noneAB", Files.readString(file().toPath()));
    }

    @Test
    public void endedScopeLeavesTheStoreFinal() throws Exception {
        DataStore store = create(null, Collections.emptyList());
        assertEquals("none", read(store));

        CoroutineScopeKt.cancel(scope, null);
        assertThrows(CancellationException.class, () -> read(store));
        assertThrows(CancellationException.class, () -> update(store, (data, c) -> data + "!"));
    }
}
