package example;

import app.compat.SuppressingHandler;
import app.delegate.DelegatingIndex;
import datastore.DataStore;
import datastore.DataStoreFactory;
import datastore.Serializer;
import index.Key;
import index.Record;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.JobKt;
import kotlinx.coroutines.flow.FlowKt;
import mp4.metadata.DataBox;
import mp4.metadata.MeanBox;
import mp4.metadata.NameBox;
import org.jaudiotagger.audio.mp4.atom.Mp4BoxHeader;
import store.Store;

/** Calls each library part once and prints what it returned. */
public class LibraryExample {
    public static void main(String[] args) throws Exception {
        // A file-backed DataStore of one string
        Serializer text = new Serializer() {
            public Object getDefaultValue() {
                return "(default)";
            }

            public Object readFrom(InputStream input, Continuation continuation) {
                try {
                    return new String(input.readAllBytes(), StandardCharsets.UTF_8);
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }

            public Object writeTo(Object value, OutputStream output, Continuation continuation) {
                try {
                    output.write(value.toString().getBytes(StandardCharsets.UTF_8));
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
                return Unit.INSTANCE;
            }
        };
        File file = new File(Files.createTempDirectory("datastore").toFile(), "example.txt");
        CoroutineScope scope = CoroutineScopeKt.CoroutineScope(JobKt.Job(null));
        DataStore store = DataStoreFactory.INSTANCE.create(text, null, Collections.emptyList(), scope, () -> file);
        System.out.println("datastore first read: " + BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> FlowKt.first(store.getData(), c)));
        System.out.println("datastore updateData: " + BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> store.updateData((value, c2) -> "ringtone_a", c)));
        System.out.println("datastore read again: " + BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> FlowKt.first(store.getData(), c)));
        System.out.println("datastore file holds: " + Files.readString(file.toPath()));
        CoroutineScopeKt.cancel(scope, null);

        // MP4 atoms from a buffer (data: type 1 = text, after version/flags and 4 reserved bytes)
        Mp4BoxHeader dataHeader = new Mp4BoxHeader("data");
        dataHeader.setLength(8 + 14);
        ByteBuffer data = ByteBuffer.allocate(14).putInt(1).putInt(0).put("Bells!".getBytes());
        System.out.println("DataBox text: " + new DataBox(dataHeader, data.flip()).getText());
        Mp4BoxHeader meanHeader = new Mp4BoxHeader("mean");
        meanHeader.setLength(8 + 20);
        System.out.println("MeanBox mean: " + new MeanBox(meanHeader, ByteBuffer.wrap("\0\0\0\0com.apple.iTunes".getBytes())).getMean());
        Mp4BoxHeader nameHeader = new Mp4BoxHeader("name");
        nameHeader.setLength(8 + 12);
        System.out.println("NameBox name: " + new NameBox(nameHeader, ByteBuffer.wrap("\0\0\0\0iTunNORM".getBytes())).getName());

        // An index handing every call to a caller's store
        Record record = new Record() {
            public String toString() {
                return "record-1";
            }
        };
        List<Record> records = Arrays.asList(record);
        DelegatingIndex index = new DelegatingIndex();
        index.setStore(new Store() {
            public Record find(Key key, String name) {
                return name.equals(record.toString()) ? record : null;
            }

            public int count() {
                return records.size();
            }

            public void remove(Record r) {
            }

            public Iterator iterator() {
                return records.iterator();
            }

            public List list(Key key) {
                return records;
            }

            public boolean isEmpty() {
                return records.isEmpty();
            }
        });
        System.out.println("DelegatingIndex count: " + index.count() + ", find: " + index.find(null, "record-1") + ", isEmpty: " + index.isEmpty());

        // A suppressed exception recorded on its cause
        Throwable cause = new IllegalStateException("cause");
        new SuppressingHandler().addSuppressed(cause, new RuntimeException("suppressed one"));
        System.out.println("SuppressingHandler suppressed: " + Arrays.toString(cause.getSuppressed()));
    }
}
