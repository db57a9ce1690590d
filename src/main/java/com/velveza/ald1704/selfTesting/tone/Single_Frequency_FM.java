/*
 * Builds a 2-second, 44100 Hz, 16-bit stereo PCM test tone in one channel, with the other channel
 * silent, and serves it in fixed-size byte windows. Single_tone makes a frequency-modulated sine,
 * while Single_tone_BlankSound makes a plain sine. Both fill interleaved samples, scale them to
 * shorts and pack them as little-endian bytes. AudioTrack_Play_Min_Buffer must run before either
 * Get_MinData method, because it sizes the window arrays those methods copy into.
 */
package com.velveza.ald1704.selfTesting.tone;

import java.util.Arrays;

public class Single_Frequency_FM {


    /**
     * The modulation wobbles the tone 5 times per second.
     */
    public int Message = 5;                   // Message Frequency (Hz)
    public double Modulation = 0.0;
    public double Range = 0.05;            //Frequency modulation range.
    /**
     * Length_Time is worked out from Time when the object is made, so changing Time later does not
     * resize the arrays.
     */
    public int Time = 2;


    //data for test tone
    public double SampleRate = 44100;                      //Sample = 44100 PCM 16bit
    public double SampleTime = 1 / SampleRate;         //1/SampleRate seconds
    /**
     * 44100 × 2 gives 88200 frames per channel.
     */
    public int Length_Time = (int) (SampleRate * Time);
    public double[] Time_array;
    public double[] Single_Tone;
    public short[] Single_Tone_PCM_Short;
    public byte[] Single_Tone_PCM_Byte;

    public byte[] AudioTrack_Play;
    public byte[] AudioTrack_Play_BlankSound;

    public int AudioTrack_Play_len;


    public Single_Frequency_FM() {

        Time_array = new double[Length_Time];
        // The samples interleave left and right: 176400 doubles, which become 352800 bytes.
        Single_Tone = new double[Length_Time * 2];
        Single_Tone_PCM_Short = new short[Single_Tone.length];
        Single_Tone_PCM_Byte = new byte[Single_Tone.length * 2];

        // This total byte count marks the end of the tone for the Get_MinData methods.
        AudioTrack_Play_len = Single_Tone_PCM_Byte.length;


        for (int Time_index = 0; Time_index < Length_Time; Time_index++) {
            Time_array[Time_index] = Time_index * SampleTime;


        }


    }


    public synchronized void Single_Frequency_main() {
    }

    public synchronized void Single_tone(int Freq, int Left_Channel, int Right_Channel) {
        int Start_index = -1;


        // If both flags are 1, left wins. Left samples fill the even slots and right samples the
        // odd ones.
        if (Left_Channel == 1)
            Start_index = 0;
        else if (Right_Channel == 1)
            Start_index = 1;

        // Zeroing first keeps the unused channel silent even after an earlier call filled it.
        Single_tone_Reset();
        // For 1000 Hz this is 1000 × 0.05 / 2π ≈ 7.96. The tone then swings about ±39.8 Hz (7.96 ×
        // 5) around 1000 Hz.
        Modulation = (Freq * Range / (2 * Math.PI));


        for (int Time_index = 0; Time_index < Length_Time; Time_index++) {

            double Single_Tone_Point = Math.sin(2 * Math.PI * Freq * Time_array[Time_index] + Modulation * Math.sin(2 * Math.PI * Message * Time_array[Time_index]));

            Single_Tone[Start_index] = Single_Tone_Point;
            Start_index += 2;


        }

        PCMData_Short();
        PCMData_byte();


    }

    public synchronized void Single_tone_BlankSound(int Freq, int Left_Channel, int Right_Channel) {
        int Start_index = -1;


        if (Left_Channel == 1)
            Start_index = 0;
        else if (Right_Channel == 1)
            Start_index = 1;

        Single_tone_Reset();
        Modulation = (Freq * Range / (2 * Math.PI));


        for (int Time_index = 0; Time_index < Length_Time; Time_index++) {

            // This is a pure sine at Freq. The Modulation value set above is not used here.
            double Single_Tone_Point = Math.sin(2 * Math.PI * Freq * Time_array[Time_index]);

            Single_Tone[Start_index] = Single_Tone_Point;
            Start_index += 2;


        }

        PCMData_Short();
        PCMData_byte();


    }


    /**
     * Both windows share one size, which the blank-sound copy depends on.
     */
    public synchronized void AudioTrack_Play_Min_Buffer(int BufferSize) {
        AudioTrack_Play = new byte[BufferSize];
        AudioTrack_Play_BlankSound = new byte[BufferSize];

    }

    /**
     * Start is a byte offset into Single_Tone_PCM_Byte. When it equals the total length, the
     * window keeps its previous contents.
     */
    public synchronized void Get_MinData_to_AudioTarck(int Start) {

        if (Start == AudioTrack_Play_len)
            return;

        // With a 4096-byte window and Start 352000, the end is 356096, past 352800, so only 800
        // bytes are copied.
        int Gat_Data_end_index = AudioTrack_Play.length + Start;

        if (Gat_Data_end_index > Single_Tone_PCM_Byte.length) {    //取出區間超出範圍
            // The tail of the tone, then silence to the end of the window.
            int Remainder_length = Single_Tone_PCM_Byte.length - Start;
            System.arraycopy(Single_Tone_PCM_Byte, Start, AudioTrack_Play, 0, Remainder_length);
            Arrays.fill(AudioTrack_Play, Remainder_length, AudioTrack_Play.length, (byte) 0);
        } else if (Gat_Data_end_index <= Single_Tone_PCM_Byte.length) {    //正常取出。
            System.arraycopy(Single_Tone_PCM_Byte, Start, AudioTrack_Play, 0, AudioTrack_Play.length);

        }

    }

    public synchronized void Get_MinData_to_AudioTarck_BlankSound(int Start) {

        if (Start == AudioTrack_Play_len)
            return;

        int Gat_Data_end_index = AudioTrack_Play_BlankSound.length + Start;

        if (Gat_Data_end_index > Single_Tone_PCM_Byte.length) {    //取出區間超出範圍
            int Remainder_length = Single_Tone_PCM_Byte.length - Start;
            System.arraycopy(Single_Tone_PCM_Byte, Start, AudioTrack_Play_BlankSound, 0, Remainder_length);
            Arrays.fill(AudioTrack_Play_BlankSound, Remainder_length, AudioTrack_Play_BlankSound.length, (byte) 0);
        } else if (Gat_Data_end_index <= Single_Tone_PCM_Byte.length) {    //正常取出。
            // This copies AudioTrack_Play.length bytes, which equals this window only because
            // AudioTrack_Play_Min_Buffer gives both windows the same size.
            System.arraycopy(Single_Tone_PCM_Byte, Start, AudioTrack_Play_BlankSound, 0, AudioTrack_Play.length);

        }

    }


    private synchronized void PCMData_Short() {
        for (int index = 0; index < Single_Tone.length; index++) {
            // This scales the wave to ±32767 in place, so Single_Tone holds the scaled values
            // afterward. The cast then truncates toward zero.
            Single_Tone[index] = Single_Tone[index] * Short.MAX_VALUE;
            short Temp = (short) Single_Tone[index];
            Single_Tone_PCM_Short[index] = Temp;

        }


    }


    private synchronized void PCMData_byte() {
        short Temp;
        int n = 0;

        for (int index = 0; index < Single_Tone_PCM_Short.length; index++) {
            Temp = Single_Tone_PCM_Short[index];

            // Samples are little-endian: -2 (0xFFFE) is stored as 0xFE, then 0xFF.
            Single_Tone_PCM_Byte[n] = (byte) (Temp & 0xff);
            Single_Tone_PCM_Byte[n + 1] = (byte) ((Temp & 0xff00) >> 8);
            n += 2;


        }


    }


    /**
     * This clears both channels of every frame.
     */
    public synchronized void Single_tone_Reset() {
        for (int index = 0; index < Single_Tone.length; index++) {
            Single_Tone[index] = 0.0;

        }

    }


}
