// Stand-in for outside code that can't be had here (README, "Stand-ins").
package org.xiph.vorbis.decoder;

import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

/**
 * Stand-in for the Vorbis decoder library (a native libvorbis binding): decodes the first logical
 * Ogg Vorbis stream of the feed with JOrbis.
 */
public class VorbisDecoder {

    /**
     * Calls startReadingHeader, reads the three headers, calls start with the stream's rate and
     * channels, then writes 16-bit interleaved samples (as many as the last granule position gives)
     * until the stream ends or readVorbisData returns 0, and calls stop. Returns 0, or -1 when the
     * data is not an Ogg Vorbis stream.
     */
    public static int startDecoding(DecodeFeed feed) {
        SyncState sync = new SyncState();
        StreamState stream = new StreamState();
        Page page = new Page();
        Packet packet = new Packet();
        Info info = new Info();
        Comment comment = new Comment();
        DspState dsp = new DspState();
        Block block = new Block(dsp);
        byte[] chunk = new byte[4096];
        sync.init();
        info.init();
        comment.init();
        try {
            feed.startReadingHeader();
            if (!nextPage(feed, sync, page, chunk)) return -1;
            stream.init(page.serialno());
            stream.pagein(page);
            for (int headers = 0; headers < 3; ) {
                int result = stream.packetout(packet);
                if (result < 0) return -1;
                if (result == 0) {
                    if (!nextPage(feed, sync, page, chunk)) return -1;
                    stream.pagein(page);
                } else {
                    if (info.synthesis_headerin(comment, packet) < 0) return -1;
                    headers++;
                }
            }
            feed.start(new DecodeStreamInfo(info.rate, info.channels));

            dsp.synthesis_init(info);
            block.init(dsp);
            float[][][] pcm = new float[1][][];
            int[] offsets = new int[info.channels];
            short[] out = new short[4096];
            // The last packet's granule position is the stream's length in samples per channel.
            long written = 0, end = Long.MAX_VALUE;
            while (true) {
                int result = stream.packetout(packet);
                if (result == 0) {
                    if (page.eos() != 0 || !nextPage(feed, sync, page, chunk)) break;
                    stream.pagein(page);
                    continue;
                }
                if (result < 0) continue;
                if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block);
                if (packet.e_o_s != 0 && packet.granulepos >= 0) end = packet.granulepos;
                int samples;
                while ((samples = dsp.synthesis_pcmout(pcm, offsets)) > 0) {
                    int count = (int) Math.min(Math.min(samples, out.length / info.channels), end - written);
                    if (count <= 0) {
                        dsp.synthesis_read(samples);
                        continue;
                    }
                    for (int c = 0; c < info.channels; c++) {
                        for (int i = 0; i < count; i++) {
                            int value = (int) (pcm[0][c][offsets[c] + i] * 32767);
                            out[i * info.channels + c] = (short) Math.max(-32768, Math.min(32767, value));
                        }
                    }
                    feed.writePCMData(out, count * info.channels);
                    written += count;
                    dsp.synthesis_read(count);
                }
            }
            return 0;
        } finally {
            stream.clear();
            block.clear();
            dsp.clear();
            info.clear();
            sync.clear();
            feed.stop();
        }
    }

    /** Reads from the feed until a whole page is out; false when the feed has no more data. */
    private static boolean nextPage(DecodeFeed feed, SyncState sync, Page page, byte[] chunk) {
        int result;
        while ((result = sync.pageout(page)) != 1) {
            if (result == 0) {
                int read = feed.readVorbisData(chunk, chunk.length);
                if (read <= 0) return false;
                int index = sync.buffer(read);
                System.arraycopy(chunk, 0, sync.data, index, read);
                sync.wrote(read);
            }
        }
        return true;
    }
}
