/*
 * Steps a hearing self-test through a grid of frequency and volume indices kept in a shared
 * SelfTestingParameters object, and writes the name of the next tone file into it. Reset returns
 * to the first frequency at volume index 2 and builds the first name. After each answer, Hear_Tone
 * raises the volume index and Not_Hear_Tone lowers it, or either one jumps to the next frequency.
 * Each method then rebuilds FreqSong_FileName. All state lives in the parameter object, so every
 * call reads and changes whatever other code has left there.
 */
package com.velveza.ald1704.selfTesting.tone;

import com.velveza.ald1704.selfTesting.SelfTestingParameters;

public class Frequency_Volume_Select {

    public SelfTestingParameters selfTestingParameters;

    public Frequency_Volume_Select(SelfTestingParameters selfTestingParameters) {
        this.selfTestingParameters = selfTestingParameters;
    }

    // 清除並歸零
    public synchronized void Reset() {
        selfTestingParameters.Min_Test_Progress_Bar = 0;
        selfTestingParameters.Single_Freq_PlayNumber = selfTestingParameters.ReStart_Single_Freq_PlayNumber;
        selfTestingParameters.Freq_index = 0;
        // The volume scan always starts at index 2, not 0, and both answer methods reuse that same
        // start when they move to a new frequency.
        selfTestingParameters.FreqVol_index = 2;
        selfTestingParameters.HeartTest_End = false;

        // The name also depends on New_Test_Progress_Bar, which Reset leaves unchanged, so a run
        // that is already at its end gets the end marker here.
        Frequency_Volume_Select_FileName(selfTestingParameters.Freq_index, selfTestingParameters.FreqVol_index);
    }

    /*
        Frequency_Volume_Select_FileName
        依照檔案名稱的命名規則組合掃描的頻率與分貝，
        在執行測試時要對應字串型態的頻率與大小所代表的檔案名稱。

        Params:Freq_index : Frequency array's index.
               FreqVol_index : FreqAudio_Volume array's index.

        Return:void.
    */
    public synchronized void Frequency_Volume_Select_FileName(int Freq_index, int FreqVol_index) {
        // With Max_Test_Progress_Bar 20, the end marker is used once New_Test_Progress_Bar reaches
        // 19. Otherwise, if Frequency[0] is 1000 and FreqAudio_Volume[2] is 30, the name is
        // "1000_Hz_30dB", built from the indices passed in rather than from the stored ones.
        if (selfTestingParameters.New_Test_Progress_Bar >= selfTestingParameters.Max_Test_Progress_Bar - 1) {
            selfTestingParameters.FreqSong_FileName = "結束測試";
        } else
            selfTestingParameters.FreqSong_FileName = selfTestingParameters.Frequency[Freq_index] + "_Hz_" + selfTestingParameters.FreqAudio_Volume[FreqVol_index] + "dB";
    }



    /*
            Hear_Tone

            "有"聽到音：若已要求換頻率則直接下一個頻率，否則音量 index 遞增；
            音量 index 達最大值時換下一個頻率。


        Param : none.

        Return : void.
    */
    public synchronized void Hear_Tone() {

        // Any answer restarts the replay count for the tone. Unlike
        // Frequency_Volume_Select_FileName, the rebuilt name below checks only HeartTest_End and
        // not the progress bar.
        selfTestingParameters.Single_Freq_PlayNumber = selfTestingParameters.ReStart_Single_Freq_PlayNumber;

         // A pending next-frequency request wins over the volume step. At the last frequency the
         // request is cleared, but both indices stay as they are.
         if (selfTestingParameters.Hear_Process_Next_Frequency) {
            selfTestingParameters.Hear_Process_Next_Frequency = false;  //要求該頻率的音訊不用再重複執行
            if (selfTestingParameters.Freq_index < selfTestingParameters.Freq_max_index) { //直接下一個頻率
                selfTestingParameters.Freq_index++;
                selfTestingParameters.FreqVol_index = 2;
            }
        } else if (selfTestingParameters.FreqVol_index < selfTestingParameters.FreqVol_max_index) {
            //順序遞增測試
            selfTestingParameters.FreqVol_index++;

        } else if (selfTestingParameters.FreqVol_index == selfTestingParameters.FreqVol_max_index && selfTestingParameters.Freq_index < selfTestingParameters.Freq_max_index) { //達到音訊最大值且頻率未達最大值時，換下一個頻率並從 index 2 重新掃描
            selfTestingParameters.Freq_index++;
            selfTestingParameters.FreqVol_index = 2;

        }

        //若測試未結束，依音訊命名規則組合檔名
        if (!selfTestingParameters.HeartTest_End)
            selfTestingParameters.FreqSong_FileName = selfTestingParameters.Frequency[selfTestingParameters.Freq_index] + "_Hz_" + selfTestingParameters.FreqAudio_Volume[selfTestingParameters.FreqVol_index] + "dB";



    }


/*
            Not_Hear_Tone

            "沒有"聽到音：若已要求換頻率則直接下一個頻率，否則音量 index 遞減；
            音量 index 達最小值時換下一個頻率。


        Param : none.

        Return : void.
    */
    public synchronized void Not_Hear_Tone() {
        // This mirrors Hear_Tone, except that the volume index goes down toward FreqVol_min_index
        // instead of up.
        selfTestingParameters.Single_Freq_PlayNumber = selfTestingParameters.ReStart_Single_Freq_PlayNumber;


        if (selfTestingParameters.Hear_Process_Next_Frequency) {
            selfTestingParameters.Hear_Process_Next_Frequency = false;  //要求該頻率的音訊不用再重複執行
            if (selfTestingParameters.Freq_index < selfTestingParameters.Freq_max_index) {  //直接下一個頻率
                selfTestingParameters.Freq_index++;
                selfTestingParameters.FreqVol_index = 2;
            }
        } else if (selfTestingParameters.FreqVol_index > selfTestingParameters.FreqVol_min_index) {
            selfTestingParameters.FreqVol_index--;

        } else if (selfTestingParameters.FreqVol_index == selfTestingParameters.FreqVol_min_index && selfTestingParameters.Freq_index < selfTestingParameters.Freq_max_index) { //達到音訊最小值且頻率未達最大值時，換下一個頻率並從 index 2 重新掃描
            // At the lowest volume index, the test moves to the next frequency and goes back to
            // index 2. On the last frequency nothing changes.
            selfTestingParameters.Freq_index++;
            selfTestingParameters.FreqVol_index = 2;

        }

        //若測試未結束，依音訊命名規則組合檔名
        if (!selfTestingParameters.HeartTest_End)
            selfTestingParameters.FreqSong_FileName = selfTestingParameters.Frequency[selfTestingParameters.Freq_index] + "_Hz_" + selfTestingParameters.FreqAudio_Volume[selfTestingParameters.FreqVol_index] + "dB";



    }

}
