/*
 * Tests the height, stride and weight click listeners. Each opens a dialog of number fields in US
 * units (unit 1) or metric (unit 0) and reports the entry to a callback in centimetres or
 * kilograms. Each case calls update with a unit and a stored value, clicks a plain view through
 * open, edits the fields, and confirms with the dialog's positive button. Every callback value
 * lands in reported, in order.
 */
package com.briratec.app.android.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.briratec.app.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnitClickListenersTest {

    private View entry;
    /**
     * Every listener in a test reports into this one list, so get(n) is the n-th report of that
     * test.
     */
    private final List<Double> reported = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        entry = new View(activity);
    }

    /** Clicks the entry and returns the edit fields of the dialog it opens, in order. */
    private List<EditText> open(View.OnClickListener listener) {
        listener.onClick(entry);
        // getLatestDialog returns the dialog shown most recently, so the fields are read right
        // after the click that opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        List<EditText> fields = new ArrayList<>();
        collect((ViewGroup) dialog.findViewById(R.id.edit_text_container), fields);
        return fields;
    }

    /**
     * Walks nested groups depth first, so fields come out in layout order: feet before inches.
     */
    private static void collect(ViewGroup group, List<EditText> fields) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                fields.add((EditText) child);
            } else if (child instanceof ViewGroup) {
                collect((ViewGroup) child, fields);
            }
        }
    }

    private static void confirm() {
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
    }

    private static String text(EditText field) {
        return field.getText().toString();
    }

    @Test
    public void heightAndStrideShowFeetAndInchesForUsUnitsAndReportCentimetres() {
        HeightClickListener height = new HeightClickListener(h -> reported.add(h));
        height.update(1, 175.26);
        List<EditText> fields = open(height);
        // 175.26 cm ÷ 2.54 = 69 in, which is 5 ft 9 in.
        assertEquals("5", text(fields.get(0)));
        assertEquals("9", text(fields.get(1)));
        fields.get(0).setText("6");
        fields.get(1).setText("0");
        confirm();
        // 6 ft 0 in = 72 in × 2.54 = 182.88 cm.
        assertEquals(182.88, reported.get(0), 1e-9);

        // The listener keeps what it reported, and metric shows and takes centimetres.
        height.update(0, 182.88);
        fields = open(height);
        assertEquals(1, fields.size());
        // 182.88 cm shows as a whole number of centimetres, 183.
        assertEquals("183", text(fields.get(0)));
        fields.get(0).setText("170");
        confirm();
        assertEquals(170.0, reported.get(1), 1e-9);

        StrideClickListener stride = new StrideClickListener(s -> reported.add(s));
        stride.update(1, 71.12);
        fields = open(stride);
        // 71.12 cm ÷ 2.54 = 28 in, which is 2 ft 4 in.
        assertEquals("2", text(fields.get(0)));
        assertEquals("4", text(fields.get(1)));
        // An empty feet box counts as 0 ft.
        fields.get(0).setText("");
        fields.get(1).setText("30");
        confirm();
        // 0 ft 30 in gives 30 × 2.54 = 76.2 cm, so inches past 12 are accepted as they are.
        assertEquals(76.2, reported.get(2), 1e-9);
    }

    @Test
    public void weightShowsPoundsForUsUnitsAndReportsKilograms() {
        WeightClickListener weight = new WeightClickListener(w -> reported.add(w));
        weight.update(1, 68.0388555);
        List<EditText> fields = open(weight);
        // 150 lb × 0.45359237 = 68.0388555 kg, so the stored kilograms show as 150.
        assertEquals("150", text(fields.get(0)));
        fields.get(0).setText("200");
        confirm();
        // 200 lb × 0.45359237 = 90.718474 kg.
        assertEquals(90.718474, reported.get(0), 1e-9);

        weight.update(0, 72.25);
        fields = open(weight);
        // Metric weight shows one decimal, and swapping a comma for a point keeps the check
        // independent of the locale's decimal separator.
        assertEquals("72.2", text(fields.get(0)).replace(',', '.'));
        fields.get(0).setText("70");
        confirm();
        assertEquals(70.0, reported.get(1), 1e-9);
    }

    @Test
    public void zeroOrUnreadableValuesAreNotReported() {
        HeightClickListener height = new HeightClickListener(h -> reported.add(h));
        height.update(1, 175.26);
        List<EditText> fields = open(height);
        fields.get(0).setText("0");
        fields.get(1).setText("0");
        // 0 ft 0 in works out to zero centimetres, which is not reported.
        confirm();

        WeightClickListener weight = new WeightClickListener(w -> reported.add(w));
        weight.update(0, 70);
        fields = open(weight);
        fields.get(0).setText("");
        // An empty weight field cannot be read as a number, so nothing is reported.
        confirm();

        assertTrue(reported.isEmpty());
        // Each refusal leaves the number error showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
