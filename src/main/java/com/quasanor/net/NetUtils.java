package com.quasanor.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network facts about this device.
 */
public class NetUtils {

	/**
	 * The first non-loopback address of this device (IPv4 or IPv6 as asked) as text, "" when there
	 * is none.
	 */
	public static String getIPAddress(boolean useIPv4) {
		try {
			for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
					if (!addr.isLoopbackAddress() && (addr instanceof Inet4Address) == useIPv4) {
						String text = addr.getHostAddress();
						// IPv6 addresses may end in a zone such as %wlan0
						int zone = text.indexOf('%');
						return zone < 0 ? text : text.substring(0, zone);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}
}
