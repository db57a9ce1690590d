/*
 * Lets a user enter an email, asks the cloud user table whether an account exists for it, and
 * reports the answer in a one-button dialog. The reset button is enabled only while the email
 * field is non-empty, checked when the keyboard's Done action fires or when mEditText's back
 * listener runs. Pressing it passes the email to mDynamoDBService.loadDataFromDynamoDB. The reply
 * arrives later through onCallbackDynamoDBService, which sets iHasAccount and calls checkAccount
 * to show the message. Dismissing the dialog closes the screen only when the load succeeded.
 */
package com.velveza.ald1704;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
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

public class ForgetPasswordActivity extends ServiceActivity implements View.OnClickListener, TextView.OnEditorActionListener, View.OnTouchListener {
    private TextView TVTitle, TVFPPNote;
    private mEditText EDFPEmail;
    private ImageButton IBtnTitleBack, IBtnTitleCancel;
    private Button BtnFPReset;
    private Typeface fontType;
    /**
     * Set to 1 after a successful user-table load and 0 otherwise; checkAccount reads it to choose
     * the message and to decide whether OK closes the screen.
     */
    int iHasAccount;

    /**
     * Applies the same enable rule as onEditorAction, then drops focus and hides the cursor.
     */
    private mEditText.BackListener EDKeybaordKeyListener = new mEditText.BackListener() {
        @Override
        public void back(TextView TV) {
            /** User Action **/
            if (EDFPEmail.getText().toString().isEmpty()) {
                BtnFPReset.setEnabled(false);
            } else {
                BtnFPReset.setEnabled(true);
            }
            /** GUI UX **/
            EDFPEmail.clearFocus();
            EDFPEmail.setCursorVisible(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        findViewID();
        // init must come before setFont because setFont reads profileInfo, which init fetches.
        init();
        setFont();
        setOnListener();
    }

    private void findViewID() {
        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);
        TVFPPNote = findViewById(R.id.TVFPPNote);
        EDFPEmail = findViewById(R.id.EDFPEmail);
        BtnFPReset = findViewById(R.id.BtnFPReset);
    }

    private void setFont() {
        // The email field always uses regular Caviar Dreams. fontType is then replaced according
        // to language, and its final value is also the font checkAccount uses for the dialog.
        fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
        EDFPEmail.setTypeface(fontType);
        if (profileInfo.iLanguage == 0) {
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            BtnFPReset.setTypeface(fontType);
            TVFPPNote.setTypeface(fontType);
            TVTitle.setTextSize(18);
            BtnFPReset.setTextSize(16);
            TVFPPNote.setTextSize(18);
            EDFPEmail.setTextSize(18);
        } else if (profileInfo.iLanguage == 1) {
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            BtnFPReset.setTypeface(fontType);
            TVFPPNote.setTypeface(fontType);
            TVTitle.setTextSize(18);
            BtnFPReset.setTextSize(16);
            TVFPPNote.setTextSize(18);
            EDFPEmail.setTextSize(18);
        } else {
            // This is set before fontType is reassigned, so the note keeps regular Caviar Dreams
            // while the title and button get the bold face.
            TVFPPNote.setTypeface(fontType);
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            BtnFPReset.setTypeface(fontType);
            TVTitle.setTextSize(20);
            BtnFPReset.setTextSize(16);
            TVFPPNote.setTextSize(18);
            EDFPEmail.setTextSize(20);
        }
    }

    private void init() {
        application = (mApplication) this.getApplication();
        profileInfo = application.getProfileInfo();
        Drawable drawEmail = getResources().getDrawable(R.drawable.icon_email_white);
        // setCompoundDrawables draws with the drawable's existing bounds, so they must be set
        // first; here the icon is 45 by 29 pixels.
        drawEmail.setBounds(0, 0, 45, 29);
        EDFPEmail.setCompoundDrawables(drawEmail, null, null, null);
        TVTitle.setText(getString(R.string.ForgetPassword));
        IBtnTitleCancel.setVisibility(View.INVISIBLE);
        // The button stays disabled until a non-empty email is confirmed by the Done action or the
        // back listener.
        BtnFPReset.setEnabled(false);
    }

    private void setOnListener() {
        IBtnTitleBack.setOnClickListener(this);
        BtnFPReset.setOnClickListener(this);
        EDFPEmail.setOnEditorActionListener(this);
        EDFPEmail.setOnTouchListener(this);
        EDFPEmail.setBackListener(EDKeybaordKeyListener);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.IBtnTitleBack:
                Log.v("ForgetPassword", "Back");
                // Closes the soft keyboard and clears the field's focus and cursor before
                // finishing.
                InputMethodManager im = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(EDFPEmail.getWindowToken(), 0);
                EDFPEmail.clearFocus();
                EDFPEmail.setCursorVisible(false);
                hideBottomUIMenu();
                finish();
                break;
            case R.id.BtnFPReset:
                Log.v("ForgetPassword", "Reset");
                // Cleared before the request; the asynchronous reply sets it again in
                // onCallbackDynamoDBService. The email is sent exactly as typed.
                iHasAccount = 0;
                mDynamoDBService.loadDataFromDynamoDB(DynamoDBService.DYNAMODB_TABLE_TYPE_USERTABLE, EDFPEmail.getText().toString(), null);
                break;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v.getId() == R.id.EDFPEmail) {
            // When Done is reported, re-checks whether the email is empty to enable or disable
            // reset, then hides the cursor.
            if ((actionId & EditorInfo.IME_ACTION_DONE) != 0) {
                if (EDFPEmail.getText().toString().isEmpty()) {
                    BtnFPReset.setEnabled(false);
                } else {
                    BtnFPReset.setEnabled(true);
                }
                EDFPEmail.setCursorVisible(false);
                hideBottomUIMenu();
            }
        }
        // Returning false leaves the action unconsumed, so the editor's default handling still
        // runs.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.EDFPEmail) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    EDFPEmail.requestFocus();
                    EDFPEmail.setCursorVisible(true);
                    break;
            }
        }
        // Returning false lets the EditText handle the touch as usual after focus and cursor have
        // been turned on.
        return false;
    }

    /**
     * Handles the account check result returned by the cloud service.
     * @param msg
     */
    @Override
    protected void onCallbackDynamoDBService(Message msg) {
        // Only user-table replies are handled. Any arg1 other than DYNAMODB_LOAD_RESULT_OK,
        // including a failed load, is treated as iHasAccount 0.
        switch (msg.what) {
            case DynamoDBService.DYNAMODB_TABLE_TYPE_USERTABLE:
                if (msg.arg1 == DynamoDBService.DYNAMODB_LOAD_RESULT_OK) {
                    iHasAccount = 1;
                    checkAccount();
                } else {
                    iHasAccount = 0;
                    checkAccount();
                }
                break;
        }
    }

    /**
     * No action is taken for the other service callbacks.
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

    private void checkAccount() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog_one_btn, null);
        TextView DialogTVMessage = view.findViewById(R.id.DialogTVMessage);
        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The message area spans the full width and one fifth of the screen height, for example
        // 384 px on a display 1920 px tall.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels / 5);
        DialogTVMessage.setLayoutParams(layoutParams);
        DialogTVMessage.setTypeface(fontType);
        if (iHasAccount == 0) {
            DialogTVMessage.setText(R.string.msg5);
        } else {
            DialogTVMessage.setText(R.string.msg4);
        }
        Button DialogBtnOk = view.findViewById(R.id.DialogBtnOk);
        DialogBtnOk.setTypeface(fontType);
        // Languages 0 and 1 use an 18sp button label; all other languages use 21sp.
        if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
            DialogBtnOk.setTextSize(18);
        } else {
           DialogBtnOk.setTextSize(21);
        }

        DialogBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog always closes, but the activity finishes only when iHasAccount is 1.
                // With 0 the user stays on this screen to edit the email and try again.
                dialog.cancel();
                if (iHasAccount == 1) {
                    finish();
                }
            }
        });
        dialog.setView(view);
        dialog.show();
    }
}
