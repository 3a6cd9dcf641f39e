/*
 * Downloads sound files from S3 into the app's private files directory and builds the signed URLs
 * they come from. The outer class keeps one DownloadTask reference: prepareDownload decides
 * whether a new task may start and cancels one that is fetching another file, and cancelTask stops
 * it. Each task first looks for a cached non-empty file. Otherwise it gets a URL through
 * buildDownloadUrl, streams the body to disk, and clears its fileName when it ends or is
 * cancelled. S3UrlHelper picks a region from the device's country code, and getRegion and
 * buildDownloadUrl use the same SDK check, so each region mapping goes only to the URL builder it
 * is paired with.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.HttpMethod;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.google.ads.consent.ConsentInformation;
import com.medio.catchexception.CatchException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Locale;

/** @noinspection ALL*/
public abstract class DownloadTaskBase {

    protected ImagesActivity activity;
    /**
     * Current or last started task; cancelTask does not clear it, so prepareDownload still sees it
     * and compares against its fileName, which becomes empty once that task has ended.
     */
    protected DownloadTask task = null;

    public DownloadTaskBase(ImagesActivity act) {
        activity = act;
    }

    /**
     * Below Android N, the S3 SDK client builds a presigned URL; from N on, a URL for the region's
     * endpoint host is signed with the app's bundled key. Either branch can return an empty or
     * null string when signing fails, which makes the URL constructor in download throw, so the
     * task fails instead of fetching.
     */
    public static String buildDownloadUrl(Context context, String bucket, String key, Regions region) {
        String url = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            url = S3UrlHelper.s3PresignedUrl(context, key, region);
        } else
            url = S3UrlHelper.signedUrlFor(context, key, region);
        return url;
    }

    /**
     * Appends the ogg extension, e.g. "buzz" becomes "buzz.ogg"; Locale.ENGLISH keeps the result
     * independent of the device locale.
     */
    public static String oggFileName(String name) {
        return String.format(Locale.ENGLISH, "%s.%s",
                name, "ogg");
    }

    /**
     * Absolute path of name inside the app's private files directory, e.g. <filesDir>/buzz.ogg;
     * download writes there, and RingtonePlayer.playFile opens the same name through
     * openFileInput, which reads from that directory.
     */
    public static String localFilePath(Context context, String name) {
        return String.format(Locale.ENGLISH, "%s/%s",
                context.getFilesDir(), name);
    }

    /**
     * Uses the same SDK_INT cut as buildDownloadUrl, so the five-continent mapping from
     * detectRegion only reaches the endpoint-host signer, and the legacy mapping only reaches the
     * presigned S3 path with its per-region buckets.
     */
    public static Regions getRegion(Context context) {
        Regions region;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            region = S3UrlHelper.detectRegionLegacy(context);
        } else
            region =  S3UrlHelper.detectRegion(context);
        return region;
    }

    /**
     * Asks the task to stop with interruption; the task's own cancellation handling then clears
     * its fileName and the item's busy mark.
     */
    public void cancelTask() {
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * Returns false when the running task is already fetching this same file, so it is not started
     * twice. A task for a different file is cancelled first. A finished or cancelled task has
     * cleared its fileName, so it never blocks a new download.
     */
    protected boolean prepareDownload(String file) {
        boolean res = true;
        if (task != null) {
            // A finished task has an empty fileName, so it always differs here and is cancelled
            // again, which has no effect on an AsyncTask that has already completed.
            if (!file.contentEquals(task.fileName)) {
                task.cancel(true);
            } else {
                res = false;
            }
        }
        return res;
    }

    /**
     * One background download of a single file for one list position. Activity and listener are
     * held weakly so a running download does not keep them alive; either may be gone by the time a
     * callback runs, which is why the listener is null-checked before each use.
     */
    public abstract static class DownloadTask extends AsyncTask {

        /**
         * Not final: set to "" on finish or cancel, which is what lets prepareDownload accept the
         * same file again.
         */
        private String fileName;
        private final String objectKey;
        private final int position;
        private final Regions region;
        final protected WeakReference activityRef;
        private final WeakReference listenerRef;
        /**
         * Holds the exception text on failure, or a generic message when the file is missing or
         * empty afterwards; stays empty on success.
         */
        protected String errorMessage = "";

        public DownloadTask(ImagesActivity activity,
                            DownloadCallback listener,
                            int position,
                            String fileName,
                            String objectKey,
                            Regions region) {
            this.activityRef = new WeakReference(activity);
            this.listenerRef = new WeakReference(listener);
            this.fileName = fileName;
            this.objectKey = objectKey;
            this.position = position;
            this.region = region;
        }

       /**
        * Returns fileName when the file is on disk with data, otherwise null. An existing
        * non-empty file is reused without any network access, so a partly written file must not
        * stay behind: every failure inside the fetch deletes it.
        */
       protected String download(String... params) {
            String resultPath = fileName;

            // Check if sample has already been downloaded to device
            File file = new File(DownloadTaskBase.localFilePath((Context) activityRef.get(), fileName));
            // An empty file counts as missing, so a zero-length leftover is fetched again.
            if (!file.exists() ||
                    file.length() == 0) {

                InputStream ips = null;
                OutputStream ops = null;
                long total = 0;
                try {
                    // An empty or null URL from failed signing makes this constructor throw, and
                    // the catch below turns that into a null result.
                    URL url = new URL(buildDownloadUrl((Context) activityRef.get(), objectKey, fileName, region));
                    URLConnection connection = url.openConnection();
                    connection.connect();
                    // getting file length
                    long lengthOfFile = connection.getContentLength();
                    ips = new BufferedInputStream(connection.getInputStream(), 8192);
                    ops = new FileOutputStream(file);
                    // Copies in 4 KB chunks through an 8 KB buffered stream, counting each byte
                    // written.
                    byte data[] = new byte[4096];
                    int count;
                    while ((count = ips.read(data)) != -1) {
                        total += count;
                        ops.write(data, 0, count);
                    }
                    ops.flush();
                    // A body whose size differs from the reported length counts as failure: e.g. a
                    // reported 52000 bytes with 51200 read throws here, the catch nulls resultPath
                    // and the finally block deletes the partial file.
                    if (total != lengthOfFile) {
                        throw new Exception("An unknown error has occurred");
                    }
                } catch (Exception e) {
                    resultPath = null;
                    errorMessage = e.toString();
                    // Only not-found errors are sent to CatchException, together with the file
                    // name and region; other failures only set errorMessage.
                    if (errorMessage.contains(FileNotFoundException.class.getName())) {
                        String msg = String.format(Locale.ENGLISH, "File:%s, region:%s",
                                fileName, region.getName());
                        CatchException.log(msg);
                        CatchException.logException(e);
                    }
                } finally {
                    try {
                        if (ips != null) {
                            ips.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (ops != null) {
                            ops.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed close of the output means the data may not all be on disk, so
                        // it fails the download as well.
                        resultPath = null;
                    }
                    // Removes the partial or empty file so the cache check at the top never
                    // mistakes it for a finished download.
                    if (resultPath == null) {
                        file.delete();
                    }
                }
            }

            // This check also covers the cached path and a fetch that raised no error yet left no
            // data on disk.
            if (resultPath != null && (!file.exists() || file.length() == 0)) {
                errorMessage = "An unknown error has occurred";
                resultPath = null;
            }
            return resultPath;
        }

       /**
        * Clears fileName and the position's busy mark whether or not any data was written before
        * the cancel.
        */
       protected void handleCancelled(String result) {
            super.onCancelled(result);
            // Cleared as after a finished download, so the same file can be requested again.
            fileName = "";
            DownloadCallback listener = (DownloadCallback) listenerRef.get();
            if (listener != null) {
                // Download has been cancelled
                listener.setItemBusy(position, false);
            }
        }

        /**
         * Same cleanup as after a cancel, for a completed run: fileName is cleared so the file can
         * be requested again, and the busy mark is removed whether the result is a path or null.
         */
        protected void handlePostExecute(String result) {
            super.onPostExecute(result);
            fileName = "";
            DownloadCallback listener = (DownloadCallback) listenerRef.get();
            if (listener != null) {
                // Download has either failed or succeeded
                listener.setItemBusy(position, false);
            }
        }

        /**
         * Runs download off the UI thread; its String result, or null, is what the cancellation
         * and completion handlers receive.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return download();
        }

        @Override
        protected void onCancelled(Object o) {
            // The task uses the raw AsyncTask type, so the result arrives as Object and is cast
            // back to the String from download.
            handleCancelled((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            DownloadCallback listener = (DownloadCallback) listenerRef.get();
            // The busy mark is set only when no file exists yet, so a cached file, which download
            // returns at once, never shows as busy; an empty leftover file exists and is refetched
            // without the mark.
            File file = new File(DownloadTaskBase.localFilePath((Context) activityRef.get(), fileName));
            if (listener != null) {
                if (!file.exists())
                    listener.setItemBusy(position, true);
            }
        }
    }

    /**
     * Chooses a region from the device's country and builds signed download URLs for it; all of
     * its members are static and it keeps no state.
     */
    public abstract static class S3UrlHelper {

        /**
         * Fallback of the legacy mapping, and the only region for which the presigned client turns
         * on accelerate mode.
         */
        public static final Regions defaultRegion = Regions.US_EAST_1;

        static Regions detectRegion(Context context) {
            return regionFromCountryCode(context);
        }

        static Regions detectRegionLegacy(Context context) {
            return regionFromLocation(context);
        }

        public static String signedUrlFor(Context context, String filename, Regions region) {
            String host = endpointHost(context, region);
            String apiKey = context.getString(R.string.pub_key);
            String stringToSign = "https://" + host + "/" + filename;
            String res;
            try {
                InputStream ksIs = context.getResources().openRawResource(R.raw.keys);
                res = crypto.UrlSigner.signUrl(stringToSign, apiKey, crypto.UrlSigner.readKey(ksIs),
                        new Date(System.currentTimeMillis() + (1000 * 60 * 60 * 20)));
            } catch (Exception e) {
                e.printStackTrace();
                res = "";
            }
            return res;
        }

        /**
         * Presigned GET URL for key in the region's bucket, valid for 20 hours, built by the S3
         * SDK client from credentials that crypto.AppKeyResolver resolves with the package name.
         * Returns null after logging any exception.
         */
        public static String s3PresignedUrl(Context context, String key, Regions region) {
            String url = null;
            try {
                BasicAWSCredentials aWSCredentials = new BasicAWSCredentials(
                        crypto.AppKeyResolver.resolve("EEdTiSNs3Xr92bEqKcJ9BtkNRXV7r62q/URqKIFgyhFcry8FKERc0VLN8A9A4+AK\n",
                                context.getPackageName()),
                        crypto.AppKeyResolver.resolve("EEdJrWGb5Xh84xPkYrH8Ipdk0AMTQDttEqGzx+pHeqjoEYw0kx1H122cKWVoTKilfdrEPSkR1xdL\nb5yPT+fKza==\n",
                                context.getPackageName()));

                AmazonS3 s3Client = new AmazonS3Client(aWSCredentials);
                s3Client.setRegion(Region.getRegion(region));

                if (region.equals(defaultRegion)) {
                    S3ClientOptions clientOptions = S3ClientOptions.builder()
                            .setAccelerateModeEnabled(true)
                            .build();
                    s3Client.setS3ClientOptions(clientOptions);
                }
                final String AWS_BUCKET = bucketName(region);
                // Set the pre-signed URL to expire after 20 hours.
                Date expiration = new Date();
                long msec = expiration.getTime();
                msec += 1000 * 60 * 60 * 20;
                expiration.setTime(msec);

                // Generate the pre-signed URL.
                GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(AWS_BUCKET, key)
                        .withMethod(HttpMethod.GET)
                        .withExpiration(expiration);
                URL s = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
                url = s.toString();
            } catch (AmazonServiceException e) {
                CatchException.logException(e);
            } catch (Exception e) {
                CatchException.logException(e);
            }
            return url;
        }

        /**
         * Only AP_SOUTH_1 and EU_CENTRAL_1 have their own bucket; every other region uses the base
         * one. These two regions and defaultRegion are all that regionFromLocation returns.
         */
        private static String bucketName(Regions region) {
            String res;
            if (region == Regions.AP_SOUTH_1) {
                res = "oldphone-ringtones-files-ap";
            } else if (region == Regions.EU_CENTRAL_1) {
                res = "oldphone-ringtones-files-eu";
            } else {
                res = "oldphone-ringtones-files";
            }
            return res;
        }

        /**
         * Host for the signed-URL path: AP_SOUTH_1 and AF_SOUTH_1 share one endpoint, US_EAST_1
         * and EU_CENTRAL_1 another, and every other region, such as SA_EAST_1 or the SDK's
         * DEFAULT_REGION, gets the third.
         */
        private static String endpointHost(Context context, Regions region) {
            String res;
            if (region == Regions.AP_SOUTH_1) {
                res = context.getString(R.string.endpoint_ap_s);
            } else if (region == Regions.AF_SOUTH_1) {
                res = context.getString(R.string.endpoint_ap_s);
            } else if (region == Regions.US_EAST_1) {
                res = context.getString(R.string.endpoint_us_e);
            } else if (region == Regions.EU_CENTRAL_1) {
                res = context.getString(R.string.endpoint_us_e);
            } else {
                res = context.getString(R.string.endpoint_sa_e);
            }
            return res;
        }

        /**
         * Each list is one string of space-separated lowercase two-letter codes. getCountryCode
         * yields only two lowercase letters, and no two-letter slice spans a space, so contains
         * acts as a token lookup. Lists are checked in order and the first hit wins, e.g. "jp"
         * gives AP_SOUTH_1 and "za" gives AF_SOUTH_1. A code in no list, such as "au", or no code
         * at all goes on to the consent check.
         */
        private static Regions regionFromCountryCode(Context context) {
            String countryCode = getCountryCode(context);
            if (countryCode != null) {
                String asia = "ae af am az bd bh bn bt cn cy ge hk id il in iq ir jo jp kg " +
                        "kh kp kr kw kz la lb lk mm mn mo mv my np om ph pk ps qa sa sg sy " +
                        "th tj tl tm tr tw uz vn ye";
                String africa = "ao bf bi bj bw cd cf cg ci cm cv dj dz eg eh er et ga gh gm" +
                        " gn gq gw io ke km lr ls ly ma mg ml mr mu mw mz na ne ng re" +
                        " rw sc sd sh sl sn so ss st sz td tf tg tn tz ug yt za zm zw";
                String northAmerica = "ag bb bs bz ca cr cu dm gd gt hn ht jm kn lc mx ni pa sv us vc";
                String southAmerica = "ai ar aw bl bm bo bq br bv cl co cw do ec fk gf gl gp gs gy" +
                        " ky mf mq ms pe pm pr py sr sx tc tt uy ve vg vi";
                String europe = "ad al at ax ba be bg by ch cz de dk ee es fi fo fr gb gg gi gr hr" +
                        " hu ie im is it je li lt lu lv mc md me mk mt nl no pl pt ro rs ru se si sj sk sm ua va";
                if (asia.contains(countryCode)) {
                    return Regions.AP_SOUTH_1;
                } else if (africa.contains(countryCode)) {
                    return Regions.AF_SOUTH_1;
                } else if (northAmerica.contains(countryCode)) {
                    return Regions.US_EAST_1;
                } else if (southAmerica.contains(countryCode)) {
                    return Regions.SA_EAST_1;
                } else if (europe.contains(countryCode)) {
                    return Regions.EU_CENTRAL_1;
                }
            }
            // fall back on the consent location check if no country code matched
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown())
                return Regions.EU_CENTRAL_1;
            // Here the fallback is the SDK's Regions.DEFAULT_REGION, whereas regionFromLocation
            // falls back to defaultRegion.
            return Regions.DEFAULT_REGION;
        }

        /**
         * Prefers the SIM's country, then the network's unless the phone is CDMA; a value not
         * exactly two characters long is ignored. Returns the code in lowercase, or null when
         * there is none or the telephony service throws.
         */
        private static String getCountryCode(Context context) {
            try {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String simCountryCode = manager.getSimCountryIso();
                if (simCountryCode != null && simCountryCode.length() == 2) { // SIM country code is available
                    return simCountryCode.toLowerCase(Locale.US);
                } else if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) { // not a CDMA device
                    String networkCountryCode = manager.getNetworkCountryIso();
                    if (networkCountryCode != null && networkCountryCode.length() == 2) {
                        // network country code is available
                        return networkCountryCode.toLowerCase(Locale.US);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Legacy mapping with three lists: Asia and Oceania both go to AP_SOUTH_1 and Europe to
         * EU_CENTRAL_1, e.g. "au" gives AP_SOUTH_1 here. Any other country, the Americas and
         * Africa included, reaches the consent check and then defaultRegion.
         */
        private static Regions regionFromLocation(Context context) {
            String countryCode = getCountryCode(context);
            if (countryCode != null) {
                String asia = "ae af am az bd bh bn bt cn cy ge hk id il in iq ir jo jp kg " +
                        "kh kp kr kw kz la lb lk mm mn mo mv my np om ph pk ps qa sa sg sy " +
                        "th tj tl tm tr tw uz vn ye";
                String europe = "ad al at ax ba be bg by ch cz de dk ee es fi fo fr gb gg gi gr hr" +
                        " hu ie im is it je li lt lu lv mc md me mk mt nl no pl pt ro rs ru se si sj sk sm ua va";
                String australia = "as au cc ck cx fj fm gu hm ki mh mp nc nf nr nu nz pf pg pn pw sb" +
                        " tk to tv um vu wf ws";
                if (asia.contains(countryCode)) {
                    return Regions.AP_SOUTH_1;
                } else if (australia.contains(countryCode)) {
                    return Regions.AP_SOUTH_1;
                } else if (europe.contains(countryCode)) {
                    return Regions.EU_CENTRAL_1;
                }
            }
            // fall back on the consent location check if no country code matched
            if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown())
                return Regions.EU_CENTRAL_1;
            return defaultRegion;
        }
    }
}
