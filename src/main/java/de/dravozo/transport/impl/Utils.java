package de.dravozo.transport.impl;

/**
 * Helpers for transport addresses.
 */
class Utils {

	/** Whether the host of a transport address is an IPv6 literal: socket://[...]:port */
	static boolean isIPv6(String address) {
		return address.contains("://[");
	}
}
