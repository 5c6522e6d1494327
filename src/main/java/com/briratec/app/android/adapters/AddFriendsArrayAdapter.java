/*
 * Binds a list of User objects to rows that show an avatar, the user's name and a friend-status
 * button. getView reuses rows through a UserHolder stored as the view tag, then picks one of three
 * button styles from the user's friend status. Only the add-friend style makes the button
 * clickable, and a tap passes the user's Briratec id to the callback set through setCallBack. The
 * tinted check icon and the left padding are static and are rebuilt by every constructor call, so
 * all instances share the values of the most recently created adapter.
 */
package com.briratec.app.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.model.User;

import java.util.ArrayList;

public class AddFriendsArrayAdapter extends ArrayAdapter<User> {

    /**
     * Left padding for the added-state button, in density-independent pixels; the constructor
     * converts it to pixels.
     */
    private static final float LEFT_PADDING_DP = 10;

    /**
     * Shared by all instances and replaced each time an adapter is constructed.
     */
    private static Drawable checkDrawable;
    private static int leftPadding;

    /**
     * View holder for an individual user object
     */
    static class UserHolder {
        ImageView avatar;
        TextView name;
        Button statusButton;
    }

    /**
     * This is invoked with the user's Briratec id when the "add friend" button is tapped.
     */
    public interface AddFriendsCallback{
        public void addFriend(long userId);
    }

    private AddFriendsCallback callback;
    /**
     * The same list is handed to ArrayAdapter, and getView reads users from it directly by
     * position.
     */
    private ArrayList<User> data = null;
    private final ProfilePhotoLibrary photoLibrary;

    /**
     * Constructor
     */
    public AddFriendsArrayAdapter(Context context, ArrayList<User> data) {

        super(context, R.layout.add_friends_item, data);
        this.data = data;

        this.photoLibrary = ProfilePhotoLibrary.getInstance();
        // Copying through the constant state and then mutating gives this adapter its own
        // drawable, so the green color filter below does not tint other uses of check_icon.
        checkDrawable = context.getResources().getDrawable(R.drawable.check_icon).getConstantState().newDrawable().mutate();
        checkDrawable.setColorFilter(context.getResources().getColor(R.color.briratec_green), PorterDuff.Mode.MULTIPLY);

        // Converts 10dp to pixels for the current screen density; for example, a density of 2.0
        // gives 20 px.
        leftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LEFT_PADDING_DP, context.getResources().getDisplayMetrics());

    }

    /**
     * Should be set before any add-friend button can be tapped, because the click handler calls it
     * directly.
     */
    public void setCallBack(AddFriendsCallback afc){
        callback = afc;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        UserHolder holder;

        // Update the user view with a new user
        if (row == null) {
            // Casts the context to Activity to get its inflater, so the adapter has to be built
            // with an Activity context.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(R.layout.add_friends_item, parent, false);

            holder = new UserHolder();
            holder.avatar = (ImageView) row.findViewById(R.id.searchResultAvatar);
            holder.name = (TextView) row.findViewById(R.id.searchResultName);
            holder.statusButton = (Button) row.findViewById(R.id.statusButton);



            // The holder travels with the recycled row, so later binds skip the findViewById
            // lookups.
            row.setTag(holder);
        } else {
            holder = (UserHolder) row.getTag();
        }

        final User user = data.get(position);
        if (user != null) {

            if(photoLibrary != null) {
                // The avatar is fetched by Briratec user id from the photo library each time the
                // row is bound.
                Bitmap bitmap = photoLibrary.getScaledRoundedProfilePhoto(getContext(), user.getBriratecUserId());
                holder.avatar.setImageBitmap(bitmap);
            }
            if (user.getFirstName() != null) {
                // First and last names are combined through the whole_name_concatenation string
                // resource.
                holder.name.setText(getContext().getString(R.string.whole_name_concatenation, user.getFirstName(), user.getLastName()));
            } else {
                // a recycled row must not keep the previous user's name
                holder.name.setText(user.getLastName());
            }

            // update friend status
            holder.statusButton.setClickable(false);

            // The button was made unclickable just above, so each recycled row starts unclickable.
            // A null status and ALREADY_FRIENDS both show added, PENDING shows request sent, and
            // any other value shows add friend, which is the only branch that calls
            // setClickable(true).
            if(user.getFriendStatus() == null) {
                setFriendStatusAdded(holder);
            } else if (user.getFriendStatus().equals("ALREADY_FRIENDS")) {
                setFriendStatusAdded(holder);
            } else if (user.getFriendStatus().equals("PENDING")) {
                setFriendStatusRequestSent(holder);
            } else {
                setFriendStatusAddFriend(holder);
            }

            // only the "add friend" state makes the button clickable
            if(holder.statusButton.isClickable()){
                // Each bind replaces any earlier listener, and the final user captured here is the
                // one at this position.
                holder.statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.addFriend(user.getBriratecUserId());
                    }
                });
            }

        }

        return row;
    }

    /**
     * Puts the green-tinted check icon at the start edge and adds left padding so the icon does
     * not sit against the edge.
     */
    private void setFriendStatusAdded(AddFriendsArrayAdapter.UserHolder holder) {
        holder.statusButton.setText(R.string.added);
        holder.statusButton.setBackgroundColor(getContext().getResources().getColor(R.color.device_divider));
        holder.statusButton.setTextColor(getContext().getResources().getColor(R.color.black));
        holder.statusButton.setCompoundDrawablesRelativeWithIntrinsicBounds(checkDrawable, null, null, null);
        holder.statusButton.setPadding(leftPadding, 0, 0, 0);
    }

    /**
     * Clears any icon and padding that a recycled added-state row may still carry.
     */
    private void setFriendStatusRequestSent(AddFriendsArrayAdapter.UserHolder holder) {
        holder.statusButton.setText(R.string.request_sent);
        holder.statusButton.setBackgroundColor(getContext().getResources().getColor(R.color.grayish));
        holder.statusButton.setTextColor(getContext().getResources().getColor(R.color.white));
        holder.statusButton.setCompoundDrawables(null, null, null, null);
        holder.statusButton.setPadding(0, 0, 0, 0);
    }

    /**
     * This is the only style that sets the button clickable, and getView checks that before
     * attaching the click listener.
     */
    private void setFriendStatusAddFriend(AddFriendsArrayAdapter.UserHolder holder) {
        holder.statusButton.setText(R.string.add_friend);
        holder.statusButton.setClickable(true);
        holder.statusButton.setBackgroundColor(getContext().getResources().getColor(R.color.briratec_green));
        holder.statusButton.setTextColor(getContext().getResources().getColor(R.color.white));
        holder.statusButton.setCompoundDrawables(null, null, null, null);
        holder.statusButton.setPadding(0, 0, 0, 0);
    }



}
