package com.briratec.app.android;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.rest.IntentParams;
import com.rest.StriivRestService;
import com.briratec.app.android.handler.SafeHandler;
import com.briratec.app.android.handler.SafeHandlerListener;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.Energy;
import com.briratec.app.model.GemsData;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BackgroundService;
import com.briratec.app.util.HttpRequestUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Hosts the MyLand cocos scene, relays energy and gems between the native code and the background
 * service, and saves MyLand and gems data to the server.
 */
public class CCMyLandActivity extends Cocos2dxActivity implements SafeHandlerListener {
    
    /**
     * Set in onCreate and cleared by leaveMyLand and onDestroy; the static entry points called from
     * native code reach the activity through it, and syncData reports failure while it is null.
     */
    private static CCMyLandActivity currentActivity;
    
    /**
     * Null until onServiceConnected and again after a disconnect; consumeEnergy, updateGems and
     * requestGems then keep their messages in pendingMessages, sent once the service connects.
     */
    private static Messenger backgroundService;
    private static final List<Message> pendingMessages = new ArrayList<Message>();
    private boolean backgroundServiceBound;
	/**
	 * Created plus earned minus consumed from the latest energy update, e.g. 500 + 120 - 80 = 540;
	 * it stays 0 until the first update arrives.
	 */
	private static long availableEnergy;
	private Context context;
	
	private final static String TAG = "CCMyLandActivity";
	
	
	// Every SYNC_COUNT-th periodic run also saves the MyLand data to the server
	private static final int SYNC_COUNT = 5;
	/**
	 * Counts periodic runs modulo SYNC_COUNT, so with SYNC_COUNT 5 the fifth, tenth and later
	 * fifth runs save to the server.
	 */
	private static int syncCounter = 0;

	/**
	 * True if waiting for results of myland save call, false otherwise.
	 **/
	private static boolean syncingData = false;
	
	/**
	 * Replaced whenever the service sends gems and never left null by handleMessage, but getGems,
	 * addGems and removeGems read it without a null check.
	 */
	private static GemsData gemsData;
	
	/**
	 * One minute between periodic runs, so with SYNC_COUNT 5 a server save happens about every
	 * five minutes.
	 */
	private final static int SAVE_INTERVAL = 60000*1;
	
	static {
		// Loads the native game library before any native method of this class can be called.
		System.loadLibrary("game");
	}
	

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		
		// Background service
		doBindBackgroundService();
		currentActivity = this;
		gemsData = new GemsData();
		// The first periodic run comes one interval after creation, not at once.
		handler.postDelayed(periodicTask,SAVE_INTERVAL);
	}
	
	//Background Service Stuff
	private void doBindBackgroundService() {
    	Intent service = new Intent(this, BackgroundService.class);
		bindService(service, backgroundServiceConnection, Context.BIND_AUTO_CREATE);
		backgroundServiceBound = true;
		Log.i("INFO", "MyLand Binding to service");
	}
	
    private final ServiceConnection backgroundServiceConnection = new ServiceConnection() {
    	@Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            backgroundService = new Messenger(service);
            Log.i("INFO", "Background Service Attached.");
            try {
	            // register this activity as a client of the service
	            Message msg = Message.obtain(null, BackgroundService.MSG_REGISTER_CLIENT);
	            msg.replyTo = mMessenger;
	            backgroundService.send(msg);
	            Log.i("INFO", "requesting update from service");
                requestBackgroundServiceUpdate();
                for (Message pending : pendingMessages) {
                    backgroundService.send(pending);
                }
                pendingMessages.clear();
            }
            catch (RemoteException e) {
		        Log.e(TAG, "", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
        	backgroundService = null;
        	Log.i("INFO","Remote service Disconnected.");
        }
    };

    /**
     * Incoming service messages are dispatched to handleMessage through SafeHandler.
     */
    private final Messenger mMessenger = new Messenger(new SafeHandler(this));
	@Override
	public void handleMessage(Message msg) {
			switch (msg.what) {
			// energy loaded
			case 1011:
				Log.i("INFO", "Got Energy Update");
				Energy e = (Energy)msg.getData().getSerializable("energy");
				// Assumes the service always puts an "energy" extra in the message; a missing one
				// throws here.
				availableEnergy = e.getCreated() + e.getEarned() - e.getConsumed();
				CCMyLandActivity.activityUpdated();
				break;
			// gems loaded
			case 1214:
				Log.i("INFO", "Got Gems Update");
				gemsData = (GemsData)msg.getData().getSerializable("gems");
				
				// the service may hand back no gems data
				if(gemsData == null) {
					gemsData = new GemsData();
				}
				// load the gems from the server and pass the result to cocos
				loadGemsData();
				break;
			case 1001:
				Log.i("INFO", "CCMyLandActivity activity data");
				break;
		}
	}
	
	private void requestBackgroundServiceUpdate() {
		if (backgroundService != null) {
			// ask the background service for the current energy data
			Message msg = Message.obtain();
			msg.replyTo = mMessenger;
			// What 1037 asks the service for energy data; the answer comes back as what 1011.
			msg.what = 1037;
			try {
				backgroundService.send(msg);
			} catch (RemoteException e) {
		        Log.e(TAG, "", e);
			}
		}
	}
	
	private void doUnbindBackgroundService() {
        if (backgroundServiceBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (backgroundService != null) {
                try {
                    // What 2 unregisters the client, matching the what 1 registration on connect.
                    Message msg = Message.obtain(null, BackgroundService.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    backgroundService.send(msg);
                }
                catch (RemoteException e) {
                    // There is nothing special we need to do if the service has crashed.
                    Log.e(TAG, "", e);
                }
            }
            // Detach our existing connection.
            unbindService(backgroundServiceConnection);
            backgroundServiceBound = false;
            Log.i("INFO", "Unbinding.");
        }
    }
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopPeriodicTask();
		currentActivity = null;
		doUnbindBackgroundService();
	}
	
	/*************************************************************************************
	 * Members for Saving MyLand Data to Server
	 *************************************************************************************/
	/**
	 * Saves the my land data information to the server
	 */
	private void saveMyLandData() {
		SharedPreferences mPrefs = getSharedPreferences("user", Context.MODE_PRIVATE);
	
		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler,context) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
            	// Only the sync started by syncData reports to cocos; a periodic save's result is
            	// ignored.
            	if(syncingData) {
	                switch (resultCode) {
	                case 200:
	                	dataSynced(true);
	                	break;
	                default:
	                	dataSynced(false);
	                	Log.e(TAG, "failure to sync myland data, http code:" + resultCode);
	                }
	                syncingData = false;
            	}
            }
        };
        
        IntentParams intentParams = new IntentParams.Builder(this, 
				RootUrl.getInstance().getUrlFromMap("post_myland"),
				resultReceiver)
				.payload(HttpRequestUtil.contructMyLandSave(this))
				.cls(StriivRestService.class)
				.build();
		
		Intent intent = StriivRestService.buildPostIntent(intentParams);
		//set intent data specific to this request, user id and user access token
		User user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
		// Reads the user from prefs on every call; a missing user in prefs has to be handled by
		// the util, not here.
		intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(),user.getUserAccessToken());
		startService(intent);
	}
	
	/**
	 * Loads the gems data from the server
	 */
	
	private void loadGemsData() {
		SharedPreferences mPrefs = getSharedPreferences("user", Context.MODE_PRIVATE);
		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler,this) {
			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				switch(resultCode) {
					case 200:
						String responseBody = StriivRestService.getResponseStringFromBundle(resultData);
						gemsReceived(gemsData.updateGems(responseBody));
						break;
					// show an error and report the failed load once it is dismissed
					default:
						AlertDialog.Builder ab = new AlertDialog.Builder(CCMyLandActivity.this.context).setTitle(R.string.server_error).setMessage(R.string.MYLAND_LOAD_ERROR).setPositiveButton(R.string.EVENT_MESSAGE_ACTION_OK, new DialogInterface.OnClickListener(){
				           	 @Override
				               public void onClick(DialogInterface dialog, int which){
				           		// The failure is reported only when the dialog is dismissed
				           		// through OK.
				           		gemsReceived(false);
				               }
				           });
						AlertDialog infoDialog = ab.create();
						infoDialog.show();
				}
			}
		};
		IntentParams intentParams = new IntentParams.Builder(this, 
				RootUrl.getInstance().getUrlFromMap("get_gems"),
				resultReceiver)
				.cls(StriivRestService.class)
				.build();
		
		Intent intent = StriivRestService.buildGetIntent(intentParams);
		
		User user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
		intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(),user.getUserAccessToken());
		startService(intent);
	}
	
	
	/**
	 * Syncs the gems data to the server if it needs syncing. While a data sync is running,
	 * the MyLand data is saved afterwards.
	 */
	private void saveGemsData() {
		boolean postGems = true;
		if(gemsData == null) {
			postGems = false;
		} else if(!gemsData.needsSync()) {
			postGems = false;
		}
		// With no gems to post, a running sync still goes on to the MyLand save, and a call
		// outside a sync does nothing.
		if(postGems == false) {
			// if we shouldn't post gems, but we're sync'ing then save the myland data
			if(syncingData) {
				// no gems, just post myland data
				this.saveMyLandData();
			}
			return;
		}
		
		SharedPreferences mPrefs = getSharedPreferences("user", Context.MODE_PRIVATE);
	    ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler,this) {
	        @Override
	        public void onReceiveValidResult(int resultCode, Bundle resultData) {
	        	boolean success = resultCode == 200;
	        	// The gems result is recorded and pushed to the service whether or not a sync is
	        	// running.
	        	gemsData.gemsSynced(success);
	        	updateGems();
	        	if(syncingData) {
	        		// continue with the myland data, or end the sync as failed
	        		if(success) {
	        			saveMyLandData();
	        		}
	        		else {
	                	dataSynced(false);
	                	// Clears the flag so a later MyLand result cannot report a second time.
	                	syncingData = false;
	                	Log.e(TAG, "failure to sync gems data, http code:" + resultCode);
	        		}
	        	}
	        }
	    };		

		ContentValues headerValues = new ContentValues();
		// The bundle id is fixed and does not follow APPLICATION_ID.
		headerValues.put("appBundleId", "com.briratec.app.android");
		headerValues.put("appVersion", ((BriratecApplication)getApplication()).getVersion());
	    
	    IntentParams intentParams = new IntentParams.Builder(this, 
				RootUrl.getInstance().getUrlFromMap("post_gems"),
				resultReceiver)
				.cls(StriivRestService.class)
				.payload(gemsData.getSyncData().toString())
				.headervalues(headerValues)
				.build();
		
		Intent intent = StriivRestService.buildPostIntent(intentParams);
		User user = SharedPreferencesUtil.getUserFromSharedPref(mPrefs);
		intent = StriivRestService.addUserFields(intent, user.getBriratecUserId(), user.getExpires(),user.getUserAccessToken());
		startService(intent);
	}
	
	
	/*************************************************************************************
	 * Energy Functions for Cocos
	 *************************************************************************************/
	public static long getEnergy() {
		return CCMyLandActivity.availableEnergy;
		
	}
	
	/**
	 * Unlike sendConsumeEnergyMessage it sets no replyTo, so the service cannot answer this
	 * activity.
	 */
	public static void consumeEnergy(int energyConsumed) {
		Log.i("INFO", "CCMyLandActiviy Energy Consumed" + energyConsumed);
		Message msg = Message.obtain();
		msg.arg1 = energyConsumed;
        msg.what = 1036;
		if (backgroundService == null) {
			pendingMessages.add(msg);
			return;
		}
		try {
			backgroundService.send(msg);
		} catch (RemoteException e) {
			
			Log.e(TAG, "", e);
		}
	}
	
	private void sendConsumeEnergyMessage(int energyConsumed) {
		Message msg = Message.obtain();
		msg.replyTo = mMessenger;
		msg.arg1 = energyConsumed;
		msg.what = 1036;
		try {
			backgroundService.send(msg);
		} catch (RemoteException e) {
	        Log.e(TAG, "", e);
		}
		
	}
	/*************************************************************************************
	 * Gems Functions for Cocos
	 *************************************************************************************/
	
	public static int getGems() {
		return gemsData.getGems();
	}
	
	/**
	 * Sends the current gems data to the background service
	 */
	private static void updateGems() {
		 Message msg = Message.obtain();
		 // What 1038 hands the current gems object to the service so it holds the same totals.
		 msg.what = 1038;
		 
		 Bundle bundle = new Bundle();
		 bundle.putSerializable("gems", gemsData);
		 msg.setData(bundle);
		 if (backgroundService == null) {
			 pendingMessages.add(msg);
			 return;
		 }
		 try {
			 backgroundService.send(msg);
		 } catch (RemoteException e) {
			 Log.e(TAG, "", e);
		 }
	}
	
	/**
	 * Adds gems to the users account
	 * @param gems number of gems to add
	 */
	public static void addGems(int gems) {
		gemsData.addGems(gems, GemsData.Type.MYLAND);
		updateGems();
	}
	
	/**
	 * Removes gems from the users account
	 * @param gems number of gems to remove
	 */
	public static void removeGems(int gems) {
		gemsData.removeGems(gems, GemsData.Type.MYLAND);
		updateGems();
	}
	
	/**
	 * Asks the background service for the gems data.
	 */
	public static void requestGems() {
		 Message msg = Message.obtain();
		 // What 1039 asks the service for gems; the reply arrives as what 1214.
		 msg.what = 1039;
		 if (backgroundService == null) {
			 pendingMessages.add(msg);
			 return;
		 }
		 try {
			 backgroundService.send(msg);
		 } catch (RemoteException e) {
			 Log.e(TAG, "", e);
		 }
	}
	
	public static native void activityUpdated();
	public static native void writeMyLand();
	public static native void dataSynced(boolean success);
	public static native void gemsReceived(boolean success);
    
	private final Handler handler = new Handler();
	
    /**
	 * Periodic task, started when the activity is created: writes the MyLand state through
	 * cocos and every SYNC_COUNT-th run saves the MyLand data to the server.
	 */
	private final Runnable periodicTask = new Runnable() {
		public void run() {
			writeMyLand();
			// Wraps from SYNC_COUNT - 1 back to 0, so a save happens on every fifth run.
			syncCounter = (syncCounter+1) % SYNC_COUNT;
			if(syncCounter == 0) {
				saveMyLandData();
			}
			// Reschedules itself; only stopPeriodicTask, also called on destroy, ends the chain.
			handler.postDelayed(this,SAVE_INTERVAL);
		}
	};
	
	/**
	 * Stops the periodic task from running again
	 */
	private void stopPeriodicTask() {
		handler.removeCallbacks(periodicTask);
	}
	
	
	/**
	 * Stops the periodic task and syncs the gems and MyLand data to the server. The result
	 * is reported through dataSynced().
	 */
	public static void syncData() {
		if(currentActivity != null) {
			// Stops periodic saves so they cannot overlap the explicit sync; they are not
			// restarted here.
			currentActivity.stopPeriodicTask();
			syncingData = true;
			currentActivity.saveGemsData();
		} else {
			dataSynced(false);
		}
	}
	
	/**
	 * Leaves the MyLand activity without syncing. syncData() should be used before calling
	 * this method so that data can be verified to sync before leaving the room.
	 */
	public static void leaveMyLand() {
		if(currentActivity != null) {
			currentActivity.finish();
		}
		// Cleared even if no activity was set, so later syncData calls report failure.
		currentActivity = null;
	}
}
