/*
 * Serializable pair of an int type id and a device name. With no explicit serialVersionUID, the
 * runtime derives one from the class structure.
 */
package com.sollator.zqxy.databean;

import java.io.Serializable;

public class DeciveType implements Serializable {

	private int typeid;
	private String devname;

	public DeciveType() {

	};

	public DeciveType(int typeid, String name) {

		// Calls Object's constructor, which is the same as leaving this call out.
		super();
		this.typeid = typeid;
		this.devname = name;
	}

	public int getTypeId() {
		return typeid;
	}

	public void setTypeId(int typeid) {
		this.typeid = typeid;
	}

	public String getDevName() {
		return devname;
	}

	public void setDevName(String name) {
		this.devname = name;
	}

}
