/*
 * Loads a named picture into an ImageView in the background, downloading it first only when the
 * app's files directory holds no non-empty copy. loadPicture cancels earlier work on the view,
 * binds a new PictureDownloadTask to it through an AsyncDrawable and runs the task on the thread
 * pool. The task fetches from a URL chosen by resolveUrl, saves it under cachedFilePath, then
 * decodes it at the requested size through the shared LruCache keyed by picture name. On failure
 * errorMessage is set, the partial file is deleted, an error image is returned, and onPostExecute
 * shows a matching message if the task still owns the view.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.amazonaws.regions.Regions;
import com.medio.catchexception.CatchException;
import com.medio.myutilities.BitmapLoader;
import com.medio.myutilities.BitmapLoaderFromFile;
import com.medio.myutilities.BitmapLoaderFromResource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

abstract class PictureLoader {

    static class PictureDownloadTask extends BitmapLoader.BitmapWorkerTask
    {
        /**
         * Serves both as the memory cache key and as the file name inside the files directory.
         */
        private final String pictureName;
        private final String packageName;
        private final Regions region;

        /** Value will be null if no error. Otherwise contains the error */
        private String errorMessage = null;
        /**
         * Held weakly so a pending task does not keep the text view alive; it is cast back to
         * FontTextView in onPostExecute.
         */
        private final WeakReference textView;

        public PictureDownloadTask(Context context, ImageView imageView, String pictureName, FontTextView textView, int reqWidth, int reqHeight, Bitmap.Config bitmapFormat, LruCache<String, Bitmap> cache, Regions region) {
            super(context, imageView, pictureName, reqWidth, reqHeight, bitmapFormat, cache);
            this.pictureName = pictureName;
            this.packageName = context.getPackageName();
            this.region = region;
            this.textView = new WeakReference<>(textView);
        }

        // downloads the picture unless it is already saved in the files directory, then decodes the saved file
        @Override
        protected Bitmap doInBackground(Void... params)
        {
            File file = new File(cachedFilePath(contextReference.get(), pictureName));

            boolean alreadyExists = file.exists();

            // A zero-length file counts as missing, so an empty file left behind is downloaded
            // again.
            if(!alreadyExists || file.length() == 0){
                URL url;
                OutputStream output = null;
                BufferedInputStream input  = null;

                try {
                    // The URL is stored in the inherited imageUrl field, and packageName is passed
                    // as the bucket argument.
                    imageUrl = resolveUrl(contextReference.get(), packageName, pictureName, region);
                    url = new URL(imageUrl);

                    URLConnection connection = url.openConnection();
                    connection.connect();

                    // The byte count is compared with this length after copying, so a body of 5000
                    // bytes against an announced 8000 is treated as a failed download.
                    long contentLength = connection.getContentLength();
                    long total = 0;

                    input = new BufferedInputStream(connection.getInputStream(), 8*1024);
                    output = new FileOutputStream(file);
                    byte data[] = new byte[4096];
                    int count;

                    while ((count = input.read(data)) != -1) {
                        total += count;
                        output.write(data, 0, count);
                    }

                    output.flush();

                    if (total != contentLength){
                        throw new Exception("An unknown error has occurred");
                    }

                } catch (Exception e){
                    // The full toString, with the exception class name, is kept because
                    // onPostExecute chooses its message by searching this text.
                    errorMessage = e.toString();
                    // Only not-found errors are reported through CatchException, together with
                    // picture name and region.
                    if(errorMessage.contains(FileNotFoundException.class.getName())){
                        CatchException.log(String.format(Locale.ENGLISH, "Picture:%s, region:%s", pictureName, region.getName()));
                        CatchException.logException(e);
                    }
                } finally {
                    try{
                        if (input!=null)
                            input.close();
                    } catch (IOException e){
                        e.printStackTrace();
                    }

                    // A failure to close the output also marks the download as failed, since the
                    // saved file may be incomplete.
                    try {
                        if (output!=null)
                            output.close();
                    } catch (IOException e){
                        errorMessage = e.toString();
                        e.printStackTrace();
                    }

                    // Removing the file on any error means the next attempt starts from no file
                    // instead of a partial one.
                    if(errorMessage != null){
                        file.delete(); // delete the file if an error occurred
                    }
                }
            }

            // A cancelled task returns before decoding anything.
            if (isCancelled())
                return null;

            Context context = contextReference.get();

            if(errorMessage == null){
                // The cache is checked first because another task may already have decoded the
                // same picture.
                Bitmap bitmap = getBitmapFromMemCache(pictureName);

                if (bitmap == null && context != null) {
                    bitmap = BitmapLoaderFromFile.decodeSampledBitmapFromPath(context, cachedFilePath(context, pictureName), reqWidth, reqHeight, bitmapConfig);

                    if(bitmap == null){
                        // delete the downloaded file if it cannot be decoded
                        new File(cachedFilePath(context, pictureName)).delete();
                    } else {
                        addBitmapToMemoryCache(pictureName, bitmap);
                    }
                }

                return bitmap;
            }  else {
                // error case: errorMessage is not null, so the error picture is shown

                Bitmap bitmap = getBitmapFromMemCache("error_loading_picture");

                if (bitmap == null && context != null) {
                    // The error image is looked up by name at runtime rather than through a
                    // compiled resource id.
                    int res = context.getResources().getIdentifier("error_loading_picture", "drawable", context.getPackageName());
                    bitmap = BitmapLoaderFromResource.decodeSampledBitmapFromResourceMemOpt(context, context.getResources(), res, reqWidth, reqHeight, bitmapConfig);
                    if(bitmap != null){
                        // Cached under one fixed key, so every failed picture shares the same
                        // decoded error bitmap.
                        addBitmapToMemoryCache("error_loading_picture", bitmap);
                    }
                }

                return bitmap;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Finds the task bound to the view through its AsyncDrawable; if the view has since
            // been given another picture, it differs from this task and no message is shown.
            final BitmapLoader.BitmapWorkerTask bitmapWorkerTask = BitmapLoader.getBitmapWorkerTask(imageViewReference.get());

            if (isCancelled()) { return; }

            if (this == bitmapWorkerTask && errorMessage != null) {
                FontTextView textView = (FontTextView) this.textView.get();

                if(textView != null){
                    textView.setVisibility(View.VISIBLE);

                    // Not-found errors are checked first, then any java.net exception, and any
                    // other error falls through to its short class name.
                    if(errorMessage.contains(FileNotFoundException.class.getName())){
                        textView.setText(R.string.msg_file_not_found);
                    } else if(errorMessage.contains("java.net.")){
                        textView.setText(R.string.msg_network_error);
                    } else {
                        try {
                            // Trace: "java.io.IOException: closed" becomes "java.io.IOException"
                            // and then "IOException"; with no colon, indexOf gives -1, substring
                            // throws and the generic text is shown.
                            String errorMessage = this.errorMessage.substring(0, this.errorMessage.indexOf(":"));
                            errorMessage = errorMessage.substring(errorMessage.lastIndexOf(".")+1);
                            textView.setText(errorMessage);
                        } catch (Exception e){
                            textView.setText(R.string.error_loading_picture);
                        }
                    }
                }
            }

            // Reached on every non-cancelled path, after any error text has been set.
            super.onPostExecute(bitmap);
        }
    }

    /**
     * For picture "bell" this gives "<filesDir>/bell"; doInBackground writes and decodes the same
     * path.
     */
    public static String cachedFilePath(Context context, String pictureName){
        return String.format(Locale.ENGLISH, "%s/%s", context.getFilesDir(), pictureName);
    }

    public static void loadPicture(Context context, String pictureName, ImageView imageView, FontTextView errorTextView, int reqWidth, int reqHeight, Bitmap.Config bitmapFormat, LruCache<String, Bitmap> cache, Regions region){
        if (BitmapLoader.cancelPotentialWork(pictureName, imageView)) {
            PictureDownloadTask task = new PictureDownloadTask(context, imageView, pictureName, errorTextView, reqWidth, reqHeight, bitmapFormat, cache, region);
            // The drawable is attached before execution so getBitmapWorkerTask can later find this
            // task from the view.
            imageView.setImageDrawable(new BitmapLoader.AsyncDrawable(context.getResources(), null, task));
            // The thread pool executor lets several pictures load in parallel instead of
            // AsyncTask's serial default.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static String resolveUrl(Context context, String bucketName, String keyName, Regions region){
        String signedUrl;

        // Below API level 24 (N) one helper builds the URL; from N onward the other one does.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){
            signedUrl = DownloadTaskBase.S3UrlHelper.s3PresignedUrl(context, keyName, region);
        } else {
            signedUrl = DownloadTaskBase.S3UrlHelper.signedUrlFor(context, keyName, region);
        }

        return signedUrl;
    }

    public static String webpFileName(String pictureName){
        // For "bell" this returns "bell.webp".
        return String.format(Locale.ENGLISH, "%s.%s", pictureName, "webp");
    }
}
