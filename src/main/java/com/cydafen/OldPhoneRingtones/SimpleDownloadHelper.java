/*
 * Downloads an item's ogg file in the background and plays it on the images activity when it
 * finishes. startDownload takes the same steps as the image helper: derive the file name, let
 * prepareDownload decide, then run a SimpleDownloadTask on the thread pool executor. On completion
 * the task checks for cancellation and for a live activity, then plays the result at the list
 * position or shows the error message.
 */
package com.cydafen.OldPhoneRingtones;

import android.os.AsyncTask;

import com.amazonaws.regions.Regions;

import app.ui.Selection;

import java.lang.ref.WeakReference;

public class SimpleDownloadHelper extends DownloadTaskBase {


    public SimpleDownloadHelper(ImagesActivity _activity) {
        super(_activity);
    }

    public void startDownload(Selection sourceItem, int positionInList, DownloadCallback callback, Regions regions) {
        String fileName = oggFileName(activity.getRingtoneResourceName(sourceItem));
        if (super.prepareDownload(fileName)) {
            task = new SimpleDownloadTask(activity, callback, positionInList, fileName, activity.getPackageName(), regions);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    private static class SimpleDownloadTask extends DownloadTask {
        private final WeakReference callbackRef;
        private final int positionInList;

        public SimpleDownloadTask(ImagesActivity activity, DownloadCallback _callback, int position, String fileName, String _packageName, Regions regions) {
            super(activity, _callback, position, fileName, _packageName, regions);
            callbackRef = new WeakReference<>(_callback);
            positionInList = position;
        }

        @Override
        protected void handlePostExecute(String result) {
            super.handlePostExecute(result);
            // The base completion handling runs even for a cancelled task; only the playback or
            // error step below is skipped.
            if (isCancelled()) return;
            ImagesActivity activity = (ImagesActivity) activityRef.get();
            if (activity == null || activity.isDestroyed()) return;
            if (result != null) {
                // The task's result string is passed as the name of the ringtone to play for that
                // list position.
                activity.playRingtoneFromName(positionInList, result);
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
