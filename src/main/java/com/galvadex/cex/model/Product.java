/*
 * Stores one outlet in a general product shape. String fields default to "", the three doubles to
 * 0 and the two flags to false, and every field has a getter and a setter. Because the record is
 * written and read as Gson JSON keyed by field names, renaming a field changes its key, and text
 * written before the rename would leave that field at its default.
 */
package com.galvadex.cex.model;

/**
 * One outlet from genlocator.php, stored in the branch table and passed between screens as JSON
 * (Gson, plain field names). The outlet id is the name, the outlet's name the start date, and the
 * latitude and longitude the price and original price.
 */
public class Product {
	/**
	 * Holds the outlet id; the separate code field does not carry it.
	 */
	private String name = "";
	private String code = "";
	private String description = "";
	private String imageUrl = "";
	/**
	 * Holds the outlet's display name, so read it through getStartDate, not getName.
	 */
	private String startDate = "";
	private String endDate = "";
	private String status = "";
	private String location = "";
	private String brand = "";
	private String model = "";
	private String category = "";
	private String color = "";
	private String size = "";
	private String remark = "";
	private String unit = "";
	private String currency = "";
	private String shortDescription = "";
	private String longDescription = "";
	/**
	 * Holds the latitude as a double. The default 0 is a real coordinate, not a marker for a
	 * missing one.
	 */
	private double price = 0;
	/**
	 * Holds the longitude, which pairs with price to give the outlet's position.
	 */
	private double originalPrice = 0;
	private double discount = 0;
	private boolean inStock = false;
	private boolean featured = false;

	/**
	 * Returns the outlet id, not a name meant for display.
	 */
	public String getName(){return name;}
	public void setName(String value){name = value;}

	public String getCode(){return code;}
	public void setCode(String value){code = value;}

	public String getDescription(){return description;}
	public void setDescription(String value){description = value;}

	public String getImageUrl(){return imageUrl;}
	public void setImageUrl(String value){imageUrl = value;}

	public String getStartDate(){return startDate;}
	public void setStartDate(String value){startDate = value;}

	public String getEndDate(){return endDate;}
	public void setEndDate(String value){endDate = value;}

	public String getStatus(){return status;}
	public void setStatus(String value){status = value;}

	public String getLocation(){return location;}
	public void setLocation(String value){location = value;}

	public String getBrand(){return brand;}
	public void setBrand(String value){brand = value;}

	public String getModel(){return model;}
	public void setModel(String value){model = value;}

	public String getCategory(){return category;}
	public void setCategory(String value){category = value;}

	public String getColor(){return color;}
	public void setColor(String value){color = value;}

	public String getSize(){return size;}
	public void setSize(String value){size = value;}

	public String getRemark(){return remark;}
	public void setRemark(String value){remark = value;}

	public String getUnit(){return unit;}
	public void setUnit(String value){unit = value;}

	public String getCurrency(){return currency;}
	public void setCurrency(String value){currency = value;}

	public String getShortDescription(){return shortDescription;}
	public void setShortDescription(String value){shortDescription = value;}

	public String getLongDescription(){return longDescription;}
	public void setLongDescription(String value){longDescription = value;}

	public double getPrice(){return price;}
	public void setPrice(double value){price = value;}

	public double getOriginalPrice(){return originalPrice;}
	public void setOriginalPrice(double value){originalPrice = value;}

	public double getDiscount(){return discount;}
	public void setDiscount(double value){discount = value;}

	public boolean isInStock(){return inStock;}
	public void setInStock(boolean value){inStock = value;}

	public boolean isFeatured(){return featured;}
	public void setFeatured(boolean value){featured = value;}
}
