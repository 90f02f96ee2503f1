package com.galvadex.cex.model;

/**
 * A drawer row: its name, the icon drawn when selected (limit) and the normal icon (quantity);
 * 0 means no icon.
 */
public class QuantityItem {
	private String name = "";
	private int limit = 0;
	private int quantity = 0;

	public String getName(){return name;}
	public void setName(String value){name = value;}

	public int getLimit(){return limit;}
	public void setLimit(int value){limit = value;}

	public int getQuantity(){return quantity;}
	public void setQuantity(int value){quantity = value;}
}
