package com.dalravik;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.PipedInputStream;

/**
 * Plays the 16-bit mono PCM that arrives in a pipe on an output device, from the thread that
 * calls startPlayAudio, until stopPlay is called.
 */
public class mAudioPlayer {
    private PipedInputStream mInStream;
    private int mSampleRate;
    private int mChunkSize;
    private volatile boolean isPlaying = true;

    /**
     * @param inStream  the pipe's read end, written by the recorder
     * @param sampleRate samples per second
     * @param chunkSize bytes per write
     */
    public mAudioPlayer(PipedInputStream inStream, int sampleRate, int chunkSize) {
        mInStream = inStream;
        mSampleRate = sampleRate;
        mChunkSize = chunkSize;
    }

    /**
     * Blocks until stopPlay is called or the thread is interrupted; the track is released before
     * it returns.
     */
    public void startPlayAudio(AudioDeviceInfo outputDevice) {
        int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBufferSize, mChunkSize), AudioTrack.MODE_STREAM);
        try {
            if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
                return;
            if (outputDevice != null)
                audioTrack.setPreferredDevice(outputDevice);
            byte[] data = new byte[mChunkSize];
            audioTrack.play();
            while (isPlaying) {
                // The recorder connects to the pipe later than this starts, and reading an
                // unconnected pipe throws, so only what is already there is read.
                int length = Math.min(mInStream.available(), data.length) & ~1;
                if (length == 0) {
                    Thread.sleep(5);
                    continue;
                }
                length = mInStream.read(data, 0, length);
                if (length > 0)
                    audioTrack.write(data, 0, length);
            }
            audioTrack.stop();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // stopped by interrupt
        } finally {
            audioTrack.release();
            try {
                mInStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void stopPlay() {
        isPlaying = false;
    }
}
