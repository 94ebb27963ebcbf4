package de.dravozo.transport.impl;

import de.dravozo.discovery.DiscoveryListener;
import de.dravozo.discovery.ServiceDescription;
import de.dravozo.discovery.impl.ServiceDescriptionFactory;
import de.dravozo.xml.XMLParser;
import de.dravozo.xml.XMLParserException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Implements socket based service discovery over IPv4 datagrams and IPv6
 * multicast. There is only a package private constructor, so objects are
 * created from within this package.
 */
public class DiscoveryJ2SESocket implements Runnable {

	private static final String TAG = DiscoveryJ2SESocket.class
			.getCanonicalName();

	/**
	 * Default discovery port (28500)
	 */
	public static final int SCHEME_SOCKET_DISCOVERY_PORT = 28500;

	private static final int SOCKET_DISCOVERY_RCV_BUFFER = 4096; // in bytes
	/**
	 * Receive timeout of the IPv4 socket, so the worker loop wakes at least every 5000 ms to
	 * expire entries and check for termination. The timeout below works out to 2.5 × 5000 = 12500
	 * ms.
	 */
	private static final int SCHEME_SOCKET_DISCOVERY_INTERVAL = 5000; // in
																		// milliseconds
	// the timeout is 2.5 times bigger than the discover interval
	private static final int SCHEME_SOCKET_DISCOVERY_TIMEOUT = (int) (2.5 * SCHEME_SOCKET_DISCOVERY_INTERVAL);

	/** The discoveryListener for this discovery */
	private DiscoveryListener discoveryListener;

	/** The service name to be discovered */
	private String serviceName;
	private String serviceId = null;
	private String serviceVersion = null;
	/**
	 * Each IPv6 worker waits at most this long for its single reply after sending the inquiry.
	 */
	private static final int IPV6_TIMEOUT_INTERVAL = 2500; // in milliseconds


	/**
	 * IPv6 multicast group (ff prefix). It is wrapped in brackets to build a URI and is joined by
	 * every IPv6 worker.
	 */
	private static final String IPV6_HOST_ADDRESS = "ff12::2:4558";

	/** Responses for this discovery */
	private Hashtable<String, ServiceDescription> discoveryResponses;

	private DatagramSocket socket;
	private Thread processorThread;
	/**
	 * Read and written by the IPv4 thread, the IPv6 workers and callers, hence volatile.
	 */
	private volatile boolean isInDiscovery;
	private volatile boolean isInIPv6Inquire;
	/**
	 * Checked only between receives, so a stop is noticed after the current receive returns or
	 * times out.
	 */
	private volatile boolean terminated;
	/**
	 * When set, the IPv4 loop ends on the first check after 12500 ms from its start.
	 */
	private boolean oneTime;

	/**
	 * Also the lock for ipv6RunningThreads and for the isInDiscovery/isInIPv6Inquire handoff,
	 * which decides who calls discoveryFinished.
	 */
	private ArrayList<IPv6ThreadInfo> ipv6DiscoveryThreads = new ArrayList<IPv6ThreadInfo>();
	/** IPv6 discovery threads still running, guarded by ipv6DiscoveryThreads */
	private int ipv6RunningThreads = 0;

	/**
	 * Set by the first IPv4 description that parses, even one later dropped by the service name
	 * filter.
	 */
	private boolean ipv4discoveryFinishedSucessfully = false;

	/**
	 * Package private constructor.
	 */
	DiscoveryJ2SESocket() {
		this.isInDiscovery = false;
		this.isInIPv6Inquire = false;
	}

	/**
	 * Stops a running IPv4 discovery and all IPv6 discovery threads.
	 */
	synchronized void cancelDiscovery() {
		// make sure that ipv4 discovery is not used on ipv6discoveryfinished.
		this.ipv4discoveryFinishedSucessfully = false;
		
		// terminated must be set before close. A closed socket makes receive throw
		// SocketException, which the loop swallows, so without the flag the loop would keep
		// running.
		isInDiscovery = false;
		// tells worker thread to stop. Prevents, that we hang on socket.close
		// call
		terminated = true;
		try {
			// On the first discovery socket is still null; the resulting exception is swallowed
			// here.
			socket.close();
		} catch (Exception e) {
			// ignore all problems.
		}
		// stop worker thread
		if (processorThread != null) {
			try {
				processorThread.interrupt();
				// Waits for run() to finish, including its discoveryFinished call, before a new
				// socket may be opened.
				processorThread.join();
				processorThread = null;
			} catch (InterruptedException e) {
				// Ignore
			}
		}
		

		/***
		 * IPv6 part
		 */
		this.isInIPv6Inquire = false;
		// Closing each socket makes a blocked receive throw, so each join waits at most about one
		// 2500 ms receive.
		for (IPv6ThreadInfo threadInfoItem : this.ipv6DiscoveryThreads) {
			try {
				threadInfoItem.multicastSocket.close();
			} catch (Exception e) {
				// ignore all problems.
			}

			// stop worker threads
			if (threadInfoItem.ipv6WorkerThread != null) {
				try {
					threadInfoItem.ipv6WorkerThread.interrupt();
					threadInfoItem.ipv6WorkerThread.join();
					threadInfoItem.ipv6WorkerThread = null;
				} catch (InterruptedException e) {
					// Ignore
				}
			}
		}
		
		// Cleared so stale workers no longer count in isIpv6discoveryFinishedSuccessfully.
		this.ipv6DiscoveryThreads.clear();
	}

	/**
	 * Checks whether a discovery process is on the way.
	 */
	boolean isPerformingDiscovery() {
		// True while either half still runs; discoverServices refuses to start again meanwhile.
		return isInDiscovery || isInIPv6Inquire;
	}

	/**
	 * Starts a new discovery for the given service and reports results to
	 * the given listener.
	 */
	void discoverServices(DiscoveryListener listener, String serviceName,
			String id, String version, boolean oneTime) throws IOException {
		// store deviceId which we have to discover, store discoveryListener
		if (isPerformingDiscovery()) {
			throw new IOException("Already engaged in a discovery");
		}
		discoveryListener = listener;
		this.serviceName = serviceName;
		this.serviceId = id;
		this.serviceVersion = version;
		this.oneTime = oneTime;
		// ensure that DiscoveryConnection is stopped and a clean channel is
		// initialized.
		cancelDiscovery();

		// create new Response store
		discoveryResponses = new Hashtable<String, ServiceDescription>();

		// IPv4 must start first: isInDiscovery is then already true, so an IPv6 worker that ends
		// early cannot report discoveryFinished while IPv4 still runs.
		connectOverIPv4();
		connectOverIPv6();
	}

	private void connectOverIPv4() throws IOException {

		System.out.println("### connection IPv4 is used");
		// Open IPv4 socket and open worker thread to listen for incoming
		// datagrams.
		isInDiscovery = true;
		terminated = false;
		// Created unbound so SO_REUSEADDR can be set before bind. This lets the port be shared,
		// for example with the multicast sockets bound to the same 28500.
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(SCHEME_SOCKET_DISCOVERY_PORT));
		socket.setSoTimeout(SCHEME_SOCKET_DISCOVERY_INTERVAL);

		processorThread = new Thread(this, TAG + ": Discover thread");
		processorThread.start();
	}

	/**
	 * Post a discoveryEvent.
	 */
	private void discoveryEvent(int asyncEventType,
			ServiceDescription serviceDescription) {
		try {
			discoveryListener.discoveryEvent(asyncEventType, serviceDescription);
		} catch (Exception ex) {
			System.err.println(TAG
					+ ": Got unexpected exception while notify listener. Root cause: "
					+ ex.getMessage());
		}
	}

	/**
	 * Called when a thread is started
	 */
	public void run() {

		// remember start time
		long startTime = System.currentTimeMillis();
		try {
			byte[] buffer = new byte[SOCKET_DISCOVERY_RCV_BUFFER];
			// Make sure we are bound
			int boundCnt = 0;
			// Waits up to 10 × 500 ms = 5 s for the bind. Binding happens before the thread
			// starts, so this normally falls straight through.
			while (!socket.isBound() && boundCnt < 10) {
				boundCnt++;
				try {
					Thread.sleep(500);
				} catch (Exception e) {
				/* ignore */
				}
			}
			// work as long as we should not terminate
			while (!terminated) {
				// listen for
				DatagramPacket packet;
				try {
					// A fresh packet per receive: receive shrinks a packet's length to the
					// datagram size, which would cap the next datagram. Datagrams over 4096 bytes
					// are truncated.
					packet = new DatagramPacket(buffer, buffer.length);
					socket.receive(packet);

				} catch (InterruptedIOException ex) {
					// Will occur on timeouts.
					packet = null;
				} catch (SocketException ex) {
					// Will occur if the connection is closed while the
					// receive
					// is waiting.
					packet = null;
				}
				// Is there a response?
				if (packet != null && packet.getLength() > 0) {
					// make an input stream from a byte array and open a
					// PullParser from it
					InputStream datagramStream = new ByteArrayInputStream(
							packet.getData(), 0, packet.getLength());
					XMLParser xmlp = new XMLParser();
					xmlp.setInput(datagramStream);
					// Read response. Close stream in every case.
					try {
						// a packet may contain several descriptions
						while (!xmlp.isEndDocumentEvent()) {
							// A parse error abandons the rest of this packet. Descriptions already
							// handled stay stored.
							xmlp.next();
							// create service description
							ServiceDescription currentServiceDescription = ServiceDescriptionFactory
									.createServiceRecord(xmlp);
							ipv4discoveryFinishedSucessfully = true;
							
							// if a name is provided then
							// check if we are interested in the name
							if (serviceName != null
									&& !currentServiceDescription
											.getServiceName().equals(
													serviceName)) {
								// not interesting -> try next response.
								continue;
							}

							// One entry per address; a later description from the same address
							// replaces the stored one.
							String serviceKey = currentServiceDescription
									.getAddress();
							if (discoveryResponses.containsKey(serviceKey)) {
								// get old response
								// update response and fire callback when
								// service descriptions do not match.
								ServiceDescription storedServiceDescription = discoveryResponses
										.get(serviceKey);
								// Stored even when equal, so the map always holds the newest
								// description.
								discoveryResponses.put(serviceKey,
										currentServiceDescription);
								// compare service descriptions and fire for
								// updates, only
								if (!currentServiceDescription
										.equals(storedServiceDescription)) {
									try {
										// 0: service modified
										discoveryEvent(
												0,
												currentServiceDescription);
									} catch (Exception ex) {
										// Make sure we just report and do not
										// try to handle errors in listener
										System.err
												.println(TAG
														+ ": Got unexpected exception from "
														+ "discoveryEvent() listener. "
														+ "Root cause: "
														+ ex.getMessage());
									}
								}
							} else {
								// store new response and fire discovered
								// event
								discoveryResponses.put(serviceKey,
										currentServiceDescription);
								try {
									// 1: service discovered
									discoveryEvent(1,
											currentServiceDescription);
								} catch (Exception ex) {
									// Make sure we just report and do not
									// try
									// to handle errors in listener
									System.err
											.println(TAG
													+ ": Got unexpected exception from discoveryEvent() listener. Root cause: "
													+ ex.getMessage());
								}
							}
						}
					} catch (Exception ex) {
						// Ignore responses that cannot be parsed.
					}
					// We are done with datagram stream...
					try {
						datagramStream.close();
					} catch (Exception ex) {
						/* ignore */
					}
				}
				// Remove any expired service locations after each poll.
				Enumeration<ServiceDescription> services = discoveryResponses
						.elements();
				// Runs after every packet or timeout. An entry is dropped once its timestamp is
				// over 12500 ms old, noticed up to about 5000 ms late.
				long currentTime = System.currentTimeMillis();
				while (services.hasMoreElements()) {
					ServiceDescription service = services.nextElement();
					if ((service.getTimeStamp() + SCHEME_SOCKET_DISCOVERY_TIMEOUT) < currentTime) {
						service.setStatus(0);
						// service has timed out (event 2). Remove and fire
						// callback
						discoveryEvent(2, service);
						// Hashtable enumerations are not fail-fast, so removing while enumerating
						// does not throw.
						discoveryResponses.remove(service.getAddress());
					}
				}
				// Terminatable after timeout?
				if (oneTime
						&& System.currentTimeMillis() > startTime
								+ SCHEME_SOCKET_DISCOVERY_TIMEOUT) {
					terminated = true;
				}
			}
		} catch (Exception ex) {
			// We were interrupted in a dramatic way.
		}
		// Under the shared lock, only the half that finishes last sees the other flag cleared and
		// notifies the listener.
		boolean notifyListener;
		synchronized (ipv6DiscoveryThreads) {
			isInDiscovery = false;
			notifyListener = !isInIPv6Inquire;
		}
		try {
			if(notifyListener){
				System.out.println("## notify discovery listener from ipv4 with: " + (this.isIpv6discoveryFinishedSuccessfully() || this.ipv4discoveryFinishedSucessfully));
				// True if IPv4 parsed any description or every IPv6 worker found an IPv6 service.
				discoveryListener.discoveryFinished(this.isIpv6discoveryFinishedSuccessfully() || this.ipv4discoveryFinishedSucessfully);
			}
		} catch (Exception ex) {
			// Make sure we will not bark at the listener for his problems
			System.err.println(TAG
					+ ": Got unexpected exception from discoveryFinished() listener. Root cause: "
					+ ex.getMessage());
		}
		// Closed here as well, because the loop can also end through oneTime without
		// cancelDiscovery.
		if (socket != null) {
			try {
				socket.close();
				socket = null;
			} catch (Exception ex) {
				// If not possible, ignore.
			}
		}
	}

	private void connectOverIPv6() {
		// Open IPv6 socket and open worker thread to listen for incoming
		// datagrams.
		this.isInIPv6Inquire = true;

		try {
			URI uri = new URI("socket://[" + IPV6_HOST_ADDRESS + "]:"
					+ SCHEME_SOCKET_DISCOVERY_PORT);
			InetSocketAddress inetSocketAddress = new InetSocketAddress(
					uri.getHost(), uri.getPort());
			System.out.println("## URI for IPV6 address " + uri);
			System.out.println("### inetSocketAddress: " + inetSocketAddress);
			InetAddress group = InetAddress.getByName(inetSocketAddress
					.getHostName());
			System.out.println("### group: " + group);

			Enumeration<NetworkInterface> enumeration = NetworkInterface
					.getNetworkInterfaces();
			while (enumeration.hasMoreElements()) {
				NetworkInterface nif = enumeration.nextElement();
				// Only interfaces whose name contains "wlan" are used. Without one, no worker
				// starts and the finally block clears isInIPv6Inquire.
				if (nif.getName().contains("wlan")) {
					Enumeration<InetAddress> inetAddresses = nif
							.getInetAddresses();
					while (inetAddresses.hasMoreElements()) {
						InetAddress inetIPv6Address = inetAddresses
								.nextElement();
						// A ':' in the text marks an IPv6 address. The break limits this to one
						// worker per interface.
						if (inetIPv6Address.toString().contains(":")) {
							IPv6ThreadInfo threadInfo = new IPv6ThreadInfo();
							// Registered before the socket opens, so a failure below leaves an
							// entry that counts as unsuccessful.
							this.ipv6DiscoveryThreads.add(threadInfo);

							threadInfo.multicastSocket = new MulticastSocket(
									SCHEME_SOCKET_DISCOVERY_PORT);
							threadInfo.multicastSocket
									.setNetworkInterface(nif);
							threadInfo.multicastSocket
									.setSoTimeout(IPV6_TIMEOUT_INTERVAL);
							// In the Java API, true disables loopback, so this host does not
							// receive its own inquiry.
							threadInfo.multicastSocket.setLoopbackMode(true);

							threadInfo.ipv6WorkerThread = new IPv6WorkerThread(
									inetSocketAddress, group, threadInfo);
							// Counted before start, so the worker's decrement can never run ahead
							// of its increment.
							synchronized (ipv6DiscoveryThreads) {
								ipv6RunningThreads++;
							}
							threadInfo.ipv6WorkerThread.start();
							System.out.println("Started multicast for "
									+ inetSocketAddress + " on "
									+ nif.getName());
							// stop after first successful address extraction.
							break;
						}
					}
				}

			}
		} catch (URISyntaxException | IOException ex) {
			// An exception stops the interface scan; workers already started keep running.
			System.err
					.println(TAG
							+ ": Got exception while sending inquiry message. Root cause: "
							+ ex.getMessage());

			try {
				// Notifies only when IPv4 has already stopped; otherwise IPv4 reports at its end.
				if (!isInDiscovery) {
					System.out
							.println("## notify discovery listener from ipv6 with: "
									+ (this.isIpv6discoveryFinishedSuccessfully() || this.ipv4discoveryFinishedSucessfully));
					discoveryListener
							.discoveryFinished(ipv4discoveryFinishedSucessfully || this
									.isIpv6discoveryFinishedSuccessfully());
				}
			} catch (Exception listenerEx) {
				// Make sure we will not bark at the listener for his
				// problems
				System.err
						.println(TAG
								+ ": Got unexpected exception from discoveryFinished() listener. Root cause: "
								+ listenerEx.getMessage());
			}
		}

		finally {
			synchronized (ipv6DiscoveryThreads) {
				// Reflects the workers still running. If none started or all already finished,
				// only IPv4 keeps a discovery active.
				this.isInIPv6Inquire = ipv6RunningThreads > 0;
			}
		}

	}

	private class IPv6WorkerThread extends Thread {

		private InetSocketAddress inetSocketAddress;
		private InetAddress group;
		private IPv6ThreadInfo threadInfo;

		/**
		 * Initialises the IPv6 discovery thread, that will try to send a
		 * discovery message over a wlan network interface.
		 */
		IPv6WorkerThread(InetSocketAddress inetSocketAddress,
				InetAddress group, IPv6ThreadInfo threadInfo) {

			if (inetSocketAddress == null || group == null)
				throw new IllegalArgumentException(
						"Parameter inetSocketAddress and group must not be null!");
			this.inetSocketAddress = inetSocketAddress;
			this.group = group;
			this.threadInfo = threadInfo;
		}

		@Override
		public void run() {
			try {

				// An id takes precedence over the service name; version is sent only together with
				// a name.
				String inquiryMessage = "<ServiceInquiry";
				if (serviceId != null && !serviceId.isEmpty()) {

					inquiryMessage += " id=\"" + serviceId + "\"";
				} else if (serviceName != null && !serviceName.isEmpty()) {
					inquiryMessage += " service=\"" + serviceName + "\"";
					if (serviceVersion != null && !serviceVersion.isEmpty()) {
						inquiryMessage += " version=\"" + serviceVersion + "\"";
					}
				}
				inquiryMessage += "/>";

				System.out.println(inquiryMessage);
				byte[] dataToSend = inquiryMessage.getBytes(Charset
						.forName("UTF-8"));
				DatagramPacket pack = new DatagramPacket(dataToSend,
						dataToSend.length);
				pack.setSocketAddress(inetSocketAddress);
				pack.setPort(SCHEME_SOCKET_DISCOVERY_PORT);
				threadInfo.multicastSocket.send(pack);

				System.out.println("### send request... should be done");

				threadInfo.multicastSocket.joinGroup(group);

				byte receivedData[] = new byte[SOCKET_DISCOVERY_RCV_BUFFER];

				DatagramPacket receivedDataPackage;
				try {
					System.out.println("### Waiting for rsp....");
					// only one interested device expected
					receivedDataPackage = new DatagramPacket(receivedData,
							receivedData.length);
					// Waits for one reply only. A timeout after 2500 ms throws an IOException and
					// leaves the packet null.
					threadInfo.multicastSocket.receive(receivedDataPackage);
					System.out.println("### receivedDataPackage: "
							+ receivedDataPackage.getAddress());

				} catch (IOException ex) {
					receivedDataPackage = null;
					ex.printStackTrace();
				}
				if (receivedDataPackage != null
						&& receivedDataPackage.getLength() > 0) {
					ServiceDescription serviceDescription = extractServiceDescription(receivedDataPackage);

					// send service description
					// post event in discovery listener
					try {
						// Only IPv6 replies are reported, always as event 1. They never enter
						// discoveryResponses, so they get no modified or lost events.
						if (Utils.isIPv6(serviceDescription.getAddress())) {
							// 1: service discovered
							discoveryEvent(1,
									serviceDescription);
							threadInfo.ipv6discoveryFinishedSuccessfully = true;
							System.out.println("## found IPv6 "
									+ serviceDescription.getAddress());
						} else {
							threadInfo.ipv6discoveryFinishedSuccessfully = false;
							
							System.out.println("## found NO IPv6 "
									+ serviceDescription.getAddress());
						}
					} catch (Exception ex) {
						// Make sure we just report and do not try to handle
						// errors in listener
						System.err
								.println(TAG
										+ ": Got unexpected exception from discoveryEvent() listener. Root cause: "
										+ ex.getMessage());
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				boolean lastThread;
				synchronized (ipv6DiscoveryThreads) {
					// Decrement and check under the lock shared with the IPv4 thread, so only the
					// last running half notifies.
					isInIPv6Inquire = --ipv6RunningThreads > 0;
					lastThread = !isInIPv6Inquire && !isInDiscovery;
				}
				try {
					if (lastThread) {
						
						System.out
								.println("## notify discovery listener from ipv6 with: "
										+ (isIpv6discoveryFinishedSuccessfully() || ipv4discoveryFinishedSucessfully));
						discoveryListener
								.discoveryFinished(isIpv6discoveryFinishedSuccessfully() || ipv4discoveryFinishedSucessfully);
					}
				} catch (Exception ex) {
					// Make sure we will not bark at the listener for his
					// problems
					System.err
							.println(TAG
									+ ": Got unexpected exception from discoveryFinished() listener. Root cause: "
									+ ex.getMessage());
				}
				threadInfo.multicastSocket.close();
			}
		}
	}

	/**
	 * Extracts a Service Description from a Datagram package.
	 * 
	 * @param receivedDataPackage
	 *            Datagram package to be inspected
	 * @return found ServiceDescription
	 * @throws XMLParserException
	 * @throws IOException
	 */
	private ServiceDescription extractServiceDescription(
			DatagramPacket receivedDataPackage) throws XMLParserException,
			IOException {
		byte[] data = receivedDataPackage.getData();

		System.out.println("### got one response: " + new String(data));

		InetAddress address = receivedDataPackage.getAddress();
		// The scope id is taken only from an Inet6Address and is 0 otherwise; it goes into the
		// created description.
		int scopeId = address instanceof Inet6Address ? ((Inet6Address) address).getScopeId() : 0;
		System.out.println("### Scope ID is :===> " + scopeId);

		System.out.println("### Canonical host Name :===> "
				+ address.getCanonicalHostName());
		System.out.println("### Host Name :===> " + address.getHostName());
		InputStream datagramStream = new ByteArrayInputStream(data);
		XMLParser xmlp = new XMLParser();
		xmlp.setInput(datagramStream);
		// Only the first description in the reply is read.
		xmlp.next();
		System.out.println("### XML response: " + xmlp.toString());

		return ServiceDescriptionFactory.createServiceRecord(xmlp,
				scopeId);

	}
	
	/**
	 * Return whether all IPv6 discovery threads have found an IPv6 service.
	 * Returns false if there are no IPv6 discovery threads.
	 */
	private boolean isIpv6discoveryFinishedSuccessfully(){
		
		if(this.ipv6DiscoveryThreads.size() == 0 ){
			return false;
		}
		
		boolean finished = true;
		
		for(IPv6ThreadInfo threadInfo : this.ipv6DiscoveryThreads){
			// A single worker without an IPv6 reply makes the whole result false.
			finished &= threadInfo.ipv6discoveryFinishedSuccessfully;
		}
		
		
		return finished;
	}
	
	/**
	 * Contains informations, which belong to exactly one IPv6 discovery thread.
	 */
	class IPv6ThreadInfo{
		private Thread ipv6WorkerThread;
		private boolean ipv6discoveryFinishedSuccessfully;
		private MulticastSocket multicastSocket;
		
		IPv6ThreadInfo(){
			this.ipv6WorkerThread = null;
			this.ipv6discoveryFinishedSuccessfully = false;
			this.multicastSocket = null;
		}
	}
}
