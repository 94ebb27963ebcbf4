package de.dravozo.discovery.impl;

import de.dravozo.discovery.ServiceDescription;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;

/**
 * Creates service descriptions from announcements such as
 * <code>&lt;Service service="printer" address="socket://192.0.2.7:4000"/&gt;</code>.
 */
public class ServiceDescriptionFactory {

	public static ServiceDescription createServiceRecord(XMLParser parser) throws XMLParserException {
		// Scope ID 0 leaves the address unchanged.
		return createServiceRecord(parser, 0);
	}

	/**
	 * Reads the description element the parser stands on and leaves the parser
	 * on its end tag. A scope ID other than 0 goes into the address's IPv6
	 * literal, so that a link-local address can be connected.
	 */
	public static ServiceDescription createServiceRecord(XMLParser parser, int scopeId) throws XMLParserException {
		parser.requireStartTag("Service");
		String serviceName = parser.getAttributeValue("service");
		String address = parser.getAttributeValue("address");
		// A missing attribute is refused rather than stored as null, because equals could not
		// handle a null.
		if (serviceName == null || address == null) {
			throw new XMLParserException("A service description needs a service and an address attribute");
		}
		// Attributes are read first because they are only available while the parser stands on the
		// start tag.
		parser.skipSubTree();
		if (scopeId != 0) {
			address = address.replace("]", "%" + scopeId + "]");
		}
		return new ServiceDescription(serviceName, address);
	}
}
