package mp4.metadata;

import java.nio.ByteBuffer;

import q3.i_2;

/**
 * Box whose name string is read from offset 4 of the slice; the constructor throws unless the
 * identifier is "name".
 */
public class NameBox extends t3.a_2 {

    private String name;
    public NameBox(t3.c_2 header, ByteBuffer dataBuffer) {
        this.a = header;
        if(!header.e().equals("name")) {
            throw new RuntimeException("Unable to process name box because identifier is:" + header.e());
        }
        if (header.a() < 4 || header.a() > dataBuffer.remaining()) {
            throw new RuntimeException("Unable to process name box because length is:" + header.a());
        }
        this.b = dataBuffer.slice();


        name =  i_2.p(this.b, 4, header.a() -4, header.b());

    }

    public String getName() {
       return name;
    }
}
