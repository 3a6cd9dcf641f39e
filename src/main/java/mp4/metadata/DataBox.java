/*
 * Parses an MP4 data box from a buffer: it checks the id and length, reads a type code from bytes
 * 1 to 3, and decodes the payload after byte 8 into text, 16-bit values or raw bytes according to
 * that type. Types other than the four handled leave text, values and image data null.
 */
package mp4.metadata;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.jaudiotagger.audio.generic.Utils;
import org.jaudiotagger.audio.mp4.atom.AbstractMp4Box;
import org.jaudiotagger.audio.mp4.atom.Mp4BoxHeader;
import org.jaudiotagger.tag.mp4.field.Mp4FieldType;

/**
 * Implementation of Data Atom
 *
 */
public class DataBox extends AbstractMp4Box {
    /**
     * Values when type is implicit or an integer
     */
    private List values;

    /**
     * Value as string
     */
    private String text;

    /**
     * Compared against Mp4FieldType file class ids.
     */
    private int dataType;

    /**
     * Raw bytes when the type is an integer
     */
    private byte[] imageData;

    public DataBox(Mp4BoxHeader header, ByteBuffer dataBuffer) {
        this.header = header;
        if(!header.getId().equals("data")) {
            throw new RuntimeException("Unable to process data box because identifier is:" + header.getId());
        }
        // The length must cover the 8 bytes before the payload and fit in what remains of the
        // buffer.
        if (header.getDataLength() < 8 || header.getDataLength() > dataBuffer.remaining()) {
            throw new RuntimeException("Unable to process data box because length is:" + header.getDataLength());
        }
        // The slice starts at the caller's position, so all later offsets are relative to the box
        // data.
        this.dataBuffer = dataBuffer.slice();

        dataType= Utils.getIntBE(this.dataBuffer,1, 3);

        if (dataType== Mp4FieldType.TEXT.getFileClassId()) {
            text =  Utils.getString(this.dataBuffer, 8, header.getDataLength() -8, header.getEncoding());
        }else if (dataType== Mp4FieldType.IMPLICIT.getFileClassId()) {
            values = new ArrayList();
            // Reads byte pairs from offset 8. For header.getDataLength() = 16 that gives 4 values, at 8-9,
            // 10-11, 12-13 and 14-15; an odd trailing byte is skipped.
            for(int i=0;i<(header.getDataLength() /2)-4;i++) {
                values.add(Utils.getShortBE(this.dataBuffer,(i * 2) + 8, (i * 2) + 9));
            }

            // Joins values with slashes; for example, values 3 and 12 give "3/12".
            StringBuffer sb = new StringBuffer();
            ListIterator li = values.listIterator();
            while(li.hasNext()) {
                sb.append(li.next());
                if(li.hasNext()) {
                    sb.append("/");
                }
            }
            text = sb.toString();
        } else if ( dataType== Mp4FieldType.INTEGER.getFileClassId()) {
            // Reads bytes 8 through length - 1 as one big-endian integer; for length 10 that is
            // bytes 8 and 9.
            text = "" + Utils.getIntBE(this.dataBuffer, 8, header.getDataLength() - 1);

            // Copies header.getDataLength() - 8 bytes starting 8 past dataBuffer's position. The casts to
            // Buffer keep position(int) linkable on older runtimes.
            imageData = new byte[header.getDataLength() - 8];
            // Reads through the caller's buffer, not the slice, so its position is saved here and
            // put back afterwards.
            int position = dataBuffer.position();
            ((Buffer) dataBuffer).position(position+8);
            dataBuffer.get(imageData);
            ((Buffer) dataBuffer).position(position); // restore the original position

            // Same byte-pair decoding as the implicit case.
            values = new ArrayList();
            for(int i=0;i<(header.getDataLength() /2)-4;i++) {
                values.add(Utils.getShortBE(this.dataBuffer,(i * 2) + 8, (i * 2) + 9));
            }

        } else if ( dataType== Mp4FieldType.COVERART_JPEG.getFileClassId()) {
            // Cover art is decoded as a string in the header's encoding; getImageData stays null
            // for this type.
            text = Utils.getString(this.dataBuffer, 8, header.getDataLength() - 8, header.getEncoding());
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
