/*
 * Holds one grid mode: a name, three image resource ids for the normal, selected and shown states,
 * and two ints called tested and location. Each field has its own setter and getter, with no
 * checks.
 */
package com.welritro;

public class GridViewModeItem {
	private String name;
	private int imageId;
	private int imageId_select;
	private int imageId_show;
	private int tested;
	private int location;
	
	public void setImageId(int imageId) {
		this.imageId = imageId;
	}

	public int getImageId() {
		return imageId;
	}

	/**
	 * The parameter is called imageId, but it sets the selected-state image.
	 */
	public void setImageId_select(int imageId) {
		this.imageId_select = imageId;
	}

	public int getImageId_select() {
		return imageId_select;
	}
	
	public void setImageId_show(int imageId) {
		this.imageId_show = imageId;
	}

	public int getImageId_show() {
		return imageId_show;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The value is stored as passed; any int is accepted.
	 */
	public void setTested(int test) {
		this.tested = test;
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
