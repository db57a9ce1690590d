/*
 * Stores hearing self-test records in a local SQLite table, one row per test with an email, a
 * ModeIdx value, and for each ear a score, a start and end date and four text readings at 500,
 * 1000, 2000 and 4000 Hz. The constructor gets the database from DBHelper, and every method after
 * it works through that one handle until close is called. insert and updateSelfTesting write rows
 * from a SelfTesting object, and getAll reads rows back into new objects by handing each cursor
 * row to getRecord. Records are found by email, and within one email by the left-ear start date.
 * insert and a successful updateDate also pass records to the DynamoDB service obtained from
 * Operator.
 */
package com.galdeno;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class SelfTestingOperator {
    public static final String TABLE_NAME = "SelfTesting";
    private static final String KEY_ID = "id";
    private static final String EMAIL_COLUMN = "Email";
    private static final String MODEIDX_COLUMN = "ModeIdx";

    private static final String SCORE_L_COLUMN = "Score_L";
    private static final String TESTDATE_L_START_COLUMN = "TestDate_L_Start";
    private static final String TESTDATE_L_END_COLUMN = "TestDate_L_End";
    private static final String _1000HZ_L_COLUMN = "_1000Hz_L";
    private static final String _500HZ_L_COLUMN = "_500Hz_L";
    private static final String _2000HZ_L_COLUMN = "_2000Hz_L";
    private static final String _4000HZ_L_COLUMN = "_4000Hz_L";
    private static final String SCORE_R_COLUMN = "Score_R";
    private static final String TESTDATE_R_START_COLUMN = "TestDate_R_Start";
    private static final String TESTDATE_R_END_COLUMN = "TestDate_R_End";

    private static final String _1000HZ_R_COLUMN = "_1000Hz_R";
    private static final String _500HZ_R_COLUMN = "_500Hz_R";
    private static final String _2000HZ_R_COLUMN = "_2000Hz_R";
    private static final String _4000HZ_R_COLUMN = "_4000Hz_R";
    private static final String TIMEINTERVAL_COLUMN = "timeInterval";


    /**
     * Columns are created in the order getRecord reads them by index, so a new column has to go at
     * the end, or the indexes there must move with it. Because of IF NOT EXISTS, running this
     * where the table already exists keeps the old schema. Every date and frequency column is NOT
     * NULL, so those fields must hold values before a row is written.
     */
    public static final String CREATE_TABLE_USER = "CREATE TABLE IF NOT EXISTS "
            + TABLE_NAME + " ("
            + KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "

            + EMAIL_COLUMN + " TEXT NOT NULL, "
            + MODEIDX_COLUMN + " INTEGER, "

            + SCORE_L_COLUMN + " INTEGER, "
            + TESTDATE_L_START_COLUMN + " TEXT NOT NULL, "
            + TESTDATE_L_END_COLUMN + " TEXT NOT NULL, "
            + _1000HZ_L_COLUMN + " TEXT NOT NULL, "
            + _500HZ_L_COLUMN + " TEXT NOT NULL, "
            + _2000HZ_L_COLUMN + " TEXT NOT NULL, "
            + _4000HZ_L_COLUMN + " TEXT NOT NULL, "

            + SCORE_R_COLUMN + " INTEGER, "
            + TESTDATE_R_START_COLUMN + " TEXT NOT NULL, "
            + TESTDATE_R_END_COLUMN + " TEXT NOT NULL, "
            + _1000HZ_R_COLUMN + " TEXT NOT NULL, "
            + _500HZ_R_COLUMN + " TEXT NOT NULL, "
            + _2000HZ_R_COLUMN + " TEXT NOT NULL, "
            + _4000HZ_R_COLUMN + " TEXT NOT NULL, "
            + TIMEINTERVAL_COLUMN + " INTEGER);";

    /**
     * Set once by the constructor and used by every other method; close ends its use for this
     * instance.
     */
    private SQLiteDatabase db;

    public SelfTestingOperator(Context context) {
        db = DBHelper.getDatabase(context);
    }

    public void close() {
        db.close();
    }

    // 新增參數指定新增資料
    public SelfTesting insert(SelfTesting selfTesting) {

        // Every column but id is copied from the object; id is left out so that AUTOINCREMENT
        // assigns it. SQLiteDatabase.insert returns the new row id, or -1 when the row can't be
        // written, for example when a NOT NULL text field is null. Whichever value comes back is
        // stored in the object, and the object is then sent to DynamoDB and returned.
        ContentValues cv = new ContentValues();
        cv.put(EMAIL_COLUMN, selfTesting.email);
        cv.put(MODEIDX_COLUMN, selfTesting.modeIdx);

        cv.put(SCORE_L_COLUMN, selfTesting.score_l);
        cv.put(TESTDATE_L_START_COLUMN, selfTesting.test_date_l_start);
        cv.put(TESTDATE_L_END_COLUMN, selfTesting.test_date_l_end);
        cv.put(_1000HZ_L_COLUMN, selfTesting._1000hz_l);
        cv.put(_500HZ_L_COLUMN, selfTesting._500hz_l);
        cv.put(_2000HZ_L_COLUMN, selfTesting._2000hz_l);
        cv.put(_4000HZ_L_COLUMN, selfTesting._4000hz_l);
        cv.put(SCORE_R_COLUMN, selfTesting.score_r);
        cv.put(TESTDATE_R_START_COLUMN, selfTesting.test_date_r_start);
        cv.put(TESTDATE_R_END_COLUMN, selfTesting.test_date_r_end);
        cv.put(_1000HZ_R_COLUMN, selfTesting._1000hz_r);
        cv.put(_500HZ_R_COLUMN, selfTesting._500hz_r);
        cv.put(_2000HZ_R_COLUMN, selfTesting._2000hz_r);
        cv.put(_4000HZ_R_COLUMN, selfTesting._4000hz_r);
        cv.put(TIMEINTERVAL_COLUMN, selfTesting.timeInterval);


        // 新增一筆資料並取得編號
        // 第一個參數是表格名稱
        // 第二個參數是沒有指定欄位值的預設值
        // 第三個參數是包裝新增資料的ContentValues物件
        long id = db.insert(TABLE_NAME, null, cv);

        // 設置編號
        selfTesting.setId(id);
        // 同步到DynamoDB
        Operator.getDynamoDBService().saveDataToDynamoDB(selfTesting);

        // 回傳結果
        return selfTesting;
    }

    /**
     * Removes every test row stored under this email, not just one, and returns true when at least
     * one row went.
     */
    public boolean delete(String email) {
        // 沒有Email時不會符合任何資料
        if (email == null) {
            return false;
        }

        // 設定條件為Email
        String where = EMAIL_COLUMN + " = ?";
        // 刪除指定Email資料並回傳刪除是否成功
        return db.delete(TABLE_NAME, where, new String[]{email}) > 0;
    }

    /**
     * Only ModeIdx changes, and only on rows whose email and left-ear start date both equal the
     * arguments; date must match the stored text exactly.
     */
    public boolean updateDate(String email, int mode_idx, String date) {
        // 建立準備修改資料的ContentValues物件
        ContentValues cv = new ContentValues();
        // 加入ContentValues物件包裝的修改資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(MODEIDX_COLUMN, mode_idx);

        // 設定修改資料的條件為Email與左耳測試開始時間
        String where = EMAIL_COLUMN + " = ? " + " AND " + TESTDATE_L_START_COLUMN + " = ?";
        String[] whereArgs = {email, date};

        // 修改成功時同步到DynamoDB
        boolean flag;
        // A zero count means no row matched, so nothing is sent to DynamoDB and false is returned.
        flag = db.update(TABLE_NAME, cv, where, whereArgs) > 0;
        if (flag) {
            // After a change, every record read back for this email is sent, not only the updated
            // one. With three tests stored under the email and one matching date, one row is
            // changed and three records are sent.
            List<SelfTesting> list = this.getAll(email);
            for (SelfTesting tmp : list) {

                if (tmp.getEmail().compareTo(email) == 0) {
                    Operator.getDynamoDBService().saveDataToDynamoDB(tmp);
                }
            }

        }

        // 回傳修改的資料數量是否成功
        return flag;
    }

    /**
     * Every column except id is overwritten from selfTesting, so any field left unset on it
     * replaces the stored value, and the NOT NULL text fields must not be null.
     */
    public boolean updateSelfTesting(String email, SelfTesting selfTesting) {
        // 建立準備修改資料的ContentValues物件
        ContentValues cv = new ContentValues();
        // 加入ContentValues物件包裝的修改資料
        // 第一個參數是欄位名稱， 第二個參數是欄位的資料
        cv.put(EMAIL_COLUMN, selfTesting.email);
        cv.put(MODEIDX_COLUMN, selfTesting.modeIdx);

        cv.put(SCORE_L_COLUMN, selfTesting.score_l);
        cv.put(TESTDATE_L_START_COLUMN, selfTesting.test_date_l_start);
        cv.put(TESTDATE_L_END_COLUMN, selfTesting.test_date_l_end);
        cv.put(_1000HZ_L_COLUMN, selfTesting._1000hz_l);
        cv.put(_500HZ_L_COLUMN, selfTesting._500hz_l);
        cv.put(_2000HZ_L_COLUMN, selfTesting._2000hz_l);
        cv.put(_4000HZ_L_COLUMN, selfTesting._4000hz_l);

        cv.put(SCORE_R_COLUMN, selfTesting.score_r);
        cv.put(TESTDATE_R_START_COLUMN, selfTesting.test_date_r_start);
        cv.put(TESTDATE_R_END_COLUMN, selfTesting.test_date_r_end);
        cv.put(_1000HZ_R_COLUMN, selfTesting._1000hz_r);
        cv.put(_500HZ_R_COLUMN, selfTesting._500hz_r);
        cv.put(_2000HZ_R_COLUMN, selfTesting._2000hz_r);
        cv.put(_4000HZ_R_COLUMN, selfTesting._4000hz_r);
        cv.put(TIMEINTERVAL_COLUMN, selfTesting.timeInterval);

        // 設定修改資料的條件為左耳測試開始時間與Email
        String where = TESTDATE_L_START_COLUMN + " = ? " + " AND " + EMAIL_COLUMN + " = ?";
        // The row is matched by the record's left-ear start date and the given email, as
        // updateDate matches it, so other tests of the same mode stay. The email can change to
        // selfTesting.email. Unlike insert and updateDate, nothing is sent to DynamoDB here.
        String[] whereArgs = {selfTesting.getTestDate_L_Start(), email};

        // 回傳修改的資料數量是否成功
        return db.update(TABLE_NAME, cv, where, whereArgs) > 0;
    }
    // 讀取資料庫表格指定資料
    public List<SelfTesting> getAll(String email) {

        // Rows come back in whatever order the query yields, since no ORDER BY is given. An email
        // with no rows gives an empty list, not null.
        List<SelfTesting> result = new ArrayList<>();
        String selection = EMAIL_COLUMN + " = ?";
        String[] selectionArgs = new String[]{email};

        // 查詢資料庫(參數有指定Email)
        Cursor cursor = db.query(
                TABLE_NAME, null, selection, selectionArgs, null, null, null, null);

        // 讀取包裝所有資料的Cursor物件
        while (cursor.moveToNext()) {
            // getRecord reads the cursor's current row, so it may only be called after moveToNext
            // has landed on a row, as this loop does.
            result.add(getRecord(cursor));
        }

        // 關閉Cursor物件
        cursor.close();

        // 回傳結果
        return result;
    }

    // 把Cursor目前的資料包裝為物件
    public SelfTesting getRecord(Cursor cursor) {
        // 準備回傳結果用的物件
        SelfTesting reslut = new SelfTesting();

        // Fields are read by position, not by name. The query passes null for the column list, so
        // the cursor holds all 18 table columns in the order CREATE_TABLE_USER declares them, from
        // id at 0 to timeInterval at 17.
        reslut.setId(cursor.getInt(0));
        reslut.setEmail(cursor.getString(1));
        reslut.setModeIdx(cursor.getInt(2));

        reslut.setScore_L(cursor.getInt(3));
        reslut.setTestDate_L_Start(cursor.getString(4));
        reslut.setTestDate_L_End(cursor.getString(5));
        reslut.setL_1000Hz(cursor.getString(6));
        reslut.setL_500Hz(cursor.getString(7));
        reslut.setL_2000Hz(cursor.getString(8));
        reslut.setL_4000Hz(cursor.getString(9));

        // Indexes 10 to 16 mirror 3 to 9 for the right ear, seven positions later; for example,
        // the right 1000 Hz reading is at 13 where the left one is at 6.
        reslut.setScore_R(cursor.getInt(10));
        reslut.setTestDate_R_Start(cursor.getString(11));
        reslut.setTestDate_R_End(cursor.getString(12));
        reslut.setR_1000Hz(cursor.getString(13));
        reslut.setR_500Hz(cursor.getString(14));
        reslut.setR_2000Hz(cursor.getString(15));
        reslut.setR_4000Hz(cursor.getString(16));
        reslut.setTimeInterval(cursor.getInt(17));

        // 回傳結果
        return reslut;
    }


}
