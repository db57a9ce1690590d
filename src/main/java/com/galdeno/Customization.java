/*
 * Holds one user's saved customization profile as a record that the AWS DynamoDB mapper reads from
 * and writes to the "Customization" table. Each item is keyed by the Email hash key plus the
 * ModeIdx range key. The profile covers per-ear volumes, noise-reduction and beamforming settings,
 * location, per-ear values at four frequencies, and usage counters. The mapper works through the
 * annotated getters and their setters, and it skips the @DynamoDBIgnore members (id, user_id,
 * remote_mic, the mute flags and the lower-case icon accessors). The icon is stored in a
 * normalized file-name form: setIcon/setICON write that form, getICON persists it, and getIcon
 * turns it back into a lower-case bare name.
 */
package com.galdeno;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.io.Serializable;

/**
 * Implements Serializable with no transient fields, so Java serialization carries every field,
 * including those the mapper skips.
 */
@DynamoDBTable(tableName = "Customization")
public class Customization implements Serializable {

    public Customization() {
    }

    /**
     * Takes every persisted value plus id and user_id, but none of the three mute flags, which
     * stay false. The field initializers below run before this body, so each argument replaces its
     * default. icon goes through setIcon, so it must be non-null, and a non-empty value is
     * normalized the same way as in that setter.
     */
    public Customization(long id, int user_id, String email, int mode_idx, String profile_name
            , String icon, int volume_l, int volume_r, int volume_bind, int noise_reduction
            , int frequency_adj_bass, int frequency_adj_treble, int location_detection, double location_lat, double location_lng
            , int remote_mic, int beamforming, int tested, int l_1000Hz, int l_500Hz, int l_2000Hz
            , int l_4000Hz, int r_1000Hz, int r_500Hz, int r_2000Hz, int r_4000Hz, int location_use_time
            , int mode_use_time, int remote_mic_use_time, int noise_reduction_none,
                      int noise_reduction_light, int noise_reduction_medium,int noise_reduction_height,
                      int beamforming_180,int beamforming_360,int beamforming_adaptive,
                      String volume_l_1_15,String volume_r_1_15, int iCreationTime, int timeInterval, int iDuplicateParent) {
        this.id = id;
        this.user_id = user_id;
        this.email = email;
        this.mode_idx = mode_idx;
        this.profile_name = profile_name;
        setIcon(icon);
        this.volume_l = volume_l;
        this.volume_r = volume_r;
        this.volume_bind = volume_bind;
        this.noise_reduction = noise_reduction;
        this.frequency_adj_bass = frequency_adj_bass;
        this.frequency_adj_treble = frequency_adj_treble;
        this.location_detection = location_detection;
        this.location_lat = location_lat;
        this.location_lng = location_lng;
        this.remote_mic = remote_mic;
        this.beamforming = beamforming;
        this.tested = tested;
        this.L_1000Hz = l_1000Hz;
        this.L_500Hz = l_500Hz;
        this.L_2000Hz = l_2000Hz;
        this.L_4000Hz = l_4000Hz;
        this.R_1000Hz = r_1000Hz;
        this.R_500Hz = r_500Hz;
        this.R_2000Hz = r_2000Hz;
        this.R_4000Hz = r_4000Hz;
        this.location_use_time = location_use_time;
        this.mode_use_time = mode_use_time;
        this.remote_mic_use_time = remote_mic_use_time;
        this.noise_reduction_none = noise_reduction_none;
        this.noise_reduction_light = noise_reduction_light;
        this.noise_reduction_medium = noise_reduction_medium;
        this.noise_reduction_height = noise_reduction_height;
        this.beamforming_180 = beamforming_180;
        this.beamforming_360 = beamforming_360;
        this.beamforming_adaptive = beamforming_adaptive;
        this.volume_l_1_15 = volume_l_1_15;
        this.volume_r_1_15 = volume_r_1_15;
        this.iCreationTime = iCreationTime;
        this.timeInterval = timeInterval;
        this.iDuplicateParent = iDuplicateParent;
    }

    /**
     * These defaults apply when the no-argument constructor is used and no setter overrides them;
     * tested and all the counters start at zero.
     */
    int tested = 0;
    int L_1000Hz = 0;
    int L_500Hz = 0;
    int L_2000Hz = 0;
    int L_4000Hz = 0;
    int R_1000Hz = 0;
    int R_500Hz = 0;
    int R_2000Hz = 0;
    int R_4000Hz = 0;
    boolean volume_l_mute = false;
    boolean volume_r_mute = false;
    boolean volume_bind_mute = false;
    int location_use_time = 0;
    int mode_use_time = 0;
    int remote_mic_use_time = 0;
    int noise_reduction_none = 0;
    int noise_reduction_light = 0;
    int noise_reduction_medium = 0;
    int noise_reduction_height = 0;
    int beamforming_180 = 0;
    int beamforming_360 = 0;
    int beamforming_adaptive = 0;
    /**
     * Fifteen comma-separated values per ear, kept as one string; the default is fifteen zeros
     * joined by fourteen commas. Nothing in this class parses the string or checks its length.
     */
    String volume_l_1_15 = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
    String volume_r_1_15 = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0";
    int iCreationTime = 0;
    int timeInterval= 0;
    /**
     * Defaults to -1, unlike the other numeric fields, which start at 0; it is persisted under the
     * attribute name "Duplicate".
     */
    int iDuplicateParent = -1;

    /**
     * id has a setter but no getter in this class, and the setter is ignored by the mapper, so id
     * is never stored in the table.
     */
    @DynamoDBIgnore
    public void setId(long id) {
        this.id = id;
    }

    long id;
    int user_id;

    /**
     * user_id is excluded from persistence even though it can be set; only email and mode_idx
     * identify an item.
     */
    @DynamoDBIgnore
    public int getUser_id() {
        return user_id;
    }

    public void setUser_id(int user_id) {
        this.user_id = user_id;
    }

    String email;
    /**
     * Email is the partition (hash) key, so it must be set before saving or loading by key.
     */
    @DynamoDBAttribute( attributeName = "Email" )
    @DynamoDBHashKey(attributeName = "Email")
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    int mode_idx;
    /**
     * ModeIdx is the sort (range) key. Together with Email it picks one item, so saving two
     * profiles with the same email and mode index targets the same item.
     */
    @DynamoDBAttribute( attributeName = "ModeIdx" )
    @DynamoDBRangeKey(attributeName = "ModeIdx")
    public int getMode_idx() {
        return mode_idx;
    }

    public void setMode_idx(int mode_idx) {
        this.mode_idx = mode_idx;
    }

    String profile_name;
    @DynamoDBAttribute( attributeName = "ProfileName" )
    public String getProfile_name() {
        return profile_name;
    }

    public void setProfile_name(String profile_name) {
        this.profile_name = profile_name;
    }

    String icon;

    /**
     * This getter and setICON are the mapped pair for the "Icon" attribute, so the table holds the
     * normalized form, such as "Boat.png", and not the bare name that getIcon returns.
     */
    @DynamoDBAttribute( attributeName = "Icon" )
    public String getICON() {
        return icon;
    }

    /**
     * Unlike setIcon, this setter has no empty check: charAt(0) needs a non-null string with at
     * least one character. Example: "boat" becomes "Boat" and then "Boat.png".
     */
    public void setICON(String ICON) {
        ICON =  Character.toUpperCase(ICON.charAt(0)) + ICON.substring(1,ICON.length());
        if(!ICON.endsWith(".png")) ICON +=".png";
        this.icon = ICON;
    }

    @DynamoDBIgnore
    public String getIcon() {
        // Needs icon to be non-null. Both setters give at least four characters for any non-empty
        // input, and setIcon keeps an empty name, which reads back empty.
        int len = icon.length();
        // Strips the four-character ".png" suffix and lower-cases the rest: "Boat.png" gives
        // "boat". Mixed case does not round-trip: setIcon("myBoat") stores "MyBoat.png", and this
        // returns "myboat".
        return icon.isEmpty() ? icon : icon.substring(0,len-4).toLowerCase();
    }

    @DynamoDBIgnore
    public void setIcon(String icon) {
        // An empty name is stored as-is, without the ".png" suffix, which lets getIcon return it
        // unchanged instead of trimming four characters from it.
        if( !icon.isEmpty()) {
            icon = Character.toUpperCase(icon.charAt(0)) + icon.substring(1,icon.length());
            // endsWith is case-sensitive, so "boat.PNG" becomes "Boat.PNG.png", and a value that
            // already ends in ".png" is left as it is.
            if(!icon.endsWith(".png")) icon +=".png";
        }
        this.icon = icon;
    }

    int volume_l;
    @DynamoDBAttribute( attributeName = "Volume_L" )
    public int getVolume_l() {
        return volume_l;
    }

    public void setVolume_l(int volume_l) {
        this.volume_l = volume_l;
    }

    int volume_r;
    @DynamoDBAttribute( attributeName = "Volume_R" )
    public int getVolume_r() {
        return volume_r;
    }

    public void setVolume_r(int volume_r) {
        this.volume_r = volume_r;
    }

    int volume_bind;
    @DynamoDBAttribute( attributeName = "Volume_bind" )
    public int getVolume_bind() {
        return volume_bind;
    }

    public void setVolume_bind(int volume_bind) {
        this.volume_bind = volume_bind;
    }

    int noise_reduction;
    @DynamoDBAttribute( attributeName = "Noise_reduction" )
    public int getNoise_reduction() {
        return noise_reduction;
    }

    public void setNoise_reduction(int noise_reduction) {
        this.noise_reduction = noise_reduction;
    }

    int frequency_adj_bass;
    @DynamoDBAttribute( attributeName = "Frequency_adj_bass" )
    public int getFrequency_adj_bass() {
        return frequency_adj_bass;
    }

    public void setFrequency_adj_bass(int frequency_adj_bass) {
        this.frequency_adj_bass = frequency_adj_bass;
    }

    int frequency_adj_treble;
    @DynamoDBAttribute( attributeName = "Frequency_adj_treble" )
    public int getFrequency_adj_treble() {
        return frequency_adj_treble;
    }

    public void setFrequency_adj_treble(int frequency_adj_treble) {
        this.frequency_adj_treble = frequency_adj_treble;
    }

    int location_detection;
    @DynamoDBAttribute( attributeName = "Location_detection" )
    public int getLocation_detection() {
        return location_detection;
    }

    public void setLocation_detection(int location_detection) {
        this.location_detection = location_detection;
    }

    double location_lat;
    @DynamoDBAttribute( attributeName = "Location_lat" )
    public double getLocation_lat() {
        return location_lat;
    }

    public void setLocation_lat(double location_lat) {
        this.location_lat = location_lat;
    }

    double location_lng;
    @DynamoDBAttribute( attributeName = "Location_lng" )
    public double getLocation_lng() {
        return location_lng;
    }

    public void setLocation_lng(double location_lng) {
        this.location_lng = location_lng;
    }

    int remote_mic;

    /**
     * The remote-mic setting is not persisted, while its usage counter remote_mic_use_time is
     * stored under its own attribute.
     */
    @DynamoDBIgnore
    public int getRemote_mic() {
        return remote_mic;
    }

    public void setRemote_mic(int remote_mic) {
        this.remote_mic = remote_mic;
    }

    int beamforming;
    @DynamoDBAttribute( attributeName = "Beamforming" )
    public int getBeamforming() {
        return beamforming;
    }

    public void setBeamforming(int beamforming) {
        this.beamforming = beamforming;
    }

    /**
     * tested is persisted as a plain int; the class places no limit on its value.
     */
    @DynamoDBAttribute( attributeName = "Tested" )
    public int getTested() {
        return tested;
    }

    public void setTested(int tested) {
        this.tested = tested;
    }

    /**
     * The eight per-ear frequency values (left and right at 500, 1000, 2000 and 4000 Hz) are each
     * stored as a separate int attribute, and none is range-checked.
     */
    @DynamoDBAttribute( attributeName = "L_1000Hz" )
    public int getL_1000Hz() {
        return L_1000Hz;
    }

    public void setL_1000Hz(int l_1000Hz) {
        this.L_1000Hz = l_1000Hz;
    }

    @DynamoDBAttribute( attributeName = "L_500Hz" )
    public int getL_500Hz() {
        return L_500Hz;
    }

    public void setL_500Hz(int l_500Hz) {
        this.L_500Hz = l_500Hz;
    }

    @DynamoDBAttribute( attributeName = "L_2000Hz" )
    public int getL_2000Hz() {
        return L_2000Hz;
    }

    public void setL_2000Hz(int l_2000Hz) {
        this.L_2000Hz = l_2000Hz;
    }

    @DynamoDBAttribute( attributeName = "L_4000Hz" )
    public int getL_4000Hz() {
        return L_4000Hz;
    }

    public void setL_4000Hz(int l_4000Hz) {
        this.L_4000Hz = l_4000Hz;
    }

    @DynamoDBAttribute( attributeName = "R_1000Hz" )
    public int getR_1000Hz() {
        return R_1000Hz;
    }

    public void setR_1000Hz(int r_1000Hz) {
        this.R_1000Hz = r_1000Hz;
    }

    @DynamoDBAttribute( attributeName = "R_500Hz" )
    public int getR_500Hz() {
        return R_500Hz;
    }

    public void setR_500Hz(int r_500Hz) {
        this.R_500Hz = r_500Hz;
    }

    @DynamoDBAttribute( attributeName = "R_2000Hz" )
    public int getR_2000Hz() {
        return R_2000Hz;
    }

    public void setR_2000Hz(int r_2000Hz) {
        this.R_2000Hz = r_2000Hz;
    }

    @DynamoDBAttribute( attributeName = "R_4000Hz" )
    public int getR_4000Hz() {
        return R_4000Hz;
    }

    public void setR_4000Hz(int r_4000Hz) {
        this.R_4000Hz = r_4000Hz;
    }

    @DynamoDBIgnore
    public void setVolume_l_mute(boolean volume_l_mute) {
        this.volume_l_mute = volume_l_mute;
    }

    @DynamoDBIgnore
    public boolean getVolume_l_mute() {return volume_l_mute;}

    @DynamoDBIgnore
    public void setVolume_r_mute(boolean volume_r_mute) {
        this.volume_r_mute = volume_r_mute;
    }

    @DynamoDBIgnore
    public boolean getVolume_r_mute() {return volume_r_mute;}

    @DynamoDBIgnore
    public void setVolume_bind_mute(boolean volume_bind_mute) {
        this.volume_bind_mute = volume_bind_mute;
    }

    /**
     * This getter reads volume_bind_mute; like the other mute accessors, it is ignored by the
     * mapper.
     */
    @DynamoDBIgnore
    public boolean getVolume_bin_mute() {return volume_bind_mute;}

    /**
     * The three usage-time counters are stored as plain ints; nothing in this class increments or
     * checks them.
     */
    @DynamoDBAttribute( attributeName = "Location_use_time" )
    public int getLocation_use_time() {
        return location_use_time;
    }

    public void setLocation_use_time(int location_use_time) {
        this.location_use_time = location_use_time;
    }

    @DynamoDBAttribute( attributeName = "Mode_use_time" )
    public int getMode_use_time() {
        return mode_use_time;
    }

    public void setMode_use_time(int mode_use_time) {
        this.mode_use_time = mode_use_time;
    }

    @DynamoDBAttribute( attributeName = "Remote_mic_use_time" )
    public int getRemote_mic_use_time() {
        return remote_mic_use_time;
    }

    public void setRemote_mic_use_time(int remote_mic_use_time) {
        this.remote_mic_use_time = remote_mic_use_time;
    }

    /**
     * Four noise-reduction counters (none, light, medium, height) are stored separately from the
     * noise_reduction setting itself.
     */
    @DynamoDBAttribute( attributeName = "Noise_reduction_none" )
    public int getNoise_reduction_none() {
        return noise_reduction_none;
    }

    public void setNoise_reduction_none(int noise_reduction_none) {
        this.noise_reduction_none = noise_reduction_none;
    }

    @DynamoDBAttribute( attributeName = "Noise_reduction_light" )
    public int getNoise_reduction_light() {
        return noise_reduction_light;
    }

    public void setNoise_reduction_light(int noise_reduction_light) {
        this.noise_reduction_light = noise_reduction_light;
    }

    @DynamoDBAttribute( attributeName = "Noise_reduction_medium" )
    public int getNoise_reduction_medium() {
        return noise_reduction_medium;
    }

    public void setNoise_reduction_medium(int noise_reduction_medium) {
        this.noise_reduction_medium = noise_reduction_medium;
    }

    @DynamoDBAttribute( attributeName = "Noise_reduction_height" )
    public int getNoise_reduction_height() {
        return noise_reduction_height;
    }

    public void setNoise_reduction_height(int noise_reduction_height) {
        this.noise_reduction_height = noise_reduction_height;
    }

    /**
     * Three beamforming counters (180, 360, adaptive) are stored separately from the beamforming
     * setting.
     */
    @DynamoDBAttribute( attributeName = "Beamforming_180" )
    public int getBeamforming_180() {
        return beamforming_180;
    }

    public void setBeamforming_180(int beamforming_180) {
        this.beamforming_180 = beamforming_180;
    }

    @DynamoDBAttribute( attributeName = "Beamforming_360" )
    public int getBeamforming_360() {
        return beamforming_360;
    }

    public void setBeamforming_360(int beamforming_360) {
        this.beamforming_360 = beamforming_360;
    }

    /**
     * The blank line does not detach the annotation; it still applies to the getter below.
     */
    @DynamoDBAttribute( attributeName = "Beamforming_adaptive" )

    public int getBeamforming_adaptive() {
        return beamforming_adaptive;
    }

    public void setBeamforming_adaptive(int beamforming_adaptive) {
        this.beamforming_adaptive = beamforming_adaptive;
    }

    /**
     * Stored and returned exactly as given; the right-ear string below is handled the same way.
     */
    @DynamoDBAttribute( attributeName = "Volume_L_1_15" )
    public String getVolume_L_1_15() {
        return volume_l_1_15;
    }

    public void setVolume_L_1_15(String volume_l_1_15) {
        this.volume_l_1_15 = volume_l_1_15;
    }

    @DynamoDBAttribute( attributeName = "Volume_R_1_15" )
    public String getVolume_R_1_15() {
        return volume_r_1_15;
    }

    public void setVolume_R_1_15(String volume_r_1_15) {
        this.volume_r_1_15 = volume_r_1_15;
    }


    /**
     * The attribute name "CreationTime" drops the field's leading "i"; the explicit attributeName
     * is what links this getter to that column.
     */
    @DynamoDBAttribute( attributeName = "CreationTime" )
    public int getiCreationTime() {    return iCreationTime;  }

    public void setiCreationTime(int iCreationTime) {    this.iCreationTime = iCreationTime; }

    /**
     * This attribute name starts with a lower-case letter, unlike most attributes here, and must
     * match the table exactly.
     */
    @DynamoDBAttribute( attributeName = "timeInterval" )
    public int getTimeInterval() {  return timeInterval;  }

    public void setTimeInterval(int timeInterval) {   this.timeInterval = timeInterval;    }

    /**
     * Stored under "Duplicate". When this field was never set, the item holds -1.
     */
    @DynamoDBAttribute(attributeName = "Duplicate")
    public int getiDuplicateParent() { return iDuplicateParent; }

    public void setiDuplicateParent(int iDuplicateParent) {    this.iDuplicateParent = iDuplicateParent;}
}
