/*
 * Keeps one process-wide cache of profile bitmaps keyed by user id and fills it from two sources:
 * Facebook Graph picture URLs loaded through Universal Image Loader, and arbitrary URLs fetched by
 * APIAccessUtil with the result delivered to a ResultReceiver. Each decoded bitmap is put into
 * photoMap, and then registered listeners get onPhotosUpdated. URL loads notify after every single
 * photo, while a Facebook batch notifies once its pending count returns to zero.
 * getScaledRoundedProfilePhoto reads the cache and falls back to a bundled default image.
 */
package com.briratec.app.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.rest.StriivRestService;
import com.briratec.app.android.R;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.model.Extra;
import com.briratec.app.model.User;
import com.briratec.app.util.ImageUtil;

import java.util.ArrayList;

/**
 * A class for loading and storing profile pictures.
 */
public class ProfilePhotoLibrary {
    private final String TAG = "ProfilePhotoLibrary";
    /**
     * Created on the first getInstance call and kept in this static field for the life of the
     * process.
     */
    private static ProfilePhotoLibrary _instance;
    /**
     * Keys are user ids cast to int, so only the low 32 bits of a long id are kept.
     */
    private final SparseArray<Bitmap> photoMap = new SparseArray<>();
    private final ArrayList<ProfilePhotoLibraryListener> listeners = new ArrayList<>();
    /**
     * Number of Facebook loads started but not yet completed.
     */
    private int count;

    private ProfilePhotoLibrary(){

    }

    public static ProfilePhotoLibrary getInstance(){
        if (_instance == null){
            _instance = new ProfilePhotoLibrary();
        }
        return _instance;
    }

    public void addListener(ProfilePhotoLibraryListener listener){
        this.listeners.add(listener);
    }

    public void removeListener(ProfilePhotoLibraryListener listener){
        this.listeners.remove(listener);
    }

    public void setProfilePhoto(long id, Bitmap bm){
        photoMap.put((int)id, bm);
    }

    public Bitmap getProfilePhoto(long id){
        return photoMap.get((int)id);

    }

    /**
     * Always returns a 200x200 rounded image; a cached 640x480 photo is stretched to 200x200
     * without keeping its aspect ratio.
     */
    public Bitmap getScaledRoundedProfilePhoto(Context context, long briratecUserId){
        Bitmap bm = getProfilePhoto(briratecUserId);
        Bitmap resized;

        if (bm == null) {
            resized = ImageUtil.createScaledBitmapIfNeeded(BitmapFactory.decodeResource(context.getResources(), R.drawable.friends_default_photo), 200);
        } else {
            resized = Bitmap.createScaledBitmap(bm, 200, 200, true);
        }
        return ImageUtil.getRoundedRectBitmap(resized, 200);
    }

    private void incrementCount(){
        count++;
    }

    /**
     * True only when the count lands exactly on zero, meaning the last pending load of a batch has
     * just completed.
     */
    private boolean decrementCount(){
        count--;
        if (count == 0){
            return true;
        }
        return false;
    }

    /**
     * Skips users already cached and users whose Facebook id is null, empty or the text "null" in
     * any case.
     */
    private void loadFacebookPhotos(ArrayList<User> users){
        for (final User user: users) {
            if (photoMap.get((int) user.getBriratecUserId()) == null &&
                    user.getFacebookId() != null &&
                    !user.getFacebookId().equalsIgnoreCase("") &&
                    !user.getFacebookId().equalsIgnoreCase("null")) {
                incrementCount();
                ImageLoader imageLoader = ImageLoader.getInstance();

                // The count is decremented only in onLoadingComplete, so listeners are notified
                // once, after the last completed load in the batch.
                imageLoader.loadImage("https://graph.facebook.com/" + user.getFacebookId() + "/picture?width=200&height=200", new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        photoMap.put((int) user.getBriratecUserId(), loadedImage);
                        if (decrementCount()) {
                            notifyListeners();
                        }
                    }
                });
            }
        }
    }

    /**
     * Listeners must not add or remove listeners inside onPhotosUpdated, because the for-each over
     * the ArrayList would then throw ConcurrentModificationException.
     */
    private void notifyListeners(){
        for (ProfilePhotoLibraryListener listener: listeners){
            listener.onPhotosUpdated();
        }
    }

    /**
     * Friends whose "profile_picture_url" extra or its string value is missing are skipped, and
     * each remaining friend starts its own request.
     */
    public void loadFriendPhotos(Context context, ArrayList<User> friends){
        for (User friend : friends){
            Extra photoUrlExtra = friend.getExtra("profile_picture_url");
            if (photoUrlExtra != null){
                String url = photoUrlExtra.getString("profile_picture_url", null);
                if (url != null){
                    loadPhotoFromUrl(context, friend.getBriratecUserId(), url);
                }
            }
        }
    }

    public void loadPhotosFromUrls(Context context, LongSparseArray<String> photoUrls){
        Log.e(TAG, "loading photos for " + photoUrls.size() + " friends");
        for (int i = 0; i < photoUrls.size(); i++){
            long userId = photoUrls.keyAt(i);
            String url = photoUrls.get(userId);
            loadPhotoFromUrl(context, userId, url);
        }
    }

    public void loadPhotoFromUrl(final Context context, final long userId, final String url){
        // The no-argument Handler binds to the calling thread's Looper, so results arrive on that
        // thread, which must have a Looper.
        ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch (resultCode) {
                    // Only code 200 counts as success; decodeByteArray returns null for
                    // undecodable bytes, and that null is then stored for the user.
                    case 200:
                        Log.i(TAG,"successful load of photo from url");
                        byte[] bytes = StriivRestService.getResponseByteArrayFromBundle(resultData);
                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        setProfilePhoto(userId, bmp);
                        notifyListeners();
                        break;
                    default:
                        Log.e(TAG, "Could not load profile picture for user with ID " + userId + " because of error code " + resultCode + " from url " + url);
                        break;
                }

            }
        };

        APIAccessUtil.loadPhotoFromUrl(context, url, resultReceiver);
    }

    public interface ProfilePhotoLibraryListener {
        public void onPhotosUpdated();
    }
}
