/*
 * Tests TransportConnectorJ2SESocket against loopback peers only. A ServerSocket thread echoes
 * lines for open, and datagrams go to the discovery port for the scans. The JDK's HttpServer
 * serves getFile and putFile. Recorder turns each discovery event into a string and counts down a
 * latch when the scan finishes.
 */
package de.dravozo.transport.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import de.dravozo.ContentStream;
import de.dravozo.discovery.DiscoveryListener;
import de.dravozo.discovery.ServiceDescription;
import de.dravozo.transport.TransportConnection;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class TransportConnectorJ2SESocketTest {

	private final TransportConnectorJ2SESocket connector = new TransportConnectorJ2SESocket();

	@Test
	void openConnectsAndTalks() throws Exception {
		// Port 0 lets the system choose a free port; the backlog of 2 covers the two connections
		// the loop below makes.
		try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
			// Serves exactly two connections, one per timeout below, answering each first line
			// with "echo " and a newline. An IOException, such as when the server socket closes,
			// ends the thread.
			new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket peer = server.accept()) {
						String line = new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
						peer.getOutputStream().write(("echo " + line + "\n").getBytes());
					} catch (IOException e) {
						return;
					}
				}
			}).start();
			// Opens once with 2000 milliseconds and once with 0, and both must connect and talk.
			for (int timeout : new int[] { 2000, 0 }) {
				TransportConnection connection = connector.open("socket://127.0.0.1:" + server.getLocalPort(), timeout);
				// The remote address is reported as scheme and host, without the port.
				assertEquals("socket://127.0.0.1", connection.getRemoteAddress());
				connection.getOutputStream().write("hello\n".getBytes());
				assertEquals("echo hello", new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine());
				connection.close();
				// After close the streams must no longer be available.
				assertThrows(IOException.class, connection::getInputStream);
			}
		}
		// A port bound and then released, so nothing should be listening on it.
		int freePort;
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			freePort = closed.getLocalPort();
		}
		assertThrows(IllegalArgumentException.class, () -> connector.open("127.0.0.1:" + freePort, 1000));
		assertThrows(IOException.class, () -> connector.open("socket://127.0.0.1:" + freePort, 1000));
	}

	/** Records the events of one scan as "EVENT NAME ADDRESS". */
	static class Recorder implements DiscoveryListener {
		/**
		 * Events arrive on the discovery thread while the test thread reads them, hence the
		 * thread-safe list, the latch and the volatile flag.
		 */
		final List<String> events = new CopyOnWriteArrayList<>();
		final CountDownLatch finished = new CountDownLatch(1);
		volatile boolean success;

		public void discoveryEvent(int eventType, ServiceDescription service) {
			events.add(eventType + " " + service.getServiceName() + " " + service.getAddress());
		}

		public void discoveryFinished(boolean success) {
			this.success = success;
			finished.countDown();
		}
	}

	/**
	 * Each "name:port" becomes one Service element with a loopback socket address, and all of them
	 * go into a single datagram as several top-level elements.
	 */
	private static void announce(DatagramSocket sender, String... services) throws IOException {
		StringBuilder datagram = new StringBuilder();
		for (String service : services) {
			String[] nameAndPort = service.split(":");
			datagram.append("<Service service=\"" + nameAndPort[0] + "\" address=\"socket://127.0.0.1:" + nameAndPort[1] + "\"/>");
		}
		send(sender, datagram.toString());
	}

	private static void send(DatagramSocket sender, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		sender.send(new DatagramPacket(data, data.length, new InetSocketAddress("127.0.0.1", DiscoveryJ2SESocket.SCHEME_SOCKET_DISCOVERY_PORT)));
	}

	@Test
	void discoveryReportsDiscoveredModifiedLostAndFinishes() throws Exception {
		Recorder scan = new Recorder();
		try (DatagramSocket sender = new DatagramSocket()) {
			// An active scan with no name, ID or version filter.
			connector.discoverServices(scan, null, null, null, true);
			long start = System.currentTimeMillis();
			announce(sender, "a:4001", "b:4002");
			// An unparsable datagram must neither end the scan nor produce an event.
			send(sender, "not xml at all");
			// Same address as a under another name; the expected events show it reported as
			// modified (0), not as discovered.
			announce(sender, "A:4001");
			// c keeps announcing in shorter datagrams, b and A fall silent
			for (int second = 1; !scan.finished.await(start + 1000 * second - System.currentTimeMillis(), TimeUnit.MILLISECONDS); second++) {
				// Gives up after 24 rounds, about 24 seconds.
				assertTrue(second < 25, "the one-time scan did not finish");
				announce(sender, "c:4003");
			}
			assertTrue(scan.success);
			assertEquals(List.of("1 a socket://127.0.0.1:4001", "1 b socket://127.0.0.1:4002", "0 A socket://127.0.0.1:4001",
					"1 c socket://127.0.0.1:4003"), scan.events.subList(0, 4));
			assertTrue(scan.events.contains("2 b socket://127.0.0.1:4002"), scan.events.toString());
			assertFalse(scan.events.stream().skip(4).anyMatch(event -> event.contains(" c ")), scan.events.toString());

			// a scan after the finished one, with a name filter
			Recorder printers = new Recorder();
			// A second scan after the finished one; the "printer" filter must hide the scanner
			// announced with it.
			connector.discoverServices(printers, "printer", null, null, true);
			announce(sender, "scanner:4005", "printer:4006");
			// Polls up to 50 times 100 milliseconds, 5 seconds, for the first event.
			for (int wait = 0; printers.events.isEmpty() && wait < 50; wait++) {
				Thread.sleep(100);
			}
			connector.cancelDiscovery();
			assertEquals(List.of("1 printer socket://127.0.0.1:4006"), printers.events);
		}
	}

	@Test
	void getFileAndPutFileOverHttp() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		byte[] file = "line one\nline two\n".getBytes(StandardCharsets.UTF_8);
		List<byte[]> received = new CopyOnWriteArrayList<>();
		server.createContext("/known", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			// A fixed length sends a Content-Length header.
			exchange.sendResponseHeaders(200, file.length);
			exchange.getResponseBody().write(file);
			exchange.close();
		});
		server.createContext("/chunked", exchange -> {
			// A length of 0 makes HttpServer use chunked encoding, so the client cannot know the
			// length in advance.
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write(file);
			exchange.close();
		});
		server.createContext("/upload", exchange -> {
			received.add(exchange.getRequestBody().readAllBytes());
			// -1 tells HttpServer the response has no body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			ContentStream known = connector.getFile(base + "/known", false);
			assertArrayEquals(file, known.getContent());
			assertEquals("text/plain", known.getType());
			// Without streaming, chunked content is still read fully into memory; with streaming
			// the length stays -1.
			assertArrayEquals(file, connector.getFile(base + "/chunked", false).getContent());
			ContentStream streamed = connector.getFile(base + "/chunked", true);
			assertEquals(-1, streamed.getLength());
			assertArrayEquals(file, streamed.getContentStream().readAllBytes());
			// An unknown path answers 404 and must surface as an IOException, while a string that
			// is not a URL is refused as an argument.
			assertThrows(IOException.class, () -> connector.getFile(base + "/missing", false));
			assertThrows(IllegalArgumentException.class, () -> connector.getFile("no url", false));

			connector.putFile(base + "/upload", new ContentStream(file, "text/plain"));
			// In-memory and streamed content must upload the same bytes.
			connector.putFile(base + "/upload", new ContentStream(new ByteArrayInputStream(file), "text/plain"));
			assertEquals(2, received.size());
			assertArrayEquals(file, received.get(0));
			assertArrayEquals(file, received.get(1));
			assertThrows(IOException.class, () -> connector.putFile(base + "/missing", new ContentStream(file, "text/plain")));
		} finally {
			server.stop(0);
		}
	}
}
