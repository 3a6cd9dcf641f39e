/*
 * Loads drawable resources into ImageViews through the BitmapLoader pattern. loadBitmap checks for
 * running work, installs a placeholder AsyncDrawable tied to a new ResourceWorkerTask, and runs
 * the task on the thread pool. The task reads the cache before it decodes with subsampling. The
 * resource id as a string is both the cache key and the task's data key, so the two stay in step.
 */
package com.medio.myutilities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.collection.LruCache;

public class BitmapLoaderFromResource {

    /**
     * Loads the drawable resId into imageView off the UI thread, through the cache under the key
     * String.valueOf(resId).
     */
    public static void loadBitmap(Context context, int resId, ImageView imageView, int reqWidth, int reqHeight, Bitmap.Config config, LruCache<String, Bitmap> cache) {
        String key = String.valueOf(resId);
        // False means a task for the same resId is already loading into this view, so nothing new
        // is started.
        if (BitmapLoader.cancelPotentialWork(key, imageView)) {
            ResourceWorkerTask task = new ResourceWorkerTask(context, imageView, resId, reqWidth, reqHeight, config, cache);
            // The placeholder is set before execute, so the view already points at the task when
            // onPostExecute compares them. Its bitmap is null, so the view shows nothing in the
            // meantime.
            imageView.setImageDrawable(new BitmapLoader.AsyncDrawable(context.getResources(), null, task));
            // THREAD_POOL_EXECUTOR lets several views decode in parallel instead of queueing on
            // AsyncTask's serial default.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Decodes resId subsampled to about reqWidth x reqHeight, in config (RGB_565 takes half the
     * memory of ARGB_8888). Returns null when the resource cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromResourceMemOpt(Context context, Resources res, int resId, int reqWidth, int reqHeight, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = BitmapLoader.calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    private static class ResourceWorkerTask extends BitmapLoader.BitmapWorkerTask {
        private final int resId;

        ResourceWorkerTask(Context context, ImageView imageView, int resId, int reqWidth, int reqHeight, Bitmap.Config config, LruCache<String, Bitmap> cache) {
            super(context, imageView, String.valueOf(resId), reqWidth, reqHeight, config, cache);
            this.resId = resId;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            String key = String.valueOf(resId);
            Bitmap bitmap = getBitmapFromMemCache(key);
            Context context = contextReference.get();
            // Decodes only on a cache miss, while the context is still alive and the task is not
            // cancelled. Otherwise a null result leaves the placeholder.
            if (bitmap == null && context != null && !isCancelled()) {
                bitmap = decodeSampledBitmapFromResourceMemOpt(context, context.getResources(), resId, reqWidth, reqHeight, bitmapConfig);
                if (bitmap != null) {
                    // Failed decodes are not cached, so a later load tries again.
                    addBitmapToMemoryCache(key, bitmap);
                }
            }
            return bitmap;
        }
    }
}
