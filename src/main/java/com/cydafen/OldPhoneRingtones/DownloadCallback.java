/*
 * Lets a download task report the busy state of each list position back to whoever shows the list.
 */
package com.cydafen.OldPhoneRingtones;

/**
 * Told by a download task when the item at position starts (true) and stops (false) being busy.
 */
public interface DownloadCallback {
    void setItemBusy(int position, boolean state);
}
