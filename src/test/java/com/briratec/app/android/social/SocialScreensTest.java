package com.briratec.app.android.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.BriratecMainActivity.FragmentType;
import com.briratec.app.android.R;
import com.briratec.app.android.charts.SignedInUser;
import com.briratec.app.android.pairing.RunningApp;
import com.briratec.app.android.chat.ChatConversationAdapter;
import com.briratec.app.android.chat.ChatNewAdapter;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;
import com.briratec.backend.BackendStandIn;
import com.rest.StartedRequests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The social screens as the main activity opens them, for a signed-in user whose friends are
 * other accounts on the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {

    /**
     * app, main and me are set by start(); app stays null before that, which is how run() picks
     * its path.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private RunningApp app;
    private BriratecMainActivity main;
    private User me;

    @Before
    public void setUp() {
        // the singleton keeps the first context it got, which an earlier test's activity was
        ReflectionHelpers.setStaticField(SocialManager.class, "_instance", null);
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    @Test
    public void searchFindsAPersonAndSendsTheRequest() throws Exception {
        // Made before start so the search has someone to find; searching by the unique last name
        // gives one row.
        User bob = member("Bob");
        start();
        Fragment screen = show(FragmentType.ADD_FRIENDS);
        ((EditText) screen.getView().findViewById(R.id.searchBox)).setText(bob.getLastName());
        screen.getView().findViewById(R.id.searchButton).performClick();
        run();
        // A person who is not yet a friend offers add friend; the request goes out once the
        // click's request is answered.
        assertEquals(context.getString(R.string.add_friend), text(row(screen, 0), R.id.statusButton));

        row(screen, 0).findViewById(R.id.statusButton).performClick();
        run();
        assertEquals(context.getString(R.string.request_sent), text(row(screen, 0), R.id.statusButton));
    }

    @Test
    public void leaderboardRanksFriendsByStepsOnceRequestsAreAnswered() throws Exception {
        User bob = member("Bob");
        User cat = member("Cat");
        User dan = member("Dan");
        steps(bob, 800);
        steps(cat, 5000);
        start(bob, cat, dan);
        Fragment board = show(FragmentType.LEADERBOARD);
        String you = context.getString(R.string.TILES_LEADERBOARD_YOU);
        assertEquals("Bob Cat Dan " + you + " ", names(board));

        // Each answer takes its request off the list at once, so row 0 is always the next one: Bob
        // and Cat are accepted and Dan is declined.
        row(board, 0).findViewById(R.id.acceptButton).performClick();
        row(board, 0).findViewById(R.id.acceptButton).performClick();
        row(board, 0).findViewById(R.id.declineButton).performClick();
        assertEquals("1", text(row(board, 0), R.id.leaderboardRank));  // the user's own row, no request left above it
        run();
        // the user's own steps come from the device, none here
        assertEquals("Cat Bob " + you + " ", names(board));
        assertEquals("1 5,000 2 800", text(row(board, 0), R.id.leaderboardRank) + " " + text(row(board, 0), R.id.leaderboardSteps)
                + " " + text(row(board, 1), R.id.leaderboardRank) + " " + text(row(board, 1), R.id.leaderboardSteps));
    }

    @Test
    public void aRequestersProfileWithAnEmptyLastNameKeepsTheirAvatar() throws Exception {
        User ann = member("Ann");
        HashMap<Object, Object> names = new HashMap<Object, Object>();
        names.put("lastName", "");
        // Ann's last name is posted as empty, as she would set it, before the app starts.
        APIAccessUtil.postUserChanges(context, ann, new ResultReceiver(null), names);
        StartedRequests.run();
        start(ann);
        row(show(FragmentType.LEADERBOARD), 0).performClick();
        run();
        // The name is the first name, a space and the empty last name.
        assertEquals("Ann ", text(current().getView(), R.id.profileName));
        assertFalse(avatar(current()).isClickable());
    }

    @Test
    public void aThreadOpensItsConversationWhereRepliesAndCannedMessagesGo() throws Exception {
        User bob = member("Bob");
        start(bob);
        accept(bob);
        // Bob writes to the user through the API, so the thread list has one thread with his full
        // name and the message.
        APIAccessUtil.sendMessageToNewUser(context, bob, new ResultReceiver(null), me.getBriratecUserId(), "hi there");
        run();
        Fragment threads = show(FragmentType.CHAT_THREADS);
        assertEquals("Bob " + bob.getLastName(), text(row(threads, 0), R.id.from_user));
        assertEquals("hi there", text(row(threads, 0), R.id.message));

        click(threads, 0);
        Fragment conversation = current();
        ((EditText) conversation.getView().findViewById(R.id.new_message)).setText("hello Bob");
        conversation.getView().findViewById(R.id.send).performClick();
        run();
        conversation.getView().findViewById(R.id.canned_messages).performClick();
        // Runs the looper so the dialog fragment is committed before it is looked up by tag.
        idle();
        ViewGroup canned = (ViewGroup) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("CannedMessagesDialog"))
                .getView().findViewById(R.id.dialog_messages);
        // The first canned message's text is read before clicking it, so the expected list does
        // not depend on which messages are shipped.
        String cannedText = ((TextView) canned.getChildAt(0)).getText().toString();
        canned.getChildAt(0).performClick();
        run();
        // The conversation holds the received message, the reply and the canned one, in that
        // order.
        assertEquals("[hi there, hello Bob, " + cannedText + "]", texts(conversation).toString());
    }

    @Test
    public void aNewChatGoesToThePickedFriend() throws Exception {
        User bob = member("Bob$");  // a "$" in the name the canned messages hold
        start(bob);
        accept(bob);
        Fragment pick = show(FragmentType.CHAT_NEW);
        User noLastName = new User();  // a friend with no last name, filtered with the others
        noLastName.setFirstName("Ann");
        ((ChatNewAdapter) listView(pick).getAdapter()).addFriend(noLastName);
        ((EditText) pick.getView().findViewById(R.id.search_box)).setText("bob");
        // Only Bob matches "bob"; the friend without a last name is filtered out.
        assertEquals(1, listView(pick).getAdapter().getCount());
        click(pick, 0);
        Fragment conversation = current();
        ((EditText) conversation.getView().findViewById(R.id.new_message)).setText("hello Bob");
        conversation.getView().findViewById(R.id.send).performClick();
        run();
        assertEquals("[hello Bob]", texts(conversation).toString());
        Fragment threads = show(FragmentType.CHAT_THREADS);
        run();
        // The message sent from the new chat is the thread's latest.
        assertEquals("hello Bob", text(row(threads, 0), R.id.message));
    }

    @Test
    public void friendsProfileShowsTheirAveragesAndUnfriends() throws Exception {
        User bob = member("Bob");
        steps(bob, 4200);
        start(bob);
        accept(bob);
        Fragment board = show(FragmentType.LEADERBOARD);
        // One accepted friend plus the user's own row.
        assertEquals(2, listView(board).getAdapter().getCount());
        row(board, 0).performClick();
        run();
        assertEquals("Bob F", text(current().getView(), R.id.profileName));  // a friend's last name by its initial
        assertFalse(avatar(current()).isClickable());
        // the friend's thirty-day averages, from the activity they posted
        current().getView().findViewById(R.id.lifetime_total).performClick();
        ListView stats = (ListView) current().getView().findViewById(R.id.profileStats);
        // With one posted day of 4200 steps, the first stat reads 4200.
        assertEquals("4200", text(stats.getAdapter().getView(0, null, stats), R.id.value));

        current().getView().findViewById(R.id.profileUnfriendButton).performClick();
        // Unfriending asks for confirmation; the dialog's positive button confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button).performClick();
        run();
        // Only the user's own row is left.
        assertEquals(context.getString(R.string.TILES_LEADERBOARD_YOU) + " ", names(current()));
    }

    @Test
    public void myProfileUploadsAPickedAvatarAndOpensAgain() throws Exception {
        start();
        Fragment profile = show(FragmentType.MY_PROFILE);
        assertEquals("Chart User", text(profile.getView(), R.id.profileName));

        pickAvatarAndCheckItIsUploaded(profile);

        show(FragmentType.LEADERBOARD);
        // The profile opens again after switching away and still shows the name.
        assertEquals("Chart User", text(show(FragmentType.MY_PROFILE).getView(), R.id.profileName));
    }

    @Test
    public void userSettingsUploadsAPickedAvatar() throws Exception {
        start();
        pickAvatarAndCheckItIsUploaded(show(FragmentType.USER_SETTINGS));
    }

    /** Taps the screen's avatar, picks an 8x8 picture in the chooser: it is the user's photo on the phone and the server. */
    private void pickAvatarAndCheckItIsUploaded(Fragment screen) {
        // An 8x8 bitmap encoded as PNG, so its width can be checked after the round trip.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri picked = Uri.parse("content://media/picked/1");
        // The app's content resolver reads the picked URI from these bytes; the supplier makes a
        // new stream on each read.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png.toByteArray()));
        avatar(screen).performClick();
        // Tapping the avatar starts a chooser for a result; the test answers it with RESULT_OK and
        // the picked URI, as the chooser would.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        run();
        User stored = SharedPreferencesUtil.getUserFromSharedPref(SharedPreferencesUtil.getUserPrefs(context));
        // The stored user gains a picture URL once the upload is answered, and the photo library
        // holds the 8-pixel-wide image under the user's id.
        assertNotNull(stored.getExtra("profile_picture_url"));
        assertEquals(8, ProfilePhotoLibrary.getInstance().getProfilePhoto(me.getBriratecUserId()).getWidth());
    }

    /** An account with that first name and a unique last name ("F" + its id), as its owner set them. */
    private User member(String firstName) throws Exception {
        User user = SignedInUser.signUp(context);
        HashMap<Object, Object> names = new HashMap<Object, Object>();
        names.put("firstName", firstName);
        // Last names are built from the account id, so each is unique and a search by it finds one
        // person.
        names.put("lastName", "F" + user.getBriratecUserId());
        APIAccessUtil.postUserChanges(context, user, new ResultReceiver(null), names);
        StartedRequests.run();
        // Set on the local object as well, because tests compare against getLastName().
        user.setLastName("F" + user.getBriratecUserId());
        return user;
    }

    /** Starts the app for a new signed-in user, whom each of askers asks to be friends. */
    private void start(User... askers) throws Exception {
        // A fresh app per test: RunningApp resets PeripheralManager and signs up a new user.
        app = RunningApp.start();
        me = app.user;
        main = app.activity;
        for (User asker : askers) {
            // Each request is posted as the asker, to the new user's id.
            APIAccessUtil.addFriend(context, asker, me.getBriratecUserId(), new ResultReceiver(null));
        }
        run();
    }

    /** Runs the requests started (once the app runs, as RunningApp answers them). */
    private void run() {
        // Before start() there is no app to settle, so requests are run directly.
        if (app == null) {
            StartedRequests.run();
        } else {
            app.settle(0);
        }
    }

    /** Accepts the request as the leaderboard does; friends reload as when the app next resumes. */
    private void accept(User asker) {
        SocialManager.getInstance(main).acceptFriendRequest(asker.getBriratecUserId());
        // The accept has to be answered before the reload, or the friends list would not contain
        // the new friend yet.
        run();
        SocialManager.getInstance(main).loadFriends();
        run();
    }

    private void steps(User user, int steps) throws Exception {
        // One motion for today carrying walkCount, posted as that user.
        APIAccessUtil.sendActivityDataUpdate(context, user, new ResultReceiver(null), new JSONObject().put("motions",
                new JSONObject().put("activityDate", DateUtil.getCurrentDateAsString()).put("walkCount", steps)));
        run();
    }

    private Fragment show(FragmentType type) {
        main.switchToFragment(type, null);
        // Runs the looper first so the fragment transaction commits and the screen starts its
        // requests; run() then answers them.
        idle();
        run();
        return current();
    }

    /** The avatar's picture, inside the frame(s) the support library wraps the avatar fragment in. */
    private static View avatar(Fragment screen) {
        View view = screen.getView().findViewById(R.id.profileAvatar);
        // Descends through first children until it reaches an ImageView; the cast fails if it
        // meets a leaf that is not one.
        while (!(view instanceof ImageView)) {
            view = ((ViewGroup) view).getChildAt(0);
        }
        return view;
    }

    private Fragment current() {
        // Runs pending transactions first so the fragment in the content frame is the one just
        // shown.
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * List fragments expose their list directly; other screens are expected to hold the
     * leaderboard's pull-to-refresh list.
     */
    private static ListView listView(Fragment screen) {
        return screen instanceof ListFragment ? ((ListFragment) screen).getListView()
                : (ListView) screen.getView().findViewById(R.id.leaderboardPullToRefreshListview);
    }

    private static View row(Fragment screen, int position) {
        ListView list = listView(screen);
        // Builds a new row view with no view to recycle, so it shows the adapter's current data,
        // and clicks on it reach that row's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private void click(Fragment screen, int position) {
        ListView list = listView(screen);
        // Sends an item click as a tap would, with the position's id, then answers any requests it
        // started.
        list.performItemClick(row(screen, position), position, list.getAdapter().getItemId(position));
        run();
    }

    /** The leaderboard's names, each followed by a space. */
    private static String names(Fragment board) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < listView(board).getAdapter().getCount(); i++) {
            names.append(text(row(board, i), R.id.leaderboardName)).append(' ');
        }
        return names.toString();
    }

    private static List<String> texts(Fragment conversation) {
        ChatConversationAdapter adapter = (ChatConversationAdapter) listView(conversation).getAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Message texts in the adapter's order, which is the order shown.
            texts.add(adapter.getItem(i).getText());
        }
        return texts;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
