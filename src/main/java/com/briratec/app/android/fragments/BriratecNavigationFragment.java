/*
 * Builds the app's side navigation menu as a list of icon-and-title rows and turns taps on those
 * rows into fragment switches on the hosting main activity. A MenuAdapter is filled by refresh()
 * when the activity is created and again whenever refreshMenu() is called. Each row carries the
 * FragmentType it opens, and taps read that type from the tapped row's adapter item. They do not
 * map the position to a fixed screen, because which rows exist depends on feature flags, build
 * flavour and debug mode. setSelected() works the other way, checking the row whose type matches a
 * given screen.
 */
package com.briratec.app.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecApplication;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.model.User;
import com.briratec.app.util.EnabledFeaturesUtil;

public class BriratecNavigationFragment extends ListFragment {

    public final static String FRAGMENT_TAG = "Briratec_Navigation_Fragment";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself; ListFragment's getListView() later finds the list inside this layout.
        return inflater.inflate(R.layout.nav_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter needs the activity as its context, so it is built here, once the activity
        // exists, and filled before it is bound so the first draw already has every row.
        MenuAdapter adapter = new MenuAdapter(getActivity());
        adapter.refresh();


        setListAdapter(adapter);
        // Row 0 is the home (TILES) row, because refresh() always adds it first, so home starts
        // out checked.
        getListView().setItemChecked(0, true);

    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {

        // Without an activity there is nothing to switch fragments on, so the tap is only logged.
        if (getActivity() != null) {
            FragmentType fragmentType = getFragmentTypeFromIndex(position);
            Bundle bundle = new Bundle();


            /**
             * Ask the activity to clear the back stack when switching from the menu.
             */
            bundle.putBoolean(BriratecMainActivity.BUNDLE_CLEAR_STACK, true);
            // The PAIRING row leads to one of two screens: pairing when the current user's
            // hasPebbleId() is false, device settings when it is true.
            switch (fragmentType) {
                case PAIRING:
                    User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
                    if(!user.hasPebbleId()) {
                        ((BriratecMainActivity) getActivity()).switchToFragment(FragmentType.PAIRING, bundle);

                    } else {
                        ((BriratecMainActivity) getActivity()).switchToFragment(FragmentType.DEVICE_SETTINGS, bundle);

                    }
                    break;
                default:
                    ((BriratecMainActivity) getActivity()).switchToFragment(getFragmentTypeFromIndex(position), bundle);
                    break;
            }

        } else {
            Log.e("FRAGMENT", "Shit, No activity to call back to");
        }
    }

    private FragmentType getFragmentTypeFromIndex(int index) {
        // The cast holds because the adapter only ever holds MenuItems; index is the clicked row's
        // position in the adapter.
        MenuItem menuItem = (MenuItem) getListView().getAdapter().getItem(index);
        return menuItem.getFragmentType();
    }

    /**
     * clear() and add() on an ArrayAdapter notify the list by default, so the rows redraw without
     * a separate notify call.
     */
    public void refreshMenu() {
        ((MenuAdapter) getListAdapter()).refresh();
    }

    public void setSelected(FragmentType fragmentType) {
        int selectedFragmentType;

        // DEVICE_SETTINGS has no row of its own and is reached through the PAIRING row, so it
        // highlights that row. For example, setSelected(DEVICE_SETTINGS) compares against
        // PAIRING.ordinal() and checks the second row, which refresh() always adds as PAIRING.
        if(fragmentType == FragmentType.DEVICE_SETTINGS) {
            selectedFragmentType = FragmentType.PAIRING.ordinal();
        } else {
            selectedFragmentType = fragmentType.ordinal();
        }

        if (getListView() != null && getListView().getAdapter() != null) {
            // Every row is explicitly set to checked or unchecked, so a row checked earlier is
            // cleared when another screen is selected; if no row matches, none stays checked.
            for (int i = 0; i < getListView().getAdapter().getCount(); i++) {
                MenuItem menuItem = (MenuItem) getListView().getAdapter().getItem(i);
                int currentFragmentType = menuItem.getFragmentType().ordinal();
                if (currentFragmentType == selectedFragmentType) {
                    getListView().setItemChecked(i, true);
                } else {
                    getListView().setItemChecked(i, false);
                }
            }

        }

    }

    /**
     * Title and content description are resolved to strings here through the enclosing fragment's
     * resources, so items can only be built while the fragment is attached.
     */
    private class MenuItem {
        public final String title;
        public final int iconRes;
        public final String contDesc;
        private final FragmentType fragmentType;

        public MenuItem(int title, int imgResId, FragmentType fragmentType, int contDesc) {
            this.title = BriratecNavigationFragment.this.getResources().getString(title);
            iconRes = imgResId;
            this.fragmentType = fragmentType;
            this.contDesc = BriratecNavigationFragment.this.getResources().getString(contDesc);
        }

        /**
         * Takes a ready-made title for rows whose text is computed at run time, such as the debug
         * user-id row.
         */
        public MenuItem(String title, int imgResId, FragmentType fragmentType, int contDesc) {
            this.title = title;
            iconRes = imgResId;
            this.fragmentType = fragmentType;
            this.contDesc = BriratecNavigationFragment.this.getResources().getString(contDesc);
        }

        public FragmentType getFragmentType() {
            return fragmentType;
        }
    }

    public class MenuAdapter extends ArrayAdapter<MenuItem> {

        public MenuAdapter(Context context) {
            // Resource id 0 is passed because getView() below inflates its own row layout and the
            // base class's view creation is never used.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is and only its icon, title and description are
            // overwritten.
            if (convertView == null) {
                LayoutInflater li = LayoutInflater.from(getContext());
                convertView = li.inflate(R.layout.nav_list_item, parent, false);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            icon.setImageResource(getItem(position).iconRes);
            TextView title = (TextView) convertView.findViewById(R.id.row_title);
            title.setText(getItem(position).title);
            title.setContentDescription(getItem(position).contDesc);

            return convertView;
        }

        /**
         * Rebuilds every row from scratch, and the order of the add calls is the order shown. The
         * two checks that the flavour is not "acer" fail in this build, so the find-friends and
         * app-settings rows are never added.
         */
        public void refresh() {
            // Clearing first lets refresh() run any number of times without duplicating rows.
            clear();

            add(new MenuItem(R.string.HOMESCREEN_TITLE,R.drawable.menu_dashboard_selector,FragmentType.TILES, R.string.menu_home_cont_desc));
            add(new MenuItem(R.string.pair_device,R.drawable.menu_device_settings_selector,FragmentType.PAIRING,R.string.menu_device_cont_desc));

            if (EnabledFeaturesUtil.Feature.FIND_FRIENDS.isEnabled() && !"acer".equals(BuildConfig.FLAVOR)) {
                add(new MenuItem(R.string.SLIDEOUT_FIND_FRIENDS,R.drawable.menu_app_findfriends, FragmentType.ADD_FRIENDS,R.string.menu_friends_cont_desc));
            }

            if (EnabledFeaturesUtil.Feature.APP_GALLERY.isEnabled()) {
                add(new MenuItem(R.string.SLIDEOUT_APP_GALLERY, R.drawable.menu_app_gallery, FragmentType.APP_GALLERY, R.string.menu_app_gallery_cont_desc));
            }

            add(new MenuItem(R.string.SLIDEOUT_APP_GOAL_SETTINGS, R.drawable.menu_goals_selector, FragmentType.GOAL_SETTINGS, R.string.menu_goals_cont_desc));

            if(!"acer".equals(BuildConfig.FLAVOR)) {
                add(new MenuItem(R.string.SLIDEOUT_APP_SETTINGS, R.drawable.menu_app_settings, FragmentType.APP_SETTINGS, R.string.menu_app_settings_cont_desc));
            }
            add(new MenuItem(R.string.SLIDEOUT_USER_SETTINGS,R.drawable.menu_settings_selector,FragmentType.USER_SETTINGS,R.string.menu_user_settings_cont_desc));
            // Both branches add a tutorial row with the same title and icon; only the screen
            // differs, TUTORIAL_VIDEO_WEBVIEW for the flavour in the case label and TUTORIAL for
            // all others.
            switch (BuildConfig.FLAVOR) {
                case "acer":{
                    add(new MenuItem(R.string.SLIDEOUT_TUTORIAL, R.drawable.menu_tutorial_selector, FragmentType.TUTORIAL_VIDEO_WEBVIEW, R.string.menu_tutorial_cont_desc));
                    break;
                }
                default:{
                    add(new MenuItem(R.string.SLIDEOUT_TUTORIAL, R.drawable.menu_tutorial_selector, FragmentType.TUTORIAL, R.string.menu_tutorial_cont_desc));
                    break;
                }
            }

            add(new MenuItem(R.string.tips_and_tricks, R.drawable.menu_tips_selector, FragmentType.TIPS, R.string.menu_tips_cont_desc));

            // These two rows are added only in debug mode and always after the tips row, so they
            // are always last.
            if (BriratecApplication.isDebugMode()) {
                add(new MenuItem(R.string.test, android.R.drawable.ic_menu_search, FragmentType.TEST, R.string.menu_test_cont_desc));
                // The title shows the long stored under "briratecUserId" in this fragment's
                // arguments; Bundle.getLong gives 0 when that key is absent.
                add(new MenuItem("BriratecUserId: " + getArguments().getLong("briratecUserId"), R.drawable.menu_app_user, FragmentType.MY_PROFILE, R.string.menu_user_cont_desc));
            }
        }

    }

}
