package datastore;

import java.io.InputStream;
import java.io.OutputStream;
import kotlin.coroutines.Continuation;

/**
 * Serializer to use for serializing/deserializing between data objects and bytes.
 */

public interface Serializer {
    /**
     * Default value of the data.
     */
    Object getDefaultValue();

    /**
     * Reads a new instance of the data from an input stream.
     * <p>
     * Throws: [CorruptionException] when deserialization fails.
     */
    Object readFrom(InputStream input, Continuation continuation) throws CorruptionException;

    /**
     * Writes the data to the given output stream.
     */
    Object writeTo(Object potentialProto, OutputStream output, Continuation continuation);

}
