/*
 * Plain holder for a ranked entry with title, link, description, page, category and date; fields
 * start at 0 or "", so getters return those defaults until set, and setters store values as given
 * without checks.
 */
package com.galvadex.cex.model;

public class ItemInfo {
	private int _rank = 0;
	private String _title = "";
	private String _link = "";
	private String _description = "";
	private int _page = 0;
    private String _category = "";
    private String _date = "";
	
	public int getRank(){return _rank;}
	public void setRank(int rank){_rank = rank;}
	
	public void setTitle(String value){_title = value;}
	public String getTitle(){return _title;}
	
	public void setPage(int value){_page = value;}
	public void setLink(String value){_link=value;}	
	public String getLink(){return _link;}
	
	public void setDescription(String value){_description=value;}	
	public String getDescription(){return _description;}
	
	public void setCategory(String category){_category=category;}	
	public int getPage(){return _page;}

	public void setDate(String date){_date=date;}

	public String getCategory(){return _category;}	
	
	public String getDate(){return _date;}
}
