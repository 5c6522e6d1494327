/*
 * Backs a chat conversation list. Each ChatMessage is built either from a server JSON object or
 * from local values and kept in an in-memory list. Each message becomes a row whose layout depends
 * on whether its sender is the user id given at construction. Rows show the sender's rounded
 * profile photo (or a default picture), the message text and a time string from the message's
 * timestamp. The list changes only through the add and clear methods; clear notifies the view,
 * while the add methods do not.
 */
package com.briratec.app.android.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ImageUtil;
import com.briratec.app.util.ScaleUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversationAdapter extends BaseAdapter {

    /**
     * Messages in display order, where index 0 is the top row. clear replaces this list rather
     * than emptying it.
     */
    private ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Compared with each message's sender to choose the layout and photo for own messages versus
     * others' messages.
     */
    private long myUserId;

    public ChatConversationAdapter(long myUserId) {
        this.myUserId = myUserId;
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public ChatMessage getItem(int position) {
        return chatMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        ChatMessage chatMessage = getItem(position);

        // A new view is inflated on every call and convertView is ignored, since a recycled row
        // could carry the other of the two layouts.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Messages from anyone other than myUserId use the ltr layout; own messages use the rtl
        // one.
        if (chatMessage.getSender() != myUserId) {
            convertView = inflater.inflate(R.layout.chat_conversation_entry_ltr,
                    parent, false);
        } else {
            convertView = inflater.inflate(R.layout.chat_conversation_entry_rtl,
                    parent, false);
        }

        ImageView userImage = (ImageView) convertView
                .findViewById(R.id.portrait);
        userImage.setScaleType(ImageView.ScaleType.FIT_XY);
        Bitmap bmp;
        if (chatMessage.getSender() == myUserId) {
            bmp = ProfilePhotoLibrary.getInstance().getProfilePhoto(myUserId);
        } else {
            bmp = ProfilePhotoLibrary.getInstance().getProfilePhoto(
                    chatMessage.getSender());
        }

        // When the library has no photo for the sender, the bundled default picture is decoded
        // instead, so bmp is non-null from here on.
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.friends_default_photo);
        }
        // The portrait is a square whose side ScaleUtil derives from the parent's current width;
        // the photo is stretched to that square before rounding.
        int width = ScaleUtil.getScaledDimension(parent.getWidth(), 640, 80);
        bmp = Bitmap.createScaledBitmap(bmp, width, width, true);

        bmp = ImageUtil.getRoundedRectBitmap(bmp,
                bmp.getWidth());
        userImage.setImageBitmap(bmp);

        TextView textView = (TextView) convertView.findViewById(R.id.message);
        textView.setText(chatMessage.getText());

        textView = (TextView) convertView.findViewById(R.id.date);
        // Both constructors store the timestamp on the same millisecond scale (see the JSON
        // constructor), so one formatter serves server and locally added messages.
        String timeDiff = DateUtil.chatTimeStringFromTimeStamp(chatMessage.getTimeCount());
        textView.setText(timeDiff);

        return convertView;
    }

    /**
     * Appends a locally created message. toUser is not stored, and steps is narrowed to int, so
     * values above Integer.MAX_VALUE wrap. The view is not notified here.
     */
    public void addChatMessage(long fromUser, long toUser, long timeCounter,
                               String text, long steps) {
        chatMessages.add(new ChatMessage(timeCounter, (int) steps, text,
                fromUser));
    }

    /**
     * Appends a message parsed from server JSON; a JSONException from a missing required field
     * propagates before anything is added.
     */
    public void addChatMessage(JSONObject chatMessageJson) throws JSONException {
        chatMessages.add(new ChatMessage(chatMessageJson));
    }

    public void clear() {
        // Swaps in a fresh list rather than emptying the old one, then tells the list view to
        // redraw.
        chatMessages = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // No row can be clicked or selected.
        return false;
    }

    /**
     * One chat entry. The JSON constructor fills every field except targetUserIds; the local
     * constructor leaves messageId and chatThreadId at 0.
     */
    public class ChatMessage {

        private long timeCount;
        private int senderSteps;
        private long messageId;
        private long chatThreadId;
        private String text;
        private long sender;
        /**
         * While null, toJSON writes a message for an existing thread id; otherwise it writes a
         * list of target users.
         */
        private long[] targetUserIds = null;

        public ChatMessage(long timeCount, int senderSteps, String text,
                           long sender) {
            this.timeCount = timeCount;
            this.senderSteps = senderSteps;
            this.text = text;
            this.sender = sender;
        }

        public ChatMessage(JSONObject chatMessageJson) throws JSONException {
            // optLong gives 0 when time_count is absent. The value is multiplied by 1000 to match
            // the System.currentTimeMillis values the local constructor receives, so 1500 becomes
            // 1500000.
            this.timeCount = chatMessageJson.optLong("time_count") * 1000;
            // The remaining fields use get methods, so a missing or mistyped key throws
            // JSONException.
            this.senderSteps = chatMessageJson.getInt("sender_steps");
            this.messageId = chatMessageJson.getLong("message_id");
            this.chatThreadId = chatMessageJson.getLong("chat_thread");
            this.text = chatMessageJson.getString("text");
            this.sender = chatMessageJson.getLong("sender");
        }

        public long getTimeCount() {
            return timeCount;
        }

        public int getSenderSteps() {
            return senderSteps;
        }

        public long getMessageId() {
            return messageId;
        }

        public long getChatThreadId() {
            return chatThreadId;
        }

        public String getText() {
            return text;
        }

        public long getSender() {
            return sender;
        }

        /**
         * Builds {"cheer": {...}}. With no target users, the inner object holds create true,
         * chat_thread, text and sender_steps. With targets, it holds create false, a users array
         * of the ids, text and sender_steps.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject outerJsonObject = new JSONObject();
            JSONObject jsonObject = new JSONObject();
            if (targetUserIds == null) {
                jsonObject.put("create", true);
                jsonObject.put("chat_thread", chatThreadId);
                jsonObject.put("text", text);
                jsonObject.put("sender_steps", senderSteps);
            } else {
                jsonObject.put("create", false);
                JSONArray userIds = new JSONArray();
                for (long userId : targetUserIds) {
                    userIds.put(userId);
                }
                jsonObject.put("users", userIds);
                jsonObject.put("text", text);
                jsonObject.put("sender_steps", senderSteps);
            }
            outerJsonObject.put("cheer", jsonObject);

            return outerJsonObject;
        }
    }

}
