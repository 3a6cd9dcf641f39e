/*
 * Drives the main ringtone list through Robolectric and checks which titles it shows for the tab
 * radios, the launch actions, the search field, the sorting dialog and its stored choice, the
 * liked selection and the favorites scan. Each test builds ImagesActivity through start, acts on
 * views or dialogs, and compares StartTest.shownTitles with an expected list that titlesOf derives
 * from resources. Preferences and the like list persist between activities within one test, so a
 * second start sees what the first stored. Recreation checks that the chosen tab and an open
 * search survive a configuration change.
 */
package com.cydafen.OldPhoneRingtones;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SearchView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.Collator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListTest {

    /**
     * An implicit intent with the main action and launcher category, as the home screen sends it;
     * every test that starts normally shares it.
     */
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    private static ActivityController<ImagesActivity> start(Intent intent) {
        // setup drives the activity through create, start, resume and visible, so the list is
        // bound before the test touches any view.
        return Robolectric.buildActivity(ImagesActivity.class, intent).setup();
    }

    // the titles that typed array `tab` marks, in resource order
    private static List<String> titlesOf(ImagesActivity activity, int tab) {
        // The typed array is read as one flag per title position, and a 1 includes the title at
        // that index. For example, flags {1,0,1} over titles {A,B,C} give [A, C].
        int[] flags = activity.getResources().getIntArray(tab);
        // All titles come from this one string array, indexed in step with every flag array. The
        // loop assumes each flag array is at least as long as the titles.
        String[] titles = activity.getResources().getStringArray(2130903048);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            // Titles equal to "--" are skipped even when flagged, so they never enter the expected
            // list.
            if (flags[i] == 1 && !titles[i].equals("--")) expected.add(titles[i]);
        }
        return expected;
    }

    private static boolean checked(ImagesActivity activity, int radio) {
        // The cast throws ClassCastException unless the id belongs to a RadioButton, so only radio
        // ids may be passed.
        return ((RadioButton) activity.findViewById(radio)).isChecked();
    }

    private static boolean shown(ImagesActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    // page 0 of the row shown at place `row`, once the list is laid out
    private static View page(ImagesActivity activity, int row) {
        // Runs 50 ms of main-looper time so that pending layout passes and posted binds finish.
        // Without this, the list may have no child at that place yet.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        RecyclerView list = activity.findViewById(R.id.fileListView);
        // Each row holds its own horizontal RecyclerView of pages. Child 0 is the first laid-out
        // page, which is page 0 while the strip is unscrolled.
        return ((RecyclerView) list.getChildAt(row).findViewById(R.id.stripView)).getChildAt(0);
    }

    @Test
    public void tabsAndIntentActionsShowTheirRingtonesAndTheTabSurvivesRecreation() {
        ActivityController<ImagesActivity> controller = start(LAUNCHER);
        ImagesActivity activity = controller.get();
        // Pairs each tab radio with the flag array its titles must match. The first four pairs
        // line up by index with the four intent actions below, so this order matters.
        int[][] tabs = {{R.id.app_radio, 2130903042}, {R.id.pers_radio, 2130903043},
                {R.id.melodies_radio, 2130903040}, {R.id.others_radio, 2130903045}, {R.id.all_radio, 2130903041}};
        for (int[] tab : tabs) {
            activity.findViewById(tab[0]).performClick();
            assertTrue(checked(activity, tab[0]));
            assertEquals(titlesOf(activity, tab[1]), StartTest.shownTitles(activity));
        }
        // On a fresh start neither the favorites tab nor the selection tab is visible, since
        // nothing is liked or saved yet.
        assertFalse(shown(activity, R.id.favorites_radio) || shown(activity, R.id.selection_radio));

        activity.findViewById(R.id.pers_radio).performClick();
        // recreate destroys the activity and builds a new one from saved state, so the local
        // reference must be replaced.
        activity = controller.recreate().get();
        assertTrue(checked(activity, R.id.pers_radio));
        assertEquals(titlesOf(activity, 2130903043), StartTest.shownTitles(activity));

        String[] actions = {"ANALOG_PHONES", "DIGITAL_PHONES", "ALARMS", "NOTIFICATIONS"};
        for (int i = 0; i < actions.length; i++) {
            Intent intent = new Intent(actions[i]);
            // Each action must resolve to ImagesActivity through the package manager, so the start
            // below follows a route an outside caller could take.
            assertEquals(ImagesActivity.class.getName(),
                    activity.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            // Each action gets a fresh activity, whose preselected tab must be the i-th pair of
            // tabs.
            activity = start(intent).get();
            assertTrue(actions[i], checked(activity, tabs[i][0]));
            assertEquals(titlesOf(activity, tabs[i][1]), StartTest.shownTitles(activity));
        }
    }

    @Test
    public void searchNarrowsTheTabSurvivesRecreationAndBackClosesIt() {
        ActivityController<ImagesActivity> controller = start(LAUNCHER);
        ImagesActivity activity = controller.get();
        activity.findViewById(R.id.app_radio).performClick();
        activity.findViewById(R.id.searchButton).performClick();
        // The search button reveals the search field.
        assertTrue(shown(activity, R.id.searchView));
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("BELL", false);
        // The query "BELL" finds "Rotary bell", so the match ignores case.
        assertEquals(Arrays.asList("Rotary bell"), StartTest.shownTitles(activity));

        // After recreation the field stays open and its query still filters the list.
        activity = controller.recreate().get();
        assertTrue(shown(activity, R.id.searchView));
        assertEquals(Arrays.asList("Rotary bell"), StartTest.shownTitles(activity));
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("ring", false);
        assertEquals(Arrays.asList("Desk phone ring"), StartTest.shownTitles(activity));
        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("", false);
        // An empty query lists the whole tab again rather than nothing.
        assertEquals(titlesOf(activity, 2130903042), StartTest.shownTitles(activity));

        ((SearchView) activity.findViewById(R.id.searchView)).setQuery("chirp", false);
        // A query with no match leaves the list empty instead of falling back to the tab.
        assertEquals(Collections.emptyList(), StartTest.shownTitles(activity));
        // While search is open, Back closes the search first. The field hides, the button returns,
        // the activity keeps running and the tab's full list is back.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(shown(activity, R.id.searchView));
        assertTrue(shown(activity, R.id.searchButton));
        assertFalse(activity.isFinishing());
        assertEquals(titlesOf(activity, 2130903042), StartTest.shownTitles(activity));
    }

    private static void sortBy(ImagesActivity activity, int which) {
        // Opens the more menu, clicks the entry whose icon opens the three-choice sorting dialog,
        // then picks position which. As the test below checks, 0 restores resource order, 1 sorts
        // ascending and 2 sorts descending.
        activity.findViewById(R.id.moreButton).performClick();
        ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < menu.getCount(); i++) {
            if (((RingtoneCatalog.RingtoneItem) menu.getAdapter().getItem(i)).id == R.drawable.nokia_melody1) {
                shadowOf(menu).performItemClick(i);
            }
        }
        // The click makes the sorting choice the latest dialog, so the dialog is fetched again.
        ListView sorting = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(3, sorting.getCount());
        shadowOf(sorting).performItemClick(which);
    }

    @Test
    public void sortingFollowsTheDialogIsKeptForTheNextStartAndRowsActOnTheRowShown() {
        ImagesActivity activity = start(LAUNCHER).get();
        // With no sort stored yet, the list starts in resource order. This is the baseline that
        // choice 0 must restore.
        List<String> resourceOrder = StartTest.shownTitles(activity);
        List<String> ascending = new ArrayList<>(resourceOrder);
        // Ascending order is collated with the first configured locale of the activity's
        // resources.
        Collections.sort(ascending, Collator.getInstance(activity.getResources().getConfiguration().getLocales().get(0)));
        List<String> descending = new ArrayList<>(ascending);
        Collections.reverse(descending);

        sortBy(activity, 1);
        assertEquals(ascending, StartTest.shownTitles(activity));
        // row 0 is not ringtone 0 any more: play and select mark the row the user touched
        page(activity, 0).findViewById(R.id.playButton).performClick();
        // The pause button on the row at place 0 shows that play acted on the ringtone shown
        // there.
        assertEquals(View.VISIBLE, page(activity, 0).findViewById(R.id.pauseButton).getVisibility());
        page(activity, 0).findViewById(R.id.selectButton).performClick();
        // Select opens the control layout on the same page.
        assertEquals(View.VISIBLE, page(activity, 0).findViewById(R.id.controlLayout).getVisibility());
        sortBy(activity, 2);
        assertEquals(descending, StartTest.shownTitles(activity));

        // A new activity reads the stored sort, so descending order is still in force.
        activity = start(LAUNCHER).get();
        assertEquals(descending, StartTest.shownTitles(activity));
        sortBy(activity, 0);
        assertEquals(resourceOrder, StartTest.shownTitles(activity));
        // Choice 0 is stored as the integer 0 under sortingType in ARpreferences. The default of
        // -1 would mean nothing was stored.
        assertEquals(0, activity.getSharedPreferences("ARpreferences", 0).getInt("sortingType", -1));
    }

    @Test
    public void heartLikesAndUnlikesForTheNextStartAndTheSelectionTabListsTheLiked() {
        ImagesActivity activity = start(LAUNCHER).get();
        // Tapping the heart on the first row likes its ringtone, and the selection tab appears at
        // once.
        page(activity, 0).findViewById(R.id.likeAnimation).performClick();
        assertTrue(shown(activity, R.id.selection_radio));

        // A new start reloads the like list from storage, so the liked title is listed under the
        // selection tab.
        activity = start(LAUNCHER).get();
        activity.findViewById(R.id.selection_radio).performClick();
        assertEquals(Arrays.asList("Rotary bell"), StartTest.shownTitles(activity));
        View heart = page(activity, 0).findViewById(R.id.likeAnimation);
        // The heart is drawn selected for a ringtone that is liked.
        assertTrue(heart.isSelected());
        heart.performClick();
        // Unliking the only liked ringtone hides the selection tab, switches to the all tab and
        // leaves the stored list empty.
        assertFalse(shown(activity, R.id.selection_radio));
        assertTrue(checked(activity, R.id.all_radio));
        assertEquals(titlesOf(activity, 2130903041), StartTest.shownTitles(activity));
        assertEquals(Collections.emptyList(), app.ui.LikeListStorage.loadLikeList(activity));
    }

    @Test
    public void positionsBeyondTheArraysAreDroppedFromTheSelection() {
        // Stores positions 9 and 2 before the activity starts. Position 9 lies beyond the arrays
        // and is dropped, so only position 2 shows, as "Digital trill".
        app.ui.LikeListStorage.saveLikeList(org.robolectric.RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(9, 2)));
        ImagesActivity activity = start(LAUNCHER).get();
        activity.findViewById(R.id.selection_radio).performClick();
        assertEquals(Arrays.asList("Digital trill"), StartTest.shownTitles(activity));
    }

    // the scan of the media store runs in the background: waits for its result in real time
    private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 20 ms for up to 5 s, running the main looper each round so the scan's posted
        // result is handled. On timeout it returns quietly and leaves the next assertion to fail.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void favoritesTabShowsSavedCopiesAndFallsBackToAllWhenEmptied() throws InterruptedException {
        // Registers a content provider under the "media" authority holding one saved copy in the
        // ringtones folder, which the scan should report.
        SetAsTest.Media media = Robolectric.buildContentProvider(SetAsTest.Media.class).create("media").get();
        media.add("/storage/emulated/0/Ringtones/oldphone_pager_beep.ogg");
        ActivityController<ImagesActivity> controller = start(LAUNCHER);
        // The favorites tab appears only once the background scan has found the copy.
        waitUntil(() -> shown(controller.get(), R.id.favorites_radio));
        controller.get().findViewById(R.id.favorites_radio).performClick();
        assertEquals(Arrays.asList("Pager beep"), StartTest.shownTitles(controller.get()));

        // the copy is gone: the favorites tab, restored by the recreation, empties and falls back
        media.delete(SetAsTest.AUDIO, null, null);
        ImagesActivity activity = controller.recreate().get();
        // After the new scan finds no copy, the restored favorites tab is left empty and the all
        // tab is checked instead.
        waitUntil(() -> checked(controller.get(), R.id.all_radio));
        assertFalse(shown(activity, R.id.favorites_radio));
        assertEquals(titlesOf(activity, 2130903041), StartTest.shownTitles(activity));
    }
}
