/*
 * A mutable member record: an int user id, an oldPassword flag that starts false, and strings
 * starting empty for card, identity, contact, social login, address and device values. getId
 * returns the user id and getUsername returns the name, so each pair always agrees.
 * isPhoneVerified and oldPassword can be set, but nothing in this class reads them back. Each
 * string setter stores exactly what it is given, null included.
 */
package com.galvadex.cex.model;

/**
 * The signed-in member as the login API returns it and the login table stores it. The user id is
 * also read as id and status, the card number as customer type, the name as username.
 */
public class RegistrationForm {
	/**
	 * Starts at 0 until setUserId is called; getUserId and getId both read it.
	 */
	private int userId = 0;
	/**
	 * Kept as text, so leading zeros in a card number survive.
	 */
	private String cardNumber = "";
	private String expiryDate = "";
	private String classCd = "";
	private String nfcTagId = "";
	private String androidId = "";
	private String name = "";
	private String nric = "";
	private String otherId = "";
	private String gender = "";
	/**
	 * Birthday and the created and updated times are plain strings; no date format is checked or
	 * parsed here.
	 */
	private String birthday = "";
	private String email = "";
	private String facebookName = "";
	private String facebookId = "";
	private String tokenId = "";
	private String phoneNumber = "";
	private String officePhone = "";
	private String housePhone = "";
	private String nationality = "";
	private String maritalStatus = "";
	private String address = "";
	private String city = "";
	private String postcode = "";
	private String createdAt = "";
	private String updatedAt = "";
	private String platform = "";
	private String state = "";
	private String location = "";
	/**
	 * A String, unlike oldPassword; setIsPhoneVerified keeps whatever text it gets, and the class
	 * has no getter for it.
	 */
	private String isPhoneVerified = "";
	/**
	 * The only boolean field; it starts false and has a setter but no getter.
	 */
	private boolean oldPassword = false;

	public int getUserId(){return userId;}
	public int getId(){return userId;}
	public void setUserId(int value){userId = value;}

	public String getCardNumber(){return cardNumber;}
	public void setCardNumber(String value){cardNumber = value;}

	public String getExpiryDate(){return expiryDate;}
	public void setExpiryDate(String value){expiryDate = value;}

	public String getClassCd(){return classCd;}
	public void setClassCd(String value){classCd = value;}

	public String getNfcTagId(){return nfcTagId;}
	public void setNfcTagId(String value){nfcTagId = value;}

	public String getAndroidId(){return androidId;}
	public void setAndroidId(String value){androidId = value;}

	public String getName(){return name;}
	/**
	 * Reads the same field as getName, so setName changes what both return.
	 */
	public String getUsername(){return name;}
	public void setName(String value){name = value;}

	public String getNric(){return nric;}
	public void setNric(String value){nric = value;}

	public String getOtherId(){return otherId;}
	public void setOtherId(String value){otherId = value;}

	public String getGender(){return gender;}
	public void setGender(String value){gender = value;}

	public String getBirthday(){return birthday;}
	public void setBirthday(String value){birthday = value;}

	public String getEmail(){return email;}
	public void setEmail(String value){email = value;}

	public String getFacebookName(){return facebookName;}
	public void setFacebookName(String value){facebookName = value;}

	public String getFacebookId(){return facebookId;}
	public void setFacebookId(String value){facebookId = value;}

	public String getTokenId(){return tokenId;}
	public void setTokenId(String value){tokenId = value;}

	public String getPhoneNumber(){return phoneNumber;}
	public void setPhoneNumber(String value){phoneNumber = value;}

	public String getOfficePhone(){return officePhone;}
	public void setOfficePhone(String value){officePhone = value;}

	public String getHousePhone(){return housePhone;}
	public void setHousePhone(String value){housePhone = value;}

	public String getNationality(){return nationality;}
	public void setNationality(String value){nationality = value;}

	public String getMaritalStatus(){return maritalStatus;}
	public void setMaritalStatus(String value){maritalStatus = value;}

	public String getAddress(){return address;}
	public void setAddress(String value){address = value;}

	public String getCity(){return city;}
	public void setCity(String value){city = value;}

	public String getPostcode(){return postcode;}
	public void setPostcode(String value){postcode = value;}

	public String getCreatedAt(){return createdAt;}
	public void setCreatedAt(String value){createdAt = value;}

	public String getUpdatedAt(){return updatedAt;}
	public void setUpdatedAt(String value){updatedAt = value;}

	public String getPlatform(){return platform;}
	public void setPlatform(String value){platform = value;}

	public String getState(){return state;}
	public void setState(String value){state = value;}

	public String getLocation(){return location;}
	public void setLocation(String value){location = value;}

	public void setIsPhoneVerified(String value){isPhoneVerified = value;}

	public void setOldPassword(boolean value){oldPassword = value;}
}
