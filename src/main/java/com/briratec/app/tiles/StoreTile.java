/*
 * Sets up a double tile in the store's colours, with a cart icon, a title and a "buy now" line.
 * Tapping the tile leads to the in-app purchases screen.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;

/**
 * Double tile that opens the in-app store.
 */
public class StoreTile extends DoubleTile {

    public StoreTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.store_tile_dark));
        setRightIcon(R.drawable.image_cart);

        // Both text views are looked up inside the info view that DoubleTile supplies.
        TextView titleTextView = (TextView) getTileInfoText().findViewById(R.id.main_text);
        titleTextView.setText(R.string.TILES_STORE_TITLE);

        TextView buyTextView = (TextView) getTileInfoText().findViewById(R.id.tile_type_text);
        buyTextView.setText(R.string.buy_now);
        buyTextView.setTextColor(getResources().getColor(R.color.store_tile_light));
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.IN_APP_PURCHASES;
    }
}
