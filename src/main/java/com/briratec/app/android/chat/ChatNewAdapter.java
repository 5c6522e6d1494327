/*
 * Lists friends a new chat can be started with and narrows that list by name prefixes. allFriends
 * holds every friend accepted by addFriend. shownFriends holds the subset the view displays; it
 * stays empty until setSearchParams fills it and notifies the view. Each row shows the full name,
 * the step count and a rounded portrait looked up through SocialManager and ProfilePhotoLibrary.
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
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.util.ImageUtil;
import com.briratec.app.util.ScaleUtil;

import java.util.ArrayList;
import java.util.Locale;

public class ChatNewAdapter extends BaseAdapter {

    /**
     * Every added friend that has a first name; the source for each search.
     */
    private final ArrayList<ChatNewFriend> allFriends = new ArrayList<>();
    /**
     * The current search result, and the only list the view reads.
     */
    private final ArrayList<ChatNewFriend> shownFriends = new ArrayList<>();

    @Override
    public int getCount() {
        return shownFriends.size();
    }

    @Override
    public ChatNewFriend getItem(int position) {
        return shownFriends.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are user ids, so an item click yields the friend's id directly.
        return shownFriends.get(position).getUserId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();

        // All rows share one layout, so a recycled view is reused as it is and only its contents
        // are replaced.
        if (convertView == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            convertView = inflater.inflate(R.layout.chat_new_entry, parent,
                    false);
        }

        ChatNewFriend chatNewFriend = getItem(position);

        TextView textView = (TextView) convertView.findViewById(R.id.user);
        textView.setText(context.getString(R.string.whole_name_concatenation,
                chatNewFriend.getFirstName(), chatNewFriend.getLastName()));

        textView = (TextView) convertView.findViewById(R.id.steps);
        textView.setText(String.valueOf(chatNewFriend.getSteps()));

        ImageView userImage = (ImageView) convertView.findViewById(R.id.portrait);
        User friend = SocialManager.getInstance(context).getFriend(chatNewFriend.getUserId());
        Bitmap bmp = null;
        // Side of the square portrait, derived by ScaleUtil from the parent's width.
        int width = ScaleUtil.getScaledDimension(parent.getWidth(), 640, 70);
        if (friend != null) {
            bmp = ProfilePhotoLibrary.getInstance().getProfilePhoto(friend.getBriratecUserId());
        }

        // The default picture only goes through createScaledBitmapIfNeeded, while a real photo is
        // always stretched to the square.
        if (bmp == null) {
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.friends_default_photo);
            bmp = ImageUtil.createScaledBitmapIfNeeded(bmp, width);
        } else {
            bmp = Bitmap.createScaledBitmap(bmp, width, width, true);
        }
        bmp = ImageUtil.getRoundedRectBitmap(bmp, bmp.getWidth());

        userImage.setImageBitmap(bmp);

        return convertView;
    }

    /**
     * Empties both lists without notifying the view.
     */
    public void clear() {
        allFriends.clear();
        shownFriends.clear();
    }

    /**
     * Matching is case-insensitive prefix matching using the US locale, and a null term is
     * ignored. Names are never null here, because addFriend drops friends without a first name and
     * ChatNewFriend turns a null last name into an empty string.
     */
    public void setSearchParams(String firstName, String secondName) {
        String nameLower1 = null;
        String nameLower2 = null;
        if (firstName != null) {
            nameLower1 = firstName.toLowerCase(Locale.US);
        }
        if (secondName != null) {
            nameLower2 = secondName.toLowerCase(Locale.US);
        }
        shownFriends.clear();
        for (ChatNewFriend friend : allFriends) {
            String friendNameLower1 = friend.getFirstName().toLowerCase(Locale.US);
            String friendNameLower2 = friend.getLastName().toLowerCase(Locale.US);
            // First search term matches neither first name: fall back to matching it against the last name
            if (firstName != null && !friendNameLower1.startsWith(nameLower1)
                    && (secondName == null || !friendNameLower1.startsWith(nameLower2))) {
                // Example: the search "jo" with no second term keeps Ann Jones through this branch
                // and John Smith through the final add.
                if (friendNameLower2.startsWith(nameLower1)) {
                    shownFriends.add(friend);
                }
                continue;
            }
            // Reached when there is no first term, when the first term prefixes the first name, or
            // when the second term prefixes the first name. With terms "jo" and "sm", John Smith
            // gets here and is kept because "smith" starts with "sm".
            if (secondName != null && !friendNameLower2.startsWith(nameLower2)) {
                continue;
            }
            shownFriends.add(friend);
        }
        notifyDataSetChanged();
    }

    public void addFriend(User friend) {
        ChatNewFriend chatNewFriend = new ChatNewFriend(friend);
        // Friends with a null first name are never listed.
        if (chatNewFriend.getFirstName() != null) {
            allFriends.add(chatNewFriend);
        }
    }

    public class ChatNewFriend {

        private final long userId;
        private final String firstName;
        private final String lastName;
        private final long steps;

        /**
         * Copies the user's values, so later changes to the User object are not seen; a null last
         * name becomes an empty string.
         */
        public ChatNewFriend(User user) {
            userId = user.getBriratecUserId();
            firstName = user.getFirstName();
            lastName = user.getLastName() != null ? user.getLastName() : "";
            steps = user.getSteps();
        }

        public long getUserId() {
            return userId;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        public long getSteps() {
            return steps;
        }
    }
}
