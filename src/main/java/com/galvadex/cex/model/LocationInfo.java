/*
 * A mutable map point with name, postcode, city, area and address strings and double coordinates.
 * setId and setTitle write the existing name and area fields, so within each pair the last call
 * wins.
 */
package com.galvadex.cex.model;

/**
 * A point to show on a map: the item or outlet id as name (also set as id), the place name as
 * area (also set as title). Stored in the promogpslist table.
 */
public class LocationInfo {
	private String name = "";
	private String postcode = "";
	private String city = "";
	private String area = "";
	private String address = "";
	/**
	 * Both coordinates default to 0, so an unset point sits at 0,0 rather than being marked as
	 * missing.
	 */
	private double latitude = 0;
	private double longitude = 0;

	public String getName(){return name;}
	public void setName(String value){name = value;}
	public void setId(String value){name = value;}

	public String getPostcode(){return postcode;}
	public void setPostcode(String value){postcode = value;}

	public String getCity(){return city;}
	public void setCity(String value){city = value;}

	public String getArea(){return area;}
	public void setArea(String value){area = value;}
	public void setTitle(String value){area = value;}

	public String getAddress(){return address;}
	public void setAddress(String value){address = value;}

	public double getLatitude(){return latitude;}
	public void setLatitude(double value){latitude = value;}

	public double getLongitude(){return longitude;}
	public void setLongitude(double value){longitude = value;}
}
