/*
 * Checks createServiceRecord on single parsed elements. A nonzero scope ID must be written into
 * the IPv6 literal, and an element that is not a complete Service description must be refused.
 */
package de.dravozo.discovery.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ServiceDescriptionFactoryTest {

	private static XMLParser parserOn(String xml) throws XMLParserException {
		XMLParser parser = new XMLParser();
		parser.setInput(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		// Moves the parser from the start of the document onto the first start tag, where
		// createServiceRecord expects it to stand.
		parser.next();
		return parser;
	}

	@Test
	void scopeIdGoesIntoTheIPv6Address() throws Exception {
		XMLParser parser = parserOn("<Service service=\"printer\" address=\"socket://[fe80::1]:4000\"/>");
		// Scope 3 turns "]" into "%3]", so [fe80::1] becomes [fe80::1%3].
		assertEquals("socket://[fe80::1%3]:4000", ServiceDescriptionFactory.createServiceRecord(parser, 3).getAddress());
	}

	@Test
	void anythingButADescriptionIsRefused() {
		// The first element fails the start-tag check on its name; the second has a service but no
		// address attribute.
		assertThrows(XMLParserException.class, () -> ServiceDescriptionFactory.createServiceRecord(parserOn("<ServiceInquiry service=\"printer\"/>")));
		assertThrows(XMLParserException.class, () -> ServiceDescriptionFactory.createServiceRecord(parserOn("<Service service=\"printer\"/>")));
	}
}
