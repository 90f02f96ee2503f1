/*
 * A read-only record of one transaction or redemption: dates, name, amount, point total, shipment
 * status and image, all kept as strings, so no arithmetic is done on them here. Any value left
 * unset is "".
 */
package com.galvadex.cex.model;

/**
 * One points transaction or product redemption from the balance JSON (Gson, plain field names).
 */
public class Transaction {
	private String createdOn = "";
	private String expiryDate = "";
	private String name = "";
	private String formattedAmount = "";
	private String formattedPointTotal = "";
	private String shipmentStatus = "";
	private String image = "";

	public String getCreatedOn(){return createdOn;}
	public String getExpiryDate(){return expiryDate;}
	public String getName(){return name;}
	public String getFormattedAmount(){return formattedAmount;}
	public String getFormattedPointTotal(){return formattedPointTotal;}
	public String getShipmentStatus(){return shipmentStatus;}
	public String getImage(){return image;}
}
