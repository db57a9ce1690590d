/*
 * Lets the user fine-tune a hearing mode passed in through the launching intent, then stores it
 * and returns to a modes list or the main screen. Three overlay cards edit left and right volume,
 * either separately or bound together, plus noise reduction and bass/treble. Each slider release
 * sends the new value at once through inherited write methods, while a card's save button copies
 * the value into the Customization object and its cancel or reset sends the snapshot taken when
 * the card opened. A location toggle reads a cached fix; on save, that fix is compared with the
 * stored modes and, if one lies within 1000 meters, the user may move that location over to this
 * mode. onStart chooses between a first-visit coach overlay and an engineering overlay from
 * profileInfo flags, and volume replies from the general service move the sliders to the reported
 * values.
 */
package com.velveza.ald1704;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.mApplication;
import com.quatetia.Logg;
import com.welritro.ArcSliderBar;
import com.welritro.LineSliderBar;
import com.welritro.LineSliderForFreqAdj;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.services.CmdSet;
import com.velveza.ald1704.selfTesting.SelfTestingParameters;
import com.galdeno.Customization;
import com.galdeno.CustomizationOperator;
import com.galdeno.SelfTestingOperator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The activity is its own click listener, so every registered button goes through the single
 * onClick switch, which is keyed by view id.
 */
public class ModeSetting2Activity extends ServiceActivity implements View.OnClickListener
{
    private static final String TAG = "ModeSetting2Activity";

    /**
     * Last known fixes, read once in initLocation. Both stay null when no provider is enabled or
     * no location permission is granted, and getLocation prefers location_gps over location_net.
     */
    private Location location_gps;
    private Location location_net;

    private TextView TVTitle;
    private ImageButton IBtnTitleBack;
    private ImageButton IBtnTitleCancel;

    private TextView TVMSet2Headline;
    private TextView TVModeName;
    private ImageView ImgvModeImg;
    private TextView TVVolume;
    private TextView TVFrequencyAdj;
    private TextView TVNoise;
    private TextView TVLocation;
    private TextView TVMSet2Note;

    private Button BtnSaveMode;

    private ImageButton ImgBtnVolume;
    private ImageButton ImgvBtnFrequency;
    private ImageButton ImgvBtnNoise;
    private ImageButton ImgvBtnLocation;

    private ConstraintLayout CardVolume;
    private TextView TVCardVolumeTitle;
    private ImageButton ImgBtnCardVolumeCancle;
    private ImageButton ImgBtnVolumeBindSW;
    private ImageButton ImgBtnVolumeReset;
    private TextView TVVolumeL;
    private TextView TVVolumeR;
    private Button BtnCardVolumeSave;
    private ArcSliderBar SliderBarLVolume;
    private ArcSliderBar SliderBarRVolume;
    private LineSliderBar LineBarBlindVolume;
    private ConstraintLayout ConLayoutBlindVolume;

    private ConstraintLayout CardNoiseReduction;
    private TextView TVCardNoiseTitle;
    private TextView TVLessNoisy;
    private TextView TVMoreNoisy;
    private Button BtnCardNoiseSave;
    private ImageButton ImgBtnCardNoiseCancel;
    private ImageButton ImgBtnNoieseReset;
    private ImageView ImgvNoiseReduction;
    private LineSliderBar LineBarNoise;

    private ConstraintLayout CardFrequencyAdj;
    private TextView TVCardFreqAdjTitle;
    private TextView TVFreqAdjBass;
    private TextView TVFreqAdjTreble;

    private ImageButton ImgBtnCardFreqAdjCancel;
    private ImageButton ImgBtnFreqAdjReset;
    private LineSliderForFreqAdj LineBarFreqAdj;
    private Button BtnCardFreqAdjSave;

    private Group GropCoachMark;
    private LinearLayout LLayoutMask;
    private Button BtnCoachOK;

    private ImageView ImgCoachArrowVolume;
    private ImageView ImgCoachArrowNoise;
    private ImageView ImgCoachArrowFrequency;
    private ImageView ImgCoachArrowLocation;

    private TextView TVCoachVolume;
    private TextView TVCoachNoise;
    private TextView TVCoachFrequency;
    private TextView TVCoachLocation;

    private ImageView ImgvEngineering;
    private TextView TVEngineeringMsg;
    private TextView TVEngineeringNR;       //NR
    private TextView TVEngineeringFRBass;   //FR BASS
    private TextView TVEngineeringFRTrable; //FR TRABLE
    private TextView TVEngineeringVolL;     //VOL L
    private TextView TVEngineeringVolR;     //VOL R

    /**
     * Value of "ACTIVITY_TAG" from the launch intent; it is compared with Common constants to
     * choose where the confirmed cancel and saveTheMode navigate.
     */
    private int iActivityTag;
    /**
     * Shared object from the application. Its arrFraction_Left and arrFraction_Right lists are
     * cleared whenever this screen leaves through a confirmed cancel or a save.
     */
    private SelfTestingParameters selfTestingParameters;

    /**
     * Chosen in setFont and reused for every dialog's texts, so setFont must run before any dialog
     * is built. In the third language branch it ends up holding the bold face.
     */
    private Typeface fontType;
    /**
     * Arc positions captured when the volume card opens; that card's cancel and reset restore both
     * arcs to them.
     */
    int iBeforeVolumeL = 0;
    int iBeforeVolumeR = 0;
    /**
     * One preview frame per noise-reduction step, indexed directly by the LineBarNoise progress.
     * That progress must therefore stay within 0 to 12, or the lookup throws
     * ArrayIndexOutOfBoundsException.
     */
    int[] arrImgNoiseReduction = {R.drawable.noise_01,R.drawable.noise_02,R.drawable.noise_03,
                                  R.drawable.noise_04,R.drawable.noise_05,R.drawable.noise_06,
                                  R.drawable.noise_07,R.drawable.noise_08,R.drawable.noise_09,
                                  R.drawable.noise_10,R.drawable.noise_11,R.drawable.noise_12,
                                  R.drawable.noise_13};
    /**
     * Noise bar position captured when the noise card opens; that card's cancel and reset use it.
     */
    int iBeforeNoiseReduction  = 0;
    /**
     * Bass and treble thumb positions captured when the frequency card opens; that card's cancel
     * and reset use them.
     */
    int iBass, iTreble;

    private CustomizationOperator customizationOperator;
    private SelfTestingOperator selfTestingOperator;

    private LocationManager locationManager = null;
    /**
     * Coordinates filled by getLocation. The save paths treat a value of 0 in either coordinate as
     * having no fix, so in that case the mode keeps whatever location it already had.
     */
    private double currentLanitude = 0;
    private double currentLongitude= 0;
    /**
     * Origin of the nearby-mode search. getLocation always sets this pair together with the
     * current pair, so the two hold the same values.
     */
    private double searchLanitude = 0;
    private double searchLongitude= 0;

    /**
     * Single-element output array reused by Location.distanceBetween, which writes the distance in
     * meters to index 0.
     */
    private float[] distance = new float[1];

    private StringBuilder address = new StringBuilder();

    /**
     * Stored modes for profileInfo.strEmail, in the order getAllTimeIntervalSort returns them. The
     * save path searches this list for a mode with a nearby location.
     */
    private List<Customization> listCustomization;

    /**
     * Index in listCustomization of the mode found within 1000 meters. It stays -1 until a search
     * matches and is read only after a match.
     */
    private int modeIdx = -1;
    /**
     * Name and icon of the matched nearby mode, shown in both location dialogs.
     */
    private String hasRecordName;
    private String hasRecordImg;

    /**
     * Whether the user has switched location on for this save. It is separate from
     * bLocationEnable, which records whether location could be used at all.
     */
    private boolean bLocationOn = false;
    /**
     * Current coach-mark step: 0 shows the overlay, and 1 hides it and records that the screen has
     * been seen.
     */
    private int iCoachNum = 0;

    /**
     * Reused buffer for the engineering text; each getEngineeringMsg call empties it before
     * appending.
     */
    private StringBuilder strEngineeringMsg = new StringBuilder();
    /**
     * Set in onStart. While true, the slider listeners mirror every change into the engineering
     * number labels.
     */
    private boolean bEngineeringMode = false;

    /**
     * Mode being edited, taken from the intent. The cards and location steps write into it, and
     * saveTheMode inserts it as a new record.
     */
    private Customization customization = null;

    /**
     * Whether left and right volume move together through LineBarBlindVolume. It is read from the
     * mode's volume_bind when the volume card opens and is flipped by the bind switch.
     */
    private boolean bVolumeBild = false;
    /**
     * Result of the network and provider check in init. Coach step 1 uses it to restore the
     * location button after step 0 forced that button on.
     */
    private boolean bLocationEnable = false;
    private boolean bSaveTheMode = false;   //guards against saving the mode more than once
    /**
     * The call order matters. Views must be found before init, the listeners and the fonts touch
     * them, and init must fill profileInfo before setFont reads its language. The coach views are
     * hidden here so that onStart can show them only on a first visit. The launch intent must
     * carry extras holding a "Customization" serializable and an "ACTIVITY_TAG" int; without
     * extras, bundle is null and the first lookup throws.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mode_setting2);

        Bundle bundle = getIntent().getExtras();
        customization = (Customization)bundle.getSerializable("Customization");
        iActivityTag = bundle.getInt("ACTIVITY_TAG");

        // Every later step dereferences these fields, so this call must come first.
        findViewId();

        init();
        setOnListener();
        setFont();

        // The stored mode list has to be loaded before any save, because the nearby-location
        // search walks it.
        initDatabase();
        // Location fixes are cached here once. Switching location on later only reads this cache
        // and does not request a new fix.
        initLocation();

        initCoachMark();
    }

    /**
     * Runs each time the screen returns to the foreground, so the overlay state is decided again
     * every time. The first-visit flag is cleared at coach step 1, and every later start takes the
     * engineering branch.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // iCoachNum is 0 after init, so a first visit opens the coach overlay at its first step.
        if(profileInfo.bFirstInModeSetting) {
            showCoachMark(iCoachNum);
        }else{
            // The engineering overlay shows the mode's stored values plus live slider numbers. The
            // flag set here is what lets the listeners update those numbers.
            if(profileInfo.bEngineering) {
                bEngineeringMode = true;
                ImgvEngineering.setVisibility(TextView.VISIBLE);
                TVEngineeringMsg.setVisibility(TextView.VISIBLE);
                TVEngineeringNR.setVisibility(TextView.VISIBLE);
                TVEngineeringFRBass.setVisibility(TextView.VISIBLE);
                TVEngineeringFRTrable.setVisibility(TextView.VISIBLE);
                TVEngineeringVolL.setVisibility(TextView.VISIBLE);
                TVEngineeringVolR.setVisibility(TextView.VISIBLE);

                // Sets the mode image, the volume and frequency controls and the note to half
                // opacity while the engineering text is shown; the else branch sets them back to
                // full opacity.
                setLayoutAlpha(0.5f);
                getEngineeringMsg();
            }else{
                bEngineeringMode = false;
                ImgvEngineering.setVisibility(TextView.INVISIBLE);
                TVEngineeringMsg.setVisibility(TextView.INVISIBLE);
                TVEngineeringNR.setVisibility(TextView.INVISIBLE);
                TVEngineeringFRBass.setVisibility(TextView.INVISIBLE);
                TVEngineeringFRTrable.setVisibility(TextView.INVISIBLE);
                TVEngineeringVolL.setVisibility(TextView.INVISIBLE);
                TVEngineeringVolR.setVisibility(TextView.INVISIBLE);

                setLayoutAlpha(1.0f);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Binds every field to its view in the layout or in the included cards. findViewById returns
     * null for an id it cannot find, and the first use of that field would then throw.
     */
    private void findViewId(){
        //TextView
        TVTitle = findViewById(R.id.TVTitle);

        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);

        TVMSet2Headline = findViewById(R.id.TVMSet2Headline);
        TVModeName = findViewById(R.id.TVModeName);
        ImgvModeImg = findViewById(R.id.ImgvModeImg);
        TVVolume = findViewById(R.id.TVVolume);
        TVNoise = findViewById(R.id.TVNoise);
        TVFrequencyAdj = findViewById(R.id.TVFrequencyAdj);
        TVLocation = findViewById(R.id.TVLocation);
        ImgBtnVolume = findViewById(R.id.ImgBtnVolume);
        ImgvBtnNoise = findViewById(R.id.ImgvBtnNoise);
        ImgvBtnFrequency = findViewById(R.id.ImgvBtnFrequency);
        ImgvBtnLocation = findViewById(R.id.ImgvBtnLocation);
        TVMSet2Note = findViewById(R.id.TVMSet2Note);

        BtnSaveMode = findViewById(R.id.BtnSaveMode);

        CardVolume = findViewById(R.id.include_card_volume);
        ConLayoutBlindVolume = findViewById(R.id.ConLayoutBlindVolume);
        TVCardVolumeTitle = findViewById(R.id.TVCardVolumeTitle);
        ImgBtnCardVolumeCancle = findViewById(R.id.ImgBtnCardVolumeCancle);
        ImgBtnVolumeBindSW = findViewById(R.id.ImgBtnVolumeBindSW);
        ImgBtnVolumeReset = findViewById(R.id.ImgBtnVolumeReset);
        SliderBarLVolume = findViewById(R.id.SliderBarLeftVolume);
        SliderBarRVolume = findViewById(R.id.SliderBarRightVolume);
        LineBarBlindVolume = findViewById(R.id.LineBarBlindVolume);
        TVVolumeL = findViewById(R.id.TVVolumeL);
        TVVolumeR = findViewById(R.id.TVVolumeR);
        BtnCardVolumeSave = findViewById(R.id.BtnCardVolumeSave);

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

        GropCoachMark = findViewById(R.id.GropCoachMark);
        LLayoutMask = findViewById(R.id.LLayoutMask);
        BtnCoachOK = findViewById(R.id.BtnCoachOK);

        ImgCoachArrowVolume = findViewById(R.id.ImgCoachArrowVolume);
        ImgCoachArrowNoise = findViewById(R.id.ImgCoachArrowNoise);
        ImgCoachArrowFrequency = findViewById(R.id.ImgCoachArrowFrequency);
        ImgCoachArrowLocation = findViewById(R.id.ImgCoachArrowLocation);

        TVCoachVolume = findViewById(R.id.TVCoachVolume);
        TVCoachNoise = findViewById(R.id.TVCoachNoise);
        TVCoachFrequency = findViewById(R.id.TVCoachFrequency);
        TVCoachLocation = findViewById(R.id.TVCoachLocation);

        ImgvEngineering = findViewById(R.id.ImgvEngineering);
        TVEngineeringMsg = findViewById(R.id.TVEngineeringMsg);
        TVEngineeringNR = findViewById(R.id.TVEngineeringNR);
        TVEngineeringFRBass = findViewById(R.id.TVEngineeringFRBass);
        TVEngineeringFRTrable = findViewById(R.id.TVEngineeringFRTrable);
        TVEngineeringVolL = findViewById(R.id.TVEngineeringVolL);
        TVEngineeringVolR = findViewById(R.id.TVEngineeringVolR);
    }

    /**
     * Loads the shared state from the application object and fills the screen from the incoming
     * mode: name, icon, slider positions, location availability and engineering numbers.
     */
    private void init(){

        application = (mApplication)this.getApplication();
        profileInfo = application.getProfileInfo();
        selfTestingParameters = application.getSelfTestingParameters();
        // The shared self-testing parameters get the application context, which outlives this activity.
        selfTestingParameters.ctx = getApplicationContext();

        TVTitle.setTextColor(Color.argb(255,255,255,255));
        TVTitle.setText(getString(R.string.ModeSetting));

        IBtnTitleBack.setImageResource(R.drawable.icon_back);
        IBtnTitleCancel.setImageResource(R.drawable.icon_cancel);

        TVModeName.setText(customization.getProfile_name());
        // The icon drawable is found by reflection as the mode's icon name plus "_mode". For
        // example, icon "x" looks up R.drawable.x_mode, and an unknown name makes getResourceId
        // return -1.
        ImgvModeImg.setImageResource(getResourceId(customization.getIcon()+"_mode",R.drawable.class));

        // The location button is usable only with an active network connection and at least one of
        // the GPS or network providers enabled. Otherwise it is disabled and drawn at alpha 100
        // out of 255.
        LocationManager status = (LocationManager) (this.getSystemService(Context.LOCATION_SERVICE));
        if (isNetworkConnected() && status != null && (status.isProviderEnabled(LocationManager.GPS_PROVIDER) || status.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            ImgvBtnLocation.setEnabled(true);
            ImgvBtnLocation.setImageAlpha(255);
            bLocationEnable = true;
        }else{
            ImgvBtnLocation.setEnabled(false);
            ImgvBtnLocation.setImageAlpha(100);
            bLocationEnable = false;
        }

        // These positions are set before any listener is attached, so the initial values never
        // reach the listeners or writeVol.
        SliderBarLVolume.setProgress(customization.getVolume_l());
        SliderBarRVolume.setProgress(customization.getVolume_r());

        SliderBarLVolume.setOnProgressChangeListener(LeftSliderOnProgressChangeListener);
        SliderBarRVolume.setOnProgressChangeListener(RightSliderOnProgressChangeListener);

        // The bound-volume bar gets its maximum and position only when bound mode is switched on
        // in changeValumeChannel.
        LineBarBlindVolume.setOnProgressChangeListener(LineBarRLBlindOnProgressChangeListener);

        LineBarNoise.setProgress(customization.getNoise_reduction());
        LineBarNoise.setOnProgressChangeListener(LineBarNoiseOnProgressChangeListener);

        // A single two-thumb bar holds bass as progress and treble as progress2, and the same
        // listener object is attached for both thumbs.
        LineBarFreqAdj.setProgress(customization.getFrequency_adj_bass());
        LineBarFreqAdj.setProgress2(customization.getFrequency_adj_treble());
        LineBarFreqAdj.setOnProgressChangeListener(LineBarFreqOnProgressChangeListener);
        LineBarFreqAdj.setOnProgressChangeListener2(LineBarFreqOnProgressChangeListener);

        BtnCoachOK.setOnClickListener(this);

        // The coach step starts again at 0 each time the screen is created.
        iCoachNum = 0;

        TVEngineeringNR.setText(String.valueOf(customization.getNoise_reduction()));
        TVEngineeringFRBass.setText(String.valueOf(customization.getFrequency_adj_bass()));
        TVEngineeringFRTrable.setText(String.valueOf(customization.getFrequency_adj_treble()));
        // The volume labels show progress plus one, so slider position 0 is displayed as 1. The
        // same offset is used in the arc listeners and in getEngineeringMsg.
        TVEngineeringVolL.setText(String.valueOf((customization.getVolume_l()+1)));
        TVEngineeringVolR.setText(String.valueOf((customization.getVolume_r()+1)));

        // Cleared here so that saveTheMode can run once for this screen instance.
        bSaveTheMode = false;
    }

    /**
     * Routes every button of the main screen and the three cards to onClick; the coach OK button
     * is registered separately in init.
     */
    private void setOnListener(){
        IBtnTitleBack.setOnClickListener(this);
        IBtnTitleCancel.setOnClickListener(this);

        ImgBtnVolume.setOnClickListener(this);
        ImgvBtnNoise.setOnClickListener(this);
        ImgvBtnFrequency.setOnClickListener(this);
        ImgvBtnLocation.setOnClickListener(this);

        BtnSaveMode.setOnClickListener(this);

        //Card Volume setting listener
        ImgBtnCardVolumeCancle.setOnClickListener(this);
        ImgBtnVolumeBindSW.setOnClickListener(this);
        ImgBtnVolumeReset.setOnClickListener(this);
        BtnCardVolumeSave.setOnClickListener(this);

        //Card Noise setting listener
        ImgBtnCardNoiseCancel.setOnClickListener(this);
        ImgBtnNoieseReset.setOnClickListener(this);
        BtnCardNoiseSave.setOnClickListener(this);

        //Card Freq adj setting listener
        ImgBtnCardFreqAdjCancel.setOnClickListener(this);
        ImgBtnFreqAdjReset.setOnClickListener(this);
        BtnCardFreqAdjSave.setOnClickListener(this);
    }

    /**
     * Picks the typeface and text sizes from profileInfo.iLanguage. Values 0 and 1 use identical
     * sizes and differ only in the font file. Any other value uses a regular face for the note and
     * a bold face for the rest, with sizes that depend on screen density and the user's font
     * scale. The plain numbers passed to setTextSize are in scaled pixels.
     */
    private void setFont(){
        // Density and font scale are read up front but are only used in the third branch.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float fontScale = getResources().getConfiguration().fontScale;
        if(profileInfo.iLanguage == 0){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVMSet2Headline.setTypeface(fontType);
            TVModeName.setTypeface(fontType);
            TVVolume.setTypeface(fontType);
            TVNoise.setTypeface(fontType);
            TVFrequencyAdj.setTypeface(fontType);
            TVLocation.setTypeface(fontType);
            TVMSet2Note.setTypeface(fontType);
            BtnSaveMode.setTypeface(fontType);

            TVCardVolumeTitle.setTypeface(fontType);
            TVVolumeL.setTypeface(fontType);
            TVVolumeR.setTypeface(fontType);
            BtnCardVolumeSave.setTypeface(fontType);

            TVCardNoiseTitle.setTypeface(fontType);
            TVMoreNoisy.setTypeface(fontType);
            TVLessNoisy.setTypeface(fontType);
            BtnCardNoiseSave.setTypeface(fontType);

            TVCardFreqAdjTitle.setTypeface(fontType);
            TVFreqAdjBass.setTypeface(fontType);
            TVFreqAdjTreble.setTypeface(fontType);
            BtnCardFreqAdjSave.setTypeface(fontType);

            TVCoachVolume.setTypeface(fontType);
            TVCoachNoise.setTypeface(fontType);
            TVCoachFrequency.setTypeface(fontType);
            TVCoachLocation.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVMSet2Headline.setTextSize(16);
            TVModeName.setTextSize(16);
            TVVolume.setTextSize(18);
            TVNoise.setTextSize(18);
            TVFrequencyAdj.setTextSize(18);
            TVLocation.setTextSize(18);
            TVMSet2Note.setTextSize(16);
            BtnSaveMode.setTextSize(18);

            TVCardVolumeTitle.setTextSize(18);
            TVVolumeL.setTextSize(18);
            TVVolumeR.setTextSize(18);
            BtnCardVolumeSave.setTextSize(16);

            TVCardNoiseTitle.setTextSize(18);
            TVMoreNoisy.setTextSize(12);
            TVLessNoisy.setTextSize(12);
            BtnCardNoiseSave.setTextSize(16);

            TVCardFreqAdjTitle.setTextSize(18);
            TVFreqAdjBass.setTextSize(12);
            TVFreqAdjTreble.setTextSize(12);
            BtnCardFreqAdjSave.setTextSize(16);

            TVCoachVolume.setTextSize(18);
            TVCoachNoise.setTextSize(18);
            TVCoachFrequency.setTextSize(18);
            TVCoachLocation.setTextSize(18);
        }else if(profileInfo.iLanguage == 1){
            fontType = TypeFaceProvider.getTypeFace(this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVMSet2Headline.setTypeface(fontType);
            TVModeName.setTypeface(fontType);
            TVVolume.setTypeface(fontType);
            TVNoise.setTypeface(fontType);
            TVFrequencyAdj.setTypeface(fontType);
            TVLocation.setTypeface(fontType);
            TVMSet2Note.setTypeface(fontType);
            BtnSaveMode.setTypeface(fontType);

            TVCardVolumeTitle.setTypeface(fontType);
            TVVolumeL.setTypeface(fontType);
            TVVolumeR.setTypeface(fontType);
            BtnCardVolumeSave.setTypeface(fontType);

            TVCardNoiseTitle.setTypeface(fontType);
            TVMoreNoisy.setTypeface(fontType);
            TVLessNoisy.setTypeface(fontType);
            BtnCardNoiseSave.setTypeface(fontType);

            TVCardFreqAdjTitle.setTypeface(fontType);
            TVFreqAdjBass.setTypeface(fontType);
            TVFreqAdjTreble.setTypeface(fontType);
            BtnCardFreqAdjSave.setTypeface(fontType);

            TVCoachVolume.setTypeface(fontType);
            TVCoachNoise.setTypeface(fontType);
            TVCoachFrequency.setTypeface(fontType);
            TVCoachLocation.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVMSet2Headline.setTextSize(16);
            TVModeName.setTextSize(16);
            TVVolume.setTextSize(18);
            TVNoise.setTextSize(18);
            TVFrequencyAdj.setTextSize(18);
            TVLocation.setTextSize(18);
            TVMSet2Note.setTextSize(16);
            TVMSet2Note.setTextSize(16);
            BtnSaveMode.setTextSize(18);

            TVCardVolumeTitle.setTextSize(18);
            TVVolumeL.setTextSize(18);
            TVVolumeR.setTextSize(18);
            BtnCardVolumeSave.setTextSize(16);

            TVCardNoiseTitle.setTextSize(18);
            TVMoreNoisy.setTextSize(12);
            TVLessNoisy.setTextSize(12);
            BtnCardNoiseSave.setTextSize(16);

            TVCardFreqAdjTitle.setTextSize(18);
            TVFreqAdjBass.setTextSize(12);
            TVFreqAdjTreble.setTextSize(12);
            BtnCardFreqAdjSave.setTextSize(16);

            TVCoachVolume.setTextSize(18);
            TVCoachNoise.setTextSize(18);
            TVCoachFrequency.setTextSize(18);
            TVCoachLocation.setTextSize(18);
        }else{
            // The regular face is applied to the note before fontType is replaced, so fontType
            // ends up holding the bold face that the dialogs later reuse.
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams.ttf");
            TVMSet2Note.setTypeface(fontType);
            fontType = TypeFaceProvider.getTypeFace(this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            TVMSet2Headline.setTypeface(fontType);
            TVModeName.setTypeface(fontType);
            TVVolume.setTypeface(fontType);
            TVNoise.setTypeface(fontType);
            TVFrequencyAdj.setTypeface(fontType);
            TVLocation.setTypeface(fontType);
            BtnSaveMode.setTypeface(fontType);

            TVCardVolumeTitle.setTypeface(fontType);
            TVVolumeL.setTypeface(fontType);
            TVVolumeR.setTypeface(fontType);
            BtnCardVolumeSave.setTypeface(fontType);

            TVCardNoiseTitle.setTypeface(fontType);
            TVMoreNoisy.setTypeface(fontType);
            TVLessNoisy.setTypeface(fontType);
            BtnCardNoiseSave.setTypeface(fontType);

            TVCardFreqAdjTitle.setTypeface(fontType);
            TVFreqAdjBass.setTypeface(fontType);
            TVFreqAdjTreble.setTypeface(fontType);
            BtnCardFreqAdjSave.setTypeface(fontType);

            TVCoachVolume.setTypeface(fontType);
            TVCoachNoise.setTypeface(fontType);
            TVCoachFrequency.setTypeface(fontType);
            TVCoachLocation.setTypeface(fontType);

            // Screens above 480 dpi get the larger labels, 18 and 16, instead of 14 and 12.
            if(dm.densityDpi > 480){
                TVVolume.setTextSize(18);
                TVNoise.setTextSize(18);
                TVFrequencyAdj.setTextSize(18);
                TVLocation.setTextSize(18);
                TVMSet2Note.setTextSize(16);
            }else{
                TVVolume.setTextSize(14);
                TVNoise.setTextSize(14);
                TVFrequencyAdj.setTextSize(14);
                TVLocation.setTextSize(14);
                TVMSet2Note.setTextSize(12);
            }

            // With a system font scale above 1.1, for example 1.15, the frequency card title drops
            // from 18 to 14.
            if (fontScale > 1.1) {
                TVCardFreqAdjTitle.setTextSize(14);
            } else {
                TVCardFreqAdjTitle.setTextSize(18);
            }

            TVTitle.setTextSize(20);
            TVMSet2Headline.setTextSize(20);
            TVModeName.setTextSize(16);
            BtnSaveMode.setTextSize(20);

            TVCardVolumeTitle.setTextSize(18);
            TVVolumeL.setTextSize(24);
            TVVolumeR.setTextSize(24);
            BtnCardVolumeSave.setTextSize(20);

            TVCardNoiseTitle.setTextSize(18);
            TVMoreNoisy.setTextSize(12);
            TVLessNoisy.setTextSize(12);
            BtnCardNoiseSave.setTextSize(20);

            TVFreqAdjBass.setTextSize(12);
            TVFreqAdjTreble.setTextSize(12);
            BtnCardFreqAdjSave.setTextSize(20);

            TVCoachVolume.setTextSize(17);
            TVCoachNoise.setTextSize(17);
            TVCoachFrequency.setTextSize(17);
            TVCoachLocation.setTextSize(17);
        }
    }

    /**
     * Opens both database helpers with the application context, then loads the user's stored
     * modes, which the nearby-location search needs before any save.
     */
    private void initDatabase(){
        customizationOperator = new CustomizationOperator(this.getApplicationContext());
        selfTestingOperator = new SelfTestingOperator(this.getApplicationContext());

        getData();
    }

    /**
     * Replaces listCustomization with the stored modes of the current profile email.
     */
    private void getData(){
        listCustomization = new ArrayList<Customization>();
        listCustomization = customizationOperator.getAllTimeIntervalSort(profileInfo.strEmail);
    }

    /**
     * Hides the coach overlay, its mask and its OK button. It is called at creation and again at
     * the end of the coach sequence.
     */
    private void initCoachMark(){
        GropCoachMark.setVisibility(View.GONE);
        LLayoutMask.setVisibility(View.GONE);
        BtnCoachOK.setVisibility(View.GONE);
    }

    /**
     * Step 0 shows the overlay, and step 1 closes it and records that it was seen; any other step
     * matches no case and changes nothing.
     */
    private void showCoachMark(int iNum){
        switch(iNum){
            case 0:
                // A clickable mask consumes touches, so the controls underneath cannot be pressed
                // while the coach is showing.
                LLayoutMask.setClickable(true);
                LLayoutMask.setVisibility(View.VISIBLE);
                GropCoachMark.setVisibility(View.VISIBLE);
                BtnCoachOK.setVisibility(View.VISIBLE);

                // The location button is forced enabled and opaque while the coach points at it,
                // whatever bLocationEnable says; step 1 restores it.
                ImgvBtnLocation.setEnabled(true);
                ImgvBtnLocation.setImageAlpha(255);

                // Each bringToFront call moves a view to the top of its parent's drawing order.
                // The mask is brought up last, so it ends above any of these views that share its
                // parent.
                ImgBtnVolume.bringToFront();
                ImgvBtnFrequency.bringToFront();
                ImgvBtnNoise.bringToFront();
                ImgvBtnLocation.bringToFront();
                TVVolume.bringToFront();
                TVFrequencyAdj.bringToFront();
                TVNoise.bringToFront();
                TVLocation.bringToFront();
                LLayoutMask.bringToFront();
                break;
            case 1:
                initCoachMark();

                // Restores the button state that init worked out from the network and provider
                // check.
                if(bLocationEnable) {
                    ImgvBtnLocation.setEnabled(true);
                    ImgvBtnLocation.setImageAlpha(255);
                }else{
                    ImgvBtnLocation.setEnabled(false);
                    ImgvBtnLocation.setImageAlpha(100);
                }
                // Clearing the flag in memory stops later onStart calls from showing the coach
                // again. The flag is also stored in the "mHearInfo" preferences under
                // "FirstInModeSet".
                profileInfo.bFirstInModeSetting = false;

                SharedPreferences preferences = getSharedPreferences("mHearInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("FirstInModeSet", profileInfo.bFirstInModeSetting);
                // apply updates the in-memory preferences at once and writes them to disk in the
                // background.
                editor.apply();
                break;
        }
    }

    /**
     * Changes the opacity of the mode image, the volume and frequency controls and the note only;
     * the noise and location controls keep their own alpha.
     */
    private void setLayoutAlpha(float alpha){
        ImgvModeImg.setAlpha(alpha);
        ImgBtnVolume.setAlpha(alpha);
        ImgvBtnFrequency.setAlpha(alpha);
        TVVolume.setAlpha(alpha);
        TVFrequencyAdj.setAlpha(alpha);
        TVMSet2Note.setAlpha(alpha);
    }

    /**
     * Builds the multi-line engineering text from the values stored in the mode, not from the
     * current slider positions. The card save buttons therefore call it again after copying new
     * values into the mode.
     */
    private void getEngineeringMsg() {
        // Empties the reused builder so that repeated calls do not pile up old text.
        strEngineeringMsg.setLength(0);

        strEngineeringMsg.append("L Volume:");
        strEngineeringMsg.append((customization.getVolume_l()+1));
        strEngineeringMsg.append("\t\t");
        strEngineeringMsg.append("R Volume:");
        strEngineeringMsg.append((customization.getVolume_r()+1));
        strEngineeringMsg.append("\n");

        strEngineeringMsg.append("Noise reduction:");
        strEngineeringMsg.append(customization.getNoise_reduction());
        strEngineeringMsg.append(" (");
        // Noise levels map to four labels covering 0 to 2, 3 to 5, 6 to 8 and 9 to 12. For
        // example, 7 prints "Noise reduction:7 (Medium)", and any other value leaves the
        // parentheses empty.
        switch (customization.getNoise_reduction()){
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

        strEngineeringMsg.append("beam forming:");
        // Beamforming values 0, 1 and 2 have labels; any other value prints nothing after the
        // colon.
        switch (customization.getBeamforming()){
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
        strEngineeringMsg.append("\n");

        // The per-frequency self-fitting values are listed only for modes whose mode_idx is
        // neither 0 nor 1.
        if(customization.getMode_idx() !=0  && customization.getMode_idx() !=1){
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
            strEngineeringMsg.append("\t\t\t");
            strEngineeringMsg.append("R 500Hz:");
            strEngineeringMsg.append(customization.getR_500Hz());
            strEngineeringMsg.append("\n");

            strEngineeringMsg.append("L 2000Hz:");
            strEngineeringMsg.append(customization.getL_2000Hz());
            strEngineeringMsg.append("\t\t");
            strEngineeringMsg.append("R 2000Hz:");
            strEngineeringMsg.append(customization.getR_2000Hz());
            strEngineeringMsg.append("\n");

            strEngineeringMsg.append("L 4000Hz:");
            strEngineeringMsg.append(customization.getL_4000Hz());
            strEngineeringMsg.append("\t\t");
            strEngineeringMsg.append("R 4000Hz:");
            strEngineeringMsg.append(customization.getR_4000Hz());
            strEngineeringMsg.append("\n");
            strEngineeringMsg.append("\n");
        }

        // The usage statistics follow for every mode, and the per-volume use counts are appended
        // exactly as their getters return them.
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

        // The builder is passed to setText directly; TextView takes any CharSequence.
        TVEngineeringMsg.setText(strEngineeringMsg);
    }

    /**
     * Left arc. Every movement updates the engineering label, but the value is stored in the mode
     * and sent only on release.
     */
    private ArcSliderBar.OnProgressChangeListener LeftSliderOnProgressChangeListener = new ArcSliderBar.OnProgressChangeListener()
    {
        @Override
        public void onProgressChanged(ArcSliderBar seekBar, int progress, boolean fromUser)
        {
            if(bEngineeringMode){
                TVEngineeringVolL.setText(String.valueOf((SliderBarLVolume.getProgress()+1)));
            }
        }
        @Override
        public void onStartTrackingTouch(ArcSliderBar seekBar)
        {
        }
        @Override
        public void onStopTrackingTouch(ArcSliderBar seekBar)
        {
            // writeVol takes both channels, so the current right position is sent along with the
            // new left one. setCountingVol is passed true here and false in the right-arc
            // listener.
            customization.setVolume_l(SliderBarLVolume.getProgress());
            writeVol(SliderBarLVolume.getProgress(), SliderBarRVolume.getProgress());
            setCountingVol(true);
            
        }
    };

    /**
     * Mirrors the left-arc listener for the right channel.
     */
    private ArcSliderBar.OnProgressChangeListener RightSliderOnProgressChangeListener = new ArcSliderBar.OnProgressChangeListener()
    {
        @Override
        public void onProgressChanged(ArcSliderBar seekBar, int progress, boolean fromUser)
        {
            if(bEngineeringMode){
                TVEngineeringVolR.setText(String.valueOf((SliderBarRVolume.getProgress()+1)));
            }
        }
        @Override
        public void onStartTrackingTouch(ArcSliderBar seekBar)
        {
        }
        // On release the right value is stored in the mode and the pair is sent.
        @Override
        public void onStopTrackingTouch(ArcSliderBar seekBar)
        {
            customization.setVolume_r(SliderBarRVolume.getProgress());                        
            writeVol(SliderBarLVolume.getProgress(), SliderBarRVolume.getProgress());
            setCountingVol(false);
        }
    };

    /**
     * Bound mode: one line bar moves both arcs and keeps the gap between them. The lower channel
     * follows the bar, and the higher one is set to its own maximum minus the bar's maximum plus
     * the bar position. Example with both arc maxima 14, L at 3 and R at 8: changeValumeChannel
     * set the bar maximum to (14 - 8) + 3 = 9. Moving the bar to 5 gives L 5 and R (14 - 9) + 5 =
     * 10, keeping the gap of 5, and the bar's top of 9 puts R at 14.
     */
    private LineSliderBar.OnProgressChangeListener LineBarRLBlindOnProgressChangeListener = new LineSliderBar.OnProgressChangeListener()
    {
        @Override
        public void onProgressChanged(LineSliderBar seekBar, int progress, boolean fromUser)
        {
            // The comparison uses the arcs' current positions. Because the gap is kept, the lower
            // side stays lower for the whole drag.
            if(SliderBarLVolume.getProgress() < SliderBarRVolume.getProgress()){//Bind [L][R] value to L channel, Blind volume line bar progress bind with L.
                SliderBarLVolume.setProgress(progress);
                SliderBarRVolume.setProgress((SliderBarRVolume.getMaxValue()-LineBarBlindVolume.getMaxValue())+progress);
            }else if(SliderBarLVolume.getProgress() > SliderBarRVolume.getProgress()){//Bind [L][R] value to R channel, Blind volume line bar progress bind with R.
                // Same as above with the roles swapped: R follows the bar and L keeps its lead.
                SliderBarRVolume.setProgress(progress);
                SliderBarLVolume.setProgress((SliderBarLVolume.getMaxValue()-LineBarBlindVolume.getMaxValue())+progress);
            }else{//Bind [L][R] value to both side.
                // With equal channels, both arcs simply take the bar position.
                SliderBarLVolume.setProgress(progress);
                SliderBarRVolume.setProgress(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(LineSliderBar seekBar)
        {
        }
        // On release both channel values are stored in the mode and sent; setCountingVol is not
        // called on this path.
        @Override
        public void onStopTrackingTouch(LineSliderBar seekBar)
        {
            customization.setVolume_l(SliderBarLVolume.getProgress());
            customization.setVolume_r(SliderBarRVolume.getProgress());            
            writeVol(SliderBarLVolume.getProgress(), SliderBarRVolume.getProgress());
        }
    };

    /**
     * Noise bar. Each step swaps the preview frame, and on release the value is sent. The mode
     * itself is updated only by the card's save button.
     */
    private LineSliderBar.OnProgressChangeListener LineBarNoiseOnProgressChangeListener = new LineSliderBar.OnProgressChangeListener()
    {
        @Override
        public void onProgressChanged(LineSliderBar seekBar, int progress, boolean fromUser)
        {
            // The frame index is the raw progress, which ties the bar's range to the 13 frames.
            ImgvNoiseReduction.setImageResource(arrImgNoiseReduction[progress]);
            
            if(bEngineeringMode){
                TVEngineeringNR.setText(String.valueOf(progress));
            }            
        }
        @Override
        public void onStartTrackingTouch(LineSliderBar seekBar)
        {
        }
        @Override
        public void onStopTrackingTouch(LineSliderBar seekBar)
        {
            writeNoiseReduction(seekBar.getProgress());
        }
    };

    //Adjust frequency.
    private LineSliderForFreqAdj.OnProgressChangeListener LineBarFreqOnProgressChangeListener = new LineSliderForFreqAdj.OnProgressChangeListener()
    {
        // Movement of either thumb refreshes both engineering labels, with bass read from progress
        // and treble from progress2, whichever thumb moved.
        @Override
        public void onProgressChanged(LineSliderForFreqAdj seekBar, int progress, boolean fromUser)
        {
            if(bEngineeringMode){
                TVEngineeringFRBass.setText(String.valueOf(seekBar.getProgress()));
                TVEngineeringFRTrable.setText(String.valueOf(seekBar.getProgress2()));
            }
        }

        @Override
        public void onStartTrackingTouch(LineSliderForFreqAdj seekBar)
        {
        }

        // On release both thumb values are sent together; the mode is updated only by the card's
        // save button.
        @Override
        public void onStopTrackingTouch(LineSliderForFreqAdj seekBar)
        {
            writeFreqAdjust(seekBar.getProgress(), seekBar.getProgress2());
        }
    };

    /**
     * Single click dispatcher for the main screen, the three cards, the location toggle and the
     * coach button, keyed by view id.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.IBtnTitleBack:
                finish();
                break;
            // Confirmation dialog before the edited mode is discarded; only its yes button leaves
            // the screen.
            case R.id.IBtnTitleCancel:
                AlertDialog.Builder builder = new AlertDialog.Builder(ModeSetting2Activity.this, R.style.theme_dialog);
                final AlertDialog dialog = builder.create();
                LayoutInflater inflater = LayoutInflater.from(ModeSetting2Activity.this);
                View view = inflater.inflate(R.layout.layout_alert_dialog_two_btn, null);

                TextView DialogTVMessage = view.findViewById(R.id.DialogTVMessage);
                DisplayMetrics metrics = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // The message text is given a fifth of the screen height; for example, 1920 pixels
                // gives 384. FILL_PARENT is the older name for MATCH_PARENT.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, metrics.heightPixels/5);
                DialogTVMessage.setLayoutParams(layoutParams);
                DialogTVMessage.setTypeface(fontType);
                DialogTVMessage.setText(R.string.msg24);

                Button DialogBtnNo = view.findViewById(R.id.DialogBtnNo);
                DialogBtnNo.setTypeface(fontType);
                // Dialog buttons use 18 sp for languages 0 and 1 and 21 sp for any other value;
                // every dialog in this class repeats the same rule.
                if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
                    DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }else{
                    DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                }
                DialogBtnNo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                        hideBottomUIMenu();
                    }
                });

                Button DialogBtnYes = view.findViewById(R.id.DialogBtnYes);   //YES
                DialogBtnYes.setTypeface(fontType);
                if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
                    DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                }else{
                    DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                }
                // On yes the screen finishes, the shared hearing-test fractions are cleared, and
                // the tag picks the next screen.
                DialogBtnYes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();

                        hideBottomUIMenu();

                        finish();

                        selfTestingParameters.arrFraction_Left.clear();
                        selfTestingParameters.arrFraction_Right.clear();

                        // The modes-list tags go to ModesActivity, HEARING_TEST_START goes to
                        // HearingTestListActivity, and HEARING_TEST_NOTE and any other tag go to
                        // MainActivity.
                        if(iActivityTag == Common.DUPLICATE_MODES || iActivityTag == Common.HEARING_TEST_PAGE_MODES)
                        {
                            startActivity(ModeSetting2Activity.this, ModesActivity.class, 0);
                        }
                        else if(iActivityTag == Common.HEARING_TEST_START)
                        {
                            startActivity(ModeSetting2Activity.this, HearingTestListActivity.class, 0);
                        }
                        else if(iActivityTag == Common.HEARING_TEST_NOTE)
                        {
                            // This route builds its own intent so that it can add new-task and
                            // clear-top flags.
                            int iflags = (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            Intent intent = new Intent();
                            intent.setClass(ModeSetting2Activity.this, MainActivity.class);
                            intent.setFlags(iflags);
                            // bIsBackMainActivity is set on both routes to MainActivity before the
                            // start call.
                            ServiceActivity.bIsBackMainActivity = true;
                            startActivity(intent);
                        }
                        else
                        {
                            ServiceActivity.bIsBackMainActivity = true;
                            startActivity(ModeSetting2Activity.this, MainActivity.class, 0);
                        }
                    }
                });

                dialog.setView(view);
                dialog.show();
                break;
            // Opening the volume card snapshots both arcs for cancel and reset, then reads the
            // bind setting from the mode.
            case R.id.ImgBtnVolume:
                iBeforeVolumeL = SliderBarLVolume.getProgress();
                iBeforeVolumeR = SliderBarRVolume.getProgress();

                // 0 unbinds and 1 binds; any other value leaves bVolumeBild as it was.
                if(customization.getVolume_bind() == 0){
                    bVolumeBild = false;
                }else if(customization.getVolume_bind() == 1){
                    bVolumeBild = true;
                }
                changeValumeChannel(bVolumeBild);
                CardVolume.setVisibility(View.VISIBLE);                
                // Making the card clickable and bringing it to the front puts it above the main
                // controls and lets it take their touches.
                CardVolume.setClickable(true);
                CardVolume.bringToFront();
                break;
            // Snapshots the noise position before the card appears.
            case R.id.ImgvBtnNoise:
                iBeforeNoiseReduction = LineBarNoise.getProgress();
                CardNoiseReduction.setVisibility(View.VISIBLE);                
                CardNoiseReduction.setClickable(true);
                CardNoiseReduction.bringToFront();
                break;
            // Snapshots both frequency thumbs before the card appears.
            case R.id.ImgvBtnFrequency:
                iBass = LineBarFreqAdj.getProgress();
                iTreble = LineBarFreqAdj.getProgress2();
                CardFrequencyAdj.setVisibility(View.VISIBLE);                
                CardFrequencyAdj.setClickable(true);
                CardFrequencyAdj.bringToFront();
                break;
            // Switching location off needs no confirmation. Switching it on first asks with msg31,
            // and only the yes button turns it on and reads a location.
            case R.id.ImgvBtnLocation:
                if(bLocationOn){
                    ImgvBtnLocation.setImageResource(R.drawable.btn_location_off);
                    bLocationOn = false;
                }else{
                    AlertDialog.Builder builder1 = new AlertDialog.Builder(ModeSetting2Activity.this, R.style.theme_dialog);
                    final AlertDialog dialog1 = builder1.create();
                    LayoutInflater inflater1 = LayoutInflater.from(ModeSetting2Activity.this);
                    View view1 = inflater1.inflate(R.layout.layout_alert_dialog_two_btn, null);

                    TextView DialogTVMessage1 = view1.findViewById(R.id.DialogTVMessage);
                    DisplayMetrics metrics1 = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics1);
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, metrics1.heightPixels/5);
                    DialogTVMessage1.setLayoutParams(layoutParams1);
                    DialogTVMessage1.setTypeface(fontType);
                    DialogTVMessage1.setText(R.string.msg31);

                    Button DialogBtnNo1 = view1.findViewById(R.id.DialogBtnNo);  //NO
                    DialogBtnNo1.setText(R.string.Cancel);
                    DialogBtnNo1.setTypeface(fontType);
                    if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
                        DialogBtnNo1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    }else{
                        DialogBtnNo1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                    }
                    DialogBtnNo1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog1.cancel();
                            hideBottomUIMenu();
                        }
                    });

                    Button DialogBtnYes1 = view1.findViewById(R.id.DialogBtnYes);   //YES
                    DialogBtnYes1.setTypeface(fontType);
                    if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
                        DialogBtnYes1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    }else{
                        DialogBtnYes1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                    }
                    DialogBtnYes1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog1.cancel();
                            hideBottomUIMenu();
                            ImgvBtnLocation.setImageResource(R.drawable.btn_location_on);
                            bLocationOn = true;
                            // getLocation reads the fixes cached at creation. If none were cached,
                            // the coordinates keep their earlier values, which start at 0.
                            getLocation();
                        }
                    });
                    dialog1.setView(view1);
                    dialog1.show();
                }
                break;
            // Saving: with location off the mode is stored at once; with it on, the stored modes
            // are first searched for one within 1000 meters of the current position.
            case R.id.BtnSaveMode:

                // A null mode ends the click without saving.
                if(customization == null){
                    return;
                }

                if(bLocationOn){
                    boolean bHasRecord = false;

                    // the last two entries of the list are skipped
                    for(int idx = 0; idx < listCustomization.size() - 2 ; idx++){
                        // An entry with a zero latitude or longitude counts as having no location
                        // and is skipped.
                        if(listCustomization.get(idx).getLocation_lat() == 0 || listCustomization.get(idx).getLocation_lng() == 0){
                            continue;
                        }else{
                            // The search starts from the search coordinates, and distanceBetween
                            // puts the result in meters in distance[0].
                            Location.distanceBetween(searchLanitude,searchLongitude,listCustomization.get(idx).getLocation_lat(),listCustomization.get(idx).getLocation_lng(),distance);
                            // The first entry closer than 1000 meters wins and ends the loop; 850
                            // meters matches, but exactly 1000 does not.
                            if(distance[0] < 1000){//distance : meter
                                hasRecordName = listCustomization.get(idx).getProfile_name();
                                hasRecordImg = listCustomization.get(idx).getIcon();
                                modeIdx = idx;
                                bHasRecord= true;
                                break;
                            }
                        }
                    }

                    // A match leads to two dialogs. The first names the nearby mode and asks to go
                    // on, and its yes opens a second that shows the old and new modes side by
                    // side. Its no only closes the dialog, so nothing is saved and the screen
                    // stays open.
                    if(bHasRecord){ //bHasRecord = true; has record a same location mode.
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(ModeSetting2Activity.this, R.style.theme_dialog);
                        final AlertDialog dialog2 = builder2.create();
                        LayoutInflater inflater2 = LayoutInflater.from(ModeSetting2Activity.this);
                        View view2 = inflater2.inflate(R.layout.layout_alert_dialog_location_save, null);

                        TextView DialogTVLocSaveTitle = view2.findViewById(R.id.TVLocationSaveTitle);
                        DisplayMetrics metrics1 = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics1);
                        // The title text and the image row get a seventh of the screen height with
                        // 50-pixel side margins. The same params object is then also given to the
                        // check text.
                        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, metrics1.heightPixels/7);
                        layoutParams1.setMargins(50, 0, 50, 0);
                        DialogTVLocSaveTitle.setLayoutParams(layoutParams1);
                        DialogTVLocSaveTitle.setTypeface(fontType);
                        DialogTVLocSaveTitle.setText(R.string.msg37);

                        LinearLayout DialogLLayoutImg = view2.findViewById(R.id.DialogLLayoutImg);
                        DialogLLayoutImg.setLayoutParams(layoutParams1);

                        ImageView DialogImgvLocRepeat = view2.findViewById(R.id.ImgvLocationRepeat);
                        DialogImgvLocRepeat.setImageResource(getResourceId(hasRecordImg,R.drawable.class));

                        TextView DialogTVLocRepeat = view2.findViewById(R.id.TVLocationRepeat);
                        DialogTVLocRepeat.setText(hasRecordName);

                        TextView DialogTVLocCheck = view2.findViewById(R.id.TVLocationCheck);
                        layoutParams1.setMargins(50, 0, 50, 0);
                        DialogTVLocCheck.setLayoutParams(layoutParams1);
                        DialogTVLocCheck.setTypeface(fontType);
                        DialogTVLocCheck.setText(R.string.msg38);

                        Button DialogBtnNo2 = view2.findViewById(R.id.DialogBtnNo);
                        DialogBtnNo2.setTypeface(fontType);
                        if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
                            DialogBtnNo2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        }else{
                            DialogBtnNo2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                        }
                        DialogBtnNo2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2.cancel();
                                hideBottomUIMenu();
                            }
                        });

                        Button DialogBtnYes2 = view2.findViewById(R.id.DialogBtnYes);
                        DialogBtnYes2.setTypeface(fontType);
                        if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
                            DialogBtnYes2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        }else{
                            DialogBtnYes2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                        }
                        // Yes moves the location: the older mode gives it up and this mode takes
                        // the search position, and the save follows after a short delay.
                        DialogBtnYes2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog2.cancel();

                                AlertDialog.Builder builder3 = new AlertDialog.Builder(ModeSetting2Activity.this, R.style.theme_dialog);
                                final AlertDialog dialog3 = builder3.create();
                                LayoutInflater inflater3 = LayoutInflater.from(ModeSetting2Activity.this);
                                View view3 = inflater3.inflate(R.layout.layout_alert_dialog_location_replace, null);

                                DisplayMetrics metrics3 = new DisplayMetrics();
                                getWindowManager().getDefaultDisplay().getMetrics(metrics3);
                                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, metrics3.heightPixels/7);

                                LinearLayout LLayout1 = view3.findViewById(R.id.LLayout1);
                                LLayout1.setLayoutParams(layoutParams3);


                                ImageView ImgvOld = view3.findViewById(R.id.ImgvOld);
                                ImgvOld.setImageResource(getResourceId(hasRecordImg, R.drawable.class));
                                TextView TVNameOld = view3.findViewById(R.id.TVNameOld);
                                TVNameOld.setText(hasRecordName);

                                TextView DialogTVLocReplace = view3.findViewById(R.id.TVLocationReplace);
                                DialogTVLocReplace.setLayoutParams(layoutParams3);
                                DialogTVLocReplace.setTypeface(fontType);
                                DialogTVLocReplace.setText(R.string.msg39);

                                LinearLayout LLayout2 = view3.findViewById(R.id.LLayout2);
                                LLayout2.setLayoutParams(layoutParams3);

                                ImageView ImgvNew = view3.findViewById(R.id.ImgvNew);
                                ImgvNew.setImageResource(getResourceId(customization.getIcon(),R.drawable.class));
                                TextView TVNameNew = view3.findViewById(R.id.TVNameNew);
                                TVNameNew.setText(customization.getProfile_name());

                                dialog3.setView(view3);
                                dialog3.show();

                                // The older mode's coordinates are set to 0, which marks it as
                                // having no location, and the record is written back with update
                                // before the new mode takes the position.
                                listCustomization.get(modeIdx).setLocation_lat(0);
                                listCustomization.get(modeIdx).setLocation_lng(0);
                                //replace old customization record,
                                //it has record a same location with new customization.
                                customizationOperator.update(listCustomization.get(modeIdx));

                                //add new customization location value.
                                if(searchLanitude != 0 && searchLongitude != 0){
                                    // Either coordinate being 0 means there is no fix, and the
                                    // mode keeps its earlier location.
                                    customization.setLocation_lat(searchLanitude);
                                    customization.setLocation_lng(searchLongitude);
                                }

                                // The replace dialog stays on screen for 1000 ms, then closes, and
                                // saveTheMode runs. A second run returns at once because of
                                // bSaveTheMode.
                                new Handler().postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        dialog3.cancel();
                                        hideBottomUIMenu();
                                        saveTheMode();
                                    }
                                }, 1000);
                            }
                        });

                        dialog2.setView(view2);
                        dialog2.show();
                    }else{//bHasRecord = false; has not record a same location mode.
                        // With no nearby match the current position is stored, unless either
                        // coordinate is 0.
                        if(currentLanitude != 0 && currentLongitude != 0){
                            customization.setLocation_lat(currentLanitude);
                            customization.setLocation_lng(currentLongitude);
                        }
                        saveTheMode();
                    }
                }else{//bLocationOn = false; location on off: off.
                    // With location off the mode's stored coordinates are left as they came in the
                    // intent.
                    saveTheMode();
                }
                break;
            // Cancel restores the snapshot on both arcs, sends it and closes the card.
            case R.id.ImgBtnCardVolumeCancle:
                // Clearing the flag means the next opening takes the bind state from the mode
                // again.
                bVolumeBild = false;
                SliderBarLVolume.setProgress(iBeforeVolumeL);
                SliderBarRVolume.setProgress(iBeforeVolumeR);
                writeVol(SliderBarLVolume.getProgress(), SliderBarRVolume.getProgress());
                setCountingVol(true);
                CardVolume.setVisibility(View.GONE);
                break;
            // Toggles bound mode and rebuilds the card for it; the choice is not written into the
            // mode here.
            case R.id.ImgBtnVolumeBindSW:
                bVolumeBild = !bVolumeBild;
                changeValumeChannel(bVolumeBild);
                break;
            // Reset restores the snapshot and keeps the card open.
            case R.id.ImgBtnVolumeReset:
                // In bound mode the bar's maximum and position are recomputed from the restored
                // values, using the same formulas as changeValumeChannel.
                if(bVolumeBild){
                    if(iBeforeVolumeL != SliderBarLVolume.getProgress()){
                        SliderBarLVolume.setProgress(iBeforeVolumeL);
                    }
                    if(iBeforeVolumeR != SliderBarRVolume.getProgress()){
                        SliderBarRVolume.setProgress(iBeforeVolumeR);
                    }
                    
                    // Example with both arc maxima 14 and a snapshot of L 2 and R 6: the bar
                    // maximum is (14 - 6) + 2 = 10, and the bar starts at 2.
                    if(iBeforeVolumeL < iBeforeVolumeR){//[L] < [R], Bind volume Line bar progress is L volume progress.
                        LineBarBlindVolume.setMaxValue((SliderBarRVolume.getMaxValue()-SliderBarRVolume.getProgress())+SliderBarLVolume.getProgress());
                        LineBarBlindVolume.setProgress(SliderBarLVolume.getProgress());
                    }else
                    if(iBeforeVolumeL > iBeforeVolumeR){//[L] > [R], Bind volume Line bar progress is R volume progress.
                        LineBarBlindVolume.setMaxValue((SliderBarLVolume.getMaxValue()-SliderBarLVolume.getProgress())+SliderBarRVolume.getProgress());
                        LineBarBlindVolume.setProgress(SliderBarRVolume.getProgress());
                    }else{//[L] = [R].
                        LineBarBlindVolume.setMaxValue(SliderBarLVolume.getMaxValue());
                        LineBarBlindVolume.setProgress(SliderBarLVolume.getProgress());
                    }
                }else{
                    if(iBeforeVolumeL != SliderBarLVolume.getProgress()){
                        SliderBarLVolume.setProgress(iBeforeVolumeL);
                    }
                    if(iBeforeVolumeR != SliderBarRVolume.getProgress()){
                        SliderBarRVolume.setProgress(iBeforeVolumeR);
                    }
                }
                // The restored pair is always sent, even when the arcs already matched the
                // snapshot.
                writeVol(SliderBarLVolume.getProgress(), SliderBarRVolume.getProgress());
                setCountingVol(true);
                break;
            // Save copies the arc positions into the mode and closes the card. The values were
            // already sent on release, so nothing goes to writeVol here.
            case R.id.BtnCardVolumeSave:
                customization.setVolume_l(SliderBarLVolume.getProgress());
                customization.setVolume_r(SliderBarRVolume.getProgress());
                CardVolume.setVisibility(View.GONE);
                
                if(bEngineeringMode){
                    getEngineeringMsg();
                }
                break;
            // Cancel puts the bar back, closes the card and sends the snapshot value.
            case R.id.ImgBtnCardNoiseCancel:
                LineBarNoise.setProgress(iBeforeNoiseReduction);
                CardNoiseReduction.setVisibility(View.GONE);
                writeNoiseReduction(iBeforeNoiseReduction);
                break;
            // Reset sends only if the bar has moved since the card opened, and the card stays
            // open.
            case R.id.ImgBtnNoieseReset:
                if(iBeforeNoiseReduction != LineBarNoise.getProgress()){
                    LineBarNoise.setProgress(iBeforeNoiseReduction);
                    writeNoiseReduction(iBeforeNoiseReduction);
                }
                break;
            // writeSaveSetting gets 1 from the noise card and 2 from the frequency card, and is
            // called before the mode is updated.
            case R.id.BtnCardNoiseSave:                
                writeSaveSetting(1);
                customization.setNoise_reduction(LineBarNoise.getProgress());
                CardNoiseReduction.setVisibility(View.GONE);
                
                if(bEngineeringMode){
                    getEngineeringMsg();
                }
                break;
            // Cancel restores both thumbs, closes the card and sends the snapshot pair.
            case R.id.ImgBtnCardFreqAdjCancel:
                LineBarFreqAdj.setProgress(iBass);
                LineBarFreqAdj.setProgress2(iTreble);
                CardFrequencyAdj.setVisibility(View.GONE);
                writeFreqAdjust(iBass, iTreble);
                break;
            // Unlike the noise reset, this reset always sends the snapshot pair, whether or not
            // anything changed.
            case R.id.ImgBtnFreqAdjReset:
                if(iBass != LineBarFreqAdj.getProgress()){
                    LineBarFreqAdj.setProgress(iBass);
                }
                if(iTreble != LineBarFreqAdj.getProgress2()){
                    LineBarFreqAdj.setProgress2(iTreble);
                }
                writeFreqAdjust(iBass, iTreble);
                break;
            // Save copies both thumb positions into the mode and closes the card; the values were
            // already sent on release.
            case R.id.BtnCardFreqAdjSave:                
                writeSaveSetting(2);
                customization.setFrequency_adj_bass(LineBarFreqAdj.getProgress());
                customization.setFrequency_adj_treble(LineBarFreqAdj.getProgress2());
                CardFrequencyAdj.setVisibility(View.GONE);
                
                if(bEngineeringMode){
                    getEngineeringMsg();
                }
                break;
            // Location-save button. It runs the same nearby search and dialogs as the save path,
            // but only gives the mode new coordinates: nothing is inserted and the screen stays
            // open.
            case R.id.BtnCardLocatonSave:
                boolean bHasRecord = false;
                // the last two entries of the list are skipped
                for(int idx = 0; idx < listCustomization.size() - 2 ; idx++){
                    // Same rule as the save path: entries with a zero coordinate are skipped, and
                    // the first one closer than 1000 meters is taken.
                    if(listCustomization.get(idx).getLocation_lat() != 0 && listCustomization.get(idx).getLocation_lng() != 0) {
                        Location.distanceBetween(searchLanitude, searchLongitude, listCustomization.get(idx).getLocation_lat(), listCustomization.get(idx).getLocation_lng(), distance);
                        if (distance[0] < 1000) {//distance : meter
                            hasRecordName = listCustomization.get(idx).getProfile_name();
                            hasRecordImg = listCustomization.get(idx).getIcon();
                            modeIdx = idx;
                            bHasRecord = true;
                            break;
                        }
                    }
                }

                // A match asks first, and its yes moves the location over from the older mode.
                if(bHasRecord){ //bHasRecord = true; has record a same location mode.
                    AlertDialog.Builder builder2 = new AlertDialog.Builder(ModeSetting2Activity.this, R.style.theme_dialog);
                    final AlertDialog dialog2 = builder2.create();
                    LayoutInflater inflater2 = LayoutInflater.from(ModeSetting2Activity.this);
                    View view2 = inflater2.inflate(R.layout.layout_alert_dialog_location_save, null);

                    TextView DialogTVLocSaveTitle = view2.findViewById(R.id.TVLocationSaveTitle);
                    DisplayMetrics metrics1 = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(metrics1);
                    LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, metrics1.heightPixels/7);
                    layoutParams1.setMargins(50, 0, 50, 0);
                    DialogTVLocSaveTitle.setLayoutParams(layoutParams1);
                    DialogTVLocSaveTitle.setTypeface(fontType);
                    DialogTVLocSaveTitle.setText(R.string.msg37);

                    LinearLayout DialogLLayoutImg = view2.findViewById(R.id.DialogLLayoutImg);
                    DialogLLayoutImg.setLayoutParams(layoutParams1);

                    ImageView DialogImgvLocRepeat = view2.findViewById(R.id.ImgvLocationRepeat);
                    DialogImgvLocRepeat.setImageResource(getResourceId(hasRecordImg,R.drawable.class));

                    TextView DialogTVLocRepeat = view2.findViewById(R.id.TVLocationRepeat);
                    DialogTVLocRepeat.setText(hasRecordName);

                    TextView DialogTVLocCheck = view2.findViewById(R.id.TVLocationCheck);
                    layoutParams1.setMargins(50, 0, 50, 0);
                    DialogTVLocCheck.setLayoutParams(layoutParams1);
                    DialogTVLocCheck.setTypeface(fontType);
                    DialogTVLocCheck.setText(R.string.msg38);

                    Button DialogBtnNo2 = view2.findViewById(R.id.DialogBtnNo);
                    DialogBtnNo2.setTypeface(fontType);
                    if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
                        DialogBtnNo2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    }else{
                        DialogBtnNo2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                    }
                    DialogBtnNo2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog2.cancel();
                            hideBottomUIMenu();
                        }
                    });

                    Button DialogBtnYes2 = view2.findViewById(R.id.DialogBtnYes);
                    DialogBtnYes2.setTypeface(fontType);
                    if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
                        DialogBtnYes2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                    }else{
                        DialogBtnYes2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 21);
                    }

                    DialogBtnYes2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog2.cancel();

                            AlertDialog.Builder builder3 = new AlertDialog.Builder(ModeSetting2Activity.this, R.style.theme_dialog);
                            final AlertDialog dialog3 = builder3.create();
                            LayoutInflater inflater3 = LayoutInflater.from(ModeSetting2Activity.this);
                            View view3 = inflater3.inflate(R.layout.layout_alert_dialog_location_replace, null);

                            DisplayMetrics metrics3 = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(metrics3);
                            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, metrics3.heightPixels/7);

                            LinearLayout LLayout1 = view3.findViewById(R.id.LLayout1);
                            LLayout1.setLayoutParams(layoutParams3);


                            ImageView ImgvOld = view3.findViewById(R.id.ImgvOld);
                            ImgvOld.setImageResource(getResourceId(hasRecordImg, R.drawable.class));
                            TextView TVNameOld = view3.findViewById(R.id.TVNameOld);
                            TVNameOld.setText(hasRecordName);

                            TextView DialogTVLocReplace = view3.findViewById(R.id.TVLocationReplace);
                            DialogTVLocReplace.setLayoutParams(layoutParams3);
                            DialogTVLocReplace.setTypeface(fontType);
                            DialogTVLocReplace.setText(R.string.msg39);

                            LinearLayout LLayout2 = view3.findViewById(R.id.LLayout2);
                            LLayout2.setLayoutParams(layoutParams3);

                            ImageView ImgvNew = view3.findViewById(R.id.ImgvNew);
                            ImgvNew.setImageResource(getResourceId(customization.getIcon(),R.drawable.class));
                            TextView TVNameNew = view3.findViewById(R.id.TVNameNew);
                            TVNameNew.setText(customization.getProfile_name());

                            dialog3.setView(view3);
                            dialog3.show();

                            // The older mode loses its location in the database before this mode
                            // takes the search position.
                            listCustomization.get(modeIdx).setLocation_lat(0);
                            listCustomization.get(modeIdx).setLocation_lng(0);
                            //replace old customization record,
                            //it has record a same location with new customization.
                            customizationOperator.update(listCustomization.get(modeIdx));

                            //add new customization location value.
                            if(searchLanitude != 0 && searchLongitude != 0){
                                customization.setLocation_lat(searchLanitude);
                                customization.setLocation_lng(searchLongitude);
                            }

                            // Here the timer only closes the replace dialog; no save follows.
                            new Handler().postDelayed(new Runnable()
                            {
                                public void run()
                                {
                                    dialog3.cancel();
                                    hideBottomUIMenu();
                                }
                            }, 1000);
                        }
                    });

                    dialog2.setView(view2);
                    dialog2.show();
                }else{ //bHasRecord = false; has not record a same location mode.
                    // With no match the search position is stored, unless either coordinate is 0.
                    if(searchLanitude != 0 && searchLongitude != 0){
                        customization.setLocation_lat(searchLanitude);
                        customization.setLocation_lng(searchLongitude);
                    }
                }
                break;
            // Each OK advances the coach step. After step 1 the button is hidden, so higher steps
            // are not reached through it.
            case R.id.BtnCoachOK:
                showCoachMark(++iCoachNum);
                break;
        }
    }

    /**
     * Inserts the edited mode, updates the self-test date, clears the shared fractions and leaves
     * for the modes list or the main screen. The flag check at the top makes every call after the
     * first return at once.
     */
    private void saveTheMode(){

        if(bSaveTheMode)
            return;

        bSaveTheMode = true;

        Calendar calendar = Calendar.getInstance();
        // Milliseconds since the epoch divided by 1000 give whole seconds, and that value is
        // stored as both the creation time and the time interval.
        int iTimeInterval = (int)(calendar.getTime().getTime() / 1000);
        // profileInfo.iCurrentMode is reset to 0 before the insert.
        profileInfo.iCurrentMode = 0;
        customization.setiCreationTime(iTimeInterval);
        customization.setTimeInterval(iTimeInterval);

        // The mode is inserted as a new record, even when it arrived from an existing one.
        customizationOperator.insert(customization);

        // The self-test date held in profileInfo.tmpTest_date_l_start is recorded against this
        // user's mode index.
        selfTestingOperator.updateDate(customization.getEmail(), customization.getMode_idx(), profileInfo.tmpTest_date_l_start);
        
        // The shared hearing-test fractions are emptied so that a later test starts without them.
        selfTestingParameters.arrFraction_Left.clear();
        selfTestingParameters.arrFraction_Right.clear();
        // finish only marks the screen for closing, so the intent below is still built and started
        // from this instance.
        finish();
        Intent intent = new Intent();

        // The modes-list tags return to ModesActivity. Every other tag goes to MainActivity and
        // sets bIsBackMainActivity.
        if(iActivityTag == Common.DUPLICATE_MODES || iActivityTag == Common.HEARING_TEST_PAGE_MODES)
        {
            intent.setClass(this, ModesActivity.class);
        }
        else
        {
            intent.setClass(this, MainActivity.class);
            bIsBackMainActivity = true;
        }

        // HEARING_TEST_NOTE starts with new-task and clear-top flags. Other tags use clear-top
        // with single-top, which reuses an existing instance at the top of the stack instead of
        // creating another.
        if (iActivityTag == Common.HEARING_TEST_NOTE)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        else
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Looks up a drawable id by field name on the given R class through reflection. getInt reads a
     * static field, so the object argument is ignored. Any failure, such as an unknown name, is
     * printed and -1 is returned.
     */
    private int getResourceId(String resourceName, Class<?> c) {
        try {
            Field idField = c.getDeclaredField(resourceName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Switches the volume card between separate and bound channels. Bound mode sets up the line
     * bar from the arcs' current positions, hides the per-channel labels and gives the bar's
     * container weight 1. Separate mode shows the labels and uses weight 2.
     */
    private void changeValumeChannel(boolean bIsBild){
        SliderBarLVolume.setBindStatus(bIsBild);
        SliderBarRVolume.setBindStatus(bIsBild);

        if(bIsBild){
            ImgBtnVolumeBindSW.setImageResource(R.drawable.switch_double);
            SliderBarLVolume.setBindStatus(true);
            SliderBarRVolume.setBindStatus(true);

            // The bar's range is the lower channel plus the headroom left above the higher one,
            // and it starts at the lower channel's value, so dragging it to the end brings the
            // higher channel to its maximum.
            if(SliderBarLVolume.getProgress() < SliderBarRVolume.getProgress()){//Bind [L][R] value to L channel, Blind volume line bar progress bind with L.
                LineBarBlindVolume.setMaxValue((SliderBarRVolume.getMaxValue()-SliderBarRVolume.getProgress())+SliderBarLVolume.getProgress());
                LineBarBlindVolume.setProgress(SliderBarLVolume.getProgress());
            }else if(SliderBarLVolume.getProgress() > SliderBarRVolume.getProgress()){//Bind [L][R] value to R channel, Blind volume line bar progress bind with R.
                LineBarBlindVolume.setMaxValue((SliderBarLVolume.getMaxValue()-SliderBarLVolume.getProgress())+SliderBarRVolume.getProgress());
                LineBarBlindVolume.setProgress(SliderBarRVolume.getProgress());
            }else{//Bind [L][R] value to both side.
                // Equal channels use the arc's full range, with the bar at their shared value.
                LineBarBlindVolume.setMaxValue(SliderBarLVolume.getMaxValue());
                LineBarBlindVolume.setProgress(SliderBarLVolume.getProgress());
            }

            // In bound mode the separate L and R labels are hidden.
            TVVolumeL.setVisibility(View.INVISIBLE);
            TVVolumeR.setVisibility(View.INVISIBLE);

            // The container's new weight changes its share of space among its siblings in the
            // card.
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams1.weight = 1;
            ConLayoutBlindVolume.setLayoutParams(layoutParams1);
        }else{
            ImgBtnVolumeBindSW.setImageResource(R.drawable.switch_single);
            TVVolumeL.setVisibility(View.VISIBLE);
            TVVolumeR.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams1.weight = 2;
            ConLayoutBlindVolume.setLayoutParams(layoutParams1);
        }
    }

    /**
     * True only when there is an active network and it reports itself connected; any other case
     * gives false.
     */
    private boolean isNetworkConnected(){
        ConnectivityManager MyConnectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);

        if(MyConnectivityManager.getActiveNetworkInfo() != null && MyConnectivityManager.getActiveNetworkInfo().isConnected())
            return true;
        else
            return false;
    }

    /**
     * Caches the last known GPS and network fixes once, at creation. It returns early, leaving
     * both null, when neither provider is enabled or neither fine nor coarse permission is
     * granted. No update listener is registered, so the fixes do not change while the screen is
     * open.
     */
    private void initLocation(){
        locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

        if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
            return;
        }else{
            // The permission check has to come before getLastKnownLocation, which throws
            // SecurityException when neither permission is held.
            if(ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                    ActivityCompat.checkSelfPermission(this,
                            Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                return;
            }
            // Either call may return null when that provider has no cached fix.
            location_gps = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            location_net = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
    }

    /**
     * Copies a cached fix into both coordinate pairs, preferring GPS. Without permission or a
     * cached fix, both pairs keep their earlier values.
     */
    private void getLocation(){

        if(ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }

        if(location_gps != null){
            currentLanitude = location_gps.getLatitude();
            currentLongitude = location_gps.getLongitude();

            searchLanitude = currentLanitude;
            searchLongitude = currentLongitude;
        }else if(location_net != null){
            currentLanitude = location_net.getLatitude();
            currentLongitude = location_net.getLongitude();

            searchLanitude = currentLanitude;
            searchLongitude = currentLongitude;
        }
    }

    /**
     * Handles general-service replies: arg1 holds the package type, arg2 the command index, and
     * the payload sits in the data bundle under "RSP_DATA".
     */
    @Override
    protected void onCallbackGeneralService(Message msg) {
        final byte CmdIdx	= (byte)msg.arg2;
        final byte PkgType  = (byte)msg.arg1;

        Bundle bundle = msg.getData();
        byte[] arrPkgData = bundle.getByteArray("RSP_DATA");

        // toHexString widens the byte to an int first, so a negative byte prints with leading f
        // digits; for example, (byte)0x90 prints ffffff90.
        Logg.d2(TAG, "---onCallbackGeneralService---: " + "0x" + Integer.toHexString(PkgType) + "; 0x" + Integer.toHexString(CmdIdx));

        // Volume replies, except those with package type 1, carry the left volume in byte 0 and
        // the right in byte 1. Each is one higher than the slider position, the same offset the
        // labels show.
        if(CmdIdx == CmdSet.CMD_GENERAL_VOLUME_IDX && PkgType != 1){
            // In bound mode only the bar moves, to the lower channel minus one; for example, bytes
            // 6 and 9 set it to 5.
            if(bVolumeBild){
                if(arrPkgData[0] <= arrPkgData[1] ){
                    LineBarBlindVolume.setProgress(arrPkgData[0] -1);
                }else if(arrPkgData[0] > arrPkgData[1]){
                    LineBarBlindVolume.setProgress(arrPkgData[1] -1);
                }
            }else{
                // Without binding, each arc gets its own byte minus one.
                SliderBarLVolume.setProgress(arrPkgData[0] -1);
                SliderBarRVolume.setProgress(arrPkgData[1] -1);
            }
        }
    }

    /**
     * These service callbacks are overridden with empty bodies, so their messages are ignored on
     * this screen.
     */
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
}
