package de.dravozo.xml;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * A pull parser over kXML 2. It reads several top-level elements one after
 * another, and takes the zero bytes that fill the rest of a datagram buffer
 * for the end of the document.
 */
public class XMLParser {

	private KXmlParser parser = new KXmlParser();

	public void setInput(InputStream input) throws XMLParserException {
		try {
			// The encoding is given, so bytes are read as UTF-8 rather than detected.
			parser.setInput(input, "UTF-8");
		} catch (XmlPullParserException e) {
			// Wraps kXML's exception so that callers only deal with XMLParserException.
			throw new XMLParserException(e);
		}
	}

	/** Moves to the next start tag, end tag, text or the end of the document. */
	public void next() throws XMLParserException {
		try {
			// Unlike nextTag, next also stops at text and whitespace, so callers must step past
			// them to reach a tag.
			parser.next();
		} catch (XmlPullParserException | IOException e) {
			throw new XMLParserException(e);
		}
	}

	public boolean isEndDocumentEvent() throws XMLParserException {
		try {
			// Reports the current event without moving the parser.
			return parser.getEventType() == XmlPullParser.END_DOCUMENT;
		} catch (XmlPullParserException e) {
			throw new XMLParserException(e);
		}
	}

	/** Throws unless the parser stands on a start tag of the given name. */
	public void requireStartTag(String name) throws XMLParserException {
		try {
			// A null namespace means the namespace is not checked, only the name.
			parser.require(XmlPullParser.START_TAG, null, name);
		} catch (XmlPullParserException | IOException e) {
			throw new XMLParserException(e);
		}
	}

	/** The value of the current start tag's attribute, null if it has none. */
	public String getAttributeValue(String name) {
		return parser.getAttributeValue(null, name);
	}

	/** Moves from a start tag to its end tag. */
	public void skipSubTree() throws XMLParserException {
		try {
			// Skips nested elements too, stopping on the matching end tag.
			parser.skipSubTree();
		} catch (XmlPullParserException | IOException e) {
			throw new XMLParserException(e);
		}
	}

	@Override
	public String toString() {
		// The current position in the input, for error messages.
		return parser.getPositionDescription();
	}
}
