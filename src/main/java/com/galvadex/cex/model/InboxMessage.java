/*
 * A mutable record of one feed item: string fields that begin empty, one read flag, and getters
 * and setters used to fill it from the feed and the promolist table. Several fields have a second
 * accessor name: type, expiryDate, group and viewCount each answer to two names, so writing
 * through either name changes what both return. Only summary lacks a setter.
 */
package com.galvadex.cex.model;

/**
 * One feed item from genrss_ts.php, stored in the promolist table. Text fields start as "".
 * The feed id is kept as the type, the pubDate as the expiry date and its sortable form as the
 * group; the count left is the view count.
 */
public class InboxMessage {
	private String id = "";
	private String title = "";
	private String body = "";
	private String type = "";
	private String sender = "";
	private String createdAt = "";
	private String updatedAt = "";
	private String expiryDate = "";
	private String imageUrl = "";
	private String linkUrl = "";
	private String category = "";
	private String subject = "";
	private String status = "";
	private String likeCount = "";
	private String actionType = "";
	private String actionValue = "";
	private String remark = "";
	private String deepLink = "";
	private String channel = "";
	private String tag = "";
	private String group = "";
	private String note = "";
	private String extra = "";
	/**
	 * The only non-string field; it starts false, meaning unread, until setRead(true) is called.
	 */
	private boolean read = false;
	private String region = "";
	private String code = "";
	private String commentCount = "";
	private String viewCount = "";
	private String summary = "";

	public String getId(){return id;}
	public void setId(String value){id = value;}

	public String getTitle(){return title;}
	public void setTitle(String value){title = value;}

	public String getBody(){return body;}
	public void setBody(String value){body = value;}

	public String getType(){return type;}
	public void setType(String value){type = value;}
	/**
	 * Writes the same field as setType, so whichever of the two is called last decides what
	 * getType returns.
	 */
	public void setFeedId(String value){type = value;}

	public String getSender(){return sender;}
	public void setSender(String value){sender = value;}

	public String getCreatedAt(){return createdAt;}
	public void setCreatedAt(String value){createdAt = value;}

	public String getUpdatedAt(){return updatedAt;}
	public void setUpdatedAt(String value){updatedAt = value;}

	public String getExpiryDate(){return expiryDate;}
	/**
	 * Returns the same value as getExpiryDate; there is no separate pubDate field.
	 */
	public String getPubDate(){return expiryDate;}
	public void setExpiryDate(String value){expiryDate = value;}

	public String getImageUrl(){return imageUrl;}
	public void setImageUrl(String value){imageUrl = value;}

	public String getLinkUrl(){return linkUrl;}
	public void setLinkUrl(String value){linkUrl = value;}

	public String getCategory(){return category;}
	public void setCategory(String value){category = value;}

	public String getSubject(){return subject;}
	public void setSubject(String value){subject = value;}

	public String getStatus(){return status;}
	public void setStatus(String value){status = value;}

	public String getLikeCount(){return likeCount;}
	public void setLikeCount(String value){likeCount = value;}

	public String getActionType(){return actionType;}
	public void setActionType(String value){actionType = value;}

	public String getActionValue(){return actionValue;}
	public void setActionValue(String value){actionValue = value;}

	public String getRemark(){return remark;}
	public void setRemark(String value){remark = value;}

	public String getDeepLink(){return deepLink;}
	public void setDeepLink(String value){deepLink = value;}

	public String getChannel(){return channel;}
	public void setChannel(String value){channel = value;}

	public String getTag(){return tag;}
	public void setTag(String value){tag = value;}

	public String getGroup(){return group;}
	public void setGroup(String value){group = value;}
	/**
	 * Writes group, so setGroup and setSortDate overwrite each other. For example,
	 * setSortDate("b") after setGroup("a") makes getGroup return "b".
	 */
	public void setSortDate(String value){group = value;}

	public String getNote(){return note;}
	public void setNote(String value){note = value;}

	public String getExtra(){return extra;}
	public void setExtra(String value){extra = value;}

	public boolean isRead(){return read;}
	public void setRead(boolean value){read = value;}

	public String getRegion(){return region;}
	public void setRegion(String value){region = value;}

	public String getCode(){return code;}
	public void setCode(String value){code = value;}

	public String getCommentCount(){return commentCount;}
	public void setCommentCount(String value){commentCount = value;}

	public String getViewCount(){return viewCount;}
	/**
	 * Returns the same string as getViewCount. It is kept as text, so a caller that needs a number
	 * must parse it.
	 */
	public String getRemaining(){return viewCount;}
	public void setViewCount(String value){viewCount = value;}

	/**
	 * Summary has no setter, so an object filled only through the setters keeps "" here.
	 */
	public String getSummary(){return summary;}
}
