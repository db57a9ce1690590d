/*
 * Decodes an audio asset with MediaExtractor and MediaCodec, scales its 16-bit PCM by Gain and
 * streams it to an AudioTrack on its own thread. The constructor builds the extractor, decoder and
 * track and starts the track, so setDialayTime must be called before start() and the stop listener
 * before playback ends. run waits the delay, then calls MusicWork until both input and output
 * reach end of stream or stopp clears plat_glag, and finally releases everything and calls the
 * listener.
 */
package com.velveza.ald1704.selfTesting;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

public class PlayThread extends Thread {
    /**
     * Milliseconds run sleeps before decoding; the track is already playing during this wait.
     */
    private int Music_delay = 0;
    public boolean plat_glag = true;
    private AssetFileDescriptor audio = null;
    private AssetFileDescriptor silence = null;
    private AudioTrack audiotrack = null;
    private MediaExtractor mediaExtractor;
    private byte[] MusicBuffer; //音樂ＰＣＭ資料Buffer

    private  MediaCodec mediaCodec;
    private int audio_channels;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private ByteBuffer[] codecInputBuffers;
    private ByteBuffer[] codecOutputBuffers;
    private boolean inputEnded = false;
    private boolean outputEnded = false;

    /**
     * Multiplier PCMData applies to every 16-bit sample; the constructor overwrites this default.
     */
    private double Gain = 0.1; //預設增益
    private  StopPlaySoundListerer  listerer;

    public  PlayThread(AssetFileDescriptor audiofd,double TestAudioGain) {
        audio = audiofd;
        Gain = TestAudioGain;
        MediaCodecAudioPlayer();
        audiotrack.play();
    }

    @Override
    public void run() {
        super.run();
        try {

            Thread.sleep(Music_delay); //延遲時間
            while(plat_glag == true)
            { //處理
               MusicWork();
            }
            releaseAudioTrack(); //Music Play End!!!
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void pause() {
        if (audiotrack != null) {
            audiotrack.pause();
        }
    }

    public void play() {
        if (audiotrack != null) {
            audiotrack.play();
        }
    }

    /**
     * Flushing discards unplayed data; clearing plat_glag lets run reach releaseAudioTrack.
     */
    public void stopp() {
        if (audiotrack != null) {
            audiotrack.stop();
            audiotrack.flush();
        }
        plat_glag = false;
    }

    /**
     * The end flags are reset; the listener is called without a null check, so it must be set
     * before playback ends.
     */
    private void releaseAudioTrack() {
        outputEnded = false;
        inputEnded = false;
        if (audiotrack != null) {
            audiotrack.stop();
            audiotrack.release();
            mediaCodec.release();
            mediaExtractor.release();
            audiotrack = null;
            mediaCodec = null;
            mediaExtractor = null;
            listerer.onStopPlaySound();
        }
    }

    /**
     * Each pass drains all decoded buffers ready now, then feeds one encoded sample; once both
     * end-of-stream flags are set the loop in run stops.
     */
    public void MusicWork() {

        if (inputEnded && outputEnded) {
           plat_glag = false;
        } else {
            dequeueDecodedAudio();
            if (!inputEnded) {
                    enqueueEncodedAudio();
            }
        }
    }

    //音频播放的初始化，直接文件透过函式初始化即可
    public synchronized void MediaCodecAudioPlayer() {
        try {
            mediaExtractor = new MediaExtractor();

            mediaExtractor.setDataSource(audio.getFileDescriptor(),
                    audio.getStartOffset(), audio.getLength());

        } catch (IOException e) {
            e.printStackTrace();
        }

        int audio_track = -1;
        MediaFormat format = null;
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            format = mediaExtractor.getTrackFormat(i);
            if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                audio_track = i;
                break;
            }
        }

        if (audio_track == -1) {
            try {
                throw new Exception("No audio track found");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mediaExtractor.selectTrack(audio_track);
        String mime_type = format.getString(MediaFormat.KEY_MIME);

        int num_channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        audio_channels = num_channels;
        int sample_rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        if (num_channels < 1 || num_channels > 2) {
            try {
                throw new Exception("Audio must be mono or stereo");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The track is sized to the minimum buffer for 16-bit PCM with the source's rate and
        // channel count, in streaming mode so run can write decoded chunks as they arrive.
        int min_bytes = AudioTrack.getMinBufferSize(
                sample_rate,
                num_channels == 2
                        ? AudioFormat.CHANNEL_OUT_STEREO
                        : AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audiotrack = new AudioTrack(
                    AudioManager.STREAM_MUSIC,
                    sample_rate,
                    num_channels == 2
                            ? AudioFormat.CHANNEL_OUT_STEREO
                            : AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    min_bytes,
                    AudioTrack.MODE_STREAM
            );


        try {
            mediaCodec = MediaCodec.createDecoderByType(mime_type);
        } catch (IOException e) {
            e.printStackTrace();
        }

        mediaCodec.configure(format, null, null, 0);
        mediaCodec.start();
        // These arrays are indexed by the buffer indices the codec returns; the output array is
        // refreshed on INFO_OUTPUT_BUFFERS_CHANGED.
        codecInputBuffers = mediaCodec.getInputBuffers();
        codecOutputBuffers = mediaCodec.getOutputBuffers();
    }

    private synchronized void dequeueDecodedAudio() {
        boolean more_available_now = true;
        // Process outputs.
        while (more_available_now) {
            // Timeout 0 makes this non-blocking; the loop runs until INFO_TRY_AGAIN_LATER so all
            // output ready now is handled.
            int res = mediaCodec.dequeueOutputBuffer(bufferInfo, 0);
            if (res >= 0) {
                int outputBufIndex = res;
                ByteBuffer buf = codecOutputBuffers[outputBufIndex];
                // The data is copied before releaseOutputBuffer returns the buffer to the codec,
                // so scaling and writing work on the copy.
                MusicBuffer = new byte[bufferInfo.size];
                buf.get(MusicBuffer, 0, bufferInfo.size);
                buf.clear();
                mediaCodec.releaseOutputBuffer(outputBufIndex, /* render= */ false);
                // Gain is applied in place before the copy is written to the track, which in
                // streaming mode waits until the data is queued.
                PCMData(1, MusicBuffer);
                //write
                audiotrack.write(MusicBuffer, 0, bufferInfo.size);

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    outputEnded = true;
                }
            } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                codecOutputBuffers = mediaCodec.getOutputBuffers();
            } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                MediaFormat oformat = mediaCodec.getOutputFormat();
                // A new decoder output format updates the track's playback rate to its sample
                // rate.
                audiotrack.setPlaybackRate(oformat.getInteger(MediaFormat.KEY_SAMPLE_RATE));
            } else if (res == MediaCodec.INFO_TRY_AGAIN_LATER) {
                more_available_now = false;
            }
        }
    }

    private synchronized void enqueueEncodedAudio() {
        // Timeout -1 waits until the decoder frees an input buffer.
        int inputBufIndex = mediaCodec.dequeueInputBuffer(/* timeoutUs= */ -1);
        if (inputBufIndex >= 0) {

            ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
            int sampleSize =  mediaExtractor.readSampleData(dstBuf, /* offset= */ 0);

            long presentationTimeUs = 0;
            // readSampleData returns a negative size at the end of the file; an empty buffer is
            // then queued with the end-of-stream flag so the decoder can flush its last output.
            if (sampleSize < 0)
            {
                inputEnded = true;
                sampleSize = 0;
            }
            mediaCodec.queueInputBuffer(
                            inputBufIndex,
                            /* offset= */ 0,
                            sampleSize,
                            presentationTimeUs,
                            inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

            if (!inputEnded) {
                mediaExtractor.advance();
            }

        }
    }

    public synchronized void PCMData(int state,byte[] pcmdatabuffer) {
        float Temp_DatAll = 0.0f;
        short Temp_1, Temp_2 , Temp_DatWord;
        // Samples are little-endian 16-bit: the low byte is masked unsigned and the high byte
        // shifted into a short keeps the sign. Example with Gain 0.1: bytes 0x10, 0x27 are 10000,
        // scaled to 1000 and stored as 0xE8, 0x03; bytes 0x00, 0xFF are -256, scaled to -25.6,
        // truncated to -25 and stored as 0xE7, 0xFF.
        for (int i = 0; i < pcmdatabuffer.length; i += 2) {
            Temp_1 = (short) (pcmdatabuffer[i] & 0x00ff);   // i 偶數
            Temp_2 = (short) ((short) (pcmdatabuffer[i + 1] & 0x00ff) << 8);  //i 奇數
            Temp_DatWord = (short) (Temp_1 + Temp_2);

            // Only state 1 applies the gain; dequeueDecodedAudio always passes 1.
            if(state == 1){
                Temp_DatAll = (float) (Temp_DatWord * Gain);
            }
            Temp_DatWord = (short) Temp_DatAll;

            pcmdatabuffer[i] = (byte) (Temp_DatWord & 0xff);
            pcmdatabuffer[i + 1] = (byte) ((Temp_DatWord & 0xff00) >> 8);
        }
    }


    public void setDialayTime(int delay){
        Music_delay = delay;
    }

    public void setOnStopPlaySoundListerer(StopPlaySoundListerer listerer) {
        this.listerer = listerer;
    }

    public interface StopPlaySoundListerer {
        void onStopPlaySound();
    }

}
