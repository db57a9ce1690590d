/*
 * Reads and writes usage-log records in the local HeadsetDataLog table and mirrors inserts and
 * successful updates to DynamoDB. The constructor takes the shared connection from
 * DBHelper.getDatabase, so every operator in the process works on one SQLiteDatabase. close()
 * closes that shared connection; a later getDatabase call opens a new one, but an operator that
 * already holds the old reference keeps it. insert and update copy the Headset fields into
 * ContentValues by column name, then pass the same object to the DynamoDBService held by Operator,
 * which must be set first. getAll queries by Email and turns each row into a Headset through
 * getRecord, which reads columns by position.
 */
package com.galdeno;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class HeadsetOperator {
    /**
     * Shared connection from DBHelper, not owned by this instance alone.
     */
    private SQLiteDatabase db;

    // 表格名稱
    public static final String TABLE_NAME = "HeadsetDataLog";

    // 編號表格欄位名稱，固定不變
    private static final String KEY_ID = "id";

    // 其它表格欄位名稱
    private static final String EMAIL_COLUMN = "Email";
    /**
     * These names must match the HeadsetDataLog columns DBHelper creates. ContentValues and the
     * query use them by name, while getRecord relies on their position. CREATE_TABLE_USER is built
     * from the same constants and lists the columns in the same order as DBHelper's statement.
     */
    private static final String TOTAL_USE_TIME_COLUMN = "TotalUseTime";
    private static final String NUMBER_OF_BOOTS_COLUMN = "NumberOfBoots";
    private static final String VOLUME_L_QUIET_COLUMN = "Volume_L_Quiet";
    private static final String VOLUME_R_QUIET_COLUMN = "Volume_R_Quiet";
    private static final String VOLUME_L_NOISY_COLUMN = "Volume_L_Noisy";
    private static final String VOLUME_R_NOISY_COLUMN = "Volume_R_Noisy";
    private static final String VOLUME_L_MUSIC_PHONE_COLUMN = "Volume_L_MusicPhone";
    private static final String VOLUME_R_MUSIC_PHONE_COLUMN = "Volume_R_MusicPhone";
    private static final String VOLUME_L_USER_COLUMN = "Volume_L_User";
    private static final String VOLUME_R_USER_COLUMN = "Volume_R_User";
    private static final String MUTE_L_DURATION_COLUMN = "Mute_L_Duration";
    private static final String MUTE_R_DURATION_COLUMN = "Mute_R_Duration";
    private static final String USE_TIME_QUIET_COLUMN = "UseTime_Quiet";
    private static final String USE_TIME_NOISY_COLUMN = "UseTime_Noisy";
    private static final String USE_TIME_MUSIC_PHONE_COLUMN = "UseTime_MusicPhone";
    private static final String USE_TIME_USER_COLUMN = "UseTime_User";
    private static final String POWER_TIME_COLUMN = "PowerTime";
    private static final String USE_TIME_IN_EAR_DETECTON_COLUMN = "UseTime_InEarDetection";
    private static final String USE_TIME_MUSIC_MIXER_COLUMN = "UseTime_MusicMixer";
    private static final String TIMEINTERVAL_COLUMN = "timeInterval";

    // 使用上面宣告的變數建立表格的SQL指令
    public static final String CREATE_TABLE_USER=
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    KEY_ID      +  " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                    EMAIL_COLUMN + " TEXT NOT NULL, " +
                    TOTAL_USE_TIME_COLUMN + " INTEGER, " +
                    NUMBER_OF_BOOTS_COLUMN + " INTEGER, " +
                    VOLUME_L_QUIET_COLUMN + " TEXT NOT NULL, " +
                    VOLUME_R_QUIET_COLUMN + " TEXT NOT NULL, " +
                    VOLUME_L_NOISY_COLUMN + " TEXT NOT NULL, " +
                    VOLUME_R_NOISY_COLUMN + " TEXT NOT NULL, " +
                    VOLUME_L_MUSIC_PHONE_COLUMN + " TEXT NOT NULL, " +
                    VOLUME_R_MUSIC_PHONE_COLUMN + " TEXT NOT NULL, " +
                    VOLUME_L_USER_COLUMN + " TEXT NOT NULL, " +
                    VOLUME_R_USER_COLUMN + " TEXT NOT NULL, " +
                    MUTE_L_DURATION_COLUMN + " INTEGER, " +
                    MUTE_R_DURATION_COLUMN + " INTEGER, " +
                    USE_TIME_QUIET_COLUMN + " INTEGER, " +
                    USE_TIME_NOISY_COLUMN + " INTEGER, " +
                    USE_TIME_MUSIC_PHONE_COLUMN + " INTEGER, " +
                    USE_TIME_USER_COLUMN + " INTEGER, " +
                    POWER_TIME_COLUMN + " INTEGER, " +
                    USE_TIME_IN_EAR_DETECTON_COLUMN + " INTEGER, " +
                    USE_TIME_MUSIC_MIXER_COLUMN + " INTEGER, " +
                    TIMEINTERVAL_COLUMN + " INTEGER);";

    // 建構子，一般的應用都不需要修改
    public HeadsetOperator(Context context) {
        // Reuses the cached connection. The first call in the process may create the file and run
        // DBHelper.onCreate.
        db = DBHelper.getDatabase(context);
    }

    // 關閉資料庫，一般的應用都不需要修改
    public void close() {
        // Closes the connection every other DBHelper user shares, not a private copy.
        db.close();
    }

    // 新增參數指定的物件
    public Headset insert(Headset headset) {
        // 建立準備新增資料的ContentValues物件
        ContentValues cv = new ContentValues();

        // 加入ContentValues物件包裝的新增資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(EMAIL_COLUMN, headset.email);
        // Each key is a column name. The ints go to INTEGER columns and the eight volume strings
        // to TEXT NOT NULL columns, so a null volume string or null email makes db.insert return
        // -1 instead of adding a row.
        cv.put(TOTAL_USE_TIME_COLUMN, headset.totalUseTime);
        cv.put(NUMBER_OF_BOOTS_COLUMN, headset.number_of_boots);
        cv.put(VOLUME_L_QUIET_COLUMN, headset.volume_l_quiet);
        cv.put(VOLUME_R_QUIET_COLUMN, headset.volume_r_quiet);
        cv.put(VOLUME_L_NOISY_COLUMN, headset.volume_l_noisy);
        cv.put(VOLUME_R_NOISY_COLUMN, headset.volume_r_noisy);
        cv.put(VOLUME_L_MUSIC_PHONE_COLUMN, headset.volume_l_music_phone);
        cv.put(VOLUME_R_MUSIC_PHONE_COLUMN, headset.volume_r_music_phone);
        cv.put(VOLUME_L_USER_COLUMN, headset.volume_l_user);
        cv.put(VOLUME_R_USER_COLUMN, headset.volume_r_user);
        cv.put(MUTE_L_DURATION_COLUMN, headset.mute_l_duration);
        cv.put(MUTE_R_DURATION_COLUMN, headset.mute_r_duration);
        cv.put(USE_TIME_QUIET_COLUMN, headset.use_time_quite);
        cv.put(USE_TIME_NOISY_COLUMN, headset.use_time_noisy);
        cv.put(USE_TIME_MUSIC_PHONE_COLUMN, headset.use_time_music_phone);
        cv.put(USE_TIME_USER_COLUMN, headset.use_time_user);
        cv.put(POWER_TIME_COLUMN, headset.power_time);
        cv.put(USE_TIME_IN_EAR_DETECTON_COLUMN, headset.use_time_in_ear_detection);
        cv.put(USE_TIME_MUSIC_MIXER_COLUMN, headset.use_time_music_mixer);
        cv.put(TIMEINTERVAL_COLUMN, headset.timeInterval);

        // 新增一筆資料並取得編號
        // 第一個參數是表格名稱
        // 第二個參數是沒有指定欄位值的預設值
        // 第三個參數是包裝新增資料的ContentValues物件
        long id = db.insert(TABLE_NAME, null, cv);

        // 設置編號
        headset.setId(id);
        // 同步到DynamoDB
        Operator.getDynamoDBService().saveDataToDynamoDB(headset);

        // By here the object carries the row id from db.insert, or -1 if the insert failed, and
        // has been sent to DynamoDB in both cases. The same instance is returned, not a copy.
        return headset;
    }

    // 修改參數指定的物件
    public boolean update(Headset headset, String email) {
        // 建立準備修改資料的ContentValues物件
        ContentValues cv = new ContentValues();

        // 加入ContentValues物件包裝的修改資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(EMAIL_COLUMN, headset.email);
        // Every column is rewritten, including Email from headset.email, while the rows are chosen
        // by the email argument. For example, update(h, "x") with h.email "y" moves all rows for
        // "x" to "y", and the remote save then targets the "y" item.
        cv.put(TOTAL_USE_TIME_COLUMN, headset.totalUseTime);
        cv.put(NUMBER_OF_BOOTS_COLUMN, headset.number_of_boots);
        cv.put(VOLUME_L_QUIET_COLUMN, headset.volume_l_quiet);
        cv.put(VOLUME_R_QUIET_COLUMN, headset.volume_r_quiet);
        cv.put(VOLUME_L_NOISY_COLUMN, headset.volume_l_noisy);
        cv.put(VOLUME_R_NOISY_COLUMN, headset.volume_r_noisy);
        cv.put(VOLUME_L_MUSIC_PHONE_COLUMN, headset.volume_l_music_phone);
        cv.put(VOLUME_R_MUSIC_PHONE_COLUMN, headset.volume_r_music_phone);
        cv.put(VOLUME_L_USER_COLUMN, headset.volume_l_user);
        cv.put(VOLUME_R_USER_COLUMN, headset.volume_r_user);
        cv.put(MUTE_L_DURATION_COLUMN, headset.mute_l_duration);
        cv.put(MUTE_R_DURATION_COLUMN, headset.mute_r_duration);
        cv.put(USE_TIME_QUIET_COLUMN, headset.use_time_quite);
        cv.put(USE_TIME_NOISY_COLUMN, headset.use_time_noisy);
        cv.put(USE_TIME_MUSIC_PHONE_COLUMN, headset.use_time_music_phone);
        cv.put(USE_TIME_USER_COLUMN, headset.use_time_user);
        cv.put(POWER_TIME_COLUMN, headset.power_time);
        cv.put(USE_TIME_IN_EAR_DETECTON_COLUMN, headset.use_time_in_ear_detection);
        cv.put(USE_TIME_MUSIC_MIXER_COLUMN, headset.use_time_music_mixer);
        cv.put(TIMEINTERVAL_COLUMN, headset.timeInterval);

        // 設定修改資料的條件為Email
        // 格式為「欄位名稱=資料」
        String where = EMAIL_COLUMN + " = ?";

        // 設置where參數{}對應的實際值
        String[] whereArgs = { email };

        // 執行修改資料並回傳修改的資料數量是否成功
        boolean result = false;
        // db.update returns the number of changed rows. Email is not unique in this table, so one
        // call can rewrite several rows. The remote save happens once per call, and only when the
        // count is above zero.
        if (db.update(TABLE_NAME, cv, where, whereArgs) > 0)
        {
            result = true;
            Operator.getDynamoDBService().saveDataToDynamoDB(headset);
        }
        return result;
    }

    // 刪除參數指定Email的資料
    public boolean delete(String email) {
        // 設定條件為Email，格式為「欄位名稱=資料」
        String where = EMAIL_COLUMN + " = ?";
        // 設置where參數{}對應的實際值
        String[] whereArgs = { email };
        // 刪除指定Email資料並回傳刪除是否成功
        return db.delete(TABLE_NAME, where, whereArgs) > 0;
    }

    // 讀取指定Email的所有資料
    public List<Headset> getAll(String email) {
        // For an email with no rows, the result is an empty list rather than null.
        List<Headset> result = new ArrayList<>();
        // A null column list returns every column in table order, which is what getRecord's fixed
        // indices expect. The email is bound through the argument array, not concatenated into the
        // SQL.
        Cursor cursor = db.query(
                // 表格名稱
                TABLE_NAME,
                // 要取出的欄位名稱
                null,

                // 查詢條件
                "Email = ? ",
                // 查詢條件值字串陣列
                new String [] {email},
                // 分組欄位
                null,
                // 分組條件
                null,
                // 排序欄位
                null,
                // 限制筆數
                null);

        // No ORDER BY is given, so rows arrive in the order SQLite returns them.
        while (cursor.moveToNext()) {
            result.add(getRecord(cursor));
        }

        // Closed only after every row has been copied into a Headset, because getRecord reads from
        // the live cursor.
        cursor.close();
        return result;
    }

    // 把Cursor目前的資料包裝為物件
    public Headset getRecord(Cursor cursor) {
        // 準備回傳結果用的物件
        Headset reslut = new Headset();

        // Indices follow the CREATE order: 0 is id, 1 is Email and so on through 21, timeInterval.
        // Index 0 is not read, so each returned Headset keeps id 0. Adding or reordering columns
        // shifts these positions.
        reslut.setEmail(cursor.getString(1));
        reslut.setTotalUseTime(cursor.getInt(2));
        reslut.setNumber_of_boots(cursor.getInt(3));
        reslut.setVolume_l_quiet(cursor.getString(4));
        reslut.setVolume_r_quiet(cursor.getString(5));
        reslut.setVolume_l_noisy(cursor.getString(6));
        reslut.setVolume_r_noisy(cursor.getString(7));
        reslut.setVolume_l_music_phone(cursor.getString(8));
        reslut.setVolume_r_music_phone(cursor.getString(9));
        reslut.setVolume_l_user(cursor.getString(10));
        reslut.setVolume_r_user(cursor.getString(11));
        reslut.setMute_l_duration(cursor.getInt(12));
        reslut.setMute_r_duration(cursor.getInt(13));
        reslut.setUse_time_quite(cursor.getInt(14));
        reslut.setUse_time_noisy(cursor.getInt(15));
        reslut.setUse_time_music_phone(cursor.getInt(16));
        reslut.setUse_time_user(cursor.getInt(17));
        reslut.setPower_time(cursor.getInt(18));
        reslut.setUse_time_in_ear_detection(cursor.getInt(19));
        reslut.setUse_time_music_mixer(cursor.getInt(20));
        reslut.setTimeInterval(cursor.getInt(21));

        // 回傳結果
        return reslut;
    }
}
