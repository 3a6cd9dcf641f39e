/*
 * Decodes an image file in two passes: the first reads only the bounds to choose a power-of-two
 * sample size, and the second decodes the pixels at that size.
 */
package com.medio.myutilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoaderFromFile {

    /**
     * Decodes the file at path, subsampled to about reqWidth x reqHeight, in config. Returns null
     * when the file cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromPath(Context context, String path, int reqWidth, int reqHeight, Bitmap.Config config) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the first decode allocates no pixels and fills only
        // outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = BitmapLoader.calculateInSampleSize(options, reqWidth, reqHeight);
        // This must be reset, or the second decode would also return only bounds and no bitmap.
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = config;
        return BitmapFactory.decodeFile(path, options);
    }
}
