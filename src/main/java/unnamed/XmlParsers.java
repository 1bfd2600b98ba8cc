/*
 * Wraps SAXParserFactory so that each call returns a new SAXParser; ServerConnection parses each
 * reply with a fresh one.
 */
package unnamed;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Source of the JSR 172 SAX parsers.
 */
public final class XmlParsers {

	private XmlParsers() {
	}

	public static SAXParser newParser() throws ParserConfigurationException, SAXException {
		return SAXParserFactory.newInstance().newSAXParser();
	}
}
