/*
 * Plays Ogg Vorbis audio from a raw resource or a private file by decoding it on a background
 * thread and streaming the 16-bit PCM into an AudioTrack. Each play call stops the current
 * TrackPlayer and builds a new one. The new player's thread creates a StreamDecodeFeed for each
 * pass and hands it to VorbisDecoder, which drives the feed's start, readVorbisData and
 * writePCMData callbacks. The active flag is the stop signal: clearing it makes reads return 0 and
 * drops writes, which ends decoding. When the thread ends while running is still set, every
 * listener's onCompleted is posted to the UI thread.
 */
package com.cydafen.OldPhoneRingtones;

import app.ui.AudioSdkHelper;
import app.ui.AudioTrackFactory;
import app.ui.VolumeShaperFactory;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.VolumeShaper;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.medio.catchexception.CatchException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xiph.vorbis.decoder.DecodeFeed;
import org.xiph.vorbis.decoder.DecodeStreamInfo;
import org.xiph.vorbis.decoder.VorbisDecoder;

class RingtonePlayer2 {

    private Context context = null;
    /**
     * Replaced on each play call. The old player is told to stop, but its thread is left to finish
     * on its own.
     */
    private TrackPlayer player = null;
    /**
     * Gain from percentToVolume, applied to the track once the track has been created.
     */
    private float volume = 1;
    private int fadeDuration = 0;
    /**
     * Checked by the feed and the decoding thread. While it is set, reads return 0 and writes are
     * dropped. The thread resets it after flushing the track.
     */
    private boolean stopping = false;

    /**
     * Shared by every TrackPlayer this instance creates, so listeners are notified for each clip
     * that ends naturally.
     */
    private List<PlaybackListener> listeners = new ArrayList<>();

    private static final String TAG = AudioPlayer.class.getSimpleName();

    public RingtonePlayer2(Context context) {
        this.context = context;
    }

    private InputStream openRawResource(int resourceId) {
        return context.getResources().openRawResource(resourceId);
    }
    /**
     * True from construction of a TrackPlayer until it is stopped or its thread finishes.
     */
    public boolean isPlaying(){
        if(player != null) return player.isRunning();
        else return false;
    }

    /**
     * Stops the previous player with a fade where possible before starting the new one. The old
     * thread keeps running until its delayed stop fires, so the fade and the new clip can overlap.
     * Always returns true. A source that cannot be opened ends the new thread with no completion
     * callback.
     */
    public synchronized boolean playResource(int volume, int resId, boolean loop) {
        fadeDuration =  AudioPlayer.getResourceDuration(context, resId);
        this.stopPlayback(false);
        this.volume = AudioPlayer.percentToVolume(volume);
        player = new TrackPlayer(resId, loop);
        return true;
    }

    /**
     * Same sequence as playResource, except that filename is opened relative to the app's private
     * files directory.
     */
    public synchronized boolean playFile(int volume, String filename, boolean loop) {
        fadeDuration =  AudioPlayer.getFileDuration(context, filename);
        this.stopPlayback(false);
        this.volume = AudioPlayer.percentToVolume(volume);
        player = new TrackPlayer(filename, loop);
        return true;
    }

    /**
     * With immediate false, this fades out when a volume shaper exists. Otherwise playback ends at
     * the next read or write.
     */
    public void stopPlayback(boolean immediate){
        if(player != null) player.stopWithFade(immediate);
    }

    public void addListener(PlaybackListener l){
        listeners.add(l);

    }

    /**
     * Fades only when AudioPlayer.fadeDuration is non-zero. A zero duration stops at once.
     */
    public void fadeOut() {
        if(player != null){
            player.stopWithFade(AudioPlayer.fadeDuration==0);
        }
    }

    /**
     * Owns one AudioTrack and one decoding thread. The active flag gates the data flow. The
     * running flag reports whether playback counts as ongoing and decides whether listeners hear a
     * completion. The volume field here holds milliseconds per written sample, not a gain.
     */
    private class TrackPlayer {
        private AudioTrack track = null;
        private VolumeShaper shaper = null;
        private boolean active = false;
        private boolean running = false;
        /**
         * Playback position in milliseconds, derived from the samples written.
         */
        private Integer position = 0;
        private float volume = 0;

        public TrackPlayer(int resId, boolean loop) {
            startDecoding(resId, null, loop);
        }
        public TrackPlayer(String filePath, boolean loop) {
            startDecoding(0, filePath, loop);
        }

        /**
         * Connects one pass over the source stream to the decoder. A new feed is made for each
         * loop pass, so framesWritten, and with it position, restarts at zero on every pass.
         */
        private class StreamDecodeFeed implements DecodeFeed {

            private long framesWritten = 0;
            private InputStream stream;
            /**
             * Overwritten in start() with the track's buffer size before the track is created.
             */
            private int bufferSize = 32 /*KB*/ * 1024;

            /**
             * Opens the raw resource. A null stream becomes an IllegalArgumentException, which the
             * decoding thread treats as nothing to play.
             */
            private StreamDecodeFeed(int resId){
                stream = openRawResource(resId);
                if (stream == null) {
                    throw new IllegalArgumentException("Stream to decode must not be null.");
                }
            }

            /**
             * Opens from the app's private files directory. Any open failure is logged and
             * rethrown as IllegalArgumentException, which ends the decoder thread.
             */
            private StreamDecodeFeed(String filePath){
                String exceptionMessage = "";
                try{
                    stream = context.openFileInput(filePath);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    exceptionMessage = e.getMessage();
                } catch (SecurityException e) {
                    e.printStackTrace();
                    exceptionMessage = e.getMessage();
                } catch (Exception ex){
                    ex.printStackTrace();
                    exceptionMessage = ex.getMessage();
                };
                if (stream == null) {
                    CatchException.log(filePath);
                    throw new IllegalArgumentException("Stream to decode must not be null (" + exceptionMessage + ").");
                }
            }

            @Override
            public void startReadingHeader() {
            }

            /**
             * Create and return audio track in best way possible.
             */
            private AudioTrack createTrack(final DecodeStreamInfo info,
                                           final int channelFormat, int bufferSize) {
                // On Android O and later the track is built through the builder with media
                // attributes. Older versions, or a builder that throws
                // UnsupportedOperationException, use the deprecated stream-type constructor.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    final AudioAttributes audioAttributes =
                            new AudioAttributes.Builder()
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .build();

                    final AudioFormat audioFormat =
                            new AudioFormat.Builder()
                                    .setChannelMask(channelFormat)
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate((int) info.getSampleRate())
                                    .build();

                    try {
                        AudioSdkHelper.initialize();

                        return AudioTrackFactory.newBuilder()
                                .setAudioFormat(audioFormat)
                                .setBufferSizeInBytes(bufferSize)
                                .setAudioAttributes(audioAttributes)
                                .setTransferMode(AudioTrack.MODE_STREAM)
                                .build();
                    } catch (UnsupportedOperationException e) {
                        return createLegacyTrack(info, channelFormat, bufferSize);
                    }
                } else {
                    return createLegacyTrack(info, channelFormat, bufferSize);
                }
            }

            @SuppressWarnings("deprecation")
            private AudioTrack createLegacyTrack(final DecodeStreamInfo info,
                                                 final int channelFormat, int bufferSize) {
                return new AudioTrack(AudioManager.STREAM_MUSIC,
                        (int) info.getSampleRate(),
                        channelFormat,
                        AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize, AudioTrack.MODE_STREAM);
            }

            /**
             * Reports 0 whenever no more data should be decoded: when the player is inactive, when
             * stopping is set, when the read fails, or when the stream is at its end. Otherwise
             * returns the number of bytes read.
             */
            @Override
            public int readVorbisData(byte[] buffer, int length) {
                if(!active || RingtonePlayer2.this.stopping) return 0;

                int read = -1;
                try {
                    // stream is null after stop() has closed it, for example after a write
                    // failure, so read stays -1 and 0 is returned.
                    if (stream != null) {
                        read = stream.read(buffer, 0, length);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Failed to read vorbis data from file.  Aborting.", e);
                    return 0;
                }
                // A value of -1 indicates the end of the stream was reached.
                if (read == -1) {
                    return 0;
                } else {
                    return read;
                }
            }

            /**
             * Receives the stream's format and rejects anything but mono or stereo, and any sample
             * rate that is not positive. The track is created only on the first pass, so later
             * loop passes reuse it and the fade-in runs only once.
             */
            @Override
            public void start(final DecodeStreamInfo info) {
                if (info.getChannels() != 1 && info.getChannels() != 2) {
                    throw new IllegalArgumentException("Channels can only be one or two");
                }
                if (info.getSampleRate() <= 0) {
                    throw new IllegalArgumentException("Invalid sample rate, must be above 0");
                }
                if (track == null) {
                    VolumeShaper.Configuration config = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // Fade-in is a linear ramp from silence to full volume over
                        // AudioPlayer.fadeDuration milliseconds, built only when that value is
                        // above zero.
                        if(AudioPlayer.fadeDuration > 0){
                            config = VolumeShaperFactory.newBuilder()
                                    .setDuration(AudioPlayer.fadeDuration)
                                    .setCurve(
                                            new float[] {0.f, 1.f},
                                            new float[] {0.f, 1.f})
                                    .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                                    .build();
                        }
                    }

                    final int channelFormat =
                            (info.getChannels() == 1) ? AudioFormat.CHANNEL_OUT_MONO
                                    : AudioFormat.CHANNEL_OUT_STEREO;
                    int minBufferSize = AudioTrack.getMinBufferSize(
                            (int) info.getSampleRate(),
                            channelFormat,
                            AudioFormat.ENCODING_PCM_16BIT);
                    // Fall back to a fixed size when the minimum buffer size can't be determined
                    bufferSize = minBufferSize == AudioTrack.ERROR
                            || minBufferSize == AudioTrack.ERROR_BAD_VALUE
                            ? 16384
                            : minBufferSize * 4;

                    // Makes up to eleven attempts (i runs from 10 down to 0) and sleeps 25 ms
                    // after each one that yields no initialized track. If no track ever
                    // initializes, track stays null: writes are skipped and the pass plays
                    // nothing.
                    for(int i = 10; i >= 0 && track == null; i--){
                        track = createTrack(info, channelFormat, bufferSize);
                        if(track == null || track.getState() != AudioTrack.STATE_INITIALIZED){
                            if(track != null) track.release();
                            track = null;
                            try {
                                Thread.sleep(25);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            setTrackVolume(RingtonePlayer2.this.volume);
                            // Milliseconds per 16-bit sample, 1000 / sampleRate / channels. At
                            // 44100 Hz stereo that is about 0.01134, so 88200 samples written map
                            // to 1000 ms.
                            TrackPlayer.this.volume = 1f/info.getSampleRate() / (channelFormat == AudioFormat.CHANNEL_OUT_MONO ? 1 : 2) *1000;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                                    && config != null) {
                                TrackPlayer.this.shaper = TrackPlayer.this.track.createVolumeShaper(config);
                                TrackPlayer.this.shaper.apply(VolumeShaper.Operation.PLAY);
                            }
                            track.play();
                        }
                    }
                }
            }

            /**
             * Closes and clears the stream. A second call does nothing because stream is already
             * null.
             */
            @Override
            public void stop() {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Failed to close file input stream", e);
                    }
                    stream = null;
                }
            }

            @Override
            public void writePCMData(short[] data, int length) {
                // Drops data while inactive or stopping, so the track receives nothing more after
                // a stop request.
                if(!active || RingtonePlayer2.this.stopping || data == null || length <= 0) return;

                try {
                    if(track != null) {
                        track.write(data, 0, length);
                        // length counts shorts across all channels, so this total is a sample
                        // count. position converts it to milliseconds with the per-sample factor.
                        framesWritten += length;
                        synchronized (position) {
                            position = (int)(volume * framesWritten);
                        }
                    }
                } catch (Exception e){
                    this.stop();
                }
            }
        }

        /**
         * Sets both flags before the thread starts, so isRunning is already true when the
         * constructor returns.
         */
        private void startDecoding(int resId, String path, boolean loop){
            running = true;
            active = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs one iteration per pass over the source. With loop false, active is
                    // cleared after the first pass. With loop true, passes repeat until a stop
                    // clears active.
                    while (active) {
                        DecodeFeed dataFeed;
                        try {
                            // A resId of 0 or below selects the file path.
                            if(resId > 0) dataFeed = new StreamDecodeFeed(resId);
                            else dataFeed = new StreamDecodeFeed(path);
                        } catch (IllegalArgumentException e) {
                            // Nothing to play: the thread ends without telling listeners of a
                            // completion.
                            running = false;
                            break;
                        }

                        VorbisDecoder.startDecoding(dataFeed);
                        dataFeed.stop();
                        // When stopping is set, the track is stopped, flushed of queued audio,
                        // paused for 250 ms and restarted, so it is kept for the next pass. If
                        // that throws IllegalStateException, the track is released and the next
                        // pass creates a new one.
                        if(stopping) {
                            stopping = false;
                            if(track != null) {
                                try {
                                    track.stop();
                                    track.flush();
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                    track.play();
                                } catch (IllegalStateException e){
                                    track.release();
                                    track = null;
                                }
                            }
                        }
                        if (!loop) active = false;
                    }
                    // The field is cleared before release, under the lock that stopWithFade holds,
                    // so other threads see null rather than a released track.
                    synchronized (TrackPlayer.this) {
                        if(track != null) {
                            AudioTrack temp = track;
                            track = null;
                            temp.release();
                        }
                    }

                    // running is still true only when stopWithFade was never called, so listeners
                    // hear onCompleted only for natural ends. context must be an Activity for this
                    // cast to succeed.
                    if(running){
                        running = false;
                        for (final PlaybackListener l : RingtonePlayer2.this.listeners) {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    l.onCompleted();
                                }
                            });
                        }
                    }
                }
            }).start();
        }

        /**
         * Synchronized with stopWithFade, so callers see running cleared as soon as a stop has
         * been requested.
         */
        public synchronized boolean isRunning(){
            return this.running;
        }

        /**
         * Ignored when inactive or before a track exists. Failures are logged, not thrown.
         */
        public synchronized void setTrackVolume(float newValue) {
            try{
                if(active && track != null) track.setVolume(newValue);
            } catch(Exception e){
                CatchException.logException(e);
            }
        }

        /**
         * Cuts playback at once when immediate is true, or when there is no track or shaper to
         * fade with; shaper is null whenever the fade-in was not built. Otherwise it reverses the
         * fade-in shaper so the volume ramps back down, and clears active after
         * AudioPlayer.fadeDuration ms. running is cleared right away in both cases, which
         * suppresses the completion callback. new Handler() binds to the calling thread's Looper,
         * so a fading stop must come from a thread that has one, such as the main thread.
         */
        public synchronized void stopWithFade(boolean immediate){
            if(immediate || track == null || shaper == null) active = false;
            else {
                shaper.apply(VolumeShaper.Operation.REVERSE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        active = false;
                    }
                }, AudioPlayer.fadeDuration);
            }
            running = false;
        }
    }

}
