package com.cydafen.OldPhoneRingtones;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetAsTest {

    /** Stands in for the host's media store: one audio table in memory, files under external storage. */
    public static class Media extends ContentProvider {
        /**
         * SQLiteDatabase.create(null) gives an in-memory database, so rows last only as long as
         * this provider instance.
         */
        SQLiteDatabase db;

        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Every column but _id is untyped, so any value goes in as given. The is_* columns are
            // kept only so that the app's inserts and updates naming them succeed.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _data, relative_path, _display_name, title, mime_type,"
                    + " artist, _size, is_ringtone, is_notification, is_alarm, is_music, is_pending)");
            return true;
        }

        private static boolean byId(Uri uri) {
            // A URI whose last segment is all digits addresses one row. For example,
            // .../audio/media/7 matches, while the collection URI ending in "media" does not.
            return uri.getLastPathSegment().matches("\\d+");
        }

        private static String where(Uri uri, String selection) {
            // For a row URI, "_id=?" is ANDed onto the caller's selection and the id is appended
            // to its arguments. For example, .../media/7 with no selection becomes "_id=?" with
            // ["7"].
            return byId(uri) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
        }

        private static String[] args(Uri uri, String[] args) {
            return byId(uri) ? DatabaseUtils.appendSelectionArgs(args, new String[]{uri.getLastPathSegment()}) : args;
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI's authority and path are not checked: every query reads the one audio table.
            return db.query("audio", projection, where(uri, selection), args(uri, args), null, null, order);
        }

        public Uri insert(Uri uri, ContentValues values) {
            // as the host does: the file goes to <external storage>/<relative path>/<display name>
            String folder = values.getAsString("relative_path");
            // Without relative_path the values are stored unchanged, which is how add keeps a
            // literal _data path.
            if (folder != null) {
                // A relative path "Ringtones" is stored as "Ringtones/", and _data becomes
                // <external storage>/Ringtones/<display name>.
                values.put("relative_path", folder + "/");
                values.put("_data", new File(Environment.getExternalStorageDirectory(), folder + "/" + values.getAsString("_display_name")).getPath());
            }
            // The new row id is appended to the URI passed in.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) { return db.update("audio", values, where(uri, selection), args(uri, args)); }
        public int delete(Uri uri, String selection, String[] args) { return db.delete("audio", where(uri, selection), args(uri, args)); }
        public String getType(Uri uri) { return "audio/ogg"; }

        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the file the row's _data names, creating its folders first, so the app's
            // writes land on disk where AudioFileIO can read them.
            File file = new File(data(uri));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        String data(Uri uri) {
            // Returns the first matching row's path, or null when the URI matches no row.
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }

        /** Adds a saved sound at path and returns its URI. */
        Uri add(String path) {
            ContentValues values = new ContentValues();
            values.put("_data", path);
            values.put("mime_type", "audio/ogg");
            // No relative_path is given, so the path is stored exactly as passed.
            return insert(AUDIO, values);
        }

        int count() {
            return (int) DatabaseUtils.queryNumEntries(db, "audio");
        }
    }

    /** Stands in for the host's contacts provider: one contact, id 7, lookup key "alice". */
    public static class Contacts extends ContentProvider {
        /**
         * The CUSTOM_RINGTONE value from the last successful update, or null if none.
         */
        String customRingtone;

        public boolean onCreate() { return true; }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns a row only when the URI carries the lookup key or ends in id 7. The single
            // value is 7 when the first projected column is _id, and the lookup key otherwise. Any
            // other contact, such as 8, gets an empty cursor.
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getPathSegments().contains("alice") || uri.getLastPathSegment().equals("7")) {
                cursor.addRow(new Object[]{projection[0].equals("_id") ? 7 : "alice"});
            }
            return cursor;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Only the exact URI of contact 7 is updated; any other URI reports zero rows.
            if (!uri.equals(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7))) return 0;
            customRingtone = values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE);
            return 1;
        }

        // nothing else is asked of it
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public String getType(Uri uri) { return null; }
    }

    /**
     * The collection URI used for inserts here. Its "media" authority is the one the provider is
     * registered under.
     */
    static final Uri AUDIO = Uri.parse("content://media/external/audio/media");
    /**
     * Static so that RemoveTest's helpers and setup reach the same instance.
     */
    static Media media;

    @Before
    public void standIn() {
        media = Robolectric.buildContentProvider(Media.class).create("media").get();
    }

    static ImagesActivity start(Intent intent) {
        // setup runs the whole create-to-resume sequence before the idle drains what that posted.
        ImagesActivity activity = Robolectric.buildActivity(ImagesActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    static void idle() {
        // idle runs only tasks already due and leaves the looper clock where it is.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits in real time for background work (the media scan), idling the main looper without advancing its clock. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries of 50 ms, about five real seconds, before the final assertion fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static View row(ImagesActivity activity, int row) {
        return ((RecyclerView) activity.findViewById(R.id.fileListView)).getChildAt(row);
    }

    /** A button of the page the row's strip shows. */
    static View button(ImagesActivity activity, int row, int buttonId) {
        // Child 0 of the row's strip is the page currently shown, so after nextButton the same
        // call reaches page 1's buttons.
        return ((RecyclerView) row(activity, row).findViewById(R.id.stripView)).getChildAt(0).findViewById(buttonId);
    }

    static void click(ImagesActivity activity, int row, int buttonId) {
        button(activity, row, buttonId).performClick();
        idle();
    }

    /** Selects page 0 of the row, then presses one of its set-as buttons. */
    static void setAs(ImagesActivity activity, int row, int buttonId) {
        // The set-as buttons sit in controlLayout, which only becomes visible after the select
        // button is pressed.
        click(activity, row, R.id.selectButton);
        assertEquals(View.VISIBLE, button(activity, row, R.id.controlLayout).getVisibility());
        click(activity, row, buttonId);
    }

    static void allowWriteSettings(Context context, boolean allowed) {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes this app's write-settings check fail; MODE_ALLOWED lets it pass.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    static Uri setting(Context context, String name) {
        String value = Settings.System.getString(context.getContentResolver(), name);
        // Null when the setting was never written.
        return value == null ? null : Uri.parse(value);
    }

    static String kept(Context context, int type) {
        // The default kept for a sound type, under "defaultType" plus the RingtoneManager
        // constant. For example, TYPE_RINGTONE (1) reads "defaultType1".
        return context.getSharedPreferences("ARpreferences", Context.MODE_PRIVATE).getString("defaultType" + type, null);
    }

    /** Where the host keeps ringtone i's saved copy in folder (page 0, or page 1 with "_1"). */
    static String saved(String folder, int ringtone, String page) {
        String name = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.ringtone_file_names)[ringtone];
        return new File(Environment.getExternalStorageDirectory(), folder + "/" + name + page + ".ogg").getPath();
    }

    /** Presses a button of the AlertDialog shown last. */
    static void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles so the button's handler has run before the caller asserts.
        idle();
    }

    static String shownDialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null once the dialog shown last has been dismissed. The id is android.R.id.message for
        // AlertDialogs and R.id.message for the done dialog.
        return dialog.isShowing() ? ((TextView) dialog.findViewById(id)).getText().toString() : null;
    }

    @Test
    public void ringtoneNotificationAndAlarmAreCopiedTaggedAndMadeTheDefault() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Three rows before any set-as: the system ringtone default, an alarm copy already made by
        // the app, and an earlier numbered copy of sound 0.
        Uri systemBell = media.add("/system/media/audio/ringtones/Bell.ogg");
        Uri ownAlarm = media.add(saved("Alarms", 5, ""));
        // a numbered copy of the same sound, saved earlier, stays what it is
        ContentValues numbered = new ContentValues();
        numbered.put("relative_path", "Ringtones");
        numbered.put("_display_name", new File(saved("Ringtones", 0, "_1")).getName());
        Uri numberedCopy = media.insert(AUDIO, numbered);
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, systemBell.toString());
        Settings.System.putString(context.getContentResolver(), Settings.System.ALARM_ALERT, ownAlarm.toString());
        // Refused before start, so the first set-as asks for write-settings access.
        allowWriteSettings(context, false);
        ImagesActivity activity = start(launcher());
        String title = ((TextView) row(activity, 0).findViewById(R.id.title_text)).getText().toString();

        // write settings refused on the settings screen: the toast, nothing written
        setAs(activity, 0, R.id.ringtoneButton);
        assertEquals(activity.getString(R.string.write_settings_ringtone), shownDialogText(android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // The settings screen returns while access is still refused: the sound_not_set toast,
        // still three rows, and the ringtone unchanged.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        idle();
        assertEquals(activity.getString(R.string.sound_not_set), ShadowToast.getTextOfLatestToast());
        assertEquals(3, media.count());
        assertEquals(systemBell, setting(activity, Settings.System.RINGTONE));

        // granted: copied into Ringtones with its title tag, made the default, old default kept
        setAs(activity, 0, R.id.ringtoneButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Access is allowed before the settings screen returns, so the return continues the
        // pending set-as.
        allowWriteSettings(activity, true);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
        idle();
        String path = media.data(setting(activity, Settings.System.RINGTONE));
        // The new copy takes the unnumbered name, and the numbered copy keeps its own path.
        assertEquals(saved("Ringtones", 0, ""), path);
        assertEquals(activity.getString(R.string.app_name) + ": " + title,
                AudioFileIO.read(new File(path)).getTag().getFirst(FieldKey.TITLE));
        assertEquals(activity.getString(R.string.done_message), shownDialogText(R.id.message));
        // The system default it replaced is stored so that a later removal can restore it.
        assertEquals(systemBell.toString(), kept(activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals(saved("Ringtones", 0, "_1"), media.data(numberedCopy));

        // the alarm button (its old default, the app's own copy, is not kept)
        setAs(activity, 0, R.id.alarmButton);
        assertEquals(saved("Alarms", 0, ""), media.data(setting(activity, Settings.System.ALARM_ALERT)));
        assertEquals(activity.getString(R.string.done_alarm_message), shownDialogText(R.id.message));
        assertNull(kept(activity, RingtoneManager.TYPE_ALARM));

        // the notification button on page 1: downloaded from the CDN first, then saved as <name>_1
        cdn.CdnServer.start();
        cdn.CdnServer.trustForThisRun();
        // Moves the strip to page 1. The extra second of looper time lets the strip settle before
        // button() reads child 0.
        row(activity, 0).findViewById(R.id.nextButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        setAs(activity, 0, R.id.notificationButton);
        // The page-1 sound is fetched in the background, so this waits in real time for the
        // setting to appear.
        waitFor(() -> setting(activity, Settings.System.NOTIFICATION_SOUND) != null);
        path = media.data(setting(activity, Settings.System.NOTIFICATION_SOUND));
        assertEquals(saved("Notifications", 0, "_1"), path);
        assertEquals(activity.getString(R.string.app_name) + ": " + title + "_1",
                AudioFileIO.read(new File(path)).getTag().getFirst(FieldKey.TITLE));
    }

    @Test
    public void contactAsksForPermissionThenSetsThePickedContactsRingtone() {
        // Registered under the contacts authority, so the app's contact reads and writes reach
        // this stub.
        Contacts contacts = Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY).get();
        ImagesActivity activity = start(launcher());

        // refused: the toast, nothing written
        setAs(activity, 1, R.id.contactButton);
        assertEquals(activity.getString(R.string.contacts_permission_message), shownDialogText(android.R.id.message));
        answer(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // The result is passed straight to the activity, with both requested permissions denied.
        // Nothing is copied, so the media count stays 0.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(activity.getString(R.string.sound_not_set), ShadowToast.getTextOfLatestToast());
        assertEquals(0, media.count());

        // granted: copied, the contact picker opens, the picked contact gets the copy
        setAs(activity, 1, R.id.contactButton);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The grant is recorded on the application before the callback, so later permission checks
        // also pass.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 7)));
        idle();
        assertEquals(saved("Ringtones", 1, ""), media.data(Uri.parse(contacts.customRingtone)));
        assertEquals(activity.getString(R.string.done_message), shownDialogText(R.id.message));

        // a contact that can't be read: the numbered error toast
        ShadowDialog.getLatestDialog().dismiss();
        // Permission is already held, so the picker opens without a dialog.
        setAs(activity, 1, R.id.contactButton);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, android.app.Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, 8)));
        idle();
        assertEquals(activity.getString(R.string.error_code) + " 7", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickerReturnsTheChosenSoundAndFinishes() {
        // Started as a ringtone picker for notifications, the page shows clearDefaultButton
        // instead of the select button.
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        ImagesActivity activity = start(intent);

        assertEquals(View.VISIBLE, button(activity, 0, R.id.clearDefaultButton).getVisibility());
        assertEquals(View.GONE, button(activity, 0, R.id.selectButton).getVisibility());
        click(activity, 0, R.id.clearDefaultButton);

        // The button saves a copy and returns its URI with RESULT_OK, and the activity finishes.
        // The system notification setting stays unset, so choosing a sound here changes no
        // default.
        Uri picked = shadowOf(activity).getResultIntent().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(saved("Notifications", 0, ""), media.data(picked));
        assertTrue(activity.isFinishing());
        assertNull(setting(activity, Settings.System.NOTIFICATION_SOUND));
    }
}
