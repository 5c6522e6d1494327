package com.briratec.app.android.pairing;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.hipmob.gifanimationdrawable.GifAnimationDrawable;
import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.constants.Blacklists;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.DeviceInfo;

import java.io.IOException;

public abstract class ConnectedView extends PairingView {

    @Override
    protected void onViewCreation(Integer... params) {
        super.onViewCreation();
        addView(R.layout.connected_layout);
        // params[0] is the device-name string id, and it also selects which gif to show. params[1]
        // is the fallback image.
        int title = params[0];
        int image = params[1];
        ((TextView) findViewById(R.id.title)).setText(String.format(getResources()
                .getString(R.string.your_device_is_connected), getResources().getString(title)));

        if ("acer".equals(BuildConfig.FLAVOR)) {
            ((ImageView) findViewById(R.id.image)).setImageResource(image);
        } else {
            switch (title) {
                // Fusion and premium tracker share the same double-tap gif.
                case R.string.fusion:
                case R.string.premium_tracker:
                    showGif("fusion_double_tap", title, image);
                    break;
                case R.string.touch:
                    showGif("touch_double_tap", title, image);
                    break;
                default:
                    ((ImageView) findViewById(R.id.image)).setImageResource(params[1]);
                    break;
            }
        }
    }

    /**
     * Attempts to show the gif for the given device if the device is determined
     * to be a double-tap device. If the attempt fails it defaults to showing
     * the supplied image.
     *
     * @param gifName
     *            name of the gif in the assets folder ("gifs/gifName_xhdpi.gif")
     * @param title
     *            text resource id for device type
     * @param image
     *            image resource id for device image
     */
    private void showGif(final String gifName, int title, int image) {
        // If the device is not double-tap capable, or the asset cannot be opened, the static image
        // is shown and the description is left unchanged.
        if (isDoubleTapDevice()) {
            try {
                final GifAnimationDrawable gifAnimationDrawable = new GifAnimationDrawable(getContext().getAssets()
                        .open("gifs/" + gifName + "_xhdpi.gif"), false);

                ImageView imageView = (ImageView) findViewById(R.id.image);
                // Sets a software layer on the ImageView before the animated drawable is attached.
                imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                imageView.setImageDrawable(gifAnimationDrawable);

                // Stop the animation and start it again from a posted runnable.
                gifAnimationDrawable.stop();
                // Starting from a posted runnable defers playback until the view has been handled
                // by its message queue.
                imageView.post(new Runnable() {

                    @Override
                    public void run() {
                        gifAnimationDrawable.start();
                    }

                });
                // The double-tap description is shown only once the gif has loaded.
                showDescription(title);
            } catch (IOException ioe) {
                Log.e(ConnectedView.class.getSimpleName(), "problem loading gif " + gifName + " with density: "
                        + getContext().getResources().getDisplayMetrics().densityDpi, ioe);
                ((ImageView) findViewById(R.id.image)).setImageResource(image);
            }
        } else {
            ((ImageView) findViewById(R.id.image)).setImageResource(image);
        }
    }

    /**
     * A device is double-tap capable unless its firmware is blacklisted for
     * the current vendor.
     *
     * @return boolean whether device is double-tap capable.
     */
    private boolean isDoubleTapDevice() {
        // With no stored DeviceInfo, the device counts as not double-tap.
        boolean isDoubleTap = false;
        DeviceInfo deviceInfo = SharedPreferencesUtil.getDeviceInfo(getContext());
        if (deviceInfo != null) {
            String firmware = deviceInfo.getMcuSW();
            EnabledFeaturesUtil.Vendor vendorType = EnabledFeaturesUtil.getVendor();

            // if not blacklisted
            if (!Blacklists.getDoubleTapBlacklist(vendorType).contains(firmware)) {
                isDoubleTap = true;
            }
        }
        return isDoubleTap;
    }

    /**
     * Must be called after the {@link TextView} R.id.desc is added. Changes the
     * description text to a double tap instruction on the device type.
     *
     * @param desc
     *            text resource id for device type
     */
    private void showDescription(int desc) {
        TextView textView = (TextView) findViewById(R.id.desc);
        textView.setText(String.format(getResources().getString(R.string.double_tap_desc), getResources().getString(desc)));
        textView.setVisibility(View.VISIBLE);
    }

    public ConnectedView(Context context, OnPairingAction listener, int title, int image) {
        super(context, listener, title, image);
    }
}
