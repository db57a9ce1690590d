/*
 * Base class for the app's screens that talk to a headset over Bluetooth LE and to a
 * DynamoDBService. Each subclass binds both services twice in onStart, once for a local binder
 * that gives the service object and once for a Messenger. It sends commands through
 * writeBLECommand and gets replies in BLECallbackHandler, which updates shared state before
 * passing each message to the subclass hooks. Static fields are shared by all subclass instances:
 * a count of started activities, two Timers that count usage every second and ask for headset
 * statistics every 30 minutes, a Handler that polls the battery every 5 minutes, and the
 * customization list indexed by profileInfo.iCurrentMode. When the last started activity stops,
 * usage is saved and one last statistics round is requested, after which the headset is
 * disconnected.
 */
package com.velveza.ald1704.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.mApplication;
import com.dalravik.RemoteMicController;
import com.quatetia.Logg;
import com.velveza.ald1704.DisconnectActivity;
import com.velveza.ald1704.LoginActivity;
import com.velveza.ald1704.ProfileInfo;
import com.velveza.ald1704.R;
import com.velveza.ald1704.services.BLEService;
import com.velveza.ald1704.services.CmdSet;
import com.velveza.ald1704.services.DynamoDBService;
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;
import com.galdeno.Headset;
import com.galdeno.HeadsetOperator;
import com.galdeno.Operator;
import com.galdeno.Person;
import com.galdeno.PersonOperator;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_NETWORK_STATE;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static android.Manifest.permission.BLUETOOTH;
import static android.Manifest.permission.BLUETOOTH_ADMIN;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Subclasses supply the five abstract hooks at the end of the class. Each hook runs after this
 * class has handled the matching message, or after the BLE Messenger is bound.
 */
public abstract class ServiceActivity extends AppCompatActivity
{
	private static final String		TAG					   = "ServiceActivity";

	/**
	 * Request codes for startActivityForResult. onActivityResult uses them to tell which system
	 * screen has returned, so they must stay distinct.
	 */
	private static final int		REQUEST_ENABLE_BT	   = 9527;
	private static final int		REQUEST_ENABLE_GPS	   = 9528;
	private static final int		REQUEST_ENABLE_PRMISSIONS= 9529;

	/**
	 * 30 minutes between scheduled headset statistics rounds, and 5 minutes between battery polls.
	 */
	private static final int		TIME_POLLING_DATALOGGING = 1800000;// ms
	private static final int		TIME_POLLING_ROUTINE    = 300000;  // ms
	/**
	 * Static, so the polling chain starts once for the whole process. The first onCreate creates
	 * it and nothing here clears it.
	 */
	private static Handler			mHandlerPolling;
	/**
	 * Both timers are created together in onCreate when null. They are cancelled together in
	 * onDestroy once no activity is started.
	 */
	private static Timer			mDataLoggingTimer;
	private static Timer			mUserModeCountingTimer;

	/**
	 * Broadcast when Bluetooth enabling is refused on BluetoothConnectFirstActivity. This class
	 * registers no receiver for it.
	 */
	private static final String		EXITACTION			   = "action2exit";

	/**
	 * Once true, checkPermissions returns true at once without asking again.
	 */
	private static boolean			mIsPermissionOK		   = false;
	/**
	 * Number of instances, across all subclasses, that are between onStart and onStop. onStop
	 * treats zero as the app leaving the foreground.
	 */
	private static int				mActiveCount		   = 0;
	/**
	 * Keys are the first two bytes of each data-logging reply read as one 16-bit value, so a
	 * repeated reply does not raise the size. A statistics round is complete at 35 keys.
	 */
	private static HashMap<Integer, Boolean>
									mHaspMapHeadset;
	/**
	 * Last OTA state byte from the headset. Any non-zero value stops _startDatalogging, and a
	 * disconnect resets it to 0.
	 */
	private static int				mStateOTA;
	/**
	 * Read in this class only by _CountUserModeInfo, to count location use time.
	 */
	protected static boolean 		mIsLocationOn;
	/**
	 * Non-null while the remote microphone is in use. The per-second counter then adds remote-mic
	 * time instead of mode statistics.
	 */
	protected static RemoteMicController
									mRemoteMic             = null;

	/**
	 * Shared customizations, indexed by profileInfo.iCurrentMode. Mode replies from the headset
	 * choose the index: mode bytes 1 and 0 map to the last two entries.
	 */
	protected static List<Customization>
									listCustomization;
	protected static CustomizationOperator customizationOperator;
	private Context					mContextMine;
	protected mApplication			application;
	protected ProfileInfo			profileInfo;

	/**
	 * Wall-clock ms of this instance's last stop that left no activity started. It starts at 0, so
	 * the first such stop of each instance always saves.
	 */
	private long 					mReStartTick;
	
	protected static final int		USER_MODE_SIZE_MAX	 = 10;
	protected static final int		USER_MODE_SIZE_MIDDLE= 8;
	protected static final int		USER_MODE_SIZE_MIN   = 6;

	/**
	 * Set from the local binder. It stays null until that connection arrives, so code that
	 * dereferences it needs the service bound.
	 */
	public BLEService				mBLEManageService;
	private boolean					mBLEServiceBound	   = false;
	public Messenger				mBLEManageServiceMessenger;
	protected Headset 				mHeadset;
	/**
	 * Seconds left before the current left/right volume counts as used. -1 means idle, each volume
	 * reply sets it to 10, and the level is counted when it reaches 0.
	 */
	protected static int			mVolLChangeCount	   = -1;
	protected static int			mVolRChangeCount	   = -1;
	/**
	 * While true, usage counting stops. A disconnect sets it, and so do mode bytes 2 or 3 when no
	 * remote mic is active. A connect or any mode reply clears it.
	 */
	protected static boolean 		mIsCountingPause 	   = false;
	public static boolean 			bIsBackMainActivity = false;

	public DynamoDBService			mDynamoDBService;
	public boolean					mDynamoDBServiceBound  = false;
	public Messenger				mDynamoDBServiceMessenger;

	/**
	 * Result of checkBTenable when the local binder arrives. The Messenger branch shows the
	 * location dialog only if this is true.
	 */
	private boolean					mBTEnable			   = false;

	/**
	 * When true, finishing a statistics round disconnects the headset. The background round posted
	 * from onStop sets it; onRestart and the timer round clear it.
	 */
	public boolean 					bIsToBack 			   = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Static objects are created only by the first activity of the process, and later
		// activities reuse them.
		if (mHandlerPolling == null)
		{
			new Logg();
			mHandlerPolling		= new Handler();
			mHandlerPolling.postDelayed(new RunPolling(), TIME_POLLING_ROUTINE);
		}
		if (mDataLoggingTimer == null)
		{
			mDataLoggingTimer  = new Timer();
			// Timer tasks run on the timer's own thread, not the main thread. _startDatalogging
			// and _CountUserModeInfo therefore send Messenger commands and change shared fields
			// from there.
			mDataLoggingTimer.schedule(new TimerTask()
			{
				@Override public void run()
				{
					// Clears the background flag of the activity that created the timer, so a
					// periodic round keeps the connection.
					bIsToBack = false;
					_startDatalogging();
				}
			}, TIME_POLLING_DATALOGGING, TIME_POLLING_DATALOGGING);
			mUserModeCountingTimer = new Timer();
			// Ticks once per second after a 1 s delay. Each tick is one unit in the use-time
			// counters kept by _CountUserModeInfo.
			mUserModeCountingTimer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					_CountUserModeInfo();
				}
			}, 1000, 1000);
			// The OTA state and the collected-key map are reset only when the timers are
			// recreated.
			mStateOTA 			= 0;
			mHaspMapHeadset 	= new HashMap<>();
		}
		// On API 23 and later this may open the system permission prompt; the answer arrives in
		// onRequestPermissionsResult.
		mIsPermissionOK			= checkPermissions();
		mContextMine   			= this;

		// Each activity gathers statistics into its own Headset object, which is inserted once all
		// 35 items have arrived.
		mHeadset   				= new Headset();
		application 			= (mApplication) this.getApplication();
		profileInfo 			= application.getProfileInfo();
		Logg.d1(TAG, "======> " + getLocalClassName());
		hideBottomUIMenu();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		hideBottomUIMenu();
		mActiveCount++;
		Logg.d1(TAG, "onStart(" + getLocalClassName() + ")!!!!" +
		 " " +
		 mBLEServiceBound + "/ " +
		 mDynamoDBServiceBound);
		// Each service is bound twice with the same connection object under two actions.
		// onServiceConnected tells the two returned binders apart by interface descriptor. When
		// the service is already bound, only this activity's callback Messenger is registered
		// again, so replies reach this instance.
		if (!mDynamoDBServiceBound)
		{
			Intent intent = new Intent(this, DynamoDBService.class);
			intent.setAction("ManageService");
			bindService(intent, mDynamoDBConnection, Context.BIND_AUTO_CREATE);

			intent = new Intent(this, DynamoDBService.class);
			intent.setAction("DataTransferService");
			bindService(intent, mDynamoDBConnection, Context.BIND_AUTO_CREATE);
		}
		else
			mDynamoDBService.registerCallback(mDynamoDBCallback);
		if (!mBLEServiceBound)
		{
			Intent intent = new Intent(this, BLEService.class);
			intent.setAction("ManageService");
			bindService(intent, mBLEConnection, Context.BIND_AUTO_CREATE);

			intent = new Intent(this, BLEService.class);
			intent.setAction("DataTransferService");
			bindService(intent, mBLEConnection, Context.BIND_AUTO_CREATE);
		}
		else
			mBLEManageService.registerCallback(mBLECallback);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Coming back to a stopped activity cancels a pending background disconnect, because
		// finished rounds and the 3 s delayed disconnect both check bIsToBack.
		bIsToBack = false;
		Logg.d1(TAG, "onRestart(" + getLocalClassName() + ")!!!!");
	}

	@Override protected void onPause() {
		super.onPause();
		Logg.d1(TAG, "onPause(" + getLocalClassName() + ")!!!!");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The count drops before the check, so the last activity to stop sees zero.
		mActiveCount--;
		long nowTick = Calendar.getInstance().getTime().getTime();
		if (mActiveCount <= 0)
		{
			if (mRemoteMic != null) {
				// Recording stops now, but the reference is cleared only after 1 second on this
				// thread's Handler. Until then the per-second counter still treats the mic as in
				// use.
				mRemoteMic.stopRecord();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override public void run() {
						mRemoteMic = null;
					}
				}, 1000);
			}
			// Example: if the app leaves the foreground at 0 s and again at 8 s, the second stop
			// is not saved, while a 12 s gap saves. The round posted here sets bIsToBack, so the
			// headset disconnects when it completes.
			if ((nowTick - mReStartTick) > 10000)
			{
				updateCustomization();
				mHandlerPolling.post(new RunDataloggingHeadset());
			}
			// The time is recorded whether or not saving ran, so rapid back-and-forth keeps
			// skipping the save.
			mReStartTick	= Calendar.getInstance().getTime().getTime();
		}
		Logg.d1(TAG, "onStop(" + getLocalClassName() + "): " + mActiveCount + "!!!!");
	}
	@Override
	protected void onDestroy()
	{
		Logg.d1(TAG, "<============ " +
		 getLocalClassName() +
		 "(" +
		 mBLEServiceBound +
		 "/ " +
		 mDynamoDBServiceBound +
		 ")");
		if (mDynamoDBServiceBound)
		{
			unbindService(mDynamoDBConnection);
			mDynamoDBServiceBound = false;
		}
		if (mBLEServiceBound)
		{
			unbindService(mBLEConnection);
			mBLEServiceBound = false;
		}
		// Timers are stopped only when no other activity is started, because they are shared, and
		// only once when several activities are destroyed then. The next onCreate recreates them.
		if ((mActiveCount <= 0) && (mDataLoggingTimer != null))
		{
			mDataLoggingTimer.cancel();
			mUserModeCountingTimer.cancel();
			mDataLoggingTimer = null;
			mUserModeCountingTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * An activity reused through FLAG_ACTIVITY_SINGLE_TOP gets the intent here instead of being
	 * created again. The callbacks are registered again so that replies reach this instance.
	 */
	@Override protected void onNewIntent(Intent intent)
	{
		Logg.d1(TAG, "onNewIntent(" + getLocalClassName() + ")!!!!!" +
		 " " + mBLEServiceBound + "/ " + mDynamoDBServiceBound + ")");
		if (mDynamoDBServiceBound)
			mDynamoDBService.registerCallback(mDynamoDBCallback);
		if (mBLEServiceBound)
			mBLEManageService.registerCallback(mBLECallback);
		super.onNewIntent(intent);
	}

	/**
	 * Reads the first size bytes as an unsigned big-endian value. Example: {0x01, 0x2C} with size
	 * 2 gives 300. With size 4 and the top bit set, the result wraps to a negative int.
	 */
	private int _byteArrayToInt(byte[] b, int size)
	{
		int value		   = 0;
		for (int i = 0; i < size; i++)
		{
			value		   = (value << 8) | (b[i]&0xFF);
		}
		return value;
	}

	/**
	 * Stamps the current customization with the time in whole seconds since the epoch, then writes
	 * it through customizationOperator. iCurrentMode must be a valid index into listCustomization.
	 */
	protected void saveCurrentCustomization()
	{
		if (listCustomization != null)
		{
			Customization customization	= listCustomization.get(profileInfo.iCurrentMode);
			Calendar calendar 			= Calendar.getInstance();
			int value 					= (int)(calendar.getTime().getTime() / 1000);
			customization.setTimeInterval(value);
			Logg.d1(TAG, "Save customization: " + customization.getMode_idx());
			customizationOperator.update(customization);
		}
	}

	/**
	 * Writes every customization through customizationOperator. Only the current one also gets a
	 * fresh timestamp in seconds.
	 */
	protected void updateCustomization()
	{
		if (listCustomization != null)
		{
			for (int i=0; i < listCustomization.size(); i++)
				if (i == profileInfo.iCurrentMode)
				{
					Customization customization	= listCustomization.get(profileInfo.iCurrentMode);
					Calendar calendar 			= Calendar.getInstance();
					int value 					= (int) (calendar.getTime().getTime() / 1000);
					customization.setTimeInterval(value);
					customizationOperator.update(customization);
					Logg.d1(TAG, "Save customization: " + customization.getMode_idx());
				}
				else
				{
					Customization customization	= listCustomization.get(i);
					customizationOperator.update(customization);
					Logg.d1(TAG, "Update customization to server: " + customization.getMode_idx());
				}
		}
	}

	/**
	 * Replaces the volOffset-th comma-separated field with volLevel. Example: input "3,5,7", level
	 * 9, offset 1. The loop moves iPosition1 to 2 and iPosition2 to 3, giving "3,9,7". Offset 0
	 * replaces the text before the first comma.
	 */
	private String _updateDataLoggingVolumeUsage(String input, int volLevel, int volOffset)
	{
		int iPosition1 = 0;
		int iPosition2 = input.indexOf(",");
		StringBuffer sb= new StringBuffer(input);

		int i = 0;
		while (i < volOffset)
		{
			iPosition1  = iPosition2 + 1;
			iPosition2  = input.indexOf(",", iPosition2 + 1);
			// No comma after this field means it is the last one, so it runs to the end of the
			// string.
			if(iPosition2 == -1)
				iPosition2  = input.length();
			i++;
		}
		sb.replace(iPosition1, iPosition2, String.valueOf(volLevel));
		return sb.toString();
	}

	/**
	 * Returns field volOffset as an int. That field must exist and be numeric, or split and
	 * parseInt throw.
	 */
	private int _fetchDataLoggingVolumeUsage(String input, int volOffset)
	{
		String[] split = input.split(",");
		return Integer.parseInt(split[volOffset]);
	}

	/**
	 * Splits a 10-byte block into five big-endian 16-bit values and writes them to fields
	 * volOffset to volOffset+4. Commands 16–18 (left) and 19–21 (right) use offsets 0, 5 and 10,
	 * so together they fill fields 0 to 14 of each stored string.
	 */
	private String _updateDataLoggingVolumesUsage(String input, byte[] volLevel, int volOffset)
	{
		String output;
		int iValue;
		iValue = _byteArrayToInt(Arrays.copyOfRange(volLevel, 0, 2), 2);
		output = _updateDataLoggingVolumeUsage(input,  iValue, volOffset);

		iValue = _byteArrayToInt(Arrays.copyOfRange(volLevel, 2, 4), 2);
		output = _updateDataLoggingVolumeUsage(output, iValue, volOffset + 1);

		iValue = _byteArrayToInt(Arrays.copyOfRange(volLevel, 4, 6), 2);
		output = _updateDataLoggingVolumeUsage(output, iValue, volOffset + 2);

		iValue = _byteArrayToInt(Arrays.copyOfRange(volLevel, 6, 8), 2);
		output = _updateDataLoggingVolumeUsage(output, iValue, volOffset + 3);

		iValue = _byteArrayToInt(Arrays.copyOfRange(volLevel, 8, 10), 2);
		output = _updateDataLoggingVolumeUsage(output, iValue, volOffset + 4);

		return  output;
	}

	/**
	 * Restarts the 10-second countdown before the volume counts as used. Each new volume reply
	 * restarts it, so only a level held about 10 s is counted.
	 */
	protected void setCountingVol(boolean isLeft)
	{
		if (isLeft)
			mVolLChangeCount = 10;
		else
			mVolRChangeCount = 10;
	}

	/**
	 * Runs once a second on the timer thread, and does nothing while paused or when there are no
	 * customizations. Each tick adds one to the current customization's counters: the volume
	 * histograms, then either remote-mic time or mode time. For modes other than mode_idx 0 and 1
	 * it also adds to beamforming, noise-reduction and location time.
	 */
	private void _CountUserModeInfo()
	{
		if (mIsCountingPause)
			return;
		if ((listCustomization == null) || (listCustomization.size() == 0))
			return;
		Customization customization = listCustomization.get(profileInfo.iCurrentMode);
		// Counts once when the countdown reaches 0, then falls to -1 and stays idle until
		// setCountingVol. The level picks the field: volume_l 4 increments field 4 of the left
		// string. A muted side counts nothing.
		if (mVolLChangeCount >= 0)
		{
			if (mVolLChangeCount == 0)
			{
				if (!customization.getVolume_l_mute())
				{
					int iValue = _fetchDataLoggingVolumeUsage(customization.getVolume_L_1_15(), customization.getVolume_l());
					iValue++;
					customization.setVolume_L_1_15(
						_updateDataLoggingVolumeUsage(
							customization.getVolume_L_1_15(), iValue, customization.getVolume_l()));
				}
			}
			mVolLChangeCount--;
		}
		if (mVolRChangeCount >= 0)
		{
			if (mVolRChangeCount == 0)
			{
				if (!customization.getVolume_r_mute())
				{
					int iValue = _fetchDataLoggingVolumeUsage(customization.getVolume_R_1_15(), customization.getVolume_r());
					iValue++;
					customization.setVolume_R_1_15(
							_updateDataLoggingVolumeUsage(
									customization.getVolume_R_1_15(), iValue, customization.getVolume_r()));
				}
			}
			mVolRChangeCount--;
		}
		// With the remote mic active, only its time grows; mode and feature counters are left
		// alone.
		if (mRemoteMic != null)
		{
			customization.setRemote_mic_use_time(customization.getRemote_mic_use_time() + 1);
			return;
		}
		customization.setMode_use_time(customization.getMode_use_time() + 1);
		int iMode = customization.getMode_idx();
		// Modes with index 0 or 1 count only mode time.
		if ((iMode == 0) || (iMode == 1))
			return;
		int iValue[] = new int[5];

		// Beamforming values 0, 1 and 2 map to the 360, 180 and adaptive counters. Any other value
		// counts nothing.
		switch (customization.getBeamforming())
		{
			case 0:
				customization.setBeamforming_360(customization.getBeamforming_360() + 1);
				iValue[0] = customization.getBeamforming_360();
				break;
			case 1:
				customization.setBeamforming_180(customization.getBeamforming_180() + 1);
				iValue[0] = customization.getBeamforming_180();
				break;
			case 2:
				customization.setBeamforming_adaptive(customization.getBeamforming_adaptive() + 1);
				iValue[0] = customization.getBeamforming_adaptive();
				break;
		}
		// Noise-reduction levels fall into buckets: 0–2 none, 3–5 light, 6–8 medium, 9–12 height.
		// Example: level 7 counts medium. A level above 12 counts nothing.
		int iLevel = customization.getNoise_reduction();
		if (iLevel <= 2)
		{
			customization.setNoise_reduction_none(customization.getNoise_reduction_none() + 1);
			iValue[1] = customization.getNoise_reduction_none();
		}
		else if (iLevel <= 5)
		{
			customization.setNoise_reduction_light(customization.getNoise_reduction_light() + 1);
			iValue[1] = customization.getNoise_reduction_light();
		}
		else if (iLevel <= 8)
		{
			customization.setNoise_reduction_medium(customization.getNoise_reduction_medium() + 1);
			iValue[1] = customization.getNoise_reduction_medium();
		}
		else if (iLevel <= 12)
		{
			customization.setNoise_reduction_height(customization.getNoise_reduction_height() + 1);
			iValue[1] = customization.getNoise_reduction_height();
		}
		if (mIsLocationOn)
		{
			customization.setLocation_use_time(customization.getLocation_use_time() + 1);
			iValue[2] = customization.getLocation_use_time();
		}
	}

	/**
	 * Requests 35 data-logging items, one per (command, item) pair, and the replies collect in
	 * mHaspMapHeadset. It is skipped while the OTA state is non-zero. writeBLECommand drops
	 * requests while disconnected, and then the round does not reach 35.
	 */
	private void _startDatalogging()
	{
		if (mStateOTA == 0)
		{
			// Clearing first discards keys left over from an earlier round that did not finish.
			mHaspMapHeadset.clear();
			Logg.d2(TAG, "Start Headset datalogging: " + mHaspMapHeadset.size());
			getDataLogging(0 , 0);
			getDataLogging(1 , 0);

			getDataLogging(2 , 0);
			getDataLogging(2 , 1);
			getDataLogging(3 , 0);
			getDataLogging(3 , 1);
			getDataLogging(3 , 2);
			getDataLogging(3 , 3);
			getDataLogging(3 , 4);
			getDataLogging(3 , 5);

			getDataLogging(4 , 0);

			getDataLogging(16, 0);
			getDataLogging(16, 1);
			getDataLogging(16, 2);
			getDataLogging(16, 3);
			getDataLogging(17, 0);
			getDataLogging(17, 1);
			getDataLogging(17, 2);
			getDataLogging(17, 3);
			getDataLogging(18, 0);
			getDataLogging(18, 1);
			getDataLogging(18, 2);
			getDataLogging(18, 3);
			getDataLogging(19, 0);
			getDataLogging(19, 1);
			getDataLogging(19, 2);
			getDataLogging(19, 3);
			getDataLogging(20, 0);
			getDataLogging(20, 1);
			getDataLogging(20, 2);
			getDataLogging(20, 3);
			getDataLogging(21, 0);
			getDataLogging(21, 1);
			getDataLogging(21, 2);
			getDataLogging(21, 3);
		}
	}

	/**
	 * Stores the current BLE address in profileInfo and in the person record matched by email. An
	 * empty string is stored when the service has no address.
	 */
	private void _saveProfileMac()
	{
		PersonOperator	personOperator = new PersonOperator(getApplicationContext());
		if (mBLEManageService.getBLEAddress() == null)
			profileInfo.strMac_address = new String();
		else
			profileInfo.strMac_address = mBLEManageService.getBLEAddress();
		boolean result = personOperator.updateForMacAddress(profileInfo.strMac_address, profileInfo.strEmail);
		Logg.d1(TAG,
		 "update profile: " +
		 profileInfo.strEmail +
		 "/ " +
		 profileInfo.strMac_address +
		 "/ " +
		 result);
	}

	/**
	 * Only MainActivity and BluetoothConnectFirstActivity require Bluetooth; other screens get
	 * true. When Bluetooth is off, it asks the system to enable it and returns false. The answer
	 * comes back under REQUEST_ENABLE_BT.
	 */
	private boolean checkBTenable()
	{
		if ((getLocalClassName().compareTo("MainActivity") != 0) &&
		 (getLocalClassName().compareTo("BluetoothConnectFirstActivity") != 0))
			return true;
		if (!mBLEManageService.isBluetoothEnable())
		{
			Intent intentStart = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(intentStart, REQUEST_ENABLE_BT);
			return false;
		}
		return true;
	}

	/**
	 * Applies to the same two screens only. Both the GPS and network providers must be enabled. If
	 * no LocationManager is available, it returns true.
	 */
	public boolean checkGPSenable()
	{
		if ((getLocalClassName().compareTo("MainActivity") != 0) &&
		 (getLocalClassName().compareTo("BluetoothConnectFirstActivity") != 0))
			return true;
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		if (lm != null)
			return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) &&
			 lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		return true;
	}

	/**
	 * Returns true before API 23, or once mIsPermissionOK is true. Otherwise it collects each
	 * listed permission not yet granted. If any are missing, it requests them all with request
	 * code 0 and returns false, leaving the outcome to onRequestPermissionsResult.
	 */
	private boolean checkPermissions()
	{
		ArrayList<String> requestPermissionsArray= new ArrayList<>();

		if (!mIsPermissionOK)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				if (checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					requestPermissionsArray.add(ACCESS_FINE_LOCATION);
				if (checkSelfPermission(ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					requestPermissionsArray.add(ACCESS_COARSE_LOCATION);
				if (checkSelfPermission(BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED)
					requestPermissionsArray.add(BLUETOOTH_ADMIN);
				if (checkSelfPermission(BLUETOOTH) != PackageManager.PERMISSION_GRANTED)
					requestPermissionsArray.add(BLUETOOTH);
				if (checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					requestPermissionsArray.add(READ_EXTERNAL_STORAGE);
				if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
					requestPermissionsArray.add(WRITE_EXTERNAL_STORAGE);
				if (checkSelfPermission(RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
					requestPermissionsArray.add(RECORD_AUDIO);
				if (checkSelfPermission(ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED)
					requestPermissionsArray.add(ACCESS_WIFI_STATE);
				if (checkSelfPermission(ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED)
					requestPermissionsArray.add(ACCESS_NETWORK_STATE);
				if (requestPermissionsArray.size() > 0)
				{
					String[] permissionsToRequest = requestPermissionsArray.toArray(new String[]{});
					if (permissionsToRequest != null)
					{
						Logg.i1(TAG, "Permission need confirm: " + permissionsToRequest.length);
						for (int i = 0; i < permissionsToRequest.length; i++)
							Logg.i1(TAG, "(" + i + "): " + permissionsToRequest[i]);
					}
					requestPermissions(permissionsToRequest, 0);
					return false;
				}
			}
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Logg.d2(TAG, "RequestCode: " + requestCode + "; ResultCode: " + resultCode);
		// Handles the return from the system screens this class opens.
		switch (requestCode)
		{
			case REQUEST_ENABLE_BT:
				// Refusing Bluetooth closes MainActivity. On BluetoothConnectFirstActivity it
				// opens LoginActivity and broadcasts EXITACTION.
				if (resultCode == RESULT_CANCELED)
				{
					hideBottomUIMenu();
					if (getLocalClassName().compareTo("MainActivity") == 0)
						finish();
					else if (getLocalClassName().compareTo("BluetoothConnectFirstActivity") == 0)
					{
						startActivityNotFinish(this, LoginActivity.class, 0);
						sendBroadcast(new Intent(EXITACTION));
					}
				}
				else
				{
					hideBottomUIMenu();
					// Bluetooth has turned on
					mBLEManageService.initBluetoothAdapter();
					mBLEManageService.setBLEConnection(profileInfo.strMac_address);
					if (!checkGPSenable())
						showAlarmGPS(getString(R.string.msg45));

				}
				break;
			case REQUEST_ENABLE_GPS:
				// A cancelled result re-checks location on the two screens that need it and shows
				// the dialog again while it is still off.
				if (resultCode == RESULT_CANCELED)
				{
					hideBottomUIMenu();
					if ((getLocalClassName().compareTo("MainActivity") == 0) ||
					 (getLocalClassName().compareTo("BluetoothConnectFirstActivity") == 0))
					{
						if (!checkGPSenable())
							showAlarmGPS(getString(R.string.msg45));
					}
				}
				else
					hideBottomUIMenu();
				break;
			// Back from the app details page: asks again for anything still missing.
			case REQUEST_ENABLE_PRMISSIONS:
				mIsPermissionOK = checkPermissions();
				break;
			default:
				break;
		}
	}

	/**
	 * Any denied entry clears mIsPermissionOK and shows a dialog that leads to app settings. An
	 * empty result array counts as all granted.
	 */
	@Override public void onRequestPermissionsResult(
	 int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Logg.d1(TAG, "-----------------------------------");
		for (String p : permissions)
			Logg.d1(TAG, "->" + p);

		mIsPermissionOK  = true;
		for (int r : grantResults)
		{
			Logg.d1(TAG, "=>" + r);
			if (r != PackageManager.PERMISSION_GRANTED)
			{
				mIsPermissionOK = false;
				break;
			}
		}
		if (!mIsPermissionOK)
			showAlarmPermission(getString(R.string.msg47));
	}

	/**
	 * Sends a command to the BLE service through its Messenger, but only while connected;
	 * otherwise the command is dropped without notice. The type becomes message.what and the bytes
	 * go in the bundle under PAYLOAD. General commands are logged in hex: bytes {0x0A, 0xFF} log
	 * as 0aff.
	 */
	private void writeBLECommand(int type, byte[] payload)
	{
		try
		{
			if (mBLEManageService.getBLEConnectionState() == BLEService.BLE_STATE_CONNECTED)
			{
				if (type == BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL)
				{
					if (payload == null)
						Logg.d1(TAG, "TX[" + type + "]: null");
					else
					{
						int iLen = payload.length;
						StringBuffer sb = new StringBuffer();
						for (byte b : payload)
							sb.append(String.format("%02x", b));
						Logg.d1(TAG, "TX[" + type+ "](" + iLen + "): " + sb);
					}
				}
				Message message = Message.obtain(null, type);
				Bundle bundle = new Bundle();
				bundle.putByteArray("PAYLOAD", payload);
				message.setData(bundle);
				mBLEManageServiceMessenger.send(message);
			}
		} catch (RemoteException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Receives both bindings of DynamoDBService. A binder with a null interface descriptor is cast
	 * to the local binder. One whose descriptor contains IMessenger is wrapped in a Messenger. The
	 * Messenger branch calls mDynamoDBService, so the local binding must connect first.
	 */
	private ServiceConnection mDynamoDBConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			try {
				String className = iBinder.getInterfaceDescriptor();
				Logg.d1(TAG, "DB onServiceConnected: " +
				 componentName.getClassName() +
				 "; " +
				 className);
				if (className == null)
				{
					DynamoDBService.LocalBinder binder	= (DynamoDBService.LocalBinder) iBinder;
					mDynamoDBService	  				= binder.getService();
					mDynamoDBServiceBound 				= true;
				}
				else if (className.contains("IMessenger"))
				{
					mDynamoDBServiceMessenger			= new Messenger(iBinder);
					mDynamoDBServiceBound 				= true;
					mDynamoDBService.registerCallback(mDynamoDBCallback);
					Operator.setDynamoDBService(mDynamoDBService);
				}
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		// Only the flag is cleared; the service and Messenger references stay set.
		@Override public void onServiceDisconnected(ComponentName componentName) {
			Logg.d1(TAG, "DB onServiceDisconnected" + componentName);
			mDynamoDBServiceBound = false;
		}
	};

	/**
	 * The same two-binder scheme, for BLEService.
	 */
	private ServiceConnection mBLEConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
			try {
				String className = iBinder.getInterfaceDescriptor();
				Logg.d1(TAG, "onServiceConnected: " +
				 componentName.getClassName() +
				 "; " +
				 className);
				if (className == null)
				{
					BLEService.LocalBinder binder	= (BLEService.LocalBinder) iBinder;
					mBLEManageService	  			= binder.getService();
					mBLEServiceBound 				= true;
					Logg.d1(TAG, "onServiceConnected: " + mBLEManageService.getID());
					// Bluetooth is checked as soon as the service object exists. The result
					// decides whether the Messenger branch checks location.
					mBTEnable = checkBTenable();
				}
				else if (className.contains("IMessenger"))
				{
					mBLEManageServiceMessenger		= new Messenger(iBinder);
					mBLEServiceBound 				= true;
					mBLEManageService.registerCallback(mBLECallback);
					// Subclasses are told only once both the service object and its Messenger are
					// ready.
					onConnectionService();
					if (mBTEnable)
						if (!checkGPSenable())
							showAlarmGPS(getString(R.string.msg45));
				}
			} catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}

		@Override public void onServiceDisconnected(ComponentName componentName) {
			Logg.d1(TAG, "onServiceDisconnected" + componentName);
			mBLEServiceBound = false;
		}
	};

	/**
	 * Finishes this activity and opens cls with CLEAR_TOP and SINGLE_TOP, so an existing cls
	 * instance is reused and the activities above it close. A non-zero deley delays both steps by
	 * that many ms on this thread's Handler.
	 */
	public void startActivity(final Context packageContext, final Class<?> cls, int deley)
	{
		Logg.d1(TAG, "startActivity ====> " + cls.getSimpleName());
		if (deley != 0)
		{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override public void run() {
					finish();
					Intent intent = new Intent();
					intent.setClass(packageContext, cls);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// This call resolves to Activity.startActivity(Intent), not to this overload.
					startActivity(intent);
				}
			}, deley);
		}
		else
		{
			finish();
			Intent intent = new Intent();
			intent.setClass(packageContext, cls);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Same as startActivity above, but this activity stays open.
	 */
	public void startActivityNotFinish(final Context packageContext, final Class<?> cls, int deley)
	{
		Logg.d1(TAG, "startActivityNotFinish ====> " + cls.getSimpleName());
		if (deley != 0)
		{
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override public void run() {
					Intent intent = new Intent();
					intent.setClass(packageContext, cls);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}, deley);
		}
		else
		{
			Intent intent = new Intent();
			intent.setClass(packageContext, cls);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	/**
	 * Created when the activity is constructed, so it runs on the main looper. msg.what selects
	 * general command replies, OTA replies or device events. Each branch updates shared state
	 * first, then calls the matching subclass hook.
	 */
	public class BLECallbackHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle data = msg.getData();
			if (data != null)
			{
				StringBuffer sbTemp;
				switch (msg.what)
				{
					// arg1 carries the assignment type, arg2 the command index, and RSP_DATA the
					// reply bytes.
					case BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL: // command response
						final byte cmdIndex   = (byte) msg.arg2;
						final byte assignmentType = (byte) msg.arg1;
						final byte dataBlock[]= data.getByteArray("RSP_DATA");
						sbTemp 				  = new StringBuffer();
						for (byte b : dataBlock)
							sbTemp.append(String.format("%02x", b));
						Logg.d2(TAG, "---BLECallbackHandler(" +
						 getLocalClassName() +
						 ")---:" + "\n0x" +
						 Integer.toHexString(assignmentType) +
						 ", 0x" +
						 Integer.toHexString(cmdIndex) +
						 ", " +
						 sbTemp);
						switch(cmdIndex)
						{
							case CmdSet.CMD_GENERAL_PRODUCT_INFO_IDX:
								Logg.d2(TAG, "Product ID : " + sbTemp);
								break;
							// Device volumes are one higher than stored ones; writeVol adds the 1
							// back. Both countdowns restart, so the new level is counted after 10
							// s. Replies with assignment type 1 are ignored.
							case CmdSet.CMD_GENERAL_VOLUME_IDX:
								if (listCustomization != null)
								{
									Customization customization = listCustomization.get(profileInfo.iCurrentMode);
									if (assignmentType != 0x01)
									{
										setCountingVol(true);
										setCountingVol(false);
										customization.setVolume_l(dataBlock[0] - 1);
										customization.setVolume_r(dataBlock[1] - 1);
									}
								}
								break;
							// Any mode reply resumes counting and cancels pending volume
							// countdowns.
							case CmdSet.CMD_GENERAL_MODE_IDX:
								mIsCountingPause = false;
								mVolLChangeCount = -1;
								mVolRChangeCount = -1;
								if (assignmentType != 1)
								{
									// Mode byte 1 selects the last customization and byte 0 the
									// one before it. With 10 entries that is index 9 and index 8.
									if (dataBlock[0] == 1)
									{
										if (listCustomization != null)
										{
											profileInfo.iCurrentMode = listCustomization.size() - 1;
											saveCurrentCustomization();
										}
									}
									else if (dataBlock[0] == 0)
									{
										if (listCustomization != null)
										{
											profileInfo.iCurrentMode = listCustomization.size() - 2;
											saveCurrentCustomization();
										}
									}
									else if ((dataBlock[0] == 2) || (dataBlock[0] == 3))
									{
										// Mode bytes 2 and 3 pause counting unless the remote mic
										// is in use.
										if (mRemoteMic == null)
											mIsCountingPause = true;
									}
									else if ((dataBlock[0] >= 4) && (dataBlock[0] <= 11))
									{
										// Bytes 4–11 pick the entry whose mode_idx plus 2 equals
										// the byte; byte 6 matches mode_idx 4. With no match the
										// index stays 0. This choice is not saved here.
										profileInfo.iCurrentMode = 0;
										if (listCustomization != null)
										{
											for (int i = 0; i < listCustomization.size(); i++)
											{
												Customization customization = listCustomization.get(i);
												if ((customization.getMode_idx()+2) == dataBlock[0])
												{
													profileInfo.iCurrentMode = i;
													break;
												}
											}
										}
									}
								}
								break;
							// dataBlock[0] is the command and dataBlock[1] the item, matching what
							// getDataLogging sent. Values start at byte 2 and are big-endian. Boot
							// count is 2 bytes; the other counters are 4.
							case CmdSet.CMD_GENERAL_DATA_LOGGING_IDX:
								switch (dataBlock[0])
								{
									case 0:
										mHeadset.setTotalUseTime(
										 _byteArrayToInt(Arrays.copyOfRange(dataBlock, 2, 6), 4));
										break;
									case 1:
										mHeadset.setNumber_of_boots(
										 _byteArrayToInt(Arrays.copyOfRange(dataBlock, 2, 4), 2));
										break;
									case 2:
										if (dataBlock[1] == 0)
											mHeadset.setMute_l_duration(
											 _byteArrayToInt(Arrays.copyOfRange(dataBlock, 2, 6), 4));
										else
											mHeadset.setMute_r_duration(
											 _byteArrayToInt(Arrays.copyOfRange(dataBlock, 2, 6), 4));
										break;
									case 3:
										switch (dataBlock[1])
										{
											case 0:
												mHeadset.setUse_time_quite(
												 _byteArrayToInt(Arrays.copyOfRange(dataBlock, 2, 6), 4));
												break;
											case 1:
												mHeadset.setUse_time_noisy(
												 _byteArrayToInt(Arrays.copyOfRange(dataBlock, 2, 6), 4));
												break;
											case 2:
												mHeadset.setUse_time_music_phone(
												 _byteArrayToInt(Arrays.copyOfRange(dataBlock, 2, 6), 4));
												break;
											case 3:
												mHeadset.setUse_time_user(
												 _byteArrayToInt(Arrays.copyOfRange(dataBlock, 2, 6), 4));
												break;
											case 4:
												mHeadset.setUse_time_in_ear_detection(
												 _byteArrayToInt(Arrays.copyOfRange(dataBlock, 2, 6), 4));
												break;
											case 5:
												mHeadset.setUse_time_music_mixer(
												 _byteArrayToInt(Arrays.copyOfRange(dataBlock, 2, 6), 4));
												break;
										}
										break;
									case 4:
										mHeadset.setPower_time(
										 _byteArrayToInt(Arrays.copyOfRange(dataBlock, 2, 6), 4));
										break;
									// Commands 16–21 carry ten bytes, five 16-bit values; see
									// _updateDataLoggingVolumesUsage.
									case 16:
										switch (dataBlock[1])
										{
											case 0:
												mHeadset.setVolume_l_quiet(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_quiet(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 0));
												break;
											case 1:
												mHeadset.setVolume_l_noisy(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_noisy(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 0));
												break;
											case 2:
												mHeadset.setVolume_l_music_phone(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_music_phone(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 0));
												break;
											case 3:
												mHeadset.setVolume_l_user(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_user(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 0));
												break;
										}
										break;
									case 17:
										switch (dataBlock[1])
										{
											case 0:
												mHeadset.setVolume_l_quiet(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_quiet(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 5));
												break;
											case 1:
												mHeadset.setVolume_l_noisy(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_noisy(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 5));
												break;
											case 2:
												mHeadset.setVolume_l_music_phone(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_music_phone(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 5));
												break;
											case 3:
												mHeadset.setVolume_l_user(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_user(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 5));
												break;
										}
										break;
									case 18:
										switch (dataBlock[1])
										{
											case 0:
												mHeadset.setVolume_l_quiet(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_quiet(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 10));
												break;
											case 1:
												mHeadset.setVolume_l_noisy(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_noisy(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 10));
												break;
											case 2:
												mHeadset.setVolume_l_music_phone(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_music_phone(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 10));
												break;
											case 3:
												mHeadset.setVolume_l_user(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_l_user(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 10));
												break;
										}
										break;
									case 19:
										switch (dataBlock[1])
										{
											case 0:
												mHeadset.setVolume_r_quiet(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_quiet(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 0));
												break;
											case 1:
												mHeadset.setVolume_r_noisy(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_noisy(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 0));
												break;
											case 2:
												mHeadset.setVolume_r_music_phone(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_music_phone(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 0));
												break;
											case 3:
												mHeadset.setVolume_r_user(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_user(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 0));
												break;
										}
										break;
									case 20:
										switch (dataBlock[1])
										{
											case 0:
												mHeadset.setVolume_r_quiet(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_quiet(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 5));
												break;
											case 1:
												mHeadset.setVolume_r_noisy(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_noisy(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 5));
												break;
											case 2:
												mHeadset.setVolume_r_music_phone(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_music_phone(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 5));
												break;
											case 3:
												mHeadset.setVolume_r_user(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_user(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 5));
												break;
										}
										break;
									case 21:
										switch (dataBlock[1])
										{
											case 0:
												mHeadset.setVolume_r_quiet(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_quiet(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 10));
												break;
											case 1:
												mHeadset.setVolume_r_noisy(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_noisy(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 10));
												break;
											case 2:
												mHeadset.setVolume_r_music_phone(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_music_phone(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 10));
												break;
											case 3:
												mHeadset.setVolume_r_user(
												 _updateDataLoggingVolumesUsage(
												  mHeadset.getVolume_r_user(),
												  Arrays.copyOfRange(dataBlock, 2, 12), 10));
												break;
										}
										break;
								}
								// The key is command<<8 | item, so command 17, item 2 gives 4354.
								// Replies that match no case above still add a key.
								mHaspMapHeadset.put(_byteArrayToInt(Arrays.copyOfRange(dataBlock, 0, 2), 2), true);
								Logg.d1(TAG, "Headset data count: " + mHaspMapHeadset.size());
								// 35 equals the number of requests _startDatalogging sends, so the
								// record is inserted once every item has answered.
								if (mHaspMapHeadset.size() >= 35)
								{
									mHeadset.setEmail(profileInfo.strEmail);
									int iValue = (int) (Calendar.getInstance().getTime().getTime() / 1000);
									mHeadset.setTimeInterval(iValue);
									HeadsetOperator operator = new HeadsetOperator(mContextMine);
									operator.insert(mHeadset);
									mHaspMapHeadset.clear();
									// In a background round the headset is disconnected after
									// storing. If commands are still queued, it waits 3 s and
									// checks bIsToBack again, since onRestart may have cleared it.
									if (bIsToBack) {
										if (mBLEManageService.getmTxQueueSize() > 0) {
											Handler handler = new Handler();
											handler.postDelayed(new Runnable() {
												@Override public void run() {
													if (bIsToBack) {
														mBLEManageService.setBLEDisableConnecting();
														mBLEManageService.setBLEDisconnection();
													}
												}
											}, 3000);
										} else {
											mBLEManageService.setBLEDisableConnecting();
											mBLEManageService.setBLEDisconnection();
										}
									}
								}
								break;
						}
						// Called for every general reply, including those not handled above.
						onCallbackGeneralService(msg);
						break;
					case BLEService.BLE_SERVICE_TRANS_TYPE_OTA: // firmware upgrade response
						// The state byte controls whether later statistics rounds run.
						if (msg.arg2 == CmdSet.CMD_OTA_STATE_IDX)
						{
							mStateOTA = msg.getData().getByteArray("RSP_DATA")[0];
							Logg.d1(TAG, "OTA status: " + mStateOTA);
						}
						onCallbackOTAService(msg);
						break;
					case BLEService.BLE_SERVICE_TRANS_TYPE_MISC: // device event
						switch (msg.arg1)
						{
							case BLEService.RSP_MISC_ID_CONNECTTION: // connection state change
								// On disconnect, counting pauses and the remote mic stops. The
								// user is then sent to DisconnectActivity if an activity is
								// visible and it is none of the five listed screens. MainActivity
								// stays beneath it; other screens finish. The current
								// customization is saved after the navigation starts.
								if (msg.arg2 == BLEService.BLE_STATE_DISCONNECTED)
								{
									Logg.d1(TAG, "---Device disconnect---");
									mStateOTA 		   = 0;
									mIsCountingPause   = true;
									if (mRemoteMic != null)
									{
										mRemoteMic.stopRecord();
										Handler handler = new Handler();
										handler.postDelayed(new Runnable()
										{
											@Override
											public void run()
											{
												mRemoteMic = null;
											}
										}, 1000);
									}
									String sLocalClassName = getLocalClassName();
									if ((mActiveCount > 0) &&
									 (sLocalClassName.compareTo("BluetoothSettingActivity") != 0) &&
									 (sLocalClassName.compareTo("BluetoothConnectFirstActivity") != 0) &&
									 (sLocalClassName.compareTo("BluetoothConnectingActivity") != 0) &&
									 (sLocalClassName.compareTo("FwUpdateActivity") != 0) &&
									 (sLocalClassName.compareTo("LoginActivity") != 0))
									{
										if (sLocalClassName.compareTo("MainActivity") == 0)
											startActivityNotFinish(ServiceActivity.this, DisconnectActivity.class, 0);
										else
											startActivity(ServiceActivity.this, DisconnectActivity.class, 0);
										saveCurrentCustomization();
									}
								}
								else
								{
									Logg.d1(TAG, "---Device connect---");
									// On connect, the MAC is stored and product info, battery,
									// firmware and DSP versions are requested. Their replies come
									// back through this handler.
									_saveProfileMac();
									getProductInfo();
									getBatteryCapacity();
									getFWVersion();
									getDSPVersion();
									mIsCountingPause = false;
								}
								break;
							case BLEService.RSP_MISC_ID_FW_VERSION:
							{
								profileInfo.strSoftware = new String(msg.getData()
								 .getByteArray("RSP_DATA"));
								// A version such as "1.2.10" becomes "010210" and then 10210, so
								// versions compare as integers. Fewer than three parts leaves
								// iSoftwareDevice unchanged, and a non-numeric part throws
								// NumberFormatException.
								String[] arrStr			= profileInfo.strSoftware.split("\\.");
								if (arrStr.length >= 3)
									profileInfo.iSoftwareDevice = Integer.valueOf(String.format(
									 "%02d%02d%02d",
									 Integer.valueOf(arrStr[0]),
									 Integer.valueOf(arrStr[1]),
									 Integer.valueOf(arrStr[2])));
								break;
							}
							case BLEService.RSP_MISC_ID_DSP_VERSION:
								profileInfo.strHardware = new String(msg.getData()
								 .getByteArray("RSP_DATA"));
								break;
							case BLEService.RSP_MISC_ID_BT_DEVICE:
								_saveProfileMac();
								break;
						}
						onCallbackMiscService(msg);
						break;
				}
			}
			super.handleMessage(msg);
		}
	}


	/**
	 * Logs a loaded Person or Customization read from the bundle key DataTransferService, then
	 * passes every message to onCallbackDynamoDBService.
	 */
	public class DynamoDBCallbackHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			Logg.d2(TAG,
			 "---DynamoDBCallbackHandler---: \nType: 0x" +
			 Integer.toHexString(msg.what) +
			 "\tResult: 0x" +
			 Integer.toHexString(msg.arg1));
			Bundle bundle			= msg.getData();
			Serializable object = bundle.getSerializable("DataTransferService");
			switch (msg.what)
			{
				case DynamoDBService.DYNAMODB_TABLE_TYPE_USERTABLE:
					if (msg.arg1 == DynamoDBService.DYNAMODB_LOAD_RESULT_OK)
					{
						Person person = (Person) object;
						Logg.d2(TAG,
						 "Load Person\nEmail: " + person.getEmail() + "; birthday: " + person.getBirthday());
					}
					break;
				case DynamoDBService.DYNAMODB_TABLE_TYPE_CUSTOMIZATION:
					if (msg.arg1 == DynamoDBService.DYNAMODB_LOAD_RESULT_OK)
					{
						Customization customization = (Customization) object;
						Logg.d2(TAG,
						 "Load Customization\nEmail: " +
						 customization.getEmail() +
						 "; mode: " +
						 customization.getMode_idx() +
						 "; time: " +
						 customization.getTimeInterval());
					}
					break;
				default:
					break;
			}
			onCallbackDynamoDBService(msg);
			super.handleMessage(msg);
		}
	}

	/**
	 * These Messengers are registered with the services so that replies reach the handlers above.
	 */
	private final Messenger mBLECallback = new Messenger(new BLECallbackHandler());
	final	   Messenger mDynamoDBCallback = new Messenger(new DynamoDBCallbackHandler());
	/**
	 * Device queries carry only the event id as payload; the replies arrive as MISC messages.
	 */
	protected void getFWVersion()
	{
		byte payload[] = {BLEService.RSP_MISC_ID_FW_VERSION};
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_MISC, payload);
	}
	protected void getDSPVersion()
	{
		byte payload[] = {BLEService.RSP_MISC_ID_DSP_VERSION};
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_MISC, payload);
	}
	protected void getBatteryCapacity()
	{
		byte payload[] = {BLEService.RSP_MISC_ID_BATTERY};
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_MISC, payload);
	}
	/**
	 * In these writers, parameter bytes start at index 3 of the array from CmdSet.getCmd. Volumes
	 * go out one higher than stored: stored 4 is sent as 5.
	 */
	protected void writeVol(int volL, int volR)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_VOLUME_IDX, 2, true);
		payload[3] = (byte) (volL + 1);
		payload[4] = (byte) (volR + 1);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	/**
	 * The mode byte is sent unchanged. The reply is decoded in the mode case of
	 * BLECallbackHandler.
	 */
	protected void writeMode(int mode)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_MODE_IDX, 1, true);
		payload[3] = (byte) (mode);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	/**
	 * Each flag is sent as 1 when true and 0 when false, left side first.
	 */
	protected void writeMute(boolean enableL, boolean enableR)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_MUTE_IDX, 2, true);
		if (!enableL)
			payload[3] = (byte) 0x00;
		else
			payload[3] = (byte) 0x01;
		if (!enableR)
			payload[4] = (byte) 0x00;
		else
			payload[4] = (byte) 0x01;
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void writeDefaultMute(boolean enableL, boolean enableR)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_DEFAULT_MUTE_IDX, 2, true);
		if (!enableL)
			payload[3] = (byte) 0x00;
		else
			payload[3] = (byte) 0x01;
		if (!enableR)
			payload[4] = (byte) 0x00;
		else
			payload[4] = (byte) 0x01;
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void writeMixerSwitch(boolean enable)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_MIXER_IDX, 1, true);
		if (!enable)
			payload[3] = (byte) 0x00;
		else
			payload[3] = (byte) 0x01;
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void writeMixerRatio(int ratioL, int ratioR)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_MIXER_RATIO_IDX, 2, true);
		payload[3] = (byte) (ratioL);
		payload[4] = (byte) (ratioR);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void writeInEarDetect(boolean enable)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_IN_EAR_DETECTION_IDX, 1, true);
		if (!enable)
			payload[3] = (byte) 0x00;
		else
			payload[3] = (byte) 0x01;
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	/**
	 * Maps a 0–12 level onto device levels 0–3 by dividing by 3, and clamps any result above 3.
	 * Example: 7 sends 2; 13 becomes 9 and sends 3.
	 */
	protected void writeNoiseReduction(int mode)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_NOISE_REDUCTION_IDX, 2, true);
		payload[3] = (byte) (0x04);
		// the headset takes at most level 3
		if (mode / 3 > 3)
			mode 	   = 9;
		payload[4] = (byte) (mode / 3);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	/**
	 * Both values must be in 0–12; otherwise nothing is sent.
	 */
	protected void writeFreqAdjust(int bass, int treble)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_FREQ_ADJUST_IDX, 3, true);
		payload[3] = (byte) (0x04);
		if ((bass >= 0) && (bass <= 12) && (treble >= 0) && (treble <= 12))
		{
			payload[4] = (byte) (bass);
			payload[5] = (byte) (treble);
			writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
		}
	}
	/**
	 * Only modes 0–2 are sent; other values send nothing.
	 */
	protected void writeBeamform(int mode)
	{
		byte payload[]=CmdSet.getCmd(CmdSet.CMD_GENERAL_BEAMFORM_IDX, 2, true);
		payload[3]=(byte)(0x04);
		if (mode >= 0 && mode <= 2)
		{
			payload[4] = (byte)(mode);
			writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL, payload);
		}
	}
	/**
	 * Needs exactly 8 values. Each is cast to a byte, so only its low 8 bits are sent.
	 */
	protected void writeAudiogram(int[] data)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_AUDIOGRAM_IDX, 8, true);
		if (data.length == 8)
		{
			for (int i = 0; i < 8; i++)
				payload[i + 3] = (byte) data[i];
			writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
		}
	}
	protected void writeDataPattern(int pattern)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_DATA_PATTERN_IDX, 1, true);
		if (pattern >= 0 && pattern <= 1)
		{
			payload[3] = (byte) (pattern);
			writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
		}
	}
	/**
	 * Writes each short big-endian, ByteBuffer's default order, after the command and item bytes.
	 * Example: {0x0102, 0x0304} adds 01 02 03 04 from index 5.
	 */
	protected void writeDataLogging(int cmd, int itemIndex, short[] par)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_DATA_LOGGING_IDX, 2 + par.length*2, true);
		payload[3] = (byte) cmd;
		payload[4] = (byte) itemIndex;
		ByteBuffer byteBuffer = ByteBuffer.allocate(par.length * 2);
		for (short s :  par)
			byteBuffer.putShort(s);
		for (int i=0; i<byteBuffer.array().length; i++)
			payload[i+5] = byteBuffer.get(i);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	/**
	 * Same layout for a single short, high byte first.
	 */
	protected void writeDataLogging(int cmd, int itemIndex, short par)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_DATA_LOGGING_IDX, 2+2, true);
		payload[3] = (byte) cmd;
		payload[4] = (byte) itemIndex;
		payload[5] = (byte) ((par >> 8) & 0xFF);
		payload[6] = (byte) ((par & 0X00FF));
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	/**
	 * Four bytes, most significant first: 0x01020304 sends 01 02 03 04.
	 */
	protected void writeDataLogging(int cmd, int itemIndex, int par)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_DATA_LOGGING_IDX, 2+4, true);
		payload[3] = (byte) cmd;
		payload[4] = (byte) itemIndex;
		payload[5] = (byte) ((par >> 24) & 0xFF);
		payload[6] = (byte) ((par >> 16) & 0xFF);
		payload[7] = (byte) ((par >>  8) & 0xFF);
		payload[8] = (byte) ((par & 0X000000FF));
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	/**
	 * Only modes 0–3 are sent.
	 */
	protected void writeSaveSetting(int mode)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_SAVE_SETTING_IDX, 1, true);
		if (mode >= 0 && mode <= 3)
		{
			payload[3] = (byte) (mode);
			writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
		}
	}
	protected void getProductInfo()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_PRODUCT_INFO_IDX, 0, false);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void getVolume()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_VOLUME_IDX, 0, false);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void getMute()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_MUTE_IDX, 0, false);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void getMode()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_MODE_IDX, 0, false);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void getDefaultMute()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_DEFAULT_MUTE_IDX, 0, false);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void getMixerSwitch()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_MIXER_IDX, 0, false);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void getMixerRatio()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_MIXER_RATIO_IDX, 0, false);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void getInEarDetection()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_IN_EAR_DETECTION_IDX, 0, false);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void getNoiseReduction()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_NOISE_REDUCTION_IDX, 1, false);
		payload[3] = 0x04;
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void getFrequencyAdjust()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_FREQ_ADJUST_IDX, 1, false);
		payload[3] = (byte) (0x04);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	protected void getBeamform()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_BEAMFORM_IDX, 0, false);
		payload[3] = (byte) (0x04);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}
	/**
	 * Requests one statistics item. The reply repeats command and item in its first two bytes,
	 * which form the key in mHaspMapHeadset.
	 */
	protected void getDataLogging(int cmd, int itemIndex)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_GENERAL_DATA_LOGGING_IDX, 2, false);
		payload[3] = (byte) cmd;
		payload[4] = (byte) itemIndex;
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_GENERAL,  payload);
	}

	/**
	 * Sends the code id, then the image length as four big-endian bytes: len 70000 (0x00011170)
	 * sends 00 01 11 70.
	 */
	protected void writeOTAStart(int codeID, int len)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_OTA_START_IDX, 5, true);
		payload[3] = (byte) codeID;
		payload[4] = (byte) (len>>24);
		payload[5] = (byte) (len>>16);
		payload[6] = (byte) (len>>8);
		payload[7] = (byte) (len);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_OTA,  payload);
	}

	/**
	 * Copies the chunk right after the header; the chunk length sets the payload length.
	 */
	protected void writeOTATransfer(byte[] fw)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_OTA_TRANSFER_IDX, fw.length, true);
		System.arraycopy(fw, 0, payload, 3, fw.length);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_OTA,  payload);
	}

	/**
	 * Unlike the other multi-byte fields, the CRC goes low byte first: 0x1234 sends 34 12.
	 */
	protected void writeOTAEnd(int CRC)
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_OTA_END_IDX, 2, true);
		payload[4] = (byte) (CRC >> 8);
		payload[3] = (byte) (CRC);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_OTA,  payload);
	}

	/**
	 * The reply sets mStateOTA in BLECallbackHandler.
	 */
	protected void getOTAState()
	{
		byte payload[] = CmdSet.getCmd(CmdSet.CMD_OTA_STATE_IDX, 0, false);
		writeBLECommand(BLEService.BLE_SERVICE_TRANS_TYPE_OTA,  payload);
	}

	/**
	 * Asks for the battery level and reposts itself every 5 minutes on the static handler, so the
	 * chain keeps running once started.
	 */
	private class RunPolling implements Runnable
	{
		@Override public void run() {
			getBatteryCapacity();
			mHandlerPolling.postDelayed(new RunPolling(), TIME_POLLING_ROUTINE);
		}
	}

	/**
	 * Posted from onStop when the app leaves the foreground. Setting bIsToBack makes the finished
	 * round disconnect the headset.
	 */
	private class RunDataloggingHeadset implements Runnable
	{
		@Override public void run() {
			bIsToBack = true;
			_startDatalogging();
		}
	}

	/**
	 * On API 12–18 it passes View.GONE as the visibility flags. On KitKat and later it hides the
	 * navigation bar in sticky immersive mode, so the bar hides again after a swipe shows it.
	 * Called again after dialogs and system screens return.
	 */
	protected void hideBottomUIMenu() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.GONE);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	/**
	 * Like hideBottomUIMenu, but on KitKat and later it sets the flags through the window
	 * attributes with non-sticky immersive mode.
	 */
	protected void hideBottomUIMenuFull() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
			getWindow().getDecorView().setSystemUiVisibility(View.GONE);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			Window _window = getWindow();
			WindowManager.LayoutParams params = _window.getAttributes();
			params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE;
			_window.setAttributes(params);
		}
	}

	/**
	 * The message area is one fifth of the screen height: 384 px on a 1920 px display. No closes
	 * the dialog and hides the navigation bar again; Yes opens system settings.
	 */
	protected void showAlarmTwoButton(String strMsg) {
		final AlertDialog.Builder builder	= new AlertDialog.Builder(this, R.style.theme_dialog);
		final AlertDialog  alertDialog 		= builder.create();
		View layout 						= LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog_two_btn, null);
		final TextView DialogTVMessage		= layout.findViewById(R.id.DialogTVMessage);
		DisplayMetrics metrics				= new DisplayMetrics();
		ServiceActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LinearLayout.LayoutParams overlayParams= new LinearLayout.LayoutParams(
		 LinearLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels / 5);
		DialogTVMessage.setLayoutParams(overlayParams);
		DialogTVMessage.setText(strMsg);
		Button DialogBtnNo = layout.findViewById(R.id.DialogBtnNo);
		DialogBtnNo.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				alertDialog.cancel();
				hideBottomUIMenu();
			}});
		Button DialogBtnYes	= layout.findViewById(R.id.DialogBtnYes);
		DialogBtnYes.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				alertDialog.cancel();
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivity(intent);
			}});
		alertDialog.setView(layout);
		alertDialog.show();
	}

	/**
	 * Same sizing, with one OK button that closes the dialog and hides the navigation bar again.
	 */
	protected void showAlarmOneButton(String strMsg) {
		final AlertDialog.Builder builder	= new AlertDialog.Builder(this, R.style.theme_dialog);
		final AlertDialog  alertDialog 		= builder.create();
		View layout 						= LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog_one_btn, null);
		final TextView DialogTVMessage		= layout.findViewById(R.id.DialogTVMessage);
		DisplayMetrics metrics				= new DisplayMetrics();
		ServiceActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LinearLayout.LayoutParams overlayParams= new LinearLayout.LayoutParams(
		 LinearLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels / 5);
		DialogTVMessage.setLayoutParams(overlayParams);
		DialogTVMessage.setText(strMsg);
		Button DialogBtnOk = layout.findViewById(R.id.DialogBtnOk);
		DialogBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				alertDialog.cancel();
				hideBottomUIMenu();
			}});
		alertDialog.setView(layout);
		alertDialog.show();
	}

	/**
	 * Back is swallowed, so the user must pick a button. No on BluetoothConnectFirstActivity goes
	 * to the home screen and leaves the dialog open; elsewhere it closes the dialog and finishes.
	 * Setting opens location settings under REQUEST_ENABLE_GPS, which re-checks on return.
	 */
	protected void showAlarmGPS(String strMsg)
	{
		final AlertDialog.Builder builder	= new AlertDialog.Builder(this, R.style.theme_dialog);
		final AlertDialog  alertDialog 		= builder.create();
		View layout 						= LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog_two_btn, null);
		final TextView DialogTVMessage		= layout.findViewById(R.id.DialogTVMessage);
		DisplayMetrics metrics				= new DisplayMetrics();
		ServiceActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		LinearLayout.LayoutParams overlayParams= new LinearLayout.LayoutParams(
		 LinearLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels / 5);
		DialogTVMessage.setLayoutParams(overlayParams);
		DialogTVMessage.setText(strMsg);
		Button DialogBtnNo = layout.findViewById(R.id.DialogBtnNo);
		DialogBtnNo.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				if (getLocalClassName().compareTo("BluetoothConnectFirstActivity") == 0)
				{
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addCategory(Intent.CATEGORY_HOME);
					startActivity(intent);
		    	}
				else
				{
				alertDialog.cancel();
	    		finish();
				}
			}});
		Button DialogBtnYes	= layout.findViewById(R.id.DialogBtnYes);
		DialogBtnYes.setText(getString(R.string.Setting));
		DialogBtnYes.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view)
			{
				alertDialog.cancel();
				Intent enableGpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(enableGpsIntent, REQUEST_ENABLE_GPS);
			}});
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override  public boolean onKey(DialogInterface arg0, int keyCode,
			 KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
				{
					return true;
				}
				return false;
			}
		});
		alertDialog.setView(layout);
		alertDialog.show();
	}

	/**
	 * OK opens this app's details page under REQUEST_ENABLE_PRMISSIONS. On return,
	 * onActivityResult calls checkPermissions again.
	 */
	protected void showAlarmPermission(String strMsg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_Light_Dialog_Alert);
		builder.setTitle(strMsg);
		builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
				localIntent.setData(Uri.fromParts("package", getPackageName(), null));
				startActivityForResult(localIntent, REQUEST_ENABLE_PRMISSIONS);
			}
		}).show();
	}
	/**
	 * Called once the BLE Messenger is bound, so subclasses can start sending commands.
	 */
	protected abstract void onConnectionService();
	/**
	 * Each callback hook gets the message after this class has handled it.
	 */
	protected abstract void onCallbackDynamoDBService(Message msg);
	protected abstract void onCallbackGeneralService(Message msg);
	protected abstract void onCallbackOTAService(Message msg);
	protected abstract void onCallbackMiscService(Message msg);
}
