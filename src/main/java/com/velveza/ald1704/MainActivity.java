/*
 * Runs the main screen for a paired headset. It loads the user's saved modes from a local store
 * into two parallel lists, listCustomization and listModes, and shows them in a horizontally
 * scrolling grid. Selecting a mode sends its mute, mode, volume and, for user modes, hearing,
 * noise, frequency and beamforming settings to the device through the inherited write* calls.
 * Touch and click handlers edit the selected entry, which saveCustomization later stores with a
 * timestamp, while callbacks from the BLE, misc and DynamoDB services update battery, product id,
 * volume and the mode list, with server rows merged by keeping the newer timestamp. A saved
 * location can pick the mode automatically, and a four-step coach mark runs on first entry.
 */
package com.velveza.ald1704;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalravik.RemoteMicController;
import com.quatetia.Logg;
import com.welritro.ArcSliderBar;
import com.welritro.BatteryCapacityView;
import com.welritro.DuplicateItemAdapter;
import com.welritro.GridViewChooseModeItemAdapter;
import com.welritro.GridViewModeItem;
import com.welritro.GridViewModeItemAdapter;
import com.welritro.LineSliderBar;
import com.welritro.LineSliderForFreqAdj;
import com.welritro.ModesModeItem;
import com.welritro.TypeFaceProvider;
import com.welritro.mGridView;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.BLEService;
import com.velveza.ald1704.services.CmdSet;
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;
import com.galdeno.Headset;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A single onTouch and a single onClick, each switching on the view id, serve most controls.
 * Toggle-style image buttons go to onTouch and act on ACTION_UP, and plain buttons and card
 * controls go to onClick. Shared fields such as iSelected, the mute flags and bVolumeBild carry
 * state between these handlers, the slider listeners and the service callbacks. The Timer task is
 * the one piece that starts off the UI thread, and it posts its work back with runOnUiThread.
 */
public class MainActivity extends ServiceActivity implements View.OnTouchListener, View.OnClickListener {

    private static final String TAG = "MainActivity";
    /**
     * Index of the current mode in both listCustomization and listModes, which getData fills
     * one-for-one so the same index names the same mode in each. Most writers also copy it into
     * profileInfo.iCurrentMode. The last two positions are treated as the built-in modes, because
     * selectModeItem and the More menu test iSelected >= listModes.size() - 2. With 5 modes,
     * indices 3 and 4 count as defaults.
     */
    private int iSelected = 0;
    private Typeface fontType;
    /**
     * Asset file name under "firmware" that checkFirmwareUpdate picks when its packed version is
     * higher than the device's. It is passed as the intent action when FwUpdateActivity is
     * started.
     */
    private String mOTALocalPath;

    private TextView TVBattaryPercent, TVModeName, TVMainFWUpdateDownlond;
    private ImageView ImgvHeadphone, ImgvModeShow, ImgvLocation;
    private Button BtnAddMode, BtnMore, BtnMainSetting;

    private HorizontalScrollView HScrollView;
    private mGridView gridView;
    /**
     * One-shot timer for the grid's scroll-back. The grid's touch listener cancels and replaces it
     * on each ACTION_CANCEL, so at most one task is pending, and onDestroy cancels it.
     */
    private Timer timer;
    /**
     * Grid items derived from listCustomization by getData. getData refills this same list in
     * place rather than replacing it, so callers follow with gridView.invalidateViews() and
     * resetGridViewWidth() to show the change.
     */
    private List<GridViewModeItem> listModes;
    private GridViewModeItemAdapter gvModeItemAdapter;
    private BatteryCapacityView BatteryView;

    private Button BtnNoiseReduction, BtnFrequencyAdj, BtnSoundRange;
    private TextView TVbtnNoiseReduction, TVbtnFrequencyAdj, TVbtnSoundRange;
    private ConstraintLayout ConLayoutBlindVolume;
    private ConstraintLayout ConLayoutRemoteMic;
    private View ViewLine2;


    private ImageButton ImgBtnVolumeBindSW, ImgBtnRemoteMicSWCancle, ImgBtnRemoteMicSW, ImgBtnRemoteMicSWShow,
            ImgBtnVLMute, ImgBtnVRMute, ImgBtnVRLMute;
    /**
     * Per-ear volume arcs. Their progress is 0-based, while the device reports 1-based volumes:
     * the volume callback subtracts 1 and the engineering text adds 1.
     */
    private ArcSliderBar SliderBarLVolume, SliderBarRVolume;
    /**
     * Shared slider shown in bound mode. Its range is recomputed from the two arcs so that moving
     * it shifts both ears while keeping their gap; see selectModeItem and
     * LineBarBlindOnProgressChangeListener.
     */
    private LineSliderBar LineBarBlindVolume;
    private TextView TVVolumeL, TVVolumeR;

    /**
     * Snapshots of the two arc positions, taken in init and again when the More menu opens.
     */
    private int iLeftVolume, iRightVolume;
    /**
     * Whether the phone-side remote microphone is on. init seeds it from profileInfo.bRemoteMic,
     * and onRestart and the toggle handler write it back there. onRestart starts or stops
     * mRemoteMic to match it.
     */
    private boolean bRemoteMic = false;
    /**
     * Per-ear mute flags, held only by the activity. selectMode re-sends them with writeMute on
     * every mode change, so a muted ear stays muted across modes until it is toggled or the mode
     * is reset.
     */
    private boolean bVolumeMuteL = false;
    private boolean bVolumeMuteR = false;
    /**
     * State of the combined mute button shown in bound mode. Toggling it forces both per-ear flags
     * to its new value. When onTouch derives it from mixed per-ear flags it reads true, so the
     * next tap unmutes both ears.
     */
    private boolean bVolumeMuteRL = false;


    //Choose a mode
    private ConstraintLayout CardChooseAMode;
    private TextView TVChooseAModeTitle;
    private ListView LVChooseAMode;
    /**
     * Adapter for the manual mode chooser card. initChooseAMode rebuilds it each time the card is
     * about to be shown.
     */
    private DuplicateItemAdapter chooseAModeItemAdapter;
    /**
     * Chooser rows built from listCustomization in the same order, so a row position is also an
     * index into listCustomization and listModes.
     */
    private List<ModesModeItem> listChooseAModes = new ArrayList<>();


    /**
     * Editing cards for noise reduction, frequency and sound range. Each card is opened by its
     * button in onClick, which records the value at opening so Cancel and Reset can restore it.
     */
    private ConstraintLayout CardNoiseReduction, CardFrequencyAdj, CardSoundRange;
    private TextView TVCardNoiseTitle, TVLessNoisy, TVMoreNoisy, TVFreqAdjBass, TVFreqAdjTreble, TVCardFreqAdjTitle,
            TVCardSRTitle, TVSR180, TVSR360, TVSRAuto;
    private ImageButton ImgBtnCardNoiseCancel, ImgBtnNoieseReset, ImgBtnCardFreqAdjCancel, ImgBtnFreqAdjReset,
            ImgBtnCardSRCancel, ImgBtnSR180, ImgBtnSR360, ImgBtnSRAuto;
    private ImageView ImgvNoiseReduction, ImgSR180, ImgSR360, ImgSRAuto, ImgSRMagicWand, ImgSRAutoAngle;

    /**
     * Thirteen frames indexed directly by the noise slider's progress in
     * LineBarNoiseOnProgressChangeListener, so that progress must stay within 0 to 12.
     * getEngineeringMsg buckets the same 0 to 12 range into four labels, and selectMode takes the
     * stored value modulo 13 before sending it.
     */
    int[] arrImgNoiseReduction = {R.drawable.noise_01, R.drawable.noise_02, R.drawable.noise_03, R.drawable.noise_04,
            R.drawable.noise_05, R.drawable.noise_06, R.drawable.noise_07, R.drawable.noise_08, R.drawable.noise_09,
            R.drawable.noise_10, R.drawable.noise_11, R.drawable.noise_12, R.drawable.noise_13};

    private Button BtnCardNoiseSave, BtnCardFreqAdjSave, BtnCardSRSave;
    private LineSliderBar LineBarNoise;
    /**
     * Two-thumb slider in which getProgress is bass and getProgress2 is treble. One listener
     * object serves both thumbs, and on release it sends both values together.
     */
    private LineSliderForFreqAdj LineBarFreqAdj;

    /**
     * LLayoutMore is the More menu overlay and LLayoutChoose is the chooser grid shown after a
     * deletion. LLayoutVolumeAdj and LLayoutButton are raised above the coach overlay by
     * showCoachMark.
     */
    private LinearLayout LLayoutMain, LLayoutMore, LLayoutChoose, LLayoutVolumeAdj, LLayoutButton;
    private ConstraintLayout CLayoutModeNameTouch, CLayoutRemoteMic, CLayoutCoach, CLayoutCoachHead, CLayoutCoachAddMode,
            CLayoutCoachMore, CLayoutCoachVolume, CLayoutCoachButton;
    /**
     * Full-screen overlay holding progressBar. onRestart shows it on return and a delayed runnable
     * hides it 7 seconds later.
     */
    private ConstraintLayout CLProgressBar;
    private ProgressBar progressBar;
    private Button BtnResetToDefault, BtnDeleteThisMode, BtnMoreCancel, BtnCoachOK;
    private GridView gridViewChooseMode;
    private GridViewChooseModeItemAdapter gvChooseModeItemAdapter;
    /**
     * Copy of listModes shown in the chooser grid after a mode is deleted. It is filled with
     * addAll, so its positions match listModes.
     */
    private List<GridViewModeItem> listChooseModes;
    private TextView TVChooseModeTitle, TVCoachMore, TVCoachMute, TVCoachVolumeBlind, TVCoachVolume, TVCoachFrequency,
            TVCoachNoise, TVCoachSoundRange, TVCoachRemoteMic;
    private ImageView ImgCoachArrowMore, ImgCoachArrowMute, ImgCoachArrowVolumeBlind, ImgCoachArrowVolume,
            ImgCoachArrowFrequency, ImgCoachArrowNoise, ImgCoachArrowSoundRange, ImgCoachArrowRemoteMic;


    /**
     * Noise level captured when the noise card opens. Cancel and Reset put the slider back to it
     * and re-send it.
     */
    int iBeforeNoiseReduction = 0;
    /**
     * Bass and treble captured when the frequency card opens, used by Cancel and Reset to restore
     * the sliders in the same way.
     */
    int iBass, iTreble;
    /**
     * Built once by initAnimationForSoundRange and reused afterwards. Its rotation pivot is
     * measured from view positions at that first build.
     */
    private AnimationSet animationSet = null;
    /**
     * Frame animation of the auto-range image. It is kept in a field so Save, Cancel and the 360
     * and 180 buttons can stop it.
     */
    private AnimationDrawable animationDrawable = null;


    private boolean bShow180 = false;

    /**
     * Coach step number. onConnectionService shows step 0, and BtnCoachOK pre-increments it, so
     * taps show 1, 2 and 3. Step 3 closes the coach and resets it to 0.
     */
    private int iCoachNum = 0;
    /**
     * Rebuilt from scratch with setLength(0) by every getEngineeringMsg call.
     */
    private StringBuilder strEngineeringMsg = new StringBuilder();
    /**
     * Headset data-log text. getHeadsetForEngineering only appends to it, so it grows with each
     * call there. getEngineeringMsg appends it after the mode text.
     */
    private StringBuilder strDatalogMsg = new StringBuilder();
    /**
     * Copied from profileInfo.bEngineering in each onStart. While it is set, most edits refresh
     * the on-screen debug text through getEngineeringMsg. Some handlers copy values into the
     * selected entry only in this mode.
     */
    private boolean bEngineeringMode = false;

    //Engineering
    private TextView TVEngineeringMsg;
    private ImageView ImgvEngineering;
    private TextView TVEngineeringNR;
    private TextView TVEngineeringFRBass;
    private TextView TVEngineeringFRTrable;

    /**
     * Fetched in init and fetched again before each later provider check. The last-known fixes
     * below are read only in init.
     */
    private LocationManager locationManager = null;
    /**
     * Last-known GPS and network fixes cached by init, or null. getLocation reads these stored
     * fixes and does not request fresh ones, so its result depends on what was cached when the
     * activity was created.
     */
    Location location_gps;
    Location location_net;
    /**
     * Position chosen by getLocation, preferring the GPS fix over the network fix, and shown in
     * the engineering text. Both stay 0 until a fix is found.
     */
    private double mLanitude = 0, mLongitude = 0;
    /**
     * Sound-range choice for the selected mode, where 0, 1 and 2 light the 360, 180 and auto
     * buttons. It holds the working value while the card is open: Save copies it into the entry
     * and Cancel reloads it from the entry. selectModeItem loads it only for non-default modes.
     */
    private int iBeamforming;
    /**
     * Bound-volume mode for the selected entry. selectModeItem sets it from getVolume_bind() == 1,
     * and the toggle in onTouch flips it and writes 1 or 0 back into the entry.
     */
    private boolean bVolumeBild = false;
    /**
     * Whether the remote-mic panel is open. The show and cancel buttons set it.
     */
    private boolean bRemoteMicSW = false;
    /**
     * Number of user mode slots, chosen from the product id (610, 630, or anything else) in init,
     * onNewIntent and the product-info callback. It caps the local query in getData and bounds the
     * server loops. resetMemoryNumber and the add-mode click use their own local limits instead.
     */
    private int limit = 0;
    /**
     * System font scale captured in init and handed to the grid adapter. setFont reads its own
     * fresh copy.
     */
    private float fontScale = 1.0f;

    /**
     * getLocation sets this once it passes the permission check, and it is cleared 2 s after a
     * grid tap. While it is true, onConnectionService and the 0x12 and 100 server branches skip
     * their getLocation call.
     */
    private boolean bIsGetLocation = false;
    /**
     * Request code passed with the Bluetooth enable intent in onRestart.
     */
    private static final int REQUEST_ENABLE_BT = 9527;
    /**
     * One flag per mode index from 0 to limit - 1. loadDynamoDBServer creates them false, and each
     * is set true as the server returns that row. At the end of a batch, indices still false have
     * their local rows re-saved through customizationOperator.update.
     */
    private ArrayList<Boolean> mCustomizationChecklist;


    /**
     * The order of these calls matters. Views are looked up before init reads slider positions.
     * initDatabase creates customizationOperator before its getData fills listCustomization and
     * listModes. setGridView and initObject index those lists with iSelected, so they must come
     * after. initCoachMark then hides every coach view until onConnectionService decides whether
     * to show it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "onCreate!!!!!");
        findViewID();
        init();
        setFont();
        initDatabase();
        setOnListener();
        setGridView();
        initObject();
        initCoachMark();
    }

    /**
     * Runs on every return to the foreground. It syncs the remote-mic icon with bRemoteMic and
     * shows or hides the engineering overlay according to profileInfo.bEngineering. In engineering
     * mode the main layout is dimmed to half alpha and the text is rebuilt from
     * listCustomization.get(iSelected), which needs a non-empty list and a valid iSelected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (bRemoteMic)
            ImgBtnRemoteMicSW.setImageResource(R.drawable.mic_sw_phone);
        else
            ImgBtnRemoteMicSW.setImageResource(R.drawable.mic_sw_device);

        if (profileInfo.bEngineering) {
            bEngineeringMode = true;
            ImgvEngineering.setVisibility(View.VISIBLE);
            TVEngineeringMsg.setVisibility(View.VISIBLE);
            TVEngineeringNR.setVisibility(View.VISIBLE);
            TVEngineeringFRBass.setVisibility(View.VISIBLE);
            TVEngineeringFRTrable.setVisibility(View.VISIBLE);
            LLayoutMain.setAlpha(0.5f);
            getEngineeringMsg(listCustomization.get(iSelected));
        } else {
            bEngineeringMode = false;
            ImgvEngineering.setVisibility(View.INVISIBLE);
            TVEngineeringMsg.setVisibility(View.INVISIBLE);
            TVEngineeringNR.setVisibility(View.INVISIBLE);
            TVEngineeringFRBass.setVisibility(View.INVISIBLE);
            TVEngineeringFRTrable.setVisibility(View.INVISIBLE);
            LLayoutMain.setAlpha(1);
        }
    }


    /**
     * On return from another screen, shows a progress overlay unless bIsBackMainActivity is set,
     * reloads modes, and syncs with the server when online. It then checks Bluetooth, location
     * services and connection state, in that order. Only the first failing check is acted on:
     * Bluetooth off opens the system enable request, and location off shows the msg45 prompt. Only
     * with both on does it act on the link state. Finally it brings the remote-mic controller into
     * line with bRemoteMic.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (!bIsBackMainActivity) {
            CLProgressBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setMax(100);
            progressBar.setProgress(0);
        }
        // The hide runs 7000 ms later whether or not the overlay was shown above; it simply sets
        // both views invisible.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                progressBar.setProgress(100);
                CLProgressBar.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        }, 7000);

        // Reloads from the local store first, so the state checks below and any later selection
        // use current rows.
        getData();
        if (!bIsBackMainActivity) {
            if (isNetworkConnected())
                synchronizedDB();
        }

        Logg.logDebugDetail(TAG, "BLE State: " + mBLEManageService.getBLEConnectionState());
        if (!mBLEManageService.isBluetoothEnable()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else if (!checkGPSenable()) {

            showAlarmGPS(getString(R.string.msg45));
        } else {
            // Only the connected and disconnected states are handled. Any other state leaves the
            // headphone icon and battery display as they are.
            switch (mBLEManageService.getBLEConnectionState()) {
                case BLEService.BLE_STATE_CONNECTED:
                    // connected
                    ImgvHeadphone.setVisibility(View.VISIBLE);
                    getProductInfo();
                    getBatteryCapacity();
                    break;

                case BLEService.BLE_STATE_DISCONNECTED:
                    // disconnected: reconnect to the saved device
                    ImgvHeadphone.setVisibility(View.INVISIBLE);
                    TVBattaryPercent.setText("");
                    BatteryView.setBatteryElectricity(0);

                    // Asks the service to reconnect to the MAC address saved in profileInfo. When
                    // the service later reports BLE_STATE_CONNECTED, onCallbackMiscService shows
                    // the icon and re-sends the current mode.
                    mBLEManageService.setBLEConnectionV2(profileInfo.strMac_address);
                    break;
            }
        }


        // Runs getLocation, which may switch the selected mode or show the chooser card, only when
        // application.isInterestingActivityVisible() is false.
        if (!application.isInterestingActivityVisible()) {
            getLocation();
        }


        // Publishes the flag before adjusting the controller. If the mic is on and there is no
        // controller, one is created and started. If the mic is off and a controller exists, it is
        // stopped and the reference dropped. An existing controller while on, or none while off,
        // is left alone.
        profileInfo.bRemoteMic = bRemoteMic;
        if (bRemoteMic) {
            if (mRemoteMic == null) {
                mRemoteMic = new RemoteMicController(this);
                mRemoteMic.startRecord();
            }
        } else {
            if (mRemoteMic != null) {
                mRemoteMic.stopRecord();
                mRemoteMic = null;
            }
        }
    }


    /**
     * Clearing the flag here means the next onRestart shows the progress overlay and runs the
     * server sync, unless bIsBackMainActivity is set to true before then.
     */
    @Override
    protected void onPause() {
        super.onPause();
        bIsBackMainActivity = false;
    }

    /**
     * Cancels any pending scroll-back, so its task cannot post a scroll to this activity after it
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.cancel();
        }
    }

    /**
     * Handles the activity being brought forward with a new intent. It refreshes fonts, recomputes
     * the slot limit from the product id, reloads and resizes the grid, then selects
     * profileInfo.iCurrentMode, which re-sends that mode. It reads listCustomization at that same
     * index afterwards, so the saved index must still fit the reloaded list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setFont();
        if (profileInfo.iProductId == 610) {
            limit = USER_MODE_SIZE_MIN;
        } else if (profileInfo.iProductId == 630) {
            limit = USER_MODE_SIZE_MIDDLE;
        } else {
            limit = USER_MODE_SIZE_MAX;
        }

        getData();
        gridView.invalidateViews();
        resetGridViewWidth();
        iSelected = profileInfo.iCurrentMode;

        selectModeItem(iSelected);
        Customization customization = listCustomization.get(profileInfo.iCurrentMode);
        SliderBarLVolume.setProgress(customization.getVolume_l());
        SliderBarRVolume.setProgress(customization.getVolume_r());
    }

    /**
     * Only request code 1 is recognised, and its result is only logged. The location code in this
     * class returns early whenever neither location permission is held, so a denial simply leaves
     * those paths inactive.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "Granted");
                } else {
                    Log.d(TAG, "Denied!");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Binds every view field. It must run before any other setup because init, setFont and the
     * listeners dereference these fields. The card roots are found by the ids of their include
     * tags, and their child views are found through the activity as well.
     */
    private void findViewID() {
        ImgvHeadphone = findViewById(R.id.ImgvHeadphone);
        TVBattaryPercent = findViewById(R.id.TVBattaryPercent);
        TVMainFWUpdateDownlond = findViewById(R.id.TVMainFWUpdateDownlond);
        TVModeName = findViewById(R.id.TVModeName);
        BatteryView = findViewById(R.id.BatteryView);
        ImgvModeShow = findViewById(R.id.ImgvModeShow);
        ImgvLocation = findViewById(R.id.ImgvLocation);
        ImgBtnVolumeBindSW = findViewById(R.id.ImgBtnVolumeBindSW);
        ImgBtnRemoteMicSW = findViewById(R.id.ImgBtnRemoteMicSW);
        ImgBtnRemoteMicSWShow = findViewById(R.id.ImgBtnRemoteMicSWShow);
        ImgBtnRemoteMicSWCancle = findViewById(R.id.ImgBtnRemoteMicSWCancle);
        ConLayoutRemoteMic = findViewById(R.id.ConLayoutRemoteMic);
        ConLayoutBlindVolume = findViewById(R.id.ConLayoutBlindVolume);
        ViewLine2 = findViewById(R.id.ViewLine2);


        CLayoutModeNameTouch = findViewById(R.id.CLayoutModeNameTouch);

        LLayoutMain = findViewById(R.id.LLayoutMain);
        LLayoutMore = findViewById(R.id.LLayoutMore);
        LLayoutChoose = findViewById(R.id.LLayoutChoose);
        BtnAddMode = findViewById(R.id.BtnAddMode);
        BtnMore = findViewById(R.id.BtnMore);
        BtnResetToDefault = findViewById(R.id.BtnResetToDefault);
        BtnDeleteThisMode = findViewById(R.id.BtnDeleteThisMode);
        BtnMoreCancel = findViewById(R.id.BtnMoreCancel);
        BtnMainSetting = findViewById(R.id.BtnMainSetting);

        gridViewChooseMode = findViewById(R.id.gridViewChooseMode);

        SliderBarLVolume = findViewById(R.id.SliderBarLeftVolume);
        SliderBarRVolume = findViewById(R.id.SliderBarRightVolume);
        LineBarBlindVolume = findViewById(R.id.LineBarBlindVolume);
        TVVolumeL = findViewById(R.id.TVVolumeL);
        TVVolumeR = findViewById(R.id.TVVolumeR);
        ImgBtnVLMute = findViewById(R.id.ImgBtnVLMute);
        ImgBtnVRMute = findViewById(R.id.ImgBtnVRMute);
        ImgBtnVRLMute = findViewById(R.id.ImgBtnVRLMute);


        HScrollView = findViewById(R.id.HScrollView);
        gridView = findViewById(R.id.GridViewModes);


        TVbtnNoiseReduction = findViewById(R.id.TVbtnNoiseReduction);
        TVbtnFrequencyAdj = findViewById(R.id.TVbtnFrequencyAdj);
        TVbtnSoundRange = findViewById(R.id.TVbtnSoundRange);

        BtnNoiseReduction = findViewById(R.id.BtnNoiseReduction);
        BtnFrequencyAdj = findViewById(R.id.BtnFrequencyAdj);
        BtnSoundRange = findViewById(R.id.BtnSoundRange);

        TVChooseModeTitle = findViewById(R.id.TVChooseModeTitle);

        CardChooseAMode = findViewById(R.id.include_card_choose_mode);
        TVChooseAModeTitle = findViewById(R.id.TVChooseAModeTitle);
        LVChooseAMode = findViewById(R.id.LVChooseAMode);

        CardNoiseReduction = findViewById(R.id.include_card_noise_reducion);
        TVCardNoiseTitle = findViewById(R.id.TVCardNoiseTitle);
        TVMoreNoisy = findViewById(R.id.TVMoreNoisy);
        TVLessNoisy = findViewById(R.id.TVLessNoisy);
        ImgBtnCardNoiseCancel = findViewById(R.id.ImgBtnCardNoiseCancel);
        ImgBtnNoieseReset = findViewById(R.id.ImgBtnNoieseReset);

        ImgvNoiseReduction = findViewById(R.id.ImgvNoiseReduction);
        LineBarNoise = findViewById(R.id.LineBarNoise);
        BtnCardNoiseSave = findViewById(R.id.BtnCardNoiseSave);


        CardFrequencyAdj = findViewById(R.id.include_card_frequency_adj);
        TVCardFreqAdjTitle = findViewById(R.id.TVCardFreqAdjTitle);
        TVFreqAdjBass = findViewById(R.id.TVFreqAdjBass);
        TVFreqAdjTreble = findViewById(R.id.TVFreqAdjTreble);
        ImgBtnCardFreqAdjCancel = findViewById(R.id.ImgBtnCardFreqAdjCancel);
        ImgBtnFreqAdjReset = findViewById(R.id.ImgBtnFreqAdjReset);
        LineBarFreqAdj = findViewById(R.id.LineBarFreqAdj);
        BtnCardFreqAdjSave = findViewById(R.id.BtnCardFreqAdjSave);


        CardSoundRange = findViewById(R.id.include_card_sound_range);
        TVCardSRTitle = findViewById(R.id.TVCardSRTitle);
        TVSR180 = findViewById(R.id.TVSR180);
        TVSR360 = findViewById(R.id.TVSR360);
        TVSRAuto = findViewById(R.id.TVSRAuto);
        ImgBtnCardSRCancel = findViewById(R.id.ImgBtnCardSRCancel);
        ImgBtnSR180 = findViewById(R.id.ImgBtnSR180);
        ImgBtnSR360 = findViewById(R.id.ImgBtnSR360);
        ImgBtnSRAuto = findViewById(R.id.ImgBtnSRAuto);
        ImgSR180 = findViewById(R.id.ImgSR180);
        ImgSR360 = findViewById(R.id.ImgSR360);
        ImgSRAuto = findViewById(R.id.ImgSRAuto);
        ImgSRMagicWand = findViewById(R.id.ImgSRMagicWand);
        ImgSRAutoAngle = findViewById(R.id.ImgSRAutoAngle);
        BtnCardSRSave = findViewById(R.id.BtnCardSRSave);

        LLayoutVolumeAdj = findViewById(R.id.LLayoutVolumeAdj);
        LLayoutButton = findViewById(R.id.LLayoutButton);
        CLayoutRemoteMic = findViewById(R.id.CLayoutRemoteMic);

        CLayoutCoach = findViewById(R.id.CLayoutCoach);
        CLayoutCoachHead = findViewById(R.id.CLayoutCoachHead);
        CLayoutCoachAddMode = findViewById(R.id.CLayoutCoachAddMode);
        CLayoutCoachMore = findViewById(R.id.CLayoutCoachMore);
        CLayoutCoachVolume = findViewById(R.id.CLayoutCoachVolume);
        CLayoutCoachButton = findViewById(R.id.CLayoutCoachButton);
        BtnCoachOK = findViewById(R.id.BtnCoachOK);
        ImgCoachArrowMore = findViewById(R.id.ImgCoachArrowMore);
        ImgCoachArrowMute = findViewById(R.id.ImgCoachArrowMute);
        ImgCoachArrowVolumeBlind = findViewById(R.id.ImgCoachArrowVolumeBlind);
        ImgCoachArrowVolume = findViewById(R.id.ImgCoachArrowVolume);
        ImgCoachArrowFrequency = findViewById(R.id.ImgCoachArrowFrequency);
        ImgCoachArrowNoise = findViewById(R.id.ImgCoachArrowNoise);
        ImgCoachArrowSoundRange = findViewById(R.id.ImgCoachArrowSoundRange);
        ImgCoachArrowRemoteMic = findViewById(R.id.ImgCoachArrowRemoteMic);
        TVCoachMore = findViewById(R.id.TVCoachMore);
        TVCoachMute = findViewById(R.id.TVCoachMute);
        TVCoachVolumeBlind = findViewById(R.id.TVCoachVolumeBlind);
        TVCoachVolume = findViewById(R.id.TVCoachVolume);
        TVCoachFrequency = findViewById(R.id.TVCoachFrequency);
        TVCoachNoise = findViewById(R.id.TVCoachNoise);
        TVCoachSoundRange = findViewById(R.id.TVCoachSoundRange);
        TVCoachRemoteMic = findViewById(R.id.TVCoachRemoteMic);

        //Engineering
        TVEngineeringMsg = findViewById(R.id.TVEngineeringMsg);
        ImgvEngineering = findViewById(R.id.ImgvEngineering);
        TVEngineeringNR = findViewById(R.id.TVEngineeringNR);
        TVEngineeringFRBass = findViewById(R.id.TVEngineeringFRBass);
        TVEngineeringFRTrable = findViewById(R.id.TVEngineeringFRTrable);


        CLProgressBar = findViewById(R.id.CLProgressBar);
        progressBar = findViewById(R.id.progressBar3);
    }

    /**
     * Resets the display state and seeds fields from profileInfo before any data is loaded.
     */
    private void init() {
        this.listModes = new ArrayList<GridViewModeItem>();
        ImgvHeadphone.setVisibility(View.INVISIBLE);
        BatteryView.setBatteryElectricity(0);
        bRemoteMic = profileInfo.bRemoteMic;
        bRemoteMicSW = false;
        // Reads the arcs' initial positions. The real mode volumes are applied later by initObject
        // and selectModeItem.
        iLeftVolume = SliderBarLVolume.getProgress();
        iRightVolume = SliderBarRVolume.getProgress();
        iSelected = profileInfo.iCurrentMode;


        // The card slider listeners are attached here rather than in setOnListener. The frequency
        // slider gets the same listener object for both thumbs.
        LineBarNoise.setOnProgressChangeListener(LineBarNoiseOnProgressChangeListener);
        LineBarFreqAdj.setOnProgressChangeListener(LineBarFreqOnProgressChangeListener);
        LineBarFreqAdj.setOnProgressChangeListener2(LineBarFreqOnProgressChangeListener);

        // The product id picks the slot limit: 610 gets USER_MODE_SIZE_MIN, 630 gets
        // USER_MODE_SIZE_MIDDLE, and any other id gets USER_MODE_SIZE_MAX.
        if (profileInfo.iProductId == 610) {
            limit = USER_MODE_SIZE_MIN;
        } else if (profileInfo.iProductId == 630) {
            limit = USER_MODE_SIZE_MIDDLE;
        } else
            limit = USER_MODE_SIZE_MAX;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Caches last-known fixes only when a provider is enabled and at least one location
        // permission is held. The early return also skips the two steps after this block, so
        // fontScale keeps its default 1.0f and the progress overlay keeps its layout visibility.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            location_gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            location_net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        // Captures fontScale here so setGridView can pass it to the grid adapter.
        Configuration configuration = getResources().getConfiguration();
        fontScale = configuration.fontScale;
        CLProgressBar.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Creates the local store accessor on the application context and loads the modes. Every later
     * getData call depends on the customizationOperator set here.
     */
    private void initDatabase() {
        customizationOperator = new CustomizationOperator(getApplicationContext());
        getData();
    }

    /**
     * Toggle-style image buttons use the touch listener, so their action runs in onTouch on
     * ACTION_UP. Ordinary buttons, card controls and the mode-name area use onClick.
     */
    private void setOnListener() {
        BtnAddMode.setOnClickListener(this);
        BtnMore.setOnClickListener(this);
        BtnResetToDefault.setOnClickListener(this);
        BtnDeleteThisMode.setOnClickListener(this);
        BtnMoreCancel.setOnClickListener(this);
        BtnMainSetting.setOnClickListener(this);

        ImgBtnVolumeBindSW.setOnTouchListener(this);
        ImgBtnRemoteMicSW.setOnTouchListener(this);
        ImgBtnRemoteMicSWShow.setOnTouchListener(this);
        ImgBtnRemoteMicSWCancle.setOnTouchListener(this);
        SliderBarLVolume.setOnProgressChangeListener(LeftSliderOnProgressChangeListener);
        SliderBarRVolume.setOnProgressChangeListener(RightSliderOnProgressChangeListener);
        LineBarBlindVolume.setOnProgressChangeListener(LineBarBlindOnProgressChangeListener);
        ImgBtnVLMute.setOnTouchListener(this);
        ImgBtnVRMute.setOnTouchListener(this);
        ImgBtnVRLMute.setOnTouchListener(this);

        BtnNoiseReduction.setOnClickListener(this);
        BtnFrequencyAdj.setOnClickListener(this);
        BtnSoundRange.setOnClickListener(this);
        ImgBtnCardNoiseCancel.setOnClickListener(this);
        ImgBtnNoieseReset.setOnClickListener(this);
        BtnCardNoiseSave.setOnClickListener(this);
        ImgBtnCardFreqAdjCancel.setOnClickListener(this);
        ImgBtnFreqAdjReset.setOnClickListener(this);
        BtnCardFreqAdjSave.setOnClickListener(this);
        ImgBtnCardSRCancel.setOnClickListener(this);
        ImgBtnSR180.setOnClickListener(this);
        ImgBtnSR360.setOnClickListener(this);
        ImgBtnSRAuto.setOnClickListener(this);
        BtnCardSRSave.setOnClickListener(this);
        BtnCoachOK.setOnClickListener(this);
        CLayoutModeNameTouch.setOnClickListener(this);
    }

    /**
     * Builds the horizontal mode strip and the header for the current mode. It needs getData to
     * have filled listModes and iSelected to be a valid index, because it reads
     * listModes.get(iSelected) first.
     */
    private void setGridView() {
        gvModeItemAdapter = new GridViewModeItemAdapter(this, this.listModes, profileInfo.iLanguage, fontScale);
        gvModeItemAdapter.setSelection(iSelected);

        ImgvModeShow.setImageResource(listModes.get(iSelected).getImageId_show());
        // Only the names "Quiet" and "Noisy" are treated as string-resource keys, looked up by
        // reflection in R.string so they show localized. Any other name is shown as stored. A
        // missing key makes getResourceId return -1.
        if (listModes.get(iSelected).getName().equals("Quiet") || listModes.get(iSelected).getName().equals("Noisy")) {
            TVModeName.setText(getResourceId(listModes.get(iSelected).getName(), R.string.class));
        } else {
            TVModeName.setText(listModes.get(iSelected).getName());
        }

        // The last two positions get the _Default_ suffix, and any other mode with tested == 1
        // gets _Tested_. The suffix is then recoloured white and set to 16 dip by spanning the
        // last len characters. For a 5-character name and a 9-character suffix, the span covers
        // characters 5 to 14 of the 14-character text.
        if (iSelected >= listModes.size() - 2) {
            TVModeName.append("");
            TVModeName.append(getString(R.string._Default_));
            int len = getString(R.string._Default_).length();
            String str = TVModeName.getText().toString();
            SpannableString briefSpan = new SpannableString(str);
            briefSpan.setSpan(new ForegroundColorSpan((Color.argb(255, 255, 255, 255))), str.length() - len, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            briefSpan.setSpan(new AbsoluteSizeSpan(16, true), str.length() - len, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TVModeName.setText(briefSpan, TextView.BufferType.SPANNABLE);
        } else if (listModes.get(iSelected).getTested() == 1) {
            TVModeName.append("");
            TVModeName.append(getString(R.string._Tested_));
            int len = getString(R.string._Tested_).length();
            String str = TVModeName.getText().toString();
            SpannableString briefSpan = new SpannableString(str);
            briefSpan.setSpan(new ForegroundColorSpan((Color.argb(255, 255, 255, 255))), str.length() - len, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            briefSpan.setSpan(new AbsoluteSizeSpan(16, true), str.length() - len, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TVModeName.setText(briefSpan, TextView.BufferType.SPANNABLE);
        }
        // A mode counts as location-bound when getData found both saved coordinates non-zero. This
        // sets the pin icon and the inherited mIsLocationOn flag.
        if (listModes.get(iSelected).getLocation() == 1) {
            ImgvLocation.setVisibility(View.VISIBLE);
            mIsLocationOn = true;
        } else {
            ImgvLocation.setVisibility(View.INVISIBLE);
            mIsLocationOn = false;
        }

        // The grid width allows three more columns than there are modes, at 70 dp per column plus
        // 4 dp spacing. With 6 modes on a density-2.0 screen, size is 9, the width is 9 × 74 × 2 =
        // 1332 px and the column is 140 px. HScrollView is later scrolled by multiples of the
        // column width to bring the selection into view.
        int size = listModes.size() + 3;
        int columnWidth = 70;
        int spacing = 4;

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int gridviewWidth = (int) (size * (columnWidth + spacing) * density);
        int itemWidth = (int) (columnWidth * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        gridView.setColumnWidth(itemWidth);
        gridView.setHorizontalSpacing(5);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setNumColumns(size);
        gridView.setAdapter(gvModeItemAdapter);
        // Saving before switching stores the outgoing mode's edits, then selectModeItem loads and
        // sends the new one. bIsGetLocation is cleared 2 s later, which lets a later connection or
        // server callback run the location pick again.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                saveCurrentCustomization();
                selectModeItem(position);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        bIsGetLocation = false;
                    }
                }, 2000);
            }
        });

        gridView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
            @Override
            public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {

            }
        });

        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_CANCEL reaches the grid when a parent takes over the gesture, such as a
                // horizontal scroll of HScrollView. Five seconds later the strip is scrolled back
                // so the selected column is in view again.
                if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // scroll back to the selected mode after a while
                    TimerTask task = new TimerTask() {
                        public void run() {
                            // The timer runs on its own thread; the views are moved on the UI thread.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    int columnWidth = gridView.getColumnWidth();
                                    HScrollView.smoothScrollTo(iSelected * columnWidth, 0);
                                }
                            });
                        }
                    };

                    // Cancelling the old timer first keeps only the newest scroll-back pending. A
                    // cancelled Timer cannot schedule new tasks, so a fresh one is created each
                    // time.
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    timer = new Timer();
                    timer.schedule(task, 5000);
                }
                // Returns false so the event stays unconsumed and item clicks and scrolling still
                // work.
                return false;
            }
        });
    }

    /**
     * Hides the overlay and every coach label and arrow. It is called at creation and again by the
     * final coach step.
     */
    private void initCoachMark() {
        CLayoutCoach.setVisibility(View.GONE);
        CLayoutCoachHead.setVisibility(View.GONE);
        CLayoutCoachAddMode.setVisibility(View.GONE);
        CLayoutCoachMore.setVisibility(View.GONE);
        CLayoutCoachVolume.setVisibility(View.GONE);
        CLayoutCoachButton.setVisibility(View.GONE);
        BtnCoachOK.setVisibility(View.GONE);
        ImgCoachArrowMore.setVisibility(View.GONE);
        ImgCoachArrowMute.setVisibility(View.GONE);
        ImgCoachArrowVolumeBlind.setVisibility(View.GONE);
        ImgCoachArrowVolume.setVisibility(View.GONE);
        ImgCoachArrowFrequency.setVisibility(View.GONE);
        ImgCoachArrowNoise.setVisibility(View.GONE);
        ImgCoachArrowSoundRange.setVisibility(View.GONE);
        ImgCoachArrowRemoteMic.setVisibility(View.GONE);
        TVCoachMore.setVisibility(View.GONE);
        TVCoachMute.setVisibility(View.GONE);
        TVCoachVolumeBlind.setVisibility(View.GONE);
        TVCoachVolume.setVisibility(View.GONE);
        TVCoachFrequency.setVisibility(View.GONE);
        TVCoachNoise.setVisibility(View.GONE);
        TVCoachSoundRange.setVisibility(View.GONE);
        TVCoachRemoteMic.setVisibility(View.GONE);
    }

    /**
     * Steps 0 to 2 show the overlay and highlight one area each by bringing it in front of the
     * dark layer: first the volume controls, then the bottom buttons and remote mic, then the More
     * button. Each step first hides the arrows and labels of the step before, so the steps must be
     * shown in order. Step 3 ends the coach, picks a mode and records that the coach has been
     * seen.
     */
    private void showCoachMark(int iFollow) {
        CLayoutCoach.setClickable(true);
        CLayoutCoach.setVisibility(View.VISIBLE);
        CLayoutCoachHead.setVisibility(View.VISIBLE);
        CLayoutCoachAddMode.setVisibility(View.VISIBLE);
        CLayoutCoachMore.setVisibility(View.VISIBLE);
        CLayoutCoachVolume.setVisibility(View.VISIBLE);
        CLayoutCoachButton.setVisibility(View.VISIBLE);
        BtnCoachOK.setVisibility(View.VISIBLE);

        switch (iFollow) {
            case 0:
                LLayoutVolumeAdj.bringToFront();
                SliderBarRVolume.setProgress(9);
                ImgCoachArrowVolume.setVisibility(View.VISIBLE);
                TVCoachVolume.setVisibility(View.VISIBLE);
                ImgCoachArrowMute.setVisibility(View.VISIBLE);
                TVCoachMute.setVisibility(View.VISIBLE);
                ImgCoachArrowVolumeBlind.setVisibility(View.VISIBLE);
                TVCoachVolumeBlind.setVisibility(View.VISIBLE);
                break;
            case 1:
                // Brings the coach's own volume layer to the front again, which covers the volume
                // controls that step 0 raised.
                CLayoutCoachVolume.bringToFront();
                ImgCoachArrowVolume.setVisibility(View.GONE);
                TVCoachVolume.setVisibility(View.GONE);
                ImgCoachArrowMute.setVisibility(View.GONE);
                TVCoachMute.setVisibility(View.GONE);
                ImgCoachArrowVolumeBlind.setVisibility(View.GONE);
                TVCoachVolumeBlind.setVisibility(View.GONE);

                LLayoutButton.bringToFront();
                CLayoutRemoteMic.bringToFront();
                ImgCoachArrowFrequency.setVisibility(View.VISIBLE);
                TVCoachFrequency.setVisibility(View.VISIBLE);
                ImgCoachArrowNoise.setVisibility(View.VISIBLE);
                TVCoachNoise.setVisibility(View.VISIBLE);
                ImgCoachArrowSoundRange.setVisibility(View.VISIBLE);
                TVCoachSoundRange.setVisibility(View.VISIBLE);
                ImgCoachArrowRemoteMic.setVisibility(View.VISIBLE);
                TVCoachRemoteMic.setVisibility(View.VISIBLE);
                break;
            case 2:
                CLayoutCoachVolume.bringToFront();
                CLayoutCoachButton.bringToFront();
                ImgCoachArrowFrequency.setVisibility(View.GONE);
                TVCoachFrequency.setVisibility(View.GONE);
                ImgCoachArrowNoise.setVisibility(View.GONE);
                TVCoachNoise.setVisibility(View.GONE);
                ImgCoachArrowSoundRange.setVisibility(View.GONE);
                TVCoachSoundRange.setVisibility(View.GONE);
                ImgCoachArrowRemoteMic.setVisibility(View.GONE);
                TVCoachRemoteMic.setVisibility(View.GONE);

                BtnMore.bringToFront();
                ImgCoachArrowMore.setVisibility(View.VISIBLE);
                TVCoachMore.setVisibility(View.VISIBLE);
                break;
            // Closing ends with one of two mode pickers. With a location provider enabled,
            // getLocation chooses by distance and falls back to the chooser itself. Otherwise the
            // chooser card is shown directly.
            case 3:
                initCoachMark();
                iCoachNum = 0;

                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    CardChooseAMode.setVisibility(View.GONE);
                    getLocation();
                } else {
                    initChooseAMode();
                    CardChooseAMode.setVisibility(View.VISIBLE);
                }


                // profileInfo.bFirstInMain is cleared in memory and stored as FirstInMain in the
                // mHearInfo preferences. onConnectionService shows the coach only while that flag
                // is true.
                profileInfo.bFirstInMain = false;
                SharedPreferences sp_firstInMain = getSharedPreferences("mHearInfo", MODE_PRIVATE);
                SharedPreferences.Editor edit_firstInMain = sp_firstInMain.edit();
                edit_firstInMain.putBoolean("FirstInMain", profileInfo.bFirstInMain);
                edit_firstInMain.apply();
                break;

        }
    }

    /**
     * Rebuilds the debug text for one mode from its stored fields plus the current position and
     * remote-mic flag, then appends the data-log text. Handlers call it after each change in
     * engineering mode. It reads the entry object, not the sliders, so values are current only if
     * the handler copied them into the entry first.
     */
    private void getEngineeringMsg(Customization customization) {

        this.strEngineeringMsg.setLength(0);
        strEngineeringMsg.append("mode_idx = ");
        strEngineeringMsg.append(customization.getMode_idx());
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("profile name = ");
        strEngineeringMsg.append(customization.getProfile_name());
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("L Volume:");
        // Volumes are stored 0-based, so the text adds 1: a stored volume of 6 shows as 7. This
        // matches the 1-based values the device reports in onCallbackGeneralService.
        strEngineeringMsg.append(customization.getVolume_l() + 1);
        strEngineeringMsg.append("\t\t\t\t\t\t\t\t\t");
        strEngineeringMsg.append("R Volume:");
        strEngineeringMsg.append(customization.getVolume_r() + 1);
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("L Volume Mute:");
        strEngineeringMsg.append(customization.getVolume_l_mute() ? "on" : "off");
        strEngineeringMsg.append("\t\t");
        strEngineeringMsg.append("R Volume Mute:");
        strEngineeringMsg.append(customization.getVolume_r_mute() ? "on" : "off");
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("Volume Bind:");
        strEngineeringMsg.append(customization.getVolume_bind() == 1 ? "on" : "off");
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("Noise reduction:");
        strEngineeringMsg.append(customization.getNoise_reduction());
        strEngineeringMsg.append(" (");
        // Buckets the 0 to 12 noise range: 0–2 is None, 3–5 Light, 6–8 Medium and 9–12 Height. A
        // value outside that range appends no label, giving for example "13 ()".
        switch (customization.getNoise_reduction()) {
            case 0:
            case 1:
            case 2:
                strEngineeringMsg.append("None");
                break;
            case 3:
            case 4:
            case 5:
                strEngineeringMsg.append("Light");
                break;
            case 6:
            case 7:
            case 8:
                strEngineeringMsg.append("Medium");
                break;
            case 9:
            case 10:
            case 11:
            case 12:
                strEngineeringMsg.append("Height");
                break;
        }

        strEngineeringMsg.append(")");
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("Frequency bass:");
        strEngineeringMsg.append(customization.getFrequency_adj_bass());
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("Frequency treble:");
        strEngineeringMsg.append(customization.getFrequency_adj_treble());
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("mlat:");
        strEngineeringMsg.append(mLanitude);
        strEngineeringMsg.append(" ");
        strEngineeringMsg.append("mlong:");
        strEngineeringMsg.append(mLongitude);
        strEngineeringMsg.append("\n");
        // Saved coordinates are listed only when both are non-zero, the same test getData uses for
        // the pin icon.
        if (customization.getLocation_lat() != 0 && customization.getLocation_lng() != 0) {
            strEngineeringMsg.append("latitude:");
            strEngineeringMsg.append(customization.getLocation_lat());
            strEngineeringMsg.append(" ");
            strEngineeringMsg.append("longitude:");
            strEngineeringMsg.append(customization.getLocation_lng());
            strEngineeringMsg.append("\n");
        }
        strEngineeringMsg.append("Remote mic:");
        strEngineeringMsg.append(profileInfo.bRemoteMic ? "on" : "off");
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("beam forming:");
        // Beamforming values 0, 1 and 2 get labels. Any other value leaves the line with only its
        // heading.
        switch (customization.getBeamforming()) {
            case 0:
                strEngineeringMsg.append("off");
                break;
            case 1:
                strEngineeringMsg.append("Fixed BF");
                break;
            case 2:
                strEngineeringMsg.append("Adaptive BF");
                break;
        }
        // The hearing-test block that follows is added for every mode index other than 0 and 1.
        strEngineeringMsg.append("\n");

        //Self fitting
        if (!(customization.getMode_idx() == 0 || customization.getMode_idx() == 1)) {
            strEngineeringMsg.append("\n");
            strEngineeringMsg.append("Self fitting:");
            strEngineeringMsg.append("\n");
            strEngineeringMsg.append("L 1000Hz:");
            strEngineeringMsg.append(customization.getL_1000Hz());
            strEngineeringMsg.append("\t\t\t");
            strEngineeringMsg.append("R 1000Hz:");
            strEngineeringMsg.append(customization.getR_1000Hz());
            strEngineeringMsg.append("\n");
            strEngineeringMsg.append("L 500Hz:");
            strEngineeringMsg.append(customization.getL_500Hz());
            strEngineeringMsg.append("\t\t\t\t");
            strEngineeringMsg.append("R 500Hz:");
            strEngineeringMsg.append(customization.getR_500Hz());
            strEngineeringMsg.append("\n");
            strEngineeringMsg.append("L 2000Hz:");
            strEngineeringMsg.append(customization.getL_2000Hz());
            strEngineeringMsg.append("\t\t\t");
            strEngineeringMsg.append("R 2000Hz:");
            strEngineeringMsg.append(customization.getR_2000Hz());
            strEngineeringMsg.append("\n");
            strEngineeringMsg.append("L 4000Hz:");
            strEngineeringMsg.append(customization.getL_4000Hz());
            strEngineeringMsg.append("\t\t\t");
            strEngineeringMsg.append("R 4000Hz:");
            strEngineeringMsg.append(customization.getR_4000Hz());
            strEngineeringMsg.append("\n");
            strEngineeringMsg.append("\n");
        }

        strEngineeringMsg.append("Location use time:");
        strEngineeringMsg.append(customization.getLocation_use_time());
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("Mode use time:");
        strEngineeringMsg.append(customization.getMode_use_time());
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("Remote mic use time:");
        strEngineeringMsg.append(customization.getRemote_mic_use_time());
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("L Volume 1 ~ 15 use count:");
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append(customization.getVolume_L_1_15());
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append("R Volume 1 ~ 15 use count:");
        strEngineeringMsg.append("\n");
        strEngineeringMsg.append(customization.getVolume_R_1_15());
        strEngineeringMsg.append("\n");

        // setText replaces the old text, then the data-log builder is appended after it.
        TVEngineeringMsg.setText(strEngineeringMsg);
        if (!strDatalogMsg.equals(""))
            TVEngineeringMsg.append(strDatalogMsg);

    }

    /**
     * Appends one Headset record's counters to strDatalogMsg and to the on-screen text. Because
     * the builder is only appended to, each call adds another block after the earlier ones, and
     * getEngineeringMsg re-appends all of them.
     */
    private void getHeadsetForEngineering(Headset headset) {
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Total use time:");
        strDatalogMsg.append(headset.getTotalUseTime());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Number of boots:");
        strDatalogMsg.append(headset.getNumber_of_boots());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Volume L quiet:");
        strDatalogMsg.append(headset.getVolume_l_quiet());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Volume R quiet:");
        strDatalogMsg.append(headset.getVolume_r_quiet());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Volume L noisy:");
        strDatalogMsg.append(headset.getVolume_l_noisy());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Volume R noisy:");
        strDatalogMsg.append(headset.getVolume_r_noisy());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Volume L music phone:");
        strDatalogMsg.append(headset.getVolume_l_music_phone());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Volume R music phone:");
        strDatalogMsg.append(headset.getVolume_r_music_phone());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Volume L user:");
        strDatalogMsg.append(headset.getVolume_l_user());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Volume R user:");
        strDatalogMsg.append(headset.getVolume_r_user());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Mute L duration:");
        strDatalogMsg.append(headset.getMute_l_duration());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Mute R duration:");
        strDatalogMsg.append(headset.getMute_r_duration());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Use time quiet:");
        strDatalogMsg.append(headset.getUse_time_quite());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Use time noisy:");
        strDatalogMsg.append(headset.getUse_time_noisy());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Use time music phone:");
        strDatalogMsg.append(headset.getUse_time_music_phone());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Use time user:");
        strDatalogMsg.append(headset.getUse_time_user());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Power time:");
        strDatalogMsg.append(headset.getPower_time());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Use time in ear detection:");
        strDatalogMsg.append(headset.getUse_time_in_ear_detection());
        strDatalogMsg.append("\n");
        strDatalogMsg.append("Use time music mixer:");
        strDatalogMsg.append(headset.getUse_time_music_mixer());
        strDatalogMsg.append("\n");

        TVEngineeringMsg.append(strDatalogMsg);
    }

    /**
     * Makes the mode at the given position current everywhere: selection fields, grid highlight,
     * header, card sliders, volume arcs and bind layout, and finally the device through
     * selectMode. Grid taps, the chooser, the location pick, deletes, resets and service callbacks
     * all route through it. The position must be a valid index into both listModes and
     * listCustomization.
     */
    private void selectModeItem(final int position) {
        iSelected = position;
        profileInfo.iCurrentMode = iSelected;
        gvModeItemAdapter.setSelection(position);
        gvModeItemAdapter.notifyDataSetChanged();
        ImgvModeShow.setImageResource(listModes.get(position).getImageId_show());

        if (listModes.get(position).getName().equals("Quiet") || listModes.get(position).getName().equals("Noisy")) {
            TVModeName.setText(getResourceId(listModes.get(position).getName(), R.string.class));
        } else {
            TVModeName.setText(listModes.get(position).getName());
        }

        // Default modes disable the three card buttons and skip loading the card sliders and
        // iBeamforming. Those keep the previous mode's values until a user mode is selected.
        if (iSelected >= listModes.size() - 2) {
            TVModeName.append("");
            TVModeName.append(getString(R.string._Default_));
            int len = getString(R.string._Default_).length();
            String str = TVModeName.getText().toString();
            SpannableString briefSpan = new SpannableString(str);
            briefSpan.setSpan(new ForegroundColorSpan((Color.argb(255, 255, 255, 255))), str.length() - len, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            briefSpan.setSpan(new AbsoluteSizeSpan(16, true), str.length() - len, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            TVModeName.setText(briefSpan, TextView.BufferType.SPANNABLE);

            BtnNoiseReduction.setEnabled(false);
            BtnFrequencyAdj.setEnabled(false);
            BtnSoundRange.setEnabled(false);
        } else {
            if (listModes.get(iSelected).getTested() == 1) {
                TVModeName.append("");
                TVModeName.append(getString(R.string._Tested_));
                int len = getString(R.string._Tested_).length();
                String str = TVModeName.getText().toString();
                SpannableString briefSpan = new SpannableString(str);
                briefSpan.setSpan(new ForegroundColorSpan((Color.argb(255, 255, 255, 255))), str.length() - len, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                briefSpan.setSpan(new AbsoluteSizeSpan(16, true), str.length() - len, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                TVModeName.setText(briefSpan, TextView.BufferType.SPANNABLE);
            }

            BtnNoiseReduction.setEnabled(true);
            BtnFrequencyAdj.setEnabled(true);
            BtnSoundRange.setEnabled(true);
            // Loads the card sliders from the entry, so opening a card starts from the stored
            // values.
            LineBarNoise.setProgress(listCustomization.get(iSelected).getNoise_reduction());
            LineBarFreqAdj.setProgress(listCustomization.get(iSelected).getFrequency_adj_bass());
            LineBarFreqAdj.setProgress2(listCustomization.get(iSelected).getFrequency_adj_treble());

            iBeamforming = listCustomization.get(iSelected).getBeamforming();
        }

        if (listModes.get(iSelected).getLocation() == 1) {
            ImgvLocation.setVisibility(ImageView.VISIBLE);
            mIsLocationOn = true;
        } else {
            ImgvLocation.setVisibility(ImageView.INVISIBLE);
            mIsLocationOn = false;
        }

        // Scrolls so the selected column starts at the left edge. With column 3 and a 140 px
        // column, the scroll goes to x = 420.
        int columnWidth = gridView.getColumnWidth();
        HScrollView.smoothScrollTo(iSelected * columnWidth, 0);


        Customization customization = listCustomization.get(position);
        // The arcs show the stored volumes, and selectMode later sends the same values with
        // writeVol.
        SliderBarLVolume.setProgress(customization.getVolume_l());
        SliderBarRVolume.setProgress(customization.getVolume_r());

        if (customization.getVolume_bind() == 1) {
            //binding mode
            bVolumeBild = true;
            SliderBarLVolume.setBindStatus(true);
            SliderBarRVolume.setBindStatus(bVolumeBild);
            this.ImgBtnVolumeBindSW.setImageResource(R.drawable.switch_double);
            // In bound mode the shared slider's range is shrunk by the gap between the ears, so
            // neither ear can pass its maximum. With max 14, left 3 and right 8, the range becomes
            // 14 − 8 + 3 = 9 and the slider starts at 3. Moving it to p then sets left to p and
            // right to p + 5, so at 9 the right ear reaches 14.
            if (SliderBarLVolume.getProgress() < SliderBarRVolume.getProgress()) {
                int ReslutMax = SliderBarRVolume.getMaxValue() - SliderBarRVolume.getProgress() + SliderBarLVolume.getProgress();
                LineBarBlindVolume.setMaxValue(ReslutMax);
                LineBarBlindVolume.setProgress(SliderBarLVolume.getProgress());
            } else if (SliderBarLVolume.getProgress() > SliderBarRVolume.getProgress()) {
                int ReslutMax = SliderBarLVolume.getMaxValue() - SliderBarLVolume.getProgress() + SliderBarRVolume.getProgress();
                LineBarBlindVolume.setMaxValue(ReslutMax);
                LineBarBlindVolume.setProgress(SliderBarRVolume.getProgress());
            } else {
                LineBarBlindVolume.setMaxValue(SliderBarLVolume.getMaxValue());
                LineBarBlindVolume.setProgress(SliderBarLVolume.getProgress());
            }
            TVVolumeL.setVisibility(View.INVISIBLE);
            TVVolumeR.setVisibility(View.INVISIBLE);
            ImgBtnVLMute.setVisibility(View.INVISIBLE);
            ImgBtnVRMute.setVisibility(View.INVISIBLE);

            // Only matching per-ear flags update the combined button here. With exactly one ear
            // muted, bVolumeMuteRL and its icon are left as they were.
            if (bVolumeMuteR && bVolumeMuteL) {
                bVolumeMuteRL = true;
                ImgBtnVRLMute.setImageResource(R.drawable.mute_left02);
                LineBarBlindVolume.setEnable(false);
            } else if (bVolumeMuteR == false && bVolumeMuteL == false) {
                bVolumeMuteRL = false;
                ImgBtnVRLMute.setImageResource(R.drawable.mute_left);
                LineBarBlindVolume.setEnable(true);
            }
            // Bound mode gives the shared slider area a layout weight of 1, and separate mode uses
            // a weight of 2.
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            param.weight = 1;
            ConLayoutBlindVolume.setLayoutParams(param);
        } else {
            //not binding mode
            bVolumeBild = false;
            SliderBarLVolume.setBindStatus(false);
            SliderBarRVolume.setBindStatus(bVolumeBild);
            this.ImgBtnVolumeBindSW.setImageResource(R.drawable.switch_single);
            TVVolumeL.setVisibility(View.VISIBLE);
            TVVolumeR.setVisibility(View.VISIBLE);
            ImgBtnVLMute.setVisibility(View.VISIBLE);
            ImgBtnVRMute.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            param.weight = 2;
            ConLayoutBlindVolume.setLayoutParams(param);
        }

        Logg.logError(TAG, "getMode_idx() = " + customization.getMode_idx() + "//" + profileInfo.iCurrentMode);
        // Mode index 0 calls selectMode(1), index 1 calls selectMode(0), and any other index takes
        // the user-mode path with 4. The misc callback uses the same mapping when the link
        // connects.
        switch (customization.getMode_idx()) {
            case 0:
                selectMode(1);
                break;
            case 1:
                selectMode(0);
                break;
            default:
                selectMode(4);
                break;
        }

        if (bEngineeringMode) {
            getEngineeringMsg(listCustomization.get(iSelected));
        }
    }

    /**
     * Re-applies the width and column count from setGridView's formula after the number of modes
     * changes; the column width and adapter stay as set there. With 3 modes on a density-3.0
     * screen, the width is (3 + 3) × 74 × 3 = 1332 px across 6 columns.
     */
    private void resetGridViewWidth() {
        int size = listModes.size() + 3;
        int columnWidth = 70;
        int spacing = 4;

        DisplayMetrics dm = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        float density = dm.density;
        int gridviewWidth = (int) (size * (columnWidth + spacing) * density);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(gridviewWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        gridView.setLayoutParams(params);
        gridView.setNumColumns(size);
    }

    /**
     * Sends the selected mode's state to the device. It always re-sends both mute flags first and
     * always ends with the mode number and both volumes. For the user-mode marker 4 it also sends
     * the hearing data, noise, frequency and beamforming, then writeSaveSetting(1). It reads
     * listCustomization.get(iSelected), so iSelected must already point at the mode being sent.
     */
    private void selectMode(int idx) {
        Logg.logInfo(TAG, "mode index: " + idx);
        Customization customization = listCustomization.get(iSelected);
        writeMute(bVolumeMuteL, bVolumeMuteR);
        if (idx == 4) {
            // The marker 4 is replaced by the entry's mode index plus 2, so mode index 3 is sent
            // as writeMode(5). selectModeItem never sends indices 0 and 1 through this path.
            idx = customization.getMode_idx() + 2;
            // The duplicate parent decides which hearing data goes with the mode. Parent -1 sends
            // the entry's own eight values, right then left for 500, 1000, 2000 and 4000 Hz.
            // Parents 0 and 1 send writeDataPattern with that number, and any other parent sends
            // neither.
            switch (customization.getiDuplicateParent()) {
                case -1:
                    int[] arrInputAudiogram = new int[8];
                    arrInputAudiogram[0] = customization.getR_500Hz();
                    arrInputAudiogram[1] = customization.getL_500Hz();
                    arrInputAudiogram[2] = customization.getR_1000Hz();
                    arrInputAudiogram[3] = customization.getL_1000Hz();
                    arrInputAudiogram[4] = customization.getR_2000Hz();
                    arrInputAudiogram[5] = customization.getL_2000Hz();
                    arrInputAudiogram[6] = customization.getR_4000Hz();
                    arrInputAudiogram[7] = customization.getL_4000Hz();
                    writeAudiogram(arrInputAudiogram);
                    break;
                case 0:
                    writeDataPattern(0);
                    break;
                case 1:
                    writeDataPattern(1);
                    break;
            }
            writeNoiseReduction(customization.getNoise_reduction());
            // The modulo keeps non-negative stored values inside the slider ranges: bass and
            // treble 0 to 12, and beamforming 0 to 2. A stored 13 is therefore sent as 0.
            writeFreqAdjust(customization.getFrequency_adj_bass() % 13, customization.getFrequency_adj_treble() % 13);
            writeBeamform(customization.getBeamforming() % 3);
            writeSaveSetting(1);

        }
        // Runs for every idx, so the built-in modes send only mute, mode and volume.
        writeMode(idx);
        writeVol(customization.getVolume_l(), customization.getVolume_r());
    }

    /**
     * Reloads both mode lists from the local store for the current user's email, capped by limit.
     * listCustomization is replaced by the query result, while listModes is cleared and refilled
     * in place with one item per row in the same order. Callers that may change the row count
     * follow it with invalidateViews and resetGridViewWidth.
     */
    private void getData() {

        if (listCustomization == null) {
            this.listCustomization = new ArrayList<Customization>();
        } else {
            this.listCustomization.clear();
        }

        // Row order comes from the store. iSelected and profileInfo.iCurrentMode are not adjusted
        // here, so callers reselect afterwards when the row count may have changed.
        listCustomization = customizationOperator.getLimitModidxTimeIntervalSort(profileInfo.strEmail, limit);

        listModes.clear();
        for (int i = 0; i < listCustomization.size(); i++) {
            GridViewModeItem item = new GridViewModeItem();
            // Each icon name yields three drawables by suffix: the bare name for the grid, name +
            // "_check" for the highlighted cell, and name + "_mode" for the header image. A name
            // with no matching drawable gets -1.
            item.setImageId(getResourceId(listCustomization.get(i).getIcon(), R.drawable.class));
            item.setImageId_select(getResourceId(listCustomization.get(i).getIcon() + "_check", R.drawable.class));
            item.setImageId_show(getResourceId(listCustomization.get(i).getIcon() + "_mode", R.drawable.class));
            item.setName(listCustomization.get(i).getProfile_name());
            item.setTested(listCustomization.get(i).getTested());
            // A row is location-bound only when both coordinates are non-zero, so a mode saved at
            // latitude 0 counts as having no location.
            if (listCustomization.get(i).getLocation_lat() != 0 && listCustomization.get(i).getLocation_lng() != 0) {
                item.setLocation(1);
            } else {
                item.setLocation(0);
            }
            listModes.add(item);
        }
    }

    /**
     * Shows the selected mode's stored volumes on the arcs. -1 is the only index guarded against;
     * any other out-of-range index throws.
     */
    private void initObject() {
        if (iSelected != -1) {
            SliderBarLVolume.setProgress(listCustomization.get(iSelected).getVolume_l());
            SliderBarRVolume.setProgress(listCustomization.get(iSelected).getVolume_r());
        }
    }

    /**
     * Applies a typeface and text size to every labelled view according to profileInfo.iLanguage.
     * Languages 0 and 1 use two different medium fonts with the same sizes, and anything else uses
     * caviar_dreams_bold with its own size set. The battery text always uses caviar_dreams.
     * setTextSize with one argument is in sp, so the system font scale still applies on top of
     * these values.
     */
    private void setFont() {
        float fontScale = getResources().getConfiguration().fontScale;
        if (profileInfo.iLanguage == 0) {
            fontType = TypeFaceProvider.getTypeFace(MainActivity.this, "caviar_dreams.ttf");
            TVBattaryPercent.setTypeface(fontType);
            fontType = TypeFaceProvider.getTypeFace(MainActivity.this, "NotoSansTC-Medium.otf");
            TVMainFWUpdateDownlond.setTypeface(fontType);
            TVModeName.setTypeface(fontType);

            TVVolumeL.setTypeface(fontType);
            TVVolumeR.setTypeface(fontType);
            TVbtnNoiseReduction.setTypeface(fontType);
            TVbtnFrequencyAdj.setTypeface(fontType);
            TVbtnSoundRange.setTypeface(fontType);
            BtnResetToDefault.setTypeface(fontType);
            BtnDeleteThisMode.setTypeface(fontType);
            BtnMoreCancel.setTypeface(fontType);
            TVChooseModeTitle.setTypeface(fontType);
            TVChooseAModeTitle.setTypeface(fontType);
            TVCardNoiseTitle.setTypeface(fontType);
            TVMoreNoisy.setTypeface(fontType);
            TVLessNoisy.setTypeface(fontType);
            BtnCardNoiseSave.setTypeface(fontType);
            TVCardFreqAdjTitle.setTypeface(fontType);
            TVFreqAdjBass.setTypeface(fontType);
            TVFreqAdjTreble.setTypeface(fontType);
            BtnCardFreqAdjSave.setTypeface(fontType);
            TVCardSRTitle.setTypeface(fontType);
            TVSR180.setTypeface(fontType);
            TVSR360.setTypeface(fontType);
            TVSRAuto.setTypeface(fontType);
            BtnCardSRSave.setTypeface(fontType);
            TVCoachMore.setTypeface(fontType);
            TVCoachMute.setTypeface(fontType);
            TVCoachVolumeBlind.setTypeface(fontType);
            TVCoachVolume.setTypeface(fontType);
            TVCoachFrequency.setTypeface(fontType);
            TVCoachNoise.setTypeface(fontType);
            TVCoachSoundRange.setTypeface(fontType);
            TVCoachRemoteMic.setTypeface(fontType);

            // Above a 1.1 font scale the battery label drops from 13 to 12 sp. The third branch
            // also shrinks the frequency card title from 18 to 14.
            if (fontScale > 1.1) {
                TVBattaryPercent.setTextSize(12);
            } else {
                TVBattaryPercent.setTextSize(13);
            }
            TVMainFWUpdateDownlond.setTextSize(14);
            TVModeName.setTextSize(22);
            TVVolumeL.setTextSize(18);
            TVVolumeR.setTextSize(18);
            TVbtnNoiseReduction.setTextSize(12);
            TVbtnFrequencyAdj.setTextSize(12);
            TVbtnSoundRange.setTextSize(12);
            BtnResetToDefault.setTextSize(18);
            BtnDeleteThisMode.setTextSize(18);
            BtnMoreCancel.setTextSize(18);
            TVChooseModeTitle.setTextSize(18);
            TVChooseAModeTitle.setTextSize(18);
            TVCardNoiseTitle.setTextSize(18);
            TVMoreNoisy.setTextSize(12);
            TVLessNoisy.setTextSize(12);
            BtnCardNoiseSave.setTextSize(16);
            TVCardFreqAdjTitle.setTextSize(18);
            TVFreqAdjBass.setTextSize(12);
            TVFreqAdjTreble.setTextSize(12);
            BtnCardFreqAdjSave.setTextSize(16);
            TVCardSRTitle.setTextSize(18);
            TVSR180.setTextSize(14);
            TVSR360.setTextSize(14);
            TVSRAuto.setTextSize(14);
            BtnCardSRSave.setTextSize(16);
            TVCoachMore.setTextSize(18);
            TVCoachMute.setTextSize(18);
            TVCoachVolumeBlind.setTextSize(18);
            TVCoachVolume.setTextSize(18);
            TVCoachFrequency.setTextSize(18);
            TVCoachNoise.setTextSize(18);
            TVCoachSoundRange.setTextSize(18);
            TVCoachRemoteMic.setTextSize(18);
        } else if (profileInfo.iLanguage == 1) {
            fontType = TypeFaceProvider.getTypeFace(MainActivity.this, "caviar_dreams.ttf");
            TVBattaryPercent.setTypeface(fontType);
            fontType = TypeFaceProvider.getTypeFace(MainActivity.this, "NotoSansSC-Medium.otf");
            TVMainFWUpdateDownlond.setTypeface(fontType);
            TVModeName.setTypeface(fontType);

            TVVolumeL.setTypeface(fontType);
            TVVolumeR.setTypeface(fontType);
            TVbtnNoiseReduction.setTypeface(fontType);
            TVbtnFrequencyAdj.setTypeface(fontType);
            TVbtnSoundRange.setTypeface(fontType);
            BtnResetToDefault.setTypeface(fontType);
            BtnDeleteThisMode.setTypeface(fontType);
            BtnMoreCancel.setTypeface(fontType);
            TVChooseModeTitle.setTypeface(fontType);
            TVChooseAModeTitle.setTypeface(fontType);
            TVCardNoiseTitle.setTypeface(fontType);
            TVMoreNoisy.setTypeface(fontType);
            TVLessNoisy.setTypeface(fontType);
            BtnCardNoiseSave.setTypeface(fontType);
            TVCardFreqAdjTitle.setTypeface(fontType);
            TVFreqAdjBass.setTypeface(fontType);
            TVFreqAdjTreble.setTypeface(fontType);
            BtnCardFreqAdjSave.setTypeface(fontType);
            TVCardSRTitle.setTypeface(fontType);
            TVSR180.setTypeface(fontType);
            TVSR360.setTypeface(fontType);
            TVSRAuto.setTypeface(fontType);
            BtnCardSRSave.setTypeface(fontType);
            TVCoachMore.setTypeface(fontType);
            TVCoachMute.setTypeface(fontType);
            TVCoachVolumeBlind.setTypeface(fontType);
            TVCoachVolume.setTypeface(fontType);
            TVCoachFrequency.setTypeface(fontType);
            TVCoachNoise.setTypeface(fontType);
            TVCoachSoundRange.setTypeface(fontType);
            TVCoachRemoteMic.setTypeface(fontType);

            if (fontScale > 1.1) {
                TVBattaryPercent.setTextSize(12);
            } else {
                TVBattaryPercent.setTextSize(13);
            }
            TVMainFWUpdateDownlond.setTextSize(14);
            TVModeName.setTextSize(22);
            TVVolumeL.setTextSize(18);
            TVVolumeR.setTextSize(18);
            TVbtnNoiseReduction.setTextSize(12);
            TVbtnFrequencyAdj.setTextSize(12);
            TVbtnSoundRange.setTextSize(12);
            BtnResetToDefault.setTextSize(18);
            BtnDeleteThisMode.setTextSize(18);
            BtnMoreCancel.setTextSize(18);
            TVChooseModeTitle.setTextSize(18);
            TVChooseAModeTitle.setTextSize(18);
            TVCardNoiseTitle.setTextSize(18);
            TVMoreNoisy.setTextSize(12);
            TVLessNoisy.setTextSize(12);
            BtnCardNoiseSave.setTextSize(16);
            TVCardFreqAdjTitle.setTextSize(18);
            TVFreqAdjBass.setTextSize(12);
            TVFreqAdjTreble.setTextSize(12);
            BtnCardFreqAdjSave.setTextSize(16);
            TVCardSRTitle.setTextSize(18);
            TVSR180.setTextSize(14);
            TVSR360.setTextSize(14);
            TVSRAuto.setTextSize(14);
            BtnCardSRSave.setTextSize(16);
            TVCoachMore.setTextSize(18);
            TVCoachMute.setTextSize(18);
            TVCoachVolumeBlind.setTextSize(18);
            TVCoachVolume.setTextSize(18);
            TVCoachFrequency.setTextSize(18);
            TVCoachNoise.setTextSize(18);
            TVCoachSoundRange.setTextSize(18);
            TVCoachRemoteMic.setTextSize(18);
        } else {
            fontType = TypeFaceProvider.getTypeFace(MainActivity.this, "caviar_dreams.ttf");
            TVBattaryPercent.setTypeface(fontType);
            fontType = TypeFaceProvider.getTypeFace(MainActivity.this, "caviar_dreams_bold.ttf");
            TVModeName.setTypeface(fontType);
            TVVolumeL.setTypeface(fontType);
            TVVolumeR.setTypeface(fontType);
            TVMainFWUpdateDownlond.setTypeface(fontType);
            TVbtnNoiseReduction.setTypeface(fontType);
            TVbtnFrequencyAdj.setTypeface(fontType);
            TVbtnSoundRange.setTypeface(fontType);
            BtnResetToDefault.setTypeface(fontType);
            BtnDeleteThisMode.setTypeface(fontType);
            BtnMoreCancel.setTypeface(fontType);
            TVChooseModeTitle.setTypeface(fontType);
            TVChooseAModeTitle.setTypeface(fontType);
            TVCardNoiseTitle.setTypeface(fontType);
            TVMoreNoisy.setTypeface(fontType);
            TVLessNoisy.setTypeface(fontType);
            BtnCardNoiseSave.setTypeface(fontType);
            TVCardFreqAdjTitle.setTypeface(fontType);
            TVFreqAdjBass.setTypeface(fontType);
            TVFreqAdjTreble.setTypeface(fontType);
            BtnCardFreqAdjSave.setTypeface(fontType);
            TVCardSRTitle.setTypeface(fontType);
            TVSR180.setTypeface(fontType);
            TVSR360.setTypeface(fontType);
            TVSRAuto.setTypeface(fontType);
            BtnCardSRSave.setTypeface(fontType);
            TVCoachMore.setTypeface(fontType);
            TVCoachMute.setTypeface(fontType);
            TVCoachVolumeBlind.setTypeface(fontType);
            TVCoachVolume.setTypeface(fontType);
            TVCoachFrequency.setTypeface(fontType);
            TVCoachNoise.setTypeface(fontType);
            TVCoachSoundRange.setTypeface(fontType);
            TVCoachRemoteMic.setTypeface(fontType);

            if (fontScale > 1.1) {
                TVBattaryPercent.setTextSize(12);
                TVCardFreqAdjTitle.setTextSize(14);
            } else {
                TVBattaryPercent.setTextSize(13);
                TVCardFreqAdjTitle.setTextSize(18);
            }
            TVMainFWUpdateDownlond.setTextSize(14);
            TVModeName.setTextSize(22);
            TVVolumeL.setTextSize(24);
            TVVolumeR.setTextSize(24);
            TVbtnNoiseReduction.setTextSize(11);
            TVbtnFrequencyAdj.setTextSize(11);
            TVbtnSoundRange.setTextSize(11);
            BtnResetToDefault.setTextSize(20);
            BtnDeleteThisMode.setTextSize(20);
            BtnMoreCancel.setTextSize(20);
            TVChooseModeTitle.setTextSize(18);
            TVChooseAModeTitle.setTextSize(18);
            TVCardNoiseTitle.setTextSize(18);
            TVMoreNoisy.setTextSize(12);
            TVLessNoisy.setTextSize(12);
            BtnCardNoiseSave.setTextSize(20);

            TVFreqAdjBass.setTextSize(12);
            TVFreqAdjTreble.setTextSize(12);
            BtnCardFreqAdjSave.setTextSize(20);
            TVCardSRTitle.setTextSize(18);
            TVSR180.setTextSize(14);
            TVSR360.setTextSize(14);
            TVSRAuto.setTextSize(14);
            BtnCardSRSave.setTextSize(20);
            TVCoachMore.setTextSize(17);
            TVCoachMute.setTextSize(17);
            TVCoachVolumeBlind.setTextSize(17);
            TVCoachVolume.setTextSize(17);
            TVCoachFrequency.setTextSize(17);
            TVCoachNoise.setTextSize(17);
            TVCoachSoundRange.setTextSize(17);
            TVCoachRemoteMic.setTextSize(17);
        }

    }

    /**
     * Trims user modes whose mode index exceeds a per-product cap: 5 for product 610 and 7 for
     * 630. Any other product only reloads when resume is true and returns without trimming, while
     * 630 reloads first and then trims. Afterwards it reselects the same mode index if it
     * survived, or position 0 if not. mIsCountingPause is held true while the lists change.
     */
    private void resetMemoryNumber(boolean resume) {
        if (listCustomization.size() > 0) {


            int limit = 0;
            if (profileInfo.iProductId == 610) {
                limit = 5;
            } else if (profileInfo.iProductId == 630) {
                if (resume) {
                    getData();
                    gridView.invalidateViews();
                    resetGridViewWidth();
                }
                limit = 7;
            } else {

                if (resume) {
                    getData();
                    gridView.invalidateViews();
                    resetGridViewWidth();
                }
                return;
            }

            mIsCountingPause = true;
            int mode_idx = listCustomization.get(iSelected).getMode_idx();
            List<Integer> tmp = new ArrayList<>();
            // The last two rows are excluded from the scan, so the built-in modes are never
            // trimmed. With product 610 and mode indices 2, 6, 7, 0, 1, the collected list is 6
            // and 7.
            for (int i = 0; i < listCustomization.size() - 2; i++) {
                if (listCustomization.get(i).getMode_idx() > limit) {
                    tmp.add(listCustomization.get(i).getMode_idx());
                }
            }
            // Each collected index is removed from both lists at the same position, keeping them
            // parallel. The inner break stops at the first match, since removal shifts the later
            // rows.
            for (int i = 0; i < tmp.size(); i++) {
                for (int j = 0; j < listCustomization.size() - 2; j++) {
                    if (listCustomization.get(j).getMode_idx() == tmp.get(i)) {
                        listCustomization.remove(j);
                        listModes.remove(j);
                        break;
                    }
                }
            }

            iSelected = 0;
            profileInfo.iCurrentMode = iSelected;
            // Looks up the previously selected mode index among the remaining rows. In the example
            // above a selection of 7 is gone, so position 0 is selected.
            for (int i = 0; i < listCustomization.size(); i++) {
                if (listCustomization.get(i).getMode_idx() == mode_idx) {
                    iSelected = i;
                    profileInfo.iCurrentMode = iSelected;
                    break;
                }
            }

            gridView.invalidateViews();
            resetGridViewWidth();
            selectModeItem(iSelected);
            tmp.clear();
            mIsCountingPause = false;
        }
    }

    /**
     * True only when there is an active network that reports itself connected. No active network
     * gives false.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Handles the toggle buttons on ACTION_UP only. performClick keeps click semantics for
     * accessibility services. The method always returns false, so the view also processes the
     * event as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            v.performClick();
            switch (v.getId()) {
                case R.id.ImgBtnVolumeBindSW:
                    // Flips bound mode and writes 1 or 0 into the entry. The store is updated only
                    // when saveCustomization runs later, for example from Add mode or Settings.
                    bVolumeBild = !bVolumeBild;
                    SliderBarLVolume.setBindStatus(bVolumeBild);
                    SliderBarRVolume.setBindStatus(bVolumeBild);
                    if (bVolumeBild) {
                        //switch to Binding mode
                        listCustomization.get(iSelected).setVolume_bind(1);
                        this.ImgBtnVolumeBindSW.setImageResource(R.drawable.switch_double);
                        SliderBarLVolume.setBindStatus(true);
                        SliderBarRVolume.setBindStatus(true);
                        // Uses the same range rule as selectModeItem: the shared slider spans the
                        // maximum minus the gap and starts at the lower ear.
                        if (SliderBarLVolume.getProgress() < SliderBarRVolume.getProgress()) {
                            int ReslutMax = SliderBarRVolume.getMaxValue() - SliderBarRVolume.getProgress() + SliderBarLVolume.getProgress();
                            LineBarBlindVolume.setMaxValue(ReslutMax);
                            LineBarBlindVolume.setProgress(SliderBarLVolume.getProgress());
                        } else if (SliderBarLVolume.getProgress() > SliderBarRVolume.getProgress()) {
                            int ReslutMax = SliderBarLVolume.getMaxValue() - SliderBarLVolume.getProgress() + SliderBarRVolume.getProgress();
                            LineBarBlindVolume.setMaxValue(ReslutMax);
                            LineBarBlindVolume.setProgress(SliderBarRVolume.getProgress());
                        } else {
                            LineBarBlindVolume.setMaxValue(SliderBarLVolume.getMaxValue());
                            LineBarBlindVolume.setProgress(SliderBarLVolume.getProgress());
                        }
                        TVVolumeL.setVisibility(View.INVISIBLE);
                        TVVolumeR.setVisibility(View.INVISIBLE);
                        ImgBtnVLMute.setVisibility(View.INVISIBLE);
                        ImgBtnVRMute.setVisibility(View.INVISIBLE);
                        // Unlike selectModeItem, a mixed mute here sets the combined button to
                        // muted but keeps the shared slider enabled. One tap on the combined
                        // button then unmutes both ears.
                        if (bVolumeMuteR && bVolumeMuteL) {
                            bVolumeMuteRL = true;
                            ImgBtnVRLMute.setImageResource(R.drawable.mute_left02);
                            LineBarBlindVolume.setEnable(false);
                        } else if (!bVolumeMuteR && !bVolumeMuteL) {
                            bVolumeMuteRL = false;
                            ImgBtnVRLMute.setImageResource(R.drawable.mute_left);
                            LineBarBlindVolume.setEnable(true);
                        } else {
                            bVolumeMuteRL = true;
                            ImgBtnVRLMute.setImageResource(R.drawable.mute_left02);
                            LineBarBlindVolume.setEnable(true);
                        }

                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        param.weight = 1;
                        ConLayoutBlindVolume.setLayoutParams(param);
                    } else {
                        //switch to Separate mode
                        listCustomization.get(iSelected).setVolume_bind(0);
                        this.ImgBtnVolumeBindSW.setImageResource(R.drawable.switch_single);
                        TVVolumeL.setVisibility(View.VISIBLE);
                        TVVolumeR.setVisibility(View.VISIBLE);
                        ImgBtnVLMute.setVisibility(View.VISIBLE);
                        ImgBtnVRMute.setVisibility(View.VISIBLE);
                        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        param.weight = 2;
                        ConLayoutBlindVolume.setLayoutParams(param);
                    }
                    if (bEngineeringMode) {
                        getEngineeringMsg(listCustomization.get(iSelected));
                    }

                    break;


                case R.id.ImgBtnRemoteMicSW:
                    // Turning the remote mic on or off creates or stops a RemoteMicController. The
                    // switch is disabled during the change and re-enabled on a schedule. An
                    // OnTouchListener is not called on a disabled view, so taps in between are
                    // ignored.
                    bRemoteMic = !bRemoteMic;

                    boolean musicPlay = false;
                    AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                    // musicPlay selects between the immediate schedules and the delayed ones
                    // below. Focus is requested with no listener, so this class is not told when
                    // focus changes later.
                    if (am.isMusicActive()) {
                        musicPlay = true;
                        am.requestAudioFocus(null,
                                AudioManager.STREAM_MUSIC,
                                AudioManager.AUDIOFOCUS_GAIN);
                    }

                    if (bRemoteMic) {
                        Logg.logDebug(TAG, "REMOTE MIC ONNNNNNNNNN");
                        ImgBtnRemoteMicSW.setImageResource(R.drawable.mic_sw_phone);
                        ImgBtnRemoteMicSW.setEnabled(false);

                        if (mRemoteMic == null) {
                            // With no music, the controller is created and started at once and the
                            // switch is re-enabled immediately. With music, both happen after 3000
                            // ms. If a controller already exists, none is created.
                            if (musicPlay == false) {
                                ImgBtnRemoteMicSW.setEnabled(true);
                                mRemoteMic = new RemoteMicController(this);
                                mRemoteMic.startRecord();
                            } else {
                                // give the music player time to release the audio focus
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        ImgBtnRemoteMicSW.setEnabled(true);
                                        mRemoteMic = new RemoteMicController(MainActivity.this);
                                        mRemoteMic.startRecord();
                                    }
                                }, 3000);
                            }
                        }
                    } else {
                        Logg.logDebug(TAG, "REMOTE MIC OFFFFFFFFFFFFF");
                        ImgBtnRemoteMicSW.setImageResource(R.drawable.mic_sw_device);
                        ImgBtnRemoteMicSW.setEnabled(false);
                        // Without music, the controller is stopped now, the reference dropped
                        // after 800 ms and the switch re-enabled after 6000 ms. With music, the
                        // stop happens at 2200 ms, the drop at 3000 ms and the re-enable at 7000
                        // ms.
                        if (mRemoteMic != null) {
                            if (musicPlay == false) {
                                mRemoteMic.stopRecord();
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {

                                    public void run() {
                                        mRemoteMic = null;

                                    }

                                }, 800);

                                handler.postDelayed(new Runnable() {

                                    public void run() {
                                        ImgBtnRemoteMicSW.setEnabled(true);
                                    }

                                }, 6000);

                            } else {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {

                                    public void run() {
                                        mRemoteMic.stopRecord();
                                    }

                                }, 2200);

                                handler.postDelayed(new Runnable() {

                                    public void run() {
                                        mRemoteMic = null;
                                    }

                                }, 3000);


                                handler.postDelayed(new Runnable() {

                                    public void run() {
                                        ImgBtnRemoteMicSW.setEnabled(true);
                                    }

                                }, 7000);
                            }
                        }
                    }

                    // Publishing the flag to profileInfo lets init seed bRemoteMic from it when
                    // the activity is created again.
                    profileInfo.bRemoteMic = bRemoteMic;
                    if (bEngineeringMode) {
                        getEngineeringMsg(listCustomization.get(iSelected));
                    }
                    break;
                case R.id.ImgBtnRemoteMicSWShow:
                    bRemoteMicSW = true;
                    ConLayoutRemoteMic.setVisibility(ConstraintLayout.VISIBLE);
                    ImgBtnRemoteMicSWShow.setVisibility(ImageButton.INVISIBLE);
                    break;
                case R.id.ImgBtnRemoteMicSWCancle:
                    bRemoteMicSW = false;
                    ConLayoutRemoteMic.setVisibility(ConstraintLayout.INVISIBLE);
                    ImgBtnRemoteMicSWShow.setVisibility(ImageButton.VISIBLE);
                    break;
                // Each ear's mute is sent at once, together with both flags, and muting disables
                // that ear's arc. The flag reaches the stored entry only in engineering mode.
                case R.id.ImgBtnVLMute:
                    bVolumeMuteL = !bVolumeMuteL;
                    writeMute(bVolumeMuteL, bVolumeMuteR);
                    if (bVolumeMuteL) {
                        ImgBtnVLMute.setImageResource(R.drawable.mute_left02);
                        SliderBarLVolume.setEnable(false);
                    } else {
                        ImgBtnVLMute.setImageResource(R.drawable.mute_left);
                        SliderBarLVolume.setEnable(true);
                    }

                    if (bEngineeringMode) {
                        listCustomization.get(iSelected).setVolume_l_mute(bVolumeMuteL);
                        getEngineeringMsg(listCustomization.get(iSelected));
                    }
                    break;
                case R.id.ImgBtnVRMute:
                    bVolumeMuteR = !bVolumeMuteR;
                    writeMute(bVolumeMuteL, bVolumeMuteR);
                    if (bVolumeMuteR) {
                        ImgBtnVRMute.setImageResource(R.drawable.mute_right02);
                        SliderBarRVolume.setEnable(false);
                    } else {
                        ImgBtnVRMute.setImageResource(R.drawable.mute_right);
                        SliderBarRVolume.setEnable(true);
                    }

                    if (bEngineeringMode) {
                        listCustomization.get(iSelected).setVolume_r_mute(bVolumeMuteR);
                        getEngineeringMsg(listCustomization.get(iSelected));
                    }
                    break;
                // The combined button drives both ears to the same state and enables or disables
                // both arcs and the shared slider together.
                case R.id.ImgBtnVRLMute:
                    bVolumeMuteRL = !bVolumeMuteRL;
                    if (bVolumeMuteRL) {
                        bVolumeMuteL = true;
                        bVolumeMuteR = true;
                        writeMute(bVolumeMuteL, bVolumeMuteR);
                        ImgBtnVLMute.setImageResource(R.drawable.mute_left02);
                        ImgBtnVRMute.setImageResource(R.drawable.mute_right02);
                        ImgBtnVRLMute.setImageResource(R.drawable.mute_left02);
                        SliderBarLVolume.setEnable(false);
                        SliderBarRVolume.setEnable(false);
                        LineBarBlindVolume.setEnable(false);
                    } else {
                        bVolumeMuteL = false;
                        bVolumeMuteR = false;
                        writeMute(bVolumeMuteL, bVolumeMuteR);
                        ImgBtnVLMute.setImageResource(R.drawable.mute_left);
                        ImgBtnVRMute.setImageResource(R.drawable.mute_right);
                        ImgBtnVRLMute.setImageResource(R.drawable.mute_left);
                        SliderBarLVolume.setEnable(true);
                        SliderBarRVolume.setEnable(true);
                        LineBarBlindVolume.setEnable(true);
                    }
                    if (bEngineeringMode) {
                        listCustomization.get(iSelected).setVolume_l_mute(bVolumeMuteL);
                        listCustomization.get(iSelected).setVolume_r_mute(bVolumeMuteR);
                        getEngineeringMsg(listCustomization.get(iSelected));
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Handles buttons, card controls and coach steps by view id. The cards share one pattern:
     * opening records the current value and slider releases send live values. Cancel restores and
     * re-sends the recorded value. Save calls writeSaveSetting and copies the value into the
     * selected entry, which reaches the store on the next saveCustomization.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnAddMode:
                // Saves the current mode before leaving for the add screen.
                if (iSelected != -1) {
                    saveCustomization();
                }

                // This local limit counts user slots only, and the two built-in modes are added to
                // it. Product 610 therefore allows adding while fewer than 6 modes exist, 630
                // while fewer than 8, and others while fewer than 10.
                int limit = 0;
                if (profileInfo.iProductId == 610)
                    limit = 4;
                else if (profileInfo.iProductId == 630)
                    limit = 6;
                else
                    limit = 8;

                if (listModes.size() < limit + 2) {
                    startActivityNotFinish(this, AddModeTypeChooseActivity.class, 0);
                } else {
                    // The dialogs in this class share one layout pattern. The message is sized to
                    // a fifth of the screen height, and buttons use 18 dip for languages 0 and 1
                    // and 21 dip otherwise. Dismissing a dialog also calls hideBottomUIMenu.
                    final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(MainActivity.this, R.style.theme_dialog);
                    final AlertDialog dialog = mAlertDialog.create();
                    View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_alert_dialog_one_btn, null);
                    TextView mDialogTVMessage = view.findViewById(R.id.DialogTVMessage);
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (dm.heightPixels / 5));
                    mDialogTVMessage.setLayoutParams(param);

                    mDialogTVMessage.setTypeface(fontType);
                    mDialogTVMessage.setText(R.string.msg11);
                    Button mDialogBtnOk = view.findViewById(R.id.DialogBtnOk);
                    mDialogBtnOk.setTypeface(fontType);
                    if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                        mDialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                    else
                        mDialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

                    mDialogBtnOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                            hideBottomUIMenu();

                        }
                    });
                    dialog.setView(view);
                    dialog.show();
                }

                break;
            case R.id.BtnMore:
                iLeftVolume = SliderBarLVolume.getProgress();
                iRightVolume = SliderBarRVolume.getProgress();
                // For the last two positions, the delete button is collapsed to zero height and
                // its divider hidden.
                if (iSelected >= listModes.size() - 2) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
                    BtnDeleteThisMode.setLayoutParams(params);
                    ViewLine2.setVisibility(View.INVISIBLE);
                } else {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    BtnDeleteThisMode.setLayoutParams(params);
                    ViewLine2.setVisibility(View.VISIBLE);
                }

                LLayoutMore.setVisibility(View.VISIBLE);
                break;
            // Reset asks for confirmation. On Yes the entry gets its preset and is saved, the bind
            // and mute controls return to separate and unmuted, the mode is reselected so the
            // preset is sent, and the remote mic is turned off.
            case R.id.BtnResetToDefault:
                LLayoutMore.setVisibility(View.INVISIBLE);
                final AlertDialog.Builder mAlertDialog2Reset = new AlertDialog.Builder(MainActivity.this, R.style.theme_dialog);
                final AlertDialog dialog2Reset = mAlertDialog2Reset.create();
                View view2Reset = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_alert_dialog_two_btn, null);

                TextView mDialogReset = view2Reset.findViewById(R.id.DialogTVMessage);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (dm.heightPixels / 5));
                mDialogReset.setLayoutParams(param);
                mDialogReset.setTypeface(fontType);
                mDialogReset.setText(R.string.msg23);

                Button mDialogBtnNo2Reset = view2Reset.findViewById(R.id.DialogBtnNo);
                mDialogBtnNo2Reset.setTypeface(fontType);
                if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                    mDialogBtnNo2Reset.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                else
                    mDialogBtnNo2Reset.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                mDialogBtnNo2Reset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2Reset.cancel();
                        hideBottomUIMenu();

                    }
                });

                Button mDialogBtnYes2Reset = view2Reset.findViewById(R.id.DialogBtnYes);
                mDialogBtnYes2Reset.setTypeface(fontType);
                if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                    mDialogBtnYes2Reset.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                else
                    mDialogBtnYes2Reset.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

                mDialogBtnYes2Reset.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog2Reset.cancel();
                        hideBottomUIMenu();


                        // Reset values depend on the slot. The second-to-last entry and copies
                        // with parent 0 share one preset, and the last entry and copies with
                        // parent 1 share another. Every other mode gets volume 7 and noise
                        // reduction 0. All presets clear location, remote mic and binding.
                        if (iSelected == listCustomization.size() - 2) {
                            listCustomization.get(iSelected).setVolume_l(Common.DEF_QUITE_L_VOLUME);
                            listCustomization.get(iSelected).setVolume_r(Common.DEF_QUITE_R_VOLUME);
                            listCustomization.get(iSelected).setVolume_bind(0);
                            listCustomization.get(iSelected).setNoise_reduction(3);
                            listCustomization.get(iSelected).setFrequency_adj_bass(6);
                            listCustomization.get(iSelected).setFrequency_adj_treble(6);
                            listCustomization.get(iSelected).setLocation_lat(0);
                            listCustomization.get(iSelected).setLocation_lng(0);
                            listCustomization.get(iSelected).setRemote_mic(0);
                            listCustomization.get(iSelected).setBeamforming(0);
                        } else if (iSelected == listCustomization.size() - 1) {
                            listCustomization.get(iSelected).setVolume_l(Common.DEF_NOISY_L_VOLUME);
                            listCustomization.get(iSelected).setVolume_r(Common.DEF_NOISY_R_VOLUME);
                            listCustomization.get(iSelected).setVolume_bind(0);
                            listCustomization.get(iSelected).setNoise_reduction(6);
                            listCustomization.get(iSelected).setFrequency_adj_bass(6);
                            listCustomization.get(iSelected).setFrequency_adj_treble(6);
                            listCustomization.get(iSelected).setLocation_lat(0);
                            listCustomization.get(iSelected).setLocation_lng(0);
                            listCustomization.get(iSelected).setRemote_mic(0);
                            listCustomization.get(iSelected).setBeamforming(1);
                        } else if (listCustomization.get(iSelected).getiDuplicateParent() == 0) {
                            listCustomization.get(iSelected).setVolume_l(Common.DEF_QUITE_L_VOLUME);
                            listCustomization.get(iSelected).setVolume_r(Common.DEF_QUITE_R_VOLUME);
                            listCustomization.get(iSelected).setVolume_bind(0);
                            listCustomization.get(iSelected).setNoise_reduction(3);
                            listCustomization.get(iSelected).setFrequency_adj_bass(6);
                            listCustomization.get(iSelected).setFrequency_adj_treble(6);
                            listCustomization.get(iSelected).setLocation_lat(0);
                            listCustomization.get(iSelected).setLocation_lng(0);
                            listCustomization.get(iSelected).setRemote_mic(0);
                            listCustomization.get(iSelected).setBeamforming(0);
                        } else if (listCustomization.get(iSelected).getiDuplicateParent() == 1) {
                            listCustomization.get(iSelected).setVolume_l(Common.DEF_NOISY_L_VOLUME);
                            listCustomization.get(iSelected).setVolume_r(Common.DEF_NOISY_R_VOLUME);
                            listCustomization.get(iSelected).setVolume_bind(0);
                            listCustomization.get(iSelected).setNoise_reduction(6);
                            listCustomization.get(iSelected).setFrequency_adj_bass(6);
                            listCustomization.get(iSelected).setFrequency_adj_treble(6);
                            listCustomization.get(iSelected).setLocation_lat(0);
                            listCustomization.get(iSelected).setLocation_lng(0);
                            listCustomization.get(iSelected).setRemote_mic(0);
                            listCustomization.get(iSelected).setBeamforming(1);
                        } else {
                            listCustomization.get(iSelected).setVolume_l(Common.DEF_CUSTOMIZE_L_VOLUME);
                            listCustomization.get(iSelected).setVolume_r(Common.DEF_CUSTOMIZE_R_VOLUME);
                            listCustomization.get(iSelected).setVolume_bind(0);
                            listCustomization.get(iSelected).setNoise_reduction(0);
                            listCustomization.get(iSelected).setFrequency_adj_bass(6);
                            listCustomization.get(iSelected).setFrequency_adj_treble(6);
                            listCustomization.get(iSelected).setLocation_lat(0);
                            listCustomization.get(iSelected).setLocation_lng(0);
                            listCustomization.get(iSelected).setRemote_mic(0);
                            listCustomization.get(iSelected).setBeamforming(0);
                        }

                        // Saving stamps the reset entry with the current time.
                        saveCustomization();

                        // These flags are cleared before selectModeItem runs, so the bound-mode
                        // branch there is not taken and selectMode sends unmuted flags.
                        if (bVolumeBild) {
                            if (bVolumeMuteRL) {
                                bVolumeMuteRL = false;
                                ImgBtnVRLMute.setImageResource(R.drawable.mute_left);
                                LineBarBlindVolume.setEnable(true);

                            }

                            bVolumeBild = false;
                            SliderBarLVolume.setBindStatus(bVolumeBild);
                            SliderBarRVolume.setBindStatus(bVolumeBild);
                            ImgBtnVolumeBindSW.setImageResource(R.drawable.switch_single);
                            TVVolumeL.setVisibility(View.VISIBLE);
                            TVVolumeR.setVisibility(View.VISIBLE);
                            ImgBtnVLMute.setVisibility(View.VISIBLE);
                            ImgBtnVRMute.setVisibility(View.VISIBLE);
                            LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                            param.weight = 2;
                            ConLayoutBlindVolume.setLayoutParams(param);
                        }
                        if (bVolumeMuteL) {
                            bVolumeMuteL = false;
                            ImgBtnVLMute.setImageResource(R.drawable.mute_left);
                            SliderBarLVolume.setEnable(true);
                        }
                        if (bVolumeMuteR) {
                            bVolumeMuteR = false;
                            ImgBtnVRMute.setImageResource(R.drawable.mute_right);
                            SliderBarRVolume.setEnable(true);
                        }

                        selectModeItem(iSelected);

                        // Turning the remote mic off here stops the controller at once, without
                        // the delayed steps used by the toggle.
                        bRemoteMic = false;
                        ImgBtnRemoteMicSW.setImageResource(R.drawable.mic_sw_device);
                        if (mRemoteMic != null) {
                            mRemoteMic.stopRecord();
                            mRemoteMic = null;
                        }
                    }
                });
                dialog2Reset.setView(view2Reset);
                dialog2Reset.show();
                break;
            // Delete asks for confirmation. The item is removed from both lists only if the store
            // reports success, and then the chooser grid is shown so a new mode can be picked.
            case R.id.BtnDeleteThisMode:
                LLayoutMore.setVisibility(View.INVISIBLE);
                final AlertDialog.Builder mAlertDialogDele = new AlertDialog.Builder(MainActivity.this, R.style.theme_dialog);
                final AlertDialog dialogDele = mAlertDialogDele.create();
                View viewDele = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_alert_dialog_two_btn, null);

                TextView mDialogDele = viewDele.findViewById(R.id.DialogTVMessage);
                DisplayMetrics dm1 = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm1);
                LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (dm1.heightPixels / 5));
                mDialogDele.setLayoutParams(param1);

                mDialogDele.setTypeface(fontType);
                mDialogDele.setText(R.string.msg10);

                Button mDialogBtnNo = viewDele.findViewById(R.id.DialogBtnNo);
                mDialogBtnNo.setTypeface(fontType);
                if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                    mDialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                else
                    mDialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

                mDialogBtnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogDele.cancel();
                        hideBottomUIMenu();

                    }
                });

                Button mDialogBtnYes = viewDele.findViewById(R.id.DialogBtnYes);
                mDialogBtnYes.setTypeface(fontType);
                if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                    mDialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                else
                    mDialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

                mDialogBtnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dialogDele.cancel();
                        hideBottomUIMenu();
                        // Rows are deleted by user email and mode index, not by list position.
                        boolean iRet = customizationOperator.delete(profileInfo.strEmail, listCustomization.get(iSelected).getMode_idx());
                        if (iRet) {
                            listCustomization.remove(iSelected);
                            listModes.remove(iSelected);

                            resetGridViewWidth();

                            if (listChooseModes == null)
                                listChooseModes = new ArrayList<>();
                            else
                                listChooseModes.clear();
                            // The chooser shows the reduced list. Picking a cell hides the chooser
                            // and selects that position in the main lists, which line up with it.
                            listChooseModes.addAll(listModes);
                            LLayoutChoose.setVisibility(View.VISIBLE);

                            gvChooseModeItemAdapter = new GridViewChooseModeItemAdapter(MainActivity.this, listChooseModes);
                            gridViewChooseMode.setAdapter(gvChooseModeItemAdapter);
                            gridViewChooseMode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    gvChooseModeItemAdapter.setSelection(position);

                                    gvChooseModeItemAdapter.notifyDataSetChanged();
                                    gvChooseModeItemAdapter = null;
                                    LLayoutChoose.setVisibility(View.INVISIBLE);

                                    selectModeItem(position);
                                }
                            });
                        }
                    }
                });

                dialogDele.setView(viewDele);
                dialogDele.show();
                break;
            case R.id.BtnMoreCancel:
                LLayoutMore.setVisibility(View.INVISIBLE);
                break;
            // Saves the current mode before opening settings.
            case R.id.BtnMainSetting:
                if (iSelected != -1)
                    saveCustomization();
                startActivityNotFinish(this, SettingListActivity.class, 0);
                break;
            // Records the level the card opens with.
            case R.id.BtnNoiseReduction:

                iBeforeNoiseReduction = LineBarNoise.getProgress();

                CardNoiseReduction.setVisibility(View.VISIBLE);
                CardNoiseReduction.setClickable(true);
                break;
            // Slider releases are already sent live, so Cancel re-sends the recorded level to undo
            // them.
            case R.id.ImgBtnCardNoiseCancel:
                LineBarNoise.setProgress(iBeforeNoiseReduction);
                CardNoiseReduction.setVisibility(View.GONE);
                writeNoiseReduction(iBeforeNoiseReduction);
                break;
            // Reset sends the recorded level only when the slider has moved away from it.
            case R.id.ImgBtnNoieseReset:
                if (iBeforeNoiseReduction != LineBarNoise.getProgress()) {
                    LineBarNoise.setProgress(iBeforeNoiseReduction);
                    writeNoiseReduction(iBeforeNoiseReduction);
                }
                break;
            // writeSaveSetting(1) runs before the entry is updated. The new level reaches the
            // store later through saveCustomization.
            case R.id.BtnCardNoiseSave:
                writeSaveSetting(1);
                listCustomization.get(iSelected).setNoise_reduction(LineBarNoise.getProgress());
                CardNoiseReduction.setVisibility(View.GONE);
                if (bEngineeringMode) {
                    getEngineeringMsg(listCustomization.get(iSelected));
                }
                break;

            case R.id.BtnFrequencyAdj:
                // Records both thumbs for Cancel and Reset.
                iBass = LineBarFreqAdj.getProgress();
                iTreble = LineBarFreqAdj.getProgress2();
                CardFrequencyAdj.setVisibility(View.VISIBLE);
                CardFrequencyAdj.setClickable(true);
                break;
            case R.id.ImgBtnCardFreqAdjCancel:
                LineBarFreqAdj.setProgress(iBass);
                LineBarFreqAdj.setProgress2(iTreble);
                CardFrequencyAdj.setVisibility(View.GONE);
                writeFreqAdjust(iBass, iTreble);
                break;
            // Reset always re-sends both values, even when neither thumb moved.
            case R.id.ImgBtnFreqAdjReset:
                if (iBass != LineBarFreqAdj.getProgress()) {
                    LineBarFreqAdj.setProgress(iBass);
                }
                if (iTreble != LineBarFreqAdj.getProgress2()) {
                    LineBarFreqAdj.setProgress2(iTreble);
                }
                writeFreqAdjust(iBass, iTreble);
                break;
            // Frequency saves use writeSaveSetting(2), while the noise and sound-range saves use
            // 1.
            case R.id.BtnCardFreqAdjSave:
                writeSaveSetting(2);
                listCustomization.get(iSelected).setFrequency_adj_bass(LineBarFreqAdj.getProgress());
                listCustomization.get(iSelected).setFrequency_adj_treble(LineBarFreqAdj.getProgress2());
                CardFrequencyAdj.setVisibility(View.GONE);
                if (bEngineeringMode) {
                    getEngineeringMsg(listCustomization.get(iSelected));
                }
                break;
            // The rotation pivot is measured from view positions, so the animation is built the
            // first time the card opens rather than at creation. The switch then restores the
            // button and image states for the current iBeamforming.
            case R.id.BtnSoundRange:
                CardSoundRange.setVisibility(View.VISIBLE);
                CardSoundRange.setClickable(true);
                initAnimationForSoundRange();
                switch (iBeamforming) {
                    case 0:
                        ImgBtnSR360.setImageResource(R.drawable.btn_sr_360_activity);
                        ImgBtnSR180.setImageResource(R.drawable.btn_sr_180_normal);
                        ImgBtnSRAuto.setImageResource(R.drawable.btn_sr_auto_normal);
                        ImgSR360.setVisibility(View.VISIBLE);
                        ImgSR180.setVisibility(View.INVISIBLE);
                        ImgSRAuto.setVisibility(View.INVISIBLE);
                        ImgSRMagicWand.setVisibility(View.INVISIBLE);
                        ImgSRAutoAngle.setVisibility(View.INVISIBLE);

                        break;
                    case 1:
                        ImgBtnSR360.setImageResource(R.drawable.btn_sr_360_normal);
                        ImgBtnSR180.setImageResource(R.drawable.btn_sr_180_activity);
                        ImgBtnSRAuto.setImageResource(R.drawable.btn_sr_auto_normal);
                        ImgSR360.setVisibility(View.INVISIBLE);
                        ImgSR180.setVisibility(View.VISIBLE);
                        ImgSRAuto.setVisibility(View.INVISIBLE);
                        ImgSRMagicWand.setVisibility(View.INVISIBLE);
                        ImgSRAutoAngle.setVisibility(View.INVISIBLE);
                        break;
                    case 2:
                        ImgBtnSR360.setImageResource(R.drawable.btn_sr_360_normal);
                        ImgBtnSR180.setImageResource(R.drawable.btn_sr_180_normal);
                        ImgBtnSRAuto.setImageResource(R.drawable.btn_sr_auto_activity);
                        ImgSR360.setVisibility(View.INVISIBLE);
                        ImgSR180.setVisibility(View.INVISIBLE);
                        ImgSRAuto.setVisibility(View.VISIBLE);
                        ImgSRMagicWand.setVisibility(View.VISIBLE);
                        ImgSRAutoAngle.setVisibility(View.VISIBLE);
                        // In the auto case the frame drawable is reloaded from the resource and
                        // replaces any earlier one.
                        ImgSRMagicWand.startAnimation(animationSet);

                        ImgSRAutoAngle.setImageResource(R.drawable.img_sr_auto);
                        animationDrawable = (AnimationDrawable) ImgSRAutoAngle.getDrawable();
                        animationDrawable.start();

                        break;
                }
                break;
            // Copies the working choice into the entry and stops both animations.
            case R.id.BtnCardSRSave:
                writeSaveSetting(1);
                listCustomization.get(iSelected).setBeamforming(iBeamforming);
                ImgSRMagicWand.clearAnimation();
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }
                CardSoundRange.setVisibility(View.INVISIBLE);
                if (bEngineeringMode) {
                    getEngineeringMsg(listCustomization.get(iSelected));
                }
                break;
            // Restores the stored choice and re-sends it to undo the live changes.
            case R.id.ImgBtnCardSRCancel:
                ImgSRMagicWand.clearAnimation();
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }
                iBeamforming = listCustomization.get(iSelected).getBeamforming();
                CardSoundRange.setVisibility(View.INVISIBLE);
                writeBeamform(iBeamforming);
                break;
            // Each range button sends its choice at once. The 360 and 180 buttons also stop the
            // auto animations.
            case R.id.ImgBtnSR360:
                iBeamforming = 0;
                ImgBtnSR360.setImageResource(R.drawable.btn_sr_360_activity);
                ImgBtnSR180.setImageResource(R.drawable.btn_sr_180_normal);
                ImgBtnSRAuto.setImageResource(R.drawable.btn_sr_auto_normal);
                ImgSR360.setVisibility(View.VISIBLE);
                ImgSR180.setVisibility(View.INVISIBLE);
                ImgSRAuto.setVisibility(View.INVISIBLE);
                ImgSRMagicWand.setVisibility(View.INVISIBLE);
                ImgSRAutoAngle.setVisibility(View.INVISIBLE);
                ImgSRMagicWand.clearAnimation();
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }
                writeBeamform(iBeamforming);
                break;
            case R.id.ImgBtnSR180:
                iBeamforming = 1;
                ImgBtnSR360.setImageResource(R.drawable.btn_sr_360_normal);
                ImgBtnSR180.setImageResource(R.drawable.btn_sr_180_activity);
                ImgBtnSRAuto.setImageResource(R.drawable.btn_sr_auto_normal);
                ImgSR360.setVisibility(View.INVISIBLE);
                ImgSR180.setVisibility(View.VISIBLE);
                ImgSRAuto.setVisibility(View.INVISIBLE);
                ImgSRMagicWand.setVisibility(View.INVISIBLE);
                ImgSRAutoAngle.setVisibility(View.INVISIBLE);
                ImgSRMagicWand.clearAnimation();
                if (animationDrawable != null) {
                    animationDrawable.stop();
                }
                writeBeamform(iBeamforming);
                break;
            case R.id.ImgBtnSRAuto:
                iBeamforming = 2;
                ImgBtnSR360.setImageResource(R.drawable.btn_sr_360_normal);
                ImgBtnSR180.setImageResource(R.drawable.btn_sr_180_normal);
                ImgBtnSRAuto.setImageResource(R.drawable.btn_sr_auto_activity);
                ImgSR360.setVisibility(View.INVISIBLE);
                ImgSR180.setVisibility(View.INVISIBLE);
                ImgSRAuto.setVisibility(View.VISIBLE);
                ImgSRMagicWand.setVisibility(View.VISIBLE);
                ImgSRAutoAngle.setVisibility(View.VISIBLE);
                ImgSRMagicWand.startAnimation(animationSet);
                // Reuses the frame drawable when one already exists.
                if (animationDrawable == null) {
                    ImgSRAutoAngle.setImageResource(R.drawable.img_sr_auto);
                    animationDrawable = (AnimationDrawable) ImgSRAutoAngle.getDrawable();
                    animationDrawable.start();
                } else {
                    animationDrawable.start();
                }
                writeBeamform(iBeamforming);
                break;
            // Because of the pre-increment, the first OK shows step 1.
            case R.id.BtnCoachOK:
                showCoachMark(++iCoachNum);
                break;
            // Tapping the mode name scrolls the strip back to the selected column.
            case R.id.CLayoutModeNameTouch:
                int columnWidth = gridView.getColumnWidth();
                HScrollView.smoothScrollTo(iSelected * columnWidth, 0);
                break;
        }
    }

    /**
     * Compares the first file in the "firmware" assets with the device's software version and
     * offers an update if the file is newer. The update starts only when the battery level stored
     * by the misc callback is above 20. Otherwise, and also on Later, a one-button notice is
     * shown.
     */
    private void checkFirmwareUpdate() {

        try {
            String[] arrFrimware = getAssets().list("firmware");
            int length = arrFrimware.length;
            if (length <= 0)
                return;
            String strBin = arrFrimware[0];

            // the version is taken from the part of the file name after "V"
            int len = strBin.length();
            // Worked example for a file named "fwV1.2.3abcd.bin". Dropping ".bin" gives
            // "fwV1.2.3abcd", the part after "V" is "1.2.3abcd", and dropping its last 4
            // characters leaves "1.2.3". The parts form "010203", read as 10203. A name without
            // that shape throws NumberFormatException or ArrayIndexOutOfBoundsException, which the
            // IOException catch does not cover.
            String str = strBin.substring(0, len - 4);
            String[] strVersion = str.split("V");
            String[] strVer = strVersion[1].substring(0, strVersion[1].length() - 4).split("\\.");
            int iVer = Integer.valueOf(String.format("%02d%02d%02d",
                    Integer.valueOf(strVer[0]),
                    Integer.valueOf(strVer[1]),
                    Integer.valueOf(strVer[2])));

            // Each part is packed into two decimal digits: 1.10.0 becomes 11000, which is greater
            // than 10203.
            if (iVer > profileInfo.iSoftwareDevice) {
                mOTALocalPath = strBin;
                final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(MainActivity.this, R.style.theme_dialog);
                final AlertDialog dialog = mAlertDialog.create();
                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_alert_dialog_two_btn, null);

                TextView mDialogNewFW = view.findViewById(R.id.DialogTVMessage);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (dm.heightPixels / 5));
                mDialogNewFW.setLayoutParams(param);
                mDialogNewFW.setTypeface(fontType);
                mDialogNewFW.setText(R.string.msg44);

                Button mDialogBtnNo = view.findViewById(R.id.DialogBtnNo);
                mDialogBtnNo.setTypeface(fontType);
                if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                    mDialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                else
                    mDialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                mDialogBtnNo.setText(R.string.Later);
                // Later closes this dialog and shows the msg36 notice. The check runs again on the
                // next firmware-version response.
                mDialogBtnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        final AlertDialog.Builder mAlertDialog2 = new AlertDialog.Builder(MainActivity.this, R.style.theme_dialog);
                        final AlertDialog dialog2 = mAlertDialog2.create();
                        View view2 = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_alert_dialog_one_btn, null);
                        TextView mDialogTVMessage = view2.findViewById(R.id.DialogTVMessage);
                        DisplayMetrics dm1 = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm1);
                        LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (dm1.heightPixels / 5));
                        mDialogTVMessage.setLayoutParams(param1);

                        mDialogTVMessage.setTypeface(fontType);
                        mDialogTVMessage.setText(R.string.msg36);
                        Button mDialogBtnOk = view2.findViewById(R.id.DialogBtnOk);
                        mDialogBtnOk.setTypeface(fontType);
                        if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                            mDialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                        else
                            mDialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

                        mDialogBtnOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2.cancel();
                                hideBottomUIMenu();

                            }
                        });
                        dialog2.setView(view2);
                        dialog2.show();
                    }
                });

                Button mDialogBtnYes = view.findViewById(R.id.DialogBtnYes);
                mDialogBtnYes.setTypeface(fontType);
                if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                    mDialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                else
                    mDialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                mDialogBtnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        // Above 20, the activity finishes and FwUpdateActivity starts with the
                        // asset name as its intent action. CLEAR_TOP with SINGLE_TOP reuses an
                        // existing instance on the back stack.
                        if (profileInfo.iBattery > 20) {

                            finish();
                            Intent intent = new Intent();
                            intent.setAction(mOTALocalPath);
                            intent.setClass(MainActivity.this, FwUpdateActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        } else {

                            AlertDialog.Builder mAlertDialog2 = new AlertDialog.Builder(MainActivity.this, R.style.theme_dialog);
                            AlertDialog dialog2 = mAlertDialog2.create();
                            View view2 = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_alert_dialog_one_btn, null);
                            TextView mDialogTVMessage = view2.findViewById(R.id.DialogTVMessage);
                            DisplayMetrics dm1 = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm1);
                            LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (dm1.heightPixels / 5));
                            mDialogTVMessage.setLayoutParams(param1);
                            mDialogTVMessage.setTypeface(fontType);
                            mDialogTVMessage.setText(R.string.msg35);
                            Button mDialogBtnOk = view2.findViewById(R.id.DialogBtnOk);
                            mDialogBtnOk.setTypeface(fontType);
                            if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                                mDialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                            else
                                mDialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                            mDialogBtnOk.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog2.cancel();
                                    hideBottomUIMenu();
                                }
                            });

                            dialog2.setView(view2);
                            dialog2.show();
                        }
                    }
                });



                dialog.setView(view);
                dialog.show();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up a resource id by field name through reflection on a generated R class, such as
     * "Quiet" in R.string. The fields are static, so the object passed to getInt is ignored. Any
     * failure, including an unknown name, prints the stack trace and returns -1.
     */
    private int getResourceId(String name, Class<?> cls) {
        try {
            Field idField = cls.getDeclaredField(name);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Stamps the selected entry with the current Unix time in seconds and writes it to the local
     * store. The server merge in onCallbackDynamoDBService compares these stamps, so the newer
     * copy wins. The int cast holds seconds up to 2,147,483,647.
     */
    private void saveCustomization() {

        Calendar mCalendar = Calendar.getInstance();
        int TimeInterval = (int) (mCalendar.getTime().getTime() / 1000);
        listCustomization.get(iSelected).setTimeInterval(TimeInterval);

        customizationOperator.update(listCustomization.get(iSelected));
    }

    /**
     * The pivot coordinates are in pixels relative to the wand view's own top-left, which centres
     * the spin on the auto image. They are read from view positions only once; before layout, getX
     * and getWidth return 0, and the cached animation keeps whatever pivot was read. One turn
     * takes 1500 ms and repeats until clearAnimation.
     */
    private void initAnimationForSoundRange() {
        if (animationSet == null) {

            // rotate the magic wand around the centre of the auto image
            float radius = ImgSRAuto.getX() + ImgSRAuto.getWidth() / 2 - ImgSRMagicWand.getX();
            float radius2 = ImgSRAuto.getY() + ImgSRAuto.getHeight() / 2 - ImgSRMagicWand.getY();

            RotateAnimation rotate = new RotateAnimation(0, 360, radius, radius2);
            rotate.setDuration(1500);
            rotate.setRepeatCount(Animation.INFINITE);

            animationSet = new AnimationSet(false);
            animationSet.addAnimation(rotate);
        }
    }

    /**
     * Builds the manual chooser from listCustomization in list order, with the same icon rules as
     * getData. A tap hides the card and selects that position. Unlike a grid tap, it does not save
     * the outgoing mode first.
     */
    private void initChooseAMode() {
        listChooseAModes = new ArrayList<>();
        for (int i = 0; i < listCustomization.size(); i++) {
            ModesModeItem item = new ModesModeItem();
            item.setImageId(getResourceId(listCustomization.get(i).getIcon(), R.drawable.class));
            item.setName(listCustomization.get(i).getProfile_name());
            item.setImageId_select(getResourceId(listCustomization.get(i).getIcon() + "_check", R.drawable.class));
            listChooseAModes.add(item);
        }
        chooseAModeItemAdapter = new DuplicateItemAdapter(this, listChooseAModes, profileInfo.iLanguage);
        LVChooseAMode.setAdapter(chooseAModeItemAdapter);
        LVChooseAMode.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CardChooseAMode.setVisibility(View.GONE);
                iSelected = position;
                selectModeItem(iSelected);
            }
        });
    }

    /**
     * Chooses a mode by position. It needs a location permission and a fix cached by init. With no
     * fix, or no saved mode within range, it shows the manual chooser instead.
     */
    private void getLocation() {
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        bIsGetLocation = true;
        // The GPS fix wins over the network fix when both were cached.
        if (this.location_gps != null) {
            this.mLanitude = this.location_gps.getLatitude();
            this.mLongitude = this.location_gps.getLongitude();
        } else if (this.location_net != null) {
            this.mLanitude = this.location_net.getLatitude();
            this.mLongitude = this.location_net.getLongitude();
        } else {
            initChooseAMode();
            CardChooseAMode.setVisibility(View.VISIBLE);
            return;
        }


        // select the first mode saved within 1000 m of the current position
        float[] distance = new float[1];
        // distanceBetween writes the distance in metres into distance[0]. Only modes with both
        // coordinates non-zero are checked, and the first one in list order under 1000 m after
        // truncation wins, so 999.9 m still matches.
        boolean bSame = false;
        for (int i = 0; i < this.listCustomization.size(); i++) {
            if (listCustomization.get(i).getLocation_lat() != 0 && listCustomization.get(i).getLocation_lng() != 0) {
                Location.distanceBetween(mLanitude, mLongitude,
                        listCustomization.get(i).getLocation_lat(),
                        listCustomization.get(i).getLocation_lng(),
                        distance);
                if ((int) distance[0] < 1000) {
                    this.iSelected = i;
                    // The selection is posted to the message queue instead of run inline.
                    // iSelected is already set, so the posted call selects that mode.
                    new Handler().postDelayed(() -> selectModeItem(iSelected), 1);
                    bSame = true;
                    break;
                }
            }
        }
        if (!bSame) {
            initChooseAMode();
            CardChooseAMode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requests every slot from 0 to limit − 1 from the server when local modes exist, then reloads
     * locally right away. The results arrive later through onCallbackDynamoDBService, which
     * updates the store.
     */
    private void synchronizedDB() {
        if (listCustomization.size() > 0) {
            for (int i = 0; i < limit; i++) {
                mDynamoDBService.loadDataFromDynamoDB(3, profileInfo.strEmail, i);
            }
        }

        getData();
    }

    /**
     * Starts a server load for slots 0 to limit − 1 and resets the checklist, so
     * onCallbackDynamoDBService can tell which slots answered. When the local list holds exactly
     * limit rows, an extra request with index 100 is sent, and the callback's 100 branch only
     * refreshes location and volumes.
     */
    private void loadDynamoDBServer() {
        mCustomizationChecklist = new ArrayList<Boolean>();
        for (int i = 0; i < limit; i++) {
            mCustomizationChecklist.add(false);
            mDynamoDBService.loadDataFromDynamoDB(3, profileInfo.strEmail, i);
        }

        if (listCustomization.size() == limit)
            mDynamoDBService.loadDataFromDynamoDB(3, profileInfo.strEmail, 100);
    }

    /**
     * Handles general responses: arg2 carries the attribute, arg1 the type, and the payload bytes
     * sit under "RSP_DATA". Mode and volume messages of type 1 are ignored.
     */
    @Override
    protected void onCallbackGeneralService(Message msg) {
        byte eCMDAttract = (byte) msg.arg2;
        byte eCMDType = (byte) msg.arg1;
        byte[] data = msg.getData().getByteArray("RSP_DATA");

        Logg.logDebugDetail(TAG, "---onCallbackGeneralService---: 0x" + Integer.toHexString(eCMDType) + "; 0x" + Integer.toHexString(eCMDAttract));

        switch (eCMDAttract) {
            case CmdSet.CMD_GENERAL_PRODUCT_INFO_IDX:
                // product id
                int iProductId = Integer.valueOf(String.format("%02x%02x", data[1], data[0]));
                // The id is two bytes read little-endian as hex digits and then parsed as decimal:
                // data[0] 0x10 and data[1] 0x06 give "0610", which is 610. A changed id is stored
                // in preferences and changes the slot limit, so the list is reloaded and position
                // 0 is selected.
                if (profileInfo.iProductId != iProductId) {
                    profileInfo.iProductId = iProductId;
                    Log.v(TAG, "Product Id = " + profileInfo.iProductId);
                    SharedPreferences sp = getSharedPreferences("mHearInfo", MODE_PRIVATE);
                    SharedPreferences.Editor edit = sp.edit();
                    edit.putInt("ProductID", profileInfo.iProductId);
                    edit.apply();

                    if (profileInfo.iProductId == 610) {
                        limit = USER_MODE_SIZE_MIN;
                    } else if (profileInfo.iProductId == 630) {
                        limit = USER_MODE_SIZE_MIDDLE;
                    } else
                        limit = USER_MODE_SIZE_MAX;
                    getData();
                    gridView.invalidateViews();
                    resetGridViewWidth();
                    iSelected = 0;
                    selectModeItem(iSelected);
                }

                break;
            case CmdSet.CMD_GENERAL_MODE_IDX:
                // current mode
                if (eCMDType != 1) {
                    int iCurrentMode = data[0];
                    // Device mode 0 selects the second-last position and mode 1 the last. Any
                    // other value reselects the current position, which re-sends it to the device.
                    switch (iCurrentMode) {
                        case 0:
                            iCurrentMode = listModes.size() - 2;
                            break;
                        case 1:
                            iCurrentMode = listModes.size() - 1;
                            break;
                        default:
                            iCurrentMode = profileInfo.iCurrentMode;
                            break;
                    }
                    selectModeItem(iCurrentMode);
                }
                break;
            case CmdSet.CMD_GENERAL_VOLUME_IDX:
                // volume
                if (eCMDType != 1) {
                    // In bound mode the lower of the two 1-based volumes sets the shared slider,
                    // so data 5 and 9 give progress 4. In separate mode each arc moves to its
                    // device value minus 1.
                    if (bVolumeBild) {
                        //binder
                        final int iMinVolume = 1;
                        if (data[0] <= data[1]) {
                            LineBarBlindVolume.setProgress(data[0] - iMinVolume);
                        } else if (data[0] > data[1]) {
                            LineBarBlindVolume.setProgress(data[1] - iMinVolume);
                        }
                    } else {
                        //Separeted
                        SliderBarLVolume.setProgress(data[0] - 1);
                        SliderBarRVolume.setProgress(data[1] - 1);

                    }
                }
                break;
        }
    }

    @Override
    protected void onCallbackOTAService(Message msg) {

    }

    /**
     * Handles link-state, firmware-version and battery responses from the service.
     */
    @Override
    protected void onCallbackMiscService(Message msg) {
        int cmd = msg.arg1;
        byte[] data = msg.getData().getByteArray("RSP_DATA");
        switch (cmd) {
            case BLEService.RSP_MISC_ID_CONNECTTION:
                switch (msg.arg2) {
                    case BLEService.BLE_STATE_DISCONNECTED:
                        ImgvHeadphone.setVisibility(View.INVISIBLE);
                        TVBattaryPercent.setText("");
                        BatteryView.setBatteryElectricity(0);
                        break;
                    // On connect it asks for product info and battery level, then re-sends the
                    // current mode with the same index mapping as selectModeItem. This needs
                    // profileInfo.iCurrentMode to be a valid index into listCustomization.
                    case BLEService.BLE_STATE_CONNECTED:
                        ImgvHeadphone.setVisibility(View.VISIBLE);
                        getProductInfo();
                        getBatteryCapacity();

                        Customization customization = listCustomization.get(profileInfo.iCurrentMode);
                        Logg.logError(TAG, "BLE_STATE_CONNECTED = " + customization.getMode_idx() + "//" + profileInfo.iCurrentMode);
                        switch (customization.getMode_idx()) {
                            case 0:
                                selectMode(1);
                                break;
                            case 1:
                                selectMode(0);
                                break;
                            default:
                                selectMode(4);
                                break;
                        }
                        break;

                }
                break;
            // Each firmware-version response runs the asset comparison and may open the update
            // dialog.
            case BLEService.RSP_MISC_ID_FW_VERSION:
                checkFirmwareUpdate();

                break;
            case BLEService.RSP_MISC_ID_BATTERY:
                // The byte is shown as a percentage and stored in profileInfo.iBattery, which
                // gates the firmware update at above 20.
                int get_battery_capacity = data[0];
                TVBattaryPercent.setText(get_battery_capacity + "%");
                BatteryView.setBatteryElectricity(get_battery_capacity);
                profileInfo.iBattery = get_battery_capacity;
                break;
        }
    }

    /**
     * Runs when the service connection is ready. It mirrors the link state, reconnecting when
     * disconnected, and starts the server load. It then either shows the coach on first entry or
     * picks a mode. Picking depends on network: when online, an enabled location provider leads to
     * getLocation unless one already ran, otherwise to the chooser. When offline, a msg46 dialog
     * offers the same choice.
     */
    @Override
    protected void onConnectionService() {

        Logg.logDebugDetail(TAG, "**************User email: " + profileInfo.strEmail + "***********Address: " + profileInfo.strMac_address);

        switch (mBLEManageService.getBLEConnectionState()) {
            case BLEService.BLE_STATE_CONNECTED:
                // connected
                ImgvHeadphone.setVisibility(View.VISIBLE);
                getProductInfo();
                getBatteryCapacity();
                break;

            case BLEService.BLE_STATE_DISCONNECTED:
                // disconnected: reconnect to the saved device
                ImgvHeadphone.setVisibility(View.INVISIBLE);
                mBLEManageService.setBLEConnectionV2(profileInfo.strMac_address);
                break;
        }

        // The server answers to this load drive the end-of-batch refresh in
        // onCallbackDynamoDBService.
        loadDynamoDBServer();

        if (profileInfo.bFirstInMain) {
            showCoachMark(iCoachNum);
        } else {
            if (isNetworkConnected()) {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                        locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    if (!bIsGetLocation) {
                        CardChooseAMode.setVisibility(View.GONE);
                        getLocation();
                    }
                } else {
                    initChooseAMode();
                    CardChooseAMode.setVisibility(View.VISIBLE);
                }
            } else {

                final AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(MainActivity.this, R.style.theme_dialog);
                final AlertDialog dialog = mAlertDialog.create();
                View view = LayoutInflater.from(MainActivity.this).inflate(R.layout.layout_alert_dialog_two_btn, null);

                TextView mDialogNewFW = view.findViewById(R.id.DialogTVMessage);
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (dm.heightPixels / 5));
                mDialogNewFW.setLayoutParams(param);
                mDialogNewFW.setTypeface(fontType);
                mDialogNewFW.setText(R.string.msg46);

                Button mDialogBtnNo = view.findViewById(R.id.DialogBtnNo);
                mDialogBtnNo.setTypeface(fontType);
                if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                    mDialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                else
                    mDialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                // No goes straight to the chooser.
                mDialogBtnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        hideBottomUIMenu();
                        dialog.cancel();
                        hideBottomUIMenu();
                        initChooseAMode();
                        CardChooseAMode.setVisibility(View.VISIBLE);
                    }
                });

                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Button mDialogBtnYes = view.findViewById(R.id.DialogBtnYes);
                mDialogBtnYes.setTypeface(fontType);
                if (profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
                    mDialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
                else
                    mDialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
                // Yes re-checks the providers at tap time, using the manager fetched above.
                mDialogBtnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        hideBottomUIMenu();


                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            CardChooseAMode.setVisibility(View.GONE);
                            getLocation();
                        } else {
                            initChooseAMode();
                            CardChooseAMode.setVisibility(View.VISIBLE);
                        }

                    }
                });

                dialog.setView(view);
                dialog.show();
            }
        }

    }

    /**
     * Merges server rows into the local store one message at a time. Code 0x10 carries a
     * Customization row and 0x12 carries an Integer mode index. A row or index equal to limit − 1
     * ends the batch: unanswered slots are re-saved from local rows, the lists reloaded, and the
     * location pick and volume display refreshed.
     */
    @Override
    protected void onCallbackDynamoDBService(Message msg) {

        Serializable object = msg.getData().getSerializable("DataTransferService");

        if (msg.what == 3) { // Customization
            if (msg.arg1 == 0x00000010) { // Load data from dynamoDB

                Customization customization_local;
                Customization customization = (Customization) object;
                // The row's mode index must be below limit, or set throws. A repeated index just
                // sets its flag to true again.
                this.mCustomizationChecklist.set(customization.getMode_idx(), true);

                for (int i = 0; i < this.listCustomization.size(); i++) {
                    customization_local = listCustomization.get(i);
                    if (customization_local.getMode_idx() == customization.getMode_idx()) {

                        Logg.logDebugDetail(TAG, "Replace custom: " + customization.getMode_idx() +
                                "\nServer TimeInterval: " + customization.getTimeInterval() +
                                " Local TimeInterval: " + customization_local.getTimeInterval());

                        // keep the newer of the server and local copies
                        if (customization_local.getTimeInterval() < customization.getTimeInterval()) {
                            customizationOperator.update(customization);
                        } else if (customization_local.getTimeInterval() > customization.getTimeInterval()) {
                            customizationOperator.update(customization_local);
                        }
                        // Equal stamps leave both copies alone. In every case this return skips
                        // insertion and the end-of-batch work, so a matched row at limit − 1 does
                        // not trigger the refresh.
                        return;
                    }
                }

                Logg.logDebugDetail(TAG, "Add custom mode: " + customization.getMode_idx() + "/ TimeInterval: " + customization.getTimeInterval());
                // A server row with no local match is inserted as received.
                customizationOperator.insert(customization);

                // End of batch: for every slot the server did not return, the matching local row
                // is written again through update.
                if (customization.getMode_idx() == limit - 1) {
                    for (int i = 0; i < this.limit; i++) {
                        if (!this.mCustomizationChecklist.get(i)) {
                            for (Customization custom : listCustomization) {
                                if (custom.getMode_idx() == (i)) {
                                    customizationOperator.update(custom);
                                    break;
                                }
                            }
                        }
                    }


                    Logg.logDebugDetail(TAG, "Update UI");
                    // Reloads so the grid reflects the inserted and updated rows.
                    getData();
                    gridView.invalidateViews();
                    resetGridViewWidth();

                    // Once the coach has been seen, picks a mode by location and shows the current
                    // mode's volumes. Unlike the 0x12 and 100 branches, this one calls getLocation
                    // without checking bIsGetLocation.
                    if (!profileInfo.bFirstInMain) {
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            CardChooseAMode.setVisibility(View.GONE);
                            getLocation();
                        } else {
                            initChooseAMode();
                            CardChooseAMode.setVisibility(View.VISIBLE);
                        }

                        Customization customizationEnterMain = listCustomization.get(profileInfo.iCurrentMode);
                        SliderBarLVolume.setProgress(customizationEnterMain.getVolume_l());
                        SliderBarRVolume.setProgress(customizationEnterMain.getVolume_r());
                    }
                }


            } else if (msg.arg1 == 0x00000012) {
                // The index arrives boxed, under the same key as the row.
                int get_mode_idx = (Integer) msg.getData().getSerializable("DataTransferService");
                if (get_mode_idx == limit - 1) {
                    for (int i = 0; i < this.limit; i++) {
                        if (!this.mCustomizationChecklist.get(i)) {
                            for (Customization custom : listCustomization) {
                                if (custom.getMode_idx() == (i)) {
                                    customizationOperator.update(custom);
                                    break;
                                }
                            }
                        }
                    }
                    Logg.logDebugDetail(TAG, "Update UI");
                    getData();
                    gridView.invalidateViews();
                    resetGridViewWidth();

                    if (!profileInfo.bFirstInMain) {
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            if (!bIsGetLocation) {
                                CardChooseAMode.setVisibility(View.GONE);
                                getLocation();
                            }
                        } else {
                            initChooseAMode();
                            CardChooseAMode.setVisibility(View.VISIBLE);
                        }

                        Customization customizationEnterMain = listCustomization.get(profileInfo.iCurrentMode);
                        SliderBarLVolume.setProgress(customizationEnterMain.getVolume_l());
                        SliderBarRVolume.setProgress(customizationEnterMain.getVolume_r());
                    }
                } else if (get_mode_idx == 100) {
                    if (!profileInfo.bFirstInMain) {
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            if (!bIsGetLocation) {
                                CardChooseAMode.setVisibility(View.GONE);
                                getLocation();
                            }
                        } else {
                            initChooseAMode();
                            CardChooseAMode.setVisibility(View.VISIBLE);
                        }

                        Customization customizationEnterMain = listCustomization.get(profileInfo.iCurrentMode);
                        SliderBarLVolume.setProgress(customizationEnterMain.getVolume_l());
                        SliderBarRVolume.setProgress(customizationEnterMain.getVolume_r());
                    }
                }
            }
        }

    }

    /**
     * Noise slider listener: each move swaps the preview frame, and release sends the level.
     */
    private LineSliderBar.OnProgressChangeListener LineBarNoiseOnProgressChangeListener = new LineSliderBar.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(LineSliderBar seekBar, int progress, boolean fromUser) {
            // progress indexes arrImgNoiseReduction directly, so it must stay within 0 to 12.
            ImgvNoiseReduction.setImageResource(arrImgNoiseReduction[progress]);
            if (bEngineeringMode) {
                TVEngineeringNR.setText(String.valueOf(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(LineSliderBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(LineSliderBar seekBar) {
            writeNoiseReduction(seekBar.getProgress());
        }
    };

    /**
     * Frequency slider listener: both thumbs report here, and release sends bass and treble
     * together.
     */
    private LineSliderForFreqAdj.OnProgressChangeListener LineBarFreqOnProgressChangeListener = new LineSliderForFreqAdj.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(LineSliderForFreqAdj seekBar, int progress, boolean fromUser) {
            if (bEngineeringMode) {
                TVEngineeringFRBass.setText(String.valueOf(seekBar.getProgress()));
                TVEngineeringFRTrable.setText(String.valueOf(seekBar.getProgress2()));
            }
        }

        @Override
        public void onStartTrackingTouch(LineSliderForFreqAdj seekBar) {

        }

        @Override
        public void onStopTrackingTouch(LineSliderForFreqAdj seekBar) {
            writeFreqAdjust(seekBar.getProgress(), seekBar.getProgress2());
        }
    };

    /**
     * Left arc listener: moves only refresh the debug text, copying into the entry in engineering
     * mode. Release copies the value into the entry, sends both volumes and counts a left change
     * with setCountingVol(true).
     */
    private ArcSliderBar.OnProgressChangeListener LeftSliderOnProgressChangeListener = new ArcSliderBar.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(ArcSliderBar seekBar, int progress, boolean fromUser) {
            if (bEngineeringMode) {
                listCustomization.get(iSelected).setVolume_l(SliderBarLVolume.getProgress());
                getEngineeringMsg(listCustomization.get(iSelected));
            }

        }

        @Override
        public void onStartTrackingTouch(ArcSliderBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(ArcSliderBar seekBar) {
            listCustomization.get(iSelected).setVolume_l(SliderBarLVolume.getProgress());
            writeVol(SliderBarLVolume.getProgress(), SliderBarRVolume.getProgress());
            setCountingVol(true);
        }
    };

    /**
     * Right arc listener, the same as the left one except it calls setCountingVol(false).
     */
    private ArcSliderBar.OnProgressChangeListener RightSliderOnProgressChangeListener = new ArcSliderBar.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(ArcSliderBar seekBar, int progress, boolean fromUser) {
            if (bEngineeringMode) {
                listCustomization.get(iSelected).setVolume_r(SliderBarRVolume.getProgress());
                getEngineeringMsg(listCustomization.get(iSelected));
            }
        }

        @Override
        public void onStartTrackingTouch(ArcSliderBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(ArcSliderBar seekBar) {
            listCustomization.get(iSelected).setVolume_r(SliderBarRVolume.getProgress());
            writeVol(SliderBarLVolume.getProgress(), SliderBarRVolume.getProgress());
            setCountingVol(false);
        }
    };

    /**
     * Shared-slider listener, used in bound mode.
     */
    private LineSliderBar.OnProgressChangeListener LineBarBlindOnProgressChangeListener = new LineSliderBar.OnProgressChangeListener() {
        @Override
        public void onProgressChanged(LineSliderBar seekBar, int progress, boolean fromUser) {
            // move both sides together, keeping their difference
            if (SliderBarLVolume.getProgress() < SliderBarRVolume.getProgress()) {
                SliderBarLVolume.setProgress(progress);
                // With max 14 and a shared range of 9, progress 4 sets left to 4 and right to 14 −
                // 9 + 4 = 9, keeping the gap of 5.
                int newRVolume = SliderBarRVolume.getMaxValue() - LineBarBlindVolume.getMaxValue() + progress;
                SliderBarRVolume.setProgress(newRVolume);

            } else if (SliderBarLVolume.getProgress() > SliderBarRVolume.getProgress()) {
                SliderBarRVolume.setProgress(progress);
                int newLVolume = SliderBarLVolume.getMaxValue() - LineBarBlindVolume.getMaxValue() + progress;
                SliderBarLVolume.setProgress(newLVolume);

            } else {
                SliderBarLVolume.setProgress(progress);
                SliderBarRVolume.setProgress(progress);
            }

        }

        @Override
        public void onStartTrackingTouch(LineSliderBar seekBar) {

        }

        // Release copies both arcs into the entry and sends them. Unlike the arcs, it does not
        // call setCountingVol.
        @Override
        public void onStopTrackingTouch(LineSliderBar seekBar) {
            listCustomization.get(iSelected).setVolume_l(SliderBarLVolume.getProgress());
            listCustomization.get(iSelected).setVolume_r(SliderBarRVolume.getProgress());
            writeVol(SliderBarLVolume.getProgress(), SliderBarRVolume.getProgress());
        }
    };

}
