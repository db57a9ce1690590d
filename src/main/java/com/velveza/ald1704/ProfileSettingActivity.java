/*
 * Collects a first-time user profile (birthday, gender, occupation and surrounding) through
 * read-only fields that open pop-up pickers, then stores it and seeds two default modes. onCreate
 * finds the views, reads the language code that picks fonts and text sizes, builds the database
 * operators, attaches listeners and builds the option and time pickers. Each picker callback and
 * the gender listener writes into shared fields (dateBirthday, iOccupationIndx, iSurroundingIndx,
 * iGender) and then calls confirmDataCompletion, which enables the OK button only when all four
 * inputs are set. On OK the age is derived, profileInfo and a Person row are filled and the row is
 * inserted. If the insert succeeds, the e-mail is saved as USER_ID in preferences,
 * createModeDefalut adds two Customization rows and the Bluetooth connection screen starts.
 */
package com.velveza.ald1704;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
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
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;
import com.galdeno.Person;
import com.galdeno.PersonOperator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own touch listener for the three picker fields and its own click listener for the
 * cancel and OK buttons; the service hooks at the end are overridden with empty bodies, so service
 * messages are ignored here.
 */
public class ProfileSettingActivity extends ServiceActivity implements View.OnTouchListener, View.OnClickListener
{
    private TextView TVTitle,TVPickerViewTitle;
    private ImageButton IBtnTitleBack, IBtnTitleCancel;
    private EditText EDBirthday, EDOccupation, EDSurrounding;
    private Spinner SPOccupation;
    private Button BtnPSettingOK;
    private RadioGroup RadioGroupGender;
    private RadioButton RadioBtnMale, RadioBtnFemale;
    /**
     * Set only by the time picker's select callback; read on OK both to compute the age and to
     * format the stored birthday string.
     */
    private Date dateBirthday;

    /**
     * Assigned in setFont and reused later by the confirm dialog and the picker buttons; in the
     * non-Chinese branch its last value is the bold face, so those later users get bold text.
     */
    private Typeface fontType;

    private TimePickerView pvTime;
    private OptionsPickerView pvOptions;
    /**
     * A single list shared by both option lists: onTouch clears it and refills it from either
     * arrOccupation or arrSurrounding before handing it to pvOptions.
     */
    private ArrayList<ProvinceBean> options1Items = new ArrayList<>();
    private ArrayList<ArrayList<String>> options2Items = new ArrayList<>();
    /**
     * The sizes match the 11 occupation and 3 surrounding strings filled in init; the saved
     * indices are positions in these arrays, so their order decides the stored values.
     */
    private String[] arrOccupation = new String[11];
    private String[] arrSurrounding = new String[3];
    /**
     * 0 means the options picker is showing occupations and 1 means surroundings; onTouch sets it
     * before showing the picker, and onOptionsSelect reads it to decide which field and index
     * receive the choice.
     */
    private int iPickerViewTag = 0;
    /**
     * Default 0 is used as the picker's initial selection until the user chooses; the same index
     * is saved into the profile.
     */
    private int iOccupationIndx = 0;
    private int iSurroundingIndx = 0;

    /**
     * -1 means no gender chosen yet and keeps the OK button disabled; RadioGroupListener sets 1
     * for male and 0 for female.
     */
    private int iGender = -1;
    /**
     * 0 stands for Traditional Chinese (zh-TW), 1 for Simplified Chinese (zh-CN) and 2 for
     * everything else; init overwrites this default from preferences.
     */
    private int iLang = 2;

    private PersonOperator personOperator;
    private CustomizationOperator customizationOperator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting);
        // findViewID must run first because init and setFont dereference the views. Both pickers
        // are built at the end so that pvTime and pvOptions exist before any touch reaches
        // onTouch.
        findViewID();
        init();
        setFont();
        initDatabase();
        setOnListener();
        initOptionPicker();
        initTimePicker();
    }

    private void findViewID()
    {
        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);


        EDBirthday = findViewById(R.id.EDBirthday);
        EDOccupation = findViewById(R.id.EDOccupation);
        EDSurrounding = findViewById(R.id.EDSurrounding);
        RadioGroupGender = findViewById(R.id.RadioGroupGender);
        RadioBtnMale = findViewById(R.id.RadioBtnMale);
        RadioBtnFemale = findViewById(R.id.RadioBtnFemale);
        BtnPSettingOK = findViewById(R.id.BtnPSettingOK);

    }

    private void init()
    {
        // application and profileInfo are fields of the ServiceActivity base; profileInfo is the
        // shared profile object that the OK handler fills in.
        super.application = (mApplication)getApplication();
        super.profileInfo = application.getProfileInfo();

        //取得目前語系
        Locale currentLang = getResources().getConfiguration().locale;
        String language = currentLang.getLanguage();
        String country = currentLang.getCountry();
        // Maps the system locale to the language code; for example zh_TW gives 0, zh_CN gives 1,
        // and zh_HK or en_US give 2. This value is only a fallback, because a stored APP_Language
        // preference takes precedence.
        int lang;
        if(language.equals("zh"))
        {
            if(country.equals("TW"))
            {
                lang = 0;
            }
            else if(country.equals("CN"))
            {
                lang = 1;
            }
            else
            {
                lang = 2;
            }
        }
        else
        {
            lang = 2;
        }
        //設定存取APP資訊
        SharedPreferences preferences = getSharedPreferences("mHearInfo", MODE_PRIVATE);
        //取得語言設定
        iLang = preferences.getInt("APP_Language", lang);

        //調整EDBirthday圖片的實際顯示大小，1.圖片實際大小 2.螢幕尺寸 3.手機型號
        Drawable imgCake = getDrawable(R.drawable.icon_cake);
        // setCompoundDrawables draws with the drawable's own bounds, unlike the
        // WithIntrinsicBounds variant, so the bounds must be set first or the icon has zero size;
        // the sizes are fixed pixel values.
        imgCake.setBounds(0, 0, 45, 43);
        EDBirthday.setCompoundDrawables(imgCake, null, null, null);
        //調整EDOccupation圖片的實際顯示大小，1.圖片實際大小 2.螢幕尺寸 3.手機型號
        Drawable imgCap = getDrawable(R.drawable.icon_education);
        imgCap.setBounds(0, 0, 45, 38);
        EDOccupation.setCompoundDrawables(imgCap, null, null, null);
        //調整EDSurrounding圖片的實際顯示大小，1.圖片實際大小 2.螢幕尺寸 3.手機型號
        Drawable imgCase = getDrawable(R.drawable.icon_case);
        imgCase.setBounds(0, 0, 45, 37);
        EDSurrounding.setCompoundDrawables(imgCase, null, null, null);

        TVTitle.setText(getString(R.string.ProfileSetting));
        // Hiding the back icon leaves only the cancel button and the hardware back key as ways
        // out, and both go through the confirm dialog.
        IBtnTitleBack.setVisibility(View.INVISIBLE);
        //設定EDBirthday為不可編輯狀態
        EDBirthday.setInputType(InputType.TYPE_NULL);
        // TYPE_NULL keeps the soft keyboard from opening, so touching the field only opens the
        // picker and the text comes from picker callbacks alone.
        EDBirthday.setCursorVisible(false);
        //設定EDOccupation為不可編輯狀態
        EDOccupation.setInputType(InputType.TYPE_NULL);
        EDOccupation.setCursorVisible(false);
        //設定EDSurrounding為不可編輯狀態
        EDSurrounding.setInputType(InputType.TYPE_NULL);
        EDSurrounding.setCursorVisible(false);

        //設定職業項目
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

        //設定環境項目
        arrSurrounding[0] = getString(R.string.Slist_1);
        arrSurrounding[1] = getString(R.string.Slist_2);
        arrSurrounding[2] = getString(R.string.Slist_3);

        // The button starts disabled; only confirmDataCompletion enables it, once every input is
        // filled.
        BtnPSettingOK.setEnabled(false);
    }

    private void setFont()
    {
        // Chinese codes use a medium-weight face at 18/16 sp. The other languages use a regular
        // face for the fields and a bold face for the title and button at larger sizes (20/18/22).
        if(iLang == 0)
        {
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            EDBirthday.setTypeface(fontType);
            RadioBtnMale.setTypeface(fontType);
            RadioBtnFemale.setTypeface(fontType);
            EDOccupation.setTypeface(fontType);
            EDSurrounding.setTypeface(fontType);
            BtnPSettingOK.setTypeface(fontType);
            TVTitle.setTextSize(18);
            EDBirthday.setTextSize(16);
            RadioBtnMale.setTextSize(16);
            RadioBtnFemale.setTextSize(16);
            EDOccupation.setTextSize(16);
            EDSurrounding.setTextSize(16);
            BtnPSettingOK.setTextSize(18);
        }
        else if(iLang == 1)
        {
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            EDBirthday.setTypeface(fontType);
            RadioBtnMale.setTypeface(fontType);
            RadioBtnFemale.setTypeface(fontType);
            EDOccupation.setTypeface(fontType);
            EDSurrounding.setTypeface(fontType);
            BtnPSettingOK.setTypeface(fontType);
            TVTitle.setTextSize(18);
            EDBirthday.setTextSize(16);
            RadioBtnMale.setTextSize(16);
            RadioBtnFemale.setTextSize(16);
            EDOccupation.setTextSize(16);
            EDSurrounding.setTextSize(16);
            BtnPSettingOK.setTextSize(18);
        }
        else
        {
            // The fields get the regular face here, and fontType is then reassigned to the bold
            // face for the title and button.
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
            EDBirthday.setTypeface(fontType);
            RadioBtnMale.setTypeface(fontType);
            RadioBtnFemale.setTypeface(fontType);
            EDOccupation.setTypeface(fontType);
            EDSurrounding.setTypeface(fontType);

            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            BtnPSettingOK.setTypeface(fontType);
            TVTitle.setTextSize(20);
            EDBirthday.setTextSize(18);
            RadioBtnMale.setTextSize(18);
            RadioBtnFemale.setTextSize(18);
            EDOccupation.setTextSize(18);
            EDSurrounding.setTextSize(18);
            BtnPSettingOK.setTextSize(22);
        }
    }

    private void initDatabase()
    {
        //建立資料庫物件
        personOperator = new PersonOperator(getApplicationContext());
        customizationOperator = new CustomizationOperator(getApplicationContext());
    }

    private void setOnListener()
    {
        IBtnTitleCancel.setOnClickListener(this);
        // Gender changes run through RadioGroupListener, which stores the code and rechecks
        // completion.
        RadioGroupListener radioGroupListener = new RadioGroupListener();
        RadioGroupGender.setOnCheckedChangeListener(radioGroupListener);
        EDBirthday.setOnTouchListener(this);
        EDOccupation.setOnTouchListener(this);
        EDSurrounding.setOnTouchListener(this);
        BtnPSettingOK.setOnClickListener(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back is consumed and shows the leave-or-stay dialog instead of closing the screen
        // directly.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            confirmOfAlertDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // Reacting only to ACTION_UP opens the picker once per tap rather than on every move
        // event. Returning false leaves normal EditText touch handling in place.
        if(event.getAction()==MotionEvent.ACTION_UP)
        {
            switch (v.getId())
            {
                case R.id.EDBirthday:
                    pvTime.show(v);
                    break;
                case R.id.EDOccupation:
                    // The tag has to be set before the picker can return, because onOptionsSelect
                    // routes the chosen index by it.
                    iPickerViewTag = 0;
                    options1Items.clear();
                    setOptions1Items(arrOccupation);
                    // The shared options picker gets its title set on every open, so the title
                    // matches the list being shown instead of whatever the tag was when the custom
                    // layout was set up.
                    TVPickerViewTitle.setText(R.string.mOccupation);
                    pvOptions.setPicker(options1Items);
                    // Restores the previous choice as the wheel's starting position; it is 0
                    // before any choice is made.
                    pvOptions.setSelectOptions(iOccupationIndx);
                    pvOptions.show();
                    break;
                case R.id.EDSurrounding:
                    // Same sequence as for occupation, but with the three-item surrounding list
                    // and its own saved index.
                    iPickerViewTag = 1;
                    options1Items.clear();
                    setOptions1Items(arrSurrounding);
                    TVPickerViewTitle.setText(R.string.mSurrounding);
                    pvOptions.setPicker(options1Items);
                    pvOptions.setSelectOptions(iSurroundingIndx);
                    pvOptions.show();
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v)
    {
        // Cancel shows the same dialog as the back key; OK saves the profile.
        switch (v.getId())
        {
            case R.id.IBtnTitleCancel:
                confirmOfAlertDialog();
                break;
            case R.id.BtnPSettingOK:
                // Rechecks the same four conditions as confirmDataCompletion; if any is unmet, the
                // button is simply disabled again and nothing is saved.
                if(!EDBirthday.getText().toString().isEmpty() && !EDOccupation.getText().toString().isEmpty() && !EDSurrounding.getText().toString().isEmpty() && iGender != -1)
                {
                    //取得目前系統時間
                    Calendar calendar = Calendar.getInstance();

                    //將字串轉換為Date格式
                    String strFormat = "MMMM dd yyyy";
                    // This is the same US-locale pattern getTime uses for the field text, giving
                    // for example "March 05 1990", so the stored birthday reads like the displayed
                    // one.
                    SimpleDateFormat sdfDate = new SimpleDateFormat(strFormat, Locale.US);

                    // Then get the age: the difference of the years, less one before this year's birthday
                    Calendar calendarBirthday = Calendar.getInstance();
                    calendarBirthday.setTime(dateBirthday);
                    long age = calendar.get(Calendar.YEAR) - calendarBirthday.get(Calendar.YEAR);
                    // MONTH*100+DAY turns month and day into one comparable number, and this works
                    // because a day is always below 100. For example, a birth value of 520 against
                    // a current value of 310 means this year's birthday has not arrived yet, so a
                    // year difference of 30 becomes an age of 29. Both sides use the same
                    // zero-based month, so the offset cancels out.
                    if (calendar.get(Calendar.MONTH) * 100 + calendar.get(Calendar.DAY_OF_MONTH) < calendarBirthday.get(Calendar.MONTH) * 100 + calendarBirthday.get(Calendar.DAY_OF_MONTH))
                        age--;

                    //儲存設定資訊
                    profileInfo.iGender = iGender;
                    profileInfo.iAge = (int) age;
                    profileInfo.strBirthday = sdfDate.format(dateBirthday);
                    profileInfo.iOccupation = iOccupationIndx;
                    profileInfo.iEnvironment = iSurroundingIndx;
                    // Mode 0 is the first of the two default modes that createModeDefalut creates.
                    profileInfo.iCurrentMode = 0;
                    profileInfo.iLanguage = iLang;

                    // The Person row mirrors profileInfo and also carries the e-mail and password
                    // already held there. In-ear detection, music mixer and MAC address start at
                    // 0, 0 and empty.
                    Person person = new Person();
                    person.setEmail(profileInfo.strEmail);
                    person.setPassword(profileInfo.strPassword);
                    person.setBirthday(profileInfo.strBirthday);
                    person.setGender(profileInfo.iGender);
                    person.setAge(profileInfo.iAge);
                    person.setOccupation(profileInfo.iOccupation);
                    person.setEnvironment(profileInfo.iEnvironment);
                    person.setLanguage(iLang);
                    person.setIn_ear_detection(0);
                    person.setMusic_mixer(0);
                    person.setMac_address("");
                    // Seconds since the epoch, narrowed to int; the same value is used for both
                    // time fields.
                    person.setTimeInterval((int)(calendar.getTime().getTime()/1000));
                    person.setAccountTimeInterval((int)(calendar.getTime().getTime()/1000));
                    // The insert returns a Person whose id is checked next; an id of -1 is treated
                    // as a failed insert.
                    person = personOperator.insert(person);

                    // If the insert fails, nothing further happens and the user stays on this
                    // screen with the data still entered.
                    if(person.getId() != -1L)
                    {
                        SharedPreferences preferences = getSharedPreferences("mHearInfo", MODE_PRIVATE);
                        SharedPreferences.Editor editor = preferences.edit();
                        // The e-mail is stored as USER_ID and the PASSWORD key is removed from
                        // preferences; apply writes the change asynchronously.
                        editor.putString("USER_ID", profileInfo.strEmail);
                        editor.remove("PASSWORD");
                        editor.apply();

                        //建立預設模式
                        createModeDefalut(person.getEmail());

                        //連線藍芽設定頁面
                        startActivityNotFinish(ProfileSettingActivity.this, BluetoothConnectFirstActivity.class, 0);
                    }
                }
                else
                {
                    BtnPSettingOK.setEnabled(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 建立預設模式
     * @param email
     */
    private void createModeDefalut(String email)
    {
        //取得目前系統時間
        Calendar calendar = Calendar.getInstance();

        //預設使用模式
        int iMode = 0;

        //取得最新創建的個人檔案id
        int iId = personOperator.getId(email);
        // Looks up the new profile's id by e-mail and stores it in profileInfo along with current
        // mode 0.
        profileInfo.iId = iId;

        profileInfo.iCurrentMode = iMode;

        //預設EARSET資訊
        Customization customization0 = new Customization();
        // First default mode (index 0): volume 9 on both sides, noise reduction 6, beamforming on
        // and duplicate-parent flag 1.
        customization0.setEmail(email);
        customization0.setMode_idx(0);
        customization0.setProfile_name("Noisy");
        customization0.setIcon("a_default02.png");
        customization0.setVolume_l(9);
        customization0.setVolume_r(9);
        customization0.setVolume_bind(0);
        customization0.setNoise_reduction(6);
        customization0.setFrequency_adj_bass(6);
        customization0.setFrequency_adj_treble(6);
        customization0.setLocation_detection(0);
        customization0.setLocation_lat(0.0);
        customization0.setLocation_lng(0.0);
        customization0.setRemote_mic(0);
        customization0.setBeamforming(1);
        customization0.setiDuplicateParent(1);
        customization0.setiCreationTime((int)(calendar.getTime().getTime()/1000));
        customization0.setTimeInterval((int)(calendar.getTime().getTime()/1000));
        customizationOperator.insert(customization0);

        //預設EARSET資訊
        Customization customization1 = new Customization();
        customization1.setEmail(email);
        // Second default mode (index 1): volume 4 on both sides, noise reduction 3, beamforming
        // off and duplicate-parent flag 0; bass and treble stay at 6 as in mode 0.
        customization1.setMode_idx(1);
        customization1.setProfile_name("Quiet");
        customization1.setIcon("a_default01.png");
        customization1.setVolume_l(4);
        customization1.setVolume_r(4);
        customization1.setVolume_bind(0);
        customization1.setNoise_reduction(3);
        customization1.setFrequency_adj_bass(6);
        customization1.setFrequency_adj_treble(6);
        customization1.setLocation_detection(0);
        customization1.setLocation_lat(0.0);
        customization1.setLocation_lng(0.0);
        customization1.setRemote_mic(0);
        customization1.setBeamforming(0);
        customization1.setiDuplicateParent(0);
        // Adding 1 second makes the second row's creation and interval times strictly later than
        // the first row's, even though both come from the same calendar reading.
        customization1.setiCreationTime((int)(calendar.getTime().getTime()/1000 + 1));
        customization1.setTimeInterval((int)(calendar.getTime().getTime()/1000 + 1));
        customizationOperator.insert(customization1);
    }

    /**
     * Called after every picker selection and gender change, so the OK button's enabled state
     * always reflects the current inputs.
     */
    private void confirmDataCompletion()
    {
        if(!EDBirthday.getText().toString().isEmpty() && !EDOccupation.getText().toString().isEmpty() && !EDSurrounding.getText().toString().isEmpty() && iGender != -1)
        {
            BtnPSettingOK.setEnabled(true);
        }
        else
        {
            BtnPSettingOK.setEnabled(false);
        }
    }

    private void confirmOfAlertDialog()
    {
        // The dialog is built from a custom two-button layout instead of the builder's own
        // buttons, and the view is attached with setView just before show.
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileSettingActivity.this, R.style.theme_dialog);
        final AlertDialog dialog = builder.create();
        View view = LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog_two_btn, null);

        TextView DialogTVMessage = view.findViewById(R.id.DialogTVMessage);
        // 取得螢幕尺寸
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The message area is one fifth of the screen height; for example, a 1920-pixel-tall
        // screen gives 384 pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels/5);
        DialogTVMessage.setLayoutParams(layoutParams);
        DialogTVMessage.setTypeface(fontType);
        DialogTVMessage.setText(R.string.msg3);

        Button DialogBtnNo = view.findViewById(R.id.DialogBtnNo);
        DialogBtnNo.setTypeface(fontType);
        // The Chinese codes use 18 dp button text and the others use 21 dp, matching the picker
        // buttons.
        if(iLang == 0 || iLang == 1)
        {
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        else
        {
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        DialogBtnNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // "No" only closes the dialog and leaves the entered data in place.
                dialog.cancel();
            }
        });

        Button DialogBtnYes = view.findViewById(R.id.DialogBtnYes);
        DialogBtnYes.setTypeface(fontType);
        if(iLang == 0 || iLang == 1)
        {
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        }
        else
        {
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        DialogBtnYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.cancel();
                // "Yes" closes the dialog and opens LoginActivity through the base class's
                // startActivity helper, without saving anything.
                startActivity(ProfileSettingActivity.this, LoginActivity.class, 0);
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    /**
     * Formats the picked date with the same pattern as the OK handler; the log line records the
     * chosen instant in milliseconds.
     */
    private String getTime(Date date)
    {//可根据需要自行截取数据显示
        Log.d("getTime()", "choice date millis: " + date.getTime());
        SimpleDateFormat format = new SimpleDateFormat("MMMM dd yyyy", Locale.US);
        return format.format(date);
    }

    private void initTimePicker()
   {
       Calendar startDate = Calendar.getInstance();
       try
       {
           // Sets the earliest selectable date. If parsing fails, startDate keeps the current time
           // and the range shrinks to the present.
           startDate.setTime(DateTimeHelper.parseStringToDate("1900-01-01"));
       }
       catch (ParseException e)
       {
           e.printStackTrace();
       }
       // The current time is both the latest selectable date and the wheel's initial value, so
       // future birthdays cannot be chosen.
       Calendar endDate = Calendar.getInstance();

       //時間選擇器
       pvTime = new TimePickerBuilder(this, new OnTimeSelectListener()
       {
           @Override
           public void onTimeSelect(Date date, View v)
           {//選中事件回調
               Log.i("pvTime", "onTimeSelect");
               // Stores the chosen date for the age calculation, shows it in the field, and then
               // rechecks completion.
               dateBirthday = date;
               //儲存選中的資料
               EDBirthday.setText(getTime(date));

               //確認資料填妥
               confirmDataCompletion();
           }
       })
       .setTimeSelectChangeListener(new OnTimeSelectChangeListener()
       {
           @Override
           public void onTimeSelectChanged(Date date)
           {
           }
       }).setLayoutRes(R.layout.pickerview_custom_time, new CustomListener()
       {

           @Override
           public void customLayout(View v)
           {
               // This local variable shadows the field of the same name; the time picker's title
               // is always the birthday label.
               TextView TVPickerViewTitle = v.findViewById(R.id.TVTimePickerViewTitle);
               Button BtnPickerViewNo = v.findViewById(R.id.BtnTimePickerviewNo);
               Button BtnPickerViewYes = v.findViewById(R.id.BtnTimePickerviewYes);

               TVPickerViewTitle.setText(R.string.mBirthday);

               BtnPickerViewNo.setTypeface(fontType);
               // The button text size here comes from profileInfo.iLanguage, not from the iLang
               // field used by setFont and the dialog.
               if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
               {
                   BtnPickerViewNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
               }
               else
               {
                   BtnPickerViewNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
               }

               BtnPickerViewNo.setOnClickListener(new View.OnClickListener()
               {
                   @Override
                   public void onClick(View v)
                   {
                       pvTime.dismiss();
                   }
               });

               BtnPickerViewYes.setTypeface(fontType);
               if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
               {
                   BtnPickerViewYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
               }
               else
               {
                   BtnPickerViewYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
               }

               BtnPickerViewYes.setOnClickListener(new View.OnClickListener()
               {
                   @Override
                   public void onClick(View v)
                   {
                       // returnData passes the wheel's current date to the select listener before
                       // the picker closes, so confirming runs onTimeSelect.
                       pvTime.returnData();
                       pvTime.dismiss();
                   }
               });
           }
       }).isDialog(true)
               .setOutSideCancelable(false)
               .setDividerColor(Color.WHITE)
               .setContentTextSize(18)
               .setTextColorCenter(Color.WHITE)
               .setRangDate(startDate, endDate)
               .setDate(endDate)
               .build();
   }

    /**
     * Appends one ProvinceBean per string and uses the array index as its id. It does not clear
     * the list, which is why onTouch clears options1Items before calling it.
     */
    private void setOptions1Items(String[] strOccupation)
    {
        for (int i = 0; i < strOccupation.length; i++)
        {
            ProvinceBean provinceBean = new ProvinceBean(i, strOccupation[i], "", "");
            options1Items.add(provinceBean);
        }
    }

    private void initOptionPicker()
    {//条件选择器初始化，自定义布局
        pvOptions = new OptionsPickerBuilder(ProfileSettingActivity.this, new OnOptionsSelectListener()
        {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v)
            {
                //返回的分别是三个级别的选中位置
                if(iPickerViewTag == 0)
                {
                    // options1 is a position in options1Items, and since setOptions1Items adds the
                    // strings in array order, it is also the index into the matching array.
                    iOccupationIndx = options1;
                    //儲存選中的資料
                    EDOccupation.setText(arrOccupation[iOccupationIndx]);
                }
                else if(iPickerViewTag == 1)
                {
                    iSurroundingIndx = options1;
                    //儲存選中的資料
                    EDSurrounding.setText(arrSurrounding[iSurroundingIndx]);
                }

                //確認資料填妥
                confirmDataCompletion();
            }
        })
                .setLayoutRes(R.layout.pickerview_custom_options, new CustomListener()
                {
                    @Override
                    public void customLayout(View v)
                    {
                        TextView TVPickerViewTitle = v.findViewById(R.id.TVPickerViewTitle);
                        Button BtnPickerViewNo = v.findViewById(R.id.BtnPickerviewNo);
                        Button BtnPickerViewYes = v.findViewById(R.id.BtnPickerviewYes);

                        // The title is chosen from the tag as it stands when this layout callback
                        // runs; onTouch later resets the title on every open.
                        if(iPickerViewTag == 0)
                        {
                            TVPickerViewTitle.setText(R.string.mOccupation);
                        }
                        else if(iPickerViewTag == 1)
                        {
                            TVPickerViewTitle.setText(R.string.mSurrounding);
                        }

                        BtnPickerViewNo.setTypeface(fontType);
                        if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                        {
                            BtnPickerViewNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        }
                        else
                        {
                            BtnPickerViewNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                        }

                        BtnPickerViewNo.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                pvOptions.dismiss();
                            }
                        });

                        BtnPickerViewYes.setTypeface(fontType);
                        if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                        {
                            BtnPickerViewYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        }
                        else
                        {
                            BtnPickerViewYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                        }

                        BtnPickerViewYes.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                // returnData passes the selected positions to onOptionsSelect,
                                // which updates the matching field and index, before the picker
                                // closes.
                                pvOptions.returnData();
                                pvOptions.dismiss();
                            }
                        });
                    }
                })
                .isDialog(true)
                .setOutSideCancelable(false)
                .setDividerColor(Color.WHITE)
                .setContentTextSize(18)
                .setTextColorCenter(Color.WHITE)//設置選中項文字顏色
                .build();

        // Keeps a handle on the options picker's title view so that onTouch can retitle it for
        // each list.
        TVPickerViewTitle = (TextView) pvOptions.findViewById(R.id.TVPickerViewTitle);
    }

    /**
     * Converts the checked radio button into the gender code; any other id leaves iGender
     * unchanged, and the completion check runs either way.
     */
    class RadioGroupListener implements RadioGroup.OnCheckedChangeListener
    {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId)
        {
            if(checkedId == R.id.RadioBtnMale)
            {
                Log.v("ProfileSetting","Male");
                iGender = 1;
            }
            else if(checkedId == R.id.RadioBtnFemale)
            {
                Log.v("ProfileSetting","Female");
                iGender = 0;
            }

            //確認資料填妥
            confirmDataCompletion();
        }
    }

    /**
     ********************************************************************************************
     * service callback function
     ********************************************************************************************
     */

    @Override
    protected void onCallbackGeneralService(Message mMsg)
    {

    }

    /**
     * Like the other service hooks below it, this one has an empty body, so this screen reacts to
     * no service messages or connection events.
     */
    @Override
    protected void onCallbackOTAService(Message mMsg)
    {

    }

    @Override
    protected void onCallbackMiscService(Message mMsg)
    {

    }

    @Override
    protected void onConnectionService()
    {

    }

    @Override
    protected void onCallbackDynamoDBService(Message mMsg)
    {

    }
}
