/*
 * Runs one command, chosen by the first argument, against a socket transport connector. discover
 * prints each service event until the scan ends, and open sends one line of text and prints the
 * one-line reply. get writes a fetched file to standard output, and put uploads a file or standard
 * input. An IllegalArgumentException or IOException from the connector prints its message and
 * exits with status 1.
 */
import de.dravozo.ContentStream;
import de.dravozo.discovery.DiscoveryListener;
import de.dravozo.discovery.ServiceDescription;
import de.dravozo.transport.TransportConnection;
import de.dravozo.transport.impl.TransportConnectorJ2SESocket;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Plays the Dravozo host's part: creates the socket transport and runs one
 * command from the arguments.
 */
public class SocketTransportExample {

	public static void main(String[] args) throws Exception {
		TransportConnectorJ2SESocket connector = new TransportConnectorJ2SESocket();
		try {
			// With no arguments the empty string selects the default branch, which prints the
			// usage.
			switch (args.length > 0 ? args[0] : "") {
			case "discover":
				// the discovery thread ends after discoveryFinished, and with it the example
				connector.discoverServices(new DiscoveryListener() {
					public void discoveryEvent(int eventType, ServiceDescription service) {
						// The array order follows the listener's event codes: 0 modified, 1
						// discovered, 2 lost.
						String[] events = { "modified", "discovered", "lost" };
						System.out.println(events[eventType] + " " + service.getServiceName() + " " + service.getAddress());
					}

					public void discoveryFinished(boolean success) {
						System.out.println("finished: " + success);
					}
				}, args.length > 1 ? args[1] : null, null, null, true);
				break;
			case "open":
				TransportConnection connection = connector.open(args[1], 5000);
				System.out.println("local " + connection.getLocalAddress() + ", remote " + connection.getRemoteAddress());
				connection.getOutputStream().write((args[2] + "\n").getBytes());
				// Reads exactly one reply line, so a peer that answers with several lines has only
				// its first one printed.
				System.out.println(new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine());
				connection.close();
				break;
			case "get":
				// With allowStream false the connector returns the bytes in memory, so getContent
				// below is not null.
				ContentStream content = connector.getFile(args[1], false);
				System.out.write(content.getContent());
				System.out.flush();
				// Type and length go to standard error, so standard output carries nothing but the
				// file's bytes.
				System.err.println("type " + content.getType() + ", length " + content.getLength());
				break;
			case "put":
				String type = "application/octet-stream";
				// A "-" wraps standard input as a stream of unknown length; any other argument
				// reads the whole file into memory first.
				connector.putFile(args[1], args[2].equals("-") ? new ContentStream(System.in, type)
						: new ContentStream(Files.readAllBytes(Path.of(args[2])), type));
				break;
			default:
				System.err.println("usage: discover [SERVICE] | open socket://HOST:PORT TEXT | get URL | put URL FILE|-");
				System.exit(1);
			}
		} catch (IllegalArgumentException | IOException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
}
