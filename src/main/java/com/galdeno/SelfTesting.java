/*
 * Carries one self-test record through the DynamoDB mapper. Each record holds a mode index, and
 * for each of the L and R sides a score, start and end date strings, and one string value each for
 * 500, 1000, 2000 and 4000 Hz, plus timeInterval. Items are keyed by e-mail as the hash key and
 * the L-side start date as the range key, so one user can have many records told apart by that
 * start string. The id is a local value the mapper ignores.
 */
package com.galdeno;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.io.Serializable;

@DynamoDBTable(tableName = "SelfTesting")

public class SelfTesting implements Serializable{
    long id;
    /**
     * The only mapped field with no default, so it stays null until setEmail is called, even
     * though it is the hash key.
     */
    String email;
    /**
     * This field and all those below start as 0 or an empty string, so a record only partly filled
     * in still holds no nulls there.
     */
    int modeIdx=0;
    int score_l=0;
    String test_date_l_start="";
    String test_date_l_end="";
    /**
     * The frequency results are strings, not numbers. Their accessors take the attribute's L_/R_
     * naming (getL_1000Hz) rather than the field's naming.
     */
    String _1000hz_l="";
    String _500hz_l="";
    String _2000hz_l="";
    String _4000hz_l="";
    int score_r=0;
    /**
     * Only the L-side start date is a key. The R-side start and end dates are plain attributes.
     */
    String test_date_r_start="";
    String test_date_r_end="";
    String _1000hz_r="";
    String _500hz_r="";
    String _2000hz_r="";
    String _4000hz_r="";
    /**
     * Mapped as "timeInterval", the same attribute name Person uses.
     */
    int timeInterval=0;


    @DynamoDBIgnore
    public long getId() {
        return id;
    }
    public void setId(long id) {
        this.id = id;
    }

    @DynamoDBAttribute(attributeName = "Email")
    @DynamoDBHashKey(attributeName="Email")
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }

    @DynamoDBAttribute(attributeName = "ModeIdx")
    public int getModeIdx() {
        return modeIdx;
    }
    public void setModeIdx(int modeIdx) {
        this.modeIdx = modeIdx;
    }

    /**
     * The attribute and accessor names use a capital L (Score_L) while the field is score_l. The
     * mapper takes the stored name from the annotation.
     */
    @DynamoDBAttribute(attributeName = "Score_L")
    public int getScore_L() {
        return score_l;
    }
    public void setScore_L(int score_l) {
        this.score_l = score_l;
    }
    /**
     * Range key. Two records with the same e-mail and the same start string map to the same item,
     * so a later save of such a record addresses the earlier one's key.
     */
    @DynamoDBAttribute(attributeName = "TestDate_L_Start")
    @DynamoDBRangeKey(attributeName="TestDate_L_Start")
    public String getTestDate_L_Start() {
        return test_date_l_start;
    }
    public void setTestDate_L_Start(String test_date_l_start) {
        this.test_date_l_start = test_date_l_start;
    }
    @DynamoDBAttribute(attributeName = "TestDate_L_End")
    public String getTestDate_L_End() {
        return test_date_l_end;
    }
    public void setTestDate_L_End(String test_date_l_end) {
        this.test_date_l_end = test_date_l_end;
    }
    @DynamoDBAttribute(attributeName = "L_1000Hz")
    public String getL_1000Hz() {
        return _1000hz_l;
    }
    public void setL_1000Hz(String _1000hz_l) {
        this._1000hz_l = _1000hz_l;
    }
    @DynamoDBAttribute(attributeName = "L_500Hz")
    public String getL_500Hz() {
        return _500hz_l;
    }
    public void setL_500Hz(String _500hz_l) {
        this._500hz_l = _500hz_l;
    }
    @DynamoDBAttribute(attributeName = "L_2000Hz")
    public String getL_2000Hz() {
        return _2000hz_l;
    }
    public void setL_2000Hz(String _2000hz_l) {
        this._2000hz_l = _2000hz_l;
    }
    @DynamoDBAttribute(attributeName = "L_4000Hz")
    public String getL_4000Hz() {
        return _4000hz_l;
    }
    public void setL_4000Hz(String _4000hz_l) {
        this._4000hz_l = _4000hz_l;
    }

    /**
     * The R-side score has no key role. Records are told apart only by the e-mail and the L-side
     * start date.
     */
    @DynamoDBAttribute(attributeName = "Score_R")
    public int getScore_R() {
        return score_r;
    }
    public void setScore_R(int score_r) {
        this.score_r = score_r;
    }

    @DynamoDBAttribute(attributeName = "TestDate_R_Start")
    public String getTestDate_R_Start() {
        return test_date_r_start;
    }
    public void setTestDate_R_Start(String test_date_r_start) {
        this.test_date_r_start = test_date_r_start;
    }
    @DynamoDBAttribute(attributeName = "TestDate_R_End")
    public String getTestDate_R_End() {
        return test_date_r_end;
    }
    public void setTestDate_R_End(String test_date_r_end) {
        this.test_date_r_end = test_date_r_end;
    }
    @DynamoDBAttribute(attributeName = "R_1000Hz")
    public String getR_1000Hz() {
        return _1000hz_r;
    }
    public void setR_1000Hz(String _1000hz_r) {
        this._1000hz_r = _1000hz_r;
    }
    @DynamoDBAttribute(attributeName = "R_500Hz")
    public String getR_500Hz() {
        return _500hz_r;
    }
    public void setR_500Hz(String _500hz_r) {
        this._500hz_r = _500hz_r;
    }
    @DynamoDBAttribute(attributeName = "R_2000Hz")
    public String getR_2000Hz() {
        return _2000hz_r;
    }
    public void setR_2000Hz(String _2000hz_r) {
        this._2000hz_r = _2000hz_r;
    }
    @DynamoDBAttribute(attributeName = "R_4000Hz")
    public String getR_4000Hz() {
        return _4000hz_r;
    }
    public void setR_4000Hz(String _4000hz_r) {
        this._4000hz_r = _4000hz_r;
    }

    @DynamoDBAttribute(attributeName = "timeInterval")
    public int getTimeInterval() {
        return timeInterval;
    }
    public void setTimeInterval(int timeInterval) {
        this.timeInterval = timeInterval;
    }
}
