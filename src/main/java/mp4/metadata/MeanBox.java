package mp4.metadata;

import java.nio.ByteBuffer;

import q3.i_2;

/**
 * Mean box holding a reverse-domain-name string.
 */
public class MeanBox extends t3.a_2 {

    private String mean;

    public MeanBox(t3.c_2 header, ByteBuffer dataBuffer) {
        this.a = header;
        if(!header.e().equals("mean")) {
            throw new RuntimeException("Unable to process data box because identifier is:" + header.e());
        }
        // The string is read from offset 4, so header.a() must be at least 4 and no larger than
        // the bytes remaining.
        if (header.a() < 4 || header.a() > dataBuffer.remaining()) {
            throw new RuntimeException("Unable to process mean box because length is:" + header.a());
        }
        this.b = dataBuffer.slice();
        mean =  i_2.p(this.b, 4, header.a() -4, header.b());
    }

    public String getMean() {
        return mean;
    }

}
