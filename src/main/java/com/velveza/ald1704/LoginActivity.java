/*
 * Runs the sign-in screen. It picks a UI language from saved settings or the device locale, shows
 * a four-page animated introduction on a first launch, and otherwise tries to sign the last user
 * in from the local Person table. A manual login first checks the network and asks DynamoDBService
 * for the user row. On a matching password it replaces the local row and requests one
 * customization record per mode, and onCallbackDynamoDBService calls checkLocalLogin once the last
 * mode index arrives. checkLocalLogin copies the stored Person into the shared profileInfo, saves
 * the user ID and language in the "mHearInfo" preferences and opens MainActivity.
 */
package com.velveza.ald1704;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.application.mApplication;
import com.welritro.Langusges.AppLanguageUtils;
import com.welritro.TypeFaceProvider;
import com.welritro.ViewPagerAdapter;
import com.welritro.mEditText;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.BLEService;
import com.velveza.ald1704.services.DynamoDBService;
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;
import com.galdeno.Person;
import com.galdeno.PersonOperator;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The class is its own touch, click, page-change and editor-action listener, so each handler
 * switches on the view ID to tell the sources apart; application, profileInfo, the BLE and
 * DynamoDB services and the USER_MODE_SIZE constants are inherited rather than declared here.
 */
public class LoginActivity extends ServiceActivity implements View.OnTouchListener, View.OnClickListener, ViewPager.OnPageChangeListener, TextView.OnEditorActionListener {
    /**
     * Action string that ExitReceiver is registered for in onCreate; any broadcast carrying it
     * finishes this activity.
     */
    private static final String EXITACTION = "action2exit";

    private TextView TVLogin;
    private TextView TVIntroduction;
    private mEditText EDEmail;
    private mEditText EDPassword;
    private Button BtnForgetPassword;
    private Button BtnLogin;
    private Button BtnCreateAccount;
    private Button BtnLiIntrSkip;
    private Button BtnLiIntrStart;

    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private ViewPager viewpager;
    private ViewPagerAdapter viewpagerAdapter;

    /**
     * One Lottie page per introduction page, indexed like the ViewPager position; it is only built
     * by initLottieAnimationView, which runs on a first launch.
     */
    private List<LottieAnimationView> views;

    private String[] arrStrIntronductions;
    /**
     * Dot-indicator image for each of the four pages, picked by position in onPageSelected.
     */
    private int[] dots = {R.drawable.introduction_page1, R.drawable.introduction_page2, R.drawable.introduction_page3, R.drawable.introduction_page4};
    private ImageView ImgvDots;
    private ConstraintLayout CLayoutAnimationV;
    /**
     * Page whose animation is currently playing, kept so onPageSelected can stop it before
     * starting the newly selected one.
     */
    private int iViewPageIndex = 0;

    private Typeface fontType;

    private PersonOperator personOperator;
    private CustomizationOperator customizationOperator;

    /**
     * Mirrors the IS_FIRST_OPEN preference, which reads as true until the introduction has been
     * shown once.
     */
    private boolean bFirst = true;
    /**
     * Language code used across the class: 0 is zh-hant, 1 is zh and 2 is English, as mapped in
     * setLanguage and setFont.
     */
    private int iLang = 2;

    /**
     * Number of customization modes to fetch after a manual login; set from the product ID in
     * onClick and used both for the request loop and to recognise the last reply.
     */
    private int limit=0;

    private ExitReceiver exitReceiver = new ExitReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences pref = getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
        // Locale guess: zh-TW gives 0, zh-CN gives 1, and any other Chinese region or any other
        // language keeps 2, so a zh-HK device falls back to English.
        int iLanguage = 2;
        Locale currentLocale = getResources().getConfiguration().locale;
        if (currentLocale.getLanguage().equals("zh")) {
            if (currentLocale.getCountry().equals("TW")) {
                iLanguage = 0;
            } else if (currentLocale.getCountry().equals("CN")) {
                iLanguage = 1;
            }

        } else {
            iLanguage = 2;
        }
        // A language saved in APP_Language takes priority over the locale guess.
        iLang = pref.getInt("APP_Language", iLanguage);
        // The language is applied before super.onCreate and setContentView, so the layout below is
        // inflated after the locale change.
        setLanguage(iLang);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Order matters: views must be found before init and setFont touch them, and initDatabase
        // must run before init because autoLogin reads personOperator.
        findViewID();
        initDatabase();
        init();
        setFont();
        setOnListener();
        IntentFilter filter = new IntentFilter();
        filter.addAction(EXITACTION);
        registerReceiver(exitReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate, so each instance registers and
        // unregisters exactly once.
        unregisterReceiver(exitReceiver);
    }

    /********** 註冊布局 ********/
    private void findViewID() {
        TVLogin = findViewById(R.id.TVLogin);
        TVIntroduction = findViewById(R.id.TVIntroduction);
        EDEmail = findViewById(R.id.EDEmail);
        EDPassword = findViewById(R.id.EDPassword);
        BtnForgetPassword = findViewById(R.id.BtnForgetPassword);
        BtnLogin = findViewById(R.id.BtnLogin);
        BtnCreateAccount = findViewById(R.id.BtnCreateAccount);
        BtnLiIntrSkip = findViewById(R.id.BtnLiIntrSkip);
        BtnLiIntrStart = findViewById(R.id.BtnLiIntrStart);
        viewpager = findViewById(R.id.VPager);
        ImgvDots = findViewById(R.id.ImgvDots);
        CLayoutAnimationV = findViewById(R.id.CLayoutAnimationV);
    }

    private void init() {
        // The profile object cached here is what both autoLogin and checkLocalLogin fill in before
        // opening the main screen.
        application = (mApplication) getApplication();
        profileInfo = application.getProfileInfo();

        Drawable drawableEmail = getDrawable(R.drawable.icon_email_white);
        // setCompoundDrawables draws the icon at the given bounds, so each icon gets an explicit
        // pixel size before being attached.
        drawableEmail.setBounds(0, 0, 45, 29);
        EDEmail.setCompoundDrawables(drawableEmail, null, null, null);

        Drawable drawablePassword = getDrawable(R.drawable.icon_key);
        drawablePassword.setBounds(0, 0, 20, 42);
        EDPassword.setCompoundDrawables(drawablePassword, null, null, null);

        SharedPreferences pref = getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
        // The introduction shows only when the package was never updated and the flag is still
        // true; the flag is cleared at once so it shows a single time, and the current language is
        // stored with it.
        bFirst = pref.getBoolean("IS_FIRST_OPEN", true);
        if (isFirstInstall(LoginActivity.this) && bFirst) {
            CLayoutAnimationV.setVisibility(View.VISIBLE);
            initLottieAnimationView();
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("IS_FIRST_OPEN", false);
            editor.putInt("APP_Language", iLang);
            editor.apply();
            // A fresh install also raises the first-visit flags for the main and mode-setting
            // screens.
            profileInfo.bFirstInMain = true;
            profileInfo.bFirstInModeSetting = true;
        } else {
            CLayoutAnimationV.setVisibility(View.GONE);
            // Every other launch tries to sign the saved user in straight away.
            autoLogin();
        }

        // The Engineering flag is read on every launch, whichever branch ran above.
        profileInfo.bEngineering = pref.getBoolean("Engineering", false);

        viewpagerAdapter = new ViewPagerAdapter(views);
        viewpager.setAdapter(viewpagerAdapter);

        // Captions for the four pages, indexed the same way as dots and views.
        arrStrIntronductions = new String[4];
        arrStrIntronductions[0] = getString(R.string.IntrPage1);
        arrStrIntronductions[1] = getString(R.string.IntrPage2);
        arrStrIntronductions[2] = getString(R.string.IntrPage3);
        arrStrIntronductions[3] = getString(R.string.IntrPage4);

        // Login stays disabled until the back listener or onEditorAction finds both fields filled.
        BtnLogin.setEnabled(false);
    }

    /********** 設定字型 ********/
    private void setFont() {
        // fontScale is the system text scale; above 1.1 the create-account button gets a smaller
        // size, e.g. English drops from 22 to 17 and both Chinese layouts from 23 to 21.
        Configuration config = getResources().getConfiguration();
        float sp = config.fontScale;
        // The Chinese layouts use one Noto Sans face for every view; English uses a regular face
        // for the title, fields and skip button and a bold face for the rest, with larger sizes.
        switch (iLang) {
            case 0:
                fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
                /* Login Page **/
                TVLogin.setTypeface(fontType);
                EDEmail.setTypeface(fontType);
                EDPassword.setTypeface(fontType);
                BtnForgetPassword.setTypeface(fontType);
                BtnLogin.setTypeface(fontType);
                BtnCreateAccount.setTypeface(fontType);
                TVIntroduction.setTypeface(fontType);
                BtnLiIntrStart.setTypeface(fontType);
                BtnLiIntrSkip.setTypeface(fontType);

                TVLogin.setTextSize(25);
                EDEmail.setTextSize(16);
                EDPassword.setTextSize(16);
                BtnForgetPassword.setTextSize(16);
                BtnLogin.setTextSize(18);
                if (sp > 1.1) {
                    BtnCreateAccount.setTextSize(23 - 2);
                } else {
                    BtnCreateAccount.setTextSize(23);
                }
                TVIntroduction.setTextSize(16);
                BtnLiIntrStart.setTextSize(18);
                BtnLiIntrSkip.setTextSize(16);

                break;
            case 1:
                fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
                /* Login Page **/
                TVLogin.setTypeface(fontType);
                EDEmail.setTypeface(fontType);
                EDPassword.setTypeface(fontType);
                BtnForgetPassword.setTypeface(fontType);
                BtnLogin.setTypeface(fontType);
                BtnCreateAccount.setTypeface(fontType);
                TVIntroduction.setTypeface(fontType);
                BtnLiIntrStart.setTypeface(fontType);
                BtnLiIntrSkip.setTypeface(fontType);

                TVLogin.setTextSize(25);
                EDEmail.setTextSize(16);
                EDPassword.setTextSize(16);
                BtnForgetPassword.setTextSize(16);
                BtnLogin.setTextSize(18);
                if (sp > 1.1) {
                    BtnCreateAccount.setTextSize(23 - 2);
                } else {
                    BtnCreateAccount.setTextSize(23);
                }
                TVIntroduction.setTextSize(16);
                BtnLiIntrStart.setTextSize(18);
                BtnLiIntrSkip.setTextSize(16);

                break;
            // Any language code other than 0 or 1 falls through to the English styling.
            default:
            case 2:
                fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
                /* Login Page **/
                TVLogin.setTypeface(fontType);
                EDEmail.setTypeface(fontType);
                EDPassword.setTypeface(fontType);
                BtnForgetPassword.setTypeface(fontType);
                BtnLiIntrSkip.setTypeface(fontType);

                fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
                BtnLogin.setTypeface(fontType);
                BtnCreateAccount.setTypeface(fontType);
                TVIntroduction.setTypeface(fontType);
                BtnLiIntrStart.setTypeface(fontType);

                TVLogin.setTextSize(40);
                EDEmail.setTextSize(18);
                EDPassword.setTextSize(18);
                BtnForgetPassword.setTextSize(16);
                BtnLogin.setTextSize(22);
                if (sp > 1.1) {
                    BtnCreateAccount.setTextSize(20 - 3);
                } else {
                    BtnCreateAccount.setTextSize(20 + 2);
                }
                TVIntroduction.setTextSize(16);
                BtnLiIntrStart.setTextSize(20);
                BtnLiIntrSkip.setTextSize(16);
                break;
        }
    }

    /********** Local database 連接 ********/
    private void initDatabase() {
        // Operators over the local Person and Customization tables, built on the application
        // context.
        personOperator = new PersonOperator(getApplicationContext());
        customizationOperator = new CustomizationOperator(getApplicationContext());
    }

    /********** 設定註冊click ********/
    private void setOnListener() {
        EDEmail.setOnEditorActionListener(this);
        EDPassword.setOnEditorActionListener(this);
        // The back listener applies the same field check and cursor hiding that onEditorAction
        // applies on Done.
        EDEmail.setBackListener(ETKeybaordKeyListener);
        EDPassword.setBackListener(ETKeybaordKeyListener);
        BtnForgetPassword.setOnClickListener(this);
        BtnCreateAccount.setOnClickListener(this);
        BtnLogin.setOnClickListener(this);
        BtnLiIntrSkip.setOnClickListener(this);
        BtnLiIntrStart.setOnClickListener(this);
        viewpager.addOnPageChangeListener(this);
    }

    private void initLottieAnimationView() {
        views = new ArrayList<>();
        LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Builds one looping animation per page, page1.json to page4.json, each reading its images
        // from the image/ asset folder and starting at progress 0.
        for (int i = 0; i < 4; i++) {
            LottieAnimationView AnimationView = new LottieAnimationView(this);
            AnimationView.setLayoutParams(mParams);
            if (i == 0) {
                AnimationView.setAnimation("page1.json");
            } else if (i == 1) {
                AnimationView.setAnimation("page2.json");
            } else if (i == 2) {
                AnimationView.setAnimation("page3.json");
            } else if (i == 3) {
                AnimationView.setAnimation("page4.json");
            }
            AnimationView.loop(true);
            AnimationView.setImageAssetsFolder("image/");
            AnimationView.setProgress(0);
            // Only the first page starts playing; onPageSelected starts the others as they are
            // reached.
            if (i == 0) {
                AnimationView.playAnimation();
            }
            views.add(AnimationView);
        }
    }

    /**
     * Applies the language to both this activity and the application context, so strings from
     * either resolve the same way; 0 maps to zh-hant, 1 to zh, and any other value to en.
     */
    private void setLanguage(int iSetLang) {
        switch (iSetLang) {
            case 0:
                AppLanguageUtils.changeAppLanguage(this, "zh-hant");
                AppLanguageUtils.changeAppLanguage(mApplication.getContext(), "zh-hant");
                break;
            case 1:
                AppLanguageUtils.changeAppLanguage(this, "zh");
                AppLanguageUtils.changeAppLanguage(mApplication.getContext(), "zh");
                break;
            case 2:
            default:
                AppLanguageUtils.changeAppLanguage(this, "en");
                AppLanguageUtils.changeAppLanguage(mApplication.getContext(), "en");
        }

    }

    private void playJsonAnimation(String strAnimationPath) {

    }

    /**
     * Signs in without input when a USER_ID is saved and the local table holds a row with that
     * email; the password taken from that row is then checked again through getPerson.
     */
    private void autoLogin() {
        SharedPreferences pref = getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
        String strUserID = pref.getString("USER_ID", "");
        // The saved login keeps only the user ID; the password comes from that account's local row
        String strPassword = "";
        // Scans every row; if several share the email, the last one's password is used.
        for (Person person1 : personOperator.getAll()) {
            if (person1.getEmail().compareTo(strUserID) == 0) {
                strPassword = person1.getPassword();
            }
        }

        // An empty ID or no matching row ends here and leaves the login form on screen.
        if (!strUserID.isEmpty() && !strPassword.isEmpty()) {
            // A password that an earlier version saved is dropped
            pref.edit().remove("PASSWORD").apply();
            EDEmail.setText(strUserID);
            EDPassword.setText(strPassword);
            Person person = personOperator.getPerson(strUserID, strPassword);
            // An ID of -1 marks that no row matched the email and password.
            if (person.getId() != -1) {
                profileInfo.strEmail = person.getEmail();
                profileInfo.iGender = person.getGender();
                profileInfo.iAge = person.getAge();
                profileInfo.strBirthday = person.getBirthday();
                profileInfo.iOccupation = person.getOccupation();
                profileInfo.iEnvironment = person.getEnvironment();
                profileInfo.iLanguage = person.getLanguage();
                profileInfo.iInEarDetection = person.getIn_ear_detection();
                profileInfo.iMusicMixer = person.getMusic_mixer();
                profileInfo.timeInterval = person.getTimeInterval();
                profileInfo.iAccountTimeInterval = person.getAccountTimeInterval();
                // The remote mic flag always starts off at sign-in.
                profileInfo.bRemoteMic = false;
                profileInfo.strMac_address = person.getMac_address();
                profileInfo.strPassword = person.getPassword();
                // First-visit flags and the product ID come from preferences rather than the
                // Person row; the product ID reads as 650 when none was saved.
                profileInfo.bFirstInMain = pref.getBoolean("FirstInMain", true);
                profileInfo.bFirstInModeSetting = pref.getBoolean("FirstInModeSet", true);
                profileInfo.iProductId = pref.getInt("ProductID", 650);
                // Switches to the account's own language before opening the main screen.
                setLanguage(profileInfo.iLanguage);
                if (profileInfo.bFirstInMain)
                    startActivity(this, MainActivity.class, 0);
                else
                    startActivity(this, MainActivity.class, 1000);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                v.performClick();
                break;
        }
        return false;
    }

    /**
     * True only when there is an active network that reports itself connected; it does not test
     * whether any host can be reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    private boolean isInternetAvailable() {
        try {
            InetAddress ipAddr = InetAddress.getByName("www.google.com");
            return !ipAddr.equals("");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each network-dependent button shows the same msg27 two-button alarm when offline; the
     * introduction buttons need no network.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnForgetPassword:
                if (isNetworkConnected()) {
                    startActivityNotFinish(this, ForgetPasswordActivity.class, 0);
                } else {
                    showAlarmTwoButton(getString(R.string.msg27));
                }
                break;
            case R.id.BtnCreateAccount:
                if (isNetworkConnected()) {
                    startActivityNotFinish(this, CreateAccountActivity.class, 0);
                } else {
                    showAlarmTwoButton(getString(R.string.msg27));
                }
                break;
            case R.id.BtnLogin:
                if (isNetworkConnected()) {
                    // If either field is empty the tap does nothing and no message is shown.
                    if (!EDEmail.getText().toString().isEmpty() && !EDPassword.getText().toString().isEmpty()) {
                        SharedPreferences pref = getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
                       // A missing ProductID reads as 650, which falls to the else branch, so such
                       // a device fetches USER_MODE_SIZE_MAX modes; 610 and 630 get the smaller
                       // counts.
                       int iProductId=pref.getInt("ProductID", 650);
                       // number of customization modes to download depends on the product
                       if (iProductId == 610) {
                           limit = USER_MODE_SIZE_MIN;
                       } else if (iProductId == 630) {
                           limit = USER_MODE_SIZE_MIDDLE;
                       } else {
                           limit = USER_MODE_SIZE_MAX;
                       }
                        // Only the user row is requested here; its reply arrives in
                        // onCallbackDynamoDBService, which compares the password and requests the
                        // modes.
                        mDynamoDBService.loadDataFromDynamoDB(DynamoDBService.DYNAMODB_TABLE_TYPE_USERTABLE, EDEmail.getText().toString(), null);
                    }
                } else {
                    showAlarmTwoButton(getString(R.string.msg27));
                }
                break;
            case R.id.BtnLiIntrSkip:
                // Skip and Start close the introduction the same way: all four animations stop and
                // the overlay becomes invisible.
                for (int i = 0; i < 4; i++) {
                    views.get(i).cancelAnimation();
                }
                CLayoutAnimationV.setVisibility(View.INVISIBLE);
                break;
            case R.id.BtnLiIntrStart:
                for (int i = 0; i < 4; i++) {
                    views.get(i).cancelAnimation();
                }
                CLayoutAnimationV.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Runs when an edit field reports its back event: login is enabled only when both fields hold
     * text, both cursors are hidden and hideBottomUIMenu is called.
     */
    private mEditText.BackListener ETKeybaordKeyListener = new mEditText.BackListener() {
        @Override
        public void back(TextView textView) {
            if (EDEmail.getText().toString().isEmpty() || EDPassword.getText().toString().isEmpty()) {
                BtnLogin.setEnabled(false);
            } else {
                BtnLogin.setEnabled(true);
            }
            EDEmail.setCursorVisible(false);
            EDPassword.setCursorVisible(false);
            hideBottomUIMenu();
        }
    };

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (v.getId()) {
            case R.id.EDEmail:
                if ((actionId & EditorInfo.IME_ACTION_DONE) != 0) {
                    if (EDEmail.getText().toString().isEmpty() || EDPassword.getText().toString().isEmpty()) {
                        BtnLogin.setEnabled(false);
                    } else {
                        BtnLogin.setEnabled(true);
                    }
                    EDEmail.setCursorVisible(false);
                    hideBottomUIMenu();
                }
                break;
            case R.id.EDPassword:
                if ((actionId & EditorInfo.IME_ACTION_DONE) != 0) {
                    if (EDEmail.getText().toString().isEmpty() || EDPassword.getText().toString().isEmpty()) {
                        BtnLogin.setEnabled(false);
                    } else {
                        BtnLogin.setEnabled(true);
                    }
                    EDPassword.setCursorVisible(false);
                    hideBottomUIMenu();
                }
                break;
            default:
                return false;
        }
        return false;
    }

    @Override
    protected void onCallbackGeneralService(Message message) {

    }

    @Override
    protected void onCallbackOTAService(Message message) {

    }

    @Override
    protected void onCallbackMiscService(Message message) {

    }

    @Override
    protected void onConnectionService() {
        if (mBLEManageService.getBLEConnectionState() != BLEService.BLE_STATE_DISCONNECTED) //如果不是已連線
        {
            mBLEManageService.setBLEDisconnection();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        ImgvDots.setImageResource(dots[position]);
        TVIntroduction.setText(arrStrIntronductions[position]);
        if (position >= 3) {
            BtnLiIntrStart.setVisibility(View.VISIBLE);
            BtnLiIntrSkip.setVisibility(View.INVISIBLE);
        } else {
            BtnLiIntrStart.setVisibility(View.INVISIBLE);
            BtnLiIntrSkip.setVisibility(View.VISIBLE);
        }
        views.get(iViewPageIndex).cancelAnimation();
        iViewPageIndex = position;
        views.get(iViewPageIndex).setProgress(0);
        views.get(iViewPageIndex).playAnimation();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    // The app counts as freshly installed when it has never been updated
    public static boolean isFirstInstall(Context context) {
        // Both lookups return 0 when they throw, so if both fail the times compare equal and the
        // app counts as freshly installed.
        return getPackageFirstInstallTime(context) == getPackageLastUpdateTime(context);
    }

    /**
     * Reads this package's firstInstallTime from the package manager, or returns 0 when the lookup
     * throws.
     */
    public static long getPackageFirstInstallTime(Context context) {
        long installed = 0;
        String packageName = context.getPackageName();
        try {
            installed = context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return installed;
    }

    /**
     * Same lookup as above but for lastUpdateTime, again 0 when it throws.
     */
    public static long getPackageLastUpdateTime(Context context) {
        long installed = 0;
        String packageName = context.getPackageName();
        try {
            installed = context.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return installed;
    }

    @Override
    protected void onCallbackDynamoDBService(Message message) {
        switch (message.what) {
            case DynamoDBService.DYNAMODB_TABLE_TYPE_USERTABLE:
                if (message.arg1 == DynamoDBService.DYNAMODB_LOAD_RESULT_OK) {
                    Person person = (Person) message.getData().getSerializable("DataTransferService");
                    String strPassword = EDPassword.getText().toString();
                    String strEmail = EDEmail.getText().toString();
                    // The cloud password must equal the typed one exactly; only then is the local
                    // copy replaced by the downloaded Person, otherwise the msg21 alarm shows.
                    if (person.getPassword().compareTo(strPassword) == 0) {
                        List<Person> persons = personOperator.getAll();
                        // Deletes by email for each matching row, so no earlier copy remains when
                        // the fresh row is inserted.
                        for (Person person1 : persons) {
                            if (person1.getEmail().compareTo(strEmail) == 0) {
                                personOperator.delete(strEmail);
                            }
                        }
                        personOperator.insert(person);
                        // Login is disabled while the mode downloads run, so another tap cannot
                        // start a second round of requests.
                        BtnLogin.setEnabled(false);
                        // Requests mode indices 0 to limit - 1; e.g. with limit 3 the requests are
                        // 0, 1 and 2.
                        for (int i = 0; i < limit; i++) {
                            mDynamoDBService.loadDataFromDynamoDB(DynamoDBService.DYNAMODB_TABLE_TYPE_CUSTOMIZATION, EDEmail.getText().toString(), i);
                        }
                    } else {
                        showAlarmOneButton(getString(R.string.msg21));
                    }
                } else if (message.arg1 == DynamoDBService.DYNAMODB_LOAD_RESULT_OTHER) {
                    // The OTHER result skips the download and tries the typed email and password
                    // against the local table instead.
                    checkLocalLogin();
                }
                break;
            case DynamoDBService.DYNAMODB_TABLE_TYPE_CUSTOMIZATION: {
                // A mode reply carries either the Customization record or, on OTHER, only its mode
                // index, so missing modes still count; only index limit - 1 triggers
                // checkLocalLogin, e.g. with limit 3 it runs when mode 2 reports.
                int iModeIndex = 0;
                if (message.arg1 == DynamoDBService.DYNAMODB_LOAD_RESULT_OK) {
                    Customization customization = (Customization) message.getData().getSerializable("DataTransferService");
                    // Clears stored records for this email and mode index before inserting the
                    // downloaded one.
                    customizationOperator.deleteBatch(customization.getEmail(), customization.getMode_idx());
                    customizationOperator.insert(customization);
                    iModeIndex = customization.getMode_idx();
                } else if (message.arg1 == DynamoDBService.DYNAMODB_LOAD_RESULT_OTHER) {
                    iModeIndex = (Integer) message.getData().getSerializable("DataTransferService");
                }
                // log in once the last mode has arrived
                if (iModeIndex == limit - 1)
                    checkLocalLogin();
                break;
            }
        }
    }

    /**
     * Last step of both the DynamoDB path and its fallback: looks up the typed email and password
     * in the local table, copies the row into profileInfo and opens the main screen, or shows the
     * msg21 alarm when nothing matches.
     */
    private void checkLocalLogin() {
        Person person = personOperator.getPerson(EDEmail.getText().toString(), EDPassword.getText().toString());
        if (person.getId() != -1) {
            profileInfo.strEmail = person.getEmail();
            profileInfo.iGender = person.getGender();
            profileInfo.iAge = person.getAge();
            profileInfo.strBirthday = person.getBirthday();
            profileInfo.iOccupation = person.getOccupation();
            profileInfo.iEnvironment = person.getEnvironment();
            profileInfo.iLanguage = person.getLanguage();
            profileInfo.iInEarDetection = person.getIn_ear_detection();
            profileInfo.iMusicMixer = person.getMusic_mixer();
            profileInfo.timeInterval = person.getTimeInterval();
            profileInfo.iAccountTimeInterval = person.getAccountTimeInterval();
            profileInfo.bRemoteMic = false;
            profileInfo.strMac_address = person.getMac_address();
            profileInfo.strPassword = person.getPassword();
            // The mode index resets to 0 on each manual login, while autoLogin leaves it
            // unchanged.
            profileInfo.iCurrentMode = 0;
            SharedPreferences pref = getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            // Only the user ID is kept for the next autoLogin and any old PASSWORD entry is
            // removed; the language saved here becomes the default onCreate reads on the next
            // launch.
            editor.putString("USER_ID", profileInfo.strEmail);
            editor.remove("PASSWORD");
            editor.putInt("APP_Language", profileInfo.iLanguage);
            editor.apply();
            // As in autoLogin, these come from preferences, with the product ID reading as 650
            // when unset.
            profileInfo.bFirstInMain = pref.getBoolean("FirstInMain", true);
            profileInfo.bFirstInModeSetting = pref.getBoolean("FirstInModeSet", true);
            profileInfo.iProductId = pref.getInt("ProductID", 650);
            setLanguage(profileInfo.iLanguage);
            startActivity(this, MainActivity.class, 1000);
        } else {
            showAlarmOneButton(getString(R.string.msg21));
        }
    }

    /**
     * Finishes the activity on any intent it receives; the filter set in onCreate limits delivery
     * to EXITACTION.
     */
    class ExitReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    }
}
