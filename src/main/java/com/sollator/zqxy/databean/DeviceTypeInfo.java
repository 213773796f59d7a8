/*
 * Mutable pair of a numeric device type id and its name. Unlike DeciveType, it does not implement
 * Serializable.
 */
package com.sollator.zqxy.databean;

/**
 * 设备类型描述信息
 */
public class DeviceTypeInfo {
	
	private int devTypeID;//设备类型
	private String devTypeName;//设备类型名称
	
	public int getDevTypeID() {
		return devTypeID;
	}
	public void setDevTypeID(int devTypeID) {
		this.devTypeID = devTypeID;
	}
	public String getDevTypeName() {
		return devTypeName;
	}
	public void setDevTypeName(String devTypeName) {
		this.devTypeName = devTypeName;
	}
	
	
}
