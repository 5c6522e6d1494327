/*
 * Checks that FirmwareUpdateDialog hands the file name set last through setFileName, not the one
 * given to the constructor, to the callback when install is pressed, with fromPairingFlow false.
 * Both install and dont_show close the dialog. dont_show stores a flag that
 * SharedPreferencesUtil.getDontShowUpdate reads back, and it does not call the install callback.
 * setProgress moves the progress bar.
 */
package com.briratec.app.android.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateDialogTest {

    @Test
    public void installHandsTheLatestFileToTheCallbackAndDontShowIsRemembered() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> installs = new ArrayList<>();
        final FirmwareUpdateDialog dialog = new FirmwareUpdateDialog(activity, "old.bin", new FirmwareUpdateDialog.FirmwareUpdateCallBack() {
            @Override
            public void onInstall(String fileName, boolean fromPairingFlow) {
                installs.add(fileName + " " + fromPairingFlow);
            }
        });
        dialog.setFileName("new.bin");
        // The description puts the text of this string id into a fixed sentence, which here gives
        // "Later".
        dialog.setNameId(R.string.OTA_LATER);
        assertEquals("A new software version is available for your Later.",
                ((TextView) dialog.findViewById(R.id.update_desc)).getText().toString());
        dialog.show();
        dialog.findViewById(R.id.install).performClick();
        assertEquals("[new.bin false]", installs.toString());
        assertFalse(dialog.isShowing());

        // The same dialog is shown again after being dismissed, so one instance can be reused.
        dialog.show();
        dialog.findViewById(R.id.dont_show).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SharedPreferencesUtil.getDontShowUpdate(activity));
        // Still one entry: dont_show did not install.
        assertEquals(1, installs.size());

        dialog.setProgress(40);
        assertEquals(40, ((ProgressBar) dialog.findViewById(R.id.progressBar)).getProgress());
    }
}
