/*
 * Holds an int type code and a payment success flag. types starts at 0 and successPay at false
 * until set.
 */
package com.sollator.zqxy.databean;

public class WxJsonBean {

	private int types;
	private boolean successPay;
	public void setSuccessPay(boolean successPay) {
		this.successPay = successPay;
	}
	public void setTypes(int types) {
		this.types = types;
	}
	public boolean isSuccessPay() {
		return successPay;
	}
	public int getTypes() {
		return types;
	}
	
}
