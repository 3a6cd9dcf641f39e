package com.cydafen.OldPhoneRingtones;

import app.ui.Selection;

import java.util.ArrayList;
import java.util.List;

/**
 * Plain data record; the int selected goes into selection, while the boolean selected field always
 * starts false.
 */
public class RingtoneRecord {
    public int resourceId;
    public int ringtoneId;
    public int duration;
    public int type;
    public String title;
    public String fileName;
    public boolean selected;
    public boolean downloading;
    public Selection selection;
    public long startTime;
    public int status;
    public List pendingList = new ArrayList();
    public List activeList = new ArrayList();
    public List finishedList = new ArrayList();

    public int priority;

    RingtoneRecord(int rid, int res, String title, String fn, int duration, int type, int selected,
                   int pri) {
        ringtoneId = rid;
        resourceId = res;
        this.duration = duration;
        this.type = type;
        this.title = title;
        fileName = fn;
        downloading = false;
        selection =
                new Selection(selected, 0);
        startTime =
                0;
        // Starts from ImageListController.lastPlayingIndex.
        status = ImageListController.lastPlayingIndex;
        priority = pri;

        pendingList.clear();
        activeList.clear();
        finishedList.clear();
        this.selected = false;
    }
}
