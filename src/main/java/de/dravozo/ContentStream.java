package de.dravozo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The content of a file and its MIME type, held in memory or read from a
 * stream of unknown length.
 */
public class ContentStream {

	/**
	 * Each constructor sets one of content and stream and leaves the other null.
	 */
	private byte[] content;
	private InputStream stream;
	private String type;

	public ContentStream(byte[] content, String type) {
		this.content = content;
		this.type = type;
	}

	public ContentStream(InputStream stream, String type) {
		this.stream = stream;
		this.type = type;
	}

	public String getType() {
		return type;
	}

	/** The number of bytes held, -1 for a stream of unknown length. */
	public int getLength() {
		return content != null ? content.length : -1;
	}

	/** The bytes held, null for a stream. */
	public byte[] getContent() {
		return content;
	}

	public InputStream getContentStream() {
		// Bytes in memory get a new stream on each call, so they can be read again. A given stream
		// is returned as the same object every time.
		return stream != null ? stream : new ByteArrayInputStream(content);
	}
}
