package de.dravozo.discovery;

/**
 * Receives the results of a service discovery.
 */
public interface DiscoveryListener {

	/**
	 * @param eventType
	 *        1: service discovered, 0: service modified, 2: service lost
	 */
	void discoveryEvent(int eventType, ServiceDescription service);

	/**
	 * Called when a scan ends, with whether it succeeded.
	 */
	void discoveryFinished(boolean success);
}
