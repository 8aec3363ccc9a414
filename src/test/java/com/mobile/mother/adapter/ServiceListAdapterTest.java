/*
 * Checks that ServiceListAdapter binds each ServiceItem's header as literal text and its body as
 * rendered HTML. The checkbox stays hidden until selection is on, and selected rows are tracked by
 * position.
 */
package com.mobile.mother.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mobile.mother.Host;
import com.mobile.mother.R;
import com.mobile.mother.model.ServiceItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceListAdapterTest {

    @Test
    public void bindsRowsAndKeepsTheSelectionByPosition() {
        ServiceListAdapter adapter = new ServiceListAdapter(Host.app(), new ArrayList<ServiceItem>(List.of(
                new ServiceItem("<b>Repair</b>", "<b>Phones</b> and tablets"),
                new ServiceItem("Top-up", "All networks"),
                new ServiceItem("Unlock", "Same day"))));
        FrameLayout parent = new FrameLayout(Host.app());
        View row = adapter.getView(0, null, parent);
        // The header keeps its tags as text, while the body below has them rendered away.
        assertEquals("<b>Repair</b>", ((TextView) row.findViewById(R.id.header)).getText().toString());
        assertEquals("Phones and tablets", ((TextView) row.findViewById(R.id.body)).getText().toString());
        assertEquals(View.GONE, row.findViewById(android.R.id.checkbox).getVisibility());

        // setSelectableTrue(1) turns selection on with position 1 chosen. Toggling 2 adds it and
        // toggling 1 removes it, which leaves only id 2.
        adapter.setSelectableTrue(1);
        adapter.toggleSelection(2);
        adapter.toggleSelection(1);
        assertEquals(List.of(2L), adapter.getSelectedIds());
        // Reusing row as convertView must rebind the checkbox state for position 1, which is now
        // unchecked.
        CheckBox second = (CheckBox) adapter.getView(1, row, parent).findViewById(android.R.id.checkbox);
        assertEquals(View.VISIBLE, second.getVisibility());
        assertFalse(second.isChecked());
        assertTrue(((CheckBox) adapter.getView(2, null, parent).findViewById(android.R.id.checkbox)).isChecked());

        // Leaving selection mode also clears the selected set.
        adapter.setSelectableFalse();
        assertEquals(0, adapter.getSelectedCount());
        assertFalse(adapter.isSelectable());
    }
}
