/*
 * Holds a fixed array of four server host names as an interface constant.
 */
package com.almelio.saxophonesongmaster;

public interface ServerHosts {
	final static String[] SERVER_HOSTS = { "server1.example",
			"server2.example",
			"server3.example",
			"server4.example"
	};
}
