/*
 * The search box's search action and the search button both run search, which trims the term,
 * hides the keyboard, remembers the term and calls searchForFriends. searchForFriends shows a
 * progress dialog, sends the search through APIAccessUtil and, on a 200 answer, has the response
 * parser fill searchResults, the list the adapter shows. addFriend is the adapter's callback;
 * after a 200 answer it runs the remembered search again. While resumed, the fragment listens to
 * the profile photo library and redraws the rows when photos are updated.
 */
package com.briratec.app.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.rest.BaseRestService;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.android.adapters.AddFriendsArrayAdapter;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.APIResponseParser;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.model.User;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Finds people by name or e-mail on the server and sends friend requests to them. After a request
 * is sent the last search runs again, so the row shows the status the server now reports.
 */
public class AddFriendsFragment extends ListFragment implements AddFriendsArrayAdapter.AddFriendsCallback,
        ProfilePhotoLibrary.ProfilePhotoLibraryListener {

    private static final String TAG = "fragment_ADD_FRIENDS";

    /**
     * The adapter is built on this list, so the parser's changes show after notifyDataSetChanged.
     */
    private final ArrayList<User> searchResults = new ArrayList<User>();
    private AddFriendsArrayAdapter adapter;
    private EditText searchBox;
    /**
     * Set only by search, and reused by addFriend to refresh the results.
     */
    private String lastSearchTerm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.add_friends_view, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new AddFriendsArrayAdapter(getActivity(), searchResults);
        adapter.setCallBack(this);
        setListAdapter(adapter);

        searchBox = (EditText) getView().findViewById(R.id.searchBox);
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other editor actions return false, so the system handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });

        getView().findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so a paused fragment does not redraw its
        // list.
        ProfilePhotoLibrary.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ProfilePhotoLibrary.getInstance().removeListener(this);
    }

    @Override
    public void onPhotosUpdated() {
        adapter.notifyDataSetChanged();
    }

    private void search() {
        String searchTerm = searchBox.getText().toString().trim();
        // A blank or whitespace-only term, e.g. "  ", does nothing: no request and no dialog.
        if (searchTerm.length() == 0) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard so the results are not covered.
        imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

        lastSearchTerm = searchTerm;
        searchForFriends(searchTerm);
    }

    private void searchForFriends(String searchTerm) {
        final Context context = getActivity();
        // Each request gets its own dialog, dismissed by its own receiver.
        final BriratecProgressDialog progressDialog = new BriratecProgressDialog(context);
        progressDialog.setMessage(R.string.searching);

        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                // Dismissed for every valid answer, success or not.
                progressDialog.dismiss();
                switch (resultCode) {
                    case 200:
                        String response = BaseRestService.getResponseStringFromBundle(resultData);
                        try {
                            // The parser gets the list to fill and the photo library.
                            APIResponseParser.handleSearchFriendsResult(context, response, searchResults,
                                    ProfilePhotoLibrary.getInstance());
                        } catch (JSONException e) {
                            Log.e(TAG, "problem parsing search results", e);
                            // Parse failures are logged and reported; the list is still redrawn
                            // below with whatever it holds.
                            Crashlytics.getInstance().core.logException(e);
                        }
                        adapter.notifyDataSetChanged();
                        break;
                    default:
                        // A failed search only logs; the earlier results stay shown.
                        Log.e(TAG, "failure to search for friends, http code:" + resultCode);
                        break;
                }
            }
        };

        // The request is sent first and the dialog shown right after.
        APIAccessUtil.searchForFriends(context, getCurrentUser(), searchTerm, resultReceiver);
        progressDialog.show();
    }

    @Override
    public void addFriend(long userId) {
        final Context context = getActivity();
        final BriratecProgressDialog progressDialog = new BriratecProgressDialog(context);
        progressDialog.setMessage(R.string.adding_friend);

        ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                progressDialog.dismiss();
                switch (resultCode) {
                    case 200:
                        // the search again brings the new status ("PENDING") of the person asked
                        if (isAdded()) {
                            searchForFriends(lastSearchTerm);
                        }
                        break;
                    default:
                        Log.e(TAG, "failure to send friend request, http code:" + resultCode);
                        break;
                }
            }
        };

        APIAccessUtil.addFriend(context, getCurrentUser(), userId, resultReceiver);
        progressDialog.show();
    }

    private User getCurrentUser() {
        // The cast requires the hosting activity to be a BriratecMainActivity.
        return ((BriratecMainActivity) getActivity()).getCurrentUser();
    }
}
