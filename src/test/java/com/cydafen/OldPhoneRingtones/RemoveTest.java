/*
 * Tests for removing the app's saved sound copies, either from a page's remove button or from the
 * menu's remove-all entry. Both paths put back a kept earlier default. The all-entry asks for
 * write-settings access first, and for a type with no kept default it opens the system ringtone
 * picker. They reuse SetAsTest's static helpers and its Media provider through the static import.
 * The field media written here is SetAsTest.media, so those helpers and these tests see the same
 * table.
 */
package com.cydafen.OldPhoneRingtones;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.cydafen.OldPhoneRingtones.SetAsTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemoveTest {

    /**
     * Set by startWithSystemRingtone and compared with the restored settings afterwards.
     */
    private Uri systemBell;

    @Before
    public void standIn() {
        // A new provider under the "media" authority for each test, so every test begins with an
        // empty audio table.
        media = Robolectric.buildContentProvider(Media.class).create("media").get();
    }

    /** Starts the app with a system sound as the ringtone default. */
    private ImagesActivity startWithSystemRingtone() {
        // The row and the RINGTONE setting must exist before start so that the activity finds the
        // system sound as the current default.
        systemBell = media.add("/system/media/audio/ringtones/Bell.ogg");
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.RINGTONE, systemBell.toString());
        return start(launcher());
    }

    /**
     * Opens the more menu and clicks list position 0 of the dialog it shows, which is the
     * remove-all entry.
     */
    private static void removeAllFromMenu(ImagesActivity activity) {
        activity.findViewById(R.id.moreButton).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        idle();
    }

    @Test
    public void pageRemoveDeletesTheCopyAndRestoresTheKeptDefault() throws Exception {
        // After a set-as the remove button appears once background work finishes, so waitFor polls
        // in real time. Removing leaves only the system row (count 1), puts the ringtone setting
        // back to it and shows the done toast.
        ImagesActivity activity = startWithSystemRingtone();
        setAs(activity, 0, R.id.ringtoneButton);
        ShadowDialog.getLatestDialog().dismiss();
        waitFor(() -> button(activity, 0, R.id.removeButton).getVisibility() == View.VISIBLE);

        click(activity, 0, R.id.removeButton);

        assertEquals(1, media.count());
        assertEquals(systemBell, setting(activity, Settings.System.RINGTONE));
        assertEquals(activity.getString(R.string.done_message), ShadowToast.getTextOfLatestToast());
        waitFor(() -> button(activity, 0, R.id.removeButton).getVisibility() == View.GONE);
    }

    @Test
    public void menuRemoveAllRestoresKeptDefaultsAndPicksTheOthers() {
        ImagesActivity activity = startWithSystemRingtone();
        // The counts start at 1 system row. The Music copy makes 2, and the two set-as copies make
        // 4.
        media.add(saved("Music", 2, ""));
        setAs(activity, 0, R.id.ringtoneButton);
        setAs(activity, 1, R.id.alarmButton);
        assertEquals(4, media.count());

        // write settings refused: the toast, nothing deleted
        allowWriteSettings(activity, false);
        removeAllFromMenu(activity);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // Cancelling the settings screen leaves write access refused.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(activity.getString(R.string.sound_not_removed), ShadowToast.getTextOfLatestToast());
        assertEquals(4, media.count());

        // allowed: both saved copies go (the Music one is not the app's), the ringtone comes back,
        // the alarm has no kept default so the picker opens and no toast shows yet
        allowWriteSettings(activity, true);
        int toasts = ShadowToast.shownToastCount();
        // The Music copy survives, so 2 rows remain: the system row and the Music copy.
        removeAllFromMenu(activity);
        assertEquals(2, media.count());
        assertEquals(systemBell, setting(activity, Settings.System.RINGTONE));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.intent.getAction());
        assertEquals(activity.getString(R.string.label_alarm), picker.intent.getStringExtra(RingtoneManager.EXTRA_RINGTONE_TITLE));
        assertEquals(toasts, ShadowToast.shownToastCount());

        // The picker's chosen URI becomes the alarm setting, and only then does the done toast
        // show.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, systemBell));
        idle();
        assertEquals(systemBell, setting(activity, Settings.System.ALARM_ALERT));
        assertEquals(activity.getString(R.string.done_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedCopiesFoundOnTheDeviceMarkTheirPagesAndShowTheFavoritesTab() throws Exception {
        // Copies already on the device before launch: one of ringtone 1 in Notifications and one
        // of ringtone 0 in Music. The favorites tab appears and row 1's page gets a remove button.
        // Row 0 does not, since the Music copy is not counted.
        media.add(saved("Notifications", 1, ""));
        media.add(saved("Music", 0, ""));
        ImagesActivity activity = start(launcher());

        waitFor(() -> activity.findViewById(R.id.favorites_radio).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, button(activity, 1, R.id.removeButton).getVisibility());
        assertEquals(View.GONE, button(activity, 0, R.id.removeButton).getVisibility());
    }
}
