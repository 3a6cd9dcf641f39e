/*
 * Returns a new VolumeShaper.Configuration.Builder on every call.
 */
package app.ui;

import android.media.VolumeShaper;

public abstract class VolumeShaperFactory {

    static public VolumeShaper.Configuration.Builder newBuilder(){
        return new VolumeShaper.Configuration.Builder();
    }
}
