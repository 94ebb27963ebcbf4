package de.dravozo.xml;

/**
 * Thrown when XML cannot be read or is not what the reader expects.
 */
public class XMLParserException extends Exception {

	public XMLParserException(String message) {
		super(message);
	}

	public XMLParserException(Throwable cause) {
		// Keeps the cause's message, so getMessage shows the underlying parser error.
		super(cause.getMessage(), cause);
	}
}
