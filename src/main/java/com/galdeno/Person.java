/*
 * Holds one user's account and device settings as a bean used by two stores. PersonOperator fills
 * the package-visible fields and setters for the local SQLite table. The DynamoDB mapper
 * annotations on the getters map the same bean to a cloud table with the same name. The e-mail is
 * the cloud hash key, and the numeric id is only the local row id, which the mapper ignores. The
 * MAC address getter never returns null, because both the getter and the setter substitute "nil".
 */
package com.galdeno;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIgnore;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.io.Serializable;

@DynamoDBTable(tableName = "UserTable")
public class Person implements Serializable{
	/**
	 * Local SQLite row id. It is -1 when the object has not been stored, or when db.insert
	 * reported a failure by returning -1.
	 */
	long id;
	String email;
	String birthday;
	int gender;
	int age;
	int occupation;
	int environment;
	int language;
	int in_ear_detection;
	int music_mixer;
	/**
	 * Both accessors and PersonOperator.insert replace null with "nil", because the local
	 * Mac_address column is TEXT NOT NULL.
	 */
	String mac_address;
	String password;

	/**
	 * PersonOperator writes timeInterval in its profile, setting and language updates, and changes
	 * accountTimeInterval only together with the password. Their units are not defined here.
	 */
	int timeInterval;
	int accountTimeInterval;

	/**
	 * Every other field stays at the Java default (null or 0), so a Person returned by a failed
	 * lookup can be recognised by id -1.
	 */
	public Person() {
		this.id = -1;
	}
	public Person(long id, String email, String birthday, int gender, int age, int occupation, int environment,int language, int in_ear_detection, int music_mixer, String mac_address, String password, int timeInterval, int accountTimeInterval) {
		this.id = id;
		this.email = email;
		this.birthday = birthday;
		this.gender = gender;
		this.age = age;
		this.occupation = occupation;
		this.environment = environment;
		this.language = language;
		this.in_ear_detection = in_ear_detection;
		this.music_mixer = music_mixer;
		this.mac_address = mac_address;
		this.password = password;

		this.timeInterval = timeInterval;
		this.accountTimeInterval = accountTimeInterval;
	}

	/**
	 * The DynamoDB mapper ignores this getter, so the row id never reaches the cloud item. The
	 * setters carry no annotations because the mapper takes them from the getters.
	 */
	@DynamoDBIgnore
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	/**
	 * Email is both an attribute and the hash key, so two Persons with the same e-mail map to the
	 * same cloud item. Locally the column is UNIQUE as well.
	 */
	@DynamoDBAttribute(attributeName = "Email")
	@DynamoDBHashKey(attributeName="Email")
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	@DynamoDBAttribute(attributeName = "Birthday")
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	@DynamoDBAttribute(attributeName = "Gender")
	public int getGender() {
		return gender;
	}
	public void setGender(int gender) {
		this.gender = gender;
	}
	@DynamoDBAttribute(attributeName = "Age")
	public int getAge() {
		return age;
	}
	public void setAge(int age) {
		this.age = age;
	}

	@DynamoDBAttribute(attributeName = "Occupation")
	public int getOccupation() {
		return occupation;
	}
	public void setOccupation(int occupation) {
		this.occupation = occupation;
	}
	@DynamoDBAttribute(attributeName = "Environment")
	public int getEnvironment() {
		return environment;
	}
	public void setEnvironment(int environment) {
		this.environment = environment;
	}

	@DynamoDBAttribute(attributeName = "Language")
	public int getLanguage() {
		return language;
	}
	public void setLanguage(int language) {
		this.language = language;
	}

	@DynamoDBAttribute(attributeName = "In_ear_detection")
	public int getIn_ear_detection() {
		return in_ear_detection;
	}
	public void setIn_ear_detection(int in_ear_detection) {
		this.in_ear_detection = in_ear_detection;
	}
	@DynamoDBAttribute(attributeName = "Music_mixer")
	public int getMusic_mixer() {
		return music_mixer;
	}
	public void setMusic_mixer(int music_mixer) {
		this.music_mixer = music_mixer;
	}

	@DynamoDBAttribute(attributeName = "Mac_address")
	public String getMac_address() {
		// Replacing null here changes the object itself, so just reading the value before a save
		// also fixes the field to "nil".
		if(this.mac_address == null){
			this.mac_address =  new String("nil");
		}
		return mac_address;
	}
	public void setMac_address(String mac_address) {
		this.mac_address = (mac_address == null)? (new String("nil")):mac_address;
	}
	@DynamoDBAttribute(attributeName = "Password")
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}


	@DynamoDBAttribute(attributeName = "timeInterval")
	public int getTimeInterval() {
		return timeInterval;
	}
	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	@DynamoDBAttribute(attributeName = "accountTimeInterval")
	public int getAccountTimeInterval() {
		return accountTimeInterval;
	}
	public void setAccountTimeInterval(int accountTimeInterval) {
		this.accountTimeInterval = accountTimeInterval;
	}

}
