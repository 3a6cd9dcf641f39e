// Stand-in for outside code that can't be had here (README, "Stand-ins").
package org.xiph.vorbis.decoder;

/**
 * Stand-in for the Vorbis decoder library's feed interface: VorbisDecoder.startDecoding reads the
 * encoded stream through it and hands it the stream's format and the decoded samples.
 */
public interface DecodeFeed {

    /** Copies up to length encoded bytes into buffer from index 0; 0 ends the decoding. */
    int readVorbisData(byte[] buffer, int length);

    /** Interleaved 16-bit samples; length counts shorts. */
    void writePCMData(short[] data, int length);

    /** Called when the decoding ends. */
    void stop();

    /** Called before the stream's headers are read. */
    void startReadingHeader();

    /** Called once the headers are read, before the first writePCMData. */
    void start(DecodeStreamInfo info);
}
