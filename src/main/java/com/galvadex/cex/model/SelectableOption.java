/*
 * A mutable gallery entry: name, value, id and url strings that start empty, and a selected flag
 * that starts false and changes only through setSelected.
 */
package com.galvadex.cex.model;

/**
 * One gallery image with its owner and a selected flag.
 */
public class SelectableOption {
	private String name = "";
	private String value = "";
	private String id = "";
	private String url = "";
	private boolean selected = false;

	public String getName(){return name;}
	public void setName(String value){name = value;}

	public String getValue(){return value;}
	public void setValue(String value){this.value = value;}

	public String getId(){return id;}
	public void setId(String value){id = value;}

	public String getUrl(){return url;}
	public void setUrl(String value){url = value;}

	public boolean isSelected(){return selected;}
	public void setSelected(boolean value){selected = value;}
}
