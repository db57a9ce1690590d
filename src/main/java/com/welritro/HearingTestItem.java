/*
 * Holds one hearing test record: a date string and an integer score for each of the left and right
 * ears, each set and read through plain accessors.
 */
package com.welritro;

public class HearingTestItem {
	private String date;
	private int score_l;
	private int score_r;

	public void setDate(String date){
		this.date = date;
	}

	public String getDate() {
		return date;
	}

	public void setScore_l(int score){
		this.score_l = score;
	}

	public int getScore_l() {
		return score_l;
	}

	public void setScore_r(int score){
		this.score_r = score;
	}

	public int getScore_r() {
		return score_r;
	}
}
