package com.ObvoVio.tamer;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils
{
	private NetworkUtils()
	{
	}

	/**
	 * True while a network interface other than loopback is up.
	 */
	static boolean isNetworkAvailable()
	{
		try
		{
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements())
			{
				final NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback())
				{
					return true;
				}
			}
		}
		catch (SocketException e)
		{
			// No interface can be read, so no network.
		}
		return false;
	}
}
