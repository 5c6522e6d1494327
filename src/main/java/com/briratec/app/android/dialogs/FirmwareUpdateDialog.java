package com.briratec.app.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.SharedPreferencesUtil;

/**
 * Offers a downloaded firmware update for the user's device: install it now, later, or stop
 * being asked (until the user asks for updates again).
 */
public class FirmwareUpdateDialog extends Dialog {

    /**
     * Receives the user's choice to install the firmware file.
     */
    public interface FirmwareUpdateCallBack {
        void onInstall(String fileName, boolean fromPairingFlow);
    }

    private String fileName;
    private final FirmwareUpdateCallBack callBack;
    private final TextView description;
    private final ProgressBar progressBar;

    public FirmwareUpdateDialog(Context context, String fileName, FirmwareUpdateCallBack callBack) {
        super(context);
        this.fileName = fileName;
        this.callBack = callBack;
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.firmware_update_layout);
        // A fully transparent window background, so only the layout's own background shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        description = (TextView) findViewById(R.id.update_desc);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        findViewById(R.id.install).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the callback, so an install screen the callback opens is not
                // covered by this dialog.
                dismiss();
                // Reads the field at click time, so a later setFileName still changes which file
                // gets installed. False marks that the install did not come from pairing.
                FirmwareUpdateDialog.this.callBack.onInstall(FirmwareUpdateDialog.this.fileName, false);
            }
        });
        findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.dont_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stored in preferences, so the choice outlasts this dialog and the app's process.
                SharedPreferencesUtil.setDontShowUpdate(getContext(), true);
                dismiss();
            }
        });
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Names the device in the message, e.g. R.string.play.
     */
    public void setNameId(int nameId) {
        // The device name fills the placeholder in the update message.
        description.setText(getContext().getString(R.string.OTA_NEW_VERSION_AVAILABLE, getContext().getString(nameId)));
    }

    /**
     * Shows the install's progress (a percentage from 0 to 100) in place of the buttons.
     */
    public void setProgress(double progress) {
        findViewById(R.id.install).setVisibility(View.GONE);
        findViewById(R.id.later).setVisibility(View.GONE);
        findViewById(R.id.dont_show).setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The cast truncates: 99.7 shows as 99. Once progress shows, the three buttons stay
        // hidden.
        progressBar.setProgress((int) progress);
    }
}
