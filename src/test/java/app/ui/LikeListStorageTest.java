/*
 * Checks that LikeListStorage round-trips a list of integers through app storage. It also checks
 * that likelist.dat holding bytes the loader cannot read loads as an empty list instead of
 * throwing.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LikeListStorageTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedListLoadsBack() {
        assertTrue(LikeListStorage.saveLikeList(context, new ArrayList<>(Arrays.asList(0, 3))));

        assertEquals(Arrays.asList(0, 3), LikeListStorage.loadLikeList(context));
    }

    @Test
    public void unreadableFileGivesEmptyList() throws Exception {
        // Overwrites the file in the app's private files directory with plain text that
        // loadLikeList cannot read.
        try (FileOutputStream out = context.openFileOutput("likelist.dat", Context.MODE_PRIVATE)) {
            out.write("not a list".getBytes());
        }

        assertTrue(LikeListStorage.loadLikeList(context).isEmpty());
    }
}
