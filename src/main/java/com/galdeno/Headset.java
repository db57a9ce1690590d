/*
 * Data record for one headset usage log, shared by two stores. HeadsetOperator copies its
 * package-private fields straight into the local HeadsetDataLog SQLite table and rebuilds a record
 * through the setters when reading a row. The DynamoDB mapper reads the annotated getters to write
 * the same values to the remote Headset table. Every DynamoDB attribute name equals the matching
 * SQLite column name, so a value has one name in both stores. The local row id lives only in
 * SQLite, while Email is the remote key.
 */
package com.galdeno;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.io.Serializable;

/**
 * Maps the class to the DynamoDB table named Headset. The mapper builds instances through the
 * public no-arg constructor and fills them through each getter/setter pair.
 */
@DynamoDBTable(tableName = "Headset")

public class Headset implements Serializable{
    /**
     * SQLite row id, taken from the value db.insert returns. The annotation on its getter keeps it
     * out of DynamoDB.
     */
    long id;
    /**
     * Account Email: the DynamoDB hash key and the column HeadsetOperator filters and updates on.
     */
    String email;
    int totalUseTime;
    int number_of_boots;
    /**
     * Eight per-mode, per-ear volume lists held as comma-separated text rather than arrays, so
     * they fit a single TEXT column and a single string attribute.
     */
    String volume_l_quiet;
    String volume_r_quiet;
    String volume_l_noisy;
    String volume_r_noisy;
    String volume_l_music_phone;
    String volume_r_music_phone;
    String volume_l_user;
    String volume_r_user;
    /**
     * Counters and durations, written to INTEGER columns locally and to number attributes
     * remotely.
     */
    int mute_l_duration;
    int mute_r_duration;
    /**
     * The field and getter are spelled quite, but both the column and the attribute are
     * UseTime_Quiet.
     */
    int use_time_quite;
    int use_time_noisy;
    int use_time_music_phone;
    int use_time_user;
    int power_time;
    int use_time_in_ear_detection;
    int use_time_music_mixer;
    int timeInterval;

    /**
     * Gives every field a non-null start value. Email and the eight volume columns are TEXT NOT
     * NULL, so a fresh record can be inserted without a constraint failure, with Email as an empty
     * string until it is set. id keeps the Java default 0 until insert assigns one.
     */
    public Headset()
    {
        email = "";
        totalUseTime = 0;
        number_of_boots = 0;
        // Splitting any of these defaults on commas gives fifteen entries, each "0".
        volume_l_quiet = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0"; // 15
        volume_r_quiet = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0"; // 15
        volume_l_noisy = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0"; // 15
        volume_r_noisy = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0"; // 15
        volume_l_music_phone = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0"; // 15
        volume_r_music_phone = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0"; // 15
        volume_l_user = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0"; //  15
        volume_r_user = "0,0,0,0,0,0,0,0,0,0,0,0,0,0,0"; //  15
        mute_l_duration = 0;
        mute_r_duration = 0;
        use_time_quite = 0;
        use_time_noisy = 0;
        use_time_music_phone = 0;
        use_time_user= 0;
        power_time = 0;
        use_time_in_ear_detection = 0;
        use_time_music_mixer = 0;
        timeInterval = 0;
    }

    /**
     * DynamoDBIgnore leaves the local id out of the remote item, so only SQLite stores it.
     */
    @DynamoDBIgnore
    public long getId() {
        return id;
    }

    /**
     * Called by HeadsetOperator.insert with whatever db.insert returned, which is -1 when the row
     * was not written.
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Email is both an attribute and the hash key, so saving two records with the same Email
     * targets the same DynamoDB item, while the local table can hold several rows with that Email.
     */
    @DynamoDBAttribute(attributeName = "Email")
    @DynamoDBHashKey(attributeName = "Email")
    public String getEmail() {
        return email;
    }

    /**
     * Changing it changes which remote item the next save targets. HeadsetOperator.update also
     * writes it into the local Email column.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The stored name comes from attributeName, not from the getter name, so renaming a getter
     * does not rename the attribute.
     */
    @DynamoDBAttribute(attributeName = "TotalUseTime")
    public int getTotalUseTime() {
        return totalUseTime;
    }

    public void setTotalUseTime(int totalUseTime) {
        this.totalUseTime = totalUseTime;
    }

    @DynamoDBAttribute(attributeName = "NumberOfBoots")
    public int getNumber_of_boots() {
        return number_of_boots;
    }

    public void setNumber_of_boots(int number_of_boots) {
        this.number_of_boots = number_of_boots;
    }
    /**
     * Returned exactly as stored; nothing here parses the list or checks its length, so a list
     * with other than fifteen values passes through unchanged.
     */
    @DynamoDBAttribute(attributeName = "Volume_L_Quiet")
    public String getVolume_l_quiet() {
        return volume_l_quiet;
    }

    public void setVolume_l_quiet(String volume_l_quiet) {
        this.volume_l_quiet = volume_l_quiet;
    }

    @DynamoDBAttribute(attributeName = "Volume_R_Quiet")
    public String getVolume_r_quiet() {
        return volume_r_quiet;
    }

    public void setVolume_r_quiet(String volume_r_quiet) {
        this.volume_r_quiet = volume_r_quiet;
    }

    @DynamoDBAttribute(attributeName = "Volume_L_Noisy")
    public String getVolume_l_noisy() {
        return volume_l_noisy;
    }

    public void setVolume_l_noisy(String volume_l_noisy) {
        this.volume_l_noisy = volume_l_noisy;
    }

    @DynamoDBAttribute(attributeName = "Volume_R_Noisy")
    public String getVolume_r_noisy() {
        return volume_r_noisy;
    }

    public void setVolume_r_noisy(String volume_r_noisy) {
        this.volume_r_noisy = volume_r_noisy;
    }

    @DynamoDBAttribute(attributeName = "Volume_L_MusicPhone")
    public String getVolume_l_music_phone() {
        return volume_l_music_phone;
    }

    public void setVolume_l_music_phone(String volume_l_music_phone) {
        this.volume_l_music_phone = volume_l_music_phone;
    }

    @DynamoDBAttribute(attributeName = "Volume_R_MusicPhone")
    public String getVolume_r_music_phone() {
        return volume_r_music_phone;
    }

    public void setVolume_r_music_phone(String volume_r_music_phone) {
        this.volume_r_music_phone = volume_r_music_phone;
    }

    @DynamoDBAttribute(attributeName = "Volume_L_User")
    public String getVolume_l_user() {
        return volume_l_user;
    }

    public void setVolume_l_user(String volume_l_user) {
        this.volume_l_user = volume_l_user;
    }

    @DynamoDBAttribute(attributeName = "Volume_R_User")
    public String getVolume_r_user() {
        return volume_r_user;
    }

    public void setVolume_r_user(String volume_r_user) {
        this.volume_r_user = volume_r_user;
    }

    @DynamoDBAttribute(attributeName = "Mute_L_Duration")
    public int getMute_l_duration() {
        return mute_l_duration;
    }

    public void setMute_l_duration(int mute_l_duration) {
        this.mute_l_duration = mute_l_duration;
    }

    @DynamoDBAttribute(attributeName = "Mute_R_Duration")
    public int getMute_r_duration() {
        return mute_r_duration;
    }

    public void setMute_r_duration(int mute_r_duration) {
        this.mute_r_duration = mute_r_duration;
    }

    /**
     * Despite the getter's spelling, attributeName keeps the remote attribute as UseTime_Quiet,
     * matching the SQLite column.
     */
    @DynamoDBAttribute(attributeName = "UseTime_Quiet")
    public int getUse_time_quite() {
        return use_time_quite;
    }

    public void setUse_time_quite(int use_time_quite) {
        this.use_time_quite = use_time_quite;
    }

    @DynamoDBAttribute(attributeName = "UseTime_Noisy")
    public int getUse_time_noisy() {
        return use_time_noisy;
    }

    public void setUse_time_noisy(int use_time_noisy) {
        this.use_time_noisy = use_time_noisy;
    }

    @DynamoDBAttribute(attributeName = "UseTime_MusicPhone")
    public int getUse_time_music_phone() {
        return use_time_music_phone;
    }

    public void setUse_time_music_phone(int use_time_music_phone) {
        this.use_time_music_phone = use_time_music_phone;
    }

    @DynamoDBAttribute(attributeName = "UseTime_User")
    public int getUse_time_user() {
        return use_time_user;
    }

    public void setUse_time_user(int use_time_user) {
        this.use_time_user = use_time_user;
    }

    /**
     * PowerTime is kept separate from the per-mode use times; nothing here derives one from the
     * others.
     */
    @DynamoDBAttribute(attributeName = "PowerTime")
    public int getPower_time() {
        return power_time;
    }

    public void setPower_time(int power_time) {
        this.power_time = power_time;
    }

    @DynamoDBAttribute(attributeName = "UseTime_InEarDetection")
    public int getUse_time_in_ear_detection() {
        return use_time_in_ear_detection;
    }

    public void setUse_time_in_ear_detection(int use_time_in_ear_detection) {
        this.use_time_in_ear_detection = use_time_in_ear_detection;
    }

    @DynamoDBAttribute(attributeName = "UseTime_MusicMixer")
    public int getUse_time_music_mixer() {
        return use_time_music_mixer;
    }

    public void setUse_time_music_mixer(int use_time_music_mixer) {
        this.use_time_music_mixer = use_time_music_mixer;
    }

    /**
     * Lowercase timeInterval, the same spelling as the SQLite column and the same name used in the
     * other three local tables.
     */
    @DynamoDBAttribute(attributeName = "timeInterval")
    public int getTimeInterval() {
        return timeInterval;
    }

    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }
}
