package mp4.metadata;

import java.nio.ByteBuffer;

import org.jaudiotagger.audio.generic.Utils;
import org.jaudiotagger.audio.mp4.atom.AbstractMp4Box;
import org.jaudiotagger.audio.mp4.atom.Mp4BoxHeader;

/**
 * Mean box holding a reverse-domain-name string.
 */
public class MeanBox extends AbstractMp4Box {

    private String mean;

    public MeanBox(Mp4BoxHeader header, ByteBuffer dataBuffer) {
        this.header = header;
        if(!header.getId().equals("mean")) {
            throw new RuntimeException("Unable to process data box because identifier is:" + header.getId());
        }
        // The string is read from offset 4, so header.getDataLength() must be at least 4 and no larger than
        // the bytes remaining.
        if (header.getDataLength() < 4 || header.getDataLength() > dataBuffer.remaining()) {
            throw new RuntimeException("Unable to process mean box because length is:" + header.getDataLength());
        }
        this.dataBuffer = dataBuffer.slice();
        mean =  Utils.getString(this.dataBuffer, 4, header.getDataLength() -4, header.getEncoding());
    }

    public String getMean() {
        return mean;
    }

}
