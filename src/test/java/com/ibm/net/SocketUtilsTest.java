/*
 * Tests SocketUtils against what Linux reports: each descriptor test takes a descriptor from
 * SocketUtils.getFileDescriptor, finds its TCP socket under /proc and checks its local and remote
 * ports against what Java reports for the same socket. Every test starts from a fresh loopback
 * connection made in connect and closed in close. The keep-alive tests set values through
 * SocketUtils and read them back through the JDK's extended socket options.
 */
package com.ibm.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Paths;

import jdk.net.ExtendedSocketOptions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

public class SocketUtilsTest {
	private ServerSocket server;
	private SocketChannel channel;
	private Socket accepted;

	/**
	 * Gives each test both ends of one connection: the client channel and the server side returned
	 * by accept.
	 */
	@BeforeEach
	void connect() throws IOException {
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		channel = SocketChannel.open(server.getLocalSocketAddress());
		accepted = server.accept();
	}

	@AfterEach
	void close() throws IOException {
		accepted.close();
		channel.close();
		server.close();
	}

	/**
	 * @return "local port:remote port" of the TCP socket behind a descriptor of this process, as Linux's /proc shows it.
	 */
	public static String ports(final long fd) throws IOException {
		// For a socket the link text has the form socket:[inode], which is matched against the
		// inode column of the kernel's TCP tables.
		final String link = Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd)).toString();
		// Both IPv4 and IPv6 tables are searched, because a loopback socket may appear in either.
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" }) {
			for (String line : Files.readAllLines(Paths.get(table))) {
				final String[] fields = line.trim().split("\\s+");
				if (link.equals("socket:[" + fields[9] + "]")) {
					// Ports are hexadecimal after the colon, so a local_address ending in :1F90
					// gives 8080; a listening socket has remote port 0.
					return Integer.parseInt(fields[1].split(":")[1], 16) + ":" + Integer.parseInt(fields[2].split(":")[1], 16);
				}
			}
		}
		// If no table row matches, the raw link text is returned, so the caller's assertEquals
		// fails and shows what the descriptor pointed to.
		return link;
	}

	private static String ports(final Socket socket) {
		return socket.getLocalPort() + ":" + socket.getPort();
	}

	/**
	 * The values 30, 4 and 7 differ from each other, so a setting written to the wrong option
	 * shows up as a mismatch.
	 */
	private static void assertConfigureKeepAliveReadsBack(final Socket socket) throws IOException {
		SocketUtils.configureKeepAlive(socket, new SocketKeepAliveParameters(30, 4, 7));
		assertTrue(socket.getKeepAlive());
		assertEquals(30, socket.getOption(ExtendedSocketOptions.TCP_KEEPIDLE));
		assertEquals(4, socket.getOption(ExtendedSocketOptions.TCP_KEEPCOUNT));
		assertEquals(7, socket.getOption(ExtendedSocketOptions.TCP_KEEPINTERVAL));
	}

	@Test
	void configureKeepAliveSetsTheValues() throws IOException {
		assertConfigureKeepAliveReadsBack(accepted);
	}

	@Test
	void configureKeepAliveThrowsWhenTheSystemRefuses() throws IOException {
		// The test expects the system to refuse an idle time of 0 and the refusal to surface as
		// SocketException.
		assertThrows(SocketException.class, () -> SocketUtils.configureKeepAlive(accepted, new SocketKeepAliveParameters(0, 4, 7)));
		accepted.close();
		// Once the socket is closed, even valid settings are expected to fail with
		// SocketException.
		assertThrows(SocketException.class, () -> SocketUtils.configureKeepAlive(accepted, new SocketKeepAliveParameters(30, 4, 7)));
	}

	@Test
	void getFileDescriptorOfSocketChannel() throws IOException {
		assertEquals(ports(channel.socket()), ports(SocketUtils.getFileDescriptor(channel)[0]));
	}

	@Test
	void getFileDescriptorOfServerSocketChannel() throws IOException {
		try (ServerSocketChannel serverChannel = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			// A bound ServerSocketChannel is listening, so its expected ports are its own port and
			// 0.
			assertEquals(serverChannel.socket().getLocalPort() + ":0", ports(SocketUtils.getFileDescriptor(serverChannel)[0]));
		}
	}

	@Test
	void getFileDescriptorOfSocket() throws IOException {
		assertEquals(ports(accepted), ports(SocketUtils.getFileDescriptor(accepted)[0]));
		// The Socket view of a SocketChannel is expected to give the same descriptor as the
		// channel's connection.
		assertEquals(ports(channel.socket()), ports(SocketUtils.getFileDescriptor(channel.socket())[0]));
	}

	@Test
	void clientSocketMadeByConstructor() throws IOException {
		// Covers a Socket made by its own constructor rather than by accept or a channel.
		try (Socket client = new Socket(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort())) {
			assertEquals(ports(client), ports(SocketUtils.getFileDescriptor(client)[0]));
			assertConfigureKeepAliveReadsBack(client);
		}
	}

	@Test
	void getFileDescriptorOfServerSocket() throws IOException {
		assertEquals(server.getLocalPort() + ":0", ports(SocketUtils.getFileDescriptor(server)[0]));
		try (ServerSocketChannel serverChannel = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0))) {
			assertEquals(serverChannel.socket().getLocalPort() + ":0", ports(SocketUtils.getFileDescriptor(serverChannel.socket())[0]));
		}
	}
}
