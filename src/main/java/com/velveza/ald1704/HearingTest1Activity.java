/*
 * Runs the first screen of a hearing test. Each onStart plays a sample sound and keeps the left
 * and right ear buttons disabled until the sample's stop callback re-enables them through the
 * handler. When the MaxSystemVolumn flag is set, the music volume is raised a second after
 * onStart. Picking an ear resets the channel fields of the shared SelfTestingParameters and opens
 * HearingTest2Activity. Cancel or Skip asks for confirmation, and Yes restores the saved volume
 * and returns to a screen chosen by the ACTIVITY_TAG extra. At creation it also queries connected
 * A2DP devices for a fixed name fragment, but only logs when none matches.
 */
package com.velveza.ald1704;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.selfTesting.PlayThread;
import com.velveza.ald1704.selfTesting.SelfTestingParameters;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Registers itself as click listener, touch listener and PlayThread stop listener, so those three
 * callbacks below all arrive on this one instance.
 */
public class HearingTest1Activity extends ServiceActivity implements View.OnClickListener, PlayThread.StopPlaySoundListerer, View.OnTouchListener
{
	private Context context;
	private ImageButton IBtnTitleBack, IBtnTitleCancel;
	private TextView TVEarL, TVEarR, TVHearingTestNote, TVTitle;
	private Button BtnEarL, BtnEarR, BtnSkip;
	/**
	 * Must run right after setContentView and before init, setOnListener and setFont, which all
	 * dereference these view fields.
	 */
	private void findViewId()
	{			   
		TVTitle = findViewById(R.id.TVTitle); 
	    IBtnTitleBack = findViewById(R.id.IBtnTitleBack); 
	    IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel); 
		TVEarL = findViewById(R.id.TVEarL); 
		TVEarR = findViewById(R.id.TVEarR);
		TVHearingTestNote = findViewById(R.id.TVHearingTestNote); 
		BtnEarL = findViewById(R.id.BtnEarL);
		BtnEarR = findViewById(R.id.BtnEarR);
		BtnSkip = findViewById(R.id.BtnSkip);
	}

	
	/**
	 * Obtained from the application in init; this screen writes device, profile and ear-choice
	 * fields into it and reads the volume flag and audio gain from it.
	 */
	private SelfTestingParameters selfTestingParameters;
	private PlayThread playThread;
	private Typeface fontType;
	/**
	 * Tag of the screen that opened this one. It decides whether Cancel or Skip is shown and where
	 * the dialogs navigate; it is passed unchanged to HearingTest2Activity.
	 */
	private int iActivityTag;
		  
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hearing_test1);		
		
		// The starting intent must carry an extras bundle. getInt yields 0 when the key is absent,
		// which matches none of the Common tags tested here, so both dialogs fall through to their
		// MainActivity branch.
		iActivityTag = this.getIntent().getExtras().getInt("ACTIVITY_TAG"); //ModesActivity 108
		
		// Order matters: the tag is read first because init branches on it, and setFont runs after
		// init because it reads profileInfo, which init assigns.
		findViewId();
		init();
		setOnListener();		
		setFont();
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The proxy arrives asynchronously in serviceListener.onServiceConnected, which closes it
		// again after one check.
		mBluetoothAdapter.getProfileProxy(this, serviceListener, BluetoothProfile.A2DP);
	}
		 	 
	 @Override
     protected void onStart()
	 {
	    super.onStart();
	    
	    // Posted on hTest1ActivityHandle, whose queue onDestroy clears, so a screen left within the
	    // first second does not raise the volume afterwards.
	    hTest1ActivityHandle.postDelayed(new Runnable()
	    {			
			@Override
			public void run()
			{				
				// The volume in use is saved before the stream is raised, once per screen: a later
				// onStart finds it already raised and keeps the saved value. The Yes button in
				// createDialogTwoBtn writes this saved value back, but only when MaxSystemVolumn
				// is set.
				if(selfTestingParameters.MaxSystemVolumn)
				{
					if(audiomanager == null)
					{
						audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						selfTestingParameters.Current_Volume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC); //current volumn 
					}
			        audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, 100, 0); //set volumn to maximum
				}
			}
		}, 1000);    		    	
 
	    // The restarted sample disables the ear buttons again until it ends.
	    BtnEarL.setEnabled(false);
	    BtnEarR.setEnabled(false);
	    // Restarts the sample on every onStart, including a return from HearingTest2Activity, so
	    // the ear buttons stay disabled until it ends.
	    playSound();
	 }
	 
	 @Override
     protected void onDestroy()
	 { 		
        super.onDestroy();
        // The sample stops with the screen.
        if(playThread != null)
            playThread.stopp();
        hTest1ActivityHandle.removeCallbacksAndMessages(null);
	 }     

	/**
	 * Fills the shared test parameters from the build and the user profile and sets which title
	 * controls are visible. Opened from the start note (HEARING_TEST_NOTE), the screen shows the
	 * underlined Skip link and hides Cancel; any other tag gets the reverse.
	 */
	private void init()
	{
		super.application = (mApplication) this.getApplication();
		super.profileInfo = super.application.getProfileInfo();	
		
		TVTitle.setTextColor(Color.argb(0xff, 0xff, 0xff, 0xff));
		TVTitle.setText(this.getString(R.string.HearingTest));
		IBtnTitleBack.setVisibility(View.INVISIBLE);
		IBtnTitleCancel.setImageResource(R.drawable.icon_cancel);
				
		BtnEarL.setEnabled(false);
		BtnEarR.setEnabled(false);
		
		BtnSkip.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		if(iActivityTag == Common.HEARING_TEST_NOTE)//from MainActivity
		{
			IBtnTitleCancel.setVisibility(View.INVISIBLE);
			BtnSkip.setVisibility(View.VISIBLE);	
		}
		else
		{
			IBtnTitleCancel.setVisibility(View.VISIBLE);
			BtnSkip.setVisibility(View.INVISIBLE);
		}
		
		// The state check comes before getSelfTestingParameters, so the object fetched below is
		// the one as it stands after any Reset.
		int iSelfTestingParametersState = super.application.getSelfTestingParametersState();		
		if(iSelfTestingParametersState == 1)
			super.application.Reset();
		
		selfTestingParameters = super.application.getSelfTestingParameters();
		
		selfTestingParameters.System_VERSION = Build.VERSION.SDK_INT; 
		
		// For example, SDK_INT 26 against a Min_VERSION of 21 sets Min_Rrequirements true; 19
		// against 21 sets it false.
		if(selfTestingParameters.System_VERSION >= selfTestingParameters.Min_VERSION)
			selfTestingParameters.Min_Rrequirements = true;
		else
			selfTestingParameters.Min_Rrequirements = false;				
		
		selfTestingParameters.strEmail = profileInfo.strEmail;
		selfTestingParameters.Name = profileInfo.strEmail;
		
		// Only iGender 1 maps to the first value; every other code, including 0, maps to the
		// second.
		selfTestingParameters.Gender = (profileInfo.iGender == 1) ? "男" : "女";
		selfTestingParameters.Age = String.valueOf(profileInfo.iAge);
	
		vibrator = (Vibrator) HearingTest1Activity.this.getSystemService(HearingTest1Activity.this.VIBRATOR_SERVICE);
	}	  
	 
	private void setOnListener()
	{	    
		IBtnTitleCancel.setOnClickListener(this);
		BtnEarL.setOnClickListener(this);
		BtnEarR.setOnClickListener(this);
		BtnSkip.setOnClickListener(this);
		
		BtnEarL.setOnTouchListener(this);
		BtnEarR.setOnTouchListener(this);
	}
	 
	/**
	 * Languages 0 and 1 differ only in their font file; every other language gets a third font and
	 * larger sizes. setTextSize(float) is in sp. With a system font scale of 1.15 the note text
	 * drops to 14 sp (16 for other languages); at 1.0 it stays 18 (20).
	 */
	private void setFont()
	{		
		float fontScale = this.getResources().getConfiguration().fontScale;	 
	  
		if(super.profileInfo.iLanguage == 0)//繁體中文
		{		
			fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
			TVTitle.setTypeface(fontType);
			TVEarL.setTypeface(fontType);
			TVEarR.setTypeface(fontType);
			TVHearingTestNote.setTypeface(fontType);
			BtnEarL.setTypeface(fontType);
			BtnEarR.setTypeface(fontType);
			BtnSkip.setTypeface(fontType);
			
			TVTitle.setTextSize(18);
			
			TVEarL.setTextSize(24);
			TVEarR.setTextSize(24);
			
			BtnEarL.setTextSize(20);
			BtnEarR.setTextSize(20);			
			BtnSkip.setTextSize(16);
			
			if(fontScale>1.1) 
				TVHearingTestNote.setTextSize(14);
			else
	  		    TVHearingTestNote.setTextSize(18);		
		}
		else if(super.profileInfo.iLanguage == 1)//簡體中文
		{ 
			fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");				
			TVTitle.setTypeface(fontType);
			TVEarL.setTypeface(fontType);
			TVEarR.setTypeface(fontType);
			TVHearingTestNote.setTypeface(fontType);
			BtnEarL.setTypeface(fontType);
			BtnEarR.setTypeface(fontType);
			BtnSkip.setTypeface(fontType);
			
			TVTitle.setTextSize(18);			
			
			TVEarL.setTextSize(24);
			TVEarR.setTextSize(24);
			
			BtnEarL.setTextSize(20);
			BtnEarR.setTextSize(20);			
			BtnSkip.setTextSize(16);
			
			if(fontScale>1.1) 
				TVHearingTestNote.setTextSize(14);
			else
	  		    TVHearingTestNote.setTextSize(18);	
		}
		else//其他語言
		{
			fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
			TVTitle.setTypeface(fontType);
			TVEarL.setTypeface(fontType);
			TVEarR.setTypeface(fontType);
			TVHearingTestNote.setTypeface(fontType);
			BtnEarL.setTypeface(fontType);
			BtnEarR.setTypeface(fontType);
			BtnSkip.setTypeface(fontType);
			
			TVTitle.setTextSize(20);
			TVEarL.setTextSize(26);
			TVEarR.setTextSize(26);
			
			BtnEarL.setTextSize(24);
			BtnEarR.setTextSize(24);			
			BtnSkip.setTextSize(16);
			
			if(fontScale>1.1) 
				TVHearingTestNote.setTextSize(16);
			else
	  		    TVHearingTestNote.setTextSize(20);
		}
	}
	
	/**
	 * Stays null until the delayed onStart runnable first runs with MaxSystemVolumn set. Null
	 * therefore means the pre-test volume has not been saved yet.
	 */
	private AudioManager audiomanager = null;	 
	private final HTest1ActivityHandle hTest1ActivityHandle = new HTest1ActivityHandle(this);	
	/**
	 * Static class holding only a weak reference, so a pending message does not keep a destroyed
	 * activity alive; messages for a collected activity are dropped.
	 */
	private static class HTest1ActivityHandle extends Handler
	{
		private WeakReference<HearingTest1Activity> mActivity;
		
		public HTest1ActivityHandle(HearingTest1Activity activity)
		{
			mActivity = new WeakReference<HearingTest1Activity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			if(mActivity.get() == null)
				return;
			
			HearingTest1Activity activity = mActivity.get();
			switch(msg.what)
			{
				// Sent by onStopPlaySound once the sample stops; this is the only place the ear
				// buttons become enabled.
				case 0:
					activity.BtnEarL.setEnabled(true);
					activity.BtnEarR.setEnabled(true);
					break;   
			}
		}
	}
	
	@Override
	public boolean onTouch(View paramView, MotionEvent event)
	{
		switch(paramView.getId())
		{		
			case R.id.BtnEarL:
			case R.id.BtnEarR:
				// Buzzes 100 ms only on finger-down, once per press. Returning false leaves the
				// event unconsumed, so the normal click still reaches onClick.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					vibrator.vibrate(100); 
				break;	
			
			default:
				break;
		}
		return false;
	}

	@Override
	public void onClick(View paramView)
	{
		Intent intent;
		Bundle paramBundle;
		
		switch(paramView.getId())
		{
			case R.id.IBtnTitleCancel:
				this.createDialogTwoBtn(R.string.msg13);
				break;
				
			case R.id.BtnSkip:
				this.createDialogTwoBtn(R.string.msg13);
				break;
				
			case R.id.BtnEarL:
				
				// Both fraction lists and both end flags are cleared whichever ear is chosen, so
				// no results from an earlier run carry into the new test. The left choice sets
				// Left_Channel 1, Right_Channel 0 and iRL_Channel 0.
				selfTestingParameters.arrFraction_Left.clear();
				selfTestingParameters.arrFraction_Right.clear();
				selfTestingParameters.Right_Channel = 0;
				selfTestingParameters.Left_Channel = 1; //Left_Channel
				selfTestingParameters.iRL_Channel = 0;
				selfTestingParameters.LChannel_TestEnd = false;
				selfTestingParameters.RChannel_TestEnd = false;
				
				intent = new Intent();
				paramBundle = new Bundle();
				paramBundle.putInt("ACTIVITY_TAG",iActivityTag);
				intent.putExtras(paramBundle);
				intent.setClass(this, HearingTest2Activity.class);			 
				
				startActivity(intent);
				break;
							
			case R.id.BtnEarR:
				
				selfTestingParameters.arrFraction_Left.clear();
				selfTestingParameters.arrFraction_Right.clear();
				// Mirror of the left case: Right_Channel 1, Left_Channel 0 and iRL_Channel 1.
				selfTestingParameters.Right_Channel = 1; //Right side
				selfTestingParameters.Left_Channel = 0; // Left_Channel
				selfTestingParameters.iRL_Channel = 1;
				selfTestingParameters.LChannel_TestEnd = false;
				selfTestingParameters.RChannel_TestEnd = false;
				
				intent = new Intent();
				paramBundle = new Bundle();
				paramBundle.putInt("ACTIVITY_TAG",iActivityTag);
				intent.putExtras(paramBundle);
				intent.setClass(this, HearingTest2Activity.class);
				
				startActivity(intent);
				break;
				
			default:
				break;
		}				
	}
		
	private void playSound()
	{		
		// Stops any earlier PlayThread first, so repeated onStart calls never leave two samples
		// playing from this screen.
		if(playThread != null)
		{
			playThread.stopp();
			playThread = null;
		}
		
		AssetFileDescriptor testAudioFd = getResources().openRawResourceFd(R.raw.audio);		
		playThread = new PlayThread(testAudioFd,selfTestingParameters.TestAudioGain);
		// The listener is registered before start(), so the thread cannot end before this screen
		// is listening for its stop.
		playThread.setOnStopPlaySoundListerer(this); 
		playThread.setDialayTime(2500);	
		playThread.start();	
	} 

	@Override
	public void onStopPlaySound()
	{
		// Routed through hTest1ActivityHandle so the buttons are changed on the handler's thread,
		// the main thread where the activity was built, not on the thread that reports the stop.
		Message msg = new Message();
		msg.what = 0;
		hTest1ActivityHandle.sendMessage(msg);
	}

	
	/**
	 * One-button variant: OK closes the dialog, finishes this screen and goes back by tag. The
	 * start-note tag returns to MainActivity with NEW_TASK and CLEAR_TOP, ModesActivity's tag goes
	 * to ModesActivity, and any other tag goes to MainActivity.
	 */
	private void createDialog(int strMessageContentID)
	{		
		AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.theme_dialog);		
		final AlertDialog dialog=builder.create();	
		
		LayoutInflater inflater = LayoutInflater.from(this);
	    View dialogView =inflater.inflate(R.layout.layout_alert_dialog_one_btn, null);
		TextView DialogTVMessage = dialogView.findViewById(R.id.DialogTVMessage);
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);		
		// The message area is one fifth of the screen height, e.g. 1920 px tall gives 384 px.
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dm.heightPixels / 5);		 
		DialogTVMessage.setLayoutParams(param);		
		
		DialogTVMessage.setTypeface(fontType);
		DialogTVMessage.setText(strMessageContentID);		

		Button DialogBtnOk = dialogView.findViewById(R.id.DialogBtnOk);
		DialogBtnOk.setTypeface(fontType);
		if(super.profileInfo.iLanguage==0 || super.profileInfo.iLanguage==1)
			DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,18);
		else
			DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,21);		 
		
		DialogBtnOk.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{				
				dialog.cancel(); 
				hideBottomUIMenu();		
				finish();
				if (iActivityTag == Common.HEARING_TEST_PAGE_MODES)//ModesActivity
				{
					startActivity(HearingTest1Activity.this, ModesActivity.class, 0);
				} 
				else if (iActivityTag == Common.HEARING_TEST_NOTE) //MainActivity
				{
					Intent intent = new Intent();
					intent.setClass(HearingTest1Activity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					bIsBackMainActivity = true;
					startActivity(intent);
				}
				else
				{
					bIsBackMainActivity = true;
					startActivity(HearingTest1Activity.this, MainActivity.class, 0);
				}
			}
		});		
	 	
		dialog.setView(dialogView);
		dialog.show();
	}
	  
	/**
	 * Confirmation shown by both Cancel and Skip. No only closes it; Yes finishes this screen,
	 * restores the volume and leaves the test.
	 */
	private void createDialogTwoBtn(int strMessageContentID)
	{		
		AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.theme_dialog);		
		final AlertDialog dialog=builder.create();
		
		LayoutInflater inflater = LayoutInflater.from(this);
	    View dialogView =inflater.inflate(R.layout.layout_alert_dialog_two_btn, null);
		TextView DialogTVMessage = dialogView.findViewById(R.id.DialogTVMessage);
		
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);		
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dm.heightPixels / 5);		 
		DialogTVMessage.setLayoutParams(param);		
		
		DialogTVMessage.setTypeface(fontType);
		DialogTVMessage.setText(strMessageContentID);		

		Button DialogBtnNo = dialogView.findViewById(R.id.DialogBtnNo);
		DialogBtnNo.setTypeface(fontType);
		// Dialog button text is 18 dp for languages 0 and 1 and 21 dp otherwise, set in dp units
		// unlike the sp sizes in setFont.
		if(super.profileInfo.iLanguage==0 || super.profileInfo.iLanguage==1)
			DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,18);
		else
			DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,21);		 
		
		DialogBtnNo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{						
				dialog.cancel(); 
				hideBottomUIMenu();
			}
		});
		
		Button DialogBtnYes = dialogView.findViewById(R.id.DialogBtnYes);
		DialogBtnYes.setTypeface(fontType);
		if(super.profileInfo.iLanguage==0 || super.profileInfo.iLanguage==1)
			DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,18);
		else
			DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP ,21);		 
		
		DialogBtnYes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{						
				dialog.cancel(); 
				hideBottomUIMenu();
				finish(); 
				// Puts back the volume saved in onStart before leaving the test; within the first
				// second nothing has been saved or raised yet.
				if(selfTestingParameters.MaxSystemVolumn && audiomanager != null)
					audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC,selfTestingParameters.Current_Volume, 0); //reset System Volume			
				// Tag 108 goes to ModesActivity and 110 to HearingTestListActivity. Any other tag,
				// including the start note, starts MainActivity with NEW_TASK and CLEAR_TASK, so
				// it opens in a fresh task with the old back stack cleared.
				if(iActivityTag == Common.HEARING_TEST_PAGE_MODES) // 108, ModesActivity
				{
					startActivity(HearingTest1Activity.this, ModesActivity.class, 0);
				}
				else if(iActivityTag == Common.HEARING_TEST_START) // 110, HearingTestListActivity
				{
					startActivity(HearingTest1Activity.this, HearingTestListActivity.class, 0);
				}
				else
				{
					finish();
					Intent intent = new Intent();
					intent.setClass(HearingTest1Activity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					bIsBackMainActivity = true;
					startActivity(intent);
				}
			}
		});
	 	
		dialog.setView(dialogView);
		dialog.show();		
	}	  	 
	
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Only logs; a missing device does not block the test. The proxy is closed inside the A2DP
	 * branch right after the one lookup, so it is not kept between checks.
	 */
	private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener()
	{
		@Override
		public void onServiceDisconnected(int profile)
		{
			
		}
		
		@Override
		public void onServiceConnected(int profile, BluetoothProfile proxy)
		{
			boolean bConnectDevie = false;
			if(profile == BluetoothProfile.A2DP)
			{
				BluetoothA2dp mBluetoothA2dp = (BluetoothA2dp) proxy;
				List<BluetoothDevice> listBluetoothDevice = mBluetoothA2dp.getConnectedDevices();
				
				if(listBluetoothDevice.size() != 0)
				{
					for(BluetoothDevice mBluetoothDevice:listBluetoothDevice)
					{
						// getName can return null, hence the null test before contains.
						if(mBluetoothDevice.getName() != null && mBluetoothDevice.getName().contains("ME-800"))
							bConnectDevie = true;
					}
				}
				
				if(!bConnectDevie)
				{
					Log.v("HearingTest1Activity", "DEVICE NOT CONNECTED");
				}
					
				mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, mBluetoothA2dp);
			}
		}
	};
	  
	/**
	 * Set in init and used only by onTouch.
	 */
	private Vibrator vibrator; // Vibrator
	
	/**
	 * The service callbacks below are left empty; this screen reacts to none of the messages
	 * ServiceActivity forwards.
	 */
	@Override
	protected void onCallbackOTAService(Message msg)
	{

	}

	@Override
	protected void onCallbackGeneralService(Message msg)
	{

	}
	
	@Override
	protected void onCallbackMiscService(Message msg)
	{

	}
	

	@Override
	protected void onCallbackDynamoDBService(Message msg)
	{
		
	}
	
	/**
	 * Also empty: connecting to the service triggers nothing on this screen.
	 */
	@Override
	protected void onConnectionService()
	{		
		
	}	
}
