/*
 * Builds command buffers from a fixed table of two-byte base commands. init copies the table into
 * an index-keyed map, getCmd turns an index into a sized buffer, and getCmdIdx maps a command id
 * back to its index. init must run before either lookup, since both read the static map.
 */
package com.velveza.ald1704.services;

import android.util.ArrayMap;

public class CmdSet {
    private static final String TAG = CmdSet.class.getSimpleName();

    public static final int CMD_GENERAL_PRODUCT_INFO_IDX = 0;
    public static final int CMD_GENERAL_VOLUME_IDX = 1;
    public static final int CMD_GENERAL_MUTE_IDX = 2;
    public static final int CMD_GENERAL_MODE_IDX = 3;
    public static final int CMD_GENERAL_DEFAULT_MUTE_IDX = 4;
    public static final int CMD_GENERAL_MIXER_IDX = 5;
    public static final int CMD_GENERAL_MIXER_RATIO_IDX = 6;
    public static final int CMD_GENERAL_IN_EAR_DETECTION_IDX = 7;
    public static final int CMD_GENERAL_NOISE_REDUCTION_IDX = 8;
    public static final int CMD_GENERAL_FREQ_ADJUST_IDX = 9;
    public static final int CMD_GENERAL_BEAMFORM_IDX = 10;
    public static final int CMD_GENERAL_AUDIOGRAM_IDX = 11;
    public static final int CMD_GENERAL_DATA_PATTERN_IDX = 12;
    public static final int CMD_GENERAL_DATA_LOGGING_IDX = 13;
    public static final int CMD_GENERAL_SAVE_SETTING_IDX = 14;
    public static final int CMD_OTA_START_IDX = 15;
    public static final int CMD_OTA_TRANSFER_IDX = 16;
    public static final int CMD_OTA_END_IDX = 17;
    public static final int CMD_OTA_STATE_IDX = 18;

    /**
     * Keys are 0 to 18 in table order, and ArrayMap keeps keys sorted, so valueAt(i) is the entry
     * for key i.
     */
    private static ArrayMap<Integer, byte[]> mCmdArray;

    // Each entry: {access type (1 = write, 2 = read), command id}
    private static final byte CMDs_GENERAL[][] = {
            {1, 0},      {1, 1},
            {1, 2},      {1, 3},
            {1, 4},
            {1, 5},      {1, 6},
            {1, 7},      {1, 16},
            {1, 17},     {1, 18},
            {1, 19},     {1, 20},
            {1, 32},     {1, -16},
            {1, -86},    {1, -69},
            {1, -52},    {1, -35},
    };

    public static void init(){
        mCmdArray = new ArrayMap<>();
        for(int i=0; i<CMDs_GENERAL.length; i++){
            mCmdArray.put(i, CMDs_GENERAL[i]);
        }
    }

    public static byte[] getCmd(int idx, int sizePayload, boolean isWrite){
        byte[] cmdBase = mCmdArray.valueAt(idx);
        // Layout is access type, command id, total length, then a payload left zeroed for the
        // caller to fill; for example, CMD_GENERAL_VOLUME_IDX with a 1-byte read payload gives {2,
        // 1, 4, 0}.
        byte[] cmd = new byte[sizePayload + 3];
        System.arraycopy(cmdBase, 0, cmd, 0, cmdBase.length);
        cmd[2] = (byte)(sizePayload + 3);
        if(!isWrite){
            // Only the copy changes, so the shared table entry keeps its write type.
            cmd[0] = 2;
        }
        return  cmd;
    }

    public static int getCmdIdx(byte cmd_id){
        for(int i = 0; i < CMDs_GENERAL.length; i++){
            byte cmdId = mCmdArray.valueAt(i)[1];
            if(cmdId == cmd_id){
                return i;
            }
        }
        // 0xFFFF is returned when no table entry has this id.
        return 0xFFFF;
    }


}
