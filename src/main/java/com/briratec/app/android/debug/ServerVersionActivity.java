/*
 * Shows build details on a debug screen: the app's version name, its package name, and a URL built
 * from the plist path with those same two values and a fixed type as query parameters. The button
 * opens EndpointsListActivity and passes that URL under the "plistUrl" extra.
 */
package com.briratec.app.android.debug;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.rootUrl.RootUrlConstants;

public class ServerVersionActivity extends Activity {

    public String getPlistUrl() {

        final Uri.Builder builder = new Uri.Builder();
        final Uri uri = builder.path(RootUrlConstants.PLIST_URL)
                .appendQueryParameter("type", "URL")
                .appendQueryParameter("app_version", BuildConfig.VERSION_NAME)
                .appendQueryParameter("app_bundle_id", getPackageName())
                .build();
        // appendQueryParameter percent-encodes each value, and decoding here turns the escapes
        // back into plain characters, so the text shown and passed on is readable rather than
        // URL-safe.
        return Uri.decode(uri.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.server_version_layout);

        final TextView appVersionTV = (TextView) findViewById(R.id.debug_app_version);
        appVersionTV.setText(BuildConfig.VERSION_NAME);

        final TextView appBundleTv = (TextView) findViewById(R.id.debug_app_bundle_id);
        appBundleTv.setText(getPackageName());

        final TextView plistUrl = (TextView) findViewById(R.id.debug_plist_url);
        plistUrl.setText(getPlistUrl());

        final Button viewEndpoints = (Button) findViewById(R.id.debug_endpoints);
        viewEndpoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final Intent intent = new Intent(ServerVersionActivity.this, EndpointsListActivity.class);
                // The URL is built again on each click rather than read back from the TextView, so
                // the two are equal only because both come from getPlistUrl.
                intent.putExtra("plistUrl", getPlistUrl());
                startActivity(intent);
            }
        });
    }
}
