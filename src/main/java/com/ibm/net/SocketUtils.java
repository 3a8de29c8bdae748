package com.ibm.net;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.security.AccessController;

import sun.security.action.GetPropertyAction;

/**
 * The static initializer loads the native library before any other use of the class. If it is
 * missing, loadLibrary throws UnsatisfiedLinkError and the class fails to initialize, so even the
 * reflection-only methods become unusable.
 */
public class SocketUtils {
    static {
        // load the native "ibmnet" library
        System.loadLibrary("ibmnet");
    }
	
    // static fields for reflective access to underlying handles
    private static boolean separateIPv6Stack;
    private static final Field fdSocketChannelImplField;
    private static final Field fdServerSocketChannelImplField;
    private static final Field fdSocketImplField;
    private static final Field delegateSocketImplField;
    private static final Field fd1PlainSocketImplField;
    private static final Field fdFileDescriptorField;
    private static final Field fd2FileDescriptorField;
    private static final Method getImplSocketMethod;
    private static final Method getImplServerSocketMethod;
    static {
        // The flag is set only on Windows and only when sun.nio.ch.Net reports that a second
        // socket is required. It decides whether each FileDescriptor yields one native value or
        // two.
        separateIPv6Stack = false;
        Field _fd1 = null;
        Field _fd2 = null;
        if (AccessController.doPrivileged(new GetPropertyAction("os.name")).startsWith("Windows")) {
        	// In setups with a separated IPv6 stack, a second socket is required next to the IPv4 one
        	try {
        		Field field = Class.forName("sun.nio.ch.Net").getDeclaredField("isSecondSocketRequired");
        		field.setAccessible(true);
        		if (field.getBoolean(null)) {
            		separateIPv6Stack = true;
            		_fd1 = Class.forName("java.net.PlainSocketImpl").getDeclaredField("fd1");
            		_fd1.setAccessible(true);
            		_fd2 = Class.forName("java.io.FileDescriptor").getDeclaredField("fd2");
            		_fd2.setAccessible(true);
        		}
    		} catch (ClassNotFoundException cnfe) {
    			// ignore
    		} catch (NoSuchFieldException nsfe) {
    			// ignore
    		} catch (IllegalAccessException iae) {
    			// ignore    			
    		}
        }
        fd1PlainSocketImplField = _fd1;
        fd2FileDescriptorField = _fd2;
        
        // Each lookup has its own try block, so one missing internal leaves the others usable. A
        // field or method that is not found stays null, and only the methods that need it throw
        // IllegalStateException when called.
        Field _fdSocketChannelImplField = null;
    	try {
    		_fdSocketChannelImplField = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredField("fd");
    		_fdSocketChannelImplField.setAccessible(true);
		} catch (ClassNotFoundException cnfe) {
			// ignore
		} catch (NoSuchFieldException nsfe) {
			// ignore
		}
		fdSocketChannelImplField = _fdSocketChannelImplField;
		
    	Field _fdServerSocketChannelImplField = null;
    	try {
    		_fdServerSocketChannelImplField = Class.forName("sun.nio.ch.ServerSocketChannelImpl").getDeclaredField("fd");
    		_fdServerSocketChannelImplField.setAccessible(true);
		} catch (ClassNotFoundException cnfe) {
			// ignore
		} catch (NoSuchFieldException nsfe) {
			// ignore
		}
		fdServerSocketChannelImplField = _fdServerSocketChannelImplField;
		
		Field _fdSocketImplField = null;
    	try {
    		_fdSocketImplField = Class.forName("java.net.SocketImpl").getDeclaredField("fd");
    		_fdSocketImplField.setAccessible(true);
		} catch (ClassNotFoundException cnfe) {
			// ignore
		} catch (NoSuchFieldException nsfe) {
			// ignore
		}
		fdSocketImplField = _fdSocketImplField;
		
		Field _delegateSocketImplField = null;
    	try {
    		// DelegatingSocketImpl may not exist in this JDK. In that case the field stays null,
    		// and SocketImpl resolution reads fd directly without unwrapping.
    		_delegateSocketImplField = Class.forName("java.net.DelegatingSocketImpl").getDeclaredField("delegate");
    		_delegateSocketImplField.setAccessible(true);
		} catch (ClassNotFoundException cnfe) {
			// ignore
		} catch (NoSuchFieldException nsfe) {
			// ignore
		}
		delegateSocketImplField = _delegateSocketImplField;
		
		Field _fdFileDescriptorField = null;
    	try {
    		_fdFileDescriptorField = Class.forName("java.io.FileDescriptor").getDeclaredField("fd");
    		_fdFileDescriptorField.setAccessible(true);
		} catch (ClassNotFoundException cnfe) {
			// ignore
		} catch (NoSuchFieldException nsfe) {
			// ignore
		}
		fdFileDescriptorField = _fdFileDescriptorField;
		
		Method _getImplSocketMethod = null;
    	try {
    		_getImplSocketMethod = Class.forName("java.net.Socket").getDeclaredMethod("getImpl");
    		_getImplSocketMethod.setAccessible(true);
		} catch (ClassNotFoundException cnfe) {
			// ignore
		} catch (NoSuchMethodException nsfe) {
			// ignore
		}
		getImplSocketMethod = _getImplSocketMethod;
		
		Method _getImplServerSocketMethod = null;
    	try {
    		_getImplServerSocketMethod = Class.forName("java.net.ServerSocket").getDeclaredMethod("getImpl");
    		_getImplServerSocketMethod.setAccessible(true);
		} catch (ClassNotFoundException cnfe) {
			// ignore
		} catch (NoSuchMethodException nsfe) {
			// ignore
		}
		getImplServerSocketMethod = _getImplServerSocketMethod;
	}
	
	/**
	 * Implemented in the ibmnet library. It receives one native descriptor at a time.
	 */
	private static native void configureKeepAlive(final long fd, final int keepAliveIdle, final int keepAliveCount, final int keepAliveInterval) throws SocketException;
	
	/**
	 * The same idle, count and interval settings are applied to every descriptor, so on a
	 * separated IPv6 stack both sockets are configured. A SocketException from the native call
	 * stops the loop, and descriptors already handled keep their new settings.
	 */
	public static void configureKeepAlive(final Socket socket, final SocketKeepAliveParameters parameters) throws SocketException {
		final long[] fds = SocketUtils.getFileDescriptor(socket);
		for (long fd : fds) {
			SocketUtils.configureKeepAlive(fd, parameters.getIdleTime(), parameters.getProbeCount(), parameters.getIntervalTime());
		}
	}

	/**
	 * Retrieve the native file descriptors for the given SocketChannel.
	 * 
	 * This method uses reflective access to the <code>fd</code> field of the channel implementation.
	 * 
	 * @return The native file descriptors for the given SocketChannel. The number of descriptors returned depends on
	 * 	whether the JVM is setup with a separated IPv6 stack.
	 * @throws IllegalStateException If any problem happens while trying to retrieve the socket.
	 */
	public static long[] getFileDescriptor(final SocketChannel channel) {
		if (fdSocketChannelImplField == null) {
			throw new IllegalStateException("Error retrieving socket from " + channel + " (field not found)");
		}
		try {
			return SocketUtils.getFileDescriptor((FileDescriptor)fdSocketChannelImplField.get(channel));
		} catch (IllegalAccessException iae) {
			final IllegalStateException ise = new IllegalStateException("Error retrieving socket from " + channel);
			ise.initCause(iae);
			throw ise;
		}
	}

	/**
	 * Retrieve the native file descriptors for the given ServerSocketChannel.
	 * 
	 * This method uses reflective access to the <code>fd</code> field of the channel implementation.
	 * 
	 * @return The native file descriptors for the given ServerSocketChannel. The number of descriptors returned depends on
	 * 	whether the JVM is setup with a separated IPv6 stack.
	 * @throws IllegalStateException If any problem happens while trying to retrieve the socket.
	 */
	public static long[] getFileDescriptor(final ServerSocketChannel channel) {
		if (fdServerSocketChannelImplField == null) {
			throw new IllegalStateException("Error retrieving socket from " + channel + " (field not found)");
		}
		try {
			return SocketUtils.getFileDescriptor((FileDescriptor)fdServerSocketChannelImplField.get(channel));
		} catch (IllegalAccessException iae) {
			final IllegalStateException ise = new IllegalStateException("Error retrieving socket from " + channel);
			ise.initCause(iae);
			throw ise;
		}
	}

	/**
	 * Retrieve the native file descriptors for the given Socket.
	 * 
	 * A socket adapted from a SocketChannel is resolved through its channel; any other socket
	 * is resolved reflectively through its <code>SocketImpl</code>.
	 * 
	 * @return The native file descriptors for the given Socket. The number of descriptors returned depends on
	 * 	whether the JVM is setup with a separated IPv6 stack.
	 * @throws IllegalStateException If any problem happens while trying to retrieve the socket.
	 */
	public static long[] getFileDescriptor(final Socket socket) {
		// A socket backed by a channel is resolved through the channel's fd field, and getImpl is
		// never invoked on it.
		if (socket.getChannel() != null) {
			return SocketUtils.getFileDescriptor(socket.getChannel());
		}
		if (getImplSocketMethod == null) {
			throw new IllegalStateException("Error retrieving socket from " + socket + " (method not found)");
		}
		try {
			// Reflective failures are wrapped in IllegalStateException with the original exception
			// as cause, matching the documented contract.
			return SocketUtils.getFileDescriptor((SocketImpl) getImplSocketMethod.invoke(socket));
		} catch (InvocationTargetException ite) {
			final IllegalStateException ise = new IllegalStateException("Error retrieving socket from " + socket);
			ise.initCause(ite);
			throw ise;
		} catch (IllegalAccessException iae) {
			final IllegalStateException ise = new IllegalStateException("Error retrieving socket from " + socket);
			ise.initCause(iae);
			throw ise;
		}
	}

	/**
	 * Retrieve the native file descriptors for the given ServerSocket.
	 * 
	 * A server socket adapted from a ServerSocketChannel is resolved through its channel; any other
	 * server socket is resolved reflectively through its <code>SocketImpl</code>.
	 * 
	 * @return The native file descriptors for the given ServerSocket. The number of descriptors returned depends on
	 * 	whether the JVM is setup with a separated IPv6 stack.
	 * @throws IllegalStateException If any problem happens while trying to retrieve the socket.
	 */
	public static long[] getFileDescriptor(final ServerSocket socket) {
		// As with Socket, a channel-backed server socket is resolved through its channel first.
		if (socket.getChannel() != null) {
			return SocketUtils.getFileDescriptor(socket.getChannel());
		}
		if (getImplServerSocketMethod == null) {
			throw new IllegalStateException("Error retrieving socket from " + socket + " (method not found)");
		}
		try {
			return SocketUtils.getFileDescriptor((SocketImpl) getImplServerSocketMethod.invoke(socket));
		} catch (InvocationTargetException ite) {
			final IllegalStateException ise = new IllegalStateException("Error retrieving socket from " + socket);
			ise.initCause(ite);
			throw ise;
		} catch (IllegalAccessException iae) {
			final IllegalStateException ise = new IllegalStateException("Error retrieving socket from " + socket);
			ise.initCause(iae);
			throw ise;
		}
	}

	/**
	 * Retrieve the native file descriptor from the given JDK <code>FileDescriptor</code>.
	 * 
	 * The first value is read from the <code>FileDescriptor#fd</code> private field. If the JDK is configured
	 * to use a separated IPv6 stack, a second value is read from the <code>FileDescriptor#fd2</code> private field.
	 * 
	 * @param fdObj The JDK <code>FileDescriptor</code>.
	 * @return A <code>long[]</code> array containing all relevant native file descriptor for the given JDK <code>FileDescriptor</code>.
	 * @throws IllegalStateException If any problem happens while trying to retrieve the native file descriptors.
	 */
	private static long[] getFileDescriptor(final FileDescriptor fdObj) {
		// The array has 2 entries on a separated IPv6 stack (fd, then fd2), otherwise 1. Every
		// slot starts at -1 before it is read.
		final long[] fds = new long[separateIPv6Stack ? 2 : 1];
		for (int i = 0; i < fds.length; i++) {
			fds[i] = -1;
		}
		if (fdFileDescriptorField == null) {
			throw new IllegalStateException("Error retrieving socket from " + fdObj + " (field not found)");
		}
		// On a separated stack both fd and fd2 are required. No partial one-element result is
		// returned.
		if (separateIPv6Stack && fd2FileDescriptorField == null) {
			throw new IllegalStateException("Error retrieving socket from " + fdObj + " (field not found)");
		}
		try {
			// The int descriptor is widened to long so the array type matches the native
			// configureKeepAlive parameter.
			fds[0] = fdFileDescriptorField.getInt(fdObj);
			if (separateIPv6Stack) {
				fds[1] = fd2FileDescriptorField.getInt(fdObj);				
			}
			return fds;
		} catch (IllegalAccessException iae) {
			final IllegalStateException ise = new IllegalStateException("Error retrieving socket from " + fdObj);
			ise.initCause(iae);
			throw ise;
		}
	}

	/**
	 * Retrieve the native file descriptors for the given <code>SocketImpl</code>.
	 * 
	 * The descriptors come from the <code>SocketImpl#fd</code> field and, if the JDK is configured to use a
	 * separated IPv6 stack, also from the <code>PlainSocketImpl#fd1</code> field.
	 * 
	 * @return A <code>long[]</code> array containing all relevant native file descriptor for the given <code>SocketImpl</code>.
	 * @throws IllegalStateException If any problem happens while trying to retrieve the native file descriptors.
	 */
	private static long[] getFileDescriptor(final SocketImpl socketImpl) {
		// This {-1} result is reached only on a separated stack when both fd and fd1 are null.
		final long[] fds = { -1 };
		if (fdSocketImplField == null) {
			throw new IllegalStateException("Error retrieving socket from " + socketImpl + " (field not found)");
		}
		try {
			// The delegate is checked against the declaring class of the field, then unwrapped
			// recursively until a SocketImpl that holds fd directly is reached.
			if (delegateSocketImplField != null && delegateSocketImplField.getDeclaringClass().isInstance(socketImpl)) {
				// a wrapper such as SocksSocketImpl: the descriptor is held by the SocketImpl it delegates to
				return SocketUtils.getFileDescriptor((SocketImpl)delegateSocketImplField.get(socketImpl));
			}
			if (separateIPv6Stack) {
				final FileDescriptor fdObj = (FileDescriptor)fdSocketImplField.get(socketImpl);
				final FileDescriptor fd1Obj = (FileDescriptor)fd1PlainSocketImplField.get(socketImpl);
				if (fdObj != null && fd1Obj != null) {
					final long[] fds1 = SocketUtils.getFileDescriptor(fdObj);
					final long[] fds2 = SocketUtils.getFileDescriptor(fd1Obj);
					// Each FileDescriptor already yields 2 values on a separated stack, so the
					// total is 4: fd and fd2 of fd, then fd and fd2 of fd1.
					final long[] totalFds = new long[fds1.length + fds2.length];
					System.arraycopy(fds1, 0, totalFds, 0, fds1.length);
					System.arraycopy(fds2, 0, totalFds, fds1.length, fds2.length);
					return totalFds;
				} else if (fdObj == null && fd1Obj != null) {
					return SocketUtils.getFileDescriptor(fd1Obj);
				} else if (fdObj != null && fd1Obj == null) {
					return SocketUtils.getFileDescriptor(fdObj);
				}
			} else {
				return SocketUtils.getFileDescriptor((FileDescriptor)fdSocketImplField.get(socketImpl));
			}
		} catch (IllegalAccessException iae) {
			final IllegalStateException ise = new IllegalStateException("Error retrieving socket from " + socketImpl);
			ise.initCause(iae);
			throw ise;
		}
		return fds;
	}
}
