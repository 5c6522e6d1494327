/*
 * Drives BriratecMainActivity under Robolectric as a signed-up user. setUp signs up and binds a
 * started BackgroundService, and tearDown calls BackendStandIn.stop. Each test builds the activity
 * and then calls StartedRequests.run, so the requests it started finish before any assertion.
 * After clicks or back presses the main looper is idled, so fragment transactions commit before
 * content_frame is read. Layout and touch helpers give the tile grid real sizes and positions so
 * drags and measurements can be checked.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.charts.SignedInUser;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.fragments.BriratecNavigationFragment;
import com.briratec.app.android.fragments.TilesFragment;
import com.briratec.app.android.pairing.RunningApp;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.rootUrl.RootUrlConstants;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.tiles.CustomerSupportTile;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.DraggableTileView.TileSaveType;
import com.briratec.app.util.EnabledFeaturesUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.BackendStandIn;
import com.rest.StartedRequests;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main activity as a signed-in user meets it: the URL map, the slide-out menu and its screens,
 * the home tiles.
 */
@RunWith(RobolectricTestRunner.class)
public class BriratecMainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Runs before any activity is built, so the user preferences already hold a signed-in user
        // when the activity reads them.
        SignedInUser.signUp(context);
        // the service the activity binds, created as Android does
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1).get();
        // Robolectric hands this binder to any bindService call for BackgroundService, so the
        // activity's binding reaches the service created and started above.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, BackgroundService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void eachMenuRowOpensItsScreenAndBackReturnsHome() {
        BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        // Runs the requests the activity queued while starting. Without this call the URL map,
        // tiles and version check would not yet have their answers.
        StartedRequests.run();
        // A loopback address shows that the URL map came back from the requests just run.
        assertTrue(RootUrl.getInstance().getUrlFromMap(RootUrlConstants.POST_TILES_CONFIG).startsWith("http://127.0.0.1:"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.header_bar).getVisibility());
        assertTrue(content(main) instanceof TilesFragment);
        BriratecNavigationFragment nav = (BriratecNavigationFragment) main.getSupportFragmentManager().findFragmentByTag("Briratec_Navigation_Fragment");
        ListView rows = nav.getListView();
        // Row 0 is skipped. Every other row must replace the tiles with some other screen.
        assertEquals(6, rows.getAdapter().getCount());
        for (int i = 1; i < rows.getAdapter().getCount(); i++) {
            rows.performItemClick(null, i, rows.getAdapter().getItemId(i));
            // Idling commits the fragment change the click posted. Without it, content still
            // returns the tiles.
            idle();
            StartedRequests.run();
            Fragment screen = content(main);
            assertNotNull(screen);
            assertFalse(screen instanceof TilesFragment);
            // Back must restore TilesFragment, so each pass of the loop starts from the home
            // screen again.
            main.onBackPressed();
            idle();
            assertTrue(content(main) instanceof TilesFragment);
        }
    }

    @Test
    public void debugUserIdRowOpensTheUsersOwnProfile() {
        // Debug mode is static state, so the finally block switches it off again for the tests
        // that follow.
        BriratecApplication.setDebugMode(true);
        try {
            BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
            StartedRequests.run();
            ListView rows = ((BriratecNavigationFragment) main.getSupportFragmentManager().findFragmentByTag("Briratec_Navigation_Fragment")).getListView();
            int last = rows.getAdapter().getCount() - 1;
            rows.performItemClick(null, last, rows.getAdapter().getItemId(last));
            idle();
            // The last row in debug mode must open a profile that shows the signed-up user's name.
            assertEquals("Chart User", ((TextView) content(main).getView().findViewById(R.id.profileName)).getText().toString());
        } finally {
            BriratecApplication.setDebugMode(false);
        }
    }

    @Test
    public void supportTileShowsAndStartsTheFeedbackMail() throws Exception {
        // the app as it runs after a sign-in keeps the enabled features the server gave; the
        // home tiles are built from them when the app starts again
        RunningApp.start();
        BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        StartedRequests.run();
        TilesFragment tiles = (TilesFragment) content(main);
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.tileGridView);
        // Stays null if the grid has no support tile, and the onClick call then fails the test
        // with a NullPointerException.
        CustomerSupportTile support = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (grid.getChildAt(i) instanceof CustomerSupportTile) {
                support = (CustomerSupportTile) grid.getChildAt(i);
            }
        }
        // FragmentLauncher is an inner class, so it needs the TilesFragment instance as its outer
        // object.
        support.onClick(tiles.new FragmentLauncher());
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The mail goes out through a chooser, which wraps the SENDTO intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SENDTO, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void withNoUrlMapFromTheServerTheAppStillStartsItsServiceAndClosesTheProgressDialog() {
        // Stopped before the activity starts, so every request for the URL map fails.
        BackendStandIn.stop();
        Robolectric.buildActivity(BriratecMainActivity.class).setup();
        // the map is asked for five times, two seconds apart
        for (int i = 0; i < 5; i++) {
            StartedRequests.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // Checks that no BriratecProgressDialog is still showing once the retries are used up.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof BriratecProgressDialog && dialog.isShowing());
        }
        // The service binding must still have been made without a URL map.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void anObsoleteVersionIsToldToUpdateAndCloses() {
        // Set before the activity starts, so the version check made at start-up is answered as
        // obsolete.
        BackendStandIn.markObsolete(BuildConfig.VERSION_NAME);
        BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        StartedRequests.run();
        Dialog told = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.force_update_desc), ((TextView) told.findViewById(R.id.message)).getText().toString());
        // The positive button of the update dialog must finish the activity.
        told.findViewById(R.id.positive_button).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void draggedTileOrderIsSavedAndComesBackAfterARestart() throws Exception {
        ActivityController<BriratecMainActivity> controller = Robolectric.buildActivity(BriratecMainActivity.class).setup();
        StartedRequests.run();
        DraggableTileView grid = (DraggableTileView) controller.get().findViewById(R.id.tileGridView);
        // Laying out at 480 wide gives the tiles positions, which the touch helper needs for its
        // coordinates.
        layOut(controller.get(), 480);
        List<TileSaveType> order = new ArrayList<TileSaveType>(grid.getListOfTiles());
        // the first tile, long-pressed, dragged onto the last one and let go there
        View last = grid.getChildAt(grid.getChildCount() - 1);
        touch(grid, MotionEvent.ACTION_DOWN, grid.getChildAt(0));
        // After the down event the long click must return true, which starts the drag.
        assertTrue(grid.onLongClick(grid));
        touch(grid, MotionEvent.ACTION_MOVE, last);
        touch(grid, MotionEvent.ACTION_UP, last);
        // The expected order moves the first tile to the end: for example [A, B, C, D] becomes [B,
        // C, D, A].
        order.add(order.remove(0));
        assertEquals(order, grid.getListOfTiles());

        controller.pause().stop();
        // Pausing and stopping must send exactly one request, the save of the changed order. After
        // it runs, the grid no longer reports a changed configuration.
        assertEquals(1, StartedRequests.run());
        assertFalse(grid.isConfigChanged());
        controller.destroy();

        // A fresh activity built after destroy must read the saved order back.
        BriratecMainActivity restarted = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        StartedRequests.run();
        assertEquals(order, ((DraggableTileView) restarted.findViewById(R.id.tileGridView)).getListOfTiles());
    }

    @Test
    public void tilesTakeTheirSizeFromTheWidthTheGridIsGiven() {
        BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        StartedRequests.run();
        DraggableTileView grid = (DraggableTileView) main.findViewById(R.id.tileGridView);
        layOut(main, 480);
        // the steps tile, two columns wide, on the first measure; its icon 50 of 1001 units in
        assertEquals(480, grid.firstTile.getMeasuredWidth());
        // The integer math traced: 50 * 480 / 1001 = 24000 / 1001 = 23, so the icon's right edge
        // is expected at 480 - 23 = 457.
        assertEquals(480 - 50 * 480 / 1001, ((ViewGroup) grid.firstTile).getChildAt(0).getRight());
        // turned to landscape
        layOut(main, 800);
        assertEquals(800, grid.firstTile.getMeasuredWidth());
        // a tile taken off the grid is no longer laid out nor saved
        List<TileSaveType> order = new ArrayList<TileSaveType>(grid.getListOfTiles());
        // The steps tile is first in the saved list, which is why index 0 is removed from the
        // expected order.
        grid.removeTileIfExists(TileSaveType.TILE_CONTENT_STEPS);
        order.remove(0);
        assertEquals(order, grid.getListOfTiles());
    }

    @Test
    public void heartRateTileKeepsItsHeaderWhenARateArrives() {
        // Enabled before the activity is built so the home grid includes a heart-rate tile. This
        // static setting is not reset here.
        EnabledFeaturesUtil.Feature.enableFeature("heartrate");
        BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        StartedRequests.run();
        TilesFragment tiles = (TilesFragment) content(main);
        // A rate of 72 stamped now must keep the "HEART RATE" header with a "Last updated: " line
        // under it.
        tiles.updateHeartRateValue(System.currentTimeMillis(), 72);
        View tile = ((DraggableTileView) main.findViewById(R.id.tileGridView)).getTileFromType(TileSaveType.TILE_CONTENT_HEARTRATE);
        assertTrue(((TextView) tile.findViewById(R.id.tile_type_text)).getText().toString().startsWith("HEART RATE\nLast updated: "));
    }

    @Test
    public void aPairedUsersHomeComesBackFromAnotherScreen() {
        User user = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(context));
        // Giving the user a pebble id and saving it immediately means the activity sees a paired
        // user when it starts.
        user.setPebbleId("H0123456789ABCDEF001");
        SharedPreferencesUtil.putUserIntoSharedPrefImmediate(SharedPreferencesUtil.getUserPrefs(context), user);
        BriratecMainActivity main = Robolectric.buildActivity(BriratecMainActivity.class).setup().get();
        StartedRequests.run();
        // the steps tile opens its chart, and back comes home to the same screen
        ((DraggableTileView) main.findViewById(R.id.tileGridView)).firstTile.onClick(((TilesFragment) content(main)).new FragmentLauncher());
        idle();
        main.onBackPressed();
        idle();
        assertTrue(content(main) instanceof TilesFragment);
        // Exactly one child in the sleep header container after coming back shows the header was
        // not added a second time.
        assertEquals(1, ((ViewGroup) main.findViewById(R.id.sleep_header_container)).getChildCount());
    }

    /** Lays the screen out as a display that wide and 800 high does. */
    private static void layOut(BriratecMainActivity main, int width) {
        View decor = main.getWindow().getDecorView();
        // Both measure specs are EXACTLY, so the window takes exactly width by 800 whatever its
        // content asks for.
        decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, width, 800);
    }

    private static void touch(DraggableTileView grid, int action, View at) {
        // Builds the event at the centre of the given child, in the grid's coordinates, with down
        // time, event time and meta state all 0.
        grid.onTouch(grid, MotionEvent.obtain(0, 0, action, at.getLeft() + at.getWidth() / 2f, at.getTop() + at.getHeight() / 2f, 0));
    }

    private static Fragment content(BriratecMainActivity main) {
        // content_frame holds whichever screen is showing at the moment.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void idle() {
        // idle runs only the tasks due at the current clock time. Delayed retries need idleFor
        // instead.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
