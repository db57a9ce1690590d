/*
 * Lets the signed-in user change their password by checking three fields against the cached
 * profile and reporting the result in a one-button dialog. onCreate binds the views, reads the
 * profile from the application, attaches listeners, picks fonts by language and creates the
 * PersonOperator, in that order. The OK button is enabled only after an editor action or the
 * mEditText back callback finds all three fields filled, and any clear button disables it again.
 * Validation runs when OK is pressed and stores its outcome in iCheck_Ok. The dialog's own button
 * then either reveals clear buttons or writes the new password through PersonOperator.
 */
package com.velveza.ald1704;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.mApplication;
import com.welritro.TypeFaceProvider;
import com.welritro.mEditText;
import com.velveza.ald1704.activity.ServiceActivity;
import com.galdeno.PersonOperator;

import java.util.Calendar;

public class ResetPasswordActivity extends ServiceActivity implements View.OnClickListener, TextView.OnEditorActionListener,View.OnTouchListener{

    //Title
    private TextView TVTitle;
    private ImageButton IBtnTitleBack, IBtnTitleCancel;

    //Base
    private mEditText EDOldPassword, EDNewPassword, EDNewPasswordConfirm;
    private TextView TVWordCountLimit;
    private ImageButton ImgBtnOldPwClean, ImgBtnNewPwClean, ImgBtnNewConfirmPwClean;
    private Button BtnRePasswordOk;

    //Type Face
    private Typeface fontType;

    //Data Field
    private PersonOperator personOperator;
    /**
     * Outcome of the last OK press: 0 passed, 1 old password differs from the profile, 2 new and
     * confirm differ, 3 new password shorter than six characters; it is read later by the dialog
     * button's listener.
     */
    private int iCheck_Ok = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        // Views must be bound first because init and setFont dereference them, and init must run
        // before setFont because setFont reads profileInfo.
        findViewId();
        init();
        setOnListener();
        setFont();
        initDatabase();
    }

    private void findViewId(){
        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);
        EDOldPassword = findViewById(R.id.EDOldPassword);
        EDNewPassword = findViewById(R.id.EDNewPassword);
        EDNewPasswordConfirm = findViewById(R.id.EDNewPasswordConfirm);
        TVWordCountLimit = findViewById(R.id.TVWordCountLimit);
        BtnRePasswordOk = findViewById(R.id.BtnRePasswordOk);
        ImgBtnOldPwClean = findViewById(R.id.ImgBtnOldPwClean);
        ImgBtnNewPwClean = findViewById(R.id.ImgBtnNewPwClean);
        ImgBtnNewConfirmPwClean = findViewById(R.id.ImgBtnNewConfirmPwClean);
    }

    private void init(){
        application = (mApplication)getApplication();
        profileInfo = application.getProfileInfo();
        TVTitle.setTextColor(Color.argb(255,25,41,77));
        TVTitle.setText(getString(R.string.ResetPassword));
        // The back arrow is hidden, so the cancel icon, which calls finish, is the only title-bar
        // way out.
        IBtnTitleBack.setVisibility(View.INVISIBLE);
        IBtnTitleCancel.setImageResource(R.drawable.icon_cancel_b);
        // Starts disabled and the clear buttons start hidden, since all fields are empty at this
        // point.
        BtnRePasswordOk.setEnabled(false);
        ImgBtnOldPwClean.setVisibility(View.INVISIBLE);
        ImgBtnNewPwClean.setVisibility(View.INVISIBLE);
        ImgBtnNewConfirmPwClean.setVisibility(View.INVISIBLE);
    }

    private void setOnListener(){
        IBtnTitleCancel.setOnClickListener(this);
        BtnRePasswordOk.setOnClickListener(this);
        EDOldPassword.setOnEditorActionListener(this);
        EDNewPassword.setOnEditorActionListener(this);
        EDNewPasswordConfirm.setOnEditorActionListener(this);
        EDOldPassword.setBackListener(ETKeybaordKeyListener);
        EDNewPassword.setBackListener(ETKeybaordKeyListener);
        EDNewPasswordConfirm.setBackListener(ETKeybaordKeyListener);
        ImgBtnOldPwClean.setOnTouchListener(this);
        ImgBtnNewPwClean.setOnTouchListener(this);
        ImgBtnNewConfirmPwClean.setOnTouchListener(this);
    }

    /**
     * Languages 0 and 1 differ only in the Noto font file, and neither sets a typeface on the
     * title; any other value uses Caviar Dreams, bold for the title and button, with 20sp instead
     * of 18sp for both.
     */
    private void setFont(){
        if(profileInfo.iLanguage == 0){
            fontType = TypeFaceProvider.getTypeFace(this,"NotoSansTC-Medium.otf");
            EDOldPassword.setTypeface(fontType);
            EDNewPassword.setTypeface(fontType);
            EDNewPasswordConfirm.setTypeface(fontType);
            TVWordCountLimit.setTypeface(fontType);
            BtnRePasswordOk.setTypeface(fontType);

            TVTitle.setTextSize(18F);
            EDOldPassword.setTextSize(16F);
            EDNewPassword.setTextSize(16F);
            EDNewPasswordConfirm.setTextSize(16F);
            TVWordCountLimit.setTextSize(14F);
            BtnRePasswordOk.setTextSize(18f);
        }else if(profileInfo.iLanguage == 1){
            fontType = TypeFaceProvider.getTypeFace(this,"NotoSansSC-Medium.otf");
            EDOldPassword.setTypeface(fontType);
            EDNewPassword.setTypeface(fontType);
            EDNewPasswordConfirm.setTypeface(fontType);
            TVWordCountLimit.setTypeface(fontType);
            BtnRePasswordOk.setTypeface(fontType);

            TVTitle.setTextSize(18F);
            EDOldPassword.setTextSize(16F);
            EDNewPassword.setTextSize(16F);
            EDNewPasswordConfirm.setTextSize(16F);
            TVWordCountLimit.setTextSize(14F);
            BtnRePasswordOk.setTextSize(18f);
        }else{
            fontType = TypeFaceProvider.getTypeFace(this,"caviar_dreams.ttf");
            EDOldPassword.setTypeface(fontType);
            EDNewPassword.setTypeface(fontType);
            EDNewPasswordConfirm.setTypeface(fontType);
            TVWordCountLimit.setTypeface(fontType);
            // fontType is reassigned here, so in this branch the dialog later in onClick uses the
            // bold face.
            fontType = TypeFaceProvider.getTypeFace(this,"caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            BtnRePasswordOk.setTypeface(fontType);

            TVTitle.setTextSize(20F);
            EDOldPassword.setTextSize(16F);
            EDNewPassword.setTextSize(16F);
            EDNewPasswordConfirm.setTextSize(16F);
            TVWordCountLimit.setTextSize(14F);
            BtnRePasswordOk.setTextSize(20F);
        }
    }

    private void initDatabase(){
        // Only used when the user confirms a fully valid change in the result dialog.
        personOperator = new PersonOperator(getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.BtnRePasswordOk:
                // Reset on every press so a code from a previous attempt cannot leak into this
                // one.
                iCheck_Ok = 0;
                // Checks run in order and the first failure wins: a wrong old password with a
                // four-character new password yields 1, not 3.
                if(!EDOldPassword.getText().toString().equals(profileInfo.strPassword)){
                    iCheck_Ok = 1;
                }else if(!(EDNewPassword.getText().toString()).equals(EDNewPasswordConfirm.getText().toString())){
                    iCheck_Ok = 2;
                }else if((EDNewPassword.getText().toString()).length() < 6){
                    iCheck_Ok = 3;
                }
                AlertDialog.Builder b = new AlertDialog.Builder(ResetPasswordActivity.this,R.style.theme_dialog);
                final AlertDialog dialog  = b.create();
                final View views = LayoutInflater.from(ResetPasswordActivity.this).inflate(R.layout.layout_alert_dialog_one_btn, null);


                TextView DialogTVMessage = views.findViewById(R.id.DialogTVMessage);
                DisplayMetrics metric = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metric);
                // The message area is one fifth of the screen height, e.g. 384 px on a 1920 px
                // tall display.
                LinearLayout.LayoutParams param=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, metric.heightPixels / 5);
                DialogTVMessage.setLayoutParams(param);
                DialogTVMessage.setTypeface(fontType);
                if(iCheck_Ok == 1){
                    DialogTVMessage.setText(R.string.msg7);
                }else if(iCheck_Ok == 2){
                    DialogTVMessage.setText(R.string.msg8);
                }else if(iCheck_Ok == 3){
                    DialogTVMessage.setText(R.string.msg2);
                }else{
                    DialogTVMessage.setText(R.string.msg9);
                    // The password is changed when OK is pressed, so back or a touch outside must not close it
                    dialog.setCancelable(false);
                }

                Button DialogBtnOk = views.findViewById(R.id.DialogBtnOk);
                DialogBtnOk.setTypeface(fontType);

                // Dialog button text is 18sp for languages 0 and 1 and 21sp for all others.
                if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1){
                    DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP,18F);
                }else {
                    DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_SP,21F);
                }
                DialogBtnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // After a failure the clear buttons of the offending, non-empty fields are
                        // shown so the user can wipe them; the fields themselves keep their text.
                        if(iCheck_Ok == 1){
                            if(!EDOldPassword.getText().toString().isEmpty())
                                ImgBtnOldPwClean.setVisibility(View.VISIBLE);
                        }else if(iCheck_Ok == 2 || iCheck_Ok == 3){
                            if(!EDNewPassword.getText().toString().isEmpty())
                                ImgBtnNewPwClean.setVisibility(View.VISIBLE);
                            if(!EDNewPasswordConfirm.getText().toString().isEmpty())
                                ImgBtnNewConfirmPwClean.setVisibility(View.VISIBLE);
                        }else{
                            Calendar calendar = Calendar.getInstance();
                            // Seconds since the epoch, cast to int, passed to the update as its
                            // timestamp.
                            int iDateTime = (int) (calendar.getTime().getTime() / 1000);
                            //修改密碼
                            boolean result = personOperator.updateForPassword(profileInfo.strEmail, EDNewPassword.getText().toString(), iDateTime);
                            if (result) {
                                // The cached profile is updated so the next old-password check
                                // compares against the new value.
                                profileInfo.strPassword = EDNewPassword.getText().toString();
                                SharedPreferences mShared = getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
                                SharedPreferences.Editor PEditor = mShared.edit();
                                // Drops the "PASSWORD" entry from the "mHearInfo" preferences;
                                // apply writes asynchronously.
                                PEditor.remove("PASSWORD");
                                PEditor.apply();
                            } else {
                                showAlarmOneButton(getString(R.string.msg48));
                            }
                            // The fields are cleared whether the update succeeded or not, so OK is
                            // disabled to match the empty fields.
                            EDOldPassword.setText("");
                            EDNewPassword.setText("");
                            EDNewPasswordConfirm.setText("");
                            BtnRePasswordOk.setEnabled(false);
                        }
                        // cancel closes the dialog even in the success case where
                        // setCancelable(false) was applied.
                        dialog.cancel();
                    }
                });
                dialog.setView(views);
                dialog.show();
                break;
            case R.id.IBtnTitleCancel:
                finish();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the finger-up event clears a field; returning false lets the touch continue to the
        // button's default handling.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            switch (v.getId()){
                case R.id.ImgBtnOldPwClean:
                    EDOldPassword.setText("");
                    ImgBtnOldPwClean.setVisibility(View.INVISIBLE);
                    // Any emptied field makes the form incomplete, so OK is disabled without
                    // rechecking the others.
                    BtnRePasswordOk.setEnabled(false);
                    break;
                case R.id.ImgBtnNewPwClean:
                    EDNewPassword.setText("");
                    ImgBtnNewPwClean.setVisibility(View.INVISIBLE);
                    BtnRePasswordOk.setEnabled(false);
                    break;
                case R.id.ImgBtnNewConfirmPwClean:
                    EDNewPasswordConfirm.setText("");
                    ImgBtnNewConfirmPwClean.setVisibility(View.INVISIBLE);
                    BtnRePasswordOk.setEnabled(false);
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Runs the same enable check as onEditorAction, so leaving the keyboard with the back key also
     * updates the OK button.
     */
    private mEditText.BackListener ETKeybaordKeyListener = new mEditText.BackListener() {

        @Override
        public void back(TextView view) {
            // Only emptiness is checked here; matching and length are validated when OK is
            // pressed.
            if(EDOldPassword.getText().toString().isEmpty() || EDNewPassword.getText().toString().isEmpty() || EDNewPasswordConfirm.getText().toString().isEmpty()){
                BtnRePasswordOk.setEnabled(false);
            }else{
                BtnRePasswordOk.setEnabled(true);
            }
            // Cursors are hidden on all three fields and the system bottom menu is hidden again
            // when the keyboard is dismissed.
            EDOldPassword.setCursorVisible(false);
            EDNewPassword.setCursorVisible(false);
            EDNewPasswordConfirm.setCursorVisible(false);
            hideBottomUIMenu();
        }
    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // All three password fields share one branch, so the result does not depend on which field
        // raised the action.
        switch (v.getId()) {
            case R.id.EDOldPassword:
            case R.id.EDNewPassword:
            case R.id.EDNewPasswordConfirm:
                if (EDOldPassword.getText().toString().isEmpty() || EDNewPassword.getText().toString().isEmpty() || EDNewPasswordConfirm.getText().toString().isEmpty()) {
                    BtnRePasswordOk.setEnabled(false);
                } else {
                    BtnRePasswordOk.setEnabled(true);
                }
                EDOldPassword.setCursorVisible(false);
                EDNewPassword.setCursorVisible(false);
                EDNewPasswordConfirm.setCursorVisible(false);
                hideBottomUIMenu();
                break;
        }
        // Returning false leaves the editor's default action handling in place.
        return false;
    }

    /**
     * This screen reacts to none of the ServiceActivity connection or callback messages, so each
     * of the following hooks is left empty.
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
