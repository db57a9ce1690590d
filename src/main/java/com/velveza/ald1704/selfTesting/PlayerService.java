/*
 * Runs a pure-tone hearing test as a bound Android service. It plays tones to one ear at a time,
 * takes Heard presses from the test screen, walks each frequency through volume levels, and grades
 * each ear before saving its results. A handler pair ticks about every 300 ms to light the ear
 * icons and progress bars on the main thread. Meanwhile the MusicPlay thread feeds the AudioTrack
 * through MusicWork, and the RecordNoise thread turns microphone input into a noise level that is
 * filed with each pass. Answers flow from the click listener, or from an unanswered pass, through
 * Hear_or_NotHear, Hear_Process and then Hear_Tone or Not_Hear_Tone, which either prepare the next
 * tone through SingleTone_AudioTrack or close the channel through Record_Hear_Tone. The screen's
 * views must exist before onCreate, the callbacks must be set before a test runs, and
 * startHearingTest begins each run.
 */
package com.velveza.ald1704.selfTesting;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.application.mApplication;
import com.velveza.ald1704.HearingTest2Activity;
import com.velveza.ald1704.R;
import com.velveza.ald1704.selfTesting.tone.Frequency_Volume_Select;
import com.velveza.ald1704.selfTesting.tone.Record_Buffer;
import com.velveza.ald1704.selfTesting.tone.Record_Hear_Tone_results;
import com.velveza.ald1704.selfTesting.tone.Single_Frequency_FM;
import com.galdeno.SelfTesting;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class PlayerService extends Service {
    private final String TAG = "PlayerService";

    /**
     * Shared test state, taken from the application in onCreate. The loops and answer handlers
     * here read and write it, so its flags (play_flag, bBegin, the channel end flags) are how the
     * threads signal one another.
     */
    public SelfTestingParameters selfTestingParameters;

    /**
     * Passed to Record_Hear_Tone_results when a channel grades reliably, so setSelfTesting must
     * have supplied it by then.
     */
    private SelfTesting selfTesting;

    //Hearing Test
    private Frequency_Volume_Select FrequencyVolumeSelect;
    private Record_Hear_Tone_results RecordHearTone_results;

    private boolean StartTest = false;	//測試開始
    private String Test_Progress_str = null;	//測試中 頻率集合

    //UI
    private WeakReference<ImageButton> ImgBtnRPlay, ImgBtnLPlay;
    /**
     * Weak references to views owned by HearingTest2Activity, so the service keeps no strong hold
     * on a screen that may be torn down. InterfaceWork checks them for null; other methods
     * dereference them directly.
     */
    private WeakReference<ImageView> ImgvEarL, ImgvEarR;
    private WeakReference<ProgressBar> ProgressBarR, ProgressBarL;
    private WeakReference<Button> BtnHeard;

    //播放
    private String FreqSong_FileName = "";	//讀取音檔
    /**
     * The tone track is null until the first SingleTone_AudioTrack creates it, and again after
     * SingleToneStop releases it. MusicWork does nothing while it is null.
     */
    private AudioTrack audiotrack = null;	//創建實例
    private Single_Frequency_FM SingleFrequencyFM;	//純音頻率 調變
    /**
     * Milliseconds the music thread waits after each MusicWork call: DecoderMusicThreadSleep in
     * mid-tone, a random gap after a full pass, or 0 when bTestdb is set.
     */
    private int Music_delay = 10;
    private int Record_delay = 10;
    /**
     * Period of the UI tick in milliseconds.
     */
    private int Interface_delay = 300;
    /**
     * Set when a worker loop sees service_stop or when stopThread runs; the next UI tick then
     * calls stopSelf.
     */
    private boolean ThreadStop = false;
    private boolean bMusicPlayThread = false;
    private boolean bRecordNoise = false;
    private boolean bImmediatePlay = false;

    //播放 處理器
    private boolean bThread_AudioPlayer = false;
    private HandlerThread mThread_AudioPlayer;
    /**
     * The second handler is built on the thread that creates the service, which is the main thread
     * for a service, so handleMessage may touch views.
     */
    private Handler mThreadHandler_AudioPlayer,
            mHandler_AudioPlayer = new Handler() {
        // Main-thread half of the UI tick: refresh the views, stop the service if asked, then hand
        // the next sleep back to the worker. removeCallbacks before post leaves a single pending
        // tick in the worker queue, so repeated messages cannot stack up extra cycles.
        @Override
        public void handleMessage(Message msg) {
            InterfaceWork();
            if(ThreadStop) {
                stopSelf();
            }
            mThreadHandler_AudioPlayer.removeCallbacks(audioplayer);
            mThreadHandler_AudioPlayer.post(audioplayer);
            super.handleMessage(msg);
        }
    };
    /**
     * Worker half of the tick: sleep Interface_delay off the main thread, then message the
     * main-thread handler. Once bThread_AudioPlayer is false it sends nothing, which ends the
     * cycle, because only handleMessage reposts this runnable.
     */
    private Runnable audioplayer = new Runnable() {
        public void run() {
            if(bThread_AudioPlayer) {
                // Thread priorities are raised only when selfTestingParameters.Permissions allows
                // it; every priority change in this class checks that flag.
                if(selfTestingParameters.Permissions)
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                try {
                    Thread.sleep(Interface_delay);
                    Bundle countBundle = new Bundle();
                    countBundle.putInt("count", 0);
                    Message msg = new Message();
                    msg.setData(countBundle);
                    mHandler_AudioPlayer.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    //錄音
    private MusicPlay MusicPlayThread;
    private RecordNoise RecordNoiseThread;
    private AudioRecord audiorecord = null;	//創建實例
    /**
     * Collects microphone bytes. Record_Work appends each read, and the service asks it for
     * Tack_Buffer_Size bytes at a time.
     */
    private Record_Buffer REBuffer=null;	//Record_Buffer
    public int REBuffer_len = 0;
    public double Noise = 0;
    public int Noise_dB = 0;
    public int Tack_Buffer_Size = 0;
    private byte[] RecordBuffer_Output_8 = null;
    private byte[] RecordBufferIN_8 = null;
    private short[] RecordBufferIN_16 = null;
    private ImmediatePlay ImmediatePlayThread;
    private AudioTrack autrack_ImmediatePlay = null;
    private byte[] ImmediatePlayBuffer = null;
    private int ImmediatePlay_buf_size;
    private int audiorecord_buf_size;

    //測試
    private int iRandon_Count = 0;
    private boolean bBlankSound = false;
    private int iBlankCount = 0;
    private boolean bHeard = false;
    private boolean reliability = true;

    //Engineering Mode Msg
    private StringBuilder strEngineeringMsg = new StringBuilder(), strEngineeringTestMsg = new StringBuilder(), strEngineeringPasueMsg = new StringBuilder(), strEngineeringfittingLMsg = new StringBuilder(), strEngineeringfittingRMsg = new StringBuilder(), strEngineeringRelLMsg = new StringBuilder(), strEngineeringRelRMsg = new StringBuilder();
    /**
     * Copied from HearingTest2Activity in initUI. When true, the test, pause, reliability and
     * fitting sections are rebuilt and pushed through showEngineeringMsg.
     */
    private boolean bEngineeringMode;

    //Media
    private LocalBinder localBinder = new LocalBinder();
    /**
     * Pause toggles for each ear's play button. SingleTonePlay and the music thread's pause branch
     * read them.
     */
    private boolean bLPause = false;
    private boolean bRPause = false;
    /**
     * Main gate of the music loop. It is written from the click handler and other threads and read
     * by the music thread without a lock, hence volatile.
     */
    private volatile boolean bIsPlayTone = false;
    /**
     * Admits one Heard press per tone: set on the press, cleared each time SingleTone_AudioTrack
     * starts a tone.
     */
    private boolean bIsBtnHeard;
    private PlayerServiceCallbacks playerServiceCallbacks;

    private mApplication application;

    @Override
    public void onCreate() {
        // The shared parameters must be loaded before initUI, which reads Max_Test_Progress_Bar
        // and New_Test_Progress_Bar from them.
        application = (mApplication) getApplication();
        selfTestingParameters = application.getSelfTestingParameters();

        //UI
        initUI();

        //純音
        SingleFrequencyFM = new Single_Frequency_FM();

        //聽力測試
        FrequencyVolumeSelect = new Frequency_Volume_Select(selfTestingParameters);
        // Primes the selector with the stored frequency and level indices before any test begins.
        FrequencyVolumeSelect.Frequency_Volume_Select_FileName(selfTestingParameters.Freq_index, selfTestingParameters.FreqVol_index);
        RecordHearTone_results = new Record_Hear_Tone_results(selfTestingParameters);

        //錄音
        REBuffer = new Record_Buffer();
        // Byte size of one noise window: samples per second times 2 bytes per 16-bit mono sample
        // times Tack_Buffer_len. At 8000 Hz and 1 this is 16000 bytes, matching the 8000 shorts
        // that Start_Record allocates for RecordBufferIN_16.
        Tack_Buffer_Size = selfTestingParameters.RecordSampleRate * 2 * selfTestingParameters.Tack_Buffer_len;

        //播放 線呈
        bThread_AudioPlayer = true;
        mThread_AudioPlayer = new HandlerThread("audioplayer");
        if(selfTestingParameters.Permissions)
            mThread_AudioPlayer.setPriority(Thread.MAX_PRIORITY);
        // start must come before getLooper, which waits for the thread's looper to be ready; the
        // post that follows starts the UI tick.
        mThread_AudioPlayer.start();
        mThreadHandler_AudioPlayer = new Handler(mThread_AudioPlayer.getLooper());
        mThreadHandler_AudioPlayer.post(audioplayer);

        //音樂 線呈
        MusicPlayThread = new MusicPlay();
        // The music thread is created here but started only by startHearingTest, since it has
        // nothing to feed until a test begins.
        if(selfTestingParameters.Permissions)
            MusicPlayThread.setPriority(Thread.MAX_PRIORITY);

        //音量計權 分貝 線呈
        RecordNoiseThread = new RecordNoise();
        if(selfTestingParameters.Permissions)
            RecordNoiseThread.setPriority(Thread.MAX_PRIORITY);

        //音量計權 分貝 線呈  啟動
        bRecordNoise = true;
        // The noise thread runs from creation, so the recorder is open and levels accumulate
        // before the first tone.
        RecordNoiseThread.start();

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Ends the tick cycle and the threads and releases the track and the recorder, also when
        // the service goes without stopThread having been called.
        stopThread();
        super.onDestroy();
    }

    /**
     * START_STICKY asks the system to recreate the service after its process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return(START_STICKY);
    }

    /**
     * Reads the views from HearingTest2Activity's static fields and dereferences them at once, so
     * that screen must have set them before the service is created. All three buttons get the same
     * listener type, which switches on the view id. The pause section written here is rebuilt from
     * scratch by showEngineeringMsg.
     */
    private synchronized void initUI(){
        ImgvEarL = new WeakReference<ImageView>(HearingTest2Activity.ImgvEarL);
        ImgvEarR = new WeakReference<ImageView>(HearingTest2Activity.ImgvEarR);
        ImgBtnRPlay = new WeakReference<ImageButton>(HearingTest2Activity.ImgBtnRPlay);
        ImgBtnLPlay = new WeakReference<ImageButton>(HearingTest2Activity.ImgBtnLPlay);
        ImgBtnRPlay.get().setOnClickListener(new AudioButtonListener());
        ImgBtnLPlay.get().setOnClickListener(new AudioButtonListener());

        ProgressBarR = new WeakReference<ProgressBar>(HearingTest2Activity.ProgressBarR);
        ProgressBarL = new WeakReference<ProgressBar>(HearingTest2Activity.ProgressBarL);
        ProgressBarR.get().setMax(selfTestingParameters.Max_Test_Progress_Bar);
        ProgressBarR.get().setProgress(selfTestingParameters.New_Test_Progress_Bar);
        ProgressBarL.get().setMax(selfTestingParameters.Max_Test_Progress_Bar);
        ProgressBarL.get().setProgress(selfTestingParameters.New_Test_Progress_Bar);

        BtnHeard = new WeakReference<Button>(HearingTest2Activity.BtnHeard);
        BtnHeard.get().setOnClickListener(new AudioButtonListener());

        bEngineeringMode = HearingTest2Activity.bEngineeringMode;
        strEngineeringPasueMsg.append("\n");
        strEngineeringPasueMsg.append("L Pasue : ");
        strEngineeringPasueMsg.append(bLPause ? "true" : "false");
        strEngineeringPasueMsg.append("R Pasue : ");
        strEngineeringPasueMsg.append(bRPause ? "true" : "false");
    }

    /**
     * Resets all per-run state and starts the first tone. The history arrays are reallocated at
     * their configured sizes, so answers from an earlier run are dropped.
     */
    public void startHearingTest(){
        selfTestingParameters.bBegin = true;
        selfTestingParameters.HeartTest_End = false;
        selfTestingParameters.Button_HeartTest_End = false;
        selfTestingParameters.New_Test_Progress_Bar  = 0;

        //聽力測試
        FrequencyVolumeSelect.Reset();
        iBlankCount = 0;
        // bBegin is already true at this point, so this prepares the opening silent tone and
        // starts the track, creating it on the first run.
        Reset_SingleData();

        //純音
        selfTestingParameters.Single_Tone_index = 0;
        selfTestingParameters.Single_Freq_PlayNumber = 1;
        selfTestingParameters.Freq_index = 0;
        selfTestingParameters.FreqVol_index = 2;
        selfTestingParameters.Hear_Process_Next_Frequency = false;
        selfTestingParameters.Hear_Process_index = 0;
        //宣告 聽力序列
        selfTestingParameters.Hear_Process = new int[selfTestingParameters.Hear_Process_X][selfTestingParameters.Hear_Process_Y][selfTestingParameters.Hear_Process_Z];
        //宣告 單次測試聽到或沒有聽到字串紀錄
        selfTestingParameters.Record_Hear_Tone_TF = new String[selfTestingParameters.Hear_Process_X][selfTestingParameters.Hear_Process_Y];

        //重置進度條
        selfTestingParameters.Min_Test_Progress_Bar = 0;
        // Reset_Hear_Process runs after the arrays above have been replaced.
        selfTestingParameters.Reset_Hear_Process();

        //開始
        bIsPlayTone = true;
        // Both this and bIsPlayTone must be true for the music thread to call MusicWork and feed
        // data.
        selfTestingParameters.play_flag = true;

        reliability = true;

        // A Thread can be started only once, so start is skipped while the music thread is still
        // alive, and a thread that has ended is replaced by a new one.
        if(!MusicPlayThread.isAlive()) {
            bMusicPlayThread = true;
            if(MusicPlayThread.getState() == Thread.State.TERMINATED) {
                MusicPlayThread = new MusicPlay();
                if(selfTestingParameters.Permissions)
                    MusicPlayThread.setPriority(Thread.MAX_PRIORITY);
            }
            MusicPlayThread.start();
        }
    }

    /**
     * Rebuilds the pause section from the current flags and joins the sections in a fixed order:
     * test, pause, left reliability, left fitting, right reliability, right fitting. It then
     * pushes the text through the callback, which must already be set. The other sections keep
     * whatever their writers last left in them.
     */
    private void showEngineeringMsg(){
        strEngineeringPasueMsg.setLength(0);
        strEngineeringPasueMsg.append("\n");
        strEngineeringPasueMsg.append("L Pasue : ");
        strEngineeringPasueMsg.append(bLPause ? "true" : "false");
        strEngineeringPasueMsg.append("\n");
        strEngineeringPasueMsg.append("R Pasue : ");
        strEngineeringPasueMsg.append(bRPause ? "true" : "false");

        strEngineeringMsg.setLength(0);
        strEngineeringMsg.append(strEngineeringTestMsg.toString());
        strEngineeringMsg.append(strEngineeringPasueMsg.toString());
        strEngineeringMsg.append(strEngineeringRelLMsg.toString());
        strEngineeringMsg.append(strEngineeringfittingLMsg.toString());
        strEngineeringMsg.append(strEngineeringRelRMsg.toString());
        strEngineeringMsg.append(strEngineeringfittingRMsg.toString());

        playerServiceCallbacks.showEngineeringMsg(strEngineeringMsg.toString());
    }

    /**
     * Returns the in-process binder, through which a client reaches this instance to set its
     * callbacks and selfTesting.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return localBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * getService returns this same instance, so the binding works only inside the app's process.
     */
    public class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    //播放測試音頻
    public synchronized void InterfaceWork() {
        // Runs on the main thread at each tick. It lights only the active ear, checking left
        // first, and moves that ear's bar. It then derives the progress for the next tick as
        // Min_Test_Progress_Bar plus Freq_index plus 1. On the first ear Min is 0, so Freq_index 2
        // gives 3; after the switch Min becomes OneChannelTestNumber, say 4, and the same index
        // gives 7. The bar therefore shows the value computed one tick earlier.
        Test_Progress_str = FreqSong_FileName;
        //亮燈
        ImageView earL = ImgvEarL.get(), earR = ImgvEarR.get();
        ProgressBar barL = ProgressBarL.get(), barR = ProgressBarR.get();

        if(earL == null || earR == null || barL == null || barR == null) {
            // The views went with the screen that owned them, for example one recreated while the
            // service ran on, so there is nothing to light.
        }else if(!selfTestingParameters.play_flag) {
            earL.setPressed(false);
            earR.setPressed(false);
        }else if(selfTestingParameters.Left_Channel == 1) {
            earL.setPressed(true);
            barL.setProgress(selfTestingParameters.New_Test_Progress_Bar);
        }else if(selfTestingParameters.Right_Channel == 1){
            earR.setPressed(true);
            barR.setProgress(selfTestingParameters.New_Test_Progress_Bar);
        }

        if(selfTestingParameters.play_flag)
            selfTestingParameters.New_Test_Progress_Bar = selfTestingParameters.Min_Test_Progress_Bar + selfTestingParameters.Freq_index + 1;
    }

    /**
     * Called by the music thread about every Music_delay ms. It first handles a finished channel,
     * using the end flags set by Record_Hear_Tone together with reliability. Next it runs PlayMode
     * if the previous pass ended. Finally it writes the next chunk of tone, scaled by MusicGain,
     * and chooses the next delay.
     */
    public synchronized void MusicWork() {
        if(audiotrack == null)	return;
        // Both ends set: the test is over if the second channel graded reliably, and the callback
        // gets 2. Otherwise the channel still marked active is reopened and the callback gets -1.
        if(selfTestingParameters.RChannel_TestEnd && selfTestingParameters.LChannel_TestEnd) {
            if(reliability) {
                selfTestingParameters.Button_HeartTest_End = true;
                selfTestingParameters.HeartTest_End = true;
                //測試結束
                selfTestingParameters.RChannel_TestEnd = false;
                selfTestingParameters.LChannel_TestEnd = false;
                selfTestingParameters.play_flag = false;
                selfTestingParameters.New_Test_Progress_Bar = selfTestingParameters.Max_Test_Progress_Bar;
                ProgressBarL.get().setProgress(selfTestingParameters.Max_Test_Progress_Bar);
                ProgressBarR.get().setProgress(selfTestingParameters.Max_Test_Progress_Bar);
                playerServiceCallbacks.heartTestCompleted(2);
            }else{
                if(selfTestingParameters.Right_Channel == 1) {
                    selfTestingParameters.RChannel_TestEnd = false;
                    selfTestingParameters.play_flag = true;
                    selfTestingParameters.PlayMode_On = false;
                }else if(selfTestingParameters.Left_Channel == 1) {
                    selfTestingParameters.LChannel_TestEnd = false;
                    selfTestingParameters.play_flag = true;
                    selfTestingParameters.PlayMode_On = false;
                }
                iRandon_Count = 0;
                playerServiceCallbacks.heartTestCompleted(-1);
            }
        }else if(!selfTestingParameters.play_flag && selfTestingParameters.RChannel_TestEnd) {
            // The right ear finished while Record_Hear_Tone had cleared play_flag. On a reliable
            // grade this switches to the left ear and reports 1. SingleToneStop runs after
            // play_flag is set, clears it again and releases the track, so output stays halted
            // until another tone is prepared and bIsPlayTone is raised.
            if(reliability) {
                selfTestingParameters.Min_Test_Progress_Bar = selfTestingParameters.OneChannelTestNumber;
                selfTestingParameters.iRL_Channel = 0;
                selfTestingParameters.Right_Channel = 0;
                selfTestingParameters.Left_Channel = 1;
                selfTestingParameters.play_flag = true;
                selfTestingParameters.PlayMode_On = false;
                SingleToneStop();
                ProgressBarR.get().setProgress(selfTestingParameters.Max_Test_Progress_Bar);
                playerServiceCallbacks.heartTestCompleted(1);
            }else{
                // An unreliable right ear only clears its end flag and reports -1; the channel,
                // progress and play_flag are left as they are.
                selfTestingParameters.RChannel_TestEnd = false;
                iRandon_Count = 0;
                playerServiceCallbacks.heartTestCompleted(-1);
            }
        }else if(!selfTestingParameters.play_flag && selfTestingParameters.LChannel_TestEnd) {
            // Mirror of the right-ear case: a reliable left ear switches to the right ear and
            // reports 0.
            if(reliability) {
                selfTestingParameters.Min_Test_Progress_Bar = selfTestingParameters.OneChannelTestNumber;
                selfTestingParameters.iRL_Channel = 1;
                selfTestingParameters.Right_Channel = 1;
                selfTestingParameters.Left_Channel = 0;
                selfTestingParameters.play_flag = true;
                selfTestingParameters.PlayMode_On = false;
                SingleToneStop();
                ProgressBarL.get().setProgress(selfTestingParameters.Max_Test_Progress_Bar);
                playerServiceCallbacks.heartTestCompleted(0);
            }else {
                selfTestingParameters.LChannel_TestEnd = false;
                iRandon_Count = 0;
                playerServiceCallbacks.heartTestCompleted(-1);
            }
        }

        // PlayMode_On is raised when a pass completes, so PlayMode runs once at the start of the
        // following call.
        if(selfTestingParameters.PlayMode_On && selfTestingParameters.play_flag) {
            selfTestingParameters.PlayMode_On = false;
            PlayMode();
        }

        if(selfTestingParameters.play_flag) {
            if(audiotrack != null){
                if(reliability) {
                    // Asks the generator for the chunk at Single_Tone_index into AudioTrack_Play;
                    // the index then moves on by AudioTrack_min.
                    SingleFrequencyFM.Get_MinData_to_AudioTarck(selfTestingParameters.Single_Tone_index);
                    selfTestingParameters.Single_Tone_index += selfTestingParameters.AudioTrack_min;

                    //PCM Data Size
                    PCMData(1, SingleFrequencyFM.AudioTrack_Play);
                    //寫於 buffer
                    audiotrack.write(SingleFrequencyFM.AudioTrack_Play, 0, selfTestingParameters.AudioTrack_min);

                    // Single_Tone_index advances by AudioTrack_min on each call. While it is below
                    // the tone length, the loop waits DecoderMusicThreadSleep. Once it reaches the
                    // length, the pass is over: the index rewinds, noise is filed, a random gap
                    // follows, and PlayMode runs on the next call.
                    if(selfTestingParameters.Single_Tone_index < SingleFrequencyFM.AudioTrack_Play_len){
                        Music_delay = selfTestingParameters.DecoderMusicThreadSleep;
                        if(selfTestingParameters.bTestdb) Music_delay = 0;
                    }else if(selfTestingParameters.Single_Tone_index >= SingleFrequencyFM.AudioTrack_Play_len){
                        selfTestingParameters.Single_Tone_index = 0;
                        selfTestingParameters.PlayMode_On = true;
                        if(selfTestingParameters.bTestdb) selfTestingParameters.PlayMode_On = false;

                        //計算 分貝
                        try {
                            // The catch keeps a failure in the noise bookkeeping, such as an index
                            // past an array bound, from escaping into the music thread's loop and
                            // ending it.
                            Record_Noise_dB();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // Gap of 1000 ms to just under 2000 ms, plus Reaction_Time. A random 0.73
                        // gives 1730 ms plus Reaction_Time, which the music thread spends writing
                        // blank chunks every 50 ms.
                        Music_delay = (int) (Math.random() * (2000 - 1000) + 1000);
                        Music_delay += selfTestingParameters.Reaction_Time;
                        Log.v(TAG, "delay: "+Music_delay);
                        if(selfTestingParameters.bTestdb) Music_delay = 0;
                    }
                }
            }
        }
    }

    /**
     * Entry point for one answer: 1 for heard, -1 for not heard. Hear_Process must run first,
     * because Hear_Tone and Not_Hear_Tone act on the Replay_Single and Hear_Process_Next_Frequency
     * values it sets. Any other value is still counted as a play by Hear_Process, but no result is
     * stored and no tone changes.
     */
    public synchronized void Hear_or_NotHear(int Hearing) {
        if(bEngineeringMode == true) {
            if (Hearing == 1) {
                // Appends to the test section, which ends in "Action : ", completing that line.
                strEngineeringTestMsg.append("Hear");
                showEngineeringMsg();
            } else if (Hearing == -1) {
                strEngineeringTestMsg.append("No Hear");
                showEngineeringMsg();
            }
        }
        //聽力測試 處理
        Hear_Process(Hearing);
        if(Hearing == 1)
            Hear_Tone();
        else if(Hearing == -1)
            Not_Hear_Tone();
    }

    //聽力測試 處理
    public synchronized void Hear_Process(int Hearing) {
        // Hear_Process[f][v][0] counts plays at frequency f and level v, and slots 1 to count hold
        // 1 for heard or 0 for not heard. The play is counted first and then stored at slot count,
        // so the third answer lands in slot 3; the third dimension must exceed the largest count
        // reached. sum is the heard total at this level, and the branches below mostly set
        // Replay_Single and Hear_Process_Next_Frequency for the caller.
        int sum = 0;
        //玩的次數
        selfTestingParameters.Hear_Process[selfTestingParameters.Freq_index][selfTestingParameters.FreqVol_index][0]++;
        selfTestingParameters.Hear_Process_index = selfTestingParameters.Hear_Process[selfTestingParameters.Freq_index][selfTestingParameters.FreqVol_index][0];
    /* [Freq_index][FreqVol_index][0] = 次數
     * 1 = 聽到
     * 0 = 沒有聽到  */
        if(Hearing == 1)
            selfTestingParameters.Hear_Process[selfTestingParameters.Freq_index][selfTestingParameters.FreqVol_index][selfTestingParameters.Hear_Process_index] = 1;
        else if(Hearing == -1)
            selfTestingParameters.Hear_Process[selfTestingParameters.Freq_index][selfTestingParameters.FreqVol_index][selfTestingParameters.Hear_Process_index] = 0;

        //計算 聽到 或 沒有聽到 次數
        for(int i = 1;i<=selfTestingParameters.Hear_Process_index;i++) {
            sum += selfTestingParameters.Hear_Process[selfTestingParameters.Freq_index][selfTestingParameters.FreqVol_index][i];
        }

        //測4去找上一個頻率
        if(selfTestingParameters.Test_Four && selfTestingParameters.Hear_Process_index == selfTestingParameters.Hear_Process_TestFour_max) {
            // A pending check set by Test_Four ends once this level reaches
            // Hear_Process_TestFour_max plays, moving on to the next frequency; until then the
            // same tone is asked again.
            selfTestingParameters.Test_Four = false;
            selfTestingParameters.Replay_Single = 0;
            selfTestingParameters.Hear_Process_Next_Frequency = true;
            //同頻率 播放
        }else if(selfTestingParameters.Test_Four) {
            selfTestingParameters.Replay_Single = 0;
            selfTestingParameters.Hear_Process_Next_Frequency = false;
        }else if(Hearing == 1) {
            //聲音 亂數
            iRandon_Count ++;

            //聽下一個 相對 passloudness
            if(selfTestingParameters.FreqVol_index < selfTestingParameters.FreqVol_max_index) {
                //測4確認
                Test_Four();
                // Test_Four raises the flag when level + 1 was played Hear_Process_max times with
                // exactly one heard, and the current level is then repeated.
                if(selfTestingParameters.Test_Four == true) {
                    selfTestingParameters.Replay_Single = 0;
                    selfTestingParameters.Hear_Process_Next_Frequency = false;
                    return;
                }
                Hear_Next_FreqVol();
                // When Hear_Next_FreqVol decides the outcome itself, it clears
                // Hear_Next_FreqVol_run and has already set the flags.
                if(!selfTestingParameters.Hear_Next_FreqVol_run) return;

                // The plays already made at level + 1 choose the case. Fewer than Hear_Process_max
                // leave the frequency open. Taking Hear_Process_min as 2 and Hear_Process_max as
                // 3: two heard in two plays here moves on, fewer than three plays with any other
                // tally replays, and three plays moves on.
                int next_index = selfTestingParameters.Hear_Process[selfTestingParameters.Freq_index][selfTestingParameters.FreqVol_index+1][0];
                if(next_index < selfTestingParameters.Hear_Process_max) {
                    selfTestingParameters.Replay_Single = 0;
                    selfTestingParameters.Hear_Process_Next_Frequency = false;
                }
                //>= 測試次數 && 聽到次數 == 2
                else if(selfTestingParameters.Hear_Process_index == selfTestingParameters.Hear_Process_min && next_index == selfTestingParameters.Hear_Process_max && sum == 2) {
                    selfTestingParameters.Replay_Single = 0;
                    selfTestingParameters.Hear_Process_Next_Frequency = true;
                    //重複播放同一個頻率
                }else if(selfTestingParameters.Hear_Process_index < selfTestingParameters.Hear_Process_max && next_index == selfTestingParameters.Hear_Process_max) {
                    selfTestingParameters.Replay_Single = 1;
                    selfTestingParameters.Hear_Process_Next_Frequency = false;
                }
                //完成 進行下一個 頻率
                else if(selfTestingParameters.Hear_Process_index == selfTestingParameters.Hear_Process_max && next_index == selfTestingParameters.Hear_Process_max) {
                    selfTestingParameters.Replay_Single = 0;
                    selfTestingParameters.Hear_Process_Next_Frequency = true;
                }

            }else if(selfTestingParameters.FreqVol_index == selfTestingParameters.FreqVol_max_index) {
                //聽超過 設定值 or 預設值 進行下一個頻率
                if(selfTestingParameters.Hear_Process_index == selfTestingParameters.Hear_Process_min && sum == 2) {
                    // At the top level only a heard total of 2 settles the frequency, reached at
                    // either Hear_Process_min or Hear_Process_max plays; other tallies leave the
                    // flags as they were.
                    selfTestingParameters.Hear_Process_Next_Frequency = true;
                }else if(selfTestingParameters.Hear_Process_index == selfTestingParameters.Hear_Process_max && sum == 2) {
                    selfTestingParameters.Hear_Process_Next_Frequency = true;
                }
            }

            //沒有聽到 去聽下一個同頻少分貝
        }else if(Hearing == -1) {
            // A not-heard answer above the bottom level mirrors the heard case, using level - 1
            // and a heard total of 0.
            if(selfTestingParameters.FreqVol_index > selfTestingParameters.FreqVol_min_index) {
                //聽下一個 相對 passloudness
                Not_Hear_Next_FreqVol();
                if(!selfTestingParameters.Not_Hear_Next_FreqVol_run) return;
                int next_index = selfTestingParameters.Hear_Process[selfTestingParameters.Freq_index][selfTestingParameters.FreqVol_index-1][0];
                if(next_index < selfTestingParameters.Hear_Process_max) {
                    selfTestingParameters.Replay_Single = 0;
                    selfTestingParameters.Hear_Process_Next_Frequency = false;
                }
                //>= 測試次數 && 聽到次數 == 0
                else if(selfTestingParameters.Hear_Process_index == selfTestingParameters.Hear_Process_min && next_index == selfTestingParameters.Hear_Process_max && sum == 0) {
                    selfTestingParameters.Replay_Single = 0;
                    selfTestingParameters.Hear_Process_Next_Frequency = true;
                    //重複播放同一個頻率
                }else if(selfTestingParameters.Hear_Process_index < selfTestingParameters.Hear_Process_max && next_index == selfTestingParameters.Hear_Process_max) {
                    selfTestingParameters.Replay_Single = 1;
                    selfTestingParameters.Hear_Process_Next_Frequency = false;
                }
                //完成 進行下一個 頻率
                else if(selfTestingParameters.Hear_Process_index == selfTestingParameters.Hear_Process_max && next_index == selfTestingParameters.Hear_Process_max) {
                    selfTestingParameters.Replay_Single = 0;
                    selfTestingParameters.Hear_Process_Next_Frequency = true;
                }

            }else if(selfTestingParameters.FreqVol_index == selfTestingParameters.FreqVol_min_index) {
                // At the bottom level the frequency is settled by 0 heard at Hear_Process_min
                // plays, or by any tally from 0 to 2 at Hear_Process_max plays.
                if(selfTestingParameters.Hear_Process_index == selfTestingParameters.Hear_Process_min && sum == 0) {
                    selfTestingParameters.Hear_Process_Next_Frequency = true;
                }else if(selfTestingParameters.Hear_Process_index == selfTestingParameters.Hear_Process_max && (sum == 0 || sum == 1 || sum == 2)) {
                    selfTestingParameters.Hear_Process_Next_Frequency = true;
                }
            }
        }
    }

    //測4檢查
    public synchronized void Test_Four() {
        // Sums the answers at level + 1 of the current frequency. The flag is never lowered here;
        // Hear_Process clears it. The only caller runs this while FreqVol_index is below
        // FreqVol_max_index, which keeps level + 1 inside the array.
        int sum = 0;
        int now_Freq = selfTestingParameters.Freq_index;
        int next_FreqVol = selfTestingParameters.FreqVol_index+1;
        int next_PlayNumber = selfTestingParameters.Hear_Process[now_Freq][next_FreqVol][0];
        for(int i = 1;i<=next_PlayNumber;i++) {
            sum += selfTestingParameters.Hear_Process[now_Freq][next_FreqVol][i];
        }

        if(next_PlayNumber == selfTestingParameters.Hear_Process_max && sum == 1) {
            selfTestingParameters.Test_Four = true;
        }
    }

    //聽下一個 相對 passloudness
    public synchronized void Hear_Next_FreqVol() {
        // Decides whether a heard answer may go on to the level + 1 logic in Hear_Process. It
        // tallies plays and heard answers at the current level and at level + 1. In three cases it
        // ends the frequency, setting run false and next frequency; otherwise it sets run true and
        // leaves the choice to the caller.
        int next_sum = 0;
        int now_sum = 0;
        //目前頻率、目前Level、目前 播放次數
        //[Freq_index][FreqVol_index][0] = 次數
        //[Freq_index][FreqVol_index][data] = 聽到或是沒有聽到
        int now_Freq = selfTestingParameters.Freq_index;
        int now_FreqVol = selfTestingParameters.FreqVol_index;
        int now_PlayNumber = selfTestingParameters.Hear_Process[now_Freq][now_FreqVol][0];

        //目前頻率、目前Level + 1、目前 播放次數
        //[Freq_index][FreqVol_index + 1][0] = 次數
        //[Freq_index][FreqVol_index + 1][data] = 聽到或是沒有聽到
        int next_FreqVol = selfTestingParameters.FreqVol_index+1;
        int next_PlayNumber = selfTestingParameters.Hear_Process[now_Freq][next_FreqVol][0];

        //計算目前頻率 聽到或是沒有聽到
        for(int i = 1;i<=now_PlayNumber;i++) {
            now_sum += selfTestingParameters.Hear_Process[now_Freq][now_FreqVol][i];
        }

        //計算目前頻率下一個 Level 聽到或是沒有聽到
        for(int i = 1;i<=next_PlayNumber;i++) {
            next_sum += selfTestingParameters.Hear_Process[now_Freq][next_FreqVol][i];
        }
        // Hear_Process_index equals now_PlayNumber here, since Hear_Process set it from the same
        // counter just before. Case one: the bottom level was played Hear_Process_max times with 0
        // to 2 heard, and level + 1 was tried Hear_Process_min times with none heard.
        if(selfTestingParameters.FreqVol_index == selfTestingParameters.FreqVol_min_index && selfTestingParameters.Hear_Process_index == selfTestingParameters.Hear_Process_max && (now_sum == 0 ||now_sum == 1 || now_sum == 2) && next_PlayNumber == selfTestingParameters.Hear_Process_min && next_sum == 0) {
            selfTestingParameters.Hear_Next_FreqVol_run = false;
            selfTestingParameters.Replay_Single = 0;
            selfTestingParameters.Hear_Process_Next_Frequency = true;
        }

        //第一次就聽到 now_sum = 2 & 如果層級都是第一次測試, 則跳至下一個頻率
        else if(now_PlayNumber == selfTestingParameters.Hear_Process_min && now_sum == 2 && next_PlayNumber == selfTestingParameters.Hear_Process_min && next_sum == 0) {
            // Case two: this level was heard twice in its first Hear_Process_min plays, while
            // level + 1 got nothing in as many plays.
            selfTestingParameters.Hear_Next_FreqVol_run = false;
            selfTestingParameters.Replay_Single = 0;
            selfTestingParameters.Hear_Process_Next_Frequency = true;
        }else if(next_PlayNumber == selfTestingParameters.Hear_Process_min && next_sum == 2) {
            // Case three: level + 1 was already heard twice in its Hear_Process_min plays,
            // whatever this level shows.
            selfTestingParameters.Hear_Next_FreqVol_run = false;
            selfTestingParameters.Replay_Single = 0;
            selfTestingParameters.Hear_Process_Next_Frequency = true;
        }else {
            selfTestingParameters.Hear_Next_FreqVol_run = true;
        }
    }

    //聽下一個 相對 passloudness
    public synchronized void Not_Hear_Next_FreqVol() {
        // Mirror of Hear_Next_FreqVol for a not-heard answer, comparing with level - 1.
        // Hear_Process calls it only above FreqVol_min_index, so level - 1 stays in range.
        int next_sum = 0;
        int now_sum = 0;
        //目前頻率、目前Level、目前 播放次數
        //[Freq_index][FreqVol_index][0] = 次數
        //[Freq_index][FreqVol_index][data] = 聽到或是沒有聽到
        int now_Freq = selfTestingParameters.Freq_index;
        int now_FreqVol = selfTestingParameters.FreqVol_index;
        int now_PlayNumber = selfTestingParameters.Hear_Process[now_Freq][now_FreqVol][0];

        //目前頻率、目前Level - 1、目前 播放次數
        //[Freq_index][FreqVol_index - 1][0] = 次數
        //[Freq_index][FreqVol_index - 1][data] = 聽到或是沒有聽到
        int next_FreqVol = selfTestingParameters.FreqVol_index-1;
        int next_PlayNumber = selfTestingParameters.Hear_Process[now_Freq][next_FreqVol][0];


        //計算目前頻率 聽到或是沒有聽到
        for(int i = 1;i<=now_PlayNumber;i++) {
            now_sum += selfTestingParameters.Hear_Process[now_Freq][now_FreqVol][i];
        }

        //計算目前頻率下一個 Level 聽到或是沒有聽到
        for(int i = 1;i<=next_PlayNumber;i++) {
            next_sum += selfTestingParameters.Hear_Process[now_Freq][next_FreqVol][i];
        }
        //第一次直接聽不到 now_sum = 0 & 如果小聲量層級也是第一次測試 , 則跳至下一個頻率
        if(now_PlayNumber == selfTestingParameters.Hear_Process_min && now_sum == 0 && next_PlayNumber == selfTestingParameters.Hear_Process_min && next_sum == 2) {
            // Level - 1 heard twice in its Hear_Process_min plays ends the frequency, both here
            // and in the next case.
            selfTestingParameters.Not_Hear_Next_FreqVol_run = false;
            selfTestingParameters.Replay_Single = 0;
            selfTestingParameters.Hear_Process_Next_Frequency = true;
        }else if(next_PlayNumber == selfTestingParameters.Hear_Process_min && next_sum == 2) {
            selfTestingParameters.Not_Hear_Next_FreqVol_run = false;
            selfTestingParameters.Replay_Single = 0;
            selfTestingParameters.Hear_Process_Next_Frequency = true;
        }else if(now_FreqVol == selfTestingParameters.FreqVol_max_index && now_sum == 1) {
            if(now_PlayNumber == 3) {
                selfTestingParameters.Not_Hear_Next_FreqVol_run = true;
            }else {
                selfTestingParameters.Replay_Single = 1;
                selfTestingParameters.Hear_Process_Next_Frequency = false;
                selfTestingParameters.Not_Hear_Next_FreqVol_run = false;
            }

        }else {
            selfTestingParameters.Not_Hear_Next_FreqVol_run = true;
        }
    }

    //聽到聲成
    public synchronized void Hear_Tone() {

        // Hear_Tone_Tag tells the next Record_Noise_dB to file its noise one level lower. The
        // branches then pick the follow-up: repeat the tone at the top level or when Replay_Single
        // is 1, close the channel after the last frequency, or let FrequencyVolumeSelect step. In
        // the last case Hear_Next_Volume makes PlayMode prepare the new tone at the end of the
        // current pass rather than at once.
        selfTestingParameters.Hear_Tone_Tag = true;

        if(selfTestingParameters.FreqVol_index == selfTestingParameters.FreqVol_max_index && !selfTestingParameters.Hear_Process_Next_Frequency) {
            selfTestingParameters.PlayMode_On = false;
            // A repeat restores Single_Freq_PlayNumber to its restart value, so the count of
            // unanswered passes starts over.
            selfTestingParameters.Single_Freq_PlayNumber = selfTestingParameters.ReStart_Single_Freq_PlayNumber;
            Reset_SingleData();
        }else if(selfTestingParameters.Replay_Single == 1 && !selfTestingParameters.Hear_Process_Next_Frequency) {
            selfTestingParameters.PlayMode_On = false;
            selfTestingParameters.Single_Freq_PlayNumber = selfTestingParameters.ReStart_Single_Freq_PlayNumber;
            Reset_SingleData();
        }else if(selfTestingParameters.Freq_index == selfTestingParameters.Freq_max_index && selfTestingParameters.Hear_Process_Next_Frequency){
            selfTestingParameters.Hear_Process_Next_Frequency = false;
            Record_Hear_Tone();
        }else if(!selfTestingParameters.HeartTest_End && selfTestingParameters.play_flag){
            // A move to the next frequency before the last one also reaches this branch.
            FrequencyVolumeSelect.Hear_Tone();
            selfTestingParameters.Hear_Next_Volume = true;
        }
    }
    //聽不到聲成
    public synchronized void Not_Hear_Tone() {
        // Unlike in Hear_Tone, this first check is a separate if. After Record_Hear_Tone closes
        // the channel it clears Hear_Process_Next_Frequency, so at the bottom level the next
        // branch also prepares a tone.
        if(selfTestingParameters.Freq_index == selfTestingParameters.Freq_max_index && selfTestingParameters.Hear_Process_Next_Frequency) {
            selfTestingParameters.Hear_Process_Next_Frequency = false;
            Record_Hear_Tone();
        }

        if(selfTestingParameters.FreqVol_index == selfTestingParameters.FreqVol_min_index && !selfTestingParameters.Hear_Process_Next_Frequency) {
            selfTestingParameters.PlayMode_On = false;
            selfTestingParameters.Single_Freq_PlayNumber = selfTestingParameters.ReStart_Single_Freq_PlayNumber;
            Reset_SingleData();
        }else if(selfTestingParameters.FreqVol_index == selfTestingParameters.FreqVol_max_index && selfTestingParameters.Replay_Single == 1 && !selfTestingParameters.Hear_Process_Next_Frequency) {
            selfTestingParameters.PlayMode_On = false;
            // At the top level with a replay pending, the restart count is one higher, which
            // leaves one fewer unanswered pass before PlayMode reports not heard.
            selfTestingParameters.Single_Freq_PlayNumber = selfTestingParameters.ReStart_Single_Freq_PlayNumber+1;
            Reset_SingleData();
        }else if(selfTestingParameters.Replay_Single == 1 && !selfTestingParameters.Hear_Process_Next_Frequency) {
            selfTestingParameters.PlayMode_On = false;
            selfTestingParameters.Single_Freq_PlayNumber = selfTestingParameters.ReStart_Single_Freq_PlayNumber;
            Reset_SingleData();
        }else if(!selfTestingParameters.HeartTest_End && selfTestingParameters.play_flag){
            // Here the new tone is prepared at once, whereas Hear_Tone defers it through
            // Hear_Next_Volume.
            FrequencyVolumeSelect.Not_Hear_Tone();
            Reset_SingleData();
        }
    }

    /**
     * Prepares the next tone through SingleTone_AudioTrack; every caller in this class goes
     * through this method.
     */
    public synchronized void Reset_SingleData() {
        SingleTone_AudioTrack();
    }

    /**
     * Closes the current channel: stops play, prepares a fresh tone, grades the channel, and saves
     * results only on a reliable grade. In both cases it raises the channel's end flag, which
     * MusicWork acts on at its next call because play_flag is now false.
     */
    public synchronized void Record_Hear_Tone() {
        selfTestingParameters.HeartTest_End = true;
        selfTestingParameters.play_flag = false;
        //重置聽力測試audiotrak隨機頻率相關訊息
        FrequencyVolumeSelect.Reset();
        //重置單頻相關訊息
        Reset_SingleData();

        int sum = 0;
        int sum2 = 0;
        // A frequency whose arrVolumeMiss row totals exactly 5 gets arrFreqMiss 0; any other total
        // marks it 1 and adds one to sum2. The inner loop covers FreqVol_max_index + 1 levels.
        for(int i=0;i<=selfTestingParameters.Freq_max_index;i++) {
            sum = 0;
            for(int j=0;j<selfTestingParameters.FreqVol_max_index+1;j++) {
                sum+=selfTestingParameters.arrVolumeMiss[i][j];
            }

            if(sum == 5) {
                selfTestingParameters.arrFreqMiss[i] = 0;
            }else {
                selfTestingParameters.arrFreqMiss[i] = 1;
                sum2++;
            }
        }

        int blank_test;
        // Float division: a blank click rate of at least one half sets blank_test to 0. With 1
        // click in 3 blanks, 0.33 gives 1; with 2 in 3, 0.67 gives 0. No blanks and no clicks
        // gives NaN, which fails the comparison and yields 1; clicks with no blanks give infinity
        // and yield 0.
        if((float)selfTestingParameters.iBlank_Click/(float)selfTestingParameters.iBlank_Count >= 0.5)
            blank_test = 0;
        else
            blank_test = 1;

        // A product below 3 grades the channel POOR. So blank_test 0 always gives POOR, and with
        // blank_test 1 at least three marked frequencies are needed for OK.
        if(sum2*blank_test < 3) {
            Log.v(TAG, "POOR");
            reliability = false;
        }else{
            Log.v(TAG, "OK");
            reliability = true;
        }

        if(bEngineeringMode == true) {
            if(selfTestingParameters.iRL_Channel == 0) {
                strEngineeringRelLMsg.setLength(0);
                strEngineeringRelLMsg.append("\n");
                strEngineeringRelLMsg.append("L Reliability");
                strEngineeringRelLMsg.append("\n");
                strEngineeringRelLMsg.append("Frequency Miss : ");
                strEngineeringRelLMsg.append(sum2);
                strEngineeringRelLMsg.append("\n");
                strEngineeringRelLMsg.append("Blank Test : ");
                strEngineeringRelLMsg.append(blank_test);
                strEngineeringRelLMsg.append("\n");
                strEngineeringRelLMsg.append("Reliability : ");
                strEngineeringRelLMsg.append(reliability ? "OK" : "POOR");
                strEngineeringRelLMsg.append("\n");
            }else if(selfTestingParameters.iRL_Channel==1) {
                strEngineeringRelRMsg.setLength(0);
                strEngineeringRelRMsg.append("\n");
                strEngineeringRelRMsg.append("R Reliability");
                strEngineeringRelRMsg.append("\n");
                strEngineeringRelRMsg.append("Frequency Miss : ");
                strEngineeringRelRMsg.append(sum2);
                strEngineeringRelRMsg.append("\n");
                strEngineeringRelRMsg.append("Blank Test : ");
                strEngineeringRelRMsg.append(blank_test);
                strEngineeringRelRMsg.append("\n");
                strEngineeringRelRMsg.append("Reliability : ");
                strEngineeringRelRMsg.append(reliability ? "OK" : "POOR");
                strEngineeringRelRMsg.append("\n");
            }
            showEngineeringMsg();
        }

        if(reliability) {
            // Uses the selfTesting object supplied through setSelfTesting.
            RecordHearTone_results.Hear_Tone_results(selfTesting);
            if(bEngineeringMode == true) {
                if(selfTestingParameters.iRL_Channel == 0) {
                    strEngineeringfittingLMsg.setLength(0);
                    strEngineeringfittingLMsg.append("\n");
                    strEngineeringfittingLMsg.append("L Self fitting : ");
                    strEngineeringfittingLMsg.append("\n");
                    // The arrFraction lists are read at positions 0 to 3 in this order, so they
                    // must hold at least four entries.
                    strEngineeringfittingLMsg.append("L 1000Hz : ");
                    strEngineeringfittingLMsg.append(selfTestingParameters.arrFraction_Left.get(0));
                    strEngineeringfittingLMsg.append("\n");
                    strEngineeringfittingLMsg.append("L 500Hz : ");
                    strEngineeringfittingLMsg.append(selfTestingParameters.arrFraction_Left.get(1));
                    strEngineeringfittingLMsg.append("\n");
                    strEngineeringfittingLMsg.append("L 2000Hz : ");
                    strEngineeringfittingLMsg.append(selfTestingParameters.arrFraction_Left.get(2));
                    strEngineeringfittingLMsg.append("\n");
                    strEngineeringfittingLMsg.append("L 4000Hz : ");
                    strEngineeringfittingLMsg.append(selfTestingParameters.arrFraction_Left.get(3));
                    strEngineeringfittingLMsg.append("\n");
                }else if(selfTestingParameters.iRL_Channel == 1) {
                    strEngineeringfittingRMsg.setLength(0);
                    strEngineeringfittingRMsg.append("\n");
                    strEngineeringfittingRMsg.append("R Self fitting : ");
                    strEngineeringfittingRMsg.append("\n");
                    strEngineeringfittingRMsg.append("R 1000Hz : ");
                    strEngineeringfittingRMsg.append(selfTestingParameters.arrFraction_Right.get(0));
                    strEngineeringfittingRMsg.append("\n");
                    strEngineeringfittingRMsg.append("R 500Hz : ");
                    strEngineeringfittingRMsg.append(selfTestingParameters.arrFraction_Right.get(1));
                    strEngineeringfittingRMsg.append("\n");
                    strEngineeringfittingRMsg.append("R 2000Hz : ");
                    strEngineeringfittingRMsg.append(selfTestingParameters.arrFraction_Right.get(2));
                    strEngineeringfittingRMsg.append("\n");
                    strEngineeringfittingRMsg.append("R 4000Hz : ");
                    strEngineeringfittingRMsg.append(selfTestingParameters.arrFraction_Right.get(3));
                    strEngineeringfittingRMsg.append("\n");
                }
                showEngineeringMsg();
            }

            //寫入檔案
            RecordHearTone_results.SaveFle();
            //儲存自適應資料
            RecordHearTone_results.SaveSelfFitting();
            //重置歷史資料
            selfTestingParameters.Reset_Hear_Process();
            // Right is checked first when both channel fields are 1; the flag set here is the one
            // MusicWork looks for.
            if(selfTestingParameters.Right_Channel == 1)
                selfTestingParameters.RChannel_TestEnd = true;
            else if(selfTestingParameters.Left_Channel == 1)
                selfTestingParameters.LChannel_TestEnd = true;
        }else {
            if(selfTestingParameters.Right_Channel == 1) {
                selfTestingParameters.RChannel_TestEnd = true;
            }else if(selfTestingParameters.Left_Channel == 1) {
                selfTestingParameters.LChannel_TestEnd = true;
            }
        }
    }

    //純音播放
    public synchronized void SingleTone_AudioTrack() {
        bHeard = false;
        // Prepares and starts the next tone: silent for the opening pass or a random blank check,
        // otherwise the current frequency at the active ear's gain for the current level. With
        // bBegin set, the opening pass uses MusicGain 0 and frequency 0.
        if(selfTestingParameters.bBegin) {//第1次播放 播放第一個頻率之前 先播放空檔音
            bBlankSound = true;
            selfTestingParameters.MusicGain = 0;

            SingleFrequencyFM.Single_tone(0, selfTestingParameters.Left_Channel, selfTestingParameters.Right_Channel);
        }else {
            //判斷式 是否要播放 空檔音
            if(iRandon_Count>1 && iBlankCount<3) {
                // A blank check needs iRandon_Count above 1 and fewer than 3 blanks so far.
                // iRandon_Count grows with each heard answer in Hear_Process and is cleared by an
                // unanswered pass, by a blank or by an unreliable grade. randon runs from 0 to 10,
                // and its 6 even values pick a blank, a 6 in 11 chance.
                int randon = (int) (Math.random() * (11 - 0 + 0) + 0);
                if(randon%2 ==0)
                    bBlankSound = true;
                else
                    bBlankSound = false;
            }else
                bBlankSound = false;

            if(bBlankSound) {//判斷式 播放空檔音
                Log.v(TAG, "==Blank==");
                selfTestingParameters.MusicGain = 0;
                SingleFrequencyFM.Single_tone(0, selfTestingParameters.Left_Channel, selfTestingParameters.Right_Channel);
                iRandon_Count = 0;
                iBlankCount = iBlankCount+1;
                selfTestingParameters.arrSound.add("Blank");
                selfTestingParameters.iBlank_Count = selfTestingParameters.iBlank_Count+1;
                if(bEngineeringMode == true) {
                    strEngineeringTestMsg.setLength(0);
                    strEngineeringTestMsg.append("Blank sound");
                    strEngineeringTestMsg.append("\n");
                    strEngineeringTestMsg.append("Blank sound count : ");
                    strEngineeringTestMsg.append(iBlankCount);
                    strEngineeringTestMsg.append("\n");
                    strEngineeringTestMsg.append("Action : ");
                    showEngineeringMsg();
                }
            }else {//正常 播放聲音
                Log.v(TAG, "Hz = "+selfTestingParameters.Frequency[selfTestingParameters.Freq_index]);
                Log.v(TAG, "db = "+selfTestingParameters.FreqAudio_Volume[selfTestingParameters.FreqVol_index]);

                // Gain comes from the table of the ear under test, right checked first; if neither
                // channel is 1, MusicGain keeps its previous value.
                if(selfTestingParameters.Right_Channel == 1)
                    selfTestingParameters.MusicGain =  selfTestingParameters.FreqAudio_Gain_R[selfTestingParameters.Freq_index][selfTestingParameters.FreqVol_index];
                else if(selfTestingParameters.Left_Channel == 1)
                    selfTestingParameters.MusicGain =  selfTestingParameters.FreqAudio_Gain_L[selfTestingParameters.Freq_index][selfTestingParameters.FreqVol_index];

                SingleFrequencyFM.Single_tone(selfTestingParameters.Frequency[selfTestingParameters.Freq_index], selfTestingParameters.Left_Channel, selfTestingParameters.Right_Channel);
                if(bEngineeringMode == true) {
                    strEngineeringTestMsg.setLength(0);
                    strEngineeringTestMsg.append(String.format(Locale.ENGLISH, "%d Hz", selfTestingParameters.Frequency[selfTestingParameters.Freq_index]));
                    strEngineeringTestMsg.append("\t\t\t");
                    strEngineeringTestMsg.append(String.format(Locale.ENGLISH, "%d db", selfTestingParameters.FreqAudio_Volume[selfTestingParameters.FreqVol_index]));
                    strEngineeringTestMsg.append("\n");
                    strEngineeringTestMsg.append("Blank sound count : ");
                    strEngineeringTestMsg.append(iBlankCount);
                    strEngineeringTestMsg.append("\n");
                    strEngineeringTestMsg.append("Action : ");
                    showEngineeringMsg();
                }
            }
        }

        // The read index keeps its place only at the top level with no frequency change, so a
        // repeated top-level tone continues where it stopped instead of restarting.
        if(selfTestingParameters.FreqVol_index != selfTestingParameters.FreqVol_max_index  || selfTestingParameters.Hear_Process_Next_Frequency) {
            selfTestingParameters.Single_Tone_index = 0;
        }

        FreqSong_FileName = selfTestingParameters.FreqSong_FileName;

        // The track buffer is a quarter of the tone buffer: a tone of 88200 bytes gives 22050. It
        // is applied only when the track is created, so AudioTrack_min keeps its first value until
        // SingleToneStop releases the track.
        int min = SingleFrequencyFM.AudioTrack_Play_len/4;
        if(audiotrack == null) {
            //創建實例
            audiotrack = new AudioTrack(AudioManager.STREAM_MUSIC, (int) SingleFrequencyFM.SampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, min, AudioTrack.MODE_STREAM);

            selfTestingParameters.AudioTrack_min = min;
            SingleFrequencyFM.AudioTrack_Play_Min_Buffer(min);

            // Builds the blank chunk used to fill gaps. PCMData state 0 scales it by 0.000005,
            // which turns any 16-bit sample into 0 once truncated (32767 gives 0.16).
            SingleFrequencyFM.Single_tone_BlankSound(0, selfTestingParameters.Left_Channel, selfTestingParameters.Right_Channel);
            PCMData(0, SingleFrequencyFM.AudioTrack_Play_BlankSound);
            SingleFrequencyFM.Get_MinData_to_AudioTarck_BlankSound(selfTestingParameters.Single_Tone_index);

        }else
            audiotrack.flush();

        // Clearing this opens the Heard button for the new tone. On an existing track, the flush
        // just before drops samples still queued from the previous tone.
        bIsBtnHeard = false;
        audiotrack.play();
        Log.v(TAG, "play");

        // While the recorder runs, REBuffer is asked for the bytes beyond one window, REBuffer_len
        // minus Tack_Buffer_Size: with 20000 held and a 16000 window, that is 4000.
        if(audiorecord != null) {
            REBuffer_len = REBuffer.Lenguth();
            if(REBuffer_len > Tack_Buffer_Size) {
                RecordBuffer_Output_8 = REBuffer.REBuffer_OutPut(REBuffer_len-Tack_Buffer_Size);
            }
        }
    }

    /**
     * Halts output: play_flag and bIsPlayTone drop, so the music thread stops calling MusicWork,
     * and the track is released and nulled so the next tone builds a new one.
     */
    public synchronized void SingleToneStop() {
        selfTestingParameters.play_flag = false;
        bIsPlayTone = false;
        if(audiotrack != null) {
            audiotrack.stop();
            audiotrack.release();
            audiotrack = null;
        }
    }

    //淨音播放模式
    public synchronized void PlayMode() {
        // Runs once at the end of each completed pass. After the opening silent pass it clears
        // bBegin and prepares the first real tone. After an unanswered blank it logs action 0 and
        // moves on; a blank that got a press was already handled by the Heard button.
        if(selfTestingParameters.bBegin) {
            selfTestingParameters.bBegin = false;
            //更新下一個聲音
            Reset_SingleData();
        }else if(bBlankSound) {
            if(!bHeard) {
                //沒有回應 Action
                Log.v(TAG, "===No Heard===");
                selfTestingParameters.arrAction.add(0);
                //更新下一個聲音
                Reset_SingleData();
            }
        }else {
            //如果是第一次測試事件 直接 更新音量 重新播放
            if(selfTestingParameters.Hear_Next_Volume) {
                // A step chosen by Hear_Tone is prepared here without counting a pass.
                selfTestingParameters.Hear_Next_Volume = false;

                //更新下一個聲音
                Reset_SingleData();

            }else if(selfTestingParameters.play_flag) {
                // Otherwise the pass counts as unanswered and raises Single_Freq_PlayNumber.
                // Starting from 1 with Single_Freq_PlayCapped at 3, passes take it to 2, 3 and
                // then 4, so the third unanswered pass reports not heard. Below the cap nothing is
                // prepared, and MusicWork plays the same tone again from the rewound index.
                iRandon_Count = 0;
                selfTestingParameters.Single_Freq_PlayNumber ++;
                //如果播放超過定值沒有聽到 則 沒有聽到
                if(selfTestingParameters.Single_Freq_PlayNumber > selfTestingParameters.Single_Freq_PlayCapped) {
                    selfTestingParameters.arrSound.add(String.format("%dHz %ddb", selfTestingParameters.Frequency[selfTestingParameters.Freq_index], selfTestingParameters.FreqAudio_Volume[selfTestingParameters.FreqVol_index]));
                    Log.v(TAG, "===No Hear===");
                    selfTestingParameters.arrAction.add(0);
                    Hear_or_NotHear(-1);
                }
            }
        }
    }

    //PCM Data Size
    public synchronized void PCMData(int state, byte[] pcmdatabuffer) {

        // Scales 16-bit little-endian PCM in place: state 1 by MusicGain, state 0 by 0.000005, and
        // any other state writes zeros because f stays 0. The bytes 0x34, 0x12 form 4660; at gain
        // 0.5 that becomes 2330, written back as 0x1A, 0x09. The buffer length must be even. The
        // float reaches short through int, so a product beyond the 16-bit range wraps: 20000 at
        // gain 2 gives 40000, stored as -25536.
        float f = 0;
        for(int i=0; i < pcmdatabuffer.length; i+=2) {
            short Temp_1,Temp_2, Temp;
            Temp_1 = (short) (pcmdatabuffer[i] & 0xff);
            Temp_2 = (short) (pcmdatabuffer[i + 1] & 0xff);
            Temp_2 <<= 8;
            Temp = (short) (Temp_1+Temp_2);
            if(state == 1) {
                f = (float) (Temp * selfTestingParameters.MusicGain);
            }else if(state == 0) {
                f = (float) (Temp * 0.000005);
            }
            Temp = (short) f;
            pcmdatabuffer[i] = (byte) (Temp & 0xFF);
            Temp = (short) ((Temp & 0xFF00) >> 8);
            pcmdatabuffer[i + 1] = (byte) (Temp & 0xFF);
        }
    }

    /**
     * Music loop. While bIsPlayTone is set it calls MusicWork and waits Music_delay. While paused
     * with a live track it asks the screen to show the pause and checks again every 1500 ms.
     * service_stop stops the tone, sets ThreadStop and ends the thread. An interrupt from
     * stopThread, or any other exception, ends the loop through the catch.
     */
    class MusicPlay extends Thread {
        @Override
        public void run() {
            if(selfTestingParameters.Permissions)
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            try {
                while(bMusicPlayThread) {
                    if(bIsPlayTone) {
                        if(selfTestingParameters.service_stop) {
                            SingleToneStop();
                            ThreadStop = true;
                            return;
                        }

                        if(!selfTestingParameters.Button_HeartTest_End) {
                            MusicWork();
                        }

                        //延遲期間 每 50ms 寫入一段空檔音
                        if(Music_delay > 50 && audiotrack != null) {
                            // Long delays are cut into 50 ms steps, each writing an
                            // AudioTrack_min/40-byte blank chunk to keep the stream fed, and the
                            // last step sleeps only the remainder. 1730 ms gives 34 full steps and
                            // one of 30 ms. continue skips the plain sleep below.
                            for(int j = 0; j < Music_delay; j += 50) {
                                audiotrack.write(SingleFrequencyFM.AudioTrack_Play_BlankSound, 0, selfTestingParameters.AudioTrack_min/40);
                                if(j + 50 > Music_delay)
                                    Thread.sleep(Music_delay - j);
                                else
                                    Thread.sleep(50);
                            }
                            continue;
                        }
                        // A delay of 50 ms or less, or one with no track, is a single plain sleep.
                        Thread.sleep(Music_delay);
                    }else if(selfTestingParameters.play_flag && audiotrack != null) {
                        if(bLPause || bRPause)
                            playerServiceCallbacks.audioTrackPause();
                        Thread.sleep(1500);
                    }
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Noise loop: calls Record_Work every Record_delay ms until bRecordNoise drops. After the test
     * ends it only sleeps, and service_stop closes the recorder, sets ThreadStop and ends the
     * thread.
     */
    class RecordNoise extends Thread {
        @Override
        public void run() {
            if(selfTestingParameters.Permissions)
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            try {
                while(bRecordNoise) {
                    if(selfTestingParameters.service_stop) {
                        Stop_Record();
                        ThreadStop = true;
                        return;
                    }

                    if(!selfTestingParameters.Button_HeartTest_End) {
                        Record_Work();
                    }
                    Thread.sleep(Record_delay);
                }

            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same loop shape for echoing recorded audio through its own track, running only while
     * bImmediatePlay is true.
     */
    class ImmediatePlay extends Thread {
        @Override
        public void run() {
            if(selfTestingParameters.Permissions)
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

            try {
                while(bImmediatePlay) {
                    if(selfTestingParameters.service_stop) {
                        Stop_ImmediatePlay();
                        return;
                    }

                    if(!selfTestingParameters.Button_HeartTest_End) {
                        ImmediatePlay_Work();
                    }
                    Thread.sleep(Record_delay);
                }
            }catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    //錄音 並計算噪音分貝
    private synchronized void Record_Work() {
        // The first call only opens the recorder; later calls read up to one minimum buffer into
        // REBuffer. Once REBuffer holds a full window, it is asked for one window, which is
        // measured, so a level appears only after Tack_Buffer_Size bytes have gathered.
        if(audiorecord == null)
            Start_Record();

        else if(audiorecord != null) {
            audiorecord.read(RecordBufferIN_8, 0, RecordBufferIN_8.length);

            REBuffer.REBuffer_main(RecordBufferIN_8);

            REBuffer_len = REBuffer.Lenguth();
        }

        if(REBuffer_len >= Tack_Buffer_Size) {//存放帶計算記錄
            RecordBuffer_Output_8 = REBuffer.REBuffer_OutPut(Tack_Buffer_Size);
            Record_Data_dB(RecordBuffer_Output_8);
        }
    }

    //立即播放 錄音資料
    private synchronized void ImmediatePlay_Work() {
        // Opens its track on the first call; afterwards it writes the window last measured by
        // Record_Work whenever REBuffer_len shows a full window.
        if(autrack_ImmediatePlay == null)
            Start_ImmediatePlay();

        else if(autrack_ImmediatePlay != null) {
            if(REBuffer_len >= Tack_Buffer_Size) {//存放帶計算記錄
                ImmediatePlayBuffer = RecordBuffer_Output_8;
                autrack_ImmediatePlay.write(ImmediatePlayBuffer, 0, ImmediatePlayBuffer.length);
            }
        }
    }

    //Record 初始
    private synchronized void Start_Record() {
        // Closes any previous recorder first, so the null check below always passes. The recorder
        // reads mono 16-bit PCM at RecordSampleRate with the platform's minimum buffer, and
        // RecordBufferIN_16 holds one window of shorts for Record_Data_dB.
        Stop_Record();

        if(audiorecord == null) {
            //創建實例
            audiorecord_buf_size = AudioRecord.getMinBufferSize(selfTestingParameters.RecordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audiorecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, selfTestingParameters.RecordSampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, audiorecord_buf_size);
            RecordBufferIN_8 = new byte[audiorecord_buf_size];
            RecordBufferIN_16 = new short[selfTestingParameters.RecordSampleRate * selfTestingParameters.Tack_Buffer_len];
            audiorecord.startRecording();
        }
    }

    private synchronized void Start_ImmediatePlay() {
        // Same pattern for the echo track: close any old one, then open a mono 16-bit stream at
        // the recording rate.
        Stop_ImmediatePlay();

        if(autrack_ImmediatePlay == null) {
            ImmediatePlay_buf_size = AudioTrack.getMinBufferSize(selfTestingParameters.RecordSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            autrack_ImmediatePlay = new AudioTrack(AudioManager.STREAM_MUSIC, selfTestingParameters.RecordSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, ImmediatePlay_buf_size, AudioTrack.MODE_STREAM);
            ImmediatePlayBuffer = new byte[ImmediatePlay_buf_size];
        }
    }

    //Record 停止
    private synchronized void Stop_Record() {

        // Returns at once when no recorder is open, so repeated calls do nothing.
        if(audiorecord == null)
            return;

        audiorecord.stop();
        audiorecord.release();
        audiorecord = null;
    }
    private synchronized void Stop_ImmediatePlay() {

        if(autrack_ImmediatePlay == null)
            return;

        autrack_ImmediatePlay.stop();
        autrack_ImmediatePlay.release();
        autrack_ImmediatePlay = null;
    }

    //計算 分貝大小
    public synchronized void Record_Data_dB(byte[] recordbuffer){
        // Converts one window to a level. Each little-endian 16-bit sample is stored in
        // RecordBufferIN_16 and its magnitude is summed. The mean magnitude becomes
        // 20·log10(mean), so a mean of 100 gives 40 and 1000 gives 60. The window must hold no
        // more samples than RecordBufferIN_16.
        if(recordbuffer==null) return;

        int R16_index = 0;
        //計算 Noise 分貝
        Noise_dB = 0;
        Noise = 0;
        for(int i = 0;i<recordbuffer.length;i+=2) {
            short Record_Temp_1,Record_Temp_2, Record;
            Record_Temp_1 = (short) (recordbuffer[i] & 0xff);
            Record_Temp_2 = (short) (recordbuffer[i + 1] & 0xff);
            Record_Temp_2 <<= 8;
            Record = (short)(Record_Temp_1+Record_Temp_2);
            RecordBufferIN_16[R16_index] = Record;
            R16_index++;

            Noise += Math.abs(Record);
        }

        REBuffer_len = REBuffer.Lenguth();
        // The divisor is the array length, which equals the sample count when the window is
        // exactly Tack_Buffer_Size bytes. An all-zero window gives log10(0), minus infinity, which
        // the int cast turns into Integer.MIN_VALUE.
        Noise = Noise/(double)RecordBufferIN_16.length;
        Noise_dB = (int)(Math.log10(Noise)*20);

        selfTestingParameters.Noise_dB = Noise_dB;

        // Maps the level onto the meter using the current frequency's four thresholds: at or below
        // [0] gives 33, from [1] to [2] gives 66, at or above [3] gives 99. A level in neither
        // band leaves ProgressBar_Noise_dB unchanged.
        if(Noise_dB <= selfTestingParameters.Noise_dB_Color[selfTestingParameters.Freq_index][0]) {
            selfTestingParameters.ProgressBar_Noise_dB = 33;
        }else if(Noise_dB >= selfTestingParameters.Noise_dB_Color[selfTestingParameters.Freq_index][1] && Noise_dB <= selfTestingParameters.Noise_dB_Color[selfTestingParameters.Freq_index][2]) {
            selfTestingParameters.ProgressBar_Noise_dB = 66;
        }else if(Noise_dB >= selfTestingParameters.Noise_dB_Color[selfTestingParameters.Freq_index][3]) {
            selfTestingParameters.ProgressBar_Noise_dB = 99;
        }
        //計算 分貝 記錄

        //時間索引
        selfTestingParameters.Record_Noise_dB_index+=1;


        //時間 分貝總和
        selfTestingParameters.Record_Sum_Noise_dB+=Noise_dB;


        //音量計權 分貝 初始
        if(selfTestingParameters.Record_Max_Noise_dB == 0) {
            // A max of 0 means not yet seeded, as Record_Noise_dB leaves it after each pass, so
            // the next level seeds both max and min.
            selfTestingParameters.Record_Max_Noise_dB = Noise_dB;
            selfTestingParameters.Record_Min_Noise_dB = Noise_dB;

            //音量計權 分貝 最大值
        }else if(Noise_dB > selfTestingParameters.Record_Max_Noise_dB) {
            selfTestingParameters.Record_Max_Noise_dB = Noise_dB;

            //音量計權 分貝 最小值
        }else if(Noise_dB < selfTestingParameters.Record_Min_Noise_dB) {
            selfTestingParameters.Record_Min_Noise_dB = Noise_dB;
        }
    }

    /**
     * Files the noise gathered during the pass that just ended at [frequency][level][plays at that
     * level][repeat] as max, min and average, then clears the accumulators for the next pass.
     * Repeat is Single_Freq_PlayNumber - 1, so the first play of a tone lands at 0.
     */
    public synchronized void Record_Noise_dB() {
        int Freq = selfTestingParameters.Freq_index;
        int Level = selfTestingParameters.FreqVol_index;
        int PlayNumber = selfTestingParameters.Hear_Process[Freq][Level][0];
        int Repeat = selfTestingParameters.Single_Freq_PlayNumber - 1;
        // After a heard answer the level is taken one below FreqVol_index. The tag is cleared, so
        // only the first pass after that answer is shifted.
        if(selfTestingParameters.Hear_Tone_Tag) {
            Level -= 1;
            selfTestingParameters.Hear_Tone_Tag = false;
        }
        // The average is the dB sum divided by the number of windows measured since the last
        // reset.
        selfTestingParameters.Record_Avg_Noise_dB = selfTestingParameters.Record_Sum_Noise_dB/selfTestingParameters.Record_Noise_dB_index;

        selfTestingParameters.Record_Noise_dB[Freq][Level][PlayNumber][Repeat][0] = selfTestingParameters.Record_Max_Noise_dB;
        selfTestingParameters.Record_Noise_dB[Freq][Level][PlayNumber][Repeat][1] = selfTestingParameters.Record_Min_Noise_dB;
        selfTestingParameters.Record_Noise_dB[Freq][Level][PlayNumber][Repeat][2] = selfTestingParameters.Record_Avg_Noise_dB;
        selfTestingParameters.Record_Max_Noise_dB = 0;
        selfTestingParameters.Record_Min_Noise_dB = 0;
        selfTestingParameters.Record_Avg_Noise_dB = 0;
        selfTestingParameters.Record_Sum_Noise_dB = 0;
        selfTestingParameters.Record_Noise_dB_index = 0;
    }

    /**
     * Stops the tone, the recorder and the echo track, then clears all four loop flags so each
     * loop ends at its next check. The interrupts and the HandlerThread quit wait 1800 ms on a
     * Handler bound to the calling thread, which therefore needs a Looper, such as the main
     * thread. ThreadStop also makes any tick already on its way call stopSelf.
     */
    public void stopThread() {
        //停止播放、錄音
        SingleToneStop();
        Stop_Record();
        Stop_ImmediatePlay();

        bMusicPlayThread = false;
        bRecordNoise = false;
        bImmediatePlay = false;
        bThread_AudioPlayer = false;
        ThreadStop = true;

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                // An interrupt wakes a thread still inside Thread.sleep; the InterruptedException
                // lands in its catch and ends its run.
                MusicPlayThread.interrupt();
                RecordNoiseThread.interrupt();
                mThread_AudioPlayer.quit();
                mThread_AudioPlayer.interrupt();
            }
        }, 1800);

        // The engineering sections are emptied so a new run starts with blank text.
        strEngineeringTestMsg.setLength(0);
        strEngineeringPasueMsg.setLength(0);
        strEngineeringfittingLMsg.setLength(0);
        strEngineeringfittingRMsg.setLength(0);
        strEngineeringRelLMsg.setLength(0);
        strEngineeringRelRMsg.setLength(0);
        strEngineeringMsg.setLength(0);
    }

    public void SingleTonePause(){
        // Only the gate drops; the track and play_flag stay, so the music thread moves to its
        // pause branch.
        bIsPlayTone = false;
    }

    public void SingleTonePlay(){
        // Reapplies the stored pause state of the active ear, checking right first. A paused ear
        // keeps the gate shut and shows the play icon; otherwise play resumes and the screen is
        // told.
        if(selfTestingParameters.Right_Channel == 1) {
            if (bRPause) {
                bIsPlayTone = false;
                ImgBtnRPlay.get().setImageResource(R.drawable.btn_play);
            }
            else {
                bIsPlayTone = true;
                ImgBtnRPlay.get().setImageResource(R.drawable.btn_pause);
                playerServiceCallbacks.audioTrackPlay();
            }
        }else if(selfTestingParameters.Left_Channel == 1) {
            if(bLPause) {
                bIsPlayTone = false;
                ImgBtnLPlay.get().setImageResource(R.drawable.btn_play);
            } else {
                bIsPlayTone = true;
                ImgBtnLPlay.get().setImageResource(R.drawable.btn_pause);
                playerServiceCallbacks.audioTrackPlay();
            }
        }
    }

    /**
     * One listener for the Heard button and both ears' play buttons, dispatched on view id and run
     * on the thread that delivers clicks.
     */
    private class AudioButtonListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.BtnHeard:
                    // Ignored during the opening silent pass and after the first press for the
                    // current tone.
                    if(bIsBtnHeard || selfTestingParameters.bBegin)	return;

                    bIsBtnHeard = true;
                    bHeard = true;
                    //有回應 Action
                    Log.v(TAG, "===Heard===");
                    selfTestingParameters.arrAction.add(1);
                    // A press during a blank counts as a false click for grading, waits 1500 ms on
                    // the click thread, and then prepares the next tone itself.
                    if(bBlankSound) {
                        selfTestingParameters.iBlank_Click = selfTestingParameters.iBlank_Click+1;
                        try {
                            Thread.sleep(1500);
                            Reset_SingleData();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }else {
                        selfTestingParameters.arrSound.add(String.format("%dHz %ddb", selfTestingParameters.Frequency[selfTestingParameters.Freq_index], selfTestingParameters.FreqAudio_Volume[selfTestingParameters.FreqVol_index]));
                        // Presses after play_flag drops are logged but not processed as answers.
                        if(selfTestingParameters.play_flag) {
                            Hear_or_NotHear(1);
                        }
                    }
                    break;
                case R.id.ImgBtnLPlay:
                    // Toggles the left ear's pause: pausing drops the gate, while resuming raises
                    // it and calls audioTrackPlay.
                    bLPause = !bLPause;
                    if(bLPause) {
                        ImgBtnLPlay.get().setImageResource(R.drawable.btn_play);
                        bIsPlayTone = false;
                    }
                    else {
                        ImgBtnLPlay.get().setImageResource(R.drawable.btn_pause);
                        bIsPlayTone = true;
                        playerServiceCallbacks.audioTrackPlay();
                    }
                    if(bEngineeringMode == true)
                        showEngineeringMsg();
                    break;
                case R.id.ImgBtnRPlay:
                    // Same toggle for the right ear.
                    bRPause = !bRPause;
                    if(bRPause) {
                        ImgBtnRPlay.get().setImageResource(R.drawable.btn_play);
                        bIsPlayTone = false;
                    }
                    else {
                        ImgBtnRPlay.get().setImageResource(R.drawable.btn_pause);
                        bIsPlayTone = true;
                        playerServiceCallbacks.audioTrackPlay();
                    }
                    if(bEngineeringMode == true)
                        showEngineeringMsg();
                    break;
            }
        }
    }

    /**
     * Screen hooks. heartTestCompleted gets 2 when both ears finished reliably, 1 after the right
     * ear and a switch to the left, 0 after the left ear and a switch to the right, and -1 when a
     * channel graded unreliable. audioTrackPause is called by the paused music loop every 1500 ms
     * while an ear's pause is set.
     */
    public interface PlayerServiceCallbacks {
        void heartTestCompleted(int complete);
        void audioTrackPlay();
        void audioTrackPause();
        void showEngineeringMsg(String msg);
    }

    /**
     * Must be called before a test runs: MusicWork, showEngineeringMsg and the play buttons call
     * the hooks without a null check.
     */
    public void setPlayerServiceCallbacks(PlayerServiceCallbacks playerServiceCallbacks){
        this.playerServiceCallbacks = playerServiceCallbacks;
    }

    /**
     * Supplies the object that Record_Hear_Tone passes to Hear_Tone_results when a channel grades
     * reliably.
     */
    public void setSelfTesting(SelfTesting selfTesting){
        this.selfTesting = selfTesting;
    }
}
