/*
 * Returns a new AudioTrack.Builder on every call.
 */
package app.ui;

import android.media.AudioTrack;

public abstract class AudioTrackFactory {

    static public AudioTrack.Builder newBuilder(){
        return new AudioTrack.Builder();
    }
}
