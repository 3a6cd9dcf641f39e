/*
 * Plays one sound at a time, from a raw resource or a downloaded file, through a PlaybackSession
 * that wraps a MediaPlayer. Under the player's lock, starting a sound reads its duration through
 * AudioPlayer, releases the previous session without waiting for its fade, sets the volume, then
 * builds and starts the new session. On Android O and later, when AudioPlayer.fadeDuration is
 * positive, each session gets a linear volume ramp that fades in on start and is reversed on stop
 * or release. Registered listeners are told when a sound plays to its end.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeShaper;
import android.os.Build;
import android.os.Handler;

import app.ui.VolumeShaperFactory;

import com.medio.catchexception.CatchException;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** @noinspection ALL*/
public class RingtonePlayer  {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    private PlaybackSession session;
    private Context context;
    /**
     * Volume from AudioPlayer.percentToVolume; each new session's constructor applies it, and
     * start applies it again.
     */
    private float volume = 1f;
    private List listeners;
    /**
     * Length of the most recently requested sound as reported by AudioPlayer; set before the
     * previous session is released.
     */
    private int duration;

    /**
     * True only between a session's start and its completion or stop; a session whose player
     * failed to open never reports playing.
     */
    public boolean isPlaying() {
        return session != null && session.isPlaying();
    }


    public RingtonePlayer(Context context) {
        this.duration = 0;
        this.listeners = new ArrayList();
        this.context = context;
    }

    /**
     * Duration is read before the old session goes. Releasing with false lets the old sound fade
     * out while the new one starts. Volume is set before the new session is built because its
     * constructor applies it. Returns false when the sound could not be opened.
     */
    public synchronized boolean playResource(int gainPercent, int resId, boolean loop) {
        duration = AudioPlayer.getResourceDuration(context, resId);
        releaseSession(false);
        volume = AudioPlayer.percentToVolume(gainPercent);
        session = new PlaybackSession(resId, null, loop);
        session.start();
        return session.isPlaying();
    }

    /**
     * fileName is a file in the app's private files directory, as written by DownloadTaskBase.
     */
    public synchronized boolean playFile(int gainPercent, String fileName, boolean loop) {
        duration = AudioPlayer.getFileDuration(context, fileName);
        releaseSession(false);
        volume =  AudioPlayer.percentToVolume(gainPercent);
        session = new PlaybackSession(0, fileName, loop);
        session.start();
        return session.isPlaying();
    }

    /**
     * With now false on Android O and later, the old player fades out and is freed later, so the
     * caller can start another sound at once. The field is nulled either way, so stop and
     * isPlaying then act on nothing.
     */
    public void releaseSession(boolean now) {
        if (session != null)
            session.release(now);
        session = null;
    }

    /**
     * Listeners run from the player's completion callback, in the order they were added.
     */
    public void addListener(PlaybackListener l) {
        listeners.add(l);
    }

    /**
     * Stops without releasing: the session stays, isPlaying turns false, and the next playResource
     * or playFile releases it.
     */
    public void stop() {
        if (session != null)
            session.stop(AudioPlayer.fadeDuration == 0);
    }

    /**
     * Owns one MediaPlayer and its optional VolumeShaper. The playing flag is kept apart from the
     * player's own state, so a session that has ended or been stopped reports false while the
     * player object still exists.
     */
    class PlaybackSession {
        private MediaPlayer player;
        private VolumeShaper volumeShaper = null;
        private boolean playing = false;

        /**
         * A positive resId is a raw resource id; otherwise fileName is opened. If opening or
         * preparing fails, player is null, and start and release then do nothing.
         */
        public PlaybackSession(int resId, String fileName, boolean loop) {
            if (resId > 0) {
                player = createPlayerFromResource(context, resId);
            } else {
                FileInputStream stream = null;

                try {
                    // The descriptor goes to the player, which is prepared synchronously before
                    // the stream is closed; on any failure the half-built player is released and
                    // nulled, so the session does nothing.
                    stream = context.openFileInput(fileName);
                    player = createMediaPlayer(context);
                    player.setDataSource(stream.getFD());
                    player.prepare();
                    stream.close();
                } catch (Exception e) {
                    CatchException.logException(e);
                    if (player != null)
                        player.release();
                    player = null;
                    try {
                        if (stream != null)
                            stream.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            if (player != null) {


                // Completion clears playing before listeners run, so a listener that calls
                // isPlaying already sees false.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        playing = false;
                        Iterator iterator = RingtonePlayer.this.listeners.iterator();
                        while (iterator.hasNext()) {
                            PlaybackListener
                                    listener = (PlaybackListener)iterator.next();
                            listener.onCompleted();
                        }

                    }
                });
                // Linear ramp from 0 to 1 over fadeDuration milliseconds: PLAY in start fades in,
                // and REVERSE in stop or release runs it back down. Without the ramp the sound
                // starts and ends at the set volume.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (AudioPlayer.fadeDuration > 0) {
                        VolumeShaper.Configuration config =
                                VolumeShaperFactory.newBuilder()
                                        .setDuration(AudioPlayer.fadeDuration)
                                        .setCurve(new float[]{0, 1}, new float[]{0, 1})
                                        .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                                        .build();
                        volumeShaper = player.createVolumeShaper(config);
                    }
                }
                player.setVolume(volume, volume);
                player.setLooping(loop);
            }
        }


        /**
         * On Android N and later, tries to create the player with media-music attributes and a
         * fresh audio session id. If no id can be generated, if create throws or returns null, or
         * on an older SDK, it falls back to the plain create, which can still return null.
         */
        private MediaPlayer createPlayerFromResource(Context context, int resId) {
            MediaPlayer result = null;
            AudioManager am = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int sessionId = am.generateAudioSessionId();
                if (sessionId != AudioManager.ERROR) {
                    final AudioAttributes attrs = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build();
                    try {
                        result = MediaPlayer.create(
                                context, resId, attrs, sessionId);
                    } catch (Exception e) {
                        CatchException.logException(e);
                    }
                }
            }
            if (result == null)
                result = MediaPlayer.create(
                        context, resId);
            return result;
        }

        /**
         * Returns an unprepared player whose data source the caller sets: music attributes and a
         * fresh session id on N and later when an id is available, otherwise the legacy music
         * stream type.
         */
        public MediaPlayer createMediaPlayer(Context context) {
            MediaPlayer result = null;
            AudioManager am = null;
            result = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                int sessionId = am.generateAudioSessionId();
                if (sessionId != AudioManager.ERROR) {
                    final AudioAttributes attrs = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build();
                    result.setAudioAttributes(attrs);
                    result.setAudioSessionId(sessionId);
                } else {
                    result.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
            } else
                result.setAudioStreamType(AudioManager.STREAM_MUSIC);
            return result;
        }

        public boolean isPlaying() {
            return playing;
        }

        /**
         * Applies the current volume again before starting; a player that is already running is
         * left alone, but the session is still marked playing.
         */
        public void start() {
            if (player != null) {
                if (!player.isPlaying()) {
                    player.setVolume(volume, volume);
                    player.start();
                    if (volumeShaper != null) {
                        volumeShaper.apply(VolumeShaper.Operation.PLAY);
                    }
                }
                playing = true;
            }
        }

        public void release(boolean now) {
            if (player != null) {
                // With now false on Android O and later, the completion listener is detached so
                // the fading sound cannot report completion while the next one plays. The ramp is
                // reversed, and stop, reset and release are posted to run fadeDuration ms later,
                // e.g. 300 ms after a new sound has begun. The Handler binds to the calling
                // thread's Looper, so that thread needs one. In every other case the player is
                // stopped and freed at once.
                if (!now && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    player.setNextMediaPlayer(null);
                    player.setOnCompletionListener(null);
                    if (volumeShaper != null) {
                        volumeShaper.apply(VolumeShaper.Operation.REVERSE);
                    }
                    final MediaPlayer playerToRelease = player;
                    // release once the fade-out has finished
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            MediaPlayer locPlayer = playerToRelease;
                            if (locPlayer != null) {
                                if (playerToRelease.isPlaying())
                                    playerToRelease.stop();
                                playerToRelease.reset();
                                playerToRelease.release();
                            }
                        }
                    }, AudioPlayer.fadeDuration);
                }else {
                    if (player.isPlaying())
                        player.stop();
                    player.reset();
                    player.release();
                }
                // Cleared at once in both branches, so this session no longer touches the player
                // that the delayed task will free.
                player = null;
                volumeShaper = null;
            }


        }

        /**
         * Reverses the ramp and stops the player in the same call; the player is kept, not
         * released.
         */
        public void stop(boolean now) {
            if (volumeShaper != null) {
                volumeShaper.apply(VolumeShaper.Operation.REVERSE);
            }
            if (player != null)
                player.stop();
            playing = false;
        }
    }
}
