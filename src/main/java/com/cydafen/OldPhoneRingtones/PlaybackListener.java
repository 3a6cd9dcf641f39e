/*
 * Notified on the UI thread when playback finishes on its own.
 */
package com.cydafen.OldPhoneRingtones;

interface PlaybackListener {
    void onCompleted();
}
