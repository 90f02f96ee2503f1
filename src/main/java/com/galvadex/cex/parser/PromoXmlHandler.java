/*
 * Builds InboxMessage entries from item elements and LocationInfo GPS points from SAX events.
 * characters buffers text, and endElement copies it into the current item's field chosen by the
 * element's local name, compared case-insensitively, then clears it; closing an item adds the
 * entry. A GPS point opens at a GPSName start, takes its name, city and postcode from the
 * enclosing item's Id, feed_id and category values, and is completed and added by the following
 * long element. Outside an item only totalresultCount is read.
 */
package com.galvadex.cex.parser;

import com.galvadex.cex.model.InboxMessage;
import com.galvadex.cex.model.LocationInfo;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class PromoXmlHandler extends DefaultHandler {

	private List<InboxMessage> items = new ArrayList<InboxMessage>();
	private InboxMessage item = null;
	private boolean inItem = false;
	private List<LocationInfo> gpsItems = new ArrayList<LocationInfo>();
	private LocationInfo gpsItem = null;
	private int totalResultCount = 0;

	private boolean inText = false;
	private String text = "";
	
	
	public List<InboxMessage> getItems() {
		return items;
	}
	
	public List<LocationInfo> getGpsItems() {
		return gpsItems;
	}

	public int getTotalResultCount() {
		return totalResultCount;
	}
	
	@Override
	public void characters(char[] ch, int start, int length) {
		if(inText) {
			text += new String(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		
		inText = false;
		
		if(inItem) {
			if(localName.equalsIgnoreCase("Id")) {
				item.setId(text);
			} else if(localName.equalsIgnoreCase("strDt")) {
				item.setTitle(text);
			} else if(localName.equalsIgnoreCase("expDt")) {
				item.setBody(text);
			} else if(localName.equalsIgnoreCase("state")) {
				item.setType(text);
			} else if(localName.equalsIgnoreCase("category")) {
				item.setSender(text);
			} else if(localName.equalsIgnoreCase("title")) {
				item.setCreatedAt(text);
			} else if(localName.equalsIgnoreCase("link")) {
				item.setUpdatedAt(text);
			} else if(localName.equalsIgnoreCase("pubDate")) {
				item.setExpiryDate(text);
			}  else if(localName.equalsIgnoreCase("description")) {
				item.setLinkUrl(text);
			} else if(localName.equalsIgnoreCase("emb_url")) {
				item.setCategory(text);
			} else if(localName.equalsIgnoreCase("tn")) {
				item.setSubject(text);
			} else if(localName.equalsIgnoreCase("priority")) {
				item.setActionValue(text);
			} else if(localName.equalsIgnoreCase("featured_ind")) {
				item.setRemark(text);
			} else if(localName.equalsIgnoreCase("feed_id")) {
				item.setDeepLink(text);
			} else if(localName.equalsIgnoreCase("gallerydata")) {
				item.setChannel(text);
			} else if(localName.equalsIgnoreCase("subtitle")) {
				item.setTag(text);
			} else if(localName.equalsIgnoreCase("merchant_info")) {
				item.setRegion(text);
			} else if(localName.equalsIgnoreCase("seller_info")) {
				item.setCode(text);
			} else if(localName.equalsIgnoreCase("event_start_dt")) {
				item.setNote(text);
			} else if(localName.equalsIgnoreCase("event_end_dt")) {
				item.setExtra(text);
			} else if(localName.equalsIgnoreCase("rdm_point")) {
				item.setLikeCount(text);
			} else if(localName.equalsIgnoreCase("credit")) {
				item.setCommentCount(text);
			}  else if(localName.equalsIgnoreCase("redeem_points_button_cd")) {
				item.setActionType(text);
			} else if(localName.equalsIgnoreCase("fav_cd")) {
				// The item is marked read only for "Y" or "y".
				item.setRead(text.equalsIgnoreCase("Y"));
			} else if(localName.equalsIgnoreCase("left_cnt")) {
				item.setViewCount(text);
			} else if(localName.equalsIgnoreCase("item")) {
				items.add(item);
				item = null;
				inItem = false;
			} else if(localName.equalsIgnoreCase("GPSName")) {
				gpsItem.setName(item.getId());
				gpsItem.setCity(item.getDeepLink());
				gpsItem.setPostcode(item.getSender());
				gpsItem.setArea(text);
			} else if(localName.equalsIgnoreCase("lat")) {
				gpsItem.setLatitude(Double.parseDouble(text));
			} else if(localName.equalsIgnoreCase("long")) {
				// long completes the point, so lat must come before it; the next GPSName starts a
				// new point.
				gpsItem.setLongitude(Double.parseDouble(text));
				gpsItems.add(gpsItem);
				gpsItem = null;
			}
		} else {
			if(localName.equalsIgnoreCase("totalresultCount")) {
				// Parsed as an integer; non-numeric text throws NumberFormatException.
				totalResultCount = Integer.parseInt(text);
			}
		}

		text = "";
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		
		inText = true;
		text = "";

		if(localName.equalsIgnoreCase("item")) {
			item = new InboxMessage();
			inItem = true;
		} else if(localName.equalsIgnoreCase("GPSName")) {
			gpsItem = new LocationInfo();
		}
	}

}
