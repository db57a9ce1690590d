/*
 * Holds shared constants and nothing else. They include default integer levels for left and right
 * volume, noise reduction, bass and treble, and for programs 1 and 2. There are string key names,
 * integer page and request codes, three headset levels, a vibrator time, and a preference name.
 */
package com.velveza.ald1704;

class Common {

    // Define
    static final int DEF_L_VOLUME = 6;
    /**
     * Left and right defaults are equal in each pair: 6 here, 9 for noisy, 7 for customize and 4
     * for quite.
     */
    static final int DEF_R_VOLUME = 6;
    static final int DEF_P1_VOLUME = 4;
    static final int DEF_P2_VOLUME = 9;
    static final int DEF_NOISY_L_VOLUME = 9;
    static final int DEF_NOISY_R_VOLUME = 9;
    static final int DEF_CUSTOMIZE_L_VOLUME = 7;
    static final int DEF_CUSTOMIZE_R_VOLUME = 7;
    static final int DEF_QUITE_L_VOLUME = 4;
    static final int DEF_QUITE_R_VOLUME = 4;
    static final int DEF_NOISE_REDUCTION = 0;
    static final int DEF_FREQUENCY_ADJ_BASS = 6;
    static final int DEF_FREQUENCY_ADJ_TREBLE = 6;
    /**
     * Programs 1 and 2 differ only in duplicate parent (0 vs 1), noise reduction (3 vs 6) and
     * beamforming (0 vs 1). Bass and treble are 6 for both.
     */
    static final int DEF_P1_DUPLICATE_PARENT = 0;
    static final int DEF_P2_DUPLICATE_PARENT = 1;
    static final int DEF_P1_NOISE_REDUCTION = 3;

    static final int DEF_P2_NOISE_REDUCTION = 6;
    static final int DEF_P1_BEAMFORMING = 0;
    static final int DEF_P2_BEAMFORMING = 1;
    static final int DEF_P1_FREQUENCY_BASS = 6;
    static final int DEF_P2_FREQUENCY_BASS = 6;
    static final int DEF_P1_FREQUENCY_TREBLE = 6;
    static final int DEF_P2_FREQUENCY_TREBLE = 6;

    static final String DEF_APP_LANGUAGE = "APP_Language";
    static final String DEF_USER_ID = "USER_ID";
    static final String DEF_PASSWORD = "PASSWORD";
    static final String DEF_PRODUCT_ID = "ProductID";
    static final String DEF_ENGINEERING = "Engineering";
    static final String DEF_FIRST_IN_MAIN = "FirstInMain";
    static final String DEF_FIRST_IN_MODE_SET = "FirstInModeSet";

    /**
     * The integer codes from 98 to 111 are all distinct values.
     */
    static final int BLUETOOTH_CONNECT_FIRST_PAGE = 103;
    static final int BLUETOOTH_CONNECT_SETTING_PAGE = 104;
    static final int SETTING_REQUEST = 99;
    static final int REQUEST_ENABLE_BT = 98;
    static final int DUPLICATE_MAIN = 105;
    static final int DUPLICATE_MODES = 106;
    /**
     * Headset levels fall from high 8 to middle 6 to low 4, and middle equals the default left and
     * right volume.
     */
    static final int HEADSET_LV_HIGH = 8;
    static final int HEADSET_LV_MIDDLE = 6;
    static final int HEADSET_LV_LOW = 4;
    static final int VIBRATOR_TIME = 100;
    static final int HEARING_TEST_PAGE_MAIN = 107;
    static final int HEARING_TEST_PAGE_MODES = 108;
    static final int HEARING_TEST_NOTE = 109;
    static final int HEARING_TEST_START = 110;
    static final int HEARING_TEST_RESLUT = 111;

    // Preference name
    static final String PREFERENCE_NAME = "mHearInfo";

    static final String ACTIVITY_TAG="ACTIVITY_TAG";

    /**
     * Every member is static, so the empty constructor sets nothing up.
     */
    Common() {

    }
}
