/*
 * Plays sounds from the list and from the player classes directly, and checks what reaches the
 * audio output. PcmTrack replaces AudioTrack's native short write and records how many samples
 * were written, at which rate and channel count; resetCount zeroes the tally before each test.
 * Decoding and playback run on real threads, so waitFor polls in real time while running the main
 * looper. The MediaPlayer path is checked through ShadowMediaPlayer with a fixed media length.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play and pause on page 0, through the decoder into an AudioTrack, and the legacy MediaPlayer path. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayTest.PcmTrack.class)
public class PlayTest {

    /** Counts the 16-bit samples written to AudioTracks: Robolectric's own shadow sees only byte writes. */
    @Implements(AudioTrack.class)
    public static class PcmTrack extends ShadowAudioTrack {
        /**
         * The fields are static because a shadow exists per track while the test reads one total
         * across them. They are atomic and volatile because the playback thread writes them.
         */
        static final AtomicInteger samples = new AtomicInteger();
        static volatile int rate, channels;
        /**
         * The real AudioTrack behind this shadow, read for its rate and channel count.
         */
        @RealObject AudioTrack track;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            rate = track.getSampleRate();
            channels = track.getChannelCount();
            // size counts shorts, that is, samples summed over all channels.
            samples.addAndGet(size);
            return size;
        }
    }

    @Before
    public void resetCount() {
        // The fields are static, so without this reset the counts would carry over from one test
        // to the next.
        PcmTrack.samples.set(0);
    }

    static ImagesActivity start(String action, int musicVolume) {
        ImagesActivity activity = Robolectric.buildActivity(ImagesActivity.class, new Intent(action)).setup().get();
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 0);
        return activity;
    }

    static View row(ImagesActivity activity, int row) {
        return ((RecyclerView) activity.findViewById(R.id.fileListView)).getChildAt(row);
    }

    static View page(ImagesActivity activity, int row, int page) {
        RecyclerView strip = row(activity, row).findViewById(R.id.stripView);
        // Throws NullPointerException when that page has no view holder, meaning it is not laid
        // out.
        return strip.findViewHolderForAdapterPosition(page).itemView;
    }

    static void click(ImagesActivity activity, int row, int page, int button) {
        page(activity, row, page).findViewById(button).performClick();
        // Idles so the UI changes posted by the click are in place before any check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // background work runs on real threads: wait for it in real time, running what it posts
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Sleeps 50 ms between polls and fails the test after 10 s. Each round runs the main
        // looper so work posted back by the threads gets done.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static boolean shown(ImagesActivity activity, int row, int page, int id) {
        return page(activity, row, page).findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void playOnPageZeroPlaysTheRawSoundUntilPaused() throws Exception {
        ImagesActivity activity = start(Intent.ACTION_MAIN, 5);
        // The level meter stays hidden until something plays.
        View meter = row(activity, 0).findViewById(R.id.meterView);
        assertEquals(View.GONE, meter.getVisibility());

        click(activity, 0, 0, R.id.playButton);
        assertTrue(shown(activity, 0, 0, R.id.pauseButton) && !shown(activity, 0, 0, R.id.playButton));
        assertEquals(View.VISIBLE, meter.getVisibility());
        // the list's tab loops the sound: more than one pass of ringtone_a (0.6 s, 22050 Hz mono)
        waitFor(() -> PcmTrack.samples.get() > 13230);
        assertEquals(22050, PcmTrack.rate);
        // No toast appears, since the music volume is 5.
        assertNull(ShadowToast.getTextOfLatestToast());

        click(activity, 0, 0, R.id.pauseButton);
        assertTrue(shown(activity, 0, 0, R.id.playButton) && !shown(activity, 0, 0, R.id.pauseButton));
        // Two reads 300 ms apart giving the same count show that the writer itself stopped, not
        // just the buttons.
        Thread.sleep(300);
        int written = PcmTrack.samples.get();
        Thread.sleep(300);
        assertEquals(written, PcmTrack.samples.get());
        // the meter falls for 200 ms and is gone from the next bind on
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ((RecyclerView) activity.findViewById(R.id.fileListView)).getAdapter().notifyItemChanged(0);
        // Idling lets the rebind run before the meter's visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, meter.getVisibility());
    }

    @Test
    public void soundEndingByItselfWritesItsLengthAndClearsTheMarks() throws Exception {
        // notifications do not loop; row 0 is ringtone_d, 13230 samples at 22050 Hz, mono
        ImagesActivity activity = start("NOTIFICATIONS", 0);
        click(activity, 0, 0, R.id.playButton);
        // A music volume of 0 shows the volume-is-zero toast, yet the sound still plays.
        assertEquals(activity.getString(R.string.volume_is_zero), ShadowToast.getTextOfLatestToast());
        // it may have ended already: the stand-in track takes the samples at once
        waitFor(() -> shown(activity, 0, 0, R.id.playButton));
        // Exactly one pass of 13230 samples is written, because this tab does not loop.
        assertEquals(13230, PcmTrack.samples.get());
        assertEquals(22050, PcmTrack.rate);
        assertEquals(1, PcmTrack.channels);
    }

    @Test
    public void legacyPlayerPlaysTheRawSoundThroughMediaPlayer() throws Exception {
        ImagesActivity activity = start(Intent.ACTION_MAIN, 5);
        // Every source reports a length of 600 ms, which sets when the shadow player completes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
        MediaPlayer[] created = new MediaPlayer[1];
        // Records each MediaPlayer as it is built, so the test can compare instances.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> created[0] = player);
        boolean[] completed = new boolean[1];

        AudioPlayer legacy = new AudioPlayer(activity, false);
        legacy.addListener(() -> completed[0] = true);
        legacy.playRawByName("ringtone_a", false);
        MediaPlayer first = created[0];
        assertTrue(first.isPlaying());
        // 700 ms of looper time passes the 600 ms length, so the completion listener has fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertTrue(completed[0]);

        // once ended it is no longer playing, so the next play starts a new player
        legacy.playRawByName("ringtone_a", false);
        assertNotSame(first, created[0]);
    }

    @Test
    public void aFileThatCannotBePlayedLeavesBothPlayersStopped() throws Exception {
        ImagesActivity activity = start(Intent.ACTION_MAIN, 5);
        RingtonePlayer2 player = new RingtonePlayer2(activity);
        // For a missing file, the player must end up not playing. waitFor fails the test if that
        // takes longer than 10 s.
        player.playFile(5, "missing.ogg", false);
        waitFor(() -> !player.isPlaying());

        // Three arbitrary bytes do not form a playable file, so the legacy player's playFile
        // returns false and nothing plays.
        Files.write(new File(activity.getFilesDir(), "junk.ogg").toPath(), new byte[]{1, 2, 3});
        RingtonePlayer legacy = new RingtonePlayer(activity);
        assertFalse(legacy.playFile(5, "junk.ogg", false));
        assertFalse(legacy.isPlaying());
    }
}
