/*
 * Backs an Android list of chat threads. Threads come in through addThread, either parsed from
 * JSON or built directly, and each add calls notifyDataSetChanged so the list redraws. getView
 * fills a chat_thread_entry row with the thread's text, its formatted time, the other
 * participant's name and a scaled, rounded portrait found through SocialManager and
 * ProfilePhotoLibrary. A thread that is unread and was sent by someone other than the current user
 * gets a bold, colored date and a highlighted portrait. ChatThread is the serializable row model.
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
import com.briratec.app.android.customviews.TypefaceTextView;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ImageUtil;
import com.briratec.app.util.ScaleUtil;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatThreadsAdapter extends BaseAdapter{

	/**
	 * Kept in insertion order; a position passed to getItem, getItemId or getView indexes straight
	 * into this list.
	 */
	private ArrayList<ChatThread> chatThreads;
	private final Context context;
	/**
	 * Current user's id, used to skip oneself when picking the friend shown in a row and to leave
	 * one's own sent threads styled as read.
	 */
	private final long myId;

	// Defines the constructor for the Adapter.
    // Requires the Context and the current user's id.
    public ChatThreadsAdapter(Context context, long userId) {
		super();
		this.context = context;
		this.chatThreads = new ArrayList<ChatThread>();
		this.myId = userId;
	}
	
	@Override
	public int getCount() {
		return chatThreads.size();
	}

	@Override
	public ChatThread getItem(int position) {
		return chatThreads.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the server thread id as the row id, so threads built with the two-id constructor
		// all report -1.
		return chatThreads.get(position).getChatThreadId();
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // If it's not recycled, inflate a new view.
        if (convertView == null) {        	// Get inflater and inflate the XML layout for each item.
	        // The cast requires the adapter's Context to be an Activity; any other Context throws
	        // ClassCastException on the first inflate.
	        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
	        convertView = inflater.inflate(R.layout.chat_thread_entry, parent, false);
        }    

        // The list is never null here, but an empty list skips binding and returns the bare row.
        if(chatThreads != null && chatThreads.size() > 0){
            ChatThread chatThread = chatThreads.get(position);
            
            SocialManager socialManager = SocialManager.getInstance(context);
            User friend = null;
            // Each id other than myId overwrites friend, so with several other participants the
            // last one in the array is shown; a friend SocialManager cannot find leaves null.
            for (long userId : chatThread.getUserIds()) 
            	if (userId != myId) friend = socialManager.getFriend(userId);
            
            TextView text = (TextView)convertView.findViewById(R.id.message);
            text.setText(chatThread.getText());
	        
	        TextView date = (TextView)convertView.findViewById(R.id.date);
	        // timeCount is the value already scaled by 1000 in the JSON constructor, or 0 for
	        // threads built locally.
	        date.setText(DateUtil.chatTimeStringFromTimeStamp(chatThread.getTimeCount()));
	        
	        Bitmap friendImage = null;
	        String name;
	        // With no friend resolved, the row falls back to a fixed placeholder name and the
	        // default photo.
	        if (friend == null){
	        	name = "Mr. F";
	        	// friendImage set to defaultPhoto below
	        } else {
	        	name = friend.getFirstName() + " " + friend.getLastName();
	        	friendImage = ProfilePhotoLibrary.getInstance().getProfilePhoto(friend.getBriratecUserId());
	        }
	        
	        // CODE TO LOAD USER IMAGE
	        ImageView userImage = (ImageView)convertView.findViewById(R.id.portrait);
	        
	        int PROFILE_IMAGE_WIDTH = 100; 
			// Portrait size is derived from the parent's width, with 640 and PROFILE_IMAGE_WIDTH
			// passed as the scaling reference.
			int profileImageWidth = ScaleUtil.getScaledDimension(parent.getWidth(), 640, PROFILE_IMAGE_WIDTH);

			Bitmap scaledImage;
			// The default drawable is scaled only if needed, while a friend's photo is always
			// forced to a square of profileImageWidth.
			if(friendImage == null){
				//Look for initial profile pic
				friendImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.friends_default_photo);
				scaledImage = ImageUtil.createScaledBitmapIfNeeded(friendImage, profileImageWidth);
			} else {
				scaledImage = Bitmap.createScaledBitmap(friendImage, profileImageWidth, profileImageWidth, true);
			}
			
			// A thread counts as unread for styling only when its sender is someone else; one the
			// user sent stays plain even if flagged unread.
			if (chatThread.isUnread() && (chatThread.getFromUserId() != myId)){
				markUnread((TypefaceTextView) date, scaledImage);
			} else {
				markRead((TypefaceTextView) date);
			}
			// Highlighting in markUnread happens before this line, so the rounded bitmap includes
			// it; the corner radius equals the full width.
			userImage.setImageBitmap(ImageUtil.getRoundedRectBitmap(scaledImage, scaledImage.getWidth()));
			
	        TextView fromUser = (TextView)convertView.findViewById(R.id.from_user);
	        fromUser.setText(name);
	        
	        
       }
        
        return convertView;
    }
	
	public void clear(){
		// Replaces the list with a new empty one rather than clearing the old instance.
		chatThreads = new ArrayList<ChatThreadsAdapter.ChatThread>();
	}
	
	private void markUnread (TypefaceTextView textView, Bitmap image) {
		
		int unreadColor = context.getResources().getColor(R.color.chat_unread);
		textView.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS_BOLD.getName());
		textView.setTextColor(unreadColor);
		
		// Highlight is applied to the scaled bitmap in place, with a 10f size, in the same unread
		// color as the date text.
		ImageUtil.giveHighlightToBitmap(image, unreadColor,10f);
	}
	private void markRead (TypefaceTextView textView) {
		textView.setTypefaceFromName(TypefaceTextView.Font.OPEN_SANS.getName());
		textView.setTextColor(context.getResources().getColor(android.R.color.black));
	}
	
	
	
	/**
	 * Parsing happens before the add, so a JSONException leaves the list unchanged.
	 */
	public void addThread(JSONObject jObj) throws JSONException{
		chatThreads.add(new ChatThread(jObj));
		notifyDataSetChanged();
	}
	public void addThread(ChatThread thread){
		chatThreads.add(thread);
		notifyDataSetChanged();
	}
	

	
	public static class ChatThread implements Serializable{
		private static final long serialVersionUID = 1L;
		
		private String created;
		private boolean unread = false;
		private String text = "";
		private long [] userIds;
		private long chatThreadId;
		private long sender;
		private long timeCount = 0l;
		
		/**
		 * Every key except time_count is required, so any missing one makes the constructor throw
		 * JSONException.
		 */
		public ChatThread (JSONObject jObj) throws JSONException{
			//Parse chat thread object
			this.created = jObj.getString("created");
			this.unread = jObj.getBoolean("unread");
			this.text = jObj.getString("text");
			JSONArray userIdJSON = jObj.getJSONArray("users");
			this.userIds = new long[userIdJSON.length()];
			for (int i = 0 ; i < this.userIds.length ; ++i){
				userIds[i] = userIdJSON.getLong(i);
			}
			this.sender = jObj.getLong("sender");
			// optLong yields 0 when time_count is absent; the value is multiplied by 1000, so 90
			// becomes 90000.
			this.timeCount = jObj.optLong("time_count") * 1000L;
			this.chatThreadId = jObj.getLong("chat_thread");
		}
		
		/**
		 * Builds a local thread not yet known to the server: chatThreadId is -1, the other user is
		 * recorded as sender, created is null and text is empty.
		 */
		public ChatThread (long myId, long newTargetId) {
			this.userIds = new long[]{myId, newTargetId};
			this.sender = newTargetId;
			this.timeCount = 0l;
			this.chatThreadId = -1;
		}
		
		/**
		 * Builds a local thread with a known id, marking the current user as sender, so getView
		 * never styles it as unread.
		 */
		public ChatThread(long myId, long otherId, long chatThreadId) {
			this.userIds = new long[]{myId, otherId};
			this.sender = myId;
			this.timeCount = 0l;
			this.chatThreadId = chatThreadId;
		}

		public String getCreated(){
			return this.created;
		}
		
		public boolean isUnread(){
			return this.unread;
		}
		
		/**
		 * Clears only this object's flag; the row reflects it on the next getView.
		 */
		public void markRead(){
			this.unread = false;
		}
		
		public String getText(){
			return this.text;
		}
		
		public long[] getUserIds(){
			return this.userIds;
		}
		
		public long getFromUserId(){
			return this.sender;
		}
		
		public void setSender(long s) {
			this.sender = s;
		}

		public long getTimeCount() {
			return timeCount;
		}
		
		public void setTimeCount(long tc) {
			this.timeCount = tc;
		}

		public long getChatThreadId() {
			return chatThreadId;
		}

		

	}
}
