/*
 * Reads the URL map saved in the user's shared preferences, sorts its keys and lists each key with
 * its URL through EndpointAdapter. The text from the "plistUrl" extra is shown above the list.
 */
package com.briratec.app.android.debug;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Debug screen: every key of the URL map the app has loaded, in key order, with the URL it points
 * at. The map's source (the "plistUrl" extra) heads the list.
 */
public class EndpointsListActivity extends ListActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.endpoints_list_layout);
        ((TextView) findViewById(R.id.debug_plist_url)).setText(getIntent().getStringExtra("plistUrl"));

        // Read once, when the screen is created; the list does not follow later changes to the
        // saved map.
        HashMap<String, String> urlMap = SharedPreferencesUtil.getUrlMapFromSharedPrefs(SharedPreferencesUtil.getUserPrefs(this));
        ArrayList<String> keys = new ArrayList<String>(urlMap.keySet());
        // Sorted because a HashMap's key order is unspecified; the sort keeps the rows in
        // alphabetical order.
        Collections.sort(keys);
        setListAdapter(new EndpointAdapter(this, keys, urlMap));
    }

    private static class EndpointAdapter extends ArrayAdapter<String> {

        private final HashMap<String, String> urlMap;

        EndpointAdapter(Context context, ArrayList<String> keys, HashMap<String, String> urlMap) {
            // Resource id 0 because getView inflates endpoint_item itself and never uses
            // ArrayAdapter's own row view.
            super(context, 0, keys);
            this.urlMap = urlMap;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // The list hands back a recycled row as convertView; only when there is none is a new
            // one inflated.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.endpoint_item, parent, false);
            }
            // The keys are the adapter's items; each URL is looked up in urlMap by its key.
            String key = getItem(position);
            ((TextView) view.findViewById(R.id.endpointKey)).setText(key);
            // The URL carries the endpoint's version in its path.
            ((TextView) view.findViewById(R.id.endpointVersion)).setText(urlMap.get(key));
            return view;
        }
    }
}
