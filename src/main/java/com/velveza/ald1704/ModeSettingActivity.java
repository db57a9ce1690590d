/*
 * Lets the user pick one of 21 icons and type a name for a new mode, then passes a Customization
 * on to ModeSetting2Activity. onCreate reads the Customization and a caller tag from the intent
 * extras, builds the views and icon list, and loads this user's saved customizations. It then
 * either updates the Customization it was passed or builds one from defaults, copying self-test
 * fractions when the tag is a hearing-test one. Grid taps and editor actions share iSelected and
 * bInputTag to set the name text and decide whether Next is enabled. Cancel clears test results
 * and navigates by tag, and a service connection writes the Customization's settings through the
 * inherited write methods.
 */
package com.velveza.ald1704;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.GVModeSettingItemAdapter;
import com.welritro.ModesModeItem;
import com.welritro.TypeFaceProvider;
import com.welritro.mEditText;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.selfTesting.SelfTestingParameters;
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Gets service callbacks and write helpers from ServiceActivity, and handles its own clicks and
 * editor actions through the two interfaces.
 */
public class ModeSettingActivity extends ServiceActivity implements View.OnClickListener, TextView.OnEditorActionListener{

	private TextView TVTitle, TVSaveYourOwnMode, TVPleaseNameThisMode;
	private ImageButton IBtnTitleBack, IBtnTitleCancel;
	private mEditText ETInputName;
	private Button BtnNext;
	private GridView GVModes;

	private List<ModesModeItem> listModes;
	private GVModeSettingItemAdapter gvModeSettingItemAdapter;

	/**
	 * Defaults used only when no Customization arrives in the extras; see getData.
	 */
	private final int DEF_VOLUME_L = 7;
	private final int DEF_VOLUME_R = 7;
	private final int DEF_NOISE_REDUCTION = 0;
	/**
	 * The default of 6 sits in the middle of the 0 to 12 range, which onConnectionService enforces
	 * with % 13.
	 */
	private final int DEF_FREQUENCY_ADJ_BASS = 6;				// 0 ~ 12
	private final int DEF_FREQUENCY_ADJ_TREBLE = 6;				// 0 ~ 12
	private CustomizationOperator customizationOperator;
	private List<Customization> listCustomization;
	private Customization customization = null;

	/**
	 * iSelected is the 0-based grid position of the chosen icon, and -1 means none is chosen yet.
	 * iActivityTag is the caller tag that picks the back button, the test-data copy and the cancel
	 * destination.
	 */
	private int iActivityTag, iSelected = -1;
	private SelfTestingParameters selfTestingParameters;

	private Typeface fontType;
	/**
	 * Set to true once the editor action sees a non-empty name; while it is true, grid taps no
	 * longer replace the typed name.
	 */
	private boolean bInputTag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_mode_setting);

		// The extras are read without a null check. A missing "Customization" entry gives null,
		// which getData replaces with a default object.
		Bundle bundle = getIntent().getExtras();
		customization = (Customization)bundle.getSerializable("Customization");
		iActivityTag = bundle.getInt("ACTIVITY_TAG");

		// The order matters: views must exist before init, init sets profileInfo for setFont and
		// getData, and setGridView needs both listModes and listCustomization.
		findViewId();
		init();
		setOnListener();
		setFont();
		initDatabase();
		setGridView();
	}

	private void findViewId() {
		TVTitle = findViewById(R.id.TVTitle);
		IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
		IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);

		TVSaveYourOwnMode = findViewById(R.id.TVSaveYourOwnMode);
		TVPleaseNameThisMode = findViewById(R.id.TVPleaseNameThisMode);
		ETInputName = findViewById(R.id.ETInputName);
		BtnNext = findViewById(R.id.BtnNext);

		GVModes = findViewById(R.id.GVModes);
	}

	private void init() {
		application = (mApplication)getApplication();
		profileInfo = application.getProfileInfo();

		// self-testing parameters held by the application
		selfTestingParameters = application.getSelfTestingParameters();
		// The shared test parameters keep the application context, not this activity.
		selfTestingParameters.ctx = getApplicationContext();

		TVTitle.setTextColor(Color.argb(255, 255, 255, 255));
		TVTitle.setText(getString(R.string.ModeSetting));

		// Only the HEARING_TEST_NOTE caller gets a visible back button; setOnListener wires its
		// click under the same test.
		if(iActivityTag == Common.HEARING_TEST_NOTE) {
			IBtnTitleBack.setVisibility(View.VISIBLE);
			IBtnTitleBack.setImageResource(R.drawable.icon_back);
		}
		else
			IBtnTitleBack.setVisibility(View.INVISIBLE);

		IBtnTitleCancel.setImageResource(R.drawable.icon_cancel);
		// Next stays disabled until both an icon and a name are present.
		BtnNext.setEnabled(false);
		GVModes.bringToFront();

		listModes = new ArrayList<ModesModeItem>();
		// Builds 21 grid items. For i = 0 the names are "a001" and "a001_check", up to "a021";
		// getResourceId gives -1 for a name with no drawable field.
		for(int i=0; i<21; i++) {
			ModesModeItem modeItem = new ModesModeItem();
			modeItem.setImageId(getResourceId(String.format("a%03d", i+1), R.drawable.class));
			modeItem.setImageId_select(getResourceId(String.format("a%03d_check", i+1), R.drawable.class));
			listModes.add(modeItem);
		}
	}

	private void setOnListener() {
		if(iActivityTag == Common.HEARING_TEST_NOTE)
			IBtnTitleBack.setOnClickListener(this);
		IBtnTitleCancel.setOnClickListener(this);
		BtnNext.setOnClickListener(this);
		ETInputName.setOnEditorActionListener(this);
		ETInputName.setBackListener(ETKeybaordKeyListener);
	}

	private void setFont() {
		// Languages 0 and 1 differ only in font file. Any other value uses the bold caviar font
		// for labels, the regular one for the input, and 20sp for the title and Next.
		if(profileInfo.iLanguage == 0) {
			fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
			TVTitle.setTypeface(fontType);
			TVSaveYourOwnMode.setTypeface(fontType);
			TVPleaseNameThisMode.setTypeface(fontType);
			ETInputName.setTypeface(fontType);
			BtnNext.setTypeface(fontType);

			TVTitle.setTextSize(18.0f);
			TVSaveYourOwnMode.setTextSize(20.0f);
			TVPleaseNameThisMode.setTextSize(18.0f);
			ETInputName.setTextSize(16.0f);
			BtnNext.setTextSize(18.0f);
		}
		else if(profileInfo.iLanguage == 1) {
			fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
			TVTitle.setTypeface(fontType);
			TVSaveYourOwnMode.setTypeface(fontType);
			TVPleaseNameThisMode.setTypeface(fontType);
			ETInputName.setTypeface(fontType);
			BtnNext.setTypeface(fontType);

			TVTitle.setTextSize(18.0f);
			TVSaveYourOwnMode.setTextSize(20.0f);
			TVPleaseNameThisMode.setTextSize(18.0f);
			ETInputName.setTextSize(16.0f);
			BtnNext.setTextSize(18.0f);
		}
		else {
			fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
			TVTitle.setTypeface(fontType);
			TVSaveYourOwnMode.setTypeface(fontType);
			TVPleaseNameThisMode.setTypeface(fontType);
			BtnNext.setTypeface(fontType);

			fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
			ETInputName.setTypeface(fontType);

			TVTitle.setTextSize(20.0f);
			TVSaveYourOwnMode.setTextSize(20.0f);
			TVPleaseNameThisMode.setTextSize(18.0f);
			ETInputName.setTextSize(16.0f);
			BtnNext.setTextSize(20.0f);
		}
	}

	private void initDatabase() {
		customizationOperator = new CustomizationOperator(getApplicationContext());
		getData();
	}

	private void getData() {
		listCustomization = new ArrayList<Customization>();
		// The list holds this email's saved customizations and is used later to detect icons
		// already in use.
		listCustomization = customizationOperator.getAllTimeIntervalSort(profileInfo.strEmail);
		int iModeIdx = customizationOperator.getModeIdx(profileInfo.strEmail);

		// A passed-in Customization keeps its own settings; only the email, mode index and
		// location are overwritten.
		if(customization != null) {
			customization.setEmail(profileInfo.strEmail);
			customization.setMode_idx(iModeIdx);
			customization.setLocation_lat(0.0d);
			customization.setLocation_lng(0.0d);
		}
		else {
			customization = new Customization();
			customization.setEmail(profileInfo.strEmail);
			customization.setMode_idx(iModeIdx);
			customization.setProfile_name("");
			customization.setIcon("");
			customization.setVolume_l(DEF_VOLUME_L);
			customization.setVolume_r(DEF_VOLUME_R);
			customization.setVolume_bind(0);
			customization.setNoise_reduction(DEF_NOISE_REDUCTION);
			customization.setFrequency_adj_bass(DEF_FREQUENCY_ADJ_BASS);
			customization.setFrequency_adj_treble(DEF_FREQUENCY_ADJ_TREBLE);
			customization.setLocation_lat(0.0d);
			customization.setLocation_lng(0.0d);
			customization.setRemote_mic(0);
			customization.setBeamforming(0);

			// For the three hearing-test tags, the fraction lists are read with index 0 as 1000
			// Hz, then 500, 2000 and 4000 Hz. Each list needs at least four entries or get throws.
			if(iActivityTag == Common.HEARING_TEST_PAGE_MAIN ||
					iActivityTag == Common.HEARING_TEST_PAGE_MODES ||
					iActivityTag == Common.HEARING_TEST_NOTE) {
				customization.setTested(1);
				customization.setL_1000Hz(selfTestingParameters.arrFraction_Left.get(0));
				customization.setL_500Hz(selfTestingParameters.arrFraction_Left.get(1));
				customization.setL_2000Hz(selfTestingParameters.arrFraction_Left.get(2));
				customization.setL_4000Hz(selfTestingParameters.arrFraction_Left.get(3));

				customization.setR_1000Hz(selfTestingParameters.arrFraction_Right.get(0));
				customization.setR_500Hz(selfTestingParameters.arrFraction_Right.get(1));
				customization.setR_2000Hz(selfTestingParameters.arrFraction_Right.get(2));
				customization.setR_4000Hz(selfTestingParameters.arrFraction_Right.get(3));
			}
		}
	}

	private void setGridView() {
		gvModeSettingItemAdapter = new GVModeSettingItemAdapter(this, listModes);
		GVModes.setAdapter(gvModeSettingItemAdapter);

		GVModes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
				// The adapter is told the new selection and redrawn so the checked image shows on
				// that item.
				iSelected = position;
				gvModeSettingItemAdapter.setSelection(iSelected);
				gvModeSettingItemAdapter.notifyDataSetChanged();
				ETInputName.setCursorVisible(false);

				if(!bInputTag) {
					boolean bFind = false;
					// The icon code is 1-based, so tapping position 4 gives "A005".
					String strIcon = String.format("A%03d", iSelected+1);

					for(int i=0; i<listCustomization.size(); i++) {
						// Compares the lower-case code, for example "a005", with each saved icon
						// string. On a match the name is cleared and Next disabled, so the user
						// has to type a name.
						if(strIcon.toLowerCase().equals(listCustomization.get(i).getIcon())) {
							bFind = true;
							break;
						}
					}

					if(!bFind)
						ETInputName.setText(String.format("A%03d", iSelected+1));
					else {
						ETInputName.setText("");
						BtnNext.setEnabled(false);
					}
				}

				// Re-enables Next whenever a selection exists and the name field is not empty,
				// including a name typed earlier.
				if(iSelected != -1 && !ETInputName.getText().toString().isEmpty())
					BtnNext.setEnabled(true);
			}
		});
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		Bundle bundle;
		AlertDialog dialog;

		switch(view.getId())
		{
		case R.id.IBtnTitleBack:
			finish();
			break;

		case R.id.IBtnTitleCancel:
			final AlertDialog.Builder builder = new AlertDialog.Builder(ModeSettingActivity.this, R.style.theme_dialog);
			dialog = builder.create();
			LayoutInflater inflater = LayoutInflater.from(ModeSettingActivity.this);
			final View dialogCancel = inflater.inflate(R.layout.layout_alert_dialog_two_btn, null);

			TextView DialogTVMessage2 = dialogCancel.findViewById(R.id.DialogTVMessage);
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			// The message is one fifth of the screen height, so a 1920-pixel screen gives a
			// 384-pixel text area.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dm.heightPixels/5);
			DialogTVMessage2.setLayoutParams(params);
			DialogTVMessage2.setTypeface(fontType);
			DialogTVMessage2.setText(R.string.msg24);

			Button DialogBtnNo = dialogCancel.findViewById(R.id.DialogBtnNo);
			DialogBtnNo.setTypeface(fontType);
			if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
				DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			else
				DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21.0f);
			DialogBtnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// No only closes the dialog and restores the hidden system bars.
					dialog.cancel();
					hideBottomUIMenu();
				}
			});

			Button DialogBtnYes = dialogCancel.findViewById(R.id.DialogBtnYes);
			DialogBtnYes.setTypeface(fontType);
			if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
				DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
			else
				DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21.0f);
			DialogBtnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dialog.cancel();
					hideBottomUIMenu();
					// Yes discards the test results from this Customization and from the shared
					// self-test lists before leaving, so a later screen does not reuse them.
					customization.setTested(0);
					customization.setL_1000Hz(0);
					customization.setL_500Hz(0);
					customization.setL_2000Hz(0);
					customization.setL_4000Hz(0);
					customization.setR_1000Hz(0);
					customization.setR_500Hz(0);
					customization.setR_2000Hz(0);
					customization.setR_4000Hz(0);
					selfTestingParameters.arrFraction_Left.clear();
					selfTestingParameters.arrFraction_Right.clear();
					finish();

					// The destination depends on the caller tag. Modes-related tags return to
					// ModesActivity, the test start returns to the test list, and everything else
					// goes to MainActivity.
					if(iActivityTag == Common.DUPLICATE_MODES || iActivityTag == Common.HEARING_TEST_PAGE_MODES)
						startActivity(ModeSettingActivity.this, ModesActivity.class, 0);
					else if(iActivityTag == Common.HEARING_TEST_START)
						startActivity(ModeSettingActivity.this, HearingTestListActivity.class, 0);
					else if(iActivityTag == Common.HEARING_TEST_NOTE) {
						Intent toMain = new Intent();
						toMain.setClass(ModeSettingActivity.this, MainActivity.class);
						// These flags start MainActivity as the root of a fresh task, removing the
						// activities that were stacked below this one.
						toMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						ServiceActivity.bIsBackMainActivity = true;
						startActivity(toMain);
					}
					else {
						ServiceActivity.bIsBackMainActivity = true;
						startActivity(ModeSettingActivity.this, MainActivity.class, 0);
					}
				}
			});
			dialog.setView(dialogCancel);
			dialog.show();
			break;

		case R.id.BtnNext:
			intent = new Intent();
			bundle = new Bundle();
			// getData always leaves customization non-null, so this branch runs each time. The
			// icon is stored as a file name, for example position 4 becomes "a005.png".
			if(customization != null) {
				customization.setProfile_name(ETInputName.getText().toString());
				customization.setIcon(String.format("a%03d.png", iSelected+1));
				bundle.putSerializable("Customization", customization);
			}
			bundle.putInt("ACTIVITY_TAG", iActivityTag);
			intent.putExtras(bundle);
			intent.setClass(this, ModeSetting2Activity.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if(v.getId() == R.id.ETInputName) {
			// A name over 10 characters brings up msg42. Its OK button disables Next, even though
			// the lines below may enable it first while the dialog is still open.
			if(ETInputName.getText().toString().length() > 10) {
				createDialog(R.string.msg42);
			}
			else {
				ETInputName.setCursorVisible(false);
				hideBottomUIMenu();
			}

			// bInputTag tracks whether a name has been entered, which stops later grid taps from
			// overwriting it.
			if(!ETInputName.getText().toString().isEmpty()) {
				bInputTag = true;
				if(iSelected != -1)
					BtnNext.setEnabled(true);
				else
					BtnNext.setEnabled(false);
			}
			else {
				bInputTag = false;
				BtnNext.setEnabled(false);
			}
		}
		// Returning false leaves the key's default editor behaviour in place.
		return false;
	}

	/**
	 * Runs when mEditText reports the back key. It does the same length check and Next update as
	 * onEditorAction but leaves bInputTag unchanged.
	 */
	private mEditText.BackListener ETKeybaordKeyListener = new mEditText.BackListener() {
		@Override
		public void back(TextView textView) {
			if(ETInputName.getText().toString().length() > 10) {
				createDialog(R.string.msg42);
			}
			else {
				ETInputName.setCursorVisible(false);
				hideBottomUIMenu();
			}

			if(!ETInputName.getText().toString().isEmpty() && iSelected != -1)
				BtnNext.setEnabled(true);
			else
				BtnNext.setEnabled(false);
		}
	};

	// looks up a resource id by its field name
	private int getResourceId(String pVariableName, Class<?> pResourceType) {
		try {
			Field idField = pResourceType.getDeclaredField(pVariableName);
			// For a static field such as an R.drawable constant, Field.getInt ignores its object
			// argument. Any failure, including a missing field, is printed and gives -1.
			return idField.getInt(idField);
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}

	private void createDialog(int strInfo) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ModeSettingActivity.this, R.style.theme_dialog);
		final AlertDialog dialog = builder.create();
		LayoutInflater inflater = LayoutInflater.from(ModeSettingActivity.this);
		final View dialogInfo = inflater.inflate(R.layout.layout_alert_dialog_one_btn, null);

		TextView DialogTVMessage = dialogInfo.findViewById(R.id.DialogTVMessage);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Same sizing as the cancel dialog: the message height is a fifth of the display height.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, dm.heightPixels/5);
		DialogTVMessage.setLayoutParams(params);
		DialogTVMessage.setTypeface(fontType);
		DialogTVMessage.setText(strInfo);

		Button DialogBtnOk = dialogInfo.findViewById(R.id.DialogBtnOk);
		DialogBtnOk.setTypeface(fontType);
		if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
			DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
		else
			DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21.0f);
		DialogBtnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.cancel();
				hideBottomUIMenu();
				// Dismissing the notice keeps Next disabled until the name is edited again and
				// another editor or back event re-checks it.
				BtnNext.setEnabled(false);
			}
		});

		dialog.setView(dialogInfo);
		dialog.show();
	}

	/**
	 * The general, OTA, misc and DynamoDB callbacks do nothing here; this screen acts only on the
	 * connection event.
	 */
	@Override
	protected void onCallbackGeneralService(Message msg) {}

	@Override
	protected void onCallbackOTAService(Message msg) {}

	@Override
	protected void onCallbackMiscService(Message msg) {}

	@Override
	protected void onConnectionService() {
		// A duplicate-parent value of 0 or 1 picks one of two stored patterns. Any other value
		// sends the audiogram instead.
		if(customization != null) {
			if(customization.getiDuplicateParent() == 0)
				writeDataPattern(0);
			else if(customization.getiDuplicateParent() == 1)
				writeDataPattern(1);
			else {
				// The eight values alternate right then left at each frequency from 500 to 4000
				// Hz, an order different from the 1000-first order of the self-test lists.
				int[] iHearing = new int[8];
				iHearing[0] = customization.getR_500Hz();
				iHearing[1] = customization.getL_500Hz();
				iHearing[2] = customization.getR_1000Hz();
				iHearing[3] = customization.getL_1000Hz();
				iHearing[4] = customization.getR_2000Hz();
				iHearing[5] = customization.getL_2000Hz();
				iHearing[6] = customization.getR_4000Hz();
				iHearing[7] = customization.getL_4000Hz();
				writeAudiogram(iHearing);
			}

			writeNoiseReduction(customization.getNoise_reduction());
			// The % keeps bass and treble in 0 to 12 and beamforming in 0 to 2. For example, a
			// bass of 14 is sent as 1.
			writeFreqAdjust(customization.getFrequency_adj_bass() % 13, customization.getFrequency_adj_treble() % 13);
			writeBeamform(customization.getBeamforming() % 3);
			writeMode(4);

			// Volume is sent last, after the noise, tone, beamforming and mode writes.
			writeVol(customization.getVolume_l(), customization.getVolume_r());
		}
	}

	@Override
	protected void onCallbackDynamoDBService(Message msg) {}
}
