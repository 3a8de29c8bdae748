/*
 * Opens a loopback server, connects a SocketChannel to it and accepts the other end, so both sides
 * of one TCP connection live in this process. It prints the descriptors reported for all three
 * objects, then applies the command-line keep-alive settings to the accepted socket and prints
 * what it reads back.
 */
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import com.ibm.net.SocketKeepAliveParameters;
import com.ibm.net.SocketUtils;
import com.ibm.nio.NIOUtils;

import jdk.net.ExtendedSocketOptions;

/**
 * Prints the native descriptors behind loopback sockets, then sets keep-alive on an accepted socket and reads it back.
 * Arguments: idle time (seconds), probe count, probe interval (seconds).
 */
public class KeepAliveExample {
	public static void main(final String[] args) throws Exception {
		// Needs three integer arguments; fewer or a non-numeric one ends main with an exception
		// before any socket is opened.
		final SocketKeepAliveParameters parameters = new SocketKeepAliveParameters(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		// Port 0 lets the system pick a free port; all three resources close on every exit, the
		// early return included.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				SocketChannel channel = SocketChannel.open(server.getLocalSocketAddress());
				Socket accepted = server.accept()) {
			System.out.println("ServerSocket descriptors:    " + Arrays.toString(SocketUtils.getFileDescriptor(server)));
			System.out.println("accepted Socket descriptors: " + Arrays.toString(SocketUtils.getFileDescriptor(accepted)));
			System.out.println("SocketChannel descriptors:   " + Arrays.toString(SocketUtils.getFileDescriptor(channel)));
			System.out.println("SocketChannel (NIOUtils):    " + NIOUtils.getFileDescriptor(channel));
			try {
				SocketUtils.configureKeepAlive(accepted, parameters);
			} catch (SocketException se) {
				System.out.println("configureKeepAlive failed: " + se.getMessage());
				return;
			}
			System.out.println("SO_KEEPALIVE=" + accepted.getKeepAlive()
					+ " TCP_KEEPIDLE=" + accepted.getOption(ExtendedSocketOptions.TCP_KEEPIDLE)
					+ " TCP_KEEPCOUNT=" + accepted.getOption(ExtendedSocketOptions.TCP_KEEPCOUNT)
					+ " TCP_KEEPINTERVAL=" + accepted.getOption(ExtendedSocketOptions.TCP_KEEPINTERVAL));
		}
	}
}
