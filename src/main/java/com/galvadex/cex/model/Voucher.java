/*
 * Holds a voucher's title, end date, image, status code, reference number, QR code, content and
 * update time as strings that start empty. There are no setters, so values come only from
 * deserialization.
 */
package com.galvadex.cex.model;

/**
 * One of the member's vouchers (Gson, plain field names).
 */
public class Voucher {
	private String title = "";
	private String endDate = "";
	private String image = "";
	private String statusCode = "";
	private String refNo = "";
	private String qrCode = "";
	private String content = "";
	private String updateTs = "";

	public String getTitle(){return title;}
	public String getEndDate(){return endDate;}
	public String getImage(){return image;}
	public String getStatusCode(){return statusCode;}
	public String getRefNo(){return refNo;}
	public String getQrCode(){return qrCode;}
	public String getContent(){return content;}
	public String getUpdateTs(){return updateTs;}
}
