/*
 * Runs a timed ambient-noise check before the hearing test. A 3-second circular progress animation
 * runs on the UI thread while a background NoiseTest thread reads 16-bit mono microphone audio at
 * 16 kHz and turns each block into a decibel figure in Noise_dB. The thread loops over
 * NoiseTestWork, which opens the recorder on its first pass and afterwards feeds each read into
 * REBuffer, measuring a block whenever enough bytes are held. Synchronized methods serialize
 * recorder access between the thread and onStop. When the animation reaches 100, a reading above
 * 70 shows a warning dialog; otherwise the hearing test screen opens.
 */
package com.velveza.ald1704;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.application.mApplication;
import com.dalravik.RecordBuffer;
import com.welritro.TypeFaceProvider;
import com.velveza.ald1704.activity.ServiceActivity;

public class NoiseTestActivity extends ServiceActivity implements View.OnClickListener,
        CircularProgressBar.ProgressChangeListener{
    private static final int SAMPLE_RATE = 16000;
    private TextView TVTitle;
    private ImageButton IBtnTitleBack;
    private ImageButton IBtnTitleCancel;
    private CircularProgressBar circularProgressbar;
    private ImageView ImgvEar;
    private AudioRecord audiorecord = null;
    private byte[] RecordBuffer_Output_8 = null;
    private byte[] RecordBufferIN_8 = null;
    private short[] RecordBufferIN_16 = null;
    private RecordBuffer REBuffer = null;
    private int REBuffer_len = 0;
    private int Tack_Buffer_Size = 0;
    /**
     * Block length in units of SAMPLE_RATE bytes: 16000 * 1 gives Tack_Buffer_Size of 16000 bytes,
     * which is 8000 16-bit samples, half a second of audio.
     */
    private static final int TACK_BUFFER_LEN = 1;
    private double Noise = 0;
    /**
     * Written by the recording thread in RecordData_dB and read on the UI thread when the progress
     * ends; a reading above 70 stops the thread, so that value is kept.
     */
    private int Noise_dB = 0;
    private NoiseTest noiseTestThread;
    private Typeface fontType;
    private int iActivityTag;
    private int audiorecord_buf_size;
    /**
     * Progress animation length in milliseconds; the noise measurement lasts as long as this
     * animation.
     */
    private int iAnimationDuration = 3000;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noise_test);
        AudioManager audiomanager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Audio focus is requested only while music is playing, which asks the playing app to
        // yield while the microphone measures.
        if (audiomanager.isMusicActive()) {
            audiomanager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }
        Bundle bundle =this.getIntent().getExtras();
        // The tag is passed on to the next screen and decides where the warning dialog leads;
        // getExtras() must be non-null here, so callers have to supply it.
        iActivityTag = bundle.getInt("ACTIVITY_TAG");
        findViewId();
        init();
        setOnListener();
        setFont();
        // Starts the timed run; its callbacks to onProgressChanged decide the outcome.
        progressBarAnimation();
        if(mRemoteMic != null){
            mRemoteMic.stopRecord();
            mRemoteMic = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The thread is told to exit first, so it does not open a new recorder once this one is
        // released.
        if (noiseTestThread != null) {
            noiseTestThread.exit = true;
            noiseTestThread.interrupt();
            noiseTestThread = null;
        }
        StopNoiseTest();
    }

    private void findViewId() {
        TVTitle = findViewById(R.id.TVTitle);
        IBtnTitleBack = findViewById(R.id.IBtnTitleBack);
        IBtnTitleCancel = findViewById(R.id.IBtnTitleCancel);
        circularProgressbar = findViewById(R.id.circularProgressbar);
        ImgvEar = findViewById(R.id.ImgvEar);
    }

    private void init() {
        application = (mApplication) getApplication();
        profileInfo = application.getProfileInfo();

        TVTitle.setTextColor(Color.argb(255, 255, 255, 255));
        TVTitle.setText(getString(R.string.HearingTest));
        IBtnTitleBack.setVisibility(View.INVISIBLE);
        IBtnTitleCancel.setVisibility(View.INVISIBLE);
        REBuffer = new RecordBuffer();
        // 16000 * 1 = 16000 bytes per measured block.
        Tack_Buffer_Size = SAMPLE_RATE * TACK_BUFFER_LEN;
        noiseTestThread = new NoiseTest();
        // Recording starts at once, in parallel with the progress animation started later in
        // onCreate.
        noiseTestThread.setPriority(Thread.MAX_PRIORITY);
        noiseTestThread.start();
    }

    private void setOnListener() {
    }

    private void setFont() {
        // Languages 0 and 1 use Noto Sans fonts at 18 sp; any other value, including the profile
        // default 2, uses the third font at 20 sp.
        if(profileInfo.iLanguage == 0){
            fontType = TypeFaceProvider
                    .getTypeFace(NoiseTestActivity.this, "NotoSansTC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVTitle.setTextSize(18);
        }else if(profileInfo.iLanguage == 1){
            fontType = TypeFaceProvider
                    .getTypeFace(NoiseTestActivity.this, "NotoSansSC-Medium.otf");
            TVTitle.setTypeface(fontType);
            TVTitle.setTextSize(18);
        }else{
            fontType = TypeFaceProvider
                    .getTypeFace(NoiseTestActivity.this, "caviar_dreams_bold.ttf");
            TVTitle.setTypeface(fontType);
            TVTitle.setTextSize(20);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default: break;
        }
    }
    private void progressBarAnimation(){
        circularProgressbar.setProgressWithAnimation(100f, iAnimationDuration);
        circularProgressbar.setOnProgressChangedListener(this);
    }

    private int iCount = 0;
    @Override
    public void onProgressChanged(float progress) {
        // Callback counter for the blink: the icon hides at each multiple of 20 and reappears 5
        // callbacks later, e.g. hidden from 20 to 24 and shown again at 25.
        iCount ++;
        // blink the ear icon while the progress runs
        if(iCount % 20 == 0){
            ImgvEar.setVisibility(View.INVISIBLE);
        }else if(iCount % 20 == 5){
            ImgvEar.setVisibility(View.VISIBLE);
        }

        // At 100 the icon is left visible and the thread is told to finish its current pass; the
        // recorder stays open until onStop releases it.
        if (progress >= 100f) {
            ImgvEar.setVisibility(View.VISIBLE);
            if(noiseTestThread != null) {
                noiseTestThread.exit = true;
                noiseTestThread = null;
            }
            // Noise_dB comes from the most recent block: a mean absolute sample of 10000 gives 80
            // and shows the warning, while 1000 gives 60 and continues.
            if(Noise_dB > 70){
                createDialog(R.string.msg26);
            }else {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt("ACTIVITY_TAG", iActivityTag);
                intent.putExtras(bundle);
                intent.setClass(NoiseTestActivity.this, HearingTest1Activity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Background loop that repeats NoiseTestWork until exit is set; any exception ends the loop
     * and the thread.
     */
    class NoiseTest extends Thread {
        public volatile boolean exit = false;

        @Override
        public void run() {

            // Set from inside run because Process.setThreadPriority applies to the calling thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
            try {
                while (!exit) {
                    NoiseTestWork();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One pass of the loop. The first pass only opens the recorder. Later passes block in read
     * until audiorecord_buf_size bytes arrive, hand them to REBuffer and refresh REBuffer_len.
     * Whenever REBuffer reports at least 16000 bytes, a block of that size is taken out and
     * measured.
     */
    private synchronized void NoiseTestWork() {
        if (audiorecord == null) {
            StartNoiseTest();
        } else if (audiorecord != null) {
            audiorecord.read(RecordBufferIN_8, 0, RecordBufferIN_8.length);
            REBuffer.REBuffer_main(RecordBufferIN_8);
            REBuffer_len = REBuffer.Lenguth();
        }
        if (REBuffer_len >= Tack_Buffer_Size) {
            RecordBuffer_Output_8 = REBuffer.REBuffer_OutPut(Tack_Buffer_Size);
            RecordData_dB(RecordBuffer_Output_8);

        }
    }

    /**
     * Opens a 16 kHz mono 16-bit recorder at the minimum buffer size the device reports. It sizes
     * the byte read buffer to match and the sample array to 16000, which is enough for the 8000
     * samples of one block.
     */
    private synchronized void StartNoiseTest() {
        StopNoiseTest();
        if (audiorecord == null) {
            audiorecord_buf_size = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audiorecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    audiorecord_buf_size);
            RecordBufferIN_8 = new byte[audiorecord_buf_size];
            RecordBufferIN_16 = new short[SAMPLE_RATE];
            audiorecord.startRecording();
        }
    }

    /**
     * Does nothing when no recorder is open, so onStop and StartNoiseTest can call it at any time.
     * Otherwise it stops, releases and clears the recorder, and the next NoiseTestWork pass would
     * open a new one.
     */
    private synchronized void StopNoiseTest() {

        if (audiorecord == null) {
            return;
        } else {
            audiorecord.stop();
            audiorecord.release();
            audiorecord = null;
        }
    }

    /**
     * Measures one block as the mean absolute sample amplitude, in decibels relative to one unit
     * of 16-bit PCM.
     */
    public synchronized void RecordData_dB(byte[] recordbuffer) {

        if (recordbuffer == null) {
            return;
        }
        int R16Index = 0;
        Noise_dB = 0;
        Noise = 0;
        short RecordTemp1 = 0;// 8bit to 16bit
        short RecordTemp2 = 0;
        short Record = 0;

        // Bytes are little-endian pairs: the low byte is masked to 0 to 255, the high byte is
        // shifted left 8, and the short cast restores the sign. For example, bytes 0x00, 0xFF give
        // 0xFF00, read as -256, which adds 256 to the sum.
        for (int i = 0; i < recordbuffer.length; i += 2) {
            RecordTemp1 = (short) (recordbuffer[i] & 0xff);
            RecordTemp2 = (short) (((recordbuffer[i + 1] & 0xff) << 8));
            Record = (short) (RecordTemp1 + RecordTemp2);

            RecordBufferIN_16[R16Index++] = Record;

            Noise += Math.abs(Record);

        }
        REBuffer_len = REBuffer.Lenguth();
        // The sum is divided by the number of samples summed, 8000 for a 16000-byte block.
        Noise = Noise / R16Index;
        // A mean of 1000 gives 60; 3548 gives 70 after truncation, and 3549 gives 71, the lowest
        // value above the limit. A silent block with mean 0 gives -Infinity, which the int cast
        // turns into Integer.MIN_VALUE.
        Noise_dB = (int) (20 * Math.log10(Noise));

        // A loud block ends the measurement at once: the recorder is released and the loop told to
        // stop, so Noise_dB keeps this value for onProgressChanged.
        if (Noise_dB > 70) {
            StopNoiseTest();
            noiseTestThread.exit = true;
        }
    }
    /**
     * Shows a one-button warning. Its OK closes this screen and routes by iActivityTag: to the
     * modes screen, to the note screen, or to a fresh MainActivity task.
     */
    private void createDialog(int iMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.theme_dialog);
        final AlertDialog dialog = builder.create();
        //Inflate the dialog with custom view
        View dialogView = LayoutInflater.from(this).inflate(R.layout.layout_alert_dialog_one_btn, null);
        TextView DialogTVMessage = dialogView.findViewById(R.id.DialogTVMessage);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The message area is one fifth of the screen height tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (metrics.heightPixels/5));
        DialogTVMessage.setLayoutParams(params);
        DialogTVMessage.setTypeface(fontType);
        DialogTVMessage.setText(iMessage);

        Button DialogBtnOk = dialogView.findViewById(R.id.DialogBtnOk);
        DialogBtnOk.setTypeface(fontType);

        // Button text is 18 dp for languages 0 and 1 and 21 dp otherwise.
        if(profileInfo.iLanguage == 0 || profileInfo.iLanguage == 1) {
            DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        } else {
            DialogBtnOk.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 21);
        }

        DialogBtnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                hideBottomUIMenu();
                finish();
                if(iActivityTag == Common.HEARING_TEST_PAGE_MODES){
                    startActivity(NoiseTestActivity.this, ModesActivity.class,0);
                }else if(iActivityTag == Common.HEARING_TEST_NOTE){
                    startActivity(NoiseTestActivity.this, HearingTestNoteActivity.class,0);
                }else{
                    finish();
                    Intent intent = new Intent();
                    intent.setClass(NoiseTestActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK removes every screen of the task, leaving
                    // MainActivity as its root.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    bIsBackMainActivity = true;
                    startActivity(intent);
                }
            }
        });
        dialog.setView(dialogView);
        dialog.show();
    }

    /**
     * The base class service callbacks have no work on this screen.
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
    protected  void onCallbackOTAService(Message msg){

    }

    @Override
    protected  void onCallbackMiscService(Message msg) {

    }
}
