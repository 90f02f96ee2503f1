/*
 * Builds a list of Product objects from SAX events for Branch elements. startElement clears the
 * text buffer and opens a new Product at each Branch, characters appends element text, and
 * endElement copies the buffered text into the Product field chosen by the element's local name,
 * compared case-insensitively. Closing a Branch adds its Product to the list; outside a Branch
 * only totalresultCount is read, as an integer.
 */
package com.galvadex.cex.parser;

import com.galvadex.cex.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class BranchXmlHandler extends DefaultHandler {

	private List<Product> branches = new ArrayList<Product>();
	private Product branch = null;
	private boolean inBranch = false;
	private int totalResultCount = 0;

	private boolean inText = false;
	private String text = "";
	
	
	public List<Product> getBranches() {
		return branches;
	}

	public int getTotalResultCount() {
		return totalResultCount;
	}
	
	/**
	 * The parser may deliver one element's text in several chunks, so chunks are appended, not
	 * assigned.
	 */
	@Override
	public void characters(char[] ch, int start, int length) {
		if(inText) {
			text += new String(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		
		// Text after a child element closes is not collected, so only leaf elements yield values.
		inText = false;
		
		if(inBranch) {
			if(localName.equalsIgnoreCase("Id")) {
				branch.setName(text);
			} else if(localName.equalsIgnoreCase("Typ")) {
				branch.setCategory(text);
			} else if(localName.equalsIgnoreCase("Nm")) {
				branch.setStartDate(text);
			} else if(localName.equalsIgnoreCase("Lat")) {
				// Lat, Lon and distance need numeric text; an empty or malformed value throws
				// NumberFormatException, which propagates out of the parse.
				branch.setPrice(Double.parseDouble(text));
			} else if(localName.equalsIgnoreCase("Lon")) {
				branch.setOriginalPrice(Double.parseDouble(text));
			} else if(localName.equalsIgnoreCase("L1")) {
				branch.setDescription(text);
			} else if(localName.equalsIgnoreCase("L2")) {
				branch.setImageUrl(text);
			} else if(localName.equalsIgnoreCase("Pc")) {
				branch.setLocation(text);
			} else if(localName.equalsIgnoreCase("St")) {
				branch.setBrand(text);
			} else if(localName.equalsIgnoreCase("Tel")) {
				branch.setModel(text);
			} else if(localName.equalsIgnoreCase("Fax")) {
				branch.setRemark(text);
			} else if(localName.equalsIgnoreCase("Img")) {
				branch.setEndDate(text);
			} else if(localName.equalsIgnoreCase("ImgThumb")) {
				branch.setStatus(text);
			} else if(localName.equalsIgnoreCase("Tag")) {
				branch.setSize(text);
			} else if(localName.equalsIgnoreCase("ExtraInfo")) {
				branch.setColor(text);
			} else if(localName.equalsIgnoreCase("descs")) {
				branch.setUnit(text);
			} else if(localName.equalsIgnoreCase("feature_cd")) {
				// Flags are true only for "Y" or "y"; any other text, including empty, gives
				// false.
				branch.setInStock(text.equalsIgnoreCase("Y"));
			} else if(localName.equalsIgnoreCase("status_cd")) {
				branch.setCurrency(text);
			} else if(localName.equalsIgnoreCase("distance")) {
				branch.setDiscount(Double.parseDouble(text));
			} else if(localName.equalsIgnoreCase("merchant_id")) {
				branch.setCode(text);
			} else if(localName.equalsIgnoreCase("fav_cd")) {
				branch.setFeatured(text.equalsIgnoreCase("Y"));
			} else if(localName.equalsIgnoreCase("gallery")) {
				branch.setShortDescription(text);
			} else if(localName.equalsIgnoreCase("Branch")) {
				branches.add(branch);
				branch = null;
				inBranch = false;
			}
		} else {
			if(localName.equalsIgnoreCase("totalresultCount")) {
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

		// A fresh Product per Branch keeps fields of the previous branch from carrying over.
		if(localName.equalsIgnoreCase("Branch")) {
			branch = new Product();
			inBranch = true;
		}
		
	}

}
