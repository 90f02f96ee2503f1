/*
 * Maps one outlet's details JSON to strings: three phone numbers, fax, website and one hours
 * string per weekday. Gson finds the day fields under capitalised keys through @SerializedName.
 * The other fields use their own names, and every field starts as "".
 */
package com.galvadex.cex.model;

import com.google.gson.annotations.SerializedName;

/**
 * An outlet's ExtraInfo JSON read with Gson: phones, fax and website, and the hours under the day
 * keys (Monday..Sunday) the outlet screen also reads from that JSON.
 */
public class OutletDetails {
	private String phone = "";
	private String phone2 = "";
	private String phone3 = "";
	private String fax = "";
	private String website = "";
	@SerializedName("Monday")
	private String monday = "";
	@SerializedName("Tuesday")
	private String tuesday = "";
	@SerializedName("Wednesday")
	private String wednesday = "";
	@SerializedName("Thursday")
	private String thursday = "";
	@SerializedName("Friday")
	private String friday = "";
	@SerializedName("Saturday")
	private String saturday = "";
	@SerializedName("Sunday")
	private String sunday = "";

	public String getPhone(){return phone;}
	public void setPhone(String value){phone = value;}

	/**
	 * phone2, phone3 and website have getters but no setters.
	 */
	public String getPhone2(){return phone2;}
	public String getPhone3(){return phone3;}

	public String getFax(){return fax;}
	public void setFax(String value){fax = value;}

	public String getWebsite(){return website;}

	public String getMonday(){return monday;}
	public String getTuesday(){return tuesday;}
	public String getWednesday(){return wednesday;}
	public String getThursday(){return thursday;}
	public String getFriday(){return friday;}
	public String getSaturday(){return saturday;}
	public String getSunday(){return sunday;}
}
