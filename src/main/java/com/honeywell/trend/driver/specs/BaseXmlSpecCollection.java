/*
 * Base class of the spec collections that are read from XML spec files. Its static makeSaxParser
 * gives the static loaders of the subclasses the SAX parser for those files.
 */
package com.honeywell.trend.driver.specs;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Base for the collections of specifications loaded from XML files.
 */
public abstract class BaseXmlSpecCollection
{
    protected BaseXmlSpecCollection()
    {
    }

    /**
     * Makes a new SAX parser for a spec file. The parser is not namespace-aware, so handlers get
     * each element name, as written, in qName. Secure processing is on, so no external DTD or
     * entity is fetched while a file is read.
     *
     * @return a new parser.
     * @throws ParserConfigurationException if no parser with this configuration can be made.
     * @throws SAXException if the parser cannot be made.
     */
    protected static SAXParser makeSaxParser() throws ParserConfigurationException, SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(false);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        return factory.newSAXParser();
    }
}
