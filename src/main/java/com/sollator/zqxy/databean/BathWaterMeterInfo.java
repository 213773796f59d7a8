/*
 * Mutable holder for a water meter's int number, int status and name. The ints default to 0 and
 * the name to null.
 */
package com.sollator.zqxy.databean;

public class BathWaterMeterInfo {

	private int status;
	private int waterMater;
	private String waterName;
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public int getWaterMater() {
		return waterMater;
	}
	public void setWaterMater(int waterMater) {
		this.waterMater = waterMater;
	}
	public String getWaterName() {
		return waterName;
	}
	public void setWaterName(String waterName) {
		this.waterName = waterName;
	}
	
	
}
