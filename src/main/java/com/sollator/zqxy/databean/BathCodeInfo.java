/*
 * Holds a bath code, a password flag and a status, all as strings. Each one starts as "" rather
 * than null until set.
 */
package com.sollator.zqxy.databean;

public class BathCodeInfo {
	private String bathCode = "";
	private String isbathpasswd = "";
	private String status = "";
	
	public BathCodeInfo() {
	}
	
	/**
	 * The constructor overwrites the "" defaults directly, so passing null here leaves a null
	 * field.
	 */
	public BathCodeInfo(String code, String isbathpasswd, String status) {
		this.bathCode = code;
		this.isbathpasswd = isbathpasswd;
		this.status = status;
	}

	public String getBathCode() {
		return bathCode;
	}
	public void setBathCode(String bathCode) {
		this.bathCode = bathCode;
	}

	public String getIsbathpasswd() {
		return isbathpasswd;
	}

	public void setIsbathpasswd(String isbathpasswd) {
		this.isbathpasswd = isbathpasswd;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
	
	
	
}
