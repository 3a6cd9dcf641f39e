/*
 * A plain holder that BitmapWorkerTask.onPostExecute reads through the view's tag.
 */
package com.medio.myutilities;

import android.view.View;

/**
 * Set as the tag of an ImageView whose bitmap is loading: progress is shown until the load ends.
 */
public class ImageHolder {
    public View progress;
    public int position;
}
