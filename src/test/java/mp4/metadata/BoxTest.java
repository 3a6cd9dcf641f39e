package mp4.metadata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.ByteBuffer;
import java.util.Arrays;
import org.jaudiotagger.audio.mp4.atom.Mp4BoxHeader;
import org.junit.Test;

public class BoxTest {
    static Mp4BoxHeader header(String id, int dataLength) {
        Mp4BoxHeader header = new Mp4BoxHeader(id);
        header.setLength(Mp4BoxHeader.HEADER_LENGTH + dataLength);
        return header;
    }

    /** A data atom body: version 0, the type in bytes 1-3, four reserved bytes, then the payload. */
    static ByteBuffer data(int type, byte... payload) {
        ByteBuffer buffer = ByteBuffer.allocate(8 + payload.length);
        buffer.putInt(type).putInt(0).put(payload).flip();
        return buffer;
    }

    @Test
    public void readsTextMeanAndName() {
        assertEquals("Hello", new DataBox(header("data", 13), data(1, "Hello".getBytes())).getText());
        ByteBuffer mean = ByteBuffer.wrap("\0\0\0\0com.apple.iTunes".getBytes());
        assertEquals("com.apple.iTunes", new MeanBox(header("mean", 20), mean).getMean());
        ByteBuffer name = ByteBuffer.wrap("\0\0\0\0iTunNORM".getBytes());
        assertEquals("iTunNORM", new NameBox(header("name", 12), name).getName());
    }

    @Test
    public void readsImplicitPairsAndCoverArt() {
        DataBox implicit = new DataBox(header("data", 13), data(0, (byte) 0, (byte) 3, (byte) 0, (byte) 12, (byte) 9));
        assertEquals(Arrays.asList((short) 3, (short) 12), implicit.getValues());
        assertEquals("3/12", implicit.getText());
        assertEquals("JFIF", new DataBox(header("data", 12), data(13, "JFIF".getBytes())).getText());
    }

    @Test
    public void readsIntegerFromTheBufferPositionWithoutMovingIt() {
        ByteBuffer buffer = ByteBuffer.allocate(13);
        buffer.put((byte) 99).put(data(21, (byte) 1, (byte) 2)).position(1);
        DataBox box = new DataBox(header("data", 10), buffer);

        assertEquals("258", box.getText());
        assertArrayEquals(new byte[] {1, 2}, box.getImageData());
        assertEquals(Arrays.asList((short) 258), box.getValues());
        assertEquals(1, buffer.position());
    }

    @Test
    public void wrongIdentifierOrLengthThrows() {
        ByteBuffer text = data(1, "Hi".getBytes());
        assertThrows(RuntimeException.class, () -> new DataBox(header("mean", 10), text));
        assertThrows(RuntimeException.class, () -> new DataBox(header("data", 11), text));
        assertThrows(RuntimeException.class, () -> new DataBox(header("data", 7), text));
        assertThrows(RuntimeException.class, () -> new MeanBox(header("name", 6), text));
        assertThrows(RuntimeException.class, () -> new MeanBox(header("mean", 3), text));
        assertThrows(RuntimeException.class, () -> new NameBox(header("data", 6), text));
        assertThrows(RuntimeException.class, () -> new NameBox(header("name", 11), text));
    }
}
