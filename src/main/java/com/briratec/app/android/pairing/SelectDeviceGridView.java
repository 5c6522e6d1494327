/*
 * Builds the pairing screen where the user picks which device to pair. onViewCreation applies a
 * theme, inflates the selection layout and then branches on the build flavor. The "acer" flavor
 * wires click listeners onto views found by TOUCH_TAG and FUSION_TAG, the tags
 * SelectPairingDeviceLayout gives its click areas; every other flavor fills a GridView from
 * DeviceTile records through DeviceTileAdapter. Either path reports the device and device type,
 * stores the matching intro view in mNextView and signals next, so getNextView returns the last
 * chosen view, or null before any choice.
 */
package com.briratec.app.android.pairing;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.pairing.fusion.FusionIntroView;
import com.briratec.app.android.pairing.touch.TouchIntroView;
import com.briratec.app.util.PeripheralUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Only the (Context, OnPairingAction) constructor exists, so this view cannot be inflated from
 * XML; the lint warning about that is suppressed.
 */
@SuppressLint("ViewConstructor")
public class SelectDeviceGridView extends PairingView {

    /**
     * Grid data in display order; the item click handler indexes this same list by grid position,
     * so position 0 is the fusion tile and 1 the touch tile.
     */
    private ArrayList<DeviceTile> deviceTiles;

    /**
     * Searched by findViewWithTag in the acer path; SelectPairingDeviceLayout sets these on its
     * bottom (touch) and top (fusion) click areas, so the values must stay in step.
     */
    public static final String TOUCH_TAG = "touch_tag";
    public static final String FUSION_TAG = "fusion_tag";

    /**
     * Stays null until a device is chosen, and getNextView returns it as is.
     */
    private PairingView mNextView;


    public SelectDeviceGridView(Context context, PairingView.OnPairingAction listener) {
        super(context, listener);
    }


    @Override
    public void onViewCreation(Integer... params) {

        super.onViewCreation();
        // The theme is set on the context before addView so the layout inflates with it; each
        // selection later switches to AppTheme_Pairing before building its intro view.
        getContext().setTheme(R.style.AppTheme_Pairing_Bio);

        addView(R.layout.select_device_pairing_grid_layout);

        initView();
    }


    private void initView() {
        // The acer branch needs both tagged views in the inflated layout; other flavors need the
        // select_device_grid GridView.
        switch (BuildConfig.FLAVOR) {
            case "acer":
                initAcerSelectionScreen();
                break;
            default:
                initDeviceTiles();
                // initDeviceTiles must run first, since the adapter and the click handler both
                // read deviceTiles.
                DeviceTileAdapter deviceTileAdapter = new DeviceTileAdapter(getContext(),
                        deviceTiles);
                GridView gridview = (GridView) findViewById(R.id.select_device_grid);
                gridview.setAdapter(deviceTileAdapter);

                gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                        DeviceTile deviceTile = deviceTiles.get(position);
                        // The device is reported before the tile's own listener runs, so it is
                        // already set when that listener assigns mNextView and signals next.
                        notifyDeviceChanged(deviceTile.device, deviceTile.deviceType);
                        deviceTile.clickListener.onClick();
                    }
                });
        }
    }

    /**
     * Contains all info necessary to populate a grid cell for device selection in pairing
     */
    private class DeviceTile {
        private PeripheralUtil.Device device;
        private PairingFragment.DeviceType deviceType;
        /**
         * A value of 0 makes getView draw a "no device" text cell instead of the two logos.
         */
        private int imageResId;
        private int imageCompanyResId;
        private DeviceTileClickListener clickListener;
    }

    /**
     * Per-tile action run after the device is reported; each tile supplies its own to choose its
     * intro view.
     */
    interface DeviceTileClickListener {
        void onClick();
    }


    private void initDeviceTiles() {
        deviceTiles = new ArrayList<DeviceTile>();

        //first device a fusion
        DeviceTile deviceTile = new DeviceTile();
        // mNextView is assigned before notifyNextClicked, so getNextView already returns the
        // fusion intro view when next is signalled.
        deviceTile.clickListener = new DeviceTileClickListener() {
            @Override
            public void onClick() {
                getContext().setTheme(R.style.AppTheme_Pairing);
                mNextView = new FusionIntroView(getContext(), getListener());
                notifyNextClicked(true);
            }
        };
        // Both tiles report Device.TOUCH; only deviceType (FUSION here, TOUCH below) tells them
        // apart.
        deviceTile.device = PeripheralUtil.Device.TOUCH;
        deviceTile.deviceType = PairingFragment.DeviceType.FUSION;
        deviceTile.imageResId = R.drawable.logo_fusion_grid;
        deviceTile.imageCompanyResId = R.drawable.logo_company_grid;
        deviceTiles.add(deviceTile);


        // second device is a touch
        deviceTile = new DeviceTile();
        deviceTile.clickListener = new DeviceTileClickListener() {
            @Override
            public void onClick() {
                getContext().setTheme(R.style.AppTheme_Pairing);
                mNextView = new TouchIntroView(getContext(), getListener());
                notifyNextClicked(true);
            }
        };
        deviceTile.device = PeripheralUtil.Device.TOUCH;
        deviceTile.deviceType = PairingFragment.DeviceType.TOUCH;
        deviceTile.imageResId = R.drawable.logo_touch_grid;
        deviceTile.imageCompanyResId = R.drawable.logo_company_grid;
        deviceTiles.add(deviceTile);


    }

    /** Special TOUCH/FUSION selection screen used for Acer **/
    private void initAcerSelectionScreen() {
        // Unlike the grid path, each acer handler assigns mNextView, reports the device itself and
        // calls notifyNextClicked with no argument.
        OnClickListener touchClick = new OnClickListener() {

            @Override
            public void onClick(View v) {
                getContext().setTheme(R.style.AppTheme_Pairing);
                mNextView = new TouchIntroView(getContext(), getListener());
                notifyDeviceChanged(PeripheralUtil.Device.TOUCH, PairingFragment.DeviceType.TOUCH);
                notifyNextClicked();
            }

        };

        // findViewWithTag returns null when no view carries the tag, so this call needs a
        // TOUCH_TAG view in the layout.
        findViewWithTag(TOUCH_TAG).setOnClickListener(touchClick);

        OnClickListener fusionClick = new OnClickListener() {

            @Override
            public void onClick(View v) {
                getContext().setTheme(R.style.AppTheme_Pairing);
                mNextView = new FusionIntroView(getContext(), getListener());
                notifyDeviceChanged(PeripheralUtil.Device.TOUCH, PairingFragment.DeviceType.FUSION);
                notifyNextClicked();
            }
        };

        findViewWithTag(FUSION_TAG).setOnClickListener(fusionClick);

    }

    @Override
    public PairingView getBackView() {
        // Always null: this screen offers no back view.
        return null;
    }

    @Override
    public PairingView getNextView() {
        return mNextView;
    }


    /**
     * Adapts a set of DeviceTile's into items to populate a grid
     */
    private class DeviceTileAdapter extends ArrayAdapter<DeviceTile> {
        public DeviceTileAdapter(Context context,
                                 List<DeviceTile> items) {
            // Resource id 0 because getView inflates pairing_select_device_item itself.
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            DeviceTile deviceTile = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(
                        R.layout.pairing_select_device_item, parent,
                        false);
            }

            // A recycled cell keeps the visibility set for its previous tile, so every child is
            // hidden first and only the views this tile needs are shown again.
            hideAllViews((ViewGroup) convertView);

            if (deviceTile.imageResId == 0) {
                // Is this a "no device" cell?
                TextView textView = (TextView) convertView.findViewById(R.id.text);
                textView.setVisibility(View.VISIBLE);
                textView.setText(R.string.PAIRING_NO_DEVICE);
                textView.setContentDescription(getResources().getString(R.string.select_no_device_cont_desc));
            } else {
                // This is a regular tile
                ImageView companyImage = (ImageView) convertView.findViewById(R.id.company);
                ImageView deviceImage = (ImageView) convertView.findViewById(R.id.device);
                companyImage.setVisibility(VISIBLE);
                deviceImage.setVisibility(VISIBLE);

                // The description goes on the whole cell; an unlisted type only logs and leaves
                // whatever description the cell already had.
                switch(deviceTile.deviceType) {
                    case TOUCH:
                        convertView.setContentDescription(getResources().getString(R.string.select_touch_cont_desc));
                        break;
                    case BAND:
                        convertView.setContentDescription(getResources().getString(R.string.select_band_cont_desc));
                        break;
                    case FUSION:
                        convertView.setContentDescription(getResources().getString(R.string.select_fusion_cont_desc));
                        break;
                    case WALGREENS:
                        convertView.setContentDescription(getResources().getString(R.string.select_activity_tracker_cont_desc));
                        break;
                    case PLAY:
                        convertView.setContentDescription(getResources().getString(R.string.select_play_cont_desc));
                        break;
                    default:
                        Log.i("SELECT_DEVICE", "Unknown device type in device tile configuration");
                        break;
                }

                companyImage.setImageResource(deviceTile.imageCompanyResId);
                deviceImage.setImageResource(deviceTile.imageResId);
            }

            // Return the completed view to render on screen
            return convertView;
        }


        /**
         * Only direct children are hidden; nested views keep their own visibility.
         */
        private void hideAllViews(ViewGroup v) {
            for (int i = 0; i < v.getChildCount(); i++) {
                v.getChildAt(i).setVisibility(View.GONE);
            }
        }
    }
}
