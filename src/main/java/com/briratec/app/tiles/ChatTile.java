/*
 * Shows chat counts as a double-width tile: the constructor sets colour, icon and title and writes
 * the thread count from SocialManager as " /count", and setNewMessagesAmount later writes the
 * unread count into the main text.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.manager.SocialManager;

public class ChatTile extends DoubleTile{
    public ChatTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.acer_chat_tile));
        setRightIcon(R.drawable.ic_tile_chat);

        TextView tileTypeTextView = (TextView) getTileInfoText().findViewById(R.id.tile_type_text);
        tileTypeTextView.setText(getResources().getString(R.string.unread_messages));

        TextView subTextView = (TextView) getTileInfoText().findViewById(R.id.sub_text);
        // Read once at construction; nothing in this class refreshes the sub text afterwards.
        int messageCount = SocialManager.getInstance(getContext()).getChatThreadCount();
        subTextView.setText(String.format(" /%s", messageCount));
        subTextView.setContentDescription(getResources().getString(R.string.total_msg_count_cont_desc));
    }

    public void setNewMessagesAmount(int newMessagesCount){
        // Zero and negative counts both display as 0.
        String newMessagesAmount = newMessagesCount > 0 ? String.valueOf(newMessagesCount) : "0";
        // Looked up on the whole tile rather than through getTileInfoText.
        TextView tileAmountTextView = (TextView) findViewById(R.id.main_text);
        tileAmountTextView.setText(newMessagesAmount);
        tileAmountTextView.setContentDescription(getResources().getString(R.string.main_unread_msg_count_cont_desc));
        invalidate();
    }

    @Override
    public BriratecMainActivity.FragmentType getFragmentType() {
        return BriratecMainActivity.FragmentType.CHAT_THREADS;
    }
}
