package com.ibm.net;

/**
 * The TCP keep-alive settings that {@link SocketUtils#configureKeepAlive(java.net.Socket, SocketKeepAliveParameters)}
 * applies to a socket. Instances are immutable.
 */
public class SocketKeepAliveParameters {
	private final int idleTime;
	private final int probeCount;
	private final int intervalTime;

	/**
	 * Create the keep-alive settings.
	 * 
	 * @param idleTime The time, in seconds, that the connection stays idle before the first probe is sent.
	 * @param probeCount The number of unanswered probes after which the connection is dropped.
	 * @param intervalTime The time, in seconds, between two probes.
	 */
	public SocketKeepAliveParameters(final int idleTime, final int probeCount, final int intervalTime) {
		// Values are stored unchecked. An idle time of 0 is only rejected later, when
		// configureKeepAlive applies it and throws SocketException.
		this.idleTime = idleTime;
		this.probeCount = probeCount;
		this.intervalTime = intervalTime;
	}

	/**
	 * @return The time, in seconds, that the connection stays idle before the first probe is sent.
	 */
	public int getIdleTime() {
		return idleTime;
	}

	/**
	 * @return The number of unanswered probes after which the connection is dropped.
	 */
	public int getProbeCount() {
		return probeCount;
	}

	/**
	 * @return The time, in seconds, between two probes.
	 */
	public int getIntervalTime() {
		return intervalTime;
	}
}
