package de.dravozo.discovery;

import java.util.Objects;

/**
 * One discovered service: its name, its transport address, the time it was
 * announced and its status (0 when it is lost).
 */
public class ServiceDescription {

	private String serviceName;
	private String address;
	/**
	 * Taken when the object is made, and there is no setter.
	 */
	private long timeStamp = System.currentTimeMillis();
	/**
	 * A new description counts as present; setStatus(0) marks it lost.
	 */
	private int status = 1;

	public ServiceDescription(String serviceName, String address) {
		this.serviceName = serviceName;
		this.address = address;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getAddress() {
		return address;
	}

	/** When this description was made, in milliseconds. */
	public long getTimeStamp() {
		return timeStamp;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/** Equal when name and address are: an unchanged re-announcement. */
	@Override
	public boolean equals(Object other) {
		// The factory never passes a null name or address. A null here would throw
		// NullPointerException.
		return other instanceof ServiceDescription
				&& serviceName.equals(((ServiceDescription) other).serviceName)
				&& address.equals(((ServiceDescription) other).address);
	}

	@Override
	public int hashCode() {
		// Uses the same fields as equals, leaving out the timestamp and status.
		return Objects.hash(serviceName, address);
	}
}
