/*
 * Shows the settings menu and routes each entry to its own screen. It also confirms logout and
 * keeps a music-mixer switch in step with the connected device. onCreate must find the views
 * before init, setOnListener and setFont, which all touch them. init must run before setFont
 * because it loads profileInfo, whose iLanguage picks the font. The mixer state lives in
 * bMusicMixer. A touch release flips it and writes it out, and a service connection triggers
 * getMixerSwitch. A general-service reply with the mixer command index and package type 0x03 sets
 * the flag and the switch image from its first byte.
 */
package com.velveza.ald1704;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.CmdSet;

/**
 * Acts as its own click listener for the menu buttons and as the touch listener for the mixer
 * switch, so onClick and onTouch both dispatch on the view id.
 */
public class SettingListActivity extends ServiceActivity implements OnClickListener, OnTouchListener{

	/**
	 * Holds the last typeface chosen by setFont, which the logout dialog later reuses for its
	 * message and buttons.
	 */
	private Typeface fontType;
	private mApplication application;

	private ProfileInfo profileInfo;

	private TextView TVTitle,TVSetlistEmail,TVStListMusicMixer;
	private ImageButton IBtnTitleBack,BtnMusicMixerQ;
	private ImageButton IBtnTitleCancel,BtnMusicMixerSW;
	private ImageView ImgvGender;
	private Button BtnStListProfile,BtnStListModes,BtnStListBTSetting;
	private Button BtnStListLanguage, BtnStListHearingTest, BtnStListInstruction;
	private Button BtnStListProductInfo, BtnStListTermsOfServices, BtnLogout;

	/**
	 * Mirrors the mixer switch; it is the only input deciding which switch image is shown and what
	 * writeMixerSwitch sends.
	 */
	private boolean bMusicMixer ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set first, or findViewById in findViewId would return null.
		setContentView(R.layout.activity_setting_list);

		findViewId();//找尋元件
		init();//資料
		setOnListener();//設定監聽器
		setFont();

	}
	@Override
	protected void onStop() {
		super.onStop();
	}

	private void findViewId() {
		TVTitle = findViewById(R.id.TVTitle);
		IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
		IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);

		ImgvGender = findViewById(R.id.ImgvGender);

		BtnStListProfile = findViewById(R.id.BtnStListProfile);
		BtnStListModes = findViewById(R.id.BtnStListModes);
		BtnStListBTSetting = findViewById(R.id.BtnStListBTSetting);
		BtnStListLanguage = findViewById(R.id.BtnStListLanguage);
		BtnStListHearingTest = findViewById(R.id.BtnStListHearingTest);
		BtnStListInstruction = findViewById(R.id.BtnStListInstruction);
		BtnStListProductInfo = findViewById(R.id.BtnStListProductInfo);
		BtnStListTermsOfServices = findViewById(R.id.BtnStListTermsOfServices);
		BtnLogout = findViewById(R.id.BtnLogout);

		TVSetlistEmail = findViewById(R.id.TVSetlistEmail);
		TVStListMusicMixer = findViewById(R.id.TVStListMusicMixer);
		BtnMusicMixerQ = findViewById(R.id.BtnMusicMixerQ);
		BtnMusicMixerSW = findViewById(R.id.BtnMusicMixerSW);
	}

	private void init() {
		// The cast throws ClassCastException unless the app's Application class is mApplication.
		application = (mApplication) this.getApplication();
		profileInfo = application.getProfileInfo();

		TVTitle.setTextColor(Color.argb(255, 25, 41, 77));
		TVTitle.setText(getString(R.string.Setting));
		IBtnTitleBack.setVisibility(View.INVISIBLE);
		IBtnTitleCancel.setImageResource(R.drawable.icon_cancel_b);

		// Only 1 selects the male image; 0 or any other value falls through to the female image.
		if(profileInfo.iGender==1){
			ImgvGender.setImageResource(R.drawable.img_male);
		}else{
			ImgvGender.setImageResource(R.drawable.img_female);}

		TVSetlistEmail.setText(profileInfo.strEmail);

		// Starts off; the switch image is not set here, so the layout's own image stays until a
		// device reply or the first touch.
		bMusicMixer = false ;

	}

	private void setOnListener() {
		IBtnTitleCancel.setOnClickListener(this);
		BtnStListProfile.setOnClickListener(this);
		BtnStListModes.setOnClickListener(this);
		BtnStListBTSetting.setOnClickListener(this);
		BtnStListLanguage.setOnClickListener(this);
		BtnStListHearingTest.setOnClickListener(this);
		BtnStListInstruction.setOnClickListener(this);
		BtnStListProductInfo.setOnClickListener(this);
		BtnStListTermsOfServices.setOnClickListener(this);
		BtnLogout.setOnClickListener(this);
		BtnMusicMixerQ.setOnClickListener(this);
		// The switch gets a touch listener rather than a click listener so onTouch can act on the
		// finger release itself.
		BtnMusicMixerSW.setOnTouchListener(this);
	}

	private void setFont() {
		// Languages 0 and 1 use a Noto Sans face with 16 sp menu text; every other value uses
		// caviar_dreams_bold with 18 sp.
		if(profileInfo.iLanguage==0){
			fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
			TVSetlistEmail.setTextSize(18);
			// This replaces the caviar face loaded two lines above, so only the Noto Sans face
			// reaches the views.
			fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
			TVTitle.setTypeface(fontType);
			BtnStListProfile.setTypeface(fontType);
			BtnStListModes.setTypeface(fontType);
			BtnStListBTSetting.setTypeface(fontType);
			BtnStListLanguage.setTypeface(fontType);
			BtnStListHearingTest.setTypeface(fontType);
			BtnStListInstruction.setTypeface(fontType);
			BtnStListProductInfo.setTypeface(fontType);
			BtnStListTermsOfServices.setTypeface(fontType);
			BtnLogout.setTypeface(fontType);
			TVSetlistEmail.setTypeface(fontType);
			TVStListMusicMixer.setTypeface(fontType);
			// setTextSize with a bare number uses scaled pixels (sp), so sizes follow the user's
			// font scale.
			TVTitle.setTextSize(20);
			BtnStListProfile.setTextSize(16);
			BtnStListModes.setTextSize(16);
			BtnStListBTSetting.setTextSize(16);
			BtnStListLanguage.setTextSize(16);
			BtnStListHearingTest.setTextSize(16);
			BtnStListInstruction.setTextSize(16);
			BtnStListProductInfo.setTextSize(16);
			BtnStListTermsOfServices.setTextSize(16);
			BtnLogout.setTextSize(16);
			TVSetlistEmail.setTextSize(18);
			TVStListMusicMixer.setTextSize(16);

		}else if(profileInfo.iLanguage==1){
			fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
			TVSetlistEmail.setTextSize(18);
			// Same layout as language 0, but with the simplified-Chinese Noto face.
			fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
			TVTitle.setTypeface(fontType);
			BtnStListProfile.setTypeface(fontType);
			BtnStListModes.setTypeface(fontType);
			BtnStListBTSetting.setTypeface(fontType);
			BtnStListLanguage.setTypeface(fontType);
			BtnStListHearingTest.setTypeface(fontType);
			BtnStListInstruction.setTypeface(fontType);
			BtnStListProductInfo.setTypeface(fontType);
			BtnStListTermsOfServices.setTypeface(fontType);
			BtnLogout.setTypeface(fontType);
			TVSetlistEmail.setTypeface(fontType);
			TVStListMusicMixer.setTypeface(fontType);
			TVTitle.setTextSize(20);
			BtnStListProfile.setTextSize(16);
			BtnStListModes.setTextSize(16);
			BtnStListBTSetting.setTextSize(16);
			BtnStListLanguage.setTextSize(16);
			BtnStListHearingTest.setTextSize(16);
			BtnStListInstruction.setTextSize(16);
			BtnStListProductInfo.setTextSize(16);
			BtnStListTermsOfServices.setTextSize(16);
			BtnLogout.setTextSize(16);
			TVSetlistEmail.setTextSize(18);
			TVStListMusicMixer.setTextSize(16);

		}else {
			fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
			TVTitle.setTypeface(fontType);
			BtnStListProfile.setTypeface(fontType);
			BtnStListModes.setTypeface(fontType);
			BtnStListBTSetting.setTypeface(fontType);
			BtnStListLanguage.setTypeface(fontType);
			BtnStListHearingTest.setTypeface(fontType);
			BtnStListInstruction.setTypeface(fontType);
			BtnStListProductInfo.setTypeface(fontType);
			BtnStListTermsOfServices.setTypeface(fontType);
			BtnLogout.setTypeface(fontType);
			TVSetlistEmail.setTypeface(fontType);
			TVStListMusicMixer.setTypeface(fontType);
			TVTitle.setTextSize(20);
			BtnStListProfile.setTextSize(18);
			BtnStListModes.setTextSize(18);
			BtnStListBTSetting.setTextSize(18);
			BtnStListLanguage.setTextSize(18);
			BtnStListHearingTest.setTextSize(18);
			BtnStListInstruction.setTextSize(18);
			BtnStListProductInfo.setTextSize(18);
			BtnStListTermsOfServices.setTextSize(18);
			BtnLogout.setTextSize(18);
			TVSetlistEmail.setTextSize(18);
			TVStListMusicMixer.setTextSize(18);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.BtnStListBTSetting:
				startActivityNotFinish(SettingListActivity.this, BluetoothSettingActivity.class, 0);
				break;
			case R.id.IBtnTitleCancel:
				// The flag is set before navigating so it is already true when startActivity runs.
				bIsBackMainActivity = true ;
				startActivity(SettingListActivity.this, MainActivity.class, 0);
				break;
			case R.id.BtnStListProfile:
				startActivityNotFinish(SettingListActivity.this, ProfileSetting2Activity.class, 0);
				break;
			case R.id.BtnStListModes:
				startActivityNotFinish(SettingListActivity.this, ModesActivity.class, 0);
				break;
			case R.id.BtnStListLanguage:
				startActivityNotFinish(SettingListActivity.this, LanguageActivity.class, 0);
				break;
			case R.id.BtnStListHearingTest:
				startActivityNotFinish(SettingListActivity.this, HearingTestListActivity.class, 0);
				break;
			case R.id.BtnStListInstruction:
				startActivityNotFinish(SettingListActivity.this, InstructionActivity.class, 0);
				break;
			case R.id.BtnStListProductInfo:
				startActivityNotFinish(SettingListActivity.this, ProductInfoActivity.class, 0);
				break;
			case R.id.BtnStListTermsOfServices:
				// Built by hand so the language index can travel as the LANGUAGE extra, which
				// TermsOfServicesActivity reads to choose its locale. CLEAR_TOP with SINGLE_TOP
				// reuses an instance already on the stack instead of stacking another.
				Intent intent = new Intent();
				intent.setClass(SettingListActivity.this, TermsOfServicesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("LANGUAGE", profileInfo.iLanguage);
				startActivity(intent);
				break;

			case R.id.BtnLogout:
				final AlertDialog.Builder AleartDialogBuilder = new AlertDialog.Builder(this, R.style.theme_dialog);
				// The dialog is created empty and receives its custom view through setView just
				// before show.
				final AlertDialog Dialog = AleartDialogBuilder.create();

				LayoutInflater inflater = LayoutInflater.from(SettingListActivity.this);
				View view1 = inflater.inflate(R.layout.layout_alert_dialog_two_btn, null);
				TextView DialogTVMessage = view1.findViewById(R.id.DialogTVMessage);

				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				// Message height is a fifth of the screen height, e.g. a 1920 px tall display
				// gives 384 px.
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,dm.heightPixels/5);
				DialogTVMessage.setLayoutParams(layoutParams);
				DialogTVMessage.setTypeface(fontType);
				DialogTVMessage.setText(R.string.msg6);

				Button DialogBtnNo = view1.findViewById(R.id.DialogBtnNo);
				DialogBtnNo.setTypeface(fontType);
				// Uses dip units; Chinese (0 or 1) gets 18, other languages 21.
				if(profileInfo.iLanguage == 0||profileInfo.iLanguage == 1){
					DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);}
				else{
					DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
				}
				DialogBtnNo.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// No only dismisses the dialog; nothing is changed.
						Dialog.cancel();
					}
				});

				Button DialogBtnYes = view1.findViewById(R.id.DialogBtnYes);
				DialogBtnYes.setTypeface(fontType);
				if(profileInfo.iLanguage == 0||profileInfo.iLanguage == 1){
					DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);}
				else
				{
					DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);}
				DialogBtnYes.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Dialog.cancel();

						// USER_ID and PASSWORD in the private mHearInfo preferences are
						// overwritten; apply updates memory at once and writes to disk in the
						// background.
						SharedPreferences preferences = getSharedPreferences("mHearInfo", MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("USER_ID", "");
						editor.putString("PASSWORD", "");
						editor.apply();

						// The list is emptied and then its reference dropped.
						listCustomization.clear();
						listCustomization = null;

						// This screen finishes before the new task starts. CLEAR_TASK with
						// NEW_TASK also removes every other activity in the task, so Back cannot
						// return past the login screen.
						finish();

						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setClass(SettingListActivity.this, LoginActivity.class);
						startActivity(intent);
					}
				});

				Dialog.setView(view1);
				Dialog.show();
				break;
			case R.id.BtnMusicMixerQ:
				// Tapping the question button does nothing.
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.BtnMusicMixerSW:
				switch (event.getAction()) {
					// Press-down is ignored; the switch reacts only on release.
					case MotionEvent.ACTION_DOWN:break;
					case MotionEvent.ACTION_UP:
						// Fires the view's click handling and accessibility event for the tap,
						// since onTouch handles the gesture.
						v.performClick();

						// Flips locally first, updates the image, then sends the new state, e.g.
						// false becomes true, switch_on is shown, and writeMixerSwitch(true) runs.
						bMusicMixer = !bMusicMixer ;

						if(bMusicMixer){
							BtnMusicMixerSW.setImageResource(R.drawable.switch_on);
						}else{
							BtnMusicMixerSW.setImageResource(R.drawable.switch_off);}

						writeMixerSwitch(bMusicMixer);
						break;
				}
				break;
		}
		// Returning false passes each event on to the button's own touch handling; being
		// clickable, the button keeps receiving the gesture, so ACTION_UP still reaches this
		// listener.
		return false;
	}

	@Override
	protected void onCallbackGeneralService(Message msg) {
		byte iCmdIdx ;
		byte iPkgIdxType ;
		byte[] arrRspPkg ;

		Bundle bundle = msg.getData();

		// A message without a data bundle is ignored.
		if( bundle != null ) {
			if( msg.what == 0 ) {

				// arg2 carries the command index and arg1 the package type; both are narrowed to
				// byte for comparison with the byte constants.
				iCmdIdx = (byte)msg.arg2 ;
				iPkgIdxType = (byte)msg.arg1 ;
				arrRspPkg = bundle.getByteArray( "RSP_DATA" );

				// Only mixer replies of type 0x03 are handled, and the payload is expected to hold
				// at least one byte.
				if(iCmdIdx==CmdSet.CMD_GENERAL_MIXER_IDX&&iPkgIdxType==(byte)0x03)
				{
					// A first byte of 0x00 means off; any other value, e.g. 0x01, turns the switch
					// on.
					if(arrRspPkg[0]==(byte)0x00){
						bMusicMixer = false ;
						BtnMusicMixerSW.setImageResource(R.drawable.switch_off);
					}else{
						bMusicMixer = true ;
						BtnMusicMixerSW.setImageResource(R.drawable.switch_on);
					}
				}
			}
		}
	}
	@Override
	protected void onCallbackOTAService(Message msg) {}
	@Override
	protected void onCallbackMiscService(Message msg) {}
	@Override
	protected void onConnectionService() {
		// Each time the service connects, the current mixer state is requested so the switch can
		// reflect the device rather than the local default.
		getMixerSwitch();
	}
	@Override
	protected void onCallbackDynamoDBService(Message msg){}
}
