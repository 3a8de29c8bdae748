/*
 * Checks that NIOUtils.getFileDescriptor gives the descriptor of a connected channel, using the
 * /proc port lookup from SocketUtilsTest, and that it throws for an unconnected channel.
 */
package com.ibm.nio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;

import org.junit.jupiter.api.Test;

import com.ibm.net.SocketUtilsTest;

public class NIOUtilsTest {
	@Test
	void getFileDescriptorOfConnectedChannel() throws IOException {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				SocketChannel channel = SocketChannel.open(server.getLocalSocketAddress())) {
			// Seen from the client, the expected pair is its own ephemeral port followed by the
			// server's port.
			assertEquals(channel.socket().getLocalPort() + ":" + server.getLocalPort(), SocketUtilsTest.ports(NIOUtils.getFileDescriptor(channel)));
		}
	}

	@Test
	void getFileDescriptorOfUnconnectedChannelThrows() throws IOException {
		try (SocketChannel channel = SocketChannel.open()) {
			assertThrows(NotYetConnectedException.class, () -> NIOUtils.getFileDescriptor(channel));
		}
	}
}
