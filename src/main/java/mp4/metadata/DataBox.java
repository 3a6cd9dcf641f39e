package mp4.metadata;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import q3.i_2;

/**
 * Implementation of Data Atom
 *
 */
public class DataBox extends t3.a_2 {
    /**
     * Values when type is implicit or an integer
     */
    private List values;

    /**
     * Value as string
     */
    private String text;

    private int dataType;

    /**
     * Raw bytes when the type is an integer
     */
    private byte[] imageData;

    public DataBox(t3.c_2 header, ByteBuffer dataBuffer) {
        this.a = header;
        if(!header.e().equals("data")) {
            throw new RuntimeException("Unable to process data box because identifier is:" + header.e());
        }
        if (header.a() < 8 || header.a() > dataBuffer.remaining()) {
            throw new RuntimeException("Unable to process data box because length is:" + header.a());
        }
        // The slice starts at dataBuffer's current position and keeps its own position, so the
        // offsets below count from there and dataBuffer is not moved.
        this.b = dataBuffer.slice();

        // A type that matches none of the branches below leaves text, values and imageData all
        // null.
        dataType= i_2.e(this.b,1, 3);

        if (dataType== I3.b_2.TEXT.getFileClassId()) {
            text =  i_2.p(this.b, 8, header.a() -8, header.b());
        }else if (dataType== I3.b_2.IMPLICIT.getFileClassId()) {
            values = new ArrayList();
            // Reads byte pairs from offset 8. For header.a() = 16 that gives 4 values, at 8-9,
            // 10-11, 12-13 and 14-15; an odd trailing byte is skipped.
            for(int i=0;i<(header.a() /2)-4;i++) {
                values.add(i_2.l(this.b,(i * 2) + 8, (i * 2) + 9));
            }

            StringBuffer sb = new StringBuffer();
            ListIterator li = values.listIterator();
            while(li.hasNext()) {
                sb.append(li.next());
                if(li.hasNext()) {
                    sb.append("/");
                }
            }
            text = sb.toString();
        } else if ( dataType== I3.b_2.INTEGER.getFileClassId()) {
            text = "" + i_2.e(this.b, 8, header.a() - 1);

            // Copies header.a() - 8 bytes starting 8 past dataBuffer's position. The casts to
            // Buffer keep position(int) linkable on older runtimes.
            imageData = new byte[header.a() - 8];
            int position = dataBuffer.position();
            ((Buffer) dataBuffer).position(position+8);
            dataBuffer.get(imageData);
            ((Buffer) dataBuffer).position(position); // restore the original position

            values = new ArrayList();
            for(int i=0;i<(header.a() /2)-4;i++) {
                values.add(i_2.l(this.b,(i * 2) + 8, (i * 2) + 9));
            }

        } else if ( dataType== I3.b_2.COVERART_JPEG.getFileClassId()) {
            text = i_2.p(this.b, 8, header.a() - 8, header.b());
        }
    }

    public byte[] getImageData() {
        return imageData;
    }

    public String getText() {
        return text;
    }

    public List getValues() {
        return values;
    }


}
