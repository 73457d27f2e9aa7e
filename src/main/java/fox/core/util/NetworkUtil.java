/*
 * Finds the first non-loopback IPv4 address across the network interfaces, in the order the
 * platform lists them. Falls back to the loopback address when there is none.
 */
package fox.core.util;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class NetworkUtil {

	/**
	 * 获取本机IP地址（第一个非回环的IPv4地址）
	 */
	public static String getLocalIP() throws Exception {
		for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
				// IPv6 addresses are skipped even when they are the only non-loopback ones.
				if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
					return address.getHostAddress();
				}
			}
		}
		return InetAddress.getLoopbackAddress().getHostAddress();
	}
}
