/*
 * The SAX factory hands out the JDK's namespace-aware parsers. setNamespaceAware and setValidating
 * called on this factory never reach those parsers, and isNamespaceAware() still reports false.
 */
package com.galvadex.stubs;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stands in for Android's SAX parser factory, whose parsers process namespaces by default and so
 * pass every element's local name to the handlers. It hands out the JDK's parser with namespace
 * processing on. Chosen through the system property javax.xml.parsers.SAXParserFactory.
 */
public class AndroidSaxParserFactory extends SAXParserFactory {

    private final SAXParserFactory jdkFactory = SAXParserFactory.newDefaultInstance();

    public AndroidSaxParserFactory() {
        jdkFactory.setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        return jdkFactory.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        jdkFactory.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return jdkFactory.getFeature(name);
    }
}
