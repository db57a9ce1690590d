/*
 * Shows the pre-test note screen with a highlighted headline and two choices: start the noise test
 * or skip to the main screen. onCreate binds views, then init_Setting loads the profile and builds
 * the headline, then setFont styles text by the profile language, and finally click listeners are
 * attached. Both title buttons are hidden, so the two note buttons are the only on-screen way to
 * leave.
 */
package com.velveza.ald1704;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;

public class HearingTestNoteActivity extends ServiceActivity implements View.OnClickListener {

    private Typeface fontType;

    private TextView TVTitle, TVHearingTestNoteHeadline, TVHearingTestNoteContent;
    private ImageButton IBtnTitleBack, IBtnTitleCancel;
    private Button BtnHearingTestNoteStart, BtnHearingTestNoteSkip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hearing_test_note);

        // init_Setting must run before setFont, because it assigns profileInfo, whose language
        // setFont reads.
        findViewID();
        init_Setting();
        setFont();
        setOnListener();
    }

    private void findViewID(){
        TVTitle 					= findViewById(R.id.TVTitle);
        IBtnTitleBack 				= findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel 			= findViewById(R.id.IBtnTitleCancel);
        TVHearingTestNoteHeadline   = findViewById(R.id.TVHearingTestNoteHeadline);
        TVHearingTestNoteContent 	= findViewById(R.id.TVHearingTestNoteContent);
        BtnHearingTestNoteStart 	= findViewById(R.id.BtnHearingTestNoteStart);
        BtnHearingTestNoteSkip 		= findViewById(R.id.BtnHearingTestNoteSkip);
    }

    private void init_Setting(){
        application     = (mApplication)getApplication();
        profileInfo     = application.getProfileInfo();

        TVTitle.setText(this.getString(R.string.HearingTest));
        IBtnTitleBack.setVisibility(View.INVISIBLE);
        IBtnTitleCancel.setVisibility(View.INVISIBLE);

        SpannableString spannableString;
        // The highlighted range starts at a fixed offset into the headline string and spans the
        // length of the _Mode_ string: offset 14 for languages 0 and 1, 29 otherwise. Example: if
        // _Mode_ is 6 characters, characters 14 to 19 are styled; the offsets depend on the
        // headline text, so editing either string means updating them.
        int iHLen = this.getString(R.string._Mode_).length();
        int iStart = 14;
        if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
            iStart = 14;
        else
            iStart = 29;

        spannableString = new SpannableString(this.getString(R.string.HearingTestNoteHeadline));
        // Both spans have exclusive bounds, so text inserted at their edges is not styled; the
        // size is 30 in density-independent units because the second argument is true.
        spannableString.setSpan(new ForegroundColorSpan(Color.argb(255, 129, 255, 244)), iStart, iStart + iHLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new AbsoluteSizeSpan(30, true), iStart, iStart + iHLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TVHearingTestNoteHeadline.setText(spannableString, TextView.BufferType.SPANNABLE);

        // Setting it replaces all other paint flags on the button.
        BtnHearingTestNoteSkip.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
    }

    private void setFont(){
        if(profileInfo.iLanguage == 0){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVHearingTestNoteHeadline.setTypeface(fontType);
            TVHearingTestNoteContent.setTypeface(fontType);
            BtnHearingTestNoteStart.setTypeface(fontType);
            BtnHearingTestNoteSkip.setTypeface(fontType);

            TVTitle.setTextSize(18.0F);
            TVHearingTestNoteContent.setTextSize(16.0F);
            BtnHearingTestNoteStart.setTextSize(18.0F);
            BtnHearingTestNoteSkip.setTextSize(16.0F);

        }else if(profileInfo.iLanguage == 1){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVHearingTestNoteHeadline.setTypeface(fontType);
            TVHearingTestNoteContent.setTypeface(fontType);
            BtnHearingTestNoteStart.setTypeface(fontType);
            BtnHearingTestNoteSkip.setTypeface(fontType);

            TVTitle.setTextSize(18.0F);
            TVHearingTestNoteContent.setTextSize(16.0F);
            BtnHearingTestNoteStart.setTextSize(18.0F);
            BtnHearingTestNoteSkip.setTextSize(16.0F);

        }else{
            // Languages other than 0 and 1 use the bold face for title, headline and buttons and
            // the regular face for the note content, with larger title and start-button text.
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            TVHearingTestNoteHeadline.setTypeface(fontType);
            BtnHearingTestNoteStart.setTypeface(fontType);
            BtnHearingTestNoteSkip.setTypeface(fontType);

            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
            TVHearingTestNoteContent.setTypeface(fontType);

            TVTitle.setTextSize(20.0F);
            TVHearingTestNoteContent.setTextSize(16.0F);
            BtnHearingTestNoteStart.setTextSize(20.0F);
            BtnHearingTestNoteSkip.setTextSize(16.0F);
        }
    }

    private void setOnListener(){
        BtnHearingTestNoteStart.setOnClickListener(this);
        BtnHearingTestNoteSkip.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch(v.getId()){
            case R.id.BtnHearingTestNoteStart:
                // This screen finishes before the noise test starts, so leaving the test does not
                // return to the note.
                HearingTestNoteActivity.this.finish();
                intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("ACTIVITY_TAG", Common.HEARING_TEST_NOTE);
                intent.putExtras(bundle);
                intent.setClass(HearingTestNoteActivity.this, NoiseTestActivity.class);
                startActivity(intent);
                break;
            case R.id.BtnHearingTestNoteSkip:
                HearingTestNoteActivity.this.finish();
                intent = new Intent();
                intent.setClass(HearingTestNoteActivity.this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK makes MainActivity the root of a fresh task, removing
                // this and any earlier screens from the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // The inherited bIsBackMainActivity flag is set only on the skip path, not when
                // starting the test.
                bIsBackMainActivity = true;
                startActivity(intent);
                break;
        }
    }

    /**
     * No service messages are handled on this screen; all callbacks are empty.
     */
    @Override
    protected void onCallbackGeneralService(Message msg) {

    }

    @Override
    protected void onCallbackDynamoDBService(Message msg) {

    }

    @Override
    protected void onCallbackOTAService(Message msg) {

    }

    @Override
    protected void onCallbackMiscService(Message msg) {

    }

    @Override
    protected void onConnectionService() {

    }
}
