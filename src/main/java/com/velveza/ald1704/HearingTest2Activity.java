/*
 * Runs a two-ear tone test screen. It binds PlayerService, shows a start dialog, runs a
 * four-second count-down and then asks the service to start the test, and the service reports back
 * through the PlayerServiceCallbacks methods. Each callback only builds a Message for
 * HTest2ActivityHandle, whose handleMessage makes every view change, writes the start and end time
 * stamps on the SelfTesting record and opens the reliability dialog. SelfTestingParameters comes
 * from the application object and carries the channel flags, the volume settings and the
 * service_stop flag, which onStop sets and onStart reads to rebind. OK stores the record and opens
 * the result screen, while cancel, skip and back leave for a screen chosen by ACTIVITY_TAG.
 */
package com.velveza.ald1704;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;
import com.velveza.ald1704.selfTesting.PlayerService;
import com.velveza.ald1704.selfTesting.SelfTestingParameters;
import com.galdeno.SelfTesting;
import com.galdeno.SelfTestingOperator;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Acts as its own click, touch and PlayerService callback listener. onServiceConnected registers
 * this instance with the service, and onStop removes it again.
 */
public class HearingTest2Activity extends ServiceActivity implements View.OnClickListener,PlayerService.PlayerServiceCallbacks,View.OnTouchListener{
    /**
     * Static, and holds the activity only weakly, so queued messages and the 2-second posts from
     * setObjectVisibility don't keep a closed screen in memory. It is built in a field
     * initializer, so it uses the Looper of the thread that creates the activity, and every UI
     * change runs there.
     */
    private static class HTest2ActivityHandle extends Handler
    {
        private WeakReference<HearingTest2Activity> mActivity;

        public HTest2ActivityHandle(HearingTest2Activity activity)
        {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Once the activity has been collected, the message is dropped.
            if(mActivity.get() == null)
                return;
            final HearingTest2Activity activity = mActivity.get();
            // Both stamps written in one case come from this single Calendar, so one ear's end and
            // the other ear's start get the same second text.
            Calendar c = Calendar.getInstance();
            switch(msg.what)
            {
                // The left ear has finished, so the right ear's start is reset to the left ear's
                // end instead of keeping the stamp from init.
                case HEARING_TEST_LEFT_EAR:
                    activity.setObjectVisibility(HEARING_TEST_LEFT_EAR);
                    activity.selfTesting.setTestDate_L_End(activity.sdf.format(c.getTime()));
                    activity.selfTesting.setTestDate_R_Start(activity.sdf.format(c.getTime()));
                    break;
                case HEARING_TEST_RIGHT_EAR:
                    activity.setObjectVisibility(HEARING_TEST_RIGHT_EAR);
                    activity.selfTesting.setTestDate_R_End(activity.sdf.format(c.getTime()));
                    activity.selfTesting.setTestDate_L_Start(activity.sdf.format(c.getTime()));
                    break;
                // Restoring the volume is gated by the same MaxSystemVolumn flag that init uses
                // before it fetches audiomanager, so audiomanager is not null here.
                case HEARINT_TEST_COMPLETED:

                    if(activity.selfTestingParameters.MaxSystemVolumn)
                    {
                        activity.audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, activity.selfTestingParameters.Current_Volume, 0);
                    }
                    activity.setObjectVisibility(HEARINT_TEST_COMPLETED);
                    // Only the end stamp of the ear that iRL_Channel names is written. Any value
                    // other than 0 or 1 writes neither stamp.
                    if (activity.selfTestingParameters.iRL_Channel == HEARING_TEST_LEFT_EAR)
                    {
                        activity.selfTesting.setTestDate_L_End(activity.sdf.format(c.getTime()));
                    }
                    else if (activity.selfTestingParameters.iRL_Channel == HEARING_TEST_RIGHT_EAR)
                    {
                        activity.selfTesting.setTestDate_R_End(activity.sdf.format(c.getTime()));
                    }
                    // Falls through into the pause case below. setObjectVisibility has just set
                    // bReady to true, so neither toggle there runs after a completed test.
                    activity.profileInfo.tmpTest_date_l_start = activity.selfTesting.getTestDate_L_Start();
                    // no break: continues into the pause handling
                case HEARING_TEST_PASUE:

                    // Each pause flips the active ear's icon and progress bar between visible and
                    // invisible, so repeated pauses make it blink. The flip is skipped while
                    // bReady is true, meaning a dialog, count-down or ear switch is pending. When
                    // both channel flags are 1, only the left ear is handled.
                    if(activity.selfTestingParameters.Left_Channel == 1 && !activity.bReady)
                    {
                        // Example: with Left_Channel_On false, a pause sets it to true and shows
                        // the left icon, and the next pause sets it to false and hides it again.
                        if(!activity.selfTestingParameters.Left_Channel_On) {
                            activity.selfTestingParameters.Left_Channel_On = true;
                            ImgvEarL.setVisibility(View.VISIBLE);
                            ProgressBarL.setVisibility(View.VISIBLE);
                        }
                        else if(activity.selfTestingParameters.Left_Channel_On)
                        {
                            activity.selfTestingParameters.Left_Channel_On = false;
                            ImgvEarL.setVisibility(View.INVISIBLE);
                            ProgressBarL.setVisibility(View.INVISIBLE);
                        }
                    }
                    else if(activity.selfTestingParameters.Right_Channel == 1 && !activity.bReady)
                    {
                        if(!activity.selfTestingParameters.Right_Channel_On) {
                            activity.selfTestingParameters.Right_Channel_On = true;
                            ImgvEarR.setVisibility(View.VISIBLE);
                            ProgressBarR.setVisibility(View.VISIBLE);
                        }
                        else if(activity.selfTestingParameters.Right_Channel_On)
                        {
                            activity.selfTestingParameters.Right_Channel_On = false;
                            ImgvEarR.setVisibility(View.INVISIBLE);
                            ProgressBarR.setVisibility(View.INVISIBLE);
                        }
                    }
                    break;

                case HEARING_TEST_PLAY:

                    // Play only turns the active ear's icon on and never hides it, so a pause that
                    // left it hidden is undone. bReady is not checked here.
                    if(activity.selfTestingParameters.Left_Channel == 1)
                    {
                        if(!activity.selfTestingParameters.Left_Channel_On) {
                            activity.selfTestingParameters.Left_Channel_On = true;
                            ImgvEarL.setVisibility(View.VISIBLE);
                            ProgressBarL.setVisibility(View.VISIBLE);
                        }
                    }
                    else if(activity.selfTestingParameters.Right_Channel == 1)
                    {
                        if(!activity.selfTestingParameters.Right_Channel_On) {
                            activity.selfTestingParameters.Right_Channel_On = true;
                            ImgvEarR.setVisibility(View.VISIBLE);
                            ProgressBarR.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                // heartTestCompleted sends this case for rl == -1. The dialog offers a reset,
                // which re-runs onStart, or leaving the test.
                case HEARING_TEST_RELIABILITY:
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity,R.style.theme_dialog);
                    final AlertDialog dialog = builder.create();
                    final View view = LayoutInflater.from(activity).inflate(R.layout.layout_alert_dialog_two_btn, null);
                    final TextView DialogTVMessage = view.findViewById(R.id.DialogTVMessage);

                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                    StringBuilder strb = new StringBuilder(activity.getString(R.string.msg28));

                    String str = activity.getString(R.string.msg29);
                    strb.append("\n");
                    // len marks where the second message starts, so the colour span covers exactly
                    // that text. If msg28 has 10 characters, the newline makes len 11 and the span
                    // runs from 11 to 11 plus the length of msg29.
                    int len = strb.length();
                    strb.append(str);
                    SpannableString text = new SpannableString(strb);
                    text.setSpan(new ForegroundColorSpan(Color.argb(255,0xFF,0xA8,0xA0)), len, len+str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // The message area is one fifth of the screen height, for example 384 px on a
                    // screen 1920 px high.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels/5);
                    DialogTVMessage.setLayoutParams(params);
                    DialogTVMessage.setText(text, TextView.BufferType.SPANNABLE);

                    Button DialogBtnNo = view.findViewById(R.id.DialogBtnNo);
                    DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    DialogBtnNo.setTypeface(activity.fontType);
                    DialogBtnNo.setText(activity.getString(R.string.reset));

                    DialogBtnNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                            // Calling onStart directly re-runs its steps: it rebinds only if
                            // service_stop is set, refreshes the engineering look and shows the
                            // start dialog again for the ear in iRL_Channel.
                            activity.onStart();
                        }
                    });

                    Button DialogBtnYes = view.findViewById(R.id.DialogBtnYes);
                    DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    DialogBtnYes.setTypeface(activity.fontType);
                    DialogBtnYes.setText(activity.getString(R.string.SkipTheTest));
                    DialogBtnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.cancel();
                            // finish comes first, then the volume is restored and the next screen
                            // is picked from iActivityTag: the modes page, the test list, or
                            // MainActivity with a cleared task when the tag is HEARING_TEST_NOTE.
                            activity.finish();
                            if(activity.selfTestingParameters.MaxSystemVolumn) {
                                activity.audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, activity.selfTestingParameters.Current_Volume, 0);
                            }
                            if (activity.iActivityTag == Common.HEARING_TEST_PAGE_MODES)
                            {
                                activity.startActivity(activity, ModesActivity.class, 0);
                            }else if(activity.iActivityTag == Common.HEARING_TEST_START) {
                                activity.startActivity(activity, HearingTestListActivity.class, 0);
                            }
                            else {
                                if (activity.iActivityTag == Common.HEARING_TEST_NOTE)
                                {
                                    Intent intent = new Intent();
                                    intent.setClass(activity, MainActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    // bIsBackMainActivity is referenced here without an instance,
                                    // so it is a static flag. It is set before every move to
                                    // MainActivity from this screen.
                                    bIsBackMainActivity = true;
                                    activity.startActivity(intent);
                                }
                                else
                                {
                                    bIsBackMainActivity = true;
                                    activity.startActivity(activity, MainActivity.class, 0);
                                }
                            }
                        }
                    });
                    dialog.setView(view);
                    dialog.show();
                    break;

                case ENGINEERING_MSG:
                    // Only non-empty text replaces what is shown, so an empty message leaves the
                    // previous one on screen.
                    if(!activity.strEnginneringMsg.isEmpty())
                    {
                        activity.TVEngineeringMsg.setText(activity.strEnginneringMsg);
                    }
                    break;
            }
        }
    }

    private final static String TAG = "HearingTest2Activity";
    /**
     * These what-codes for the handler also work as ear indexes. 0 and 1 are compared with
     * iRL_Channel, with the rl argument of heartTestCompleted and with the channel flags in init.
     */
    private final static int HEARING_TEST_LEFT_EAR = 0;
    private final static int HEARING_TEST_RIGHT_EAR = 1;
    private final static int HEARINT_TEST_COMPLETED = 2;
    private final static int HEARING_TEST_PASUE = 3;
    private final static int HEARING_TEST_PLAY = 4;
    private final static int HEARING_TEST_RELIABILITY = 5;
    private final static int ENGINEERING_MSG = 6;

    /**
     * Static, so the static handler reads them without going through the activity. findViewId
     * overwrites them, so they hold the views of the most recently created instance.
     */
    public static Button BtnHeard;
    public static ImageButton ImgBtnLPlay;
    public static ImageButton ImgBtnRPlay;
    public static ImageView ImgvEarL;
    public static ImageView ImgvEarR;
    public static ProgressBar ProgressBarL;
    public static ProgressBar ProgressBarR;

    private TextView TVTitle;
    private ImageButton IBtnTitleBack;
    private ImageButton IBtnTitleCancel;
    private ImageView ImgvLFinished;
    private ImageView ImgvRFinished;
    private ImageView ImgvEngineering;
    private TextView TVEarL;
    private TextView TVEarR;
    private TextView TVRProgressBar;
    private TextView TVLProgressBar;
    private TextView TVTestCompleted;
    private TextView TVCountDown;
    private TextView TVEngineeringMsg;
    private Button BtnOK;
    private Button BtnSkip;
    private ConstraintLayout ConLayoutCountDown;

    /**
     * Null until onServiceConnected runs, and set back to null on every bindPlayerService call.
     */
    private PlayerService playerService = null;
    /**
     * True only from onServiceConnected until onStop unbinds or the service disconnects, and it
     * gates the cleanup in onStop.
     */
    private boolean playerServiceBound = false;
    private SelfTestingParameters selfTestingParameters;
    private AudioManager audiomanager = null;
    private SelfTesting selfTesting;
    private SelfTestingOperator selfTestingOperator;
    private Vibrator vibrator;

    /**
     * Read from the starting Intent. It decides which screen cancel, skip, back and the
     * reliability dialog go to, and it is passed on to the result screen.
     */
    private int iActivityTag;
    private Typeface fontType;
    /**
     * Instance initializers run in text order, so these values are already set when countDownTimer
     * is built further down.
     */
    private long millisInFuture = 4000;
    private long countDownInterval = 1000;
    private final HTest2ActivityHandle hTest2ActivityHandle = new HTest2ActivityHandle(this);


    /**
     * True while the start dialog, the count-down, the quit dialog or a finished-ear state is
     * showing. The pause handler checks it, and the count-down finish and the No button of the
     * quit dialog clear it.
     */
    private boolean bReady = false;
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Written by showEngineeringMsg before its message is sent and read later on the handler's
     * thread, so two quick calls both show the later text.
     */
    private String strEnginneringMsg;
    public static boolean bEngineeringMode =  false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hearing_test2);
        // If the Intent carries no extras, getExtras returns null and this line throws. A missing
        // key gives tag 0.
        iActivityTag = getIntent().getExtras().getInt("ACTIVITY_TAG");
        // Views are looked up first because init and setOnListener use them. setFont must run
        // before onStart shows any dialog, because the dialogs read fontType.
        findViewId();
        init();
        setOnListener();
        setFont();

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // onStop unbinds the service and sets service_stop, so coming back binds it again.
        if(selfTestingParameters.service_stop)
            bindPlayerService();

        // Engineering mode shows its marker and message area and dims the left-ear views to half
        // opacity. Normal mode puts them back at full opacity.
        if(profileInfo.bEngineering) {
            bEngineeringMode = true;
            ImgvEngineering.setVisibility(View.VISIBLE);
            TVEngineeringMsg.setVisibility(View.VISIBLE);
            ImgvEarL.setAlpha(0.5f);
            ImgvLFinished.setAlpha(0.5f);
            TVEarL.setAlpha(0.5f);
        }
        else {
            bEngineeringMode = false;
            ImgvEngineering.setVisibility(View.INVISIBLE);
            TVEngineeringMsg.setVisibility(View.INVISIBLE);
            ImgvEarL.setAlpha(1.0f);
            ImgvLFinished.setAlpha(1.0f);
            TVEarL.setAlpha(1.0f);
        }

        // The start dialog's text depends on whether iRL_Channel names the left ear (0) or any
        // other value.
        if(selfTestingParameters.iRL_Channel == HEARING_TEST_LEFT_EAR)
            createDialogHTStart(R.string.msg14);
        else
            createDialogHTStart(R.string.msg15);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        Log.v(TAG,"onStop");
        // Setting service_stop makes the next onStart rebind the service.
        selfTestingParameters.service_stop = true;
        // A running count-down would start the test on the unbound service; Start in the dialog
        // that onStart shows runs it again.
        countDownTimer.cancel();
        // The service's thread is stopped and its callback cleared before unbinding, so it no
        // longer posts to this screen.
        if (playerServiceBound)
        {
            playerService.stopThread();
            playerService.setPlayerServiceCallbacks(null);
            unbindService(serviceConnection);
            playerServiceBound = false;
        }
        application.setSelfTestingParametersState(1);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Drops the pending switch to the other ear, which would show its dialog on the closed screen.
        hTest2ActivityHandle.removeCallbacksAndMessages(null);
    }

    private void findViewId()
    {
        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);
        ImgvEarL = findViewById(R.id.ImgvEarL);
        ImgvEarR = findViewById(R.id.ImgvEarR);
        ImgvLFinished = findViewById(R.id.ImgvLFinished);
        ImgvRFinished = findViewById(R.id.ImgvRFinished);
        TVEarL = findViewById(R.id.TVEarL);
        TVEarR = findViewById(R.id.TVEarR);
        TVRProgressBar = findViewById(R.id.TVRProgressBar);
        TVLProgressBar = findViewById(R.id.TVLProgressBar);
        TVTestCompleted = findViewById(R.id.TVTestCompleted);
        ImgBtnRPlay = findViewById(R.id.ImgBtnRPlay);
        ImgBtnLPlay = findViewById(R.id.ImgBtnLPlay);
        ProgressBarR = findViewById(R.id.ProgressBarR);
        ProgressBarL = findViewById(R.id.ProgressBarL);
        BtnOK = findViewById(R.id.BtnOK);
        BtnHeard = findViewById(R.id.BtnHeard);
        BtnSkip = findViewById(R.id.BtnSkip);

        ConLayoutCountDown = findViewById(R.id.ConLayoutCountDown);
        TVCountDown = findViewById(R.id.TVCountDown);
        TVEngineeringMsg = findViewById(R.id.TVEngineeringMsg);
        ImgvEngineering = findViewById(R.id.ImgvEngineering);
    }

    private void init()
    {
        TVTitle.setTextColor(Color.argb(255,255,255,255));
        IBtnTitleBack.setVisibility(View.INVISIBLE);
        IBtnTitleCancel.setImageResource(R.drawable.icon_cancel);
        // The parameters object comes from the application, so state such as service_stop and the
        // channel flags outlives this activity.
        selfTestingParameters = application.getSelfTestingParameters();
        selfTestingParameters.ctx = getApplicationContext();
        // audiomanager is only fetched when MaxSystemVolumn is set, and every use of it checks
        // that flag first.
        if(selfTestingParameters.MaxSystemVolumn) {
            audiomanager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }

        selfTestingOperator = new SelfTestingOperator(getApplicationContext());



        // Right_Channel == 0 together with Left_Channel == 1 selects the left-ear layout. Any
        // other combination, including both flags at 1, gets the right-ear layout.
        if(selfTestingParameters.Right_Channel == HEARING_TEST_LEFT_EAR && selfTestingParameters.Left_Channel == HEARING_TEST_RIGHT_EAR)
        {
            TVTitle.setText(getString(R.string.HTLeftEar));
            TVLProgressBar.setVisibility(View.INVISIBLE);
            ImgBtnLPlay.setVisibility(View.VISIBLE);
            TVRProgressBar.setVisibility(View.INVISIBLE);
            ImgBtnRPlay.setVisibility(View.INVISIBLE);
            ProgressBarL.setVisibility(View.VISIBLE);
            ProgressBarR.setVisibility(View.INVISIBLE);
        }
        else
        {
            TVTitle.setText(getString(R.string.HTRightEar));
            TVLProgressBar.setVisibility(View.INVISIBLE);
            ImgBtnLPlay.setVisibility(View.INVISIBLE);
            TVRProgressBar.setVisibility(View.INVISIBLE);
            ImgBtnRPlay.setVisibility(View.VISIBLE);
            ProgressBarL.setVisibility(View.INVISIBLE);
            ProgressBarR.setVisibility(View.VISIBLE);
        }
        ImgvLFinished.setVisibility(View.INVISIBLE);
        ImgvRFinished.setVisibility(View.INVISIBLE);
        TVTestCompleted.setVisibility(View.INVISIBLE);
        BtnOK.setVisibility(View.INVISIBLE);
        BtnSkip.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);


        // From HEARING_TEST_NOTE the title cancel button is hidden and the underlined Skip button
        // is shown instead. Other tags show the reverse.
        if(iActivityTag == Common.HEARING_TEST_NOTE)
        {
            IBtnTitleCancel.setVisibility(View.INVISIBLE);
            BtnSkip.setVisibility(View.VISIBLE);
        }
        else {
            IBtnTitleCancel.setVisibility(View.VISIBLE);
            BtnSkip.setVisibility(View.INVISIBLE);
        }


        ConLayoutCountDown.setVisibility(View.INVISIBLE);

        // Mode index -1 is stored on the new record. Both start stamps are set to now and are
        // overwritten when an ear finishes.
        selfTesting = new SelfTesting();
        selfTesting.setEmail(selfTestingParameters.strEmail);
        selfTesting.setModeIdx(-1);

        Calendar c = Calendar.getInstance();
        selfTesting.setTestDate_L_Start((sdf.format(c.getTime())));
        selfTesting.setTestDate_R_Start((sdf.format(c.getTime())));

        // This first bind clears service_stop, so the onStart that follows onCreate doesn't bind a
        // second time.
        bindPlayerService();
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
    }

    private void setOnListener()
    {
        IBtnTitleCancel.setOnClickListener(this);
        BtnOK.setOnClickListener(this);
        BtnHeard.setOnClickListener(this);
        BtnSkip.setOnClickListener(this);
        BtnHeard.setOnTouchListener(this);
        BtnOK.setOnTouchListener(this);
    }

    private void setFont()
    {
        // Language 0 and 1 choose their own font files with the same sizes. Any other value uses
        // the third font with larger sizes.
        if(profileInfo.iLanguage == 0)
        {
            fontType = TypeFaceProvider.getTypeFace(this,"NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVEarL.setTypeface(fontType);
            TVEarR.setTypeface(fontType);
            TVRProgressBar.setTypeface(fontType);
            TVLProgressBar.setTypeface(fontType);
            TVTestCompleted.setTypeface(fontType);
            BtnOK.setTypeface(fontType);
            BtnHeard.setTypeface(fontType);
            BtnSkip.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVEarL.setTextSize(24);
            TVEarR.setTextSize(24);
            TVRProgressBar.setTextSize(16);
            TVLProgressBar.setTextSize(16);
            TVTestCompleted.setTextSize(16);
            BtnOK.setTextSize(18);
            BtnHeard.setTextSize(18);
            BtnSkip.setTextSize(16);
        }
        else if(profileInfo.iLanguage == 1)
        {
            fontType = TypeFaceProvider.getTypeFace(this,"NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVEarL.setTypeface(fontType);
            TVEarR.setTypeface(fontType);
            TVRProgressBar.setTypeface(fontType);
            TVLProgressBar.setTypeface(fontType);
            TVTestCompleted.setTypeface(fontType);
            BtnOK.setTypeface(fontType);
            BtnHeard.setTypeface(fontType);
            BtnSkip.setTypeface(fontType);

            TVTitle.setTextSize(18);
            TVEarL.setTextSize(24);
            TVEarR.setTextSize(24);
            TVRProgressBar.setTextSize(16);
            TVLProgressBar.setTextSize(16);
            TVTestCompleted.setTextSize(16);
            BtnOK.setTextSize(18);
            BtnHeard.setTextSize(18);
            BtnSkip.setTextSize(16);
        }
        else
        {
            fontType = TypeFaceProvider.getTypeFace(this,"caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            TVEarL.setTypeface(fontType);
            TVEarR.setTypeface(fontType);
            TVRProgressBar.setTypeface(fontType);
            TVLProgressBar.setTypeface(fontType);
            TVTestCompleted.setTypeface(fontType);
            BtnOK.setTypeface(fontType);
            BtnHeard.setTypeface(fontType);
            BtnSkip.setTypeface(fontType);

            TVTitle.setTextSize(20);
            TVEarL.setTextSize(26);
            TVEarR.setTextSize(26);
            TVRProgressBar.setTextSize(26);
            TVLProgressBar.setTextSize(26);
            TVTestCompleted.setTextSize(16);
            BtnOK.setTextSize(20);
            BtnHeard.setTextSize(20);
            BtnSkip.setTextSize(17);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        int id = v.getId();
        switch (id) {
            case R.id.BtnHeard:
            case R.id.BtnOK:
                // Vibrates for 100 ms when the finger goes down. Returning false leaves the touch
                // unconsumed, so the normal click still follows.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    vibrator.vibrate(100);
                }
                break;
            default:
                break;
        }

        return false;
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.IBtnTitleCancel:
                // Cancelling pauses the tone and sets bReady, so pause callbacks don't blink the
                // icons while the quit dialog is open. Its No button resumes the tone.
                bReady = true;
                playerService.SingleTonePause();
                createDialogTwoBtn(R.string.msg13);
                break;
            case R.id.BtnOK:

                Calendar c = Calendar.getInstance();

                // Epoch milliseconds divided by 1000 give seconds: 1,600,000,000,123 ms becomes
                // 1,600,000,000. The int cast holds values up to 2,147,483,647.
                int timeInterval = (int)(c.getTime().getTime() / 1000);

                selfTesting.setTimeInterval(timeInterval);
                // The record, with its date stamps and the data the service stored in it, is
                // written before the result screen opens.
                selfTestingOperator.insert(selfTesting);

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("ACTIVITY_TAG", iActivityTag);
                intent.putExtras(bundle);
                intent.setClass(this,HearingTestResultActivity.class);
                startActivity(intent);
                break;
            case R.id.BtnSkip:
                // Skip opens the same quit dialog, but without pausing the tone or setting bReady.
                createDialogTwoBtn(R.string.msg13);
                break;

        }
    }

    /**
     * i is the progress for ear rl. From 9 up, that ear counts as finished. If the other ear's end
     * flag is already set, the whole test is shown as completed with the OK button. Otherwise only
     * this ear is shown as completed.
     */
    private void setProgress(int i, int rl) {
        if (i >= 9) {
            if (rl == HEARING_TEST_LEFT_EAR)
            {
                // Example: rl = 0, LChannel_TestEnd false and RChannel_TestEnd true means the
                // right ear is done and the left ear finishes now, so both finished icons and OK
                // appear.
                if(!selfTestingParameters.LChannel_TestEnd && selfTestingParameters.RChannel_TestEnd) {
                    ImgvLFinished.setVisibility(View.VISIBLE);
                    ImgBtnLPlay.setVisibility(View.INVISIBLE);
                    TVLProgressBar.setVisibility(View.VISIBLE);
                    ImgvRFinished.setVisibility(View.VISIBLE);
                    ImgBtnRPlay.setVisibility(View.INVISIBLE);
                    TVRProgressBar.setVisibility(View.VISIBLE);
                    TVTestCompleted.setText(R.string.TestCompleted);
                    BtnHeard.setVisibility(View.INVISIBLE);
                    BtnOK.setVisibility(View.VISIBLE);
                }
                else {
                    ImgvLFinished.setVisibility(View.VISIBLE);
                    ImgBtnLPlay.setVisibility(View.INVISIBLE);
                    TVLProgressBar.setVisibility(View.VISIBLE);
                    TVTestCompleted.setText(R.string.LeftTestCompleted);
                }
                // The end flag is set after the check, so the first ear to finish takes the
                // single-ear branch and the second takes the completed branch.
                selfTestingParameters.LChannel_TestEnd = true;
                TVTestCompleted.setVisibility(View.VISIBLE);
                BtnHeard.setVisibility(View.INVISIBLE);
            }
            else {

                if(selfTestingParameters.LChannel_TestEnd && !selfTestingParameters.RChannel_TestEnd) {
                    ImgvLFinished.setVisibility(View.VISIBLE);
                    ImgBtnLPlay.setVisibility(View.INVISIBLE);
                    TVLProgressBar.setVisibility(View.VISIBLE);
                    ImgvRFinished.setVisibility(View.VISIBLE);
                    ImgBtnRPlay.setVisibility(View.INVISIBLE);
                    TVRProgressBar.setVisibility(View.VISIBLE);
                    TVTestCompleted.setText(R.string.TestCompleted);
                    BtnHeard.setVisibility(View.INVISIBLE);
                    BtnOK.setVisibility(View.VISIBLE);
                }
                else {
                    ImgvRFinished.setVisibility(View.VISIBLE);
                    ImgBtnRPlay.setVisibility(View.INVISIBLE);
                    TVRProgressBar.setVisibility(View.VISIBLE);
                    TVTestCompleted.setText(R.string.RightTestCompleted);
                }
                selfTestingParameters.RChannel_TestEnd = true;
                TVTestCompleted.setVisibility(View.VISIBLE);
                BtnHeard.setVisibility(View.INVISIBLE);
            }

        }
        // The bar value is set on every call, including values below 9.
        if(rl == HEARING_TEST_LEFT_EAR)
            ProgressBarL.setProgress(i);
        else
            ProgressBarR.setProgress(i);
    }

    /**
     * Builds the quit confirmation. No resumes the paused tone and clears bReady. Yes leaves for a
     * screen chosen by iActivityTag.
     */
    private void createDialogTwoBtn(int msg)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.theme_dialog);
        final AlertDialog dialog = builder.create();
        final View view = LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog_two_btn, null);
        final TextView DialogTVMessage = view.findViewById(R.id.DialogTVMessage);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The message area is one fifth of the screen height, as in the reliability dialog.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, metrics.heightPixels/5);
        DialogTVMessage.setLayoutParams(params);
        DialogTVMessage.setTypeface(fontType);
        DialogTVMessage.setText(msg);

        Button DialogBtnNo = view.findViewById(R.id.DialogBtnNo);
        DialogBtnNo.setTypeface(fontType);
        // Languages 0 and 1 use 18 dip buttons and any other language uses 21 dip, which matches
        // the smaller fonts setFont picks for those two.
        if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        else
            DialogBtnNo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);

        DialogBtnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                hideBottomUIMenu();
                bReady = false;
                playerService.SingleTonePlay();
            }
        });

        Button DialogBtnYes = view.findViewById(R.id.DialogBtnYes);
        DialogBtnYes.setTypeface(fontType);
        if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1)
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        else
            DialogBtnYes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        DialogBtnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                hideBottomUIMenu();
                finish();

                // The modes page and the test list are opened through the base-class helper. The
                // remaining tags go to MainActivity in a new, cleared task.
                if(iActivityTag == Common.HEARING_TEST_PAGE_MODES)
                {
                    startActivity(HearingTest2Activity.this,ModesActivity.class,0);
                }else if(iActivityTag == Common.HEARING_TEST_START)
                    startActivity(HearingTest2Activity.this,HearingTestListActivity.class,0);
                else
                {
                    finish();
                    Intent intent = new Intent();
                    intent.setClass(HearingTest2Activity.this,MainActivity.class);
                    // For HEARING_TEST_NOTE the task is cleared without SINGLE_TOP. Every other
                    // remaining tag also adds SINGLE_TOP.
                    if(iActivityTag == Common.HEARING_TEST_NOTE) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK );
                    }
                    else
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    bIsBackMainActivity = true;
                    startActivity(intent);
                }
            }
        });
        dialog.setView(view);
        dialog.show();
    }

    /**
     * Shows the start prompt for an ear. Start runs the count-down, and back leaves the test. It
     * is called from onStart and from the delayed ear switch in setObjectVisibility.
     */
    private void createDialogHTStart(int msg)
    {
        // Set first, so pause callbacks stay inert until the count-down's onFinish clears it.
        bReady = true;
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.theme_dialog_ht);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        final View view = LayoutInflater.from(this).inflate(R.layout.layout_hearing_test_dialog, null);
        final TextView DialogTVMessage = view.findViewById(R.id.DialogTVHTestMes);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        DialogTVMessage.setTypeface(fontType);
        DialogTVMessage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        DialogTVMessage.setText(msg);

        Button DialogBtnStart = view.findViewById(R.id.DialogBtnHTestStart);
        DialogBtnStart.setTypeface(fontType);
        DialogBtnStart.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // Start hides the dialog and shows the count-down overlay. The test itself only starts in
        // the timer's onFinish.
        DialogBtnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                hideBottomUIMenu();
                ConLayoutCountDown.setVisibility(View.VISIBLE);
                countDownTimer.start();
            }
        });

        // On ACTION_DOWN the click runs at once through performClick, along with a 100 ms
        // vibration.
        DialogBtnStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performClick();
                    vibrator.vibrate(100);
                }
                return false;
            }
        });


        // Back is handled on key release. The modes page returns to ModesActivity and every other
        // tag goes to MainActivity with bIsBackMainActivity set.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    dialog.cancel();
                    hideBottomUIMenu();
                    finish();
                    Intent intent = new Intent();
                    if(iActivityTag == Common.HEARING_TEST_PAGE_MODES)
                        intent.setClass(HearingTest2Activity.this,ModesActivity.class);
                    else {
                        bIsBackMainActivity = true;
                        intent.setClass(HearingTest2Activity.this, MainActivity.class);
                    }
                    // HEARING_TEST_NOTE starts a new, cleared task. Other tags bring an existing
                    // instance to the top with CLEAR_TOP and SINGLE_TOP.
                    if(iActivityTag == Common.HEARING_TEST_NOTE) {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    }
                    else {
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    }
                    startActivity(intent);
                }
                return false;
            }
        });

        dialog.setView(view);
        dialog.show();
    }

    /**
     * A single timer instance is reused: onStop cancels it and Start starts it again, so an
     * interrupted count-down begins again from 4000 ms.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(millisInFuture, countDownInterval) {
        @Override
        public void onTick(long millisUntilFinished)
        {
            // Integer division truncates, so 3999 ms left shows as 3 and 999 ms shows as 0.
            TVCountDown.setText(String.valueOf(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            ConLayoutCountDown.setVisibility(View.INVISIBLE);
            // The count-down's end is the only place shown that starts the test on the service,
            // and bReady is cleared afterwards so pause callbacks affect the icons again.
            playerService.startHearingTest();
            bReady = false;
        }
    };

    private void bindPlayerService()
    {
        // The old reference is dropped so nothing uses a stale service before the new connection
        // arrives. BIND_AUTO_CREATE creates the service if it is not already running.
        playerService = null;
        selfTestingParameters.service_stop = false;
        Intent i = new Intent(this, PlayerService.class);

        bindService(i,serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast requires the service to return its LocalBinder, so the service runs in this
            // process.
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            playerService = binder.getService();
            playerService.setPlayerServiceCallbacks(HearingTest2Activity.this);
            // The service gets the same SelfTesting object that the handler stamps dates on and
            // that OK stores, so both sides fill one record.
            playerService.setSelfTesting(selfTesting);
            playerServiceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. The playerService reference stays until the next
            // bindPlayerService.
            playerServiceBound = false;
        }
    };

    /**
     * rl 0 shows the left ear as finished, and 2000 ms later switches the screen to the right ear
     * and opens its start dialog. rl 1 does the same towards the left ear. Any other value shows
     * the completed state with OK.
     */
    private void setObjectVisibility(int rl)
    {
        if(rl == HEARING_TEST_LEFT_EAR)
        {
            bReady = true;
            ImgvEarL.setVisibility(View.VISIBLE);
            ImgvLFinished.setVisibility(View.VISIBLE);
            ImgBtnLPlay.setVisibility(View.INVISIBLE);
            TVLProgressBar.setVisibility(View.VISIBLE);
            ImgvRFinished.setVisibility(View.INVISIBLE);
            ImgBtnRPlay.setVisibility(View.INVISIBLE);
            TVTestCompleted.setText(R.string.LeftTestCompleted);
            TVTestCompleted.setVisibility(View.VISIBLE);
            BtnHeard.setVisibility(View.INVISIBLE);
            BtnOK.setVisibility(View.INVISIBLE);

            // The switch is posted on the activity's handler, so onDestroy's
            // removeCallbacksAndMessages cancels it along with pending messages.
            hTest2ActivityHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TVTitle.setText(R.string.HTRightEar);
                    ProgressBarR.setVisibility(View.VISIBLE);
                    ImgBtnRPlay.setVisibility(View.VISIBLE);
                    TVTestCompleted.setVisibility(View.INVISIBLE);
                    BtnHeard.setVisibility(View.VISIBLE);
                    createDialogHTStart(R.string.msg17);
                }
            }, 2000);

        }
        else if(rl == HEARING_TEST_RIGHT_EAR)
        {
            bReady = true;
            ImgvEarR.setVisibility(View.VISIBLE);
            ImgvRFinished.setVisibility(View.VISIBLE);
            ImgBtnRPlay.setVisibility(View.INVISIBLE);
            TVRProgressBar.setVisibility(View.VISIBLE);
            ImgvLFinished.setVisibility(View.INVISIBLE);
            ImgBtnLPlay.setVisibility(View.INVISIBLE);
            TVTestCompleted.setText(R.string.RightTestCompleted);
            TVTestCompleted.setVisibility(View.VISIBLE);
            BtnHeard.setVisibility(View.INVISIBLE);
            BtnOK.setVisibility(View.INVISIBLE);
            hTest2ActivityHandle.postDelayed(new Runnable() {
                @Override
                public void run() {
                    TVTitle.setText(getString(R.string.HTLeftEar));
                    ProgressBarL.setVisibility(View.VISIBLE);
                    ImgBtnLPlay.setVisibility(View.VISIBLE);
                    TVTestCompleted.setVisibility(View.INVISIBLE);
                    BtnHeard.setVisibility(View.VISIBLE);
                    createDialogHTStart(R.string.msg16);
                }
            }, 2000);

        }
        else
        {
            // bReady stays true here with no later reset shown, so no further pause toggles happen
            // after completion.
            bReady = true;
            ImgvEarL.setVisibility(View.VISIBLE);
            ImgvEarR.setVisibility(View.VISIBLE);
            ImgvLFinished.setVisibility(View.VISIBLE);
            ImgBtnLPlay.setVisibility(View.INVISIBLE);
            TVLProgressBar.setVisibility(View.VISIBLE);
            ImgvRFinished.setVisibility(View.VISIBLE);
            ImgBtnRPlay.setVisibility(View.INVISIBLE);
            TVRProgressBar.setVisibility(View.VISIBLE);
            TVTestCompleted.setText(R.string.TestCompleted);
            TVTestCompleted.setVisibility(View.VISIBLE);
            BtnHeard.setVisibility(View.INVISIBLE);
            BtnOK.setVisibility(View.VISIBLE);
        }

    }

    /**
     * These base-class callbacks are left empty, so this screen ignores the messages they deliver.
     */
    @Override
    protected void onCallbackMiscService(Message msg) {

    }

    @Override
    protected void onCallbackOTAService(Message msg) {

    }

    @Override
    protected void onCallbackGeneralService(Message msg) {

    }

    @Override
    protected void onConnectionService() {

    }

    @Override
    protected void onCallbackDynamoDBService(Message msg) {

    }

    /**
     * Called by PlayerService with an ear result. -1 means an unreliable test, 0 and 1 mean the
     * left or right ear finished, and any other value means the whole test is complete. The result
     * is only forwarded as a handler message.
     */
    @Override
    public void heartTestCompleted(int rl)
    {
        Message msg = new Message();
        if(rl == -1)
        {
            msg.what = HEARING_TEST_RELIABILITY;
        }
        else if(rl == 0){
            msg.what = HEARING_TEST_LEFT_EAR;
        }
        else if(rl == 1) {
            msg.what = HEARING_TEST_RIGHT_EAR;
        }
        else {
            msg.what = HEARINT_TEST_COMPLETED;
        }
        // Sending through the handler moves the UI work onto the handler's thread, whatever thread
        // the service calls from.
        hTest2ActivityHandle.sendMessage(msg);
    }

    @Override
    public void audioTrackPause()
    {
        Message msg = new Message();
        msg.what = HEARING_TEST_PASUE;
        hTest2ActivityHandle.sendMessage(msg);
    }

    @Override
    public void audioTrackPlay()
    {
        Message msg = new Message();
        msg.what = HEARING_TEST_PLAY;
        hTest2ActivityHandle.sendMessage(msg);
    }

    @Override
    public void showEngineeringMsg(String str) {
        strEnginneringMsg = str;
        Message msg = new Message();
        msg.what = ENGINEERING_MSG;
        hTest2ActivityHandle.sendMessage(msg);
    }

    private void writeToDevice()
    {
        // Sends three settings through the base-class writers in a fixed order: mode 4, then
        // volume 6 and 6, then noise reduction.
        writeMode(4);
        writeVol(6,6);
        writeNoiseReduction(0); //NoReduction
    }
}
