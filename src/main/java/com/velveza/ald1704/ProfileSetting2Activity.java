/*
 * Shows the signed-in profile's gender, email, birthday, occupation and surrounding, and lets the
 * user change the last three through wheel picker dialogs before saving them through
 * PersonOperator. onCreate must run its steps in order: find views, fill the label arrays, apply
 * fonts, load profile values into the fields, then build the two pickers. Picker confirmations
 * write into shared fields (dateBirthday, iOccupationIndx, iSurroundingIndx). They enable Save
 * only while some field text differs from the baseline captured at load. Save copies those fields
 * into profileInfo, updates it and closes the screen.
 */
package com.velveza.ald1704;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.application.mApplication;
import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectChangeListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.bigkoo.pickerview.view.TimePickerView;
import com.welritro.DateTimeHelper;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.pickerviewdemo.bean.ProvinceBean;
import com.galdeno.PersonOperator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Handles clicks for the back, reset-password and save buttons, and touches on the three entry
 * fields, which open pickers instead of taking typed input.
 */
public class ProfileSetting2Activity extends ServiceActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Holds the last typeface setFont assigned, which the picker buttons later reuse: NotoSans TC
     * or SC for languages 0 and 1, regular caviar_dreams otherwise.
     */
    private Typeface fontType;

    private TextView  TVTitle;
    private ImageButton IBtnTitleBack, IBtnTitleCancel;

    private ImageView ImgvGender;
    /**
     * TVPickerViewTitle is not looked up in findViewId but from the options picker at the end of
     * initOptionPicker, so onTouch depends on that having run.
     */
    private TextView TVProfileSetEmail, TVPickerViewTitle;
    private EditText EDBirthday, EDOccupation, EDSurrounding;

    private Button BtnResetPasswrd, BtnPSettingSave;

    /**
     * Created in init and used only by Save to persist profileInfo.
     */
    private PersonOperator personOperator;


    //Time Picker
    private Date dateBirthday;

    /**
     * The birthday picker, built once in initTimePicker and reused for every touch on the birthday
     * field.
     */
    private TimePickerView pvTime;
    //

    //Option Picker
    private OptionsPickerView pvOptions;
    /**
     * Rebuilt from one of the label arrays each time the occupation or surrounding field is
     * touched.
     */
    private ArrayList<ProvinceBean> options1Items = new ArrayList<ProvinceBean>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<ArrayList<String>>();
    //
    private String arrOccupation[] = new String[11];
    /**
     * Position in these arrays is the stored code, so the order of the init assignments must match
     * the stored values; a stored iOccupation outside 0..10 or iEnvironment outside 0..2 throws
     * ArrayIndexOutOfBoundsException in setProfileInfo.
     */
    private String arrSurrounding[] = new String[3];

    /**
     * Routes the shared options picker's result: 0 sends it to occupation, 1 to surrounding;
     * onTouch sets it before showing the picker.
     */
    private int iPickerViewTag = 0;
    /**
     * Current picker selections, seeded from the profile and written back on Save.
     */
    private int iOccupationIndx = 0;
    private int iSurroundingIndx = 0;

    /**
     * Field texts right after loading; both confirm callbacks compare against them to decide
     * whether Save is enabled.
     */
    private String oldBirthday="";
    private String oldOccupation="";
    private String oldSurrounding="";




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile_setting2);

        // Must run first, because every later step dereferences these views or profileInfo.
        findViewId();

        init();

        setOnListener();

        setFont();

        // Runs after init because it indexes the label arrays init fills.
        setProfileInfo();

        // Pickers are built last so their layout callbacks see the final fontType and profileInfo.
        initTimePicker();

        initOptionPicker();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @Override
    protected void onCallbackMiscService(Message msg) {

    }

    @Override
    protected void onCallbackGeneralService(Message msg) {

    }

    @Override
    protected void onCallbackOTAService(Message msg) {

    }

    @Override
    protected void onCallbackDynamoDBService(Message msg) {

    }

    @Override
    protected void onConnectionService() {

    }

    private void findViewId(){

        // Both are inherited fields; Save writes its changes into this profileInfo object before
        // passing it to update.
        application = (mApplication) getApplication();
        profileInfo = application.getProfileInfo();

        TVTitle = findViewById(R.id.TVTitle);

        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);

        ImgvGender = findViewById(R.id.ImgvGender);

        TVProfileSetEmail = findViewById(R.id.TVProfileSetEmail);

        EDBirthday = findViewById(R.id.EDBirthday);
        EDOccupation = findViewById(R.id.EDOccupation);
        EDSurrounding = findViewById(R.id.EDSurrounding);

        BtnResetPasswrd = findViewById(R.id.BtnResetPasswrd);
        BtnPSettingSave = findViewById(R.id.BtnPSettingSave);

    }

    private void init(){

        personOperator = new PersonOperator(getApplicationContext());

        //設定title文字顏色
        TVTitle.setTextColor(Color.argb(0xff, 0x19, 0x29, 0x4d));

        TVTitle.setText(getString(R.string.ProfileSetting));

        IBtnTitleCancel.setVisibility(View.INVISIBLE);
        IBtnTitleBack.setImageResource(R.drawable.icon_back_b);

        // Only 1 shows the male image; any other value shows the female one.
        if(profileInfo.iGender == 1){
            ImgvGender.setImageResource(R.drawable.img_male);//Male
        }else{
            ImgvGender.setImageResource(R.drawable.img_female);//Female
        }

        TVProfileSetEmail.setText(profileInfo.strEmail);

        arrOccupation[0] = getString(R.string.Olist_1);
        arrOccupation[1] = getString(R.string.Olist_2);
        arrOccupation[2] = getString(R.string.Olist_3);
        arrOccupation[3] = getString(R.string.Olist_4);
        arrOccupation[4] = getString(R.string.Olist_5);
        arrOccupation[5] = getString(R.string.Olist_6);
        arrOccupation[6] = getString(R.string.Olist_7);
        arrOccupation[7] = getString(R.string.Olist_8);
        arrOccupation[8] = getString(R.string.Olist_9);
        arrOccupation[9] = getString(R.string.Olist_10);
        arrOccupation[10] = getString(R.string.Olist_11);

        arrSurrounding[0] = getString(R.string.Slist_1);
        arrSurrounding[1] = getString(R.string.Slist_2);
        arrSurrounding[2] = getString(R.string.Slist_3);

        // Starts disabled; only a picker confirmation that leaves some field different from its
        // baseline enables it.
        BtnPSettingSave.setEnabled(false);

    }

    private void setOnListener(){

        IBtnTitleBack.setOnClickListener(this);
        BtnResetPasswrd.setOnClickListener(this);
        BtnPSettingSave.setOnClickListener(this);

        // Touch rather than click opens the pickers; onTouch returns false so the field still
        // handles the event itself.
        EDBirthday.setOnTouchListener(this);
        EDOccupation.setOnTouchListener(this);
        EDSurrounding.setOnTouchListener(this);
    }

    private void setFont(){

        // Languages 0 and 1 put caviar_dreams on the email and birthday and NotoSans TC or SC on
        // the rest. Any other value gives bold caviar_dreams to title and buttons, regular to the
        // fields, and enlarges title and Save to 20sp.
        if(profileInfo.iLanguage == 0){
            //Set english font type
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVProfileSetEmail.setTypeface(fontType);
            EDBirthday.setTypeface(fontType);
            //Set chinese font type
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            BtnResetPasswrd.setTypeface(fontType);
            BtnPSettingSave.setTypeface(fontType);
            EDOccupation.setTypeface(fontType);
            EDSurrounding.setTypeface(fontType);
            //Set text size
            TVTitle.setTextSize(18);
            TVProfileSetEmail.setTextSize(18);
            BtnResetPasswrd.setTextSize(18);
            BtnPSettingSave.setTextSize(18);
            EDBirthday.setTextSize(16);
            EDOccupation.setTextSize(16);
            EDSurrounding.setTextSize(16);
        }else if(profileInfo.iLanguage == 1){
            //Set english font type
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
            TVProfileSetEmail.setTypeface(fontType);
            EDBirthday.setTypeface(fontType);
            //Set chinese font type
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            BtnResetPasswrd.setTypeface(fontType);
            BtnPSettingSave.setTypeface(fontType);
            EDOccupation.setTypeface(fontType);
            EDSurrounding.setTypeface(fontType);
            //Set text size
            TVTitle.setTextSize(18);
            TVProfileSetEmail.setTextSize(18);
            BtnResetPasswrd.setTextSize(18);
            BtnPSettingSave.setTextSize(18);
            EDBirthday.setTextSize(16);
            EDOccupation.setTextSize(16);
            EDSurrounding.setTextSize(16);
        }else{
            //Set title and button font type
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            TVProfileSetEmail.setTypeface(fontType);
            BtnResetPasswrd.setTypeface(fontType);
            BtnPSettingSave.setTypeface(fontType);
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
            EDBirthday.setTypeface(fontType);
            EDOccupation.setTypeface(fontType);
            EDSurrounding.setTypeface(fontType);

            TVTitle.setTextSize(20);
            TVProfileSetEmail.setTextSize(18);
            BtnResetPasswrd.setTextSize(18);
            BtnPSettingSave.setTextSize(20);
            EDBirthday.setTextSize(16);
            EDOccupation.setTextSize(16);
            EDSurrounding.setTextSize(16);
        }

    }

    private void setProfileInfo(){

        try {
            // Stored birthdays use US month names, e.g. "March 05 1990", shown as "1990.03.05". On
            // a ParseException dateBirthday stays null and the field stays empty.
            SimpleDateFormat df = new SimpleDateFormat("MMMM dd yyyy", Locale.US);
            dateBirthday = df.parse(profileInfo.strBirthday);
            SimpleDateFormat df2 = new SimpleDateFormat("yyyy.MM.dd");
            String birthday = df2.format(dateBirthday);
            EDBirthday.setText(birthday);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        iOccupationIndx = profileInfo.iOccupation;
        iSurroundingIndx = profileInfo.iEnvironment;

        // The stored codes index the label arrays directly, e.g. iOccupation 3 shows the fourth
        // occupation label.
        EDOccupation.setText(arrOccupation[iOccupationIndx]);
        EDSurrounding.setText(arrSurrounding[iSurroundingIndx]);

        // Captured after the fields are filled so the baseline matches what the user first sees.
        oldBirthday = EDBirthday.getText().toString();
        oldOccupation = EDOccupation.getText().toString();
        oldSurrounding = EDSurrounding.getText().toString();

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // Back closes the screen without saving, discarding any picker changes.
        if (id == R.id.IBtnTitleBack) {

            finish();

        } else if (id == R.id.BtnResetPasswrd) {

            startActivityNotFinish(this, ResetPasswordActivity.class, 0);

        } else if (id == R.id.BtnPSettingSave) {

            // One instant serves both the age computation and the timeInterval stamp.
            Calendar calendar = Calendar.getInstance();
            // Without a birth date (the stored birthday did not parse) the birthday and age stay as
            // they are.
            if (dateBirthday != null) {
                // Whole years elapsed: the difference of the years, less one before this year's
                // birthday.
                Calendar calendarBirthday = Calendar.getInstance();
                calendarBirthday.setTime(dateBirthday);
                int years = calendar.get(Calendar.YEAR) - calendarBirthday.get(Calendar.YEAR);
                // Month times 100 plus day orders dates within a year; month is zero-based, so
                // March 4 gives 204 and March 5 gives 205, and 204 < 205 subtracts the year.
                if (calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH) < calendarBirthday.get(Calendar.MONTH) * 100 + calendarBirthday.get(Calendar.DAY_OF_MONTH))
                    years--;

                // Written back in the same US "MMMM dd yyyy" form setProfileInfo parses, so the
                // next load round-trips.
                profileInfo.strBirthday = getTime(dateBirthday);
                // Age in whole years. For example, born March 05 1990, it is 34 on March 04 2025.
                profileInfo.iAge = years;
            }
            profileInfo.iOccupation = iOccupationIndx;
            profileInfo.iEnvironment = iSurroundingIndx;
            // Seconds since the Unix epoch, from milliseconds divided by 1000.
            profileInfo.timeInterval = (int)(calendar.getTime().getTime() / 1000);

            // Occupation, surrounding and timestamp are saved even when only the birthday changed,
            // since the whole object is passed.
            personOperator.update(profileInfo);

            finish();
        }
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int id = v.getId();

        if (id == R.id.EDBirthday) {

            // Starts the wheels on the current birthday; without one the picker opens at its own
            // default.
            if(dateBirthday != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(dateBirthday);
                pvTime.setDate(calendar);
            }
            pvTime.show(v);

        } else if (id == R.id.EDOccupation) {

            iPickerViewTag = 0;
            // Clearing first keeps the list from growing, e.g. 11 occupation entries followed by 3
            // surrounding ones.
            options1Items.clear();
            setOptions1Items(arrOccupation);
            // Retitles the shared dialog because the same picker serves both fields.
            TVPickerViewTitle.setText(R.string.mOccupation);
            pvOptions.setPicker(options1Items);
            // Highlights the currently chosen entry so confirming without scrolling keeps it.
            pvOptions.setSelectOptions(iOccupationIndx);
            pvOptions.show();

        } else if (id == R.id.EDSurrounding) {

            iPickerViewTag = 1;
            options1Items.clear();
            TVPickerViewTitle.setText(R.string.mSurrounding);
            setOptions1Items(arrSurrounding);
            pvOptions.setPicker(options1Items);
            pvOptions.setSelectOptions(iSurroundingIndx);
            pvOptions.show();
        }

        return false;
    }

    private void initTimePicker(){

        //開始時間
        Calendar startDate = Calendar.getInstance();
        try {
            // If this parse fails, startDate stays at now and the selectable range collapses to
            // today.
            startDate.setTime(DateTimeHelper.parseStringToDate("1900-01-01"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //結束時間
        Calendar endDate = Calendar.getInstance();


        //時間選擇器
        pvTime = new TimePickerBuilder(this, new OnTimeSelectListener() {
            // Called with the wheel's date when the Yes button below calls returnData.
            @Override
            public void onTimeSelect(Date date, View v) {
                //选中事件回调
                Log.i("pvTime", "onTimeSelect");
                SimpleDateFormat df2 = new SimpleDateFormat("yyyy.MM.dd");
                dateBirthday = date;
                EDBirthday.setText(df2.format(date));

                // Save is enabled when any of the three texts differs from its baseline; choosing
                // the original date again, with nothing else changed, disables it.
                if(EDBirthday.getText().toString().equals(oldBirthday) && EDOccupation.getText().toString().equals(oldOccupation) && EDSurrounding.getText().toString().equals(oldSurrounding)) {
                    BtnPSettingSave.setEnabled(false);
                }
                else {
                    BtnPSettingSave.setEnabled(true);
                }
            }
        })
        .setTimeSelectChangeListener(new OnTimeSelectChangeListener() {
            @Override
            public void onTimeSelectChanged(Date date) {

            }
        })
        .setLayoutRes(R.layout.pickerview_custom_time, new CustomListener() {
            @Override
            public void customLayout(View v) {
                // This local shadows the field of the same name; it titles only the birthday
                // dialog.
                TextView TVPickerViewTitle = v.findViewById(R.id.TVTimePickerViewTitle);
                Button BtnPickerViewNo = v.findViewById(R.id.BtnTimePickerviewNo);
                Button BtnPickerViewYes = v.findViewById(R.id.BtnTimePickerviewYes);

                TVPickerViewTitle.setText(R.string.mBirthday);

                BtnPickerViewNo.setTypeface(fontType);
                // Languages other than 0 and 1 get larger 21dp button text; those two get 18dp.
                if(profileInfo.iLanguage != 0 && profileInfo.iLanguage != 1) {
                    BtnPickerViewNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                }else {
                    BtnPickerViewNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                }
                BtnPickerViewNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pvTime.dismiss();

                        hideBottomUIMenu();
                    }
                });

                BtnPickerViewYes.setTypeface(fontType);
                if(profileInfo.iLanguage != 0 && profileInfo.iLanguage != 1) {
                    BtnPickerViewYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                }else {
                    BtnPickerViewYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                }
                BtnPickerViewYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delivers the selected date to onTimeSelect before closing; the No button
                        // only closes, leaving the birthday unchanged.
                        pvTime.returnData();
                        pvTime.dismiss();

                        hideBottomUIMenu();
                    }


                });
            }
        })
        .isDialog(true)
        .setOutSideCancelable(false)
        .setDividerColor(Color.WHITE)
        .setContentTextSize(18)
        .setTextColorCenter(Color.WHITE)
        .setRangDate(startDate, endDate)
        .build();

    }

    /**
     * Formats like the stored birthday, e.g. a date of 5 March 1990 gives "March 05 1990".
     */
    private String getTime(Date date) {
        Log.d("getTime()", "choice date millis: " + date.getTime());
        SimpleDateFormat format = new SimpleDateFormat("MMMM dd yyyy", Locale.US);

        return format.format(date);

    }

    /**
     * Each bean's id is its array index, so the picker's first-level position equals the index
     * into the label array.
     */
    private void setOptions1Items(String[] arrStr){

        for (int i = 0; i < arrStr.length; i++) {
            options1Items.add(new ProvinceBean(i, arrStr[i], "", ""));
        }

    }

    private void initOptionPicker(){

        pvOptions = new OptionsPickerBuilder(this, new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                if(iPickerViewTag == 0) {
                    iOccupationIndx = options1;
                    EDOccupation.setText(arrOccupation[iOccupationIndx]);
                }else if(iPickerViewTag == 1){
                    iSurroundingIndx = options1;
                    EDSurrounding.setText(arrSurrounding[iSurroundingIndx]);
                }

                // Same baseline test as the birthday picker, so any picker can re-disable Save.
                if(EDBirthday.getText().toString().equals(oldBirthday) && EDOccupation.getText().toString().equals(oldOccupation) && EDSurrounding.getText().toString().equals(oldSurrounding)) {
                    BtnPSettingSave.setEnabled(false);
                }
                else {
                    BtnPSettingSave.setEnabled(true);
                }
            }
        })
                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener() {
                    @Override
                    public void customLayout(View v) {

                        final TextView PickerViewTitle = v.findViewById(R.id.TVPickerViewTitle);
                        Button PickerViewNo = v.findViewById(R.id.BtnPickerviewNo);
                        Button PickerViewYes = v.findViewById(R.id.BtnPickerviewYes);

                        // Sets the title for whichever field the tag names when the layout is
                        // built; onTouch retitles it on each later opening.
                        if(iPickerViewTag == 0) {
                            PickerViewTitle.setText(R.string.mOccupation);
                        }else if(iPickerViewTag == 1){
                            PickerViewTitle.setText(R.string.mSurrounding);
                        }

                        PickerViewNo.setTypeface(fontType);
                        if(profileInfo.iLanguage != 0 && profileInfo.iLanguage != 1) {
                            PickerViewNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                        }else {
                            PickerViewNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        }
                        PickerViewNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                pvOptions.dismiss();

                                hideBottomUIMenu();
                            }
                        });

                        PickerViewYes.setTypeface(fontType);
                        if(profileInfo.iLanguage != 0 && profileInfo.iLanguage != 1) {
                            PickerViewYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                        }else {
                            PickerViewYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        }
                        PickerViewYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Passes the wheel position to onOptionsSelect above, which stores
                                // it according to iPickerViewTag.
                                pvOptions.returnData();
                                pvOptions.dismiss();

                                hideBottomUIMenu();
                            }
                        });

                    }
                })
                .isDialog(true)
                .setOutSideCancelable(false)
                .setDividerColor(Color.WHITE)
                .setContentTextSize(18)
                .setTextColorCenter(Color.WHITE)
                .build();

        // Keeps the dialog's title view so onTouch can switch it between occupation and
        // surrounding.
        TVPickerViewTitle = (TextView) pvOptions.findViewById(R.id.TVPickerViewTitle);

    }
}
