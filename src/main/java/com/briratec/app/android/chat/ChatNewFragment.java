package com.briratec.app.android.chat;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;

/**
 * Picks the friend a new chat goes to. The friends on the leaderboard are listed, filtered as the
 * user types a first name and a last name; a tap opens the conversation with that friend, or an
 * existing one-to-one thread with them.
 */
public class ChatNewFragment extends ListFragment {

    private ChatNewAdapter adapter;
    private EditText searchBox;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_new_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new ChatNewAdapter();
        setListAdapter(adapter);

        searchBox = (EditText) getView().findViewById(R.id.search_box);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                filterFriends();
            }
        });

        // Runs after the adapter and the search box are set up, since loadFriends fills the
        // adapter and then filters by the box's text.
        loadFriends();
    }

    /**
     * Lists the friends SocialManager holds now, everyone but the user.
     */
    public void loadFriends() {
        SocialManager socialManager = SocialManager.getInstance(getActivity());
        long myId = socialManager.getCurrentUser().getBriratecUserId();

        adapter.clear();
        for (User friend : socialManager.getAllFriends()) {
            // The current user is left out, matched by id.
            if (friend.getBriratecUserId() != myId) {
                adapter.addFriend(friend);
            }
        }
        // Reapplies whatever is typed now to the freshly loaded list.
        filterFriends();
    }

    /**
     * The first word typed is the first name (or the last name alone), the second the last name.
     */
    private void filterFriends() {
        // Trimmed first so leading spaces don't make an empty first word. Empty text splits to
        // [""] and gives no filter. "Ann  Lee " gives "Ann" and "Lee". Words after the second are
        // ignored.
        String[] names = searchBox.getText().toString().trim().split("\\s+");
        String firstName = names[0].length() > 0 ? names[0] : null;
        String secondName = names.length > 1 ? names[1] : null;
        adapter.setSearchParams(firstName, secondName);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        long friendId = adapter.getItem(position).getUserId();

        Bundle bundle = new Bundle();
        ChatThreadsAdapter.ChatThread chatThread = SocialManager.getInstance(getActivity()).getChatThreadFromUserId(friendId);
        // -1 means no thread exists yet; the friend's id then goes as the new chat's target.
        long chatThreadId = -1;
        if (chatThread != null) {
            chatThreadId = chatThread.getChatThreadId();
            bundle.putSerializable(ChatConversationFragment.INTENT_CHAT_THREAD, chatThread);
        } else {
            bundle.putLong(ChatConversationFragment.INTENT_NEW_CHAT_TARGET_ID, friendId);
        }
        // Always put: the thread's id, or -1 for a new chat.
        bundle.putLong(ChatConversationFragment.INTENT_CHAT_THREAD_ID, chatThreadId);
        ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.CHAT_CONVERSATION, bundle);
    }
}
