/*
 * Parses a name box by checking its id and length and reading the string that follows a 4-byte
 * prefix.
 */
package mp4.metadata;

import java.nio.ByteBuffer;

import org.jaudiotagger.audio.generic.Utils;
import org.jaudiotagger.audio.mp4.atom.AbstractMp4Box;
import org.jaudiotagger.audio.mp4.atom.Mp4BoxHeader;

public class NameBox extends AbstractMp4Box {

    private String name;
    public NameBox(Mp4BoxHeader header, ByteBuffer dataBuffer) {
        this.header = header;
        if(!header.getId().equals("name")) {
            throw new RuntimeException("Unable to process name box because identifier is:" + header.getId());
        }
        // The string starts at offset 4, so the length must be at least 4 and fit in the remaining
        // bytes; a length of exactly 4 reads zero bytes.
        if (header.getDataLength() < 4 || header.getDataLength() > dataBuffer.remaining()) {
            throw new RuntimeException("Unable to process name box because length is:" + header.getDataLength());
        }
        this.dataBuffer = dataBuffer.slice();


        name =  Utils.getString(this.dataBuffer, 4, header.getDataLength() -4, header.getEncoding());

    }

    public String getName() {
       return name;
    }
}
