/*
 * Starts a background download of an item's ogg file and, once it succeeds, selects that item on
 * the images activity. startDownloadAt derives the file name from the item's ringtone resource
 * name and lets prepareDownload decide whether to go on. It then runs an ImageDownloadTask on
 * AsyncTask's thread pool executor, so the task can run alongside other tasks. On completion the
 * task reaches the activity through the base class's activityRef, then either calls onItemSelected
 * with the stored selection and action or shows the base task's errorMessage.
 */
package com.cydafen.OldPhoneRingtones;

import android.os.AsyncTask;

import com.amazonaws.regions.Regions;
import com.medio.catchexception.CatchException;

import app.ui.Selection;

public class ImageDownloadHelper extends DownloadTaskBase {
    public ImageDownloadHelper(ImagesActivity _activity) {
        super(_activity);
    }

    /**
     * Downloads the file for the given item and selects it on the activity once done.
     */
    public void startDownloadAt(Selection sourceItem, int action, int positionInList, DownloadCallback callback, Regions regions) {
        String fileName = oggFileName(activity.getRingtoneResourceName(sourceItem));
        // A task is built and started only when prepareDownload returns true; otherwise the call
        // does nothing.
        if (super.prepareDownload(fileName)) {
            task = new ImageDownloadTask(activity, callback, positionInList, sourceItem, action, fileName ,activity.getPackageName(), regions);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static class ImageDownloadTask extends DownloadTask {
        private Selection sourceItem = new Selection();
        private int action = 0;

        public ImageDownloadTask(ImagesActivity activity, DownloadCallback _callback, int positionInList, Selection _sourceItem, int action, String fileName, String _packageName, Regions regions) {
            super(activity, _callback, positionInList, fileName, _packageName, regions);
            // The item to select is kept in the task's own Selection, filled by copyFrom,
            // not in the caller's instance.
            sourceItem.copyFrom(_sourceItem);
            this.action = action;
        }

        @Override
        protected void handlePostExecute(String result) {
            super.handlePostExecute(result);

            final ImagesActivity activity = (ImagesActivity) activityRef.get();
            // Nothing is done if the activity reference is empty or the task was cancelled, so a
            // finished download never touches a gone activity.
            if (activity == null || isCancelled()) return;
            if (result != null) {
                try {
                    activity.onItemSelected(sourceItem, action);
                } catch(Exception e) {
                    // Exceptions thrown by the selection are logged only while the activity is
                    // alive; after it is destroyed they are dropped silently.
                    if (!activity.isDestroyed()) {
                        CatchException.logException(e);
                    }
                }
            } else {
                activity.showErrorMessage(errorMessage);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePostExecute((String) result);
        }

    }
}
