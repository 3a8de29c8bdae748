package com.ibm.nio;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.security.AccessController;

import sun.security.action.GetPropertyAction;

/**
 * This class contains NIO-related helper methods (eg: to access internals from SocketChannel not exposed in the public API).
 */
public class NIOUtils {
	private static boolean separateIPv6Stack = false;

	// static fields for reflective access to underlying handles
	private static final Field fdObjField;
	private static final Field fdInUseField;
	private static final Field fdValField;
	static {
		Field _fdObjField = null;
		Field _fdInUseField = null;
		// Only on Windows with a second socket required does the channel's descriptor come from
		// FileDescriptor.fdinuse instead of SocketChannelImpl.fdVal.
		if (AccessController.doPrivileged(new GetPropertyAction("os.name")).startsWith("Windows")) {
        	// In setups with a separated IPv6 stack, a second socket is required next to the IPv4 one
        	try {
        		final Field field = Class.forName("sun.nio.ch.Net").getDeclaredField("isSecondSocketRequired");
        		field.setAccessible(true);
        		if (field.getBoolean(null)) {
            		_fdObjField = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredField("fd");
            		_fdObjField.setAccessible(true);
            		_fdInUseField = Class.forName("java.io.FileDescriptor").getDeclaredField("fdinuse");
            		_fdInUseField.setAccessible(true);
            		// The flag is set only after both fields are resolved and accessible. Any
            		// failed lookup therefore leaves separateIPv6Stack false, and the fdVal path
            		// is used instead.
            		separateIPv6Stack = true;
        		}
    		} catch (ClassNotFoundException cnfe) {
    			// ignore
    		} catch (NoSuchFieldException nsfe) {
    			// ignore
    		} catch (IllegalAccessException iae) {
    			// ignore    			
    		}
    	}
		fdObjField = _fdObjField;
		fdInUseField = _fdInUseField;
    	
    	Field _fdValField = null;
    	try {
    		// fdVal is looked up on every platform because it serves the default path. If it is
    		// absent, only getFileDescriptorDefault fails, and it fails when called.
    		_fdValField = Class.forName("sun.nio.ch.SocketChannelImpl").getDeclaredField("fdVal");
    		_fdValField.setAccessible(true);
		} catch (ClassNotFoundException cnfe) {
			// ignore
		} catch (NoSuchFieldException nsfe) {
			// ignore
		}
		fdValField = _fdValField;
	}
	
	/**
	 * Get the native OS file descriptor for the given SocketChannel.
	 * 
	 * @param channel The channel from which we need to get the file descriptor.
	 * @return The native OS handle for the socket associated to the given channel.
	 */
	public static long getFileDescriptor(final SocketChannel channel) {
		// An unconnected channel is rejected before any reflective access, so callers see
		// NotYetConnectedException rather than IllegalStateException.
		if (!channel.isConnected()) {
			throw new NotYetConnectedException();
		}
		if (separateIPv6Stack) {
			return getFileDescriptorSeparateIPv6Stack(channel);
		} else {
			return getFileDescriptorDefault(channel);
		}
	}
	
	/**
	 * Get the native OS file descriptor for the given SocketChannel.
	 * 
	 * This method is adapted to setups where the IPv4 and IPv6 stacks are not separated.
	 * It directly returns the underlying fd of the given SocketChannel.
	 * 
	 * @param channel The channel from which we need to get the file descriptor.
	 * @return The native OS handle for the socket associated to the given channel.
	 */
	private static long getFileDescriptorDefault(final SocketChannel channel) {
		if (fdValField == null) {
			throw new IllegalStateException("Error retrieving socket from " + channel + " (field not found)");
		}
		try {
			// fdVal is read as a long. Exactly one native handle is returned, unlike SocketUtils,
			// which returns an array.
			return fdValField.getLong(channel);
		} catch (IllegalAccessException iae) {
			final IllegalStateException ise = new IllegalStateException("Error retrieving socket from " + channel);
			ise.initCause(iae);
			throw ise;
		}
	}
	/**
	 * Get the native OS file descriptor for the given SocketChannel.
	 * 
	 * This method is adapted to setups where the IPv4 and IPv6 stacks are separated.
	 * It uses the <code>fd</code> field of the given SocketChannel to validate it and
	 * get the <code>fdinuse</code> value stored in this <code>FileDescriptor</code>.
	 * 
	 * @param channel The channel from which we need to get the file descriptor.
	 * @return The native OS handle for the socket associated to the given channel.
	 */
	private static long getFileDescriptorSeparateIPv6Stack(final SocketChannel channel) {
		// This assert runs only with assertions enabled. The public entry point has already
		// enforced the connected state.
		assert(channel.isConnected());
		if (fdObjField == null) {
			throw new IllegalStateException("Error retrieving socket from " + channel + " (FileDescriptor field not found)");
		}
		if (fdInUseField == null) {
			throw new IllegalStateException("Error retrieving socket from " + channel + " (field not found)");
		}
		try {
			final FileDescriptor fdObj = (FileDescriptor)fdObjField.get(channel);
			// A connected channel is expected to hold a FileDescriptor. A null one is reported as
			// IllegalStateException rather than a NullPointerException from the field read.
			if (fdObj == null) {
				throw new IllegalStateException("Error retrieving socket from " + channel + " (null FileDescriptor)");
			}
			// The handle in use is taken from the channel's FileDescriptor, not from fdVal.
			return fdInUseField.getLong(fdObj);
		} catch (IllegalAccessException iae) {
			final IllegalStateException ise = new IllegalStateException("Error retrieving socket from " + channel);
			ise.initCause(iae);
			throw ise;
		}
	}
}
