package com.cydafen.OldPhoneRingtones;

import android.content.Intent;
import android.content.res.Resources;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheRingtonesOfTheAllTab() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ImagesActivity activity = Robolectric.buildActivity(ImagesActivity.class, launcher).setup().get();

        Resources res = activity.getResources();
        int[] inAll = res.getIntArray(2130903041);
        String[] titles = res.getStringArray(2130903048);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            if (inAll[i] == 1 && !titles[i].equals("--")) expected.add(titles[i]);
        }
        assertTrue(((android.widget.RadioButton) activity.findViewById(R.id.all_radio)).isChecked());
        assertEquals(expected, shownTitles(activity));
    }

    // binds every row of the list as the RecyclerView would and reads its title
    static List<String> shownTitles(ImagesActivity activity) {
        RecyclerView list = activity.findViewById(R.id.fileListView);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            shown.add(((TextView) holder.itemView.findViewById(R.id.title_text)).getText().toString());
        }
        return shown;
    }
}
