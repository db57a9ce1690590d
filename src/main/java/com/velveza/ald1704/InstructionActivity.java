/*
 * Shows an instruction screen with a title bar and two buttons, styled to match the profile's
 * language. onCreate finds the views, then init loads the profile and sets up the title bar, then
 * listeners are attached, and finally setFont picks typeface and sizes from profileInfo.iLanguage.
 * The title back button closes the screen.
 */
package com.velveza.ald1704;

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

public class InstructionActivity extends ServiceActivity implements View.OnClickListener {

    private ImageButton IBtnTitleBack;
    private ImageButton IBtnTitleCancel;
    private TextView TVTitle;
    private Button BtnHome, BtnTestingResult;

    private Typeface fontType;

    /**
     * The service callbacks here are all empty, so this screen does nothing with service messages.
     */
    @Override
    protected void onCallbackGeneralService(Message msg) {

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

    @Override
    protected void onCallbackDynamoDBService(Message msg) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instruction);
        findViewId();
        init();
        setOnListener();
        setFont();
    }

    private void findViewId(){

        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);

        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);

        BtnHome = findViewById(R.id.BtnHome);
        BtnTestingResult = findViewById(R.id.BtnTestingResult);
    }

    private void init(){
        // profileInfo must be loaded here before setFont runs, because setFont reads its language
        // value.
        application = (mApplication)getApplication();
        profileInfo = application.getProfileInfo();
        TVTitle.setTextColor(Color.argb(255, 25, 41, 77));
        TVTitle.setText(getString(R.string._Instruction));
        // Only the back button is shown, with a dark icon to match the dark title colour set
        // above.
        IBtnTitleCancel.setVisibility(View.INVISIBLE);
        IBtnTitleBack.setImageResource(R.drawable.icon_back_b);
    }

    private void setOnListener(){
        IBtnTitleBack.setOnClickListener(this);
        BtnHome.setOnClickListener(this);
        BtnTestingResult.setOnClickListener(this);
    }

    private void setFont(){
        // Languages 0 and 1 load different Noto Sans fonts with the same sizes; any other value
        // uses caviar_dreams_bold with sizes two points larger.
        if(profileInfo.iLanguage ==0){///Chinese
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            BtnHome.setTypeface(fontType);
            BtnTestingResult.setTypeface(fontType);

            TVTitle.setTextSize(18);
            BtnHome.setTextSize(16);
            BtnTestingResult.setTextSize(16);
        }else if(profileInfo.iLanguage ==1){///Chinese
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            BtnHome.setTypeface(fontType);
            BtnTestingResult.setTypeface(fontType);

            TVTitle.setTextSize(18);
            BtnHome.setTextSize(16);
            BtnTestingResult.setTextSize(16);
        }else {///English
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            BtnHome.setTypeface(fontType);
            BtnTestingResult.setTypeface(fontType);

            TVTitle.setTextSize(20);
            BtnHome.setTextSize(18);
            BtnTestingResult.setTextSize(18);
        }
    }

    @Override
    public void onClick(View v) {
        // The only case here is the title back button, which finishes the activity and returns to
        // the screen below it.
        switch (v.getId()){

            case R.id.IBtnTitleBack:
                this.finish();
                break;

        }
    }

}
