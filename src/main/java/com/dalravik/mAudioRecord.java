package com.dalravik;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Records 16-bit mono PCM from an input device and writes it into a pipe, from the thread that
 * calls StartAudioData, until stopRecord is called.
 */
public class mAudioRecord {
    private PipedOutputStream mOutStream;
    private int mSampleRate;
    private int mChunkSize;
    private volatile boolean isRecording = true;

    /**
     * @param inStream  the pipe's read end, which the player reads from
     * @param sampleRate samples per second
     * @param chunkSize bytes per read
     */
    public mAudioRecord(PipedInputStream inStream, int sampleRate, int chunkSize) throws IOException {
        mOutStream = new PipedOutputStream(inStream);
        mSampleRate = sampleRate;
        mChunkSize = chunkSize;
    }

    /**
     * Blocks until stopRecord is called; the recorder is released before it returns.
     */
    public void StartAudioData(AudioDeviceInfo inputDevice) {
        int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, mChunkSize));
        try {
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
                return;
            if (inputDevice != null)
                audioRecord.setPreferredDevice(inputDevice);
            byte[] data = new byte[mChunkSize];
            audioRecord.startRecording();
            while (isRecording) {
                int length = audioRecord.read(data, 0, data.length);
                if (length > 0)
                    mOutStream.write(data, 0, length);
            }
            audioRecord.stop();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            audioRecord.release();
            try {
                mOutStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopRecord() {
        isRecording = false;
    }
}
