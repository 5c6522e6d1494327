/*
 * Exercises BriratecInfoDialog, BriratecInputDialog, BriratecAlertDialog and
 * BriratecProgressDialog on a plain Robolectric activity. Each test builds a dialog, sets buttons
 * or text, clicks the positive_button and negative_button views directly, and checks visibility,
 * dismissal and which listener ran. The error-dialog test switches BriratecApplication's debug
 * mode through a static call and switches it back off in a finally block, so the flag does not
 * stay on for later tests. ShadowDialog.getLatestDialog reports which dialog was actually shown.
 */
package com.briratec.app.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BriratecDialogsTest {

    private Activity activity;

    @Before
    public void setUp() {
        // A bare Activity is enough as the dialogs' context; no app screen is needed.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void infoDialogOkClosesAndCancelShowsOnlyWhenOfferedOrSet() {
        final BriratecInfoDialog dialog = new BriratecInfoDialog(activity);
        dialog.setMessage(R.string.error);
        dialog.show();
        // With only a message set, the negative button stays hidden and OK alone closes the
        // dialog.
        assertEquals(View.GONE, dialog.findViewById(R.id.negative_button).getVisibility());
        dialog.findViewById(R.id.positive_button).performClick();
        assertFalse(dialog.isShowing());

        final BriratecInfoDialog optional = new BriratecInfoDialog(activity);
        // Optional mode shows a cancel button that closes the dialog.
        optional.setOptionalMode();
        optional.show();
        optional.findViewById(R.id.negative_button).performClick();
        assertFalse(optional.isShowing());

        final List<String> clicks = new ArrayList<>();
        final BriratecInfoDialog twoButtons = new BriratecInfoDialog(activity);
        // The list records the click order, so "[no, yes]" proves that each button called its own
        // listener.
        twoButtons.setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("no");
            }
        });
        twoButtons.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("yes");
            }
        });
        twoButtons.findViewById(R.id.negative_button).performClick();
        twoButtons.findViewById(R.id.positive_button).performClick();
        assertEquals("[no, yes]", clicks.toString());
        // Passing null hides the negative button again.
        twoButtons.setNegativeButton(null);
        assertEquals(View.GONE, twoButtons.findViewById(R.id.negative_button).getVisibility());
    }

    @Test
    public void errorDialogsShowDebugOnlyErrorsOnlyInDebugMode() {
        // With debug mode off, an error flagged as debug-only (last argument true) shows no dialog
        // at all, so the latest dialog is still null.
        BriratecApplication.setDebugMode(false);
        BriratecInfoDialog.showErrorDialog(activity, R.string.error, "debug detail", true);
        assertNull(ShadowDialog.getLatestDialog());

        // With a message id of 0 the given string becomes the message, and the header still reads
        // "Error".
        BriratecInfoDialog.showErrorDialog(activity, 0, "Bluetooth is off", false);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("Error", ((TextView) shown.findViewById(R.id.dialog_header)).getText().toString());
        assertEquals("Bluetooth is off", ((TextView) shown.findViewById(R.id.message)).getText().toString());

        BriratecApplication.setDebugMode(true);
        // The finally block switches debug mode back off even when an assertion fails.
        try {
            BriratecInfoDialog.showErrorDialog(activity, R.string.error, "debug detail", true);
            shown = ShadowDialog.getLatestDialog();
            assertEquals("debug detail", ((TextView) shown.findViewById(R.id.message)).getText().toString());
        } finally {
            BriratecApplication.setDebugMode(false);
        }
    }

    @Test
    public void inputDialogHandsTypedValuesToItsOkListener() {
        final BriratecInputDialog dialog = new BriratecInputDialog(activity);
        // The header variant fills the field with its second argument, while the resource variant
        // uses the string as the hint.
        final EditText goal = dialog.getNewEditTextFieldWithHeader("Steps goal", "10000");
        final EditText name = dialog.getNewEditTextField(R.string.error, 0);
        assertEquals("10000", goal.getText().toString());
        assertEquals("Error", name.getHint().toString());

        final List<String> values = new ArrayList<>();
        // This listener replaces the default OK behaviour, so it has to dismiss the dialog itself.
        dialog.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                values.add(goal.getText().toString());
                values.add(name.getText().toString());
                dialog.dismiss();
            }
        });
        dialog.show();
        // The text is set after show, so the listener has to read the fields at click time rather
        // than when they were created.
        goal.setText("12000");
        name.setText("Ann");
        dialog.findViewById(R.id.positive_button).performClick();
        assertEquals("[12000, Ann]", values.toString());
        assertFalse(dialog.isShowing());

        // Cancel is offered by default and closes without calling the OK listener.
        final BriratecInputDialog cancelled = new BriratecInputDialog(activity);
        cancelled.setPositiveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                values.add("ok");
            }
        });
        cancelled.show();
        cancelled.findViewById(R.id.negative_button).performClick();
        assertFalse(cancelled.isShowing());
        // Still two values: cancel closed the dialog without running the OK listener.
        assertEquals(2, values.size());
    }

    @Test
    public void alertDialogButtonsCarryTheirWordsAndListeners() {
        final List<String> clicks = new ArrayList<>();
        final BriratecAlertDialog dialog = new BriratecAlertDialog(activity);
        // Each setter sets both the button label from the resource and its click listener.
        dialog.setPositiveButtonAndText(R.string.OTA_INSTALL, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("install");
            }
        });
        dialog.setNegativeButtonAndText(R.string.OTA_LATER, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks.add("later");
            }
        });
        final TextView positive = (TextView) dialog.findViewById(R.id.positive_button);
        final TextView negative = (TextView) dialog.findViewById(R.id.negative_button);
        // These are the resolved texts of OTA_INSTALL and OTA_LATER in the default locale.
        assertEquals("Install now", positive.getText().toString());
        assertEquals("Later", negative.getText().toString());
        positive.performClick();
        negative.performClick();
        assertEquals("[install, later]", clicks.toString());
    }

    @Test
    public void progressDialogHasNoButtonsUntilACancelIsSet() {
        final BriratecProgressDialog dialog = new BriratecProgressDialog(activity);
        // A new progress dialog hides both buttons; setting a negative listener makes a working
        // cancel button appear.
        assertEquals(View.GONE, dialog.findViewById(R.id.positive_button).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.negative_button).getVisibility());
        dialog.setNegativeButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.findViewById(R.id.negative_button).performClick();
        assertFalse(dialog.isShowing());
    }
}
