package de.dravozo.transport.impl;

import de.dravozo.ContentStream;
import de.dravozo.discovery.DiscoveryListener;
import de.dravozo.transport.TransportConnection;
import de.dravozo.transport.TransportConnector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;

public class TransportConnectorJ2SESocket implements TransportConnector {	
		
	/** Members **/
	
	/** The socket based discovery service implementation. */
	private DiscoveryJ2SESocket socketDiscovery;
	
	/** Whether discovery over this transport is supported by the platform. */
	private boolean discoverySupported = false;
	
	/** Constructors **/
	
	public TransportConnectorJ2SESocket() {
		socketDiscovery = null;
		
		// Builds a throwaway DiscoveryJ2SESocket only as a probe; if its constructor throws,
		// discoverySupported stays false. The probe is not kept, so socketDiscovery stays null
		// until discoverServices runs.
		try {
			new DiscoveryJ2SESocket();
			discoverySupported = true;
		} catch (Exception e) {
			/* inactive */
		}
	}
	
	/** Methods **/
	
	public TransportConnection open(String address, int timeoutMillis) 
												throws IOException, IllegalArgumentException {
		
		// A null address or one with another scheme fails here with IllegalArgumentException,
		// before any socket is made.
		if (address != null && address.startsWith("socket://")) {					
			
			try {
				URI uri = new URI(address);											
				Socket socket;				
				if (timeoutMillis > 0) {
					socket = new Socket();
					socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), timeoutMillis);
				} else {
					socket = new Socket(uri.getHost(), uri.getPort());
					System.out.println("## Connecting to " + socket.getRemoteSocketAddress());
					System.out.println("## Local address " + socket.getLocalAddress());					
				}
				
				return new TransportConnectionJ2SESocket(socket);
				
			} catch (UnknownHostException uhe) {
				throw new IllegalArgumentException("Unknown host: '" + address, uhe);
			} catch (URISyntaxException use) {
				throw new IllegalArgumentException("Bad address syntax: '" + address + "'!", use);
			} catch (IOException ioe) {
				throw new IOException("Socket SE transport could not connect to: '" + address + "'", ioe);
			}
		} else {
			throw new IllegalArgumentException("Address must start with 'socket://'");
		}
	}
	
	public String getProtocolScheme() {
		return "socket";
	}
	
	public boolean isDiscoverySupported() {				
		return discoverySupported;
	}

	public void discoverServices(DiscoveryListener discoveryListener, String serviceName, 
								String serviceID, String serviceVersion, boolean activeScan) throws IOException {
		// ensure that no discovery is active
		if (socketDiscovery != null && socketDiscovery.isPerformingDiscovery()) {
			throw new IOException("Already engaged in an active discovery");
		}
		
		if (socketDiscovery == null) {
			socketDiscovery = new DiscoveryJ2SESocket();
		}
				
		socketDiscovery.discoverServices(discoveryListener, serviceName, serviceID, serviceVersion, activeScan);
	}
	
	public void cancelDiscovery() throws IOException {
		if (socketDiscovery != null) {
			socketDiscovery.cancelDiscovery();
			// Dropping the instance means the next discoverServices builds a new one.
			socketDiscovery = null;
		}
	}

	public boolean isContentStreamTransportSupported() {		
		return true;
	}

	public ContentStream getFile(String addressURL, boolean allowStream) throws IOException, IllegalArgumentException {

		HttpURLConnection conn = null;
		InputStream httpData = null;
		ContentStream content = null;
		
		try {
			URL url = new URL(addressURL);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", "jDravozo");
			conn.setUseCaches(false);

			// Any status other than 200, including other 2xx codes, is treated as a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Could not GET the url, HTTP error: " + conn.getResponseCode() + ", message: " + conn.getResponseMessage());
			}

			// get the input stream from HttpResponse
			httpData = conn.getInputStream();

			// create content stream
			if (conn.getContentLength() >= 0) {
				// content length is known, read the whole content into memory
				int remaining = conn.getContentLength();
				// With a known length of 2500 the loop reads at most 1024, 1024 and 452 bytes; the
				// buffer starts at min(2500, 1024) = 1024. A length of 0 skips the loop and gives
				// an empty array, and an early end of stream stops it with fewer bytes.
				byte[] buffer = new byte[1024];
				ByteArrayOutputStream resultData = new ByteArrayOutputStream(Math.min(remaining, buffer.length));
				while (remaining > 0) {
					int count = httpData.read(buffer, 0, Math.min(buffer.length, remaining));
					if (count < 0) {
						break;
					}
					resultData.write(buffer, 0, count);
					remaining -= count;
				}
				content = new ContentStream(resultData.toByteArray(), conn.getContentType());
			} else {
				// For an unknown length the open HTTP stream is handed to the caller when
				// streaming is allowed, so the caller consumes it.
				if (allowStream) {
					// we should let the client stream the file 
					content = new ContentStream(httpData, conn.getContentType());
				} else {
					// we read the whole file (with unknown size) to a memory stream for waiting the client to read it
					byte[] buffer = new byte[1024];
					ByteArrayOutputStream resultData = new ByteArrayOutputStream();
					// Reads until read returns -1, buffering the whole body however large it is.
					for (int segmentLength = httpData.read(buffer); segmentLength >= 0; segmentLength = httpData.read(buffer)) {
						resultData.write(buffer, 0, segmentLength);
					}
					content = new ContentStream(resultData.toByteArray(), conn.getContentType());
				}
			}
		} catch (MalformedURLException e) {
			// Only MalformedURLException is caught here; it becomes an IllegalArgumentException
			// after the stream and connection are closed.
			if (httpData != null)
				try { httpData.close();	} catch (Exception ex) {}
			
			if (conn != null)
				try { conn.disconnect(); } catch (Exception ex) {}
				
			throw new IllegalArgumentException(
					"Not an HTTP URL. Root cause: " + e.getMessage());
		}

		return content;
	}
	
	public void putFile(String addressURL, ContentStream content) throws IOException, IllegalArgumentException {
		
		HttpURLConnection conn = null;
		DataOutputStream httpData = null;

		try {
			URL url = new URL(addressURL);
			conn = (HttpURLConnection) url.openConnection();			
			conn.setRequestMethod("POST");
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", "jDravozo");
			conn.setRequestProperty("Content-Type", content.getType());
			
			// A negative length marks unknown size, so the body is sent in 1024-byte chunks;
			// otherwise Content-Length is set from the known size.
			if (content.getLength() < 0) {				
				conn.setChunkedStreamingMode(1024);
			} else {
				conn.setRequestProperty("Content-Length", String.valueOf(content.getLength()));
			}				
			
			// These flags must be set before getOutputStream is called.
			conn.setDoInput(true);
	        conn.setDoOutput(true);
	        
			httpData = new DataOutputStream(conn.getOutputStream());		

			if (content.getLength() < 0) {
				// stream in blocks of 1024 bytes
				byte[] buffer = new byte[1024];
				int bytesRead;
				InputStream contentStream = content.getContentStream();						
				while ((bytesRead = contentStream.read(buffer)) >= 0) {
					httpData.write(buffer, 0, bytesRead);
				}				
			} else {
				httpData.write(content.getContent());
			}
			// The body is flushed and closed before getResponseCode, which completes the request
			// and reads the status.
			httpData.flush(); 					
			httpData.close();
			
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("Could not POST the data at the given url, HTTP error: " + 
						conn.getResponseCode() + ", message: " + conn.getResponseMessage());
			}			
		} catch (Exception e) {
			if (httpData != null)
				try { httpData.close();	} catch (Exception ex) {}
			
			if (conn != null)
				try { conn.disconnect(); } catch (Exception ex) {}
			
			// MalformedURLException is itself an IOException, hence the extra test; it and any
			// non-IO exception are turned into IllegalArgumentException.
			if (e instanceof IOException && !(e instanceof MalformedURLException))
				throw (IOException) e;
			throw new IllegalArgumentException(
					"Not an HTTP URL. Root cause: " + e.getMessage());
		}	
	}	
	
	
	@Override
	public String toString() {
		return "Transport adapter: de.dravozo.transport.impl.TransportConnectorJ2SESocket";
	}
}
