package com.galdeno;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 *
 * 建立DB, 有增加欄位時, 需要修改VERSION號
 *
 *
 *               onUpgrade 為資料升級模式
 *
 *
 */

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Process-wide connection returned by getDatabase. If any holder closes it, isOpen turns false
     * and the next getDatabase call builds a fresh helper and opens a new connection.
     */
    private static SQLiteDatabase database;

	// 資料庫名稱
	public static final String DATABASE_NAME = "sqlite3.db";
	// 資料庫版本，資料結構改變的時候要更改這個數字，通常是加一
	public static final int VERSION = 1;
	/**
	 * Expected column counts. Each equals the number of columns in the matching CREATE statement
	 * below; for example, UserTable has 14, from id through AccountTimeInterval, and
	 * HeadsetDataLog has 22.
	 */
	int UserTablecolumn = 14;
	int Customizationcolumn = 40;
	int SelfTestingcolumn = 18;
	int HeadsetDataLogcolumn = 22;

	// 建構子
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * Static, so callers need no helper instance; the context is used only when a new helper has
	 * to be built.
	 */
	public static SQLiteDatabase getDatabase(Context context) {
        if (database == null || !database.isOpen()) {
            // getWritableDatabase creates the file if needed, runs onCreate for a new file and
            // runs onUpgrade when the file's stored version is below VERSION, all before
            // returning.
            database = new DBHelper(context, DATABASE_NAME,
                    null, VERSION).getWritableDatabase();
        }
        return database;
    }

	// 當資料庫正在被建立的時候需要執行的動作，初始化資料表也是在這裡進行
	@Override
	public void onCreate(SQLiteDatabase db) {
        // Within onCreate none of the tables exists yet, so each count check returns 0 and each
        // CREATE statement runs.
        createUserTable(db);
        createCustomizationTable(db);
        createSelfTestingTable(db);
        createHeadsetDataLogTable(db);
	}

	// 當資料庫需要更新的時候執行的動作
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

    private int getTableColumn(SQLiteDatabase db,String tableName)
    {
        int cnt = 0;
        String sql;
        sql = "PRAGMA table_info(" + tableName + ")";
        Cursor mcursor = db.rawQuery(sql, null);
        // The loop adds one per row without moving the cursor, so cnt ends equal to getCount().
        for (int i = 0; i < mcursor.getCount(); i++) {
            cnt++;
        }
        mcursor.close();
        return cnt;
    }

    private void updateTableForUserTable(SQLiteDatabase db)
    {

    }

    private void updateTableForCustomization(SQLiteDatabase db)
    {

    }

    private void updateTableForSelfTesting(SQLiteDatabase db)
    {

    }

    private void updateTableForHeadsetDataLog(SQLiteDatabase db)
    {

    }

    private void createUserTable(SQLiteDatabase db)
    {
        int cnt = 0;
        // 取得table有幾個column
        cnt = getTableColumn(db, "UserTable");
        if (cnt == 0) {
            // IF NOT EXISTS makes the statement a no-op when the table is already there. Email is
            // UNIQUE only in this table, so a second row with the same Email is rejected.
            db.execSQL("CREATE TABLE IF NOT EXISTS UserTable (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Email TEXT NOT NULL UNIQUE, Password TEXT NOT NULL, Birthday TEXT NOT NULL, Gender INTEGER, Age INTEGER, Occupation INTEGER, Environment INTEGER, Language INTEGER, In_ear_detection INTEGER, Music_mixer INTEGER, Mac_address TEXT NOT NULL, timeInterval INTEGER, AccountTimeInterval INTEGER);");
        } else {
            // For UserTable the hook runs when the table has fewer columns than expected; for
            // example, an existing 12-column table gives 12 < 14.
            if (cnt < UserTablecolumn ) {
                updateTableForUserTable(db);
            }
        }
    }

    private void createCustomizationTable(SQLiteDatabase db)
    {
        int cnt = 0;
        // 取得table有幾個column
        cnt = getTableColumn(db, "Customization");
        if (cnt == 0) {
            db.execSQL("CREATE TABLE IF NOT EXISTS Customization (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Email TEXT NOT NULL, ModeIdx INTEGER, ProfileName TEXT NOT NULL, Icon INTEGER, Volume_L INTEGER, Volume_R INTEGER, Volume_bind INTEGER, Noise_reduction INTEGER, Frequency_adj_bass INTEGER, Frequency_adj_treble INTEGER, Location_detection INTEGER, Location_lat DOUBLE, Location_lng DOUBLE, Remote_mic INTEGER, Beamforming INTEGER, Tested INTEGER, L_1000Hz INTEGER, L_500Hz INTEGER, L_2000Hz INTEGER, L_4000Hz INTEGER, R_1000Hz INTEGER, R_500Hz INTEGER, R_2000Hz INTEGER, R_4000Hz INTEGER, Location_use_time INTEGER, Mode_use_time INTEGER, Remote_mic_use_time INTEGER, Noise_reduction_none INTEGER, Noise_reduction_light INTEGER, Noise_reduction_medium INTEGER, Noise_reduction_height INTEGER, Beamforming_180 INTEGER, Beamforming_360 INTEGER, Beamforming_adaptive INTEGER, Volume_L_1_15 TEXT NOT NULL, Volume_R_1_15 TEXT NOT NULL, CreationTime INTEGER, timeInterval INTEGER, Duplicate INTEGER);");
        } else {
            // For this table the hook runs when the count equals Customizationcolumn, that is,
            // when all 40 columns are already present.
            if (cnt == Customizationcolumn  ) {
                updateTableForCustomization(db);
            }
        }
    }

    private void createSelfTestingTable(SQLiteDatabase db)
    {
        int cnt = 0;
        // 取得table有幾個column
        cnt = getTableColumn(db, "SelfTesting");
        if (cnt == 0) {
            db.execSQL("CREATE TABLE IF NOT EXISTS SelfTesting (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Email TEXT NOT NULL, ModeIdx INTEGER, Score_L INTEGER, TestDate_L_Start TEXT NOT NULL, TestDate_L_End TEXT NOT NULL, _1000Hz_L TEXT NOT NULL, _500Hz_L TEXT NOT NULL, _2000Hz_L TEXT NOT NULL, _4000Hz_L TEXT NOT NULL, Score_R INTEGER, TestDate_R_Start TEXT NOT NULL, TestDate_R_End TEXT NOT NULL, _1000Hz_R TEXT NOT NULL, _500Hz_R TEXT NOT NULL, _2000Hz_R TEXT NOT NULL, _4000Hz_R TEXT NOT NULL, timeInterval INTEGER);");
        } else {
            if (cnt == SelfTestingcolumn) {
                updateTableForSelfTesting(db);
            }
        }
    }

    private void createHeadsetDataLogTable(SQLiteDatabase db)
    {
        int cnt = 0;
        // 取得table有幾個column
        cnt = getTableColumn(db, "HeadsetDataLog");
        if (cnt == 0) {
            // These 22 columns, in this order, are the positions that HeadsetOperator.getRecord
            // reads by index.
            db.execSQL("CREATE TABLE IF NOT EXISTS HeadsetDataLog (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, Email TEXT NOT NULL, TotalUseTime INTEGER, NumberOfBoots INTEGER, Volume_L_Quiet TEXT NOT NULL, Volume_R_Quiet TEXT NOT NULL, Volume_L_Noisy TEXT NOT NULL, Volume_R_Noisy TEXT NOT NULL, Volume_L_MusicPhone TEXT NOT NULL, Volume_R_MusicPhone TEXT NOT NULL, Volume_L_User TEXT NOT NULL, Volume_R_User TEXT NOT NULL, Mute_L_Duration INTEGER, Mute_R_Duration INTEGER, UseTime_Quiet INTEGER, UseTime_Noisy INTEGER, UseTime_MusicPhone INTEGER, UseTime_User INTEGER, PowerTime INTEGER, UseTime_InEarDetection INTEGER, UseTime_MusicMixer INTEGER, timeInterval INTEGER);");
        } else {
            if (cnt == HeadsetDataLogcolumn ) {
                updateTableForHeadsetDataLog(db);
            }
        }
    }
}
