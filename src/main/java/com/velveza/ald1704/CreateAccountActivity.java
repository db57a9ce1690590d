/*
 * Runs the account creation screen. The user enters an email, a password and its confirmation, and
 * ticks a terms checkbox; the OK button is enabled only when all three fields are non-empty and
 * the box is ticked. Pressing OK validates the input in checkAccount and then asks the DynamoDB
 * service to load the user-table record keyed by the email. The answer arrives in
 * onCallbackDynamoDBService, which either shows an alert or copies the credentials into the shared
 * profile and opens the profile setting screen. The language index chosen in init controls fonts,
 * text sizes, the terms link layout and the exit dialog.
 */
package com.velveza.ald1704;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.TypeFaceProvider;
import com.welritro.mEditText;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.DynamoDBService;

import java.util.Locale;

/**
 * Listens for touches on the checkbox and the text fields, clicks on OK and cancel, and keyboard
 * editor actions on all three fields. All of these lead back to the same OK-enable rule.
 */
public class CreateAccountActivity extends ServiceActivity implements View.OnTouchListener, View.OnClickListener, TextView.OnEditorActionListener {

    private TextView TVTitle, TVWordCountLimit, TVAcceptTerms;
    private ImageButton IBtnTitleBack, IBtnTitleCancel, IBtnCombox;
    private mEditText EDCAEmail, EDCAPassword, EDCAConfirm;
    private Button BtnCAOk;
    private Typeface fontType;

    /**
     * Language index: 0 for zh-TW, 1 for zh-CN, 2 otherwise. It is set in init and read by
     * setFont, the terms text and confirmOfAlertDialog.
     */
    private int iLang = 2;
    /**
     * Terms checkbox state. It is toggled in onTouch and is required by every check that enables
     * OK.
     */
    private boolean bAgree = false;
    private String strAcceptTerms = "";
    /**
     * Set only when OK is clicked, and cleared in init, onStart and onRestart. This keeps a
     * DynamoDB reply that arrives without a fresh press from opening the profile screen.
     */
    private boolean bIsBtnokPress = false;
    private static final String strPattern = "^[a-zA-Z0-9]([\\w\\.-]*[a-zA-Z0-9])?@[a-zA-Z0-9]([\\w\\.-]*[a-zA-Z0-9])?\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$";

    /**
     * Called by an mEditText when it reports back. It re-applies the OK-enable rule, hides all
     * three cursors and restores the immersive bottom UI.
     */
    private mEditText.BackListener ETKeybaordKeyListener = new mEditText.BackListener() {
        @Override
        public void back(TextView v) {
            if(!EDCAEmail.getText().toString().isEmpty() && !EDCAPassword.getText().toString().isEmpty()
                    && !EDCAConfirm.getText().toString().isEmpty() && bAgree == true)
                BtnCAOk.setEnabled(true);
            else
                BtnCAOk.setEnabled(false);

            // Cursors stay hidden until onTouch shows one again for the field the user touched.
            EDCAEmail.setCursorVisible(false);
            EDCAPassword.setCursorVisible(false);
            EDCAConfirm.setCursorVisible(false);

            hideBottomUIMenu();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account );

        // Order matters here. init needs the views found first because it sets their drawables,
        // and setFont needs init first because it branches on iLang.
        findVieID();
        init();
        setFont();
        setOnListener();
    }

    @Override
    protected void onStart() {
        super.onStart();

        bIsBtnokPress = false;

        // Restores the checkbox image from bAgree when the screen becomes visible again.
        if(bAgree == true)
            IBtnCombox.setBackgroundResource(R.drawable.combobox_check);
        else
            IBtnCombox.setBackgroundResource(R.drawable.combobox_normal);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        bIsBtnokPress = false;
    }

    private void findVieID(){

        TVTitle = findViewById(R.id.TVTitle);

        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);

        EDCAEmail = findViewById(R.id.EDCAEmail);
        EDCAPassword = findViewById(R.id.EDCAPassword);
        EDCAConfirm = findViewById(R.id.EDCAConfirm);
        IBtnCombox = findViewById(R.id.IBtnCombox);
        TVAcceptTerms = findViewById(R.id.TVAcceptTerms);
        TVWordCountLimit = findViewById(R.id.TVWordCountLimit);

        BtnCAOk = findViewById(R.id.BtnCAOk);
    }

    private void init(){
        // application and profileInfo are inherited fields. profileInfo later receives the email
        // and password in onCallbackDynamoDBService.
        application = (mApplication) getApplication();
        profileInfo = application.getProfileInfo();

        Locale current = getResources().getConfiguration().locale;

        // A zh locale with a country other than TW or CN leaves iLang at its starting value of 2.
        if (current.getLanguage().equals("zh")) {

            if(current.getCountry().equals("TW"))
                iLang = 0;
            else if(current.getCountry().equals("CN"))
                iLang = 1;
        } else
            iLang = 2;

        SharedPreferences mHearInfo = getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
        // A stored APP_Language value wins over the locale. The locale result is only the default
        // passed to getInt.
        iLang = mHearInfo.getInt("APP_Language", iLang);

        Drawable drawable = getDrawable(R.drawable.icon_email_white);
        // setCompoundDrawables draws with the bounds given, so each icon gets explicit pixel
        // bounds here.
        drawable.setBounds(0,0,45,29);
        EDCAEmail.setCompoundDrawables(drawable,null,null,null);

        Drawable drawableKey = getDrawable(R.drawable.icon_key);
        drawableKey.setBounds(0,0,20,42);
        EDCAPassword.setCompoundDrawables(drawableKey,null,null,null);

        Drawable drawableKeys = getDrawable(R.drawable.icon_keys);
        drawableKeys.setBounds(0,0,45,39);
        EDCAConfirm.setCompoundDrawables(drawableKeys,null,null,null);

        // Each creation starts with the box unticked and OK disabled.
        bAgree = false;
        TVTitle.setText(getString(R.string.CreateAccount));
        IBtnTitleBack.setVisibility(View.INVISIBLE);

        bIsBtnokPress = false;

        BtnCAOk.setEnabled(false);

        TVAcceptTerms.setText(getResources().getString(R.string.accept_terms1));

        // In English, a space follows the first part and the underlined link spans two lines
        // through a br tag. Other languages get a single underlined line.
        if(iLang == 2){
            TVAcceptTerms.append(" ");
            strAcceptTerms = "<u>" + getResources().getString(R.string.accept_terms2) + "<br>" + getResources().getString(R.string.accept_terms3) + "</u>";
        }
        else{
            strAcceptTerms = "<u>" + getResources().getString(R.string.accept_terms2) + "</u>";
        }

        // Html.fromHtml turns the u and br tags into styled text. The whole result is then made
        // into one clickable span, so any part of the link opens the terms.
        SpannableString clickString = new SpannableString(Html.fromHtml(strAcceptTerms));
        clickString.setSpan(new ClickableSpan() {
            public void onClick(View widget) {
                Log.v("Create Account","Go to Terms of Services");
                Intent i = new Intent();
                i.setClass(CreateAccountActivity.this, TermsOfServicesActivity.class);
                // CLEAR_TOP with SINGLE_TOP reuses an existing terms screen on the stack instead
                // of stacking a new one. The LANGUAGE extra passes iLang along.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                i.putExtra("LANGUAGE",iLang);
                startActivity(i);
            }

            public void updateDrawState(TextPaint ds) {// 改变文字颜色
                super.updateDrawState(ds);
                // Calling super first keeps the link underline, and the colour is then forced to
                // white.
                ds.setColor(Color.WHITE);
            }
        }, 0, clickString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        TVAcceptTerms.append(clickString);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        TVAcceptTerms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setFont(){
        // The email field always uses this face. In the English branch, fontType still holds it
        // when the other fields are set, and is then replaced by the bold face.
        fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
        EDCAEmail.setTypeface(fontType);

        if(iLang == 0){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            EDCAPassword.setTypeface(fontType);
            EDCAConfirm.setTypeface(fontType);
            TVWordCountLimit.setTypeface(fontType);
            TVAcceptTerms.setTypeface(fontType);
            BtnCAOk.setTypeface(fontType);

            // setTextSize with a single argument uses sp units.
            TVTitle.setTextSize(18);
            EDCAEmail.setTextSize(18);
            EDCAPassword.setTextSize(16);
            EDCAConfirm.setTextSize(16);
            TVWordCountLimit.setTextSize(13);
            TVAcceptTerms.setTextSize(12);
            BtnCAOk.setTextSize(18);
        }
        else if(iLang == 1){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            EDCAPassword.setTypeface(fontType);
            EDCAConfirm.setTypeface(fontType);
            TVWordCountLimit.setTypeface(fontType);
            TVAcceptTerms.setTypeface(fontType);
            BtnCAOk.setTypeface(fontType);

            TVTitle.setTextSize(18);
            EDCAEmail.setTextSize(18);
            EDCAPassword.setTextSize(16);
            EDCAConfirm.setTextSize(16);
            TVWordCountLimit.setTextSize(13);
            TVAcceptTerms.setTextSize(12);
            BtnCAOk.setTextSize(18);
        }
        else{
            EDCAEmail.setTypeface(fontType);
            EDCAPassword.setTypeface(fontType);
            EDCAConfirm.setTypeface(fontType);
            TVWordCountLimit.setTypeface(fontType);
            TVAcceptTerms.setTypeface(fontType);

            // Whatever fontType holds after setFont is reused by confirmOfAlertDialog. In English
            // that is the bold face, and in Chinese the Noto face.
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            BtnCAOk.setTypeface(fontType);

            TVTitle.setTextSize(20);
            EDCAEmail.setTextSize(18);
            EDCAPassword.setTextSize(18);
            EDCAConfirm.setTextSize(18);
            TVWordCountLimit.setTextSize(14);
            TVAcceptTerms.setTextSize(13);
            BtnCAOk.setTextSize(22);
        }
    }

    private void setOnListener(){
        IBtnTitleCancel.setOnClickListener(this);
        IBtnCombox.setOnTouchListener(this);
        BtnCAOk.setOnClickListener(this);
        EDCAEmail.setOnTouchListener(this);
        EDCAPassword.setOnTouchListener(this);
        EDCAConfirm.setOnTouchListener(this);
        EDCAEmail.setOnEditorActionListener(this);
        EDCAPassword.setOnEditorActionListener(this);
        EDCAConfirm.setOnEditorActionListener(this);
        EDCAEmail.setBackListener(ETKeybaordKeyListener);
        EDCAPassword.setBackListener(ETKeybaordKeyListener);
        EDCAConfirm.setBackListener(ETKeybaordKeyListener);
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, so that case counts
        // as not connected.
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo()
                .isConnected();
    }

    private boolean isEmail(final String strEmail) {
        if (TextUtils.isEmpty(strPattern)) {
            return false;
        } else {
            // String.matches needs the whole email to fit the pattern, not just a substring.
            return strEmail.matches(strPattern);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back does not close the screen directly. It opens the leave-confirmation dialog and
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmOfAlertDialog();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Only ACTION_UP acts. Returning false lets the view still handle the touch itself, for
        // example focusing the field and showing the keyboard.
        switch (event.getAction()){
            case MotionEvent.ACTION_UP:

                switch (v.getId()){
                    case R.id.IBtnCombox:

                        if(bAgree)
                            bAgree = false;
                        else
                            bAgree = true;

                        if(bAgree == true)
                            IBtnCombox.setBackgroundResource(R.drawable.combobox_check);
                        else
                            IBtnCombox.setBackgroundResource(R.drawable.combobox_normal);

                        // Same enable rule as the back listener and onEditorAction, applied right
                        // after the toggle so OK follows the box at once.
                        if(!EDCAEmail.getText().toString().isEmpty() && !EDCAPassword.getText().toString().isEmpty()
                                && !EDCAConfirm.getText().toString().isEmpty() && bAgree == true)
                            BtnCAOk.setEnabled(true);
                        else
                            BtnCAOk.setEnabled(false);
                        break;

                    case R.id.EDCAEmail:
                        EDCAEmail.setCursorVisible(true);
                        break;

                    case R.id.EDCAPassword:
                        EDCAPassword.setCursorVisible(true);
                        break;

                    case R.id.EDCAConfirm:
                        EDCAConfirm.setCursorVisible(true);
                        break;
                }
                break;
        }

        return false;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()){

            case R.id.BtnCAOk:
                bIsBtnokPress = true;

                checkAccount();
                break;

            case R.id.IBtnTitleCancel:
                confirmOfAlertDialog();
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // DONE is 6 and UNSPECIFIED is 0, so the mask is 6. The block runs for any action id
        // sharing a bit with 6, such as DONE (6), NEXT (5) or GO (2), but not NONE (1).
        if ((actionId & (EditorInfo.IME_ACTION_DONE | EditorInfo.IME_ACTION_UNSPECIFIED)) != 0) {

            if(!EDCAEmail.getText().toString().isEmpty() && !EDCAPassword.getText().toString().isEmpty()
                    && !EDCAConfirm.getText().toString().isEmpty() && bAgree == true)
                BtnCAOk.setEnabled(true);
            else
                BtnCAOk.setEnabled(false);

            switch (v.getId()){

                case R.id.EDCAEmail:
                    EDCAEmail.setCursorVisible(false);
                    break;

                case R.id.EDCAPassword:
                    EDCAPassword.setCursorVisible(false);
                    break;

                case R.id.EDCAConfirm:
                    EDCAConfirm.setCursorVisible(false);
                    break;
            }

            hideBottomUIMenu();

        }
        // Returning false leaves the default editor action to run after this handler.
        return false;
    }

    private void hide(View view) {


    }

    private void confirmOfAlertDialog() {

        // The soft keyboard is hidden first so it does not cover the dialog.
        View view0 = getCurrentFocus();
        if (view0 != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(view0.getWindowToken(), 0);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog_two_btn, null);

        //set dialog message
        TextView DialogTVMessage = view.findViewById(R.id.DialogTVMessage);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The message area is one fifth of the screen height in pixels. For example, a
        // 1920-pixel-tall display gives 384.
        int height = dm.heightPixels/5;

        LinearLayout.LayoutParams ps= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        DialogTVMessage.setLayoutParams(ps);
        DialogTVMessage.setTypeface(fontType);
        DialogTVMessage.setText(R.string.msg3);

        Button DialogBtnNo = view.findViewById(R.id.DialogBtnNo);
        DialogBtnNo.setTypeface(fontType);

        if(iLang == 0 || iLang == 1)
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        else
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

        // No closes the dialog, restores the bottom UI and keeps the user on this screen.
        DialogBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                hideBottomUIMenu();
            }
        });

        Button DialogBtnYes = view.findViewById(R.id.DialogBtnYes);
        DialogBtnYes.setTypeface(fontType);

        if(iLang == 0 || iLang == 1)
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        else
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);


        DialogBtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                hideBottomUIMenu();
                // Yes leaves the screen without creating an account.
                finish();
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    private void checkAccount(){

        // The checks run in order, and the first failure shows its alert. A password mismatch is
        // checked before the email format, and then the minimum length of six; for example, abc12
        // (5 characters) is rejected.
        if(!EDCAPassword.getText().toString().equals(EDCAConfirm.getText().toString()))
            showAlarmOneButton(getString(R.string.msg1));
        else if(!isEmail(EDCAEmail.getText().toString()))
            showAlarmOneButton(getString(R.string.msg43));
        else if(EDCAPassword.getText().toString().length() < 6)
            showAlarmOneButton(getString(R.string.msg2));
        else if(isNetworkConnected()) {
            // The lookup is asynchronous. Its reply comes back through onCallbackDynamoDBService,
            // with what set to the table type and arg1 set to the result code.
            mDynamoDBService.loadDataFromDynamoDB(DynamoDBService.DYNAMODB_TABLE_TYPE_USERTABLE, EDCAEmail.getText().toString(), null);
        }
    }

    @Override
    protected void onCallbackDynamoDBService(Message msg) {

        switch (msg.what){

            case DynamoDBService.DYNAMODB_TABLE_TYPE_USERTABLE:
                // An OK result shows the msg41 alert, and an internet error is only logged. Any
                // other result moves on to profile setup, but only if OK was pressed in this
                // visit.
                if(msg.arg1 == DynamoDBService.DYNAMODB_LOAD_RESULT_OK)
                    showAlarmOneButton(getString(R.string.msg41));
                else if(msg.arg1 == DynamoDBService.DYNAMODB_LOAD_RESULT_INTERNET_ERROR)
                    Log.v("Create Account","INTERNET ERROR");
                else if(bIsBtnokPress){
                    // The credentials are handed on through the shared profile object instead of
                    // intent extras.
                    profileInfo.strEmail = EDCAEmail.getText().toString();
                    profileInfo.strPassword = EDCAPassword.getText().toString();

                    startActivity(this, ProfileSettingActivity.class,0);

                }
                break;
        }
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

    @Override
    protected void onConnectionService() {
    }
}
