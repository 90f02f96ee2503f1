/*
 * Describes one selectable entry: a display name, a value, a label, an int position and a
 * selection flag, all with setters so callers build it field by field.
 */
package com.galvadex.cex.model;

/**
 * A merchant category or menu entry: name shown, value sent, label as category group, position
 * holding its drawable id. Selected also counts as enabled when favourites are filtered by tag.
 */
public class FilterOption {
	private String name = "";
	private String value = "";
	private String label = "";
	private int position = 0;
	private boolean selected = false;

	public String getName(){return name;}
	public void setName(String value){name = value;}

	public String getValue(){return value;}
	public void setValue(String value){this.value = value;}

	public String getLabel(){return label;}
	public void setLabel(String value){label = value;}

	public int getPosition(){return position;}
	public void setPosition(int value){position = value;}

	public boolean isSelected(){return selected;}
	/**
	 * Reads the same flag as isSelected, so setSelected(true) turns on both.
	 */
	public boolean isEnabled(){return selected;}
	public void setSelected(boolean value){selected = value;}
}
