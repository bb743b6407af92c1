/*
 * Treats a host as trusted only if one of its resolved addresses is a loopback address or is
 * assigned to a local network interface.
 */
package com.tibco.ep.security.trustedhosts;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Decides whether a host is trusted: this machine, under any of its names or addresses.
 */
public class TrustedHostsManager {

	/**
	 * @param host host name or address, may be null
	 * @return true if the host resolves to a loopback address or an address of this machine
	 */
	public boolean isTrustedHost(final String host) {
		if (host == null) {
			return false;
		}

		try {
			// getAllByName accepts a name, which may need a lookup, or a literal address; any one
			// matching address is enough.
			for (final InetAddress address : InetAddress.getAllByName(host)) {
				// A non-null interface means the address belongs to this machine.
				if (address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null) {
					return true;
				}
			}
		} catch (final UnknownHostException | SocketException e) {
			// A name that does not resolve, or an interface query that fails, counts as untrusted
			// rather than propagating.
			return false;
		}

		return false;
	}
}
