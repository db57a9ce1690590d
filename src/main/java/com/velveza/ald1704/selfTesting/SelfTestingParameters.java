/*
 * Holds the shared, mutable state of a hearing self-test as public fields. This includes the
 * system version limit, tester details, per-ear and per-frequency progress flags, left and right
 * gain tables, result scores, noise readings and miss tables. Callers read and write the fields
 * directly. The class itself only sizes arrays when the fields are initialized and resets the test
 * records in Reset_Hear_Process, which the constructor calls so Hear_Process and Record_Noise_dB
 * start in a known state. Field initializers run in declaration order, so every size derived from
 * Freq_max_index, FreqVol_max_index or Frequency must stay below the field it reads.
 */
package com.velveza.ald1704.selfTesting;

import android.content.Context;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelfTestingParameters {

    //=================================android Parameters================================================
    public int     Min_VERSION      = 23;       // Minimum support system Version = android 6.0.0
    public int     System_VERSION   = 0;        // System_VERSION =0 ,0=OK,1 = error version
    public boolean Min_Rrequirements = false;   // The requirements are met  true = ok
    public String  Error_System_VERSION = "系統版本不符  \n 最低系統要求為 6.0.0";

    public String  NotHearTestingTone = "已加大音量，請重新選擇聽到較大聲的那一耳";





    //**********************************************************************************************
    //=================================student_info_data=================================================
    public boolean bBegin = true;// 按下測試開始

    public String strEmail = null;
    public String Name   = null;
    public String Age    = null;
    public String Gender = null;

    public int Single_Tone_index     = 0;                        // 單音測試  0 =主頻率/ 1=驗證頻率
    public int      AudioTrack_min             = 0;

//=================================Test parameters==================================================

    //------------Button Parameters ---------------------
    public boolean Button_HeartTest_End       = false;

    public boolean HeartTest_End        = false;

    public boolean RChannel_TestEnd    = false;
    public boolean LChannel_TestEnd    = false;

    public boolean Hear_Tone_Tag       = false;   // 是否正在做聽/不聽（Hear_Tone_Next，Tone_TF）

    public int      ReStart_Single_Freq_PlayNumber = 1;
    public int      Single_Freq_PlayNumber = 1;         // 單音只播放一次
    public int      Single_Freq_PlayCapped = 2;      // 1000Hz Freq+Freq_Volume

    public boolean Right_Channel_On = false;            // 播放右耳 true
    public boolean Left_Channel_On = false;

    public int Right_Channel = 1;                       // 播放右音道 (1:有,0沒有)
    public int Left_Channel = 1;                        // 播放左音道
    public int iRL_Channel = 0;                          // R1/L0通道

    public int      Freq_index           = 0;          //  0->Frequency
    public int      FreqVol_index        = 2;          //  2->Volume
    public int      Freq_min_index       = 0;
    public int      FreqVol_min_index    = 0;
    /**
     * Both maxima are last valid indexes, not lengths: 3 is the last index of the 4-entry
     * Frequency array and 4 is the last index of the 5-entry FreqAudio_Volume array, so the
     * derived lengths add 1.
     */
    public int      Freq_max_index       = 3;
    public int      FreqVol_max_index    = 4;
    /**
     * Frequencies are stored in test order, starting at 1000 rather than sorted, so a Freq_index
     * value selects by this position and not by pitch.
     */
    public int[]    Frequency           = new int[]{1000, 500, 2000, 4000};
    public int[]    FreqAudio_Volume     = new int[]{70, 60, 50, 40, 25};             // (%)

    /**
     * Indexed as [frequency index][volume index], giving 4 rows and 5 columns to match Frequency
     * and FreqAudio_Volume; along each row the gain falls as the volume index rises, in step with
     * the falling percentages 70 to 25.
     */
    public double[][] FreqAudio_Gain_L       = new double[][]{{0.019795,0.006260,0.001979,0.000626,0.000125},
            {0.031652,0.010009,0.003165,0.001000,0.000178},
            {0.019795,0.006260,0.001979,0.000626,0.000125},//1000hz
            {0.035209,0.011134,0.003520,0.001113,0.000198}}; // (%)

    /**
     * Holds the same values as FreqAudio_Gain_L, so for any frequency and volume index both ears
     * get equal gain until one of the two tables is changed.
     */
    public double[][] FreqAudio_Gain_R       = new double[][]{{0.019795,0.006260,0.001979,0.000626,0.000125},
            {0.031652,0.010009,0.003165,0.001000,0.000178},
            {0.019795,0.006260,0.001979,0.000626,0.000125},//1000hz
            {0.035209,0.011134,0.003520,0.001113,0.000198}}; // (%)

    public int Replay_Single = -1;
    public boolean Hear_Process_Next_Frequency = false;            // 跳到下個頻率標籤 true/false
    //------------ Heart Record Parameters ----------------
    public boolean Hear_Next_Volume         = false;   // 跳到下個音量變化 true/false
    public int Hear_Process_min             = 2;
    public int Hear_Process_max             = 3;
    public int Hear_Process_index           = 0;
    /**
     * With Freq_max_index 3 and FreqVol_max_index 4, X is 4, Y is 5 and Z is 5, so Hear_Process
     * below is 4x5x5 = 100 ints; these values are read once at construction and do not follow
     * later changes to the index fields.
     */
    public int Hear_Process_X               = Freq_max_index+1;                   // Frequency length
    public int Hear_Process_Y               = FreqVol_max_index+1;               // FreqAudio_Volume length (index 0~4)
    public int Hear_Process_Z               = FreqVol_max_index+1;               // Loop process length (index 0~4)
    public int [][][] Hear_Process       = new int[Hear_Process_X][Hear_Process_Y][Hear_Process_Z];  // frequency / volume size / step = 4 X 5 X 5
    public String RL_Channel                = null;

    public double Hear_TrueFalse_Threshold   = 0.5;      //  Hear_TrueFalse_Threshold in Freq_min_index & FreqVol_min_index
    public double Hear_TrueFalse_Threshold_1_3   = 0.3;  //  Hear_TrueFalse_Threshold in 1/3 Freq_min_index & FreqVol_min_index
    /**
     * Recreated as empty 4x5 arrays by every Reset_Hear_Process call, so the null entries mean no
     * result has been recorded yet for that frequency and volume.
     */
    public String [][] Record_Hear_Tone_TF = new String[Hear_Process_X][Hear_Process_Y];  //  XY length 4X5 Test value (0/false 1/true)
    public String [][] Record_Hear_Tone_DB = new String[Hear_Process_X][Hear_Process_Y];  //  XY length 4X5 DB value
    /**
     * Evaluates to 4, the length of Frequency at construction time.
     */
    public int OneChannelTestNumber         = Frequency.length;         // 單耳播放頻率數
    public int New_Test_Progress_Bar        = 0;
    public int Min_Test_Progress_Bar        = 0;
    /**
     * One more than the frequency count, so with 4 frequencies the bar's maximum is 5.
     */
    public int Max_Test_Progress_Bar        = Frequency.length+1;

    /**
     * Computed once from Hear_Process_max (3 + 1 = 4); assigning Hear_Process_max later leaves
     * this value unchanged.
     */
    public int Hear_Process_TestFour_max    = Hear_Process_max+1;
    public boolean Test_Four                = false;
    public  boolean Not_Hear_Next_FreqVol_run = false;   // 是否要進行跳下個頻率  (提前結束)
    public  boolean Hear_Next_FreqVol_run   = false;   // 是否要進行跳下個頻率  (連續聽到)
    //------------ Result Draw Parameters ------------------
    public String  RL_Testing_Results    = null;       // (右/左/右左)(耳)測試完畢
    public String  L_Channel_Results     = null;       // 左耳測試完畢得到的圖號
    public String  R_Channel_Results     = null;       // 右耳測試完畢得到的圖號

    public int      iL_Channel_Results   = 0;          // DB左耳測試結果1-7 0為初始
    public int      iR_Channel_Results   = 0;          // DB右耳測試結果1-7 0為初始

    public int      L_Channel_Results_PIC_index = 0;   // 聽力分度(有圖) 1-7 0為初始
    public int      R_Channel_Results_PIC_index = 0;   // 聽力分度(有圖) 1-7 0為初始

    public double   L_Channel_Fraction_AVG = 0.0;      // 左耳經投報法後的分數
    public double   R_Channel_Fraction_AVG = 0.0;      // 右耳經投報法後的分數
    public double   L_Channel_Fraction     = 0.0;      // 左耳經投報法後的分數
    public double   R_Channel_Fraction     = 0.0;      // 右耳經投報法後的分數
    public int      Not_Hear_Fraction      = 80;       // 自定義頻率不聽到時的分數dB

    public ArrayList<Integer> arrFraction_Left  = new ArrayList<Integer>();   // 左耳頻率組合 除了沒有聽到的頻率，其餘的頻率dB值存入
    public ArrayList<Integer> arrFraction_Right = new ArrayList<Integer>();   // 右耳頻率組合
    //------------ Audio Volume Parameters ------------------------
    public boolean Audio_FV                = false;    // true 用戶有選擇音量
    public boolean play_flag               = false;    // false =沒有送任何資料給Play
    public boolean service_stop            = false;    // Service
    public  boolean MaxSystemVolumn       = true;     // true = reset system volume
    public int Current_Volume              = 0;        // 當前系統音量
    public double TestAudioGain             = 0.5;      // 測試音量
    public  double MusicGain              = 1;        // 音量設定
    public boolean Permissions               = false;    // 有權限




    //=================================Schedule parameters================================================
    public int DecoderMusicThreadSleep      =  10;          //  ThreadSleep time (ms)


    //======================================= MIC Parameters ==================================================
    public boolean PlayMode_On            = false;    // 播放路徑模式 false 。喇叭<=>mic
    public int Reaction_Time               = 1000;
    public int RecordSampleRate            = 16000;
    public int Tack_Buffer_len             = 1;      // Tack Buffer len second

    //****************** Noise Parameters ***********************************************************
    public int    Noise_dB                 = 0;
    public int    ProgressBar_Noise_dB     = 0;
    public int    Min_Noise_dB             = 0;
    public int    Max_Noise_dB             = 100;
    public int    New_Noise_dB             = 0;
    public int    Record_Avg_Noise_dB      = 0;
    public int    Record_Max_Noise_dB      = 0;
    public int    Record_Min_Noise_dB      = 0;
    public int    Record_Sum_Noise_dB      = 0;

    public int    Record_Noise_dB_index    = 0;
    /**
     * V and W equal the frequency and volume counts (4 and 5) and match the first two sizes of
     * DB_Record_Noise_dB.
     */
    public int    Record_Noise_dB_V        = 4;
    public int    Record_Noise_dB_W        = 5;
    public int    Record_Noise_dB_X        = 3;
    public int    Record_Noise_dB_Y        = 2;

    public int    Record_Noise_dB_Z        = 3;
    /**
     * Five nested dimensions of 4, 5, 3, 2 and 3 give 360 ints, all filled with -1 by
     * Reset_Hear_Process.
     */
    public int    [][][][][]  Record_Noise_dB  = new int[Record_Noise_dB_V][Record_Noise_dB_W][Record_Noise_dB_X][Record_Noise_dB_Y][Record_Noise_dB_Z];  // record size = 4X5X3X2X3

    public String [][] DB_Record_Noise_dB = new String[Record_Noise_dB_V][Record_Noise_dB_W];  //  XY length for String DB=[4][5]
    //------------------------ Noise color  ------------------
    // 20Hz、25Hz、31.5Hz、40Hz、50Hz 管制範圍
    public double    Noise_dB_Color[][]  = new double[][]{{47.0,48.0,67.0,68.0},//20hz
            {50.0,51.0,70.0,71.0},//25hz
            {49.0,50.0,69.0,70.0},//31.5hz
            {50.0,51.0,70.0,71.0},//40hz
            {56.0,57.0,76.0,77.0}};//50hz
    //-----------------------Not Hear GAME----------------------------
    public  int [][] arrVolumeMiss   = new int[4][5];    //Miss Volume point table
    /**
     * Both miss tables use literal sizes, 4 and 4x5, not lengths derived from Frequency or
     * FreqAudio_Volume, and Reset_Hear_Process clears them with the same literal bounds.
     */
    public  int [] arrFreqMiss       = new int[4];    //Miss Frequency point table


    public  int iBlank_Count = 0;   // 選到空白的重複測試
    public int iBlank_Click = 0;    // 點到空白的次數，第二次選到就立即停止測試
    /**
     * These two lists are created once and only emptied in place by Reset_Hear_Process, so any
     * caller holding a reference to them sees the clear.
     */
    public List<String> arrSound 	= new ArrayList<String>();
    public List<Integer> arrAction 	= new ArrayList<Integer>();

    //**********************************************************************************
    public Context ctx;
    public String FreqSong_FileName = null;

    public boolean bTestdb = false;

    /**
     * Not assigned in this class, so it stays null until a caller sets it.
     */
    public ArrayList<HashMap<String, String>>  HearTest_Results_Data;


    /**
     * Runs after all field initializers, so every array Reset_Hear_Process touches already exists
     * when it is called here.
     */
    public SelfTestingParameters(){

        // ------------Heart Record Parameters ----------------
        Reset_Hear_Process();

    }//constructor over

    /**
     * Declared synchronized, so it locks this instance and only excludes other synchronized calls
     * on the same object; the public fields can still be read or written directly during a reset.
     */
    public synchronized void Reset_Hear_Process() {
        int x,y,z,v,w;
        // ------Heart Record Parameters ---
        Record_Hear_Tone_TF = null ;
        // Replaces the array with a fresh one of null entries instead of clearing the old one, so
        // a reference to the previous array held elsewhere keeps its old results.
        Record_Hear_Tone_TF = new String[Hear_Process_X][Hear_Process_Y];  // 重新設定 Right orLeft
        // Also recreated here, so noise dB strings from an earlier run are dropped together with
        // the hearing results.
        DB_Record_Noise_dB = new String[Record_Noise_dB_V][Record_Noise_dB_W];  //  XY length for String DB=[4][5]
        //------------------------------------------------
        for (x=0;x<Hear_Process_X;x++)
            for (y=0;y<Hear_Process_Y;y++)
                for (z=0;z<Hear_Process_Z;z++) {
                    // Hear_Process is reset in place rather than reallocated: step 0 of every
                    // frequency-volume slot becomes 0 and the rest -1, for example
                    // Hear_Process[0][2] becomes {0, -1, -1, -1, -1}.
                    if (z==0)
                        Hear_Process[x][y][z] = 0;
                    else
                        Hear_Process[x][y][z] = -1;
                }


        // Every noise reading slot is set to -1, so a cell still holding -1 afterwards has not
        // been written since the reset.
        for (v=0; v<Record_Noise_dB_V; v++)
            for (w=0; w<Record_Noise_dB_W; w++)
                for (x=0; x<Record_Noise_dB_X; x++)
                    for (y=0; y<Record_Noise_dB_Y; y++)
                        for (z=0; z<Record_Noise_dB_Z; z++)
                            Record_Noise_dB[v][w][x][y][z] = -1;

        // Clears the 4x5 volume miss table to zero in place, using the same literal bounds as its
        // declaration.
        for (int row = 0; row < 4; row++) {
            for (int cloumn = 0; cloumn < 5; cloumn++) {
                arrVolumeMiss[row][cloumn] = 0;
            }
        }

        // Clears the frequency miss counters for all 4 frequencies in place.
        for (int i = 0; i < 4; i++) {
            arrFreqMiss[i] = 0;
        }

        // Both blank counters return to zero, so the two-click stop rule on iBlank_Click starts
        // counting again.
        iBlank_Count = 0;
        iBlank_Click = 0;

        // Empties the sound and action lists without replacing them, matching their single
        // allocation at field initialization.
        arrSound.clear();
        arrAction.clear();
    }


    /**
     * Has an empty body, so calling it releases nothing and leaves every field unchanged.
     */
    public void Release() {
    }


}
