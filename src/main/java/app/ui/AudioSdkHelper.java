/*
 * Lets callers test, by exception, whether the device's API level can use AudioTrack.Builder
 * before they use it.
 */
package app.ui;

import android.os.Build;

public abstract class AudioSdkHelper {

    /**
     * Checks that AudioTrack.Builder (API 23) is there; below that it throws
     * UnsupportedOperationException, and the caller builds its track the legacy way.
     */
    static public void initialize() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            throw new UnsupportedOperationException("AudioTrack.Builder needs API 23");
        }
    }
}
