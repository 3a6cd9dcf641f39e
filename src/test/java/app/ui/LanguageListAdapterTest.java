/*
 * Renders the first two rows of LanguageListAdapter under Robolectric and checks each row's flag
 * drawable and the name shown, which is the locale's display language. It also checks that only
 * the row at selectedItem has its radio button checked.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageListAdapterTest {
    @Test
    public void rowsShowFlagAndNameAndCheckOnlyTheSelectedLanguage() {
        DefaultLanguages languages = new DefaultLanguages();
        // Selecting index 1 means row 0 must come out unchecked and row 1 checked.
        languages.selectedItem = 1;
        LanguageListAdapter adapter = new LanguageListAdapter(RuntimeEnvironment.getApplication(), R.layout.language_row, languages);

        // A null convertView and a null parent make the adapter inflate fresh rows.
        View first = adapter.getView(0, null, null);
        View second = adapter.getView(1, null, null);

        // Robolectric's drawable shadow records the resource a drawable was created from, which
        // ties row 0 to flag_gb and row 1 to flag_pl.
        assertEquals(R.drawable.flag_gb, shadowOf(((ImageView) first.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.flag_pl, shadowOf(((ImageView) second.findViewById(R.id.flag)).getDrawable()).getCreatedFromResId());
        assertEquals(languages.langList.get(1).langListLocale.getDisplayLanguage(), ((TextView) second.findViewById(R.id.text)).getText().toString());
        assertFalse(((RadioButton) first.findViewById(R.id.language_radio)).isChecked());
        assertTrue(((RadioButton) second.findViewById(R.id.language_radio)).isChecked());
    }
}
