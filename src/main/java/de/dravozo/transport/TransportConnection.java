package de.dravozo.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An open connection of a transport to a remote service.
 */
public interface TransportConnection {

	OutputStream getOutputStream() throws IOException;

	InputStream getInputStream() throws IOException;

	String getProtocolScheme();

	String getRemoteAddress() throws IOException;

	String getLocalAddress() throws IOException;

	/**
	 * After close, getInputStream throws IOException.
	 */
	void close() throws IOException;

	void messageCompleted() throws IOException;
}
