/*
 * Mutable record of one transaction: date, consume type, mark, phone, remaining balance,
 * description, area, operator and several money, count and flag values. The getters and setters
 * only store and return values, with no checks or conversion.
 */
package com.sollator.zqxy.databean;

public class BillInfoBean {

	/**
	 * The deal time is kept as unparsed text, so any ordering by date needs parsing by the caller.
	 */
	private String DealDT;
	private String ConsumeType;
	private String DealMark;
	private String TelPhone;
	/**
	 * The post-deal balance is a String while the other amounts are doubles, so callers must parse
	 * it before doing any arithmetic.
	 */
	private String Aftermonery;
	private String Description;
	private int UpState;
	private int UseCount;
	/**
	 * Amounts are binary doubles, so sums can drift. For example 0.1 + 0.2 gives
	 * 0.30000000000000004, so round before display or comparison.
	 */
	private double PerMoney;

	/**
	 * DealMoney and XFmoney are declared together and both start at 0.0.
	 */
	private double DealMoney, XFmoney;
	private double UpLeadMoney;
	private double UpMoney;
	private double zSong;
	/**
	 * zStag is an int, while its neighbour zSong is a double.
	 */
	private int zStag;
	private String areaname;
	private int creditMark;
	private String opName;

	/**
	 * 操作人员
	 */
	public String getOpName() {
		return opName;
	}

	public void setOpName(String opName) {
		this.opName = opName;
	}

	public int getCreditMark() {
		return creditMark;
	}

	public void setCreditMark(int creditMark) {
		this.creditMark = creditMark;
	}

	public String getAreaname() {
		return areaname;
	}

	public void setAreaname(String areaname) {
		this.areaname = areaname;
	}

	public int getzStag() {
		return zStag;
	}

	public void setzStag(int zStag) {
		this.zStag = zStag;
	}

	public double getzSong() {
		return zSong;
	}

	public void setzSong(double zSong) {
		this.zSong = zSong;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public void setUpLeadMoney(double upLeadMoney) {
		UpLeadMoney = upLeadMoney;
	}

	public void setUpMoney(double upMoney) {
		UpMoney = upMoney;
	}

	public void setConsumeType(String consumeType) {
		ConsumeType = consumeType;
	}

	public void setUseCount(int useCount) {
		UseCount = useCount;
	}

	public void setDealMark(String dealMark) {
		DealMark = dealMark;
	}

	public void setTelPhone(String telPhone) {
		TelPhone = telPhone;
	}

	public void setDealMoney(double dealMoney) {
		DealMoney = dealMoney;
	}

	public void setXFmoney(double xFmoney) {
		XFmoney = xFmoney;
	}

	public void setDealDT(String dealDT) {
		DealDT = dealDT;
	}

	public void setPerMoney(double perMoney) {
		PerMoney = perMoney;
	}

	public void setUpState(int upState) {
		UpState = upState;
	}

	public void setAftermonery(String aftermonery) {
		Aftermonery = aftermonery;
	}

	public double getUpLeadMoney() {
		return UpLeadMoney;
	}

	public double getUpMoney() {
		return UpMoney;
	}

	public String getConsumeType() {
		return ConsumeType;
	}

	public int getUseCount() {
		return UseCount;
	}

	public String getDealMark() {
		return DealMark;
	}

	public String getTelPhone() {
		return TelPhone;
	}

	public double getDealMoney() {
		return DealMoney;
	}

	public double getXFmoney() {
		return XFmoney;
	}

	public String getDealDT() {
		return DealDT;
	}

	public double getPerMoney() {
		return PerMoney;
	}

	public int getUpState() {
		return UpState;
	}

	public String getAftermonery() {
		return Aftermonery;
	}
}
