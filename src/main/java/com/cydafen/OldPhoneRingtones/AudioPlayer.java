/*
 * Wraps one of two ringtone players behind a single play and stop API. The constructor's flag
 * picks RingtonePlayer or RingtonePlayer2, and each later instance method forwards to whichever
 * one is non-null. Play requests are ignored while that player is busy. Stop fades out the newer
 * player or halts the legacy one, and release tears the player down for good. Static helpers map a
 * 0–100 percentage to a logarithmic gain and read a clip's length in milliseconds from its
 * metadata, which RingtonePlayer2 uses when it starts playback.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.medio.catchexception.CatchException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class AudioPlayer {
    /**
     * At most one of player and legacyPlayer is set. Both are null after release() or when
     * RingtonePlayer2 construction throws, and then every call on this instance does nothing.
     */
    private RingtonePlayer2 player = null;
    private RingtonePlayer legacyPlayer = null;
    private Context context;
    /**
     * Fade length in milliseconds, shared by all players. RingtonePlayer2 builds a fade-in only
     * when it is above zero and waits this long before ending a fade-out. Zero makes fadeOut stop
     * at once.
     */
    public static int fadeDuration = 0;


    public AudioPlayer(Context context, boolean isNew) {
        this.context = context;
        if(!isNew) legacyPlayer = new RingtonePlayer(this.context);
        else {
            try {
                player = new RingtonePlayer2(this.context);
            } catch (Exception e){
                CatchException.logException(e);
            }
        };
    }

    /**
     * Maps a percentage to a 0–1 gain as 1 − ln(100 − p)/ln(100), clamping the input to 0–100 and
     * the output to 0–1. For example 0 gives 1 − 1 = 0, and 50 gives 1 − 3.912/4.605 ≈ 0.15. At
     * 100, ln(0) is negative infinity, so the result is positive infinity and clamps to 1.
     */
    public static float percentToVolume(float percentage) {
        if(percentage<0) percentage = 0;
        else if(percentage > 100) percentage = 100;
        float res = 1 - (float) Math.log(100 - percentage) / (float) Math.log(100);
        if(res<0) return 0;
        else if(res>1) return 1;
        else return res;
    }

    /**
     * Tries the plain name first, then the package-qualified form. Returns 0 and logs when neither
     * lookup finds the resource.
     */
    private int resolveRawId(String name) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0){
            // Fall back to the fully qualified resource name
            id = context.getResources().getIdentifier(context.getPackageName() + ":raw/" + name, null, null);
        }

        if(id == 0)
            CatchException.log(String.format("AudioPlayer getIndentifier() name=%s", name));
        return id;
    }

    /**
     * Opens the resource through an android.resource URI. Any failure, or missing duration
     * metadata, yields 0, and the retriever is released in every case.
     */
    public static int getResourceDuration(Context context, int resId){
        int res = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context.getApplicationContext(), buildResourceUri(context.getApplicationContext(), resId));
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); //duration is in millisecond
            if (duration != null) res = Integer.parseInt(duration);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * First opens the name through openFileInput. If that throws, it opens the same name under
     * getFilesDir directly. Returns 0 when both attempts fail or the file has no duration.
     */
    public static int getFileDuration(Context context, String fileName){
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        FileInputStream inputStream = null;
        String duration = null;
        try (FileInputStream input = context.openFileInput(fileName)) {
            retriever.setDataSource(input.getFD());
            duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); //duration is in millisecond
        } catch (Exception e) {
            try {
                File file = new File(context.getFilesDir(), fileName);
                inputStream = new FileInputStream(file);
                retriever.setDataSource(inputStream.getFD());
                duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); //duration is in millisecond
                inputStream.close();
            } catch (Exception ex){
                ex.printStackTrace();
                if(inputStream != null) try {
                    inputStream.close();
                } catch (Exception ex2){
                    ex2.printStackTrace();
                }
            };
        }
        finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return duration == null ? 0 : Integer.parseInt(duration);
    }

    private static Uri buildResourceUri(Context context, int resId) {
        Resources resources = context.getResources();
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(resources.getResourceTypeName(resId))
                .appendPath(
                        String.format(
                                "%s:%s",
                                resources.getResourcePackageName(resId),
                                resources.getResourceEntryName(resId)))
                .build();
    }

    /**
     * Stops without a fade and drops the player reference, so every later call on this instance
     * does nothing.
     */
    public void release() {
        if(legacyPlayer != null){
            legacyPlayer.releaseSession(true);
            legacyPlayer = null;
        };
        if(player != null){
            player.stopPlayback(true);
            player = null;
        };
    }

    /**
     * A request is dropped, not queued, while the selected player is still playing.
     * RingtonePlayer2 turns gainPercent into a gain with percentToVolume.
     */
    public void play(int gainPercent, int resId, boolean loop){
        if(player != null && !player.isPlaying()){
            player.playResource(gainPercent, resId, loop);
        }
        if(legacyPlayer != null && !legacyPlayer.isPlaying()){
            legacyPlayer.playResource(gainPercent, resId, loop);
        }
    }

    public void playFile(int gainPercent, String filePath, boolean loop){
        if(player != null && !player.isPlaying()){
            player.playFile(gainPercent, filePath, loop);
        }
        if(legacyPlayer != null && !legacyPlayer.isPlaying()){
            legacyPlayer.playFile(gainPercent, filePath, loop);
        }
    }

    public void playFileAtMaxVolume(String filePath, boolean loop){
        playFile(100, filePath, loop);
    }

    /**
     * Plays at full gain. An unknown name reaches play as resource id 0.
     */
    public void playRawByName(String rawResourceName, boolean looping) {
        play(100, resolveRawId(rawResourceName), looping);
    }

    public void addListener(PlaybackListener l) {
        if(legacyPlayer != null) legacyPlayer.addListener(l);
        if(player != null) player.addListener(l);
    }

    /**
     * The newer player fades out, or stops at once when fadeDuration is 0. The legacy player is
     * stopped directly.
     */
    public void stop(){
        if(player != null && player.isPlaying()) player.fadeOut();
        if(legacyPlayer != null && legacyPlayer.isPlaying()) legacyPlayer.stop();
    }
}
