/*
 * Shared machinery for the loaders. BitmapWorkerTask holds the request and an LruCache, and
 * subclasses supply doInBackground. Callers first call cancelPotentialWork, then set an
 * AsyncDrawable wrapping the new task into the view, then execute the task. onPostExecute matches
 * the view back to the task through that drawable. calculateInSampleSize picks the decode scale
 * for the subclasses' two-pass decodes.
 */
package com.medio.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import java.lang.ref.WeakReference;

/**
 * Decodes bitmaps off the UI thread into ImageViews. The view holds an AsyncDrawable that points at
 * its task, so a view reused for other data cancels the old task, and a finished task only fills
 * the view that still points at it.
 */
public class BitmapLoader {

    public abstract static class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        /**
         * Context and view are held weakly, so a pending task keeps neither an activity nor a
         * recycled row alive; either may be null by the time the task runs.
         */
        protected final WeakReference<Context> contextReference;
        protected final WeakReference<ImageView> imageViewReference;
        protected final int reqWidth;
        protected final int reqHeight;
        protected final Bitmap.Config bitmapConfig;
        /** Where a subclass fetched the bitmap from, if from the network. */
        protected String imageUrl;
        /** The key of the bitmap this task loads; cancelPotentialWork compares it. */
        private final String data;
        private final LruCache<String, Bitmap> cache;

        public BitmapWorkerTask(Context context, ImageView imageView, String data, int reqWidth, int reqHeight, Bitmap.Config bitmapConfig, LruCache<String, Bitmap> cache) {
            this.contextReference = new WeakReference<>(context);
            this.imageViewReference = new WeakReference<>(imageView);
            this.data = data;
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.bitmapConfig = bitmapConfig;
            this.cache = cache;
        }

        protected Bitmap getBitmapFromMemCache(String key) {
            return cache.get(key);
        }

        protected void addBitmapToMemoryCache(String key, Bitmap bitmap) {
            // Puts only when the key is absent, so a bitmap that another task already cached under
            // the same key is kept rather than replaced.
            if (cache.get(key) == null) {
                cache.put(key, bitmap);
            }
        }

        /**
         * Shows the bitmap in the view if the view still belongs to this task, and hides the
         * progress view of the ImageHolder in its tag.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task never touches the view, because a newer task may own it by now.
            if (isCancelled()) return;
            ImageView imageView = imageViewReference.get();
            // This is an identity check against the view's current AsyncDrawable. If the view was
            // rebound, its drawable points to another task and this result is dropped.
            if (imageView != null && this == getBitmapWorkerTask(imageView)) {
                // A null bitmap, from a failed decode, leaves the placeholder in place but still
                // hides the progress view below.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
                if (imageView.getTag() instanceof ImageHolder) {
                    ((ImageHolder) imageView.getTag()).progress.setVisibility(View.GONE);
                }
            }
        }
    }

    public static class AsyncDrawable extends BitmapDrawable {
        /**
         * Held weakly, so a drawable that the view keeps does not keep a finished task alive; once
         * the task is collected, the view counts as free.
         */
        private final WeakReference<BitmapWorkerTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask task) {
            super(res, bitmap);
            taskReference = new WeakReference<>(task);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }
    }

    /** The task loading into imageView, or null. */
    public static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        // A null view, or a drawable that is not an AsyncDrawable such as an already loaded
        // bitmap, gives null.
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Cancels the task loading other data into imageView. Returns false when a task already loads
     * this data, so no new one is needed.
     */
    public static boolean cancelPotentialWork(String data, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            // data must not be null. The same key means the running task already loads this image,
            // so that task is kept.
            if (data.equals(task.data)) {
                return false;
            }
            // cancel(true) may interrupt the background decode, and the cancelled task's result
            // never reaches the view.
            task.cancel(true);
        }
        return true;
    }

    /**
     * The largest power of two that keeps both sides of the decoded image at or above the
     * requested size; 1 when the image is no larger than that. For example, 2000 x 1000 for
     * 400 x 200 gives 4 (500 x 250). A requested side of 0 or less asks for no subsampling.
     */
    static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            int halfHeight = options.outHeight / 2;
            int halfWidth = options.outWidth / 2;
            // Trace for 1000 x 1000 with 300 x 300 requested: the halves are 500 x 500. At size 1,
            // 500 >= 300 passes and the size becomes 2. At size 2, 250 < 300 stops the loop, so
            // the method returns 2 and the image decodes to 500 x 500. Halving before the loop
            // keeps the result at or above the request.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }
}
