/*
 * Declares what a transport offers the host: a connection opened by address with a timeout, a
 * service scan that reports to a listener until it finishes or is cancelled, and fetching or
 * uploading a file as a ContentStream, given by URL.
 */
package de.dravozo.transport;

import de.dravozo.ContentStream;
import de.dravozo.discovery.DiscoveryListener;

import java.io.IOException;

/**
 * A transport that the host uses to open connections, discover services and
 * move files.
 */
public interface TransportConnector {

	TransportConnection open(String address, int timeoutMillis) throws IOException, IllegalArgumentException;

	String getProtocolScheme();

	boolean isDiscoverySupported();

	void discoverServices(DiscoveryListener discoveryListener, String serviceName,
			String serviceID, String serviceVersion, boolean activeScan) throws IOException;

	void cancelDiscovery() throws IOException;

	boolean isContentStreamTransportSupported();

	ContentStream getFile(String addressURL, boolean allowStream) throws IOException, IllegalArgumentException;

	void putFile(String addressURL, ContentStream content) throws IOException, IllegalArgumentException;
}
