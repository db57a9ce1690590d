/*
 * Keeps the local SQLite copy of user records and mirrors each successful write to DynamoDB. The
 * constructor takes its database from DBHelper. insert and every update method write a row matched
 * by e-mail, and pass a Person to Operator.getDynamoDBService().saveDataToDynamoDB only when
 * SQLite reports a row written. Every update method except updateForSetting reloads the whole
 * table through getAll, so the mirrored Person carries all columns and not only the changed ones.
 * getRecord reads cursor columns by position, which ties it to the column order in
 * CREATE_TABLE_USER.
 */
package com.galdeno;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velveza.ald1704.ProfileInfo;

import java.util.ArrayList;
import java.util.List;

public class PersonOperator  {
	/**
	 * Same name as the DynamoDB table declared on Person, so the local and cloud copies share a
	 * table name.
	 */
	public static final String TABLE_NAME = "UserTable";
	private static final String KEY_ID = "id";
	private static final String EMAIL_COLUMN = "Email";
	private static final String PASSWORD_COLUMN = "Password";
	private static final String BIRTHDAY_COLUMN = "Birthday";
	private static final String GENDER_COLUMN = "Gender";
	private static final String AGE_COLUMN = "Age";
	private static final String OCCUPATION_COLUMN = "Occupation";
	private static final String ENVIRONMENT_COLUMN = "Environment";
	private static final String LANGUAGE_COLUMN = "Language";
	private static final String IN_EAR_DETECTION_COLUMN = "In_ear_detection";
	private static final String MUSIC_MIXER_COLUMN = "Music_mixer";
	private static final String MAC_ADDRESS_COLUMN = "Mac_address";
	private static final String TIMEINTERVAL_COLUMN = "timeInterval";
    /**
     * The SQLite column is capitalised here, while the DynamoDB attribute on Person is
     * "accountTimeInterval".
     */
    private static final String ACCOUNT_TIMEINTERVAL_COLUMN = "AccountTimeInterval";
	/**
	 * Column order fixes the indexes getRecord reads: id 0, Email 1, Password 2, Birthday 3, and
	 * so on up to AccountTimeInterval 13. Adding or reordering a column needs the same change
	 * there. Because of IF NOT EXISTS, an existing table keeps whatever schema it already has.
	 */
	public static final String CREATE_TABLE_USER = "CREATE TABLE IF NOT EXISTS "
			+ TABLE_NAME + " ("
			+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
			+ EMAIL_COLUMN + " TEXT NOT NULL UNIQUE, "
			+ PASSWORD_COLUMN + " TEXT NOT NULL, "
			+ BIRTHDAY_COLUMN + " TEXT NOT NULL, "
			+ GENDER_COLUMN + " INTEGER, "
			+ AGE_COLUMN  + " INTEGER, "
			+ OCCUPATION_COLUMN + " INTEGER, "
			+ ENVIRONMENT_COLUMN + " INTEGER, "
			+ LANGUAGE_COLUMN + " INTEGER, "
			+ IN_EAR_DETECTION_COLUMN + " INTEGER, "
			+ MUSIC_MIXER_COLUMN + " INTEGER, "
			+ MAC_ADDRESS_COLUMN + " TEXT NOT NULL, "
			+ TIMEINTERVAL_COLUMN + " INTEGER, "
            + ACCOUNT_TIMEINTERVAL_COLUMN + " INTEGER" +
			");";
	/**
	 * Handle obtained from DBHelper. Calling close() closes it, after which the query and update
	 * methods here have no open database to use.
	 */
	private SQLiteDatabase db;

	public PersonOperator(Context context) {
		db = DBHelper.getDatabase(context);
	}

	public void close() {
		db.close();
	}

	/**
	 * Copies every field except id into the row, because AUTOINCREMENT assigns the id, which is
	 * then written back. A duplicate e-mail, or a null Email, Password or Birthday, breaks a
	 * UNIQUE or NOT NULL constraint. In that case db.insert returns -1, the Person comes back with
	 * id -1, and nothing is mirrored. The caller's object is changed and returned, not copied.
	 */
	public Person insert(Person in_person) {
		ContentValues cv = new ContentValues();
		cv.put(EMAIL_COLUMN, in_person.email);
		cv.put(BIRTHDAY_COLUMN, in_person.birthday);
		cv.put(GENDER_COLUMN,  in_person.gender);
		cv.put(AGE_COLUMN,  in_person.age);
		cv.put(OCCUPATION_COLUMN,  in_person.occupation);
		cv.put(ENVIRONMENT_COLUMN,  in_person.environment);
		cv.put(LANGUAGE_COLUMN,  in_person.language);
		cv.put(IN_EAR_DETECTION_COLUMN,  in_person.in_ear_detection);
		cv.put(MUSIC_MIXER_COLUMN,  in_person.music_mixer);
		cv.put(PASSWORD_COLUMN,  in_person.password);
		// The null MAC address is replaced on the caller's object too, so the returned Person and
		// the mirrored copy both read "nil".
		if (in_person.mac_address == null) {
			in_person.mac_address = new String("nil");
		}
		cv.put(MAC_ADDRESS_COLUMN,  in_person.mac_address);
		cv.put(TIMEINTERVAL_COLUMN, in_person.timeInterval);
        cv.put(ACCOUNT_TIMEINTERVAL_COLUMN, in_person.accountTimeInterval);
		long id = db.insert(TABLE_NAME, null, cv);
		in_person.setId(id);

		if (id != -1)
			Operator.getDynamoDBService().saveDataToDynamoDB(in_person);

		return in_person;

	}

	/**
	 * Writes only birthday, gender, age, occupation, environment and timeInterval for the row with
	 * the profile's e-mail, and every other column keeps its value. After a successful write,
	 * getAll reloads all rows and the one whose e-mail is exactly equal (compareTo == 0) is
	 * mirrored as the full merged record.
	 */
	public boolean update(ProfileInfo in_profileInfo) {
		ContentValues cv = new ContentValues();
		cv.put(BIRTHDAY_COLUMN, in_profileInfo.strBirthday);
		cv.put(GENDER_COLUMN, in_profileInfo.iGender);
		cv.put(AGE_COLUMN, in_profileInfo.iAge);
		cv.put(OCCUPATION_COLUMN, in_profileInfo.iOccupation);
		cv.put(ENVIRONMENT_COLUMN, in_profileInfo.iEnvironment);
		cv.put(TIMEINTERVAL_COLUMN, in_profileInfo.timeInterval);

		String where = EMAIL_COLUMN + " = ?";

		String[] where_args = {in_profileInfo.strEmail};

		boolean result = false;
		// db.update returns the number of rows changed. A result of 0 means no row has this
		// e-mail, so the method returns false and nothing is mirrored.
		if (db.update(TABLE_NAME, cv, where, where_args) > 0) {
			result = true;
			List<Person> personList = this.getAll();
			for(Person i : personList){
				if(i.getEmail().compareTo(in_profileInfo.strEmail)==0){
					Operator.getDynamoDBService().saveDataToDynamoDB(i);
				}
			}
		}
		return result;
	}

	/**
	 * Writes language, in-ear detection, music mixer and timeInterval. Unlike the other updates,
	 * it mirrors the passed-in Person as it is rather than a reloaded row, so any field the caller
	 * left unset is sent to the cloud in that state.
	 */
	public boolean updateForSetting(Person person) {
		ContentValues cv = new ContentValues();
		cv.put(LANGUAGE_COLUMN,person.language);
		cv.put(IN_EAR_DETECTION_COLUMN,person.in_ear_detection);
		cv.put(MUSIC_MIXER_COLUMN,person.music_mixer);
		cv.put(TIMEINTERVAL_COLUMN,person.timeInterval);
		String where = EMAIL_COLUMN + " = ?";

		String[] where_args = {person.getEmail()};

		boolean result = false;
		if (db.update(TABLE_NAME, cv, where, where_args) > 0) {
			result = true;

			Operator.getDynamoDBService().saveDataToDynamoDB(person);
		}
		return result;
	}
	/**
	 * Writes language and timeInterval together. For example, updateForLanguage(e, 2, 30) sets
	 * Language to 2 and timeInterval to 30, then mirrors the reloaded row.
	 */
	public boolean updateForLanguage(String in_Email,int in_Language,int timeInterval) {
		ContentValues cv = new ContentValues();
		cv.put(LANGUAGE_COLUMN,in_Language);
		cv.put(TIMEINTERVAL_COLUMN, timeInterval);
		String where = EMAIL_COLUMN + " = ?";

		String[] where_args = {in_Email};

		boolean result = false;
		if (db.update(TABLE_NAME, cv, where, where_args) > 0) {
			result = true;
			List<Person> personList = this.getAll();
			for(Person i : personList){
				if(i.getEmail().compareTo(in_Email)==0){
					Operator.getDynamoDBService().saveDataToDynamoDB(i);
				}
			}
		}
		return result;
	}
	/**
	 * The argument order here is MAC address first and e-mail second, unlike the other methods,
	 * which take the e-mail first.
	 */
	public boolean updateForMacAddress(String in_macAddress,String in_Email) {
		ContentValues cv = new ContentValues();
		cv.put(MAC_ADDRESS_COLUMN,in_macAddress);
		String where = EMAIL_COLUMN + " = ?";

		String[] where_args = {in_Email};

		boolean result = false;
		if (db.update(TABLE_NAME, cv, where, where_args) > 0) {
			result = true;
			List<Person> personList = this.getAll();
			for(Person i : personList){
				if(i.getEmail().compareTo(in_Email)==0){
					Operator.getDynamoDBService().saveDataToDynamoDB(i);
				}
			}
		}
		return result;
	}
    /**
     * Also rewrites AccountTimeInterval, so this method always changes the password and that value
     * together.
     */
    public boolean updateForPassword(String in_email, String in_password, int in_AccountTimeInterval) {
        ContentValues cv = new ContentValues();
        cv.put(PASSWORD_COLUMN,in_password);
        cv.put(ACCOUNT_TIMEINTERVAL_COLUMN, in_AccountTimeInterval);
        String where = EMAIL_COLUMN + " = ?";

        String[] where_args = {in_email};

        boolean result = false;
        if (db.update(TABLE_NAME, cv, where, where_args) > 0) {
            result = true;
            List<Person> personList = this.getAll();
            for(Person i : personList){
                if(i.getEmail().compareTo(in_email)==0){
                    Operator.getDynamoDBService().saveDataToDynamoDB(i);
                }
            }
        }
        return result;
    }
	/**
	 * Removes only the local row and makes no DynamoDB call. Returns false when no row has this
	 * e-mail.
	 */
	public boolean delete(String in_email) {
		String where = EMAIL_COLUMN + " = ?";

		String[] where_args = {in_email};

		return db.delete(TABLE_NAME, where, where_args) > 0;
	}

	/**
	 * Passing null as the column list selects every column in table order, which getRecord relies
	 * on.
	 */
	public List<Person> getAll() {
		List<Person> result = new ArrayList<>();

		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null, null);

		while (cursor.moveToNext()) {
			result.add(getRecord(cursor));
		}
		cursor.close();

		return result;
	}

	/**
	 * Matches e-mail and password exactly. With no match, the fresh Person (id -1, null fields) is
	 * returned, never null. The loop keeps the last row, though the UNIQUE e-mail allows at most
	 * one.
	 */
	public Person getPerson(String in_email, String in_password){
		Person person = new Person();
		String where = EMAIL_COLUMN + " = ? AND " + PASSWORD_COLUMN + " = ?";
		String[] args = {in_email, in_password};
		Cursor c = db.query(TABLE_NAME, null, where, args, null, null, null);
		while(c.moveToNext()){
			person = getRecord(c);
		}
		c.close();
		return person;
	}
	/**
	 * Returns -1 when no row has this e-mail. The projection puts the id at index 0, which
	 * getInt(0) reads.
	 */
	public int getId(String in_email){
		int id = -1;
		String where = EMAIL_COLUMN + " = ?";
		String[] args = {in_email};
		Cursor c = db.query(TABLE_NAME, new String[] {KEY_ID, EMAIL_COLUMN}, where, args, null, null, null);
		while(c.moveToNext()){
			id = c.getInt(0);
		}
		c.close();
		return id;
	}
	/**
	 * The cursor must already sit on a row and carry all fourteen columns in CREATE_TABLE_USER
	 * order, as the null projections in getAll and getPerson provide. A null MAC address value is
	 * stored as "nil" through setMac_address.
	 */
	public Person getRecord(Cursor cursor) {
		Person reslut = new Person();

		reslut.setId(cursor.getInt(0));
		reslut.setEmail(cursor.getString(1));
		reslut.setPassword(cursor.getString(2));
		reslut.setBirthday(cursor.getString(3));
		reslut.setGender(cursor.getInt(4));
		reslut.setAge(cursor.getInt(5));
		reslut.setOccupation(cursor.getInt(6));
		reslut.setEnvironment(cursor.getInt(7));
		reslut.setLanguage(cursor.getInt(8));
		reslut.setIn_ear_detection(cursor.getInt(9));
		reslut.setMusic_mixer(cursor.getInt(10));
		reslut.setMac_address(cursor.getString(11));
		reslut.setTimeInterval(cursor.getInt(12));
		reslut.setAccountTimeInterval(cursor.getInt(13));
		return reslut;
	}

}
