/*
 * Feeds short indented XML through the JDK SAX parser into the branch and promo handlers. The
 * indentation between elements must not leak into the parsed values. The totalresultCount element
 * must be read whether it comes after the items or before them. No Robolectric runner is used,
 * because only the handlers and HttpUtils.createInputSource are involved.
 */
package com.galvadex.cex.parser;

import static org.junit.Assert.assertEquals;

import com.galvadex.cex.utils.HttpUtils;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.XMLReader;

public class XmlHandlersTest {

    /** An indented outlet list with its total after the outlets gives the outlets' plain values and the total. */
    @Test
    public void indentedListWithTotalLast() throws Exception {
        // The total comes after the branch here; the handler puts Id into name and Nm into
        // startDate, and the assertions follow that mapping.
        String xml = "<Branches>\n  <Branch>\n    <Id>B1</Id>\n    <Nm>Kopi Corner</Nm>\n  </Branch>\n"
                + "  <totalresultCount>1</totalresultCount>\n</Branches>";
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        BranchXmlHandler handler = new BranchXmlHandler();
        reader.setContentHandler(handler);
        reader.parse(HttpUtils.createInputSource(xml));

        assertEquals(1, handler.getTotalResultCount());
        assertEquals("B1", handler.getBranches().get(0).getName());
        assertEquals("Kopi Corner", handler.getBranches().get(0).getStartDate());
    }

    /** An indented feed gives its total and each item's id without the indentation before them. */
    @Test
    public void indentedFeed() throws Exception {
        // Here the total comes before the item, the reverse of the branch case.
        String xml = "<rss>\n  <totalresultCount>1</totalresultCount>\n  <item>\n    <Id>P1</Id>\n  </item>\n</rss>";
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        PromoXmlHandler handler = new PromoXmlHandler();
        reader.setContentHandler(handler);
        reader.parse(HttpUtils.createInputSource(xml));

        assertEquals(1, handler.getTotalResultCount());
        assertEquals("P1", handler.getItems().get(0).getId());
    }
}
