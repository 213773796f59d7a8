/*
 * Serializable area record holding an id, a mark, a name and a device id and name. Every field is
 * public and mutable.
 */
package com.sollator.zqxy.databean;

import java.io.Serializable;

public class AreaInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	public int AreaID;
	public int AreaMark;//区域标记
	public String AreaName;
	public String devId;
	public String devName;

	public AreaInfo() {

	}

	/**
	 * The mark comes before the id in the argument order.
	 */
	public AreaInfo(int areaMark, int areaID, String areaName) {
		this.AreaID = areaID;
		this.AreaMark = areaMark;
		this.AreaName = areaName;
	}
	
	/**
	 * Delegates to Object.toString, so the output is the class name and hash code, not the field
	 * values.
	 */
	@Override
	public String toString() {

		return super.toString();
	}
}
