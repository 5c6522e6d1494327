/*
 * Double tile that shows the current user's place among friends as an ordinal, for example "3rd
 * place" style text built from string resources. The place is the position of the current user in
 * the friends list from SocialManager, found when the tile is built and whenever updateFriends is
 * called again; tapping opens the leaderboard screen.
 */
package com.briratec.app.tiles;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;

import java.util.ArrayList;

public class LeaderboardTile extends DoubleTile {
	
	public LeaderboardTile(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundColor(getResources().getColor(R.color.leader_frame));
		
		setRightIcon(R.drawable.ic_tile_trophy);
		
		TextView rTextView = (TextView) getTileInfoText().findViewById((R.id.tile_type_text));
		rTextView.setText(getResources().getString(R.string.leaderboard_capital));
		
		// Shows first place until the friends list is scanned; if the current user is absent from
		// the list, this value stays.
		setRankString(1);
		updateFriends(SocialManager.getInstance(getContext()).getAllFriends());	//here we also refresh
	}
	
	@SuppressWarnings("unused")
	public void updateFriends(ArrayList<User> friends) {  
		User user;
		User you = null;
		User lead = null;

		int[] steps = null;
		if (friends != null) {
		  steps = new int[friends.size()];
		  	SocialManager socialManager = SocialManager.getInstance(getContext());

			for (int i = 0; i < friends.size(); i++) {
				user = friends.get(i);
				// With no current user no entry can match, so the place shown is not changed.
				if (socialManager.getCurrentUser() != null
						&& user.getBriratecUserId() == socialManager.getCurrentUser().getBriratecUserId()) {
					you = friends.get(i);			
					setRankString(i + 1);
					steps[i] = you.getSteps();
					//for leaders
					if (i - 1 >= 0) {
						if(lead!=null) {
							lead.getBriratecUserId();
						}
						lead = friends.get(i - 1);
					}
					Log.v("INFO", "Leaderboard Tile Me "+user.getFirstName()+":"+user.getSteps());
				} else {
					Log.v("INFO", "Leaderboard Tile Updated "+user.getFirstName()+":"+user.getSteps());
					steps[i] = user.getSteps();
				}
			}
		}
		
		invalidate();

	}
	
	private void setRankString(int rank) {
		// Examples: 21 uses rank_1, 111 and 112 use rank_other because they end in 11 and 12, and
		// 23 uses rank_3; the result is then followed by the place string.
		String sRank = String.valueOf(rank);
		
		TextView rankText = (TextView) findViewById(R.id.main_text);
		// The format is picked by the last digit, except that 11, 12 and 13 take the rank_other format.
		if (sRank.endsWith("1") && !sRank.endsWith("11")) {
			sRank = String.format(getResources().getString(R.string.rank_1), rank);
	    } else if (sRank.endsWith("2") && !sRank.endsWith("12")) {
	    	sRank = String.format(getResources().getString(R.string.rank_2), rank);
	    } else if (sRank.endsWith("3") && !sRank.endsWith("13")) {
	        sRank = String.format(getResources().getString(R.string.rank_3), rank);
	    }
	    else {
	    	sRank = String.format(getResources().getString(R.string.rank_other), rank);
	    }
		
		rankText.setText(String.format("%s %s",sRank,getResources().getString(R.string.place)));
		
		// The content description is a fixed string and does not include the rank number.
		rankText.setContentDescription(getResources().getString(R.string.leaderboard_main_cont_desc));
		
	}

	@Override
	public BriratecMainActivity.FragmentType getFragmentType() { 
		return BriratecMainActivity.FragmentType.LEADERBOARD; 
	}
	
	public void refreshImages() {
		
	}
}
