/*
 * Shows one chat thread as a list and sends new messages. onActivityCreated reads the user and
 * either an existing thread id, which triggers a message load through SocialManager, or a target
 * user for a new thread. It then wires the text box and send button and puts the partner's photo
 * on the activity's portrait button. conversationUpdated refills the adapter from SocialManager
 * and records the thread id, so later sends go to that thread instead of starting a new one. For
 * two-person threads in an English locale, canned messages from an asset file are offered in a
 * dialog; loadCannedMessages fills the lists that obtainCannedMessages later draws from.
 */
package com.briratec.app.android.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.fragments.UpdatableFragment;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.util.ImageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversationFragment extends ListFragment implements
        UpdatableFragment {

    /**
     * Argument keys for the serialized thread, for its id (a positive id means the thread exists),
     * and for the user id a new thread starts with.
     */
    public static final String INTENT_CHAT_THREAD = "chat_thread";
    public static final String INTENT_CHAT_THREAD_ID = "chat_thread_id";
    public static final String INTENT_NEW_CHAT_TARGET_ID = "new_chat_target_id";
    public static final String FRAGMENT_TAG = "fragment_CHAT_CONV";

    /**
     * Taken from getArguments and later merged by setNewArguments; onActivityCreated needs it to
     * hold the User under the key "user".
     */
    private Bundle arguments;
    private ChatConversationAdapter mAdapter;
    private User me;
    private View sendButton;
    private EditText editText;

    /**
     * Positive once a thread exists; sendMessage chooses its path on this value.
     */
    private long chatThreadId;
    /**
     * Used only while chatThreadId is not positive.
     */
    private long newChatTargetId;


    /**
     * Number of canned messages offered in each dialog.
     */
    private static final int MAX_CANNED_MESSAGES = 6;
    /**
     * Canned messages flagged as required, in file order.
     */
    private final ArrayList<String> neededMessages = new ArrayList<>();
    /**
     * Canned messages from which free dialog slots are drawn at random.
     */
    private final ArrayList<String> optionalMessages = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_conversation_layout, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // me is dereferenced below without a null check, so the "user" entry must be present.
        me = (User) arguments.getSerializable("user");

        ChatThreadsAdapter.ChatThread chatThread;
        chatThreadId = arguments.getLong(INTENT_CHAT_THREAD_ID);
        // A positive id means an existing thread: its object comes from the arguments and its
        // messages are requested. Otherwise a two-user thread object is built locally for me and
        // the target.
        if (chatThreadId > 0) {
            chatThread = (ChatThreadsAdapter.ChatThread) arguments.getSerializable(INTENT_CHAT_THREAD);
            SocialManager.getInstance(getActivity()).loadChatMessages(
                    chatThreadId);
        } else {
            newChatTargetId = arguments.getLong(INTENT_NEW_CHAT_TARGET_ID);
            chatThread = new ChatThreadsAdapter.ChatThread(me.getBriratecUserId(), newChatTargetId);
        }

        sendButton = getView().findViewById(R.id.send);
        // Starts dimmed because the text box starts empty; the watcher below keeps the alpha in
        // step with the text.
        sendButton.setAlpha(0.51f);

        editText = (EditText) getView().findViewById(R.id.new_message);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Send button is dimmed while there is no text
                if (s.length() == 0) {
                    sendButton.setAlpha(0.51f);
                } else {
                    sendButton.setAlpha(1f);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Must come after the lookups above, since it attaches a listener to sendButton.
        setListeners();

        mAdapter = new ChatConversationAdapter(me.getBriratecUserId());
        setListAdapter(mAdapter);

        User friend;
        // For each participant who is a known friend and not me, the friend's steps are refreshed
        // and their photo (or the default) is set on the activity's portrait button. If several
        // such friends exist, the last one processed is shown.
        for (long id : chatThread.getUserIds()) {
            friend = SocialManager.getInstance(getActivity()).getFriend(id);
            if (friend != null && id != me.getBriratecUserId()) {
                friend.setSteps(SocialManager.getInstance(getActivity())
                        .getSteps(id));
                ImageView avatar = (ImageView) getActivity().findViewById(
                        BriratecMainActivity.RightButton.PORTRAIT.getViewId());
                Bitmap bmp = ProfilePhotoLibrary.getInstance().getProfilePhoto(
                        friend.getBriratecUserId());
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.friends_default_photo);
                }
                avatar.setImageBitmap(ImageUtil.getRoundedRectBitmap(bmp,
                        bmp.getWidth()));

                // Canned messages are set up only for one-to-one threads.
                if (chatThread.getUserIds().length == 2) {
                    setUpCannedMessages(friend);
                }
            }
        }
    }

    @Override
    public void setNewArguments(Bundle newArguments) {
        // New values are merged over existing ones; a null bundle is ignored.
        if (arguments != null && newArguments != null) {
            arguments.putAll(newArguments);
        } else if (newArguments != null) {
            arguments = newArguments;
        }
    }

    private void setListeners() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable text = editText.getText();
                // Empty text sends nothing, but the keyboard is still hidden. The box is cleared
                // only when sendMessage does not throw, so after a JSONException the typed text
                // stays. Unlike the canned path, nothing is added to the adapter here.
                if (text != null && text.length() > 0) {
                    String message = text.toString();
                    try {
                        sendMessage(message);
                        editText.setText("");
                    } catch (JSONException e) {
                        Log.e(FRAGMENT_TAG, e.getMessage(), e);
                    }
                }
                // Hides the soft keyboard and removes focus from the box after every tap.
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                editText.clearFocus();
            }
        });

    }

    private void sendMessage(String message) throws JSONException {
        // Existing threads are addressed by id; before any thread exists, the message goes to
        // newChatTargetId.
        if (chatThreadId > 0) {
            SocialManager.getInstance(getActivity()).sendMessageToExistingThread(chatThreadId, message);
        } else {
            SocialManager.getInstance(getActivity()).sendMessageToNewUser(newChatTargetId, message);
        }
    }

    /**
     * The id is stored first, so the next send uses the existing thread even when no adapter
     * exists yet.
     */
    public void conversationUpdated(long chatThreadId) {
        this.chatThreadId = chatThreadId;
        JSONArray messageBoardArray = SocialManager.getInstance(getActivity()).getChatMessages(chatThreadId);
        if (mAdapter != null) {
            mAdapter.clear();
            if (messageBoardArray != null) {
                // Walks the array from its last element to its first, so the last JSON entry
                // becomes the top row. A malformed entry is logged, reported to Crashlytics and
                // skipped.
                for (int i = messageBoardArray.length() - 1; i >= 0; i--) {
                    JSONObject chatMessage;
                    try {
                        chatMessage = messageBoardArray.getJSONObject(i);
                        mAdapter.addChatMessage(chatMessage);
                    } catch (JSONException e) {
                        Log.e(FRAGMENT_TAG, "problem updating conversation", e);
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
                // Scrolls to the bottom row, but only while the fragment is attached, since
                // getListView needs the fragment's view.
                if (isAdded()) {
                    getListView().setSelection(mAdapter.getCount() - 1);
                }
            }
        }
    }

    private void setUpCannedMessages(final User friend) {
        final View cannedMessageViews = getView().findViewById(R.id.canned_messages);

        // Canned messages are offered only for English locales; any other locale hides the trigger
        // view.
        if (Locale.getDefault().getLanguage().startsWith("en")) {
            loadCannedMessages(friend);

            cannedMessageViews.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The greeting is built from a localized format string and the friend's first
                    // name.
                    String dearMessage = String.format(getResources().getString(R.string.dear_first_name), friend.getFirstName());
                    // obtainCannedMessages runs on every tap, so each dialog gets a fresh random
                    // mix.
                    final CannedMessagesDialog cannedMessagesDialog = CannedMessagesDialog.newInstance(dearMessage, obtainCannedMessages());
                    cannedMessagesDialog.setOnClickCannedMessageListener(new CannedMessagesDialog.OnClickCannedMessageListener() {
                        @Override
                        public void onClick(String message) {
                            try {
                                // A chosen message is sent and also appended locally. The dialog
                                // closes even when sending throws.
                                sendMessage(message);
                                addMessageToConversation(message, friend.getBriratecUserId());
                            } catch (JSONException e) {
                                Log.e(FRAGMENT_TAG, e.getMessage(), e);
                            }
                            cannedMessagesDialog.dismiss();
                        }
                    });
                    cannedMessagesDialog.show(getFragmentManager());
                }
            });
        } else {
            cannedMessageViews.setVisibility(View.GONE);
        }
    }

    private void loadCannedMessages(User friend) {
        String friendName;
        String friendSteps;
        // Rounds the step count to a multiple of 1000 that lies 1001 to 2000 above it: 4500 gives
        // (6500 / 1000) * 1000 = 6000, and 4000 also gives 6000.
        int nextSummaTime = (me.getSteps() + 2000) / 1000 * 1000;
        String nextMySum = String.valueOf(nextSummaTime);
        // Same rounding for the friend, with the multiplication by 1000 done when the string is
        // made.
        int nextFriendSummaTime = (friend.getSteps() + 2000) / 1000;
        String nextFriendSum = String.valueOf(nextFriendSummaTime * 1000);

        // The lists are filled anew each time the view is set up again.
        neededMessages.clear();
        optionalMessages.clear();
        // The stream is closed by try-with-resources. On an IOException, the lists keep whatever
        // lines were read before it.
        try (InputStream inputStream = getActivity().getAssets().open(
                    "defaultmessages.txt")) {

            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String mLine = reader.readLine(); // We ignore the first line

            while ((mLine = reader.readLine()) != null) {
                // Each line has the form flag|message|place, split on literal pipes, and a flag
                // above 0 marks the message as required. A non-numeric flag or place throws
                // NumberFormatException, and a line with fewer than three fields throws
                // ArrayIndexOutOfBoundsException.
                String split[] = mLine.split("\\|");
                boolean doNeed;
                if (Integer.valueOf(split[0]) > 0) {
                    doNeed = true;
                } else {
                    doNeed = false;
                }
                String message = split[1];
                int placeNeed = Integer.valueOf(split[2]);

                friendName = friend.getFirstName();

                String REGEX_PLACEHOLDER_NAME = "\\[FRIEND_FIRSTNAME\\]";
                // Quoted, so a "$" or "\" in the name is taken as it is.
                message = message.replaceAll(REGEX_PLACEHOLDER_NAME, Matcher.quoteReplacement(friendName));

                // Step values are plain number strings, so they need no quoting as regex
                // replacements.
                friendSteps = String.valueOf(friend.getSteps());

                String REGEX_PLACEHOLDER_STEPS = "\\[FRIEND_STEPS\\]";
                message = message.replaceAll(REGEX_PLACEHOLDER_STEPS, friendSteps);
                String REGEX_PLACEHOLDER_NEXTSUMMA = "\\[NEXT1K\\]";
                message = message.replaceAll(REGEX_PLACEHOLDER_NEXTSUMMA, nextMySum);
                String REGEX_PLACEHOLDER_FRIENDSUMMA = "\\[FRIEND_NEXT1K\\]";
                message = message.replaceAll(REGEX_PLACEHOLDER_FRIENDSUMMA, nextFriendSum);

                // Only lines whose place field is 0 are kept; any other line is dropped whatever
                // its flag.
                if (doNeed) {
                    if (placeNeed == 0) {
                        neededMessages.add(message);
                    }
                } else {
                    if (placeNeed == 0) {
                        optionalMessages.add(message);
                    }
                }
            }

        } catch (IOException e) {
            Log.e(FRAGMENT_TAG, e.getMessage(), e);
        }
    }

    /**
     * The first six required messages fill slots in file order. The remaining slots get optional
     * messages picked at random and removed from a copy, so none repeats within a dialog. With 2
     * required and 10 optional messages, the dialog shows the 2 required ones, then 4 random
     * optional ones.
     */
    private List<String> obtainCannedMessages() {
        String ret;
        List<String> cannedMessages = new ArrayList<>();
        // Draws from a copy, so removing picks leaves optionalMessages whole for the next dialog.
        @SuppressWarnings("unchecked")
        List<String> optionalMessagesCopy = (ArrayList<String>) optionalMessages.clone();

        // First, try to fill with required messages
        for (int i = 0; i < MAX_CANNED_MESSAGES; i++) {
            if (i < neededMessages.size()) {
                ret = neededMessages.get(i);
            } else {
                Random r = new Random();
                int index = r.nextInt(optionalMessagesCopy.size());
                ret = optionalMessagesCopy.remove(index);
            }
            cannedMessages.add(ret);
        }
        return cannedMessages;
    }

    /**
     * Adds the sent message with my id, the current time in milliseconds and my step count, then
     * scrolls to it without notifying the adapter.
     */
    private void addMessageToConversation(String message, long targetId) {
        mAdapter.addChatMessage(me.getBriratecUserId(), targetId,
                System.currentTimeMillis(), message, me.getSteps());
        getListView().setSelection(mAdapter.getCount() - 1);
    }
}
