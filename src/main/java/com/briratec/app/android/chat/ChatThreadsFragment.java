/*
 * Shows the user's chat threads through ChatThreadsAdapter, filled from the threads SocialManager
 * holds, and opens the compose or conversation screen through BriratecMainActivity. The fragment
 * needs a serialized User under the "user" argument, whose id the adapter is built with. While
 * resumed it listens to ProfilePhotoLibrary and redraws the rows when photos change.
 */
package com.briratec.app.android.chat;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.R;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;

/**
 * The chat screen: the user's conversations, newest first as the server orders them. A tap opens
 * the conversation; the header's compose button starts a new chat.
 */
public class ChatThreadsFragment extends ListFragment implements ProfilePhotoLibrary.ProfilePhotoLibraryListener {

    /**
     * Created in onActivityCreated; the photo listener is only added in onResume, which runs
     * later, so onPhotosUpdated never sees it unset.
     */
    private ChatThreadsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_threads_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A missing "user" argument makes me null and the next line throws.
        User me = (User) getArguments().getSerializable("user");
        adapter = new ChatThreadsAdapter(getActivity(), me.getBriratecUserId());
        setListAdapter(adapter);

        // The compose button sits in the activity's header bar, not in this fragment's view, so it
        // is looked up through the activity.
        getActivity().findViewById(BriratecMainActivity.RightButton.COMPOSE.getViewId())
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.CHAT_NEW, null);
                    }
                });

        // shows the threads known now, then asks the server, whose answer reloads them
        loadChatThreads();
        SocialManager.getInstance(getActivity()).loadChatThreads();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause, so the library only calls back while this screen is
        // in front.
        ProfilePhotoLibrary.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ProfilePhotoLibrary.getInstance().removeListener(this);
    }

    @Override
    public void onPhotosUpdated() {
        // Only redraws the rows; the list of threads stays as it is.
        adapter.notifyDataSetChanged();
    }

    /**
     * Shows the threads SocialManager holds, in its order.
     */
    public void loadChatThreads() {
        // Cleared first so that a repeated load replaces the rows instead of adding duplicates.
        adapter.clear();
        for (ChatThreadsAdapter.ChatThread chatThread : SocialManager.getInstance(getActivity()).getChatThreads()) {
            // Null entries from SocialManager are skipped rather than shown as empty rows.
            if (chatThread != null) {
                adapter.addThread(chatThread);
            }
        }
        // One redraw after all threads are added, rather than one per thread.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        ChatThreadsAdapter.ChatThread chatThread = adapter.getItem(position);
        // Marked read before it is put into the Bundle, so the conversation screen gets the thread
        // already read.
        chatThread.markRead();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ChatConversationFragment.INTENT_CHAT_THREAD, chatThread);
        // The id goes in as its own long next to the serialized thread.
        bundle.putLong(ChatConversationFragment.INTENT_CHAT_THREAD_ID, chatThread.getChatThreadId());
        ((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.CHAT_CONVERSATION, bundle);
    }
}
