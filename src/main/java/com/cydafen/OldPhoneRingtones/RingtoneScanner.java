/*
 * Finds old-phone ringtone files in the media store and, off the main thread, turns each one into
 * a Selection made of its index in a given list of file names plus a numeric offset.
 * doInBackground runs queryRingtones, and onPostExecute passes the result to deliverResult, which
 * hands it to the callback unless the task was cancelled. The list of names is copied when the
 * scanner is built.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;

import app.ui.Selection;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RingtoneScanner extends AsyncTask<Void, Void, List>
{
    /**
     * Matches a Ringtones, Notifications or Alarms directory, then "oldphone_", letters or
     * underscores ending in a letter, an optional "-digits", an optional "_digit" and ".ogg", e.g.
     * "/Ringtones/oldphone_bell-2_3.ogg".
     */
    public static final String PATTERN = "/(" + Environment.DIRECTORY_RINGTONES
            + "|" + Environment.DIRECTORY_NOTIFICATIONS + "|" + Environment.DIRECTORY_ALARMS + ")/oldphone_([a-zA-Z_]+)([a-zA-Z])(-\\d+)?(_\\d)?[.]ogg";

    /**
     * A copy, so later changes to the caller's list do not change which indexes are found.
     */
    private ArrayList fileNames = new ArrayList();
    private ContentResolver resolver;
    private String tag;
    private String label;
    private ScanCallback callback;

    public RingtoneScanner(ContentResolver resolver, String tag, String label, ArrayList fileNames, ScanCallback callback){
        this.resolver = resolver;
        this.tag = tag;
        this.label = label;
        this.fileNames.addAll(fileNames);
        this.callback = callback;
    }

    protected List queryRingtones(Void... params) {
        List ringtones = new ArrayList<>();

        String[] projection = new String[] { MediaStore.MediaColumns.DATA };
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = null;
        try {
            Pattern pattern = Pattern.compile(PATTERN);

            // The SQL filter only narrows rows to ogg files named like "oldphone_"; the regex then
            // checks the directory and name form.
            cursor = resolver.query(uri,
                    projection,
                    MediaStore.Audio.Media.MIME_TYPE +"='audio/ogg' AND " + MediaStore.MediaColumns.DATA + " like ? ",
                    new String[]{"%/oldphone_%.ogg"},
                    null);

            // With no cursor or no rows, the result is an empty list.
            if(cursor != null && cursor.getCount() > 0){
                cursor.moveToFirst();
                do{
                    String data = cursor.getString(cursor.getColumnIndex(projection[0]));
                    if(data != null) {
                        Matcher matcher = pattern.matcher(data);
                        if(matcher.find()){
                            // Trace: ".../Ringtones/oldphone_bell-2_3.ogg" becomes
                            // "/oldphone_bell-2_3.ogg", then "oldphone_bell-2_3".
                            String ringtonePath = data.substring(data.lastIndexOf('/'));
                            ringtonePath = ringtonePath.replaceAll("/", "").replace(".ogg", "");
                            try {
                                // Removing "_digit" gives "oldphone_bell-2", which is looked up in
                                // fileNames.
                                String fileName = ringtonePath.replaceAll("(_\\d)", "");
                                // Removing the name part leaves "3" as the offset; a name without
                                // "_digit" leaves an empty string, so the offset stays 0.
                                String offsetStr = ringtonePath.replaceAll("([a-zA-Z_]+)([a-zA-Z])(-\\d+)?(_)?", "");
                                // indexOf gives -1 for names not in the list; such entries are
                                // dropped below, and duplicates are skipped through contains.
                                Selection selection = new Selection(fileNames.indexOf(fileName), 0);

                                if(!offsetStr.isEmpty()){
                                    selection.offset = Integer.parseInt(offsetStr);
                                }

                                if(selection.index != -1)
                                    if(!ringtones.contains(selection))
                                        ringtones.add(selection);
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    }
                } while (cursor.moveToNext() && !isCancelled());
            }
        } catch (Exception ex){
            ex.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return ringtones;
    }

    /**
     * The list is cleared right after the callback returns, so a callback needing the entries
     * later must copy them.
     */
    protected void deliverResult(List ringtones)
    {
        super.onPostExecute(ringtones);
        if (isCancelled()) { return; }
        if(callback != null) {
            callback.onRingtonesFound(ringtones);
        }

        ringtones.clear();
    }

    @Override
    protected List doInBackground(Void... voids) {
        return queryRingtones(voids);
    }

    @Override
    protected void onPostExecute(List list) {
        deliverResult(list);
    }

    public interface ScanCallback{
        void onRingtonesFound(List ringtones);
    }
}
