/*
 * Plain data holder for one mode row, with a getter and setter per field; the adapter reads its
 * name, image, tested and location values.
 */
package com.welritro;

public class ModesModeItem {
	private int modeIdx;
	private String name;
	private int imageId;
	private int imageId_select;
	/**
	 * tested and location are compared against 1 by the adapter, with 1 meaning set.
	 */
	private int tested;
	private int location;
	
	public void setModeIdx(int modeIdx) {
		this.modeIdx = modeIdx;
	}
	
	public int getModeIdx() {
		return modeIdx;
	}
	
	public void setImageId(int imageId) {
		this.imageId = imageId;
	}
	
	public int getImageId() {
		return this.imageId;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void setImageId_select(int imageId_select) {
		this.imageId_select = imageId_select;
	}
	
	public int getImageId_select() {
		return imageId_select;
	}
	
	public void setTested(int tested) {
		this.tested = tested;
	}
	
	public int getTested() {
		return tested;
	}
	
	public void setLocation(int location) {
		this.location = location;
	}
	
	public int getLocation() {
		return location;
	}
}
