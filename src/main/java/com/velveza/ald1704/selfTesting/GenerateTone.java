/*
 * Plays a test tone whose pitch sweeps up and down around a centre frequency, as 8-bit mono PCM
 * through a streaming AudioTrack on the music stream. setToneParameter must come before playSound,
 * since the thread started by play reads the rate, time and frequency once. playTone writes 20 ms
 * chunks from createSinWaveBuffer until stop sets bStop, which it checks between chunks.
 */
package com.velveza.ald1704.selfTesting;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Timer;
import java.util.TimerTask;

public class GenerateTone
{
    private Context mContext;

    private boolean	 bStop;
    public  static final int HZ_TIME = 20;  // unit: ms
    protected static final int SAMPLE_RATE = 44100;

    private AudioTrack mAudioTrack;
    private Thread mToneThread;
    private Timer timerStop;
    private int iRate, iTime;
    private double dFrequency;

    private AudioManager mAudioManager;
    private int currentVolume,maxVolume;

    public GenerateTone(Context context) {
        this.mContext = context;
        AudioManagerinit();
        InitAudioTrack();
        // InitAudioTrack clears bStop, so it is set again here and getState reports idle.
        bStop = true;
    }

    private void  AudioManagerinit()   //初始化音訊變量
    {
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);//獲取系統音量最大值
        currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC); //獲取目前系統音量-即設定多少聲音播放的音量
    }

    public int getMaxVolume() {
        return maxVolume;
    }
    /**
     * Read once in the constructor, so this snapshot ignores later setStreamVolume calls.
     */
    public int getCurrentVolume() {
        return currentVolume;
    }

    public void setStreamVolume(int i) {
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,i,0);
    }

    private void InitAudioTrack()
    {
        bStop = false;
        // Mono, as createSinWaveBuffer writes one sample per frame; setStereoVolume still sets
        // each side's level.
        int minBufSize = AudioTrack.getMinBufferSize(
                           SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                           AudioFormat.ENCODING_PCM_8BIT);
        mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                         SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                       AudioFormat.ENCODING_PCM_8BIT, minBufSize * 2,
                         AudioTrack.MODE_STREAM);   //MODE_STREAM 创建分割播放音频对象
    }

    public void setToneParameter(int pRate, int pTime, double pFrequency)
    {
        iRate = pRate;
        iTime = pTime;
        dFrequency = pFrequency;
    }

    public void playSound(boolean enable) {
        if (enable)
            play();
        else
            stop();
    }

    /**
     * stop cancels and drops the lazily made Timer, so each timed call can create a new one.
     */
    public void playSound(boolean enable, int stoptime) {
        if (enable) {
            play();
            if (timerStop == null) {
                timerStop = new Timer();
            }
            timerStop.schedule(new TimerTask() {
                @Override
                public void run() {
                    stop();
            }}, stoptime);
        }
        else
            stop();
    }

    public boolean getState() {
        return bStop;
    }

    public void setLeftRightChannels(float left, float right)
    {   // 左右聲道的一種控制方法。
        mAudioTrack.setStereoVolume(left,right);
    }

    private void play() // start to play
    {
        bStop = false;

        mAudioTrack.play();  //開始播放
        mToneThread = new Thread(mToneGenerator);
        mToneThread.start();
    }

    private void stop()
    {
        bStop = true;

        mAudioTrack.stop();  //停止播放
        // Flushing after stop discards written but unplayed samples, so the next play starts
        // fresh.
        mAudioTrack.flush(); //清除已經緩存的音訊資料，以便下次重新播放

        if (timerStop != null) {
            timerStop.cancel();
            timerStop = null;
        }
    }
    /* 輸出指定頻率的正弦波 */
    private static byte[] createSinWaveBuffer(double freq, int ms) {
           // At 20 ms samplesSize is 882; x counts the whole cycles that fit and samples trims the
           // buffer to them, so chunks join at zero phase: 1000 Hz gives x 20 and 882 samples, 920
           // Hz gives 18 and 862. Below 50 Hz x is 0 and the buffer is empty.
           int samplesSize = (int)((ms * SAMPLE_RATE) / 1000);//采样数
           int x = (int) (samplesSize * freq / SAMPLE_RATE);//比 samplesSize 小的能被 freq 整除的最大數
           int samples = (int) ((x * SAMPLE_RATE) / freq) ;//整除后的商，說明采样总数在已經x的情況下的最大偶數值
           byte[] output = new byte[samples];
           double period = (double)SAMPLE_RATE / freq; //計算一共有多个数据点
           for (int i = 0; i < output.length; i++) {
            double angle = (i%period) *1.00/ period * 2*Math.PI;
            // Centred on 127 in 0..254 for unsigned 8-bit PCM; values over 127 keep their bit
            // pattern as negative bytes.
            output[i] = (byte) ((1.0 - Math.sin(angle)) * 127.0);
           }
           return output;
    }

    // 播放線程段
    Runnable mToneGenerator = new Runnable()
    {
        public void run()
        {
           Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
           playTone();
        }
    };

    private void playTone()
    {
        // Example: iRate 10, dFrequency 1000, iTime 200 give a 100 Hz swing, 10 steps of 20 Hz and
        // End_fx 1121; dTemp runs 900, 920 … 1100 and back, about iTime ms each way.
        float fRateValue = (float)(iRate / 100.0F * dFrequency);  // 要往上或往下頻率的幅度
        float fChangeCount = iTime / 20.0F;  // 使用頻率的數量
        float fOneFreq = 2.0F * fRateValue / fChangeCount; // 要改變多少頻率步伐。
        float End_fx = (float)(((int)fChangeCount + 1) * fOneFreq + (dFrequency - fRateValue)) + 1.0F;  //防止浮點乘出誤差一個處理+1

        double dTemp = dFrequency - fRateValue;   // 開始的頻率值
        boolean bUpDown = true;

        // End_fx lies above the sweep's top, so the loop normally ends through bStop.
        while(dTemp <= End_fx && !bStop) {
            byte alltones[] = createSinWaveBuffer(dTemp, HZ_TIME);

            mAudioTrack.write(alltones, 0, alltones.length);
            mAudioTrack.flush();

            // 到達上下限時反轉方向
            if(dTemp >= fRateValue + dFrequency) {
                bUpDown = false;
            }
            else if(dTemp <= dFrequency - fRateValue){
                bUpDown = true;
            }

            // 頻率的設置
            if(bUpDown){
                dTemp += fOneFreq;
            }
            else {
                dTemp -= fOneFreq;
            }
        }
    }

}
