/*
 * Mutable per-row state for one ringtone entry: resource and drawable ids, size, title and file
 * name, plus selection, playback status and three lists that start empty.
 */
package com.cydafen.OldPhoneRingtones;

import app.ui.Selection;

import java.util.ArrayList;
import java.util.List;

public class RingtoneRecord {
    public int resourceId;
    public int drawableId;
    public int width;
    public int height;
    public String title;
    public String fileName;
    public boolean selected;
    public boolean playing;
    public Selection selection;
    public long startTime;
    public int status;
    public List pendingList = new ArrayList();
    public List activeList = new ArrayList();
    public List finishedList = new ArrayList();

    public int lastPage;

    /**
     * The int selected goes only into the Selection, paired with 0; the boolean selected field
     * starts false whatever is passed, as does playing, and startTime starts at 0.
     */
    RingtoneRecord(int drawableId, int resourceId, String title, String fileName, int width, int height, int selected,
                   int lastPage) {
        this.drawableId = drawableId;
        this.resourceId = resourceId;
        this.width = width;
        this.height = height;
        this.title = title;
        this.fileName = fileName;
        playing = false;
        selection =
                new Selection(selected, 0);
        startTime =
                0;
        // Starts from ImageListController.lastPlayingIndex.
        status = ImageListController.lastPlayingIndex;
        this.lastPage = lastPage;

        pendingList.clear();
        activeList.clear();
        finishedList.clear();
        this.selected = false;
    }
}
