/*
 * Connects the built-in microphone to a Bluetooth A2DP output through an in-process pipe.
 * startRecord finds both devices and creates a PipedInputStream. It then starts a player thread
 * and, 500 ms later, a recorder thread, and gives both the same pipe, the fixed 22050 sample rate
 * and 256. stopRecord works in reverse: it stops the recorder at once, stops the player at 500 ms,
 * and at 800 ms clears both objects and interrupts both threads. Both methods create Handlers on
 * the calling thread, so that thread needs a Looper.
 */
package com.dalravik;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;

import com.quatetia.Logg;

import java.io.IOException;
import java.io.PipedInputStream;
import java.util.concurrent.Executors;

public class RemoteMicController {
    private final static String TAG = "RemoteMic";
    private Context mContext;
    // Made by startRecord before either thread starts, and read by both threads.
    private volatile PipedInputStream mMicOutStream;
    private mAudioRecord audioRecord;
    private mAudioPlayer audioPlayer;
    private AudioDeviceInfo mInputDevice;
    private AudioDeviceInfo mOutputDevice;
    private int supportSampleRate;


    public RemoteMicController(Context context) {
        AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The queried output rate and frames per buffer are only logged; the rate actually used is
        // fixed at 22050 below.
        String sampleRate = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String framesPerBuffer = mAudioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        Logg.d2(TAG, "Property Buffer Size" + ":" + framesPerBuffer + "/ sample rate: " + sampleRate);
        supportSampleRate = 22050;
        this.mContext = context;
    }

    public void startRecord() {
        //find output/input audio device
        if (findAudioDevice() == false) {
            // Logs which device was found as true or false for each; no thread is started.
            Logg.w1(TAG, "Can not found audio device: " + (mInputDevice != null) + "/" + (mOutputDevice != null));
            return;
        }

        Executors.newFixedThreadPool(2);
        // The pipe is made here, before either thread starts, so the recorder, built on it 500 ms
        // later, gets this start's pipe however late the player thread runs.
        // The pipe holds at most 5 KiB that the player has not read yet.
        mMicOutStream = new PipedInputStream(5*1024);
        play = new Thread(playRun);
        play.setPriority(Thread.NORM_PRIORITY);
        play.start();
        // The Handler binds to the caller's Looper, so the delayed start of the recorder thread
        // runs on the calling thread.
        final Handler h1 = new Handler();
        h1.postDelayed(new Runnable() {
            @Override
            public void run() {
                record = new Thread(recordRun);
                record.setPriority(Thread.MAX_PRIORITY);
                record.start();
            }
        }, 500);

    }

    private Thread play;
    private final Runnable playRun = new Runnable() {
        @Override
        public void run() {
            // audioPlayer is assigned on the player thread, so it stays null until this thread has
            // run.
            audioPlayer = new mAudioPlayer(mMicOutStream, supportSampleRate, 256);
            audioPlayer.startPlayAudio(mOutputDevice);
        }
    };

    private Thread record;
    private final Runnable recordRun = new Runnable() {
        @Override
        public void run() {
            try {
                // An IOException here is only printed; nothing in this block stops the player.
                audioRecord = new mAudioRecord(mMicOutStream, supportSampleRate, 256);
                audioRecord.StartAudioData(mInputDevice);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    };

    public void stopRecord() {
        // audioRecord is null until the delayed recorder thread has run, and then there is nothing
        // to stop here.
        if (audioRecord != null)
            audioRecord.stopRecord();
        final Handler h1 = new Handler();
        h1.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (audioPlayer != null)
                    audioPlayer.stopPlay();
            }
        }, 500);
        // At 800 ms, after both stop calls have been issued, the objects are dropped and both
        // threads interrupted; play and record keep their Thread references.
        final Handler h2 = new Handler();
        h2.postDelayed(new Runnable() {
            @Override
            public void run() {
                audioRecord = null;
                audioPlayer = null;
                if (play !=null)
                    play.interrupt();
                if (record != null)
                    record.interrupt();
            }
        }, 800);
    }

    /**
     * Both fields are cleared on each call. The output loop has no break, so the last A2DP device
     * listed wins. The input loop takes the first built-in mic.
     */
    private boolean findAudioDevice() {
        mInputDevice = null;
        mOutputDevice = null;
        AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] devicesArrayOut = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo device : devicesArrayOut) {
            Logg.d2(TAG, "output device info: " + device.getProductName() + "// " + device.getType() + "//" + device.getId());
            if (device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                mOutputDevice = device;
            }
        }

        AudioDeviceInfo[] devicesArrayIn = mAudioManager.getDevices(AudioManager.GET_DEVICES_INPUTS);
        for (AudioDeviceInfo device : devicesArrayIn) {
            Logg.d2(TAG, "input device info: " + device.getProductName() + "// " + device.getType() + "//" + device.getId());
            if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                mInputDevice = device;
                break;
            }
        }

        if (mOutputDevice == null || mInputDevice == null)
            return false;
        else
            return true;
    }

    /**
     * Any state other than STATE_DISCONNECTED counts as connected, including connecting and
     * disconnecting.
     */
    private boolean isBlueToothHeadsetConnected() {
        // Is a Bluetooth A2DP device connected right now?
        boolean isBluetooth = false;

        try {
            isBluetooth = BluetoothAdapter.getDefaultAdapter().getProfileConnectionState(
                    BluetoothProfile.A2DP) != BluetoothProfile.STATE_DISCONNECTED;
        } catch (Exception e) {
            // Any failure, such as getDefaultAdapter returning null on a device without Bluetooth,
            // is reported as connected.
            isBluetooth = true;
        }
        Logg.d2(TAG, "isBlueToothHeadsetConnected: " + isBluetooth);
        return isBluetooth;
    }

    /**
     * Returns true if any output is a wired headset or wired headphones. An exception is swallowed
     * and leaves the result at whatever was found so far.
     */
    private boolean isWiredHeadsetConnected() {
        boolean isWired = false;
        try {
            AudioManager mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
            AudioDeviceInfo[] devicesArrayOut = mAudioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
            for (AudioDeviceInfo device : devicesArrayOut) {
                Logg.d1(TAG, "output device info: " + device.getProductName() + "// " + device.getType() + "//" + device.getId());
                switch (device.getType()) {
                    case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        isWired = true;
                        break;
                }
            }
        } catch (Exception e) {
        }
        Logg.d2(TAG, "isWiredHeadsetConnected: " + isWired);
        return isWired;
    }
}
