/*
 * Presents the add-mode choice between duplicating a mode and running a hearing test, then
 * launches DuplicateModeActivity or NoiseTestActivity with a _MAIN tag. Setup runs findViewId,
 * init, setOnListener and setFont in order, because init fills the view fields and profileInfo
 * that the later steps read. iAddType records the tapped option and gates the OK button. Backing
 * out also raises the inherited bIsBackMainActivity flag before finishing.
 */
package com.velveza.ald1704;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;

public class AddModeTypeChooseActivity extends ServiceActivity implements View.OnClickListener {

	private Typeface fontType;
	/**
	 * -1 means no option chosen yet; 0 selects duplicate and 1 selects hearing test.
	 */
	private int iAddType = -1;
	
	private TextView TVTitle;
	private ImageButton IBtnTitleBack;
	private ImageButton IBtnTitleCancel;
	private TextView TVDuplicate;
	private TextView TVHearingTest;
	private TextView TVDuplicateViewNote;
	private ImageButton ImgBtnDuplicate;
	private ImageButton ImgBtnHearingTest;
	private Button BtnOK;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_mode_type_choose);

		// Views must be bound first, or init and setFont would call methods on null fields.
		findViewId();
		init();
		setOnListener();
		setFont();
	}

	private void findViewId() {
		TVTitle = findViewById(R.id.TVTitle);

		IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
		IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);
		
		TVDuplicate  = findViewById(R.id.TVDuplicate);
		TVHearingTest = findViewById(R.id.TVHearingTest);
		TVDuplicateViewNote = findViewById(R.id.TVDuplicateViewNote);
		
		ImgBtnDuplicate = findViewById(R.id.ImgBtnDuplicate);
		ImgBtnHearingTest = findViewById(R.id.ImgBtnHearingTest);
		BtnOK = findViewById(R.id.BtnOK);
	}

	private void init() {
		application = (mApplication) getApplication();
		profileInfo = application.getProfileInfo();
		
		// Opaque white title text, matching the light icon_back arrow set below.
		TVTitle.setTextColor(Color.argb(255, 255, 255, 255));
		TVTitle.setText(getString(R.string.AddANewMode));
		
		IBtnTitleCancel.setVisibility(View.INVISIBLE);
		IBtnTitleBack.setImageResource(R.drawable.icon_back);
		
		// OK stays off until a choice is made, so BtnOK never handles the -1 state.
		BtnOK.setEnabled(false);
	}

	private void setOnListener() {
		IBtnTitleBack.setOnClickListener(this);
		ImgBtnDuplicate.setOnClickListener(this);
		ImgBtnHearingTest.setOnClickListener(this);
		BtnOK.setOnClickListener(this);
	}
	
	private void setFont() {
		// Language 0 and 1 use Noto Sans faces at 18sp for every text.
		if (profileInfo.iLanguage == 0) {// 繁體中文
			fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf"); 
			TVTitle.setTypeface(fontType);
			TVDuplicate.setTypeface(fontType);
			TVHearingTest.setTypeface(fontType);
			TVDuplicateViewNote.setTypeface(fontType);
			BtnOK.setTypeface(fontType);
			
			TVTitle.setTextSize(18);
			TVDuplicate.setTextSize(18);
			TVHearingTest.setTextSize(18);
			TVDuplicateViewNote.setTextSize(18);
			BtnOK.setTextSize(18);
		}else if (profileInfo.iLanguage == 1) {//簡體中文
			fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf"); 
			TVTitle.setTypeface(fontType);
			TVDuplicate.setTypeface(fontType);
			TVHearingTest.setTypeface(fontType);
			TVDuplicateViewNote.setTypeface(fontType);
			BtnOK.setTypeface(fontType);
			
			TVTitle.setTextSize(18);
			TVDuplicate.setTextSize(18);
			TVHearingTest.setTextSize(18);
			TVDuplicateViewNote.setTextSize(18);
			BtnOK.setTextSize(18);
		}else {
			// Every other language value falls through to the bold Latin face, with larger title
			// and button text than the body texts.
			fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf"); 
			TVTitle.setTypeface(fontType);
			TVDuplicate.setTypeface(fontType);
			TVHearingTest.setTypeface(fontType);
			TVDuplicateViewNote.setTypeface(fontType);
			BtnOK.setTypeface(fontType);
			
			TVTitle.setTextSize(20);
			TVDuplicate.setTextSize(16);
			TVHearingTest.setTextSize(16);
			TVDuplicateViewNote.setTextSize(16);
			BtnOK.setTextSize(20);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.IBtnTitleBack:
				// Inherited flag set before finish(); what reads it lies in the base class.
				bIsBackMainActivity = true;
				finish();
				break;
				
			case R.id.ImgBtnDuplicate:
				// Marks duplicate as chosen and flips the two selection icons so only one shows as
				// selected.
				iAddType = 0;
				ImgBtnDuplicate.setImageResource(R.drawable.icon_choosen);
				ImgBtnHearingTest.setImageResource(R.drawable.icon_not_choosen);
				BtnOK.setEnabled(true);
				break;
				
			case R.id.ImgBtnHearingTest:
				iAddType = 1;
				ImgBtnDuplicate.setImageResource(R.drawable.icon_not_choosen);
				ImgBtnHearingTest.setImageResource(R.drawable.icon_choosen);
				BtnOK.setEnabled(true);
				break;
				
			case R.id.BtnOK:{
				// The else branch covers iAddType 1, the only other value possible once OK is
				// enabled.
				if (iAddType == 0) {
					Intent it= new Intent();
					Bundle bundle=new Bundle();
					// Passing DUPLICATE_MAIN lets the launched screen know it was started from
					// this main-flow chooser.
					bundle.putInt("ACTIVITY_TAG", Common.DUPLICATE_MAIN);
					it.putExtras(bundle);
					it.setClass(this, DuplicateModeActivity.class);
					this.startActivity(it);
				}else {
					Intent it= new Intent();
					Bundle bundle=new Bundle();
					bundle.putInt("ACTIVITY_TAG", Common.HEARING_TEST_PAGE_MAIN);
					it.putExtras(bundle);
					it.setClass(this, NoiseTestActivity.class);
					this.startActivity(it);
				}
			}
			break;
		}
	}

	/**
	 * Left empty: this screen reacts to no service connection or callback messages.
	 */
	@Override
	protected void onConnectionService() {
	}

	@Override
	protected void onCallbackDynamoDBService(Message msg) {
	}

	@Override
	protected void onCallbackGeneralService(Message msg) {
	}

	@Override
	protected void onCallbackOTAService(Message msg) {
	}

	@Override
	protected void onCallbackMiscService(Message msg) {
	}

}
