/*
 * Picks a reachable server from ServerHosts.SERVER_HOSTS and builds request URLs against it. The
 * choice lives in the public currentHost field: null until a probe runs, "none" after a probe
 * finds nothing. buildUrl runs a probe when it is null and otherwise falls back to the first
 * listed host. Both probes need a connected Wi-Fi or mobile network, then try TCP connects with a
 * two-second timeout while the caller waits.
 */
package com.almelio.saxophonesongmaster;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetSocketAddress;
import java.net.Socket;

public class HostFinder {
	public HostFinder() {
	}

	public String currentHost = null;

	/**
	 * Splits "host:port" on colons and defaults to port 80, then opens and closes a TCP socket
	 * within timeout milliseconds; any failure, including a non-numeric port, yields false.
	 */
	private boolean isReachable(String pingHost, int timeout) {
		try {
			String[] hostPort = pingHost.split(":");
			InetSocketAddress inetSocketAddress = new InetSocketAddress(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 80);
			Socket socket = new Socket();
			socket.connect(inetSocketAddress, timeout);
			socket.close();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * 
	 * @return true if the network access is possible.
	 */
	private boolean isNetworkAvailable() {
		Context context = MyApplication.appContext;
		// Without the application context the network state cannot be read, so it counts as
		// offline.
		if (context == null)
			return false;
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connManager.getActiveNetworkInfo();

		// no active connection at all
		if (activeInfo == null || !activeInfo.isConnected())
			return false;

		boolean isWiFi = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
		boolean is3G = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		boolean access = false;
		// Only Wi-Fi and mobile connections count; a connection of any other type returns false.
		if (isWiFi || is3G) {
			access = true;
		}
		return access;
	}

	/**
	 * Finds a working host, starting with the one after the current host; the
	 * current host is tried last. Blocks while the hosts are probed.
	 */
	public void selectReachableHost() {
		boolean connected = isNetworkAvailable();
		if (!connected)
			return;
		int hostCount = ServerHosts.SERVER_HOSTS.length;
		String currentHost = this.currentHost;
		if (currentHost == null || currentHost.equals("none"))
			currentHost = "";

		int currentIndex = -1;
		for (int i = 0; i < hostCount; i++) {
			if (currentHost.equals(ServerHosts.SERVER_HOSTS[i]))
				currentIndex = i;
		}
		// Each index is visited once, wrapping with modulo. With three hosts and the current one
		// at index 1, k runs 2, 0, 1. An unknown or absent current host gives currentIndex -1 and
		// plain order 0, 1, 2.
		for (int i = currentIndex + 1; i < hostCount + currentIndex + 1; i++) {
			int k = i % hostCount;
			String host = ServerHosts.SERVER_HOSTS[k];
			if (isReachable(host, 2000)) {
				this.currentHost = host;
				return;
			}
		}

		this.currentHost = "none";
	}

	/**
	 * Scans through the servers synchronously ...
	 * First it checks whether we have some connectivity
	 */
	public void resolveHostAsync() {
		boolean connected = isNetworkAvailable();
		if (!connected)
			return;

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (String host : ServerHosts.SERVER_HOSTS) {
					if (isReachable(host, 2000)) {
						currentHost = host;
						return;
					}
				}
				currentHost = "none";
			}
		});
		thread.start();
		try {
			// join makes this call wait for the probe thread, so it blocks like
			// selectReachableHost but always starts at the first host.
			thread.join();
		} catch (Exception e) {
		}

	}

	public String buildUrl(String url) {
		if (currentHost == null) {
			resolveHostAsync();
		}
		String host = currentHost;
		if (host == null || host.equals("none"))
			host = ServerHosts.SERVER_HOSTS[0];
		return "http://" + host + "/saxophonesongmaster/"
				+ url.replaceFirst("^http://[^/]+/[^/]+/*", "");
	}
}
