/*
 * Shows a user's round profile photo as a bare ImageView and, when tapped, lets the user pick a
 * new image from the device. A picked image is decoded at a requested 300 by 300 size and uploaded
 * through SocialManager. It is then stored in the shared ProfilePhotoLibrary under the current
 * user id, the main activity is told the leaderboard changed, and the view is redrawn from the
 * library. setPhotoForId() may run before or after the view exists, because it always stores the
 * id and onCreateView uses it later.
 */
package com.briratec.app.android.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.util.ImageUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

public class UserAvatarFragment extends Fragment {
	private static final String TAG = "UserAvatar";
	private static final int REQUEST_CODE_CHOOSE_PICTURE = 1;
	
	private ImageView avatar; 
	/**
	 * -1 means no user has been set yet, in which case onCreateView shows no photo.
	 */
	private long userId = -1;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getActivity() != null) {
			// The view is created in code with no attributes; this ImageView is the fragment's
			// whole layout.
			avatar = new ImageView(getActivity(),null);

			//make it touchable / clickable to change picture
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// The request is started from the parent fragment where there is one, so the
					// result is delivered there and passed down to this fragment's onActivityResult.
					// My Profile's avatar has no parent and gets the result itself.
					Fragment requester = getParentFragment() != null ? getParentFragment() : UserAvatarFragment.this;
					requester.startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture) ), REQUEST_CODE_CHOOSE_PICTURE);
				}
			});

			// Applies an id given through setPhotoForId() before the view existed.
			if (userId != -1) {
				setPhotoForId(userId);
			}
			return avatar;
		}
		
		return null;
	}
	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick gives a result other than RESULT_OK and is ignored.
		if (resultCode == FragmentActivity.RESULT_OK) {
			Bitmap srcBmp;
			switch (requestCode) {
				
				case REQUEST_CODE_CHOOSE_PICTURE:
					if (getActivity() != null) {
						Uri selectedImageUri = data.getData();
						srcBmp = null;
						try {
							// If decoding throws either exception, srcBmp stays null and nothing
							// is uploaded, stored or redrawn.
							srcBmp = ImageUtil.decodeSampledBitmapFromUri(selectedImageUri,
																			getActivity(), 300, 300);
						} catch (FileNotFoundException e) {
							Log.e(TAG, "problem getting image from phone", e);
						} catch (IOException e) {
							Log.e(TAG, "problem closing imageStream", e);
						}
						
						if (srcBmp != null) {
							saveToServer(srcBmp);
							ProfilePhotoLibrary.getInstance().setProfilePhoto(userId, srcBmp);
							((BriratecMainActivity)getActivity()).leaderboardUpdated();
							// Runs last so the view reads the just-stored bitmap back from the
							// library in its scaled, rounded form.
							setPhotoForId(userId);
						}
					}
	
					break;
			}
		}
	}

	private void saveToServer(Bitmap bm) {
		// SocialManager.getInstance needs the activity, so without one the upload is skipped and
		// only logged.
		if (getActivity() == null) {
			Log.i(TAG, "no activity, can't save bitmap");
		} else {
			SocialManager socialManager = SocialManager.getInstance(getActivity());
			socialManager.saveProfilePicToServer(bm);
		}
	}
	
	public void setPhotoForId(long briratecUserId) {
		// The id is stored even before the view exists so onCreateView can load the photo later.
		userId = briratecUserId;
		if (avatar != null) {
			Bitmap userImage = ProfilePhotoLibrary.getInstance().getScaledRoundedProfilePhoto(getActivity(), briratecUserId);
			avatar.setImageBitmap(userImage);
		}
	}

	public void setNotChangeable() {
		// setOnClickListener made the view clickable; this undoes it. It must run after
		// onCreateView, since avatar is null before.
		avatar.setClickable(false);
	}
}
