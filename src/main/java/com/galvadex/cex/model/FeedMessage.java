/*
 * Holds one inbox entry's title, message and text, date, ids, image address and update time as
 * strings that start empty. There are no setters, so values change only when the object is filled
 * from JSON.
 */
package com.galvadex.cex.model;

/**
 * One entry of the inbox_list reply (Gson, plain field names).
 */
public class FeedMessage {
	private String title = "";
	private String message = "";
	private String date = "";
	private String pid = "";
	private String pushCDTId = "";
	private String imageUrl = "";
	private String updateTs = "";
	private String msgText = "";

	public String getTitle(){return title;}
	public String getMessage(){return message;}
	public String getDate(){return date;}
	public String getPid(){return pid;}
	public String getPushCDTId(){return pushCDTId;}
	public String getImageUrl(){return imageUrl;}
	public String getUpdateTs(){return updateTs;}
	public String getMsgText(){return msgText;}
}
