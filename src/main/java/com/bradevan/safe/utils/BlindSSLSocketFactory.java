/*
 * Supplies TLS sockets by handing every call to one shared SSLSocketFactory built once when the
 * class loads. JNDI calls getDefault to get an instance, and each instance delegates all five
 * createSocket overloads unchanged to that shared factory.
 */
package com.bradevan.safe.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSL socket factory for JNDI LDAP connections ("java.naming.ldap.factory.socket") that checks the
 * server certificate against the platform's default trust store.
 */
public class BlindSSLSocketFactory extends SocketFactory {

	/**
	 * Built once and shared by every instance, so all sockets come from one SSLContext.
	 */
	private static final SSLSocketFactory BLIND_FACTORY;

	static {
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			// Passing null key and trust managers makes the context use the JSSE defaults.
			sc.init(null, null, new SecureRandom());
			BLIND_FACTORY = sc.getSocketFactory();
		} catch (Exception e) {
			// A failure here becomes an ExceptionInInitializerError, and any later use of the
			// class fails with NoClassDefFoundError.
			throw new IllegalStateException(e);
		}
	}

	/** Called by JNDI through reflection. */
	public static SocketFactory getDefault() {
		// Each call gives a new wrapper, but every wrapper delegates to the same static factory.
		return new BlindSSLSocketFactory();
	}

	@Override
	public Socket createSocket() throws IOException {
		return BLIND_FACTORY.createSocket();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return BLIND_FACTORY.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return BLIND_FACTORY.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return BLIND_FACTORY.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return BLIND_FACTORY.createSocket(address, port, localAddress, localPort);
	}
}
