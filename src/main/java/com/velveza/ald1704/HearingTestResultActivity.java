/*
 * Shows a hearing test's left-ear and right-ear outcome as a lettered level from A to F, with a
 * test date, and sends the user on from there. onCreate reads a tag, a date and two result codes
 * from the launching intent, then runs findViewId, init, setOnListener and setFont in that order,
 * since each later step uses views or profile data set by an earlier one. When the tag is
 * Common.HEARING_TEST_RESLUT, the date and codes come from the intent. Otherwise the codes come
 * from the application's shared SelfTestingParameters and today's date is shown. Cancel either
 * returns to the test list or opens a confirm dialog whose yes button goes to the modes screen or
 * the main screen.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.selfTesting.SelfTestingParameters;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HearingTestResultActivity extends ServiceActivity implements View.OnClickListener {

    private ImageButton IBtnTitleBack;
    private ImageButton IBtnTitleCancel;
    private TextView TVTitle, TVTestDate, TVL, TVR, TVLeftResult, TVRightResult, TVHearingTestReslutNote;
    private Button BtnGoToSetMode;

    private int iActivityTag;
    private String strDate;
    private int iLResult=-1;
    private int iRResult=-1;

    private SelfTestingParameters selfTestingParameters;

    private Typeface fontType;

    /**
     * The service callbacks here are all empty, so this screen does nothing with service messages
     * or connection events.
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
        setContentView(R.layout.activity_hearing_test_result);

        Bundle bundle = this.getIntent().getExtras();
        // The four keys must match, spelling included, the ones the caller puts into the bundle. A
        // missing int key gives 0, which the result switches show as empty text.
        iActivityTag =bundle.getInt("ACTIVITY_TAG");
        strDate =bundle.getString("HTResultDate");
        iLResult=bundle.getInt("HTLReslult");
        iRResult=bundle.getInt("HTRReslult");

        // Order matters: init needs the views found first, and setFont and the dialog read
        // profileInfo, which init loads.
        findViewId();
        init();
        setOnListener();
        setFont();
    }

    private void findViewId(){

        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);

        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);

        TVTestDate = findViewById(R.id.TVTestDate);
        TVL = findViewById(R.id.TVL);
        TVR = findViewById(R.id.TVR);
        TVLeftResult = findViewById(R.id.TVLeftResult);
        TVRightResult = findViewById(R.id.TVRightResult);
        TVHearingTestReslutNote = findViewById(R.id.TVHearingTestReslutNote);
        BtnGoToSetMode = findViewById(R.id.BtnGoToSetMode);
    }

    private void init(){
        // application and profileInfo are not declared in this class; they are assigned here for
        // the whole activity.
        application = (mApplication)getApplication();
        profileInfo = application.getProfileInfo();
        TVTitle.setTextColor(Color.argb(255, 255, 255, 255));
        TVTitle.setText(getString(R.string.TestResult));
        IBtnTitleBack.setVisibility(View.INVISIBLE);

        IBtnTitleCancel.setImageResource(R.drawable.icon_cancel);

        selfTestingParameters = application.getSelfTestingParameters();

        // The tag picks the data source. The result tag uses the date and codes passed in the
        // intent; any other tag uses the results held in the application's self-testing
        // parameters.
        if(iActivityTag == Common.HEARING_TEST_RESLUT ){

            // The date is set only when one was passed; with a null date the view keeps its layout
            // text.
            if(strDate !=null) {
                TVTestDate.setText(strDate);
            }

            // Codes 1 to 6 map to letters A to F. For example, a code of 3 gives "| " then the
            // _Level string, " C : ", then the Level_C string.
            switch (iLResult){
                case 1:
                    TVLeftResult.setText(String.format("| %s A : %s", getString(R.string._Level), getString(R.string.Level_A)));
                    break;
                case 2:
                    TVLeftResult.setText(String.format("| %s B : %s", getString(R.string._Level), getString(R.string.Level_B)));
                    break;
                case 3:
                    TVLeftResult.setText(String.format("| %s C : %s", getString(R.string._Level), getString(R.string.Level_C)));
                    break;
                case 4:
                    TVLeftResult.setText(String.format("| %s D : %s", getString(R.string._Level), getString(R.string.Level_D)));
                    break;
                case 5:
                    TVLeftResult.setText(String.format("| %s E : %s", getString(R.string._Level), getString(R.string.Level_E)));
                    break;
                case 6:
                    TVLeftResult.setText(String.format("| %s F : %s", getString(R.string._Level), getString(R.string.Level_F)));
                    break;
                // Any other code, including the 0 from a missing key, leaves the result blank.
                default:
                    TVLeftResult.setText("");
                    break;
            }

            switch (iRResult){
                case 1:
                    TVRightResult.setText(String.format("| %s A : %s", getString(R.string._Level), getString(R.string.Level_A)));
                    break;
                case 2:
                    TVRightResult.setText(String.format("| %s B : %s", getString(R.string._Level), getString(R.string.Level_B)));
                    break;
                case 3:
                    TVRightResult.setText(String.format("| %s C : %s", getString(R.string._Level), getString(R.string.Level_C)));
                    break;
                case 4:
                    TVRightResult.setText(String.format("| %s D : %s", getString(R.string._Level), getString(R.string.Level_D)));
                    break;
                case 5:
                    TVRightResult.setText(String.format("| %s E : %s", getString(R.string._Level), getString(R.string.Level_E)));
                    break;
                case 6:
                    TVRightResult.setText(String.format("| %s F : %s", getString(R.string._Level), getString(R.string.Level_F)));
                    break;
                default:
                    TVRightResult.setText("");
                    break;
            }
            // The set-mode button is hidden when a past result is being shown.
            BtnGoToSetMode.setVisibility(View.INVISIBLE);
        }else {

            Calendar calendar = Calendar.getInstance();
            // The date shown is the device's current date, formatted as year.month.day with dots.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd");
            TVTestDate.setText(sdf.format(calendar.getTime()));

            // This switch has no default branch, so a code outside 1 to 6 leaves whatever text the
            // layout gave the view.
            switch (selfTestingParameters.iL_Channel_Results){
                case 1:
                    TVLeftResult.setText(String.format("| %s A : %s", getString(R.string._Level), getString(R.string.Level_A)));
                    break;
                case 2:
                    TVLeftResult.setText(String.format("| %s B : %s", getString(R.string._Level), getString(R.string.Level_B)));
                    break;
                case 3:
                    TVLeftResult.setText(String.format("| %s C : %s", getString(R.string._Level), getString(R.string.Level_C)));
                    break;
                case 4:
                    TVLeftResult.setText(String.format("| %s D : %s", getString(R.string._Level), getString(R.string.Level_D)));
                    break;
                case 5:
                    TVLeftResult.setText(String.format("| %s E : %s", getString(R.string._Level), getString(R.string.Level_E)));
                    break;
                case 6:
                    TVLeftResult.setText(String.format("| %s F : %s", getString(R.string._Level), getString(R.string.Level_F)));
                    break;
            }

            switch (selfTestingParameters.iR_Channel_Results){
                case 1:
                    TVRightResult.setText(String.format("| %s A : %s", getString(R.string._Level), getString(R.string.Level_A)));
                    break;
                case 2:
                    TVRightResult.setText(String.format("| %s B : %s", getString(R.string._Level), getString(R.string.Level_B)));
                    break;
                case 3:
                    TVRightResult.setText(String.format("| %s C : %s", getString(R.string._Level), getString(R.string.Level_C)));
                    break;
                case 4:
                    TVRightResult.setText(String.format("| %s D : %s", getString(R.string._Level), getString(R.string.Level_D)));
                    break;
                case 5:
                    TVRightResult.setText(String.format("| %s E : %s", getString(R.string._Level), getString(R.string.Level_E)));
                    break;
                case 6:
                    TVRightResult.setText(String.format("| %s F : %s", getString(R.string._Level), getString(R.string.Level_F)));
                    break;
            }
            // This branch is reached only when the tag is not the result tag, so the set-mode
            // button shows for every tag except HEARING_TEST_START.
            if(iActivityTag ==Common.HEARING_TEST_START){
                BtnGoToSetMode.setVisibility(View.INVISIBLE);
            }else {
                BtnGoToSetMode.setVisibility(View.VISIBLE);
            }

        }

        // The note view is hidden on every path, whichever tag was passed.
        TVHearingTestReslutNote.setVisibility(View.GONE);

    }

    private void setOnListener(){
        IBtnTitleCancel.setOnClickListener(this);
        BtnGoToSetMode.setOnClickListener(this);
    }

    private void setFont(){

        // fontScale is the user's system text-size factor. Above 1.1 the two result lines are
        // drawn one or two sizes smaller so they still fit.
        float fontScale = getResources().getConfiguration().fontScale;
        // The date uses caviar_dreams in every language, because no branch below gives TVTestDate
        // another typeface.
        fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
        TVTestDate.setTypeface(fontType);
        // Languages 0 and 1 each load their own Noto Sans font but use the same sizes; any other
        // value takes the English branch.
        if(profileInfo.iLanguage ==0) {///Chinese
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVL.setTypeface(fontType);
            TVR.setTypeface(fontType);
            TVLeftResult.setTypeface(fontType);
            TVRightResult.setTypeface(fontType);
            TVHearingTestReslutNote.setTypeface(fontType);
            BtnGoToSetMode.setTypeface(fontType);


            TVTitle.setTextSize(18);
            TVTestDate.setTextSize(16);
            TVL.setTextSize(16);
            TVR.setTextSize(16);
            // For example, a fontScale of 1.15 sets the result lines to 14 instead of 16.
            if(fontScale>1.1) {
                TVLeftResult.setTextSize(14);
                TVRightResult.setTextSize(14);
            }else {
                TVLeftResult.setTextSize(16);
                TVRightResult.setTextSize(16);
            }
            TVHearingTestReslutNote.setTextSize(16);
            BtnGoToSetMode.setTextSize(18);
        }else if(profileInfo.iLanguage ==1){///Chinese
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVL.setTypeface(fontType);
            TVR.setTypeface(fontType);
            TVLeftResult.setTypeface(fontType);
            TVRightResult.setTypeface(fontType);
            TVHearingTestReslutNote.setTypeface(fontType);
            BtnGoToSetMode.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVTestDate.setTextSize(16);
            TVL.setTextSize(16);
            TVR.setTextSize(16);
            if(fontScale>1.1) {
                TVLeftResult.setTextSize(14);
                TVRightResult.setTextSize(14);
            }else {
                TVLeftResult.setTextSize(16);
                TVRightResult.setTextSize(16);
            }
            TVHearingTestReslutNote.setTextSize(16);
            BtnGoToSetMode.setTextSize(18);
        }else {///English

            // The note is styled while fontType still holds caviar_dreams from the date line. Only
            // after that is fontType replaced with the bold face for the other views.
            TVHearingTestReslutNote.setTypeface(fontType);
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            TVL.setTypeface(fontType);
            TVR.setTypeface(fontType);
            TVLeftResult.setTypeface(fontType);
            TVRightResult.setTypeface(fontType);
            BtnGoToSetMode.setTypeface(fontType);

            TVTitle.setTextSize(20);
            TVTestDate.setTextSize(16);
            TVL.setTextSize(20);
            TVR.setTextSize(20);
            // With the English sizes, a fontScale of 1.2 gives 13 for the result lines instead of
            // 14.
            if(fontScale>1.1) {
                TVLeftResult.setTextSize(13);
                TVRightResult.setTextSize(13);
            }else {
                TVLeftResult.setTextSize(14);
                TVRightResult.setTextSize(14);
            }
            TVHearingTestReslutNote.setTextSize(16);
            BtnGoToSetMode.setTextSize(20);
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.BtnGoToSetMode: {///Go to Set Mode activity
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // The tag is passed on unchanged, so the mode setting screen knows which flow it
                // was opened from.
                bundle.putInt("ACTIVITY_TAG", iActivityTag);
                intent.putExtras(bundle);
                intent.setClass(this, ModeSettingActivity.class);
                this.startActivity(intent);
                break;
            }

            case R.id.IBtnTitleCancel: {///back to the test list, or ask before leaving
                // The start and result tags go back to the test list. CLEAR_TOP with SINGLE_TOP
                // reuses a running list activity and removes the activities above it, including
                // this one.
                if(iActivityTag ==Common.HEARING_TEST_START||iActivityTag ==Common.HEARING_TEST_RESLUT) {
                    Intent intent = new Intent();
                    intent.setClass(this, HearingTestListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }else {
                    // Any other tag asks for confirmation before leaving the flow.
                    createDialogTwoBtn(R.string.msg24);
                }
                break;
            }
        }
    }

    /**
     * Builds a two-button confirm dialog from a custom layout, styled with the fontType left by
     * setFont, so setFont must have run first.
     */
    private void createDialogTwoBtn(int msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog_two_btn, null);
        TextView DialogTVMessage = view.findViewById(R.id.DialogTVMessage);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The message area takes a fifth of the screen height; on a display 1920 pixels tall that
        // is 384 pixels.
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dm.heightPixels/5);
        DialogTVMessage.setLayoutParams(linearParams);

        DialogTVMessage.setTypeface(fontType);
        DialogTVMessage.setText(msg);

        Button DialogBtnNo = view.findViewById(R.id.DialogBtnNo);
        DialogBtnNo.setText(R.string.Cancel);
        DialogBtnNo.setTypeface(fontType);
        // Languages 0 and 1 use 18dip buttons and all others use 21dip, matching the language
        // branches in setFont.
        if(profileInfo.iLanguage ==0||profileInfo.iLanguage ==1){
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }else {
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        }
        DialogBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // hideBottomUIMenu runs after the dialog closes so the bottom UI is hidden again.
                dialog.cancel();
                hideBottomUIMenu();
            }
        });

        Button DialogBtnYes = view.findViewById(R.id.DialogBtnYes);
        DialogBtnYes.setTypeface(fontType);
        if(profileInfo.iLanguage ==0||profileInfo.iLanguage ==1){
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }else {
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        }
        DialogBtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                hideBottomUIMenu();
                // This activity finishes before the next one starts, so it is not kept in the back
                // stack.
                finish();
                // The HEARING_TEST_PAGE_MODES tag returns to the modes screen through the
                // inherited startActivity helper.
                if(iActivityTag ==Common.HEARING_TEST_PAGE_MODES){
                    startActivity(HearingTestResultActivity.this, ModesActivity.class, 0x00);
                }else {///Go to Main page
                    Intent intent = new Intent();
                    intent.setClass(HearingTestResultActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK clears the whole back stack, leaving MainActivity
                    // as the only activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    // The static bIsBackMainActivity flag on ServiceActivity is set before the
                    // launch, so it is already true when MainActivity starts.
                    ServiceActivity.bIsBackMainActivity = true;
                    startActivity(intent);
                }
            }
        });
        dialog.setView(view);
        dialog.show();
    }

}
