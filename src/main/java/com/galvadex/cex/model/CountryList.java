/*
 * Carries one country code and its locations, read with Gson. getLocations and getStates hand back
 * the same list object, so a change made through one shows through the other.
 */
package com.galvadex.cex.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One country of the settings, with its locations (JSON loc_list). The same list serves as the
 * country's states.
 */
public class CountryList {
	private String code = "";
	@SerializedName("loc_list")
	private List<Location> locations = new ArrayList<Location>();

	public String getCode(){return code;}
	public List<Location> getLocations(){return locations;}
	public List<Location> getStates(){return locations;}

	/**
	 * The code is the location's loc_cat value.
	 */
	public static class Location {
		@SerializedName("text")
		private String name = "";
		private String code = "";

		public String getName(){return name;}
		public String getCode(){return code;}
		/**
		 * getCategory and getId return the same field as getCode, so all three always agree.
		 */
		public String getCategory(){return code;}
		public String getId(){return code;}
	}
}
