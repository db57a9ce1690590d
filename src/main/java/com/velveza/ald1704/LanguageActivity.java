/*
 * Lets the user choose one of three app languages, coded 0, 1 and 2, and applies the choice when
 * it is confirmed. onCreate finds the views, then init loads the profile and marks its saved
 * language, then listeners and the database helper are set up, then fonts. The field lang holds
 * the pending choice. onTouch changes it and redraws the markers through setLanguage, and onClick
 * reads it. Confirming switches the locale on two contexts, stores the code in the profile, the
 * database and SharedPreferences, and restarts MainActivity in a fresh task.
 */
package com.velveza.ald1704;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.Langusges.AppLanguageUtils;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.galdeno.PersonOperator;

import java.util.Calendar;

public class LanguageActivity extends ServiceActivity implements
        View.OnClickListener, View.OnTouchListener {

    private TextView TVTitle, TVTC, TVTCEng, TVSC, TVSCEng, TVEnglish,TVEnglishEng;
    private ImageButton IBtnTitleBack, IBtnTitleCancel;
    private ImageButton ImgBtnTC, ImgBtnSC, ImgBtnEng;
    private Button BtnOk;
    private Typeface fontType;

    private PersonOperator personOperator;
    /**
     * Pending choice: 0 and 1 pass the "zh-hant" and "zh" tags, 2 passes "en". init overwrites
     * this default with the profile's saved value.
     */
    private int lang = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_language);

        findViewId();
        init();
        setOnListener();
        initDatabase();
        setFont();
    }

    /**
     * The service callbacks are required overrides and do nothing on this screen.
     */
    @Override
    protected void onCallbackGeneralService(Message msg) {}

    @Override
    protected void onCallbackOTAService(Message msg) {}

    @Override
    protected void onCallbackMiscService(Message msg) {}

    @Override
    protected void onConnectionService() {}

    @Override
    protected void onCallbackDynamoDBService(Message msg) {}

    private void findViewId() {
        TVTitle = findViewById(R.id.TVTitle);

        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);

        TVTC = findViewById(R.id.TVTC);
        TVTCEng = findViewById(R.id.TVTCEng);
        TVSC = findViewById(R.id.TVSC);
        TVSCEng = findViewById(R.id.TVSCEng);
        TVEnglish = findViewById(R.id.TVEnglish);
        TVEnglishEng = findViewById(R.id.TVEnglishEng);

        ImgBtnTC = findViewById(R.id.ImgBtnTC);
        ImgBtnSC = findViewById(R.id.ImgBtnSC);
        ImgBtnEng = findViewById(R.id.ImgBtnEng);

        BtnOk = findViewById(R.id.BtnOk);
    }

    private void init() {
        // setFont reads profileInfo, so this must run before it.
        application = (mApplication) getApplication();
        profileInfo = application.getProfileInfo();

        TVTitle.setTextColor(Color.argb(0xFF, 25, 41, 77));
        TVTitle.setText(getString(R.string.LanguageSetting));
        IBtnTitleCancel.setVisibility(View.INVISIBLE);
        IBtnTitleBack.setImageResource(R.drawable.icon_back_b);
        // OK stays disabled until onTouch picks a language different from the saved one.
        BtnOk.setEnabled(false);

        // lang starts equal to the saved language, so touching the option that is already marked
        // never enables OK.
        lang=profileInfo.iLanguage;
        setLanguage(lang);
    }

    private void setOnListener() {
        IBtnTitleBack.setOnClickListener(this);

        ImgBtnTC.setOnTouchListener(this);
        ImgBtnSC.setOnTouchListener(this);
        ImgBtnEng.setOnTouchListener(this);

        BtnOk.setOnClickListener(this);
    }

    private void initDatabase() {
        personOperator = new PersonOperator(this.getApplicationContext());
    }

    /**
     * The title and OK fonts follow the saved language read at creation, not the pending lang, so
     * they only change after the restart in onClick.
     */
    private void setFont() {

        if (profileInfo.iLanguage == 0) {

            fontType = TypeFaceProvider.getTypeFace(LanguageActivity.this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            BtnOk.setTypeface(fontType);
            TVTitle.setTextSize(18);
            BtnOk.setTextSize(18);

        } else if (profileInfo.iLanguage == 1) {
            fontType = TypeFaceProvider.getTypeFace(LanguageActivity.this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            BtnOk.setTypeface(fontType);
            TVTitle.setTextSize(18);
            BtnOk.setTextSize(18);

        } else {
            fontType = TypeFaceProvider.getTypeFace(LanguageActivity.this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            BtnOk.setTypeface(fontType);
            TVTitle.setTextSize(20);
            BtnOk.setTextSize(20);
        }
        // The option labels always use fixed fonts, whatever language is active, so each option
        // stays readable in its own script.
        fontType = TypeFaceProvider.getTypeFace(LanguageActivity.this, "caviar_dreams_bold.ttf");
         TVEnglish.setTypeface(fontType);

        fontType = TypeFaceProvider.getTypeFace(LanguageActivity.this, "caviar_dreams.ttf");
        TVTCEng.setTypeface(fontType);
        TVSCEng.setTypeface(fontType);
        TVEnglishEng.setTypeface(fontType);

        fontType = TypeFaceProvider.getTypeFace(LanguageActivity.this, "NotoSansTC-Medium.otf");

        TVTC.setTypeface(fontType);
        TVSC.setTypeface(fontType);

        TVTC.setTextSize(18);
        TVTCEng.setTextSize(16);
        TVSC.setTextSize(18);
        TVSCEng.setTextSize(16);
        TVEnglish.setTextSize(18);
        TVEnglishEng.setTextSize(16);
    }

    /**
     * Only updates the markers: exactly one of the three buttons shows the chosen background.
     * Values outside 0 to 2 leave all three unchanged.
     */
    private void setLanguage(int language) {
        switch (language) {
            case 0:
                ImgBtnTC.setBackgroundResource(R.drawable.icon_choosen_b);
                ImgBtnSC.setBackgroundResource(R.drawable.icon_not_choosen_b);
                ImgBtnEng.setBackgroundResource(R.drawable.icon_not_choosen_b);
                break;
            case 1:
                ImgBtnTC.setBackgroundResource(R.drawable.icon_not_choosen_b);
                ImgBtnSC.setBackgroundResource(R.drawable.icon_choosen_b);
                ImgBtnEng.setBackgroundResource(R.drawable.icon_not_choosen_b);
                break;
            case 2:
                ImgBtnTC.setBackgroundResource(R.drawable.icon_not_choosen_b);
                ImgBtnSC.setBackgroundResource(R.drawable.icon_not_choosen_b);
                ImgBtnEng.setBackgroundResource(R.drawable.icon_choosen_b);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.IBtnTitleBack:
                finish();
                break;

            case R.id.BtnOk: //確認鍵
                // set language
                switch (lang) {
                    // Each case passes the same tag for this activity and for the context from
                    // mApplication.getContext(). Any lang outside 0 to 2 reaches the default case
                    // and gets "en".
                    case 0:
                        AppLanguageUtils.changeAppLanguage(this, "zh-hant");
                        AppLanguageUtils.changeAppLanguage(mApplication.getContext(), "zh-hant");
                        break;
                    case 1:
                        AppLanguageUtils.changeAppLanguage(this, "zh");
                        AppLanguageUtils.changeAppLanguage(mApplication.getContext(), "zh");
                        break;
                    case 2:
                        AppLanguageUtils.changeAppLanguage(this, "en");
                        AppLanguageUtils.changeAppLanguage(mApplication.getContext(), "en");
                        break;
                    default:
                        AppLanguageUtils.changeAppLanguage(this, "en");
                        AppLanguageUtils.changeAppLanguage(mApplication.getContext(), "en");
                        break;
                }

                // The in-memory profile must be updated first, because the SharedPreferences write
                // below reads profileInfo.iLanguage rather than lang.
                profileInfo.iLanguage=lang;
                //*** Update Database
                Calendar calendar = Calendar.getInstance();
                // Milliseconds since the epoch are divided by 1000 and cast to int, giving whole
                // seconds; 1,700,000,000,000 ms becomes 1,700,000,000, which is under the int
                // limit of 2,147,483,647.
                int iLastModiTime = (int) (calendar.getTime().getTime() / 1000);
                // The profile row is found by its email and updated with the new code and that
                // seconds timestamp.
                personOperator.updateForLanguage(profileInfo.strEmail, lang, iLastModiTime);

                SharedPreferences pref = getSharedPreferences("mHearInfo", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("APP_Language", profileInfo.iLanguage);
                // apply() writes in the background, so the value is queued before the activity
                // finishes and the restart begins.
                editor.apply();

                // finish() only marks this activity to close, so the startActivity call after it
                // still runs.
                finish();

                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TASK together with NEW_TASK clears the existing task and makes
                // MainActivity its new root, so no screen created under the old language stays in
                // the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);

                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the release of a touch changes the choice. Because false is returned at the end,
        // the view's own touch handling still runs.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
            switch (v.getId()) {
                case R.id.ImgBtnTC:
                    // The guard keeps OK disabled when the already marked option is touched again.
                    if (lang != 0) {
                        lang = 0;
                        setLanguage(lang);
                        BtnOk.setEnabled(true);
                    }
                    break;

                case R.id.ImgBtnSC:
                    if (lang != 1) {
                        lang = 1;
                        setLanguage(lang);
                        BtnOk.setEnabled(true);
                    }
                    break;

                case R.id.ImgBtnEng:
                    if (lang != 2) {
                        lang = 2;
                        setLanguage(lang);
                        BtnOk.setEnabled(true);
                    }
                    break;

                // Only the three option buttons get this listener in setOnListener, so this branch
                // would only reset lang to 2, without redrawing or enabling OK.
                default:
                    lang = 2;
                    break;
            }
        }
        return false;
    }
}
