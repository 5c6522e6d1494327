/*
 * Shows the paired device on a two-wide ring tile: the device image sits over the ring, a battery
 * percentage sits under the right icon, and a status line sits in the info text. Calls to
 * setConnected, setSynced and setOpStatus each store their value and then rebuild the status
 * through updateStatusText. While connected, that rebuild asks PeripheralManager for the current
 * user's peripheral operation. While disconnected, it shows the last-sync text or a not-connected
 * label. setBatteryPercent sets both the caption and the ring fill, and onDeviceUpdated swaps the
 * image. The image is placed only after the parent layout has positioned the ring.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.android.listeners.OnDeviceUpdatedListener;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.sdk.PeripheralManager;
import com.briratec.sdk.datatypes.BriratecOperationStatus;

public class DeviceTile extends DoubleTileWithRing implements OnDeviceUpdatedListener {
	private static final String TAG = "Device Tile";

	private ImageView deviceImage;
	private TypefaceTextView batteryPercent;
	/**
	 * Stays empty until setSynced runs while disconnected; updateStatusText reads empty as "no
	 * known sync" and shows the not-connected label.
	 */
	private String sLastSynced = "";
	private TypefaceTextView statusTextView;
	private boolean connected = false;
	/**
	 * While connected, updateStatusText overwrites this with a freshly queried status before
	 * reading it, so a value from setOpStatus mainly triggers the refresh.
	 */
	private BriratecOperationStatus opStatus;

	public DeviceTile(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setBackgroundColor(getResources().getColor(R.color.acer_device_tile));

		batteryPercent = new TypefaceTextView(context);
		batteryPercent.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS.getName());
		batteryPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21.0F);
		batteryPercent.setTextColor(getResources().getColor(R.color.white));
		batteryPercent.setGravity(Gravity.CENTER_VERTICAL);
		batteryPercent.setContentDescription(getResources().getString(R.string.battery_percent_cont_desc));
		batteryPercent.setSingleLine();
		this.addView(batteryPercent);

		deviceImage = new ImageView(context);
		// The image follows the configured device type, and unlisted types fall back to the touch
		// image; onDeviceUpdated repeats this mapping for TOUCH devices.
		switch (EnabledFeaturesUtil.getDeviceType()) {
		case SH02:
			deviceImage.setImageResource(R.drawable.touch_tile_image);
			break;
		case SH03:
			deviceImage.setImageResource(R.drawable.fusion_tile_image);
			break;
		case SH05_YF:
			deviceImage.setImageResource(R.drawable.fusion_bio_tile_image);
			break;
		default:
			deviceImage.setImageResource(R.drawable.touch_tile_image);
			break;
		}
		deviceImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		this.addView(deviceImage);

		this.setRightIcon(R.drawable.ic_tile_device_battery);
		// The status line is a child of the inherited info view, found by id, so that view's
		// layout must contain tile_type_text as a TypefaceTextView.
		statusTextView = (TypefaceTextView) getTileInfoText().findViewById(R.id.tile_type_text);
		statusTextView.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS.getName());
		statusTextView.setContentDescription(getResources().getString(R.string.device_status_cont_desc));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// super.onLayout places the ring first, so the ring bounds read here are current;
		// CENTER_INSIDE keeps the image within them.
		deviceImage.layout(getRingLeft(), getRingTop(), getRingRight(), getRingBottom());		
	}
	
	public void setConnected(boolean connected) {
		this.connected = connected;
		updateStatusText();
	}
	public boolean getConnected() {
		return this.connected;
	}
	
	public void setSynced(long lastSync) {
		// While connected the live status wins, so sync times are ignored. Millisecond stamps
		// become whole seconds by truncation, e.g. 90500 ms becomes 90 s.
		if (connected) return;
		
		sLastSynced = DateUtil.timeStringFromTimeStamp(this.getContext(), lastSync / 1000, System.currentTimeMillis() / 1000);
		updateStatusText();
	}
	
	public void setOpStatus(BriratecOperationStatus newStatus) {
		opStatus = newStatus;
		updateStatusText();
	}
	
	private void updateStatusText() {
		TextView tileTextView = (TextView) this.findViewById(R.id.main_text);
		// The main text is reset to the uppercased branded name on every refresh, including the
		// early return below.
		String deviceTypeText = getResources().getString(EnabledFeaturesUtil.getDeviceType().getBrandedName()).toUpperCase();
		tileTextView.setText(deviceTypeText);
		
		if (connected) {
			User u = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(getContext()));
			// With no stored user there is no peripheral to query, so the method returns before
			// the status text, invalidate and requestLayout steps.
			if (u == null) {
				return;
			}
			
			opStatus = PeripheralManager.getInstance(getContext()).getOperationStatus(PeripheralManager.getInstance(getContext()).getPeripheral(u.getPebbleId()));
			// Re-places the battery caption under the right icon using current measurements.
			setRightIconText(batteryPercent);
			
			// Only operations still below 100% get a progress message; a null status, or one at
			// 100 or more, shows plain "connected". Example: SYNC at 40 formats op_sync with 40.
			if (opStatus != null && opStatus.progress() < 100) {
				switch (opStatus.type()) {
				case BRIRATEC_OPERATION_AUTH:
					statusTextView.setText(R.string.connected_capital);
					break;
				case BRIRATEC_OPERATION_UPDATE:
					statusTextView.setText(getContext().getString(R.string.op_update, opStatus.progress()));
					break;
				case BRIRATEC_OPERATION_SYNC:
					statusTextView.setText(getContext().getString(R.string.op_sync, opStatus.progress()));
					break;
				case BRIRATEC_OPERATION_IDLE:
				case BRIRATEC_OPERATION_UNKNOWN:
					statusTextView.setText(R.string.connected_capital);
					break;
				default:
					statusTextView.setText(getContext().getString(R.string.op_unknown, opStatus.progress()));
					break;
				}
			} else {
				statusTextView.setText(R.string.connected_capital);
			}
		} else {
			// Only the caption is cleared; the ring keeps its last fill.
			batteryPercent.setText("");
			if (sLastSynced.equals("")) {
				statusTextView.setText(R.string.not_connected_capital);
			} else {
				statusTextView.setText(String.format(this.getResources().getString(R.string.last_synced_colon), sLastSynced));
			}
		}

		this.invalidate();
		
		// Avoids asking for a new layout while a layout pass is running.
		if (!isInLayout()) {
			statusTextView.requestLayout();
		}
	}

	public void setBatteryPercent(int percentBattery) {
		// Negative values are ignored and leave the old caption and fill. Percent maps to degrees
		// with integer math, e.g. 75 gives 75*360/100 = 270; values above 100 are not clamped
		// here.
		if (percentBattery >= 0) {
			batteryPercent.setText(String.format(this.getResources().getString(R.string.percent), percentBattery));
			fillRingProgress(percentBattery * 360 / 100);
			invalidate();
		}
	}

	/* (non-Javadoc)
	 * @see com.briratec.app.tiles.Tile#getFragmentType()
	 */
	@Override
	public BriratecMainActivity.FragmentType getFragmentType() {
		return BriratecMainActivity.FragmentType.DEVICE_SETTINGS;
	}

	/* (non-Javadoc)
	 * @see com.briratec.app.android.listeners.OnDeviceUpdatedListener#onDeviceUpdated(com.briratec.app.util.PeripheralUtil.Device)
	 */
	@Override
	public void onDeviceUpdated(PeripheralUtil.Device device) {
		// A null device leaves the image unchanged. For TOUCH the configured type picks the image,
		// and every other device gets the touch image whatever the type.
		if (device != null) {
			switch (device) {
			case TOUCH:
				if(EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.SH05_YF)
					this.deviceImage.setImageResource(R.drawable.fusion_bio_tile_image);
				else if(EnabledFeaturesUtil.getDeviceType() == EnabledFeaturesUtil.DeviceType.SH03)
					this.deviceImage.setImageResource(R.drawable.fusion_tile_image);
				else
					this.deviceImage.setImageResource(R.drawable.touch_tile_image);
				break;
			default:
				this.deviceImage.setImageResource(R.drawable.touch_tile_image);
				break;
			}
		}
	}
	
	/**
	 * Deliberately a no-op, so callers can report update availability without visible effect.
	 */
	public void setHasUpdate(boolean hasUpdate) {
		// intentionally does nothing
	}

}
