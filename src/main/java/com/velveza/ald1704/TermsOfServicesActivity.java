/*
 * Shows the terms of service from a bundled HTML page. The language index comes from the LANGUAGE
 * intent extra, defaults to 2, and is applied with changeLanguage before the title text is read.
 * init then sets the title from resources and loads the page into the WebView. The title font is
 * chosen separately from profileInfo.iLanguage. Only the back button is wired, and it finishes the
 * screen.
 */
package com.velveza.ald1704;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.Langusges.AppLanguageUtils;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;

public class TermsOfServicesActivity extends ServiceActivity implements OnClickListener{

	/**
	 * Default index; if the caller sends no extra, this selects English in changeLanguage.
	 */
	private int iLang = 2 ;

	private Typeface fontType;

	private TextView TVTitle;
	private ImageButton IBtnTitleBack;
	private ImageButton IBtnTitleCancel;
	private WebView WebVTermsOfServices;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms_of_services);

		iLang = getIntent().getIntExtra("LANGUAGE", iLang);
		// Runs before init so the getString call there reads resources after the language change.
		changeLanguage();

		findVieID();
		init();
		setFont();
		setOnListener();
	}

	private void findVieID() {
		TVTitle = findViewById(R.id.TVTitle);
		IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
		IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);
		WebVTermsOfServices = findViewById(R.id.WebVTermsOfServices);
	}

	private void init() {
		application = (mApplication) this.getApplication();
		profileInfo = application.getProfileInfo();
		TVTitle.setText(getString( R.string.TermsOfServices));
		// Cancel is hidden; back is the only title button with a listener.
		IBtnTitleCancel.setVisibility(View.INVISIBLE);
		WebVTermsOfServices.setBackgroundColor(Color.argb(255, 68, 88, 135));
		// The android_asset path reads the page from the app's assets folder.
		WebVTermsOfServices.loadUrl("file:///android_asset/terms_of_service.html");
	}

	private void setFont() {
		// Chinese titles (0 or 1) get a Noto Sans face at 18 sp, other languages
		// caviar_dreams_bold at 20 sp.
		if(profileInfo.iLanguage==0){
			fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
			TVTitle.setTypeface(fontType);
			TVTitle.setTextSize(18);
		}
		else if(profileInfo.iLanguage==1){
			fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
			TVTitle.setTypeface(fontType);
			TVTitle.setTextSize(18);
		}
		else{
			fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
			TVTitle.setTypeface(fontType);
			TVTitle.setTextSize(20);
		}
		fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
	}

	private void setOnListener() {
		IBtnTitleBack.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.IBtnTitleBack:
				TermsOfServicesActivity.this.finish();
				break;
		}
	}

	private void changeLanguage(){
		// Index 0 selects zh-hant, 1 selects zh, and 2 or any other value selects en. Each is
		// applied to both this activity and the application context.
		switch(iLang)
		{
			case 0:
				//繁體中文
				AppLanguageUtils.changeAppLanguage(this, "zh-hant");
				AppLanguageUtils.changeAppLanguage(mApplication.getContext(), "zh-hant");
			break;
			case 1:
				// 簡體中文
				AppLanguageUtils.changeAppLanguage(this, "zh");
				AppLanguageUtils.changeAppLanguage(mApplication.getContext(), "zh");
				break;
			case 2:
				AppLanguageUtils.changeAppLanguage(this, "en");
				AppLanguageUtils.changeAppLanguage(mApplication.getContext(), "en");
				break;
			default:
				// 英文
				AppLanguageUtils.changeAppLanguage(this, "en");
				AppLanguageUtils.changeAppLanguage(mApplication.getContext(), "en");
				break;
		}
	}

	@Override
	protected void onCallbackGeneralService(Message msg) {}
	@Override
	protected void onCallbackOTAService(Message msg) {}
	@Override
	protected void onCallbackMiscService(Message msg) {}
	@Override
	protected void onConnectionService() {}
	@Override
	protected void onCallbackDynamoDBService(Message msg){}
}
