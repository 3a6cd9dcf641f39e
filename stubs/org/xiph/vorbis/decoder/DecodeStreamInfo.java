// Stand-in for outside code that can't be had here (README, "Stand-ins").
package org.xiph.vorbis.decoder;

/**
 * Stand-in for the Vorbis decoder library's stream info: the sample rate and channel count read
 * from the stream's headers.
 */
public class DecodeStreamInfo {

    private final long sampleRate;
    private final int channels;

    public DecodeStreamInfo(long sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public int getChannels() {
        return channels;
    }
}
