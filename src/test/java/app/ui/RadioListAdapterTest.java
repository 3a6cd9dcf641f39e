/*
 * Builds a RadioListAdapter over two labels with position 1 selected. It checks the row text, that
 * only the selected row's radio button is checked, and that asking for an item past the end gives
 * null instead of throwing.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RadioListAdapterTest {
    @Test
    public void rowsCheckOnlyTheSelectedPositionAndNoItemPastTheEnd() {
        RadioListAdapter adapter = new RadioListAdapter(RuntimeEnvironment.getApplication(), R.layout.radio_row, new String[] {"Default", "A to Z"}, 1);

        View first = adapter.getView(0, null, null);
        View second = adapter.getView(1, null, null);

        assertEquals("Default", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertFalse(((RadioButton) first.findViewById(R.id.radio)).isChecked());
        assertTrue(((RadioButton) second.findViewById(R.id.radio)).isChecked());
        // Index 2 equals the array length, so it is the first position past the end.
        assertNull(adapter.getItem(2));
    }
}
