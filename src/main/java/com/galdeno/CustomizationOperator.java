/*
 * Keeps per-email hearing profile rows in a local SQLite table named Customization and mirrors
 * inserts, updates and deletes to the service returned by Operator.getDynamoDBService(). Each row
 * is found by the pair of email and mode index rather than by its autoincrement id. Writers copy
 * every Customization field into ContentValues, and readers turn each cursor row back into a
 * Customization through getRecord, which reads columns by position. That means CREATE_TABLE_USER's
 * column order and getRecord's indexes must stay in step. The database handle comes from DBHelper
 * when the operator is built and stays open until close is called.
 */
package com.galdeno;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class CustomizationOperator {
    /**
     * Handle from DBHelper.getDatabase, used by every method; after close() any query or write on
     * it throws.
     */
    private SQLiteDatabase db;

    // Table name
    public static final String TABLE_NAME = "Customization";

    // Table column name

    private static final String EMAIL_COLUMN = "Email";
    /**
     * Mode index that, together with Email, identifies a profile in update, delete, deleteBatch
     * and the limit queries.
     */
    private static final String MODEIDX_COLUMN = "ModeIdx";
    private static final String PROFILENAME_COLUMN = "ProfileName";
    private static final String ICON_COLUMN = "Icon";
    /**
     * Volume_L, Volume_R and the columns after them up to Volume_R_1_15 are copied one to one from
     * the Customization fields of the same meaning.
     */
    private static final String VOLUME_L_COLUMN = "Volume_L";
    private static final String VOLUME_R_COLUMN = "Volume_R";
    private static final String VOLUME_BIND_COLUMN = "Volume_bind";
    private static final String NOISE_REDUCTION_COLUMN = "Noise_reduction";
    private static final String FREQUENCY_ADJ_BASS_COLUMN = "Frequency_adj_bass";
    private static final String FREQUENCY_ADJ_TREBLE_COLUMN = "Frequency_adj_treble";
    private static final String LOCATION_DETECTION_COLUMN = "Location_detection";
    private static final String LOCATION_LAT_COLUMN = "Location_lat";
    private static final String LOCATION_LNG_COLUMN = "Location_lng";
    private static final String REMOTE_MIC_COLUMN = "Remote_mic";
    private static final String BEAMFORMING_COLUMN = "Beamforming";
    private static final String TESTED_COLUMN = "Tested";
    /**
     * The table order comes from CREATE_TABLE_USER, not from these declarations; there L_1000Hz
     * sits before L_500Hz, at cursor index 17, and getRecord reads it by that position.
     */
    private static final String L_1000HZ_COLUMN = "L_1000Hz";
    private static final String L_500HZ_COLUMN = "L_500Hz";
    private static final String L_2000HZ_COLUMN = "L_2000Hz";
    private static final String L_4000HZ_COLUMN = "L_4000Hz";
    private static final String R_1000HZ_COLUMN = "R_1000Hz";
    private static final String R_500HZ_COLUMN = "R_500Hz";
    private static final String R_2000HZ_COLUMN = "R_2000Hz";
    private static final String R_4000HZ_COLUMN = "R_4000Hz";
    private static final String LOCATION_USE_TIME_COLUMN = "Location_use_time";
    private static final String MODE_USE_TIME_COLUMN = "Mode_use_time";
    private static final String REMOTE_MIC_USE_TIME_COLUMN = "Remote_mic_use_time";
    private static final String NOISE_REDUCTION_NONE_COLUMN = "Noise_reduction_none";
    private static final String NOISE_REDUCTION_LIGHT_COLUMN = "Noise_reduction_light";
    private static final String NOISE_REDUCTION_MEDIUM_COLUMN = "Noise_reduction_medium";
    private static final String NOISE_REDUCTION_HEIGHT_COLUMN = "Noise_reduction_height";
    private static final String BEAMFORMING_180_COLUMN = "Beamforming_180";
    private static final String BEAMFORMING_360_COLUMN = "Beamforming_360";
    private static final String BEAMFORMING_ADAPTIVE_COLUMN = "Beamforming_adaptive";
    /**
     * These two columns are TEXT NOT NULL, so a Customization with a null volume_l_1_15 or
     * volume_r_1_15 cannot be inserted.
     */
    private static final String VOLUME_L_1_15_COLUMN = "Volume_L_1_15";
    private static final String VOLUME_R_1_15_COLUMN = "Volume_R_1_15";
    /**
     * CreationTime is the sort key, newest first, for getAllTimeIntervalSort,
     * getLimitModidxTimeIntervalSort and getAllSortCreateTime.
     */
    private static final String CREATION_TIME_COLUMN = "CreationTime";
    private static final String TIMEINTERVAL_COLUMN = "timeInterval";
    /**
     * Filled from and read back into the Customization field iDuplicateParent.
     */
    private static final String DUPLICATE_COLUMN = "Duplicate";

    /**
     * The id column is first in the table, at cursor index 0, so every other column's index in
     * getRecord is its position in CREATE_TABLE_USER.
     */
    private static final String KEY_ID = "id";

    // use to create table
    public static final String CREATE_TABLE_USER =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    EMAIL_COLUMN + " TEXT NOT NULL, " +
                    MODEIDX_COLUMN + " INTEGER, " +
                    PROFILENAME_COLUMN + " TEXT NOT NULL, " +
                    ICON_COLUMN + " INTEGER, " +
                    VOLUME_L_COLUMN + " INTEGER, " +
                    VOLUME_R_COLUMN + " INTEGER, " +
                    VOLUME_BIND_COLUMN + " INTEGER, " +
                    NOISE_REDUCTION_COLUMN + " INTEGER, " +
                    FREQUENCY_ADJ_BASS_COLUMN + " INTEGER, " +
                    FREQUENCY_ADJ_TREBLE_COLUMN + " INTEGER, " +
                    LOCATION_DETECTION_COLUMN + " INTEGER, " +
                    LOCATION_LAT_COLUMN + " DOUBLE, " +
                    LOCATION_LNG_COLUMN + " DOUBLE, " +
                    REMOTE_MIC_COLUMN + " INTEGER, " +
                    BEAMFORMING_COLUMN + " INTEGER, " +
                    TESTED_COLUMN + " INTEGER, " +
                    L_1000HZ_COLUMN + " INTEGER, " +
                    L_500HZ_COLUMN + " INTEGER, " +
                    L_2000HZ_COLUMN + " INTEGER, " +
                    L_4000HZ_COLUMN + " INTEGER, " +
                    R_1000HZ_COLUMN + " INTEGER, " +
                    R_500HZ_COLUMN + " INTEGER, " +
                    R_2000HZ_COLUMN + " INTEGER, " +
                    R_4000HZ_COLUMN + " INTEGER, " +
                    LOCATION_USE_TIME_COLUMN + " INTEGER, " +
                    MODE_USE_TIME_COLUMN + " INTEGER, " +
                    REMOTE_MIC_USE_TIME_COLUMN + " INTEGER, " +
                    NOISE_REDUCTION_NONE_COLUMN + " INTEGER, " +
                    NOISE_REDUCTION_LIGHT_COLUMN + " INTEGER, " +
                    NOISE_REDUCTION_MEDIUM_COLUMN + " INTEGER, " +
                    NOISE_REDUCTION_HEIGHT_COLUMN + " INTEGER, " +
                    BEAMFORMING_180_COLUMN + " INTEGER, " +
                    BEAMFORMING_360_COLUMN + " INTEGER, " +
                    BEAMFORMING_ADAPTIVE_COLUMN + " INTEGER, " +
                    VOLUME_L_1_15_COLUMN + " TEXT NOT NULL, " +
                    VOLUME_R_1_15_COLUMN + " TEXT NOT NULL, " +
                    CREATION_TIME_COLUMN + " INTEGER, " +
                    TIMEINTERVAL_COLUMN + " INTEGER, " +
                    DUPLICATE_COLUMN + " INTEGER" + ");";


    // Constructor
    public CustomizationOperator(Context context) {
        // The handle is taken once here and shared by all later calls on this instance.
        db = DBHelper.getDatabase(context);
    }

    // close database
    public void close() {
        // Closes the handle taken in the constructor; the operator cannot be used again
        // afterwards.
        db.close();
    }

    /**
     * Saves one profile locally, stores the new row id back on the object, then passes the same
     * object to the remote service and returns it.
     */
    public Customization insert(Customization customization) {

        ContentValues cv = new ContentValues();

        // Email and ProfileName are NOT NULL in the schema, so null values make the insert fail.
        cv.put(EMAIL_COLUMN, customization.email);
        cv.put(MODEIDX_COLUMN, customization.mode_idx);
        cv.put(PROFILENAME_COLUMN, customization.profile_name);

        // Upper-cases only the first character of the icon name and writes it back onto the
        // caller's object; an icon such as "home" becomes "Home". The icon must be non-null and at
        // least one character long, or charAt(0) throws.
        customization.icon = Character.toUpperCase(customization.icon.charAt(0)) +
                customization.icon.substring(1, customization.icon.length());

        cv.put(ICON_COLUMN, customization.icon);
        cv.put(VOLUME_L_COLUMN, customization.volume_l);
        cv.put(VOLUME_R_COLUMN, customization.volume_r);
        cv.put(VOLUME_BIND_COLUMN, customization.volume_bind);
        cv.put(NOISE_REDUCTION_COLUMN, customization.noise_reduction);
        cv.put(FREQUENCY_ADJ_BASS_COLUMN, customization.frequency_adj_bass);
        cv.put(FREQUENCY_ADJ_TREBLE_COLUMN, customization.frequency_adj_treble);
        cv.put(LOCATION_DETECTION_COLUMN, customization.location_detection);
        cv.put(LOCATION_LAT_COLUMN, customization.location_lat);
        cv.put(LOCATION_LNG_COLUMN, customization.location_lng);
        cv.put(REMOTE_MIC_COLUMN, customization.remote_mic);
        cv.put(BEAMFORMING_COLUMN, customization.beamforming);
        cv.put(TESTED_COLUMN, customization.tested);
        cv.put(L_1000HZ_COLUMN, customization.L_1000Hz);
        cv.put(L_500HZ_COLUMN, customization.L_500Hz);
        cv.put(L_2000HZ_COLUMN, customization.L_2000Hz);
        cv.put(L_4000HZ_COLUMN, customization.L_4000Hz);
        cv.put(R_1000HZ_COLUMN, customization.R_1000Hz);
        cv.put(R_500HZ_COLUMN, customization.R_500Hz);
        cv.put(R_2000HZ_COLUMN, customization.R_2000Hz);
        cv.put(R_4000HZ_COLUMN, customization.R_4000Hz);
        cv.put(LOCATION_USE_TIME_COLUMN, customization.location_use_time);
        cv.put(MODE_USE_TIME_COLUMN, customization.mode_use_time);
        cv.put(REMOTE_MIC_USE_TIME_COLUMN, customization.remote_mic_use_time);
        cv.put(NOISE_REDUCTION_NONE_COLUMN, customization.noise_reduction_none);
        cv.put(NOISE_REDUCTION_LIGHT_COLUMN, customization.noise_reduction_light);
        cv.put(NOISE_REDUCTION_MEDIUM_COLUMN, customization.noise_reduction_medium);
        cv.put(NOISE_REDUCTION_HEIGHT_COLUMN, customization.noise_reduction_height);
        cv.put(BEAMFORMING_180_COLUMN, customization.beamforming_180);
        cv.put(BEAMFORMING_360_COLUMN, customization.beamforming_360);
        cv.put(BEAMFORMING_ADAPTIVE_COLUMN, customization.beamforming_adaptive);
        cv.put(VOLUME_L_1_15_COLUMN, customization.volume_l_1_15);
        cv.put(VOLUME_R_1_15_COLUMN, customization.volume_r_1_15);
        cv.put(CREATION_TIME_COLUMN, customization.iCreationTime);
        cv.put(TIMEINTERVAL_COLUMN, customization.timeInterval);
        cv.put(DUPLICATE_COLUMN, customization.iDuplicateParent);

        // SQLiteDatabase.insert returns the new row id, or -1 when the row is rejected, for
        // example by a NOT NULL column holding null.
        long id = db.insert(TABLE_NAME, null, cv);
        // The id from insert is stored before the remote save, so the object sent on carries the
        // value just returned.
        customization.setId(id);
        // push to the dynamoDB
        Operator.getDynamoDBService().saveDataToDynamoDB(customization);
        return customization;
    }

    /**
     * Rewrites every column of the row matching the object's mode index and email, and returns
     * true when at least one row changed. The stored id is never used as the key.
     */
    public boolean update(Customization customization) {

        ContentValues cv = new ContentValues();

        cv.put(EMAIL_COLUMN, customization.email);
        cv.put(MODEIDX_COLUMN, customization.mode_idx);
        cv.put(PROFILENAME_COLUMN, customization.profile_name);

        // Same first-letter capitalization as insert, which also changes the caller's object; an
        // empty or null icon throws here too.
        customization.icon = Character.toUpperCase(customization.icon.charAt(0)) +
                customization.icon.substring(1, customization.icon.length());

        cv.put(ICON_COLUMN, customization.icon);
        cv.put(VOLUME_L_COLUMN, customization.volume_l);
        cv.put(VOLUME_R_COLUMN, customization.volume_r);
        cv.put(VOLUME_BIND_COLUMN, customization.volume_bind);
        cv.put(NOISE_REDUCTION_COLUMN, customization.noise_reduction);
        cv.put(FREQUENCY_ADJ_BASS_COLUMN, customization.frequency_adj_bass);
        cv.put(FREQUENCY_ADJ_TREBLE_COLUMN, customization.frequency_adj_treble);
        cv.put(LOCATION_DETECTION_COLUMN, customization.location_detection);
        cv.put(LOCATION_LAT_COLUMN, customization.location_lat);
        cv.put(LOCATION_LNG_COLUMN, customization.location_lng);
        cv.put(REMOTE_MIC_COLUMN, customization.remote_mic);
        cv.put(BEAMFORMING_COLUMN, customization.beamforming);
        cv.put(TESTED_COLUMN, customization.tested);
        cv.put(L_1000HZ_COLUMN, customization.L_1000Hz);
        cv.put(L_500HZ_COLUMN, customization.L_500Hz);
        cv.put(L_2000HZ_COLUMN, customization.L_2000Hz);
        cv.put(L_4000HZ_COLUMN, customization.L_4000Hz);
        cv.put(R_1000HZ_COLUMN, customization.R_1000Hz);
        cv.put(R_500HZ_COLUMN, customization.R_500Hz);
        cv.put(R_2000HZ_COLUMN, customization.R_2000Hz);
        cv.put(R_4000HZ_COLUMN, customization.R_4000Hz);
        cv.put(LOCATION_USE_TIME_COLUMN, customization.location_use_time);
        cv.put(MODE_USE_TIME_COLUMN, customization.mode_use_time);
        cv.put(REMOTE_MIC_USE_TIME_COLUMN, customization.remote_mic_use_time);
        cv.put(NOISE_REDUCTION_NONE_COLUMN, customization.noise_reduction_none);
        cv.put(NOISE_REDUCTION_LIGHT_COLUMN, customization.noise_reduction_light);
        cv.put(NOISE_REDUCTION_MEDIUM_COLUMN, customization.noise_reduction_medium);
        cv.put(NOISE_REDUCTION_HEIGHT_COLUMN, customization.noise_reduction_height);
        cv.put(BEAMFORMING_180_COLUMN, customization.beamforming_180);
        cv.put(BEAMFORMING_360_COLUMN, customization.beamforming_360);
        cv.put(BEAMFORMING_ADAPTIVE_COLUMN, customization.beamforming_adaptive);
        cv.put(VOLUME_L_1_15_COLUMN, customization.volume_l_1_15);
        cv.put(VOLUME_R_1_15_COLUMN, customization.volume_r_1_15);
        cv.put(CREATION_TIME_COLUMN, customization.iCreationTime);
        cv.put(TIMEINTERVAL_COLUMN, customization.timeInterval);
        cv.put(DUPLICATE_COLUMN, customization.iDuplicateParent);

        // Rows are matched on ModeIdx and Email. The same values are also written into cv, so
        // those key columns are rewritten with what they already hold.
        String where = MODEIDX_COLUMN + " = ?  AND " + EMAIL_COLUMN + " = ?";

        // Arguments follow the placeholder order: the mode index as a string first, then the
        // email.
        String[] args = {String.valueOf(customization.getMode_idx()), customization.getEmail()};

        // now update
        boolean result = (db.update(TABLE_NAME, cv, where, args) > 0);

        // push to the dynamoDB
        if (result) {
            // Only a local change goes to the remote service; if no row matched, nothing is sent.
            Operator.getDynamoDBService().saveDataToDynamoDB(customization);
        }

        return result;
    }

    /**
     * Removes the row for this email and mode index, and forwards the removed record to the remote
     * delete when the local delete affected a row.
     */
    public boolean delete(String email, int mode_idx) {

        String where = EMAIL_COLUMN + " = ? AND " + MODEIDX_COLUMN + " = ?";

        // Placeholder order here is email then mode index, the reverse of update.
        String[] args = {email, String.valueOf(mode_idx)};
        // Holds the matching record, read before the delete because the row can no longer be read
        // afterwards.
        Customization deleteItem = null;
        // find the record to be removed from the dynamoDB
        Cursor cursor = db.query(TABLE_NAME, null, "Email = ? ", new String[]{email} , null, null, null, null);

        while(cursor.moveToNext()) {
            // A row whose stored mode index is -1 comes back as an empty Customization, so the
            // comparison below needs a non-null email on the object returned.
            deleteItem = getRecord(cursor);

            // Stops at the first row with the same email and mode index, leaving deleteItem set to
            // that row.
            if(email.compareTo(deleteItem.getEmail()) == 0 && mode_idx == deleteItem.getMode_idx()) {
                break;
            }

            // Reset so that, if the loop ends with no match, deleteItem stays null and no remote
            // delete is made.
            deleteItem = null;

        }
        // The cursor is closed before the delete runs.
        cursor.close();

        // True when at least one row was deleted; duplicate rows with the same key are all
        // deleted, but only the first match found above is sent on.
        boolean ret = (db.delete(TABLE_NAME, where, args) > 0);

        // The remote delete needs both a local row removed and a record found by the scan above.
        if(ret) {
            if(deleteItem != null) {
                Operator.getDynamoDBService().deleteDataToDynamoDB(deleteItem);
            }
        }

        return ret;
    }

    // delete from the local database only, without touching the dynamoDB
    public boolean deleteBatch(String email, int mode_idx) {

        // Same email and mode index match as delete, with no remote step.
        String where = EMAIL_COLUMN + " = ?  AND " + MODEIDX_COLUMN + " = ?";

        // build the args to be passed into the query
        String[] args = {email, String.valueOf(mode_idx)};

        // now delete for the sqlite database
        return db.delete(TABLE_NAME, where, args) > 0;
    }

    // Get all data records, return List object

    public List<Customization> getAll(String email) {
        // Returns every stored row for the email in the order SQLite yields them, since no ORDER
        // BY is given; an email with no rows gives an empty list.
        List<Customization> result = new ArrayList<>();

        // The null column list fetches all columns, which getRecord needs because it reads by
        // position.
        Cursor cursor = db.query(TABLE_NAME, null, "Email = ? ", new String[]{email}, null, null, null, null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    // Get all data records with mode_idx below the limit, return List object
    public List<Customization> getLimitModIdx(String email, int limit) {
        // The limit is exclusive: with limit 3, only rows with mode index 0, 1 or 2 come back, in
        // no set order.
        List<Customization> result = new ArrayList<>();

        // The limit is bound as a string argument, so SQLite compares it against the integer
        // ModeIdx column using the column's type affinity.
        Cursor cursor = db.query(TABLE_NAME, null, "Email = ? AND " + MODEIDX_COLUMN + " < ?",
                new String[]{email, String.valueOf(limit)}, null, null, null, null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    // Get all data records order by creation time, modes 0 and 1 at the end, return List object
    public List<Customization> getAllTimeIntervalSort(String email) {
        // Builds a list with all profiles other than mode 0 and mode 1 first, newest first,
        // followed by the mode 1 and mode 0 rows, with mode 1 placed ahead of a trailing mode 0.
        List<Customization> result = new ArrayList<>();
        List<Customization> tempList = new ArrayList<>();

        // Rows arrive newest first by CreationTime; both lists keep that order for what they
        // receive.
        Cursor cursor = db.query(TABLE_NAME, null, "Email = ? ", new String[]{email}, null, null, "CreationTime DESC", null);

        while (cursor.moveToNext()) {
            Customization customization = getRecord(cursor);
            // Only modes 0 and 1 go into result at this stage; all other rows wait in tempList.
            if(customization.getMode_idx() == 0 || customization.getMode_idx() == 1) {
                if(result.size() <= 0) {
                    result.add(customization);
                }
                else {
                    switch (customization.getMode_idx()) {
                        case 0:
                            result.add(result.size(), customization);
                            break;
                        case 1:
                            // A mode 1 row is slipped in front of a mode 0 row already at the end.
                            // For example, if B is mode 0 and C is mode 1 and they arrive as B
                            // then C, result goes from [B] to [C, B]. If they arrive as C then B,
                            // C is added first and B appended, which also gives [C, B].
                            if (result.get(result.size() - 1).getMode_idx() == 0) {
                                result.add(result.size() - 1, customization);
                            } else {
                                result.add(result.size(), customization);
                            }
                            break;
                        default:
                            result.add(customization);
                            break;
                    }
                }
            }
            else {
                tempList.add(customization);
            }
        }

        cursor.close();
        // The other profiles are placed in front. For example, with A (mode 5), B (mode 0), C
        // (mode 1) and D (mode 3) in CreationTime order, tempList is [A, D], result is [C, B], and
        // the list returned is [A, D, C, B].
        result.addAll(0, tempList);
        tempList.clear();
        return result;
    }

    // Get data records with mode_idx below the limit order by creation time, modes 0 and 1 at the end, return List object
    public List<Customization> getLimitModidxTimeIntervalSort(String email, int limit) {
        // Same ordering as getAllTimeIntervalSort, applied only to rows whose mode index is below
        // the exclusive limit.
        List<Customization> result = new ArrayList<>();
        List<Customization> tempList = new ArrayList<>();

        // The filter runs in SQL before sorting, so modes 0 and 1 are only present when limit is
        // at least 1 or 2 respectively.
        Cursor cursor = db.query(TABLE_NAME, null, "Email = ? AND " + MODEIDX_COLUMN + " < ?",
                new String[]{email, String.valueOf(limit)}, null, null, "CreationTime DESC", null);

        while (cursor.moveToNext()) {
            Customization customization = getRecord(cursor);
            // As in the unlimited version, only modes 0 and 1 are collected here; other rows go to
            // tempList in newest-first order.
            if(customization.getMode_idx() == 0 || customization.getMode_idx() == 1) {
                if(result.size() <= 0) {
                    result.add(customization);
                }
                else {
                    switch (customization.getMode_idx()) {
                        case 0:
                            result.add(result.size(), customization);
                            break;
                        case 1:
                            // Puts mode 1 before a mode 0 that is already last, so the returned
                            // list ends with mode 1 then mode 0 whichever of the two was created
                            // first.
                            if (result.get(result.size() - 1).getMode_idx() == 0) {
                                result.add(result.size() - 1, customization);
                            } else {
                                result.add(result.size(), customization);
                            }
                            break;
                        default:
                            result.add(customization);
                            break;
                    }
                }
            }
            else {
                tempList.add(customization);
            }
        }

        cursor.close();
        // The rows with other modes, newest first, are placed ahead of the mode 1 and mode 0
        // entries.
        result.addAll(0, tempList);
        tempList.clear();
        return result;
    }

    // get all data records order by modeIdx
    public List<Customization> getAllIdxSort(String email) {
        // Returns the user's rows by ascending mode index; rows with the same index come in
        // whatever order SQLite yields.
        List<Customization> result = new ArrayList<>();

        // Only the email filter and the sort differ from getAll; every column is still fetched for
        // getRecord.
        Cursor cursor = db.query(TABLE_NAME, null, "Email = ? ", new String[]{email}, null, null, MODEIDX_COLUMN + " ASC", null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    // get all data records order by createTime
    public List<Customization> getAllSortCreateTime(String email) {
        // Returns all of the user's rows, newest CreationTime first, with no special handling for
        // modes 0 and 1.
        List<Customization> result = new ArrayList<>();

        Cursor cursor = db.query(TABLE_NAME, null, "Email = ?", new String[]{email}, null, null, "CreationTime DESC", null);

        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        cursor.close();
        return result;
    }

    /**
     * Collects just the mode indexes of the user's rows, with no set order and with any duplicates
     * kept.
     */
    public List<Integer> getAllModeIdx(String email) {
        List<Integer> result = new ArrayList<>();

        // Only Email and ModeIdx are fetched, so ModeIdx is at index 1 here, not 2 as in
        // getRecord; getRecord must not be called on this cursor.
        Cursor cursor = db.query(TABLE_NAME, new String[] {EMAIL_COLUMN, MODEIDX_COLUMN},
                EMAIL_COLUMN + " = ?", new String[]{email}, null, null, null);

        while (cursor.moveToNext()) {
            // Index 1 is ModeIdx within this two-column projection.
            result.add(cursor.getInt(1));
        }

        cursor.close();
        return result;
    }

    // get the mode_idx for inserting a new one
    public int getModeIdx(String email) {
        // Starts at -1, which is what is returned when the email has no rows.
        int mode_idx = -1;
        List<Integer> result = new ArrayList<>();

        // Ascending order lets the loop compare each position with the value stored there.
        Cursor cursor = db.query(TABLE_NAME, new String[] {EMAIL_COLUMN, MODEIDX_COLUMN},
                EMAIL_COLUMN + " = ?", new String[]{email}, null, null, MODEIDX_COLUMN + " ASC");

        while (cursor.moveToNext()) {
            result.add(cursor.getInt(1));
        }

        cursor.close();

        // Returns the smallest index that is not in use. Stored [0, 1, 3] gives 2, since position
        // 2 holds 3. Stored [0, 1, 2] has no gap and gives 3, one past the last. Stored [2] gives
        // 0 at the first position.
        if(result.size() > 0) {
            for(int i = 0; i < result.size(); i++) {
                if(i != result.get(i)) {
                    mode_idx = i;
                    break;
                }
                else if(i == result.size() -1) {
                    mode_idx = result.get(i) +1;
                }
            }
        }

        return mode_idx;
    }

    /**
     * Turns the row under the cursor into a Customization by column position; the cursor must
     * already be on a row and must carry every column in CREATE_TABLE_USER order.
     */
    public Customization getRecord(Cursor cursor) {
        Customization reslut = new Customization();

        // rows with mode_idx -1 are left empty
        if(cursor.getInt(2) != -1) {

            // Index 1 is Email because index 0 is the id column; each later index is one more than
            // its position among the declared columns.
            reslut.setEmail(cursor.getString(1));
            reslut.setMode_idx(cursor.getInt(2));
            reslut.setProfile_name(cursor.getString(3));
            // The icon is read as a string, matching the capitalized string written by insert and
            // update.
            reslut.setIcon(cursor.getString(4));
            reslut.setVolume_l(cursor.getInt(5));
            reslut.setVolume_r(cursor.getInt(6));
            reslut.setVolume_bind(cursor.getInt(7));
            reslut.setNoise_reduction(cursor.getInt(8));
            reslut.setFrequency_adj_bass(cursor.getInt(9));
            reslut.setFrequency_adj_treble(cursor.getInt(10));
            reslut.setLocation_detection(cursor.getInt(11));
            // Latitude and longitude are the two DOUBLE columns, read with getDouble to keep their
            // fractional part.
            reslut.setLocation_lat(cursor.getDouble(12));
            reslut.setLocation_lng(cursor.getDouble(13));
            reslut.setRemote_mic(cursor.getInt(14));
            reslut.setBeamforming(cursor.getInt(15));
            reslut.setTested(cursor.getInt(16));
            reslut.setL_1000Hz(cursor.getInt(17));
            reslut.setL_500Hz(cursor.getInt(18));
            reslut.setL_2000Hz(cursor.getInt(19));
            reslut.setL_4000Hz(cursor.getInt(20));
            reslut.setR_1000Hz(cursor.getInt(21));
            reslut.setR_500Hz(cursor.getInt(22));
            reslut.setR_2000Hz(cursor.getInt(23));
            reslut.setR_4000Hz(cursor.getInt(24));
            reslut.setLocation_use_time(cursor.getInt(25));
            reslut.setMode_use_time(cursor.getInt(26));
            reslut.setRemote_mic_use_time(cursor.getInt(27));
            reslut.setNoise_reduction_none(cursor.getInt(28));
            reslut.setNoise_reduction_light(cursor.getInt(29));
            reslut.setNoise_reduction_medium(cursor.getInt(30));
            reslut.setNoise_reduction_height(cursor.getInt(31));
            reslut.setBeamforming_180(cursor.getInt(32));
            reslut.setBeamforming_360(cursor.getInt(33));
            reslut.setBeamforming_adaptive(cursor.getInt(34));
            // The two TEXT NOT NULL volume columns, at indexes 35 and 36, are the only string
            // values read after the icon.
            reslut.setVolume_L_1_15(cursor.getString(35));
            reslut.setVolume_R_1_15(cursor.getString(36));
            // Indexes 37 to 39 are the last three columns, CreationTime, timeInterval and
            // Duplicate, each read with getInt.
            reslut.setiCreationTime(cursor.getInt(37));
            reslut.setTimeInterval(cursor.getInt(38));
            reslut.setiDuplicateParent(cursor.getInt(39));
        }

        // Returns the filled object, or an empty one when the row's mode index is -1.
        return reslut;
    }

}
