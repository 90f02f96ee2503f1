/*
 * Holds one member card's number, expiry date, card type, image and merchant id as strings, each
 * starting as "" rather than null.
 */
package com.galvadex.cex.model;

/**
 * One member card from the balance JSON (Gson, plain field names).
 */
public class Card {
	private String number = "";
	private String expiryDate = "";
	private String cardType = "";
	private String image = "";
	private String merchantId = "";

	public String getNumber(){return number;}
	public void setNumber(String value){number = value;}

	public String getExpiryDate(){return expiryDate;}
	public void setExpiryDate(String value){expiryDate = value;}

	public String getCardType(){return cardType;}
	public void setCardType(String value){cardType = value;}

	public String getImage(){return image;}
	public void setImage(String value){image = value;}

	/**
	 * Unlike the other fields, merchantId has a getter but no setter.
	 */
	public String getMerchantId(){return merchantId;}
}
